/*
 * Creates target tables from source database metadata and reports the outcome as JSON. main
 * configures logging and parses the arguments. It then either hands IOT source types to a model
 * service, or builds a MysqlClient or OracleClient and picks one of three table sources: a mapping
 * file, a white list file, or the schema and table parameters. Table lists are cut into batches of
 * at most 1000, and each batch becomes a CreateTableTask on a fixed thread pool.
 * checkProcessFinished waits for the tasks and merges their results into static collections.
 * finishCreateTableBySchema and writeJsonResult then report from those collections, so every entry
 * path must end by collecting task results.
 */
package com.huawei.util.createtable;

import com.alibaba.fastjson.JSONObject;
import com.huawei.dataprocessor.NamedThreadFactory;
import com.huawei.gds.kafka.common.exception.DwsOperatorException;
import com.huawei.gds.kafka.common.utils.CommonUtil;
import com.huawei.gds.kafka.common.utils.FileUtil;
import com.huawei.util.createtable.iot.IModelService;
import com.huawei.util.createtable.iot.IOTModelService;
import com.huawei.util.createtable.iot.IOTModelServiceFactory;

import io.netty.util.internal.StringUtil;
import io.netty.util.internal.ThrowableUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.PropertyConfigurator;
import org.apache.sqoop.parse.impl.Column;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All result collections below are static, are written only from the calling thread, and
 * accumulate for the life of the JVM, so a second run in the same process would report the first
 * run's tables too.
 */
public class CreateTableApp {
    private static final Logger LOGGER = LoggerFactory.getLogger(CreateTableApp.class);

    /**
     * Sum of each finished task's getCreateSuccessNum, added in checkProcessFinished; the IOT path
     * never adds to it.
     */
    private static int createSuccessNum = 0;

    /**
     * Tasks submitted but not yet collected; initCreateTableTasks adds to it and
     * checkProcessFinished removes from it, looping until it is empty.
     */
    private static final List<CreateTableTask> createTableTasks = new ArrayList<>();

    /**
     * Keyed by failed table, or by a fatal marker ending in " ERROR" such as "PARSE CONFIG ERROR",
     * which writeJsonResult reports under a separate JSON key.
     */
    private static final Map<String, String> failedTableMap = new HashMap<>();
    /**
     * Keyed by source schema upper-cased with Locale.ROOT, so tasks for "hr" and "HR" share one
     * list.
     */
    private static final Map<String, List<String>> noPrimaryTableMap = new HashMap<>();
    private static final List<String> doNothingTableList = new ArrayList<>();
    /**
     * Every table a task reported as successful, including ones also in doNothingTableList;
     * successNewTableLists is derived from it after each collection pass.
     */
    private static final List<String> successTableLists = new ArrayList<>();
    private static final List<String> successNewTableLists = new ArrayList<>();
    private static final List<List<String>> successTableListsInfo = new ArrayList<>();

    private static final Map<String, List<Column>> tableColInfo = new HashMap<>();

    /**
     * Returns the live map rather than a copy, so callers see, and can change, the column info
     * merged by checkProcessFinished.
     */
    public static Map<String, List<Column>> getTableColInfo() {
        return tableColInfo;
    }

    /**
     * Accepted table level prefixes; a configured level must match one exactly (case-sensitive
     * List.contains), otherwise QuerySqlBuilder.DEFAULT_LEVEL is used.
     */
    public final static List<String> availableLevelList = new ArrayList<>();

    static {
        availableLevelList.add("all_");
        availableLevelList.add("dba_");
        availableLevelList.add("user_");
    }

    /**
     * Matched against the configured source type case-insensitively by name; any type other than
     * MYSQL, IOT or IOT_EVENT falls through to OracleClient in main.
     */
    public enum SourceType {
        MYSQL,
        ORACLE,
        IOT,
        IOT_EVENT
    }

    /**
     * Logging is configured before anything else so parse errors are logged. Every exit, including
     * the early returns and the catch, passes through finally, so a JSON result is always written,
     * even when conf is null.
     */
    public static void main(String[] args) {
        SourceDBClient dbClient = null;
        initProperties();
        CreateTableConfig conf = null;
        try {
            conf = CreateTableConfigParser.parse(args);
            if (conf == null) {
                LOGGER.error("Some error occurred, conf is null.");
                failedTableMap.put("PARSE CONFIG ERROR", "Parse config failed.");
                return;
            }
            // A true result means the IOT path ran, or failed to get a model service, and its
            // results are already in the shared collections; the database client path is skipped.
            if (createTableFromIOTAPI(conf)) {
                return;
            }
            // Throws on conflicting parameters before any folder or connection is created, and
            // also normalises the two timestamp column types in conf.
            validateContext(conf);
            if (!FileUtil.createInstancePath(CreateTableApp.class, conf.getInstancePath())) {
                LOGGER.warn("Create Instance folder failed.");
            }

            if(conf.getSourceDBType().equalsIgnoreCase(SourceType.MYSQL.name())) {
                LOGGER.debug("Create mysql dbClient");
                dbClient = new MysqlClient(conf);
            } else {
                LOGGER.debug("Create oracle dbClient");
                dbClient = new OracleClient(conf);
            }
            dbClient.setDbType(conf.getSourceDBType());
            // A null map is stored when no special symbol file path is set or the file is missing.
            conf.setSpecialSymbolMap(getMappingFileData(conf.getSpecialSymbolConfPath()));
            createTableBySchema(dbClient, conf);
        } catch (Exception e) {
            LOGGER.error("CreateTableApp.main.error: {}", ThrowableUtil.stackTraceToString(e));
            failedTableMap.put("UNEXPECTED ERROR", e.getMessage());
            return;
        } finally {
            // Runs before close so the JSON reflects everything collected, even after an
            // exception.
            writeJsonResult(conf);
            if(dbClient != null) {
                dbClient.close();
            }
        }
    }

    /**
     * Returns false only for non-IOT types. For IOT the onlyCreateIOTTable flag chooses between a
     * plain create and automatic change detection, while IOT_EVENT always creates event tables.
     */
    private static Boolean createTableFromIOTAPI(CreateTableConfig conf) throws SQLException, DwsOperatorException {
        if (!conf.getSourceDBType().equalsIgnoreCase(SourceType.IOT.name()) &&
                !conf.getSourceDBType().equalsIgnoreCase(SourceType.IOT_EVENT.name())) {
            return false;
        }

        // A null service is recorded as a fatal " ERROR" entry, and true is still returned so main
        // does not try a database client.
        IModelService modelService = IOTModelServiceFactory.createModelService(conf);
        if (modelService == null) {
            failedTableMap.put("INVALID SOURCE TYPE ERROR", "Invalid source type.");
            return true;
        }
        if (conf.getSourceDBType().equalsIgnoreCase(SourceType.IOT.name())) {
            if (conf.isOnlyCreateIOTTable()) {
                modelService.createTableFromAPI();
            } else {
                modelService.autoDetectChangesFromAPI();
            }
        } else {
            modelService.createEventTableFromAPI();
        }
        // The cast requires the factory's result to be an IOTModelService; its success, failure
        // and already-existing lists are copied into the shared collections.
        sumUpIOTResults((IOTModelService) modelService);
        return true;
    }

    /**
     * Loads log4j.properties, overrides the log file and root logger, and applies the result; any
     * failure while loading returns early and leaves log4j unconfigured.
     */
    private static void initProperties() {
        System.setProperty("org.owasp.esapi.resources", "src/main/resources");
        System.setProperty("org.owasp.esapi.logSpecial.discard", "true");
        Properties props = new Properties();
        InputStream log4jStream = null;
        try {
            // load log4j.properties
            String systemName = System.getProperty("os.name");
            // On Windows the file is read from the class path root with "stream" replaced by
            // "server" in the path; elsewhere it is a class path resource.
            if (systemName.toLowerCase(Locale.ROOT).contains("windows")) {
                String propertiesPath = CreateTableApp.class.getClassLoader().getResource("").getPath();
                propertiesPath = propertiesPath.replace("stream", "server");
                log4jStream = new FileInputStream(propertiesPath + "/log4j.properties");
            } else {
                // A missing resource yields null, and props.load then fails inside the Throwable
                // handler, which ends the method before configure is called.
                log4jStream = CreateTableApp.class.getResourceAsStream("/log4j.properties");
            }
            props.load(log4jStream);
        } catch (Throwable throwable) {
            LOGGER.error("load log4j stream failed caused by {}", ThrowableUtil.stackTraceToString(throwable));
            return;
        } finally {
            if (log4jStream != null) {
                try {
                    log4jStream.close();
                } catch (IOException e) {
                    LOGGER.error("close log4j stream failed caused by {}", ThrowableUtil.stackTraceToString(e));
                }
            }
        }

        // set the log file path
        props.setProperty("log4j.appender.logfile.File",
            System.getProperty("user.dir") + File.separator + "CreateTableLog.log");

        // set the console log level
        props.setProperty("log4j.rootLogger", "INFO, logfile, stdout");
        // The overrides write the file appender to CreateTableLog.log in the working directory and
        // send INFO and above to the logfile and stdout appenders, which the loaded properties are
        // expected to define.
        PropertyConfigurator.configure(props);
    }

    /**
     * Rules: a table or a target schema requires a source schema, white and black list paths are
     * mutually exclusive, and a stored type, if set, must be row or column orientation.
     */
    public static void validateContext(CreateTableConfig conf) throws DwsOperatorException {
        if (StringUtil.isNullOrEmpty(conf.getSrcSchema())
            && !StringUtil.isNullOrEmpty(conf.getSrcTable())) {
            throw new DwsOperatorException("table is not null, schema must exists.");
        }
        if (StringUtil.isNullOrEmpty(conf.getSrcSchema())
            && !StringUtil.isNullOrEmpty(conf.getDwsSchema())) {
            throw new DwsOperatorException(
                "create table in pointed dws schema ,oracle schema must be not null.");
        }
        if (!StringUtil.isNullOrEmpty(conf.getWhitePath())
            && !StringUtil.isNullOrEmpty(conf.getBlackPath())) {
            throw new DwsOperatorException("please choose one param between blackPath and whitePath.");
        }
        if ((!StringUtil.isNullOrEmpty(conf.getStoredType())
            && !conf.getStoredType().equalsIgnoreCase(CommonUtil.ORIENTATION_ROW)
            && !conf.getStoredType().equalsIgnoreCase(CommonUtil.ORIENTATION_COLUMN))) {
            throw new DwsOperatorException("Dws storetype is illegal.");
        }

        // Any value other than BIGINT (case-insensitive) becomes TEXT, so "timestamp" turns into
        // "TEXT" while "bigint" is kept exactly as given.
        if (StringUtil.isNullOrEmpty(conf.getPcdcColumnOpTSType())||
                !conf.getPcdcColumnOpTSType().equalsIgnoreCase("BIGINT")) {
            conf.setPcdcColumnOpTSType("TEXT");
        }
        if (StringUtil.isNullOrEmpty(conf.getPcdcColumnCurrentTSType())||
                !conf.getPcdcColumnCurrentTSType().equalsIgnoreCase("BIGINT")) {
            conf.setPcdcColumnCurrentTSType("TEXT");
        }
    }

    /**
     * Only the first line of the filter file is read; an empty file yields null, which
     * executeFromWhiteList rejects and executeFromConf treats as no black list.
     */
    private static String getFilterTableStr(String filePath) throws DwsOperatorException {
        try (BufferedReader filterFileReader = new BufferedReader(new FileReader(filePath))) {
            String filterStr = filterFileReader.readLine();
            filterFileReader.close();
            return filterStr;
        } catch (Exception e) {
            throw new DwsOperatorException("read filter files failed: ", e);
        }
    }

    /**
     * Returns an empty list when the database is empty, with or without a schema, which makes
     * executeFromConf return without creating tables.
     */
    private static List<String> getSchemaList(SourceDBClient dbClient, String oraDatabase,
                                              String oraSchema, String tables)
            throws DwsOperatorException, SQLException {
        List<String> schemaList = new ArrayList<>();
        // No schema given: every schema of the database is returned as the client reports it.
        if (StringUtil.isNullOrEmpty(oraSchema)
            && !StringUtil.isNullOrEmpty(oraDatabase)) {
            return dbClient.getSchemaByDatabase();
        } else if (!StringUtil.isNullOrEmpty(oraSchema)
            && !StringUtil.isNullOrEmpty(oraDatabase)) {
            // SRC_S and SRC_T are split on the same separator and must have equal counts, because
            // executeFromConf pairs them by position; three schemas with two table groups throw.
            String[] schemaArray = oraSchema.split(CommonUtil.COLON_REGEX);
            if (!StringUtil.isNullOrEmpty(tables)) {
                String[] tableArray = tables.split(CommonUtil.COLON_REGEX);
                if (schemaArray.length != tableArray.length) {
                    throw new DwsOperatorException(
                        "length of schema in param SRC_S and length of tables in param SRC_T don't match.");
                }
            }
            for (String sch : schemaArray) {
                sch = deleteQuotes(sch);
                schemaList.add(sch);
            }
        }

        return schemaList;
    }
    /**
     * Mapping entries carry target names, so this path may rename schema and tables, unlike the
     * white list and parameter paths.
     */
    private static void createTableFromTableMapping(SourceDBClient dbClient, CreateTableConfig conf, String level, SchemaTableMap schemaTableMap, ThreadPoolExecutor executor) throws SQLException, DwsOperatorException {
        String srcSchema = schemaTableMap.getSrcSchema();
        String dstSchema = schemaTableMap.getDstSchema();
        List<String> srcTables = schemaTableMap.getSrcTable();
        List<String> dstTables = schemaTableMap.getDstTable();
        // Metadata is fetched once per schema and shared by every batch of that schema.
        List<Map<String, String>> details = getSrcDBConfigInfo(dbClient, srcSchema, level);
        createDwsTable(dbClient, srcSchema, dstSchema, srcTables, dstTables, details, conf, executor);
    }

    /**
     * Handles one white list key. The key must split into exactly two parts, database and schema;
     * the database must equal the configured one ignoring case, and an empty table string skips
     * the key.
     */
    private static void createTableFromWhiteList(SourceDBClient dbClient, CreateTableConfig conf,
                                                 String databaseSchema, String table,
                                                 String oraDatabase, String level,
                                                 ThreadPoolExecutor executor)
            throws SQLException, DwsOperatorException {
        String[] baseSchema = databaseSchema.split(CommonUtil.STRIKE_REGEX, -1);
        if (baseSchema.length == 2) {
            String database = baseSchema[0];
            database = deleteQuotes(database);
            String schema = baseSchema[1];
            schema = deleteQuotes(schema);
            // Keys for other databases are skipped without a log entry.
            if (database.equalsIgnoreCase(oraDatabase)) {
                if (!StringUtil.isNullOrEmpty(table)) {
                    List<Map<String, String>> result = getSrcDBConfigInfo(dbClient, schema, level);
                    // The tables string may hold several white list lines merged by
                    // getSchemaAndTables with a literal comma.
                    String[] tableArray = table.split(CommonUtil.COMMA_REGEX, -1);
                    if (tableArray.length > 0) {
                        List<String> allTables = new ArrayList<>();
                        for (String tb : tableArray) {
                            tb = deleteQuotes(tb);
                            allTables.add(tb);
                        }
                        //create table
                        LOGGER.info("schema is {}, allTables is {}.", schema, allTables);
                        createDwsTable(dbClient, schema, allTables,
                                result, conf, executor);
                    }
                }
            }
        } else {
            LOGGER.error("whiteList data format illegal : " + Arrays.asList(baseSchema));
        }
    }

    /**
     * Chooses the table source by priority: mapping file, then white list, then parameters. The
     * pool has threadNum fixed threads and an unbounded queue, so all batches are accepted at once
     * and run threadNum at a time.
     */
    public static void createTableBySchema(SourceDBClient dbClient, CreateTableConfig conf)
            throws SQLException, DwsOperatorException {

        try {
            String createTableThreadName = Thread.currentThread().getName() + "_CREATE_TABLE_TASK";
            ThreadPoolExecutor executor = new ThreadPoolExecutor(conf.getThreadNum(),
                    conf.getThreadNum(), 0, TimeUnit.MILLISECONDS,
                    new LinkedBlockingQueue<Runnable>(), new NamedThreadFactory(createTableThreadName));
            LOGGER.debug("CreateTableApp.createTableBySchema.executeFromTableMapping.getInputTableMappingFilePath: {}",
                    conf.getInputTableMappingFilePath());
            if (!StringUtil.isNullOrEmpty(conf.getInputTableMappingFilePath())) {
                /*从表映射文件中创建表*/
                executeFromTableMapping(dbClient, conf, executor);
            } else if (!StringUtil.isNullOrEmpty(conf.getWhitePath())) {
                /*从白名单中创建表*/
                executeFromWhiteList(dbClient, conf, executor);
            } else {
                /*从参数中创建表*/
                executeFromConf(dbClient, conf, executor);
            }
            // Reached only after the chosen path has collected all task results, so no queued work
            // is lost by shutting down here.
            executor.shutdown();

        } finally {
            // Summary logging and the mapping file are produced even when the creation path
            // throws.
            finishCreateTableBySchema(conf);
        }
    }

    /**
     * Every white list key is submitted first and collected once at the end, so tables of
     * different schemas run concurrently.
     */
    private static void executeFromWhiteList(SourceDBClient dbClient, CreateTableConfig conf, ThreadPoolExecutor executor) throws DwsOperatorException, SQLException {
        String whiteStr = getFilterTableStr(conf.getWhitePath());
        LOGGER.info("whiteStr is {}", whiteStr);
        // A white list path that yields no data is a hard error rather than an empty run.
        if (whiteStr == null || whiteStr.equals("")) {
            LOGGER.error("white list data is null. ");
            throw new DwsOperatorException("white list exists but data is null");
        } else {
            String oraDatabase = conf.getSrcDatabase();
            String level = availableLevelList.contains(conf.getTableLevel())
                    ? conf.getTableLevel() : QuerySqlBuilder.DEFAULT_LEVEL;
            // Keys whose line had no valid two-part form are dropped, so a non-empty string can
            // still give an empty map; nothing was submitted then, so there is nothing to collect.
            Map<String, String> whiteMap = getSchemaAndTables(whiteStr);
            if (whiteMap.keySet().isEmpty()) {
                return;
            }
            for (Map.Entry<String, String> entry : whiteMap.entrySet()) {
                String databaseSchema = entry.getKey();
                String table = entry.getValue();
                createTableFromWhiteList(dbClient, conf, databaseSchema, table, oraDatabase, level, executor);
            }
            checkProcessFinished();
        }
    }

    /**
     * Builds each schema's table list either from SRC_T or from the client, drops black-listed
     * tables, and submits batches. checkProcessFinished runs once after all schemas are submitted.
     */
    private static void executeFromConf(SourceDBClient dbClient, CreateTableConfig conf, ThreadPoolExecutor executor) throws SQLException, DwsOperatorException {
        String oraDatabase = conf.getSrcDatabase();
        String oraSchema = conf.getSrcSchema();
        String tables = conf.getSrcTable();
        String level = availableLevelList.contains(conf.getTableLevel())
                ? conf.getTableLevel() : QuerySqlBuilder.DEFAULT_LEVEL;
        // Must follow validateContext, since pairing SRC_S with SRC_T by index relies on the
        // counts it enforces in getSchemaList.
        List<String> schemaList = getSchemaList(dbClient, oraDatabase, oraSchema, tables);
        String blackStr = StringUtil.isNullOrEmpty(conf.getBlackPath()) ? null
                : getFilterTableStr(conf.getBlackPath());
        LOGGER.info("blackStr is {}", blackStr);
        // Empty here means either no database was configured or the database reported no schemas.
        if (schemaList.isEmpty()) {
            return;
        }

        for (String schema : schemaList) {
            // Blank schema names, such as those from a trailing separator in SRC_S, are skipped,
            // and their table group goes unused.
            if (StringUtil.isNullOrEmpty(schema)) {
                continue;
            }
            List<Map<String, String>> result = getSrcDBConfigInfo(dbClient, schema, level);
            List<String> allTables;
            if (!StringUtil.isNullOrEmpty(oraSchema )&& !StringUtil.isNullOrEmpty(tables)) {
                String[] tableArray = tables.split(CommonUtil.COLON_REGEX);
                // schemaList holds the SRC_S entries in the same order, without their quotes, so its
                // index is the one of the schema's tables.
                String tableOfThisSchema = tableArray[schemaList.indexOf(schema)];
                allTables = getTableList(tableOfThisSchema);
            } else {
                // Without an explicit table list, all tables of the schema at the chosen level are
                // taken.
                allTables = dbClient.getTablesBySchema(schema, level);
            }
            LOGGER.info("allTables is {}.", allTables);
            // Black list entries match only on exact database and schema, but table names are
            // removed ignoring case.
            List<String> blackList = getSchemaTableFilterList(oraDatabase, schema, blackStr);
            LOGGER.info("blackList is {}.", blackList);
            // Removes entries from allTables itself, so the list given here is the one changed.
            allTables = removeBlackList(allTables, blackList);
            LOGGER.info("resultTables is {}.", allTables);
            //create table
            createDwsTable(dbClient, schema, allTables,
                    result, conf, executor);
        }
        checkProcessFinished();
    }

    /**
     * Falls back to the parameter path when the mapping file yields no entries; that fallback
     * collects its own results, hence the return before the second collection.
     */
    private static void executeFromTableMapping(SourceDBClient dbClient, CreateTableConfig conf, ThreadPoolExecutor executor) throws DwsOperatorException, SQLException {
        String level;
        level = availableLevelList.contains(conf.getTableLevel())
                ? conf.getTableLevel() : QuerySqlBuilder.DEFAULT_LEVEL;
        TableMappingFileReader tableMappingFileReader = new TableMappingFileReader(conf);
        List<SchemaTableMap> schemaTableMaps = tableMappingFileReader.getSchemaTableMappingForCreateTable(dbClient, level);
        LOGGER.debug("CreateTableApp.executeFromTableMapping.schemaTableMaps.size: {}",
            schemaTableMaps.size());
        // An empty mapping leads to the same behaviour as running without a mapping file.
        if (schemaTableMaps.isEmpty()) {
            executeFromConf(dbClient, conf, executor);
            return;
        }
        for (SchemaTableMap schemaTableMap : schemaTableMaps) {
            createTableFromTableMapping(dbClient, conf, level, schemaTableMap, executor);
        }
        checkProcessFinished();
    }

    /**
     * Splits one schema's table group into names, stripping one pair of surrounding double quotes
     * from each; for example "\"T1\",T2" gives T1 and T2.
     */
    private static List<String> getTableList(String tables) {
        List<String> tableList = new ArrayList<>();
        String[] tableArray = tables.split(CommonUtil.COMMA_REGEX, -1);
        if (tableArray.length > 0) {
            for (String tb : tableArray) {
                if (tb != null && tb.length() > 1
                        && tb.startsWith("\"") && tb.endsWith("\"")) {
                    // The same rule as deleteQuotes. A limit of -1 keeps empty names, so "a,,b"
                    // produces an empty table entry.
                    tableList.add(tb.substring(1, tb.length() - 1));
                } else {
                    tableList.add(tb);
                }
            }
        }
        return tableList;
    }

    /**
     * Logs counts and lists, then writes the table mapping file from the new-table list and its
     * info. A write failure is only logged, so it never changes the JSON result.
     */
    private static void finishCreateTableBySchema(CreateTableConfig conf) {
        LOGGER.info("finished creating table, success count is {}.", createSuccessNum);
        for (String tableMapping : successTableLists) {
            LOGGER.info("[" + tableMapping + "]");
        }
        try {
            String mappingFilePath = conf.getTabMappingFilePath();

            // Uses successNewTableLists, so tables that already existed are not written as new
            // mappings.
            TableMappingFile tableMappingFile = new TableMappingFile(conf, successNewTableLists, successTableListsInfo);
            if (tableMappingFile.writeFile()) {
                LOGGER.info("Table mapping info wrote to file: {}", mappingFilePath);
            } else {
                LOGGER.error("Error occurred when write table mapping file: {}", mappingFilePath);
            }
        } catch (IOException e) {
            LOGGER.error("Write table mapping file failed", e);
        }
        LOGGER.info("create failed table count is {}, list is {}.",
                failedTableMap.size(), failedTableMap.keySet());
        for (Map.Entry<String, List<String>> entry : noPrimaryTableMap.entrySet()) {
            LOGGER.info("schema [{}] no primary table count is {}, list is {}.", entry.getKey(),
                    entry.getValue().size(), entry.getValue());
        }
    }

    /**
     * IOT counterpart of checkProcessFinished's merge: the service's success list goes straight to
     * successNewTableLists, bypassing successTableLists.
     */
    private static void sumUpIOTResults(IOTModelService iotModelService) {
        successNewTableLists.addAll(iotModelService.getSuccessTableList());
        failedTableMap.putAll(iotModelService.getFailedTableMap());
        doNothingTableList.addAll(iotModelService.getDoNothingList());
    }

    /**
     * Only all_success is always present; the counts and lists are added only when conf was parsed
     * and a full run was requested, not a mapping-file-only run.
     */
    private static void writeJsonResult(CreateTableConfig conf) {
        // Build result json
        JSONObject jsonObject = new JSONObject();            // MAIN JSON
        int failedNum = failedTableMap.size();
        List<Map<String, String>> failedList = new ArrayList<>();
        for (Map.Entry<String, String> entry : failedTableMap.entrySet()) {
            // Example: entries "UNEXPECTED ERROR" and "S.T1" give one object with "failed error
            // type" and one with "failed_table", each with its "reason", and all_success false.
            Map<String, String> failedTable = new HashMap<>();
            // Distinguish fatal error from failed table
            if (entry.getKey().endsWith(" ERROR")) {
                failedTable.put("failed error type", entry.getKey());
            } else {
                failedTable.put("failed_table", entry.getKey());
            }
            failedTable.put("reason", entry.getValue());
            failedList.add(failedTable);
        }

        // A fatal marker counts as a failure, so a parse error alone makes all_success false.
        jsonObject.put("all_success", failedNum == 0);
        // total_count adds collected task successes to failures; tables that already existed are
        // counted only when a task includes them in its success count.
        if (conf != null && !conf.isCreateMappingFileOnly()) {
            jsonObject.put("total_count", createSuccessNum + failedNum);
            jsonObject.put("success_count", successNewTableLists.size());
            jsonObject.put("success_list", successNewTableLists);
            jsonObject.put("table_already_exist_count", doNothingTableList.size());
            jsonObject.put("table_already_exist_list", doNothingTableList);
            jsonObject.put("failed_count", failedNum);
            jsonObject.put("failed_list", failedList);
        }
        // Write results in json to feature path or just std output it
        if (conf != null && conf.getOutputJSONPath() != null) {
            // A path rejected by FileUtil.validateFilePath falls back to standard output rather
            // than losing the result; an IOException while writing is only logged.
            String fullPath = FileUtil.validateFilePath(conf.getOutputJSONPath());
            if (fullPath == null) {
                System.out.println(jsonObject.toJSONString());
                return;
            }
            try(BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(fullPath))) {
                bufferedWriter.write(jsonObject.toJSONString());
                bufferedWriter.flush();
            } catch (IOException e) {
                LOGGER.error("Write results in JSON failed!");
            }
        } else {
            System.out.println(jsonObject.toJSONString());
        }
    }

    /**
     * Returns four maps in a fixed order: partition columns, primary keys, unique index columns
     * and table comments. The list is passed unchanged into every CreateTableTask of the schema,
     * so the positions must not change.
     */
    private static List<Map<String, String>> getSrcDBConfigInfo(SourceDBClient dbClient, String schema, String level) throws SQLException {
        List<Map<String, String>> result = new ArrayList<>();
        //get partitions columns
        Map<String, String> partitionCols = dbClient.getMainPartitionCols(schema, level);
        result.add(partitionCols);
        //get primary key
        Map<String, String> primaryKeycols = dbClient.getPrimaryKey(schema, level);
        result.add(primaryKeycols);
        // get unique index cols
        Map<String, String> uniqueIndexCols = dbClient.getUniqueIndexCols(schema,level);
        result.add(uniqueIndexCols);
        //get table comments
        Map<String, String> tableComments = dbClient.getTableComments(schema, level);
        result.add(tableComments);
        return result;
    }

    /**
     * Scans every black list entry and keeps the tables listed under the given database and
     * schema; entries without exactly two parts at either split are ignored.
     */
    private static List<String> getSchemaTableFilterList(String oracleDatabase, String oracleSchema,
                                                         String filterStr) {
        List<String> blackList = new ArrayList<>();
        if (StringUtil.isNullOrEmpty(filterStr)) {
            return blackList;
        }
        String[] databaseSchemaTable = filterStr.split(CommonUtil.SEMICOLON_REGEX, -1);
        for (String databaseSchemaStr : databaseSchemaTable) {
            String[] databaseSchemaArray = databaseSchemaStr.split(CommonUtil.COLON_REGEX, -1);
            if (databaseSchemaArray.length == 2) {
                String databaseSchema = databaseSchemaArray[0];
                String table = databaseSchemaArray[1];
                String[] baseArray = databaseSchema.split(CommonUtil.STRIKE_REGEX, -1);
                if (baseArray.length == 2) {
                    String oracleDb = baseArray[0];
                    String oracleSc = baseArray[1];
                    oracleDb = deleteQuotes(oracleDb);
                    oracleSc = deleteQuotes(oracleSc);
                    // Compares with equals after quote removal, so database and schema case must
                    // match exactly; an empty table part blocks nothing.
                    if (oracleDatabase.equals(oracleDb) && oracleSchema.equals(oracleSc)
                            && !StringUtil.isNullOrEmpty(table)) {
                        String[] blackTables = table
                                .split(CommonUtil.COMMA_REGEX, -1);
                        for (String blackTable : blackTables) {
                            blackTable = deleteQuotes(blackTable);
                            blackList.add(blackTable);
                        }
                    }
                }
            }
        }
        return blackList;
    }

    /**
     * Strips exactly one pair of enclosing double quotes: "\"A\"" becomes A, while a lone quote or
     * an unquoted name is returned as given.
     */
    private static String deleteQuotes(String str) {
        if (str != null && str.length() > 1
            && str.startsWith("\"") && str.endsWith("\"")) {
            str = str.substring(1, str.length() - 1);
        }
        return str;
    }

    /**
     * Case-insensitive removal; the break stops after the first match so iterator.remove is called
     * once per element, and null or empty inputs return allTables untouched.
     */
    private static List<String> removeBlackList(List<String> allTables, List<String> blackList) {

        if (blackList != null && blackList.size() > 0 && allTables != null && allTables.size() > 0) {
            Iterator<String> iterator = allTables.iterator();
            while (iterator.hasNext()) {
                String table = iterator.next();
                for (String black : blackList) {
                    if (black.equalsIgnoreCase(table)) {
                        iterator.remove();
                        break;
                    }
                }
            }
        }

        return allTables;
    }

    /**
     * Groups white list entries by their raw database and schema key; keys are compared as typed,
     * so quoted and unquoted forms of one schema stay separate keys.
     */
    private static Map<String, String> getSchemaAndTables(String filterStr) {
        Map<String, String> whiteMap = new HashMap<>();
        if (!StringUtil.isNullOrEmpty(filterStr)) {
            String[] databaseSchemaTable = filterStr.split(CommonUtil.SEMICOLON_REGEX, -1);
            if (databaseSchemaTable.length > 0) {
                for (String databaseSchemaStr : databaseSchemaTable) {
                    String[] databaseSchemaArray = databaseSchemaStr
                            .split(CommonUtil.COLON_REGEX, -1);
                    if (databaseSchemaArray.length == 2) {
                        String databaseSchema = databaseSchemaArray[0];
                        String tables = databaseSchemaArray[1];
                        Set<String> set = whiteMap.keySet();
                        // A repeated key appends its tables with a literal comma; for example two
                        // lines for the same key with A and B give "A,B".
                        if (set.contains(databaseSchema)) {
                            String tbs = whiteMap.get(databaseSchema);
                            whiteMap.put(databaseSchema, tbs + "," + tables);
                        } else {
                            whiteMap.put(databaseSchema, tables);
                        }
                    }
                }
            }
        }
        return whiteMap;
    }

    /**
     * A non-empty destination list must be as long as the source list, because tables are paired
     * by index; a null or empty list skips the check.
     */
    private static void checkParams(String srcSchema, List<String> srcTables,
                                    List<String> dstTables)
            throws DwsOperatorException {
        if (srcSchema.isEmpty()) {
            throw new DwsOperatorException("Invalid source schema input, should not be null");
        } else if (dstTables != null && !dstTables.isEmpty()
                && dstTables.size() != srcTables.size()) {
            throw new DwsOperatorException("Invalid dest tables list input, "
                + "its length should match source tables list's length");
        }
    }

    /**
     * Cuts the table lists into batches of 1000, with matching destination slices, and submits
     * each as one task; for example 2500 tables give tasks of 1000, 1000 and 500.
     */
    private static void createDwsTable(SourceDBClient dbClient, String srcSchema,
                                       String dstSchema, List<String> srcTables,
                                       List<String> dstTables, List<Map<String, String>> details,
                                       CreateTableConfig conf, ThreadPoolExecutor executor)
            throws DwsOperatorException {

        checkParams(srcSchema, srcTables, dstTables);

        if (srcTables != null && srcTables.size() > 0) {
            int tableSize = srcTables.size();
            LOGGER.debug("CreateTableApp.createDwsTable.tableSize: {}", tableSize);
            // Each pass submits the first 1000 names and narrows both lists to the remainder, so
            // tableSize counts the names not yet submitted.
            while (tableSize > 1000) {
                List<String> someSrcTables = srcTables.subList(0, 1000);
                List<String> someDstTables = dstTables == null ? null
                    : dstTables.subList(0, 1000);

                initCreateTableTasks(dbClient, srcSchema, dstSchema, someSrcTables,
                        someDstTables, details, conf, executor);
                // subList returns views, so batches share the caller's backing list, and that list
                // must not change while tasks run.
                srcTables = srcTables.subList(1000, srcTables.size());
                dstTables = dstTables == null ? null : dstTables.subList(1000, dstTables.size());
                tableSize = srcTables.size();
            }
            if (tableSize > 0) {
                initCreateTableTasks(dbClient, srcSchema, dstSchema, srcTables,
                        dstTables, details, conf, executor);
            }
        }
    }

    /**
     * 按照原顺序和名称来创建表
     */
    private static void createDwsTable(SourceDBClient dbClient, String schema,
                                       List<String> allTables, List<Map<String, String>> details,
                                       CreateTableConfig conf, ThreadPoolExecutor executor)
            throws DwsOperatorException {
        // Null destinations make the batches keep source names and skip both destination slicing
        // and the length check.
        createDwsTable(dbClient, schema, null, allTables, null, details, conf, executor);
    }

    /**
     * Submits one batch and records its task so checkProcessFinished can later read the task's own
     * result lists; the Future is used only for a trace log.
     */
    private static void initCreateTableTasks(SourceDBClient dbClient, String srcSchema,
                                             String dstSchema, List<String> srcTables,
                                             List<String> dstTables,
                                             List<Map<String, String>> details,
                                             CreateTableConfig conf,
                                             ThreadPoolExecutor executor)
            throws DwsOperatorException {
        CreateTableTask createTableTask = new CreateTableTask(dbClient, srcSchema, dstSchema,
                srcTables, dstTables, conf, details);
        Future futureResult = executor.submit(createTableTask);
        if (futureResult.isDone()) {
            LOGGER.trace("Task {} done before check.", createTableTask);
        }
        createTableTasks.add(createTableTask);
    }

    /**
     * Busy-polls the pending tasks. Each pass sleeps 100 ms per running task it meets before the
     * first finished one, merges that task's results and removes it, then rebuilds
     * successNewTableLists. The do-while runs once even with no tasks.
     */
    private static void checkProcessFinished() {
        // Wait for all tasks to finish.
        do {
            // The break after remove is required: removing from the list during this for-each and
            // continuing would throw ConcurrentModificationException.
            for (CreateTableTask task : createTableTasks) {
                if (task.isRunning()) {
                    sleep(100L);
                } else {
                    LOGGER.debug("task {} run over", task);
                    if (!task.getFailedTables().isEmpty()) {
                        failedTableMap.putAll(task.getFailedTables());
                    }
                    if (noPrimaryTableMap.containsKey(task.getSrcSchema()
                        .toUpperCase(Locale.ROOT))) {
                        List<String> value = noPrimaryTableMap
                            .get(task.getSrcSchema().toUpperCase(Locale.ROOT));
                        value.addAll(task.getNoPrimaryTableList());
                        noPrimaryTableMap.put(task.getSrcSchema().toUpperCase(Locale.ROOT), value);
                    } else {
                        noPrimaryTableMap.put(task.getSrcSchema().toUpperCase(Locale.ROOT),
                            task.getNoPrimaryTableList());
                    }

                    if (task.getDoNothingList() != null && task.getDoNothingList().size() > 0) {
                        doNothingTableList.addAll(task.getDoNothingList());
                    }
                    if (task.getSuccessTableList() != null
                            && task.getSuccessTableList().size() > 0) {
                        successTableLists.addAll(task.getSuccessTableList());
                        successTableListsInfo.addAll(task.getSuccessTableListInfo());
                        for (Map.Entry<String, List<Column>> entry : task.getColInfoMap().entrySet()) {
                            tableColInfo.put(entry.getKey(), entry.getValue());
                        }
                    }
                    createSuccessNum += task.getCreateSuccessNum();
                    // Removing the task before the next pass makes its results be merged exactly
                    // once.
                    createTableTasks.remove(task);
                    break;
                }
            }
            // Derives new tables as successes that are neither already-existing nor already
            // listed, which keeps the list free of duplicates across passes.
            for (String table : successTableLists) {
                if (!doNothingTableList.contains(table) && !successNewTableLists.contains(table)) {
                    successNewTableLists.add(table);
                }
            }
        } while (createTableTasks.size() != 0);
    }

    /**
     * An interrupt is logged and swallowed without restoring the flag, so the polling loop keeps
     * running.
     */
    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            String name = Thread.currentThread().getName();
            LOGGER.warn("Thread '{}' was interrupted, Cann't sleep {} millis.", name, millis);
        }
    }

    /**
     * Parses lines of the form X_Y=>Z into a map from Y to Z; for example "a_b=>c" maps "b" to
     * "c". Returns null when no path is set or the file does not exist, and read failures become
     * DwsOperatorException.
     */
    private static Map<String, String> getMappingFileData(String filePath) throws DwsOperatorException {
        if (StringUtil.isNullOrEmpty(filePath)) {
            return null;
        }
        File file = new File(filePath);
        if (file.exists() == false) {
            LOGGER.info("Mapping special symbol file doesn't exist.");
            return null;
        }

        try (InputStream inputStream = new FileInputStream(filePath);
             BufferedReader bufferedReader =
                     new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))){
            String line;
            Map<String, String> specialSymbolMap = new HashMap<>();
            // Read conf file of the file path
            while ((line = bufferedReader.readLine()) != null) {
                // Lines with more than one "=>" split into more than two parts and are skipped.
                if (line.contains("=>")) {
                    String[] mappArray = line.split("=>");
                    if(mappArray.length == 2) {
                        String speSymbolStr = mappArray[0];
                        // The left side must have exactly one underscore; "a_" splits to one part
                        // because String.split drops trailing empty strings, so it is skipped.
                        String[] speSymbolArray = speSymbolStr.split("_");
                        if (speSymbolArray.length == 2) {
                            specialSymbolMap.put(speSymbolArray[1], mappArray[1]);
                        }
                    }
                }
            }
            return specialSymbolMap;
        } catch (IOException e) {
            throw new DwsOperatorException("Read special symbol configure files failed:", e);
        }
    }
}
