package com.huawei.gds.kafka.common.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommonUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(CommonUtil.class);

    public static final int NUM_0 = 0;
    public static final int NUM_1 = 1;
    public static final int NUM_2 = 2;
    public static final int NUM_3 = 3;
    public static final int NUM_4 = 4;
    public static final int NUM_5 = 5;
    public static final int NUM_6 = 6;
    public static final int NUM_7 = 7;
    public static final int NUM_8 = 8;
    public static final int NUM_9 = 9;
    public static final int NUM_10 = 10;
    public static final int NUM_32 = 32;
    public static final int NUM_100 = 100;
    public static final int NUM_150 = 150;
    public static final int NUM_500 = 500;
    public static final int NUM_THOUSAND = 1000;
    public static final int NUM_1024 = 1024;
    public static final int NUM_MILLION = 1000000;


    public static final char DATA_SEPRATOR = '\u0001';
    public static final String KEY_SEPRATOR = "\u0002";
    public static final String FIELD_SEPRATOR = "\u0003";
    public static final String COLUMN_SEPRATOR = ",";
    public static final String ROW_SEPRATOR = "\n";
    public static final String DEFAULT_CHARSET = "UTF-8";

    // message orientation constant
    public static final String ORIENTATION_ROW = "row";
    public static final String ORIENTATION_COLUMN = "column";

    // message format constant
    public static final String DDL_ACTION = "action";
    public static final String DDL_TABLE = "table";
    public static final String DDL_COLUMNS = "columns";
    public static final String DDL_TRUNCATE = "truncate";

    public static final String DDL_FILE_SUFFIX = ".json";
    public static final String DATA_FILE_SUFFIX = ".csv";
    public static final String WORD_NUM_REGEX = "^[A-Za-z0-9_]+$";
    public static final String UPPER_REGEX = "[A-Z]";

    // operate type constant
    public static final String OPERATOR_DDL = "DDL";
    public static final String DDL_ALTERTBL = "ALTER";
    public static final String OPERATOR_DML = "DML";
    public static final String DML_INSERT = "insert";
    public static final String DML_DELETE = "delete";
    public static final String DML_MIX = "mix";

    public static final String BLANK_REGEX = " (?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)";
    public static final String EQUALS_SIGN_REGEX = "=(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)";
    public static final String DOT_REGEX = "\\.(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)";
    public static final String SEMICOLON_REGEX = ";(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)";
    public static final String COLON_REGEX = ":(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)";
    public static final String STRIKE_REGEX = "-(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)";
    public static final String COMMA_REGEX = ",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)";
    public static final String FILE_NAME_CHAR_WHITELIST_REGEX = "[^a-zA-Z0-9_-]";
    public static final String DIR_NAME_CHAR_BLACKLIST_REGEX = ".*[*?\"'|<>&].*";

    public static final List<String> SUPPORTED_ORACLE_TYPE_LIST = new ArrayList<>();
    public static final List<String> SUPPORTED_MYSQL_TYPE_LIST = new ArrayList<>();

    // Upper precision bounds in ascending order, each mapped to its DWS type
    private static final List<Pair<Integer, String>> PRECISION_TO_TYPE_LIST = new ArrayList<>();
    private static final HashMap<String, String> MYSQL_TYPE_TO_DWS = new HashMap<>();

    static {
        SUPPORTED_ORACLE_TYPE_LIST.add("INT");
        SUPPORTED_ORACLE_TYPE_LIST.add("TEXT");
        SUPPORTED_ORACLE_TYPE_LIST.add("INTEGER");
        SUPPORTED_ORACLE_TYPE_LIST.add("CHAR");
        SUPPORTED_ORACLE_TYPE_LIST.add("VARCHAR");
        SUPPORTED_ORACLE_TYPE_LIST.add("VARCHAR2");
        SUPPORTED_ORACLE_TYPE_LIST.add("NCHAR");
        SUPPORTED_ORACLE_TYPE_LIST.add("NVARCHAR2");
        SUPPORTED_ORACLE_TYPE_LIST.add("ROWID");
        SUPPORTED_ORACLE_TYPE_LIST.add("NUMBER");
        SUPPORTED_ORACLE_TYPE_LIST.add("BINARY_FLOAT");
        SUPPORTED_ORACLE_TYPE_LIST.add("BINARY_DOUBLE");
        SUPPORTED_ORACLE_TYPE_LIST.add("DOUBLE");
        SUPPORTED_ORACLE_TYPE_LIST.add("REAL");
        SUPPORTED_ORACLE_TYPE_LIST.add("DATE");
        SUPPORTED_ORACLE_TYPE_LIST.add("TIMESTAMP");
        SUPPORTED_ORACLE_TYPE_LIST.add("FLOAT");
        SUPPORTED_ORACLE_TYPE_LIST.add("TIMESTAMP WITH TIME ZONE");
        SUPPORTED_ORACLE_TYPE_LIST.add("TIMESTAMP WITH LOCAL TIME ZONE");

        SUPPORTED_MYSQL_TYPE_LIST.add("INT");
        SUPPORTED_MYSQL_TYPE_LIST.add("TINYINT");
        SUPPORTED_MYSQL_TYPE_LIST.add("SMALLINT");
        SUPPORTED_MYSQL_TYPE_LIST.add("BIGINT");
        SUPPORTED_MYSQL_TYPE_LIST.add("MEDIUMINT");
        SUPPORTED_MYSQL_TYPE_LIST.add("TINYINT UNSIGNED");
        SUPPORTED_MYSQL_TYPE_LIST.add("SMALLINT UNSIGNED");
        SUPPORTED_MYSQL_TYPE_LIST.add("MEDIUMINT UNSIGNED");
        SUPPORTED_MYSQL_TYPE_LIST.add("INT UNSIGNED");
        SUPPORTED_MYSQL_TYPE_LIST.add("BIGINT UNSIGNED");

        SUPPORTED_MYSQL_TYPE_LIST.add("DECIMAL");
        SUPPORTED_MYSQL_TYPE_LIST.add("NUMERIC");

        SUPPORTED_MYSQL_TYPE_LIST.add("DOUBLE");
        SUPPORTED_MYSQL_TYPE_LIST.add("FLOAT");

        SUPPORTED_MYSQL_TYPE_LIST.add("BIT");
        SUPPORTED_MYSQL_TYPE_LIST.add("DATE");
        SUPPORTED_MYSQL_TYPE_LIST.add("DATETIME");
        SUPPORTED_MYSQL_TYPE_LIST.add("TIMESTAMP");
        SUPPORTED_MYSQL_TYPE_LIST.add("YEAR");

        SUPPORTED_MYSQL_TYPE_LIST.add("VARCHAR");
        SUPPORTED_MYSQL_TYPE_LIST.add("CHAR");
        SUPPORTED_MYSQL_TYPE_LIST.add("MEDIUMTEXT");

        SUPPORTED_MYSQL_TYPE_LIST.add("BLOB");
        SUPPORTED_MYSQL_TYPE_LIST.add("MEDIUMBLOB");

        PRECISION_TO_TYPE_LIST.add(new Pair<>(0, "INTEGER"));
        PRECISION_TO_TYPE_LIST.add(new Pair<>(1, "TINYINT"));
        PRECISION_TO_TYPE_LIST.add(new Pair<>(4, "SMALLINT"));
        PRECISION_TO_TYPE_LIST.add(new Pair<>(9, "INTEGER"));
        PRECISION_TO_TYPE_LIST.add(new Pair<>(18, "BIGINT"));
        PRECISION_TO_TYPE_LIST.add(new Pair<>(NUM_THOUSAND, "NUMERIC"));

        MYSQL_TYPE_TO_DWS.put("int", "bigint");
        MYSQL_TYPE_TO_DWS.put("tinyint", "smallint");
        MYSQL_TYPE_TO_DWS.put("smallint", "integer");
        MYSQL_TYPE_TO_DWS.put("bigint", "bigint");
        MYSQL_TYPE_TO_DWS.put("mediumint", "integer");
        MYSQL_TYPE_TO_DWS.put("tinyint unsigned", "smallint");
        MYSQL_TYPE_TO_DWS.put("smallint unsigned", "integer");
        MYSQL_TYPE_TO_DWS.put("mediumint unsigned", "integer");
        MYSQL_TYPE_TO_DWS.put("int unsigned", "bigint");
        MYSQL_TYPE_TO_DWS.put("bigint unsigned", "numeric(20)");
        MYSQL_TYPE_TO_DWS.put("decimal", "numeric");
        MYSQL_TYPE_TO_DWS.put("numeric", "numeric");
        MYSQL_TYPE_TO_DWS.put("double", "double precision");
        MYSQL_TYPE_TO_DWS.put("float", "real");
        MYSQL_TYPE_TO_DWS.put("bit", "bit varying");
        MYSQL_TYPE_TO_DWS.put("date", "timestamp");
        MYSQL_TYPE_TO_DWS.put("datetime", "timestamp");
        MYSQL_TYPE_TO_DWS.put("timestamp", "timestamp");
        MYSQL_TYPE_TO_DWS.put("year", "smallint");
        MYSQL_TYPE_TO_DWS.put("mediumtext", "text");
        MYSQL_TYPE_TO_DWS.put("blob", "bytea");
        MYSQL_TYPE_TO_DWS.put("mediumblob", "bytea");
    }

    public static Boolean isContainedOracleType(String type) {
        for (String supportType : SUPPORTED_ORACLE_TYPE_LIST) {
            if (type.equalsIgnoreCase("UROWID")) {
                return false;
            }
            if (type.contains(supportType)) {
                return true;
            }
        }
        return false;
    }

    public static Boolean isContainedMySQLType(String type) {
        for (String supportType : SUPPORTED_MYSQL_TYPE_LIST) {
            if (type.equalsIgnoreCase("UROWID")) {
                return false;
            }
            if (type.toLowerCase(Locale.ROOT).contains(supportType.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    private static String mapOracleNumberTypeToDws(Integer precision, Integer dataScale) {
        String type = "TEXT";
        if (precision == null && dataScale == null) {
            type = "NUMERIC";
        } else if (precision == null && dataScale == 0) {
            type = "INTEGER";
        } else if (precision != null && dataScale != null) {
            if (precision > 0 && precision <= NUM_THOUSAND && dataScale > 0 && dataScale <= precision) {
                type = "NUMERIC(" + precision + "," + dataScale + ")";
                return type;
            }
            if (dataScale == 0) {
                for (Pair<Integer, String> item: PRECISION_TO_TYPE_LIST) {
                    if (precision > item.getFirst()) {
                        continue;
                    }
                    type = item.getSecond();
                    if (precision > 18) {
                        type = type + "(" + precision + ",0)";
                    }
                    break;
                }
            }
        }
        return type;
    }

    public static String mapOracleTypeToDws(String originType, Integer precision, Integer dataScale) {
        LOGGER.debug("precision is {}, dataScale is {}", precision, dataScale);
        if (originType == null || originType.isEmpty()) {
            originType = "";
        } else {
            originType = originType.toUpperCase(Locale.ROOT);
        }
        String type = "TEXT";
        if (originType.contains("WITH TIME ZONE")) {
            type = originType;
        } else if (originType.contains("WITH LOCAL TIME ZONE")) {
            type = originType.replaceAll(" LOCAL ", " ");
        } else if (originType.startsWith("TIMESTAMP")) {
            type = "TIMESTAMP";
        } else if (originType.equalsIgnoreCase("DATE")) {
            type = "DATE";
        } else if (originType.contains("INTEGER")) {
            type = "INTEGER";
        } else if (originType.contains("INT")) {
            type = "INTEGER";
        } else if (originType.equalsIgnoreCase("NUMBER")) {
            type = mapOracleNumberTypeToDws(precision, dataScale);
        } else if (originType.contains("FLOAT")) {
            type = "FLOAT";
        } else if (originType.equalsIgnoreCase("REAL")) {
            type = "REAL";
        } else if (originType.contains("DOUBLE")) {
            type = "BINARY_DOUBLE";
        } else {
            String[] oracleCharTypeList = {"VARCHAR2", "VARCHAR", "NVARCHAR2", "CHAR", "NCHAR"};
            for (String charType: oracleCharTypeList) {
                if (originType.startsWith(charType) && precision != null && precision > 0) {
                    type = charType + "(" + NUM_4 * precision + ")";
                    break;
                }
            }
        }
        return type;
    }

    public static String mapMysqlTypetoDws(String originType, Integer precision, Integer dataScale) {
        String type = "TEXT";
        if (originType == null || originType.isEmpty()) {
            return type;
        } else if (MYSQL_TYPE_TO_DWS.get(originType.toLowerCase(Locale.ROOT)) != null) {
            type = MYSQL_TYPE_TO_DWS.get(originType.toLowerCase(Locale.ROOT)).toLowerCase(Locale.ROOT);
        } else if (originType.equalsIgnoreCase("VARCHAR")) {
            if (precision != null && precision > 0) {
                type = "varchar(" + NUM_4 * precision + ")";
            }
        } else if (originType.equalsIgnoreCase("CHAR")) {
            if (precision != null && precision > 0) {
                type = "char(" + NUM_4 * precision + ")";
            }
        }
        return type;
    }
}
