/*
 * Binds BaseLOJExpandStrategy to PostgreSQLDialect and inherits all of its query building
 * unchanged.
 */
package com.wellato.rdbms.expand;

import com.wellato.rdbms.database.PostgreSQLDialect;

public class PostgreSQLLOJStrategy extends BaseLOJExpandStrategy<PostgreSQLDialect> {

    public PostgreSQLLOJStrategy(final PostgreSQLDialect dialect) {
        super(dialect);
    }

}
