/*
 * Turns a batch of CDC stream events into quoted CSV lines held per source "schema.table" in
 * TableData, and pushes them to DWS through RtTunnel once the buffered bytes or the buffer's age
 * pass configured limits. commit filters each event and passes it to write. The first record of a
 * table builds a CSV header, either from the table mapping file or from the DWS table's columns,
 * and later records append lines to that table's buffer. DDL records flush every buffer, commit
 * the offset, run the DDL, commit offset+1 and then rebuild the table's header and DwsClient.
 * Clients live in the static TableData.TABLE_CLIENT_MAP, so they are created under a class-wide
 * lock.
 */
package com.taldenex.cdm.stream.source;

import com.huawei.RtTunnel;
import com.huawei.dws.ConfigurationsParser;
import com.huawei.dws.DataTupleBuffer;
import com.huawei.dws.DruidDataSourceUtil;
import com.huawei.dws.DwsClient;
import com.huawei.dws.DwsConfiguration;
import com.huawei.gds.kafka.common.constant.DwsStreamConstant;
import com.huawei.gds.kafka.common.exception.DwsOperatorException;
import com.huawei.gds.kafka.common.exception.DwsRunTimeException;
import com.huawei.gds.kafka.common.utils.CommonUtil;
import com.huawei.gds.kafka.common.utils.FileUtil;
import com.huawei.gds.kafka.source.CDCRecord;
import com.huawei.tableconfig.TableColumnMapping;
import com.huawei.tableconfig.TableConfiguration;
import com.taldenex.cdm.stream.Applier;
import com.taldenex.cdm.stream.StreamEvent;
import com.taldenex.cdm.stream.TableData;
import com.taldenex.cdm.stream.TableStatistics;

import io.netty.util.internal.ThrowableUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.sqoop.parse.MySqlLexer;
import org.apache.sqoop.parse.OracleParse;
import org.apache.sqoop.parse.impl.DDLParseVisitor;
import org.apache.sqoop.parse.impl.Model;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DWSApplier implements Applier {

    private static final Logger LOGGER = LoggerFactory.getLogger(DWSApplier.class);
    /**
     * AFTER and BEFORE do two jobs: they pick which image of the record is read, and they are
     * written into each line as its operate-position field.
     */
    private static final String AFTER = "after";
    private static final String BEFORE = "before";

    /**
     * topic and partition are only passed to writeDataAndCommit, to identify where committed
     * offsets belong.
     */
    private String topic;
    private int partition;
    /**
     * One tunnel per applier, used both for every buffer sync and for running DDL statements.
     */
    private final RtTunnel rtTunnel = new RtTunnel();
    private Configuration config;
    /**
     * Template configuration. write and writeDDL clone it for each record and give only the copy
     * to per-table parsing and client creation. The original is read directly for log level,
     * blacklist, sync timing, least-log flag and the header separator.
     */
    private DwsConfiguration propertyConfig;
    /**
     * appMode and offsetEnd are only stored and returned through their accessors; no method here
     * reads them.
     */
    private String appMode;
    private Long offsetEnd;

    public int getPartition() {
        return partition;
    }

    public void setPartition(int partition) {
        this.partition = partition;
    }

    @Override
    public Configuration getConfig() {
        return config;
    }

    public void setConfig(Configuration config) {
        this.config = config;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public DwsConfiguration getPropertyConfig() {
        return propertyConfig;
    }

    public void setPropertyConfig(DwsConfiguration propertyConfig) {
        this.propertyConfig = propertyConfig;
    }

    public String getAppMode() {
        return appMode;
    }

    public void setAppMode(String appMode) {
        this.appMode = appMode;
    }

    public Long getOffsetEnd() {
        return offsetEnd;
    }

    public void setOffsetEnd(Long offsetEnd) {
        this.offsetEnd = offsetEnd;
    }

    /**
     * Convert cdc message to text line.
     */
    private String getText(CDCRecord cdcRecord, List<String> realHeaderList) {
        String fieldSeparator = ",";
        String lineSeparator = "\n";

        // Inserts use the after image and deletes the before image. An update yields two lines,
        // before then after, both tagged "U". Other op types such as DDL return null, and callers
        // treat null as "nothing to buffer".
        switch (cdcRecord.getOpType()) {
            case I:
                return buildLine(cdcRecord, cdcRecord.getOpType().toString(), AFTER, fieldSeparator,
                    lineSeparator, realHeaderList);
            case D:
                return buildLine(cdcRecord, cdcRecord.getOpType().toString(), BEFORE, fieldSeparator,
                    lineSeparator, realHeaderList);
            case U:
                // Because an update gives two lines, writeDataIntoBuffer raises the update and
                // record counts by 2 for it.
                String before = buildLine(cdcRecord, "U", BEFORE, fieldSeparator, lineSeparator, realHeaderList);
                String after = buildLine(cdcRecord, "U", AFTER, fieldSeparator, lineSeparator, realHeaderList);
                return before + after;
            default:
                return null;
        }
    }

    /**
     * Lays the image's values out in header order, matching column names exactly. For header
     * [id,name,age] and image {id=1,name=a}, the result is [1,a,""], or [1,a,flag] when least-log
     * is on and a flag is set.
     */
    private Collection<String> getColumnsFromHeader(Map<String, String> sourceColumnsMap, List<String> realHeaderList) {
        List<String> targetColumns = new ArrayList<>();
        for (int i = 0; i < realHeaderList.size(); i++) {
            String targetColumn = "";
            // A header column missing from the image defaults to the least-log flag only when a
            // flag is configured and least-log is enabled; otherwise it is the empty string.
            if (propertyConfig.getLeastLogFlag() != null && propertyConfig.getIsLeastLog()) {
                targetColumn = propertyConfig.getLeastLogFlag();
            }

            String value = sourceColumnsMap.get(realHeaderList.get(i));
            if (value != null) {
                targetColumn = value;
            }
            targetColumns.add(targetColumn);
        }
        return targetColumns;
    }

    /**
     * Build a text line.
     *
     * @return
     */
    private String buildLine(CDCRecord cdcRecord, String opType, String opPosition,
                             String fieldSeparator, String lineSeparator, List<String> realHeaderList) {
        Collection<String> targetColumns;
        Map<String, String> sourceColumnsMap;
        if (opPosition.equals(BEFORE)) {
            sourceColumnsMap = cdcRecord.getBefore();
        } else {
            sourceColumnsMap = cdcRecord.getAfter();
        }
        // With a header the fields follow header order. Without one they follow the image map's
        // own iteration order, which is the case when the table's buffer has no real header list
        // set.
        if (realHeaderList != null) {
            targetColumns = getColumnsFromHeader(sourceColumnsMap, realHeaderList);
        } else {
            targetColumns = sourceColumnsMap.values();
        }

        // Six extra fields follow the data columns in this fixed order. This fits the header,
        // whose data part excludes the extend fields and whose extend fields come last.
        List<String> fields = new ArrayList<>(targetColumns);
        fields.add(cdcRecord.getSchema() + '.' + cdcRecord.getTable());
        fields.add(opType);
        fields.add(cdcRecord.getOpTimestamp());
        fields.add(cdcRecord.getCurrentTimestamp());
        fields.add(opPosition);
        fields.add(cdcRecord.getPos());

        String[] fieldArray = new String[fields.size()];
        fields.toArray(fieldArray);
        // Every field is quoted with '"' before joining. The line therefore ends with a newline,
        // and the separator here is always a comma.
        fieldArray = FileUtil.addQuoteChar(fieldArray, '\"');
        String text = StringUtils.join(fieldArray, fieldSeparator);
        return text + lineSeparator;
    }

    /**
     * Clone failure surfaces as DwsOperatorException, and a null clone surfaces as
     * IllegalAccessException. Callers get a separate copy per record, so changes made while
     * handling one table do not reach the shared template.
     */
    private DwsConfiguration clonePropertyConfig() throws DwsOperatorException, IllegalAccessException {
        DwsConfiguration propertyConfigCopy;
        try {
            propertyConfigCopy = this.propertyConfig.clone();
        } catch (CloneNotSupportedException e) {
            LOGGER.error("Clone property config failed: ", e);
            throw new DwsOperatorException("Clone property config failed.");
        }
        if (propertyConfigCopy == null) {
            throw new IllegalAccessException("Clone dws conf failed");
        }
        return propertyConfigCopy;
    }

    /**
     * 判断是否是DDL,如果是则执行然后返回true
     *
     * @param record
     * @param tableData
     * @param propertyConfigCopy
     * @param schema
     * @param table
     * @return
     * @throws DwsOperatorException
     * @throws IllegalAccessException
     * @throws SQLException
     */
    private boolean writeDDLFinished(CDCRecord record, TableData tableData, DwsConfiguration propertyConfigCopy,
                                     String schema, String table) throws DwsOperatorException, IllegalAccessException,
        SQLException {
        // Only DDL records with DDL support enabled take this path. writeDDL runs first, so the
        // header rebuilt next reads the table's columns after the DDL has been applied.
        if (record.isSupportDDL() && record.getOpType().equals(CDCRecord.OpType.DDL)) {
            writeDDL(record, tableData);
            //重新获取表结构用于更新TABLE_CLIENT_MAP
            String headerCSV = updateHeaderCSV(record, schema, table, propertyConfigCopy);

            // With a global temp table, the suffix counter for the target table is bumped: absent
            // becomes 1, then 1 becomes 2, and so on. Otherwise the shared Druid data source is
            // closed before the new client is built.
            if (propertyConfigCopy.isUseGlobalTempTable()) {
                // keyed by the target "schema.table", as DwsClient reads it
                String tempKey = propertyConfigCopy.getSchema() + '.' + propertyConfigCopy.getTable();
                if (TableData.TEMP_TABLE_NAME_CACHE_IF_SUPPORT_DDL.get(tempKey) != null) {
                    int suffixNum = TableData.TEMP_TABLE_NAME_CACHE_IF_SUPPORT_DDL.get(tempKey);
                    TableData.TEMP_TABLE_NAME_CACHE_IF_SUPPORT_DDL.put(tempKey, suffixNum + 1);
                } else {
                    TableData.TEMP_TABLE_NAME_CACHE_IF_SUPPORT_DDL.put(tempKey, 1);
                }
            } else {
                // close the shared data source
                DruidDataSourceUtil.closeDataSource();
            }

            // The header is refreshed before the client is built. The new client replaces the map
            // entry for the source key, and any failure becomes an unchecked DwsRunTimeException.
            // Returning true stops write from buffering the DDL record itself.
            try {
                String tableName = schema + '.' + table;
                DwsClient client = new DwsClient(propertyConfigCopy);
                // 刷新tableHeaderMap
                tableData.refreshTableHeader(tableName, headerCSV);
                //  同时须初始化临时表
                List<String> csvHeaders = Arrays.asList(headerCSV.split(","));
                client.initTmpTable(csvHeaders);
                TableData.TABLE_CLIENT_MAP.put(tableName, client);
                return true;
            } catch (SQLException | DwsOperatorException | IOException e) {
                LOGGER.error("DWSApplier.writeDDLFinished.createTableClient is error, e: {}",
                    ThrowableUtil.stackTraceToString(e));
                throw new DwsRunTimeException("createTableClient is error");
            }
        }
        return false;
    }

    /**
     * 将数据写入buffer中
     */
    private void writeDataIntoBuffer(ConcurrentHashMap<String, DataTupleBuffer> tableDataMap, TableData tableData,
                                     CDCRecord record, DwsConfiguration propertyConfigCopy, String key) {
        // Called only when the table already has a buffer, so tableDataMap.get(key) is non-null
        // here. A null text means an op type with no line, which leaves counts and size unchanged.
        String text = getText(record, tableDataMap.get(key).getRealHeaderList());
        if (text == null) {
            return;
        }

        // 增量记录次数，用于监控
        Long count =tableDataMap.get(key).getRecordCount();
        tableDataMap.get(key).getBuffer().append(text);
        // The size is one running UTF-8 byte total across every table in this TableData.
        // syncBufferToDWS compares it with maxMemSize in megabytes.
        tableData.setSize(text.getBytes(StandardCharsets.UTF_8).length + tableData.getSize());
        if (record.getOpType() == CDCRecord.OpType.I) {
            tableDataMap.get(key).setInsertCount(tableDataMap.get(key).getInsertCount() + 1);
            tableDataMap.get(key).setRecordCount(count + 1);
        } else if (record.getOpType() == CDCRecord.OpType.D) {
            tableDataMap.get(key).setDeleteCount(tableDataMap.get(key).getDeleteCount() + 1);
            tableDataMap.get(key).setRecordCount(count + 1);
        } else if (record.getOpType() == CDCRecord.OpType.U) {
            // Example: one insert and one update add 1 to the insert count, 2 to the update count
            // and 3 to the record count.
            tableDataMap.get(key).setUpdateCount(tableDataMap.get(key).getUpdateCount() + 2);
            tableDataMap.get(key).setRecordCount(count + 2);
        }
    }

    /**
     * 判断buffer中的数据是否满足上传DWS条件，如果满足则上传
     *
     * @param tableDataMap
     * @param tableData
     * @param record
     * @param key
     * @throws DwsOperatorException
     */
    private void syncBufferToDWS(ConcurrentHashMap<String, DataTupleBuffer> tableDataMap, TableData tableData,
                                 CDCRecord record, String key) throws DwsOperatorException {
        // The time test uses the table buffer's start time against the hungry time in seconds.
        // With a hungry time of 5, a sync fires once more than 5000 ms have passed. The size test,
        // with maxMemSize 64, fires above 67108864 bytes.
        long currentTime = System.currentTimeMillis();
        long timeGap = currentTime - tableDataMap.get(key).getStartTime();
        boolean syncTimeIsOn = timeGap > propertyConfig.getAppDataHungryTime() * 1000L;
        boolean syncSizeIsOn = tableData.getSize() > tableData.getMaxMemSize() * 1024L * 1024L;
        // Either trigger syncs every buffered table, not just this key. When both fire, the time
        // message is the one logged.
        if (syncSizeIsOn || syncTimeIsOn) {
            String lastRecordPos = record.getPos();
            if (syncTimeIsOn) {
                LOGGER.info("Sync time is ON when write. Table count is {}, last record position"
                    + " {}, Time gap {} ms. ", tableDataMap.keySet().size(), lastRecordPos, timeGap);
            } else {
                LOGGER.info("Sync size is ON when write. Table count is {}, last record position"
                    + " {}, Time gap {} ms. ", tableDataMap.keySet().size(), lastRecordPos, timeGap);
            }
            tableData.syncAllTablesToDWS(rtTunnel, propertyConfig);
            LOGGER.info("Process tables cost {} ms.", System.currentTimeMillis() - currentTime);
        }
    }

    /**
     * 根据header将数据写入buffer中
     */
    private void writeDataIntoBufferWithHeader(ConcurrentHashMap<String, DataTupleBuffer> tableDataMap,
                                               TableData tableData, CDCRecord record, DwsConfiguration propertyConfigCopy,
                                               String key, String schema, String table) throws SQLException,
        IllegalAccessException, DwsOperatorException {
        LOGGER.debug("writeDataIntoBufferWithHeader: schema:{}, table:{}", schema, table);
        // The header comes from TableData's cache or is built and cached now, so only a table's
        // first record pays for mapping-file or DWS lookups.
        String header = generateHeader(record, schema, table, tableData, propertyConfigCopy);
        // 去除额外字段(A的B字段和DWS内置字段)
        String[] headerArr = header.split(",");
        // The trailing extend fields are dropped, leaving only the data columns that
        // getColumnsFromHeader fills. For example, with 6 extend names, a 9-column header keeps
        // its first 3 columns.
        int extendFieldSize = CDCRecord.isNeedExtendField() ? DwsStreamConstant.EXTEND_FIELDS.size() : 0;
        List<String> realHeaderList = new ArrayList<>(Arrays.asList(headerArr).subList(0,
            headerArr.length - extendFieldSize));
        LOGGER.info("real header list: {}", realHeaderList);
        String text = getText(record, realHeaderList);
        // A record without a text line leaves no buffer, so the first line buffered is the header.
        if (text == null) {
            return;
        }
        // The buffer object is created before putTableDataMap so the real header list can be
        // attached. The stored text starts with the header line, followed by this record's lines.
        if (tableDataMap.get(key) == null) {
            DataTupleBuffer dataTupleBuffer = new DataTupleBuffer();
            tableDataMap.put(key, dataTupleBuffer);
        }
        tableDataMap.get(key).setRealHeaderList(realHeaderList);
        tableData.putTableDataMap(record, schema, table, key, (new StringBuilder(header)).append("\n").append(text));
    }

    /**
     * 把事件转换为文本行,并计入缓冲区。
     *
     * @param record
     * @throws InterruptedException
     */

    protected void write(CDCRecord record, TableData tableData) throws DwsOperatorException, IOException,
        IllegalAccessException, SQLException, InterruptedException {
        // An idle tick (hungry with no record) only flushes what is already buffered and returns.
        if (tableData.getHungry() && record == null) {
            long currentTime = System.currentTimeMillis();
            tableData.syncAllTablesToDWS(rtTunnel, propertyConfig);
            LOGGER.info("Process tables cost {} ms.", System.currentTimeMillis() - currentTime);
            return;
        }
        ConcurrentHashMap<String, DataTupleBuffer> tableDataMap = tableData.getTableDataMap();

        // 获取schema做key
        String schema = "";
        // A null or empty schema becomes "", so such tables are keyed ".table".
        if (null != record.getSchema() && !record.getSchema().isEmpty()) {
            schema = record.getSchema();
        }

        String table = record.getTable();
        String key = schema + '.' + table;

        // DEBUG级别时，写文件"schema.name,pos"
        if (propertyConfig.getLogLevel().equalsIgnoreCase("DEBUG")) {
            tableData.getAuditOffsetWriter().write(key + ',' + record.getPos() + "\n");
            tableData.getAuditOffsetWriter().flush();
        }

        if (record.getOpType() == null) {
            LOGGER.info("skip null record.");
            return;
        }

        // Records of a table in the blacklist of the table mapping file are skipped; a table with buffered data
        // was mapped, so the file is looked up only for the others.
        if (!tableDataMap.containsKey(key) && ConfigurationsParser.isBlacklisted(propertyConfig, schema, table)) {
            LOGGER.debug("skip record of blacklisted table {}.", key);
            return;
        }

        // 每条记录使用配置的副本
        DwsConfiguration propertyConfigCopy = clonePropertyConfig();

        // 处理Ddl和更新client
        if (writeDDLFinished(record, tableData, propertyConfigCopy, schema, table)) {
            return;
        }

        // 监控数据初始化
        if (propertyConfigCopy.isMonitorEnable() && !tableData.getTableStatistics().containsKey(key)) {
            TableStatistics statistics = new TableStatistics();
            statistics.setName(key);
            tableData.getTableStatistics().put(key, statistics);
        }

        // Only an existing buffer can trigger a sync. A table's first record just creates its
        // buffer with the header.
        if (tableDataMap.containsKey(key)) {
            // 将数据写入buffer中
            writeDataIntoBuffer(tableDataMap, tableData, record, propertyConfigCopy, key);
            // 判断是否满足同步DWS条件
            syncBufferToDWS(tableDataMap, tableData, record, key);
        } else {
            // 根据header将数据写入buffer中
            writeDataIntoBufferWithHeader(tableDataMap, tableData, record, propertyConfigCopy, key, schema, table);
        }

        // 表的client不存在时创建
        if (!TableData.TABLE_CLIENT_MAP.containsKey(key)) {
            // 加同步锁，避免多线程重复创建client
            synchronized (DWSApplier.class) {
                // The key is checked again inside the lock, because another applier thread may
                // have created the client between the first check and acquiring the lock. The lock
                // is on the class, since the map is shared by all instances.
                if (!TableData.TABLE_CLIENT_MAP.containsKey(key)) {
                    tableData.createTableClient(key, propertyConfigCopy);
                }
            }
        }
    }

    /**
     * 生成CSV文件的表头
     */
    private String generateHeader(CDCRecord record, String schema, String table, TableData tableData,
                                  DwsConfiguration propertyConfigCopy) throws DwsOperatorException, SQLException,
        IllegalAccessException {
        //获取csv_header的部分
        ConcurrentHashMap<String, String> headerMap = tableData.getTableHeaderMap();

        // The cache is keyed by source "schema.table", the same key refreshTableHeader is given
        // below.
        String key = schema + '.' + table;
        if (headerMap != null && headerMap.containsKey(key)) {
            return headerMap.get(key);
        }

        // 动态生成CSV文件的表头
        String header = updateHeaderCSV(record, schema, table, propertyConfigCopy);
        if (null == header) {
            throw new DwsOperatorException("Failed get header.");
        }

        // 将生成的表头存入tableData中
        tableData.refreshTableHeader(schema + '.' + table, header);
        return header;
    }

    private List<TableColumnMapping> getTableColumnMappings(String schema, String table,
                                                            DwsConfiguration propertyConfigCopy) {
        // There are three outcomes. null means reparseConfigFile declined the table, and the
        // caller throws. An empty list means no table configuration, and the caller falls back to
        // DWS columns. Otherwise the configured mapping list is returned.
        List<TableColumnMapping> mapping = null;
        ConfigurationsParser parser = new ConfigurationsParser();
        boolean processThisTable = parser.reparseConfigFile(propertyConfigCopy, schema, table);
        if (processThisTable) {
            TableConfiguration tbConf = propertyConfigCopy.getTableConfiguration();
            if (tbConf == null) {
                return new ArrayList<>();
            }
            mapping = tbConf.getTableColumnMappingList();
        }
        return mapping;
    }

    // 依据A数据的字段和字段顺序生成CSV文件的表头字段
    // 未匹配到的映射字段追加在后面
    private List<String> getHeaderFromTableMappingFile(Map<String, String> sourceColumnsMap,
                                                       List<TableColumnMapping> mapping) {
        // Source columns matching a mapping, case-insensitively and also in quoted form, come
        // first in image order. Each mapping is used at most once, and unmatched mappings follow
        // as written. Example: image {ID, Name} with mappings ["\"id\"", age] gives [ID, age];
        // Name has no mapping and is left out.
        List<String> headers = new ArrayList<>();
        List<TableColumnMapping> tempMapping = new ArrayList<>(mapping);

        // 依据A数据的字段和字段顺序生成CSV文件的表头字段
        for (String sourceColumn : sourceColumnsMap.keySet()) {
            int mappingSize = tempMapping.size();
            // The loop breaks right after remove(i), so the shrinking list never causes a skipped
            // or out-of-range index.
            for (int i = 0; i < mappingSize; i++) {
                TableColumnMapping tableColumnMapping = tempMapping.get(i);
                String sourceColumnName = tableColumnMapping.getSourceColumnName();
                if (sourceColumn.equalsIgnoreCase(sourceColumnName)
                    || (("\"" + sourceColumn + "\"")).equalsIgnoreCase(sourceColumnName)) {
                    headers.add(sourceColumn);
                    tempMapping.remove(i);
                    break;
                }
            }
        }
        for (TableColumnMapping tableColumnMapping : tempMapping) {
            headers.add(tableColumnMapping.getSourceColumnName());
        }

        // 追加扩展字段
        if (CDCRecord.isNeedExtendField()) {
            headers.addAll(DwsStreamConstant.EXTEND_FIELDS);
        }
        return headers;
    }

    // 依据A数据的字段和字段顺序生成CSV文件的表头字段
    // 字段名以DWS表中存在的列为准,并转为小写
    private List<String> getHeaderFromDWS(Map<String, String> sourceColumnsMap,
                                          DwsConfiguration propertyConfigCopy)
        throws IllegalAccessException, SQLException, DwsOperatorException {
        List<String> headers = new ArrayList<>();
        // originCols lists the target DWS table's columns, with element 0 as the name. Matched
        // source columns are added unquoted and lower-cased, then removed so each DWS column
        // matches once.
        List<String[]> originCols = (new DwsClient(propertyConfigCopy))
            .getTableColumns(propertyConfigCopy.getSchema(), propertyConfigCopy.getTable());
        int validColSize = originCols.size();
        for (String sourceColumn : sourceColumnsMap.keySet()) {
            for (int i = 0; i < originCols.size(); i++) {
                if (sourceColumn.equalsIgnoreCase(originCols.get(i)[0])
                    || (("\"" + sourceColumn + "\"")).equalsIgnoreCase(originCols.get(i)[0])) {
                    headers.add(deleteQuotes(sourceColumn).toLowerCase(Locale.ROOT));
                    originCols.remove(i);
                    break;
                }
            }
        }

        // These are the configured extend and position column names in quoted form. DWS columns
        // equal to one of them are left out of the data part, and the delete-flag column is also
        // subtracted from the expected count.
        List<String> extendFields = new ArrayList<>();
        extendFields.add("\"" + propertyConfigCopy.getSourceName() + "\"");
        extendFields.add("\"" + propertyConfigCopy.getOperateTypeName() + "\"");
        extendFields.add("\"" + propertyConfigCopy.getOperateTimeName() + "\"");
        extendFields.add("\"" + propertyConfigCopy.getCurrentTimeName() + "\"");
        extendFields.add("\"" + propertyConfigCopy.getOperatePositionName() + "\"");
        extendFields.add("\"" + propertyConfigCopy.getPositionName() + "\"");
        String deleteFlag = propertyConfigCopy.getOpDelFlag();
        if (deleteFlag != null) {
            extendFields.add("\"" + deleteFlag + "\"");
            validColSize--;
        }

        // DWS columns with no value in the image are still appended, lower-cased, so the CSV
        // covers them; they will get empty or flag values.
        for (String[] originCol : originCols) {
            // 去除A的B字段和DWS内置字段
            if (!extendFields.contains(originCol[0])) {
                headers.add(deleteQuotes(originCol[0]).toLowerCase(Locale.ROOT));
            }
        }

        // 追加扩展字段并校验字段数
        if (CDCRecord.isNeedExtendField()) {
            headers.addAll(DwsStreamConstant.EXTEND_FIELDS);
            // The count check passes only when the header holds one name per DWS column, not
            // counting the delete-flag column. Otherwise the header is rejected as invalid.
            if (headers.size() != validColSize) {
                throw new IllegalAccessException("invalid csv_header " + headers);
            }
        }
        return headers;
    }

    /**
     * A header is valid only if it has at least one data column beyond the extend fields. With n
     * extend fields enabled, a header of exactly n names throws.
     */
    private String joinHeader(List<String> headers, String schema, String table) throws IllegalAccessException {
        int extendFieldSize = CDCRecord.isNeedExtendField() ? DwsStreamConstant.EXTEND_FIELDS.size() : 0;

        //只有扩展字段时表头无效
        if (headers.size() > extendFieldSize) {
            LOGGER.info("generate header success, current table is {}.{} without mapping", schema, table);
            LOGGER.info("header is \"{}\"", StringUtils.join(headers, getPropertyConfig().getOpCsvColumnSeparator()));
            return StringUtils.join(headers, getPropertyConfig().getOpCsvColumnSeparator());
        } else {
            throw new IllegalAccessException("invalid csv_header " + headers);
        }
    }

    /**
     * Get CSV file header by CDC message's fields and DWS table's schema.
     */
    private String updateHeaderCSV(CDCRecord record, String schema, String table, DwsConfiguration propertyConfigCopy)
        throws IllegalAccessException, SQLException, DwsOperatorException {
        Map<String, String> sourceColumnsMap;
        // Updates and deletes name their columns from the before image. Inserts and any other op,
        // including DDL, use the after image.
        if (record.getOpType() == CDCRecord.OpType.U || record.getOpType() == CDCRecord.OpType.D) {
            sourceColumnsMap = record.getBefore();
        } else {
            sourceColumnsMap = record.getAfter();
        }

        List<TableColumnMapping> mapping = getTableColumnMappings(schema, table, propertyConfigCopy);
        if (mapping == null) {
            throw new IllegalAccessException("get column mappings failed for table " + schema + '.'
                + table + ", please check the table mapping");
        }

        List<String> headers;
        // A non-empty mapping list wins. An empty one means the header is derived from the DWS
        // table's own columns.
        if (mapping.size() != 0) {
            headers = getHeaderFromTableMappingFile(sourceColumnsMap, mapping);
            LOGGER.info("generate header from table mapping file success, current table is {}.{}", schema, table);
        } else {
            headers = getHeaderFromDWS(sourceColumnsMap, propertyConfigCopy);
            LOGGER.info("generate header from DWS success, current table is {}.{}", schema, table);
        }
        return joinHeader(headers, schema, table);
    }

    /**
     * Only one surrounding pair of quotes is stripped, for example "\"a\"" becomes "a". A lone
     * "\"" or an unquoted string comes back unchanged, and null stays null.
     */
    private static String deleteQuotes(String str) {
        String strTmp = str;
        if (strTmp != null && strTmp.length() > 1 && strTmp.startsWith("\"") && strTmp.endsWith("\"")) {
            strTmp = strTmp.substring(1, strTmp.length() - 1);
        }
        return strTmp;
    }

    /**
     * Returns null both for statements the grammar cannot parse and for a parse that finds no
     * table name or has a blank schema. writeDDL skips the DDL in either case.
     */
    private Model parseColumnModelFromSQL(String ddlSQL, String schema) {
        Model model = new Model();
        try {
            model = parseSQL(ddlSQL, model);
            // tableName和schema都不能为空
            if (StringUtils.isBlank(model.getTableName()) || StringUtils.isBlank(schema)) {
                LOGGER.warn("Unrecognizable ddl statement:" + ddlSQL);
                // 此类DDL为不识别的SQL,后续解析时不回写DWS
                return null;
            }
        } catch (Exception e) {
            LOGGER.warn(String.format("Ignore un-support DDL statement: %s, exception: %s", ddlSQL,
                e.getMessage()));
            return null;
        }
        return model;
    }

    /**
     * 执行DDL并提交位点
     *
     * @param record
     * @throws DwsOperatorException
     * @throws IllegalAccessException
     */
    private void writeDDL(CDCRecord record, TableData tableData) throws DwsOperatorException, IllegalAccessException {
        // schema取自RECORD结构体
        String schema = record.getAfter().getOrDefault("database", "");
        // sql语句
        String ddlSQL = record.getAfter().getOrDefault("sql", "");
        // The schema is read from the record's "database" entry and the statement from "sql"; both
        // default to "" when absent.
        Model model = parseColumnModelFromSQL(ddlSQL, schema);
        if (model == null) {
            // 不支持的DDL直接跳过
            return;
        }
        String table = model.getTableName();
        String propertyKey = schema + "." + table;

        // 解析该表的映射配置,目标不存在时报错
        DwsConfiguration propertyConfigCopy = clonePropertyConfig();
        ConfigurationsParser parser = new ConfigurationsParser();
        // The DDL is rejected outright if the table mapping yields no destination, before any
        // offset is committed.
        boolean processThisTable = parser.reparseConfigFile(propertyConfigCopy, schema, table);
        if (processThisTable == false) {
            LOGGER.error("Process data failed caused by destination does not exist, source table is {}.", propertyKey);
            throw new DwsOperatorException("Process data failed caused by destination does not exist.");
        }

        try {
            // A non-numeric position throws here and is handled by the catch below, like any other
            // DDL failure.
            long lastRecordOffset = Long.parseLong(record.getPos());
            // 1. 执行DDL前先提交kafka的位点
            if (tableData.getTableDataMap().size() != 0) {
                tableData.syncAllTablesToDWS(rtTunnel, propertyConfigCopy);
                // pos, topic, partition
                tableData.writeDataAndCommit(lastRecordOffset + "", topic, partition + "");
            }
            // 2. 执行DDL
            List<DataTupleBuffer> dataBufferList = new ArrayList<>();
            DataTupleBuffer dataTupleBuffer = new DataTupleBuffer();
            // The DDL travels through the same tunnel as data, as a one-item buffer holding the
            // parsed model's text. It is tagged truncate or alter so the tunnel can tell the two
            // apart.
            dataTupleBuffer.setBuffer(new StringBuilder(model.toString()));
            if (model.getStatement().equals("truncate_table")) {
                dataTupleBuffer.setBufferName(CommonUtil.DDL_TRUNCATE);
            } else {
                dataTupleBuffer.setBufferName(CommonUtil.DDL_ALTERTBL);
            }

            dataTupleBuffer.setOperatorType(CommonUtil.OPERATOR_DDL);
            dataTupleBuffer.setTableName(table);
            dataTupleBuffer.setSchemaName(schema);
            dataBufferList.add(dataTupleBuffer);
            rtTunnel.processDataList(TableData.TABLE_CLIENT_MAP.get(propertyKey), propertyConfigCopy, dataBufferList);

            // 3. 提交ddl的offset(前面会加1,表明落下的offset是ddl后那条数据的offset)
            long ddlOffset = lastRecordOffset + 1;
            tableData.writeDataAndCommit(String.valueOf(ddlOffset), topic, partition + "");
            LOGGER.info("Write DDL finished. Offset {}, CURRENT-OFFSET in Kafka {}", ddlOffset,
                tableData.getKafkaOffset());
        } catch (Exception throwable) {
            // When errors do not block, the table is marked failed and the method returns
            // normally. writeDDLFinished then still rebuilds the header and client. When errors
            // block, only the message is rethrown.
            if (tableData.getErrTableBlock() == false) {
                // 记录失败表,同一partition的其他表继续处理
                tableData.updateFailedTablePos(propertyKey);
                LOGGER.warn("DDL on table {} failed while other tables going on from the same partition. Error: {}",
                    propertyKey, throwable);
            } else {
                throw new DwsOperatorException(throwable.getMessage());
            }
        }
    }

    private Model parseSQL(String sql, Model model) {
        // A MySQL lexer feeds the OracleParse parser, and the visitor fills the given model, which
        // is returned after the cast.
        MySqlLexer lexer = new MySqlLexer(CharStreams.fromString(sql));
        OracleParse parser = new OracleParse(new CommonTokenStream(lexer));
        DDLParseVisitor visitor = new DDLParseVisitor(model);
        return (Model) visitor.visitSqlStatement(parser.sqlStatement());
    }

    /**
     * table过滤
     *
     * @param record
     * @param tableData
     * @return
     */
    private boolean filterOneLine(CDCRecord record, TableData tableData) {
        // Returns true when the record should be skipped. Nothing is skipped when error-blocking
        // is on.
        String key = record.getSchema() + '.' + record.getTable();
        Long tableStart = null;
        if (tableData.getTableBeforeKafkaPos() != null && tableData.getTableBeforeKafkaPos().containsKey(key)) {
            tableStart = tableData.getTableBeforeKafkaPos().get(key);
        }
        // Otherwise a record is skipped if its table is marked failed, or if its position is below
        // the table's own start position. Without a start position, it is skipped if below the
        // Kafka offset. Example: start 100 skips position 99 and processes 100.
        return !tableData.getErrTableBlock()
            && ((tableData.getFailedTablePos() != null && tableData.getFailedTablePos().containsKey(key))
            || (tableStart != null && Long.parseLong(record.getPos()) < tableStart)
            || (tableStart == null && tableData.getKafkaOffset() != null
            && Long.parseLong(record.getPos()) < tableData.getKafkaOffset()));
    }

    /**
     * Sets the source to Kafka, a fixed source name and the "check" poll mode, then keeps the
     * configuration for getConfig.
     */
    @Override
    public void config(Configuration config) {
        // 源类型为kafka
        config.set("source.type", "kafka");

        // source.name配置为一个固定的字符串值
        config.set("name", "dws-rt");

        // 配置kafka拉取模式
        config.set("kafka.poll.mode", "check");
        this.config = config;
    }

    /**
     * preCommit, postCommit, rollback, close and runSuccess do nothing; commit writes offsets
     * itself through TableData.
     */
    @Override
    public void preCommit() {
    }

    @Override
    public void postCommit() {
    }

    /**
     * 处理一批事件,写入DWS并提交位点。
     *
     * @throws InterruptedException
     * @throws DwsOperatorException
     */

    @Override
    public String commit(List<StreamEvent> events, TableData tableData)
        throws DwsOperatorException, SQLException, IOException, InterruptedException,
        IllegalAccessException {
        // 长时间无数据进入时，需要主动调用sync,避免无数据进入commit时，不调用sync
        if (tableData.getHungry() && events == null) {
            // 无数据,只同步已缓存的数据
            write(null, tableData);
            // On an idle tick the buffers are flushed and the stored current offset is committed
            // again unchanged.
            String offset = tableData.getCurrentOffset();
            tableData.writeDataAndCommit(offset, topic, "" + partition);
            return offset;
        }
        int eventsSize = events.size();
        for (int i = 0; i < eventsSize; i++) {
            StreamEvent event = events.get(i);
            // Each event's source is expected to be a CDCRecord. Filtered events skip write but
            // still count toward the batch's final offset below.
            CDCRecord record = (CDCRecord) event.source();
            // table过滤
            if (!filterOneLine(record, tableData)) {
                try {
                    write(record, tableData);
                } catch (Throwable throwable) {
                    // A failure in one table marks it failed and moves on to the next event. With
                    // error-blocking on, the whole batch stops instead.
                    if (tableData.getErrTableBlock() == false) {
                        String table = record.getSchema() + '.' + record.getTable();
                        tableData.updateFailedTablePos(table);
                        LOGGER.warn("Table {} failed while other tables in the same partition going on. Error: {}",
                            table, ThrowableUtil.stackTraceToString(throwable));
                        continue;
                    } else {
                        throw new DwsOperatorException(throwable.getMessage(), throwable);
                    }
                }
                // 数据全部同步到DWS后,提交当前事件的下一个序列号作为位点
                if (tableData.getAllToDWS() == true) {
                    String lastSequence = event.sequence();
                    long currentOffset = Long.parseLong(lastSequence) + 1;
                    String offset = Long.toString(currentOffset);
                    tableData.setCurrentOffset(offset);
                    if (i < eventsSize - 1) {
                        //非最后一条数据时,重置allToDWS和起始时间
                        tableData.setAllToDWS(false);
                        tableData.setStartTime(System.currentTimeMillis());
                    }
                    tableData.writeDataAndCommit(offset, topic, "" + partition);
                }
            }
        }
        // The returned offset is the last event's sequence plus one, whatever was filtered or
        // failed. It is stored but not committed here.
        String lastSequence = events.get(events.size() - 1).sequence();
        long currentOffset = Long.parseLong(lastSequence) + 1;
        String offset = Long.toString(currentOffset);
        tableData.setCurrentOffset(offset);

        LOGGER.debug("Last record position in this batch is {} , records count {} in this batch.",
            lastSequence, events.size());
        return tableData.getCurrentOffset();
    }

    @Override
    public void rollback() {
    }

    @Override
    public void close() {
    }

    @Override
    public void runSuccess(Boolean runSuccess) {
    }
}
