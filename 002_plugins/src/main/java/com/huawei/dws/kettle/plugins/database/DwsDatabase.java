/*
 * Adapts a DWS client to a Kettle Database so the output step can write rows through it. The step
 * builds it from DwsTableOutputMeta, which fixes the commit size and write mode, then calls
 * connect, which builds the client from the connection's URL and credentials after variable
 * substitution. insertRow needs connect to have run first, and disconnect closes the client. Each
 * insertRow reads the table schema to convert date, money and inet values before handing the
 * record over. The client's error callback logs the failures and rethrows them.
 */
package com.huawei.dws.kettle.plugins.database;

import com.huawei.dws.kettle.plugins.Constants;
import com.huawei.dws.kettle.plugins.tableoutput.DwsTableOutputMeta;
import com.taldenex.dws.client.DwsClient;
import com.taldenex.dws.client.DwsConfig;
import com.taldenex.dws.client.exception.DwsClientException;
import com.taldenex.dws.client.exception.DwsClientRecordException;
import com.taldenex.dws.client.model.Column;
import com.taldenex.dws.client.model.Record;
import com.taldenex.dws.client.model.TableName;
import com.taldenex.dws.client.model.TableSchema;
import com.taldenex.dws.client.model.WriteMode;
import com.taldenex.dws.client.op.Operate;
import com.taldenex.dws.client.util.RecordUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import lombok.EqualsAndHashCode;

import org.apache.commons.lang.StringUtils;
import org.pentaho.di.core.database.Database;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.exception.KettleDatabaseException;
import org.pentaho.di.core.logging.KettleLogStore;
import org.pentaho.di.core.logging.LogChannelInterface;
import org.pentaho.di.core.logging.LoggingObjectInterface;
import org.pentaho.di.core.row.RowMetaInterface;

@EqualsAndHashCode(callSuper = true)
public class DwsDatabase extends Database {

    /**
     * Caps how many failed records from one flush error get their own log line.
     */
    private static final int MAX_DISPLAY_ERROR_SIZE = 3;
    
    private final LogChannelInterface log;
    private DwsClient dwsClient;

    /**
     * Kept as raw text from the step settings and parsed only when the client is built, so a bad
     * value falls back to the default there.
     */
    private final String commitSize;
    private final String writeMode;

    public DwsDatabase(LoggingObjectInterface parentObject, DwsTableOutputMeta meta) {
        super(parentObject, meta.getDatabaseMeta());
        commitSize = meta.getCommitSize();
        writeMode = meta.getWriteMode();
        // A channel of this object's own, used by disconnect, the client callbacks and the config
        // getters.
        log = KettleLogStore.getLogChannelInterfaceFactory().create(this);
    }

    /**
     * Synchronized so that two callers can't build clients at the same time on one instance; a
     * later call replaces the held client without closing the earlier one.
     */
    public synchronized void connect(String group, String partitionId) throws KettleDatabaseException {
        DatabaseMeta databaseMeta = getDatabaseMeta();
        if (databaseMeta == null) {
            throw new KettleDatabaseException("No valid database connection defined!");
        }
        // The URL comes from the partition, so each partitioned step copy can reach a different
        // node.
        dwsClient = getClient(databaseMeta, partitionId);
    }

    @Override
    public void close() {
        disconnect();
    }

    @Override
    public synchronized void disconnect() {
        // Logs whether a client exists, which tells whether connect ever ran.
        log.logBasic("disconnect :" + (dwsClient != null));
        if (dwsClient != null) {
            try {
                // A close failure is logged and not thrown, so the step's dispose still finishes.
                dwsClient.close();
            } catch (IOException e) {
                log.logError("dwsClient close exception", e);
            }
        }
    }

    public void insertRow(String schemaName, String tableName, RowMetaInterface fields, Object[] insertRowData)
            throws KettleDatabaseException {
        try {
            // With an empty schema the bare table name is used, so "orders" stays "orders"; with
            // schema "s1" it becomes "s1.orders".
            String schemaAndTable = StringUtils.isEmpty(schemaName) ? tableName : schemaName + "." + tableName;
            // Fetched for every row; the declared column types decide how Java values are
            // converted below.
            TableSchema tableSchema = dwsClient.getTableSchema(TableName.valueOf(schemaAndTable));
            Operate operate = dwsClient.write(schemaAndTable);
            // Create an operation to send the record.
            for (int i = 0; i < fields.size(); i++) {
                String field = fields.getValueMeta(i).getName();
                // Nulls go through as-is, before any type check, so a null is never converted.
                if (insertRowData[i] == null) {
                    operate.setObject(field, null);
                } else if (insertRowData[i] instanceof Date) {
                    // A column typed "time" gets java.sql.Time; every other column, including one
                    // missing from the schema, gets Timestamp.
                    Date date = (Date) insertRowData[i];
                    if (isTypeMatched(tableSchema, "time", field)) {
                        operate.setObject(field, new Time(date.getTime()));
                    } else {
                        operate.setObject(field, new Timestamp(date.getTime()));
                    }
                } else if (isTypeMatched(tableSchema, "money", field)) {
                    // Any non-null, non-Date value bound for a money column is sent as its string
                    // form, so a Double 12.5 goes as "12.5".
                    operate.setObject(field, String.valueOf(insertRowData[i]));
                } else if (isTypeMatched(tableSchema, "inet", field) && insertRowData[i] instanceof InetAddress) {
                    InetAddress addr = (InetAddress) insertRowData[i];
                    operate.setObject(field, addr.getHostAddress());
                } else {
                    operate.setObject(field, insertRowData[i]);
                }
            }
            // Commits the assembled record; any DwsClientException from this method is wrapped as
            // a KettleDatabaseException for the step to handle.
            operate.commit();
        } catch (DwsClientException exception) {
            throw new KettleDatabaseException(exception);
        }
    }

    private boolean isTypeMatched(TableSchema tableSchema, String typeName, String field) {
        Column column = tableSchema.getColumn(field);
        // Compared without case, so "TIME" and "time" both match; a column the schema lacks never
        // matches.
        return column != null && typeName.equalsIgnoreCase(column.getTypeName());
    }

    private DwsClient getClient(DatabaseMeta databaseMeta, String partitionId) throws KettleDatabaseException {
        // Variables in the URL, user name and password are resolved from the variables shared into
        // this object before connect.
        String url = environmentSubstitute(databaseMeta.getURL(partitionId));
        log.logBasic("getClient url:" + url + ", writeMode:" + writeMode + ", commitSize:" + commitSize);
        // Generate the DwsConfig class.
        DwsConfig.Builder builder = DwsConfig.builder()
            .withUrl(url)
            .withUsername(environmentSubstitute(databaseMeta.getUsername()))
            .withPassword(environmentSubstitute(databaseMeta.getPassword()))
            .withAutoFlushBatchSize(getCommitSize())
            .withWriteMode(getWriteMode())
            // Set exception processing.
            .onError(
                // The generated errors pass through this function.
                // If this function throws an exception, the error is passed back to the client.
                (clientException, client) -> {
                    if (clientException instanceof DwsClientRecordException) {
                        DwsClientRecordException recordException = (DwsClientRecordException) clientException;
                        List<Record> records = recordException.getRecords();
                        List<DwsClientException> exceptions = recordException.getExceptions();
                        // With 10 failed records, only the first 3 are logged, each paired with
                        // the exception at the same index.
                        for (int i = 0; i < Math.min(records.size(), MAX_DISPLAY_ERROR_SIZE); i++) {
                            log.logError("flush error, pk = " + RecordUtil.getRecordPrimaryKeyValue(records.get(i))
                                    + ". error = ", exceptions.get(i));
                        }
                    }
                    // Logged for every error, record-level or not, together with the underlying
                    // cause.
                    log.logError("code = " + clientException.getCode(), clientException.getOriginal());
                    // Every error, connection and lock errors too, is rethrown: returning would
                    // drop the failed records.
                    throw clientException;
                });
        // The success callback is registered only if debug logging is on when the client is built;
        // turning debug on later adds nothing.
        if (log.isDebug()) {
            builder.onFlushSuccess(records -> {
                for (Record record : records) {
                    log.logBasic("flush success. value = " + RecordUtil.toMap(record) +
                            ", pk = " + RecordUtil.getRecordPrimaryKeyValue(record));
                }
            });
        }
        // Create the DWS client.
        return new DwsClient(builder.build());
    }

    private WriteMode getWriteMode() {
        // AUTO is the result for null, empty and unknown settings.
        WriteMode mode = WriteMode.AUTO;
        if (writeMode == null || writeMode.isEmpty()) {
            return mode;
        }
        try {
            // An English locale keeps upper-casing free of locale-specific letters, so "auto"
            // always becomes AUTO.
            return WriteMode.valueOf(writeMode.toUpperCase(Locale.ENGLISH));
        } catch (IllegalArgumentException exception) {
            log.logError("WriteMode not found by valueOf:" + writeMode);
        }
        return mode;
    }

    private int getCommitSize() {
        try {
            // "1000" gives 1000; null, empty or other non-numeric text gives 5000 from Constants.
            return Integer.parseInt(commitSize);
        } catch (NumberFormatException numberFormatException) {
            return Constants.AUTO_FLUSH_BATCH_SIZE;
        }
    }
}
