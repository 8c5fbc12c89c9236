/*
 * Reads SQL Server routine and table metadata through JDBC DatabaseMetaData and turns each row
 * into the adapter's parameter and field models. The listing methods walk a procedures or
 * functions result set and split each name at ';'. They keep or drop a row depending on whether
 * the token after the ';' is "0". The two public getters choose between the procedure walk and the
 * function walk from the isStoredProcOnly flag. The populate methods then take one listed routine,
 * query its columns by a name read from that metadata object, strip a leading '@' from each
 * parameter, and sort the rows into input and output lists by COLUMN_TYPE.
 */
package com.wellato.rdbms.database;

import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.metadata.model.FieldType;
import com.wellato.adapter.model.Context;
import com.wellato.adapter.service.meta.ServiceMetadata;
import com.wellato.rdbms.metadata.model.AbstractServiceMetadata;
import com.wellato.rdbms.metadata.model.DatasetTypeData;
import com.wellato.rdbms.metadata.model.FunctionMetadata;
import com.wellato.rdbms.metadata.model.ParamTypeData;
import com.wellato.rdbms.metadata.model.ParamsType;
import com.wellato.rdbms.metadata.model.RDBMSFunctionMetadata;
import com.wellato.rdbms.metadata.model.RDBMSServiceMetadata;
import com.wellato.rdbms.metadata.model.RDBMSStoredProcMetaData;
import com.wellato.rdbms.metadata.model.ServiceElementMetadata;
import com.wellato.rdbms.metadata.model.StoreProcInputParamMetada;
import com.wellato.rdbms.metadata.model.StoreProcOutputParamMetada;
import com.wellato.rdbms.metadata.model.StoreProcServiceInputMetadata;
import com.wellato.rdbms.metadata.model.StoreProcServiceOutputMetadata;
import com.wellato.rdbms.metadata.model.StoredProcMetadata;
import com.wellato.rdbms.util.RDBMSUtilities;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Meta data tweaker for sql server
 *
 */
public class SqlServerMetaDataTweaker extends AbstractMetaDataTweaker {

	private static final Logger LOGGER = LogManager.getLogger(SqlServerMetaDataTweaker.class);

        /**
         * Fills the function's input and output parameter metadata from getFunctionColumns rows
         * for its unique name; storeProcName and context are not read here. The cast requires
         * serviceMeta to be an RDBMSFunctionMetadata, otherwise ClassCastException is thrown
         * before the column query runs. The two fresh containers are attached before the loop, so
         * if reading fails midway the function metadata keeps whatever rows were added so far.
         */
        @Override
        public void populateFunctionMetaData(String catalog, String schema, String storeProcName, Connection connection,
                        Context context, ServiceMetadata serviceMeta) throws SQLException, DataAdapterException {
                final DatabaseMetaData dbmd = connection.getMetaData();
                ResultSet rs = null;
                RDBMSFunctionMetadata functionMeta = (RDBMSFunctionMetadata) serviceMeta;
                try {
                        String uniqueName = functionMeta.getUniqueName();
                        // A null column pattern asks for every parameter row of the named
                        // function.
                        rs = dbmd.getFunctionColumns(catalog, schema, uniqueName, null);
                        
                        StoreProcServiceInputMetadata serviceInputMeta = new StoreProcServiceInputMetadata();
                        StoreProcServiceOutputMetadata serviceOutputMeta = new StoreProcServiceOutputMetadata();
                        functionMeta.setInputParamMetadata(serviceInputMeta);
                        functionMeta.setOutputParamMetadata(serviceOutputMeta);
                        
                        while (rs.next()) {
                        	String paramName = rs.getString("COLUMN_NAME");
                            //recipe for sql server query
                            if (paramName != null && paramName.startsWith("@")) {
                                // Names arriving with an '@' prefix are stored without it, e.g.
                                // "@CustomerId" becomes "CustomerId"; a null name passes through
                                // unchanged.
                                paramName = paramName.substring(1);
                            }
                            String description = rs.getString("REMARKS");
                            if (description == null) {
                                // Missing remarks fall back to the parameter name, so the
                                // description is null only when the name itself is null.
                                description = paramName;
                            }
                            // Rows named TABLE_RETURN_VALUE are skipped before any type work, so
                            // they reach neither the input list nor the output list.
                            if("TABLE_RETURN_VALUE".equals(paramName)) {
                            	LOGGER.debug("Not implemented for param name "+paramName);
                                continue;
                            }
                            
                            int columnType = rs.getInt("DATA_TYPE");
                            String columnTypeName = rs.getString("TYPE_NAME");
                                    int columnDecimalDigits = rs.getInt("RADIX");
                            // Stored one higher than reported: a row with ORDINAL_POSITION 0 is
                            // recorded as 1, a row with 1 as 2, and so on.
                            int ordinalPosition = rs.getInt("ORDINAL_POSITION") + 1;
                            // Only an exact typeNullable code counts as nullable; the no-nulls
                            // code and the unknown code both give false.
                            boolean nullable = rs.getShort("NULLABLE") == DatabaseMetaData.typeNullable;
                            short scale = rs.getShort("SCALE");
                            short radix = rs.getShort("RADIX");
                            short inOutType = rs.getShort("COLUMN_TYPE");
                            String defaultValue = rs.getString("COLUMN_DEF");
                            FieldType fieldType = RDBMSUtilities.convertJdbcTypeToFieldType(columnType,
                                            columnDecimalDigits);
                            LOGGER.debug("Found param by name {}\t of SQL Type ={}\t InoutType={}", paramName,
                                            columnType, inOutType);
                            // Only IN rows and return rows are kept; a row with any other
                            // COLUMN_TYPE is logged above but added to neither list.
                            if (inOutType == DatabaseMetaData.procedureColumnIn) {
                                    StoreProcInputParamMetada inputParamMetaData = new StoreProcInputParamMetada(paramName, paramName, description, nullable, fieldType,
                                                    scale, radix, null, inOutType, defaultValue, columnType, ordinalPosition, columnTypeName);
                                    serviceInputMeta.addParamMetadata(inputParamMetaData);
                                    LOGGER.debug("Found IN param by name {}\t of SQL Type ={}\t InoutType={}", paramName,
                                                    columnType, inOutType);
                            } else if (inOutType == DatabaseMetaData.procedureColumnReturn) {
                                    // The return value becomes an output parameter, built from the
                                    // same constructor arguments an input row would get.
                                    StoreProcOutputParamMetada outputParamMetaData = new StoreProcOutputParamMetada(paramName, paramName, description, nullable, fieldType,
                                                    scale, radix, null, inOutType, defaultValue, columnType, ordinalPosition, columnTypeName);
                                    serviceOutputMeta.addParamMetadata(outputParamMetaData);
                                    LOGGER.debug("Found OUT param by name {}\t of SQL Type ={}\t InoutType={}", paramName,
                                                    columnType, inOutType);
                            }
                            
                        }
                } finally {
                        // Hands the result set to the shared cleanup helper on every exit path,
                        // including when a row read throws.
                        RDBMSUtilities.cleanup(null, rs);
                        rs = null;
                }
        }

	/**
	 * Same row handling as populateFunctionMetaData, but over getProcedureColumns for the
	 * procedure's unique name and without the TABLE_RETURN_VALUE skip. Sorting covers IN, OUT and
	 * INOUT rows; rows of any other COLUMN_TYPE, such as return-value or result columns, are
	 * dropped without logging. The containers are attached before the loop here too, so a failure
	 * leaves the rows read so far in place.
	 */
	@Override
	public void populateStoredProcedureMetaData(String catalog, String schema, String storeProcName, Connection connection,
                        Context context, ServiceMetadata serviceMeta)
			throws SQLException, DataAdapterException {
		final DatabaseMetaData dbmd = connection.getMetaData();
		ResultSet rs = null;
                RDBMSStoredProcMetaData storeProcMeta = (RDBMSStoredProcMetaData) serviceMeta;
		try {
                        String uniqueName = storeProcMeta.getUniqueName();
                        rs = dbmd.getProcedureColumns(catalog, schema, uniqueName, null);
			StoreProcServiceInputMetadata serviceInputMeta = new StoreProcServiceInputMetadata();
			StoreProcServiceOutputMetadata serviceOutputMeta = new StoreProcServiceOutputMetadata();
			storeProcMeta.setInputParamMetadata(serviceInputMeta);
			storeProcMeta.setOutputParamMetadata(serviceOutputMeta);
			
			while (rs.next()) {
                                String paramName = rs.getString("COLUMN_NAME");
				//recipe for sql server query
				if (paramName != null && paramName.startsWith("@")) {
					paramName = paramName.substring(1);
	        	}
	        	String description = rs.getString("REMARKS");
				if (description == null) {
					description = paramName;
				}
				int columnType = rs.getInt("DATA_TYPE");
				String columnTypeName = rs.getString("TYPE_NAME");
                                int columnDecimalDigits = rs.getInt("RADIX");
				// Same one-up shift as for functions: a reported 0 becomes 1.
				int ordinalPosition = rs.getInt("ORDINAL_POSITION") + 1;
				boolean nullable = rs.getShort("NULLABLE") == DatabaseMetaData.typeNullable;
				short scale = rs.getShort("SCALE");
				short radix = rs.getShort("RADIX");
				short inOutType = rs.getShort("COLUMN_TYPE");
				String defaultValue = rs.getString("COLUMN_DEF");
                                FieldType fieldType = RDBMSUtilities.convertJdbcTypeToFieldType(columnType,
                                                columnDecimalDigits);
				// An IN row goes to the input container only.
				if(inOutType == DatabaseMetaData.procedureColumnIn) {
                                        StoreProcInputParamMetada inputParamMetaData = new StoreProcInputParamMetada(paramName, paramName, description, nullable, fieldType,
							scale, radix, null, inOutType, defaultValue, columnType, ordinalPosition, columnTypeName);
					serviceInputMeta.addParamMetadata(inputParamMetaData);
                                        LOGGER.debug("Found IN param by name {}\t of SQL Type ={}\t InoutType={}", paramName,
                                                        columnType, inOutType);
				} else if(inOutType == DatabaseMetaData.procedureColumnOut) {							
                                        // An OUT row goes to the output container only.
                                        StoreProcOutputParamMetada outputParamMetaData = new StoreProcOutputParamMetada(paramName, paramName, description, nullable, fieldType,
							scale, radix, null, inOutType, defaultValue, columnType, ordinalPosition, columnTypeName);
					serviceOutputMeta.addParamMetadata(outputParamMetaData);
                                        LOGGER.debug("Found OUT param by name {}\t of SQL Type ={}\t InoutType={}", paramName,
                                                        columnType, inOutType);
				} else if(inOutType == DatabaseMetaData.procedureColumnInOut) {
                                        LOGGER.debug("Found INOUT param by name {}\t of SQL Type ={}\t InoutType={}", paramName,
                                                        columnType, inOutType);
                                        // An INOUT row is registered twice, as two separate
                                        // objects built from identical values, one in the input
                                        // container and one in the output container.
                                        StoreProcInputParamMetada inputParamMetaData = new StoreProcInputParamMetada(paramName, paramName, description, nullable, fieldType,
							scale, radix, null, inOutType, defaultValue, columnType, ordinalPosition, columnTypeName);
					serviceInputMeta.addParamMetadata(inputParamMetaData);
                                        StoreProcOutputParamMetada outputParamMetaData = new StoreProcOutputParamMetada(paramName, paramName, description, nullable, fieldType,
							scale, radix, null, inOutType, defaultValue, columnType, ordinalPosition, columnTypeName);
					serviceOutputMeta.addParamMetadata(outputParamMetaData);
				}
			}
		} finally {
			RDBMSUtilities.cleanup(null, rs);
			rs = null;
		}
	}

	/**
	 * Builds one field-details object per column returned by getColumns. Each one is appended to
	 * fieldMetadataList in result order and also put into the returned map, keyed by column name.
	 * Primary keys are fetched first so that each column can be flagged by set membership. A
	 * repeated column name keeps both entries in the list but only the last one in the map.
	 */
	@Override
	public Map<String, Object> populateTableColumns(DatabaseMetaData dbmd, List fieldMetadataList, String groupName, String tableName, String fieldPattern,
			boolean isSchemaBased, boolean isAnnotationBased) throws SQLException, DataAdapterException {
		Set<String> primaryKeys = getPrimaryKeys(dbmd, groupName, tableName, fieldPattern, isSchemaBased);
		ResultSet rs = getColumns(dbmd, groupName, tableName, fieldPattern, isSchemaBased);
		Map<String, Object> fieldMetadataMap = new HashMap<String, Object>();
		try {
			//Populate columns info
			while(rs.next()) {
                                String columnName = rs.getString("COLUMN_NAME");
				String columnDescription = rs.getString("REMARKS");
				// Both null and empty remarks fall back to the column name.
				if(columnDescription == null || columnDescription.length() == 0) {
					columnDescription = columnName;
				}
				int columnType = rs.getInt("DATA_TYPE");
				String columnTypeName = rs.getString("TYPE_NAME");
				int columnSize = rs.getInt("COLUMN_SIZE");
                                int columnDecimalDigits = rs.getInt("DECIMAL_DIGITS");
				boolean columnIsAutoIncrement = columnTypeName.toUpperCase().contains("IDENTITY");
				// Any IS_NULLABLE value other than exactly "YES", including the empty string JDBC
				// uses for unknown, marks the column not nullable.
				boolean columnIsNullable = "YES".equals(rs.getString("IS_NULLABLE"));
                                FieldType fieldType = RDBMSUtilities.convertJdbcTypeToFieldType(columnType,
                                                columnDecimalDigits);
				boolean isAutoGenerated = columnIsAutoIncrement;
				boolean isCalculated = columnIsAutoIncrement;
				boolean isNullable = columnIsNullable;
				boolean isPrimaryKey = primaryKeys.contains(columnName);
				boolean isCreatable = !columnIsAutoIncrement;
				boolean isUpdatable = !columnIsAutoIncrement;
				if("timestamp".equalsIgnoreCase(columnTypeName)) {
					//Special condition for timestamp col in sql server
					isCreatable = false;
					isUpdatable = false;
					fieldType = FieldType.INT;
				}
				
				// This remap runs after fieldType was already fixed, so it only changes the JDBC
				// type code handed to getFieldDetails. A timestamp reported with a code other than
				// -2 keeps that code.
				if("timestamp".equalsIgnoreCase(columnTypeName) && columnType == -2) {
					//timestamp col type in sql server is reported as binary; treat it as bigint
					columnType = -5;
				}
				// Unlike the parameter methods, column size and decimal digits come straight from
				// the getColumns row.
				Object fieldDetails = getFieldDetails(tableName, isAnnotationBased, columnName, columnDescription, columnType, columnTypeName, columnSize, columnDecimalDigits,
						fieldType, isAutoGenerated, isCalculated, isNullable, isCreatable, isPrimaryKey, isUpdatable);
				fieldMetadataList.add(fieldDetails);
				fieldMetadataMap.put(columnName, fieldDetails);
			}
		} finally {
			RDBMSUtilities.cleanup(null, rs);
			rs = null;
		}
		return fieldMetadataMap;
	}

	/**
	 * Appends an RDBMSFunctionMetadata to procList for each row whose type token after ';' is "0",
	 * and returns the same list it was given. The unsplit name is passed in the unique-name
	 * position, while the part before ';' serves as both name and label. Schema falls back to
	 * catalog when absent.
	 */
	@Override
        protected List<RDBMSServiceMetadata> getFunctionMetaDataList(List<RDBMSServiceMetadata> procList, ResultSet rs)
			throws SQLException {
		while (rs.next()) {
			String funcCatalog = rs.getString("FUNCTION_CAT");
			String funcSchema = rs.getString("FUNCTION_SCHEM");
			String funcUniqueName = rs.getString("FUNCTION_NAME");
			/*
			 * Special Condition for sql server function name as per the below
			 * example . Hence splitting
			 * "[dbo].[Set11111111111111133333333333333333333;1].1] "
			 */
			StringTokenizer nameWithSemiColon = new StringTokenizer(funcUniqueName, ";");
			// The text before the first ';' is the routine name and the next token is its type
			// marker. A name with no ';' makes the second nextToken throw NoSuchElementException,
			// which ends the whole walk.
			String funcName = nameWithSemiColon.nextToken();
			String funcProcType = nameWithSemiColon.nextToken();
			String funcRemarks = rs.getString("REMARKS");
			if (funcSchema == null) {
				// When the driver gives no schema, the catalog is used in its place.
				funcSchema = funcCatalog;
			}
			
			// Only a type token of exactly "0" marks a function; any other token, such as "1", is
			// skipped by this walk.
			boolean isFunction = "0".equals(funcProcType);
			
			if(isFunction) {
                                RDBMSFunctionMetadata storeProcMetadata = new RDBMSFunctionMetadata(funcName, funcUniqueName, funcName, funcRemarks, funcCatalog, funcSchema);
				procList.add(storeProcMetadata);
			}
		}
		return procList;
	}

	/**
	 * Mirror of getFunctionMetaDataList over the PROCEDURE_* columns. Rows whose type token is not
	 * "0" are kept as RDBMSStoredProcMetaData entries, appended to and returned in the caller's
	 * list.
	 */
	@Override
        protected List<RDBMSServiceMetadata> getStoreProcedureMetaDataList(List<RDBMSServiceMetadata> procList, ResultSet rs, boolean isStoredProcOnly)
			throws SQLException {
		while (rs.next()) {
			String procCatalog = rs.getString("PROCEDURE_CAT");
			String procSchema = rs.getString("PROCEDURE_SCHEM");
			String procUniqueName = rs.getString("PROCEDURE_NAME");
			/*
			 * Special Condition for sql server procedure name as per the below
			 * example . Hence splitting
			 * "[dbo].[Set11111111111111133333333333333333333;1].1] "
			 */
			StringTokenizer nameWithSemiColon = new StringTokenizer(procUniqueName, ";");
			String procName = nameWithSemiColon.nextToken();
			String procProcType = nameWithSemiColon.nextToken();
			String procRemarks = rs.getString("REMARKS");
			if (procSchema == null) {
				procSchema = procCatalog;
			}
			
			boolean isFunction = "0".equals(procProcType);
			
			// Even for a non-function row, nothing is added unless the caller also passes
			// isStoredProcOnly as true.
			if(isStoredProcOnly && !isFunction) {
                                RDBMSStoredProcMetaData storeProcMetadata = new RDBMSStoredProcMetaData(procName, procUniqueName, procName, procRemarks, procCatalog, procSchema);
				procList.add(storeProcMetadata);
			}
		}
		return procList;
	}

	@Override
    public List<RDBMSServiceMetadata> getServiceMetaDataList(List<RDBMSServiceMetadata> serviceMetaData, ResultSet rs, boolean isStoredProcOnly) throws SQLException {
        if(isStoredProcOnly) {
            return getStoreProcedureMetaDataList(serviceMetaData, rs, isStoredProcOnly);
        } else {
            return getFunctionMetaDataList(serviceMetaData, rs);
        }
    }

	@Override
    public List<AbstractServiceMetadata> getAnnotatedServiceMetaDataList(List<AbstractServiceMetadata> serviceMetaData, ResultSet rs, boolean isStoredProcOnly) throws SQLException {
        if(isStoredProcOnly) {
            return getAnnotatedStoreProcedureMetaDataList(serviceMetaData, rs, isStoredProcOnly);
        } else {
            return getAnnotatedFunctionMetaDataList(serviceMetaData, rs);
        }
    }
	
	@Override
    protected List<AbstractServiceMetadata> getAnnotatedStoreProcedureMetaDataList(List<AbstractServiceMetadata> procList, ResultSet rs, boolean isStoredProcOnly)
			throws SQLException {
		while (rs.next()) {
			String procCatalog = rs.getString("PROCEDURE_CAT");
			String procSchema = rs.getString("PROCEDURE_SCHEM");
			String procUniqueName = rs.getString("PROCEDURE_NAME");
			/*
			 * Special Condition for sql server procedure name as per the below
			 * example . Hence splitting
			 * "[dbo].[Set11111111111111133333333333333333333;1].1] "
			 */
			StringTokenizer nameWithSemiColon = new StringTokenizer(procUniqueName, ";");
			String procName = nameWithSemiColon.nextToken();
			String procProcType = nameWithSemiColon.nextToken();
			String procRemarks = rs.getString("REMARKS");
			if (procSchema == null) {
				procSchema = procCatalog;
			}
			
			boolean isFunction = "0".equals(procProcType);
			
			if(isStoredProcOnly && !isFunction) {
				StoredProcMetadata storeProcMetadata = new StoredProcMetadata(procName, procUniqueName, procName, procRemarks, procCatalog, procSchema);
				procList.add(storeProcMetadata);
			}
		}
		return procList;
	}

	@Override
    protected List<AbstractServiceMetadata> getAnnotatedFunctionMetaDataList(List<AbstractServiceMetadata> procList, ResultSet rs)
			throws SQLException {
		while (rs.next()) {
			String funcCatalog = rs.getString("FUNCTION_CAT");
			String funcSchema = rs.getString("FUNCTION_SCHEM");
			String funcUniqueName = rs.getString("FUNCTION_NAME");
			/*
			 * Special Condition for sql server function name as per the below
			 * example . Hence splitting
			 * "[dbo].[Set11111111111111133333333333333333333;1].1] "
			 */
			StringTokenizer nameWithSemiColon = new StringTokenizer(funcUniqueName, ";");
			String funcName = nameWithSemiColon.nextToken();
			String funcProcType = nameWithSemiColon.nextToken();
			String funcRemarks = rs.getString("REMARKS");
			if (funcSchema == null) {
				funcSchema = funcCatalog;
			}
			
			boolean isFunction = "0".equals(funcProcType);
			
			if(isFunction) {
                                FunctionMetadata funcMetadata = new FunctionMetadata(funcName, funcUniqueName, funcName, funcRemarks, funcCatalog, funcSchema);
				procList.add(funcMetadata);
			}
		}
		return procList;
	}

	/**
	 * Looks up the procedure's parameters by getName rather than by a unique name and builds one
	 * element per row. The element class depends on the parameter type: ParamsType.OTHER becomes
	 * DatasetTypeData, and every other type becomes ParamTypeData. setInputParams and
	 * setOutputParams are called only after the loop finishes, so a failure mid-read leaves them
	 * uncalled.
	 */
	@Override
    public void populateAnnotatedStoredProcedureMetaData(String catalog, String schema, String storeProcName,
            Connection connection, AbstractServiceMetadata serviceMeta) throws SQLException, DataAdapterException {
		final DatabaseMetaData dbmd = connection.getMetaData();
		ResultSet rs = null;
		StoredProcMetadata storeProcMeta = (StoredProcMetadata) serviceMeta;
		try {
			String uniqueName = storeProcMeta.getName();
			rs = dbmd.getProcedureColumns(catalog, schema, uniqueName, null);
                        List<ServiceElementMetadata> inputParamsMetadata = new ArrayList<ServiceElementMetadata>();
			List<ServiceElementMetadata> outParamsMetadata = new ArrayList<ServiceElementMetadata>();
			// These two holders survive across iterations, but each row overwrites only the one
			// matching its type. The adds below test that same type, so a row always adds the
			// object built for itself.
			DatasetTypeData dataSetData = null;
			ParamTypeData paramData = null;
			
			while (rs.next()) {
                                String paramName = rs.getString("COLUMN_NAME");
				//recipe for sql server query
				if (paramName != null && paramName.startsWith("@")) {
					paramName = paramName.substring(1);
	        	}
	        	String description = rs.getString("REMARKS");
				if (description == null) {
					description = paramName;
				}
				int columnType = rs.getInt("DATA_TYPE");
				String columnTypeName = rs.getString("TYPE_NAME");
                                int columnDecimalDigits = rs.getInt("RADIX");
				// Shifted up by one as in the other populate methods, so ORDINAL_POSITION 0 is
				// stored as 1.
				int ordinalPosition = rs.getInt("ORDINAL_POSITION") + 1;
				boolean nullable = rs.getShort("NULLABLE") == DatabaseMetaData.typeNullable;
				short scale = rs.getShort("SCALE");
				short radix = rs.getShort("RADIX");
				short inOutType = rs.getShort("COLUMN_TYPE");
				String defaultValue = rs.getString("COLUMN_DEF");
                                // Type conversion here yields a ParamsType rather than a
                                // FieldType, so that OTHER can select the dataset element class
                                // below.
                                ParamsType fieldType = RDBMSUtilities.convertJdbcTypeToParamsType(columnType,
                                                columnDecimalDigits);
				
				if(fieldType == ParamsType.OTHER) {
                                        dataSetData = new DatasetTypeData(paramName, paramName, description, nullable, fieldType,
							scale, radix, null, inOutType, defaultValue, columnType, ordinalPosition, columnTypeName);
				} else {
                                        paramData = new ParamTypeData(paramName, paramName, description, nullable, fieldType,
							scale, radix, null, inOutType, defaultValue, columnType, ordinalPosition, columnTypeName);
				}
				
				// Rows whose COLUMN_TYPE is not IN, OUT or INOUT are built but added to neither
				// list.
				if(inOutType == DatabaseMetaData.procedureColumnIn) {
					if(fieldType == ParamsType.OTHER) {
						inputParamsMetadata.add(dataSetData);
					} else {
						inputParamsMetadata.add(paramData);
					}
                                        LOGGER.debug("Found IN param by name {}\t of SQL Type ={}\t InoutType={}", paramName,
                                                        columnType, inOutType);
				} else if(inOutType == DatabaseMetaData.procedureColumnOut) {
					if(fieldType == ParamsType.OTHER) {
						outParamsMetadata.add(dataSetData);
					} else {
						outParamsMetadata.add(paramData);
					}
                                        LOGGER.debug("Found OUT param by name {}\t of SQL Type ={}\t InoutType={}", paramName,
                                                        columnType, inOutType);
				} else if(inOutType == DatabaseMetaData.procedureColumnInOut) {
                                        LOGGER.debug("Found INOUT param by name {}\t of SQL Type ={}\t InoutType={}", paramName,
                                                        columnType, inOutType);
					// An INOUT row adds the very same object instance to both lists, whereas
					// populateStoredProcedureMetaData builds two separate objects.
					if(fieldType == ParamsType.OTHER) {
						inputParamsMetadata.add(dataSetData);
					} else {
						inputParamsMetadata.add(paramData);
					}
					if(fieldType == ParamsType.OTHER) {
						outParamsMetadata.add(dataSetData);
					} else {
						outParamsMetadata.add(paramData);
					}
				}
			}
			// Both lists are assigned together once every row has been read.
			storeProcMeta.setInputParams(inputParamsMetadata);
			storeProcMeta.setOutputParams(outParamsMetadata);
		} finally {
			// The result set goes to the cleanup helper whether the loop completed or threw.
			RDBMSUtilities.cleanup(null, rs);
			rs = null;
		}
	}

	/**
	 * Function counterpart of the annotated procedure method. It queries getFunctionColumns by
	 * getName and skips TABLE_RETURN_VALUE rows. IN rows go to the input list and return rows to
	 * the output list; rows of any other COLUMN_TYPE are dropped. The cast requires a
	 * FunctionMetadata, and the lists are assigned only after the loop completes.
	 */
	@Override
    public void populateAnnotatedFunctionMetaData(String catalog, String schema, String funcName, Connection connection,
            AbstractServiceMetadata serviceMeta) throws SQLException, DataAdapterException {
		final DatabaseMetaData dbmd = connection.getMetaData();
		ResultSet rs = null;
		FunctionMetadata funcMeta = (FunctionMetadata) serviceMeta;
		try {
			String uniqueName = funcMeta.getName();
			rs = dbmd.getFunctionColumns(catalog, schema, uniqueName, null);
                        List<ServiceElementMetadata> inputParamsMetadata = new ArrayList<ServiceElementMetadata>();
			List<ServiceElementMetadata> outParamsMetadata = new ArrayList<ServiceElementMetadata>();
			DatasetTypeData dataSetData = null;
			ParamTypeData paramData = null;
			
			while (rs.next()) {
                                String paramName = rs.getString("COLUMN_NAME");
				//recipe for sql server query
				if (paramName != null && paramName.startsWith("@")) {
					paramName = paramName.substring(1);
	        	}
	        	String description = rs.getString("REMARKS");
				if (description == null) {
					description = paramName;
				}
				// The skip comes before any element is built, so a skipped row leaves both reused
				// holders as the previous row set them.
				if("TABLE_RETURN_VALUE".equals(paramName)) {
					LOGGER.debug("Not implemented for param name "+paramName);
					continue;
				}
				int columnType = rs.getInt("DATA_TYPE");
				String columnTypeName = rs.getString("TYPE_NAME");
                                int columnDecimalDigits = rs.getInt("RADIX");
				int ordinalPosition = rs.getInt("ORDINAL_POSITION") + 1;
				boolean nullable = rs.getShort("NULLABLE") == DatabaseMetaData.typeNullable;
				short scale = rs.getShort("SCALE");
				short radix = rs.getShort("RADIX");
				short inOutType = rs.getShort("COLUMN_TYPE");
				String defaultValue = rs.getString("COLUMN_DEF");
                                ParamsType fieldType = RDBMSUtilities.convertJdbcTypeToParamsType(columnType,
                                                columnDecimalDigits);
				
				if(fieldType == ParamsType.OTHER) {
                                        dataSetData = new DatasetTypeData(paramName, paramName, description, nullable, fieldType,
							scale, radix, null, inOutType, defaultValue, columnType, ordinalPosition, columnTypeName);
				} else {
                                        paramData = new ParamTypeData(paramName, paramName, description, nullable, fieldType,
							scale, radix, null, inOutType, defaultValue, columnType, ordinalPosition, columnTypeName);
				}
                                LOGGER.debug("Found param by name {}\t of SQL Type ={}\t InoutType={}", paramName,
                                                columnType, inOutType);
				if(inOutType == DatabaseMetaData.procedureColumnIn) {
					if(fieldType == ParamsType.OTHER) {
						inputParamsMetadata.add(dataSetData);
					} else {
						inputParamsMetadata.add(paramData);
					}
                                        LOGGER.debug("Found IN param by name {}\t of SQL Type ={}\t InoutType={}", paramName,
                                                        columnType, inOutType);
				} else if(inOutType == DatabaseMetaData.procedureColumnReturn) {
					if(fieldType == ParamsType.OTHER) {
						outParamsMetadata.add(dataSetData);
					} else {
						outParamsMetadata.add(paramData);
					}
                                        LOGGER.debug("Found OUT param by name {}\t of SQL Type ={}\t InoutType={}", paramName,
                                                        columnType, inOutType);
				}
			}
			// Reached only when every row was read, so a mid-read failure leaves setInputParams
			// and setOutputParams uncalled.
			funcMeta.setInputParams(inputParamsMetadata);
			funcMeta.setOutputParams(outParamsMetadata);
		} finally {
			RDBMSUtilities.cleanup(null, rs);
			rs = null;
		}
	}	
}
