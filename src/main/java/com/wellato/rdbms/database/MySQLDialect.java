/*
 * Builds MySQL-flavoured SQL text: select statements with optional column lists, where, group-by,
 * order-by, top and skip clauses, plus backtick-quoted identifiers, a max query and a last-update
 * timestamp fragment. The two select builders differ in that the metadata-driven one hands the
 * select-and-from part to an expand strategy when the criteria carry an $expand. Which strategy is
 * used is decided once in init, which stores a JSON or LOJ choice in the connection manager's
 * context map. getStrategy reads that entry back later, so init has to run before any expand query
 * is built, or the LOJ strategy is used by default.
 */
package com.wellato.rdbms.database;

import com.wellato.adapter.criteria.Criteria;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.metadata.model.FieldMetadata;
import com.wellato.adapter.model.Context;
import com.wellato.rdbms.adapter.exception.RDBMSException;
import com.wellato.rdbms.batching.BatchUtil;
import com.wellato.rdbms.connection.AnnotatedJDBCConnectionManager;
import com.wellato.rdbms.expand.ExpandStrategy;
import com.wellato.rdbms.expand.ExpandStrategyType;
import com.wellato.rdbms.expand.HierarchicalODataContainer;
import com.wellato.rdbms.expand.MySQLJSONExpandStrategy;
import com.wellato.rdbms.expand.MySQLLOJExpandStrategy;
import com.wellato.rdbms.expand.VelocityTemplateUtil;
import com.wellato.rdbms.metadata.model.AnnotatedTable;
import com.wellato.rdbms.metadata.model.ColumnMetadata;
import com.wellato.rdbms.model.FieldsMapContext;
import com.wellato.rdbms.model.QueryFieldMapContext;
import com.wellato.rdbms.util.ExpandUtil;
import com.wellato.rdbms.util.RDBMSConstants;
import com.wellato.rdbms.util.RDBMSUtilities;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

/**
 * Class to create SQL queries specific to MySQL database
 */
public class MySQLDialect extends AbstractDataBaseDialect {

    private static final Logger LOGGER = LogManager.getLogger(MySQLDialect.class);
    /**
     * With MIN_MAJOR_VERSION this sets the lowest server version, 5.7, at which init picks the
     * JSON expand strategy when the settings name none.
     */
    private static final int MIN_MINOR_VERSION = 7;
    private static final int MIN_MAJOR_VERSION = 5;
    /**
     * Passed as text to the inherited skip-clause builder in place of a top size; the value is
     * above the range of long, so it cannot be held as a Java long.
     */
    private static final String MAX_TOP_SIZE = "18446744073709551615";

    /**
     * Assembles the query in a fixed order: select list, from, where, group by, order by, top,
     * then skip; batch mode is always passed as false here.
     */
    @Override
    public String buildSelectStatement(String groupName, String tableName, Criteria criteria, Context context, String allTheColumnsOfThisTable,
            List<FieldMetadata> fieldMetadataList, FieldsMapContext fieldsMapContext) throws DataAdapterException {
        StringBuilder selSql = new StringBuilder();
        selSql.append("select");
        selSql.append(' ');
        List<String> selectFields = null;
        // With null criteria no fields are validated and the query selects all columns of the
        // table.
        if (criteria != null) {
            selectFields = validateFields(criteria.getSelectFields(), fieldMetadataList, tableName);
        }
        // An empty validated list also falls back to the caller-supplied column text rather than
        // producing an empty select list.
        if (selectFields == null || selectFields.size() == 0) {
            selSql.append(allTheColumnsOfThisTable);
        } else {
            selSql.append(getFieldList(selectFields, tableName, fieldsMapContext));
        }
        selSql.append(' ');
        selSql.append("from");
        selSql.append(' ');
        selSql.append(getSqlTableSignifier(groupName, tableName));
        selSql.append(getWhereClause(criteria));
        selSql.append(getGroupByClause(criteria, false, fieldsMapContext));
        selSql.append(getOrderByClause(criteria, false, fieldsMapContext));
        selSql.append(getTopClause(context, false));
        selSql.append(getSkipClause(context, false));
        
        return selSql.toString();
    }
    
    /**
     * Metadata-driven variant. Without $expand it builds its own select and from; with $expand the
     * strategy writes both into selSql. The where, group-by, order-by, top and skip clauses are
     * then appended in the same order on both paths.
     */
    @Override
    public String buildSelectStatement(String groupName, AnnotatedTable annotatedTable, Criteria criteria, Context context, String allTheColumnsOfThisTable,
            QueryFieldMapContext fieldsMapContext, HierarchicalODataContainer odataContainer, AnnotatedJDBCConnectionManager cnnMng) throws DataAdapterException {
        StringBuilder selSql = new StringBuilder();
       
        selSql.append("select");
        selSql.append(' ');
        
        boolean expClauseExists = ExpandUtil.isExpandClauseExists(criteria);
        
        if (!expClauseExists) {
            List<String> selectFields = null;
            if (criteria != null) {
               
                // Select fields are only checked on the non-expand path, because the expand
                // strategy builds its own column list.
                selectFields = validateFields(criteria.getSelectFields(), annotatedTable);
            }
            if (selectFields == null || selectFields.size() == 0) {
                selSql.append(allTheColumnsOfThisTable);
            } else {
                selSql.append(getFieldList(selectFields, annotatedTable.getTableName(), fieldsMapContext));
            }
            selSql.append(' ');
            selSql.append("from");
            selSql.append(' ');
            selSql.append(getSqlTableSignifier(groupName, annotatedTable.getTableName()));
        } else {
            // The strategy is chosen from the connection manager's context, which
            // expandStrategyInit filled; a fresh strategy object is made on each call.
            getStrategy(cnnMng.getContext()).fillQuery(selSql, odataContainer, context);
        }
        selSql.append(getWhereClauseForExpand(criteria, fieldsMapContext, expClauseExists));
        // The group-by and order-by fields are checked against the table metadata before their
        // clauses are appended. Unlike the select fields, this runs even when an $expand is
        // present; null criteria have none to check.
        if (criteria != null) {
            validateFields(criteria.getGroupByFields(), annotatedTable);
        }
        selSql.append(getGroupByClause(criteria, expClauseExists, fieldsMapContext));
        List<String> orderByFieldNames = getFieldsFromOrderClause(criteria);
        // Order-by field names are extracted first so they can be checked against the table like
        // the group-by fields.
        validateFields(orderByFieldNames, annotatedTable);
        selSql.append(getOrderByClause(criteria, expClauseExists, fieldsMapContext));
        // Here context is dereferenced unconditionally, so this overload needs a non-null context;
        // batch mode also depends on the table's last-modified column and on isBatchingSupported,
        // which is true for this dialect.
        boolean isBatchMode = BatchUtil.isBatchMode(annotatedTable.getLastModifiedColumn(), context.getBatchContext(), isBatchingSupported());
        selSql.append(getTopClause(context, isBatchMode));
        selSql.append(getSkipClause(context, isBatchMode));
        return selSql.toString();
    }

    @Override
    public String getCurrentTimestampSelectString() {
        return "select now()";
    }

    @Override
    public List<String[]> getIgnoredCatalogsAndSchemas() {
        return null;
    }

    /**
     * Wraps the name in backticks as given, e.g. price becomes `price`.
     */
    @Override
    public String getSqlFieldSignifier(String fieldName) {
        StringBuilder sb = new StringBuilder();
        sb.append('`');
        sb.append(fieldName);
        sb.append('`');
        return sb.toString();
    }
    
    /**
     * A blank group name is left out, so sales and orders give `sales`.`orders` while a blank
     * group with orders gives just `orders`.
     */
    @Override
    public String getSqlTableSignifier(String groupName, String tableName) {
        StringBuilder sb = new StringBuilder();
        if (StringUtils.isNotBlank(groupName)) {
            sb.append('`');
            sb.append(groupName);
            sb.append("`.");
        }

        sb.append('`');
        sb.append(tableName);
        sb.append('`');
        return sb.toString();
    }
    
    @Override
    public String getSqlTableSignifier(AnnotatedTable annotatedTable) {
        StringBuilder sb = new StringBuilder();
        if (StringUtils.isNotBlank(annotatedTable.getSchemaName())) {
            sb.append('`');
            sb.append(annotatedTable.getSchemaName());
            sb.append('`');
            sb.append('.');
        }
        sb.append('`');
        sb.append(annotatedTable.getTableName());
        sb.append('`');
        return sb.toString();
    }
    

    /**
     * Example: schema s, table t and alias a produce `s`.`t` AS `a`.
     */
    @Override
    public String getSqlTableSignifierWithAlias(QueryFieldMapContext aliasBean) {
        AnnotatedTable table = aliasBean.getEntityMetadata();
        StringBuilder sb = new StringBuilder();
        sb.append(getSqlTableSignifier(table));
        sb.append(' ');
        sb.append("AS"); //$NON-NLS-1$
        sb.append(' ');
        sb.append('`');
        sb.append(aliasBean.getEntityAliasName());
        sb.append('`');
        return sb.toString();
    }
    
    @Override
    public boolean supportsCurrentTimestampSelection() {
        return true;
    }
    
    /**
     * Delegates with MAX_TOP_SIZE so the shared builder has a top value to place alongside the
     * offset when the context asks for a skip.
     */
    @Override
    protected String getSkipClause(Context context, boolean isBatchMode) throws DataAdapterException {
        return getSkipClause(context, MAX_TOP_SIZE, isBatchMode);
    }
    
    /**
     * Same backtick wrapping as getSqlFieldSignifier, except that null stays null instead of
     * becoming `null`.
     */
    @Override
    public String getEscapeName(String name) {
        if(name == null){
            return null;
        }
        return '`' + name + '`';
    }
    
    @Override
    public MetaDataTweaker getMetaDataTweaker() {
        return new MySqlMetaDataTweaker();
    }
    
    @Override
    public boolean isSchemaBased() {
        return false;
    }
    
    /**
     * The column type and type name are ignored; MySQL field names are resolved only by name,
     * table and field map.
     */
    @Override
	public String getSqlFieldSignifier(String fieldName, String tableName, int columnType, String columnTypeName, FieldsMapContext fieldsMapContext) {
		return getSqlFieldSignifier(fieldName, tableName, fieldsMapContext);
	}
    
    
    /**
     * Any value other than JSON, including a missing entry when init has not run, selects the LOJ
     * strategy.
     */
    @Override
    protected ExpandStrategy<MySQLDialect> getStrategy(Map<String, Object> connCtxt) {
        ExpandStrategyType est = (ExpandStrategyType) connCtxt.get(RDBMSConstants.EXPAND_STRATEGY_TYPE);
        return est == ExpandStrategyType.JSON ?  new MySQLJSONExpandStrategy(this) : new MySQLLOJExpandStrategy(this);
    }
    
    @Override
    public void init(AnnotatedJDBCConnectionManager connMng) throws RDBMSException {
        expandStrategyInit(connMng);
    }
    
    /**
     * An explicit setting in the advanced settings wins; otherwise the server version decides.
     * Velocity templates are only initialised when JSON is chosen.
     */
    private void expandStrategyInit(AnnotatedJDBCConnectionManager connMng) throws RDBMSException {
        ExpandStrategyType expStratToUse;
        JSONObject advProps = connMng.getAdvancedSettingsAsJsonObject();
        if (expandStrategySpecified(advProps)) {
            String selectedExpandStrategy = advProps.getString(RDBMSConstants.EXPAND_STRATEGY_TYPE);
            expStratToUse = convertIntoExpandStrategy(selectedExpandStrategy);
        } else {
            expStratToUse = isMySQLSupportsJSONFunctions(connMng) ? ExpandStrategyType.JSON : ExpandStrategyType.LOJ;
        }   
        connMng.getContext().put(RDBMSConstants.EXPAND_STRATEGY_TYPE, expStratToUse);
        LOGGER.debug("Choosing {} for mysql $expand", expStratToUse);
        if (expStratToUse == ExpandStrategyType.JSON) {
            initializeVelocityForMySQL();
        }
    }

    private void initializeVelocityForMySQL() throws RDBMSException {
        try {
            VelocityTemplateUtil.init(this);
        } catch (DataAdapterException e) {
            LOGGER.error("Error while initializing the velocity for MySQL", e);
            throw new RDBMSException("Error while initializing the velocity for MySQL", e);
        }
    }

    /**
     * Opens a connection only to read the server version, and releases it in the finally block
     * whether the check succeeds or throws.
     */
    private boolean isMySQLSupportsJSONFunctions(AnnotatedJDBCConnectionManager connMng) throws RDBMSException {
        Connection connection = null;
        try {
            connection = connMng.getConnection();
            int majorVersion = connection.getMetaData().getDatabaseMajorVersion();
            int minorVersion = connection.getMetaData().getDatabaseMinorVersion();
            // Example: 8.0 passes on the major version alone, 5.7 passes through
            // isGreaterThan5Dot7, and 5.6 fails, so LOJ is used.
            return majorVersion > MIN_MAJOR_VERSION || isGreaterThan5Dot7(majorVersion, minorVersion);
        
        } catch (SQLException | DataAdapterException e) {
            LOGGER.error("Error while determining DB version", e);
            throw new RDBMSException("Error while determining DB version", e);
        }finally {
            RDBMSUtilities.cleanup(connection);
        }
    }

    private boolean isGreaterThan5Dot7(int majorVersion, int minorVersion) {
        return majorVersion == MIN_MAJOR_VERSION && minorVersion >= MIN_MINOR_VERSION;
    }

    /**
     * The setting is matched case-insensitively, so json selects JSON. A name matching no constant
     * throws IllegalArgumentException from valueOf, which is logged and rethrown as
     * RDBMSException.
     */
    private ExpandStrategyType convertIntoExpandStrategy(String selectedExpandStrategy) throws RDBMSException {
        try {
            return ExpandStrategyType.valueOf(selectedExpandStrategy.toUpperCase());
        } catch (Exception ex) {
            LOGGER.error("Error while Instantiating the expandStrategy", ex);
            throw new RDBMSException("Error while Instantiating the expandStrategy", ex);
        }
        
    }

    // True when the advanced settings carry a non-null expand strategy type.
    private boolean expandStrategySpecified(JSONObject advProps) {
        return advProps.has(RDBMSConstants.EXPAND_STRATEGY_TYPE) && !advProps.isNull(RDBMSConstants.EXPAND_STRATEGY_TYPE);
    }
    
    
    /**
     * Produces a fragment to append to an UPDATE's set list, or an empty string when the table has
     * no last-update column.
     */
    @Override
    public String buildTimeStampUpdateQuery(AnnotatedTable annotatedTable, int updateValuesSize){
		StringBuilder updSql = new StringBuilder();
        ColumnMetadata lastupdateColumn = getLastUpdateColumnMeta(annotatedTable);
        if (lastupdateColumn != null){
            // A size of zero means no set clause exists yet, so the fragment opens one. Otherwise
            // it continues the list, e.g. size 2 yields ", `col` = " followed by the timestamp
            // constant.
            if(updateValuesSize == 0){
                updSql.append("set ");//$NON-NLS-1$
            } else {
                updSql.append(", ");//$NON-NLS-1$
            }
            updSql.append(getSqlFieldSignifier(lastupdateColumn.getName()));
            updSql.append(" = ");//$NON-NLS-1$
            updSql.append(RDBMSConstants.SQL_CURRENT_TIMESTAMP);
            updSql.append(' ');
        }
        return updSql.toString();
    }
    
    @Override
    public String buildMaxQuery(String tableName, String changeTrackingColumnName, String groupName)     throws DataAdapterException {
        StringBuilder selSql = new StringBuilder();
        selSql.append("select");//$NON-NLS-1$
        selSql.append(' ');
        selSql.append("max");//$NON-NLS-1$
        selSql.append("(");//$NON-NLS-1$
        // The change-tracking column is inserted exactly as given, without the backtick quoting
        // applied to the table name.
        selSql.append(changeTrackingColumnName);
        selSql.append(")");//$NON-NLS-1$
        selSql.append("from");//$NON-NLS-1$
        selSql.append(' ');
        selSql.append(getSqlTableSignifier(groupName, tableName));
        return selSql.toString();
    }
    
    
    /**
     * Returning true lets BatchUtil.isBatchMode turn on batch mode for the top and skip clauses in
     * the metadata-driven select builder.
     */
    @Override
    public boolean isBatchingSupported () {
        return true;
    }
}
