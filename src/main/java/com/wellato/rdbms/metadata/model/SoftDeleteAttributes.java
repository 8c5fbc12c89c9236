/*
 * Reads optional soft-delete active and inactive markers from the advanced connection properties
 * JSON and uses them to answer two questions: whether a column value marks a row as deleted, and
 * which filter selects the live rows. The constructor records which keys are present, then
 * validates them, then extracts their values. isAnyOneProvided picks the mode for both
 * isEntitySoftDeleted and getFilterForActiveEntities. There are three modes: neither key given, an
 * inactive key given (it wins over an active one), or only an active key given.
 */
package com.wellato.rdbms.metadata.model;

import com.wellato.adapter.criteria.CompositeFilter;
import com.wellato.adapter.criteria.Filter;
import com.wellato.adapter.criteria.IFilter;
import com.wellato.rdbms.adapter.exception.RDBMSException;
import com.wellato.rdbms.util.RDBMSConstants;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class SoftDeleteAttributes {
    private final boolean customActiveValueProvided;    
    private final boolean customInactiveValueProvided;
    private final Object customActiveValue;
    private final Object customInactiveValue;
    
    public SoftDeleteAttributes(JSONObject advConnProps) throws RDBMSException{
        // has() is true even when the key maps to JSON null, so "provided" means the key is
        // present while its value may still be null.
        this.customActiveValueProvided = advConnProps.has(RDBMSConstants.SOFT_DELETE_ACTIVE_VALUE);
        this.customInactiveValueProvided = advConnProps.has(RDBMSConstants.SOFT_DELETE_INACTIVE_VALUE);
        // validate reads the two flags, so it must run after they are set; it must also run before
        // extraction so that a lone null marker is rejected first.
        validate(advConnProps);
        this.customActiveValue = extractActiveValueFromJson(advConnProps);
        this.customInactiveValue = extractInactiveValueFromJson(advConnProps);
    }
    
    public boolean isEntitySoftDeleted(Object softDeleteFieldValue) {
        boolean isSoftDeleted;
        if (!isAnyOneProvided()) {
            // Default mode: null, "false" or "0" (ignoring case) means the row is live, so a value
            // such as "1" or "TRUE" counts as deleted.
            boolean isEntityExisting = softDeleteFieldValue == null || ("false".equalsIgnoreCase(softDeleteFieldValue.toString()) || "0".equalsIgnoreCase(softDeleteFieldValue.toString()));
            isSoftDeleted = !isEntityExisting;
        } else {
            // When an inactive value is configured it decides alone, even if an active value is
            // also set. With inactive "D", a value of "A" is live and "D" is deleted.
            if (customInactiveValueProvided) {
                isSoftDeleted = isEqual(softDeleteFieldValue, customInactiveValue);
            } else {
                // Only an active value is configured, so any value that differs from it, null
                // included, counts as deleted.
                isSoftDeleted = ! isEqual(softDeleteFieldValue, customActiveValue);
            }
        }
        return isSoftDeleted;
    }
    
    public IFilter getFilterForActiveEntities(String columnName) {
        IFilter filter;
        if (!isAnyOneProvided()) {
            // The default filter keeps rows whose column equals "null" or "0", passed as string
            // literals to Filter.
            filter = new CompositeFilter(CompositeFilter.OPERATOR.OR,
                        new IFilter[]{new Filter(columnName, "null", Filter.FilterType.EQ),
                        new Filter(columnName, "0", Filter.FilterType.EQ)});
        } else if (customInactiveValueProvided) {
            // A null inactive marker means that every non-null value is live.
            if (customInactiveValue == null) {
                filter = new Filter(columnName, "null", Filter.FilterType.NE);
            } else {
                // Rows holding null are added explicitly next to those that differ from the
                // inactive value, so a null column is treated as live here just as isEqual treats
                // it in the Java check.
                filter = new CompositeFilter(CompositeFilter.OPERATOR.OR,
                            new IFilter[]{new Filter(columnName, "null", Filter.FilterType.EQ),
                            new Filter(columnName, customInactiveValue.toString(), Filter.FilterType.NE)});
            }
        } else {
            // Only an active value is configured: rows must equal its string form, or the "null"
            // literal when it is null.
            filter = new Filter(columnName, customActiveValue == null ? "null" : customActiveValue.toString(), Filter.FilterType.EQ);
        }
        return filter;
    }
    
    public Object getActiveValue() {
        return customActiveValue;
    }
    
    public Object getInactiveValue() {
        return customInactiveValue;
    }
    
    /**
     * Two values are equal when both are null; if only one is null they differ; otherwise their
     * string forms are compared, so Integer 1 and "1" match.
     */
    private boolean isEqual(Object softDeleteFieldValue, Object referenceValue) {
        return (softDeleteFieldValue == null || (referenceValue == null)) ? softDeleteFieldValue == referenceValue :
                StringUtils.equals(referenceValue.toString(), softDeleteFieldValue.toString());
    }
    
    private Object getAsJavaObj(JSONObject json, String key) {
        return json.isNull(key) ? null : json.get(key);
    }
    
    private Object extractActiveValueFromJson(JSONObject advConnProps) {
        // With neither key present this returns false and the inactive extractor returns true.
        // With one key present, the absent one becomes null. For example, inactive "D" alone gives
        // an active value of null and an inactive value of "D".
        Object activeValue = false;
        if (isAnyOneProvided()) {
            activeValue = customActiveValueProvided ? getAsJavaObj(advConnProps, RDBMSConstants.SOFT_DELETE_ACTIVE_VALUE) : null;
        }
        return activeValue;
    }
    
    private Object extractInactiveValueFromJson(JSONObject advConnProps) {
        Object inactiveValue = true;
        if (isAnyOneProvided()) {
            inactiveValue = customInactiveValueProvided ? getAsJavaObj(advConnProps, RDBMSConstants.SOFT_DELETE_INACTIVE_VALUE) : null;
        }
        return inactiveValue;
    }
    
    private void validate(JSONObject advConnProps) throws RDBMSException {
        // A lone marker whose value is JSON null is rejected, because a single null value gives no
        // usable marker. A null marker is accepted only when the other key is also present.
        if (customActiveValueProvided && !customInactiveValueProvided && advConnProps.isNull(RDBMSConstants.SOFT_DELETE_ACTIVE_VALUE)) {
            throw new RDBMSException("Either provide an non-null active value or provide inactive value");
        }
        
        if (customInactiveValueProvided && !customActiveValueProvided && advConnProps.isNull(RDBMSConstants.SOFT_DELETE_INACTIVE_VALUE)) {
            throw new RDBMSException("Either provide an non-null inactive value or provide active value");
        }
    }
    
    private boolean isAnyOneProvided() {
        return customActiveValueProvided || customInactiveValueProvided;
    }

}
