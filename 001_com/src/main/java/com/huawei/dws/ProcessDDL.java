/*
 * Turns one DDL event, a JSON object carrying an action, a table and a columns array, into SQL
 * statements and runs them through DwsProcessor.executeDDL. processDDL checks the three keys and
 * uses Gson to turn the columns into Column objects; buildDDLSql then picks truncate, column
 * comments, or per-column ADD, DROP and ALTER statements. For ADD and DROP it reads the target
 * table's current columns through DwsClient and skips the statement when the table already
 * matches, but still records the column name. The statements name the configured schema and table
 * rather than the table given in the JSON. The ddlHasSingleQuote flag is reset for each event and
 * picks one encoding for every statement that event produces.
 */
package com.huawei.dws;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.huawei.gds.kafka.common.exception.DwsOperatorException;
import com.huawei.gds.kafka.common.utils.CommonUtil;

import io.netty.util.internal.StringUtil;

import java.lang.reflect.Type;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.sqoop.parse.impl.Column;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessDDL {
    private static final Logger LOGGER = LoggerFactory.getLogger(ProcessDDL.class);
    private final DwsClient dwsClient;
    private final DwsProcessor client;
    private final DwsConfiguration conf;
    /**
     * Set for a COMMENT action or any ADD COLUMN with a default, and applied to every statement of
     * the same event in processDDL.
     */
    private boolean ddlHasSingleQuote;
    /**
     * Holds the map dwsClient.getAddColumns() returned; each validated ADD_COLUMN stores name to
     * default value here, whether or not the column already exists.
     */
    private Map<String, String> addColumns;
    /**
     * Holds the set dwsClient.getDeleteColumns() returned; each DROP_COLUMN name is added whether
     * or not the column still exists.
     */
    private Set<String> deleteColumns;

    public Map<String, String> getAddColumns() {
        return addColumns;
    }

    public Set<String> getDeleteColumns() {
        return deleteColumns;
    }

    public ProcessDDL(DwsClient dwsClient) {
        this.dwsClient = dwsClient;
        this.client = dwsClient.getClient();
        this.conf = dwsClient.getConfig();
        this.addColumns = dwsClient.getAddColumns();
        this.deleteColumns = dwsClient.getDeleteColumns();
    }

    /**
     * A missing action, table or columns key is logged and returns without an exception, so
     * nothing is executed.
     */
    public void processDDL(JsonObject obj) throws SQLException, DwsOperatorException {
        LOGGER.info("begin to process DDL, ddl json is {}", obj);
        long timer1 = System.currentTimeMillis();
        JsonPrimitive action = obj.getAsJsonPrimitive(CommonUtil.DDL_ACTION);
        JsonPrimitive tableName = obj.getAsJsonPrimitive(CommonUtil.DDL_TABLE);
        JsonArray columns = obj.getAsJsonArray(CommonUtil.DDL_COLUMNS);
        String strAct;
        String strTable;
        if (action != null) {
            strAct = action.getAsString();
            LOGGER.debug("DDL strAct is {}", strAct);
        } else {
            LOGGER.error("DDL strAct Cannot be empty.");
            return;
        }

        if (tableName != null) {
            strTable = tableName.getAsString();
            LOGGER.debug("DDL strTable is {}", strTable);
        } else {
            LOGGER.error("DDL strTable Cannot be empty.");
            return;
        }
        if (columns != null) {
            LOGGER.debug("DDL columns is {}", columns);
        } else {
            LOGGER.error("DDL columns Cannot be empty.");
            return;
        }
        long timer2 = System.currentTimeMillis();
        LOGGER.info("{} parse DDL json cost: {} ms.", ModuleInfo.MODULE_TIMER.getValue(), Math.subtractExact(timer2, timer1));
        List<Column> columnsConfig = convertJson2List(columns.toString(), Column.class);
        // Reset before building, because buildDDLSql and getAlterDDLSql may set it for this event
        // only.
        ddlHasSingleQuote = false;
        List<String> ddlStatement = buildDDLSql(columnsConfig, strAct);
        long timer3 = System.currentTimeMillis();
        LOGGER.info("{} build DDL sql cost: {} ms.", ModuleInfo.MODULE_TIMER.getValue(), Math.subtractExact(timer3, timer2));
        if (ddlStatement.size() > 0) {
            // Each statement borrows its own connection in order, and an exception stops the
            // statements after it.
            for (String ddl : ddlStatement) {
                LOGGER.info("New DDL is {}", ddl);
                // Empty entries are skipped.
                if (StringUtil.isNullOrEmpty(ddl)) {
                    continue;
                }
                client.executeDDL(ddl, ddlHasSingleQuote);
            }
        }
        long timer4 = System.currentTimeMillis();
        LOGGER.info("{} execute DDL cost: {} ms.", ModuleInfo.MODULE_TIMER.getValue(), Math.subtractExact(timer4, timer3));
        LOGGER.info("{} end of process DDL and it cost: {} ms.", ModuleInfo.MODULE_TIMER.getValue(), Math.subtractExact(timer4, timer1));
    }

    /**
     * Gson reads the array text into a list whose element type comes from the Type built from
     * clazz.
     */
    private static <T> List<T> convertJson2List(String json, Class clazz) {
        Type type = new ParameterizedTypeImpl(clazz);
        return new Gson().fromJson(json, type);
    }

    /**
     * Uppercases targetType before the lookup, e.g. "varchar2" becomes "VARCHAR2"; the type check
     * runs only when isFilterCol is set, and a nullable of "notnull" in any case needs a non-null
     * default, though an empty string passes.
     */
    private boolean validateColumnInDDL(String field, String targetType, Boolean isFilterCol, String notNull, String defaults) {
        if (StringUtil.isNullOrEmpty(field)) {
            LOGGER.error("add column field can't be null!");
            return false;
        }
        if (StringUtil.isNullOrEmpty(targetType)) {
            LOGGER.error("add column {} targetType can't be null!", field);
            return false;
        }
        targetType = targetType.toUpperCase(Locale.ROOT);
        if (isFilterCol) {
            if (conf.getDbType().equalsIgnoreCase("ORACLE")) {
                if (!CommonUtil.isContainedOracleType(targetType)) {
                    LOGGER.error("targetType {} can't be processed now in DWS!", targetType);
                    return false;
                }
            } else if (conf.getDbType().equalsIgnoreCase("MYSQL")) {
                if (!CommonUtil.isContainedMySQLType(targetType)) {
                    LOGGER.error("targetType {} can't be processed now in DWS!", targetType);
                    return false;
                }
            } else {
                LOGGER.error("Invalid dbType, should be oracle or mysql.");
                return false;
            }
        }
        if (notNull != null && notNull.equalsIgnoreCase("notnull") && defaults == null) {
            LOGGER.error("add {} constraint column {} default value can't be null!", field, notNull);
            return false;
        }
        return true;
    }

    /**
     * 构建ddl语句，包含truncate table、comment、add column、drop column、alter column操作
     */
    private List<String> buildDDLSql(List<Column> columnConfigs, String strAct) throws SQLException, DwsOperatorException {
        // TRUNCATE and COMMENT return before the per-column loop, so they skip validation and the
        // table-column lookup.
        List<String> ddlStmtList = new ArrayList<>();
        if (strAct.equalsIgnoreCase(DdlActionEnum.TRUNCATE_TABLE.getValue())) {
            return buildDDLTruncateSql();
        }
        if (strAct.equalsIgnoreCase(DdlActionEnum.COMMENT.getValue())) {
            /*
             *comment on是有添加''这个单引号的，因此这里需要改为true
             */
            ddlHasSingleQuote = true;
            return buildDDLCommentSql(columnConfigs);
        }
        Boolean isFilterCol = conf.getIsFilterCol();
        for (Column columnConfig : columnConfigs) {
            // Names are lowercased to match the lowercase column names returned from the target
            // table; a column without a name is left to the validator.
            String field = columnConfig.getName() == null ? null : columnConfig.getName().toLowerCase(Locale.ROOT);
            String targetType = columnConfig.getType();
            String defaults = columnConfig.getDefaultValue();
            String notNull = columnConfig.getNullable();
            // a dropped column is named without its type
            if (!strAct.equalsIgnoreCase(DdlActionEnum.DROP_COLUMN.getValue())
                    && !validateColumnInDDL(field, targetType, isFilterCol, notNull, defaults)) {
                continue;
            }
            //若是要增加的字段，在表中已经存在，则只处理config文件中的ddl操作
            String action;
            // The table's columns are read again for every column config in the loop.
            List<String[]> originTableColumns = dwsClient.getTableColumns(conf.getSchema(), conf.getTable());
            Set<String> columns = new HashSet<>();
            for (String[] columnInfo : originTableColumns) {
                // A name wrapped in double quotes is stripped, e.g. "\"age\"" becomes age, so it
                // compares with the lowercased field.
                if (columnInfo[0].startsWith("\"") && columnInfo[0].endsWith("\"")) {
                    columnInfo[0] = columnInfo[0].substring(1, columnInfo[0].length() - 1);
                }
                columns.add(columnInfo[0]);
            }
            LOGGER.debug("Current dest table columns are {}.", columns);
            LOGGER.info("dest table {}contains new column {}", columns.contains(field) ? "" : "NOT ", field);
            // An ADD of an existing column or a DROP of an absent one only records the name;
            // actions other than ADD, DROP or ALTER produce no statement.
            if (strAct.equalsIgnoreCase(DdlActionEnum.ADD_COLUMN.getValue()) && columns.contains(field)) {
                addColumns.put(field, defaults);
                continue;
            } else if (strAct.equalsIgnoreCase(DdlActionEnum.ADD_COLUMN.getValue())) {
                action = "ADD";
                addColumns.put(field, defaults);
            } else if (strAct.equalsIgnoreCase(DdlActionEnum.DROP_COLUMN.getValue()) && !columns.contains(field)) {
                deleteColumns.add(field);
                continue;
            } else if (strAct.equalsIgnoreCase(DdlActionEnum.DROP_COLUMN.getValue())) {
                action = "DROP";
                deleteColumns.add(field);
            } else if (strAct.equalsIgnoreCase(DdlActionEnum.ALTER_COLUMN.getValue())) {
                action = "ALTER";
            } else {
                continue;
            }
            // A null result means dbType was neither Oracle nor MySQL, so that column gets no
            // statement.
            StringBuilder ddlStmt = getAlterDDLSql(strAct, columnConfig, action);
            if (ddlStmt == null) {
                continue;
            }
            ddlStmtList.add(ddlStmt.toString());
        }
        return ddlStmtList;
    }

    /**
     * For schema s, table t and field "Age" with ADD, nullable notnull and default 0, this gives
     * ALTER TABLE "s"."t" ADD COLUMN "age" <mapped type> NOT NULL DEFAULT '0'; a DROP gives ALTER
     * TABLE "s"."t" DROP COLUMN "age" ;.
     */
    private StringBuilder getAlterDDLSql(String strAct, Column columnConfig, String action) {
        String field = columnConfig.getName().toLowerCase(Locale.ROOT);
        String targetType = columnConfig.getType();
        String defaults = columnConfig.getDefaultValue();
        String notNull = columnConfig.getNullable();
        String fieldType;
        StringBuilder ddlStmt = new StringBuilder()
                .append("ALTER TABLE ")
                .append("\"").append(conf.getSchema()).append("\".")
                .append("\"").append(conf.getTable()).append("\" ")
                .append(action)
                .append(" COLUMN ");
        // Precision and scale arrive as strings; a non-numeric value throws NumberFormatException
        // from parseInt.
        Integer precision = columnConfig.getPrecision() == null ? null : Integer.parseInt(columnConfig.getPrecision());
        Integer dataScale = columnConfig.getScale() == null ? null : Integer.parseInt(columnConfig.getScale());
        if (conf.getDbType().equalsIgnoreCase("ORACLE")) {
            fieldType = CommonUtil.mapOracleTypeToDws(targetType, precision, dataScale);
        } else if (conf.getDbType().equalsIgnoreCase("MYSQL")) {
            fieldType = CommonUtil.mapMysqlTypetoDws(targetType, precision, dataScale);
        } else {
            LOGGER.error("Invalid dbType, should be oracle or mysql.");
            return null;
        }
        ddlStmt.append(quoteIdentifier(field)).append(" ");
        if (strAct.equalsIgnoreCase(DdlActionEnum.ALTER_COLUMN.getValue())) {
            ddlStmt.append("TYPE ");
            ddlStmt.append(fieldType);
        } else if (strAct.equalsIgnoreCase(DdlActionEnum.ADD_COLUMN.getValue())) {
            ddlStmt.append(fieldType);
            if (!StringUtil.isNullOrEmpty(notNull) && notNull.equalsIgnoreCase("notnull")) {
                ddlStmt.append(" NOT NULL");
            }
            if (!StringUtil.isNullOrEmpty(defaults)) {
                ddlStmt.append(" DEFAULT ").append(quoteLiteral(defaults));
                // The quoted default brings in a single quote, so the whole event switches to
                // encodeSafeSqlForSingleQuotes.
                ddlHasSingleQuote = true;
            }
        }
        ddlStmt.append(";");
        return ddlStmt;
    }

    /**
     * For field "Note" with comment it's this gives COMMENT ON COLUMN "s"."t"."note" IS 'it''s';.
     */
    private List<String> buildDDLCommentSql(List<Column> columnConfigs) {
        List<String> ddlStmtList = new ArrayList<>();
        for (Column columnConfig : columnConfigs) {
            // an unnamed column gets no statement
            if (columnConfig.getName() == null) {
                continue;
            }
            String field = columnConfig.getName().toLowerCase(Locale.ROOT);
            String comments = columnConfig.getComment();

            String ddlStmt = String.format("COMMENT ON COLUMN \"%s\".\"%s\".%s IS %s;",
                    conf.getSchema(), conf.getTable(), quoteIdentifier(field), toCommentLiteral(comments));
            ddlStmtList.add(ddlStmt);
        }

        return ddlStmtList;

    }

    /**
     * Doubles embedded quotes, so a"b becomes "a""b".
     */
    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * Doubles embedded apostrophes, so O'Brien becomes 'O''Brien'.
     */
    private static String quoteLiteral(String value) {
        return "'" + value.replace("'", "''") + "'";
    }

    /**
     * Null returns null and a trimmed "null" in any case returns the input unquoted, so both print
     * as the NULL keyword; text already in quotes, such as 'x''y', is unwrapped and undoubled to
     * x'y and quoted again, so it is not quoted twice.
     */
    private static String toCommentLiteral(String comments) {
        if (comments == null) {
            return comments;
        }
        String text = comments.trim();
        if (text.length() >= 2 && text.startsWith("'") && text.endsWith("'")) {
            return quoteLiteral(text.substring(1, text.length() - 1).replace("''", "'"));
        }
        if ("null".equalsIgnoreCase(text)) {
            return comments;
        }
        return quoteLiteral(comments);
    }

    /**
     * Ignores the column configs and always yields one statement, TRUNCATE TABLE "s"."t" ;.
     */
    private List<String> buildDDLTruncateSql() {
        List<String> ddlStmtList = new ArrayList<>();
        StringBuilder ddlStmt = new StringBuilder().append("TRUNCATE TABLE ")
                .append("\"").append(conf.getSchema()).append("\".")
                .append("\"").append(conf.getTable()).append("\" ;");
        ddlStmtList.add(ddlStmt.toString());
        return ddlStmtList;
    }
}
