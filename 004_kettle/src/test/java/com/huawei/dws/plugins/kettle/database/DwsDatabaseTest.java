/*
 * Each test works against a freshly rebuilt table kettle_test.db_rows that holds only the row (1,
 * 'a'). Rows go in through a DwsDatabase set up by database() with commit size 2 and a chosen
 * write mode. They are read back over separate plain JDBC connections as "id=name" strings in id
 * order. The checks cover when buffered rows reach the table, what a numeric write mode selects,
 * and that a batch sent on a connection the server has ended raises an error.
 */
package com.huawei.dws.plugins.kettle.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.huawei.dws.kettle.plugins.tableoutput.DwsTableOutputMeta;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.exception.KettleDatabaseException;
import org.pentaho.di.core.row.RowMeta;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.row.ValueMetaInterface;
import org.pentaho.di.core.row.value.ValueMetaBase;

/**
 * 004's DwsDatabase against the local PostgreSQL (system properties dws.pg.host and dws.pg.port,
 * default 127.0.0.1:54329), with user and password given as ${VARIABLES}.
 */
class DwsDatabaseTest {
    private static final String HOST = System.getProperty("dws.pg.host", "127.0.0.1");
    private static final String PORT = System.getProperty("dws.pg.port", "54329");

    /**
     * JUnit Jupiter makes a new test instance for each test method by default, so the two columns
     * added in createTable do not pile up across tests.
     */
    private final RowMetaInterface fields = new RowMeta();

    @BeforeEach
    void createTable() throws SQLException {
        fields.addValueMeta(new ValueMetaBase("id", ValueMetaInterface.TYPE_INTEGER));
        fields.addValueMeta(new ValueMetaBase("name", ValueMetaInterface.TYPE_STRING));
        execute("CREATE SCHEMA IF NOT EXISTS kettle_test");
        // Dropping and recreating the table removes rows left by an earlier test or run, so every
        // test starts from seed row 1 alone.
        execute("DROP TABLE IF EXISTS kettle_test.db_rows");
        execute("CREATE TABLE kettle_test.db_rows (id int PRIMARY KEY, name text)");
        execute("INSERT INTO kettle_test.db_rows VALUES (1, 'a')");
    }

    @Test
    void truncateTableEmptiesTheTableAfterTheBufferedRows() throws Exception {
        DwsDatabase database = database("auto");
        try {
            database.insertRow("kettle_test", "db_rows", fields, new Object[] {2L, "b"});
            assertEquals(1, rows().size(), "one row stays buffered");
            database.insertRow("kettle_test", "db_rows", fields, new Object[] {3L, "c"});
            // Commit size 2 makes the second buffered row complete a batch, so rows 2 and 3 now
            // sit beside seed row 1.
            assertEquals(3, rows().size(), "two rows make a batch");
            database.insertRow("kettle_test", "db_rows", fields, new Object[] {4L, "d"});
            // Row 4 is still buffered here; if it were written after the truncate, rows() would
            // return ["4=d"] instead of an empty list.
            database.truncateTable("kettle_test", "db_rows");
        } finally {
            database.disconnect();
        }
        assertEquals(new ArrayList<String>(), rows());
    }

    @Test
    void numericWriteModePicksTheModeByPosition() throws Exception {
        // "2" is the third mode, UPDATE: row 1 is updated, row 2 is not inserted.
        DwsDatabase database = database("2");
        try {
            database.insertRow("kettle_test", "db_rows", fields, new Object[] {1L, "b"});
            database.insertRow("kettle_test", "db_rows", fields, new Object[] {2L, "c"});
        } finally {
            database.disconnect();
        }
        List<String> expected = new ArrayList<>();
        expected.add("1=b");
        assertEquals(expected, rows());
    }

    /**
     * A batch whose connection the database ended fails the row that sent it, rather than being dropped.
     */
    @Test
    void batchOnAnEndedConnectionFails() throws Exception {
        try (Connection connection = connect(); Statement statement = connection.createStatement()) {
            // the client's connection is the one opened while it wrote the first batch
            statement.execute("CREATE TEMP TABLE before_client AS SELECT pid FROM pg_stat_activity");
            DwsDatabase database = database("auto");
            try {
                database.insertRow("kettle_test", "db_rows", fields, new Object[] {2L, "b"});
                database.insertRow("kettle_test", "db_rows", fields, new Object[] {3L, "c"});
                statement.execute("SELECT pg_terminate_backend(pid) FROM pg_stat_activity WHERE usename = 'dws'"
                        + " AND pid NOT IN (SELECT pid FROM before_client)");
                // With commit size 2, row 4 only fills the buffer, so no error is expected yet;
                // row 5 completes the batch that must go out over the ended connection.
                database.insertRow("kettle_test", "db_rows", fields, new Object[] {4L, "d"});
                assertThrows(KettleDatabaseException.class,
                        () -> database.insertRow("kettle_test", "db_rows", fields, new Object[] {5L, "e"}));
            } finally {
                database.disconnect();
            }
        }
    }

    /**
     * Builds a connected DwsDatabase with commit size 2; writeMode is passed on unchanged, for
     * example "auto" or a position such as "2".
     */
    private static DwsDatabase database(String writeMode) throws Exception {
        DwsTableOutputMeta meta = new DwsTableOutputMeta();
        // The arguments are connection name, database type, access type, host, database name,
        // port, user and password; user and password are given as variables rather than literal
        // values.
        meta.setDatabaseMeta(new DatabaseMeta("dws", "POSTGRESQL", "Native", HOST, "dws", PORT, "${DWS_USER}",
                "${DWS_PASSWORD}"));
        meta.setCommitSize("2");
        meta.setWriteMode(writeMode);
        DwsDatabase database = new DwsDatabase(() -> "test", meta);
        // The variables are set before connect(null, null) so that they already exist when the
        // connection is opened.
        database.setVariable("DWS_USER", "dws");
        database.setVariable("DWS_PASSWORD", "dws");
        database.connect(null, null);
        return database;
    }

    /**
     * Each call uses its own new connection, so it sees only rows DwsDatabase has committed, not
     * rows still in its buffer.
     */
    private static List<String> rows() throws SQLException {
        List<String> rows = new ArrayList<>();
        try (Connection connection = connect(); Statement statement = connection.createStatement();
                ResultSet resultSet = statement.executeQuery("SELECT id, name FROM kettle_test.db_rows ORDER BY id")) {
            while (resultSet.next()) {
                // For example, the seed row (1, 'a') becomes "1=a".
                rows.add(resultSet.getInt(1) + "=" + resultSet.getString(2));
            }
        }
        return rows;
    }

    private static void execute(String sql) throws SQLException {
        try (Connection connection = connect(); Statement statement = connection.createStatement()) {
            statement.execute(sql);
        }
    }

    private static Connection connect() throws SQLException {
        // The fixed credentials dws/dws match the values database() assigns to DWS_USER and
        // DWS_PASSWORD.
        return DriverManager.getConnection("jdbc:postgresql://" + HOST + ":" + PORT + "/dws", "dws", "dws");
    }
}
