/*
 * Tests $expand of related tables through TableController.readTable on each test database.
 * createTables builds customers with orders and order lines, plus a ship and parcel chain joined
 * through a unique column that is not a primary key, and readCustomers reads customers with an
 * expand tree of orders and their lines. render turns the result into a sorted string so that
 * column and row order from the database do not matter. expandsSeveralLevels runs on every
 * database with the default strategy and on MariaDB with the JSON strategy, then again with an
 * expand depth limit of 1, destroying each connection manager in a finally block.
 */
package com.wellato.rdbms.expand;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import com.wellato.adapter.criteria.ColumnOrder;
import com.wellato.adapter.criteria.Criteria;
import com.wellato.adapter.criteria.Filter;
import com.wellato.adapter.criteria.TreeNode;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.model.Context;
import com.wellato.adapter.model.Entity;
import com.wellato.adapter.model.EntityList;
import com.wellato.rdbms.TestDatabases;
import com.wellato.rdbms.connection.AnnotatedJDBCConnectionManager;
import com.wellato.rdbms.controller.TableController;
import com.wellato.rdbms.metadata.model.AnnotatedTable;
import com.wellato.rdbms.model.RDBMSEntity;

/** $expand of related tables through TableController @Read, with the LOJ and the JSON strategies. */
class ExpandTest {

    private static void createTables(TestDatabases db) throws Exception {
        // Tables are dropped children first so that foreign keys don't block the drops; ex_ship
        // has no primary key, and ex_parcel references its UNIQUE code column.
        db.exec("-DROP TABLE ex_parcel", "-DROP TABLE ex_ship", "-DROP TABLE ex_line", "-DROP TABLE ex_order", "-DROP TABLE ex_customer",
                "CREATE TABLE ex_customer (id INT PRIMARY KEY, name VARCHAR(20))",
                "CREATE TABLE ex_order (id INT PRIMARY KEY, total INT, customer_id INT REFERENCES ex_customer(id))",
                "CREATE TABLE ex_line (id INT PRIMARY KEY, item VARCHAR(20), order_id INT REFERENCES ex_order(id))",
                "INSERT INTO ex_customer VALUES (1, 'ann'), (2, 'bob'), (3, 'cy')",
                "INSERT INTO ex_order VALUES (10, 5, 1), (11, 7, 1), (12, 9, 3)",
                "INSERT INTO ex_line VALUES (100, 'pen', 10), (101, 'ink', 10)",
                "CREATE TABLE ex_ship (code INT UNIQUE, customer_id INT, FOREIGN KEY (customer_id) REFERENCES ex_customer(id))",
                "CREATE TABLE ex_parcel (id INT PRIMARY KEY, weight INT, ship_code INT, FOREIGN KEY (ship_code) REFERENCES ex_ship(code))",
                "INSERT INTO ex_ship VALUES (7, 2)", "INSERT INTO ex_parcel VALUES (70, 3, 7)");
    }

    /** Each entity as "field=value" pairs in name order, with its related entities nested. */
    private static String render(EntityList list) {
        List<String> rows = new ArrayList<>();
        for (Entity entity : list.getEntities()) {
            // A TreeMap sorts field names, so customer 1 always prints as {id=1, name=ann}
            // whatever the column order.
            TreeMap<String, Object> fields = new TreeMap<>();
            entity.getFieldNames().forEach(name -> fields.put(name, entity.getFieldValue(name)));
            StringBuilder row = new StringBuilder(fields.toString());
            if (entity.getRelatedEntityMap() != null) {
                // Relation names are sorted too, and each child list is sorted by a numeric "id";
                // the comparator only runs when a list has two or more entities, so the single
                // ship entity without fields in the third check does not need an id.
                new TreeMap<>(entity.getRelatedEntityMap()).forEach((name, children) -> {
                    List<Entity> sorted = new ArrayList<>(children.getEntities());
                    sorted.sort((a, b) -> Integer.compare(((Number) a.getFieldValue("id")).intValue(),
                            ((Number) b.getFieldValue("id")).intValue()));
                    EntityList sortedList = new EntityList();
                    sorted.forEach(sortedList::addEntity);
                    // Recursion prints each relation as its name followed by its own bracketed
                    // list.
                    row.append(' ').append(name).append(render(sortedList));
                });
            }
            rows.add(row.toString());
        }
        return rows.toString();
    }

    private static EntityList readCustomers(AnnotatedJDBCConnectionManager manager, TestDatabases db,
            Criteria criteria) throws Exception {
        AnnotatedTable table = db.described(manager, "ex_customer");
        // The root node holds null; its child ex_order and grandchild ex_line ask for orders and
        // their lines.
        TreeNode<String> root = new TreeNode<>(null);
        root.addChild("ex_order").addChild("ex_line");
        criteria.setExpandTree(root);
        return new TableController().readTable(table, criteria, new Context(), manager);
    }

    private static Criteria ordered() {
        Criteria criteria = new Criteria();
        // Ordering by id fixes the customer order as 1, 2, 3.
        criteria.setOrderByFields(new ArrayList<>(List.of(new ColumnOrder("id"))));
        return criteria;
    }

    private void expandsSeveralLevels(TestDatabases db, String settings) throws Exception {
        createTables(db);
        AnnotatedJDBCConnectionManager manager = db.connect(settings);
        try {
            // Bob has no orders and cy's order 12 has no lines, so no relation is printed for
            // either; all columns are selected, so customer_id appears on the orders.
            assertEquals("[{id=1, name=ann} ex_order[{customer_id=1, id=10, total=5} ex_line[{id=100, item=pen, order_id=10},"
                    + " {id=101, item=ink, order_id=10}], {customer_id=1, id=11, total=7}],"
                    + " {id=2, name=bob}, {id=3, name=cy} ex_order[{customer_id=3, id=12, total=9}]]",
                    render(readCustomers(manager, db, ordered())));

            Criteria criteria = ordered();
            criteria.addFilter(new Filter("name", "ann", Filter.FilterType.EQ));
            // Select paths with "/" name fields of related tables: only name from customers and
            // total from orders, so customer_id on the orders reads null while both of ann's
            // orders are still attached.
            criteria.setSelectFields(List.of("name", "ex_order/total"));
            EntityList selected = readCustomers(manager, db, criteria);
            assertEquals(1, selected.getEntities().size());
            Entity ann = selected.getEntities().get(0);
            assertEquals("ann", ann.getFieldValue("name"));
            List<Entity> orders = ((RDBMSEntity) ann).getRelatedEntities("ex_order").getEntities();
            assertEquals(2, orders.size());
            assertNull(orders.get(0).getFieldValue("customer_id"));

            Criteria throughShip = ordered();
            throughShip.addFilter(new Filter("id", "2", Filter.FilterType.EQ));
            // Reaching weight through ex_ship leaves the ship entity empty, printed as {}, while
            // the parcel carries its id as well as weight.
            throughShip.setSelectFields(List.of("ex_ship/ex_parcel/weight"));
            TreeNode<String> root = new TreeNode<>(null);
            root.addChild("ex_ship").addChild("ex_parcel");
            throughShip.setExpandTree(root);
            assertEquals("[{id=2} ex_ship[{} ex_parcel[{id=70, weight=3}]]]", render(new TableController().readTable(
                    db.described(manager, "ex_customer"), throughShip, new Context(), manager)));
        } finally {
            manager.destroy();
        }

        // Replacing the closing brace adds a key, so "{'MetadataCacheSize':50}" becomes
        // "{'MetadataCacheSize':50,'$expand_depth_limit':1}"; this relies on the settings holding
        // a single "}".
        AnnotatedJDBCConnectionManager limited = db.connect(settings.replace("}", ",'$expand_depth_limit':1}"));
        try {
            EntityList list = readCustomers(limited, db, ordered());
            Entity firstOrder = ((RDBMSEntity) list.getEntities().get(0)).getRelatedEntities("ex_order").getEntities().get(0);
            // With a limit of 1, orders are still read but their lines are not, so an order has no
            // related-entity map.
            assertNull(firstOrder.getRelatedEntityMap());
            Criteria cut = ordered();
            cut.setSelectFields(List.of("ex_order/ex_line/item"));
            // A select path two levels deep goes past the limit and fails with
            // DataAdapterException instead of being cut short.
            assertThrows(DataAdapterException.class, () -> readCustomers(limited, db, cut));
        } finally {
            limited.destroy();
        }
    }

    @ParameterizedTest
    @EnumSource(TestDatabases.class)
    void leftOuterJoinStrategyNestsRelatedRows(TestDatabases db) throws Exception {
        // No strategy named: MariaDB 10.11 reports server version 5.5.5 through Connector/J, so LOJ.
        expandsSeveralLevels(db, "{'MetadataCacheSize':50}");
    }

    @Test
    void jsonStrategyNestsRelatedRowsOnMariaDb() throws Exception {
        // The JSON strategy is only tried on MariaDB.
        expandsSeveralLevels(TestDatabases.MARIADB, "{'$expand_strategy_type':'JSON'}");
    }
}
