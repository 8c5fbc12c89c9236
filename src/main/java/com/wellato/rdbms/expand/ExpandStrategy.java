/*
 * Base for the ways of turning an expand selection into SQL: a subclass writes the query text and
 * supplies the ResultSetProcess for that query's rows, both using the dialect fixed at
 * construction.
 */
package com.wellato.rdbms.expand;

import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.model.Context;
import com.wellato.rdbms.database.AbstractDataBaseDialect;

public abstract class ExpandStrategy<T extends AbstractDataBaseDialect> {
	private final T dialect;

	ExpandStrategy(T dialect) {
		this.dialect = dialect;
	}

	public abstract void fillQuery(StringBuilder queryBuffer,
		HierarchicalODataContainer selection, Context ctx)
		throws DataAdapterException;

	public abstract ResultSetProcess getProcess();
	
	public T getDialect() {
		return dialect;
	}

}
