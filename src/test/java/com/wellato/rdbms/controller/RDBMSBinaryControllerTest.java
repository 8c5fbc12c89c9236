/*
 * Tests RDBMSBinaryController on both databases, using one row whose binary column starts empty.
 * An upload fills the column. Downloads return either the whole value or an inclusive byte range,
 * and a range ending past the data returns the whole value. Uploading to a missing key fails, and
 * after a delete the download is empty. The column type is BLOB on MariaDB and BYTEA on
 * PostgreSQL.
 */
package com.wellato.rdbms.controller;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import com.wellato.adapter.annotations.binary.BinaryData;
import com.wellato.adapter.criteria.Criteria;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.model.Context;
import com.wellato.rdbms.TestDatabases;
import com.wellato.rdbms.connection.AnnotatedJDBCConnectionManager;
import com.wellato.rdbms.metadata.model.AnnotatedTable;
import com.wellato.rdbms.metadata.model.ColumnMetadata;

/** Upload, download (whole and a range) and delete of a binary column, on both databases. */
class RDBMSBinaryControllerTest {
    private final RDBMSBinaryController controller = new RDBMSBinaryController();

    @ParameterizedTest
    @EnumSource(TestDatabases.class)
    void uploadDownloadAndDeleteABinaryColumn(TestDatabases db) throws Exception {
        db.exec("-DROP TABLE bin_doc", "CREATE TABLE bin_doc (id INT PRIMARY KEY, body "
                + (db == TestDatabases.MARIADB ? "BLOB" : "BYTEA") + ")", "INSERT INTO bin_doc (id) VALUES (1)");
        AnnotatedJDBCConnectionManager manager = db.connect(null);
        try {
            AnnotatedTable table = db.described(manager, "bin_doc");
            // The body column is taken by position: it is the second described column, after id.
            ColumnMetadata body = table.getColumnMetadata().get(1);
            Map<String, Object> key = Map.of("id", 1);

            BinaryData upload = new BinaryData(new ByteArrayInputStream("0123456789".getBytes(StandardCharsets.UTF_8)));
            controller.uploadBinary(key, table, upload, body, manager, new Context(), new Criteria());

            BinaryData whole = controller.downloadBinary(key, table, body, null, null, manager, new Context(), new Criteria());
            assertArrayEquals("0123456789".getBytes(StandardCharsets.UTF_8), whole.getInputStream().readAllBytes());
            assertEquals(10, whole.getTotalBytes());

            // Bounds 2 and 5 return "2345", four bytes (5 - 2 + 1), so both ends are inclusive.
            BinaryData range = controller.downloadBinary(key, table, body, BigInteger.valueOf(2), BigInteger.valueOf(5),
                    manager, new Context(), new Criteria());
            assertArrayEquals("2345".getBytes(StandardCharsets.UTF_8), range.getInputStream().readAllBytes());
            assertEquals(4, range.getBytesServed());
            // With no start and an end of 15, past the 10 stored bytes, the download returns all
            // ten bytes.
            BinaryData suffix = controller.downloadBinary(key, table, body, null, BigInteger.valueOf(15), manager,
                    new Context(), new Criteria());
            assertArrayEquals("0123456789".getBytes(StandardCharsets.UTF_8), suffix.getInputStream().readAllBytes());

            // No row has id 2, so the upload fails instead of inserting a new row.
            assertThrows(DataAdapterException.class, () -> controller.uploadBinary(Map.of("id", 2), table,
                    new BinaryData(new ByteArrayInputStream(new byte[1])), body, manager, new Context(), new Criteria()));

            controller.deleteBinary(key, table, manager, new Context(), new Criteria(), body);
            // After the delete, the download returns an empty BinaryData instead of throwing.
            assertTrue(controller.downloadBinary(key, table, body, null, null, manager, new Context(), new Criteria())
                    .isEmpty());
        } finally {
            manager.destroy();
        }
    }
}
