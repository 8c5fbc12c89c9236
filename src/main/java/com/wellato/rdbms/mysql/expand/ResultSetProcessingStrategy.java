/*
 * Handles one column for the current row, writing what it reads into the entity; columnNumber is
 * used as a one-based JDBC index.
 */
package com.wellato.rdbms.mysql.expand;

import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.rdbms.model.RDBMSEntity;

import java.sql.ResultSet;
import java.sql.SQLException;

public interface ResultSetProcessingStrategy {
    void processResultSet(int columnNumber, ResultSet rs, RDBMSEntity currentEntity) throws SQLException, DataAdapterException;
}
