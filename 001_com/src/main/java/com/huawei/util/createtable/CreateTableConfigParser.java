/*
 * Turns the command-line arguments of the table-creation tool into a filled-in CreateTableConfig,
 * or into null when that is not possible. parse builds the option set and lets commons-cli parse
 * the arguments. It then runs a fixed sequence of process* steps, each reading one or a few
 * options and calling the matching setters, with defaults for several absent options. Source and
 * destination connection settings are mandatory and raise DwsOperatorException, which parse turns
 * into a null result, while the other steps only log at info level when an option is absent. The
 * static options field is shared between getCliOptions and the get*Options helpers that fill it,
 * and the instance path must be stored before the steps that derive file paths from it.
 */
package com.huawei.util.createtable;

import com.huawei.gds.kafka.common.exception.DwsOperatorException;
import com.huawei.gds.kafka.common.utils.CommonUtil;
import com.huawei.gds.kafka.common.utils.FileUtil;
import com.huawei.util.StringCrypter;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateTableConfigParser {
    private static final Logger LOGGER = LoggerFactory.getLogger(CreateTableConfigParser.class);

    /**
     * Holds the Options being built or last built; the get*Options helpers add to whatever
     * instance this field holds, so getCliOptions assigns a fresh one before calling them, and
     * each call of parse or printHelp replaces it.
     */
    private static Options options = null;

    /**
     * The method to parse args
     *
     * @param args args of create table
     * @return create table config bean
     */
    public static CreateTableConfig parse(String[] args) {
        // A null return covers three cases: an argument parse error, a request for help (including
        // no options at all), and a missing or invalid required source or destination setting, so
        // callers must check for null.
        CommandLineParser parser = new BasicParser();
        CommandLine cmd;
        try {
            options = getCliOptions();
            // With stopAtNonOption set to true, an unrecognised token does not raise a
            // ParseException; commons-cli stops treating tokens as options from there on and keeps
            // them as plain arguments.
            cmd = parser.parse(options, args, true);
        } catch (ParseException e) {
            LOGGER.error("Failed to parse arguments.", e);
            return null;
        }

        // Running with no recognised options, for example an empty args array, yields zero parsed
        // options and shows the usage text instead of returning a config.
        if (cmd == null || cmd.getOptions() == null || cmd.getOptions().length == 0 || cmd.hasOption("HELP")) {
            printHelp();
            return null;
        }
        CreateTableConfig conf = new CreateTableConfig();
        // Must run before processSrcInfoRequired and makeTableMappingFilePath, which both read the
        // instance path stored here to build default file locations.
        processInstancePath(cmd, conf);
        try {
            // Source settings are checked before destination settings; the first missing or
            // invalid required value throws, so the later required checks are skipped, and conf
            // keeps whatever was already set before the throw.
            processSrcInfoRequired(cmd, conf);
            processDstInfoRequired(cmd, conf);
        } catch (DwsOperatorException e) {
            return null;
        }
        // The remaining steps never fail on an absent option; they either leave the field as
        // CreateTableConfig holds it or set an explicit default. Numeric options parsed with
        // Integer.parseInt can still throw NumberFormatException, which parse does not catch.
        processSrcTableInfo(cmd, conf);
        processOraTableLevel(cmd, conf);
        processDstSchema(cmd, conf);
        processDstTablePrefix(cmd, conf);
        processDstTableOrientation(cmd, conf);
        processDstTablePartition(cmd, conf);
        processPcdcInfos(cmd, conf);
        processThreadNum(cmd, conf);
        processFilterCol(cmd, conf);
        processCreateNoPrimaryTable(cmd, conf);
        processSpecSymbol(cmd, conf);
        processDropTable(cmd, conf);
        processExactColInfo(cmd, conf);
        processSqlFilePath(cmd, conf);
        processMappingFileOnly(cmd, conf);
        processSyncNullField(cmd, conf);
        processSyncDefaultField(cmd, conf);
        processOutputPathInfo(cmd, conf);
        processDataSourceConfigInfo(cmd, conf);
        // Runs after the optional settings so it sees the final instance path; it always sets a
        // mapping-file path, falling back to the working directory when needed.
        makeTableMappingFilePath(cmd, conf);
        processOnlyCreateIOTTable(cmd, conf);
        return conf;
    }

    /**
     * Reads the four mandatory destination settings in the order host/ports, user name, password,
     * database; the first one that is absent is logged and thrown, and the values read before it
     * stay set on conf.
     */
    private static void processDstInfoRequired(CommandLine cmd, CreateTableConfig conf) throws DwsOperatorException {
        if (!cmd.hasOption("DWS_H")) {
            LOGGER.error("Can not find DWS hostPorts in arguments");
            throw new DwsOperatorException("Can not find DWS hostPorts in arguments");
        }
        conf.setDwsHostPorts(cmd.getOptionValue("DWS_H"));

        if (!cmd.hasOption("DWS_U")) {
            LOGGER.error("Can not find DWS userName in arguments");
            throw new DwsOperatorException("Can not find DWS userName in arguments");
        }
        conf.setDwsUserName(cmd.getOptionValue("DWS_U"));

        if (!cmd.hasOption("DWS_P")) {
            LOGGER.error("Can not find DWS password in arguments");
            throw new DwsOperatorException("Can not find DWS password in arguments");
        } else {
            // When DWS_PWD_ENCRYPT_TYPE is absent or equals clearText in any letter case, DWS_P is
            // stored exactly as given; any other value selects decryption.
            String encryptType = cmd.hasOption("DWS_PWD_ENCRYPT_TYPE")
                    ? cmd.getOptionValue("DWS_PWD_ENCRYPT_TYPE")
                    : null;
            if (encryptType != null && !encryptType.equalsIgnoreCase("clearText")) {
                // The type is upper-cased with Locale.ROOT before the lookup, so "generalcipher"
                // and "GENERALCIPHER" are checked as the same string, while the original spelling
                // is what gets passed to setCryptoMethod.
                if (!StringCrypter.availableCrypterType.contains(encryptType.toUpperCase(Locale.ROOT))) {
                    LOGGER.error("Invalid DWS_PWD_ENCRYPT_TYPE input.");
                    throw new DwsOperatorException("Invalid DWS_PWD_ENCRYPT_TYPE input.");
                }
                StringCrypter crypter = new StringCrypter();
                crypter.setCryptoMethod(encryptType);
                String decryptedPwd = crypter.decryptString(cmd.getOptionValue("DWS_P"));
                // A null result from decryptString aborts parsing, so conf never receives a null
                // destination password from this path.
                if (decryptedPwd == null) {
                    throw new DwsOperatorException("Decrypt dws password failed!");
                }
                conf.setDwsPassword(decryptedPwd);
            } else {
                conf.setDwsPassword(cmd.getOptionValue("DWS_P"));
            }
        }

        if (!cmd.hasOption("DWS_D")) {
            LOGGER.error("Can not find DWS databaseName in arguments");
            throw new DwsOperatorException("Can not find DWS database in arguments");
        }
        conf.setDwsDatabase(cmd.getOptionValue("DWS_D"));
    }

    /**
     * Stores the source URL, then maps SRC_TYPE case-insensitively onto one of four SourceType
     * constants and stores that constant's name in lower case; for example "MySql" becomes
     * "mysql". Any other value is rejected with DwsOperatorException.
     */
    private static void processURL(CommandLine cmd, CreateTableConfig conf) throws DwsOperatorException {
        if (!cmd.hasOption("SRC_URL")) {
            LOGGER.error("Can not find src_url in arguments");
            throw new DwsOperatorException("Can not find src_url in arguments");
        }
        String url = cmd.getOptionValue("SRC_URL");
        conf.setSrcDBUrl(url);
        if (!cmd.hasOption("SRC_TYPE")) {
            LOGGER.error("Can not find src_type in arguments");
            throw new DwsOperatorException("Can not find src_type in arguments");
        }
        String srcType = cmd.getOptionValue("SRC_TYPE");
        // The stored lower-case name is what processSrcInfoRequired later compares, ignoring case,
        // against the IOT and IOT_EVENT types to decide whether a source database is required.
        if (srcType.equalsIgnoreCase(CreateTableApp.SourceType.MYSQL.name())) {
            conf.setSourceDBType(CreateTableApp.SourceType.MYSQL.name().toLowerCase(Locale.ROOT));
        } else if (srcType.equalsIgnoreCase(CreateTableApp.SourceType.ORACLE.name())) {
            conf.setSourceDBType(CreateTableApp.SourceType.ORACLE.name().toLowerCase(Locale.ROOT));
        } else if (srcType.equalsIgnoreCase(CreateTableApp.SourceType.IOT.name())) {
            conf.setSourceDBType(CreateTableApp.SourceType.IOT.name().toLowerCase(Locale.ROOT));
        } else if (srcType.equalsIgnoreCase(CreateTableApp.SourceType.IOT_EVENT.name())) {
            conf.setSourceDBType(CreateTableApp.SourceType.IOT_EVENT.name().toLowerCase(Locale.ROOT));
        } else {
            LOGGER.error("Only support Oracle or MySQL. Please check the SRC_TYPE param.");
            throw new DwsOperatorException("Only support Oracle or MySQL. Please check the SRC_TYPE param.");
        }
    }

    /**
     * Applies the same password rules as the destination, using PWD and SOURCE_PWD_ENCRYPT_TYPE:
     * an absent type or clearText keeps the value as given, an unknown type is rejected, and a
     * null decryption result aborts parsing.
     */
    private static void processSourcePassword(CommandLine cmd, CreateTableConfig conf) throws DwsOperatorException {
        if (!cmd.hasOption("PWD")) {
            LOGGER.error("Can not find PASSWORD in arguments");
            throw new DwsOperatorException("Can not find PASSWORD in arguments");
        } else {
            String encryptType = cmd.hasOption("SOURCE_PWD_ENCRYPT_TYPE")
                    ? cmd.getOptionValue("SOURCE_PWD_ENCRYPT_TYPE")
                    : null;
            if (encryptType != null && !encryptType.equalsIgnoreCase("clearText")) {
                if (!StringCrypter.availableCrypterType.contains(encryptType.toUpperCase(Locale.ROOT))) {
                    LOGGER.error("Invalid SOURCE_PWD_ENCRYPT_TYPE input.");
                    throw new DwsOperatorException("Invalid SOURCE_PWD_ENCRYPT_TYPE input.");
                }
                StringCrypter crypter = new StringCrypter();
                crypter.setCryptoMethod(encryptType);
                String decryptedPwd = crypter.decryptString(cmd.getOptionValue("PWD"));
                if (decryptedPwd == null) {
                    throw new DwsOperatorException("Decrypt source password failed!");
                }
                conf.setSrcPassword(decryptedPwd);
            } else {
                conf.setSrcPassword(cmd.getOptionValue("PWD"));
            }
        }
    }

    /**
     * processURL runs first so the source type is already on conf when the SRC_D check decides
     * whether a missing database is allowed.
     */
    private static void processSrcInfoRequired(CommandLine cmd, CreateTableConfig conf) throws DwsOperatorException {
        processURL(cmd, conf);
        if (!cmd.hasOption("USR")) {
            LOGGER.error("Can not find USER NAME in arguments");
            throw new DwsOperatorException("Can not find USER NAME in arguments");
        }
        conf.setSrcUserName(cmd.getOptionValue("USR"));

        processSourcePassword(cmd, conf);
        // SRC_D is optional only for the IOT and IOT_EVENT source types; every other accepted type
        // must supply it.
        if (!cmd.hasOption("SRC_D")) {
            if (CreateTableApp.SourceType.IOT.name().equalsIgnoreCase(conf.getSourceDBType())
                    || CreateTableApp.SourceType.IOT_EVENT.name().equalsIgnoreCase(conf.getSourceDBType())) {
                // IoT无需配置源库
            } else {
                LOGGER.error("Can not find source database in arguments");
                throw new DwsOperatorException("Can not find source database in arguments");
            }
        } else {
            conf.setSrcDatabase(cmd.getOptionValue("SRC_D"));
        }
        // A missing source schema is only logged; nothing is stored and parsing continues.
        if (!cmd.hasOption("SRC_S")) {
            LOGGER.info("Can not find source schema in arguments");
        } else {
            conf.setSrcSchema(cmd.getOptionValue("SRC_S"));
        }
        String mappingFile;
        // An explicit INPUT_TABLE_MAPPING_FILE is stored at once, even if no such file exists; the
        // existence check below sets the same path again only when the file is there.
        if (cmd.hasOption("INPUT_TABLE_MAPPING_FILE")) {
            mappingFile = cmd.getOptionValue("INPUT_TABLE_MAPPING_FILE");
            conf.setInputTableMappingFilePath(cmd.getOptionValue("INPUT_TABLE_MAPPING_FILE"));
        } else {
            // With no explicit file and no instance path there is no default location to check, so
            // the input mapping path stays unset.
            if (conf.getInstancePath() == null) {
                return;
            }
            // The default input mapping file is table_mapping.txt directly inside the instance
            // path; for an instance path "inst" it is "inst" + separator + "table_mapping.txt",
            // and it is stored only if that file exists.
            mappingFile = conf.getInstancePath() + File.separator + "table_mapping.txt";
        }
        if (new File(mappingFile).exists()) {
            conf.setInputTableMappingFilePath(mappingFile);
        }
    }

    /**
     * Absent means false; a present value is true only for the text "true" in any letter case, so
     * "TRUE" gives true and "yes" or "1" give false.
     */
    private static void processSyncDefaultField(CommandLine cmd, CreateTableConfig conf) {
        if (!cmd.hasOption("SYNC_FIELD_DEFAULTS")) {
            LOGGER.info("Can not find param SYNC_FIELD_DEFAULTS in arguments");
            conf.setSyncFieldDefaults(false);
        } else {
            conf.setSyncFieldDefaults(cmd.getOptionValue("SYNC_FIELD_DEFAULTS").equalsIgnoreCase("true"));
        }
    }

    /**
     * Follows the same rule as processSyncDefaultField: absent, or anything other than "true"
     * ignoring case, stores false.
     */
    private static void processSyncNullField(CommandLine cmd, CreateTableConfig conf) {
        if (!cmd.hasOption("SYNC_FIELD_NOT_NULL")) {
            LOGGER.info("Can not find param SYNC_FIELD_NOT_NULL in arguments");
            conf.setSyncFieldNotNULL(false);
        } else {
            conf.setSyncFieldNotNULL(cmd.getOptionValue("SYNC_FIELD_NOT_NULL").equalsIgnoreCase("true"));
        }
    }

    /**
     * Unlike the two sync flags, an absent MAPPING_FILE_ONLY leaves the config field untouched
     * rather than setting false.
     */
    private static void processMappingFileOnly(CommandLine cmd, CreateTableConfig conf) {
        if (!cmd.hasOption("MAPPING_FILE_ONLY")) {
            LOGGER.info("Can not find param MAPPING_FILE_ONLY in arguments");
        } else {
            conf.setCreateMappingFileOnly(cmd.getOptionValue("MAPPING_FILE_ONLY").equalsIgnoreCase("true"));
        }
    }

    /**
     * The path is stored as given, with no existence or syntax check.
     */
    private static void processSqlFilePath(CommandLine cmd, CreateTableConfig conf) {
        if (!cmd.hasOption("SQL_FILE")) {
            LOGGER.info("Can not find param SQL_FILE in arguments");
        } else {
            conf.setSqlFilePath(cmd.getOptionValue("SQL_FILE"));
        }
    }

    /**
     * A present value is true only for "true" ignoring case; an absent option leaves the field as
     * it was.
     */
    private static void processExactColInfo(CommandLine cmd, CreateTableConfig conf) {
        if (!cmd.hasOption("EXACT_COL_INFO")) {
            LOGGER.info("Can not find param EXACT_COL_INFO in arguments");
        } else {
            conf.setExactColInfo(cmd.getOptionValue("EXACT_COL_INFO").equalsIgnoreCase("true"));
        }
    }

    /**
     * Same rule as EXACT_COL_INFO: only "true" ignoring case gives true, and absence changes
     * nothing.
     */
    private static void processDropTable(CommandLine cmd, CreateTableConfig conf) {
        if (!cmd.hasOption("IS_DROP_TABLE")) {
            LOGGER.info("Can not find param IS_DROP_TABLE in arguments");
        } else {
            conf.setDropTable(cmd.getOptionValue("IS_DROP_TABLE").equalsIgnoreCase("true"));
        }
    }

    /**
     * The path is passed through unchecked; when it is absent, the absence is only logged.
     */
    private static void processSpecSymbol(CommandLine cmd, CreateTableConfig conf) {
        if (!cmd.hasOption("SPECIAL_SYMBOL_CONF_PATH")) {
            LOGGER.info("Can not find param SPECIAL_SYMBOL_CONF_PATH in arguments");
        } else {
            conf.setSpecialSymbolConfPath(cmd.getOptionValue("SPECIAL_SYMBOL_CONF_PATH"));
        }
    }

    /**
     * Stored as a string, not a boolean: absent gives "true", and a present value is copied
     * verbatim without validation.
     */
    private static void processCreateNoPrimaryTable(CommandLine cmd, CreateTableConfig conf) {
        if (!cmd.hasOption("CREATE_NO_PRIMARY_TABLE")) {
            conf.setCreateNoPrimaryTable("true");
            LOGGER.info("Can not find param CREATE_NO_PRIMARY_TABLE in arguments");
        } else {
            conf.setCreateNoPrimaryTable(cmd.getOptionValue("CREATE_NO_PRIMARY_TABLE"));
        }
    }

    /**
     * Absent defaults to true; Boolean.parseBoolean accepts only "true" in any case, so a present
     * value such as "yes" turns the flag off.
     */
    private static void processFilterCol(CommandLine cmd, CreateTableConfig conf) {
        if (!cmd.hasOption("IS_FILTER_COL")) {
            LOGGER.info("Can not find param isFilterCol in arguments");
            conf.setIsFilterCol(true);
        } else {
            conf.setIsFilterCol(Boolean.parseBoolean(cmd.getOptionValue("IS_FILTER_COL")));
        }
    }

    /**
     * Accepts only 1 through 31; absent, zero, negative, or 32 and above all fall back to 5. For
     * example "8" gives 8 and "32" gives 5, while a non-numeric value throws NumberFormatException
     * from parseInt.
     */
    private static void processThreadNum(CommandLine cmd, CreateTableConfig conf) {
        if (!cmd.hasOption("THREAD_NUM")) {
            conf.setThreadNum(5);
        } else {
            int threadNum = Integer.parseInt(cmd.getOptionValue("THREAD_NUM"));
            if (threadNum < 32 && threadNum > 0) {
                conf.setThreadNum(threadNum);
            } else {
                // 设置默认值
                conf.setThreadNum(5);
            }
        }
    }

    /**
     * Stored verbatim, with no check against a list of known levels.
     */
    private static void processOraTableLevel(CommandLine cmd, CreateTableConfig conf) {
        if (!cmd.hasOption("TABLE_LEVEL")) {
            LOGGER.info("Can not find TABLE_LEVEL type in arguments");
        } else {
            conf.setTableLevel(cmd.getOptionValue("TABLE_LEVEL"));
        }
    }

    /**
     * Kept as a string; absent stores "false", and a present value is copied without checking.
     */
    private static void processDstTablePartition(CommandLine cmd, CreateTableConfig conf) {
        if (!cmd.hasOption("IS_CREATE_PARTITION")) {
            LOGGER.info("Can not find IS_CREATE_PARTITION type in arguments");
            conf.setIsCreatePartition("false");
        } else {
            conf.setIsCreatePartition(cmd.getOptionValue("IS_CREATE_PARTITION"));
        }
    }

    /**
     * Absent uses CommonUtil.ORIENTATION_ROW; a present value is stored without validation.
     */
    private static void processDstTableOrientation(CommandLine cmd, CreateTableConfig conf) {
        if (!cmd.hasOption("STORED_TYPE")) {
            LOGGER.info("Can not find stored type in arguments");
            conf.setStoredType(CommonUtil.ORIENTATION_ROW);
        } else {
            conf.setStoredType(cmd.getOptionValue("STORED_TYPE"));
        }
    }

    /**
     * Each extend-field option is handled on its own: present ones are copied verbatim to their
     * setters, and absent ones are logged and leave their field unchanged.
     */
    private static void processPcdcInfos(CommandLine cmd, CreateTableConfig conf) {
        if (cmd.hasOption("EXTEND_FIELD_SOURCE_NAME") == false) {
            LOGGER.info("Can not find source name in arguments");
        } else {
            conf.setPcdcColumnSourceName(cmd.getOptionValue("EXTEND_FIELD_SOURCE_NAME"));
        }
        if (cmd.hasOption("EXTEND_FIELD_OPTYPE_NAME") == false) {
            LOGGER.info("Can not find op_type name in arguments");
        } else {
            conf.setPcdcColumnOpTypeName(cmd.getOptionValue("EXTEND_FIELD_OPTYPE_NAME"));
        }
        if (cmd.hasOption("EXTEND_FIELD_OPTS_NAME") == false) {
            LOGGER.info("Can not find op_ts name in arguments");
        } else {
            conf.setPcdcColumnOpTSName(cmd.getOptionValue("EXTEND_FIELD_OPTS_NAME"));
        }
        if (cmd.hasOption("EXTEND_FIELD_CURRENTTS_NAME") == false) {
            LOGGER.info("Can not find currents_ts name in arguments");
        } else {
            conf.setPcdcColumnCurrentTSName(cmd.getOptionValue("EXTEND_FIELD_CURRENTTS_NAME"));
        }

        if (cmd.hasOption("EXTEND_FIELD_OPPOSITION_NAME") == false) {
            LOGGER.info("Can not find op_position name in arguments");
        } else {
            conf.setPcdcColumnOpPositionName(cmd.getOptionValue("EXTEND_FIELD_OPPOSITION_NAME"));
        }
        if (cmd.hasOption("EXTEND_FIELD_POS_NAME") == false) {
            LOGGER.info("Can not find pos name in arguments");
        } else {
            conf.setPcdcColumnPosName(cmd.getOptionValue("EXTEND_FIELD_POS_NAME"));
        }

        // FLAG is passed to setDeleteFlag as an uninterpreted string.
        if (cmd.hasOption("FLAG") == false) {
            LOGGER.info("Can not find delete flag in arguments");
        } else {
            conf.setDeleteFlag(cmd.getOptionValue("FLAG"));
        }
        // 设置 op_ts、current_ts的类型
        if (cmd.hasOption("EXTEND_FIELD_OPTS_TYPE") == false) {
            LOGGER.info("Can not find op_ts type in arguments");
        } else {
            conf.setPcdcColumnOpTSType(cmd.getOptionValue("EXTEND_FIELD_OPTS_TYPE"));
        }
        if (cmd.hasOption("EXTEND_FIELD_CURRENTTS_TYPE") == false) {
            LOGGER.info("Can not find current_ts type in arguments");
        } else {
            conf.setPcdcColumnCurrentTSType(cmd.getOptionValue("EXTEND_FIELD_CURRENTTS_TYPE"));
        }
    }

    /**
     * An absent schema is only logged; no default is set here.
     */
    private static void processDstSchema(CommandLine cmd, CreateTableConfig conf) {
        if (!cmd.hasOption("DWS_S")) {
            LOGGER.info("Can not find DWS schema in arguments");
        } else {
            conf.setDwsSchema(cmd.getOptionValue("DWS_S"));
        }
    }

    /**
     * Connection pool sizes: an absent initial size gives 20 and an absent max active gives 100.
     * Present values go through Integer.parseInt without range checks, so a non-numeric value
     * throws NumberFormatException, and the two numbers are not compared with each other.
     */
    private static void processDataSourceConfigInfo(CommandLine cmd, CreateTableConfig conf) {
        if (!cmd.hasOption("APP_DATA_SOURCE_INITIAL_SIZE")) {
            LOGGER.info("Can not find initialSize of dataSource in arguments");
            conf.setDataSourceInitialSize(20);
        } else {
            conf.setDataSourceInitialSize(Integer.parseInt(cmd.getOptionValue("APP_DATA_SOURCE_INITIAL_SIZE")));
        }

        if (!cmd.hasOption("APP_DATA_SOURCE_MAX_ACTIVE")) {
            LOGGER.info("Can not find maxActive of dataSource in arguments");
            conf.setDataSourceMaxActive(100);
        } else {
            conf.setDataSourceMaxActive(Integer.parseInt(cmd.getOptionValue("APP_DATA_SOURCE_MAX_ACTIVE")));
        }
    }

    /**
     * Boolean.valueOf follows the same rule as parseBoolean: only "true", ignoring case, gives
     * true, and an absent option stores false.
     */
    private static void processOnlyCreateIOTTable(CommandLine cmd, CreateTableConfig conf) {
        if (!cmd.hasOption("APP_ONLY_CREATE_IOT_TABLE")) {
            LOGGER.info("Can not find APP_ONLY_CREATE_IOT_TABLE in arguments");
            conf.setOnlyCreateIOTTable(false);
        } else {
            conf.setOnlyCreateIOTTable(Boolean.valueOf(cmd.getOptionValue("APP_ONLY_CREATE_IOT_TABLE")));
        }
    }

    /**
     * An absent prefix becomes the empty string rather than null, so the stored prefix is never
     * null after this step.
     */
    private static void processDstTablePrefix(CommandLine cmd, CreateTableConfig conf) {
        if (!cmd.hasOption("PRE")) {
            LOGGER.info("Can not find PRE of hive table in arguments");
            conf.setPre("");
        } else {
            conf.setPre(cmd.getOptionValue("PRE"));
        }
    }

    /**
     * Source table, black-list path and white-list path are each optional and stored verbatim;
     * none of them is opened or checked here.
     */
    private static void processSrcTableInfo(CommandLine cmd, CreateTableConfig conf) {
        if (!cmd.hasOption("SRC_T")) {
            LOGGER.info("Can not find source table in arguments");
        } else {
            conf.setSrcTable(cmd.getOptionValue("SRC_T"));
        }
        // 黑名单路径
        if (!cmd.hasOption("BLACK_PATH")) {
            LOGGER.info("Can not find black list path in arguments");
        } else {
            conf.setBlackPath(cmd.getOptionValue("BLACK_PATH"));
        }
        // 白名单路径
        if (!cmd.hasOption("WHITE_PATH")) {
            LOGGER.info("Can not find white list file path in arguments");
        } else {
            conf.setWhitePath(cmd.getOptionValue("WHITE_PATH"));
        }
    }

    /**
     * Stored verbatim; an absent option leaves the output path unset.
     */
    private static void processOutputPathInfo(CommandLine cmd, CreateTableConfig conf) {
        if (!cmd.hasOption("JSON_OUTPUT_PATH")) {
            LOGGER.info("Can not find json output file path in arguments");
        } else {
            conf.setOutputJSONPath(cmd.getOptionValue("JSON_OUTPUT_PATH"));
        }
    }

    /**
     * Stored verbatim with no check; processSrcInfoRequired and makeTableMappingFilePath both read
     * this value and handle it being null.
     */
    private static void processInstancePath(CommandLine cmd, CreateTableConfig conf) {
        if (!cmd.hasOption("INSTANCEPATH")) {
            LOGGER.info("Can not find instance path in arguments");
        } else {
            conf.setInstancePath(cmd.getOptionValue("INSTANCEPATH"));
        }
    }

    /**
     * Always sets the path of the table mapping file. The base directory is the instance path,
     * unless the jar folder cannot be found, no instance path was given, or the instance path
     * matches DIR_NAME_CHAR_BLACKLIST_REGEX; in those cases the JVM working directory from
     * user.dir is used.
     */
    private static void makeTableMappingFilePath(CommandLine cmd, CreateTableConfig conf) {
        String jarPath = FileUtil.getJarFolder(CreateTableApp.class);
        String instancePath = conf.getInstancePath();
        String basePath;
        // The jar folder is never used as a base directory; only its null check takes part in the
        // choice.
        if (jarPath == null || instancePath == null || instancePath.matches(CommonUtil.DIR_NAME_CHAR_BLACKLIST_REGEX)) {
            basePath = new File(System.getProperty("user.dir")).getPath();
        } else {
            basePath = instancePath;
        }
        String tabMapFilePath;
        if (cmd.hasOption("TABLE_MAPPING_FILE_NAME")) {
            // Every match of FILE_NAME_CHAR_WHITELIST_REGEX is removed from the given name before
            // ".txt" is appended; if nothing is removed, a name "map" under base B gives B +
            // separator + "map.txt".
            String fileName = cmd.getOptionValue("TABLE_MAPPING_FILE_NAME").replaceAll(CommonUtil.FILE_NAME_CHAR_WHITELIST_REGEX, "");
            tabMapFilePath = basePath + File.separator + fileName + ".txt";
        } else {
            // Without a name, a local-time stamp in the pattern yyyyMMddHHmmss (14 digits) goes
            // between "table_mapping-" and ".txt". Two runs in the same second with the same base
            // therefore get the same path.
            Date date = new Date();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            String dateStr = dateFormat.format(date);
            tabMapFilePath = basePath + File.separator + "table_mapping-" + dateStr + ".txt";
        }
        conf.setTabMappingFilePath(tabMapFilePath);
    }

    /**
     * Builds a new Options set and stores it in the static field before the helpers run, because
     * each helper adds to that field rather than to a parameter. Every option here takes one
     * argument and has an upper-case short name and a lower-case long name.
     */
    private static Options getCliOptions() {
        options = new Options();
        options.addOption("INSTANCEPATH", "instance_path", true, "Instance path.");
        getSrcOptions();
        getDstOptions();
        getAppOptions();
        getExtendFieldOptions();
        return options;
    }

    private static void getSrcOptions() {
        // Each call is addOption(short name, long name, takes argument, description); the short
        // names are what the process* methods query through hasOption and getOptionValue.
        options.addOption("SRC_URL", "src_url", true, "connection URL of source db");
        options.addOption("SRC_TYPE", "src_type", true,
                "connection type of source db, should be oracle or mysql.");
        options.addOption("USR", "src_userName", true, "connection user of source db");
        options.addOption("PWD", "src_password", true, "connection password of source db");
        options.addOption("SRC_D", "src_db", true, "source database to read");
        options.addOption("SRC_S", "src_schema", true, "source schema to read");
        options.addOption("SRC_T", "src_table", true, "source table  to read");
        options.addOption("SOURCE_PWD_ENCRYPT_TYPE", "source_password_encrypt_type", true,
                "Source database password encrypt type, support: generalCipher/SMcompatible/cleartext.");
    }

    private static void getDstOptions() {
        // DWS_H, DWS_U, DWS_P and DWS_D are enforced as required by processDstInfoRequired;
        // commons-cli itself treats every option added this way as optional.
        options.addOption("PRE", "pre", true, "pre of the hive table");
        options.addOption("DWS_H", "dst_hostPorts", true, "Host and ports of DWS cluster.");
        options.addOption("DWS_U", "dst_userName", true, "User name of DWS cluster.");
        options.addOption("DWS_P", "dst_password", true, "Password of DWS cluster.");
        options.addOption("DWS_D", "dst_db", true, "Database name of DWS cluster.");
        options.addOption("DWS_S", "dst_schema", true, "Schema of DWS cluster");
        options.addOption("DWS_PWD_ENCRYPT_TYPE", "dst_password_encrypt_type", true,
                "DWS password encrypt type, support: generalCipher/SMcompatible/cleartext.");
    }

    private static void getAppOptions() {
        // Defaults for these options, where there are any, are applied in the matching process*
        // methods, not here.
        options.addOption("WHITE_PATH", "white_path", true, "white list file path field name");
        options.addOption("BLACK_PATH", "black_path", true, "black list file path field name");
        options.addOption("STORED_TYPE", "stored_type", true, "dws data stored type");
        options.addOption("TABLE_LEVEL", "table_level", true, "oracle tableLevel");
        options.addOption("IS_CREATE_PARTITION", "is_create_partition", true, "whether create partition");
        options.addOption("FLAG", "delete_flag", true, "delete flag");
        options.addOption("THREAD_NUM", "thread_num", true, "create table thread num");
        options.addOption("IS_FILTER_COL", "is_filter_col", true, " whether filter special cols or not ");
        options.addOption("CREATE_NO_PRIMARY_TABLE", "create_no_primary_table", true,
                " whether create no primary table or not");
        options.addOption("SPECIAL_SYMBOL_CONF_PATH", "special_symbol_conf_path", true, " special symbol configure path");
        options.addOption("IS_DROP_TABLE", "is_drop_table", true, " is drop table before create table");
        options.addOption("EXACT_COL_INFO", "is_exact_col_info", true, " is exact column info when record table mapping file");
        options.addOption("SQL_FILE", "sql_file", true, "file path of create table script");
        options.addOption("MAPPING_FILE_ONLY", "mapping_file_only", true, "only create table mapping file and sql script");
        options.addOption("SYNC_FIELD_NOT_NULL", "sync_field_not_null", true, "sync not null of any field");
        options.addOption("SYNC_FIELD_DEFAULTS", "sync_field_defaults", true, "sync default value of any field");
        options.addOption("TABLE_MAPPING_FILE_NAME", "table_mapping_file_name", true, "table mapping file name");
        options.addOption("INPUT_TABLE_MAPPING_FILE", "input_table_mapping_file", true, "input table mapping file");
        options.addOption("JSON_OUTPUT_PATH", "json_output_path", true, "Output JSON file path");
        options.addOption("APP_DATA_SOURCE_INITIAL_SIZE", "app_data_source_initial_size", true,
                "min connection amount about datasource.");
        options.addOption("APP_DATA_SOURCE_MAX_ACTIVE", "app_data_source_max_active", true,
                "max connection amount about datasource.");
        options.addOption("APP_ONLY_CREATE_IOT_TABLE", "app_only_create_iot_table", true,
                "only create iot table, don't need to check dws table.");
    }

    /**
     * These option names and types are read only by processPcdcInfos.
     */
    private static void getExtendFieldOptions() {
        options.addOption("EXTEND_FIELD_SOURCE_NAME", "extend_field_source_name", true, "source  field name");
        options.addOption("EXTEND_FIELD_OPTYPE_NAME", "extend_field_optype_name", true, "op_type field name");
        options.addOption("EXTEND_FIELD_OPTS_NAME", "extend_field_opts_name", true, "op_ts  field name");
        options.addOption("EXTEND_FIELD_CURRENTTS_NAME", "extend_field_currentts_name", true,
                "current_ts field name");
        options.addOption("EXTEND_FIELD_OPPOSITION_NAME", "extend_field_opposition_name", true,
                "op_position field name");
        options.addOption("EXTEND_FIELD_POS_NAME", "extend_field_pos_name", true, "pos field name");
        options.addOption("EXTEND_FIELD_OPTS_TYPE", "extend_field_opts_type", true, "op_ts field type");
        options.addOption("EXTEND_FIELD_CURRENTTS_TYPE", "extend_field_currentts_type", true,
                "current_ts field type");
    }

    /**
     * Prints usage for a freshly built option set with lines wrapped at 120 characters; as a side
     * effect of getCliOptions it also replaces the static options field.
     */
    private static void printHelp() {
        HelpFormatter hf = new HelpFormatter();
        hf.setWidth(120);
        // "HELP" appears as the command name in the printed usage line.
        hf.printHelp("HELP", getCliOptions());
    }
}
