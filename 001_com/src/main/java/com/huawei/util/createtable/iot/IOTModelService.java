/*
 * Builds tables in the target database from a remote thing-model service and its event classes,
 * and keeps existing tables in step with later model changes. Each public entry point first
 * obtains a token, then lists models or event classes over REST, turns their properties into
 * columns, and issues create-table and primary-key DDL through the processor. Model columns are
 * fetched in batches of at most MAX_API_QUERY_LENGTH ids, and models with components trigger
 * further batched lookups for the referenced models' properties. Outcomes accumulate in three
 * shared collections (failed, created or altered, untouched) that the getters expose, so one
 * instance gathers the results of every call made on it. The tables a run sets out to create are
 * also appended to a mapping text file.
 */
package com.huawei.util.createtable.iot;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.huawei.dws.DwsProcessor;
import com.huawei.gds.kafka.common.exception.DwsOperatorException;
import com.huawei.gds.kafka.common.utils.FileUtil;
import com.huawei.util.createtable.CreateTableConfig;
import com.huawei.util.createtable.provider.FilterColumnProvider;
import com.huawei.util.rest.RestClient;
import com.huawei.util.rest.RestResponse;

import io.netty.util.internal.StringUtil;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.http.HttpException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * IOT模型服务：根据物模型和事件类在DWS中建表
 */
public class IOTModelService implements IModelService {
    private static final Logger LOGGER = LoggerFactory.getLogger(IOTModelService.class);
    /**
     * Each URL template takes the host from getSrcDBUrl; all but the token URL also take the
     * project id returned with the token.
     */
    private static final String MODEL_TOKEN_URL = "https://%s/v1/iotstage/auth/tokens";
    private static final String MODEL_LIST_URL = "https://%s/v1/%s/thing-models/current-version";
    private static final String MODEL_EXPAND_COLUMN_URL = "https://%s/v1/%s/thing-models/expand";
    private static final String EVENT_LIST_URL = "https://%s/v1/%s/event-classes";
    /**
     * Passed to every RestClient call in this class.
     */
    private static final int API_CALL_TIMEOUT = 30;
    /**
     * Key in failedTableMap for failures that concern no single table, such as the token or list
     * requests.
     */
    public static final String API_ERROR = "API ERROR";
    /**
     * Maps source data-schema type names to SQL column types; any other name becomes text in
     * getRealColumnType.
     */
    private final Map<String, String> columnTypeMapping = new HashMap<>();
    private final CreateTableConfig config;
    private final DwsProcessor processor;
    /**
     * Maps a table name, a t_-prefixed model id or API_ERROR to a failure reason; a later failure
     * for the same key replaces the earlier message.
     */
    private final Map<String, String> failedTableMap = new HashMap<>();
    /**
     * Entries are schema.table, with a suffix naming the action when an existing table was
     * altered.
     */
    private final List<String> successTableList = new ArrayList<>();
    /**
     * Tables left untouched because they already exist or already match; create paths add bare
     * names, change detection adds schema.table.
     */
    private final List<String> doNothingList = new ArrayList<>();

    // 一次使用独立API调用获取模型详细信息参数时，发送的模型数量限制
    private static final Integer MAX_API_QUERY_LENGTH = 500;

    /**
     * The processor is built from the same config; an exception from its constructor propagates
     * and no instance is made.
     */
    public IOTModelService(CreateTableConfig config) throws DwsOperatorException {
        this.config = config;
        this.processor = new DwsProcessor(config);
        initColumnMapping();
    }

    private void initColumnMapping() {
        this.columnTypeMapping.put("integer", "integer");
        this.columnTypeMapping.put("long", "bigint");
        this.columnTypeMapping.put("string", "text");
        this.columnTypeMapping.put("double", "double precision");
        this.columnTypeMapping.put("object", "json");
    }

    /**
     * Looks up a source type and falls back to text: "long" gives bigint, while "boolean" gives
     * text because it is not in the map.
     */
    private String getRealColumnType(String columnType) {
        String realType = "text";
        if (columnTypeMapping.containsKey(columnType)) {
            realType = columnTypeMapping.get(columnType);
        }
        return realType;
    }

    /**
     * Exchanges the configured source user name and password for a token by POST, returning null
     * on any status other than 200 or 201, which every public entry point records as a token
     * failure. The token itself comes from the X-Subject-Token response header, while the project
     * id and domain id are read from token.project.id and token.user.domain.id in the body. Only
     * the project id is used later in this class, to build the other URLs.
     */
    private TokenInfo getTokenInfo() {
        String userName = config.getSrcUserName();
        String password = config.getSrcPassword();
        // 认证参数
        JSONObject reqJson = new JSONObject(true);
        // The ordered JSONObject keeps client_id before secret_id in the serialized body.
        reqJson.put("client_id", userName);
        reqJson.put("secret_id", password);
        String reqBody = reqJson.toJSONString();
        Map<String, String> header = new HashMap<>();
        header.put("Content-Type", "application/json");
        String url = String.format(MODEL_TOKEN_URL, config.getSrcDBUrl());
        LOGGER.info("url: {}", url);
        RestResponse response = RestClient.post(url, reqBody, header, API_CALL_TIMEOUT);
        if (response.getHttpStatusCode() != 200 && response.getHttpStatusCode() != 201) {
            LOGGER.error("response code: {}, errorMsg: {}", response.getHttpStatusCode(), response.getBody());
            return null;
        }
        JSONObject resJson = JSON.parseObject(response.getBody());
        JSONObject token = resJson.getJSONObject("token");
        String projectId = token.getJSONObject("project").getString("id");
        String domainId = token.getJSONObject("user").getJSONObject("domain").getString("id");

        TokenInfo tokenInfo = new TokenInfo();
        tokenInfo.setToken(response.getHeads().get("X-Subject-Token"));
        tokenInfo.setDomainId(domainId);
        tokenInfo.setProjectId(projectId);
        LOGGER.info("domainId: {}, projectId: {}", domainId, projectId);
        return tokenInfo;
    }

    /**
     * Cuts a list into consecutive views of subListLen items plus a final view holding the
     * remainder; for 1200 items and 500 that is [0,500), [500,1000) and [1000,1200). The views are
     * backed by fullList, so it must not be changed while they are in use.
     */
    private static <T> List<List<T>> getSubListsDivided(List<T> fullList, int subListLen) {
        List<List<T>> subLists = new ArrayList<>();
        int maxLoop = fullList.size() / subListLen;
        for (int i = 0; i < maxLoop; i++) {
            subLists.add(fullList.subList(i * subListLen, (i + 1) * subListLen));
        }
        subLists.add(fullList.subList(maxLoop * subListLen, fullList.size()));
        return subLists;
    }

    /**
     * Collects columns of the models referenced by one model's components. Component paths and
     * referenced ids are gathered in the same key order and divided at the same length, so batch i
     * of paths lines up with batch i of ids, and each batch becomes one expand request. A failure
     * in any batch propagates as an exception, so the caller drops the whole referencing model.
     */
    private List<IOTTableColumn> getReferenceColumns(TokenInfo tokenInfo, JSONObject components) throws Exception {
        List<String> modelIds = new ArrayList<>();
        List<String> componentPathList = new ArrayList<>();
        for (String componentPath : components.keySet()) {
            String refId = components.getJSONObject(componentPath).getString("reference");
            componentPathList.add(componentPath);
            modelIds.add(refId);
        }

        // 查询事物模型的API地址
        String url = String.format(MODEL_EXPAND_COLUMN_URL, config.getSrcDBUrl(), tokenInfo.getProjectId());
        Map<String, String> header = new HashMap<>();
        header.put("X-Auth-Token", tokenInfo.getToken());
        header.put("Content-Type", "application/json");

        List<IOTTableColumn> referenceColumnList = new ArrayList<>();
        List<List<String>> subComponentPathLists = getSubListsDivided(componentPathList, MAX_API_QUERY_LENGTH);
        List<List<String>> subModelLists = getSubListsDivided(modelIds, MAX_API_QUERY_LENGTH);
        int subListLen = subComponentPathLists.size();
        for (int i = 0; i < subListLen; i++) {
            List<String> subCompPathList = subComponentPathLists.get(i);
            List<String> subModelList = subModelLists.get(i);
            String modelIdStr = subModelList.stream().map(r -> "\"" + r + "\"")
                    .collect(Collectors.joining(","));

            // The body is assembled as text: ids a and b give
            // {"model_ids":["a","b"],"include_components":false}.
            String reqData = "{\"model_ids\":[" + modelIdStr + "],\"include_components\":false}";
            LOGGER.info("url: {}, req body: {}", url, reqData);
            List<IOTTableColumn> subRefColumnList = visitReferenceColumnAPI(url, reqData, header, subCompPathList);
            if (subRefColumnList != null) {
                referenceColumnList.addAll(subRefColumnList);
            }
        }
        return referenceColumnList;
    }

    /**
     * Posts one batch and turns each returned model's properties into columns named after its
     * component path. The path is read by array index, so this relies on the response listing
     * models in the order their ids were sent; models without properties add no columns but still
     * use up an index. Any error, including a status other than 200 or 201, is logged with its
     * cause and rethrown as a new HttpException.
     */
    private List<IOTTableColumn> visitReferenceColumnAPI(String url, String reqData, Map<String, String> header,
                                                         List<String> componentPathList) throws Exception {
        List<IOTTableColumn> referenceColumnList = new ArrayList<>();
        try {
            RestResponse response = RestClient.post(url, reqData, header, API_CALL_TIMEOUT);
            LOGGER.info("response status: {}, response body: {}", response.getHttpStatusCode(), response.getBody());
            if (response.getHttpStatusCode() != 200 && response.getHttpStatusCode() != 201) {
                LOGGER.error("failed get ref columns, visit API failed, HTTP status code {}",
                        response.getHttpStatusCode());
                throw new HttpException("Visit API failed, HTTP status code " + response.getHttpStatusCode());
            }

            // DisableSpecialKeyDetect makes fastjson read keys such as "@type" in the payload as
            // plain fields; the cast requires the body to be a JSON array.
            JSONArray modelArray = (JSONArray) JSON.parse(response.getBody(), Feature.DisableSpecialKeyDetect);
            for (int i = 0; i < modelArray.size(); i++) {
                JSONObject model = modelArray.getJSONObject(i);
                if (model.containsKey("properties")) {
                    JSONObject modelProperties = model.getJSONObject("properties");
                    String prefix = componentPathList.get(i);
                    for (String columnName : modelProperties.keySet()) {
                        IOTTableColumn tableColumn = new IOTTableColumn();
                        // The source type is read from data_schema.@type and kept unmapped; it
                        // becomes an SQL type only when the DDL is written.
                        String columnType = modelProperties.getJSONObject(columnName)
                                .getJSONObject("data_schema").getString("@type");
                        // Example: path "/motor" and property "rpm-max" give "/motor_rpm-max",
                        // formatted to "motor_rpm_max" and stored as "c_motor_rpm_max".
                        tableColumn.setColumnName("c_" + formatStr(prefix + "_" + columnName));
                        tableColumn.setColumnType(columnType);
                        referenceColumnList.add(tableColumn);
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error("failed get ref columns ", e);
            throw new HttpException();
        }
        return referenceColumnList;
    }

    /**
     * Fetches columns for every listed model in batches of MAX_API_QUERY_LENGTH ids and merges the
     * per-batch maps into one keyed by model id. A model absent from the result had its column
     * lookup fail; that failure is already in failedTableMap, and callers then leave its column
     * list null.
     */
    private Map<String, List<IOTTableColumn>> getModelColumns(TokenInfo tokenInfo, List<IOTTable> tableList) {
        List<String> modelIdList = tableList.stream().map(IOTTable::getTableId).collect(Collectors.toList());
        Map<String, List<IOTTableColumn>> modelIdModelColumnsMap = new HashMap<>();
        //查询事物模型的API地址
        String url = String.format(MODEL_EXPAND_COLUMN_URL, config.getSrcDBUrl(), tokenInfo.getProjectId());
        Map<String, String> header = new HashMap<>();
        header.put("X-Auth-Token", tokenInfo.getToken());
        header.put("Content-Type", "application/json");

        List<List<String>> subModelLists = getSubListsDivided(modelIdList, MAX_API_QUERY_LENGTH);
        for (List<String> subModelList : subModelLists) {
            modelIdModelColumnsMap.putAll(visitModelColumnAPI(url, subModelList, header, tokenInfo));
        }
        return modelIdModelColumnsMap;
    }

    /**
     * Sends one expand request and builds a map from model id to column list. Each model gets an
     * entry even without properties, so a model with neither properties nor components yields an
     * empty list and later a table of fixed columns only. A model with components makes further
     * requests through getReferenceColumns; if those fail, only that model is removed and
     * recorded. If the request itself or parsing fails, every id in the batch is recorded as
     * failed.
     */
    private Map<String, List<IOTTableColumn>> visitModelColumnAPI(String url, List<String> modelList,
                                                                  Map<String, String> header, TokenInfo tokenInfo) {
        Map<String, List<IOTTableColumn>> modelIdModelColumnsMap = new HashMap<>();
        try {
            String modelIdStr = modelList.stream().map(r -> "\"" + r + "\"")
                    .collect(Collectors.joining(","));

            String reqData = "{\"model_ids\":[" + modelIdStr + "],\"include_components\":false}";
            LOGGER.info("url: {}, req body: {}", url, reqData);
            RestResponse response = RestClient.post(url, reqData, header, API_CALL_TIMEOUT);
            LOGGER.info("response status: {}, response body: {}", response.getHttpStatusCode(), response.getBody());
            if (response.getHttpStatusCode() != 200 && response.getHttpStatusCode() != 201) {
                LOGGER.error("exception get expand columns, visit api failed, HTTP status code {}",
                        response.getHttpStatusCode());
                throw new HttpException("Visit API failed, HTTP status code " + response.getHttpStatusCode());
            }

            JSONArray modelArray = (JSONArray) JSON.parse(response.getBody(), Feature.DisableSpecialKeyDetect);
            for (int i = 0; i < modelArray.size(); i++) {
                JSONObject model = modelArray.getJSONObject(i);
                // Entries are keyed by the model's @id, which callers match against the
                // current_model_id from the list request.
                String modelId = model.getString("@id");
                if (!modelIdModelColumnsMap.containsKey(modelId)) {
                    List<IOTTableColumn> modelColumnList = new ArrayList<>();
                    modelIdModelColumnsMap.put(modelId, modelColumnList);
                }
                JSONObject modelProperties = model.getJSONObject("properties");
                if (modelProperties != null) {
                    for (String columnName : modelProperties.keySet()) {
                        IOTTableColumn tableColumn = new IOTTableColumn();
                        String columnType = modelProperties.getJSONObject(columnName).getJSONObject("data_schema")
                                .getString("@type");
                        // Own properties get only the c_ prefix, so "temp-in" becomes "c_temp_in".
                        tableColumn.setColumnName("c_" + formatStr(columnName));
                        tableColumn.setColumnType(columnType);
                        modelIdModelColumnsMap.get(modelId).add(tableColumn);
                    }
                }
                // 取出components里的字段, 即引用属性的字段
                JSONObject components = model.getJSONObject("components");
                if (components != null) {
                    try {
                        modelIdModelColumnsMap.get(modelId).addAll(getReferenceColumns(tokenInfo, components));
                    } catch (Exception e) {
                        // Failures here are keyed by t_ followed by the model id.
                        failedTableMap.put("t_" + modelId, "Failed to get ref model columns. " + e.getMessage());

                        // 本模型引用模型的列信息获取失败，则不创建本模型
                        modelIdModelColumnsMap.remove(modelId);
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error("exception get expand columns", e);
            for (String model : modelList) {
                failedTableMap.put("t_" + model, "Failed to get model columns. " + e.getMessage());
            }
        }
        return modelIdModelColumnsMap;
    }

    /**
     * Dashes become underscores, one leading slash is dropped and the remaining slashes become
     * underscores, so "/a-b/c" becomes "a_b_c".
     */
    private String formatStr(String str){
        String columnName = str.replaceAll("-", "_");
        if (columnName.startsWith("/")) {
            columnName = columnName.replaceFirst("/", "");
        }
        columnName = columnName.replaceAll("/", "_");
        return columnName;
    }

    /**
     * Every model table starts with these three columns; each line ends in a comma so model
     * columns can follow, and the caller strips the last comma.
     */
    private void addFixedColumns(StringBuilder createTableDDL) {
        createTableDDL.append("instance_id text,\n");
        createTableDDL.append("thing_id text not null,\n");
        createTableDDL.append("timestamp timestamp not null,\n");
    }

    /**
     * Fixed leading columns of every event table, placed before the event's own fields; ts and
     * event_id later form the distribution key and primary key.
     */
    private void addFixedEventsColumns(StringBuilder createTableDDL) {
        createTableDDL.append("ts bigint not null,\n");
        createTableDDL.append("event_id text not null,\n");
        createTableDDL.append("start_time timestamp with time zone not null,\n");
        createTableDDL.append("end_time timestamp with time zone,\n");
        createTableDDL.append("start_ts bigint,\n");
        createTableDDL.append("end_ts bigint,\n");
    }

    /**
     * Creates one table per model with a known column list, then adds the primary key in a second
     * statement. Tables that already exist go to doNothingList without any check of their columns.
     * A table counts as a success only when both statements succeed; if the create fails the key
     * is not attempted, and if only the key fails the table stays without it and is recorded with
     * that reason. The schema defaults to public.
     */
    private void createIOTTables(List<IOTTable> tableList, CreateTableConfig config) {
        String schema = config.getDwsSchema() == null ? "public" : config.getDwsSchema();
        for (IOTTable iotTable : tableList) {
            // Models whose columns could not be fetched are already recorded as failed.
            if (iotTable.getColumnList() == null) {
                continue;
            }
            if (checkTableExists(iotTable, config)) {
                doNothingList.add(iotTable.getTableName());
                continue;
            }

            StringBuilder createTableDDL = new StringBuilder("create table if not exists ");
            String tableName = iotTable.getTableName();
            // The schema is written unquoted while the table name is lowercased and quoted,
            // matching the lowercased name that checkTableExists looks for.
            createTableDDL.append(schema).append(".").append(quoteIdentifier(tableName.toLowerCase(Locale.ROOT)));
            createTableDDL.append("(");

            addFixedColumns(createTableDDL);

            List<IOTTableColumn> columns = iotTable.getColumnList();
            for (IOTTableColumn column : columns) {
                // Source types are mapped here, so object becomes json and an unknown type becomes
                // text.
                createTableDDL.append(quoteIdentifier(column.getColumnName().toLowerCase(Locale.ROOT))).
                        append(" ").append(getRealColumnType(column.getColumnType())).append(",\n");
            }
            // 删除最后的","
            createTableDDL.deleteCharAt(createTableDDL.length() - 2);
            // The last entry ends in a comma and a newline, so removing the second-to-last
            // character drops only the comma; with no model columns it is the comma after the
            // timestamp column that goes.
            createTableDDL.append(") WITH (ORIENTATION=ROW, COMPRESSION=NO) " +
                    "DISTRIBUTE BY HASH (\"thing_id\", \"timestamp\");");

            LOGGER.info("createTableDDL: {}", createTableDDL);

            try {
                processor.executeDDL(createTableDDL.toString());
            } catch (SQLException | DwsOperatorException e) {
                LOGGER.warn("failed to create table {}.", tableName);
                failedTableMap.put(tableName, "Failed to create table.");
                continue;
            }

            // The constraint name is pk_ plus the table name in its original case, quoted, so
            // unlike the table name it is not lowercased.
            String alterTableDDL = "alter table " + schema + "." + quoteIdentifier(tableName.toLowerCase(Locale.ROOT))
                    + " add constraint " + quoteIdentifier("pk_" + tableName)
                    + " primary key(\"thing_id\",\"timestamp\")";
            LOGGER.info("alterTableDDL: {}", alterTableDDL);
            try {
                processor.executeDDL(alterTableDDL);
                LOGGER.info("success create table {}", tableName);
                successTableList.add(schema + "." + tableName);
            } catch (SQLException | DwsOperatorException e) {
                LOGGER.warn("failed to create primary key.");
                failedTableMap.put(tableName, "Create table success, but failed to create primary key.");
            }
        }
    }

    /**
     * Same two-step create as for models, but the columns come from requestEvents with types
     * already mapped, so they are appended without mapping again and keep the raw field names.
     * requestEvents always sets a column list, so there is no null check here.
     */
    private void createEventTables(List<IOTTable> tableList, CreateTableConfig config) {
        String schema = config.getDwsSchema() == null ? "public" : config.getDwsSchema();
        for (IOTTable iotTable : tableList) {
            if (checkTableExists(iotTable, config)) {
                doNothingList.add(iotTable.getTableName());
                continue;
            }
            StringBuilder createTableDDL = new StringBuilder("create table if not exists ");
            String tableName = iotTable.getTableName();
            createTableDDL.append(schema).append(".").append(quoteIdentifier(tableName.toLowerCase(Locale.ROOT)));
            createTableDDL.append("(");

            addFixedEventsColumns(createTableDDL);

            List<IOTTableColumn> columns = iotTable.getColumnList();
            for (IOTTableColumn column : columns) {
                createTableDDL.append(quoteIdentifier(column.getColumnName().toLowerCase(Locale.ROOT))).
                        append(" ").append(column.getColumnType()).append(",\n");
            }
            // 删除最后的","
            createTableDDL.deleteCharAt(createTableDDL.length() - 2);
            createTableDDL.append(") WITH (ORIENTATION=ROW, COMPRESSION=NO) " +
                    "DISTRIBUTE BY HASH (\"event_id\", \"ts\");");
            LOGGER.info("createTableDDL: {}", createTableDDL);


            try {
                processor.executeDDL(createTableDDL.toString());
            } catch (SQLException | DwsOperatorException e) {
                LOGGER.warn("failed to create table {}.", tableName);
                failedTableMap.put(tableName, "Failed to create table.");

                continue;
            }

            String alterTableDDL = "alter table " + schema + "." + quoteIdentifier(tableName.toLowerCase(Locale.ROOT))
                    + " add constraint " + quoteIdentifier("pk_" + tableName)
                    + " primary key(\"event_id\",\"ts\")";
            LOGGER.info("alterTableDDL: {}", alterTableDDL);
            try {
                processor.executeDDL(alterTableDDL);
                LOGGER.info("success create table {}", tableName);
                successTableList.add(schema + "." + tableName);
            } catch (SQLException | DwsOperatorException e) {
                LOGGER.warn("failed to create primary key.");
                failedTableMap.put(tableName, "Create table success, but failed to create primary key.");
            }
        }
    }

    /**
     * Appends two lines per table to the mapping file, for example "# sim_schema.t_pump =>
     * public.t_pump" and "t_pump.* = t_pump.*". Nothing happens for a null or empty list, a path
     * that validation turns into null or empty is logged and skipped, and a write failure is only
     * logged, so mapping problems never stop table creation. The whole text is lowercased, and the
     * file is opened in append mode, so repeated runs add to it.
     */
    private void createTableMapping(List<IOTTable> iotTableList, String dwsSchema, String filePath) {
        if (iotTableList == null || iotTableList.isEmpty()) {
            return;
        }
        filePath = FileUtil.validateFilePath(filePath);
        if (StringUtil.isNullOrEmpty(filePath)) {
            LOGGER.error("File path is invalid. Will not write table mapping info to the file. {}", filePath);
        } else {
            StringBuilder fullText = new StringBuilder();
            for (IOTTable iotTable : iotTableList) {
                String tableName = iotTable.getTableName();
                String simSchema = "sim_schema";
                String schemaMapping = "# " + simSchema + "." + tableName + " => " + dwsSchema + "." + tableName;
                String columnMapping = tableName + ".* = " + tableName + ".*";
                fullText.append(schemaMapping).append("\n").append(columnMapping).append("\n");
            }
            try (BufferedWriter mappingFileWriter = new BufferedWriter(new FileWriter(filePath, true));) {
                mappingFileWriter.write(fullText.toString().toLowerCase(Locale.ROOT));
                mappingFileWriter.flush();
            } catch (IOException e) {
                LOGGER.error("Write table mapping file failed.");
            }
        }
    }

    /**
     * Lists the current model versions and turns each into a table with id current_model_id, name
     * t_ plus the formatted model_name, and the model version. Column lists are left unset here
     * and filled later from getModelColumns. On a status other than 200 or 201 it records
     * API_ERROR and returns null, which the callers take as nothing to do.
     */
    private List<IOTTable> requestTables(TokenInfo tokenInfo) {
        String url = String.format(MODEL_LIST_URL, config.getSrcDBUrl(), tokenInfo.getProjectId());
        LOGGER.info("url: {}", url);
        Map<String, String> header = new HashMap<>();
        header.put("X-Auth-Token", tokenInfo.getToken());
        header.put("Content-Type", "application/json");
        header.put("limit", String.valueOf(Integer.MAX_VALUE));
        RestResponse response = RestClient.get(url, header, API_CALL_TIMEOUT);
        if (response.getHttpStatusCode() != 200 && response.getHttpStatusCode() != 201) {
            LOGGER.error("failed to get models, ret code: {}, errorMsg: {}",
                    response.getHttpStatusCode(), response.getBody());
            failedTableMap.put(API_ERROR, "Failed to get model list.");
            return null;
        }
        LOGGER.info("response body: {}", response.getBody());
        JSONArray models = JSON.parseArray(response.getBody());
        List<IOTTable> tableList = new ArrayList<>();
        List<String> modelIdList = new ArrayList<>();
        for (int i = 0; i < models.size(); i++) {
            JSONObject model = models.getJSONObject(i);
            String modelName = model.getString("model_name");
            String modelId = model.getString("current_model_id");
            String modelVersion = model.getString("current_version");
            LOGGER.info("model_name: {}, model_id: {}, model_version: {}", modelName, modelId, modelVersion);

            IOTTable table = new IOTTable();
            table.setTableId(modelId);
            table.setTableName("t_" + formatStr(modelName));
            table.setTableVersion(modelVersion);

            tableList.add(table);
            modelIdList.add(modelId);
        }
        LOGGER.info("model table list: {}, modelIdList: {}", tableList, modelIdList);
        return tableList;
    }

    private List<IOTTable> requestEvents(TokenInfo tokenInfo) {
        String url = String.format(EVENT_LIST_URL, config.getSrcDBUrl(), tokenInfo.getProjectId());
        LOGGER.info("url: {}", url);
        Map<String, String> header = new HashMap<>();
        header.put("X-Auth-Token", tokenInfo.getToken());
        header.put("Content-Type", "application/json");
        header.put("limit", String.valueOf(Integer.MAX_VALUE));
        RestResponse response = RestClient.get(url, header, API_CALL_TIMEOUT);

        if (response.getHttpStatusCode() != 200 && response.getHttpStatusCode() != 201) {
            LOGGER.error("failed to get models, ret code: {}, errorMsg: {}",
                    response.getHttpStatusCode(), response.getBody());
            failedTableMap.put(API_ERROR, "Failed to get model list.");
            return null;
        }
        LOGGER.info("response body: {}", response.getBody());
        JSONArray eventsJson = JSON.parseObject(response.getBody(), Feature.DisableSpecialKeyDetect)
                .getJSONArray("event_classes");
        List<IOTTable> tableList = new ArrayList<>();
        for (int i = 0; i < eventsJson.size(); i++) {
            IOTTable table = new IOTTable();
            List<IOTTableColumn> columnList = new ArrayList<>();
            JSONObject event = eventsJson.getJSONObject(i);
            String eventName = event.getString("event_name");
            JSONObject columns = event.getJSONObject("data_schema").getJSONObject("fields");
            Set<String> keys = columns.keySet();
            for (String column : keys) {
                String columnType = columns.getJSONObject(column).getString("@type");
                IOTTableColumn iotTableColumn = new IOTTableColumn();
                iotTableColumn.setColumnName(column);
                iotTableColumn.setColumnType(getRealColumnType(columnType));
                columnList.add(iotTableColumn);
            }
            table.setTableName("t_" + formatStr(eventName));
            table.setColumnList(columnList);
            tableList.add(table);
            LOGGER.info("event_name: {}, columns: {}", eventName, columnList);
        }
        LOGGER.info("event list: {}", tableList);
        return tableList;
    }

    /**
     * Reads the current columns of each model table from information_schema, keyed by model id. A
     * null value means the table does not exist. If the query fails the model gets no entry at
     * all; the caller then also reads null and queues the table for creation, where a repeated
     * existence check skips it if it does exist.
     */
    private Map<String, List<IOTTableColumn>> queryTablesInDWS(List<IOTTable> tableList, CreateTableConfig config) {
        Map<String, List<IOTTableColumn>> result = new HashMap<>();
        String sql = "select column_name, data_type from information_schema.columns "
                + "WHERE table_schema = ? AND table_name = ?";
        String schema = config.getDwsSchema() == null ? "public" : config.getDwsSchema();
        for (IOTTable iotTable : tableList) {
            if (!checkTableExists(iotTable, config)) {
                result.put(iotTable.getTableId(), null);
                continue;
            }
            List<IOTTableColumn> dwsColumns = new ArrayList<>();
            // The table name is lowercased as at creation while the schema is passed as
            // configured; statement and result set are closed here, and the connection stays with
            // the processor.
            try (PreparedStatement ps = getPrepStmt(sql, schema, iotTable.getTableName().toLowerCase(Locale.ROOT));
                 ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // Values are read as objects and turned to text, with null kept as null.
                    String colName = rs.getObject(1) == null ? null : rs.getObject(1).toString();
                    String colType = rs.getObject(2) == null ? null : rs.getObject(2).toString();
                    LOGGER.info("Table {} in DWS, colName is {},colType is {}", iotTable.getTableName(),
                            colName, colType);
                    IOTTableColumn column = new IOTTableColumn();
                    column.setColumnName(colName);
                    column.setColumnType(colType);
                    dwsColumns.add(column);
                }
            } catch (SQLException e) {
                LOGGER.error("Query table {} info failed.", iotTable.getTableName());
                continue;
            }
            result.put(iotTable.getTableId(), dwsColumns);
        }
        return result;
    }

    /**
     * Asks pg_tables whether the schema and the lowercased table name exist, comparing the
     * processor's text result to "true" ignoring case. Any query error is logged and answered
     * false, so callers treat the table as missing.
     */
    private boolean checkTableExists(IOTTable iotTable, CreateTableConfig config) {
        try {
            String schema = config.getDwsSchema() == null ? "public" : config.getDwsSchema();
            String sql = "SELECT EXISTS(SELECT * FROM pg_tables WHERE schemaname = ? AND tablename = ?);";
            return processor.queryTableStatus(sql, schema,
                    iotTable.getTableName().toLowerCase(Locale.ROOT)).equalsIgnoreCase("true");
        } catch (SQLException | DwsOperatorException e) {
            LOGGER.error("Failed to check table existence.");
            return false;
        }
    }


    /**
     * Alters each listed column to text, one statement per column, stopping at the first failure;
     * a success entry is added only when every column was altered. The whole statement, quoted
     * schema and names included, is lowercased before it runs, so names are matched in lower case.
     */
    private void changeColumnsType(String table, List<IOTTableColumn> columns, CreateTableConfig config) {
        try {
            String schema = config.getDwsSchema() == null ? "public" : config.getDwsSchema();
            for (IOTTableColumn column : columns) {
                StringBuilder sql = new StringBuilder();
                sql.append("alter table ").append(quoteIdentifier(schema)).append(".")
                        .append(quoteIdentifier(table))
                        .append(" alter column ")
                        .append(quoteIdentifier(column.getColumnName())).append(" type text;");
                LOGGER.info("Alter column type to text, in case of duplicate type. SQL: {}", sql);
                processor.executeDDL(sql.toString().toLowerCase(Locale.ROOT));
            }
            successTableList.add(schema + "." + table + " alter column type.");
        } catch (SQLException | DwsOperatorException e) {
            LOGGER.error("Failed to check table existence.");
            failedTableMap.put(table, "Failed to alter table column type.");
        }
    }

    /**
     * Adds each listed column, stopping at the first failure. Types are mapped as at table
     * creation, so a type outside the mapping becomes text.
     */
    private void addColumns(String table, List<IOTTableColumn> columns, CreateTableConfig config) {
        try {
            String schema = config.getDwsSchema() == null ? "public" : config.getDwsSchema();
            for (IOTTableColumn column : columns) {
                StringBuilder sql = new StringBuilder();
                sql.append("alter table ").append(quoteIdentifier(schema)).append(".")
                        .append(quoteIdentifier(table))
                        .append(" add column ")
                        .append(quoteIdentifier(column.getColumnName())).append(" ")
                        .append(getRealColumnType(column.getColumnType())).append(";");
                LOGGER.info("ADD COLUMN. SQL: {}", sql);
                // As in changeColumnsType, the statement is lowercased as a whole, which also
                // lowercases the quoted identifiers.
                processor.executeDDL(sql.toString().toLowerCase(Locale.ROOT));
            }
            // Recorded only after every column was added without error.
            successTableList.add(schema + "." + table + " add column.");
        } catch (SQLException | DwsOperatorException e) {
            LOGGER.error("Failed to check table existence.");
            failedTableMap.put(table, "Failed to add table column.");
        }
    }

    /**
     * Wraps a name in double quotes and doubles any quote inside it, so a"b becomes "a""b".
     */
    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * Prepares a statement on the processor's connection and binds the schema to the first
     * parameter and the table to the second, each only when non-empty; the table is bound only if
     * the schema was. The caller closes the statement; the connection is left open.
     */
    private PreparedStatement getPrepStmt(String sql, String paraSchema, String paraTable) throws SQLException {
        PreparedStatement preparedStatement = processor.getConnection().prepareStatement(sql);
        if (!StringUtil.isNullOrEmpty(paraSchema)) {
            preparedStatement.setString(1, paraSchema);
            if (!StringUtil.isNullOrEmpty(paraTable)) {
                preparedStatement.setString(2, paraTable);
            }
        }
        return preparedStatement;
    }

    /**
     * Full build: token, model list, model columns, then one create per model and the mapping
     * file. Models whose columns failed get a null list and are skipped by createIOTTables. The
     * mapping file lists every model from the list request, including ones that already existed or
     * failed.
     */
    @Override
    public void createTableFromAPI() {
        TokenInfo tokenInfo = getTokenInfo();
        if (tokenInfo == null) {
            LOGGER.error("failed to get token");
            failedTableMap.put(API_ERROR, "Failed to get token.");
            return;
        }
        List<IOTTable> tableList = requestTables(tokenInfo);
        if (tableList != null) {
            Map<String, List<IOTTableColumn>> modelIdModelColumnsMap = getModelColumns(tokenInfo, tableList);
            LOGGER.info("modelIdModelColumnsMap: {}", modelIdModelColumnsMap);
            for (IOTTable iotTable : tableList) {
                // Looked up by model id; a model missing from the map gets null here.
                iotTable.setColumnList(modelIdModelColumnsMap.get(iotTable.getTableId()));
            }
            String schema = config.getDwsSchema() == null ? "public" : config.getDwsSchema();
            createIOTTables(tableList, config);
            String filePath = "./table_mapping.txt";
            createTableMapping(tableList, schema, filePath);
        }
    }

    /**
     * Change detection: models whose table is missing are created, tables whose columns all match
     * are left alone, and the rest have columns altered or added. containsAll compares with the
     * columns' equals after reverseColumnTypeFromDWSToIOT has been applied to the database list.
     * Only newly queued tables go to the mapping file. The elapsed time is logged in whole
     * seconds, so 2500 ms logs 2.
     */
    @Override
    public void autoDetectChangesFromAPI() {
        Long startTime = System.currentTimeMillis();
        TokenInfo tokenInfo = getTokenInfo();
        if (tokenInfo == null) {
            LOGGER.error("failed to get token");
            failedTableMap.put(API_ERROR, "Failed to get token.");
            return;
        }
        String schema = config.getDwsSchema() == null ? "public" : config.getDwsSchema();
        List<IOTTable> tableList = requestTables(tokenInfo);
        if (tableList != null) {
            List<IOTTable> createTableList = new ArrayList<>();
            Map<String, List<IOTTableColumn>> modelIdModelColumnsMap = getModelColumns(tokenInfo, tableList);
            LOGGER.info("modelIdModelColumnsMap: {}", modelIdModelColumnsMap);
            for (IOTTable iotTable : tableList) {
                iotTable.setColumnList(modelIdModelColumnsMap.get(iotTable.getTableId()));
            }
            Map<String, List<IOTTableColumn>> modelIdDwsColumnMap = queryTablesInDWS(tableList, config);
            for (IOTTable iotTable : tableList) {
                String modelId = iotTable.getTableId();
                List<IOTTableColumn> dwsColumns = modelIdDwsColumnMap.get(modelId);
                List<IOTTableColumn> iotColumns = iotTable.getColumnList();
                // Models whose columns could not be fetched are skipped; their failure is already
                // recorded.
                if (iotColumns == null) {
                    continue;
                }
                if (dwsColumns == null) {
                    createTableList.add(iotTable);
                } else {
                    FilterColumnProvider.reverseColumnTypeFromDWSToIOT(dwsColumns);
                    // Changes are worked out only when some source column is missing from the
                    // database list.
                    if (!dwsColumns.containsAll(iotColumns)) {
                        List<IOTTableColumn> changedColumns =
                                FilterColumnProvider.getChangeColumnFromIOTToDWS(iotColumns, dwsColumns);

                        List<IOTTableColumn> changeTypeColumns =
                                FilterColumnProvider.needChangeColumnTypeToDWS(changedColumns, dwsColumns);
                        List<IOTTableColumn> addColumns =
                                FilterColumnProvider.needAddColumnToDWS(changedColumns, changeTypeColumns);
                        // Type changes run before additions, and each records its own success or
                        // failure under the table name.
                        changeColumnsType(iotTable.getTableName(), changeTypeColumns, config);
                        addColumns(iotTable.getTableName(), addColumns, config);
                    } else {
                        doNothingList.add(schema + "." + iotTable.getTableName());
                    }
                }
            }
            createIOTTables(createTableList, config);
            String filePath = "./table_mapping.txt";
            createTableMapping(createTableList, schema, filePath);
            Long endTime = System.currentTimeMillis();
            LOGGER.info("IOTModelService|autoDetectChangesFromAPI duration: {}s",
                    (endTime - startTime) / 1000);
        }
    }

    /**
     * Builds event tables: token, event classes, creation, then the mapping file for every event
     * table. Beyond the existence check, nothing is compared with existing tables.
     */
    @Override
    public void createEventTableFromAPI() {
        TokenInfo tokenInfo = getTokenInfo();
        if (tokenInfo == null) {
            LOGGER.error("failed to get token");
            failedTableMap.put(API_ERROR, "Failed to get token.");
            return;
        }
        List<IOTTable> tableList = requestEvents(tokenInfo);
        if (tableList == null) {
            return;
        }
        String schema = config.getDwsSchema() == null ? "public" : config.getDwsSchema();
        createEventTables(tableList, config);
        String filePath = "./table_mapping.txt";
        createTableMapping(tableList, schema, filePath);
    }

    /**
     * The getters return the live collections, so results from earlier calls on the same instance
     * remain included.
     */
    public Map<String, String> getFailedTableMap() {
        return failedTableMap;
    }

    public List<String> getSuccessTableList() {
        return successTableList;
    }

    public List<String> getDoNothingList() {
        return doNothingList;
    }
}
