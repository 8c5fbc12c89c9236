/*
 * Service metadata for a stored procedure, exposed under the plural name "StoredProcedures". Its
 * @Invoke method first lets the Reconfigurer adjust the procedure's schema or catalog for the
 * current context. It then passes this metadata, the input map, the connection manager and the
 * criteria to a new AnnotatedRDBMSEngine and returns the map that the engine produces.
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

@ServiceType(pluralName = "StoredProcedures")
public class StoredProcMetadata extends AbstractServiceMetadata {

	// default constructor
	public StoredProcMetadata() {
	}

	public StoredProcMetadata(String serviceApiName, String serviceInternalName, String serviceDisplayName,
			String serviceDescription, String entityCatalogName, String entitySchemaName) {
		super(serviceApiName, serviceInternalName, serviceDisplayName, serviceDescription, entityCatalogName,
				entitySchemaName);
	}

	@Invoke
	public Map<String, Object> invoke(Map<String, Object> inputMap, AnnotatedJDBCConnectionManager connectionManager,
			Criteria criteria, Context context) throws DataAdapterException, SQLException {
		// to support database/schema reconfigurability
		Reconfigurer.alterProcedureOrFunctionsSchemaOrCatalogIfReconfigured(this, context);
		// Starts as an empty map that goes into invokeService; the map the engine returns replaces
		// it.
		Map<String, Object> outputList = new HashMap<>();
		// A new engine is built on every call and stored in the field, so the field only holds the
		// engine of the latest invocation.
		engine = new AnnotatedRDBMSEngine();
		// Receives this metadata after the reconfiguration call, so any schema or catalog change
		// has already been applied before execution.
		outputList = engine.invokeService(this, inputMap, outputList, connectionManager, criteria, context);
		return outputList;
	}

	private AnnotatedRDBMSEngine engine;
}
