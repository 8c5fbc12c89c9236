/*
 * Tests buffer-batched reads through TableController.readTable. On MariaDB, with updated_at set as
 * the last-update column, repeated reads that share one BufferBatchContext step through the table
 * in timestamp order until the context reports no more buffer. On PostgreSQL, with no such column
 * configured, a single read returns every row. An event notifier on the manager records the
 * response details the reads report, and the first one is checked as the upper bound.
 */
package com.wellato.rdbms.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.wellato.adapter.criteria.BufferBatchContext;
import com.wellato.adapter.criteria.Criteria;
import com.wellato.adapter.model.Context;
import com.wellato.adapter.model.Entity;
import com.wellato.adapter.model.EntityList;
import com.wellato.rdbms.TestDatabases;
import com.wellato.rdbms.connection.AnnotatedJDBCConnectionManager;
import com.wellato.rdbms.metadata.model.AnnotatedTable;

/** Buffer batching of a table read: batched on MariaDB through MySQLDialect, unbatched where it can't be. */
class BufferBatchingTest {

    @Test
    void repeatedBufferReadsGiveEveryRowOnceInLastUpdatedOrder() throws Exception {
        TestDatabases db = TestDatabases.MARIADB;
        // The timestamps give an order that differs from id order: row 2 is earliest, rows 3 and 4
        // have the same time, and row 5 is latest.
        db.exec("-DROP TABLE bt_item", "CREATE TABLE bt_item (id INT PRIMARY KEY, updated_at TIMESTAMP(3) NULL)",
                "INSERT INTO bt_item VALUES (1,'2026-01-01 10:00:00'),(2,'2026-01-01 09:00:00'),"
                        + "(3,'2026-01-01 11:00:00'),(4,'2026-01-01 11:00:00'),(5,'2026-01-01 12:00:00')");
        AnnotatedJDBCConnectionManager manager = db.connect("{'lastupdatetimestamp':'updated_at'}");
        try {
            AnnotatedTable table = db.described(manager, "bt_item");

            List<Object> responses = new ArrayList<>();
            // Collects the detail of every event that has a "Response" entry, in the order the
            // events arrive.
            manager.setDataAdapterEventNotifier(event -> {
                if (event.getEventDetails().containsKey("Response")) {
                    responses.add(event.getEventDetails().get("Response").getDetail());
                }
            });
            List<Object> ids = new ArrayList<>();
            List<Integer> sizes = new ArrayList<>();
            BufferBatchContext batch = new BufferBatchContext(2, "");
            do {
                // Each read gets a fresh Context, but they all share the same batch object, which
                // carries the position from one read to the next.
                Context context = new Context();
                context.setBatchContext(batch);
                EntityList list = new TableController().readTable(table, new Criteria(), context, manager);
                sizes.add(list.getEntities().size());
                for (Entity entity : list.getEntities()) {
                    ids.add(((Number) entity.getFieldValue("id")).intValue());
                }
            } while (batch.isMoreBufferAvailable() && sizes.size() < 10);

            // The rows arrive in timestamp order: 2, then 1, then the tied rows 3 and 4, then 5.
            // The tie at a batch edge returns neither row twice and skips neither.
            assertEquals(List.of(2, 1, 3, 4, 5), ids);
            // Needing more than one read shows the rows really arrived in batches.
            assertTrue(sizes.size() > 1, sizes.toString());
            assertFalse(batch.isMoreBufferAvailable());
            assertEquals("", batch.getBatchPointer());
            // The MAX query's response, told to the host's notifier, is the upper bound it found.
            assertTrue(String.valueOf(responses.get(0)).matches("2026-01-01.12:00:00.*"), responses.toString());
        } finally {
            manager.destroy();
        }
    }

    @Test
    void bufferReadOfATableThatCantBeBatchedGivesEveryRow() throws Exception {
        TestDatabases db = TestDatabases.POSTGRES;
        // connect(null) names no last-update column, so the controller has no column to batch on.
        db.exec("DROP TABLE IF EXISTS bt_plain", "CREATE TABLE bt_plain (id INT PRIMARY KEY)",
                "INSERT INTO bt_plain VALUES (1), (2), (3), (4), (5)");
        AnnotatedJDBCConnectionManager manager = db.connect(null);
        try {
            AnnotatedTable table = db.described(manager, "bt_plain");
            Context context = new Context();
            context.setBatchContext(new BufferBatchContext(3, ""));
            EntityList list = new TableController().readTable(table, new Criteria(), context, manager);
            // All five rows come back from a single read, even though the context asks for
            // buffering.
            assertEquals(5, list.getEntities().size());
        } finally {
            manager.destroy();
        }
    }
}
