/*
 * Buffers change-data records per table for one batch, pushes each table's buffer to DWS through a
 * per-table client, and decides whether the batch's Kafka offset may be committed. putTableDataMap
 * appends record text and operation counts into a DataTupleBuffer keyed by table and grows the
 * batch byte size. syncAllTablesToDWS splits the buffered tables across a fixed pool of
 * SyncDwsTask workers, waits for them through checkProcessFinished, and forbids the commit when
 * every table failed. writeDataAndCommit then runs beforeCommit, which advances or drops
 * catching-up table positions, rewrites the table position file and compares the offset with the
 * stored Kafka CURRENT-OFFSET, before committing through the pipeline and writing the offset file.
 * clear resets the batch state, while failed and catching-up positions and the static
 * TABLE_CLIENT_MAP outlive it.
 */
package com.taldenex.cdm.stream;

import com.huawei.RtTunnel;
import com.huawei.dataprocessor.NamedThreadFactory;
import com.huawei.dws.ConfigurationsParser;
import com.huawei.dws.DataTupleBuffer;
import com.huawei.dws.DwsClient;
import com.huawei.dws.DwsConfiguration;
import com.huawei.gds.kafka.common.exception.DwsOperatorException;
import com.huawei.gds.kafka.common.exception.DwsRunTimeException;
import com.huawei.gds.kafka.common.utils.CommonUtil;
import com.huawei.gds.kafka.source.CDCRecord;
import com.taldenex.cdm.stream.source.RecordType;

import io.netty.util.internal.ThrowableUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.sqoop.common.SqoopException;
import org.apache.sqoop.error.code.CoreError;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TableData {
    private static final Logger LOGGER = LoggerFactory.getLogger(TableData.class);
    /**
     * 单次批处理中各表的数据，key为表名，value为该表的DataTupleBuffer
     */
    private ConcurrentHashMap<String, DataTupleBuffer> tableDataMap;

    // 表与其对应DwsClient的映射
    public static final ConcurrentHashMap<String, DwsClient> TABLE_CLIENT_MAP = new ConcurrentHashMap<>();
    public static final ConcurrentHashMap<String, Integer> TEMP_TABLE_NAME_CACHE_IF_SUPPORT_DDL = new ConcurrentHashMap<>();

    /**
     * Header text per key, written here only through refreshTableHeader.
     */
    private ConcurrentHashMap<String, String> tableHeaderMap;

    // <表名, TableStatistics>
    private ConcurrentHashMap<String, TableStatistics> tableStatistics;

    // 创建或清空时的时间
    private Long startTime;
    /**
     * Running total of UTF-8 bytes appended by putTableDataMap in this batch; syncAllTablesToDWS
     * and clear reset it to 0.
     */
    private Long size;
    /**
     * Starts false and clear resets it to false; otherwise it changes only through its setter.
     */
    private Boolean hungry;
    private Boolean allToDWS; // 是否已将所有表同步到DWS
    private File offsetFile; // offset写入的文件
    /**
     * Volatile so a value set on another thread is seen here. It is unboxed in beforeCommit and
     * writeDataAndCommit, so it must be set before they run. When true, beforeCommit only records
     * the offset and writeDataAndCommit commits without the usual checks.
     */
    private volatile Boolean errTableBlock; // 如果有脏表没有及时处理，则一直阻塞

    public Boolean getErrTableBlock() {
        return errTableBlock;
    }

    public void setErrTableBlock(Boolean errTableBlock) {
        this.errTableBlock = errTableBlock;
    }

    private BufferedWriter auditOffsetWriter;
    private BufferedWriter auditRecordWriter;
    private BufferedWriter kafkaRecordWriter;

    /**
     * A fresh pool is built by each multiSyncDws call and shut down by syncAllTablesToDWS once the
     * tasks finish.
     */
    private ThreadPoolExecutor executor;
    /**
     * Filled by multiSyncDws and emptied by checkProcessFinished, which removes each task as it
     * stops running.
     */
    public List<SyncDwsTask> syncTasks = new ArrayList<>();
    private Pipeline pipeline;
    private Long tableHungryTime;
    private Long maxMemSize;
    // 存储失败表重启后恢复的kafka offset
    private final ConcurrentHashMap<String, Long> failedTablePos;
    /**
     * 存储正在追赶的表的位置，
     * 如: Map<table, Long offset> = (tbl1, offset1), (tbl2, offset2)
     **/
    private ConcurrentHashMap<String, Long> tableBeforeKafkaPos;
    // 由于多线程管理offset，允许提交设置为false可以防止后面成功线程的kafka offset覆盖前面失败线程的offset;
    private Boolean commitAllowed = true;
    // Kafka中的CURRENT-OFFSET，作为记录失败表恢复位置的依据
    private Long kafkaOffset;
    // 记录上一次同步到DWS的offset
    private Long lastCommitPos;
    private String currentOffset;

    public String getCurrentOffset() {
        return currentOffset;
    }

    public void setCurrentOffset(String currentOffset) {
        this.currentOffset = currentOffset;
    }

    public Pipeline getPipeline() {
        return pipeline;
    }

    public void setPipeline(Pipeline pipeline) {
        this.pipeline = pipeline;
    }

    public Long getLastCommitPos() {
        return lastCommitPos;
    }

    public void setLastCommitPos(Long lastCommitPos) {
        this.lastCommitPos = lastCommitPos;
    }

    public Long getKafkaOffset() {
        return kafkaOffset;
    }

    public void setKafkaOffset(Long kafkaOffset) {
        this.kafkaOffset = kafkaOffset;
    }

    /**
     * Only the maps and batch counters are initialized here; offsetFile, pipeline, the writers,
     * kafkaOffset, lastCommitPos and errTableBlock stay null until their setters run, and
     * commitAllowed starts true from its initializer.
     */
    public TableData() {
        this.tableDataMap = new ConcurrentHashMap<>();
        this.startTime = System.currentTimeMillis();
        this.size = 0L;
        this.hungry = false;
        this.allToDWS = false;
        this.failedTablePos = new ConcurrentHashMap<>();
        this.tableBeforeKafkaPos = new ConcurrentHashMap<>();
        this.tableHeaderMap = new ConcurrentHashMap<>();
        this.tableStatistics = new ConcurrentHashMap<>();
    }

    public ConcurrentHashMap<String, TableStatistics> getTableStatistics() {
        return tableStatistics;
    }

    public ConcurrentHashMap<String, DataTupleBuffer> getTableDataMap() {
        return tableDataMap;
    }

    public ConcurrentHashMap<String, String> getTableHeaderMap() {
        return tableHeaderMap;
    }

    public void refreshTableHeader(String key, String header) {
        this.tableHeaderMap.put(key, header);
    }

    public Long getStartTime() {
        return startTime;
    }

    public void setStartTime(Long startTime) {
        this.startTime = startTime;
    }

    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    public Boolean getHungry() {
        return hungry;
    }

    public void setHungry(Boolean hungry) {
        this.hungry = hungry;
    }

    public Boolean getAllToDWS() {
        return allToDWS;
    }

    public void setAllToDWS(Boolean allToDWS) {
        this.allToDWS = allToDWS;
    }

    public File getOffsetFile() {
        return offsetFile;
    }

    public void setOffsetFile(File offsetFile) {
        this.offsetFile = offsetFile;
    }

    public Long getTableHungryTime() {
        return tableHungryTime;
    }

    public void setTableHungryTime(Long tableHungryTime) {
        this.tableHungryTime = tableHungryTime;
    }

    public Long getMaxMemSize() {
        return maxMemSize;
    }

    public void setMaxMemSize(Long maxMemSize) {
        this.maxMemSize = maxMemSize;
    }

    public ConcurrentHashMap<String, Long> getTableBeforeKafkaPos() {
        return tableBeforeKafkaPos;
    }

    public ConcurrentHashMap<String, Long> getFailedTablePos() {
        return failedTablePos;
    }

    public void setTableBeforeKafkaPos(ConcurrentHashMap<String, Long> tableBeforeKafkaPos) {
        this.tableBeforeKafkaPos = tableBeforeKafkaPos;
    }

    public Boolean getCommitAllowed() {
        return commitAllowed;
    }

    public void setCommitAllowed(Boolean commitAllowed) {
        this.commitAllowed = commitAllowed;
    }

    /**
     * Creates the buffer on the first record for a key, then appends the text and refreshes the
     * buffer's start time on every call. An update adds 2 to both updateCount and recordCount. For
     * example, one insert then one update gives insertCount 1, updateCount 2 and recordCount 3. Op
     * types other than I, D and U still append text and bytes but change no count.
     */
    public void putTableDataMap(CDCRecord record, String schema, String table, String key, StringBuilder text) {
        DataTupleBuffer dataTupleBuffer = this.tableDataMap.get(key);
        if (dataTupleBuffer == null) {
            dataTupleBuffer = new DataTupleBuffer();
        }
        dataTupleBuffer.setStartTime(System.currentTimeMillis());
        dataTupleBuffer.appendBuffer(text);
        dataTupleBuffer.setSchemaName(schema);
        dataTupleBuffer.setTableName(table);
        if (record.getOpType() == CDCRecord.OpType.I) {
            dataTupleBuffer.setInsertCount(dataTupleBuffer.getInsertCount() + 1L);
            dataTupleBuffer.setRecordCount(dataTupleBuffer.getRecordCount() + 1L);
        } else if (record.getOpType() == CDCRecord.OpType.D) {
            dataTupleBuffer.setDeleteCount(dataTupleBuffer.getDeleteCount() + 1L);
            dataTupleBuffer.setRecordCount(dataTupleBuffer.getRecordCount() + 1L);
        } else if (record.getOpType() == CDCRecord.OpType.U) {
            dataTupleBuffer.setUpdateCount(dataTupleBuffer.getUpdateCount() + 2L);
            dataTupleBuffer.setRecordCount(dataTupleBuffer.getRecordCount() + 2L);
        }

        this.tableDataMap.put(key, dataTupleBuffer);
        // Size grows by the UTF-8 byte length, not the character count: "abc" adds 3 and a single
        // CJK character adds 3.
        this.setSize(text.toString().getBytes(StandardCharsets.UTF_8).length + this.size);
    }

    /**
     * 将单个表缓存的数据同步到DWS
     */
    public void syncTableToDWS(RtTunnel rtTunnel, DwsConfiguration dwsConfiguration, String key) throws SQLException, IOException, InterruptedException, DwsOperatorException {
        // 判断该表是否只有插入或只有删除，若是则设置状态为ALL_INSERT或ALL_DELETE
        if (this.tableDataMap.get(key).getInsertCount() > 0 && this.tableDataMap.get(key).getDeleteCount() == 0 && this.tableDataMap.get(key).getUpdateCount() == 0) {
            // The key must already be buffered, because every line below dereferences its buffer.
            // For example, 5 inserts with no deletes or updates gives ALL_INSERT.
            this.tableDataMap.get(key).setRecordsType(RecordType.ALL_INSERT);
            this.tableDataMap.get(key).setBufferName(CommonUtil.DML_INSERT);
        } else if (this.tableDataMap.get(key).getInsertCount() == 0 && this.tableDataMap.get(key).getDeleteCount() > 0 && this.tableDataMap.get(key).getUpdateCount() == 0) {
            this.tableDataMap.get(key).setRecordsType(RecordType.ALL_DELETE);
            this.tableDataMap.get(key).setBufferName(CommonUtil.DML_DELETE);
        } else {
            // MIXED covers any update, inserts together with deletes, and a buffer with all counts
            // at zero; only the two pure cases get a buffer name.
            this.tableDataMap.get(key).setRecordsType(RecordType.MIXED);
        }
        this.tableDataMap.get(key).setOperatorType(CommonUtil.OPERATOR_DML);

        DwsConfiguration propertyConfigCopy;
        try {
            // The clone is reparsed per table below, so the shared configuration passed in stays
            // unchanged for other tables and threads.
            propertyConfigCopy = dwsConfiguration.clone();
        } catch (CloneNotSupportedException e) {
            LOGGER.error("Clone property config error: ", e);
            throw new DwsOperatorException("Clone property config failed.");
        }
        // A null clone is treated like a clone failure, but it is reported as a SqoopException
        // instead of a DwsOperatorException.
        if (propertyConfigCopy == null) {
            LOGGER.error("Clone conf failed");
            throw new SqoopException(CoreError.CORE_0099, "Clone conf failed");
        }
        // 根据表名的“最合适”的匹配，来修改拷贝的配置项dwsConf
        boolean processThisTable = new ConfigurationsParser().reparseConfigFile(propertyConfigCopy, this.tableDataMap.get(key).getSchemaName(), this.tableDataMap.get(key).getTableName());
        // reparseConfigFile returns false when no destination matches this schema and table, and
        // the table is then rejected before any data is pushed.
        if (!processThisTable) {
            LOGGER.error("Process data failed caused by destination does not exist, table is {}.", key);
            throw new SqoopException(CoreError.CORE_0099, "Process data failed caused by destination does not exist.");
        }
        // 推送数据，失败时重试
        processDataListRetry(rtTunnel, dwsConfiguration, key, propertyConfigCopy);
    }


    /**
     * 推送批处理数据到DWS，失败时最多尝试3次
     */
    private void processDataListRetry(RtTunnel rtTunnel, DwsConfiguration dwsConfiguration, String srcTableName, DwsConfiguration propertyConfigCopy) throws IOException, InterruptedException, DwsOperatorException {
        // processDataList takes a list, so the single buffer of this table is wrapped in a
        // one-element list.
        List<DataTupleBuffer> dataBufferList = new ArrayList<>();
        dataBufferList.add(this.tableDataMap.get(srcTableName));
        // Counts failed attempts; the catch block uses it to decide between retrying and giving
        // up.
        int i = 0;
        while (true) {
            try {
                // At DEBUG level the buffer is written to the audit record writer before every
                // attempt, including retries.
                if (dwsConfiguration.getLogLevel().equalsIgnoreCase("DEBUG")) {
                    for (DataTupleBuffer dataTupleBuffer : dataBufferList) {
                        this.getAuditRecordWriter().write(dataTupleBuffer.getBuffer().toString());
                        this.getAuditRecordWriter().flush();
                    }
                }
                // 打印缓存中的数据统计，并同步执行推送DWS的操作
                DataTupleBuffer dataBuffer = dataBufferList.get(0);
                // The counts are read once so that both log lines report the same figures around
                // the push.
                long recordCount = dataBuffer.getRecordCount();
                long insertCount = dataBuffer.getInsertCount();
                long deleteCount = dataBuffer.getDeleteCount();
                long updateCount = dataBuffer.getUpdateCount();

                LOGGER.info("Process table \"{}\" recordCount: {}, insertCount: {}, deleteCount: {}, updateCount: {}",
                        srcTableName, recordCount, insertCount, deleteCount, updateCount);
                long startTimeMillis = System.currentTimeMillis();
                // 使用该表对应的client将数据推送到DWS
                rtTunnel.processDataList(TABLE_CLIENT_MAP.get(srcTableName), propertyConfigCopy, dataBufferList);
                long finishTime = System.currentTimeMillis();
                LOGGER.info("Process table \"{}\" recordCount: {}, insertCount: {}, deleteCount: {}, updateCount: {}, cost {} ms ",
                        srcTableName, recordCount, insertCount, deleteCount, updateCount, Math.subtractExact(finishTime, startTimeMillis));

                // Totals accumulate only for tables that already have an entry in tableStatistics.
                // The update count is halved to undo the doubling in putTableDataMap, so 2 becomes
                // 1.
                if (this.tableStatistics.containsKey(srcTableName)) {
                    DataTupleBuffer buffer = this.tableDataMap.get(srcTableName);
                    TableStatistics statistics = this.tableStatistics.get(srcTableName);
                    statistics.setInsertCount(statistics.getInsertCount() + buffer.getInsertCount());
                    statistics.setDeleteCount(statistics.getDeleteCount() + buffer.getDeleteCount());
                    statistics.setUpdateCount(statistics.getUpdateCount() + buffer.getUpdateCount() / 2);
                }

                // The buffer is dropped only after a successful push; on failure it stays in the
                // map for the caller to handle.
                this.tableDataMap.remove(srcTableName);
                break;
            } catch (Exception throwable) {
                // Every failed attempt writes the buffer to the audit record writer, whatever the
                // log level.
                for (DataTupleBuffer dataTupleBuffer : dataBufferList) {
                    this.getAuditRecordWriter().write(dataTupleBuffer.getBuffer().toString());
                    this.getAuditRecordWriter().flush();
                }
                // Attempts with i at 0 and 1 sleep 3 s and retry; the third failure throws. That
                // makes at most 3 attempts and about 6 s of waiting.
                if (i == 2) {
                    LOGGER.error("Process data failed table is {} and has been retry times {}, e: {}", srcTableName, i + 1, ThrowableUtil.stackTraceToString(throwable));
                    throw new DwsOperatorException(throwable.getMessage());
                }
                LOGGER.error("Process data failed table is {} and is retrying times {}, e: {}", srcTableName, i + 1, ThrowableUtil.stackTraceToString(throwable));
                Thread.sleep(3000L);
                i++;
            }
        }
    }

    /**
     * 同步map中的所有表到dws
     */
    public void syncAllTablesToDWS(RtTunnel rtTunnel, DwsConfiguration dwsConfiguration) throws DwsOperatorException {
        // With nothing buffered, the method returns before building a pool, so commitAllowed and
        // allToDWS keep their previous values.
        int total = this.tableDataMap.size();
        if (total == 0) { // 没有待同步的表
            return;
        }
        // 多线程同步各表
        multiSyncDws(rtTunnel, dwsConfiguration);
        // 等待所有同步任务结束，所有表都失败时不允许提交offset
        try {
            // Commit is refused only when the failed count equals the table count. For example, 4
            // tables with 4 failed gives false, and 4 tables with 3 failed gives true.
            setCommitAllowed(total != checkProcessFinished());
        } finally {
            // shutdownNow runs in finally, so the pool is stopped even when a task's exception is
            // rethrown by checkProcessFinished.
            this.executor.shutdownNow();
        }
        // 标记已全部同步到dws，并重置缓存大小
        setAllToDWS(true);
        // These two lines are skipped when checkProcessFinished throws, so the batch is then
        // neither marked as synced nor has its size reset.
        setSize(0L);
    }

    /**
     * 多线程同步dws
     */
    private void multiSyncDws(RtTunnel rtTunnel, DwsConfiguration dwsConfiguration) {
        // Worker threads are named after the calling thread with a "_SYNC_DWS" suffix.
        String syncThreadName = Thread.currentThread().getName() + "_SYNC_DWS";
        int tableCount = this.tableDataMap.size();
        // The caller guarantees at least one table. A maxSyncThread of zero or less gives a pool
        // size that ThreadPoolExecutor rejects with IllegalArgumentException.
        int threadCount = Math.min(dwsConfiguration.getMaxSyncThread(), tableCount);
        // key为任务序号，值为该任务待处理的表列表
        ConcurrentHashMap<Integer, ArrayList<String>> tableBuckets = new ConcurrentHashMap<>(threadCount);
        // A fixed-size pool with an unbounded queue, so no submission is rejected because of load.
        this.executor = new ThreadPoolExecutor(threadCount, threadCount,
                0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(),
                new NamedThreadFactory(syncThreadName));
        // 一次批处理里， 表与表的顺序无关
        for (int i = 0; i < threadCount; i++) {
            ArrayList<String> tableList = new ArrayList<>();
            int j = 0;
            // 将tableDataMap里的所有表按序号对线程数取模分组
            for (String table : this.tableDataMap.keySet()) {
                // Round-robin by position in keySet. For example, 5 tables and 2 threads give
                // bucket 0 the positions 0, 2 and 4 and bucket 1 the positions 1 and 3. This
                // depends on keySet iterating in the same order on every pass.
                if (j % threadCount == i) {
                    tableList.add(table);
                }
                j++;
            }
            tableBuckets.put(i, tableList);
        }
        // Each task receives the whole bucket map together with its own index and picks out its
        // own list.
        for (Integer key : tableBuckets.keySet()) {
            SyncDwsTask task = new SyncDwsTask();
            task.tableBuckets(tableBuckets);
            task.setDwsConfiguration(dwsConfiguration);

            task.setRtTunnel(rtTunnel);
            task.setTableData(this);
            task.setTaskIndex(key);
            // The Future is not kept; completion and errors are read back from the task object by
            // checkProcessFinished.
            Future futureResult = executor.submit(task);
            if (futureResult.isDone()) LOGGER.trace("Task {} done before check.", task);
            this.syncTasks.add(task);
        }
    }

    /**
     * Writes one "table offset" line per entry, for example "tbl1 1200". A null or empty map
     * writes nothing.
     */
    private void writeHashmapToFile(ConcurrentHashMap<String, Long> tablePos, BufferedWriter out) throws IOException {
        if (tablePos != null && tablePos.size() != 0) {
            for (Map.Entry<String, Long> entry : tablePos.entrySet()) {
                out.write(entry.getKey() + " " + entry.getValue() + '\n');
            }
        }
    }

    /**
     * 失败表及追赶表的offset写入对应文件
     */
    private void writeTablePos(String topic, String partition) throws IOException {
        LOGGER.info("In {}-{}, failed tables {}, repairing tables {}.", topic, partition, this.failedTablePos, this.tableBeforeKafkaPos);
        // FileWriter truncates the file, so after each call it holds the current failed tables
        // followed by the current catching-up tables.
        File tablePosFile = getPipeline().getTablePosFile(topic, partition);
        try (BufferedWriter out = new BufferedWriter(new FileWriter(tablePosFile))) {
            writeHashmapToFile(this.failedTablePos, out);
            writeHashmapToFile(this.tableBeforeKafkaPos, out);
            out.flush();
        }
    }

    private void beforeCommit(Long offset, String topic, String partition) throws IOException {
        // 存在阻塞的错误表时只记录offset
        if (getErrTableBlock()) {
            setKafkaOffset(offset);
            return;
        }

        LOGGER.info("After sync to DWS, Offset to be committed {}, last offset sync to DWS {}, CURRENT-OFFSET in Kafka {}", offset, this.lastCommitPos, this.kafkaOffset);
        // 更新追赶表的位置，已追上的表移除
        if (this.tableBeforeKafkaPos != null && this.tableBeforeKafkaPos.size() != 0) {
            HashSet<String> repairedTable = new HashSet<>();
            for (Map.Entry<String, Long> entry : this.tableBeforeKafkaPos.entrySet()) {
                if (this.kafkaOffset != null && offset < this.kafkaOffset) {
                    if (offset > entry.getValue()) {
                        this.tableBeforeKafkaPos.put(entry.getKey(), offset);
                    }
                } else {
                    repairedTable.add(entry.getKey());
                }
            }
            // Caught-up tables are collected during the scan and removed afterwards.
            for (String table : repairedTable) {
                this.tableBeforeKafkaPos.remove(table);
            }
        }
        if (this.failedTablePos != null && this.failedTablePos.size() != 0) {
            LOGGER.warn("In topic {} partition {}  failed tables {} in this thread.", topic, partition, this.failedTablePos.keySet());
        }
        // 无论如何都更新表位置文件
        writeTablePos(topic, partition);

        // offset未超过Kafka中的CURRENT-OFFSET时不允许提交
        if (this.kafkaOffset != null && offset <= this.kafkaOffset) {
            this.setCommitAllowed(false);
        } else {
            this.setKafkaOffset(offset);
        }
        // lastCommitPos advances even when the commit was refused above.
        this.setLastCommitPos(offset);
    }

    /**
     * The offset string must parse as a long; a non-numeric value throws NumberFormatException
     * before anything else runs.
     */
    public void writeDataAndCommit(String offset, String topic, String partition) throws IOException, InterruptedException {
        beforeCommit(Long.parseLong(offset), topic, partition);
        // The commit is skipped only when there is no blocking error table and commitAllowed is
        // false.
        if (!getErrTableBlock() && !this.getCommitAllowed()) {
            // An offset above kafkaOffset means beforeCommit allowed it, so the refusal came from
            // syncAllTablesToDWS finding that all tables failed.
            if (Long.parseLong(offset) > this.kafkaOffset) {
                LOGGER.info("Partition {}-{} offset {} should be committed but not: All tables failed. {}", topic, partition, offset, this.failedTablePos);
            } else {
                LOGGER.info("Partition {}-{} offset {} should be committed but not: CURRENT-OFFSET {} in Kafka >= offset {}. ",
                        topic, partition, offset, this.kafkaOffset, offset);
            }
        } else {
            // The pipeline commit comes before the local offset file is written.
            getPipeline().commit(offset);
            writeOffset(offset);
        }
    }

    /**
     * 处理完一批数据之后清除内存表/记录
     */
    public void clear() {
        // Only the batch state is reset; failed and catching-up positions, statistics,
        // commitAllowed and the client map are kept.
        this.setStartTime(System.currentTimeMillis());
        // 设置整个map的大小，不是单个表的内存大小
        this.setSize(0L);
        this.setHungry(false);
        this.setAllToDWS(false);
        this.tableDataMap.clear();
    }

    /**
     * 写入到offset文件
     */
    public void writeOffset(String offset) throws IOException {
        // FileWriter truncates the file, so it holds only the latest offset string with no
        // trailing newline.
        try (FileWriter fw = new FileWriter(getOffsetFile());
             BufferedWriter out = new BufferedWriter(fw)) {
            out.write(offset);
            out.flush();
        }
    }

    /**
     * 等待异步的 syncDwsTask 实例全部完成
     *
     * @return 失败的表数
     * @throws DwsOperatorException 任务执行异常
     */
    public int checkProcessFinished() throws DwsOperatorException {
        // Polls the tasks in list order. The first task holding an exception makes this method
        // rethrow it. The first task found not running adds its error-table count, is removed, and
        // the scan restarts, because the list has just changed. A running task causes a 100 ms
        // sleep before the next task is checked.
        int failed = 0;
        do {
            LOGGER.debug("Sync dws task size is {}", syncTasks.size());
            for (SyncDwsTask task : syncTasks) {
                if (task.getException() != null) {
                    throw task.getException();
                }
                if (!task.isRunning()) {
                    failed += task.getErrTableCount();
                    this.syncTasks.remove(task);
                    break;
                } else {
                    this.sleep(100);
                }
            }
        } while (syncTasks.size() != 0);
        return failed;
    }

    /**
     * An interrupt is logged and swallowed, so the polling loop keeps waiting.
     */
    private void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            String name = Thread.currentThread().getName();
            LOGGER.warn("Thread '{}' was interrupted, cannot sleep {} milliseconds.", name, millis);
        }
    }

    public BufferedWriter getAuditOffsetWriter() {
        return auditOffsetWriter;
    }

    public void setAuditOffsetWriter(BufferedWriter auditOffsetWriter) {
        this.auditOffsetWriter = auditOffsetWriter;
    }

    public BufferedWriter getAuditRecordWriter() {
        return auditRecordWriter;
    }

    public void setAuditRecordWriter(BufferedWriter auditRecordWriter) {
        this.auditRecordWriter = auditRecordWriter;
    }

    public BufferedWriter getKafkaRecordWriter() {
        return kafkaRecordWriter;
    }

    public void setKafkaRecordWriter(BufferedWriter kafkaRecordWriter) {
        this.kafkaRecordWriter = kafkaRecordWriter;
    }

    /**
     * 表同步失败时记录其重启后恢复的位置：
     * 取上次提交的位置与追赶表位置（或Kafka中的offset）中较大者；已记录的失败表不再更新
     */
    public void updateFailedTablePos(String table) {
        // The buffer is dropped first, even when the table already has a recorded position.
        this.getTableDataMap().remove(table);
        Long recoveryPos = this.getLastCommitPos();
        // The first recorded restart position for a table is kept; later failures do not move it.
        if (this.failedTablePos.containsKey(table)) {
            return;
        }
        // Example: with lastCommitPos 500 and a catching-up position of 650, the table restarts
        // from 650 and leaves the catching-up map. Without such an entry but with kafkaOffset 700,
        // it restarts from 700.
        if (this.tableBeforeKafkaPos != null && this.tableBeforeKafkaPos.containsKey(table)) {
            Long startPosInFile = this.tableBeforeKafkaPos.get(table);
            if (startPosInFile != null && startPosInFile > recoveryPos) {
                recoveryPos = startPosInFile;
            }
            this.tableBeforeKafkaPos.remove(table);
        } else if (this.kafkaOffset != null && this.kafkaOffset > recoveryPos) {
            recoveryPos = this.kafkaOffset;
        }
        LOGGER.info("Failed table {} and its Position {} to be continued when restart the process. " +
                "Last position successfully sync to DWS in this thread is {}.", table, recoveryPos, this.getLastCommitPos());
        this.failedTablePos.put(table, recoveryPos);
    }

    /**
     * 为表创建dwsclient并初始化临时表
     */
    public void createTableClient(String table, DwsConfiguration dwsConf) {
        // Unlike syncTableToDWS, the passed configuration is reparsed in place instead of on a
        // copy.
        boolean processThisTable = new ConfigurationsParser().reparseConfigFile(dwsConf,
                this.tableDataMap.get(table).getSchemaName(), this.tableDataMap.get(table).getTableName());
        if (!processThisTable) {
            LOGGER.error("Process data failed caused by destination does not exist, table is {}.", table);
            throw new SqoopException(CoreError.CORE_0099, "Process data failed caused by destination does not exist.");
        }
        try {
            // The client is registered only after its temporary table is initialized from this
            // table's buffer. Any failure is wrapped in DwsRunTimeException, and no map entry is
            // added.
            DwsClient client = new DwsClient(dwsConf);
            client.initTmpTable(this.tableDataMap.get(table));
            // The map is keyed by table and static, so a later call for the same table replaces
            // the client for every TableData instance.
            TABLE_CLIENT_MAP.put(table, client);
        } catch (SQLException | DwsOperatorException | IOException e) {
            LOGGER.error("TableData.createTableClient is error, e: {}", ThrowableUtil.stackTraceToString(e));
            throw new DwsRunTimeException("createTableClient is error");
        }

    }
}
