/*
 * Reads each source table's columns through a SourceDBClient, builds a CREATE TABLE statement plus
 * default-value and comment statements for the target database, and runs them unless only the
 * mapping file is wanted. Every statement is also appended to a shared SQL file. run() first
 * resolves the target schema and creates it if needed, so getDwsSchema must finish before any
 * createDwsTable call. It then handles the source tables one at a time. Per-table outcomes land in
 * the failed, success, no-primary-key and already-exists collections, which callers read through
 * the getters once isRunning() turns false. Schema creation is serialized across all instances by
 * a class-level lock, and SQL-file appends by a file lock.
 */
package com.huawei.util.createtable;

import com.huawei.dws.DwsProcessor;
import com.huawei.gds.kafka.common.exception.DwsOperatorException;

import io.netty.util.internal.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.sqoop.parse.impl.Column;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateTableTask implements Runnable {
    private static final Logger LOGGER = LoggerFactory.getLogger(CreateTableTask.class);

    private final SourceDBClient dbClient;

    private final CreateTableConfig conf;

    private final DwsProcessor dwsClient;

    private final String srcSchema;

    /**
     * Starts as the caller's requested target schema, which may be null. run() overwrites it with
     * the resolved lower-case schema, and every later statement uses that value.
     */
    private String dstSchema;

    private final List<String> srcTables;

    private final List<String> dstTables;

    private final Map<String, String> partitionCols;

    private final Map<String, String> primaryKeyCols;

    private final Map<String, String> uniqueIndexCols;

    private final Map<String, String> tableCommentsInfo;

    /**
     * Keyed "srcSchema.srcTable". Holds the filtered column list for each table that returned at
     * least one valid column.
     */
    private final Map<String, List<Column>> colInfoMap = new HashMap<>();

    /**
     * Keyed "srcSchema.srcTable" and maps to the failure reason text. A second failure of the same
     * key overwrites the first.
     */
    private final Map<String, String> failedTables = new HashMap<>();

    private final List<String> noPrimaryTableList = new ArrayList<>();

    private final List<String> successTableList = new ArrayList<>();

    private final List<List<String>> successTableListInfo = new ArrayList<>();

    private final List<String> doNothingList = new ArrayList<>();

    /**
     * Volatile so that a thread polling isRunning() sees the false written in run()'s finally
     * block.
     */
    private volatile boolean running;

    public Map<String, List<Column>> getColInfoMap() {
        return colInfoMap;
    }

    /**
     * Incremented only in recordSuccessTableInfo, so it equals the size of successTableList.
     */
    private int createSuccessNum = 0;

    public CreateTableTask(SourceDBClient dbClient, String srcSchema, String dstSchema,
            List<String> srcTables, List<String> dstTables, CreateTableConfig conf,
            List<Map<String, String>> tableInfo) throws DwsOperatorException {
        this.srcSchema = srcSchema;
        this.dstSchema = dstSchema;
        this.srcTables = srcTables;
        this.dstTables = dstTables;
        this.conf = conf;
        // tableInfo is read by position: 0 partition columns, 1 primary keys, 2 unique indexes, 3
        // table comments. Any position the list lacks stays null and is passed on as null to
        // DwsCreateTableSQLInfo.
        this.partitionCols = tableInfo.size() > 0 ? tableInfo.get(0) : null;
        this.primaryKeyCols = tableInfo.size() > 1 ? tableInfo.get(1) : null;
        this.uniqueIndexCols = tableInfo.size() > 2 ? tableInfo.get(2) : null;
        this.tableCommentsInfo = tableInfo.size() > 3 ? tableInfo.get(3) : null;
        this.dwsClient = new DwsProcessor(conf);
        this.dbClient = dbClient;
        this.running = true;
    }

    public Map<String, String> getFailedTables() {
        return failedTables;
    }

    /**
     * Null is ignored, so the result of getNoPrimaryTableName() can be passed straight in when it
     * returns null.
     */
    public void extendNoPrimaryTableList(String noPrimaryTableName) {
        if (noPrimaryTableName != null) {
            noPrimaryTableList.add(noPrimaryTableName);
        }
    }

    public List<String> getNoPrimaryTableList() {
        return noPrimaryTableList;
    }

    public List<String> getSuccessTableList() {
        return successTableList;
    }

    public List<List<String>> getSuccessTableListInfo() {
        return successTableListInfo;
    }

    public List<String> getDoNothingList() {
        return doNothingList;
    }

    public String getSrcSchema() {
        return srcSchema;
    }

    /**
     * 生成dws schema名, 可通过dws_schema配置项指定
     *
     * @return String
     * @throws SQLException dwsOperatorException
     */
    private String getDwsSchema() throws SQLException, DwsOperatorException {
        // Precedence is dstSchema first, then the configured dws_schema, then srcSchema. The
        // result is lower-cased with Locale.ROOT. Example: dws_schema empty, srcSchema "HR" and
        // dstSchema null give "hr".
        String dwsSchema = conf.getDwsSchema();
        if (StringUtil.isNullOrEmpty(dwsSchema)) {
            dwsSchema = srcSchema;
        }

        // 指定了目标schema时优先使用
        if (dstSchema != null) {
            dwsSchema = dstSchema;
        }
        dwsSchema = dwsSchema.toLowerCase(Locale.ROOT);

        LOGGER.info("dwsSchema is {}.", dwsSchema);
        // 检查schema在目标端是否存在，如果不存在，就创建
        synchronized (CreateTableTask.class) {
            if (!checkSchemaExist(dwsSchema)) {
                LOGGER.info("schema {} is not exist in dws, create it.", dwsSchema);
                createSchema(dwsSchema);
            }
        }
        return dwsSchema;
    }

    /**
     * 根据目标表列表、特殊字符替换和 pre 获取 Dst Table Name
     *
     * @param srcTable srcTable
     * @return Dst Table Name
     */
    private String getDstTable(String srcTable) {
        // With an explicit dstTables list, the name is taken at the same index as srcTable in
        // srcTables, so the two lists must be aligned. Special-symbol replacement and the prefix
        // are then not applied.
        if (dstTables != null && !dstTables.isEmpty()) {
            return dstTables.get(srcTables.indexOf(srcTable));
        }

        // Example: a replacement "$"→"_", pre "ods_" and srcTable "EMP$X" give "ods_EMP_X", which
        // run() lower-cases to "ods_emp_x".
        String dstTable = getSpecSymbolReplacedTable(conf.getSpecialSymbolMap(), srcTable);
        return StringUtil.isNullOrEmpty(conf.getPre()) ?
                dstTable :
                conf.getPre() + dstTable;
    }

    /**
     * 1.检查dws上是否存在schema
     *
     * @return boolean
     * @throws SQLException 异常
     */
    private boolean checkSchemaExist(String dwsSchema) throws SQLException, DwsOperatorException {
        dwsClient.loadClasses();
        String sql = "SELECT nspname FROM pg_namespace WHERE nspname =?;";

        List<String[]> results = dwsClient.queryAsStringArrList(sql, dwsSchema);

        // Zero rows means the schema is missing and one row means it exists. More than one row is
        // raised as an error instead of picking one.
        if (results != null && !results.isEmpty()) {
            if (results.size() == 1) {
                return true;
            } else {
                throw new DwsOperatorException("Find more then one schema " + dwsSchema);
            }
        }
        return false;
    }

    /**
     * 创建dws的schema
     *
     * @throws SQLException 异常
     */
    private void createSchema(String dwsSchema) throws SQLException, DwsOperatorException {
        // The name is wrapped in double quotes with embedded quotes doubled, so a"b becomes
        // "a""b". Quoting keeps the lower-cased name exactly as given.
        String sql = "CREATE SCHEMA \"" + dwsSchema.replace("\"", "\"\"") + "\";";
        LOGGER.info("sql is {}", sql);
        // The statement goes to the SQL file even in mapping-file-only mode, where it is not
        // executed.
        appendToSqlFile(sql);
        if (!conf.isCreateMappingFileOnly()) {
            dwsClient.executeDDL(sql);
        }
    }

    @Override
    public void run() {
        try {
            LOGGER.info("begin to create {} tables.", srcTables.size());
            // If schema lookup or creation fails, the catch below skips every table. Failures
            // inside createDwsTable are caught per table, so the loop goes on.
            dstSchema = getDwsSchema();
            for (String srcTable : srcTables) {
                String dstTable = getDstTable(srcTable).toLowerCase(Locale.ROOT);
                createDwsTable(srcTable, dstTable);
            }
        } catch (Throwable e) {
            LOGGER.error("CreateTableTask error.", e);
        } finally {
            // Set in finally so isRunning() turns false even after an error. That is the signal
            // that the result collections are complete.
            running = false;
        }
    }

    /**
     * 检查dws上是否已存在该表并记录，然后生成建表语句并创建该表
     *
     * @param srcTable 原表
     * @param dstTable 目标表
     */
    private void createDwsTable(String srcTable, String dstTable) {
        try {
            LOGGER.info("start to create dest table {}. ", dstTable);
            List<Column> columnInfoList = dbClient
                    .getColNameAndTypeBySchema(srcSchema, srcTable, conf.getIsFilterCol());
            // A null or empty column list marks the table failed. Nothing is generated or written
            // to the SQL file for it.
            if (columnInfoList == null || columnInfoList.size() == 0) {
                LOGGER.error("{} validate columns is null or srcTable not exists.", srcTable);
                failedTables.put(srcSchema + '.' + srcTable,
                        "validate columns is null or srcTable not exists.");
                return;
            }

            colInfoMap.put(srcSchema + "." + srcTable, columnInfoList);
            DwsCreateTableSQLInfo dwsInfo = new DwsCreateTableSQLInfo(srcSchema, conf,
                    partitionCols, primaryKeyCols,
                    uniqueIndexCols, tableCommentsInfo);

            // 未设置删表且不是仅生成映射文件时，检查同名表是否已存在
            if (!conf.isDropTable() && !conf.isCreateMappingFileOnly()) {
                String sql = "SELECT EXISTS(SELECT * FROM pg_tables WHERE schemaname = ? AND tablename = ?);";
                String tableStatus = dwsClient.queryTableStatus(sql, dstSchema, dstTable);

                // 若dws有同名表，首先记录
                if (tableStatus.equalsIgnoreCase("true")) {
                    doNothingList.add(srcSchema + '.' + srcTable + " => " + dstSchema + '.' + dstTable);
                }
            }
            //创建目标表
            String createSql = dwsInfo.buildDwsCreateTableSQL(columnInfoList, dstSchema, srcTable,
                    dstTable);
            // This runs before the empty-SQL check, so a table can appear both in the
            // no-primary-key list and among the failures.
            extendNoPrimaryTableList(dwsInfo.getNoPrimaryTableName());
            if (StringUtil.isNullOrEmpty(createSql)) {
                failedTables.put(srcSchema + '.' + srcTable, "create sql failed.");
                return;
            }

            //获取设置默认值和注释的语句
            String createSqlAddition = dwsInfo.buildDefaultValueAndComments(columnInfoList);
            // The combined text is written to the SQL file as one block, but it is executed as two
            // separate statements below.
            String createSqlFull = createSql + createSqlAddition;
            LOGGER.info("Create SQL is: \n{}", createSqlFull);

            appendToSqlFile(createSqlFull);

            if (!conf.isCreateMappingFileOnly()) {
                // 建表语句与附加语句分开执行
                dwsClient.executeDDL(createSql);
                if (createSqlAddition != null && createSqlAddition.length() != 0) {
                    dwsClient.executeDDL(createSqlAddition, true);
                }
            }
            // Also reached in mapping-file-only mode, so success here means the statement was
            // generated, not necessarily executed.
            recordSuccessTableInfo(srcTable, dstSchema, dstTable);
            LOGGER.debug("finish create from source Table {} to dest Table {}.", srcTable, dstTable);
        } catch (Throwable e) {
            // Any Throwable, including runtime errors from the clients, is stored with its
            // message, which may be null. The loop in run() then moves to the next table.
            failedTables.put(srcSchema + '.' + srcTable, e.getMessage());
            LOGGER.error("create from source Table {} to dest Table {} error:{}.", srcTable,
                    dstTable, e);
        }
    }

    /**
     * Each mapping is stored twice: as the four-element list [srcSchema, srcTable, dwsSchema,
     * dstTable] and as the text "srcSchema.srcTable => dwsSchema.dstTable".
     */
    private void recordSuccessTableInfo(String srcTable, String dwsSchema, String dstTable) {
        List<String> oneTableMapping = new ArrayList<>();
        oneTableMapping.add(srcSchema);
        oneTableMapping.add(srcTable);
        oneTableMapping.add(dwsSchema);
        oneTableMapping.add(dstTable);
        successTableListInfo.add(oneTableMapping);

        String tableMapping = srcSchema + '.' + srcTable + " => " + dwsSchema + '.' + dstTable;
        successTableList.add(tableMapping);
        createSuccessNum++;
    }

    private void appendToSqlFile(String createSql) {
        // Without a configured path, statements are neither written nor collected anywhere.
        if(StringUtil.isNullOrEmpty(conf.getSqlFilePath())){
            return;
        }
        File file = null;
        try {
            String filePath = conf.getSqlFilePath();
            file = new File(filePath);
            if (!file.exists()) {
                if (file.createNewFile()) {
                    LOGGER.debug("Sql file not exist, re-create it: {}", createSql);
                }
            }

            // Mode "rws" makes each write update file content and metadata synchronously.
            // Statements are written exactly as passed, with no separator added between them.
            try (RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rws");
                 FileChannel fChannel = randomAccessFile.getChannel()) {
                // 获取文件锁后追加写入，获取失败则重试
                while (true) {
                    // lock() blocks until another process releases the file; while another
                    // thread of this JVM holds it, lock() throws and the loop tries again. Any
                    // other failure of locking or writing ends the loop.
                    try (FileLock fLock = fChannel.lock()) {
                        // Seeking to the current length while holding the lock makes each
                        // statement land whole at the end, after whatever other writers appended.
                        long fileLength = randomAccessFile.length();
                        randomAccessFile.seek(fileLength);
                        randomAccessFile.write(createSql.getBytes(StandardCharsets.UTF_8));
                        LOGGER.debug("Thread {} get the file lock.", Thread.currentThread().getId());
                        break;
                    } catch (OverlappingFileLockException e) {
                        LOGGER.debug("Thread {} is waiting to write SQL file",
                                Thread.currentThread().getId());
                    }
                }
            }
        } catch (IOException e) {
            // 写入失败时，程序退出时删除该文件
            file.deleteOnExit();
            // On an I/O failure the file is marked for deletion when the JVM exits. The error is
            // only logged, and the calling table still goes on to be recorded.
            LOGGER.error("Thread {} exception encountered: {}", Thread.currentThread().getId(), e);
        }
    }

    public boolean isRunning() {
        return running;
    }

    public int getCreateSuccessNum() {
        return createSuccessNum;
    }

    /**
     * Entries are applied in the map's iteration order to the running result, so a later entry can
     * alter text produced by an earlier one.
     */
    private String getSpecSymbolReplacedTable(Map<String, String> speSymbolMap, String tableName) {
        if (speSymbolMap != null) {
            for (Map.Entry<String, String> entry : speSymbolMap.entrySet()) {
                if (tableName.contains(entry.getKey())) {
                    tableName = tableName.replace(entry.getKey(), entry.getValue());
                }
            }
        }
        return tableName;
    }
}
