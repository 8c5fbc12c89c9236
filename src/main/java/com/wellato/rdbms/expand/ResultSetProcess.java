/*
 * build receives result-set column metadata and the root container; processAndFill turns a result
 * set's rows into entities added to the given list.
 */
package com.wellato.rdbms.expand;

import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.model.EntityList;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public interface ResultSetProcess {
    void build(ResultSetMetaData resultMetaData, final HierarchicalODataContainer oDataBean) throws SQLException;
    void processAndFill(ResultSet rs, EntityList entityList) throws SQLException, DataAdapterException;
}
