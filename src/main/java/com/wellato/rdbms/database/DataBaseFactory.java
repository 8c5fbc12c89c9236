/*
 * Chooses the SQL dialect for a connection from the database product name that JDBC reports.
 */
package com.wellato.rdbms.database;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;

/**
 * Factory to determine the appropriate dialect to use
 * 
 *
 */
public final class DataBaseFactory {
	public static DataBaseDialect getDatabaseDialect(
			DatabaseMetaData dbMetadata) throws SQLException {
		// Stays null, and is returned as null, when the product name is null or matches none of
		// the four cases.
		DataBaseDialect rdbmsType = null;
		String databaseName = dbMetadata.getDatabaseProductName();
		
		// SQL Server is matched by prefix; the other names must match exactly, case included.
		if(databaseName!=null && databaseName.startsWith("Microsoft SQL Server") )
			rdbmsType = new SQLServerDialect();
		else if("MySQL".equals(databaseName))
			rdbmsType = new MySQLDialect();
		else if("Oracle".equals(databaseName))
			rdbmsType = new OracleDialect();
		else if("PostgreSQL".equals(databaseName))
			rdbmsType = new PostgreSQLDialect();
		return rdbmsType;
	}

	private DataBaseFactory() {
		//Do Nothing
	}
}
