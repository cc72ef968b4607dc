/*
 * Runs the DwsTableOutputMeta step against a real PostgreSQL table and checks its counters and the
 * stored rows. It then covers the error paths: a mapped stream field that is absent, and flushes
 * that fail on a too-long value or on a killed connection. run(), transMeta() and meta() build the
 * shared pieces: a one-step transformation named output, whose variables resolve the ${...}
 * schema, table, user and password in the meta. createTable runs once before all tests and
 * recreates output_rows, so each run starts from an empty table.
 */
package com.huawei.dws.kettle.plugins.tableoutput;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.pentaho.di.core.BlockingRowSet;
import org.pentaho.di.core.RowSet;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.exception.KettleStepException;
import org.pentaho.di.core.row.RowMeta;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.row.ValueMetaInterface;
import org.pentaho.di.core.row.value.ValueMetaBase;
import org.pentaho.di.i18n.BaseMessages;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepDataInterface;
import org.pentaho.di.trans.step.StepInterface;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.steps.tableoutput.TableOutput;

/**
 * Runs the step as the host does (init, processRow until done, dispose) against the local
 * PostgreSQL (system properties dws.pg.host and dws.pg.port, default 127.0.0.1:54329). Schema,
 * table, user and password are given as ${VARIABLES}, as transformations often do.
 */
class DwsTableOutputTest {
    /**
     * Read once when the class loads; the test's own connections and the step's DatabaseMeta both
     * use this host and port.
     */
    private static final String HOST = System.getProperty("dws.pg.host", "127.0.0.1");
    private static final String PORT = System.getProperty("dws.pg.port", "54329");
    private static final int ROWS = 7;
    /**
     * A fixed local start time with nonzero seconds; row i is i minutes after it.
     */
    private static final LocalDateTime START = LocalDateTime.of(2024, 3, 5, 14, 30, 15);

    @BeforeAll
    static void createTable() throws SQLException {
        try (Connection connection = connect(); Statement statement = connection.createStatement()) {
            statement.execute("CREATE SCHEMA IF NOT EXISTS kettle_test");
            // Dropping the table first clears rows from an earlier run, which would clash on the
            // id primary key.
            statement.execute("DROP TABLE IF EXISTS kettle_test.output_rows");
            // Besides text and int, the columns cover timestamp, time, money and inet.
            statement.execute("CREATE TABLE kettle_test.output_rows (id int PRIMARY KEY, name varchar(32), note text,"
                    + " created timestamp, at_time time, price money, addr inet)");
        }
    }

    @Test
    void writesRowsIntoTheTable() throws Exception {
        DwsTableOutputMeta meta = meta(new String[] {"id", "name", "note", "created", "at_time", "price", "addr"});
        RowMetaInterface rowMeta = new RowMeta();
        rowMeta.addValueMeta(new ValueMetaBase("id", ValueMetaInterface.TYPE_INTEGER));
        rowMeta.addValueMeta(new ValueMetaBase("name", ValueMetaInterface.TYPE_STRING));
        rowMeta.addValueMeta(new ValueMetaBase("note", ValueMetaInterface.TYPE_STRING));
        rowMeta.addValueMeta(new ValueMetaBase("created", ValueMetaInterface.TYPE_DATE));
        // A date field goes into a time column, and only its time of day is checked later.
        rowMeta.addValueMeta(new ValueMetaBase("at_time", ValueMetaInterface.TYPE_DATE));
        // A double goes into money; 12.5 * i needs no rounding, for example 37.5 for i = 3.
        rowMeta.addValueMeta(new ValueMetaBase("price", ValueMetaInterface.TYPE_NUMBER));
        rowMeta.addValueMeta(new ValueMetaBase("addr", ValueMetaInterface.TYPE_INET));
        RowSet input = new BlockingRowSet();
        for (int i = 1; i <= ROWS; i++) {
            Date when = date(START.plusMinutes(i));
            // Odd rows send null as note, which must arrive as SQL NULL. Row 3 is 3L, row-3, null,
            // START plus 3 minutes in both date fields, 37.5, and the address built from 3.
            input.putRow(rowMeta, new Object[] {(long) i, "row-" + i, i % 2 == 0 ? "even" : null, when, when,
                12.5 * i, InetAddress.getByName("198.51.100." + i)});
        }
        input.setDone();

        StepInterface step = run(meta, input);

        assertEquals(0, step.getErrors());
        assertEquals(0, step.getLinesRejected());
        // All seven rows are counted as output.
        assertEquals(ROWS, step.getLinesOutput());
        // The casts give fixed text forms: at_time::text gives HH:MM:SS, price::numeric avoids
        // money's formatted text, and host() drops the netmask.
        try (Connection connection = connect(); Statement statement = connection.createStatement();
                ResultSet resultSet = statement.executeQuery("SELECT id, name, note, created, at_time::text,"
                        + " price::numeric, host(addr) FROM kettle_test.output_rows ORDER BY id")) {
            for (int i = 1; i <= ROWS; i++) {
                assertTrue(resultSet.next(), "row " + i);
                LocalDateTime when = START.plusMinutes(i);
                assertEquals(i, resultSet.getInt(1));
                assertEquals("row-" + i, resultSet.getString(2));
                if (i % 2 == 0) {
                    assertEquals("even", resultSet.getString(3));
                } else {
                    assertNull(resultSet.getString(3));
                }
                // Both sides use the JVM's default zone, as date() did when the row was built, so
                // the wall-clock times must match.
                assertEquals(Timestamp.valueOf(when), resultSet.getTimestamp(4));
                // START's seconds are nonzero, so LocalTime.toString prints HH:mm:ss, the same
                // form as time::text; with zero seconds it would print HH:mm and not match.
                assertEquals(when.toLocalTime().toString(), resultSet.getString(5));
                // compareTo ignores scale: money comes back as 37.50 for i = 3, which equals would
                // reject against 37.5.
                assertEquals(0, new BigDecimal(12.5 * i).compareTo(resultSet.getBigDecimal(6)));
                assertEquals("198.51.100." + i, resultSet.getString(7));
            }
            assertFalse(resultSet.next(), "no more rows");
        }
    }

    @Test
    void missingStreamFieldRaisesFieldRequired() throws Exception {
        // Maps stream fields id and no_such_field onto columns id and name, while the input row
        // only has id.
        DwsTableOutputMeta meta = meta(new String[] {"id", "no_such_field"});
        meta.setFieldDatabase(new String[] {"id", "name"});
        RowMetaInterface rowMeta = new RowMeta();
        rowMeta.addValueMeta(new ValueMetaBase("id", ValueMetaInterface.TYPE_INTEGER));
        RowSet input = new BlockingRowSet();
        input.putRow(rowMeta, new Object[] {100L});
        input.setDone();
        StepMeta stepMeta = new StepMeta("output", meta);
        TransMeta transMeta = transMeta(meta);
        StepDataInterface data = meta.getStepData();
        StepInterface step = meta.getStep(stepMeta, data, 0, transMeta, new Trans(transMeta));
        step.addRowSetToInputRowSets(input);
        // init succeeds; the missing field only shows up when the first row arrives.
        assertTrue(step.init(meta, data));
        try {
            // The message is the core TableOutput's FieldRequired text with the field name filled
            // in.
            KettleStepException exception = assertThrows(KettleStepException.class, () -> step.processRow(meta, data));
            assertEquals(BaseMessages.getString(TableOutput.class, "TableOutput.Exception.FieldRequired",
                    "no_such_field"), exception.getMessage());
            assertTrue(exception.getMessage().contains("[no_such_field] is required"), exception.getMessage());
        } finally {
            step.dispose(meta, data);
        }
    }

    /**
     * Without an error hop a flush that fails stops the step with an error: a value too long for its column, and,
     * after a first flush of three rows, a connection the database ended.
     */
    @Test
    void failedFlushStopsTheStep() throws Exception {
        try (Connection connection = connect(); Statement statement = connection.createStatement()) {
            statement.execute("DROP TABLE IF EXISTS kettle_test.flush_rows");
            // A table of its own with name varchar(8), so a longer name fails on insert.
            statement.execute("CREATE TABLE kettle_test.flush_rows (id int PRIMARY KEY, name varchar(8))");
        }
        DwsTableOutputMeta meta = meta(new String[] {"id", "name"});
        // A literal table name replaces ${DWS_TABLE}; the schema still comes from the variable.
        meta.setTableName("flush_rows");
        RowMetaInterface rowMeta = new RowMeta();
        rowMeta.addValueMeta(new ValueMetaBase("id", ValueMetaInterface.TYPE_INTEGER));
        rowMeta.addValueMeta(new ValueMetaBase("name", ValueMetaInterface.TYPE_STRING));
        RowSet tooLong = new BlockingRowSet();
        for (long i = 1; i <= 3; i++) {
            // Row 2's name has 17 characters, over the column's 8, so the flush that holds rows 1
            // to 3 fails.
            tooLong.putRow(rowMeta, new Object[] {i, i == 2 ? "longer than eight" : "row-" + i});
        }
        tooLong.setDone();
        // A single error is expected even though the failed flush holds three rows.
        assertEquals(1, run(meta, tooLong).getErrors());

        RowSet rows = new BlockingRowSet();
        // Six rows, ids 11 to 16, which at commit size 3 make two batches of three.
        for (long i = 11; i <= 16; i++) {
            rows.putRow(rowMeta, new Object[] {i, "row-" + i});
        }
        rows.setDone();
        TransMeta transMeta = transMeta(meta);
        StepDataInterface data = meta.getStepData();
        // Built by hand rather than through run(), so the test can act between processRow calls.
        StepInterface step = meta.getStep(transMeta.findStep("output"), data, 0, transMeta, new Trans(transMeta));
        step.addRowSetToInputRowSets(rows);
        try (Connection connection = connect(); Statement statement = connection.createStatement()) {
            // the step's connection is the one opened while it wrote the first three rows
            statement.execute("CREATE TEMP TABLE before_step AS SELECT pid FROM pg_stat_activity");
            // init runs inside the try, so the test connection and its temp table stay open while
            // the step works.
            assertTrue(step.init(meta, data));
            try {
                // Three rows at commit size 3, so the step writes its first batch on its own
                // connection.
                for (int i = 0; i < 3; i++) {
                    assertTrue(step.processRow(meta, data));
                }
                // Ends every dws session that is not in the snapshot, so the step's next flush
                // meets a closed connection.
                statement.execute("SELECT pg_terminate_backend(pid) FROM pg_stat_activity WHERE usename = 'dws'"
                        + " AND pid NOT IN (SELECT pid FROM before_step)");
                // Rows 14 to 16 go to the dead connection; the loop ends once the step stops.
                while (step.processRow(meta, data)) {
                    // next row
                }
            } finally {
                step.dispose(meta, data);
            }
        }
        // Exactly one error, from the failed flush.
        assertEquals(1, step.getErrors());
    }

    /**
     * The host's sequence: init must succeed, dispose always runs, and the step is returned so
     * callers can read its counters.
     */
    private static StepInterface run(DwsTableOutputMeta meta, RowSet input) throws Exception {
        TransMeta transMeta = transMeta(meta);
        StepMeta stepMeta = transMeta.findStep("output");
        StepDataInterface data = meta.getStepData();
        StepInterface step = meta.getStep(stepMeta, data, 0, transMeta, new Trans(transMeta));
        step.addRowSetToInputRowSets(input);
        assertTrue(step.init(meta, data));
        try {
            while (step.processRow(meta, data)) {
                // next row
            }
        } finally {
            step.dispose(meta, data);
        }
        return step;
    }

    private static TransMeta transMeta(DwsTableOutputMeta meta) {
        TransMeta transMeta = new TransMeta();
        // Values for ${DWS_SCHEMA}, ${DWS_TABLE}, ${DWS_USER} and ${DWS_PASSWORD} in the meta and
        // its connection.
        transMeta.setVariable("DWS_SCHEMA", "kettle_test");
        transMeta.setVariable("DWS_TABLE", "output_rows");
        transMeta.setVariable("DWS_USER", "dws");
        transMeta.setVariable("DWS_PASSWORD", "dws");
        transMeta.addDatabase(meta.getDatabaseMeta());
        // Named output, the name that run() and failedFlushStopsTheStep look up.
        transMeta.addStep(new StepMeta("output", meta));
        return transMeta;
    }

    /**
     * Stream fields map to table columns of the same names; commit size 3, so seven rows take
     * three flushes.
     */
    private static DwsTableOutputMeta meta(String[] fields) {
        DwsTableOutputMeta meta = new DwsTableOutputMeta();
        // User and password are ${...} as well, so the connection only works once the variables
        // are resolved.
        meta.setDatabaseMeta(new DatabaseMeta("dws", "POSTGRESQL", "Native", HOST, "dws", PORT, "${DWS_USER}",
                "${DWS_PASSWORD}"));
        meta.setSchemaName("${DWS_SCHEMA}");
        meta.setTableName("${DWS_TABLE}");
        meta.setCommitSize("3");
        meta.setWriteMode("auto");
        meta.setFieldStream(fields);
        // A copy, so changing one array's elements leaves the other as it was.
        meta.setFieldDatabase(fields.clone());
        return meta;
    }

    private static Date date(LocalDateTime dateTime) {
        // Reads the local time in the JVM's default zone, the same zone Timestamp.valueOf uses in
        // the check.
        return Date.from(dateTime.atZone(ZoneId.systemDefault()).toInstant());
    }

    private static Connection connect() throws SQLException {
        return DriverManager.getConnection("jdbc:postgresql://" + HOST + ":" + PORT + "/dws", "dws", "dws");
    }
}
