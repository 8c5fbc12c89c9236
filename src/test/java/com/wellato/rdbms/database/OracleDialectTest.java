/*
 * Checks the SQL text and the JDBC calls that OracleDialect makes, driven by metadata served
 * through JdbcRows proxies in place of an Oracle server. emp runs the dialect's metadata tweaker
 * over a fake DatabaseMetaData to build the table description, and select builds the column list
 * through RDBMSDataAdapterEngine with alias prefix T1 before asking the dialect for the query. The
 * other tests drive insert, update and delete text, reading back generated keys through a ROWID,
 * callable statement text and out-parameter registration. The expected strings are exact down to
 * doubled spaces, so any change in the dialect's whitespace fails them.
 */
package com.wellato.rdbms.database;

import static com.wellato.rdbms.database.JdbcRows.list;
import static com.wellato.rdbms.database.JdbcRows.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.wellato.adapter.criteria.ColumnOrder;
import com.wellato.adapter.criteria.Criteria;
import com.wellato.adapter.criteria.Filter;
import com.wellato.adapter.criteria.PaginationBatchContext;
import com.wellato.adapter.metadata.model.FieldMetadata;
import com.wellato.adapter.metadata.model.FieldType;
import com.wellato.adapter.model.Context;
import com.wellato.adapter.service.runtime.ServiceInputObject;
import com.wellato.adapter.service.runtime.ServiceInputParam;
import com.wellato.rdbms.adapter.RDBMSDataAdapterEngine;
import com.wellato.rdbms.adapter.exception.RDBMSServiceException;
import com.wellato.rdbms.metadata.model.RDBMSFunctionMetadata;
import com.wellato.rdbms.metadata.model.RDBMSTableMetadata;
import com.wellato.rdbms.metadata.model.StoreProcInputParamMetada;
import com.wellato.rdbms.metadata.model.StoreProcOutputParamMetada;
import com.wellato.rdbms.metadata.model.StoreProcServiceInputMetadata;
import com.wellato.rdbms.metadata.model.StoreProcServiceOutputMetadata;
import com.wellato.rdbms.model.RDBMSEntity;
import com.wellato.rdbms.model.RDBMSFieldMapContext;
import com.wellato.rdbms.model.RDBMSUpdateValue;

/** The SQL that OracleDialect builds for the jobs, on metadata built by OracleMetaDataTweaker. */
class OracleDialectTest {
    /**
     * JUnit makes a new test instance per test by default, so each test gets its own dialect.
     */
    private final OracleDialect dialect = new OracleDialect();

    /** HR.EMP (ID NUMBER key, NAME VARCHAR2, HIRED TIMESTAMP(6)) as Oracle's driver describes it. */
    private RDBMSTableMetadata emp() throws Exception {
        // Only getPrimaryKeys and getColumns are answered; any other call that
        // populateTableColumns makes throws UnsupportedOperationException, so this also pins down
        // which metadata calls it relies on.
        DatabaseMetaData dbmd = JdbcRows.metadata(Map.of(
                "getPrimaryKeys", () -> list(row("COLUMN_NAME", "ID", "KEY_SEQ", 1)),
                "getColumns", () -> list(
                        row("COLUMN_NAME", "ID", "DATA_TYPE", Types.NUMERIC, "TYPE_NAME", "NUMBER", "IS_NULLABLE", "NO"),
                        row("COLUMN_NAME", "NAME", "DATA_TYPE", Types.VARCHAR, "TYPE_NAME", "VARCHAR2", "IS_NULLABLE", "YES"),
                        row("COLUMN_NAME", "HIRED", "DATA_TYPE", Types.OTHER, "TYPE_NAME", "TIMESTAMP(6) WITH TIME ZONE",
                                "IS_NULLABLE", "YES"))));
        RDBMSTableMetadata table = new RDBMSTableMetadata(null, "HR", "EMP", false);
        List<Object> fields = new ArrayList<>();
        dialect.getMetaDataTweaker().populateTableColumns(dbmd, fields, "HR", "EMP", null, true, false);
        // Fields arrive in the order of the getColumns rows: ID, NAME, HIRED.
        fields.forEach(f -> table.getFieldMetaData().add((FieldMetadata) f));
        // The key is set by hand on field 0 (ID), not taken from the populated field list.
        table.getPrimaryKeyMetaData().add(table.getFieldMetaData().get(0));
        return table;
    }

    private String select(RDBMSTableMetadata table, Criteria criteria, Context context) throws Exception {
        // The alias context with prefix T1 makes the column aliases T1_F1, T1_F2, T1_F3 in field
        // order, as the expected select text shows.
        RDBMSFieldMapContext aliases = new RDBMSFieldMapContext(table, "T1");
        String columns = new RDBMSDataAdapterEngine().getFieldListFromMetadata(table.getFieldMetaData(), "EMP", dialect, aliases);
        return dialect.buildSelectStatement("HR", "EMP", criteria, context, columns, table.getFieldMetaData(), aliases);
    }

    @Test
    void timestampTypesAreTimestampFields() throws Exception {
        // HIRED is reported with DATA_TYPE OTHER and type name "TIMESTAMP(6) WITH TIME ZONE"; the
        // field must still come out as TIMESTAMP, so the tweaker has to look at the type name and
        // not only the JDBC code.
        assertEquals(FieldType.TIMESTAMP, emp().getFieldMetaData().get(2).getType());
    }

    @Test
    void selectFiltersOrdersAndPagesWithRownum() throws Exception {
        RDBMSTableMetadata table = emp();
        Criteria criteria = new Criteria();
        criteria.addFilter(new Filter("NAME", "Ann", Filter.FilterType.EQ));
        criteria.setOrderByFields(new ArrayList<>(List.of(new ColumnOrder("ID", false))));
        // With no batch context, the filter value becomes a bind marker and ColumnOrder("ID",
        // false) gives "desc".
        String plain = "select \"EMP\".\"ID\" AS \"T1_F1\", \"EMP\".\"NAME\" AS \"T1_F2\", \"EMP\".\"HIRED\" AS \"T1_F3\" from \"HR\".\"EMP\" where \"NAME\" = ?  order by \"ID\" desc";
        assertEquals(plain, select(table, criteria, new Context()));

        Context top = new Context();
        // Size 10 and no offset: one wrapper that keeps rownum <= 10.
        top.setBatchContext(new PaginationBatchContext(10, null));
        assertEquals("select * from ( " + plain + " ) where rownum <=10", select(table, criteria, top));
        Context page = new Context();
        // Size 10 and offset "20": the inner cap is offset plus size, 20 + 10 = 30, and the outer
        // filter keeps rnum > 20, so rows 21 to 30.
        page.setBatchContext(new PaginationBatchContext(10, "20"));
        assertEquals("select * from ( select a.*, rownum rnum from ( " + plain + " ) a where rownum <=30 ) where rnum > 20",
                select(table, criteria, page));
        Context skip = new Context();
        // Size 0 with offset "5": no rownum cap is added, only rnum > 5, so a size of zero means
        // no upper bound.
        skip.setBatchContext(new PaginationBatchContext(0, "5"));
        assertEquals("select * from ( select a.*, rownum rnum from ( " + plain + " ) a ) where rnum > 5",
                select(table, criteria, skip));
    }

    @Test
    void insertUpdateAndDeleteQuoteNames() throws Exception {
        RDBMSTableMetadata table = emp();
        RDBMSEntity entity = new RDBMSEntity(table);
        // Only ID and NAME are set, so the insert names just those two; the unset HIRED is left
        // out.
        entity.setFieldValue("ID", 1);
        entity.setFieldValue("NAME", "Ann");
        assertEquals("insert into  \"HR\".\"EMP\" ( \"ID\", \"NAME\" ) values (?, ? )",
                dialect.buildInsertStatement(entity, false));
        Criteria key = new Criteria();
        key.addFilter(new Filter("ID", "1", Filter.FilterType.EQ));
        // The update sets only the field passed as an RDBMSUpdateValue, and the key filter's value
        // "1" becomes a bind marker.
        assertEquals("update \"HR\".\"EMP\" set \"NAME\" = ? where \"ID\" = ? ", dialect.buildUpdateStatement(table,
                List.of(new RDBMSUpdateValue(table.getFieldMetaData().get(1), "Bo")), key));
        assertEquals("delete from \"HR\".\"EMP\" where \"ID\" = ? ", dialect.buildDeleteStatement(table, key));
        // The current-time query reads from Oracle's one-row dual table.
        assertEquals("select cast(systimestamp as timestamp) from dual", dialect.getCurrentTimestampSelectString());
    }

    @Test
    void generatedColumnsAreReadBackByRowidAndTheLookupIsClosed() throws Exception {
        RDBMSTableMetadata table = emp();
        List<String> calls = new ArrayList<>();
        // The insert's generated keys hold only a ROWID, so the dialect has to look up the key
        // column by that rowid.
        ResultSet rowid = JdbcRows.rows(list(row("ROWID", "AAAR3s")));
        // Answers getGeneratedKeys with the rowid result set and every other call with null.
        Statement insert = (Statement) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Statement.class},
                (proxy, method, args) -> method.getName().equals("getGeneratedKeys") ? rowid : null);
        PreparedStatement lookup = (PreparedStatement) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {PreparedStatement.class}, (proxy, method, args) -> {
                    // Each call on the lookup statement is recorded with its arguments;
                    // executeQuery returns one row with ID 42.
                    calls.add(method.getName() + (args == null ? "" : List.of(args)));
                    return method.getName().equals("executeQuery") ? JdbcRows.rows(list(row("ID", 42))) : null;
                });
        Connection connection = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Connection.class},
                (proxy, method, args) -> {
                    // Every Connection call is treated as prepareStatement: its first argument,
                    // the SQL, is recorded and the recording lookup statement is returned.
                    calls.add((String) args[0]);
                    return lookup;
                });
        RDBMSEntity entity = new RDBMSEntity(table);
        dialect.populateAutoGeneratedKeys(1, insert, entity, List.of(table.getFieldMetaData().get(0)), connection, "HR", "EMP");
        assertEquals(42, entity.getFieldValue("ID"));
        // The expected order is prepare by rowid, bind the rowid to parameter 1, execute, then
        // close, which shows that the lookup statement is released after use.
        assertEquals(List.of("select \"EMP\".\"ID\" from \"HR\".\"EMP\" WHERE rowid = ?", "setObject[1, AAAR3s]", "executeQuery",
                "close"), calls);
    }

    @Test
    void functionCallTextAndRefCursorParameters() throws Exception {
        // Function TOTAL in schema HR, with one NUMBER input A and a return value.
        RDBMSFunctionMetadata function = new RDBMSFunctionMetadata("TOTAL", "TOTAL", "TOTAL", null, null, "HR");
        StoreProcServiceInputMetadata inputs = new StoreProcServiceInputMetadata();
        inputs.addParamMetadata(new StoreProcInputParamMetada("A", "A", null, true, FieldType.INT, 0, 0, null,
                (short) DatabaseMetaData.procedureColumnIn, null, Types.NUMERIC, 1, "NUMBER"));
        function.setInputParamMetadata(inputs);
        StoreProcServiceOutputMetadata outputs = new StoreProcServiceOutputMetadata();
        // The output is marked procedureColumnReturn, which is why the call text starts with "{?
        // =call".
        outputs.addParamMetadata(new StoreProcOutputParamMetada(null, null, null, true, FieldType.INT, 0, 0, null,
                (short) DatabaseMetaData.procedureColumnReturn, null, Types.NUMERIC, 0, "NUMBER"));
        function.setOutputParamMetadata(outputs);
        ServiceInputObject payload = new ServiceInputObject();
        // One input value, A = 3, gives the single "?" inside the parentheses.
        payload.addParamRecordDataset(new ServiceInputParam("A", 3));
        assertEquals("{? =call \"HR\".\"TOTAL\" ( ?)}", dialect.buildServiceCallableStatement(function, payload, new Context()));

        List<String> registered = new ArrayList<>();
        // An out parameter with type name "REF CURSOR" and Types.OTHER is registered under type
        // code -10, not under Types.OTHER.
        dialect.registerOutParameter(new StoreProcOutputParamMetada("ROWS", "ROWS", null, true, FieldType.OTHER, 0, 0,
                null, (short) DatabaseMetaData.procedureColumnOut, null, Types.OTHER, 2, "REF CURSOR"),
                JdbcRows.recordingCall(registered));
        assertEquals(List.of("ROWS:-10"), registered);
        // The same Types.OTHER with type name "XMLTYPE" is refused with RDBMSServiceException
        // instead of being registered.
        assertThrows(RDBMSServiceException.class, () -> dialect.registerOutParameter(new StoreProcOutputParamMetada(
                "X", "X", null, true, FieldType.OTHER, 0, 0, null, (short) DatabaseMetaData.procedureColumnOut, null,
                Types.OTHER, 2, "XMLTYPE"), JdbcRows.recordingCall(registered)));
        // Each ignored entry is an array whose index 1 holds the schema name; SYS has to be among
        // them.
        assertTrue(dialect.getIgnoredCatalogsAndSchemas().stream().anyMatch(s -> "SYS".equals(s[1])));
    }
}
