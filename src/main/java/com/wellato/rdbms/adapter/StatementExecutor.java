/*
 * Runs JDBC statements so that each execution is reported to a DataAdapterEventNotifier as a
 * request event before it runs and a response event with its outcome after.
 */
package com.wellato.rdbms.adapter;

import com.wellato.adapter.event.DataAdapterEventNotifier;
import com.wellato.adapter.model.Context;
import com.wellato.rdbms.util.EventNotifyUtils;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;

public final class StatementExecutor {
	
	public static int executeUpdate(PreparedStatement ps, Context context, DataAdapterEventNotifier eventNotifier, String sqlStatement) throws SQLException {
		
		EventNotifyUtils.notifyRequest(eventNotifier, context, ps, sqlStatement);

		// If this throws SQLException, the request event has already been sent and no response
		// event follows.
		int result = ps.executeUpdate();

		EventNotifyUtils.notifyResponse(eventNotifier, context, result);

		return result;
    }
	public static void executeBatch(Statement statement, Context context, DataAdapterEventNotifier eventNotifier, String sqlStatement) throws SQLException {
		
		EventNotifyUtils.notifyRequest(eventNotifier, context, statement, sqlStatement);

		int[] result = statement.executeBatch();

		// The update counts go out as one string, for example "[1, 1, 0]" for three batched
		// statements, and are not returned to the caller.
		EventNotifyUtils.notifyResponse(eventNotifier, context, Arrays.toString(result));
    }
	
	private StatementExecutor() {
    }
}
