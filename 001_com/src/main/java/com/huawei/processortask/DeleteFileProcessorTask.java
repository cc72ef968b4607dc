/*
 * Applies a buffer of delete records from CSV data to a database table through temporary tables.
 * The constructor reads the temp table columns, primary keys and extend-field positions from the
 * DwsClient and picks the column separator. run then builds the rows and copies them into an
 * insert, delete-flag or delete temp table over one session connection. It then calls
 * replayDataToOrigin on that session to apply them. run stores any Throwable in exception and
 * clears running in a finally block, so an owner can poll running and then inspect exception.
 */
package com.huawei.processortask;

import com.huawei.dws.DataTupleBuffer;
import com.huawei.dws.DwsClient;
import com.huawei.dws.DwsConfiguration;
import com.huawei.dws.ModuleInfo;
import com.huawei.dws.TempTableTypeEnum;
import com.huawei.gds.kafka.common.exception.DwsOperatorException;
import com.huawei.gds.kafka.common.utils.CommonUtil;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Assigns the inherited fields client, conf, dataBuffer, separator, deleteInfos, running and
 * exception. The temp table name each path uses is set in run before the processing methods read
 * it.
 */
public class DeleteFileProcessorTask extends FileProcessorTask {
    private static final Logger LOGGER = LoggerFactory.getLogger(DeleteFileProcessorTask.class);

    /**
     * Fails with DwsOperatorException when the client returns no temp table columns, because CSV
     * rows cannot be built without them. prmKeys is assigned before isPrimaryKeyTable() is called.
     */
    public DeleteFileProcessorTask(DwsConfiguration conf, DwsClient dwsClient, DataTupleBuffer dataBuffer)
        throws DwsOperatorException {
        this.client = dwsClient;
        this.conf = conf;
        this.tmpTableColumns = client.getTmpTableColumns();
        if (this.tmpTableColumns == null) {
            throw new DwsOperatorException("Table Columns is null. Can not processData csv data.");
        }

        // 初始化目标表主键字段名集合
        this.prmKeys = client.getTmpPrmKeys();
        // 获取表是否包含主键
        this.isPrimaryKeyTable = isPrimaryKeyTable();

        // 初始化扩展列位置
        this.extendFieldPos = client.getExtendFieldTempPos();

        this.dataBuffer = dataBuffer;
        // With no configured separator, CommonUtil.DATA_SEPRATOR is used. Otherwise only the first
        // character counts, so "||" yields '|' and an empty string has no character to take.
        if (conf.getOpCsvColumnSeparator() == null) {
            this.separator = CommonUtil.DATA_SEPRATOR;
        } else {
            this.separator = conf.getOpCsvColumnSeparator().toCharArray()[0];
        }
        // deleteInfos starts empty here, is handed to getDataFromCsv in run, and is emptied in
        // processInfoToTable before replay.
        this.deleteInfos = new HashMap<>();
        // running is set at construction rather than when run starts, so a created but unstarted
        // task already reads as running.
        this.running = true;
    }

    @Override
    public void run() {
        // num only tags log lines: the thread id is cast to int, reduced modulo the thread count
        // and made non-negative. For example, id 17 with 4 threads gives 1. It is computed before
        // the try, so a failure here is neither caught nor stored.
        int num = Math.abs((int)Thread.currentThread().getId() % conf.getThreadCount());
        try {
            LOGGER.info("Task {} as DeleteFileProcessorTask-thread{}-hash{} thread start.", this,
                Thread.currentThread().getId(), num);
            // Insert-directly mode applies only to tables without a primary key. Keyed tables, or
            // insert-directly turned off, take the delete or delete-flag path instead.
            if (conf.getIsInsertToDatabaseDirectly() && !this.isPrimaryKeyTable) {
                insTableName = client.
                    getTempTableName(conf.getSchema(), conf.getTable(),
                        TempTableTypeEnum.TMP_INSERT_TABLE.getValue());
                long timer1 = System.currentTimeMillis();
                // The whole payload is built in memory before any session connection is opened.
                StringBuilder sb = processInfoInMemoryWithInsertDirectly(num);
                long timer2 = System.currentTimeMillis();
                LOGGER.info(
                    "{} DeleteFileProcessorTask-thread{}-hash{} " +
                        "build DEL-WithInsertDirectly data from csv cost: {} ms.",
                    ModuleInfo.MODULE_TIMER.getValue(), Thread.currentThread().getId(), num,
                    Math.subtractExact(timer2, timer1));
                LOGGER.info("DeleteFileProcessorTask-thread{}-hash{} end to build copy map info. " +
                        "ready to copy data to {}.", Thread.currentThread().getId(), num, insTableName);
                processInfoToTableWithInsertDirectly(num, sb);
            } else {
                // A non-empty opDelFlag selects the delete-flag temp table, otherwise the delete
                // temp table. processInfoToTable repeats this same test, so the name it reads is
                // the one set here.
                if (conf.getOpDelFlag() != null && !conf.getOpDelFlag().isEmpty()) { //opdelflag
                    delFlagTableName = client.getTempTableName(conf.getSchema(), conf.getTable(), TempTableTypeEnum.TMP_DELFLAG_TABLE.getValue());
                } else { //all delete
                    delTableName = client.getTempTableName(conf.getSchema(), conf.getTable(), TempTableTypeEnum.TMP_DELETE_TABLE.getValue());
                }
                long timer1 = System.currentTimeMillis();
                // readCsvBuffer turns the buffer into CSV input, and getDataFromCsv builds the
                // copy payload from it, receiving deleteInfos and true.
                StringBuilder sb = getDataFromCsv(readCsvBuffer(dataBuffer), deleteInfos, true);
                long timer2 = System.currentTimeMillis();
                LOGGER.info("{} DeleteFileProcessorTask-thread{}-hash{} build data from csv cost: {} ms.",
                    ModuleInfo.MODULE_TIMER.getValue(), Thread.currentThread().getId(), num,
                    Math.subtractExact(timer2, timer1));
                LOGGER.info("DeleteFileProcessorTask-thread{}-hash{} end of build copy map info. ready to copy data ", Thread.currentThread().getId(), num);
                processInfoToTable(num, sb);
            }
        } catch (Throwable e){
            LOGGER.error("{} DeleteFileProcessorTask-thread{}-hash{} error {}", ModuleInfo.MODULE_PROCESS_DATA.getValue(), Thread.currentThread().getId(), num, e);
            this.exception = e;
        } finally {
            LOGGER.info("{} DeleteFileProcessorTask-thread{}-hash{} is done.", ModuleInfo.MODULE_PROCESS_DATA.getValue(), Thread.currentThread().getId(), num);
            running = false;
        }
    }

    private void processInfoToTableWithInsertDirectly(int num, StringBuilder sb) throws SQLException, IOException,
        DwsOperatorException {
        // A null or empty builder skips everything, including opening a session and replaying, so
        // nothing is written on this path.
        if (sb != null && sb.length() > 0) {
            LOGGER.debug("sb.length() {}", sb.length());
            String values = sb.toString();
            // The builder is emptied once its text is taken into values, so the next debug line
            // logs a length of 0.
            sb.delete(0, sb.length());
            LOGGER.debug("start to copy sb.length() {}", sb.length());
            // All steps share one session connection, closed by try-with-resources after replay. A
            // non-global temp table is created on this session, and the copy and replay run on
            // that same session.
            try (Connection session = client.getClient().getSessionConnection()) {
                if (!this.conf.isUseGlobalTempTable()) {
                    long time1 = System.currentTimeMillis();
                    client.createTempTable(conf.getSchema(), conf.getTable(),
                        TempTableTypeEnum.TMP_INSERT_TABLE.getValue(), session);
                    long time2 = System.currentTimeMillis();
                    LOGGER.info("DeleteFileProcessorTask-thread{}-hash{} create temp table: {}, cost: {} ms. DELETE-WithInsertDirectly",
                        Thread.currentThread().getId(), num, insTableName, Math.subtractExact(time2, time1));
                }
                long timer1 = System.currentTimeMillis();
                // copyData returns the line count that is logged. Here the copy cost excludes temp
                // table creation, because timer1 is taken after it.
                long copyLines = copyData(values, insTableName, session);
                long timer2 = System.currentTimeMillis();
                LOGGER.info(
                    "DeleteFileProcessorTask-thread{}-hash{} copy data to temp table: {} lines: {} cost: {} ms. DELETE-WithInsertDirectly.",
                    Thread.currentThread().getId(), num, insTableName, copyLines, Math.subtractExact(timer2, timer1));
                // Unlike processInfoToTable, which passes false first and then its own delete
                // flags, this path passes true first and false for the other three.
                client.replayDataToOrigin(true, false, false, false, session);
            }
        }
    }

    /**
     * Copies the built rows into the delete-flag or the delete temp table, then replays onto the
     * origin table in the same session. processDelete and processDeleteFlag record which temp
     * table received data.
     */
    private void processInfoToTable(int num, StringBuilder sb) throws SQLException, IOException, DwsOperatorException {
        LOGGER.info(
            "{} DeleteFileProcessorTask-thread{}-hash{} begin to copy data to temp table and replay to origin table.",
            ModuleInfo.MODULE_TIMER.getValue(), Thread.currentThread().getId(), num);
        boolean processDelete = false;
        boolean processDeleteFlag = false;
        // timer1 starts before the session opens, so the copy cost logged in either branch
        // includes connecting and temp table creation.
        long timer1 = System.currentTimeMillis();
        // 上传临时表数据
        try (Connection session = client.getClient().getSessionConnection()) {
            // Uses the same opDelFlag test as run, plus a non-empty builder, so delFlagTableName
            // is already set whenever this branch runs.
            if (conf.getOpDelFlag() != null && !conf.getOpDelFlag().isEmpty() && sb != null && sb.length() > 0) { //opdelflag
                if (!conf.isUseGlobalTempTable()) {
                    long time1 = System.currentTimeMillis();
                    client.createTempTable(conf.getSchema(), conf.getTable(), TempTableTypeEnum.TMP_DELFLAG_TABLE.getValue(), session);
                    long time2 = System.currentTimeMillis();
                    LOGGER.info("DeleteFileProcessorTask-thread{}-hash{} copy data to temp table: {}, cost: {} ms. DELETE-WithInsertDirectly",
                        Thread.currentThread().getId(), num, delFlagTableName,Math.subtractExact(time2, time1));
                }
                LOGGER.info("end to build copy map info. ready to copy {} info to {}.", readDeleteNum, delFlagTableName);
                long copyLines = copyData(sb.toString(), delFlagTableName, session); // 上传临时表数据
                long timer2 = System.currentTimeMillis();
                LOGGER.info(
                    "DeleteFileProcessorTask-thread{}-hash{} copy data to temp table: {} lines: {} cost: {} ms. DELETE-WithInsertDirectly",
                    Thread.currentThread().getId(), num, delFlagTableName, copyLines, Math.subtractExact(timer2, timer1));
                processDeleteFlag = true;
            } else if (sb != null && sb.length() > 0) { //all delete
                if (!conf.isUseGlobalTempTable()) {
                    long time1 = System.currentTimeMillis();
                    client.createTempTable(conf.getSchema(), conf.getTable(),
                        TempTableTypeEnum.TMP_DELETE_TABLE.getValue(), session);
                    long time2 = System.currentTimeMillis();

                    LOGGER.info("DeleteFileProcessorTask-thread{}-hash{} copy data to temp table: {}, cost: {} ms. DELETE-WithInsertDirectly"
                        , Thread.currentThread().getId(), num, delTableName, Math.subtractExact(time2, time1));
                }
                LOGGER.info("end to build copy map info. ready to copy {} info to {}.", readDeleteNum, delTableName);
                long copyLines = copyData(sb.toString(), delTableName, session); // 上传临时表数据
                long timer2 = System.currentTimeMillis();
                LOGGER.info(
                    "DeleteFileProcessorTask-thread{}-hash{} copy data to temp table: {} lines: {} cost: {} ms. DELETE-WithInsertDirectly",
                    Thread.currentThread().getId(), num, delTableName, copyLines, Math.subtractExact(timer2, timer1));
                processDelete = true;
            }
            long timer3 = System.currentTimeMillis();
            LOGGER.info("{} DeleteFileProcessorTask-thread{}-hash{} copy data to temp table: {} ms.",
                ModuleInfo.MODULE_TIMER.getValue(), Thread.currentThread().getId(), num,
                Math.subtractExact(timer3, timer1));
            // completeTmp needs both least-log mode and at least one primary key. For example,
            // least-log on with an empty key list gives false.
            boolean completeTmp =
                conf.getIsLeastLog() && prmKeys != null && prmKeys.size() > 0;

            // deleteInfos is emptied before replay, whether or not a copy took place.
            if (deleteInfos != null && deleteInfos.size() > 0) {
                deleteInfos.clear();
            }
            // 将临时表的操作结果应用到目标表
            client.replayDataToOrigin(false, processDelete, processDeleteFlag, completeTmp, session);
            long timer4 = System.currentTimeMillis();
            LOGGER.info("{} DeleteFileProcessorTask-thread{}-hash{} replay to origin table: {} ms.",
                ModuleInfo.MODULE_TIMER.getValue(), Thread.currentThread().getId(), num,
                Math.subtractExact(timer4, timer3));
            LOGGER.info(
                "{} DeleteFileProcessorTask-thread{}-hash{} end of copy data to temp table and replay to origin table.",
                ModuleInfo.MODULE_TIMER.getValue(), Thread.currentThread().getId(), num);
        }
    }
}
