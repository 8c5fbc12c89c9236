/*
 * Binds BaseLOJExpandStrategy to SQLServerDialect; every query-building step comes from the base
 * class.
 */
package com.wellato.rdbms.expand;

import com.wellato.rdbms.database.SQLServerDialect;

public class SQLServerLOJExpandStrategy extends BaseLOJExpandStrategy<SQLServerDialect> {

    public SQLServerLOJExpandStrategy(final SQLServerDialect sqlServerDialect) {
        super(sqlServerDialect);
    }
}
