/*
 * Creates, on each test database, tables, a view, a procedure and a function, plus a second
 * cm_child in another schema, then logs one RDBMSDataAdapter into each database for the whole
 * class. The tests explore the group tree with filters, describe objects through fetchDetails, and
 * round-trip descriptions through the formatter's JSON. The per-class lifecycle lets the
 * @BeforeAll and @AfterAll methods be instance methods that share the adapter and context arrays,
 * which are indexed by the enum ordinal. close destroys each adapter with the context it logged in
 * with.
 */
package com.wellato.rdbms.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import com.wellato.adapter.criteria.Criteria;
import com.wellato.adapter.criteria.Filter;
import com.wellato.adapter.metadata.MetadataExplorer;
import com.wellato.adapter.metadata.model.EntityMetadata;
import com.wellato.adapter.metadata.model.FieldMetadata;
import com.wellato.adapter.metadata.model.Metadata;
import com.wellato.adapter.metadata.model.RelationType;
import com.wellato.adapter.model.Context;
import com.wellato.adapter.service.meta.ServiceParamMetadata;
import com.wellato.rdbms.Await;
import com.wellato.rdbms.TestDatabases;
import com.wellato.rdbms.adapter.RDBMSDataAdapter;
import com.wellato.rdbms.metadata.model.RDBMSRelationshipMetadata;
import com.wellato.rdbms.metadata.model.RDBMSSchemaMetadata;
import com.wellato.rdbms.metadata.model.RDBMSServiceMetadata;
import com.wellato.rdbms.metadata.model.RDBMSTableMetadata;

/** Explore, describe and format metadata through the classic RDBMSMetadataExplorer and formatter. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ClassicMetadataTest {
    /**
     * Indexed by TestDatabases ordinal; createSchema throws ArrayIndexOutOfBoundsException if
     * there are more constants than slots.
     */
    private final RDBMSDataAdapter[] adapters = new RDBMSDataAdapter[2];
    private final Context[] contexts = new Context[2];

    @BeforeAll
    void createSchema() throws Exception {
        for (TestDatabases db : TestDatabases.values()) {
            String serial = db == TestDatabases.MARIADB ? "INT AUTO_INCREMENT PRIMARY KEY" : "SERIAL PRIMARY KEY";
            // The view is dropped before its parent table and cm_child before cm_parent, so that
            // dependencies don't block the drops.
            db.exec("-DROP VIEW cm_view", "-DROP TABLE cm_child", "-DROP TABLE cm_parent", "-DROP TABLE cm_unique",
                    "-DROP PROCEDURE cm_proc", "-DROP FUNCTION cm_func",
                    "CREATE TABLE cm_parent (id " + serial + ", name VARCHAR(20), seen TIMESTAMP NULL)",
                    "CREATE TABLE cm_child (id INT PRIMARY KEY, parent_id INT REFERENCES cm_parent(id))",
                    "CREATE TABLE cm_unique (code VARCHAR(10) NOT NULL UNIQUE, label VARCHAR(20))",
                    "CREATE VIEW cm_view AS SELECT id, name FROM cm_parent",
                    db == TestDatabases.MARIADB ? "CREATE PROCEDURE cm_proc(IN a INT, OUT b INT) SET b = a"
                            : "CREATE PROCEDURE cm_proc(IN a INT, INOUT b INT) LANGUAGE plpgsql AS $$ BEGIN b := a; END $$",
                    db == TestDatabases.MARIADB ? "CREATE FUNCTION cm_func(a INT) RETURNS INT RETURN a"
                            : "CREATE FUNCTION cm_func(a INT) RETURNS INT LANGUAGE sql AS 'SELECT a'");
            // The second group is a separate database on MariaDB and a schema on PostgreSQL;
            // MariaDB runs SELECT 1 in the schema step, so the same three-statement call serves
            // both.
            String alt = db == TestDatabases.MARIADB ? "rdbms_test_alt" : "alt";
            db.exec(db == TestDatabases.MARIADB ? "SELECT 1" : "CREATE SCHEMA IF NOT EXISTS alt",
                    "-DROP TABLE " + alt + ".cm_child", "CREATE TABLE " + alt + ".cm_child (id INT PRIMARY KEY)");
            adapters[db.ordinal()] = new RDBMSDataAdapter();
            // The context from login is kept for every later call on this adapter.
            contexts[db.ordinal()] = db.login(adapters[db.ordinal()]);
        }
    }

    @AfterAll
    void close() throws Exception {
        for (TestDatabases db : TestDatabases.values()) {
            Await.call(h -> adapters[db.ordinal()].destroy(contexts[db.ordinal()], h));
        }
    }

    private static List<String> names(List<? extends Metadata> nodes) {
        return nodes.stream().map(Metadata::getName).collect(Collectors.toList());
    }

    @ParameterizedTest
    @EnumSource(TestDatabases.class)
    void exploreListsGroupsAndAGroupsTablesViewsAndRoutines(TestDatabases db) throws Exception {
        MetadataExplorer explorer = adapters[db.ordinal()].getMetaDataExplorer();
        Context context = contexts[db.ordinal()];
        // The group is looked up by name under the root, which is passed as null.
        Metadata group = TestDatabases.explored(explorer, context, null, db.group);
        assertTrue(group instanceof RDBMSSchemaMetadata);

        List<String> children = names(Await.call(h -> explorer.explore(context, new Criteria(), group, h)));
        // containsAll lets other objects in the group pass, and the list is printed if it fails.
        assertTrue(children.containsAll(List.of("cm_parent", "cm_child", "cm_view", "cm_proc", "cm_func")), children.toString());

        Criteria onlyViews = new Criteria();
        // The artifact filter VIEW together with the name pattern cm_% narrows the group to the
        // one view.
        onlyViews.addFilter(new Filter("FILTERED_ARTIFACTS", "VIEW", Filter.FilterType.EQ));
        onlyViews.addFilter(new Filter("tableFilter", "cm_%", Filter.FilterType.EQ));
        assertEquals(List.of("cm_view"), names(Await.call(h -> explorer.explore(context, onlyViews, group, h))));

        Criteria procedures = new Criteria();
        procedures.addFilter(new Filter("FILTERED_ARTIFACTS", "STORED_PROC", Filter.FilterType.EQ));
        // STORED_PROC with the pattern cm_p% leaves only the procedure, not cm_func.
        procedures.addFilter(new Filter("storedProcFilter", "cm_p%", Filter.FilterType.EQ));
        assertEquals(List.of("cm_proc"), names(Await.call(h -> explorer.explore(context, procedures, group, h))));

        Criteria flat = new Criteria();
        // Groups are catalogs on MariaDB and schemas on PostgreSQL, so the filter key differs;
        // limiting to the test group keeps the second schema's cm_child out.
        flat.addFilter(new Filter(db == TestDatabases.MARIADB ? "catalogFilter" : "schemaFilter", db.group, Filter.FilterType.EQ));
        flat.addFilter(new Filter("tableFilter", "cm_c%", Filter.FilterType.EQ));
        List<EntityMetadata> entities = Await.call(h -> explorer.exploreEntities(context, flat, h));
        assertEquals(List.of("cm_child"), names(entities));
        assertEquals(List.of("id", "parent_id"), names(entities.get(0).getFieldMetaData()));
    }

    @ParameterizedTest
    @EnumSource(TestDatabases.class)
    void fullTreeViewListsOnlyTheExploredGroupsTables(TestDatabases db) throws Exception {
        MetadataExplorer explorer = adapters[db.ordinal()].getMetaDataExplorer();
        Context context = contexts[db.ordinal()];
        // The flag is set on the shared context and reset in finally, so the other tests on this
        // context never see it.
        context.put("full_tree_view", Boolean.TRUE);
        try {
            Metadata group = TestDatabases.explored(explorer, context, null, "rdbms_test");
            // On PostgreSQL "rdbms_test" is one level above the schema public, which holds the
            // tables.
            if (db == TestDatabases.POSTGRES) {
                group = TestDatabases.explored(explorer, context, group, "public");
            }
            Metadata explored = group;
            List<String> children = names(Await.call(h -> explorer.explore(context, new Criteria(), explored, h)));
            // Exactly one cm_child must be listed; the copy in the second schema must not appear.
            assertEquals(1, children.stream().filter("cm_child"::equals).count(), children.toString());
        } finally {
            context.put("full_tree_view", Boolean.FALSE);
        }
    }

    @ParameterizedTest
    @EnumSource(TestDatabases.class)
    void fetchDetailsDescribesTablesViewsAndRoutines(TestDatabases db) throws Exception {
        RDBMSDataAdapter adapter = adapters[db.ordinal()];
        Context context = contexts[db.ordinal()];
        RDBMSTableMetadata parent = (RDBMSTableMetadata) db.described(adapter, context, "cm_parent");
        assertEquals(List.of("id", "name", "seen"), names(parent.getFieldMetaData()));
        assertEquals(List.of("id"), names(parent.getPrimaryKeyMetaData()));
        FieldMetadata id = parent.getFieldMetaData().get(0);
        // The auto-increment or SERIAL key is reported as generated and therefore not creatable.
        assertTrue(id.isAutoGenerated() && !id.isCreatable());
        // The relationship to cm_child comes from its parent_id foreign key.
        assertEquals("cm_child", parent.getRelationships().get(0).getRelatedEntityMetaData().getName());
        assertEquals("parent_id", parent.getRelationships().get(0).getRelatedFieldMetadata().get(0)
                .getRelatedFieldMetadata().getName());
        assertTrue(parent.getPermission().isCreatable() && parent.getPermission().isUpdatable());

        RDBMSTableMetadata view = (RDBMSTableMetadata) db.described(adapter, context, "cm_view");
        assertTrue(view.getPermission().isReadable());
        // A view is readable only.
        assertFalse(view.getPermission().isCreatable() || view.getPermission().isUpdatable()
                || view.getPermission().isDeletable());

        RDBMSTableMetadata unique = (RDBMSTableMetadata) db.described(adapter, context, "cm_unique");
        // cm_unique has no primary key, so its NOT NULL UNIQUE code column is reported as the key.
        assertEquals(List.of("code"), names(unique.getPrimaryKeyMetaData()));

        RDBMSServiceMetadata procedure = (RDBMSServiceMetadata) db.described(adapter, context, "cm_proc");
        assertTrue(paramNames(procedure.getInputParamMetadata().getParamMetadataList()).contains("a"));
        assertEquals(List.of("b"), paramNames(procedure.getOutputParamMetadata().getParamMetadataList()));
        RDBMSServiceMetadata function = (RDBMSServiceMetadata) db.described(adapter, context, "cm_func");
        assertEquals(List.of("a"), paramNames(function.getInputParamMetadata().getParamMetadataList()));
    }

    private static List<String> paramNames(List<ServiceParamMetadata> params) {
        return params.stream().map(ServiceParamMetadata::getName).collect(Collectors.toList());
    }

    @ParameterizedTest
    @EnumSource(TestDatabases.class)
    void formatterRoundTripsTheMetadataTheHostStores(TestDatabases db) throws Exception {
        RDBMSDataAdapter adapter = adapters[db.ordinal()];
        Context context = contexts[db.ordinal()];
        RDBMSMetadataFormatter formatter = (RDBMSMetadataFormatter) adapter.getMetaDataExplorer().getMetadataFormatter();

        RDBMSTableMetadata parent = (RDBMSTableMetadata) db.described(adapter, context, "cm_parent");
        // Both formatter modes must keep fields, key and relationship.
        for (boolean runtimeOnly : new boolean[] {true, false}) {
            RDBMSTableMetadata back = (RDBMSTableMetadata) formatter.fromJSON(formatter.toJSON(parent, 1, runtimeOnly));
            assertEquals(List.of("id", "name", "seen"), names(back.getFieldMetaData()));
            assertEquals(List.of("id"), names(back.getPrimaryKeyMetaData()));
            assertEquals("cm_child", back.getRelationships().get(0).getRelatedEntityMetaData().getName());
        }
        // The added relation to cm_view, built with true as its last argument, is missing after
        // the round trip, while the one to cm_note, built with false, is kept.
        parent.getRelationships().add(new RDBMSRelationshipMetadata(parent, new RDBMSTableMetadata(null, null, "cm_view", true),
                new ArrayList<>(), RelationType.ONE_TO_MANY));
        parent.getRelationships().add(new RDBMSRelationshipMetadata(parent, new RDBMSTableMetadata(null, null, "cm_note", false),
                new ArrayList<>(), RelationType.ONE_TO_MANY));
        RDBMSTableMetadata back = (RDBMSTableMetadata) formatter.fromJSON(formatter.toJSON(parent, 1, true));
        assertEquals(List.of("cm_child", "cm_note"), back.getRelationships().stream()
                .map(r -> r.getRelatedEntityMetaData().getName()).collect(Collectors.toList()));

        RDBMSSchemaMetadata group = new RDBMSSchemaMetadata(null, "g");
        // The same parent appears twice under the group, so "relatedEntities" must be written
        // twice; splitting "aXbXc" on "X" gives 3 parts, hence minus one.
        group.setChildObjects(List.of(parent, parent));
        String json = formatter.toJSON(group, 2, true);
        assertEquals(2, json.split("\"relatedEntities\"").length - 1, json);

        RDBMSServiceMetadata procedure = (RDBMSServiceMetadata) db.described(adapter, context, "cm_proc");
        // A procedure read back from JSON and described again through fetchDetails must give the
        // same input names as the original.
        RDBMSServiceMetadata stored = (RDBMSServiceMetadata) formatter.fromJSON(formatter.toJSON(procedure));
        Metadata again = Await.call(h -> adapter.getMetaDataExplorer().fetchDetails(context, stored, h));
        assertEquals(paramNames(procedure.getInputParamMetadata().getParamMetadataList()),
                paramNames(((RDBMSServiceMetadata) again).getInputParamMetadata().getParamMetadataList()));

        // The explorer declares six connection inputs.
        assertEquals(6, adapter.getMetaDataExplorer().getConnectionInputMetadata().getConnectionInputs().size());
    }
}
