/*
 * parse builds a fresh option set, reads the arguments with commons-cli and fills a new
 * DwsConfiguration in a fixed order: required steps first, inside one try, then the optional
 * groups. Later steps read values that earlier ones stored, such as the instance path, the topic,
 * the Kafka type and the chosen security protocol, so the call order matters. The table mapping
 * file is turned into per-table targets and a blacklist, keyed by lower-case unquoted
 * schema.table. These are cached by path in a static map that reparseConfigFile and isBlacklisted
 * share, and reread when the file's size or modification time changes. The option set lives in a
 * static field that getCliOptions replaces and its group helpers fill.
 */
package com.huawei.dws;

import com.huawei.StreamStage;
import com.huawei.gds.kafka.common.constant.DwsStreamConstant;
import com.huawei.gds.kafka.common.enums.KafkaTypeEnum;
import com.huawei.gds.kafka.common.exception.DwsOperatorException;
import com.huawei.gds.kafka.common.utils.FileUtil;
import com.huawei.tableconfig.TableColumnMapping;
import com.huawei.tableconfig.TableConfiguration;
import com.huawei.util.StringCrypter;
import com.huawei.util.createtable.CreateTableConfig;
import com.huawei.util.createtable.SchemaTableMap;
import com.huawei.util.createtable.TableMappingFileReader;

import io.netty.util.internal.ThrowableUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns the streaming server's command-line arguments into a DwsConfiguration, and narrows a copy
 * of that configuration to one source table with the table mapping file.
 *
 * A missing or invalid required setting is logged and yields null; an invalid optional setting
 * is logged and thrown as DwsOperatorException; an absent optional setting keeps its default.
 */
public class ConfigurationsParser {
    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigurationsParser.class);

    /**
     * Defaults that processSSLExtraParams and processKerberosParams fill in when the arguments
     * leave a value out. The four protocol names below are the values processSSLExtraParams and
     * processPersonalParams choose from.
     */
    private static final String DEFAULT_SASL_MECHANISM = "PLAIN";
    private static final String DEFAULT_SSL_ENABLED_PROTOCOLS = "TLSv1.2";
    private static final String DEFAULT_SSL_ENDPOINT_ALGORITHM = "https";
    private static final String DEFAULT_SASL_KERBEROS_SERVICE_NAME = "kafka";
    private static final String SASL_SSL = "SASL_SSL";
    private static final String SASL_PLAINTEXT = "SASL_PLAINTEXT";
    private static final String SSL = "SSL";
    private static final String PLAINTEXT = "PLAINTEXT";

    /**
     * APP_MODE is upper-cased before it is looked up, so the list holds upper-case values.
     * ONLY_CONSUME also switches on the topic, partition and offset checks.
     */
    private static final String ONLY_CONSUME = "ONLY_CONSUME";
    private static final List<String> APP_MODES = Arrays.asList("DEFAULT", ONLY_CONSUME);
    /**
     * Compared after upper-casing KAFKA_CONSUMER_STRATEGY, so "earliest" and "Earliest" both pass
     * and are stored as EARLIEST.
     */
    private static final List<String> CONSUMER_STRATEGIES = Arrays.asList("COMMITTED", "EARLIEST", "LATEST");
    /**
     * Compared after lower-casing the policy, so "NON-BLOCK" passes and is stored as non-block.
     */
    private static final List<String> ERROR_TABLE_POLICIES = Arrays.asList("block", "non-block");
    /**
     * Upper-case level names: LOG_LEVEL "debug" is stored as DEBUG, and "verbose" is rejected.
     */
    private static final List<String> LOG_LEVELS = Arrays.asList("ALL", "TRACE", "DEBUG", "INFO", "WARN", "ERROR",
            "FATAL", "OFF");
    /**
     * SRC_TYPE is lower-cased first, so "MySQL" passes and is stored as mysql.
     */
    private static final List<String> DB_TYPES = Arrays.asList("mysql", "oracle");
    private static final String EVENT_TYPE_CUSTOM = "custom";
    private static final String EVENT_TYPE_OGG_AVRO = "ogg.avro.op";
    /**
     * Upper bound of FILE_NUM, enforced by parseInt: 4 passes, 5 is rejected.
     */
    private static final int MAX_FILE_NUM = 4;
    /**
     * Highest TCP port, the upper bound of HTTPSERVER_PORT.
     */
    private static final int MAX_PORT = 65535;

    /**
     * Both file names are joined to the instance path when INPUT_TABLE_MAPPING_FILE or
     * LOG_FILE_PATH is absent. The log default uses the platform separator between logs and the
     * file name.
     */
    private static final String DEFAULT_TABLE_MAPPING_FILE = "table_mapping.txt";
    private static final String DEFAULT_LOG_FILE = "logs" + File.separator + "gds-kafka.log";

    // Lookahead that matches only outside double quotes, as the table mapping file readers use.
    private static final String OUTSIDE_QUOTES = "(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)";
    /**
     * Decides whether the right side of a column line names a column. It matches a double-quoted
     * name, a back-quoted name, or a bare name that starts with a letter or underscore and goes on
     * with letters, digits, _, $ or #. "id", `Id` and id match; "id + 1" and 1col do not, so those
     * count as expressions.
     */
    private static final Pattern COLUMN_NAME = Pattern.compile("\"[^\"]+\"|`[^`]+`|[\\p{L}_][\\p{L}\\p{N}_$#]*");

    /**
     * Parsed table mapping files by path; an entry is read again once its file changes.
     */
    private static final Map<String, TableMappingFileContent> MAPPING_FILE_CACHE = new ConcurrentHashMap<>();

    /**
     * Shared between getCliOptions and the get...Options helpers, which add to whatever set it
     * holds at the time; it is replaced on every parse and every help print.
     */
    private static Options options = null;

    /**
     * The method to parse args
     *
     * @param args args of the streaming server
     * @return the configuration, or null when help was printed or a required setting is missing
     * @throws DwsOperatorException an optional setting has an invalid value
     */
    public static DwsConfiguration parse(String[] args) throws DwsOperatorException {
        // argument values may contain passwords, so only their count is logged
        LOGGER.debug("args count is {}", args.length);
        CommandLineParser parser = new BasicParser();
        CommandLine cmd;
        try {
            options = getCliOptions();
            // With stopAtNonOption set to true, the first token that is not a known option ends
            // option parsing instead of raising an error, and it and the rest are kept as plain
            // arguments.
            cmd = parser.parse(options, args, true);
        } catch (ParseException e) {
            // A malformed command line, such as an option given without its value, is logged and
            // yields null like a missing required setting.
            LOGGER.error("Failed to parse arguments.", e);
            return null;
        }

        // No option at all, or HELP, prints the usage and returns null before any setting is
        // checked.
        if (cmd == null || cmd.getOptions() == null || cmd.getOptions().length == 0 || cmd.hasOption("HELP")) {
            printHelp();
            return null;
        }
        // Starts from the DwsConfiguration defaults; each step below overrides only what its
        // options give.
        DwsConfiguration conf = new DwsConfiguration();
        // Each required step logs its reason before it throws, so null needs no further message.
        try {
            // processAppModeRequired reads the topic that processKafkaInfoRequired stored, and
            // processLogInfo and processTableMappingInfo read the instance path, so these calls
            // must keep this order.
            processInstancePath(cmd, conf);
            processDstInfoRequired(cmd, conf);
            processKafkaInfoRequired(cmd, conf);
            processAppModeRequired(cmd, conf);
            processEventTypeRequired(cmd, conf);
            processDDLRequired(cmd, conf);
            processLeastLogRequired(cmd, conf);
        } catch (DwsOperatorException e) {
            return null;
        }
        // Nothing from here on is caught. The first invalid optional value stops the remaining
        // steps, and the partly filled configuration is dropped.
        processLogInfo(cmd, conf);
        processDataSourceConfigInfo(cmd, conf);
        processTableMappingInfo(cmd, conf);
        processKafkaConsumerInfo(cmd, conf);
        // Must follow processKafkaConsumerInfo, because processPersonalParams, called inside it,
        // reads the Kafka type that KT stores.
        processKafkaSecurityParams(cmd, conf);
        processEventSourceInfo(cmd, conf);
        processBatchInfo(cmd, conf);
        processWriteInfo(cmd, conf);
        processExtendFieldInfo(cmd, conf);
        processMonitorInfo(cmd, conf);
        return conf;
    }

    /**
     * Sets on the configuration the source and target table and the column mappings of one
     * source table. A table listed in the mapping file's whitelist goes to the target given
     * there; any other table goes to the table of the same name in the schema of option DWS_S.
     *
     * @param conf the configuration copy for this table, changed in place
     * @param srcSchema source schema, e.g. of the change record
     * @param srcTable source table
     * @return false when the table has no target: it is in the blacklist, the mapping file cannot
     *         be read, or it is not mapped and DWS_S is not set
     */
    public boolean reparseConfigFile(DwsConfiguration conf, String srcSchema, String srcTable) {
        // Without a configuration or a table name there is nothing to look up; a null schema is
        // allowed.
        if (conf == null || StringUtils.isEmpty(srcTable)) {
            LOGGER.error("Invalid source table {}.{} to find the target for.", srcSchema, srcTable);
            return false;
        }
        // A null schema becomes "" so that tableKey, which lower-cases it, gets a string; table
        // Orders then has the key ".orders".
        String schemaName = srcSchema == null ? "" : srcSchema;
        TableMappingFileContent content = null;
        // Only a configured mapping file is read. If it is configured but cannot be read, the
        // table gets no target at all rather than falling back to DWS_S.
        if (StringUtils.isNotEmpty(conf.getInputTableMappingFilePath())) {
            content = loadTableMappingFile(conf.getInputTableMappingFilePath());
            if (content == null) {
                return false;
            }
        }
        String key = tableKey(schemaName, srcTable);
        // The blacklist is checked before the mappings, so a table listed in both is skipped.
        if (content != null && content.blacklist.contains(key)) {
            LOGGER.warn("Source table {}.{} is in the blacklist of the table mapping file.", schemaName, srcTable);
            return false;
        }

        // The lookup ignores quotes and case: a file header naming "HR"."EMP" and a change record
        // with hr and emp both give the key hr.emp.
        TableTarget target = content == null ? null : content.targets.get(key);
        if (target != null) {
            // The source schema keeps its quotes from the file: a quoted name is case-sensitive,
            // so the target lookup must not fall back to lower case.
            conf.setSourceSchema(target.srcSchema);
            conf.setSourceTable(target.srcTable);
            // Target schema and table lost one pair of quotes when the file was read, so they are
            // stored unquoted.
            conf.setSchema(target.dstSchema);
            conf.setTable(target.dstTable);
            // Each call wraps the cached mapping list in a new TableConfiguration; the list itself
            // is unmodifiable and shared by every call for this table.
            conf.setTableConfiguration(target.columnMappings == null ? null
                    : new TableConfiguration(target.columnMappings));
            LOGGER.debug("Source table {}.{} maps to {}.{} by the table mapping file.", schemaName, srcTable,
                    target.dstSchema, target.dstTable);
            return true;
        }

        // Fallback for tables the file does not map: the schema of DWS_S, with a table named after
        // the source table.
        if (StringUtils.isEmpty(conf.getDwsSchema())) {
            LOGGER.error("Source table {}.{} has no target: it is not in the table mapping file and DWS_S is not set.",
                    schemaName, srcTable);
            return false;
        }
        conf.setSourceSchema(schemaName);
        conf.setSourceTable(srcTable);
        // DWS_S loses one pair of quotes but keeps its case, while the table is lower-cased unless
        // quoted. DWS_S "Sales" and source table ORDERS give Sales.orders.
        conf.setSchema(unquote(conf.getDwsSchema()));
        conf.setTable(targetTableName(srcTable));
        // Clears column mappings that an earlier call may have left on this configuration, so
        // columns map by name.
        conf.setTableConfiguration(null);
        return true;
    }

    /**
     * Whether the source table is in the blacklist of the table mapping file, so that its records are skipped.
     *
     * @param conf the configuration naming the table mapping file
     * @param srcSchema source schema, e.g. of the change record
     * @param srcTable source table
     * @return true when the file can be read and lists the table in its blacklist
     */
    public static boolean isBlacklisted(DwsConfiguration conf, String srcSchema, String srcTable) {
        // With no mapping file configured, no table is blacklisted.
        if (StringUtils.isEmpty(conf.getInputTableMappingFilePath()) || StringUtils.isEmpty(srcTable)) {
            return false;
        }
        // An unreadable file counts as not blacklisted here, while reparseConfigFile returns false
        // for it; loadTableMappingFile logs the failure in both cases.
        TableMappingFileContent content = loadTableMappingFile(conf.getInputTableMappingFilePath());
        return content != null && content.blacklist.contains(tableKey(srcSchema == null ? "" : srcSchema, srcTable));
    }

    /**
     * Checked first because processLogInfo and processTableMappingInfo build their default paths
     * from the instance path.
     */
    private static void processInstancePath(CommandLine cmd, DwsConfiguration conf) throws DwsOperatorException {
        if (!cmd.hasOption("INSTANCEPATH")) {
            LOGGER.error("Can not find instance path in arguments");
            throw new DwsOperatorException("Can not find instance path in arguments");
        }
        conf.setInstancePath(cmd.getOptionValue("INSTANCEPATH"));
    }

    private static void processDstInfoRequired(CommandLine cmd, DwsConfiguration conf) throws DwsOperatorException {
        if (!cmd.hasOption("DWS_H")) {
            LOGGER.error("Can not find DWS hostPorts in arguments");
            throw new DwsOperatorException("Can not find DWS hostPorts in arguments");
        }
        conf.setHostPorts(cmd.getOptionValue("DWS_H"));

        if (!cmd.hasOption("DWS_U")) {
            LOGGER.error("Can not find DWS userName in arguments");
            throw new DwsOperatorException("Can not find DWS userName in arguments");
        }
        conf.setUserName(cmd.getOptionValue("DWS_U"));

        if (!cmd.hasOption("DWS_P")) {
            LOGGER.error("Can not find DWS password in arguments");
            throw new DwsOperatorException("Can not find DWS password in arguments");
        }
        // The DWS password has its own encrypt type option; ENCRYPT_TYPE serves only the Kafka and
        // truststore passwords. With neither type given, the password is taken as written.
        String encryptType = cmd.hasOption("DWS_PWD_ENCRYPT_TYPE") ? cmd.getOptionValue("DWS_PWD_ENCRYPT_TYPE") : null;
        // A failed decryption throws here, inside the required block, so parse returns null just
        // as for a missing option.
        conf.setPassword(decryptPassword(cmd.getOptionValue("DWS_P"), encryptType, "DWS_PWD_ENCRYPT_TYPE"));

        if (!cmd.hasOption("DWS_D")) {
            LOGGER.error("Can not find DWS databaseName in arguments");
            throw new DwsOperatorException("Can not find DWS database in arguments");
        }
        conf.setDatabaseName(cmd.getOptionValue("DWS_D"));
    }

    private static void processKafkaInfoRequired(CommandLine cmd, DwsConfiguration conf) throws DwsOperatorException {
        if (!cmd.hasOption("KS")) {
            LOGGER.error("Can not find kafka bootstrap servers in arguments");
            throw new DwsOperatorException("Can not find kafka bootstrap servers in arguments");
        }
        conf.setKafkaServers(cmd.getOptionValue("KS"));

        if (!cmd.hasOption("TOPIC")) {
            LOGGER.error("Can not find kafka topic in arguments");
            throw new DwsOperatorException("Can not find kafka topic in arguments");
        }
        conf.setKafkaConsumerTopic(cmd.getOptionValue("TOPIC"));
    }

    /**
     * ONLY_CONSUME reads one partition of one topic from OFFSET_BEGIN on, so both are required
     * there; OFFSET_END stays the largest offset unless given.
     */
    private static void processAppModeRequired(CommandLine cmd, DwsConfiguration conf) throws DwsOperatorException {
        // APP_MODE is optional. Without it the DwsConfiguration default mode stands, and the
        // checks below run only if that mode is ONLY_CONSUME.
        if (cmd.hasOption("APP_MODE")) {
            String appMode = cmd.getOptionValue("APP_MODE").toUpperCase(Locale.ROOT);
            if (!APP_MODES.contains(appMode)) {
                LOGGER.error("Invalid APP_MODE input, should be one of {}.", APP_MODES);
                throw new DwsOperatorException("Invalid APP_MODE input.");
            }
            conf.setAppMode(appMode);
        }
        // Every other mode ignores INTEREST_PARTITION and the offsets, even when they are given.
        if (!ONLY_CONSUME.equals(conf.getAppMode())) {
            return;
        }
        // The topic is used as given, so a list would name a topic that does not exist.
        if (conf.getKafkaConsumerTopic().contains(",")) {
            LOGGER.error("ONLY_CONSUME mode reads one topic, but TOPIC is a list.");
            throw new DwsOperatorException("ONLY_CONSUME mode reads one topic, but TOPIC is a list.");
        }
        if (!cmd.hasOption("INTEREST_PARTITION")) {
            LOGGER.error("Can not find INTEREST_PARTITION in arguments, ONLY_CONSUME mode needs it");
            throw new DwsOperatorException("Can not find INTEREST_PARTITION in arguments");
        }
        // The partition must be a whole number from 0 up: "3" is kept, while "-1" or "x" fail and
        // make parse return null.
        conf.setPartition(parseInt(cmd, "INTEREST_PARTITION", 0, Integer.MAX_VALUE));
        if (!cmd.hasOption("OFFSET_BEGIN")) {
            LOGGER.error("Can not find OFFSET_BEGIN in arguments, ONLY_CONSUME mode needs it");
            throw new DwsOperatorException("Can not find OFFSET_BEGIN in arguments");
        }
        // OFFSET_BEGIN must be 0 or more.
        conf.setOffsetBegin(parseLong(cmd, "OFFSET_BEGIN", 0L));
        if (cmd.hasOption("OFFSET_END")) {
            // OFFSET_END is checked against the begin offset just parsed: begin 100 with end 99
            // fails, while end 100 passes.
            conf.setOffsetEnd(parseLong(cmd, "OFFSET_END", conf.getOffsetBegin()));
        }
    }

    /**
     * The event type itself may be missing here; the server reports that when it starts. The
     * custom type needs its class and ogg.avro.op one schema file per topic.
     */
    private static void processEventTypeRequired(CommandLine cmd, DwsConfiguration conf) throws DwsOperatorException {
        // Logged only at info level, so a missing event type does not stop parse.
        if (!cmd.hasOption("SOURCE_EVENT_TYPE")) {
            LOGGER.info("Can not find SOURCE_EVENT_TYPE in arguments");
            return;
        }
        conf.setSourceEventType(cmd.getOptionValue("SOURCE_EVENT_TYPE"));
        // custom must match in exact case, while ogg.avro.op matches in any case; OGG.AVRO.OP
        // therefore also needs OGG_AVRO_SCHEMAS.
        if (EVENT_TYPE_CUSTOM.equals(conf.getSourceEventType())) {
            if (!cmd.hasOption("APP_SOURCE_CLASS")) {
                LOGGER.error("Can not find APP_SOURCE_CLASS in arguments, event type custom needs it");
                throw new DwsOperatorException("Can not find APP_SOURCE_CLASS in arguments");
            }
            conf.setSourceClass(cmd.getOptionValue("APP_SOURCE_CLASS"));
        } else if (EVENT_TYPE_OGG_AVRO.equalsIgnoreCase(conf.getSourceEventType())) {
            if (!cmd.hasOption("OGG_AVRO_SCHEMAS")) {
                LOGGER.error("Can not find OGG_AVRO_SCHEMAS in arguments, event type ogg.avro.op needs it");
                throw new DwsOperatorException("Can not find OGG_AVRO_SCHEMAS in arguments");
            }
            conf.setOggAvroSchemas(cmd.getOptionValue("OGG_AVRO_SCHEMAS"));
        }
    }

    /**
     * DDL statements are translated by source database type, so DDL support needs SRC_TYPE.
     * Column filtering is on unless IS_FILTER_COL says otherwise, as in the table creation tool.
     */
    private static void processDDLRequired(CommandLine cmd, DwsConfiguration conf) throws DwsOperatorException {
        if (cmd.hasOption("SUPPORT_DDL")) {
            // Boolean.parseBoolean reads only "true", in any case, as true. Any other value, such
            // as "yes", turns the flag off.
            conf.setAppSupportDDL(Boolean.parseBoolean(cmd.getOptionValue("SUPPORT_DDL")));
        }
        if (cmd.hasOption("IS_FILTER_COL")) {
            conf.setIsFilterCol(Boolean.parseBoolean(cmd.getOptionValue("IS_FILTER_COL")));
        }
        // SRC_TYPE is validated whenever it is given, even with DDL support off.
        if (cmd.hasOption("SRC_TYPE")) {
            String srcType = cmd.getOptionValue("SRC_TYPE").toLowerCase(Locale.ROOT);
            if (!DB_TYPES.contains(srcType)) {
                LOGGER.error("Only support Oracle or MySQL. Please check the SRC_TYPE param.");
                throw new DwsOperatorException("Only support Oracle or MySQL. Please check the SRC_TYPE param.");
            }
            conf.setDbType(srcType);
        } else if (conf.getAppSupportDDL()) {
            LOGGER.error("Can not find SRC_TYPE in arguments, DDL support needs it");
            throw new DwsOperatorException("Can not find SRC_TYPE in arguments");
        }
    }

    /**
     * In least-log mode the flag marks columns a record did not carry and is written into SQL
     * text, so it is required there and may not hold a single quote.
     */
    private static void processLeastLogRequired(CommandLine cmd, DwsConfiguration conf) throws DwsOperatorException {
        if (cmd.hasOption("IS_LEAST_LOG")) {
            conf.setIsLeastLog(Boolean.parseBoolean(cmd.getOptionValue("IS_LEAST_LOG")));
        }
        if (cmd.hasOption("LEAST_LOG_FLAG")) {
            conf.setLeastLogFlag(cmd.getOptionValue("LEAST_LOG_FLAG"));
        }
        // Both options are applied before this check, so a flag given with least-log mode off is
        // stored but not validated.
        if (!conf.getIsLeastLog()) {
            return;
        }
        // Checks the configuration value rather than the option, so an empty LEAST_LOG_FLAG fails
        // just like a missing one.
        if (StringUtils.isEmpty(conf.getLeastLogFlag())) {
            LOGGER.error("Can not find LEAST_LOG_FLAG in arguments, least log mode needs it");
            throw new DwsOperatorException("Can not find LEAST_LOG_FLAG in arguments");
        }
        if (conf.getLeastLogFlag().contains("'")) {
            LOGGER.error("Invalid LEAST_LOG_FLAG input, it may not contain a single quote.");
            throw new DwsOperatorException("Invalid LEAST_LOG_FLAG input.");
        }
    }

    private static void processLogInfo(CommandLine cmd, DwsConfiguration conf) throws DwsOperatorException {
        // A valid level is stored upper-cased; this step only records it.
        if (cmd.hasOption("LOG_LEVEL")) {
            String logLevel = cmd.getOptionValue("LOG_LEVEL").toUpperCase(Locale.ROOT);
            if (!LOG_LEVELS.contains(logLevel)) {
                LOGGER.error("Invalid LOG_LEVEL input, should be one of {}.", LOG_LEVELS);
                throw new DwsOperatorException("Invalid LOG_LEVEL input.");
            }
            conf.setLogLevel(logLevel);
        }
        if (cmd.hasOption("LOG_FILE_PATH")) {
            conf.setLogFilePath(cmd.getOptionValue("LOG_FILE_PATH"));
        } else {
            // The default sits next to the error log the server writes under the instance path.
            conf.setLogFilePath(conf.getInstancePath() + File.separator + DEFAULT_LOG_FILE);
        }
    }

    private static void processDataSourceConfigInfo(CommandLine cmd, DwsConfiguration conf)
            throws DwsOperatorException {
        // The initial size may be 0, while max active must be at least 1. When only one of them is
        // given, it is compared with the other's default below.
        if (cmd.hasOption("APP_DATA_SOURCE_INITIAL_SIZE")) {
            conf.setDataSourceInitialSize(parseInt(cmd, "APP_DATA_SOURCE_INITIAL_SIZE", 0, Integer.MAX_VALUE));
        }
        if (cmd.hasOption("APP_DATA_SOURCE_MAX_ACTIVE")) {
            conf.setDataSourceMaxActive(parseInt(cmd, "APP_DATA_SOURCE_MAX_ACTIVE", 1, Integer.MAX_VALUE));
        }
        // E.g. APP_DATA_SOURCE_INITIAL_SIZE 50 with APP_DATA_SOURCE_MAX_ACTIVE 30 fails, while 30
        // and 30 pass.
        if (conf.getDataSourceInitialSize() > conf.getDataSourceMaxActive()) {
            LOGGER.error("APP_DATA_SOURCE_INITIAL_SIZE {} is larger than APP_DATA_SOURCE_MAX_ACTIVE {}.",
                    conf.getDataSourceInitialSize(), conf.getDataSourceMaxActive());
            throw new DwsOperatorException("APP_DATA_SOURCE_INITIAL_SIZE is larger than APP_DATA_SOURCE_MAX_ACTIVE.");
        }
    }

    /**
     * Without INPUT_TABLE_MAPPING_FILE, table_mapping.txt under the instance path is used when it
     * exists, as in the table creation tool.
     */
    private static void processTableMappingInfo(CommandLine cmd, DwsConfiguration conf) {
        // DWS_S is optional. Without it, reparseConfigFile finds targets only for tables that the
        // mapping file lists.
        if (cmd.hasOption("DWS_S")) {
            conf.setDwsSchema(cmd.getOptionValue("DWS_S"));
        } else {
            LOGGER.info("Can not find DWS schema in arguments, only tables of the table mapping file are written");
        }
        if (cmd.hasOption("INPUT_TABLE_MAPPING_FILE")) {
            // The path check of the mapping file readers needs a parent folder, so a bare file
            // name is taken from the working directory.
            conf.setInputTableMappingFilePath(new File(cmd.getOptionValue("INPUT_TABLE_MAPPING_FILE"))
                    .getAbsolutePath());
            return;
        }
        // The default file counts only if it exists as a regular file. Otherwise no mapping file
        // is set, and every table needs DWS_S to get a target.
        String mappingFile = conf.getInstancePath() + File.separator + DEFAULT_TABLE_MAPPING_FILE;
        if (new File(mappingFile).isFile()) {
            conf.setInputTableMappingFilePath(mappingFile);
        }
    }

    private static void processKafkaConsumerInfo(CommandLine cmd, DwsConfiguration conf) throws DwsOperatorException {
        // GROUP_ID and KAFKA_PARTITION_RANGE are stored as given; their per-topic lists are
        // neither split nor checked here.
        if (cmd.hasOption("GROUP_ID")) {
            conf.setKafkaConsumerGroupId(cmd.getOptionValue("GROUP_ID"));
        }
        if (cmd.hasOption("KAFKA_PARTITION_RANGE")) {
            conf.setKafkaPartitionRange(cmd.getOptionValue("KAFKA_PARTITION_RANGE"));
        }
        if (cmd.hasOption("KAFKA_CONSUMER_STRATEGY")) {
            String strategy = cmd.getOptionValue("KAFKA_CONSUMER_STRATEGY").toUpperCase(Locale.ROOT);
            if (!CONSUMER_STRATEGIES.contains(strategy)) {
                LOGGER.error("Invalid KAFKA_CONSUMER_STRATEGY input, should be one of {}.", CONSUMER_STRATEGIES);
                throw new DwsOperatorException("Invalid KAFKA_CONSUMER_STRATEGY input.");
            }
            conf.setKafkaConsumerStrategy(strategy);
        }
        if (cmd.hasOption("KAFKA_MAX_POLL_RECORDS")) {
            // Validated as a positive int and stored as its decimal text, so " 200" becomes "200"
            // and "0" is rejected.
            conf.setMaxPollRecords(String.valueOf(parseInt(cmd, "KAFKA_MAX_POLL_RECORDS", 1, Integer.MAX_VALUE)));
        }
        if (cmd.hasOption("KT")) {
            // KT is stored unchecked; processPersonalParams later maps it with
            // KafkaTypeEnum.getKafkaType.
            conf.setKafkaType(cmd.getOptionValue("KT"));
        }
        if (cmd.hasOption("IOT_CONSUMER_NUM")) {
            // Consumer numbers start at 0, so 0 is the lowest accepted value.
            conf.setIotConsumerNum(parseInt(cmd, "IOT_CONSUMER_NUM", 0, Integer.MAX_VALUE));
        }
        if (cmd.hasOption("APP_FORCE_OFFSET")) {
            conf.setForceOffset(Boolean.parseBoolean(cmd.getOptionValue("APP_FORCE_OFFSET")));
        }
        if (cmd.hasOption("APP_TABLE_ERROR_HANDLE_POLICY")) {
            String policy = cmd.getOptionValue("APP_TABLE_ERROR_HANDLE_POLICY").toLowerCase(Locale.ROOT);
            if (!ERROR_TABLE_POLICIES.contains(policy)) {
                LOGGER.error("Invalid APP_TABLE_ERROR_HANDLE_POLICY input, should be one of {}.", ERROR_TABLE_POLICIES);
                throw new DwsOperatorException("Invalid APP_TABLE_ERROR_HANDLE_POLICY input.");
            }
            conf.setErrTablePolicy(policy);
        }
    }

    /**
     * The same rules as the connection check: user and password, then the security mode, which a
     * krb5 file alone turns on, then SSL, then Kerberos, then the MRS specifics last, because they
     * read the protocol the SSL step chose.
     */
    private static void processKafkaSecurityParams(CommandLine cmd, DwsConfiguration conf)
            throws DwsOperatorException {
        if (cmd.hasOption("KAFKA_USERNAME")) {
            conf.setKafkaUsername(cmd.getOptionValue("KAFKA_USERNAME"));
        }
        // ENCRYPT_TYPE decides how both KAFKA_PASSWORD and SSL_TRUSTSTORE_PASSWORD are read. An
        // unknown type throws and, this being an optional step, ends parse with that exception.
        if (cmd.hasOption("KAFKA_PASSWORD")) {
            conf.setKafkaPassword(decryptPassword(cmd.getOptionValue("KAFKA_PASSWORD"), getEncryptType(cmd),
                    "ENCRYPT_TYPE"));
        }
        if (cmd.hasOption("AUTH_TYPE")) {
            conf.setAuthType(cmd.getOptionValue("AUTH_TYPE"));
        }
        // When the option is given, only "true" in any case turns security mode on. An empty or
        // other value turns it off, even if a krb5 file is also given.
        if (cmd.hasOption("KAFKA_CLIENT_SECURITY_MODE")) {
            String securityMode = cmd.getOptionValue("KAFKA_CLIENT_SECURITY_MODE");
            conf.setKafkaClientSecurityMode(StringUtils.isNotEmpty(securityMode)
                    && securityMode.toLowerCase(Locale.ROOT).equals("true"));
        } else if (cmd.hasOption("JAVA_SECURITY_KRB5_CONF")) {
            conf.setKafkaClientSecurityMode(Boolean.TRUE);
        } else {
            conf.setKafkaClientSecurityMode(Boolean.FALSE);
        }
        // processPersonalParams also reads the krb5 path that processKerberosParams stores, which
        // is why it comes after it.
        processSSLParams(cmd, conf);
        processKerberosParams(cmd, conf);
        processPersonalParams(conf);
    }

    private static void processSSLParams(CommandLine cmd, DwsConfiguration conf) throws DwsOperatorException {
        if (cmd.hasOption("SSL_TRUSTSTORE_LOCATION")) {
            conf.setKafkaSSLTrustStoreLocation(cmd.getOptionValue("SSL_TRUSTSTORE_LOCATION"));
        }
        if (cmd.hasOption("SSL_TRUSTSTORE_PASSWORD")) {
            conf.setKafkaSSLTrustStorePassword(decryptPassword(cmd.getOptionValue("SSL_TRUSTSTORE_PASSWORD"),
                    getEncryptType(cmd), "ENCRYPT_TYPE"));
        }
        if (cmd.hasOption("SASL_MECHANISM")) {
            conf.setSaslMechanism(cmd.getOptionValue("SASL_MECHANISM"));
        }
        if (cmd.hasOption("SSL_ENDPOINT_IDENTIFICATION_ALGORITHM")) {
            conf.setKafkaSSLEndPointIdentificationAlgorithm(
                    cmd.getOptionValue("SSL_ENDPOINT_IDENTIFICATION_ALGORITHM"));
        }
        if (cmd.hasOption("SSL_ENABLED_PROTOCOLS")) {
            conf.setKafkaSSLEnabledProtocols(cmd.getOptionValue("SSL_ENABLED_PROTOCOLS"));
        }
        if (cmd.hasOption("SECURITY_PROTOCOL")) {
            // A given SECURITY_PROTOCOL is read back by processSSLExtraParams and wins over the
            // protocol it would derive.
            conf.setSecurityProtocol(cmd.getOptionValue("SECURITY_PROTOCOL"));
        }
        processSSLExtraParams(conf);
    }

    /**
     * Picks the protocol where -SECURITY_PROTOCOL gives none: a truststore with its password means
     * SSL, a user with a password means SASL, both mean SASL_SSL, neither PLAINTEXT. Server host
     * names are checked (https) unless -SSL_ENDPOINT_IDENTIFICATION_ALGORITHM names another way.
     */
    private static void processSSLExtraParams(DwsConfiguration conf) {
        // Saved before the branches below overwrite the protocol, and put back at the end.
        String givenProtocol = conf.getSecurityProtocol();
        boolean isUsePassword = StringUtils.isNotEmpty(conf.getKafkaUsername())
                && StringUtils.isNotEmpty(conf.getKafkaPassword());
        boolean isUseSSL = StringUtils.isNotEmpty(conf.getKafkaSSLTrustStoreLocation())
                && StringUtils.isNotEmpty(conf.getKafkaSSLTrustStorePassword());
        String sslAlgorithm = StringUtils.isNotEmpty(conf.getKafkaSSLEndPointIdentificationAlgorithm())
                ? conf.getKafkaSSLEndPointIdentificationAlgorithm() : DEFAULT_SSL_ENDPOINT_ALGORITHM;
        String saslMechanism = StringUtils.isNotEmpty(conf.getSaslMechanism())
                ? conf.getSaslMechanism() : DEFAULT_SASL_MECHANISM;
        // E.g. user, password, truststore location and truststore password with no
        // SECURITY_PROTOCOL give SASL_SSL, mechanism PLAIN, endpoint algorithm https and enabled
        // protocols TLSv1.2. Both SSL branches set the enabled protocols to TLSv1.2 whatever
        // SSL_ENABLED_PROTOCOLS held.
        if (isUseSSL && isUsePassword) {
            conf.setSecurityProtocol(SASL_SSL);
            conf.setKafkaSSLEndPointIdentificationAlgorithm(sslAlgorithm);
            conf.setSaslMechanism(saslMechanism);
            conf.setKafkaSSLEnabledProtocols(DEFAULT_SSL_ENABLED_PROTOCOLS);
        } else if (isUseSSL) {
            conf.setSecurityProtocol(SSL);
            conf.setKafkaSSLEndPointIdentificationAlgorithm(sslAlgorithm);
            conf.setKafkaSSLEnabledProtocols(DEFAULT_SSL_ENABLED_PROTOCOLS);
        } else if (isUsePassword) {
            conf.setSecurityProtocol(SASL_PLAINTEXT);
            conf.setKafkaSSLEndPointIdentificationAlgorithm(sslAlgorithm);
            conf.setSaslMechanism(saslMechanism);
        } else if (StringUtils.isEmpty(conf.getSecurityProtocol())) {
            conf.setSecurityProtocol(PLAINTEXT);
        }
        // The given protocol replaces the derived one, but the settings chosen above stay. E.g.
        // SECURITY_PROTOCOL SSL with user and password still leaves mechanism PLAIN set.
        if (StringUtils.isNotEmpty(givenProtocol)) {
            conf.setSecurityProtocol(givenProtocol);
        }
    }

    private static void processKerberosParams(CommandLine cmd, DwsConfiguration conf) {
        // Kerberos options count only in security mode, where the service name defaults to kafka.
        if (!conf.getKafkaClientSecurityMode()) {
            // With security mode off, none of the options below is stored, JAVA_SECURITY_KRB5_CONF
            // included, so processPersonalParams gets no krb5 path from the arguments.
            return;
        }
        conf.setSaslKerberosServiceName(cmd.hasOption("SASL_KERBEROS_SERVICE_NAME")
                ? cmd.getOptionValue("SASL_KERBEROS_SERVICE_NAME") : DEFAULT_SASL_KERBEROS_SERVICE_NAME);
        if (cmd.hasOption("KERBEROS_DOMAIN_NAME")) {
            conf.setKerberosDomainName(cmd.getOptionValue("KERBEROS_DOMAIN_NAME"));
        }
        if (cmd.hasOption("JAVA_SECURITY_AUTH_LOGIN_CONFIG")) {
            conf.setJavaSecurityLoginConf(cmd.getOptionValue("JAVA_SECURITY_AUTH_LOGIN_CONFIG"));
        }
        if (cmd.hasOption("PRINCIPLE")) {
            conf.setPrinciple(cmd.getOptionValue("PRINCIPLE"));
        }
        if (cmd.hasOption("ZOOKEEPER_SERVER_PRINCIPLE")) {
            conf.setZookeeperServerPrincipal(cmd.getOptionValue("ZOOKEEPER_SERVER_PRINCIPLE"));
        }
        if (cmd.hasOption("KEYTAB")) {
            conf.setKeytab(cmd.getOptionValue("KEYTAB"));
        }
        if (cmd.hasOption("JAVA_SECURITY_KRB5_CONF")) {
            conf.setJavaSecurityKrb5Conf(cmd.getOptionValue("JAVA_SECURITY_KRB5_CONF"));
        }
    }

    /**
     * For MRS Kafka only: PLAINTEXT becomes SASL_PLAINTEXT, and the first default_realm line of
     * the krb5 file fills the ZooKeeper principal, the domain name and the principal's realm
     * where the arguments left them out.
     */
    private static void processPersonalParams(DwsConfiguration conf) {
        // Objects.equals also handles a null result for a KT value that maps to no type.
        KafkaTypeEnum kafkaTypeEnum = KafkaTypeEnum.getKafkaType(conf.getKafkaType());
        if (!Objects.equals(kafkaTypeEnum, KafkaTypeEnum.MRS_KAFKA)) {
            return;
        }
        // This runs before the krb5 check, so an MRS_KAFKA PLAINTEXT becomes SASL_PLAINTEXT even
        // without a krb5 file, including a PLAINTEXT given by SECURITY_PROTOCOL.
        if (PLAINTEXT.equals(conf.getSecurityProtocol())) {
            conf.setSecurityProtocol(SASL_PLAINTEXT);
        }
        if (StringUtils.isEmpty(conf.getJavaSecurityKrb5Conf())) {
            return;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(new File(conf.getJavaSecurityKrb5Conf())))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.contains("default_realm")) {
                    // Takes the text between the first '=' and any second one. The line
                    // default_realm = EXAMPLE.COM gives EXAMPLE.COM, so the ZooKeeper principal
                    // becomes zookeeper/hadoop.EXAMPLE.COM and the domain hadoop.EXAMPLE.COM.
                    String realm = line.split("=")[1].trim();
                    if (StringUtils.isEmpty(conf.getZookeeperServerPrincipal())) {
                        conf.setZookeeperServerPrincipal("zookeeper/hadoop." + realm);
                    }
                    if (StringUtils.isEmpty(conf.getKerberosDomainName())) {
                        conf.setKerberosDomainName("hadoop." + realm);
                    }
                    if (StringUtils.isNotEmpty(conf.getPrinciple()) && !conf.getPrinciple().contains("@")) {
                        conf.setPrinciple(conf.getPrinciple() + "@" + realm);
                    }
                    // Only the first line that contains default_realm is used.
                    break;
                }
            }
        } catch (IOException | ArrayIndexOutOfBoundsException e) {
            // A default_realm line without '=' throws ArrayIndexOutOfBoundsException. Like a read
            // error, it is only logged, and the principals keep their values.
            LOGGER.error("Read default_realm from the krb5 file failed: {}", ThrowableUtil.stackTraceToString(e));
        }
    }

    private static void processEventSourceInfo(CommandLine cmd, DwsConfiguration conf) {
        // Both patterns are stored as given and are not checked here.
        if (cmd.hasOption("DRS_TIMESTAMP_FORMAT")) {
            conf.setDateFormat(cmd.getOptionValue("DRS_TIMESTAMP_FORMAT"));
        }
        if (cmd.hasOption("IIOT_TIMESTAMP_PATTERN")) {
            conf.setIiotTimestampPattern(cmd.getOptionValue("IIOT_TIMESTAMP_PATTERN"));
        }
    }

    private static void processBatchInfo(CommandLine cmd, DwsConfiguration conf) throws DwsOperatorException {
        if (cmd.hasOption("APP_DATA_HUNGRY_TIME")) {
            // At least 1, so APP_DATA_HUNGRY_TIME 0 is rejected.
            conf.setAppDataHungryTime(parseLong(cmd, "APP_DATA_HUNGRY_TIME", 1L));
        }
        if (cmd.hasOption("APP_EVENTS_BATCH")) {
            conf.setAppEventsBatchSize(parseInt(cmd, "APP_EVENTS_BATCH", 1, Integer.MAX_VALUE));
        }
        if (cmd.hasOption("APP_STREAM_STAGE")) {
            // Matched ignoring case and stored as the stage's lower-case value: POLL becomes poll,
            // while "stop" is rejected.
            StreamStage stage = StreamStage.getStreamStage(cmd.getOptionValue("APP_STREAM_STAGE"));
            if (stage == null) {
                LOGGER.error("Invalid APP_STREAM_STAGE input, should be default, poll, cache or ready.");
                throw new DwsOperatorException("Invalid APP_STREAM_STAGE input.");
            }
            conf.setAppScenes(stage.getStage());
        }
    }

    private static void processWriteInfo(CommandLine cmd, DwsConfiguration conf) throws DwsOperatorException {
        if (cmd.hasOption("THREAD_COUNT")) {
            // THREAD_COUNT and MAX_SYNC_THREAD must be at least 1; FILE_NUM runs from 1 to
            // MAX_FILE_NUM.
            conf.setThreadCount(parseInt(cmd, "THREAD_COUNT", 1, Integer.MAX_VALUE));
        }
        if (cmd.hasOption("MAX_SYNC_THREAD")) {
            conf.setMaxSyncThread(parseInt(cmd, "MAX_SYNC_THREAD", 1, Integer.MAX_VALUE));
        }
        if (cmd.hasOption("FILE_NUM")) {
            conf.setFileNum(parseInt(cmd, "FILE_NUM", 1, MAX_FILE_NUM));
        }
        if (cmd.hasOption("USE_GLOBAL_TEMP_TABLE")) {
            conf.setUseGlobalTempTable(Boolean.parseBoolean(cmd.getOptionValue("USE_GLOBAL_TEMP_TABLE")));
        }
        if (cmd.hasOption("IS_INSERT_TO_DATABASE_DIRECTLY")) {
            conf.setIsInsertToDatabaseDirectly(
                    Boolean.parseBoolean(cmd.getOptionValue("IS_INSERT_TO_DATABASE_DIRECTLY")));
        }
        if (cmd.hasOption("FLAG")) {
            conf.setOpDelFlag(cmd.getOptionValue("FLAG"));
        }
    }

    /**
     * The extension column names must differ from the header names the applier gives the
     * trailing CSV fields, or the temporary table would get those columns twice.
     */
    private static void processExtendFieldInfo(CommandLine cmd, DwsConfiguration conf) throws DwsOperatorException {
        if (cmd.hasOption("IS_NEED_EXTEND_FIELDS")) {
            conf.setIsNeedExtendFields(Boolean.parseBoolean(cmd.getOptionValue("IS_NEED_EXTEND_FIELDS")));
        }
        // Each name setter runs even when its option is absent, and then stores null over whatever
        // the configuration held.
        conf.setSourceName(getExtendFieldName(cmd, "EXTEND_FIELD_SOURCE_NAME"));
        conf.setOperateTypeName(getExtendFieldName(cmd, "EXTEND_FIELD_OPTYPE_NAME"));
        conf.setOperateTimeName(getExtendFieldName(cmd, "EXTEND_FIELD_OPTS_NAME"));
        conf.setCurrentTimeName(getExtendFieldName(cmd, "EXTEND_FIELD_CURRENTTS_NAME"));
        conf.setOperatePositionName(getExtendFieldName(cmd, "EXTEND_FIELD_OPPOSITION_NAME"));
        conf.setPositionName(getExtendFieldName(cmd, "EXTEND_FIELD_POS_NAME"));
        if (cmd.hasOption("EXTEND_FIELD_OPTS_FORMAT")) {
            conf.setExtendOpTsFormat(cmd.getOptionValue("EXTEND_FIELD_OPTS_FORMAT"));
        }
        if (cmd.hasOption("EXTEND_FIELD_CURRENTTS_FORMAT")) {
            conf.setExtendCurrTsFormat(cmd.getOptionValue("EXTEND_FIELD_CURRENTTS_FORMAT"));
        }
    }

    private static String getExtendFieldName(CommandLine cmd, String optionName) throws DwsOperatorException {
        if (!cmd.hasOption(optionName)) {
            LOGGER.info("Can not find {} in arguments", optionName);
            return null;
        }
        String name = cmd.getOptionValue(optionName);
        for (String headerName : DwsStreamConstant.EXTEND_FIELDS) {
            // Compared unquoted and ignoring case, so a quoted or upper-cased spelling of a
            // reserved header name is rejected too. An accepted name is returned as given, quotes
            // included.
            if (headerName.equalsIgnoreCase(unquote(name))) {
                LOGGER.error("Invalid {} input, {} is reserved.", optionName, headerName);
                throw new DwsOperatorException("Invalid " + optionName + " input, " + headerName + " is reserved.");
            }
        }
        return name;
    }

    private static void processMonitorInfo(CommandLine cmd, DwsConfiguration conf) throws DwsOperatorException {
        if (cmd.hasOption("MONITOR_ENABLE")) {
            conf.setMonitorEnable(Boolean.parseBoolean(cmd.getOptionValue("MONITOR_ENABLE")));
        }
        if (cmd.hasOption("EXIT_SYSTEM_WHEN_PIPELINE_STOP")) {
            conf.setExitSystemWhenPipelineStop(
                    Boolean.parseBoolean(cmd.getOptionValue("EXIT_SYSTEM_WHEN_PIPELINE_STOP")));
        }
        if (cmd.hasOption("HTTPSERVER_ENABLE")) {
            conf.setHttpserverEnable(Boolean.parseBoolean(cmd.getOptionValue("HTTPSERVER_ENABLE")));
        }
        if (cmd.hasOption("HTTPSERVER_PORT")) {
            // Both ends are inclusive, so 1 and 65535 pass while 0 and 70000 are rejected.
            conf.setHttpserverPort(parseInt(cmd, "HTTPSERVER_PORT", 1, MAX_PORT));
        }
    }

    private static String getEncryptType(CommandLine cmd) {
        return cmd.hasOption("ENCRYPT_TYPE") ? cmd.getOptionValue("ENCRYPT_TYPE") : null;
    }

    /**
     * No encrypt type or "clearText" in any letter case keeps the value as given; any other type
     * must be a known crypter type and must decrypt to a non-null string.
     */
    private static String decryptPassword(String value, String encryptType, String typeOptionName)
            throws DwsOperatorException {
        if (encryptType == null || encryptType.equalsIgnoreCase("clearText")) {
            return value;
        }
        // The type is upper-cased only for this membership test; the crypter receives it as given.
        if (!StringCrypter.availableCrypterType.contains(encryptType.toUpperCase(Locale.ROOT))) {
            LOGGER.error("Invalid {} input.", typeOptionName);
            throw new DwsOperatorException("Invalid " + typeOptionName + " input.");
        }
        StringCrypter crypter = new StringCrypter();
        crypter.setCryptoMethod(encryptType);
        String decryptedPwd = crypter.decryptString(value);
        // Only a null result counts as failure. The log names the type option and never the value.
        if (decryptedPwd == null) {
            LOGGER.error("Decrypt password with {} failed.", typeOptionName);
            throw new DwsOperatorException("Decrypt password failed!");
        }
        return decryptedPwd;
    }

    private static int parseInt(CommandLine cmd, String optionName, int min, int max) throws DwsOperatorException {
        // Every caller checks hasOption first, so the value is present when trim runs.
        String value = cmd.getOptionValue(optionName);
        int result;
        try {
            // Surrounding spaces are allowed: " 8 " gives 8. "8.5", and "99999999999" because it
            // overflows an int, both fail as not an integer.
            result = Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            LOGGER.error("Invalid {} input {}, should be an integer.", optionName, value);
            throw new DwsOperatorException("Invalid " + optionName + " input, should be an integer.");
        }
        // Both bounds are inclusive: with min 1 and max 4, 1 and 4 pass while 0 and 5 fail.
        if (result < min || result > max) {
            LOGGER.error("Invalid {} input {}, should be from {} to {}.", optionName, value, min, max);
            throw new DwsOperatorException("Invalid " + optionName + " input, should be from " + min + " to " + max
                    + ".");
        }
        return result;
    }

    private static long parseLong(CommandLine cmd, String optionName, long min) throws DwsOperatorException {
        String value = cmd.getOptionValue(optionName);
        long result;
        try {
            // Same rules as parseInt but with only a lower bound, e.g. APP_DATA_HUNGRY_TIME "0"
            // fails its minimum of 1.
            result = Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            LOGGER.error("Invalid {} input {}, should be an integer.", optionName, value);
            throw new DwsOperatorException("Invalid " + optionName + " input, should be an integer.");
        }
        if (result < min) {
            LOGGER.error("Invalid {} input {}, should be at least {}.", optionName, value, min);
            throw new DwsOperatorException("Invalid " + optionName + " input, should be at least " + min + ".");
        }
        return result;
    }

    /**
     * Returns the parsed file, read again when its size or time changed; null when it cannot be
     * read, which is logged.
     */
    private static TableMappingFileContent loadTableMappingFile(String path) {
        File file = new File(path);
        if (!file.isFile()) {
            LOGGER.error("Table mapping file {} does not exist.", path);
            return null;
        }
        // The file's size and modification time are compared with those stored at the last read of
        // this path.
        long lastModified = file.lastModified();
        long length = file.length();
        TableMappingFileContent cached = MAPPING_FILE_CACHE.get(path);
        // An edit that adds a line changes the length, so the next call rereads the file and
        // replaces the cache entry.
        if (cached != null && cached.lastModified == lastModified && cached.length == length) {
            return cached;
        }
        try {
            TableMappingFileContent content = readTableMappingFile(path, lastModified, length);
            MAPPING_FILE_CACHE.put(path, content);
            return content;
        } catch (DwsOperatorException | SQLException | RuntimeException e) {
            LOGGER.error("Read table mapping file {} failed: {}", path, e.toString());
            return null;
        }
    }

    /**
     * The table targets come from TableMappingFileReader, which reads the "# src => dst" header
     * lines. The column lines under each header and the blacklist are read here.
     */
    private static TableMappingFileContent readTableMappingFile(String path, long lastModified, long length)
            throws DwsOperatorException, SQLException {
        // A throwaway CreateTableConfig only carries the path to the reader.
        CreateTableConfig readerConf = new CreateTableConfig();
        readerConf.setInputTableMappingFilePath(path);
        // Without a source table setting the reader lists the file's mappings only, and never
        // touches the source database client.
        List<SchemaTableMap> schemaTableMaps = new TableMappingFileReader(readerConf)
                .getSchemaTableMappingForCreateTable(null, null);

        Map<String, List<String>> columnLines = new HashMap<>();
        Set<String> blacklist = new HashSet<>();
        // The path goes through FileUtil.validateFilePath before this second, line-by-line read of
        // the same file.
        readColumnLinesAndBlacklist(FileUtil.validateFilePath(path), columnLines, blacklist);

        Map<String, TableTarget> targets = new HashMap<>();
        for (SchemaTableMap schemaTableMap : schemaTableMaps) {
            List<String> srcTables = schemaTableMap.getSrcTable();
            List<String> dstTables = schemaTableMap.getDstTable();
            // Every header names its target, so the lists run in parallel; guard anyway.
            if (dstTables == null || dstTables.size() != srcTables.size()) {
                continue;
            }
            for (int i = 0; i < srcTables.size(); i++) {
                String key = tableKey(schemaTableMap.getSrcSchema(), srcTables.get(i));
                // The first mapping of a source table counts, as for its column lines.
                if (targets.containsKey(key)) {
                    continue;
                }
                // Column lines were gathered under the same key, so a table gets the lines that
                // follow its first header.
                List<TableColumnMapping> mappings = parseColumnMappings(srcTables.get(i), columnLines.get(key));
                // Source names keep their quotes, while target schema and table lose one pair.
                targets.put(key, new TableTarget(schemaTableMap.getSrcSchema(), srcTables.get(i),
                        unquote(schemaTableMap.getDstSchema()), unquote(dstTables.get(i)), mappings));
            }
        }
        LOGGER.info("Read table mapping file {}: {} mapped tables, {} blacklisted tables.", path, targets.size(),
                blacklist.size());
        return new TableMappingFileContent(lastModified, length, targets, blacklist);
    }

    private static void readColumnLinesAndBlacklist(String path, Map<String, List<String>> columnLines,
                                                    Set<String> blacklist) throws DwsOperatorException {
        try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(path),
                StandardCharsets.UTF_8))) {
            // Two pieces of state: whether the blacklist section is open, and the column list of
            // the current header, or null while lines are being dropped.
            boolean readingBlackList = false;
            List<String> currentLines = null;
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                String trimmed = line.trim();
                if (trimmed.isEmpty()) {
                    continue;
                }
                // A section marker also closes the current header, so later lines are not taken as
                // its columns.
                if (trimmed.contains("/*whitelist*/")) {
                    readingBlackList = false;
                    currentLines = null;
                    continue;
                }
                if (trimmed.contains("/*blacklist*/")) {
                    readingBlackList = true;
                    currentLines = null;
                    continue;
                }
                if (readingBlackList) {
                    // Blacklist lines are schema.table split on dots outside quotes: "HR"."A.B"
                    // gives two parts and the key hr.a.b. A line without exactly two such parts is
                    // ignored.
                    String[] schemaTable = trimmed.split("\\." + OUTSIDE_QUOTES);
                    if (schemaTable.length == 2) {
                        blacklist.add(tableKey(schemaTable[0], schemaTable[1]));
                    }
                    continue;
                }
                // Headers look like # src.tab => dst.tab: split on single spaces outside quotes
                // they give exactly four parts, the second being the source. The -1 limit keeps
                // empty parts, so two spaces in a row make the line fail as a header.
                String[] lineArray = trimmed.split(" " + OUTSIDE_QUOTES, -1);
                if (trimmed.startsWith("#") && lineArray.length == 4 && trimmed.contains("=>")) {
                    // Lines under a repeated header are dropped, like its mapping.
                    String[] srcSchemaTable = lineArray[1].split("\\." + OUTSIDE_QUOTES);
                    String key = srcSchemaTable.length == 2 ? tableKey(srcSchemaTable[0], srcSchemaTable[1]) : null;
                    // A repeated header, or one whose source has no schema part, sets currentLines
                    // to null, so its column lines are dropped.
                    currentLines = null;
                    if (key != null && !columnLines.containsKey(key)) {
                        currentLines = new ArrayList<>();
                        columnLines.put(key, currentLines);
                    }
                    continue;
                }
                // Other lines starting with # are skipped. Lines before the first header, or under
                // a dropped one, have no list and are lost.
                if (currentLines != null && !trimmed.startsWith("#")) {
                    currentLines.add(trimmed);
                }
            }
        } catch (IOException exception) {
            LOGGER.error("Read table mapping file failed. " + exception);
            throw new DwsOperatorException("Read table mapping file failed.");
        }
    }

    /**
     * Reads "dsttab.col=srctab.col" lines. A right side that is not a column of the source table
     * is an SQL expression for the target column. Returns null when the columns map by name:
     * no column lines, or a "*" line as TableMappingFile writes without exact column info.
     */
    private static List<TableColumnMapping> parseColumnMappings(String srcTable, List<String> lines) {
        if (lines == null || lines.isEmpty()) {
            return null;
        }
        List<TableColumnMapping> mappings = new ArrayList<>();
        for (String line : lines) {
            // Only '=' outside double quotes splits the line, so a quoted target name may contain
            // '='.
            int equalPos = indexOutsideQuotes(line, '=');
            // Skips lines with no '=', with nothing before it or with nothing after it, such as
            // "=x" and "t.col=".
            if (equalPos <= 0 || equalPos == line.length() - 1) {
                LOGGER.warn("Skip invalid column line \"{}\" of source table {} in the table mapping file.", line,
                        srcTable);
                continue;
            }
            // The target side may be col or tab.col; only the part after the last dot outside
            // quotes is kept.
            String[] target = line.substring(0, equalPos).trim().split("\\." + OUTSIDE_QUOTES);
            String targetColumn = target[target.length - 1].trim();
            String source = line.substring(equalPos + 1).trim();
            String[] sourceParts = source.split("\\." + OUTSIDE_QUOTES);
            // A source column needs exactly table.col, with the table equal to srcTable apart from
            // quotes and case, and col a name or *. For source table ORDERS, orders.ID is a
            // column, while orders.id + 1 and other.id are expressions.
            boolean isSourceColumn = sourceParts.length == 2
                    && unquote(sourceParts[0].trim()).equalsIgnoreCase(unquote(srcTable))
                    && (COLUMN_NAME.matcher(sourceParts[1].trim()).matches() || "*".equals(sourceParts[1].trim()));
            // A * on either side makes the whole table map by name and discards the lines read so
            // far.
            if ("*".equals(targetColumn) || (isSourceColumn && "*".equals(sourceParts[1].trim()))) {
                return null;
            }
            if (isSourceColumn) {
                // The source column is kept as written, while the target is quoted for lookup in
                // the target table: t.Total=orders.AMT gives source AMT and target "total".
                mappings.add(new TableColumnMapping(sourceParts[1].trim(), quoteColumn(targetColumn), null));
            } else {
                // Expressions are stored whole, e.g. t.total=price*qty gives target "total" with
                // expression price*qty.
                mappings.add(new TableColumnMapping(null, quoteColumn(targetColumn), source));
            }
        }
        // If every line was skipped as invalid, the columns also map by name.
        return mappings.isEmpty() ? null : mappings;
    }

    private static int indexOutsideQuotes(String text, char target) {
        // Only double quotes toggle this flag; back-quotes do not. In "a=b"=c the first '='
        // outside quotes is at index 5.
        boolean inQuotes = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '"') {
                inQuotes = !inQuotes;
            } else if (c == target && !inQuotes) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Target columns are read from the target table in quotes; an unquoted name in the file is
     * folded to lower case the way the database folds it.
     */
    private static String quoteColumn(String column) {
        // Names already in double quotes keep their case: "Total" stays "Total", while Total and
        // `Total` both become "total".
        if (column.length() > 1 && column.startsWith("\"") && column.endsWith("\"")) {
            return column;
        }
        return "\"" + unquote(column).toLowerCase(Locale.ROOT) + "\"";
    }

    /**
     * A target table named after an unquoted source name is folded to lower case, as
     * TableMappingFile writes target tables.
     */
    private static String targetTableName(String srcTable) {
        // E.g. "MyTab" gives MyTab and `MyTab` gives MyTab, while MyTab gives mytab.
        String name = srcTable.trim();
        if (isQuoted(name)) {
            return unquote(name);
        }
        return name.toLowerCase(Locale.ROOT);
    }

    private static boolean isQuoted(String name) {
        // Both ends need the same quote character and the name must be longer than one character,
        // so "abc` and a lone " are not quoted.
        return name.length() > 1 && ((name.startsWith("\"") && name.endsWith("\""))
                || (name.startsWith("`") && name.endsWith("`")));
    }

    private static String unquote(String name) {
        if (name == null) {
            return null;
        }
        String trimmed = name.trim();
        // Strips one pair only: ""a"" gives "a", and surrounding spaces are trimmed first.
        return isQuoted(trimmed) ? trimmed.substring(1, trimmed.length() - 1) : trimmed;
    }

    /**
     * Change records carry lower-case names, while the file may quote or capitalise them, so
     * tables are matched without quotes and ignoring case.
     */
    private static String tableKey(String schema, String table) {
        // E.g. schema "HR" and table Emp give hr.emp. A null schema would fail here, so the public
        // callers pass "" instead.
        return unquote(schema).toLowerCase(Locale.ROOT) + "." + unquote(table).toLowerCase(Locale.ROOT);
    }

    /**
     * Builds a fresh option set on every call and stores it in the shared field, because the group
     * helpers below add to that field.
     */
    private static Options getCliOptions() {
        options = new Options();
        options.addOption("INSTANCEPATH", "instance_path", true, "Instance path, holds offsets, logs and "
                + "table_mapping.txt.");
        options.addOption("LOG_LEVEL", "log_level", true, "Root log level, default INFO.");
        options.addOption("LOG_FILE_PATH", "log_file_path", true,
                "Log file, default <instance_path>/logs/gds-kafka.log.");
        getDstOptions();
        getKafkaOptions();
        getKafkaSecurityOptions();
        getAppOptions();
        getExtendFieldOptions();
        return options;
    }

    private static void getDstOptions() {
        options.addOption("DWS_H", "dst_hostPorts", true, "Host and ports of DWS cluster.");
        options.addOption("DWS_U", "dst_userName", true, "User name of DWS cluster.");
        options.addOption("DWS_P", "dst_password", true, "Password of DWS cluster.");
        options.addOption("DWS_D", "dst_db", true, "Database name of DWS cluster.");
        options.addOption("DWS_S", "dst_schema", true, "Schema of DWS cluster for tables the table mapping file "
                + "does not map.");
        options.addOption("DWS_PWD_ENCRYPT_TYPE", "dst_password_encrypt_type", true,
                "DWS password encrypt type, support: generalCipher/SMcompatible/cleartext.");
        options.addOption("INPUT_TABLE_MAPPING_FILE", "input_table_mapping_file", true,
                "Table mapping file, default <instance_path>/table_mapping.txt if it exists.");
        options.addOption("APP_DATA_SOURCE_INITIAL_SIZE", "app_data_source_initial_size", true,
                "min connection amount about datasource, default 20.");
        options.addOption("APP_DATA_SOURCE_MAX_ACTIVE", "app_data_source_max_active", true,
                "max connection amount about datasource, default 100.");
    }

    private static void getKafkaOptions() {
        options.addOption("KS", "kafka_servers", true, "Kafka servers, split by ','");
        options.addOption("TOPIC", "topic", true, "Kafka topics, split by ','");
        options.addOption("GROUP_ID", "group_id", true, "Consumer group per topic, split by ',', "
                + "default <topic>-group.");
        options.addOption("KAFKA_PARTITION_RANGE", "kafka_partition_range", true,
                "Partitions per topic, split by ',': 'min-max' or 'max', default all.");
        options.addOption("KAFKA_CONSUMER_STRATEGY", "kafka_consumer_strategy", true,
                "Start offset: committed/earliest/latest, default committed.");
        options.addOption("KAFKA_MAX_POLL_RECORDS", "kafka_max_poll_records", true, "Max records of one poll, "
                + "default 500.");
        options.addOption("KT", "kafka_type", true, "Kafka type: iot-kafka/mrs-kafka/dms-kafka/default-kafka");
        options.addOption("IOT_CONSUMER_NUM", "iot_consumer_num", true,
                "Highest consumer index for iot-kafka, consumers are numbered from 0, default 0.");
        options.addOption("APP_FORCE_OFFSET", "app_force_offset", true,
                "Start from the offset file rather than the committed offset: true/false.");
        options.addOption("APP_TABLE_ERROR_HANDLE_POLICY", "app_table_error_handle_policy", true,
                "On a failed table: block/non-block, default block.");
        // The values are matched upper-cased, so default and only_consume, written as here, are
        // accepted.
        options.addOption("APP_MODE", "app_mode", true, "Run mode: default/only_consume.");
        options.addOption("INTEREST_PARTITION", "interest_partition", true, "Partition read in only_consume mode.");
        options.addOption("OFFSET_BEGIN", "offset_begin", true, "First offset read in only_consume mode.");
        options.addOption("OFFSET_END", "offset_end", true, "Last offset read in only_consume mode.");
    }

    private static void getKafkaSecurityOptions() {
        options.addOption("KAFKA_USERNAME", "kafka_username", true, "Kafka user name.");
        options.addOption("KAFKA_PASSWORD", "kafka_password", true, "Kafka password.");
        options.addOption("ENCRYPT_TYPE", "encrypt_type", true, "Kafka password and ssl truststore password "
                + "encrypt type, support: generalCipher/SMcompatible/cleartext");
        options.addOption("AUTH_TYPE", "auth_type", true, "kafka auth type.");
        options.addOption("KAFKA_CLIENT_SECURITY_MODE", "kafka_client_security_mode", true,
                "kafka client security mode : true/false.");
        options.addOption("SASL_KERBEROS_SERVICE_NAME", "sasl_kerberos_service_name", true, "kafka kerberos config.");
        options.addOption("KERBEROS_DOMAIN_NAME", "kerberos_domain_name", true, "kafka kerberos config.");
        options.addOption("SECURITY_PROTOCOL", "security_protocol", true, "kafka kerberos config.");
        options.addOption("JAVA_SECURITY_AUTH_LOGIN_CONFIG", "java_security_auth_login_config", true,
                "kafka kerberos config.");
        options.addOption("PRINCIPLE", "principle", true, "kafka kerberos config.");
        options.addOption("ZOOKEEPER_SERVER_PRINCIPLE", "zookeeper_server_principal", true, "kafka kerberos config.");
        options.addOption("JAVA_SECURITY_KRB5_CONF", "java_security_krb5_conf", true, "kafka kerberos config.");
        options.addOption("KEYTAB", "keytab", true, "kafka kerberos config.");
        options.addOption("SSL_TRUSTSTORE_LOCATION", "ssl_truststore_location", true, "kafka ssl config.");
        options.addOption("SSL_TRUSTSTORE_PASSWORD", "ssl_truststore_password", true, "kafka ssl config.");
        options.addOption("SASL_MECHANISM", "sasl_mechanism", true, "kafka ssl config ");
        options.addOption("SSL_ENDPOINT_IDENTIFICATION_ALGORITHM", "ssl_endpoint_identification_algorithm", true,
                "kafka ssl config.");
        options.addOption("SSL_ENABLED_PROTOCOLS", "ssl_enabled_protocols", true, "kafka ssl config.");
    }

    private static void getAppOptions() {
        options.addOption("SOURCE_EVENT_TYPE", "source_event_type", true,
                "Event type: cdc.json/cdc.drs.json/drs.cdc/cdc.drs.avro/ogg.avro.op/custom/...");
        options.addOption("APP_SOURCE_CLASS", "app_source_class", true, "Event source class of event type custom.");
        options.addOption("OGG_AVRO_SCHEMAS", "ogg_avro_schemas", true,
                "Avro schema file per topic of event type ogg.avro.op, split by ','");
        options.addOption("DRS_TIMESTAMP_FORMAT", "drs_timestamp_format", true, "Date format of DRS timestamps.");
        options.addOption("IIOT_TIMESTAMP_PATTERN", "iiot_timestamp_pattern", true, "Timestamp pattern of IoT events.");
        options.addOption("SUPPORT_DDL", "support_ddl", true, "Apply DDL events: true/false.");
        options.addOption("SRC_TYPE", "src_type", true, "Source database type of DDL events: oracle/mysql.");
        options.addOption("IS_FILTER_COL", "is_filter_col", true, " whether filter special cols or not ");
        options.addOption("APP_DATA_HUNGRY_TIME", "app_data_hungry_time", true,
                "Seconds without new data before cached data is written, default 5.");
        options.addOption("APP_EVENTS_BATCH", "app_events_batch", true, "Events per batch, default 1000.");
        // The accepted values are those of StreamStage, matched ignoring case.
        options.addOption("APP_STREAM_STAGE", "app_stream_stage", true, "Test stage: default/poll/cache/ready.");
        options.addOption("THREAD_COUNT", "thread_count", true, "Threads writing one table, default 1.");
        options.addOption("MAX_SYNC_THREAD", "max_sync_thread", true, "Tables written at once, default 5.");
        options.addOption("FILE_NUM", "file_num", true, "Buffers written at once, 1 to 4, default 1.");
        options.addOption("USE_GLOBAL_TEMP_TABLE", "use_global_temp_table", true,
                "Use global temp tables: true/false.");
        options.addOption("IS_LEAST_LOG", "is_least_log", true, "Least log mode: true/false.");
        options.addOption("LEAST_LOG_FLAG", "least_log_flag", true, "Value of columns a record did not carry.");
        options.addOption("IS_INSERT_TO_DATABASE_DIRECTLY", "is_insert_to_database_directly", true,
                "Insert into tables without primary key directly: true/false.");
        options.addOption("FLAG", "delete_flag", true, "delete flag");
        options.addOption("MONITOR_ENABLE", "monitor_enable", true, "Count rows per table: true/false.");
        options.addOption("EXIT_SYSTEM_WHEN_PIPELINE_STOP", "exit_system_when_pipeline_stop", true,
                "Exit when a pipeline stops: true/false.");
        options.addOption("HTTPSERVER_ENABLE", "httpserver_enable", true, "Start the HTTP server: true/false.");
        options.addOption("HTTPSERVER_PORT", "httpserver_port", true, "Port of the HTTP server, default 8080.");
    }

    private static void getExtendFieldOptions() {
        options.addOption("IS_NEED_EXTEND_FIELDS", "is_need_extend_fields", true,
                "Write the extend fields: true/false, default true.");
        options.addOption("EXTEND_FIELD_SOURCE_NAME", "extend_field_source_name", true, "source  field name");
        options.addOption("EXTEND_FIELD_OPTYPE_NAME", "extend_field_optype_name", true, "op_type field name");
        options.addOption("EXTEND_FIELD_OPTS_NAME", "extend_field_opts_name", true, "op_ts  field name");
        options.addOption("EXTEND_FIELD_CURRENTTS_NAME", "extend_field_currentts_name", true,
                "current_ts field name");
        options.addOption("EXTEND_FIELD_OPPOSITION_NAME", "extend_field_opposition_name", true,
                "op_position field name");
        options.addOption("EXTEND_FIELD_POS_NAME", "extend_field_pos_name", true, "pos field name");
        options.addOption("EXTEND_FIELD_OPTS_FORMAT", "extend_field_opts_format", true,
                "op_ts format to convert to milliseconds.");
        options.addOption("EXTEND_FIELD_CURRENTTS_FORMAT", "extend_field_currentts_format", true,
                "current_ts format to convert to milliseconds.");
    }

    /**
     * Prints usage for all options at a width of 120 columns.
     */
    private static void printHelp() {
        HelpFormatter hf = new HelpFormatter();
        hf.setWidth(120);
        // getCliOptions is called again, which also replaces the shared option field.
        hf.printHelp("HELP", getCliOptions());
    }

    /**
     * Target of one source table in the table mapping file.
     */
    private static final class TableTarget {
        /**
         * Source schema and table as written in the file, quotes kept, so that a quoted name stays
         * case-sensitive.
         */
        private final String srcSchema;
        private final String srcTable;
        /**
         * Target schema and table with one pair of quotes removed.
         */
        private final String dstSchema;
        private final String dstTable;
        /**
         * Null when the table's columns map by name; otherwise an unmodifiable list shared by
         * every TableConfiguration built from it.
         */
        private final List<TableColumnMapping> columnMappings;

        private TableTarget(String srcSchema, String srcTable, String dstSchema, String dstTable,
                            List<TableColumnMapping> columnMappings) {
            this.srcSchema = srcSchema;
            this.srcTable = srcTable;
            this.dstSchema = dstSchema;
            this.dstTable = dstTable;
            this.columnMappings = columnMappings == null ? null : Collections.unmodifiableList(columnMappings);
        }
    }

    /**
     * One read of a table mapping file, keyed by lower-case unquoted "schema.table".
     */
    private static final class TableMappingFileContent {
        /**
         * File state at the time of the read, which loadTableMappingFile compares to decide
         * whether to reread.
         */
        private final long lastModified;
        private final long length;
        /**
         * Both collections are filled before the object is cached, and only read afterwards.
         */
        private final Map<String, TableTarget> targets;
        private final Set<String> blacklist;

        private TableMappingFileContent(long lastModified, long length, Map<String, TableTarget> targets,
                                        Set<String> blacklist) {
            this.lastModified = lastModified;
            this.length = length;
            this.targets = targets;
            this.blacklist = blacklist;
        }
    }
}
