/*
 * Runs as a task that turns buffered CSV data into rows of a temporary insert table and then
 * replays those rows into the target table. The constructor pulls column, primary-key and
 * extend-field metadata from the client and fixes the column separator. run builds the row text,
 * either by the direct-insert path or by parsing the CSV buffer, and hands it to
 * processInfoToTable. That method creates the temp table if needed, copies the text in, clears
 * insertInfos and triggers the replay, all on one session. Failures are kept in the inherited
 * exception field, and running is cleared when run ends, whatever the outcome.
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

public class InsertFileProcessorTask extends FileProcessorTask {
    private static final Logger LOGGER = LoggerFactory.getLogger(InsertFileProcessorTask.class);

    /**
     * Throws DwsOperatorException before the remaining metadata fields are assigned when the
     * client reports no temp table columns. running is set true last, after every field is in
     * place.
     */
    public InsertFileProcessorTask(DwsConfiguration conf, DwsClient dwsClient, DataTupleBuffer dataBuffer)
            throws DwsOperatorException {
        this.client = dwsClient;
        this.conf = conf;
        tmpTableColumns = this.client.getTmpTableColumns();
        if (tmpTableColumns == null) {
            throw new DwsOperatorException("Table Columns is null. Can not processData csv data.");
        }
        this.prmKeys = this.client.getTmpPrmKeys();
        this.isPrimaryKeyTable = isPrimaryKeyTable();
        this.extendFieldPos = client.getExtendFieldTempPos();
        this.dataBuffer = dataBuffer;
        if (conf.getOpCsvColumnSeparator() == null) {
            this.separator = CommonUtil.DATA_SEPRATOR;
        } else {
            // Only the first character of the configured separator is used, so a setting of "||"
            // splits on '|'. With no setting, the CommonUtil default applies.
            this.separator = conf.getOpCsvColumnSeparator().toCharArray()[0];
        }
        insertInfos = new HashMap<>();
        running = true;
    }

    /**
     * 执行方法,实现类继承后重写该方法
     */
    @Override
    public void run() {
        // Thread id modulo the thread count, made non-negative: with id 13 and 4 threads it gives
        // 1. It tags the log lines and is passed to the direct-insert builder. It is computed
        // before the try, so an error here is not handled by the catch below.
        int num = Math.abs((int) Thread.currentThread().getId() % conf.getThreadCount());
        try {
            LOGGER.info("Task {} as InsertFileProcessorTask-thread{}-hash{} thread start.", this,
                    Thread.currentThread().getId(), num);
            // Resolved on each run. processInfoToTable uses this name both when creating the temp
            // table and when copying into it.
            this.insTableName = client.getTempTableName(conf.getSchema(), conf.getTable(),
                    TempTableTypeEnum.TMP_INSERT_TABLE.getValue());

            // Primary-key tables never take the direct-insert path, even when it is enabled. They
            // always parse the CSV buffer, passing insertInfos along.
            if (conf.getIsInsertToDatabaseDirectly() && !isPrimaryKeyTable) {
                //直接插入数据库，主键表不支持插入直接插入数据库
                long timer1 = System.currentTimeMillis();
                StringBuilder sb = processInfoInMemoryWithInsertDirectly(num);
                long timer2 = System.currentTimeMillis();
                LOGGER.info("{} InsertFileProcessorTask-thread{}-hash{} build INS-WithInsertDirectly data from csv cost: {} ms.",
                        ModuleInfo.MODULE_TIMER.getValue(), Thread.currentThread().getId(), num,
                        Math.subtractExact(timer2, timer1));
                LOGGER.info("InsertFileProcessorTask-thread{}-hash{} end of build copy INS-WithInsertDirectly map info. " +
                                "Ready to copy data to {}.", Thread.currentThread().getId(), num, insTableName);
                processInfoToTable(num, sb);
            } else {
                long timer1 = System.currentTimeMillis();
                StringBuilder sb = getDataFromCsv(readCsvBuffer(dataBuffer), insertInfos, true);
                long timer2 = System.currentTimeMillis();
                LOGGER.info("{} InsertFileProcessorTask-thread{}-hash{} build data from csv cost: {} ms.",
                        ModuleInfo.MODULE_TIMER.getValue(), Thread.currentThread().getId(), num,
                        Math.subtractExact(timer2, timer1));
                LOGGER.info("InsertFileProcessorTask-thread{}-hash{} end of build copy map info." +
                        "Ready to copy data to {}.", Thread.currentThread().getId(), num, insTableName);
                processInfoToTable(num, sb);
            }
        } catch (Throwable e) {
            LOGGER.error("{} InsertFileProcessorTask-thread{}-hash{} error {}", ModuleInfo.MODULE_PROCESS_DATA.getValue(),
                    Thread.currentThread().getId(), num, e);
            exception = e;
        } finally {
            LOGGER.info("{} InsertFileProcessorTask-thread{}-hash{} is done.", ModuleInfo.MODULE_PROCESS_DATA.getValue(),
                    Thread.currentThread().getId(), num);
            running = false;
        }
    }

    /**
     * 数据拷贝到临时表并回放到原始表
     * @param num num
     * @param sb sb
     * @throws SQLException SQLException
     * @throws IOException IOException
     * @throws DwsOperatorException DwsOperatorException
     * @throws InterruptedException InterruptedException
     */
    private void processInfoToTable(int num, StringBuilder sb) throws SQLException, IOException, DwsOperatorException,
            InterruptedException {
        // A null or empty builder means there is nothing to load: no session is opened, no table
        // is created and no replay runs.
        if (sb != null && sb.length() > 0) {
            LOGGER.info("{} InsertFileProcessorTask-thread{}-hash{} begin to copy data to temp table and replay to" +
                    " origin table.", ModuleInfo.MODULE_TIMER.getValue(), Thread.currentThread().getId(), num);
            String values = sb.toString();
            // The text is captured first and then the caller's builder is emptied.
            sb.delete(0, sb.length());

            // Temp table creation, copy and replay share this single connection, which is closed
            // when the block ends, including on exception.
            try (Connection session = client.getClient().getSessionConnection()) {
                // With a global temp table configured, nothing is created here; otherwise the
                // table is created on this session before the copy.
                if (!conf.isUseGlobalTempTable()) {
                    long time1 = System.currentTimeMillis();
                    client.createTempTable(conf.getSchema(), conf.getTable(),
                            TempTableTypeEnum.TMP_INSERT_TABLE.getValue(), session);
                    long time2 = System.currentTimeMillis();
                    LOGGER.info("{} InsertFileProcessorTask-thread{}-hash{} create temp table:{}, cost: {} ms.",
                            ModuleInfo.MODULE_TIMER.getValue(), Thread.currentThread().getId(), num, insTableName,
                            Math.subtractExact(time2, time1));
                }

                long timer1 = System.currentTimeMillis();
                long copyLines = copyData(values, insTableName, session);
                long timer2 = System.currentTimeMillis();
                LOGGER.info("{} InsertFileProcessorTask-thread{}-hash{} copy data to temp table:{}, lines:{} cost: {} ms.",
                        ModuleInfo.MODULE_TIMER.getValue(), Thread.currentThread().getId(), num, insTableName, copyLines,
                        Math.subtractExact(timer2, timer1));
                // Cleared after the copy and before the replay, so insertInfos is already empty if
                // the replay fails.
                if (insertInfos != null && insertInfos.size() > 0) {
                    insertInfos.clear();
                }
                // 回放数据,将数据回放到原表
                client.replayDataToOrigin(true, false, false, false, session);
                // Measured from timer2, the end of the copy, so this duration also covers clearing
                // insertInfos.
                long timer3 = System.currentTimeMillis();
                LOGGER.info("{} InsertFileProcessorTask-thread{}-hash{} replay to origin table cost: {} ms.",
                        ModuleInfo.MODULE_TIMER.getValue(), Thread.currentThread().getId(), num,
                        Math.subtractExact(timer3, timer2));
                LOGGER.info("{} InsertFileProcessorTask-thread{}-hash{} end of copy data to temp table and replay " +
                        "to origin table.", ModuleInfo.MODULE_TIMER.getValue(), Thread.currentThread().getId(), num);
            }
        }
    }
}
