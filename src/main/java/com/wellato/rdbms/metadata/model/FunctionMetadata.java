/*
 * Describes a database function exposed as a service. Invoking it first passes this object and the
 * context to Reconfigurer, then builds a fresh AnnotatedRDBMSEngine that runs the call and fills
 * the output map returned to the caller.
 */
package com.wellato.rdbms.metadata.model;

import com.wellato.adapter.annotations.service.Invoke;
import com.wellato.adapter.annotations.service.ServiceType;
import com.wellato.adapter.criteria.Criteria;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.model.Context;
import com.wellato.rdbms.adapter.AnnotatedRDBMSEngine;
import com.wellato.rdbms.connection.AnnotatedJDBCConnectionManager;
import com.wellato.rdbms.reconfig.Reconfigurer;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

@ServiceType(pluralName = "Functions")
public class FunctionMetadata extends AbstractServiceMetadata {

    private AnnotatedRDBMSEngine engine;

    public FunctionMetadata(String name, String uniqueName, String displayName, String description, String catalog,
                            String schema) {
        super(name, uniqueName, displayName, description, catalog, schema);
    }

    public FunctionMetadata() {
    }

    @Invoke
    public Map<String, Object> invoke(Map<String, Object> input,
                                      AnnotatedJDBCConnectionManager connectionManager,
                                      Criteria criteria, Context context)
            throws DataAdapterException, SQLException {

        // Runs before the engine call so that any schema or catalog change it makes to this object
        // is in place when the engine builds the call.
        Reconfigurer.alterProcedureOrFunctionsSchemaOrCatalogIfReconfigured(this, context);

        Map<String, Object> outputList = new HashMap<>();
        // A new engine is created and stored in the field on every invocation.
        engine = new AnnotatedRDBMSEngine();
        outputList = engine.invokeService(this, input, outputList, connectionManager, criteria, context);

        return outputList;

    }
}
