package com.huawei.dws;

import com.google.gson.JsonObject;
import com.huawei.gds.kafka.common.exception.DwsOperatorException;
import com.huawei.gds.kafka.common.utils.CommonUtil;
import com.huawei.gds.kafka.common.utils.Pair;
import com.huawei.gds.kafka.source.CDCRecord;
import com.huawei.tableconfig.TableColumnMapping;
import com.taldenex.cdm.stream.TableData;

import io.netty.util.internal.StringUtil;

import java.io.BufferedReader;
import java.io.CharArrayReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.compress.utils.Lists;
import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DwsClient {
    private static final Logger LOGGER = LoggerFactory.getLogger(DwsClient.class);

    /**
     * current time in milliseconds as SQL expression
     */
    private static final String CURRENT_TIME_FUNC = "(1000*extract(epoch from current_timestamp))::bigint";

    /**
     * withCsvHeader
     */
    private boolean withCsvHeader;

    private DwsProcessor client;
    private List<Pair<String, Integer>> distKeys;
    private List<Pair<String, Integer>> prmKeys;
    private List<Pair<String, Integer>> tmpDistKeys;
    private List<Pair<String, Integer>> tmpPrmKeys;
    private List<String[]> originTableColumns;//Array<colname, index, kind>
    private List<String[]> tmpTableColumns;//Array<colname, index, kind>
    private List<Pair<String, String>> functionColumns;
    private Set<String> distKeySet;
    private Set<String> primaryKeySet;

    private DwsConfiguration dwsConfiguration;

    private boolean isPrimaryKeyTable;
    private boolean isDistKeyTable;

    private String orientation = CommonUtil.ORIENTATION_ROW;



    /**
     * extendFieldOriginPos
     */
    private List<Integer> extendFieldOriginPos;

    /**
     * extendFieldTempPos
     */
    private List<Integer> extendFieldTempPos;

    private Map<String, String> addColumns = new HashMap<>();

    private Set<String> deleteColumns = new HashSet<>();

    private List<String> tempTableColumns = new ArrayList<>();

    /**
     * DwsClient constructor
     *
     * @param config dwsConfiguration
     * @throws SQLException          SQLException
     * @throws DwsOperatorException DwsOperatorException
     */
    public DwsClient(DwsConfiguration config) throws SQLException, DwsOperatorException {
        client = new DwsProcessor(config);
        setConfig(config);
        checkTableExist();
    }

    /**
     * initTmpTable by dataTupleBuffer
     *
     * @param dataTupleBuffer to analyse csv header and table column mapping
     * @throws SQLException          SQLException
     * @throws DwsOperatorException DwsOperatorException
     */
    public void initTmpTable(DataTupleBuffer dataTupleBuffer)
            throws SQLException, DwsOperatorException, IOException {
        getTableBasicInfo();

        // csvHeader List<String> is come from the first line of csv String
        List<String> csvHeader = getCsvHeader(dataTupleBuffer);

        createTmpTable(csvHeader);
    }

    private List<String> getCsvHeader(DataTupleBuffer dataTupleBuffer)
            throws DwsOperatorException, IOException {
        List<String> csvHeader = Lists.newArrayList();
        if (dataTupleBuffer != null) {
            csvHeader = getCsvFirstLineFromCsv(readCsvBuffer(dataTupleBuffer));
            if (csvHeader.size() == 0) {
                LOGGER.error("conf.getCsvHeader() is {}", csvHeader);
                throw new DwsOperatorException("missing CsvHeader");
            }
        }
        return csvHeader;
    }


    /**
     * initTmpTable by csvHeader
     *
     * @param csvHeader List<String> csvHeader
     * @throws SQLException          SQLException
     * @throws DwsOperatorException DwsOperatorException
     */
    public void initTmpTable(List<String> csvHeader) throws SQLException, DwsOperatorException, IOException {
        getTableBasicInfo();
        createTmpTable(csvHeader);
    }

    /**
     * init all table info of each table
     *
     * @throws SQLException          SQLException
     * @throws DwsOperatorException DwsOperatorException
     */
    public void getTableBasicInfo() throws SQLException, DwsOperatorException {
        LOGGER.debug("{} begin to get table basic info {}.{}",
                ModuleInfo.MODULE_PROCESS_DATA.getValue(), dwsConfiguration.getSchema(), dwsConfiguration.getTable());
        withCsvHeader = dwsConfiguration.getCsvHeaderExist();
        if (!withCsvHeader) {
            throw new DwsOperatorException("CsvHeader must exist");
        }

        long timer1 = System.currentTimeMillis();
        originTableColumns = getTableColumns(dwsConfiguration.getSchema(), dwsConfiguration.getTable());
        long timer2 = System.currentTimeMillis();
        LOGGER.info("Schema {} table {} get table columns cost: {} ms.",
                dwsConfiguration.getSchema(), dwsConfiguration.getTable(),
                Math.subtractExact(timer2, timer1));

        distKeys = getDistributeKey(dwsConfiguration.getSchema(), dwsConfiguration.getTable());
        distKeySet = new HashSet<>();
        for (Pair<String, Integer> p : distKeys) {
            distKeySet.add(p.getFirst());
        }
        long timer3 = System.currentTimeMillis();
        LOGGER.info("Schema {} table {} get distribute key cost: {} ms.",
                dwsConfiguration.getSchema(), dwsConfiguration.getTable(),
                Math.subtractExact(timer3, timer2));

        prmKeys = getPrimaryKey(dwsConfiguration.getSchema(), dwsConfiguration.getTable());
        isPrimaryKeyTable = isPrimaryKeyTable();
        if (!isPrimaryKeyTable) {
            // if can't find primary key, find unique index.
            prmKeys.addAll(getUniqueIndex(dwsConfiguration.getSchema(), dwsConfiguration.getTable()));
        }
        primaryKeySet = new HashSet<>();

        for (Pair<String, Integer> p : prmKeys) {
            primaryKeySet.add(p.getFirst());
        }
        long timer4 = System.currentTimeMillis();
        LOGGER.info("Schema {} table {} get primary key cost: {} ms.",
                dwsConfiguration.getSchema(), dwsConfiguration.getTable(),
                Math.subtractExact(timer4, timer3));
        LOGGER.info("{} dest table [{}.{}] primaryKeySet is {}",
                ModuleInfo.MODULE_PROCESS_DATA.getValue(), dwsConfiguration.getSchema(), dwsConfiguration.getTable(),
                primaryKeySet);

        isPrimaryKeyTable = isPrimaryKeyTable();
        isDistKeyTable = isDistKeyTable();
        if (!isDistKeyTable) {
            dwsConfiguration.setThreadCount(1);
        }

        if (dwsConfiguration.getIsLeastLog() && prmKeys != null && prmKeys.size() > 0) {
            dwsConfiguration.setThreadCount(1);
        }

        List<String[]> tableKind = queryTableKind(dwsConfiguration.getSchema(), dwsConfiguration.getTable());
        if (tableKind != null && tableKind.size() > 0) {
            orientation = tableKind.get(0)[1];
        }
        long timer5 = System.currentTimeMillis();
        LOGGER.info("Schema {} table {} query table kind cost: {} ms.",
                dwsConfiguration.getSchema(), dwsConfiguration.getTable(),
                Math.subtractExact(timer5, timer4));
        deleteColumnOpDelFlag();
        initExtendFieldOriginPos();
        tmpTableColumns = new ArrayList<>();
        LOGGER.debug("{} end of get table basic info {}.{}",
                ModuleInfo.MODULE_PROCESS_DATA.getValue(), dwsConfiguration.getSchema(), dwsConfiguration.getTable());
    }

    private void deleteColumnOpDelFlag() {
        if (dwsConfiguration.getOpDelFlag() != null && !dwsConfiguration.getOpDelFlag().isEmpty()) {

            if (!dwsConfiguration.getOpDelFlag().startsWith("\"")
                    || !dwsConfiguration.getOpDelFlag().endsWith("\"")) {
                dwsConfiguration.setOpDelFlag("\"" + dwsConfiguration.getOpDelFlag() + "\"");
            }

            for (String[] originTableColumn : originTableColumns) {
                if (originTableColumn[0].equalsIgnoreCase(dwsConfiguration.getOpDelFlag())) {
                    originTableColumns.remove(originTableColumn);
                    break;
                }
            }
        }
    }

    private void checkTableExist() throws SQLException, DwsOperatorException {
        LOGGER.debug("DwsClient.checkTableExist: schema:{}, table:{}", dwsConfiguration.getSchema(),
                dwsConfiguration.getTable());
        Map<String, Object> basicInfo =
                queryTableBasics(dwsConfiguration.getSchema(), dwsConfiguration.getTable(), 0);
        if (basicInfo == null || basicInfo.isEmpty()) {
            Pattern pattern = Pattern.compile(CommonUtil.UPPER_REGEX);
            Matcher matcher = pattern.matcher(dwsConfiguration.getSchema());

            if (dwsConfiguration.getSourceSchema().startsWith("\"")
                    || dwsConfiguration.getSourceSchema().endsWith("\"") || !matcher.find()) {
                LOGGER.error("{} Can not find any table for table: {}.{}",
                        ModuleInfo.MODULE_TABLE_CHECKING.getValue(),
                        dwsConfiguration.getSchema(), dwsConfiguration.getTable());
                throw new SQLException(
                        "Can not find any table for table " + dwsConfiguration.getSchema() + "."
                                + dwsConfiguration.getTable());
            }
            Map<String, Object> basicInfo2 =
                    queryTableBasics(dwsConfiguration.getSchema().toLowerCase(Locale.ROOT),
                            dwsConfiguration.getTable(), 0);
            if (basicInfo2 == null || basicInfo2.isEmpty()) {
                LOGGER.error("{} Can not find any table for table: {}.{}",
                        ModuleInfo.MODULE_TABLE_CHECKING.getValue(),
                        dwsConfiguration.getSchema().toLowerCase(Locale.ROOT),
                        dwsConfiguration.getTable());
                throw new SQLException("Can not find any table for schema "
                        + dwsConfiguration.getSchema().toLowerCase(Locale.ROOT) + " and table name "
                        + dwsConfiguration.getTable());
            }
            dwsConfiguration.setSchema(dwsConfiguration.getSchema().toLowerCase(Locale.ROOT));
            LOGGER.debug("{} find dest table: {}.{}",
                    ModuleInfo.MODULE_TABLE_CHECKING.getValue(),
                    dwsConfiguration.getSchema().toLowerCase(Locale.ROOT),
                    dwsConfiguration.getTable());
        }

    }

    private boolean isAroundQuotes(String fieldName) {
        return fieldName.startsWith("\"") && fieldName.endsWith("\"");
    }

    private void initExtendFieldOriginPos() throws DwsOperatorException {
        extendFieldOriginPos = new ArrayList<>();

        if (!CDCRecord.isNeedExtendField()) {
            return;
        }

        if (!StringUtil.isNullOrEmpty(dwsConfiguration.getSourceName())) {
            if (!isAroundQuotes(dwsConfiguration.getSourceName())) {
                dwsConfiguration.setSourceName("\"" + dwsConfiguration.getSourceName() + "\"");
            }
            extendFieldOriginPos
                    .add(getEveryExtendFieldPos(dwsConfiguration.getSourceName(), originTableColumns));
        }

        if (!StringUtil.isNullOrEmpty(dwsConfiguration.getOperateTypeName())) {
            if (!isAroundQuotes(dwsConfiguration.getOperateTypeName())) {
                dwsConfiguration
                        .setOperateTypeName("\"" + dwsConfiguration.getOperateTypeName() + "\"");
            }
            extendFieldOriginPos
                    .add(getEveryExtendFieldPos(dwsConfiguration.getOperateTypeName(), originTableColumns));
        }

        if (!StringUtil.isNullOrEmpty(dwsConfiguration.getOperateTimeName())) {
            if (!isAroundQuotes(dwsConfiguration.getOperateTimeName())) {
                dwsConfiguration
                        .setOperateTimeName("\"" + dwsConfiguration.getOperateTimeName() + "\"");
            }
            extendFieldOriginPos
                    .add(getEveryExtendFieldPos(dwsConfiguration.getOperateTimeName(), originTableColumns));
        }

        if (!StringUtil.isNullOrEmpty(dwsConfiguration.getCurrentTimeName())) {
            if (!isAroundQuotes(dwsConfiguration.getCurrentTimeName())) {
                dwsConfiguration
                        .setCurrentTimeName("\"" + dwsConfiguration.getCurrentTimeName() + "\"");
            }
            extendFieldOriginPos
                    .add(getEveryExtendFieldPos(dwsConfiguration.getCurrentTimeName(), originTableColumns));
        }

        if (!StringUtil.isNullOrEmpty(dwsConfiguration.getOperatePositionName())) {
            if (!isAroundQuotes(dwsConfiguration.getOperatePositionName())) {
                dwsConfiguration.setOperatePositionName(
                        "\"" + dwsConfiguration.getOperatePositionName() + "\"");
            }
            extendFieldOriginPos.add(
                    getEveryExtendFieldPos(dwsConfiguration.getOperatePositionName(), originTableColumns));
        }

        if (!StringUtil.isNullOrEmpty(dwsConfiguration.getPositionName())) {
            if (!isAroundQuotes(dwsConfiguration.getPositionName())) {
                dwsConfiguration.setPositionName("\"" + dwsConfiguration.getPositionName() + "\"");
            }
            extendFieldOriginPos
                    .add(getEveryExtendFieldPos(dwsConfiguration.getPositionName(), originTableColumns));
        }

        if (extendFieldOriginPos.size() != 6) {
            throw new DwsOperatorException(
                    "can't find all extend field in Dws table, please check parameter Pcdc_column...");
        }
    }

    private int getEveryExtendFieldPos(String extendField, List<String[]> tableColumns)
            throws DwsOperatorException {
        int extendPos = -1;
        for (int i = 0; i < tableColumns.size(); i++) {
            String[] originTableColumn = tableColumns.get(i);
            if (originTableColumn[0].equalsIgnoreCase(extendField)) {
                extendPos = i;
                break;
            }
        }
        if (extendPos == -1) {
            throw new DwsOperatorException("can't find extend field: " + extendField
                    + " in Dws table, please config parameter Pcdc_column...");
        }

        return extendPos;
    }

    /**
     * processDDL
     *
     * @param root JsonObject
     * @throws SQLException SQLException
     * @throws DwsOperatorException DwsOperatorException
     */
    public void processDDL(JsonObject root) throws SQLException, DwsOperatorException {
        ProcessDDL processDDL = new ProcessDDL(this);
        processDDL.processDDL(root);
        this.addColumns = processDDL.getAddColumns();
        this.deleteColumns = processDDL.getDeleteColumns();
    }

    /**
     * get extendFieldTempPos
     *
     * @return extendFieldTempPos
     */
    public List<Integer> getExtendFieldTempPos() {
        return extendFieldTempPos;
    }

    /**
     * get addColumns
     *
     * @return addColumns
     */
    public Map<String, String> getAddColumns() {
        return addColumns;
    }

    /**
     * get deleteColumns
     *
     * @return deleteColumns
     */
    public Set<String> getDeleteColumns() {
        return deleteColumns;
    }

    /**
     * get tempTableColumns
     *
     * @return tempTableColumns
     */
    public List<String> getTempTableColumns() {
        return tempTableColumns;
    }

    private void buildTempTableField(List<String> csvHeader) throws DwsOperatorException, IOException {
        if (dwsConfiguration == null || dwsConfiguration.getTableConfiguration() == null
                || !withCsvHeader) {
            buildTempTableWithoutMapping(csvHeader);
        } else {
            List<TableColumnMapping> mappingList =
                    dwsConfiguration.getTableConfiguration().getTableColumnMappingList();
            if (mappingList != null && mappingList.size() > 0) {
                for (TableColumnMapping columnMapping : mappingList) {
                    for (String[] column : originTableColumns) {
                        //get tmp table columns list without function columns
                        if (column[0].equalsIgnoreCase(columnMapping.getTargetColumnName())
                                && (columnMapping.getFunction() == null
                                || columnMapping.getFunction().length() < 1)) {
                            tmpTableColumns.add(column);
                            break;
                        }
                    }
                }

                //append extend field columns of dest dws table
                for (int pos : extendFieldOriginPos) {
                    tmpTableColumns.add(originTableColumns.get(pos));
                }
            } else {
                buildTempTableWithoutMapping(csvHeader);
            }
        }

        LOGGER.debug("{} tmpTableColumns size is {}, originTableColumns size is {}",
                ModuleInfo.MODULE_PROCESS_DATA.getValue(),
                tmpTableColumns.size(),
                originTableColumns.size());
        checkTempTableConfig();
        initExtendFieldTempPos();
        for (String[] tmpColumn : tmpTableColumns) {
            LOGGER.debug("{} tmpColumn is {}",
                    ModuleInfo.MODULE_PROCESS_DATA.getValue(),
                    Arrays.asList(tmpColumn));
        }
    }

    private CSVParser readCsvBuffer(DataTupleBuffer dataBuffer) throws IOException {
        BufferedReader bReader = new BufferedReader(new CharArrayReader(dataBuffer.getBuffer()
                .toString().toCharArray()));
        char separator;

        if (dwsConfiguration.getOpCsvColumnSeparator() == null) {
            separator = CommonUtil.DATA_SEPRATOR;
        } else {
            separator = dwsConfiguration.getOpCsvColumnSeparator().toCharArray()[0];
        }

        return CSVFormat.newFormat(separator)
                .withQuote('\"').withEscape('\\').withRecordSeparator("\n")
                .parse(bReader);
    }

    private List<String> getCsvFirstLineFromCsv(CSVParser csvRecords) throws DwsOperatorException {
        List<String> firstLine = new ArrayList<>();
        int extendFieldWidth = CDCRecord.isNeedExtendField() ? 6 : 0;

        Iterator iterator = csvRecords.iterator();
        if (iterator.hasNext()) {
            CSVRecord record = (CSVRecord) iterator.next();

            for (int i = 0; i < record.size(); i++) {
                firstLine.add(record.get(i));
            }

            if (firstLine.size() <= extendFieldWidth) {
                LOGGER.error("firstLine is {}", firstLine);
                throw new DwsOperatorException("csv first line cols is wrong.");
            }
            return firstLine;
        }
        return firstLine;
    }

    private void buildTempTableWithoutMapping(List<String> csvHeader)
            throws DwsOperatorException, IOException {
        if (withCsvHeader) {
            LOGGER.info("csvHeader is {}.",csvHeader);
            for (int i = 0; i < originTableColumns.size(); i++) {
                String column = deleteQuotes(originTableColumns.get(i)[0]);

                if ((csvHeader.contains(column) || addColumns.containsKey(column))
                        && !deleteColumns.contains(column)) {
                    LOGGER.debug("column is {} index is {}", column, i);
                    tmpTableColumns.add(originTableColumns.get(i));
                }
            }

            for (int pos : extendFieldOriginPos) {
                tmpTableColumns.add(originTableColumns.get(pos));
            }
        } else {
            LOGGER.error("there isn't csv data in buffer");
            throw new DwsOperatorException("There isn't csv data in buffer");
        }
    }

    private void checkTempTableConfig() throws DwsOperatorException {
        if (tmpTableColumns == null || tmpTableColumns.size() == 0) {
            throw new DwsOperatorException("Field Mapping lack tempTableColumns info");
        }
        tempTableColumns.clear();
        for (String[] column : tmpTableColumns) {
            tempTableColumns.add(column[0]);
        }

        if (isDistKeyTable) {
            if (!tempTableColumns.containsAll(distKeySet)) {
                //dws table had dist key, but the destination field didn't contain the whole info
                throw new DwsOperatorException("Field Mapping didn't contain All Distribute Keys");
            }
            tmpDistKeys = new ArrayList<>();
            for (String distKey : distKeySet) {
                tmpDistKeys.add(new Pair(distKey, tempTableColumns.indexOf(distKey) + 1));
            }
        }

        if (isPrimaryKeyTable) {
            if (!tempTableColumns.containsAll(primaryKeySet)) {
                throw new DwsOperatorException("Field Mapping didn't contain All primary Keys");
            }
            tmpPrmKeys = new ArrayList<>();
            for (String primKey : primaryKeySet) {
                tmpPrmKeys.add(new Pair(primKey, tempTableColumns.indexOf(primKey) + 1));
            }
        }
    }

    private void initExtendFieldTempPos() throws DwsOperatorException {
        extendFieldTempPos = new ArrayList<>();

        if (!CDCRecord.isNeedExtendField()) {
            return;
        }
        extendFieldTempPos
                .add(getEveryExtendFieldPos(dwsConfiguration.getSourceName(), tmpTableColumns));
        extendFieldTempPos
                .add(getEveryExtendFieldPos(dwsConfiguration.getOperateTypeName(), tmpTableColumns));
        extendFieldTempPos
                .add(getEveryExtendFieldPos(dwsConfiguration.getOperateTimeName(), tmpTableColumns));
        extendFieldTempPos
                .add(getEveryExtendFieldPos(dwsConfiguration.getCurrentTimeName(), tmpTableColumns));
        extendFieldTempPos.add(
                getEveryExtendFieldPos(dwsConfiguration.getOperatePositionName(), tmpTableColumns));
        extendFieldTempPos.add(getEveryExtendFieldPos(dwsConfiguration.getPositionName(), tmpTableColumns));

        if (extendFieldTempPos.size() != 6) {
            throw new DwsOperatorException("can't find all extend field in temp table, please check parameter Pcdc_column...");
        }
    }

    private void getFunctionColumns() {
        functionColumns = new ArrayList<>();

        if (dwsConfiguration != null && dwsConfiguration.getTableConfiguration() != null) {
            List<TableColumnMapping> mappingList =
                    dwsConfiguration.getTableConfiguration().getTableColumnMappingList();
            if (mappingList != null && mappingList.size() > 0) {
                for (TableColumnMapping columnMapping : mappingList) {
                    if (StringUtils.isNotEmpty(columnMapping.getFunction()) && columnMapping.getTargetColumnName() != null) {
                        functionColumns.add(new Pair(columnMapping.getTargetColumnName(),
                                columnMapping.getFunction()));
                        LOGGER.info("{} columnMapping getTargetColumnName is {}, "
                                        + "columnMapping getFunction is {}",
                                ModuleInfo.MODULE_PROCESS_DATA.getValue(),
                                columnMapping.getTargetColumnName(), columnMapping.getFunction());
                    }
                }
            }
        }
        LOGGER.debug("{} functionColumns size is {}",
                ModuleInfo.MODULE_PROCESS_DATA.getValue(),
                functionColumns.size());
    }

    private String deleteQuotes(String value) {
        if (value != null && value.length() > 1
                && value.startsWith("\"")
                && value.endsWith("\"")) {
            value = value.substring(1, value.length() - 1);
        }

        return value;
    }

    /**
     * createTmpTable by csvHeader
     *
     * @param csvHeader List<String>
     * @throws SQLException          SQLException
     * @throws DwsOperatorException DwsOperatorException
     */
    public void createTmpTable(List<String> csvHeader)
            throws DwsOperatorException, SQLException, IOException {
        buildTempTableField(csvHeader);
        getFunctionColumns();
        //Create tmp table
        if (dwsConfiguration.isUseGlobalTempTable()) {
            createTempTable(dwsConfiguration.getSchema(), dwsConfiguration.getTable(),
                    TempTableTypeEnum.TMP_DELETE_TABLE.getValue());
            createTempTable(dwsConfiguration.getSchema(), dwsConfiguration.getTable(),
                    TempTableTypeEnum.TMP_INSERT_TABLE.getValue());

            if (dwsConfiguration.getOpDelFlag() != null
                    && !dwsConfiguration.getOpDelFlag().isEmpty()) {
                createTempTable(dwsConfiguration.getSchema(), dwsConfiguration.getTable(),
                        TempTableTypeEnum.TMP_DELFLAG_TABLE.getValue());
            }
        }
    }

    /**
     * destroy All Instance
     */
    public void destroyInstance() {
        try {
            DwsConfiguration conf = getConfig();
            // drop temp tables
            dropTempTable(conf.getSchema(), conf.getTable(), TempTableTypeEnum.TMP_INSERT_TABLE.getValue());
            dropTempTable(conf.getSchema(), conf.getTable(), TempTableTypeEnum.TMP_DELETE_TABLE.getValue());

            if (conf.getOpDelFlag() != null && !conf.getOpDelFlag().isEmpty()) {
                dropTempTable(conf.getSchema(), conf.getTable(), TempTableTypeEnum.TMP_DELFLAG_TABLE.getValue());
            }
        } catch (Throwable e) {
            LOGGER.warn("destroyInstance error {}", e.getMessage());
        }
    }

    /**
     * destroy All Instance
     */
    public void destroyInstance(List<String> dropSQLs) {
        try {

            client.executeDDLByJDBC(dwsConfiguration, dropSQLs);
        } catch (Throwable e) {
            LOGGER.warn("destroyInstance error {}", e.getMessage());
        }
    }

    private boolean isPrimaryKeyTable() {
        return prmKeys != null && prmKeys.size() > 0;
    }

    private boolean isDistKeyTable() {
        return distKeys != null && distKeys.size() > 0;
    }

    private void renewTempTableBeforeReplay(DwsProcessor client, boolean isInsert,
        boolean isDelete, boolean isDeleteFlag, String delTableName, String insTableName,
        String delFlagTableName, Connection session)
        throws SQLException, DwsOperatorException {
        List<String> argList = new ArrayList<>();

        if (isInsert) {
            argList.add(complementTempTableData(dwsConfiguration.getSchema(),
                    dwsConfiguration.getTable(), insTableName));
        }

        if (isDelete) {
            argList.add(complementTempTableData(dwsConfiguration.getSchema(),
                    dwsConfiguration.getTable(), delTableName));
        }

        if (isDeleteFlag && dwsConfiguration.getOpDelFlag() != null
                && !dwsConfiguration.getOpDelFlag().isEmpty()) {
            argList.add(complementTempTableData(dwsConfiguration.getSchema(),
                    dwsConfiguration.getTable(), delFlagTableName));
        }

        client.executeSessionDMLs(session, argList.toArray(new String[argList.size()]));
        argList.clear();

        if (isInsert) {
            argList.add(deleteUncompleteData(insTableName));
        }

        if (isDelete) {
            argList.add(deleteUncompleteData(delTableName));
        }
        if (isDeleteFlag && dwsConfiguration.getOpDelFlag() != null
                && !dwsConfiguration.getOpDelFlag().isEmpty()) {
            argList.add(deleteUncompleteData(delFlagTableName));
        }

        client.executeSessionDMLs(session, argList.toArray(new String[argList.size()]));
        argList.clear();
    }

    /**
     * insert Data to origin table
     *
     * @throws DwsOperatorException DwsOperatorException
     */
    public void replayDataToOrigin(boolean isInsert, boolean isDelete, boolean isDeleteFlag, boolean completeTmp,
                                   Connection session) throws DwsOperatorException, SQLException {
        String delTableName =
                getTempTableName(dwsConfiguration.getSchema(), dwsConfiguration.getTable(),
                        TempTableTypeEnum.TMP_DELETE_TABLE.getValue());
        String insTableName =
                getTempTableName(dwsConfiguration.getSchema(), dwsConfiguration.getTable(),
                        TempTableTypeEnum.TMP_INSERT_TABLE.getValue());
        String delFlagTableName =
                getTempTableName(dwsConfiguration.getSchema(), dwsConfiguration.getTable(),
                        TempTableTypeEnum.TMP_DELFLAG_TABLE.getValue());

        LOGGER.debug("{} {} begin to replayDataToOrigin isInsert {} isDelete {} isDeleteFlag {} compleTmp {}",
                ModuleInfo.MODULE_PROCESS_DATA.getValue(), client, isInsert, isDelete, isDeleteFlag, completeTmp);

        String insert;
        String truncateTempTable;
        List<String> argList = new ArrayList<>();

        if (completeTmp) {
            renewTempTableBeforeReplay(client, isInsert, isDelete, isDeleteFlag, delTableName,
                    insTableName, delFlagTableName, session);
        }

        if (isInsert) {
            insert = constructInsertSQL(dwsConfiguration.getSchema(), dwsConfiguration.getTable(),
                    dwsConfiguration.getOpDelFlag(), insTableName);
            truncateTempTable = "TRUNCATE TABLE " + insTableName + ";";
            argList.add(insert);
            argList.add(truncateTempTable);
            client.executeSessionDMLs(session, argList.toArray(new String[argList.size()]));
            argList.clear();
        }

        if (isDelete) {
            List<String> del =
                    constructDelSQL(dwsConfiguration.getSchema(), dwsConfiguration.getTable(), delTableName);
            truncateTempTable = "TRUNCATE TABLE " + delTableName + ";";
            argList.addAll(del);
            argList.add(truncateTempTable);
            client.executeSessionDMLs(session, argList.toArray(new String[argList.size()]));
            argList.clear();
        }

        if (isDeleteFlag && dwsConfiguration.getOpDelFlag() != null
                && !dwsConfiguration.getOpDelFlag().isEmpty()) {
            List<String> del =
                    constructDelFlagSQL(dwsConfiguration.getSchema(), dwsConfiguration.getTable(), dwsConfiguration.getOpDelFlag(), delFlagTableName);
            truncateTempTable = "TRUNCATE TABLE " + delFlagTableName + ";";
            argList.addAll(del);
            argList.add(truncateTempTable);
            client.executeSessionDMLs(session, argList.toArray(new String[argList.size()]));
            argList.clear();
        }

        client.closeSession(session);
        LOGGER.debug("{} {} end of replayDataToOrigin",
                ModuleInfo.MODULE_PROCESS_DATA.getValue(), client);
    }

    private String deleteUncompleteData(String tmpTableName) {
        StringBuilder mer = new StringBuilder();
        mer.append("DELETE FROM ").append(tmpTableName).append(" WHERE ");
        String[] column;
        for (int i = 0; i < tmpTableColumns.size(); i++) {
            column = tmpTableColumns.get(i);
            if (!primaryKeySet.contains(column[0]) && !extendFieldTempPos.contains(i)) {
                mer.append(column[0]).append("='").append(dwsConfiguration.getLeastLogFlag()).append("'");
                mer.append(" OR ");
            }
        }
        mer.delete(mer.lastIndexOf("OR"), mer.lastIndexOf("OR") + 2);
        mer.append(";");

        return mer.toString();
    }

    /**
     * complementTempTableData by dest table
     *
     * @return String
     * @throws DwsOperatorException
     */
    private String complementTempTableData(String schema, String tableName, String tmpTableName)
            throws DwsOperatorException {
        StringBuilder mer = new StringBuilder();
        mer.append("UPDATE ").append(tmpTableName).append(" st SET \n");
        for (int i = 0; i < tmpTableColumns.size(); i++) {
            String[] column = tmpTableColumns.get(i);
            if (!primaryKeySet.contains(column[0]) && !extendFieldTempPos.contains(i)) {
                mer.append("st.").append(column[0]).append("= case when st.").append(column[0]).append("=");
                mer.append("'").append(dwsConfiguration.getLeastLogFlag()).append("' then s.")
                        .append(column[0]).append("::text");
                mer.append(" else st.").append(column[0]).append(" end");
                mer.append(", \n");
            }
        }

        int lastCommaPos = mer.lastIndexOf(",");
        if (lastCommaPos == -1) {
            throw new DwsOperatorException(
                    "Make all columns without extend columns in dest DWS to be a Primary Key is NOT supported now.");
        }

        mer.deleteCharAt(lastCommaPos);

        mer.append("FROM \"").append(schema).append("\".\"").append(tableName).append("\" s \n");
        mer.append("WHERE ");

        for (int i = 0; i < prmKeys.size(); i++) {
            String key = prmKeys.get(i).getFirst();
            String unquotedKey;

            if (tmpPrmKeys.get(i).getFirst().startsWith("\"")) {
                unquotedKey = prmKeys.get(i).getFirst().substring(1);
            } else {
                unquotedKey = prmKeys.get(i).getFirst();
            }

            mer.append("nvl(st.\"m_").append(unquotedKey).append(",0) = nvl(s.").append(key)
                    .append(",0)");
            if (i != prmKeys.size() - 1) {
                mer.append(" AND ");
            }
        }
        mer.append(";\n");

        return mer.toString();
    }

    private void constructPrimaryOnInfo(StringBuilder mer) {
        for (int i = 0; i < prmKeys.size(); i++) {
            String key = prmKeys.get(i).getFirst();
            mer.append("o.").append(key).append(" = ").append("t.").append(key);
            if (i != prmKeys.size() - 1) {
                mer.append(" AND ");
            }
        }
    }

    private void constructPrimaryUpdateInfo(StringBuilder mer, String delFlagName, int flagValue) {
        if (functionColumns != null && functionColumns.size() > 0) {
            for (Pair<String, String> pair : functionColumns) {
                if (!distKeySet.contains(pair.getFirst()) && !primaryKeySet
                        .contains(pair.getFirst())) {
                    mer.append("o.").append(pair.getFirst()).append("=")
                            .append(pair.getSecond());
                    mer.append(", ");
                }
            }
        }
        for (int i = 0; i < tmpTableColumns.size(); i++) {
            String[] column = tmpTableColumns.get(i);
            if (!distKeySet.contains(column[0]) && !primaryKeySet.contains(column[0])) {
                if (CDCRecord.isNeedExtendField() && i == extendFieldTempPos.get(3)) {
                    mer.append("o.").append(column[0]).append("=").append(CURRENT_TIME_FUNC);
                } else {
                    mer.append("o.").append(column[0]).append("=").append("t.").append(column[0]);
                    if (dwsConfiguration.getIsLeastLog()) {
                        mer.append("::").append(column[2]);
                    }
                }
                mer.append(", ");
            }
        }

        mer.deleteCharAt(mer.lastIndexOf(","));

        if (delFlagName != null && !delFlagName.isEmpty()) {
            mer.append(", o.").append(delFlagName).append("=").append(flagValue);
        }
        mer.append("\n");
    }

    private void constructInsertColumnInfo(StringBuilder mer, String delFlagName) {
        if (functionColumns != null && functionColumns.size() > 0) {
            for (Pair<String, String> pair : functionColumns) {
                mer.append("o.").append(pair.getFirst());
                mer.append(", ");
            }
        }
        for (int i = 0; i < tmpTableColumns.size(); i++) {
            String[] column = tmpTableColumns.get(i);
            mer.append("o.").append(column[0]);
            if (i != tmpTableColumns.size() - 1) {
                mer.append(", ");
            }
        }

        if (delFlagName != null && !delFlagName.isEmpty()) {
            mer.append(", o.").append(delFlagName);
        }
    }

    private void constructInsertInfo(StringBuilder mer, String delFlagName, int flagValue) {
        if (functionColumns != null && functionColumns.size() > 0) {
            for (Pair<String, String> pair : functionColumns) {
                mer.append(pair.getSecond());
                mer.append(", ");
            }
        }
        for (int i = 0; i < tmpTableColumns.size(); i++) {
            String[] column = tmpTableColumns.get(i);
            if (CDCRecord.isNeedExtendField() && i == extendFieldTempPos.get(3)) {
                mer.append(CURRENT_TIME_FUNC);
            } else {
                mer.append("t.").append(column[0]);
                if (dwsConfiguration.getIsLeastLog()) {
                    mer.append("::").append(column[2]);
                }
            }
            if (i != tmpTableColumns.size() - 1) {
                mer.append(", ");
            }
        }

        if (delFlagName != null && !delFlagName.isEmpty()) {
            mer.append(", ").append(flagValue);
        }
    }

    private StringBuilder constructInsertSQL(StringBuilder mer, String schema, String tableName,
                                             String delFlagName, String insTableName) {
        mer.append("INSERT INTO \"").append(schema).append("\".\"").append(tableName).append("\" ( \n");
        if (functionColumns != null && functionColumns.size() > 0) {
            for (Pair<String, String> pair : functionColumns) {
                mer.append(pair.getFirst());
                mer.append(", ");
            }
        }

        for (int i = 0; i < tmpTableColumns.size(); i++) {
            String[] column = tmpTableColumns.get(i);
            mer.append(column[0]);
            if (i != tmpTableColumns.size() - 1) {
                mer.append(", ");
            }
        }

        if (delFlagName != null && !delFlagName.isEmpty()) {
            mer.append(", ").append(delFlagName);
        }
        mer.append(" ) SELECT  \n");
        if (functionColumns != null && functionColumns.size() > 0) {
            for (Pair<String, String> pair : functionColumns) {
                mer.append(pair.getSecond());
                mer.append(", ");
            }
        }

        for (int i = 0; i < tmpTableColumns.size(); i++) {
            String[] column = tmpTableColumns.get(i);
            if (CDCRecord.isNeedExtendField() && i == extendFieldTempPos.get(3)) {
                mer.append(CURRENT_TIME_FUNC);
            } else {
                mer.append("t.").append(column[0]);
            }

            if (i != tmpTableColumns.size() - 1) {
                mer.append(", ");
            }
        }

        if (delFlagName != null && !delFlagName.isEmpty()) {
            mer.append(", ").append(0);
        }
        mer.append(" FROM ").append(insTableName).append(" t ");
        mer.append(";");
        return mer;
    }

    private void constructDeleteWhereInfo(StringBuilder del) {
        if (prmKeys != null && prmKeys.size() > 0) {
            for (Pair<String, Integer> pair : prmKeys) {
                String key = pair.getFirst();
                del.append("nvl(o.").append(key).append(",0) = nvl(t.").append(key)
                        .append(",0)");
                del.append(" AND ");
            }
        } else {
            if (functionColumns != null && functionColumns.size() > 0) {
                for (Pair<String, String> pair : functionColumns) {
                    del.append("o.").append(pair.getFirst()).append(" = ");
                    del.append(pair.getSecond());
                    del.append(" AND ");
                }
            }
            for (int i = 0; i < tmpTableColumns.size(); i++) {
                if (!extendFieldTempPos.contains(i)) {
                    String[] column = tmpTableColumns.get(i);
                    if (column[2].toLowerCase(Locale.ROOT).contains("time") || column[2].toLowerCase(Locale.ROOT).contains("date")) {
                        del.append("nvl(o.").append(column[0]).append(",'') = nvl(t.").append(column[0])
                                .append(",'')");
                    } else {
                        del.append("nvl(o.").append(column[0]).append(",0) = nvl(t.").append(column[0])
                                .append(",0)");
                    }
                    del.append(" AND ");
                }
            }
        }
        // without extend fields there is no position to compare
        if (extendFieldTempPos.isEmpty()) {
            del.delete(del.lastIndexOf("AND"), del.length()).append(";");
            return;
        }
        String[] column = tmpTableColumns.get(extendFieldTempPos.get(5));
        del.append("((o.").append(column[0]).append(" is null) OR ");
        del.append("(o.").append(column[0]).append("::bigint ").append(" < t.").append(column[0])
                .append("::bigint").append("));");
    }

    private void constructOnInfo(StringBuilder mer) {
        if (functionColumns != null && functionColumns.size() > 0) {
            for (Pair<String, String> pair : functionColumns) {
                mer.append("o.").append(pair.getFirst()).append(" = ");
                mer.append(pair.getSecond());
                mer.append(" AND ");
            }
        }
        for (int i = 0; i < tmpTableColumns.size(); i++) {
            if (!extendFieldTempPos.contains(i)) {
                String[] column = tmpTableColumns.get(i);
                mer.append("nvl(o.").append(column[0]).append(",0) = nvl(t.").append(column[0])
                        .append(",0)");
                mer.append(" AND ");
            }
        }
        mer.delete(mer.lastIndexOf("AND"), mer.lastIndexOf("AND") + 3);
    }

    private void constructUpdateInfo(StringBuilder mer, String delFlagName, int flagValue) {
        String[] column;

        for (int tempPos : extendFieldTempPos) {
            column = tmpTableColumns.get(tempPos);
            if (!distKeySet.contains(column[0])) {
                if (CDCRecord.isNeedExtendField() && tempPos == extendFieldTempPos.get(3)) {
                    mer.append("o.").append(column[0]).append("=").append(CURRENT_TIME_FUNC);
                } else {
                    mer.append("o.").append(column[0]).append("=").append("t.").append(column[0]);
                }
                mer.append(", ");
            }
        }

        mer.deleteCharAt(mer.lastIndexOf(","));

        if (delFlagName != null && !delFlagName.isEmpty()) {
            mer.append(", o.").append(delFlagName).append("=").append(flagValue);
        }
        mer.append("\n");
    }

    private String constructInsertSQL(String schema, String tableName, String delFlagName,
                                      String insTableName) {
        StringBuilder mer = new StringBuilder();

        if (prmKeys != null && prmKeys.size() > 0) {
            mer.append("MERGE INTO \"").append(schema).append("\".\"").append(tableName).append("\" o \n");
            mer.append("USING ").append(insTableName).append(" t ");
            mer.append("ON (");
            constructPrimaryOnInfo(mer);

            mer.append(") \n");
            mer.append("WHEN MATCHED THEN \n");
            mer.append("UPDATE SET ");
            constructPrimaryUpdateInfo(mer, delFlagName, 0);

            mer.append("WHEN NOT MATCHED THEN \n");
            mer.append("INSERT (");

            constructInsertColumnInfo(mer, delFlagName);
            mer.append(") VALUES (");

            constructInsertInfo(mer, delFlagName, 0);
            mer.append(");");
        } else {
            constructInsertSQL(mer, schema, tableName, delFlagName, insTableName);
        }

        LOGGER.debug("InsertSQL: {}", mer);
        return mer.toString();
    }

    private List<String> constructDelSQL(String schema, String tableName, String delTableName) {
        List<String> statements = new ArrayList<>();
        StringBuilder del = new StringBuilder();
        del.append("DELETE FROM \"").append(schema).append("\".\"").append(tableName).append("\" o ");
        del.append("USING ").append(delTableName).append(" t ");
        del.append("WHERE \n");
        constructDeleteWhereInfo(del);
        statements.add(del.toString());
        LOGGER.debug("DelSQL: {}", del);
        return statements;
    }

    private List<String> constructDelFlagSQL(String schema, String tableName, String delFlagName,
                                             String delTableName) {
        List<String> statements = new ArrayList<>();
        StringBuilder del = new StringBuilder();
        del.append("MERGE INTO \"").append(schema).append("\".\"").append(tableName).append("\" o \n");
        del.append("USING ").append(delTableName).append(" t ");
        del.append("ON ").append("(");

        if (prmKeys != null && prmKeys.size() > 0) {
            constructPrimaryOnInfo(del);

            del.append(") \n");
            del.append("WHEN MATCHED THEN \n");
            del.append("UPDATE SET ");

            constructPrimaryUpdateInfo(del, delFlagName, 1);
        } else {
            constructOnInfo(del);
            del.append(") \n");
            del.append("WHEN MATCHED THEN \n");
            del.append("UPDATE SET ");

            constructUpdateInfo(del, delFlagName, 1);
        }
        // both updates apply only to rows of an older position; without extend fields there is none
        if (!extendFieldTempPos.isEmpty()) {
            del.append("WHERE ");
            String[] column = tmpTableColumns.get(extendFieldTempPos.get(5));
            del.append("((o.").append(column[0]).append(" is null) OR ");
            del.append("(o.").append(column[0]).append("::bigint ").append(" < t.").append(column[0])
                    .append("::bigint").append(")) \n");
        }

        del.append("WHEN NOT MATCHED THEN \n");
        del.append("INSERT (");

        constructInsertColumnInfo(del, delFlagName);
        del.append(") VALUES (");

        constructInsertInfo(del, delFlagName, 1);
        del.append(");");

        statements.add(del.toString());
        LOGGER.debug("DelFlagSQL: {}", del);
        return statements;
    }

    private String createTempTable(String schema, String tblName, String tblType)
            throws SQLException, DwsOperatorException {
        LOGGER.debug("{} begin to create {} temp table: {}.{}",
                ModuleInfo.MODULE_PROCESS_DATA.getValue(), tblType, schema, tblName);

        String tmpTableName = getTempTableName(schema, tblName, tblType);
        StringBuilder sb = new StringBuilder();
        constructCreateTempTableSQL(sb, tmpTableName);

        LOGGER.debug("{} Create temp table ddl: {}", ModuleInfo.MODULE_PROCESS_DATA.getValue(), sb);

        client.executeDDL(sb.toString());
        LOGGER.debug("{} end of create {} temp table: {}.{}",
                ModuleInfo.MODULE_PROCESS_DATA.getValue(), tblType, schema, tblName);

        return tmpTableName;
    }

    public String createTempTable(String schema, String tblName, String tblType,
        Connection sessionConnection)
        throws SQLException, DwsOperatorException {
        LOGGER.debug("{} begin to create {} temp table: {}.{}",
                ModuleInfo.MODULE_PROCESS_DATA.getValue(), tblType, schema, tblName);

        String tmpTableName = getTempTableName(schema, tblName, tblType);
        StringBuilder sb = new StringBuilder();
        constructCreateTempTableSQL(sb, tmpTableName);

        LOGGER.debug("{} Create temp table ddl: {}", ModuleInfo.MODULE_PROCESS_DATA.getValue(), sb);

        client.executeDDL(sb.toString(), sessionConnection);
        LOGGER.debug("{} end of create {} temp table: {}.{}",
                ModuleInfo.MODULE_PROCESS_DATA.getValue(), tblType, schema, tblName);

        return tmpTableName;
    }

    private void constructCreateTempTableSQL(StringBuilder sb, String tmpTableName) {
        String colName;
        String colType;

        if (dwsConfiguration.isUseGlobalTempTable()) {
            sb.append("CREATE GLOBAL TEMP TABLE IF NOT EXISTS ").append(tmpTableName).append("(")
                    .append("\n");
        } else {
            sb.append("CREATE TEMP TABLE IF NOT EXISTS ").append(tmpTableName).append("(")
                    .append("\n");
        }

        if (dwsConfiguration.getIsLeastLog() && prmKeys != null && prmKeys.size() > 0) {
            for (int i = 0; i < tmpTableColumns.size(); i++) {
                String[] column = tmpTableColumns.get(i);
                colName = column[0];
                colType = "text";

                sb.append(colName).append(" ").append(colType);
                if (i != tmpTableColumns.size() - 1) {
                    sb.append(",").append("\n");
                }
            }
            for (Pair<String, Integer> tmpPrmKey : tmpPrmKeys) {
                sb.append(",").append("\n").append("\"m_");
                sb.append(tmpPrmKey.getFirst().startsWith("\"")
                        ? tmpPrmKey.getFirst().substring(1) : tmpPrmKey.getFirst());
                sb.append(" text");
            }
            sb.append("\n");
        } else {
            for (int i = 0; i < tmpTableColumns.size(); i++) {
                String[] column = tmpTableColumns.get(i);
                colName = column[0];
                colType = column[2];

                sb.append(colName).append(" ").append(colType);
                if (i != tmpTableColumns.size() - 1) {
                    sb.append(",").append("\n");
                }
            }
        }

        sb.append(")").append("with(orientation=").append(orientation).append(",compression=no)")
                .append("\n");
        if (distKeys != null && !distKeys.isEmpty()) {
            sb.append("DISTRIBUTE BY HASH").append("(");
            for (int i = 0; i < distKeys.size(); i++) {
                sb.append(distKeys.get(i).getFirst());
                if (i != distKeys.size() - 1) {
                    sb.append(",");
                }
            }
            sb.append(")");
        }
        sb.append(";");
    }

    private void dropTempTable(String schema, String tblName, String tblType)
            throws SQLException, DwsOperatorException {
        LOGGER.debug("{} Start to drop {} temp table: {}.{}",
                ModuleInfo.MODULE_PROCESS_DATA.getValue(), tblType, schema, tblName);
        StringBuilder sb = new StringBuilder();
        // a global temp table's name holds its schema; a session's temp table is found without one
        sb.append("DROP TABLE IF EXISTS ").append(getTempTableName(schema, tblName, tblType)).append(";");
        LOGGER.debug("{} drop {} table ddl: {}", ModuleInfo.MODULE_PROCESS_DATA.getValue(), tblType, sb);
        client.executeDDL(sb.toString());
        LOGGER.debug("{} Finished to drop {} temp table: {}.{}",
                ModuleInfo.MODULE_PROCESS_DATA.getValue(), tblType, schema, tblName);
    }

    /**
     * build the statements dropping all temp tables of the configured table
     *
     * @param conf dwsConfiguration
     * @return drop statements
     */
    public List<String> constructDropSQLs(DwsConfiguration conf) {
        List<String> res = Lists.newArrayList();
        String schema = conf.getSchema();
        String tblName = conf.getTable();
        String dropInsTempSQL =  "DROP TABLE IF EXISTS " +  getTempTableNameNoSuffix(schema, tblName,
                TempTableTypeEnum.TMP_INSERT_TABLE.getValue());
        String dropDelTempSQL =  "DROP TABLE IF EXISTS " + getTempTableNameNoSuffix(schema, tblName,
                TempTableTypeEnum.TMP_DELETE_TABLE.getValue());
        res.add(dropInsTempSQL);
        res.add(dropDelTempSQL);
        if (conf.getOpDelFlag() != null
                && !conf.getOpDelFlag().isEmpty()) {
            String dropDelFlagTempSQL = "DROP TABLE IF EXISTS " + getTempTableNameNoSuffix(schema, tblName,
                TempTableTypeEnum.TMP_DELFLAG_TABLE.getValue());
            res.add(dropDelFlagTempSQL);
        }
        if (TableData.TEMP_TABLE_NAME_CACHE_IF_SUPPORT_DDL.get(schema + "." + tblName) != null) {
            int suffixNum = TableData.TEMP_TABLE_NAME_CACHE_IF_SUPPORT_DDL.get(schema + "." + tblName);
            for (int i = 1; i <= suffixNum; i++) {
                dropInsTempSQL = "DROP TABLE IF EXISTS " +  getTempTableNameNoSuffix(schema, tblName + "_" + i,
                        TempTableTypeEnum.TMP_INSERT_TABLE.getValue());
                dropDelTempSQL = "DROP TABLE IF EXISTS " + getTempTableNameNoSuffix(schema, tblName + "_" + i,
                        TempTableTypeEnum.TMP_DELETE_TABLE.getValue());
                res.add(dropInsTempSQL);
                res.add(dropDelTempSQL);
                if (conf.getOpDelFlag() != null
                        && !conf.getOpDelFlag().isEmpty()) {
                    String dropDelFlagTempSQL = "DROP TABLE IF EXISTS " + getTempTableNameNoSuffix(schema,
                            tblName + "_" + i, TempTableTypeEnum.TMP_DELFLAG_TABLE.getValue());
                    res.add(dropDelFlagTempSQL);
                }
            }
        }
        return res;
    }

    public String getTempTableName(String tblSchema, String tblName, String tblType) {
        int suffixNum = 0;
        if(TableData.TEMP_TABLE_NAME_CACHE_IF_SUPPORT_DDL.get(tblSchema + "." + tblName)!=null) {
            suffixNum = TableData.TEMP_TABLE_NAME_CACHE_IF_SUPPORT_DDL.get(tblSchema + "." + tblName);
        }
        String suffix = suffixNum == 0 ? "" : "_" + suffixNum;
        if (dwsConfiguration.isUseGlobalTempTable()) {
            return "\"" + tblSchema + "\".\"" + tblType + tblName + suffix + "\"";
        }
        return "\"" + tblType + tblName + suffix + "\"";
    }

    public String getTempTableNameNoSuffix(String tblSchema, String tblName, String tblType) {
        return "\"" + tblSchema + "\".\"" + tblType + tblName + "\"";
    }

    /**
     * @param schema           DB
     * @param tblName          Table Name
     * @return Get table schema for check purpose.
     * @throws SQLException    SQLException
     * @throws DwsOperatorException DwsOperatorException
     */
    public List<String[]> getTableColumns(String schema, String tblName)
            throws SQLException, DwsOperatorException {
        long currentTime = System.currentTimeMillis();
        LOGGER.debug("{} begin to get table column info {}.{}",
                ModuleInfo.MODULE_PROCESS_DATA.getValue(), schema, tblName);

        List<String[]> tblInfo = queryTableColumns(schema, tblName);
        for (String[] column : tblInfo) {
            column[0] = addQuotes(column[0]);
        }
        LOGGER.debug("{} end of get table column info {}.{} columns costs {}ms",
                ModuleInfo.MODULE_PROCESS_DATA.getValue(),
                schema, tblName, System.currentTimeMillis() - currentTime);

        return tblInfo;
    }

    private String addQuotes(String value) {
        return "\"" + value + "\"";
    }

    /**
     * @param schema        Schema Name
     * @param tblName       Table Name
     * @return List<Pair<String, Integer>>
     * @throws SQLException SQLException
     * @throws DwsOperatorException DwsOperatorException
     */
    public List<Pair<String, Integer>> getPrimaryKey(String schema, String tblName)
            throws SQLException, DwsOperatorException {
        long currentTime = System.currentTimeMillis();
        LOGGER.debug("{} begin to get primary key {}.{}",
                ModuleInfo.MODULE_PROCESS_DATA.getValue(), schema, tblName);
        List<Pair<String, Integer>> pks = new ArrayList<>();
        List<Map<String, Object>> primKeys = queryPrimaryKey(schema, tblName);

        for (Map<String, Object> m : primKeys) {
            String key = m.get("column_name") == null ? null : (String) m.get("column_name");
            Integer index =
                    m.get("ordinal_position") == null ? null : (Integer) m.get("ordinal_position");
            if (key != null) {
                key = addQuotes(key);
            }
            pks.add(new Pair(key, index));
        }
        LOGGER.debug("{} end of get primary key {}.{}, cots {}ms",
                ModuleInfo.MODULE_PROCESS_DATA.getValue(), schema, tblName,
                System.currentTimeMillis() - currentTime);

        return pks;
    }

    /**
     * @param schema        Schema Name
     * @param tblName       Table Name
     * @return List<Pair<String, Integer>>
     * @throws SQLException SQLException
     * @throws DwsOperatorException DwsOperatorException
     */
    public List<Pair<String, Integer>> getDistributeKey(String schema, String tblName)
            throws SQLException, DwsOperatorException {
        long currentTime = System.currentTimeMillis();
        LOGGER.debug("{} begin to get distribute key {}.{}",
                ModuleInfo.MODULE_PROCESS_DATA.getValue(), schema, tblName);
        List<Map<String, Object>> distKeyRows = queryTableDistKeys(schema, tblName);

        List<Pair<String, Integer>> res = new ArrayList<>();

        for (Map<String, Object> r : distKeyRows) {
            String name = r.get("attname") == null ? null : (String) r.get("attname");
            Integer index = r.get("corder") == null ? null : (Integer) r.get("corder");
            if (name != null) {
                name = addQuotes(name);
            }
            res.add(new Pair(name, index));
        }

        LOGGER.debug("{} end of get distribute key {}.{}, costs {}ms",
                ModuleInfo.MODULE_PROCESS_DATA.getValue(), schema, tblName,
                System.currentTimeMillis() - currentTime);
        return res;
    }

    /**
     * @param schema        Schema Name
     * @param tblName       Table Name
     * @return List<Pair<String, Integer>>
     * @throws SQLException SQLException
     * @throws DwsOperatorException DwsOperatorException
     */
    public List<Pair<String, Integer>> getUniqueIndex(String schema, String tblName)
            throws SQLException, DwsOperatorException {
        long currentTime = System.currentTimeMillis();
        LOGGER.debug("{} begin to get unique index {}.{}", ModuleInfo.MODULE_PROCESS_DATA.getValue(),
                schema, tblName);
        List<Pair<String, Integer>> res = new ArrayList<>();
        List<String[]> tableIndexKeyList = queryTableIndexKeys(schema, tblName);
        if (tableIndexKeyList != null && tableIndexKeyList.size() > 0) {
            String[] tableIndexKey = tableIndexKeyList.get(0);
            if (tableIndexKey != null && tableIndexKey.length > 1) {
                // strip the array braces and all quotes from the index key list
                String indexParam = tableIndexKey[1].substring(1, tableIndexKey[1].length() - 1);
                indexParam = indexParam.replace("\\\"", "");
                indexParam = indexParam.replace("\"", "");
                List<Map<String, Object>> indexs = queryTableIndexKey(schema, tblName, indexParam);

                LOGGER.info("indexes.size is {}", indexs.size());
                for (Map<String, Object> r : indexs) {
                    String key = r.get("column_name") == null ? null : (String) r.get("column_name");
                    Integer index =
                            r.get("ordinal_position") == null ? null : (Integer) r.get("ordinal_position");
                    if (key != null) {
                        key = addQuotes(key);
                    }
                    res.add(new Pair(key, index));
                }
            }
        }

        LOGGER.debug("{} end of get unique index {}.{} costs {}ms",
                ModuleInfo.MODULE_PROCESS_DATA.getValue(), schema, tblName,
                System.currentTimeMillis() - currentTime);
        return res;
    }

    private List<String[]> queryTableIndexKeys(String schema, String tblName)
            throws SQLException, DwsOperatorException {
        String sql = "SELECT c2.relname,\n"
                + "       ARRAY(\n"
                + "           SELECT pg_get_indexdef(i.indexrelid, k + 1, TRUE)\n"
                + "           FROM\n"
                + "             generate_subscripts(i.indkey, 1) AS k\n"
                + "           ORDER BY k\n"
                + "       ) AS index_keys\n"
                + "FROM pg_catalog.pg_class c, pg_catalog.pg_class c2, pg_catalog.pg_index i, pg_namespace n\n"
                + "WHERE n.nspname=? AND c.relnamespace = n.oid AND c.relname=? AND i.indrelid = c.oid AND i.indexrelid = c2.oid  AND i.indisunique=true;\n";
        return client.queryAsStringArrList(sql, schema, tblName);
    }

    private List<Map<String, Object>> queryTableIndexKey(String schema, String tblName, String indexs)
            throws SQLException, DwsOperatorException{
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT ordinal_position, column_name").append("\n");
        sql.append("FROM information_schema.columns ").append("\n");
        sql.append("WHERE table_schema = ?").append("\n");
        sql.append("  AND table_name = ?").append("\n");
        sql.append("  AND column_name in (");
        String[] index = indexs.split(",");
        for (int i = 0; i < index.length; i++) {
            LOGGER.info("index[{}] is {}", i, index[i]);
            if (i == 0) {
                sql.append("?");
            } else {
                sql.append(",?");
            }
        }
        sql.append(")").append("\n");
        sql.append("  ORDER BY ordinal_position;").append("\n");
        return client.queryAsMapArray(sql.toString(), schema, tblName, indexs);
    }

    /**
     * @param schema  Schema Name
     * @param tblName Table Name
     * @return table schema, table name, distribute type and table id
     * @throws SQLException SQLException
     * @throws DwsOperatorException DwsOperatorException
     */
    private Map<String, Object> queryTableBasics(String schema, String tblName, int index)
            throws SQLException, DwsOperatorException {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT ").append("\n");
        sql.append("    nc.nspname AS table_schema,").append("\n");
        sql.append("    c.relname AS table_name,").append("\n");
        sql.append("    CASE xc.pclocatortype ").append("\n");
        sql.append("    WHEN 'N' THEN 'ROUND ROBIN' ").append("\n");
        sql.append("    WHEN 'R' THEN 'REPLICATION' ").append("\n");
        sql.append("    WHEN 'H' THEN 'HASH' ").append("\n");
        sql.append("    WHEN 'M' THEN 'MODULO' END as distType,").append("\n");
        sql.append("    c.oid as tid ").append("\n");
        sql.append("FROM pg_namespace nc").append("\n");
        sql.append("    JOIN pg_class c ON nc.oid = c.relnamespace").append("\n");
        sql.append("    JOIN pgxc_class xc on xc.pcrelid = c.oid").append("\n");
        if (StringUtils.isBlank(schema)) {
            sql.append("    WHERE c.relname = ? ;");
        } else {
            sql.append("    WHERE nc.nspname = ? and c.relname = ? ;");
        }

        List<Map<String, Object>> results;
        if (StringUtils.isBlank(schema)) {
            results = client.queryAsMapList(sql.toString(), tblName);
        } else {
            results = client.queryAsMapList(sql.toString(), schema, tblName);
        }
        if (results.size() > 1) {
            LOGGER.error("Find more then one table for table: {}.{}", schema, tblName);
            throw new SQLException(
                    "Find more then one table for schema " + schema + " and table name " + tblName);
        }

        if (results.isEmpty()) {
            return null;
        }
        return results.get(0);
    }

    private List<String[]> queryTableColumns(String schema, String tblName)
            throws SQLException, DwsOperatorException {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT a.attname column_name  , a.attnum, "
                + "pg_catalog.format_type(a.atttypid, a.atttypmod) data_type, \n");
        sql.append("(SELECT substring(pg_catalog.pg_get_expr(d.adbin, d.adrelid) for 128) "
                + "FROM pg_catalog.pg_attrdef d WHERE d.adrelid = a.attrelid AND "
                + "d.adnum = a.attnum AND a.atthasdef) column_default\n");
        sql.append("FROM pg_catalog.pg_attribute a\n");
        sql.append("WHERE a.attrelid in\n");
        sql.append("(SELECT c.oid FROM pg_catalog.pg_class c LEFT JOIN pg_catalog.pg_namespace n ON n.oid = c.relnamespace \n");
        if (StringUtils.isBlank(schema)) {
            sql.append("WHERE c.relname = ?)").append("\n");
        } else {
            sql.append("WHERE n.nspname = ? AND c.relname = ?)").append("\n");
        }
        sql.append("AND a.attnum > 0 AND NOT a.attisdropped\n");
        sql.append("ORDER BY a.attnum;");

        List<String[]> results;
        if (StringUtils.isBlank(schema)) {
            results = client.queryAsStringArrList(sql.toString(), tblName);
        } else {
            results = client.queryAsStringArrList(sql.toString(), schema, tblName);
        }
        if (results.isEmpty()) {
            LOGGER.error("Can not found any table for table: {}.{}", schema, tblName);
            throw new SQLException(
                    "Can not found any table  for table: " + schema + "." + tblName);
        }
        return results;
    }

    private List<Map<String, Object>> queryPrimaryKey(String schema, String tblName)
            throws SQLException, DwsOperatorException {
        StringBuilder sql = new StringBuilder();

        sql.append("select  a.attnum ordinal_position, a.attname column_name, "
                + "pg_catalog.format_type(a.atttypid, a.atttypmod) data_type from pg_attribute a, "
                + "pg_class c, pg_namespace n, pg_constraint con where\n");
        sql.append("n.oid = c.relnamespace and\n");
        if (StringUtils.isBlank(schema)) {
            sql.append("c.relname = ?").append("\n");
        } else {
            sql.append("n.nspname = ? and c.relname = ? ").append("\n");
        }

        sql.append("and a.attrelid = c.oid "
                + "  and con.conrelid = c.oid "
                + "  and con.contype='p' "
                + "  and a.attnum in\n");
        sql.append("(select unnest(con.conkey));");

        List<Map<String, Object>> results;
        if (StringUtils.isBlank(schema)) {
            results = client.queryAsMapList(sql.toString(), tblName);
        } else {
            results = client.queryAsMapList(sql.toString(), schema, tblName);
        }
        return results;
    }

    private List<Map<String, Object>> queryTableDistKeys(String schema, String tblName)
            throws SQLException, DwsOperatorException {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT /*+ indexscan(a)*/ t.corder, a.attname").append("\n");
        sql.append("FROM (").append("\n");
        sql.append("SELECT /*+ indexscan(nc) indexscan(c) indexscan(xc) */").append("\n");
        sql.append("    c.oid AS tid,").append("\n");
        sql.append("    unnest(xc.pcattnum) AS corder").append("\n");
        sql.append("FROM pg_namespace nc").append("\n");
        sql.append("    JOIN pg_class c ON nc.oid = c.relnamespace").append("\n");
        sql.append("    JOIN pgxc_class xc ON xc.pcrelid = c.oid").append("\n");
        if (StringUtils.isBlank(schema)) {
            sql.append("    WHERE  c.relname = ?").append("\n");
        } else {
            sql.append("    WHERE nc.nspname = ? and c.relname = ? ").append("\n");
        }
        sql.append("    ) t").append("\n");
        sql.append("    JOIN pg_attribute a ON t.tid=a.attrelid AND t.corder = a.attnum;")
                .append("\n");

        List<Map<String, Object>> results;
        if (StringUtils.isBlank(schema)) {
            results = client.queryAsMapList(sql.toString(), tblName);
        } else {
            results = client.queryAsMapList(sql.toString(), schema, tblName);
        }

        return results;
    }

    private List<String[]> queryTableKind(String schema, String tblName)
            throws SQLException, DwsOperatorException {
        long currentTime = System.currentTimeMillis();
        LOGGER.debug("{} begin to get rel kind {}.{}", ModuleInfo.MODULE_PROCESS_DATA.getValue(),
                schema, tblName);
        StringBuilder sql = new StringBuilder();

        sql.append("SELECT o.reloptions, ").append("\n");
        sql.append(
                "    CASE WHEN 'orientation=row' = ANY(o.reloptions) THEN 'row'").append("\n");
        sql.append(
                "    WHEN 'orientation=column' = ANY(o.reloptions) THEN 'column'").append("\n");
        sql.append(
                "    WHEN 'orientation=timeseries' = ANY(o.reloptions) THEN 'row'").append("\n");
        sql.append("    ELSE ' '").append("\n");
        sql.append("    END AS tablekind").append("\n");
        sql.append("FROM pg_class o JOIN pg_namespace nc ON nc.oid = o.relnamespace").append("\n");
        if (StringUtils.isBlank(schema)) {
            sql.append("    WHERE  o.relname = ?").append("\n");
        } else {
            sql.append("    WHERE nc.nspname = ? AND o.relname = ? ").append("\n");
        }
        List<String[]> results;
        if (StringUtils.isBlank(schema)) {
            results = client.queryAsStringArrList(sql.toString(), tblName);
        } else {
            results = client.queryAsStringArrList(sql.toString(), schema, tblName);
        }
        if (results == null || results.isEmpty()) {
            return null;
        }
        LOGGER.debug("{} end to get rel kind {}.{}, costs {}ms",
                ModuleInfo.MODULE_PROCESS_DATA.getValue(), schema,
                tblName, System.currentTimeMillis() - currentTime);

        return results;
    }

    /**
     * deleteDuplicated
     */
    public void deleteDuplicated(String schema, String tblName) {
        LOGGER.info("{} table is primary key {}", tblName, isPrimaryKeyTable);

        if (!isPrimaryKeyTable) {
            LOGGER.info("{} table need to deleteDuplicated data", tblName);

            StringBuilder sql = new StringBuilder();
            sql.append("DELETE FROM \"").append(schema).append("\"").append(".").append("\"")
                    .append(tblName).append("\" o\n");
            sql.append("WHERE not exists ( SELECT o.ctid FROM (").append("\n");
            sql.append("SELECT max(ctid::text || tableoid::text||xc_node_id::text) as ctid from \"");
            sql.append(schema).append("\"").append(".").append("\"").append(tblName).append("\" \n");
            sql.append("GROUP BY ");
            for (int i = 0; i < originTableColumns.size(); i++) {
                if (!extendFieldOriginPos.contains(i)) {
                    String[] column = originTableColumns.get(i);
                    sql.append(column[0]);
                    sql.append(" , ");
                }
            }
            sql.deleteCharAt(sql.lastIndexOf(","));

            sql.append(") t \n");
            sql.append("WHERE (o.ctid::text || o.tableoid::text||o.xc_node_id::text) = t.ctid);");

            LOGGER.info("deleteDuplicated statement: {}", sql);
            LOGGER.info("deleteDuplicated end.");
        }
    }

    /**
     * @return tmpTableColumns
     */
    public List<String[]> getTmpTableColumns() {
        return tmpTableColumns;
    }

    private void setConfig(DwsConfiguration conf) {
        this.dwsConfiguration = conf;
    }

    public DwsConfiguration getConfig() {
        return dwsConfiguration;
    }

    public List<Pair<String, Integer>> getTmpDistKeys() {
        return tmpDistKeys;
    }

    public List<Pair<String, Integer>> getTmpPrmKeys() {
        return tmpPrmKeys;
    }

    public DwsProcessor getClient() {
        return client;
    }

}
