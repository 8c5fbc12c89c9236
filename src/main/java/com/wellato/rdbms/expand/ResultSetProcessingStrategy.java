package com.wellato.rdbms.expand;

import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.rdbms.model.RDBMSEntity;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Interface to work with processing of result set and adding {@link RDBMSEntity} 
 **/
public interface ResultSetProcessingStrategy {
    /**
     * Fills currentEntity from the current row and returns the object that was produced.
     */
    Object processAndFill(final ResultSet rs, final RDBMSEntity currentEntity) throws SQLException, DataAdapterException;
    /**
     * The alias identifies which column or child this strategy handles.
     */
    String getAliasName();
}
