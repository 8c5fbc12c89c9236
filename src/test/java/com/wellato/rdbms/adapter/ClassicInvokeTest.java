/*
 * Tests that the classic adapter calls stored procedures and functions on MariaDB and PostgreSQL
 * and returns their results as an output tree. Each test creates its routine, then calls invoke,
 * which logs in, looks up the routine's metadata, builds the input from name/value pairs, runs
 * invokeService and destroys the session in a finally block. render flattens the returned tree
 * into one string, so each assertion compares the whole result, in order, in a single check.
 */
package com.wellato.rdbms.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.wellato.adapter.model.Context;
import com.wellato.adapter.service.meta.ServiceMetadata;
import com.wellato.adapter.service.runtime.ServiceData;
import com.wellato.adapter.service.runtime.ServiceInputObject;
import com.wellato.adapter.service.runtime.ServiceInputParam;
import com.wellato.adapter.service.runtime.ServiceOutput;
import com.wellato.adapter.service.runtime.ServiceOutputParam;
import com.wellato.rdbms.Await;
import com.wellato.rdbms.TestDatabases;

/** invokeService of procedures and functions through the classic RDBMSDataAdapter. */
class ClassicInvokeTest {

    /** Each output node as "name=value", datasets as "name[rows]", records as "{columns}". */
    private static String render(ServiceData data) {
        // Output parameters are the leaves of the tree; every other node is treated as a container
        // and cast to ServiceOutput below, so any other leaf type would fail with a
        // ClassCastException.
        if (data instanceof ServiceOutputParam) {
            return data.getName() + "=" + ((ServiceOutputParam) data).getValue();
        }
        // The keys keep children in arrival order, but two children that render identically appear
        // only once; the values are never read.
        Map<String, String> children = new LinkedHashMap<>();
        // The root has no name, so it renders as a bare bracket, as in "[total=2, ...]".
        StringBuilder out = new StringBuilder(data.getName() == null ? "" : data.getName());
        // Records use braces; the root and datasets use brackets.
        out.append(data instanceof com.wellato.adapter.service.runtime.ServiceOutputObject ? "{" : "[");
        for (ServiceData child : ((ServiceOutput) data).getParamRecordDataset()) {
            children.put(render(child), "");
        }
        out.append(String.join(", ", children.keySet()));
        return out.append(data instanceof com.wellato.adapter.service.runtime.ServiceOutputObject ? "}" : "]").toString();
    }

    private static String invoke(TestDatabases db, String routine, Object... namesAndValues) throws Exception {
        RDBMSDataAdapter adapter = new RDBMSDataAdapter();
        Context context = db.login(adapter);
        try {
            ServiceMetadata service = (ServiceMetadata) db.described(adapter, context, routine);
            ServiceInputObject input = new ServiceInputObject();
            // Arguments are read two at a time as name then value, so an odd count fails with an
            // index error on the last name.
            for (int i = 0; i < namesAndValues.length; i += 2) {
                input.addParamRecordDataset(new ServiceInputParam((String) namesAndValues[i], namesAndValues[i + 1]));
            }
            ServiceOutput output = Await.call(h -> adapter.invokeService(service, input, context, null, h));
            return render(output);
        } finally {
            // The session is destroyed even when describing or invoking throws, so a failing test
            // still closes its connection.
            Await.call(h -> adapter.destroy(context, h));
        }
    }

    @Test
    void mariaDbProcedureGivesOutParametersAndResultSets() throws Exception {
        TestDatabases.MARIADB.exec("-DROP PROCEDURE ci_proc", "-DROP TABLE ci_item",
                "CREATE TABLE ci_item (id INT, name VARCHAR(10))", "INSERT INTO ci_item VALUES (1, 'a'), (2, 'b')",
                "CREATE PROCEDURE ci_proc(IN lim INT, OUT total INT) BEGIN SELECT COUNT(*) INTO total FROM ci_item;"
                        + " SELECT id, name FROM ci_item WHERE id <= lim ORDER BY id; END");
        // With lim=1, total counts both rows and gives 2, while the SELECT keeps only id 1, so the
        // result set comes back as a records dataset holding one record.
        String output = invoke(TestDatabases.MARIADB, "ci_proc", "lim", 1);
        assertEquals("[total=2, records[{id=1, name=a}]]", output);
    }

    @Test
    void mariaDbFunctionGivesItsReturnValue() throws Exception {
        TestDatabases.MARIADB.exec("-DROP FUNCTION ci_func", "CREATE FUNCTION ci_func(a INT, b INT) RETURNS INT RETURN a - b");
        // 8 - 3 = 5; the return value is named RETURN_VALUE here but returnValue on PostgreSQL, so
        // each test expects its own database's name.
        assertEquals("[RETURN_VALUE=5]", invoke(TestDatabases.MARIADB, "ci_func", "a", 8, "b", 3));
    }

    @Test
    void postgresFunctionGivesItsReturnValue() throws Exception {
        TestDatabases.POSTGRES.exec("-DROP FUNCTION ci_func", "CREATE FUNCTION ci_func(a INT, b INT) RETURNS INT"
                + " LANGUAGE sql AS $$ SELECT a - b $$");
        assertEquals("[returnValue=5]", invoke(TestDatabases.POSTGRES, "ci_func", "a", 8, "b", 3));
    }

    @Test
    void postgresProcedureIsCalledByIndex() throws Exception {
        TestDatabases.POSTGRES.exec("-DROP PROCEDURE ci_proc", "CREATE PROCEDURE ci_proc(IN a INT, INOUT b INT)"
                + " LANGUAGE plpgsql AS $$ BEGIN b := a * b; END $$");
        // b is INOUT, so its new value 3 * 4 = 12 comes back; a is IN only and does not appear in
        // the output.
        assertEquals("[b=12]", invoke(TestDatabases.POSTGRES, "ci_proc", "a", 3, "b", 4));
    }
}
