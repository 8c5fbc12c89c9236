/*
 * Annotation-marked entry points for browsing database metadata: the @Explore methods list root
 * groups and, for one group, its tables, views, stored procedures, functions and a single default
 * custom-query entry, while the @DescribeEntity and @DescribeService methods fill details into the
 * node passed in. Nearly every method delegates to one shared AnnotatedRDBMSEngine, taking a JDBC
 * connection or the connection manager itself from the caller on each call. Explore calls build a
 * fresh empty Context and Criteria, adding only an artifact-type filter for procedures and
 * functions. Explore results come back as new lists filled by the engine, whereas describe methods
 * mutate their argument.
 */
package com.wellato.rdbms.metadata;

import com.wellato.adapter.annotations.meta.DescribeEntity;
import com.wellato.adapter.annotations.meta.Explore;
import com.wellato.adapter.annotations.meta.MetadataExplorer;
import com.wellato.adapter.annotations.meta.RecreateMetadata;
import com.wellato.adapter.annotations.service.DescribeService;
import com.wellato.adapter.criteria.Criteria;
import com.wellato.adapter.criteria.Filter;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.model.Context;
import com.wellato.rdbms.adapter.AnnotatedRDBMSEngine;
import com.wellato.rdbms.connection.AnnotatedJDBCConnectionManager;
import com.wellato.rdbms.customquery.CustomQueryConstants;
import com.wellato.rdbms.customquery.CustomQueryUtil;
import com.wellato.rdbms.metadata.model.AnnotatedTable;
import com.wellato.rdbms.metadata.model.AnnotatedView;
import com.wellato.rdbms.metadata.model.ColumnMetadata;
import com.wellato.rdbms.metadata.model.CustomQueryMetadata;
import com.wellato.rdbms.metadata.model.FunctionMetadata;
import com.wellato.rdbms.metadata.model.RDBMSAnnotatedGroup;
import com.wellato.rdbms.metadata.model.StoredProcMetadata;
import com.wellato.rdbms.metadata.model.TableRelationships;
import com.wellato.rdbms.util.AdvancedMetadataHelper;
import com.wellato.rdbms.util.RDBMSConstants;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@MetadataExplorer
public class AnnotatedMetadataExplorer {

    /**
     * Created once with the explorer and shared by every method of this instance.
     */
    private final AnnotatedRDBMSEngine engine = new AnnotatedRDBMSEngine();

    @Explore
    public List<RDBMSAnnotatedGroup> getAllGroups(AnnotatedJDBCConnectionManager connectionInfo) throws DataAdapterException {
        Connection connection = connectionInfo.getConnection();
        Context context = prepareContextForGroupMetaExplore();
        Criteria criteria = prepareCriteriaForGroupMetaExplore();
        List<RDBMSAnnotatedGroup> groupList = new ArrayList<RDBMSAnnotatedGroup>();
        // The engine fills groupList in place; if it adds nothing, an empty list is returned
        // rather than null.
        engine.exploreRoot(connection, context, criteria, groupList);
        return groupList;
    }

    @Explore(onGroupType = RDBMSAnnotatedGroup.class, forChild = AnnotatedTable.class)
    public List<AnnotatedTable> getTablesInTheGroup(AnnotatedJDBCConnectionManager connectionInfo, RDBMSAnnotatedGroup aNode) throws DataAdapterException {
       
    	Connection connection = connectionInfo.getConnection();
        Context context = prepareContextForGroupMetaExplore();
        Criteria criteria = prepareCriteriaForGroupMetaExplore();
        List<AnnotatedTable> groupList = new ArrayList<AnnotatedTable>();
        // aNode picks the group whose tables are listed; the criteria carry no filters, so the
        // engine gets no narrowing from here.
        engine.exploreGroupForTables(connection, context, criteria, groupList, aNode);
        return groupList;
    }
    
    @Explore(onGroupType = RDBMSAnnotatedGroup.class, forChild = StoredProcMetadata.class)
    public List<StoredProcMetadata> getProcedures(AnnotatedJDBCConnectionManager connectionInfo, RDBMSAnnotatedGroup aNode) throws DataAdapterException{
    	Connection connection = connectionInfo.getConnection();
        Context context = prepareContextForGroupMetaExplore();
        Criteria criteria = prepareCriteriaForGroupMetaExplore();
        // Adds an equality filter on FILTERED_ARTIFACTS with the stored-procedure-only value, so
        // the criteria handed to the engine carry that marker; getFunctions uses the
        // functions-only value instead.
        criteria.addFilter(new Filter(RDBMSConstants.FILTERED_ARTIFACTS, RDBMSConstants.FILTERED_ARTIFACTS_STORED_PROC_ONLY, Filter.FilterType.EQ));
        List<StoredProcMetadata> storedProcList = new ArrayList<StoredProcMetadata>();
        engine.exploreGroupForStoredProcedures(connection, context, criteria, storedProcList, aNode);
        return storedProcList;
    }
    
    @Explore(onGroupType = RDBMSAnnotatedGroup.class, forChild = FunctionMetadata.class)
    public List<FunctionMetadata> getFunctions(AnnotatedJDBCConnectionManager connectionInfo, RDBMSAnnotatedGroup aNode) throws DataAdapterException{
    	Connection connection = connectionInfo.getConnection();
        Context context = prepareContextForGroupMetaExplore();
        Criteria criteria = prepareCriteriaForGroupMetaExplore();
        // Same pattern as getProcedures but with the functions-only value; the fresh Criteria per
        // call keeps the two filters from mixing.
        criteria.addFilter(new Filter(RDBMSConstants.FILTERED_ARTIFACTS, RDBMSConstants.FILTERED_ARTIFACTS_FUNCTIONS_ONLY, Filter.FilterType.EQ));
        List<FunctionMetadata> functionsList = new ArrayList<FunctionMetadata>();
        engine.exploreGroupForFunctions(connection, context, criteria, functionsList, aNode);
        return functionsList;
    }
    
    @Explore(onGroupType = RDBMSAnnotatedGroup.class, forChild = AnnotatedView.class)
    public List<AnnotatedView> getViewsInTheGroup(AnnotatedJDBCConnectionManager connectionInfo, RDBMSAnnotatedGroup aNode) throws DataAdapterException {
       
    	Connection connection = connectionInfo.getConnection();
        Context context = prepareContextForGroupMetaExplore();
        Criteria criteria = prepareCriteriaForGroupMetaExplore();
        List<AnnotatedView> groupList = new ArrayList<AnnotatedView>();
        // Views are listed like tables, with no filter added to the criteria.
        engine.exploreGroupForViews(connection, context, criteria, groupList, aNode);
        return groupList;
    }
    
    @Explore(onGroupType = RDBMSAnnotatedGroup.class, forChild = CustomQueryMetadata.class)
    public List<CustomQueryMetadata> getCustomQueries(AnnotatedJDBCConnectionManager connectionInfo, RDBMSAnnotatedGroup schemaNode) throws DataAdapterException{
    	// Touches no database: every group gets the same one-element list.
    	List<CustomQueryMetadata> customServices = new ArrayList<CustomQueryMetadata>();
    	// The default-service constant fills all three name arguments, the next two are null, and
    	// the group's name goes last.
    	customServices.add(new CustomQueryMetadata(CustomQueryConstants.CUSTOM_QUERY_DEFAULT_SERVICE, CustomQueryConstants.CUSTOM_QUERY_DEFAULT_SERVICE, CustomQueryConstants.CUSTOM_QUERY_DEFAULT_SERVICE, null, null, schemaNode.getName()));
    	return customServices;
    }

    @DescribeEntity(onEntityType=AnnotatedTable.class)
    public void fetchDetails(AnnotatedJDBCConnectionManager connectionInfo, AnnotatedTable table) throws DataAdapterException {
        List<ColumnMetadata> columnDetailList = new ArrayList<ColumnMetadata>();
        List<TableRelationships> tableRelations = new ArrayList<TableRelationships>();
                
        // Columns are fetched first so the helper can add advanced metadata to the same list,
        // keyed by table name, before the list is attached to the table.
        engine.fetchTableDetails(connectionInfo, table, columnDetailList);
        AdvancedMetadataHelper.setAdvancedMetadata(connectionInfo, columnDetailList, table.getTableName());
    	table.setColumnMetadata(columnDetailList);
    	
    	// Relations are fetched only after the columns are set, so if this call throws, the table
    	// keeps its column metadata but gets no relation list.
    	engine.fetchTableRelations(connectionInfo, table, tableRelations);
    	table.setRelatedTableList(tableRelations);
    }
    
    
    @DescribeEntity(onEntityType=AnnotatedView.class)
    public void fetchDetails(AnnotatedJDBCConnectionManager connectionInfo, AnnotatedView view) throws DataAdapterException {
        List<ColumnMetadata> columnDetailList = new ArrayList<ColumnMetadata>();
        
        // Views reuse the table-detail path but get neither advanced metadata nor relations.
        engine.fetchTableDetails(connectionInfo, view, columnDetailList);
    	view.setColumnMetadata(columnDetailList);
    }
    
    @DescribeService(onServiceType=StoredProcMetadata.class)
    public void fetchStoredProcDetails(AnnotatedJDBCConnectionManager connectionInfo, StoredProcMetadata storedProc) throws DataAdapterException, SQLException {
    	Connection connection = connectionInfo.getConnection();
    	// The engine fills storedProc in place; a SQLException from getConnection or the engine
    	// propagates to the caller unwrapped.
    	engine.fetchServiceDetails(connection, storedProc);
    }

    @DescribeService(onServiceType=FunctionMetadata.class)
    public void fetchFucntionDetails(AnnotatedJDBCConnectionManager connectionInfo, FunctionMetadata function) throws DataAdapterException, SQLException {
    	Connection connection = connectionInfo.getConnection();
    	// Functions go through the same engine method as stored procedures, told apart only by the
    	// object type passed.
    	engine.fetchServiceDetails(connection, function);
    }
    
    @DescribeService(onServiceType=CustomQueryMetadata.class)
    public void fetchCustomQueryMetadata(AnnotatedJDBCConnectionManager connectionInfo, CustomQueryMetadata customQueryMeta) throws DataAdapterException {
    	//intentionally empty.
    }
    
    @RecreateMetadata(ofClass=CustomQueryMetadata.class)
    public void populateCustomQueryMetadata(Context context, CustomQueryMetadata customQueryMeta, Map<String, Object> input){
    	// Copies the entries of input onto customQueryMeta through CustomQueryUtil.
    	CustomQueryUtil.updateCustomQueryMetadata(customQueryMeta, input);
    }
    
    /**
     * Returns a new empty object on each call, so a filter added by one explore method never shows
     * up in another call.
     */
    private Context prepareContextForGroupMetaExplore() throws DataAdapterException{
    	return new Context();
    }
    
    private Criteria prepareCriteriaForGroupMetaExplore() throws DataAdapterException{
    	return new Criteria();
    }

}
