package com.wellato.rdbms.customquery;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.wellato.adapter.criteria.Criteria;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.model.Context;
import com.wellato.rdbms.connection.ConnectionManager;
import com.wellato.rdbms.database.DataBaseDialect;
import com.wellato.rdbms.database.DataBaseFactory;
import com.wellato.rdbms.metadata.model.CustomQueryMetadata;
import com.wellato.rdbms.metadata.model.DatasetTypeData;
import com.wellato.rdbms.metadata.model.ParamTypeData;
import com.wellato.rdbms.metadata.model.ServiceElementMetadata;
import com.wellato.rdbms.util.RDBMSUtilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This file implements utility methods that needs to perform tasks like configuring custom query metadata
 * and executing sql query for custom query service operation
 * 
 * 
 */
public final class CustomQueryUtil {

    private static final Logger LOGGER = LogManager.getLogger(CustomQueryUtil.class);

    /**
     * Method updates the CustomQueryMetadataObject with inputs provided in the input map
     * 
     * @param customQMeta
     * @param input
     */
    public static void updateCustomQueryMetadata(CustomQueryMetadata customQMeta, Map<String, Object> input) {
        // Attributes are applied in enum order, and only those whose exact lower case key is
        // present in the input are touched.
        for (CustomQueryAttributes customQueryAttribute : CustomQueryAttributes.values()) {
            String customQueryAttributeName = customQueryAttribute.getName();
            if (input.containsKey(customQueryAttributeName)) {
                // Every present attribute value must be a String; any other type fails this cast
                // with ClassCastException.
                String inputValue = (String) input.get(customQueryAttributeName);
                LOGGER.debug("Updating metadata object with input:{}, value:{}", customQueryAttributeName,
                        inputValue);
                updateCustomServiceMetadata(customQMeta, customQueryAttribute, inputValue);
            }
        }
        // Sets the qualified name to its own current value, so the name set above is not used for
        // it here.
        customQMeta.setQualifiedName(customQMeta.getQualifiedName());

    }

    /**
     * This method is responsible to read sql query, input parameter values and execute it
     * in the database and fetch the result set and returns a map of datasets.
     * The connection is closed afterwards.
     * 
     * @param serviceMetadata
     * @param inputMap
     * @param connection
     * @param criteria
     * @param context
     * @return
     * @throws DataAdapterException
     */
    public static Map<String, Object> invokeService(CustomQueryMetadata serviceMetadata,
            Map<String, Object> inputMap, Connection connection, Criteria criteria, Context context)
            throws DataAdapterException {
        String query = serviceMetadata.getQuery();
        String tempQuery = query;
        Map<Integer, Object> stmtParameters = new HashMap<>();
        Map<String, Object> highLevelDataSet = new HashMap<>();
        ResultSet resultSet = null;
        PreparedStatement statement = null;
        try {
            // The factory returns null for an unrecognised database product, which fails below on
            // the first input param found in the query.
            DataBaseDialect dialect = DataBaseFactory.getDatabaseDialect(connection.getMetaData());
            for (ServiceElementMetadata elementMeta : serviceMetadata.getInputParams()) {
                // Only declared params that occur in the query need a value; a missing value for
                // one of them throws from getInputParam.
                if (RDBMSUtilities.isParamPresentInQuery(elementMeta.getName(), query)) {
                    Map.Entry<String, Object> inputParam = getInputParam(inputMap, elementMeta.getName());
                    // Placeholder positions are counted in the untouched tempQuery, because query
                    // loses its '@' markers as each param is replaced. The marker is the declared
                    // name, as found in the query, whatever the case of the caller's key.
                    query = updateQuery(query, tempQuery, stmtParameters, elementMeta.getName(),
                            dialect.getCustomQueryParamValue(elementMeta.getType(), (String) inputParam.getValue()));
                }
            }
            // Query text now holds only '?' markers for the replaced params; their values are
            // bound below by position.
            statement = connection.prepareStatement(query);
            setInputParamValuesToStatement(stmtParameters, statement);
            LOGGER.debug("final query after replacing input params: {}", query);
            resultSet = statement.executeQuery();
            prepareOutputResult(serviceMetadata, highLevelDataSet, resultSet);
        } catch (SQLException e) {
            throw new DataAdapterException("Query execution failed.", e);
        } finally {
            RDBMSUtilities.cleanup(statement, resultSet);
            // The connection is closed here on success and failure alike, so callers must not
            // reuse it after this call.
            ConnectionManager.closeConnection(connection);
        }
        return highLevelDataSet;
    }

    /**
     * Key match ignores case; if several keys differ only in case, which one is returned is not
     * fixed.
     */
    protected static Map.Entry<String, Object> getInputParam(Map<String, Object> inputMap, String elementMetaName)
            throws DataAdapterException {
        Set<Map.Entry<String, Object>> inputParam =
                inputMap.entrySet().parallelStream().filter(entry -> entry.getKey().equalsIgnoreCase(elementMetaName))
                        .collect(Collectors.toSet());

        if (!inputParam.isEmpty())
            return inputParam.iterator().next();
        else
            throw new DataAdapterException("Input param:" + elementMetaName + " value not given");
    }

    /**
     * Every occurrence of the marker, and no longer marker that starts with it, becomes a '?'
     * whose position gets the value.
     */
    protected static String updateQuery(String query, String tempQuery, Map<Integer, Object> stmtParameters, String key,
            Object value) {
        Pattern marker = Pattern.compile("@" + Pattern.quote(key) + "\\b");
        query = marker.matcher(query).replaceAll("?");
        Matcher occurrence = marker.matcher(tempQuery);
        while (occurrence.find()) {
            int index = StringUtils.countMatches(tempQuery.substring(0, occurrence.start() + 1), "@");
            stmtParameters.put(index, value);
        }
        return query;
    }

    private static void setInputParamValuesToStatement(Map<Integer, Object> stmtParameters,
            PreparedStatement statement) throws SQLException {
        // Keys are 1-based JDBC parameter indexes taken from the '@' count, so any '@' in the
        // query that is not a param marker shifts them.
        for (Map.Entry<Integer, Object> entry : stmtParameters.entrySet()) {
            LOGGER.debug("Value at location - {} is - {}", entry.getKey(), entry.getValue());
            statement.setObject(entry.getKey().intValue(), entry.getValue());
        }
    }

    private static void prepareOutputResult(CustomQueryMetadata serviceMetadata,
            Map<String, Object> highLevelDataSet, ResultSet resultSet) throws SQLException {

        ResultSetMetaData resultMeta = resultSet.getMetaData();
        // Create a dataset ID for the result set and push all the records
        // into highLevelDataSet with that ID as key
        String dataSetID = RDBMSUtilities.getDatasetId(0);
        List<String> columnNamesInUpperCase = new ArrayList<>();
        List<ServiceElementMetadata> genericOutParams = serviceMetadata.getOutputParams();
        // An empty output param list means every column is returned; names are upper cased so
        // matching below ignores case.
        if (genericOutParams.size() > 0)
            genericOutParams.forEach(outputParam -> columnNamesInUpperCase.add(outputParam.getName().toUpperCase()));
        highLevelDataSet.put(dataSetID, processResultSet(resultSet, resultMeta, columnNamesInUpperCase));
    }

    private static List<Map<String, Object>> processResultSet(ResultSet resultSet, ResultSetMetaData resultMeta,
            List<String> columnNamesInUpperCase) throws SQLException {

        // Creating a record list for the result set. Same list will be added to high level record
        // set.
        List<Map<String, Object>> cursorRecordList = new ArrayList<>();

        // Now loop through the result set to fetch the data ...
        Object value;
        while (resultSet.next()) {
            // Map for every record where the key = column name, value = corresponding value
            // Without configured output params all columns are taken

            Map<String, Object> cursorRecord = new HashMap<>();
            // Records keep the driver's column label as key, not the configured output param name.
            for (int i = 1; i <= resultMeta.getColumnCount(); i++) {
                String columnLabel = resultMeta.getColumnLabel(i);
                value = resultSet.getObject(i);
                if (columnNamesInUpperCase.isEmpty()) {
                    cursorRecord.put(columnLabel, value);
                } else if (columnNamesInUpperCase.contains(columnLabel.toUpperCase())) {
                    cursorRecord.put(columnLabel, value);
                }
                LOGGER.debug("Value retrieved for param:{} is: {}", columnLabel, value);
            }
            cursorRecordList.add(cursorRecord);
        }
        return cursorRecordList;

    }

    private static void updateCustomServiceMetadata(CustomQueryMetadata customQMeta,
            CustomQueryAttributes customQueryAttribute, String attributeValue) {
        switch (customQueryAttribute) {
            case SERVICE_NAME:
                String serviceName = attributeValue;
                customQMeta.setName(serviceName);
                customQMeta.setDisplayName(serviceName);
                break;
            case QUERY:
                customQMeta.setQuery(attributeValue);
                break;
            case INPUT_PARAMS:
                // The value must be a JSON object; each member maps a param name to its type
                // string.
                JsonObject inputParams = new JsonParser().parse(attributeValue).getAsJsonObject();
                List<ServiceElementMetadata> inputParamsMetadata = new ArrayList<>();
                // The list is attached before it is filled, so the metadata sees the entries added
                // below.
                customQMeta.setInputParams(inputParamsMetadata);
                populateInputParams(inputParams, inputParamsMetadata);
                break;
            case OUTPUT_PARAMS:
                JsonObject outputParams = new JsonParser().parse(attributeValue).getAsJsonObject();
                List<ServiceElementMetadata> outputParamsMetadata = new ArrayList<>();
                customQMeta.setOutputParams(outputParamsMetadata);
                populateOutputParams(outputParams, outputParamsMetadata);
                break;
            default:
                break;
        }
    }

    private static void populateInputParams(JsonObject inputParams,
            List<ServiceElementMetadata> inputParamsMetadata) {
        inputParams.entrySet().forEach(anEntry -> {
            // Every member value must be a JSON primitive for getAsString; the type "collection"
            // in any case makes a dataset param.
            if (CustomQueryConstants.COLLECTION.equalsIgnoreCase(anEntry.getValue().getAsString())) {
                LOGGER.debug("Preparing collection input param meta");
                inputParamsMetadata.add(new DatasetTypeData(anEntry.getKey()));
            } else {
                inputParamsMetadata
                        .add(new ParamTypeData(anEntry.getKey(), RDBMSUtilities.getParamsType(anEntry.getValue().getAsString())));
            }
        });
    }

    private static void populateOutputParams(JsonObject outputParams,
            List<ServiceElementMetadata> outputParamsMetadata) {
        // Output params have no collection case; every entry becomes a scalar param.
        outputParams.entrySet()
                .forEach(anEntry -> outputParamsMetadata
                        .add(new ParamTypeData(anEntry.getKey(), RDBMSUtilities.getParamsType(anEntry.getValue().getAsString()))));
    }

    private CustomQueryUtil() {
    }

}
