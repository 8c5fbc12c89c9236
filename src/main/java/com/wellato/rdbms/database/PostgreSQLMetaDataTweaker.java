/*
 * Converts the procedure rows of a JDBC metadata result set into stored-procedure metadata objects
 * and picks parameter positions according to whether the rows describe procedures or functions.
 * Both list overrides ignore the list and flag passed to them and delegate to one shared reader,
 * choosing the element type through a boolean. The reader returns Object, which each caller casts
 * back to its own list type.
 */
package com.wellato.rdbms.database;

import com.wellato.rdbms.metadata.model.AbstractServiceMetadata;
import com.wellato.rdbms.metadata.model.RDBMSServiceMetadata;
import com.wellato.rdbms.metadata.model.RDBMSStoredProcMetaData;
import com.wellato.rdbms.metadata.model.StoredProcMetadata;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Metadata handling specific to the PostgreSQL database.
 *
 * @see AbstractMetaDataTweaker
 */
public class PostgreSQLMetaDataTweaker extends AbstractMetaDataTweaker {

	@Override
	protected List<AbstractServiceMetadata> getAnnotatedStoreProcedureMetaDataList(List<AbstractServiceMetadata> procList,  ResultSet rs, boolean isStoredProcOnly) throws SQLException {
		// Passing true makes the reader build StoredProcMetadata entries, and the incoming
		// procList is discarded.
		return (List<AbstractServiceMetadata>) getServiceMetadata(rs, true);
	}
	/**
	 * Advances rs to its end, so the cursor is spent afterwards, and returns an empty list when
	 * there are no rows.
	 */
	protected Object getServiceMetadata(ResultSet rs,  boolean isAnnotated) throws SQLException {
                List<AbstractServiceMetadata> annotatedProcList = new ArrayList<AbstractServiceMetadata>();
                List<RDBMSServiceMetadata> procList = new ArrayList<RDBMSServiceMetadata>();
		while (rs.next()) {
			String procCatalog = rs.getString("PROCEDURE_CAT");
			String procSchema = rs.getString("PROCEDURE_SCHEM");
			String procName = rs.getString("PROCEDURE_NAME");
			// The unique name reads the same PROCEDURE_NAME column as procName, so overloads of
			// one name get equal unique names.
			String procUniqueName = rs.getString("PROCEDURE_NAME");
			String procRemarks = rs.getString("REMARKS");
			// With no schema reported, the catalog value is used instead, e.g. catalog "db" and
			// schema null give schema "db".
			if (procSchema == null) {
				procSchema = procCatalog;
			}
                        if (isAnnotated) {
                                StoredProcMetadata storeProcMetadata = new StoredProcMetadata(procName, procUniqueName, procName, procRemarks, procCatalog, procSchema);
                                annotatedProcList.add(storeProcMetadata);
                        }
                        else {
                                RDBMSStoredProcMetaData storedProcMetadata = new RDBMSStoredProcMetaData(procName, procUniqueName, procName, procRemarks, procCatalog, procSchema);
				procList.add(storedProcMetadata);
                        }
		}
                if (isAnnotated) {
                        return annotatedProcList;
                }else {
                       return procList;
                }
        }
	@Override
	protected List<RDBMSServiceMetadata> getStoreProcedureMetaDataList(List<RDBMSServiceMetadata> procList,  ResultSet rs, boolean isStoredProcOnly) throws SQLException {
		// Passing false selects RDBMSStoredProcMetaData entries for the plain list.
		return (List<RDBMSServiceMetadata>) getServiceMetadata(rs, false);
	}

	@Override
	protected int getOrdinalPosition(ResultSet rs) throws SQLException {
		// A procedure's parameters keep the driver's positions, from 1 as in {call p(?,?)}. A
		// function's columns (FUNCTION_NAME in column 3) are shifted up by one, as {? =call f(?,?)}
		// puts the return value, reported at 0, first.
		if ("FUNCTION_NAME".equalsIgnoreCase(rs.getMetaData().getColumnName(3))) {
			return super.getOrdinalPosition(rs);
		}
		return rs.getInt("ORDINAL_POSITION");
	}

}
