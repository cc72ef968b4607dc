package com.huawei.processortask;

import com.huawei.StreamStage;
import com.huawei.dws.DwsClient;
import com.huawei.dws.DwsConfiguration;
import com.huawei.dws.ModuleInfo;
import com.huawei.dws.TempTableTypeEnum;
import com.huawei.gds.kafka.common.exception.DwsOperatorException;
import com.huawei.gds.kafka.common.utils.CommonUtil;
import com.huawei.gds.kafka.common.utils.Pair;
import com.huawei.gds.kafka.source.CDCRecord;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Used for mix-CsvProcessorTask
 *
 */
public class MixFileProcessorTask extends FileProcessorTask {
    private static final Logger LOGGER = LoggerFactory.getLogger(MixFileProcessorTask.class);

    private List<String> updateBefore = null;

    /**
     * MixFileProcessorTask construction
     *
     * @param conf     configuration info
     * @param client   communication with DWS
     * @param infoList CSV file info list
     * @throws DwsOperatorException if the temp table columns are null
     */
    public MixFileProcessorTask(DwsConfiguration conf, DwsClient client,
                                               List<List<String>> infoList) throws DwsOperatorException {
        initConstructor(conf, client);
        this.originInfos = infoList;
    }

    public MixFileProcessorTask(DwsConfiguration conf, DwsClient client, CSVParser records) throws DwsOperatorException {
        initConstructor(conf, client);
        this.records = records;
    }

    public MixFileProcessorTask(DwsConfiguration conf, DwsClient client, List<CSVParser> recordsList,
                                          boolean useMoreFiles) throws DwsOperatorException {
        initConstructor(conf, client);
        this.recordsList = recordsList;
    }

    private void initConstructor(DwsConfiguration conf, DwsClient client) throws DwsOperatorException {
        this.client = client;
        this.conf = conf;
        tmpTableColumns = this.client.getTmpTableColumns();
        if (tmpTableColumns == null) {
            throw new DwsOperatorException("Table Columns is null. Can not processData csv data.");
        }

        distKeys = this.client.getTmpDistKeys();
        prmKeys = this.client.getTmpPrmKeys();
        isPrimaryKeyTable = isPrimaryKeyTable();
        extendFieldPos = this.client.getExtendFieldTempPos();

        insertInfos = new HashMap<>();
        deleteInfos = new HashMap<>();
        if (conf.getOpDelFlag() != null && !conf.getOpDelFlag().isEmpty()) {
            deleteFlagInfos = new HashMap<>();
        }

        running = true;
    }

    @Override
    public void run() {
        int num = Math.abs((int) Thread.currentThread().getId() % conf.getThreadCount());
        try {
            LOGGER.info("Task {} as MixFileProcessorTask-thread{}-hash{} thread start.",
                this, Thread.currentThread().getId(), num);

            insTableName = client.getTempTableName(conf.getSchema(), conf.getTable(),
                                TempTableTypeEnum.TMP_INSERT_TABLE.getValue());
            delTableName = client.getTempTableName(conf.getSchema(), conf.getTable(),
                                TempTableTypeEnum.TMP_DELETE_TABLE.getValue());
            if (conf.getOpDelFlag() != null && !conf.getOpDelFlag().isEmpty()) {
                delFlagTableName = client.getTempTableName(conf.getSchema(), conf.getTable(),
                                TempTableTypeEnum.TMP_DELFLAG_TABLE.getValue());
            }

            if (conf.getIsInsertToDatabaseDirectly() && !isPrimaryKeyTable) {
                StringBuilder sb = processInfoInMemoryWithInsertDirectly(num);

                processInfoToTable(num, sb);
            } else {
                processInfoInMemory(num);

                processInfoToTable(num);
            }

            LOGGER.info("{} MixFileProcessorTask-thread{}-hash{} thread is done",
                ModuleInfo.MODULE_PROCESS_DATA.getValue(),
                Thread.currentThread().getId(), num);
        } catch (Throwable e) {
            LOGGER.error("{} MixFileProcessorTask-thread{}-hash{} error {}",
                ModuleInfo.MODULE_PROCESS_DATA.getValue(),
                Thread.currentThread().getId(), num, e);
            exception = e;
        } finally {
            running = false;
        }
    }

    @Override
    public StringBuilder processInfoInMemoryWithInsertDirectly(int num)
            throws DwsOperatorException, IOException {
        LOGGER.debug("{} begin to process data in memory for MIX-WithInsertDirectly data.",
                ModuleInfo.MODULE_PROCESS_DATA.getValue());
        long timer1 = System.currentTimeMillis();

        // Used for send data to DWS
        StringBuilder sb = new StringBuilder(157286400);

        if (conf.getThreadCount() > 1 && originInfos != null && originInfos.size() > 0) {
            for (List<String> list : originInfos) {
                StringBuilder distKey = new StringBuilder();
                for (Pair<String, Integer> p : distKeys) {
                    distKey.append(list.get(p.getSecond() - 1));
                }

                if (num == Math.abs(distKey.toString().hashCode() % conf.getThreadCount())) {
                    processOriginalInfoWithInsertDirectly(list, sb);
                }
            }
        } else if (conf.getThreadCount() == 1 && records != null) {
            getDataFromCsv(records, sb);
        } else if (conf.getThreadCount() == 1 && recordsList != null) {
            for (CSVParser csvRecords : recordsList) {
                getDataFromCsv(csvRecords, sb);
            }
        } else {
            LOGGER.error("{} threadCount originInfos {} or records {} is error.",
                ModuleInfo.MODULE_PROCESS_DATA.getValue(), originInfos, records);
        }

        long timer2 = System.currentTimeMillis();
        LOGGER.info("{} MixFileProcessorTask-thread{}-hash{} build MIX-WithInsertDirectly data from csv " +
                        "cost: {} ms. Ready to copy data to temp table {}",
                 ModuleInfo.MODULE_TIMER.getValue(),
                 Thread.currentThread().getId(), num,
                 Math.subtractExact(timer2, timer1), insTableName);
        LOGGER.debug("{} insert size: {}, update size: {}, delete size: {}",
                ModuleInfo.MODULE_PROCESS_DATA.getValue(),
                getReadInsertNum(), getReadUpdateNum(), getReadDeleteNum());
        LOGGER.debug("{} end of process data in memory for MIX-WithInsertDirectly data.",
                ModuleInfo.MODULE_PROCESS_DATA.getValue());

        return sb;
    }

    private void processOriginalInfoWithInsertDirectly(List<String> list, StringBuilder sb) {
        for (int i = 0; i < list.size(); i++) {
            addInfoWithQuotes(sb, list.get(i), i);
            if (i != list.size() - 1) {
                sb.append(",");
            } else {
                sb.append("\n");
            }
        }

        // No update and delete, readInsertNums are always equal to writeInsertNums
        ++readInsertNum;
        ++writeInsertNum;
    }

    private void processInfoInMemory(int num) throws DwsOperatorException, IOException {
        LOGGER.debug("MixFileProcessorTask-thread{}-hash{} begin to process data in memory.",
                Thread.currentThread().getId(), num);
        long timer1 = System.currentTimeMillis();

        if (conf.getThreadCount() > 1 && originInfos != null && originInfos.size() > 0) {
            for (List<String> list : originInfos) {
                StringBuilder distKey = new StringBuilder();
                for (Pair<String, Integer> p : distKeys) {
                    distKey.append(list.get(p.getSecond() - 1));
                }

                if (num == Math.abs(distKey.toString().hashCode() % conf.getThreadCount())) {
                    processOriginalInfo(list);
                }
            }
        } else if (conf.getThreadCount() == 1 && records != null) {
            processDataFromCsv(records);
        } else if (conf.getThreadCount() == 1 && recordsList != null) {
            try {
                for (CSVParser csvRecords : recordsList) {
                    processDataFromCsv(csvRecords);
                }
            } finally {
                // the parsers after a failing one are closed too
                for (CSVParser csvRecords : recordsList) {
                    csvRecords.close();
                }
            }
        }
        else {
            LOGGER.info("MixFileProcessorTask-thread{}-hash{} originInfos {} or records {} is error.",
                    Thread.currentThread().getId(), num, originInfos, records);
        }

        long timer2 = System.currentTimeMillis();
        LOGGER.info("{} MixFileProcessorTask-thread{}-hash{} process data in memory cost: {} ms. " +
                "insert size: {}, update size: {}, delete size: {}",
                ModuleInfo.MODULE_TIMER.getValue(),
                Thread.currentThread().getId(), num,
                Math.subtractExact(timer2, timer1),
                getReadInsertNum(), getReadUpdateNum(), getReadDeleteNum());
        LOGGER.debug("MixFileProcessorTask-thread{}-hash{} end of process data in memory.",
                Thread.currentThread().getId(), num);
    }

    private void processDataFromCsv(CSVParser csvRecords) throws DwsOperatorException, IOException {
        boolean isCsvHeader = true;
        List<String> csvHeader = new ArrayList<>();
        List<String> dataOrder = new ArrayList<>();

        try {
            for (CSVRecord record : csvRecords) {
                List<String> list = new ArrayList<>();

                if (isCsvHeader) {
                    resolveDataOrder(dataOrder, csvHeader, record);

                    isCsvHeader = false;
                    continue;
                }

                parseCsvData(csvHeader, list, record, dataOrder);
                processOriginalInfo(list);
            }
        } finally {
            csvRecords.close();
        }
    }

    private void parseCsvData(List<String> csvHeader, List<String> list, CSVRecord record, List<String> dataOrder) throws DwsOperatorException {
        if (dataOrder != null && dataOrder.size() > 0 && (!CDCRecord.isNeedExtendField() || csvHeader.size() > 6)) {
            for (String order : dataOrder) {
                if (order == null) {
                    list.add(null);
                } else {
                    // Remove double quotes and add data to one line
                    if (order.startsWith("\"") && order.endsWith("\"")) {
                        list.add(order.substring(1, order.length() - 1));
                    } else if (Integer.parseInt(order) < 0 || Integer.parseInt(order) >= csvHeader.size()) {
                        throw new DwsOperatorException("wrong dataOrder " + order);
                    } else {
                        list.add(record.get(Integer.parseInt(order)));
                    }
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
    }

    private void processOriginalInfo(List<String> info) throws DwsOperatorException {
        StringBuilder key = new StringBuilder();

        // Build the map key:
        // a. Primary key table uses the primary key
        // b. Non primary key table uses the table fields except the extension fields
        if (isPrimaryKeyTable) {
            for (int i = 0; i < prmKeys.size(); i++) {
                Pair<String, Integer> p = prmKeys.get(i);
                if (i != 0) {
                    key.append(CommonUtil.KEY_SEPRATOR);
                }
                key.append(info.get(p.getSecond() - 1));
            }
        } else {
            for (int i = 0; i < info.size(); i++) {
                if (!extendFieldPos.contains(i)) {
                    key.append(info.get(i)).append(CommonUtil.KEY_SEPRATOR);
                }
            }
        }

        if (conf.getIsLeastLog() && isPrimaryKeyTable && prmKeys.size() > 0) {
            processOriginInfoWithKeyByLeastLog(key.toString(), info);
        } else if (!conf.getIsLeastLog()){
            processOriginInfoWithKey(key.toString(), info);
        } else {
            throw new DwsOperatorException("DWS table should contain primary key" +
                    " when Oracle log is in PKUI mode.");
        }
    }

    private void processOriginInfoWithKeyByLeastLog(String key, List<String> cols) throws DwsOperatorException {
        // get the op_type field
        String opType = cols.get(extendFieldPos.get(1));

        LOGGER.debug("end to read data, start to read data {} primaryKey is  {}", cols, key);

        // determine the optype
        switch (opType) {
            case "I":
                // Add data directly to the insert(updaate) map
                // This map key can be a primary key or a whole data exclude ext col
                for (Pair<String, Integer> p : prmKeys) {
                    cols.add(cols.get(p.getSecond() - 1));
                }
                insertInfos.put(key, cols);
                ++readInsertNum;
                ++writeInsertNum;
                break;
            case "U":
                // the data contain two log, one is op_position = BEFORE, the other is op_position = AFTER
                // we need to combie these two log to one type log
                String opPosition = cols.get(extendFieldPos.get(4));

                if (opPosition.equalsIgnoreCase("before")) {
                    // first insert this before log into the deleteInfo, just like store the begin state of the data
                    // judge if contain the insert flag
                    if (insertInfos.containsKey(key)) {
                        buildWholeDataWithPrimaryKey(insertInfos.get(key), cols);
                        insertInfos.remove(key);
                        --writeInsertNum;
                    } else {
                        // copy the data key to last position,
                        // just like locate the primary key column at fixed position in table cols
                        for (Pair<String, Integer> p : prmKeys) {
                            cols.add(cols.get(p.getSecond() - 1));
                        }
                    }
                    deleteInfos.put(key, cols);
                    // record before log data for following narrowing
                    updateBefore = cols;
                } else if (opPosition.equalsIgnoreCase("after")){
                    LOGGER.debug("processOriginInfoWithKey primaryKey is {}", key);
                    // when comes after log, first build the complete data
                    buildWholeDataWithPrimaryKey(updateBefore, cols);
                    insertInfos.put(key, cols);
                    ++readUpdateNum;
                    ++writeUpdateNum;
                    // clear pre log data
                    updateBefore = null;
                } else {
                    throw new DwsOperatorException("Can not recognize op_position：" + opPosition);
                }

                break;
            case "D":
                LOGGER.debug("processOriginInfoWithKey primaryKey is {}", key);
                // fill the delete data from a pending insert of the same key
                if (insertInfos.containsKey(key)) {
                    buildWholeDataWithPrimaryKey(insertInfos.get(key), cols);
                    insertInfos.remove(key);
                    --writeInsertNum;
                } else {
                    // copy the data key to last position,
                    // just like locate the primary key column at fixed position in table cols
                    for (Pair<String, Integer> p : prmKeys) {
                        cols.add(cols.get(p.getSecond() - 1));
                    }
                }

                if (conf.getOpDelFlag() != null && !conf.getOpDelFlag().isEmpty()) {
                    deleteFlagInfos.put(key, cols);
                } else {
                    deleteInfos.put(key, cols);
                }
                ++readDeleteNum;
                ++writeDeleteNum;
                break;
            default:
                LOGGER.error("Failed to parse op_type {} in CSV data.", opType);
                throw new DwsOperatorException("Failed to parse op_type in CSV data：" + opType);
        }
    }

    private void buildWholeDataWithPrimaryKey(List<String> earlierInfo, List<String> currentInfo) {
        for (int i = 0; i < tmpTableColumns.size(); i++) {
            // when earlierInfo col value not null while currentInfo col value is null
            // than used earlierInfo to fill
            if (!extendFieldPos.contains(i) && !earlierInfo.get(i).equalsIgnoreCase(conf.getLeastLogFlag())
                    && currentInfo.get(i).equalsIgnoreCase(conf.getLeastLogFlag())) {
                currentInfo.set(i, earlierInfo.get(i));
            }
        }

        // build after-data primary key value
        for (int i = 0; i < prmKeys.size(); i++) {
            currentInfo.add(earlierInfo.get(tmpTableColumns.size() + i));
        }
    }

    private void processOriginInfoWithKey(String key, List<String> cols) throws DwsOperatorException {
        // get the op_type field
        String opType = cols.get(extendFieldPos.get(1));

        LOGGER.debug("{} start to read opType {} data {}",
            ModuleInfo.MODULE_PROCESS_DATA.getValue(), opType, cols);

        // determine the optype
        switch (opType) {
            case "I":
                LOGGER.debug("{} processOriginInfoWithKey primaryKey is {}",
                        ModuleInfo.MODULE_PROCESS_DATA.getValue(), key);

                // Add data directly to the insert(updaate) map
                // This map key can be a primary key or a whole data exclude ext col
                insertInfos.put(key, cols);
                ++readInsertNum;
                ++writeInsertNum;
                break;
            case "U":
                // the data contain two log, one is op_position = BEFORE, the other is op_position = AFTER
                // we need to combie these two log to one type log
                String opPosition = cols.get(extendFieldPos.get(4));

                if (opPosition.equalsIgnoreCase("before")) {
                    // first insert this before log into the deleteInfo, just like store the begin state of the data
                    // judge if contain the insert flag
                    if (insertInfos.containsKey(key)) {
                        insertInfos.remove(key);
                        --writeInsertNum;
                    }
                    deleteInfos.put(key, cols);
                } else if (opPosition.equalsIgnoreCase("after")){
                    LOGGER.debug("{} processOriginInfoWithKey primaryKey is {}",
                            ModuleInfo.MODULE_PROCESS_DATA.getValue(), key);

                    insertInfos.put(key, cols);
                    ++readUpdateNum;
                    ++writeUpdateNum;
                } else {
                    throw new DwsOperatorException("Can not recognize op_position " + opPosition);
                }

                break;
            case "D":
                LOGGER.debug("{} processOriginInfoWithKey primaryKey is {}",
                        ModuleInfo.MODULE_PROCESS_DATA.getValue(), key);

                if (insertInfos.containsKey(key)) {
                    insertInfos.remove(key);
                    --writeInsertNum;
                }

                if (conf.getOpDelFlag() != null && !conf.getOpDelFlag().isEmpty()) {
                    deleteFlagInfos.put(key, cols);
                } else {
                    deleteInfos.put(key, cols);
                }
                ++readDeleteNum;
                ++writeDeleteNum;
                break;
            default:
                LOGGER.error("Failed to parse op_type {} in CSV data.", opType);
                throw new DwsOperatorException("Failed to parse op_type in CSV data. " + opType);
        }
    }

    private void processInfoToTable(int num, StringBuilder sb)
            throws SQLException, IOException, DwsOperatorException {
        if (!StreamStage.DEFAULT.getStage().equals(conf.getAppScenes())) {
            LOGGER.info("test {} scenes, ready sync to table", conf.getAppScenes());
            if (StreamStage.READY.getStage().equals(conf.getAppScenes())) {
                return;
            }
        }

        if (sb != null && sb.length() > 0) {
            LOGGER.debug(
                "MixFileProcessorTask-thread{}-hash{} start to copy data to temp table {} and " +
                    "replay to origin table MIX-WithInsertDirectly",
                Thread.currentThread().getId(), num, insTableName);
            String values = sb.toString();
            sb.delete(0, sb.length());

            // Copy data to temp table
            try (Connection session = client.getClient().getSessionConnection()) {
                if (!conf.isUseGlobalTempTable()) {
                    // Create temp table to dws
                    long time1 = System.currentTimeMillis();
                    client.createTempTable(conf.getSchema(), conf.getTable(),
                        TempTableTypeEnum.TMP_INSERT_TABLE.getValue(), session);
                    long time2 = System.currentTimeMillis();
                    LOGGER.info("MixFileProcessorTask-thread{}-hash{} create temp table: {} , cost: {} ms. " +
                                    "MIX-WithInsertDirectly",
                            Thread.currentThread().getId(), num,
                            insTableName,
                            Math.subtractExact(time2, time1));
                }
                long timer1 = System.currentTimeMillis();
                long copyLines = copyData(values, insTableName, session);
                long timer2 = System.currentTimeMillis();
                LOGGER.info("MixFileProcessorTask-thread{}-hash{} copy data to temp table: {} lines: {} cost: {} ms. " +
                                "MIX-WithInsertDirectly",
                        Thread.currentThread().getId(), num, insTableName,
                        copyLines,
                        Math.subtractExact(timer2, timer1));

                if (insertInfos != null && insertInfos.size() > 0) {
                    insertInfos.clear();
                }

                if (deleteInfos != null && deleteInfos.size() > 0) {
                    deleteInfos.clear();
                }

                if (deleteFlagInfos != null && deleteFlagInfos.size() > 0) {
                    deleteFlagInfos.clear();
                }

                // Replay to origin table
                client.replayDataToOrigin(true, false, false, false, session);

                long timer3 = System.currentTimeMillis();
                LOGGER.info("MixFileProcessorTask-thread{}-hash{} replay data from temp table {} " +
                                "cost: {} ms. MIX-WithInsertDirectly",
                        Thread.currentThread().getId(), num, insTableName,
                        Math.subtractExact(timer3, timer2));
                LOGGER.debug("MixFileProcessorTask-thread{}-hash{} end of " +
                        "copy data to temp table: {} and replay to origin table MIX-WithInsertDirectly",
                        Thread.currentThread().getId(), num, insTableName);
            }
        }
    }

    private void processInfoToTable(int num) throws SQLException, IOException, DwsOperatorException {
        if (!StreamStage.DEFAULT.getStage().equals(conf.getAppScenes())) {
            LOGGER.info("test {} scenes, ready sync to table", conf.getAppScenes());
            if (StreamStage.READY.getStage().equals(conf.getAppScenes())) {
                return;
            }
        }

        boolean completeTmp = false;
        LOGGER.info("MixFileProcessorTask-thread{}-hash{} start to " +
                    "copy data to temp table and replay to origin table.",
                Thread.currentThread().getId(), num);
        long timer1 = System.currentTimeMillis();
        LOGGER.info("MixFileProcessorTask-thread{}-hash{} insertInfos.size() is {} deleteInfos.size() is {} " +
                "deleteFlagInfos.size() is {}",
                Thread.currentThread().getId(), num,
                insertInfos.size(),
                deleteInfos.size(),
                (deleteFlagInfos == null) ? -1 : deleteFlagInfos.size());
        // Copy data to temp tables
        try (Connection session = client.getClient().getSessionConnection()) {
            if (conf.getIsLeastLog() && prmKeys != null && prmKeys.size() > 0) {
                // if the case True is valid, the table is primaryKey table
                copyInfoToTempTablesByLeastLog(insertInfos, insTableName, num, session,
                        TempTableTypeEnum.TMP_INSERT_TABLE.getValue());
                copyInfoToTempTablesByLeastLog(deleteInfos,
                        delTableName, num, session,
                        TempTableTypeEnum.TMP_DELETE_TABLE.getValue());

                if (conf.getOpDelFlag() != null && !conf.getOpDelFlag().isEmpty()) {
                    copyInfoToTempTablesByLeastLog(deleteFlagInfos,
                            delFlagTableName, num, session,
                            TempTableTypeEnum.TMP_DELFLAG_TABLE.getValue());
                }
                completeTmp = true;
            } else {
                copyInfoToTempTables(insertInfos, insTableName, num, session,
                        TempTableTypeEnum.TMP_INSERT_TABLE.getValue());
                copyInfoToTempTables(deleteInfos, delTableName, num, session,
                        TempTableTypeEnum.TMP_DELETE_TABLE.getValue());

                if (conf.getOpDelFlag() != null && !conf.getOpDelFlag().isEmpty()) {
                    copyInfoToTempTables(deleteFlagInfos, delFlagTableName, num, session,
                            TempTableTypeEnum.TMP_DELFLAG_TABLE.getValue());
                }
            }

            boolean processInsert = insertInfos.size() > 0;
            boolean processDelete = deleteInfos.size() > 0;
            boolean processDeleteFlag = deleteFlagInfos != null && deleteFlagInfos.size() > 0;

            insertInfos.clear();
            deleteInfos.clear();
            if (deleteFlagInfos != null && deleteFlagInfos.size() > 0) {
                deleteFlagInfos.clear();
            }
            long timer2 = System.currentTimeMillis();
            LOGGER.info("MixFileProcessorTask-thread{}-hash{} build copy " +
                    "map info and copy data to temp table total cost: {} ms.",
                    Thread.currentThread().getId(), num,
                    Math.subtractExact(timer2, timer1));

            // Replay to origin table
            client.replayDataToOrigin(processInsert, processDelete, processDeleteFlag, completeTmp, session);
            long timer3 = System.currentTimeMillis();
            LOGGER.info("MixFileProcessorTask-thread{}-hash{} replay data from temp table cost: {} ms.",
                    Thread.currentThread().getId(), num,
                    Math.subtractExact(timer3, timer2));
            LOGGER.info("MixFileProcessorTask-thread{}-hash{} " +
                        "end of copy data to temp table and replay to origin table.",
                    Thread.currentThread().getId(), num);
        }
    }

    private void copyInfoToTempTablesByLeastLog(Map<String, List<String>> tmpMap, String tableName,
                        int num, Connection session, String tblType) throws SQLException, IOException, DwsOperatorException {
        if (tmpMap != null && tmpMap.size() > 0) {
            StringBuilder sb = new StringBuilder(134217728);

            for (List<String> value : tmpMap.values()) {
                for (int j = 0; j < tmpTableColumns.size(); j++) {
                    addInfoWithQuotes(sb, value.get(j), j);

                    sb.append(",");
                }

                // primary key values are stored after the table columns
                for (int i = 0; i < prmKeys.size(); i++) {
                    addInfoWithQuotes(sb, value.get(i + tmpTableColumns.size()), prmKeys.get(i).getSecond() - 1);

                    if (i != prmKeys.size() - 1) {
                        sb.append(",");
                    } else {
                        // \n means one data end
                        sb.append("\n");
                    }
                }
            }

            if (!conf.isUseGlobalTempTable()) {
                // Create temp table to dws
                long time1 = System.currentTimeMillis();
                client.createTempTable(conf.getSchema(), conf.getTable(),
                        tblType, session);
                long time2 = System.currentTimeMillis();
                LOGGER.info("MixFileProcessorTask-thread{}-hash{} create temp table: {}， cost: {} ms.",
                        Thread.currentThread().getId(), num, tableName,
                        Math.subtractExact(time2, time1));
            }
            LOGGER.debug("{} end to build copy map info. ready to copy {} infos to {}.",
                ModuleInfo.MODULE_PROCESS_DATA.getValue(), tmpMap.size(), tableName);

            // Copy to Dws
            long timer1 = System.currentTimeMillis();
            long copyLines = copyData(sb.toString(), tableName, session);
            long timer2 = System.currentTimeMillis();
            LOGGER.info("MixFileProcessorTask-thread{}-hash{} copy data to temp table: {} lines: {} cost: {} ms. " +
                            "MIX-LeastLog",
                    Thread.currentThread().getId(), num, tableName,
                    copyLines,
                    Math.subtractExact(timer2, timer1));
        }
    }

    private void copyInfoToTempTables(Map<String, List<String>> tmpMap, String tableName,
                        int num, Connection session, String tblType) throws SQLException, IOException, DwsOperatorException {
        if (tmpMap != null && tmpMap.size() > 0) {
            long timer1 = System.currentTimeMillis();

            StringBuilder sb = new StringBuilder(134217728);

            for (List<String> value : tmpMap.values()) {
                for (int j = 0; j < tmpTableColumns.size(); j++) {
                    addInfoWithQuotes(sb, value.get(j), j);

                    if (j != tmpTableColumns.size() - 1) {
                        sb.append(",");
                    } else {
                        sb.append("\n");
                    }
                }
            }

            long timer2 = System.currentTimeMillis();
            LOGGER.info("MixFileProcessorTask-thread{}-hash{} build copy map info cost: {} ms. " +
                    "Ready to copy {} infos to {}.",
                    Thread.currentThread().getId(), num,
                    Math.subtractExact(timer2, timer1),
                    tmpMap.size(), tableName);

            if (!conf.isUseGlobalTempTable()) {
                // Create temp table to dws
                long time1 = System.currentTimeMillis();
                client.createTempTable(conf.getSchema(), conf.getTable(),
                        tblType, session);
                long time2 = System.currentTimeMillis();
                LOGGER.info("MixFileProcessorTask-thread{}-hash{} create temp table: {}， cost: {} ms.",
                        Thread.currentThread().getId(), num, tableName,
                        Math.subtractExact(time2, time1));
            }

            // Copy to Dws
            long copyLines = copyData(sb.toString(), tableName, session);
            long timer3 = System.currentTimeMillis();
            LOGGER.info("MixFileProcessorTask-thread{}-hash{} copy data to temp table: {} lines: {} cost: {} ms.",
                    Thread.currentThread().getId(), num, tableName,
                    copyLines,
                    Math.subtractExact(timer3, timer2));
        }
    }
}
