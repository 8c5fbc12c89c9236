/*
 * Binds BaseLOJExpandStrategy to MySQLDialect, adding no behaviour beyond handing the dialect up.
 */
package com.wellato.rdbms.expand;

import com.wellato.rdbms.database.MySQLDialect;

public class MySQLLOJExpandStrategy extends BaseLOJExpandStrategy<MySQLDialect> {

    public MySQLLOJExpandStrategy(final MySQLDialect dialect) {
        super(dialect);
    }

}
