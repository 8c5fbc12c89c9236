/*
 * Answers read requests for view entities: it first passes the view metadata and context to the
 * reconfigurer, then has the engine fetch records matching the criteria into a fresh list.
 */
package com.wellato.rdbms.controller;

import com.wellato.adapter.annotations.entity.EntityTypeController;
import com.wellato.adapter.annotations.entity.operations.Read;
import com.wellato.adapter.criteria.Criteria;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.model.Context;
import com.wellato.adapter.model.EntityList;
import com.wellato.rdbms.adapter.AnnotatedRDBMSEngine;
import com.wellato.rdbms.connection.AnnotatedJDBCConnectionManager;
import com.wellato.rdbms.metadata.model.AnnotatedView;
import com.wellato.rdbms.reconfig.Reconfigurer;

/**
 * Controller to perform read operation on all the entity having
 * entity type as AnnotatedView.
 */

@EntityTypeController(forEntityType = AnnotatedView.class)
public class ViewController {

    /**
     * Created once per controller and reused by every read call.
     */
    private final AnnotatedRDBMSEngine engine = new AnnotatedRDBMSEngine();

    @Read
    public EntityList readTable(AnnotatedView viewMetadata, Criteria criteria, Context context,
        AnnotatedJDBCConnectionManager connectionInfo) throws DataAdapterException {
        // Runs before the fetch, so the fetch sees whatever metadata this step leaves.
        Reconfigurer.alterTableOrViewsSchemaIfReconfigured(viewMetadata, context);
        EntityList entityList = new EntityList();
        // The engine fills the given list instead of returning one.
        engine.fetchRecords(connectionInfo, viewMetadata, entityList, criteria, context,
            connectionInfo.getDataAdapterEventNotifier());
        return entityList;
    }
}
