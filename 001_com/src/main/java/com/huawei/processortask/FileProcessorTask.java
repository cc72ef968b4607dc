package com.huawei.processortask;

import com.huawei.dws.DataTupleBuffer;
import com.huawei.dws.DwsClient;
import com.huawei.dws.DwsConfiguration;
import com.huawei.dws.ModuleInfo;
import com.huawei.gds.kafka.common.exception.DwsOperatorException;
import com.huawei.gds.kafka.common.utils.CommonUtil;
import com.huawei.gds.kafka.common.utils.Pair;
import com.huawei.gds.kafka.source.CDCRecord;
import com.huawei.tableconfig.TableColumnMapping;

import java.io.BufferedReader;
import java.io.CharArrayReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the tasks that write one batch of CSV data of one table into its temp tables and replay
 * them into the table. The subclasses fill the fields in their constructors from the DwsClient.
 *
 * A data row is kept as a list of values in the order of the temp table columns; in least-log mode
 * on a table with a primary key the primary key values follow the columns, filling the "m_" columns
 * that the temp table has there.
 */
public abstract class FileProcessorTask implements Runnable {
    private static final Logger LOGGER = LoggerFactory.getLogger(FileProcessorTask.class);

    /**
     * COPY in CSV format: comma separated, double quotes doubled inside quoted values, and an
     * unquoted empty value is NULL.
     */
    private static final String COPY_OPTIONS =
            " FROM STDIN WITH (FORMAT 'csv', DELIMITER ',', QUOTE '\"', ESCAPE '\"', NULL '')";

    /**
     * separator of the values in a map key
     */
    private static final char KEY_SEPARATOR = '\u0002';

    protected DwsClient client;

    protected DwsConfiguration conf;

    /**
     * temp table columns, each Array<colname, index, kind>
     */
    protected List<String[]> tmpTableColumns;

    /**
     * primary key (or unique index) columns: name and 1-based position in the temp table columns
     */
    protected List<Pair<String, Integer>> prmKeys;

    /**
     * distribution key columns: name and 1-based position in the temp table columns
     */
    protected List<Pair<String, Integer>> distKeys;

    protected boolean isPrimaryKeyTable;

    /**
     * positions in the temp table columns of the six extension fields: source, op type, op time,
     * current time, op position, position
     */
    protected List<Integer> extendFieldPos;

    /**
     * the buffer an insert or delete task reads
     */
    protected DataTupleBuffer dataBuffer;

    /**
     * CSV column separator of the buffer
     */
    protected char separator = CommonUtil.DATA_SEPRATOR;

    /**
     * rows already in temp table column order, shared by the tasks of one batch that split it by
     * distribution key
     */
    protected List<List<String>> originInfos;

    /**
     * CSV of one buffer, header first
     */
    protected CSVParser records;

    /**
     * CSV of several buffers, each header first
     */
    protected List<CSVParser> recordsList;

    protected Map<String, List<String>> insertInfos;

    protected Map<String, List<String>> deleteInfos;

    protected Map<String, List<String>> deleteFlagInfos;

    protected String insTableName;

    protected String delTableName;

    protected String delFlagTableName;

    protected long readInsertNum;

    protected long writeInsertNum;

    protected long readUpdateNum;

    protected long writeUpdateNum;

    protected long readDeleteNum;

    protected long writeDeleteNum;

    protected volatile boolean running;

    protected volatile Throwable exception;

    /**
     * Reads the buffer of an insert or delete task and builds the rows to copy into the temp table
     * with the insert-directly mode: every row is inserted as it is, nothing is folded.
     *
     * @param num hash number of the thread, for the log
     * @return rows in COPY CSV format
     * @throws DwsOperatorException if a row does not fit the temp table
     * @throws IOException if the buffer can not be read
     */
    public StringBuilder processInfoInMemoryWithInsertDirectly(int num) throws DwsOperatorException, IOException {
        LOGGER.debug("{} thread{}-hash{} begin to process data in memory for insert directly.",
                ModuleInfo.MODULE_PROCESS_DATA.getValue(), Thread.currentThread().getId(), num);
        StringBuilder sb = new StringBuilder();
        if (dataBuffer != null) {
            getDataFromCsv(readCsvBuffer(dataBuffer), sb);
        }
        return sb;
    }

    /**
     * Whether the table has a primary key (or a unique index standing for it).
     *
     * @return true when there are key columns
     */
    protected boolean isPrimaryKeyTable() {
        return prmKeys != null && prmKeys.size() > 0;
    }

    /**
     * Parses a buffer the way DwsClient reads its header: the task's separator, double quotes,
     * backslash escapes.
     *
     * @param dataTupleBuffer buffer holding the header line and the data lines
     * @return parser over the buffer
     * @throws IOException if the parser can not be created
     */
    protected CSVParser readCsvBuffer(DataTupleBuffer dataTupleBuffer) throws IOException {
        BufferedReader bReader = new BufferedReader(new CharArrayReader(dataTupleBuffer.getBuffer()
                .toString().toCharArray()));
        return CSVFormat.newFormat(separator)
                .withQuote('\"').withEscape('\\').withRecordSeparator("\n")
                .parse(bReader);
    }

    /**
     * Reads the CSV and folds its rows into the given map by key (the primary key, or the whole row
     * without the extension fields), so a later row of a key replaces an earlier one. The map is
     * the insert or the delete map of the task, and the matching counters are updated.
     *
     * @param csvRecords    CSV to read, closed at the end
     * @param infos         insertInfos or deleteInfos
     * @param withCsvHeader whether the first record is the header
     * @return the rows of the map in COPY CSV format
     * @throws DwsOperatorException if a row does not fit the temp table
     * @throws IOException if the CSV can not be read
     */
    protected StringBuilder getDataFromCsv(CSVParser csvRecords, Map<String, List<String>> infos,
                                           boolean withCsvHeader) throws DwsOperatorException, IOException {
        boolean isDelete = infos == deleteInfos;
        boolean isCsvHeader = withCsvHeader;
        List<String> csvHeader = new ArrayList<>();
        List<String> dataOrder = new ArrayList<>();

        try {
            for (CSVRecord record : csvRecords) {
                if (isCsvHeader) {
                    resolveDataOrder(dataOrder, csvHeader, record);
                    isCsvHeader = false;
                    continue;
                }

                List<String> cols = parseRecord(csvHeader, record, dataOrder);
                String key = buildKey(cols);
                if (isLeastLogWithKey()) {
                    // the key values go to the "m_" columns after the table columns
                    for (Pair<String, Integer> p : prmKeys) {
                        cols.add(cols.get(p.getSecond() - 1));
                    }
                }
                infos.put(key, cols);
                if (isDelete) {
                    ++readDeleteNum;
                } else {
                    ++readInsertNum;
                }
            }
        } finally {
            csvRecords.close();
        }

        StringBuilder sb = new StringBuilder();
        for (List<String> cols : infos.values()) {
            appendLine(sb, cols);
        }
        if (isDelete) {
            writeDeleteNum += infos.size();
        } else {
            writeInsertNum += infos.size();
        }
        LOGGER.debug("{} read {} rows, {} rows to copy.", ModuleInfo.MODULE_PROCESS_DATA.getValue(),
                isDelete ? readDeleteNum : readInsertNum, infos.size());
        return sb;
    }

    /**
     * Reads the CSV (header first) and appends every row to sb as it is, for the insert-directly
     * mode.
     *
     * @param csvRecords CSV to read, closed at the end
     * @param sb         rows in COPY CSV format
     * @throws DwsOperatorException if a row does not fit the temp table
     * @throws IOException if the CSV can not be read
     */
    protected void getDataFromCsv(CSVParser csvRecords, StringBuilder sb) throws DwsOperatorException, IOException {
        List<List<String>> rows = new ArrayList<>();
        getDataListFromCsv(csvRecords, rows);
        for (List<String> cols : rows) {
            for (int i = 0; i < cols.size(); i++) {
                addInfoWithQuotes(sb, cols.get(i), i);
                if (i != cols.size() - 1) {
                    sb.append(",");
                } else {
                    sb.append("\n");
                }
            }
            ++readInsertNum;
            ++writeInsertNum;
        }
    }

    /**
     * Reads the CSV (header first) and adds its rows, in temp table column order, to dataList.
     *
     * @param csvRecords CSV to read, closed at the end
     * @param dataList   list the rows are added to
     * @throws DwsOperatorException if a row does not fit the temp table
     * @throws IOException if the CSV can not be read
     */
    public void getDataListFromCsv(CSVParser csvRecords, List<List<String>> dataList)
            throws DwsOperatorException, IOException {
        boolean isCsvHeader = true;
        List<String> csvHeader = new ArrayList<>();
        List<String> dataOrder = new ArrayList<>();
        try {
            for (CSVRecord record : csvRecords) {
                if (isCsvHeader) {
                    resolveDataOrder(dataOrder, csvHeader, record);
                    isCsvHeader = false;
                    continue;
                }
                dataList.add(parseRecord(csvHeader, record, dataOrder));
            }
        } finally {
            csvRecords.close();
        }
    }

    /**
     * Reads the header record into csvHeader and works out, for each temp table column, where its
     * value is in a data record: the index of its CSV column as a string, or null when the CSV has
     * no such column (the value is then NULL). With a column mapping the temp table column is
     * looked up by its source column name. The extension fields are the last columns of the CSV,
     * in the order of extendFieldPos.
     *
     * @param dataOrder one entry per temp table column
     * @param csvHeader names of the CSV columns
     * @param record    the header record
     * @throws DwsOperatorException if the header has fewer columns than the extension fields
     */
    protected void resolveDataOrder(List<String> dataOrder, List<String> csvHeader, CSVRecord record)
            throws DwsOperatorException {
        dataOrder.clear();
        csvHeader.clear();
        for (int i = 0; i < record.size(); i++) {
            csvHeader.add(record.get(i));
        }

        int extendFieldCount = extendFieldPos == null ? 0 : extendFieldPos.size();
        int dataColumnCount = csvHeader.size() - extendFieldCount;
        if (dataColumnCount <= 0) {
            LOGGER.error("csv header is {}", csvHeader);
            throw new DwsOperatorException("csv header cols is wrong.");
        }

        List<TableColumnMapping> mappingList = null;
        if (conf.getTableConfiguration() != null) {
            mappingList = conf.getTableConfiguration().getTableColumnMappingList();
        }

        for (int i = 0; i < tmpTableColumns.size(); i++) {
            if (extendFieldPos != null && extendFieldPos.contains(i)) {
                dataOrder.add(String.valueOf(dataColumnCount + extendFieldPos.indexOf(i)));
                continue;
            }

            String columnName = deleteQuotes(tmpTableColumns.get(i)[0]);
            if (mappingList != null && mappingList.size() > 0) {
                for (TableColumnMapping columnMapping : mappingList) {
                    if (columnName.equalsIgnoreCase(deleteQuotes(columnMapping.getTargetColumnName()))) {
                        columnName = deleteQuotes(columnMapping.getSourceColumnName());
                        break;
                    }
                }
            }

            int index = indexOfHeader(csvHeader, dataColumnCount, columnName);
            dataOrder.add(index < 0 ? null : String.valueOf(index));
        }
        LOGGER.debug("{} csv header is {}, data order is {}", ModuleInfo.MODULE_PROCESS_DATA.getValue(),
                csvHeader, dataOrder);
    }

    /**
     * Appends one value for COPY: a non-empty value in double quotes (inner ones doubled); null
     * stays empty, which is NULL. An empty value is an empty string in a character column and NULL
     * in the others, where it could not be read.
     *
     * @param sb    rows in COPY CSV format
     * @param info  the value
     * @param index position of the value's column in the temp table columns
     */
    protected void addInfoWithQuotes(StringBuilder sb, String info, int index) {
        if (info == null) {
            return;
        }
        if (info.isEmpty()) {
            if (isCharacterColumn(index)) {
                sb.append("\"\"");
            }
            return;
        }
        sb.append('\"');
        if (info.indexOf('\"') >= 0) {
            sb.append(info.replace("\"", "\"\""));
        } else {
            sb.append(info);
        }
        sb.append('\"');
    }

    /**
     * Copies the rows into the temp table through the COPY manager of the client, in the session
     * the temp table lives in.
     *
     * @param values    rows in COPY CSV format
     * @param tableName temp table name
     * @param session   session connection
     * @return number of rows copied
     * @throws SQLException if COPY fails
     * @throws IOException if the rows can not be read
     */
    protected long copyData(String values, String tableName, Connection session) throws SQLException, IOException {
        if (values == null || values.isEmpty()) {
            return 0L;
        }
        return client.getClient().copyStringReader(values, "COPY " + tableName + COPY_OPTIONS, session);
    }

    public boolean isRunning() {
        return running;
    }

    public Throwable getException() {
        return exception;
    }

    public long getReadInsertNum() {
        return readInsertNum;
    }

    public long getWriteInsertNum() {
        return writeInsertNum;
    }

    public long getReadUpdateNum() {
        return readUpdateNum;
    }

    public long getWriteUpdateNum() {
        return writeUpdateNum;
    }

    public long getReadDeleteNum() {
        return readDeleteNum;
    }

    public long getWriteDeleteNum() {
        return writeDeleteNum;
    }

    private boolean isLeastLogWithKey() {
        return conf.getIsLeastLog() && isPrimaryKeyTable();
    }

    private List<String> parseRecord(List<String> csvHeader, CSVRecord record, List<String> dataOrder)
            throws DwsOperatorException {
        List<String> list = new ArrayList<>();
        if (dataOrder != null && dataOrder.size() > 0 && (!CDCRecord.isNeedExtendField() || csvHeader.size() > 6)) {
            for (String order : dataOrder) {
                if (order == null) {
                    list.add(null);
                } else {
                    int index = Integer.parseInt(order);
                    if (index < 0 || index >= record.size()) {
                        LOGGER.error("record is {}, header is {}", record, csvHeader);
                        throw new DwsOperatorException("csv data cols is wrong, no column " + index);
                    }
                    list.add(record.get(index));
                }
            }
        } else {
            for (int i = 0; i < record.size(); i++) {
                list.add(record.get(i));
            }
        }

        if (CDCRecord.isNeedExtendField() && list.size() <= 6) {
            LOGGER.error("list is {}", list);
            throw new DwsOperatorException("csv data cols is wrong.");
        }
        return list;
    }

    private String buildKey(List<String> cols) {
        StringBuilder key = new StringBuilder();
        if (isPrimaryKeyTable) {
            for (int i = 0; i < prmKeys.size(); i++) {
                if (i != 0) {
                    key.append(KEY_SEPARATOR);
                }
                key.append(cols.get(prmKeys.get(i).getSecond() - 1));
            }
        } else {
            for (int i = 0; i < cols.size(); i++) {
                if (extendFieldPos == null || !extendFieldPos.contains(i)) {
                    key.append(cols.get(i)).append(KEY_SEPARATOR);
                }
            }
        }
        return key.toString();
    }

    private void appendLine(StringBuilder sb, List<String> cols) {
        int columnCount = tmpTableColumns.size();
        for (int j = 0; j < columnCount; j++) {
            addInfoWithQuotes(sb, j < cols.size() ? cols.get(j) : null, j);
            if (j != columnCount - 1) {
                sb.append(",");
            }
        }
        if (isLeastLogWithKey()) {
            for (int i = 0; i < prmKeys.size(); i++) {
                sb.append(",");
                addInfoWithQuotes(sb, cols.get(columnCount + i), prmKeys.get(i).getSecond() - 1);
            }
        }
        sb.append("\n");
    }

    private boolean isCharacterColumn(int index) {
        if (tmpTableColumns == null || index < 0 || index >= tmpTableColumns.size()) {
            return false;
        }
        String[] column = tmpTableColumns.get(index);
        if (column.length < 3 || column[2] == null) {
            return false;
        }
        String kind = column[2].toLowerCase(Locale.ROOT);
        return kind.contains("char") || kind.contains("text") || kind.contains("clob");
    }

    private static int indexOfHeader(List<String> csvHeader, int dataColumnCount, String columnName) {
        for (int i = 0; i < dataColumnCount; i++) {
            if (columnName.equals(deleteQuotes(csvHeader.get(i)))) {
                return i;
            }
        }
        for (int i = 0; i < dataColumnCount; i++) {
            if (columnName.equalsIgnoreCase(deleteQuotes(csvHeader.get(i)))) {
                return i;
            }
        }
        return -1;
    }

    private static String deleteQuotes(String value) {
        if (value != null && value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) {
            return value.substring(1, value.length() - 1);
        }
        return value == null ? "" : value;
    }
}
