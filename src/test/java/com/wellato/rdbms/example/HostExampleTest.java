/*
 * Creates a two-row table on each test database, runs HostExample against it with its output
 * captured in a buffer, and checks the printed group, one row read through the annotated style and
 * one through the classic style.
 */
package com.wellato.rdbms.example;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import com.wellato.rdbms.TestDatabases;

/** The example's way through both entry styles, on a table that the test makes. */
class HostExampleTest {

    @ParameterizedTest
    @EnumSource(TestDatabases.class)
    void examplePrintsTheRowsThroughBothEntryStyles(TestDatabases db) throws Exception {
        // The table is rebuilt on each run, so it holds exactly rows 1 and 2.
        db.exec("-DROP TABLE hx_demo", "CREATE TABLE hx_demo (id INT PRIMARY KEY, name VARCHAR(20))",
                "INSERT INTO hx_demo VALUES (1, 'one'), (2, 'two')");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The PrintStream flushes automatically and writes UTF-8, matching how the buffer is
        // decoded below.
        HostExample.run(db.driver, db.url, TestDatabases.USER, TestDatabases.PASSWORD, db.group, "hx_demo",
                new PrintStream(out, true, StandardCharsets.UTF_8));
        String printed = out.toString(StandardCharsets.UTF_8);
        // Each assertion passes the whole printed text as its message, so a failure shows what the
        // example did print.
        assertTrue(printed.contains("annotated group: " + db.group), printed);
        // The annotated style is expected to print row 2 and the classic style row 1, each map
        // showing name before id.
        assertTrue(printed.contains("annotated row: {name=two, id=2}"), printed);
        assertTrue(printed.contains("classic row: {name=one, id=1}"), printed);
    }
}
