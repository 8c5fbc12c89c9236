/*
 * Tests create, read, update and delete through TableController, and reads through ViewController,
 * on each database. Because the lifecycle is per class, the BeforeAll and AfterAll methods can be
 * instance methods: one connection manager per database is opened once for all tests, with
 * is_deleted configured as the soft-delete flag, and closed at the end. Before each test the
 * tables and view are dropped and recreated with the same four cr_plain rows, so tests do not
 * depend on each other. Changes are checked through separate JDBC connections with rows, reads are
 * reduced to id lists by the read helpers, and tables are described again on every use.
 */
package com.wellato.rdbms.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import com.wellato.adapter.criteria.ColumnOrder;
import com.wellato.adapter.criteria.CompositeFilter;
import com.wellato.adapter.criteria.Criteria;
import com.wellato.adapter.criteria.Filter;
import com.wellato.adapter.criteria.IFilter;
import com.wellato.adapter.criteria.PaginationBatchContext;
import com.wellato.adapter.criteria.filter.FilterOperation;
import com.wellato.adapter.criteria.filter.FilterOperation.FilterOperatorType;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.model.Context;
import com.wellato.adapter.model.DataEntity;
import com.wellato.adapter.model.Entity;
import com.wellato.adapter.model.EntityList;
import com.wellato.rdbms.TestDatabases;
import com.wellato.rdbms.connection.AnnotatedJDBCConnectionManager;
import com.wellato.rdbms.metadata.AnnotatedMetadataExplorer;
import com.wellato.rdbms.metadata.model.AnnotatedTable;
import com.wellato.rdbms.metadata.model.AnnotatedView;
import com.wellato.rdbms.model.ReconfigurationProperties;
import com.wellato.rdbms.transaction.TransactionInfo;

/** Create, read, update and delete through TableController and ViewController, on both databases. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class TableControllerTest {
    private final TableController controller = new TableController();
    private final Map<TestDatabases, AnnotatedJDBCConnectionManager> managers = new HashMap<>();

    @BeforeAll
    void connect() throws Exception {
        for (TestDatabases db : TestDatabases.values()) {
            // The softdeleteflag setting names is_deleted, which is what makes deletes on
            // cr_parent and cr_child soft deletes; cr_plain has no such column, so its deletes are
            // hard.
            managers.put(db, db.connect("{'softdeleteflag':'is_deleted'}"));
        }
    }

    @AfterAll
    void close() throws Exception {
        for (AnnotatedJDBCConnectionManager manager : managers.values()) {
            manager.destroy();
        }
    }

    @BeforeEach
    void createTables() throws Exception {
        // The drops go in dependency order: the view before the table it selects from, and cr_note
        // and cr_child before cr_parent, which they reference.
        String[] drops = {"-DROP VIEW cr_view", "-DROP TABLE cr_note", "-DROP TABLE cr_child", "-DROP TABLE cr_parent", "-DROP TABLE cr_plain"};
        String plain = "CREATE TABLE cr_plain (id INT PRIMARY KEY, name VARCHAR(20), score INT)";
        // The names are chosen for the filter tests: alpha and gamma each contain two a's, and
        // Delta is the only capitalized name, for the case functions.
        String rows = "INSERT INTO cr_plain VALUES (1,'alpha',10),(2,'beta',20),(3,'gamma',30),(4,'Delta',40)";
        String view = "CREATE VIEW cr_view AS SELECT id, name FROM cr_plain";
        TestDatabases.MARIADB.exec(drops);
        // Both schemas are the same except for the generated parent key, AUTO_INCREMENT here and
        // SERIAL on PostgreSQL; deleting a parent cascades to its children.
        TestDatabases.MARIADB.exec(plain, rows, view,
                "CREATE TABLE cr_parent (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(20), is_deleted INT)",
                "CREATE TABLE cr_child (id INT PRIMARY KEY, label VARCHAR(20), is_deleted INT, parent_id INT,"
                        + " FOREIGN KEY (parent_id) REFERENCES cr_parent(id) ON DELETE CASCADE)");
        TestDatabases.POSTGRES.exec(drops);
        TestDatabases.POSTGRES.exec(plain, rows, view,
                "CREATE TABLE cr_parent (id SERIAL PRIMARY KEY, name VARCHAR(20), is_deleted INT)",
                "CREATE TABLE cr_child (id INT PRIMARY KEY, label VARCHAR(20), is_deleted INT,"
                        + " parent_id INT REFERENCES cr_parent(id) ON DELETE CASCADE)");
    }

    /** A freshly described table, as the host hands it to the controller. */
    private AnnotatedTable table(TestDatabases db, String name) throws Exception {
        // The table is described again on each call, so it matches the tables recreated before
        // every test.
        return db.described(managers.get(db), name);
    }

    private static DataEntity entity(Object... namesAndValues) {
        DataEntity entity = new DataEntity();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            entity.setFieldValue((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return entity;
    }

    /**
     * Each row is joined with commas using getString, so a NULL column appears as the text "null".
     */
    private static List<String> rows(TestDatabases db, String sql) throws Exception {
        List<String> rows = new ArrayList<>();
        try (java.sql.Connection connection = db.open(); Statement statement = connection.createStatement();
                ResultSet resultSet = statement.executeQuery(sql)) {
            while (resultSet.next()) {
                StringBuilder row = new StringBuilder();
                for (int i = 1; i <= resultSet.getMetaData().getColumnCount(); i++) {
                    row.append(i > 1 ? "," : "").append(resultSet.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    private List<Object> read(TestDatabases db, Criteria criteria, Context context) throws Exception {
        // Ids are converted to int whatever numeric type the driver returns, so they compare equal
        // to the expected Integer lists.
        EntityList list = controller.readTable(table(db, "cr_plain"), criteria, context, managers.get(db));
        List<Object> ids = new ArrayList<>();
        for (Entity entity : list.getEntities()) {
            ids.add(((Number) entity.getFieldValue("id")).intValue());
        }
        return ids;
    }

    private List<Object> read(TestDatabases db, IFilter filter) throws Exception {
        Criteria criteria = new Criteria();
        criteria.addFilter(filter);
        // Ordering by id makes the returned lists stable for the equality checks.
        criteria.setOrderByFields(new ArrayList<>(List.of(new ColumnOrder("id"))));
        return read(db, criteria, new Context());
    }

    @ParameterizedTest
    @EnumSource(TestDatabases.class)
    void createWritesTheRowItsChildrenAndGivesBackTheKey(TestDatabases db) throws Exception {
        DataEntity parent = entity("name", "p1");
        EntityList children = new EntityList();
        children.addEntity(entity("id", 7, "label", "c7"));
        // The child has no parent_id; after create, cr_child holds the parent's generated id, as
        // the last assertion checks.
        parent.setRelatedEntities("cr_child", children);
        controller.create(table(db, "cr_parent"), parent, managers.get(db), new Context());

        // The key generated on insert is written back into the parent entity.
        assertNotNull(parent.getFieldValue("id"));
        assertEquals(List.of(parent.getFieldValue("id") + ",p1"), rows(db, "SELECT id, name FROM cr_parent"));
        assertEquals(List.of("7,c7," + parent.getFieldValue("id")), rows(db, "SELECT id, label, parent_id FROM cr_child"));
    }

    @org.junit.jupiter.api.Test
    void createOnPostgresGivesBackAGeneratedKeyThatIsNotTheFirstColumn() throws Exception {
        TestDatabases db = TestDatabases.POSTGRES;
        // The generated key is the second column, so the key must be matched by column name rather
        // than taken from the first position.
        db.exec("DROP TABLE IF EXISTS cr_label", "CREATE TABLE cr_label (label VARCHAR(20), id SERIAL PRIMARY KEY)");
        DataEntity red = entity("label", "red");
        controller.create(table(db, "cr_label"), red, managers.get(db), new Context());
        assertEquals(List.of(red.getFieldValue("id") + ",red"), rows(db, "SELECT id, label FROM cr_label"));
    }

    @ParameterizedTest
    @EnumSource(TestDatabases.class)
    void readAppliesFiltersSelectOrderAndPaging(TestDatabases db) throws Exception {
        assertEquals(List.of(2), read(db, new Filter("name", "beta", Filter.FilterType.EQ)));
        assertEquals(List.of(1, 3, 4), read(db, new Filter("name", "beta", Filter.FilterType.NE)));
        // Values are passed as strings even for the INT score column; scores above 20 are 30 and
        // 40, giving ids 3 and 4.
        assertEquals(List.of(3, 4), read(db, new Filter("score", "20", Filter.FilterType.GT)));
        assertEquals(List.of(1), read(db, new Filter("score", "20", Filter.FilterType.LT)));
        assertEquals(List.of(2, 3, 4), read(db, new Filter("score", "20", Filter.FilterType.GE)));
        assertEquals(List.of(1, 2), read(db, new Filter("score", "20", Filter.FilterType.LE)));
        // Only alpha and gamma match %a%a%, because beta and Delta each contain one a.
        assertEquals(List.of(1, 3), read(db, new Filter("name", "%a%a%", Filter.FilterType.LIKE)));
        // The match on name is case-sensitive: "Delta" finds id 4 only because the stored name is
        // also capitalized.
        assertEquals(List.of(1, 4), read(db, new CompositeFilter(CompositeFilter.OPERATOR.OR, new IFilter[] {
                new Filter("id", "1", Filter.FilterType.EQ), new Filter("name", "Delta", Filter.FilterType.EQ)})));
        // Only score 30 is both above 20 and below 40, so only id 3 matches.
        assertEquals(List.of(3), read(db, new CompositeFilter(CompositeFilter.OPERATOR.AND, new IFilter[] {
                new Filter("score", "20", Filter.FilterType.GT), new Filter("score", "40", Filter.FilterType.LT)})));

        // Function filters compare the function's result with "true" or "false".
        assertEquals(List.of(2), read(db, new Filter(new FilterOperation(FilterOperatorType.STARTSWITH, "name", "be"),
                "true", Filter.FilterType.EQ)));
        assertEquals(List.of(2, 4), read(db, new Filter(new FilterOperation(FilterOperatorType.ENDSWITH, "name", "ta"),
                "true", Filter.FilterType.EQ)));
        // "false" gives the complement of the "true" case above: the names not ending in ta.
        assertEquals(List.of(1, 3), read(db, new Filter(new FilterOperation(FilterOperatorType.ENDSWITH, "name", "ta"),
                "false", Filter.FilterType.EQ)));
        assertEquals(List.of(3), read(db, new Filter(new FilterOperation(FilterOperatorType.SUBSTRINGOF, "name", "mm"),
                "true", Filter.FilterType.EQ)));
        // Lowercasing "Delta" gives "delta", so id 4 matches, although a plain comparison with
        // "delta" would not.
        assertEquals(List.of(4), read(db, new Filter(new FilterOperation(FilterOperatorType.TOLOWER, "name", null),
                "delta", Filter.FilterType.EQ)));
        assertEquals(List.of(2), read(db, new Filter(new FilterOperation(FilterOperatorType.TOUPPER, "name", null),
                "BETA", Filter.FilterType.EQ)));

        Criteria criteria = new Criteria();
        // Only id is selected, so each entity carries just that field, as the set check below
        // confirms.
        criteria.setSelectFields(List.of("id"));
        // The scores in this order are 40, 30, 20, 10, and the page holds ids 3 then 2, so the
        // order is descending and the page starts after the first row.
        criteria.setOrderByFields(new ArrayList<>(List.of(new ColumnOrder("score", false))));
        Context context = new Context();
        context.setBatchContext(new PaginationBatchContext(2, "1"));
        EntityList page = controller.readTable(table(db, "cr_plain"), criteria, context, managers.get(db));
        assertEquals(2, page.getEntities().size());
        assertEquals(java.util.Set.of("id"), page.getEntities().get(0).getFieldNames());
        assertEquals(3, ((Number) page.getEntities().get(0).getFieldValue("id")).intValue());
        assertEquals(2, ((Number) page.getEntities().get(1).getFieldValue("id")).intValue());
    }

    @ParameterizedTest
    @EnumSource(TestDatabases.class)
    void viewReadAppliesAFilter(TestDatabases db) throws Exception {
        // The view is described by hand: the name and schema are set first, then the explorer
        // fills in its columns.
        AnnotatedView view = new AnnotatedView();
        view.setName("cr_view");
        view.setSchemaName(db.group);
        new AnnotatedMetadataExplorer().fetchDetails(managers.get(db), view);
        Criteria criteria = new Criteria();
        criteria.addFilter(new Filter("name", "gamma", Filter.FilterType.EQ));
        EntityList list = new ViewController().readTable(view, criteria, new Context(), managers.get(db));
        assertEquals(1, list.getEntities().size());
        assertEquals(3, ((Number) list.getEntities().get(0).getFieldValue("id")).intValue());
    }

    @ParameterizedTest
    @EnumSource(TestDatabases.class)
    void updateWritesOnlyThePresentFieldsAndFailsOnAMissingRow(TestDatabases db) throws Exception {
        // Only id and score are given, so name keeps its old value, beta.
        controller.update(table(db, "cr_plain"), entity("id", 2, "score", 99), managers.get(db), new Context());
        assertEquals(List.of("2,beta,99"), rows(db, "SELECT id, name, score FROM cr_plain WHERE id = 2"));
        // No row has id 42, so the update fails instead of changing nothing without an error.
        assertThrows(DataAdapterException.class, () -> controller.update(table(db, "cr_plain"),
                entity("id", 42, "score", 1), managers.get(db), new Context()));

        // The 19-digit key is passed as a String and still fits in a long.
        db.exec("-DROP TABLE cr_big", "CREATE TABLE cr_big (id NUMERIC(19,0) PRIMARY KEY, name VARCHAR(20))");
        controller.create(table(db, "cr_big"), entity("id", "1234567890123456789", "name", "big"), managers.get(db), new Context());
        controller.update(table(db, "cr_big"), entity("id", "1234567890123456789", "name", "bigger"), managers.get(db), new Context());
        assertEquals(List.of("1234567890123456789,bigger"), rows(db, "SELECT id, name FROM cr_big"));
        // assertEquals compares the boxed Long with the read value, so the value must come back as
        // a Long equal to the key, not as BigDecimal or String.
        assertEquals(1234567890123456789L, controller.readTable(table(db, "cr_big"), new Criteria(), new Context(),
                managers.get(db)).getEntities().get(0).getFieldValue("id"));
    }

    @ParameterizedTest
    @EnumSource(TestDatabases.class)
    void deleteByKeyAndByCriteria(TestDatabases db) throws Exception {
        controller.deleteRecord(table(db, "cr_plain"), entity("id", 1), managers.get(db), new Context());
        Context context = new Context();
        Criteria criteria = new Criteria();
        criteria.addFilter(new Filter("score", "30", Filter.FilterType.GE));
        // With an empty entity, the Criteria under "CriteriaObject" chooses the rows: score >= 30
        // removes ids 3 and 4, leaving only 2.
        context.put("CriteriaObject", criteria);
        controller.deleteRecord(table(db, "cr_plain"), new DataEntity(), managers.get(db), context);
        assertEquals(List.of("2"), rows(db, "SELECT id FROM cr_plain"));
        // Row 1 was already removed by the first delete, so deleting it again fails.
        assertThrows(DataAdapterException.class, () -> controller.deleteRecord(table(db, "cr_plain"),
                entity("id", 1), managers.get(db), new Context()));
    }

    @ParameterizedTest
    @EnumSource(TestDatabases.class)
    void softDeleteMarksRowsInactiveAndCreateRevivesThem(TestDatabases db) throws Exception {
        // cr_note references the parent but has no is_deleted column; it is created here, and the
        // drops before each test remove it.
        db.exec("INSERT INTO cr_parent (id, name) VALUES (1, 'p')", "INSERT INTO cr_child (id, label, parent_id) VALUES (5, 'c', 1)",
                "CREATE TABLE cr_note (id INT PRIMARY KEY, parent_id INT, FOREIGN KEY (parent_id) REFERENCES cr_parent(id)"
                        + " ON DELETE CASCADE)", "INSERT INTO cr_note VALUES (7, 1)");
        // The soft delete sets is_deleted to 1 on the parent and its child. The cr_note row, which
        // has no flag column, stays in place.
        controller.deleteRecord(table(db, "cr_parent"), entity("id", 1), managers.get(db), new Context());
        assertEquals(List.of("1"), rows(db, "SELECT is_deleted FROM cr_parent"));
        assertEquals(List.of("1"), rows(db, "SELECT is_deleted FROM cr_child"));
        assertEquals(List.of("7"), rows(db, "SELECT id FROM cr_note"));
        // Deleting the row a second time fails, because it is already marked deleted.
        assertThrows(DataAdapterException.class, () -> controller.deleteRecord(table(db, "cr_parent"),
                entity("id", 1), managers.get(db), new Context()));

        // Creating id 5 again succeeds with no duplicate-key error; the marked row is reused with
        // the new label and is_deleted back at 0, and it stays the only row.
        controller.create(table(db, "cr_child"), entity("id", 5, "label", "again"), managers.get(db), new Context());
        assertEquals(List.of("again,0"), rows(db, "SELECT label, is_deleted FROM cr_child"));

        Context hard = new Context();
        // "Soft-Delete" set to "false" in the context makes this delete remove the row, although
        // the table has the flag column.
        hard.put(TestDatabases.contextKeyReadBy("controller/TableController.java", "Soft-Delete"), "false");
        controller.deleteRecord(table(db, "cr_child"), entity("id", 5), managers.get(db), hard);
        assertEquals(List.of(), rows(db, "SELECT id FROM cr_child"));
    }

    @ParameterizedTest
    @EnumSource(TestDatabases.class)
    void operationsInATransactionShareOneConnectionUntilTheHostEndsIt(TestDatabases db) throws Exception {
        TransactionInfo transaction = new TransactionInfo();
        transaction.setTransactionMode(true);
        Context context = new Context();
        // Both calls below get the same context, so they run inside the same transaction that this
        // TransactionInfo holds.
        context.put("TransactionInfo", transaction);
        controller.create(table(db, "cr_plain"), entity("id", 8, "name", "eta"), managers.get(db), context);
        controller.update(table(db, "cr_plain"), entity("id", 1, "name", "ALPHA"), managers.get(db), context);
        // The insert is not yet committed, so the separate connection cannot see it.
        assertEquals(List.of(), rows(db, "SELECT id FROM cr_plain WHERE id = 8"));
        transaction.rollbackTransaction();
        // The rollback undoes both the insert of 8 and the rename of row 1, which is back to
        // lowercase alpha.
        assertEquals(List.of("1,alpha"), rows(db, "SELECT id, name FROM cr_plain WHERE id IN (1, 8)"));

        // The object is cleared and the mode set again before it is reused for a second
        // transaction, which is committed.
        transaction.clear();
        transaction.setTransactionMode(true);
        controller.create(table(db, "cr_plain"), entity("id", 9, "name", "theta"), managers.get(db), context);
        transaction.commitTransaction();
        assertEquals(List.of("9,theta"), rows(db, "SELECT id, name FROM cr_plain WHERE id = 9"));
    }

    @ParameterizedTest
    @EnumSource(TestDatabases.class)
    void reconfigurationSendsReadsAndWritesToTheMappedSchema(TestDatabases db) throws Exception {
        // On MariaDB the target is another database; on PostgreSQL it is a schema inside the same
        // database.
        String alt = db == TestDatabases.MARIADB ? "rdbms_test_alt" : "alt";
        if (db == TestDatabases.POSTGRES) {
            db.exec("CREATE SCHEMA IF NOT EXISTS alt");
        }
        db.exec("-DROP TABLE " + alt + ".cr_plain", "CREATE TABLE " + alt + ".cr_plain (id INT PRIMARY KEY,"
                + " name VARCHAR(20), score INT)", "INSERT INTO " + alt + ".cr_plain VALUES (1, 'other', 0)");
        ReconfigurationProperties reconfiguration = new ReconfigurationProperties();
        // Maps the test schema to the alternative one; the quoted map form follows the one used
        // for connect.
        reconfiguration.setSchemaMapping("{'" + db.group + "':'" + alt + "'}");
        Context context = new Context();
        context.put(TestDatabases.contextKeyReadBy("reconfig/Reconfigurer.java", "RECONFIGURATION_INFO"),
                reconfiguration);

        // With the mapping, the create writes to the alternative table, and the read returns that
        // table's two rows instead of the four in the usual table.
        controller.create(table(db, "cr_plain"), entity("id", 2, "name", "moved"), managers.get(db), context);
        EntityList list = controller.readTable(table(db, "cr_plain"), new Criteria(), context, managers.get(db));
        assertEquals(2, list.getEntities().size());
        assertEquals(List.of("1,other", "2,moved"), rows(db, "SELECT id, name FROM " + alt + ".cr_plain ORDER BY id"));
    }
}
