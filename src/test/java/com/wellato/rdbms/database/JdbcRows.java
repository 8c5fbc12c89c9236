/*
 * Builds JDBC objects as dynamic proxies over in-memory rows, so dialect code can be tested
 * without a database server. rows turns a list of ordered maps into a forward-only ResultSet,
 * metadata hands back such a ResultSet for each DatabaseMetaData method it was given an answer
 * for, and recordingCall appends each out-parameter registration to a list the caller owns. row
 * and list build the inputs for the other three. Any method a proxy does not handle throws
 * UnsupportedOperationException carrying the method's name, so a test fails at once if the code
 * under test makes a call it did not expect.
 */
package com.wellato.rdbms.database;

import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Test data in JDBC form, for the dialects whose servers can't run here: metadata rows as a
 * ResultSet, a DatabaseMetaData that answers with them, and a CallableStatement that records the
 * out parameters it is given.
 */
final class JdbcRows {
    private JdbcRows() {
    }

    /** Rows of (column label, value) pairs, in order; the result set tells whether it was closed. */
    static ResultSet rows(List<Map<String, Object>> rows) {
        // The cursor starts at -1 so that the first next() moves to row 0; with two rows next()
        // returns true, true, then false. One-element arrays are used because the handler lambda
        // needs effectively final variables whose contents can still change.
        int[] at = {-1};
        boolean[] closed = {false};
        return (ResultSet) Proxy.newProxyInstance(JdbcRows.class.getClassLoader(), new Class<?>[] {ResultSet.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "next":
                            return ++at[0] < rows.size();
                        case "close":
                            closed[0] = true;
                            return null;
                        case "isClosed":
                            return closed[0];
                        case "getObject":
                            // Reads by 1-based column index in the map's insertion order, so for
                            // row("ID", 42) getObject(1) returns 42. next() must have been called
                            // first, or the index -1 throws.
                            return new ArrayList<>(rows.get(at[0]).values()).get((Integer) args[0] - 1);
                        case "getMetaData":
                            // Built from the current row's labels, so getColumnCount gives the
                            // number of pairs and every other metadata call is answered with the
                            // label at index a[0] - 1, e.g. getColumnLabel(1) gives the first
                            // label.
                            List<String> labels = new ArrayList<>(rows.get(at[0]).keySet());
                            return Proxy.newProxyInstance(JdbcRows.class.getClassLoader(), new Class<?>[] {ResultSetMetaData.class},
                                    (p, m, a) -> m.getName().equals("getColumnCount") ? labels.size() : labels.get((Integer) a[0] - 1));
                        case "getString":
                            // Reads by label; a label the row lacks gives null, like an SQL NULL.
                            Object text = rows.get(at[0]).get((String) args[0]);
                            return text == null ? null : text.toString();
                        case "getInt":
                        case "getShort":
                            Number number = (Number) rows.get(at[0]).get((String) args[0]);
                            // A missing or null value reads as 0, as JDBC does for NULL; getShort
                            // narrows with a cast, so a value above the short range wraps.
                            int value = number == null ? 0 : number.intValue();
                            return method.getName().equals("getInt") ? (Object) value : (Object) (short) value;
                        default:
                            throw new UnsupportedOperationException(method.getName());
                    }
                });
    }

    /**
     * Takes labels and values in turn; the LinkedHashMap keeps their order, which getObject and
     * getMetaData index into. An odd count throws ArrayIndexOutOfBoundsException, a non-String
     * label throws ClassCastException, and a repeated label overwrites the value but keeps its
     * first position.
     */
    static Map<String, Object> row(Object... labelsAndValues) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (int i = 0; i < labelsAndValues.length; i += 2) {
            row.put((String) labelsAndValues[i], labelsAndValues[i + 1]);
        }
        return row;
    }

    /** Answers each named DatabaseMetaData method with fresh rows. */
    static DatabaseMetaData metadata(Map<String, Supplier<List<Map<String, Object>>>> answers) {
        return (DatabaseMetaData) Proxy.newProxyInstance(JdbcRows.class.getClassLoader(),
                new Class<?>[] {DatabaseMetaData.class}, (proxy, method, args) -> {
                    // Only the method names given as keys are answered; any other DatabaseMetaData
                    // call fails.
                    if (!answers.containsKey(method.getName())) {
                        throw new UnsupportedOperationException(method.getName());
                    }
                    // The supplier is called on every invocation, so each call gets a new result
                    // set with its cursor at -1 and not closed.
                    return rows(answers.get(method.getName()).get());
                });
    }

    /** A CallableStatement that records registerOutParameter(name, type) as "name:type". */
    static CallableStatement recordingCall(List<String> registered) {
        return (CallableStatement) Proxy.newProxyInstance(JdbcRows.class.getClassLoader(),
                new Class<?>[] {CallableStatement.class}, (proxy, method, args) -> {
                    if (method.getName().equals("registerOutParameter")) {
                        // args[1] is the SQL type code, so name "ROWS" with type -10 is recorded
                        // as "ROWS:-10"; any further arguments are not recorded.
                        registered.add(args[0] + ":" + args[1]);
                        return null;
                    }
                    throw new UnsupportedOperationException(method.getName());
                });
    }

    static List<Map<String, Object>> list(Map<String, Object>... rows) {
        // Copied into an ArrayList so the list can be changed after it is built.
        return new ArrayList<>(List.of(rows));
    }
}
