/*
 * Adapts a Kettle Database so that rows are written through a DWS client instead of plain JDBC
 * inserts. The constructor copies the commit size and write mode from the step meta. connect
 * builds the client from the connection's URL, user and password. insertRow, truncateTable and
 * disconnect all use that client, so connect must run before them. Failed writes are logged per
 * record in the client's error callback and then rethrown.
 */
package com.huawei.dws.plugins.kettle.database;

import com.huawei.dws.kettle.plugins.tableoutput.DwsTableOutputMeta;
import com.taldenex.dws.client.DwsClient;
import com.taldenex.dws.client.DwsConfig;
import com.taldenex.dws.client.exception.DwsClientException;
import com.taldenex.dws.client.exception.DwsClientRecordException;
import com.taldenex.dws.client.exception.ExceptionCode;
import com.taldenex.dws.client.model.Record;
import com.taldenex.dws.client.model.WriteMode;
import com.taldenex.dws.client.op.Operate;
import com.taldenex.dws.client.util.RecordUtil;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.pentaho.di.core.database.Database;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.exception.KettleDatabaseException;
import org.pentaho.di.core.logging.KettleLogStore;
import org.pentaho.di.core.logging.LogChannelInterface;
import org.pentaho.di.core.logging.LoggingObjectInterface;
import org.pentaho.di.core.row.RowMetaInterface;

public class DwsDatabase extends Database {

    private final LogChannelInterface log;
    /**
     * Null until connect runs; disconnect checks for null, so closing before connecting only logs.
     */
    private DwsClient dwsClient;

    /**
     * Passed to the client as its auto-flush batch size.
     */
    private final int commitSize;
    /**
     * Raw text from the step meta; getWriteMode turns it into a WriteMode.
     */
    private final String writeMode;

    public DwsDatabase(LoggingObjectInterface parentObject, DwsTableOutputMeta dwsTableOutputMeta) {
        super(parentObject, dwsTableOutputMeta.getDatabaseMeta());
        // A commit size that is not an integer makes construction throw NumberFormatException.
        this.commitSize = Integer.parseInt(dwsTableOutputMeta.getCommitSize());
        this.writeMode = dwsTableOutputMeta.getWriteMode();
        this.log = KettleLogStore.getLogChannelInterfaceFactory().create(this);
    }


    /**
     * The group argument is ignored and partitionID only chooses the URL. Each call builds a new
     * client and stores it in dwsClient.
     */
    @Override
    public synchronized void connect(String group, String partitionID) throws KettleDatabaseException {
        DatabaseMeta databaseMeta = getDatabaseMeta();
        if (databaseMeta == null) {
            throw new KettleDatabaseException("No valid database connection defined!");
        }
        dwsClient = this.getClient(databaseMeta, partitionID);
    }

    @Override
    public void close() {
        log.logBasic("close");
        disconnect();
    }

    @Override
    public void disconnect() {
        log.logBasic("disconnect :" + (dwsClient != null));
        if (dwsClient != null) {
            try {
                dwsClient.close();
            } catch (IOException e) {
                log.logError("dwsClient close exception", e);
            }
        }
    }

    @Override
    public void insertRow(String schemaName, String tableName, RowMetaInterface fields,
                          Object[] insertRowData) throws KettleDatabaseException {
        try {
            // Adds the schema only when one is given: schema s and table t give s.t, while a null
            // or empty schema gives just t.
            Operate operate = dwsClient.write(schemaName == null || schemaName.isEmpty() ? tableName : schemaName + "." + tableName);
            // Columns pair by position, so value i goes to the name of field i, and the row needs
            // at least fields.size() values.
            for (int i = 0; i < fields.size(); i++) {
                String field = fields.getValueMeta(i).getName();
                // Any java.util.Date becomes a Timestamp with the same millisecond time; other
                // values pass through unchanged.
                if (insertRowData[i] instanceof Date) {
                    Date value = (Date) insertRowData[i];
                    operate.setObject(field, new Timestamp(value.getTime()));
                } else {
                    operate.setObject(field, insertRowData[i]);
                }
            }
            operate.commit();
        } catch (DwsClientException err) {
            // Client errors are wrapped so callers only ever see KettleDatabaseException.
            throw new KettleDatabaseException(err);
        }
    }

    @Override
    public void truncateTable(String schemaName, String tableName) throws KettleDatabaseException {
        // The dialect's truncate text runs on a JDBC connection supplied by the client;
        // try-with-resources closes the Statement.
        String truncateStatement = getDatabaseMeta().getTruncateTableStatement(schemaName, tableName);
        try {
            dwsClient.sql(connection -> {
                try (Statement statement = connection.createStatement()) {
                    return statement.execute(truncateStatement);
                }
            });
        } catch (DwsClientException err) {
            throw new KettleDatabaseException(err);
        }
    }

    private DwsClient getClient(DatabaseMeta databaseMeta, String partitionID) throws KettleDatabaseException {
        // Variables in the URL, user name and password are resolved before the client receives
        // them.
        String url = environmentSubstitute(databaseMeta.getURL(partitionID));
        log.logBasic("getClient url:" + url + ",writeMode:" + this.writeMode + ",commitSize:" + this.commitSize);
        DwsConfig.Builder configBuilder = DwsConfig
                .builder()
                .withUrl(url)
                .withUsername(environmentSubstitute(databaseMeta.getUsername()))
                .withPassword(environmentSubstitute(databaseMeta.getPassword()))
                .withAutoFlushBatchSize(this.commitSize)
                .withWriteMode(getWriteMode())
                .onError((exception, client) -> {
                    // 记录主键错误
                    if (exception instanceof DwsClientRecordException) {
                        // Only record exceptions carry per-record detail; the records and
                        // exceptions lists are read by the same index.
                        DwsClientRecordException recordException = (DwsClientRecordException) exception;
                        List<Record> records = recordException.getRecords();
                        List<DwsClientException> exceptions = recordException.getExceptions();
                        for (int i = 0; i < records.size(); i++) {
                            // records 和 exceptions一一对应
                            log.logError("pk = " + RecordUtil.getRecordPrimaryKeyValue(records.get(i)) + ". error = ", exceptions.get(i));
                        }
                    }
                    // Connection and lock errors are logged with their cause; they are rethrown like
                    // any other, since returning would drop the failed batch.
                    if (exception.getCode() == ExceptionCode.CONNECTION_ERROR || exception.getCode() == ExceptionCode.LOCK_ERROR) {
                        log.logError("code = " + exception.getCode(), exception.getOriginal());
                    }
                    // 抛出异常，终止运行
                    throw exception;
                });
        // The success callback is attached only if debug is on when the client is built, so
        // turning debug on later adds nothing; it logs at basic level.
        if (log.isDebug()) {
            configBuilder.onFlushSuccess(records -> {
                for (Record record : records) {
                    log.logBasic("flush success. value = " + RecordUtil.toMap(record) + ", pk = " + RecordUtil.getRecordPrimaryKeyValue(record));
                }
            });
        }
        return new DwsClient(configBuilder.build());
    }


    /**
     * Null or empty text gives AUTO. Text that matches an enum name in any case is upper-cased and
     * matched. Any other text is read as an ordinal: 0 gives the first constant, and -1 or a
     * number past the end gives AUTO.
     */
    private WriteMode getWriteMode() {
        WriteMode defaultMode = WriteMode.AUTO;
        if (this.writeMode == null || this.writeMode.isEmpty()) {
            return defaultMode;
        }
        try {
            return WriteMode.valueOf(this.writeMode.toUpperCase(Locale.ENGLISH));
        } catch (IllegalArgumentException err) {
            log.logError("WriteMode not found by valueOf:" + this.writeMode);
        }
        // Reached for any text that is not a constant name, so a valid number such as 1 still logs
        // the name failure above.
        try {
            int ordinal = Integer.parseInt(this.writeMode);
            if (ordinal < 0 || ordinal >= WriteMode.values().length) {
                return defaultMode;
            }
            return WriteMode.values()[ordinal];
        } catch (NumberFormatException err) {
            log.logError("WriteMode not found by values:" + this.writeMode);
            return defaultMode;
        }
    }
}
