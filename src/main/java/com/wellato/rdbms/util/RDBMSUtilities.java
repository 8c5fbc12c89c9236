/*
 * Helpers for the JDBC data adapter that map JDBC column types to the adapter's field and
 * parameter types, read typed values out of result sets and bind converted values into prepared
 * statements. Entities and keys become criteria of equality filters on primary-key fields.
 * setPreparedStatementWhereClauseValues then walks those filters, recursing into composites, and
 * binds each value at a running index, skipping null values so that placeholder positions stay in
 * step. Each bound value can also be recorded in a parameter list, which buildCompleteSqlStatement
 * splices back into the SQL text for debug logging. Other helpers pick a connection handler from
 * the context, open connections with auto-commit off, parse timestamps and close resources while
 * logging failures.
 */
package com.wellato.rdbms.util;

import com.wellato.adapter.criteria.CompositeFilter;
import com.wellato.adapter.criteria.Criteria;
import com.wellato.adapter.criteria.Filter;
import com.wellato.adapter.criteria.Filter.FilterType;
import com.wellato.adapter.criteria.IFilter;
import com.wellato.adapter.criteria.filter.FilterOperation;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.metadata.model.EntityMetadata;
import com.wellato.adapter.metadata.model.FieldMetadata;
import com.wellato.adapter.metadata.model.FieldType;
import com.wellato.adapter.metadata.model.Metadata;
import com.wellato.adapter.model.Context;
import com.wellato.adapter.model.Entity;
import com.wellato.adapter.model.EntityList;
import com.wellato.adapter.model.Key;
import com.wellato.rdbms.adapter.RDBMSDataAdapter;
import com.wellato.rdbms.adapter.exception.RDBMSException;
import com.wellato.rdbms.connection.AnnotatedJDBCConnectionManager;
import com.wellato.rdbms.metadata.model.AbstractServiceMetadata;
import com.wellato.rdbms.metadata.model.AnnotatedTable;
import com.wellato.rdbms.metadata.model.ColumnMetadata;
import com.wellato.rdbms.metadata.model.ParamsType;
import com.wellato.rdbms.metadata.model.RDBMSFieldMetadata;
import com.wellato.rdbms.model.ConnectionHandler;
import com.wellato.rdbms.model.DefaultConnectionHandler;
import com.wellato.rdbms.odata.filter.ODataFilterOperatorStrategyFactory;
import com.wellato.rdbms.transaction.TransactionConnectionHandler;
import com.wellato.rdbms.transaction.TransactionInfo;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.Date;
import java.sql.JDBCType;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.DatatypeConverter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Most members are static, but binding values and where-clause filters are instance methods
 * because they read column details through the protected accessors at the bottom. Those accessors
 * cast to FieldMetadata and RDBMSFieldMetadata, and a subclass can override them to accept other
 * column objects.
 */
public class RDBMSUtilities {

   	/** The Constant LOGGER. */
	private static final Logger LOGGER = LogManager.getLogger(RDBMSDataAdapter.class);
	
    /**
     * The tokenizer returns each '?' as its own token, so the n-th '?' takes parameterList[n]. For
     * example, "a = ? and b = ?" with ["x'y", 5] gives "a = 'x''y' and b = 5". Strings are quoted
     * with inner quotes doubled, byte arrays show as a marker, and any other object prints via
     * toString(). A '?' beyond the list size becomes "<unknown parameter>", and extra parameters
     * are ignored.
     */
    public static String buildCompleteSqlStatement(String sql, List<Object> parameterList) {
        StringTokenizer strTok = new StringTokenizer(sql, "?", true);
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (strTok.hasMoreTokens()) {
            String token = strTok.nextToken();
            if ("?".equals(token)) {
                // Counting continues past the end of the list, so every later '?' also gets the
                // unknown marker.
                if (i >= parameterList.size()) {
                    sb.append("<unknown parameter>");
                } else {
                    Object parameter = parameterList.get(i);
                    if (parameter == null) {
                        sb.append("null");
                    } else if (parameter instanceof String) {
                        sb.append('\'');
                        sb.append(sqlEncode((String)parameter));
                        sb.append('\'');
                    } else if (parameter instanceof byte[]) {
                        sb.append("<binary value>");
                    } else {
                        sb.append(parameter.toString());
                    }
                }
                ++i;
            } else {
            	sb.append(token);
            }
        }
        return sb.toString();
    }

    /**
     * Closes in argument order. Null entries are skipped, and a failing close is logged so the
     * remaining resources still get closed.
     */
    public static void cleanup(AutoCloseable... closeables) {

        for (AutoCloseable cls : closeables) {
            try {
                if (cls != null) {
                    cls.close();
                }
            } catch (final Exception e) {
                LOGGER.error("Error while closing", e);
            }
        }
    }
    
    /**
     * The session token is removed only after close() succeeds. A failed close is logged and
     * leaves the token in the context. context must be non-null whenever connection is.
     */
    public static void closeConnection(Connection connection, Context context) {
        if (connection != null) {
            try {
                connection.close();
                context.removeSessionToken(RDBMSConstants.SESSION_TOKEN_CONNECTION);
            } catch (final SQLException e) {
                LOGGER.error("Error Closing the Connection Object", e);
            }
        }
    }

    /**
     * Passing 1 decimal place means a NUMERIC column maps to DOUBLE unless the caller states the
     * scale with the two-argument form.
     */
    public static FieldType convertJdbcTypeToFieldType(int jdbcType) throws DataAdapterException {
        return convertJdbcTypeToFieldType(jdbcType, 1);
    }
    /**
     * decimalPlaces matters only for NUMERIC: 0 gives INT, and any other value, including a
     * negative one, gives DOUBLE. DECIMAL always maps to DOUBLE, and any unlisted code such as
     * CLOB maps to OTHER.
     */
    public static FieldType convertJdbcTypeToFieldType(int jdbcType, int decimalPlaces) throws DataAdapterException {
        FieldType fieldType;
        switch(jdbcType) {
            case Types.BIT:
                fieldType = FieldType.BOOLEAN;
                break;
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
                fieldType = FieldType.INT;
                break;
            case Types.BIGINT:
                fieldType = FieldType.LONG;
                break;
            case Types.NUMERIC:
                fieldType = (decimalPlaces == 0 ? FieldType.INT : FieldType.DOUBLE);
                break;
            case Types.FLOAT:
            case Types.REAL:
            case Types.DECIMAL:
                fieldType = FieldType.DOUBLE;
                break;
            case Types.DOUBLE:
                fieldType = FieldType.DOUBLE;
                break;
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.LONGNVARCHAR:
                fieldType = FieldType.STRING;
                break;
            case Types.DATE:
            	fieldType = FieldType.DATE;
            	break;
            case Types.TIME:
            	fieldType = FieldType.TIME;
            	break;
            case Types.TIMESTAMP:
                fieldType = FieldType.DATETIME;
                break;
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
            case Types.BLOB:
                fieldType = FieldType.BINARY;
                break;
            default:
                fieldType = FieldType.OTHER;
        }
        return fieldType;
    }

    /**
     * Mirrors convertJdbcTypeToFieldType with ParamsType values and the same NUMERIC rule, so
     * NUMERIC with 0 decimal places gives INT and with 2 gives DOUBLE.
     */
    public static ParamsType convertJdbcTypeToParamsType(int jdbcType, int decimalPlaces) throws DataAdapterException {
        ParamsType paramsType;
        switch(jdbcType) {
            case Types.BIT:
                paramsType = ParamsType.BOOLEAN;
                break;
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
                paramsType = ParamsType.INT;
                break;
            case Types.BIGINT:
                paramsType = ParamsType.LONG;
                break;
            case Types.NUMERIC:
                paramsType = (decimalPlaces == 0 ? ParamsType.INT : ParamsType.DOUBLE);
                break;
            case Types.FLOAT:
            case Types.REAL:
            case Types.DOUBLE:
            case Types.DECIMAL:
            	paramsType = ParamsType.DOUBLE;
                break;
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.LONGNVARCHAR:
                paramsType = ParamsType.STRING;
                break;
            case Types.DATE:
            	paramsType = ParamsType.DATE;
            	break;
            case Types.TIME:
            	paramsType = ParamsType.TIME;
            	break;
            case Types.TIMESTAMP:
            	paramsType = ParamsType.DATETIME;
                break;
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
            case Types.BLOB:
            	paramsType = ParamsType.BINARY;
                break;
            default:
            	paramsType = ParamsType.OTHER;
        }
        return paramsType;
    }
    
    public static DataAdapterException convertException(Throwable ex) {
        return convertException(null, ex);
    }

    /**
     * With no message, one is built from the exception class name and its message. For example, a
     * SQLException saying "timeout" gives "java.sql.SQLException: timeout", and a null message
     * leaves only the class name. The original exception stays attached as the cause.
     */
    public static DataAdapterException convertException(String message, Throwable ex) {
    	
    	LOGGER.debug(ex);
    	if (message == null) {
            String className = ex.getClass().getName();
            String msg = ex.getMessage();
            if (msg == null) {
                message = className;
            } else {
                message = className + ": " + msg;
            }
        }
        return new DataAdapterException(message, ex);
    }

    /**
     * Returns boxed values, or null for SQL NULL and for any column type not listed. NUMERIC,
     * DECIMAL and REAL are not listed, so callers pass a type already narrowed to INTEGER or
     * DOUBLE.
     */
    public static Object getFieldValueFromResultSet(ResultSet rs, int columnNumber, int columnType) throws SQLException {
        Object fieldValue = null;
        // getBoolean, getLong and getDouble return false or 0 for SQL NULL, so only those branches
        // set this flag and check wasNull afterwards.
        boolean checkForNull = false;
        switch (columnType) {
            case Types.BIT:
            	fieldValue = rs.getBoolean(columnNumber);
            	checkForNull = true;
            	break;
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
            	// A numeric with no decimal digits comes here too (tweakJdbcColumnType), so a value
            	// past the int range is given as a long rather than failing.
            	long wholeValue = rs.getLong(columnNumber);
            	// The round-trip cast keeps a value as int only if it fits. 42 stays an Integer,
            	// while 3000000000 becomes a Long.
            	fieldValue = (wholeValue == (int) wholeValue) ? (Object) (int) wholeValue : (Object) wholeValue;
                checkForNull = true;
                break;
            case Types.BIGINT:
            	fieldValue = rs.getLong(columnNumber);
                checkForNull = true;
                break;
            case Types.DOUBLE:
            case Types.FLOAT:
            	fieldValue = rs.getDouble(columnNumber);
                checkForNull = true;
                break;
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.LONGNVARCHAR:
                fieldValue = rs.getString(columnNumber);
                break;
            case Types.DATE:
            	// A DATE column whose driver reports java.lang.Short as the Java class is read as
            	// a short. This pairs with the YEAR handling in setPreparedStatementValue, which
            	// binds a short.
            	if ("java.lang.Short".equals(rs.getMetaData().getColumnClassName(columnNumber))) {
            		fieldValue = rs.getShort(columnNumber);
            	} else {
                      fieldValue = rs.getDate(columnNumber);
            	}
            	break;
            case Types.TIME:
            	fieldValue = rs.getTime(columnNumber);
            	break;
            case Types.TIMESTAMP:
                fieldValue = rs.getTimestamp(columnNumber);
                break;
            default:
                break;
        }
        // wasNull refers to the last getter called, so this check must stay directly after the
        // read in the switch.
        if (checkForNull && rs.wasNull()) {
        	fieldValue = null;
        }
        return fieldValue;
    }
    
    /**
     * Groups by HashMap lookup, so grouping follows EntityMetadata's equals and hashCode. Entities
     * keep their input order within each list, but the map's key order is not defined.
     */
    public static Map<EntityMetadata, List<Entity>> groupEntitiesByEntityMetadata(EntityList entities) {
    	Map<EntityMetadata, List<Entity>> map = new HashMap<EntityMetadata, List<Entity>>();
    	for (Iterator<Entity> it = entities.getEntities().iterator(); it.hasNext(); ) {
    		Entity entity = it.next();
    		EntityMetadata entityMetadata = entity.getEntityMetaData();
    		List<Entity> entityList = map.get(entityMetadata);
    		if (entityList == null) {
    			entityList = new ArrayList<Entity>();
    			map.put(entityMetadata, entityList);
    		}
    		entityList.add(entity);
    	}
    	return map;
    }
    
    public static Comparator<Metadata> getMetadataNameComparator() {
        return new MetadataNameComparator();
    }  
    
    protected static Comparator<AbstractServiceMetadata> getAnnotatedMetadataNameComparator() {
        return new AnnotatedMetadataNameComparator();
    }  
    
    public static void logAsyncEntry(String methodName) {
    	LOGGER.debug("Calling {}() async", methodName);
    }

    public static void logAsyncExit() {
    	LOGGER.debug("Result will be sent through callback");
    }
    
    /**
     * The guard is repeated in the two-argument form so the full statement string is only built
     * when debug logging is on.
     */
    public static void logSqlStatement(String sql) {
        if (LOGGER.isDebugEnabled()) {
        	LOGGER.debug(sql);
        }
    }
    
    public static void logSqlStatement(String sql, List<Object> parameterList) {
        if (LOGGER.isDebugEnabled()) {
            logSqlStatement(RDBMSUtilities.buildCompleteSqlStatement(sql, parameterList));
        }
    }
    
    /**
     * Makes key criteria.
     *
     * @param entity the entity
     * @return the criteria
     */
    public static Criteria makeKeyCriteria(Entity entity) {

        // Adds one EQ filter per primary-key field from the entity's own metadata. A missing value
        // becomes a null filter value, which a where-clause bind later skips.
        final EntityMetadata entityMetadata = entity.getEntityMetaData();
        final List<FieldMetadata> primaryKeyMetadata = entityMetadata.getPrimaryKeyMetaData();
        Criteria criteria = new Criteria();
        for (FieldMetadata fieldMetadata : primaryKeyMetadata) {
        	String fieldName = fieldMetadata.getName();
        	Object fieldValueObj = entity.getFieldValue(fieldName);
        	String fieldValue = (fieldValueObj == null ? null : fieldValueObj.toString());
            criteria.addFilter(new Filter(fieldName, fieldValue, FilterType.EQ));
        }
        return criteria;
     }
    
    /**
     * Unlike makeCriteria, a primary-key column is skipped when the entity has no field of that
     * name, so a partial key yields fewer filters rather than null-valued ones.
     */
    public static Criteria prepareCriteriaForDelete(Entity entity, AnnotatedTable tableMetadata) {
        List<ColumnMetadata> primaryKeyColumns = tableMetadata.getPrimaryKeyColumnMetadata();
        Criteria criteria = new Criteria();
        for (ColumnMetadata pkColumn : primaryKeyColumns) {
        	if (entity.getFieldNames().contains(pkColumn.getName())) {
                Object fieldValueObj = entity.getFieldValue(pkColumn.getName());
                String fieldValue = (fieldValueObj == null ? null : fieldValueObj.toString());
                criteria.addFilter(new Filter(pkColumn.getName(), fieldValue, FilterType.EQ));
        	}
    	}
        return criteria;
    }

    /**
     * Includes every primary-key column of the table. A column the entity lacks gives a filter
     * whose value is null.
     */
    public static Criteria makeCriteria(Entity entity, AnnotatedTable table) {

        final List<ColumnMetadata> primaryKeyMetadata = table.getPrimaryKeyColumnMetadata();
        Criteria criteria = new Criteria();
        for (ColumnMetadata columnMetadata : primaryKeyMetadata) {
            String fieldName = columnMetadata.getName();
            Object fieldValueObj = entity.getFieldValue(fieldName);
            String fieldValue = (fieldValueObj == null ? null : fieldValueObj.toString());
            criteria.addFilter(new Filter(fieldName, fieldValue, FilterType.EQ));
        }
        return criteria;
     }
    
    /**
     * Each key value is turned into a string with toString(), so every value in the key map must
     * be non-null. Filter order follows the key map's iteration order.
     */
    public static Criteria makeKeyCriteria(Key key) {
        Criteria criteria = new Criteria();
        Map<String, Object> keyMap = key.getKeyFields();
        for (String keyName : keyMap.keySet()) {
            criteria.addFilter(new Filter(keyName, keyMap.get(keyName).toString(), FilterType.EQ));
        }
        return criteria;
    }

    /**
     * Sets the prepared statement value.
     *
     * @param statement the statement
     * @param index the index
     * @param column the column
     * @param value the value
     * @param parameterList the parameter list
     * @param inWhereClause whether the value is bound in a where clause
     * @throws DataAdapterException the data adapter exception
     * @throws SQLException the SQL exception
     */
    public void setPreparedStatementValue(PreparedStatement statement, int index, Object column, Object value,
        List<Object> parameterList, boolean inWhereClause) throws DataAdapterException, SQLException {

        // In a where clause a null or "null" value binds nothing and is not added to
        // parameterList. prepareFilterStatement then leaves the index unchanged, and
        // getTopLevelSqlOperator's "is"/"is not" covers the null case without a placeholder.
        if (inWhereClause && (value == null || "null".equalsIgnoreCase(value.toString()))) {
        	return;
        }
        
        Object parameter = null;
        // jdbcType keeps the declared type for setNull calls, while j below is only the branch
        // used to convert non-null values.
        int jdbcType = getJdbcType(column);
        
        String columnName = getColumnName(column);
        
        // Normalise the numeric types before binding
        int j = jdbcType;
 
        // NUMERIC and DECIMAL with no decimal digits (what getPrecision gives) bind as a long, so
        // a large integer key keeps all its digits; otherwise they bind as a double.
        if (j == Types.NUMERIC || j == Types.DECIMAL) {
        	// For example, NUMERIC with precision 0 and value "12345678901" binds through setLong,
        	// while DECIMAL with precision 2 and value "3.5" binds through setDouble.
        	j = ((this.getPrecision(column) == 0) ? Types.BIGINT : Types.DOUBLE);
        }
        
        // REAL binds as a double, so fractional values go through setDouble.
        if (j == Types.REAL) {
        		j = Types.DOUBLE;
        }
        
        
    	// index is zero-based, so each setter uses index + 1 for JDBC's one-based parameter
    	// positions.
    	switch (j) {
            case Types.BIT:
                if (value == null || value instanceof String && "null".equalsIgnoreCase((String)value)) {
                    statement.setNull(index + 1, jdbcType);
                    break;
                }
            	boolean valueBool;
                if (value instanceof Boolean) {
                    valueBool = ((Boolean)value).booleanValue();
                } else if (value instanceof String) {
                	String s = ((String)value).toLowerCase();
                	// Only "false", "0" and "off", in any letter case, give false. Any other
                	// string, such as "no" or "", gives true.
                	valueBool = !("false".equals(s) || "0".equals(s) || "off".equals(s));
                } else if (value instanceof Number) {
                	Number n = (Number)value;
                	// A number is false only when it compares equal to 0 as a double: 0 and 0.0
                	// give false, and 2 or -0.5 give true. A value of any other type counts as
                	// true.
                	valueBool = (Double.compare(n.doubleValue(), 0) != 0);
                } else {
                	valueBool = true;
                }
                statement.setBoolean(index + 1, valueBool);
                if (parameterList != null) {
                    parameter = valueBool;
                }
                break;
            	
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
                if (value == null || value instanceof String && "null".equalsIgnoreCase((String)value)) {
                    statement.setNull(index + 1, jdbcType);
                    break;
                }
            	int valueInt;
            	if (value instanceof Number) {
                    // intValue() truncates and can wrap. A Double 3.9 binds as 3, while the string
                    // "3.9" fails Integer.valueOf and raises the error below.
                    valueInt = ((Number)value).intValue();
                } else if (value instanceof Boolean) {
                    valueInt = (((Boolean)value).booleanValue() ? 1 : 0);
            	} else {
                    String stringValue = null;
                	try {
                        stringValue = value.toString();
                        valueInt = Integer.valueOf(stringValue);
                	} catch (NumberFormatException nfe) {
                        throw new DataAdapterException("The value '" + stringValue + "' for field '" + columnName + 
                            "' could not be converted to an integer");
                	}
            	}
                statement.setInt(index + 1, valueInt);
                if (parameterList != null) {
                    parameter = valueInt;
                }
                break;
            	
            case Types.BIGINT: 
                if (value == null || value instanceof String && "null".equalsIgnoreCase((String)value)) {
                    statement.setNull(index + 1, jdbcType);
                    break;
                }
                long valueLong;
                // There is no Boolean branch here, so true becomes the string "true" and fails
                // Long.valueOf with the conversion error.
                if (value instanceof Number) {
                    valueLong = ((Number)value).longValue();
                } else {
                    String stringValue = null;
                    try {
                        stringValue = value.toString();
                        valueLong = Long.valueOf(stringValue);
                    } catch (NumberFormatException nfe) {
                        throw new DataAdapterException("The value '" + stringValue + "' for field '" + columnName + "' could not be converted to Long");
                    }               	
                }
                statement.setLong(index + 1, valueLong);
                if (parameterList != null) {
                    parameter = valueLong;
                }
                break;
                
            case Types.FLOAT:
            case Types.DOUBLE:
                if (value == null || value instanceof String && "null".equalsIgnoreCase((String)value)) {
                    statement.setNull(index + 1, jdbcType);
                    break;
                }
            	double valueDouble;
                if (value instanceof Number) {
                    valueDouble = ((Number)value).doubleValue();
                } else if (value instanceof Boolean) {
                    valueDouble = (((Boolean)value).booleanValue() ? 1 : 0);
            	} else {
                    String stringValue = null;
                	try {
                        stringValue = value.toString();
                        // Double.valueOf accepts forms such as "1e3", which binds as 1000.0, and "
                        // 2.5 ", whose surrounding whitespace it trims.
                        valueDouble = Double.valueOf(stringValue);
                	} catch (NumberFormatException nfe) {
                        throw new DataAdapterException("The value '" + stringValue + "' for field '" + columnName + 
                            "' could not be converted to a double");
                	}
            	}
                statement.setDouble(index + 1, valueDouble);
                if (parameterList != null) {
                    parameter = valueDouble;
                }
                break;
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.LONGNVARCHAR:
            case Types.CLOB: {
                // Only a real null binds SQL NULL here. Outside a where clause the string "null"
                // is stored as the four-letter text.
                if (value == null) {
                    statement.setNull(index + 1, jdbcType);
                    break;
                }
                String valueStr = value.toString();
                statement.setString(index + 1, valueStr);
                if (parameterList != null) {
                    parameter = valueStr;
                }
                break;
            }
                
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
            case Types.BLOB:
                try {
                    if (value == null || value instanceof String && "null".equalsIgnoreCase((String)value)) {
                        statement.setNull(index + 1, jdbcType);
                        break;
                    }
                    // A stream is bound as given and recorded in parameterList as the stream
                    // itself, which the SQL logger prints with toString().
                    if (value instanceof InputStream) {
                        statement.setBinaryStream(index + 1, (InputStream)value);
                        if (parameterList != null) {
                            parameter = value;
                        }
                        break;
                    } else if (value instanceof String) {
                        String s = (String)value;
                        // A string is taken as Base64 and decoded to bytes. A decoding
                        // IllegalArgumentException is rethrown below as a DataAdapterException
                        // naming the field.
                        byte[] valueBytes = DatatypeConverter.parseBase64Binary(s);
                        statement.setBytes(index + 1, valueBytes);
                        if (parameterList != null) {
                            parameter = valueBytes;
                        }
                        break;
                    }
                    // Any value that is neither a stream nor a string reaches this throw, so it
                    // gets the same Base64 error message.
                    throw new IllegalArgumentException();
                } catch (IllegalArgumentException iae) {
                    throw new DataAdapterException("The value '" + value.toString() + "' for field '" + columnName + "' is not a valid Base64-encoded string", iae);
                }
            case Types.NULL: {
                if (value == null || value instanceof String && "null".equalsIgnoreCase((String)value)) {
                    statement.setNull(index + 1, jdbcType);
                    break;
                }
                String valueStr = value.toString();
                // A NULL-typed column binds the value's string form with setObject, leaving the
                // driver to infer the SQL type.
                statement.setObject(index + 1, valueStr);
                if (parameterList != null) {
                    parameter = valueStr;
                }
                break;
            }
            case Types.DATE: {
                if (value == null || value instanceof String && "null".equalsIgnoreCase((String)value)) {
                    statement.setNull(index + 1, jdbcType);
                    break;
                }
                Date valueDate;
                // A java.sql.Date is used as is, and another java.util.Date is converted by its
                // millisecond time. Strings are parsed as xsd:date or dateTime text by
                // DatatypeConverter, and any parse failure becomes a DataAdapterException.
                if (value instanceof Date) {
                    valueDate = (Date)value;
                } else if (value instanceof java.util.Date) {
                    valueDate = new Date(((java.util.Date)value).getTime());
                } else {
                    String stringValue = null;
                	try {
                        stringValue = value.toString();
                        java.util.Date dateValue = DatatypeConverter.parseDate(stringValue).getTime();
            			valueDate = new Date(dateValue.getTime());      
                	} catch (Exception e) {
                        throw new DataAdapterException("The value '" + stringValue + "' for field '" + columnName + "' could not be converted to a corresponding Date Type", e);
                	}
                }
                
                Object paramObj = null;
                
                // For a column whose type name is YEAR, only the calendar year in the default time
                // zone is bound, as a short. A date in year 2021 binds 2021, and that short is
                // what parameterList records.
                if ("YEAR".equalsIgnoreCase(getJdbcTypeName(column))) {
                	Calendar cal = Calendar.getInstance();
                	cal.setTime(valueDate);
                	Short yearShort = ((short)cal.get(Calendar.YEAR));
                	statement.setShort(index + 1, yearShort);
                	paramObj = yearShort;
                } else {
                 	statement.setDate(index + 1, valueDate);
                	paramObj = valueDate;
                }
                if (parameterList != null) {
                    parameter = paramObj;
                }
                break;
            }
            case Types.TIME: {
                if (value == null || value instanceof String && "null".equalsIgnoreCase((String)value)) {
                    statement.setNull(index + 1, jdbcType);
                    break;
                }
                Time valueDate;
                if (value instanceof Time) {
                    valueDate = (Time)value;
                } else if (value instanceof java.util.Date) {
                    valueDate = new Time(((java.util.Date)value).getTime());
                } else {
                    String stringValue = null;
                	try {
                        stringValue = value.toString();
        				// The whole parsed instant is kept in milliseconds, so the resulting Time
        				// also carries the date part of the parsed value.
        				long milliSecs = DatatypeConverter.parseDate(stringValue).getTimeInMillis();
        				valueDate = new Time(milliSecs);
                	} catch (Exception e) {
                        throw new DataAdapterException("The value '" + stringValue + "' for field '" + columnName + "' could not be converted to a corresponding Date Type", e);
                	}
                }
                statement.setTime(index + 1, valueDate);
                if (parameterList != null) {
                    parameter = valueDate;
                }
                break;
            }
            case Types.TIMESTAMP: {
                if (value == null || value instanceof String && "null".equalsIgnoreCase((String)value)) {
                    statement.setNull(index + 1, jdbcType);
                    break;
                }
                Timestamp valueDate;
                if (value instanceof Timestamp) {
                    valueDate = (Timestamp)value;
                } else if (value instanceof java.util.Date) {
                    valueDate = new Timestamp(((java.util.Date)value).getTime());
                } else {
                	try {
                		// Strings go through getTimestampFromString, which tries zoned, local and
                		// then xsd:dateTime parsing. Any failure is wrapped with the field name.
                		valueDate = getTimestampFromString(value.toString());
                	} catch (Exception e) {
                		throw new DataAdapterException("The value '" + value.toString() + "' for field '" + columnName + "' could not be converted to a corresponding Date Type", e);
                	}
                }
                statement.setTimestamp(index + 1, valueDate);
                if (parameterList != null) {
                    parameter = valueDate;
                }
                break;
            }
            default:
                // A type with no branch binds nothing, and null is recorded for this position in
                // parameterList.
                break;
    	}
        
        // The list is indexed by the same zero-based index. For index 3 and size 1, two nulls are
        // appended, giving size 3, and then the parameter is appended at position 3. A smaller
        // index overwrites the existing entry.
        if (parameterList != null) {
            while (parameterList.size() < index) {
                parameterList.add(null);
            }
            if (parameterList.size() == index) {
                parameterList.add(parameter);
            } else {
                parameterList.set(index, parameter);
            }
        }
    }

    /**
     * Filters are bound in criteria order, starting at zero-based position indexOffset. Positions
     * before indexOffset are left for parameters the caller binds itself. A null criteria or an
     * empty filter list binds nothing.
     */
    public void setPreparedStatementWhereClauseValues(PreparedStatement statement, List fieldMetadataList, Criteria criteria, int indexOffset, List<Object> parameterList, Context context) throws DataAdapterException, SQLException {
        List<IFilter> filters = null;
        if (criteria != null) {
            filters = criteria.getFilters();
        }
        if (filters != null && filters.size() > 0) {
        	int index = indexOffset;
            for (int i = 0; i < filters.size(); ++i) {
                // Each call returns the next free position, which is unchanged when the filter's
                // value was null, so later filters line up with the remaining placeholders.
                index = prepareFilterStatement(statement, index, parameterList, filters.get(i), fieldMetadataList);
            }
        }
    }
    
    /**
     * NUMERIC, DECIMAL and REAL become INTEGER when scale is 0 or less, otherwise DOUBLE. For
     * example, NUMERIC with scale 2 gives DOUBLE and DECIMAL with scale 0 gives INTEGER. Other
     * codes pass through unchanged.
     */
    public static int tweakJdbcColumnType(int columnType, int scale) {
        if (columnType == JDBCType.NUMERIC.getVendorTypeNumber()  || 
            columnType == JDBCType.DECIMAL.getVendorTypeNumber() || 
            columnType == JDBCType.REAL.getVendorTypeNumber()) {
            columnType = (scale <= 0 ? Types.INTEGER : Types.DOUBLE);
        }
        return columnType;
    }

    private int prepareFilterStatement(PreparedStatement statement, int indexOffset, List<Object> parameterList, IFilter ifilter, List<Object> fieldMetadataList) throws DataAdapterException, SQLException {
        int retIndex = indexOffset;
        // Composite filters are flattened depth-first, each child continuing from the index its
        // predecessor returned.
        if (ifilter instanceof CompositeFilter) {
            IFilter[] compFilters = ((CompositeFilter)ifilter).getFilters();
            for (int j = 0; j < compFilters.length; ++j) {
                retIndex = prepareFilterStatement(statement, retIndex, parameterList, compFilters[j], fieldMetadataList);
            }
        } else if (ifilter instanceof Filter) {
            Filter filter = (Filter)ifilter;
            String filterKey = getFilterKey(filter);
            String filterValue = getFilterValue(filter);
            Object field = null;
            for (Object aColumn : fieldMetadataList) {
                // The filter key is matched against column names ignoring case. The first match
                // wins, and no match raises the exception below.
                if (getColumnName(aColumn).equalsIgnoreCase(filterKey)) {
                    field = aColumn;
                    break;
                }
            }
            if (field == null) {
                throw new DataAdapterException("Filter key '" + filterKey + "' not found in field metadata");
            }
            // inWhereClause is true so that a null or "null" value binds nothing. The check that
            // follows uses the same test to decide whether a position was used.
            setPreparedStatementValue(statement, indexOffset, field, filterValue, parameterList, true);
            if (!(filterValue == null || "null".equalsIgnoreCase(filterValue.toString()))) {
        		retIndex++;
        	}
        	return retIndex;
        }
        return retIndex;
    }

    private String getFilterValue(Filter filter) throws RDBMSException {
    	// With an OData operator the strategy for that operator type supplies the value to bind.
    	// Otherwise the filter's plain value is used.
    	return (filter.getFilterOperator() != null ? (new ODataFilterOperatorStrategyFactory()).getStrategy(filter.getFilterOperator().getFilterOperatorType()).getPreparedStatementValue(filter) : filter.getFilterValue());
    }
    
    /**
     * Requires a FieldMetadata. The three accessors below need an RDBMSFieldMetadata, so every
     * entry of the metadata lists passed in must satisfy these casts unless a subclass overrides
     * them.
     */
    protected String getColumnName(Object column) {
        return ((FieldMetadata)column).getName();
    }

    protected int getJdbcType(Object column) {
        return ((RDBMSFieldMetadata)column).getJdbcType();
    }

    protected String getJdbcTypeName(Object column) {
        return ((RDBMSFieldMetadata)column).getJdbcTypeName();
    }

    protected long getPrecision(Object column) {
        return ((RDBMSFieldMetadata)column).getPrecision();
    }

    /**
     * An OData operator on the filter decides the SQL operator through its strategy, and
     * forNullValue is then not consulted. Filters without one use getTopLevelSqlOperator.
     */
    public static String getSqlOperator(Filter filter, boolean forNullValue) throws RDBMSException {
        FilterOperation filterOperation = filter.getFilterOperator();
        String sqlOperator = "";
        if (filterOperation != null) {
            sqlOperator = new ODataFilterOperatorStrategyFactory().getStrategy(filterOperation.getFilterOperatorType()).getWhereClauseOperator(filter);
            return sqlOperator;
        }
        return getTopLevelSqlOperator(filter, forNullValue);
    }
    
    /**
     * Exactly one of getCatalogue and getSchema returns the group name, depending on whether the
     * database groups tables by schema. The other returns null.
     */
    public static String getCatalogue(String groupName, boolean isSchemaBased) {
    	return (isSchemaBased ? null : groupName);
    }

    public static String getSchema(String groupName, boolean isSchemaBased) {
    	return (isSchemaBased ? groupName : null);
    }

    /**
     * The extra 10 characters of capacity leave room for a few doubled quotes before the builder
     * must grow.
     */
    private static String sqlEncode(String s) {
        int length = s.length();
        StringBuilder sb = new StringBuilder(length + 10);
        for (int i = 0; i < length; ++i) {
            char ch = s.charAt(i);
            if (ch == '\'') {
                // single quotes are escaped by doubling them
                sb.append("''");
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }
    
    /**
     * Orders by String.compareTo on names, which is case-sensitive, so "Zeta" sorts before
     * "alpha".
     */
    static class MetadataNameComparator implements Comparator<Metadata> {
        public int compare(Metadata m1, Metadata m2) {
            return m1.getName().compareTo(m2.getName());
        }
    }
    
    static class AnnotatedMetadataNameComparator implements Comparator<AbstractServiceMetadata> {
        public int compare(AbstractServiceMetadata m1, AbstractServiceMetadata m2) {
            return m1.getName().compareTo(m2.getName());
        }
    }
    
    /**
     * Prefers the schema when present and falls back to the catalog, the reverse of how
     * getCatalogue and getSchema split a group name.
     */
    public static String getGroupName(String tableCatalog, String tableSchema) {
        return (tableSchema != null ? tableSchema : tableCatalog);
    }
    
    /**
     * Reads the key from the OData operator when the filter has one, matching how getFilterValue
     * and getSqlOperator choose their source.
     */
    public static String getFilterKey(Filter filter) {
        return (filter.getFilterOperator() != null ? filter.getFilterOperator().getFilterKey() : filter.getFilterKey());
    }
    
    
    /**
     * forNullValue only changes NE and the default case: NE gives "is not" instead of "!=", and EQ
     * or any unlisted type gives "is" instead of "=". GT with a null value still gives ">".
     */
    public static String getTopLevelSqlOperator(Filter filter, boolean forNullValue) {
        String sqlOperator = "";
        switch (filter.getFilterType()) {
            case NE:
                sqlOperator = (forNullValue ? "is not" : "!="); break;
            case GT:
                sqlOperator = ">"; break;
            case LT:
                sqlOperator = "<"; break;
            case GE:
                sqlOperator = ">="; break;
            case LE:
                sqlOperator = "<="; break;
            case LIKE:
                sqlOperator = "like"; break;
            default:
                sqlOperator = (forNullValue ? "is" : "="); 
        }
        return sqlOperator;
    }

    /**
     * Matches the enum's string form ignoring case, so "string" finds STRING. Unknown or null
     * input returns null.
     */
    public static ParamsType getParamsType(String paramType) {
    	for (ParamsType paramsType : ParamsType.values()) {
    		if (paramsType.toString().equalsIgnoreCase(paramType)) {
    			return paramsType;
    		}
    	}
    	return null;
    }
    
    /**
     * Counter 0 gives "records", and 2 gives "records2".
     */
    public static String getDatasetId(int counter) {
        return (counter == 0 ? "records" : "records" + counter);
    }
    
    /**
     * Input with an offset or zone, shaped like yyyy-MM-ddTHH:mm:ss+01:00, is shifted to the JVM's
     * default zone before the zone is dropped. Input without an offset is taken as local time
     * unchanged. Anything else goes to DatatypeConverter, whose IllegalArgumentException on bad
     * text propagates to the caller.
     */
    public static Timestamp getTimestampFromString(String value) {
    	Timestamp valueDate;
    	try {
            LocalDateTime dateTime = ZonedDateTime.parse(value).withZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime();
            valueDate = Timestamp.valueOf(dateTime);
            LOGGER.debug("converted " + value + "to " + valueDate.toString() + " as Zoned Date Time");
    	} catch (DateTimeParseException e) {
    		try {
        		valueDate = Timestamp.valueOf(LocalDateTime.parse(value));
                LOGGER.debug("converted " + value + "to " + valueDate.toString() + " as Local Date Time");
    		} catch (DateTimeParseException e2) {
        		LOGGER.debug("converted " + value + "to milliseconds");
    			return new Timestamp(DatatypeConverter.parseDate(value).getTimeInMillis());
    		}
    	}
        return valueDate;
    }
    
    public static String getStringFromTimestamp(Timestamp time) {
    	// Timestamp.toString gives "yyyy-mm-dd hh:mm:ss.f..." with a space. Swapping it for 'T'
    	// yields ISO local text that getTimestampFromString parses back through its LocalDateTime
    	// branch.
    	return (time != null ? time.toString().replaceAll(" ", "T") : null);
    }
       
	public static ConnectionHandler getConnectionHandler(Context context) throws DataAdapterException {
		
		ConnectionHandler connectionHandler = null;
		// A transaction handler is used only when transaction info is stored in the context and
		// reports transaction mode. Otherwise each call gets a new default handler.
		TransactionInfo transactionInfo = (TransactionInfo)context.get(RDBMSConstants.TRANSACTION_INFO);
		
		if (transactionInfo != null && transactionInfo.isTransactionMode()) {
			connectionHandler = new TransactionConnectionHandler(transactionInfo);
		} else {
			connectionHandler = new DefaultConnectionHandler();
		}
		
		return connectionHandler;
	}
	
	public static Connection getConnection(ConnectionHandler connectionHandler, AnnotatedJDBCConnectionManager connectionManager) throws DataAdapterException {
		
		try {
			Connection connection = connectionHandler.getConnection(connectionManager);
			// Auto-commit is turned off on every connection obtained here, so the caller must
			// commit or roll back. A failure to obtain the connection propagates as the handler
			// reports it.
			connection.setAutoCommit(false);
			return connection;
		} catch (SQLException e) {
			throw new DataAdapterException("Setting auto commit to connection failed.", e);
		}
	}
	
	public static boolean isParamPresentInQuery(String key, String query) {
		// The key must follow '@' and end at a word boundary. Key "id" matches "@id," and "@id "
		// but not "@idx".
		String regex = "\\@" + key + "\\b";
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(query);
		return m.find();
	}
}
