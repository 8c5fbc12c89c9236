/*
 * Runs each data operation of RDBMSDataAdapter against both test databases through parameterized
 * tests. Results are checked either through the adapter's own reads or through plain JDBC queries
 * on a separate connection. Each data test first calls setUp, which recreates cd_item and cd_tag,
 * fills cd_item with four rows numbered 1 to 4, logs a new adapter in and describes cd_item; close
 * then destroys that adapter. The helpers build entities from name-value pairs and turn reads into
 * lists of ids, so most assertions compare plain lists.
 */
package com.wellato.rdbms.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import com.wellato.adapter.AdapterPropertyType;
import com.wellato.adapter.annotations.Adapter;
import com.wellato.adapter.criteria.BatchContext;
import com.wellato.adapter.criteria.ColumnOrder;
import com.wellato.adapter.criteria.CompositeFilter;
import com.wellato.adapter.criteria.Criteria;
import com.wellato.adapter.criteria.Filter;
import com.wellato.adapter.criteria.IFilter;
import com.wellato.adapter.criteria.PaginationBatchContext;
import com.wellato.adapter.criteria.filter.FilterOperation;
import com.wellato.adapter.criteria.filter.FilterOperation.FilterOperatorType;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.metadata.model.EntityMetadata;
import com.wellato.adapter.model.Context;
import com.wellato.adapter.model.Entity;
import com.wellato.adapter.model.EntityList;
import com.wellato.adapter.model.Key;
import com.wellato.rdbms.Await;
import com.wellato.rdbms.TestDatabases;

/** Create, read, update, delete and the bulk operations through the classic RDBMSDataAdapter. */
class ClassicDataTest {
    /**
     * Set by setUp and read by close; it stays null in adapterDescribesItself, which is why close
     * checks it.
     */
    private RDBMSDataAdapter adapter;
    private Context context;

    private EntityMetadata setUp(TestDatabases db) throws Exception {
        // MariaDB uses AUTO_INCREMENT and PostgreSQL SERIAL; on the freshly created table both
        // number the four inserted rows 1, 2, 3 and 4, which the id assertions depend on.
        String serial = db == TestDatabases.MARIADB ? "INT AUTO_INCREMENT PRIMARY KEY" : "SERIAL PRIMARY KEY";
        // The leading '-' lets each DROP fail when the table is absent, so every run starts from
        // new tables. The inserted scores are ten times the ids, and 'Gamma' is the only name with
        // a capital, which the case-changing filters below rely on.
        db.exec("-DROP TABLE cd_item", "-DROP TABLE cd_tag", "CREATE TABLE cd_item (id " + serial + ", name VARCHAR(20), score INT)",
                "CREATE TABLE cd_tag (code VARCHAR(10) PRIMARY KEY, label VARCHAR(20))",
                "INSERT INTO cd_item (name, score) VALUES ('alpha', 10), ('beta', 20), ('Gamma', 30), ('delta', 40)");
        adapter = new RDBMSDataAdapter();
        // Initializes and logs in; the returned context is passed to every later call and to
        // destroy in close.
        context = db.login(adapter);
        // Only cd_item is described here; the bulk test describes cd_tag itself.
        return (EntityMetadata) db.described(adapter, context, "cd_item");
    }

    /**
     * Runs after every test, failed ones included; if setUp failed before the adapter was created,
     * the field is still null and nothing is destroyed.
     */
    @AfterEach
    void close() throws Exception {
        if (adapter != null) {
            Await.call(h -> adapter.destroy(context, h));
        }
    }

    private static List<String> rows(TestDatabases db, String sql) throws Exception {
        List<String> rows = new ArrayList<>();
        // Reads straight from the database on its own connection, so these checks don't go through
        // the adapter.
        try (Connection connection = db.open(); ResultSet rs = connection.createStatement().executeQuery(sql)) {
            while (rs.next()) {
                // Each row becomes its first two columns joined by a comma, for example "Eps,52";
                // every query passed in selects two columns.
                rows.add(rs.getString(1) + "," + rs.getString(2));
            }
        }
        return rows;
    }

    /**
     * Expects alternating names and values; an odd count makes the last name's value index past
     * the array and throw ArrayIndexOutOfBoundsException.
     */
    private Entity entity(EntityMetadata table, Object... namesAndValues) {
        Entity entity = adapter.createEntity(table);
        for (int i = 0; i < namesAndValues.length; i += 2) {
            entity.setFieldValue((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return entity;
    }

    private List<Integer> ids(EntityMetadata table, Criteria criteria, Context context) throws Exception {
        EntityList list = Await.call(h -> adapter.read(table, criteria, context, h));
        List<Integer> ids = new ArrayList<>();
        // Reads the id through Number so whatever numeric type the adapter returns compares as an
        // int.
        list.getEntities().forEach(e -> ids.add(((Number) e.getFieldValue("id")).intValue()));
        return ids;
    }

    private List<Integer> ids(EntityMetadata table, IFilter filter) throws Exception {
        Criteria criteria = new Criteria();
        criteria.addFilter(filter);
        // Ordering by id makes the expected lists independent of the database's row order.
        criteria.setOrderByFields(new ArrayList<>(List.of(new ColumnOrder("id"))));
        return ids(table, criteria, context);
    }

    @ParameterizedTest
    @EnumSource(TestDatabases.class)
    void createReadUpdateAndDelete(TestDatabases db) throws Exception {
        EntityMetadata table = setUp(db);
        Entity created = entity(table, "name", "eps", "score", 50);
        Await.call(h -> adapter.create(created, context, h));
        // The generated key is expected back in the entity itself: after the four rows of setUp,
        // the new row is id 5.
        assertEquals(5, ((Number) created.getFieldValue("id")).intValue());

        Entity read = Await.call(h -> adapter.read(table, new Key().addKeyField("id", 5), context, h));
        assertEquals("eps", read.getFieldValue("name"));
        // A key with no row answers with null rather than an error.
        assertNull(Await.call(h -> adapter.read(table, new Key().addKeyField("id", 99), context, h)));

        // Both updates land in turn, so only the last values, Eps and 52, remain in the row.
        Await.call(h -> adapter.update(entity(table, "id", 5, "name", "EPS", "score", 51), context, h));
        Await.call(h -> adapter.partialUpdate(entity(table, "id", 5, "name", "Eps", "score", 52), context, h));
        assertEquals(List.of("Eps,52"), rows(db, "SELECT name, score FROM cd_item WHERE id = 5"));
        // Updating a missing id, unlike reading one, ends in onError, which Await.call rethrows as
        // a DataAdapterException.
        assertThrows(DataAdapterException.class, () -> Await.call(h -> adapter.update(entity(table, "id", 99,
                "name", "x", "score", 0), context, h)));

        // The JDBC query afterwards confirms row 5 is gone from the table itself.
        Await.call(h -> adapter.delete(table, new Key().addKeyField("id", 5), context, h));
        assertEquals(List.of(), rows(db, "SELECT name, score FROM cd_item WHERE id = 5"));
    }

    @ParameterizedTest
    @EnumSource(TestDatabases.class)
    void readByCriteriaAppliesFiltersSelectOrderAndPaging(TestDatabases db) throws Exception {
        EntityMetadata table = setUp(db);
        // Scores are 10, 20, 30 and 40 for ids 1 to 4, so score > 20 keeps ids 3 and 4; the filter
        // value is given as a string.
        assertEquals(List.of(3, 4), ids(table, new Filter("score", "20", Filter.FilterType.GT)));
        // The OR joins name = alpha (id 1) with score = 30 (id 3).
        assertEquals(List.of(1, 3), ids(table, new CompositeFilter(CompositeFilter.OPERATOR.OR, new IFilter[] {
                new Filter("name", "alpha", Filter.FilterType.EQ), new Filter("score", "30", Filter.FilterType.EQ)})));
        // A function filter: STARTSWITH(name, 'be') compared with "true" selects beta, id 2.
        assertEquals(List.of(2), ids(table, new Filter(new FilterOperation(FilterOperatorType.STARTSWITH, "name", "be"),
                "true", Filter.FilterType.EQ)));
        // Lowering 'Gamma' gives 'gamma', so only id 3 matches; the next filter likewise matches
        // 'delta' upper-cased, id 4.
        assertEquals(List.of(3), ids(table, new Filter(new FilterOperation(FilterOperatorType.TOLOWER, "name", null),
                "gamma", Filter.FilterType.EQ)));
        assertEquals(List.of(4), ids(table, new Filter(new FilterOperation(FilterOperatorType.TOUPPER, "name", null),
                "DELTA", Filter.FilterType.EQ)));

        Criteria criteria = new Criteria();
        criteria.setSelectFields(List.of("id"));
        // The expected 3, 2 shows a descending order by score, 4, 3, 2, 1, from which the page
        // takes the two rows after the first.
        criteria.setOrderByFields(new ArrayList<>(List.of(new ColumnOrder("score", false))));
        // Paging is set on a clone so the shared context used by later calls and by close stays
        // unpaged.
        Context paged = (Context) context.clone();
        paged.setBatchContext(new PaginationBatchContext(2, "1"));
        assertEquals(List.of(3, 2), ids(table, criteria, paged));
        EntityList list = Await.call(h -> adapter.read(table, criteria, paged, h));
        // The select list leaves each returned entity with the id field alone.
        assertEquals(java.util.Set.of("id"), list.getEntities().get(0).getFieldNames());
    }

    @ParameterizedTest
    @EnumSource(TestDatabases.class)
    void bulkOperationsWorkAcrossTables(TestDatabases db) throws Exception {
        EntityMetadata items = setUp(db);
        // The bulk lists below mix entities of both tables in one list.
        EntityMetadata tags = (EntityMetadata) db.described(adapter, context, "cd_tag");
        EntityList created = new EntityList();
        created.addEntity(entity(items, "name", "eta", "score", 70));
        created.addEntity(entity(tags, "code", "t1", "label", "one"));
        created.addEntity(entity(tags, "code", "t2", "label", "two"));
        Await.call(h -> adapter.bulkCreate(created, context, h));
        // Only cd_tag is checked after bulkCreate; the cd_item entity is created in the same call.
        assertEquals(List.of("t1,one", "t2,two"), rows(db, "SELECT code, label FROM cd_tag ORDER BY code"));

        EntityList updated = new EntityList();
        // Update entities carry the key plus the new values: row 1 of cd_item and tag t2.
        updated.addEntity(entity(items, "id", 1, "name", "ALPHA", "score", 11));
        updated.addEntity(entity(tags, "code", "t2", "label", "TWO"));
        Await.call(h -> adapter.bulkUpdate(updated, context, h));
        assertEquals(List.of("ALPHA,11"), rows(db, "SELECT name, score FROM cd_item WHERE id = 1"));
        assertEquals(List.of("t1,one", "t2,TWO"), rows(db, "SELECT code, label FROM cd_tag ORDER BY code"));

        EntityList deleted = new EntityList();
        // A delete entity needs only its key field set.
        deleted.addEntity(entity(items, "id", 1));
        deleted.addEntity(entity(tags, "code", "t1"));
        Await.call(h -> adapter.bulkDelete(deleted, context, h));
        assertEquals(List.of("t2,TWO"), rows(db, "SELECT code, label FROM cd_tag"));
        assertEquals(List.of(), rows(db, "SELECT name, score FROM cd_item WHERE id = 1"));
    }

    @ParameterizedTest
    @EnumSource(TestDatabases.class)
    void serverCurrentTimeIsTheServersClock(TestDatabases db) throws Exception {
        setUp(db);
        java.util.Date now = Await.call(h -> adapter.getServerCurrentTime(h, context));
        assertNotNull(now);
        // Allows two minutes of difference between the server's clock and the test machine's.
        assertEquals(System.currentTimeMillis(), now.getTime(), 120_000);
    }

    @Test
    void adapterDescribesItself() throws Exception {
        // Needs no database or login: these answers come from an adapter that was never
        // initialized, and close skips destroy because the field stays null.
        RDBMSDataAdapter described = new RDBMSDataAdapter();
        assertEquals("Database", described.getAdapterProperties().get(AdapterPropertyType.name));
        // Expects every CriteriaParamType value to be reported as supported.
        assertEquals(java.util.Set.of(Adapter.CriteriaParamType.values()), described.getSupportedCriteriaParams());
        assertEquals(BatchContext.BATCHTYPE.PAGE_BASED, described.getPreferredBatchingType());
    }
}
