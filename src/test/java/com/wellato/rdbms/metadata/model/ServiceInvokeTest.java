/*
 * Each test builds procedures, functions or tables on a live database through TestDatabases, finds
 * them with AnnotatedMetadataExplorer, calls invoke on the resulting metadata and checks the
 * returned map. Every test opens its own AnnotatedJDBCConnectionManager and destroys it in a
 * finally block, so a failed assertion still releases it. The procedure and function helpers look
 * objects up by exact name within a group and fetch their details before returning them, and each
 * test invokes the result of that lookup. Inputs are mostly given as strings, even for INT
 * parameters.
 */
package com.wellato.rdbms.metadata.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import com.wellato.adapter.criteria.Criteria;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.model.Context;
import com.wellato.rdbms.TestDatabases;
import com.wellato.rdbms.connection.AnnotatedJDBCConnectionManager;
import com.wellato.rdbms.metadata.AnnotatedMetadataExplorer;
import com.wellato.rdbms.model.ReconfigurationProperties;

/** @Invoke of procedures, functions and custom queries, explored and described as the host does. */
class ServiceInvokeTest {
    /**
     * JUnit's default per-method lifecycle gives each test a fresh explorer.
     */
    private final AnnotatedMetadataExplorer explorer = new AnnotatedMetadataExplorer();

    /**
     * Only the name is set on the group, and that is what the explorer lookups below receive as
     * their scope.
     */
    private static RDBMSAnnotatedGroup group(String name) {
        RDBMSAnnotatedGroup group = new RDBMSAnnotatedGroup();
        group.setName(name);
        return group;
    }

    /**
     * The name match is exact and case-sensitive, and get() throws NoSuchElementException when
     * nothing matches. The details are fetched into the same object that is returned.
     */
    private StoredProcMetadata procedure(AnnotatedJDBCConnectionManager manager, String group, String name)
            throws Exception {
        StoredProcMetadata procedure = explorer.getProcedures(manager, group(group)).stream()
                .filter(p -> p.getName().equals(name)).findFirst().get();
        explorer.fetchStoredProcDetails(manager, procedure);
        return procedure;
    }

    /**
     * Mirrors procedure, but uses getFunctions and fetchFucntionDetails.
     */
    private FunctionMetadata function(AnnotatedJDBCConnectionManager manager, String group, String name) throws Exception {
        FunctionMetadata function = explorer.getFunctions(manager, group(group)).stream()
                .filter(f -> f.getName().equals(name)).findFirst().get();
        explorer.fetchFucntionDetails(manager, function);
        return function;
    }

    /**
     * Trace: sv_item holds ids 1 and 2, so total is COUNT(*) = 2, factor is 3 * 10 = 30, and lim =
     * 1 leaves only row 1 ('a'). The result set comes back under the "records" key beside the OUT
     * and INOUT values.
     */
    @Test
    void procedureOnMariaDbReturnsOutParametersAndResultSets() throws Exception {
        TestDatabases db = TestDatabases.MARIADB;
        db.exec("-DROP PROCEDURE sv_proc", "-DROP TABLE sv_item", "CREATE TABLE sv_item (id INT, name VARCHAR(10))",
                "INSERT INTO sv_item VALUES (1, 'a'), (2, 'b')",
                "CREATE PROCEDURE sv_proc(IN lim INT, OUT total INT, INOUT factor INT) BEGIN"
                        + " SELECT COUNT(*) INTO total FROM sv_item; SET factor = factor * 10;"
                        + " SELECT id, name FROM sv_item WHERE id <= lim ORDER BY id; END");
        AnnotatedJDBCConnectionManager manager = db.connect(null);
        try {
            // The HashMap copy makes the input mutable, unlike the Map.of result.
            Map<String, Object> input = new HashMap<>(Map.of("lim", "1", "factor", "3"));
            Map<String, Object> output = procedure(manager, db.group, "sv_proc").invoke(input, manager, new Criteria(),
                    new Context());
            // String.valueOf compares the values as text, so the assertion does not depend on the
            // Java type the driver returns.
            assertEquals("2", String.valueOf(output.get("total")));
            assertEquals("30", String.valueOf(output.get("factor")));
            List<?> records = (List<?>) output.get("records");
            assertEquals(1, records.size());
            assertEquals("a", ((Map<?, ?>) records.get(0)).get("name"));
        } finally {
            manager.destroy();
        }
    }

    /**
     * The first call gives b = 4 + 5 = 9.
     */
    @Test
    void procedureOnPostgresIsCalledByIndex() throws Exception {
        TestDatabases db = TestDatabases.POSTGRES;
        db.exec("-DROP PROCEDURE sv_proc", "CREATE PROCEDURE sv_proc(IN a INT, INOUT b INT) LANGUAGE plpgsql"
                + " AS $$ BEGIN b := a + b; END $$");
        AnnotatedJDBCConnectionManager manager = db.connect(null);
        try {
            Map<String, Object> output = procedure(manager, db.group, "sv_proc").invoke(
                    new HashMap<>(Map.of("a", "4", "b", "5")), manager, new Criteria(), new Context());
            assertEquals("9", String.valueOf(output.get("b")));
            // 1 + 2147483647 exceeds the INT maximum of 2^31 - 1, and PostgreSQL raises an
            // out-of-range error for it. The test expects invoke to surface that error as a
            // DataAdapterException.
            assertThrows(DataAdapterException.class, () -> procedure(manager, db.group, "sv_proc").invoke(
                    new HashMap<>(Map.of("a", "1", "b", "2147483647")), manager, new Criteria(), new Context()));
        } finally {
            manager.destroy();
        }
    }

    /**
     * Runs once for each TestDatabases constant, and only MARIADB gets the first DDL variant.
     * Trace: 6 * 7 - 7 = 35.
     */
    @ParameterizedTest
    @EnumSource(TestDatabases.class)
    void functionReturnsItsValue(TestDatabases db) throws Exception {
        db.exec("-DROP FUNCTION sv_func", db == TestDatabases.MARIADB
                ? "CREATE FUNCTION sv_func(a INT, b INT) RETURNS INT RETURN a * b - b"
                : "CREATE FUNCTION sv_func(a INT, b INT) RETURNS INT LANGUAGE sql AS $$ SELECT a * b - b $$");
        AnnotatedJDBCConnectionManager manager = db.connect(null);
        try {
            Map<String, Object> output = function(manager, db.group, "sv_func").invoke(new HashMap<>(Map.of("a", "6", "b", "7")), manager,
                    new Criteria(), new Context());
            // Only the values are checked, not the key, so the output must hold exactly one entry.
            assertEquals("[35]", output.values().toString());
            if (db == TestDatabases.POSTGRES) {
                // The UUID is passed as a java.util.UUID object rather than a string. Both the
                // cast to text and UUID.toString give the canonical lowercase form, so the two
                // strings can be compared directly.
                db.exec("-DROP FUNCTION sv_uuid", "CREATE FUNCTION sv_uuid(a UUID) RETURNS TEXT LANGUAGE sql AS $$ SELECT a::text $$");
                UUID id = UUID.randomUUID();
                assertEquals("[" + id + "]", function(manager, db.group, "sv_uuid").invoke(new HashMap<>(Map.of("a", id)), manager, new Criteria(),
                        new Context()).values().toString());
            }
        } finally {
            manager.destroy();
        }
    }

    @ParameterizedTest
    @EnumSource(TestDatabases.class)
    void customQueryReturnsItsRows(TestDatabases db) throws Exception {
        db.exec("-DROP TABLE sv_item", "CREATE TABLE sv_item (id INT, name VARCHAR(10))",
                "INSERT INTO sv_item VALUES (1, 'a'), (2, 'b'), (3, 'b')");
        AnnotatedJDBCConnectionManager manager = db.connect(null);
        try {
            // Takes the first custom query the explorer lists for the group and then fills its
            // definition in place.
            CustomQueryMetadata query = explorer.getCustomQueries(manager, group(db.group)).get(0);
            Map<String, Object> definition = new HashMap<>();
            definition.put("servicename", "itemsByName");
            definition.put("query", "SELECT id FROM sv_item WHERE name = @name AND id > @min ORDER BY id");
            definition.put("inputparams", "{'name':'string','min':'int'}");
            definition.put("outputparams", "{'id':'int'}");
            explorer.populateCustomQueryMetadata(new Context(), query, definition);
            // Rows (1,a), (2,b), (3,b): name = 'b' and id > 2 leave only id 3. The expected map
            // holds an Integer, so the driver value must be equal to Integer 3.
            Map<String, Object> output = query.invoke(new HashMap<>(Map.of("name", "b", "min", "2")), manager,
                    new Criteria(), new Context());
            assertEquals(List.of(Map.of("id", 3)), output.get("records"));

            // @min appears twice in this query. Repopulating the same query object replaces its
            // earlier definition.
            definition.put("query", "SELECT id FROM sv_item WHERE name = @name AND id BETWEEN @min AND @min2 AND id <> @min ORDER BY id");
            definition.put("inputparams", "{'name':'string','min':'int','min2':'int'}");
            explorer.populateCustomQueryMetadata(new Context(), query, definition);
            // The key "NAME" is uppercase while the parameter is name, so the test expects input
            // keys to match regardless of case. Trace: id BETWEEN 1 AND 3, id <> 1, name 'b' gives
            // ids 2 and 3.
            output = query.invoke(new HashMap<>(Map.of("NAME", "b", "min", "1", "min2", "3")), manager, new Criteria(),
                    new Context());
            assertEquals(List.of(Map.of("id", 2), Map.of("id", 3)), output.get("records"));
        } finally {
            manager.destroy();
        }
    }

    @Test
    void reconfigurationSendsAProcedureCallToTheMappedCatalog() throws Exception {
        TestDatabases db = TestDatabases.MARIADB;
        // Identical procedures in two catalogs differ only in the text they return, so the output
        // shows which catalog ran the call.
        db.exec("-DROP PROCEDURE sv_where", "-DROP PROCEDURE rdbms_test_alt.sv_where",
                "CREATE PROCEDURE sv_where(OUT place VARCHAR(20)) SET place = 'main'",
                "CREATE PROCEDURE rdbms_test_alt.sv_where(OUT place VARCHAR(20)) SET place = 'alt'");
        AnnotatedJDBCConnectionManager manager = db.connect(null);
        try {
            ReconfigurationProperties reconfiguration = new ReconfigurationProperties();
            // Maps the rdbms_test catalog to rdbms_test_alt. Expecting "alt" shows that the
            // mapping reached the procedure call.
            reconfiguration.setSchemaMapping("{'rdbms_test':'rdbms_test_alt'}");
            Context context = new Context();
            context.put(TestDatabases.contextKeyReadBy("reconfig/Reconfigurer.java", "RECONFIGURATION_INFO"),
                    reconfiguration);
            Map<String, Object> output = procedure(manager, db.group, "sv_where").invoke(new HashMap<>(), manager,
                    new Criteria(), context);
            assertEquals("alt", output.get("place"));
        } finally {
            manager.destroy();
        }
    }
}
