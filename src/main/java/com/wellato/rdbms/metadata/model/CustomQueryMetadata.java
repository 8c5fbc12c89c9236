/*
 * Describes a user-written SQL query exposed as a service. It stores the query text and a DML
 * flag, and its invoke method takes a connection from the connection manager and hands itself,
 * with the caller's input, criteria and context, to CustomQueryUtil to run.
 */
package com.wellato.rdbms.metadata.model;

import com.wellato.adapter.annotations.meta.RuntimeInfo;
import com.wellato.adapter.annotations.service.Invoke;
import com.wellato.adapter.annotations.service.ServiceType;
import com.wellato.adapter.criteria.Criteria;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.model.Context;
import com.wellato.rdbms.connection.AnnotatedJDBCConnectionManager;
import com.wellato.rdbms.customquery.CustomQueryUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

@ServiceType(pluralName = "CustomQueries")
public class CustomQueryMetadata extends AbstractServiceMetadata {

    private boolean isDml;

    @RuntimeInfo
    private String query;

    public CustomQueryMetadata(String name, String uniqueName, String displayName, String description, String catalog,
                               String schema) {
        super(name, uniqueName, displayName, description, catalog, schema);
    }

    public boolean isDml() {
        return isDml;
    }

    @RuntimeInfo
    public void setDml(boolean isDML) {
        isDml = isDML;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    @Invoke
    public Map<String, Object> invoke(Map<String, Object> input,
                                      AnnotatedJDBCConnectionManager connectionInfo,
                                      Criteria criteria, Context context)
            throws DataAdapterException, SQLException {

        // The connection is obtained here and passed straight on; this method does not close it.
        Connection connection = connectionInfo.getConnection();
        return CustomQueryUtil.invokeService(this, input, connection, criteria, context);
    }
}
