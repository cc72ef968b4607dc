/*
 * A one-step TransMeta holds the connection and the step. The step instance comes from
 * DwsTableOutputMeta.getStep and reads the row set that orders() builds. Once the loop ends, the
 * step's own counters decide success, and a separate JDBC query reports the table's row count. The
 * execute, count and connect helpers each open a short-lived connection from the same DatabaseMeta
 * the step is given.
 */
package com.huawei.dws.kettle.plugins.example;

import com.huawei.dws.kettle.plugins.tableoutput.DwsTableOutputMeta;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.pentaho.di.core.BlockingRowSet;
import org.pentaho.di.core.RowSet;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.row.RowMeta;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.row.ValueMetaInterface;
import org.pentaho.di.core.row.value.ValueMetaBase;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepDataInterface;
import org.pentaho.di.trans.step.StepInterface;
import org.pentaho.di.trans.step.StepMeta;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the DWS table output step once, doing the host's part: a PostgreSQL connection, the step's
 * settings, an input row set with ten order rows, then init, processRow until done, and dispose.
 * The rows land in public.kettle_example (made if missing; rows with the same id are updated, so
 * the example can run again). The database is dws/dws on 127.0.0.1:54329 unless the system
 * properties dws.pg.host and dws.pg.port say otherwise.
 */
public class DwsTableOutputExample {
    private static final Logger LOGGER = LoggerFactory.getLogger(DwsTableOutputExample.class);

    private static final String SCHEMA = "public";
    private static final String TABLE = "kettle_example";
    private static final int ROWS = 10;

    public static void main(String[] args) throws KettleException, SQLException {
        String host = System.getProperty("dws.pg.host", "127.0.0.1");
        String port = System.getProperty("dws.pg.port", "54329");
        DatabaseMeta databaseMeta = new DatabaseMeta("dws", "POSTGRESQL", "Native", host, "dws", port, "dws", "dws");
        // IF NOT EXISTS lets the example run again against a table an earlier run created.
        execute(databaseMeta, "CREATE TABLE IF NOT EXISTS " + SCHEMA + "." + TABLE
                + " (id int PRIMARY KEY, customer varchar(64), created timestamp, amount numeric(12, 2))");

        // The step's settings, as the step dialog would store them: stream field -> table column.
        DwsTableOutputMeta meta = new DwsTableOutputMeta();
        meta.setDatabaseMeta(databaseMeta);
        meta.setSchemaName(SCHEMA);
        meta.setTableName(TABLE);
        // Commit size is kept as text, the form the step's settings use.
        meta.setCommitSize("4");
        meta.setWriteMode("auto");
        // The two arrays pair by index: order_id goes to id and ordered_at to created, while
        // customer and amount keep their names.
        meta.setFieldStream(new String[] {"order_id", "customer", "ordered_at", "amount"});
        meta.setFieldDatabase(new String[] {"id", "customer", "created", "amount"});

        TransMeta transMeta = new TransMeta();
        transMeta.addDatabase(databaseMeta);
        StepMeta stepMeta = new StepMeta("DWS table output", meta);
        transMeta.addStep(stepMeta);
        Trans trans = new Trans(transMeta);
        StepDataInterface data = meta.getStepData();
        // Copy number 0, the only copy of the step.
        StepInterface step = meta.getStep(stepMeta, data, 0, transMeta, trans);
        step.addRowSetToInputRowSets(orders());

        // A false init means the step could not start, so no row is processed.
        if (!step.init(meta, data)) {
            throw new IllegalStateException("the step did not initialise, see the log above");
        }
        try {
            while (step.processRow(meta, data)) {
                // one row per call
            }
        } finally {
            // dispose sits in finally, so it runs even when processRow throws.
            step.dispose(meta, data);
        }
        // The loop can end normally while rows failed, so the error and reject counters are
        // checked on their own.
        if (step.getErrors() > 0 || step.getLinesRejected() > 0) {
            throw new IllegalStateException("errors: " + step.getErrors() + ", rejected rows: "
                    + step.getLinesRejected());
        }
        // getLinesOutput counts this run's rows, whereas count() covers the whole table, which can
        // also hold rows written by anything else.
        LOGGER.info("{} rows written; {}.{} now holds {} rows", step.getLinesOutput(), SCHEMA, TABLE,
                count(databaseMeta));
    }

    /**
     * What the previous step would send: order_id, customer, ordered_at and amount.
     */
    private static RowSet orders() {
        RowMetaInterface rowMeta = new RowMeta();
        rowMeta.addValueMeta(new ValueMetaBase("order_id", ValueMetaInterface.TYPE_INTEGER));
        rowMeta.addValueMeta(new ValueMetaBase("customer", ValueMetaInterface.TYPE_STRING));
        rowMeta.addValueMeta(new ValueMetaBase("ordered_at", ValueMetaInterface.TYPE_DATE));
        rowMeta.addValueMeta(new ValueMetaBase("amount", ValueMetaInterface.TYPE_BIGNUMBER));
        RowSet rowSet = new BlockingRowSet();
        // One timestamp for all rows, so row i is exactly i hours before it.
        long now = System.currentTimeMillis();
        for (int i = 1; i <= ROWS; i++) {
            // Values match the row meta types: Long for TYPE_INTEGER and BigDecimal for
            // TYPE_BIGNUMBER. Row 3, for example, is 3L, customer-3, three hours ago, and 3 ×
            // 10.25 = 30.75.
            rowSet.putRow(rowMeta, new Object[] {(long) i, "customer-" + i,
                new Date(now - TimeUnit.HOURS.toMillis(i)), new BigDecimal(i).multiply(new BigDecimal("10.25"))});
        }
        // Marks the set as finished, so the step sees no further rows after the tenth.
        rowSet.setDone();
        return rowSet;
    }

    private static void execute(DatabaseMeta databaseMeta, String sql) throws KettleException, SQLException {
        try (Connection connection = connect(databaseMeta); Statement statement = connection.createStatement()) {
            statement.execute(sql);
        }
    }

    private static long count(DatabaseMeta databaseMeta) throws KettleException, SQLException {
        try (Connection connection = connect(databaseMeta); Statement statement = connection.createStatement();
                ResultSet resultSet = statement.executeQuery("SELECT count(*) FROM " + SCHEMA + "." + TABLE)) {
            // count(*) always yields exactly one row, so the result of next() is not checked.
            resultSet.next();
            return resultSet.getLong(1);
        }
    }

    private static Connection connect(DatabaseMeta databaseMeta) throws KettleException, SQLException {
        return DriverManager.getConnection(databaseMeta.getURL(), databaseMeta.getUsername(),
                databaseMeta.getPassword());
    }
}
