/*
 * Turns change messages in several JSON and Avro layouts into one row-change record. Each record
 * holds a schema, a table, an operation kind, timestamps, a Kafka position and before/after column
 * maps keyed by lower-case column name. Each static from... factory parses one layout, fills a
 * Builder and returns the result, or returns null (null or a possibly partial list for the
 * list-returning ones) when input is empty or unsupported. Exceptions are caught and logged with
 * the thread's event category. Shared helpers flatten JSON objects, arrays and Avro value wrappers
 * into string maps, strip quotes from names and convert timestamps to epoch milliseconds. The
 * static settings, such as the timestamp formats, are written through setters and read by every
 * later parse on any thread, so they have to be set before parsing starts.
 */
package com.huawei.gds.kafka.source;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.huawei.gds.kafka.common.exception.DwsOperatorException;
import com.huawei.hwclouds.drs.avro.BinaryObject;
import com.huawei.hwclouds.drs.avro.Bit;
import com.huawei.hwclouds.drs.avro.Date;
import com.huawei.hwclouds.drs.avro.Decimal;
import com.huawei.hwclouds.drs.avro.Field;
import com.huawei.hwclouds.drs.avro.Record;
import com.huawei.hwclouds.drs.avro.Timestamp;
import com.huawei.hwclouds.drs.avro.TimestampWithTimezone;

import io.netty.util.internal.ThrowableUtil;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.avro.generic.GenericRecord;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 描述: CDC 每条记录
 */
public class CDCRecord {
    /**
     * 输出日志
     */
    private static final Logger LOG = LoggerFactory.getLogger(CDCRecord.class);

    /**
     * schema名称
     */
    private String schema;

    /**
     * 表名称
     */
    private String table;

    /**
     * 操作类型：i- insert ,u- update ,d- delete
     */
    private OpType opType;

    /**
     * 操作时间
     */
    private String opTimestamp;

    /**
     * 操作当前时间
     */
    private String currentTimestamp;

    /**
     * 消息对应到kafka的pos
     */
    private String pos;

    /**
     * 数据变更前的字段名称及值
     */
    private Map<String, String> before;

    /**
     * 数据变更后的字段名称及值
     */
    private Map<String, String> after;

    /**
     * Per-thread event category; in this class it is only read, to add context to the error logs
     * written when a parse fails.
     */
    public static final ThreadLocal<String> EVENT_THREADLOCAL = new ThreadLocal<>();

    /**
     * 是否支持DDL标签
     */
    private static boolean supportDDL;

    /**
     * 设置是否支持DDl
     *
     * @param supportDDL boolean
     */
    public static void setSupportDDL(boolean supportDDL) {
        CDCRecord.supportDDL = supportDDL;
    }

    /**
     * Process-wide flag; the class only stores it and hands it back through isNeedExtendField, and
     * none of the parsing paths here read it.
     */
    public static void setNeedExtendField(boolean needExtendField) {
        CDCRecord.needExtendField = needExtendField;
    }

    public static boolean isNeedExtendField() {
        return needExtendField;
    }

    /**
     * Defaults to true until setNeedExtendField is called.
     */
    private static boolean needExtendField = true;

    /**
     * 依赖的字段 OP_TS 时间戳的格式，便于标准化成 millis
     */
    private static String extendOpTsFormat;

    /**
     * 依赖的字段 CURRENT_TS 时间戳的格式，便于标准化成 millis
     */
    private static String extendCurrTsFormat;
    /**
     * Column count of the source row; only fromAvro sets a real value, and every other factory
     * stores 0.
     */
    private Long columnCount;

    /**
     * 依赖的字段seqno
     */
    private Long seqno;

    /**
     * 依赖的字段eventid
     */
    private CharSequence eventid;

    /**
     * Pattern used by fromJson for op_ts; when unset or empty, transformTimeString passes the raw
     * text through instead of converting it to millis.
     */
    public static void setExtendOpTsFormat(String extendOpTsFormat) {
        CDCRecord.extendOpTsFormat = extendOpTsFormat;
    }

    /**
     * Same as the op_ts pattern, but for current_ts in fromJson.
     */
    public static void setExtendCurrTsFormat(String extendCurrTsFormat) {
        CDCRecord.extendCurrTsFormat = extendCurrTsFormat;
    }

    /**
     * Mutable collector for the constructor arguments: every setter returns this for chaining and
     * nothing is validated, so unset fields stay null. seqno and eventid have no setter here and
     * are assigned on the built record instead.
     */
    public static class Builder {
        private String schema;
        private String table;
        private OpType opType;
        private String opTimestamp;
        private String currentTimestamp;
        private String pos;
        private Map<String, String> before;
        private Map<String, String> after;
        private Long columnCount;

        public Builder setSchema(String schema) {
            this.schema = schema;
            return this;
        }

        public Builder setTable(String table) {
            this.table = table;
            return this;
        }

        public Builder setOpType(OpType opType) {
            this.opType = opType;
            return this;
        }

        public Builder setOpTimestamp(String opTimestamp) {
            this.opTimestamp = opTimestamp;
            return this;
        }

        public Builder setCurrentTimestamp(String currentTimestamp) {
            this.currentTimestamp = currentTimestamp;
            return this;
        }

        public Builder setPos(String pos) {
            this.pos = pos;
            return this;
        }

        public Builder setBefore(Map<String, String> before) {
            this.before = before;
            return this;
        }

        public Builder setAfter(Map<String, String> after) {
            this.after = after;
            return this;
        }

        public Builder setColumnCount(Long columnCount) {
            this.columnCount = columnCount;
            return this;
        }

        /**
         * Hands the builder to the private constructor, which keeps the same map instances, so
         * later changes to a map passed in show through the record.
         */
        public CDCRecord builder() {
            return new CDCRecord(this);
        }
    }

    /**
     * Plain field copy with no defaults; a factory that never calls setPos, for example, leaves
     * pos null.
     */
    private CDCRecord(Builder builder) {
        this.schema = builder.schema;
        this.table = builder.table;
        this.opType = builder.opType;
        this.opTimestamp = builder.opTimestamp;
        this.currentTimestamp = builder.currentTimestamp;
        this.pos = builder.pos;
        this.before = builder.before;
        this.after = builder.after;
        this.columnCount = builder.columnCount;
    }

    /**
     * Operation kinds, each paired with the text that find matches against. T comes from oggFind,
     * from find on truncate, and from fromJson's valueOf; fromOggAvroOp rewrites it into DDL.
     */
    public enum OpType {

        I("INSERT"),

        U("UPDATE"),

        D("DELETE"),

        DDL("ddl"),

        /**
         * OGG JSON FORMAT
         */
        T("TRUNCATE");

        String operation;

        OpType(String operation) {
            this.operation = operation;
        }

        public static OpType find(String operation) {
            return EnumSet.allOf(OpType.class).stream().filter(item -> item.operation.equalsIgnoreCase(operation))
                    .findFirst().orElse(null);
        }

        /**
         * Accepts the one-letter code or the full word in any case, so "u" and "Update" both give
         * U; null, "DDL" or anything else gives null.
         */
        public static OpType oggFind(String operation) {
            if (operation == null) {
                return null;
            }

            switch (operation.toUpperCase(Locale.ROOT)) {
                case "I":
                case "INSERT":
                    return OpType.I;
                case "U":
                case "UPDATE":
                    return OpType.U;
                case "D":
                case "DELETE":
                    return OpType.D;
                case "T":
                case "TRUNCATE":
                    return OpType.T;
                default:
                    return null;
            }
        }
    }

    /**
     * Parses the text with the pattern as a local time at the fixed offset +08:00 and returns
     * epoch milliseconds as a string. With pattern "yyyy-MM-dd HH:mm:ss", "1970-01-01 08:00:01"
     * gives "1000"; neither the JVM time zone nor daylight saving plays any part. A pattern
     * without time fields cannot yield a LocalDateTime and so fails.
     */
    private static String transformTimeString(String originTimeString, String pattern) throws DwsOperatorException {
        // 抽出 OP_TS/CURRENT_TS 的毫秒数
        try {
            // The pattern is checked before the input, so with no pattern even a null input is
            // returned unchanged.
            if (StringUtils.isEmpty(pattern)) {
                return originTimeString;
            }
            if (StringUtils.isEmpty(originTimeString)) {
                return null;
            }
            int timeZoneEast8 = 8;
            LocalDateTime localDateTime = LocalDateTime.parse(originTimeString, DateTimeFormatter.ofPattern(pattern));
            long opTimestampValue = localDateTime.toInstant(ZoneOffset.ofHours(timeZoneEast8)).toEpochMilli();
            return String.valueOf(opTimestampValue);
        } catch (Throwable e) {
            // Every parse failure becomes a DwsOperatorException, which ends the calling factory's
            // parse in that factory's catch block.
            LOG.error("Parse timestamp {} failed in format {}", originTimeString, pattern);
            throw new DwsOperatorException("Invalid timestamp format while parse json data.");
        }
    }

    /**
     * Strips one leading "{" and one trailing "}" independently, so "{s.t}" and "{s.t" both give
     * "s.t".
     */
    private static String deleteBrace(String schemaAndTable) {
        if (schemaAndTable.startsWith("{")) {
            schemaAndTable = schemaAndTable.substring(1);
        }
        if (schemaAndTable.endsWith("}")) {
            schemaAndTable = schemaAndTable.substring(0, schemaAndTable.length() - 1);
        }
        return schemaAndTable;
    }

    /**
     * Parses one JSON change message whose table field names both schema and table. The supportDDL
     * argument, not the static field, decides whether DDL records are kept. Timestamps go through
     * the configured op_ts and current_ts patterns, and pos is the Kafka offset passed in.
     */
    public static CDCRecord fromJson(String source, long offset, boolean supportDDL) {
        try {
            if (StringUtils.isEmpty(source)) {
                return null;
            }
            JSONObject json = JSON.parseObject(source);

            // 抽出schema和table
            String schemaAndTable = json.getString("table");
            if (StringUtils.isEmpty(schemaAndTable)) {
                return null;
            }
            schemaAndTable = deleteBrace(schemaAndTable);

            // The schema is the text before the first dot and the table the text after the last,
            // so "a.b.c" gives schema "a" and table "c"; with no dot both are the whole string.
            String schemaName = StringUtils.substringBefore(schemaAndTable, ".");
            String tableName = schemaAndTable.substring(schemaAndTable.lastIndexOf('.') + 1);
            // 抽出 opType
            String op = json.getString("op_type");
            // valueOf needs the exact constant name (I, U, D, DDL or T); any other op_type throws
            // IllegalArgumentException, which the catch below logs before returning null.
            OpType opTypeValue = OpType.valueOf(op);

            String opTimestampValue = json.getString("op_ts");
            String currentTimestampValue = json.getString("current_ts");

            opTimestampValue = transformTimeString(opTimestampValue, extendOpTsFormat);
            currentTimestampValue = transformTimeString(currentTimestampValue, extendCurrTsFormat);

            String posValue = String.valueOf(offset);

            Map<String, String> beforeMap = null;

            Map<String, String> afterMap = null;

            // DDL is dropped with a warning unless the caller allows it.
            if (opTypeValue.equals(OpType.DDL) && !supportDDL) {
                LOG.warn("Unrecognized op_type: {} , offset is: {} ", opTypeValue, offset);
                return null;
            }

            if (opTypeValue == OpType.U || opTypeValue == OpType.D) {
                beforeMap = json2Map(json.getJSONObject("before"));
            }

            if (opTypeValue == OpType.U || opTypeValue == OpType.I || opTypeValue == OpType.DDL) {
                afterMap = json2Map(json.getJSONObject("after"));
            }

            // Names are lower-cased with Locale.ROOT so the result does not depend on the JVM's
            // default locale.
            return new CDCRecord.Builder().setSchema(schemaName.toLowerCase(Locale.ROOT))
                    .setTable(tableName.toLowerCase(Locale.ROOT)).setOpType(opTypeValue)
                    .setOpTimestamp(opTimestampValue).setCurrentTimestamp(currentTimestampValue).setPos(posValue)
                    .setBefore(beforeMap).setAfter(afterMap).setColumnCount(0L).builder();
        } catch (Exception e) {
            // After logging, control falls through to the final return null.
            LOG.error("CDCRecord.fromJson is error, e: {}, record: {}, eventCategory: {}",
                    ThrowableUtil.stackTraceToString(e), source, EVENT_THREADLOCAL.get());
        }
        return null;
    }

    /**
     * Copies one level of the object: keys are lower-cased and values are taken through getString,
     * so a nested object or array arrives as its JSON text. Keys that differ only in case collapse
     * into one entry with the last value, kept at the first key's position in insertion order.
     */
    private static Map<String, String> json2Map(JSONObject obj) {
        Map<String, String> map = new LinkedHashMap<>();
        Set<String> keys = obj.keySet();
        for (String key : keys) {
            String value = obj.getString(key);
            map.put(key.toLowerCase(Locale.ENGLISH), value);
        }
        return map;
    }

    /**
     * Flattens an object for the per-field event path. Keys of nested objects are lifted to the
     * top with no prefix, so an inner key can overwrite an outer key of the same name. Arrays
     * become key[i] entries: {"A":{"b":1},"c":[5,6]} gives b=1, c[0]=5 and c[1]=6.
     */
    private static Map<String, String> jsonRecursive2Map(JSONObject obj) {
        Map<String, String> map = new LinkedHashMap<>();
        for (Map.Entry<String, Object> kv : obj.entrySet()) {
            Object value = kv.getValue();
            if (value == null) {
                // A JSON null is stored as the CDC.Const.SOURCE_NULL_VALUE marker, which
                // fromIIOTJsonUni2MultiWithEventAsTableName turns back into null.
                map.put(kv.getKey().toLowerCase(Locale.ENGLISH), CDC.Const.SOURCE_NULL_VALUE);
            } else if (value instanceof JSONObject) {
                //递归
                Map<String, String> inner = jsonRecursive2Map((JSONObject) value);
                map.putAll(inner);
            } else if (value instanceof JSONArray) {
                JSONArray arrayValue = obj.getJSONArray(kv.getKey());
                for (int i = 0; i < arrayValue.size(); i++) {
                    Object element = arrayValue.get(i);
                    map.put(kv.getKey().toLowerCase(Locale.ENGLISH) + "[" + i + "]", element.toString());
                }
            } else {
                map.put(kv.getKey().toLowerCase(Locale.ENGLISH), kv.getValue().toString());
            }
        }
        return map;
    }

    /**
     * Returns the top-level fields of source, or the fields of the section under key, through
     * json2Map. The text is parsed again on each call, so callers that read two sections parse it
     * twice.
     */
    private static Map<String, String> readJson(String source, String key) {
        JSONObject sourceJson = JSON.parseObject(source);
        if (key == null) {
            return json2Map(sourceJson);
        } else {
            return json2Map(sourceJson.getJSONObject(key));
        }
    }

    /**
     * Treats every field of the chosen section, or of the whole object when jsonKey is null, as
     * the after image of an insert into the fixed CDC.Const.SIM_SCHEMA and SIM_TABLE target;
     * timestamps and position stay null.
     */
    public static CDCRecord fromCITJson(String source, String jsonKey) {
        try {
            if (StringUtils.isEmpty(source)) {
                return null;
            }
            Map<String, String> afterMap = readJson(source, jsonKey);
            if (afterMap == null) {
                return null;
            }

            return new CDCRecord.Builder().setSchema(CDC.Const.SIM_SCHEMA.toLowerCase(Locale.ROOT))
                    .setTable(CDC.Const.SIM_TABLE.toLowerCase(Locale.ROOT)).setOpType(OpType.I).setAfter(afterMap)
                    .setColumnCount(0L).builder();
        } catch (Exception e) {
            LOG.error("CDCRecord.fromCITJson is error, e: {}, record: {}, eventCategory:{}",
                    ThrowableUtil.stackTraceToString(e), source, EVENT_THREADLOCAL.get());
        }
        return null;
    }

    /**
     * Returns a mutable map of slash-path keys for the section under key; a null key gives an
     * empty map. Unlike json2Map, the keys keep their original case.
     */
    private static Map<String, String> readRecursionJson(String source, String key) {
        HashMap<String, String> map = Maps.newHashMap();
        JSONObject sourceJson = JSON.parseObject(source);
        if (key == null) {
            return map;
        } else {
            JSONObject jsonObject = sourceJson.getJSONObject(key);
            // a missing section gives an empty map
            if (jsonObject != null) {
                analysisRecursionJson2Map(jsonObject, "", map);
            }
        }
        return map;
    }

    /**
     * 递归解析json数组
     */
    private static void analysisRecursionJson2Map(Object object, String objectPath, HashMap<String, String> map) {
        //当前数据是jsonArray,则遍历其变量
        if (object instanceof JSONArray) {
            // Array elements get the parent path plus [i]. At the top level, where objectPath is
            // empty, no index is added and each element is walked with an empty path, so scalar
            // elements there all land on the empty key and overwrite one another.
            JSONArray jsonArray = (JSONArray) object;
            for (int i = 0; i < jsonArray.size(); i++) {
                String path = "";
                if (StringUtils.isNotEmpty(objectPath)) {
                    // 添加[]标识方便解析
                    path = objectPath + "[" + i + "]";
                }
                analysisRecursionJson2Map(jsonArray.get(i), path, map);
            }
        } else if (object instanceof JSONObject) {//当前数据是jsonObject,则遍历其变量
            // Objects extend the path by each key with "/": {"a":{"b":1,"c":[2,3]}} yields a/b=1,
            // a/c[0]=2 and a/c[1]=3.
            JSONObject jsonObject = (JSONObject) object;
            // 获取当前json对象的所有key并准备遍历每个key对应的value
            Iterator it = jsonObject.keySet().iterator();
            while (it.hasNext()) {
                //取得当前key
                String key = it.next().toString();
                //取得当前key的value值
                Object obj = jsonObject.get(key);
                // 当前起始字符串
                String path = "";
                if (obj instanceof JSONArray) {
                    path = getJsonPath(objectPath, key, "/");
                    analysisRecursionJson2Map(obj, path, map);
                } else if (obj instanceof JSONObject) {//当前value值是JsonObject类型
                    // 获取此Object的path
                    path = getJsonPath(objectPath, key, "/");
                    analysisRecursionJson2Map(obj, path, map);
                } else {
                    // 赋值起始字符串
                    path = getJsonPath(objectPath, key, "/");
                    // A JSON null is kept as a null value, so the leaf still appears as an entry
                    // for the callers that iterate the map.
                    if (Objects.nonNull(obj)) {
                        map.put(path, obj.toString());
                    } else {
                        map.put(path, null);
                    }
                }
            }
        } else {
            // 递归结束
            if (Objects.nonNull(object)) {
                // Reached for a scalar passed in directly, which here means an array element,
                // stored under its indexed path.
                map.put(objectPath, object.toString());
            } else {
                map.put(objectPath, null);
            }
        }
    }

    /**
     * Joins parent and key with the separator unless the key already starts with it: ("a","b") and
     * ("a","/b") both give "a/b", and an empty parent returns the key as it is, even "/b".
     */
    private static String getJsonPath(String parentPath, String key, String separator) {
        // 赋值起始字符串
        String path = "";
        // 判断起始字符是否为空
        if (StringUtils.isNotEmpty(parentPath)) {
            // / 拼接标志，如果key以/开头就不需要加多余的/
            if (key.startsWith(separator)) {
                path = parentPath + key;
            } else {
                path = parentPath + separator + key;
            }
        } else {
            path = key;
        }
        return path;
    }

    /**
     * Builds one insert from a message with header and body sections. thing_id, timestamp and
     * instance_id are copied from the header, and each body field becomes a column named c_ plus
     * its adjusted key. The table is t_ plus the adjusted thing_model_name, so "FB-QG-2" gives
     * t_fb_qg_2; a message without thing_model_name yields null.
     */
    public static CDCRecord fromIIOTJson(String source) {
        try {
            if (StringUtils.isEmpty(source)) {
                return null;
            }

            Map<String, String> header = readJson(source, "header");
            Map<String, String> body = readJson(source, "body");
            Map<String, String> afterMap = new HashMap<>();

            if (header == null || body == null) {
                return null;
            }
            // json2Map lower-cased the header keys, so these lookups match the header fields
            // whatever their original case.
            String thingId = header.get("thing_id");
            String ts = header.get("timestamp");
            String instanceId = header.get("instance_id");
            String thingModelName = header.get("thing_model_name");
            if (thingModelName == null) {
                return null;
            }

            afterMap.put("thing_id", thingId);
            afterMap.put("timestamp", ts);
            afterMap.put("instance_id", instanceId);

            for (Map.Entry<String, String> kv : body.entrySet()) {
                // Body keys are already lower-case, so "/Temp-1" becomes column c_temp_1; two keys
                // that adjust to the same name keep only the last value.
                afterMap.put("c_" + adjustColumnName(kv.getKey()), kv.getValue());
            }

            return new CDCRecord.Builder().setSchema(CDC.Const.SIM_SCHEMA.toLowerCase(Locale.ROOT))
                    .setTable(("t_" + adjustColumnName(thingModelName)).toLowerCase(Locale.ROOT)).setOpType(OpType.I)
                    .setAfter(afterMap).setColumnCount(0L).builder();
        } catch (Exception e) {
            LOG.error("CDCRecord.fromIIOTJson is error, e: {}, record: {}, eventCategory:{}",
                    ThrowableUtil.stackTraceToString(e), source, EVENT_THREADLOCAL.get());
        }
        return null;
    }

    /**
     * Builds one insert into the fixed target from an event. All fields entries are copied first
     * and the event columns are put on top, so a field named ts, event_id, start_ts or like
     * another event column is overwritten. start_ts and end_ts are the start and end times
     * converted with the given pattern.
     */
    public static CDCRecord fromIIOTSingleEvent(String source, String pattern) {
        try {
            JSONObject json = JSON.parseObject(source);
            Map<String, String> innerFields = readJson(source, "fields");

            String eventName = json.getString("event_name");
            String event_id = json.getString("event_id");
            String start_time = json.getString("start_time");
            String end_time = json.getString("end_time");
            String start_ts = transformTimeString(start_time, pattern);
            String end_ts = transformTimeString(end_time, pattern);

            // The ts column is the processing time, not event time, in epoch milliseconds.
            long opTimestampValue = System.currentTimeMillis();

            // Copied into a HashMap, so the column order of fields is not kept.
            Map<String, String> afterMap = new HashMap<>(innerFields);
            afterMap.put("ts", String.valueOf(opTimestampValue));
            afterMap.put("event_name", eventName);
            afterMap.put("event_id", event_id);
            afterMap.put("start_time", start_time);
            afterMap.put("end_time", end_time);
            afterMap.put("start_ts", start_ts);
            afterMap.put("end_ts", end_ts);
            return new CDCRecord.Builder().setSchema(CDC.Const.SIM_SCHEMA.toLowerCase(Locale.ROOT))
                    .setTable(CDC.Const.SIM_TABLE.toLowerCase(Locale.ROOT)).setOpType(OpType.I).setAfter(afterMap)
                    .setColumnCount(0L).builder();
        } catch (Exception e) {
            LOG.error("CDCRecord.fromIIOTSingleEvent is error, e: {}, record: {}, eventCategory:{}",
                    ThrowableUtil.stackTraceToString(e), source, EVENT_THREADLOCAL.get());
        }
        return null;
    }

    /**
     * Splits one message into a record per leaf of the body section, with property set to the
     * leaf's slash path, value set to its text, and the header identifiers added. Empty input, an
     * empty header, a body with no leaves or a missing thing_model_name gives null. An exception
     * instead returns the records built so far, possibly none, so callers must handle both null
     * and empty.
     */
    public static List<CDCRecord> fromIIOTRecursionJson(String source) {
        List<CDCRecord> cdcRecordList = new ArrayList<>();
        try {
            if (StringUtils.isEmpty(source)) {
                return null;
            }
            // Text whose quotes arrive escaped as \" is unescaped before parsing; this also undoes
            // every other escape sequence in the text.
            if (source.contains("\\\"")) {
                source = StringEscapeUtils.unescapeJavaScript(source);
            }
            Map<String, String> header = readJson(source, "header");
            Map<String, String> body = readRecursionJson(source, "body");
            if (MapUtils.isEmpty(header) || MapUtils.isEmpty(body)) {
                return null;
            }
            String thingId = header.get("thing_id");
            String ts = header.get("timestamp");
            String instanceId = header.get("instance_id");
            String thingModelId = header.get("thing_model_id");
            String thingModelName = header.get("thing_model_name");
            if (thingModelName == null) {
                return null;
            }
            // 完成消息解析
            thingModelName = adjustColumnName(thingModelName);
            thingModelName = StringUtils.lowerCase(thingModelName);
            for (Map.Entry<String, String> kv : body.entrySet()) {
                // Each body entry gets its own fresh map, so the records share no column state.
                // The body map is a HashMap, so the record order does not follow the message.
                Map<String, String> afters = new HashMap<>();
                afters.put("thing_id", thingId);
                afters.put("thing_model_id", thingModelId);
                afters.put("thing_model_name", "t_" + thingModelName);
                afters.put("timestamp", ts);
                afters.put("instance_id", instanceId);
                afters.put("property", kv.getKey());
                afters.put("value", kv.getValue());
                cdcRecordList.add(new CDCRecord.Builder().setSchema(CDC.Const.SIM_SCHEMA.toLowerCase(Locale.ROOT))
                        .setTable(("t_" + thingModelName).toLowerCase(Locale.ROOT)).setOpType(OpType.I).setAfter(afters)
                        .setColumnCount(0L).builder());
            }
        } catch (Exception e) {
            LOG.error("CDCRecord.from2IIOTRecursion is error, e: {}, record: {}, eventCategory:{}",
                    ThrowableUtil.stackTraceToString(e), source, EVENT_THREADLOCAL.get());
        }
        return cdcRecordList;
    }

    /**
     * Works like fromIIOTSingleEvent, but routes the event to its own table, t_ plus the
     * lower-cased event_name without the character adjustment used for thing models, and leaves
     * event_name out of the columns.
     */
    public static CDCRecord fromIIOTEventIndeTable(String source, String pattern) {
        try {
            JSONObject json = JSON.parseObject(source);
            Map<String, String> innerFields = readJson(source, "fields");

            String eventName = json.getString("event_name");
            String event_id = json.getString("event_id");
            String start_time = json.getString("start_time");
            String end_time = json.getString("end_time");
            String start_ts = transformTimeString(start_time, pattern);
            String end_ts = transformTimeString(end_time, pattern);

            // The processing time, as in the single-event parser.
            long opTimestampValue = System.currentTimeMillis();

            Map<String, String> afterMap = new HashMap<>(innerFields);
            afterMap.put("ts", String.valueOf(opTimestampValue));
            afterMap.put("event_id", event_id);
            afterMap.put("start_time", start_time);
            afterMap.put("end_time", end_time);
            afterMap.put("start_ts", start_ts);
            afterMap.put("end_ts", end_ts);

            return new CDCRecord.Builder().setSchema(CDC.Const.SIM_SCHEMA.toLowerCase(Locale.ROOT))
                    .setTable(("t_" + eventName).toLowerCase(Locale.ROOT)).setOpType(OpType.I).setAfter(afterMap)
                    .setColumnCount(0L).builder();
        } catch (Exception e) {
            LOG.error("CDCRecord.fromIIOTEventIndeTable is error, e: {}, record: {}, eventCategory:{}",
                    ThrowableUtil.stackTraceToString(e), source, EVENT_THREADLOCAL.get());
        }
        return null;
    }

    /*
     * 从IIOT的JSON数据解析成多条CDCRecord，每个字段一条。
     */
    public static List<CDCRecord> fromIIOTJsonUni2MultiWithEventAsTableName(String source, String pattern) {
        // One insert per flattened field of fields, all into table t_ plus event_name. Empty
        // source gives null; an exception returns the records built so far.
        List<CDCRecord> cdcRecordList = new ArrayList<>();
        if (StringUtils.isEmpty(source)) {
            return null;
        }
        try {
            JSONObject json = JSON.parseObject(source);
            String eventName = json.getString("event_name");
            String event_id = json.getString("event_id");
            String start_time = json.getString("start_time");
            String end_time = json.getString("end_time");
            String start_ts = transformTimeString(start_time, pattern);
            String end_ts = transformTimeString(end_time, pattern);

            // Taken once, so every record from one message carries the same ts.
            long opTimestampValue = System.currentTimeMillis();

            JSONObject jsonFields = json.getJSONObject("fields");
            Map<String, String> fields = jsonRecursive2Map(jsonFields);

            for (Map.Entry<String, String> kv : fields.entrySet()) {
                Map<String, String> afterMap = new HashMap<>();
                // The null marker from jsonRecursive2Map becomes a real null again:
                // {"x":null,"y":3} yields two records, (x, null) and (y, "3").
                String fieldValue = kv.getValue().equals(CDC.Const.SOURCE_NULL_VALUE) ? null : kv.getValue();
                afterMap.put("ts", String.valueOf(opTimestampValue));
                afterMap.put("event_id", event_id);
                afterMap.put("start_time", start_time);
                afterMap.put("end_time", end_time);
                afterMap.put("start_ts", start_ts);
                afterMap.put("end_ts", end_ts);
                afterMap.put("field_name", kv.getKey());
                afterMap.put("field_value", fieldValue);
                cdcRecordList.add(new CDCRecord.Builder().setSchema(CDC.Const.SIM_SCHEMA.toLowerCase(Locale.ROOT))
                        .setTable(("t_" + eventName).toLowerCase(Locale.ROOT)).setOpType(OpType.I).setAfter(afterMap)
                        .setColumnCount(0L).builder());
            }
        } catch (Exception e) {
            LOG.error(
                    "CDCRecord.fromIIOTJsonUni2MultiWithEventAsTableName is error, e: {}, record: {}, eventCategory:{}",
                    ThrowableUtil.stackTraceToString(e), source, EVENT_THREADLOCAL.get());
        }
        return cdcRecordList;
    }

    /**
     * Reads a keyed message: the key holds schema and payload sections and the value holds the new
     * payload. An empty value means delete and anything else means update. The key's payload
     * becomes the before image and the value's payload the after image.
     */
    public static CDCRecord fromHonorJson(String sourceKey, String sourceValue, long offset) {
        try {
            if (StringUtils.isEmpty(sourceKey)) {
                return null;
            }
            OpType opTypeValue = StringUtils.isEmpty(sourceValue) ? OpType.D : OpType.U;

            Map<String, String> jsonSchema = readJson(sourceKey, "schema");
            Map<String, String> beforeMap = readJson(sourceKey, "payload");
            if (jsonSchema == null || beforeMap == null) {
                return null;
            }
            Map<String, String> afterMap = (opTypeValue == OpType.U) ? readJson(sourceValue, "payload") : null;

            String schemaTableRaw = jsonSchema.get("name");
            // The name is split on dots and the second and third parts are taken, so "p.s.t" gives
            // schema s and table t; fewer than three parts throws, and the catch returns null.
            String schemaName = schemaTableRaw.split("\\.")[1];
            String tableName = schemaTableRaw.split("\\.")[2];

            return new CDCRecord.Builder().setSchema(schemaName.toLowerCase(Locale.ROOT))
                    .setTable(tableName.toLowerCase(Locale.ROOT)).setOpType(opTypeValue).setBefore(beforeMap)
                    .setAfter(afterMap).setPos(String.valueOf(offset)).setColumnCount(0L).builder();
        } catch (Exception e) {
            LOG.error("CDCRecord.fromHonorJson is error, e: {}, sourceKey: {}, sourceValue: {}, eventCategory:{}",
                    ThrowableUtil.stackTraceToString(e), sourceKey, sourceValue, EVENT_THREADLOCAL.get());
        }
        return null;
    }

    /**
     * Uses every top-level field of the value as the after image of an insert into the fixed
     * target.
     */
    public static CDCRecord fromBeijingAutoJson(String sourceKey, String sourceValue, long offset) {
        try {
            if (StringUtils.isEmpty(sourceKey) || StringUtils.isEmpty(sourceValue)) {
                return null;
            }
            Map<String, String> afterMap = json2Map(JSON.parseObject(sourceValue));
            // Put last, so the Kafka key replaces any vin field the value carried.
            afterMap.put("vin", sourceKey);
            return new CDCRecord.Builder().setSchema(CDC.Const.SIM_SCHEMA.toLowerCase(Locale.ROOT))
                    .setTable(CDC.Const.SIM_TABLE.toLowerCase(Locale.ROOT)).setOpType(OpType.I).setAfter(afterMap)
                    .setPos(String.valueOf(offset)).setColumnCount(0L).builder();
        } catch (Exception e) {
            LOG.error("CDCRecord.fromBeijingAutoJson is error, e: {}, sourceKey: {}, sourceValue: {}, eventCategory:{}",
                    ThrowableUtil.stackTraceToString(e), sourceKey, sourceValue, EVENT_THREADLOCAL.get());
        }
        return null;
    }

    /**
     * 解析drs消费的json格式的数据
     *
     * @param source DRS source
     * @return CdcRecord
     */
    public static CDCRecord fromDrsJson(String source, long offset) {
        // Parses a JSON change message whose data and old fields are arrays of row objects. ts
        // serves as both the operation and the current timestamp.
        try {
            if (StringUtils.isEmpty(source)) {
                return null;
            }

            JSONObject json = JSON.parseObject(source);

            // 抽出schema和table
            String schemaName = null;
            String tableName = json.getString("table");
            String dbType = StringUtils.isEmpty(json.getString("dbType")) ? "" : json.getString("dbType");

            // For the one database type matched here, the schema is its own field; for the others
            // it is the part of table before the first dot, with quotes stripped from both names.
            if (dbType.toLowerCase(Locale.ROOT).equals("oracle")) {
                schemaName = json.getString("schema");
            } else {
                // A table without a dot is kept whole and is not passed through normalize.
                if (StringUtils.isNotEmpty(tableName) && tableName.contains(".")) {
                    schemaName = StringUtils.substringBefore(tableName, ".");
                    tableName = StringUtils.substringAfterLast(tableName, ".");

                    schemaName = normalize(schemaName);
                    tableName = normalize(tableName);
                }
            }
            // Both maps default to empty, so a kind that fills only one side still returns the
            // other side as an empty map rather than null.
            Map<String, String> beforeMap = Maps.newHashMap();
            Map<String, String> afterMap = Maps.newHashMap();
            // 抽出 opType
            String type = json.getString("type");

            String opTimestampValue = json.getString("ts");
            //drs不需要currentTime的能力
            String posValue = String.valueOf(offset);

            OpType opTypeValue;
            // INIT rows load like inserts, and INIT_DDL and any unknown type are skipped by
            // returning null. A missing type makes the switch throw NullPointerException, which
            // the catch logs.
            switch (type) {
                case "INIT_DDL":
                    return null;
                case "INIT":
                case "INSERT":
                    opTypeValue = OpType.I;
                    afterMap = json2Map((JSONArray) json.get("data"));
                    break;
                case "UPDATE":
                    opTypeValue = OpType.U;
                    beforeMap = json2Map((JSONArray) json.get("old"));
                    afterMap = json2Map((JSONArray) json.get("data"));
                    break;
                case "DELETE":
                    opTypeValue = OpType.D;
                    beforeMap = json2Map((JSONArray) json.get("old"));
                    break;
                default:
                    return null;
            }
            // Applied after the switch, so an empty schema field falls back to public as well as
            // an absent one.
            schemaName = StringUtils.isEmpty(schemaName) ? "public" : schemaName;
            return new Builder().setSchema(schemaName.toLowerCase(Locale.ROOT))
                    .setTable(tableName.toLowerCase(Locale.ROOT)).setOpType(opTypeValue)
                    .setOpTimestamp(opTimestampValue).setCurrentTimestamp(opTimestampValue).setPos(posValue)
                    .setBefore(beforeMap).setAfter(afterMap).setColumnCount(0L).builder();
        } catch (Exception e) {
            // source goes through JSON.toJSONString, so the logged message shows as a quoted,
            // escaped string.
            LOG.error("CDCRecord.fromDrsJson is error, e: {}, drsJson: {}, eventCategory:{}",
                    ThrowableUtil.stackTraceToString(e), JSON.toJSONString(source), EVENT_THREADLOCAL.get());
        }
        return null;
    }

    /**
     * Merges every row object of the array into one map with lower-cased keys; when rows repeat a
     * column, the later row's value wins. Each element must be a JSON object, otherwise the cast
     * throws.
     */
    private static Map<String, String> json2Map(JSONArray obj) {
        Map<String, String> map = new LinkedHashMap<>();
        obj.stream().forEach(o -> {
            JSONObject row = (JSONObject) o;
            for (String key : row.keySet()) {
                String value = row.getString(key);
                map.put(key.toLowerCase(Locale.ENGLISH), value);
            }
        });
        return map;
    }

    /**
     * 解析drs消费的avro格式的数据
     *
     * @param avroRecord avro格式
     * @param offset kafka的offset
     * @return CDCRecord
     */
    public static CDCRecord fromAvro(Record avroRecord, long offset, boolean supportDDL, SimpleDateFormat timestampFormat) {
        try {
            // A dotted table name is split into its first and last parts, both stripped of quotes;
            // without a dot the schema stays empty and the whole name is the table.
            String schemaName = "";
            String tableName = String.valueOf(avroRecord.getTableName());
            if (StringUtils.isNotEmpty(tableName) && tableName.contains(".")) {
                schemaName = StringUtils.substringBefore(tableName, ".");
                tableName = StringUtils.substringAfterLast(tableName, ".");
                schemaName = normalize(schemaName);
                tableName = normalize(tableName);
            }

            // OpType.find needs the full word, such as insert or ddl; a null or unmatched
            // operation is logged and skipped.
            OpType opTypeValue = avroRecord.getOperation() == null ? null :
                    OpType.find(String.valueOf(avroRecord.getOperation()));
            if (opTypeValue == null) {
                LOG.warn("Unrecognized op_type: {} , offset is: {} ", avroRecord.getOperation(), offset);
                return null;
            }
            if (opTypeValue.equals(OpType.DDL) && !supportDDL) {
                LOG.warn("Unsupport op_type: {} , offset is: {} ", avroRecord.getOperation(), offset);
                return null;
            }

            // The update timestamp becomes both the operation and the current timestamp;
            // String.valueOf turns a missing one into the text "null".
            String opTimestampValue = String.valueOf(avroRecord.getUpdateTimestamp());
            String posValue = String.valueOf(offset);

            Map<String, String> beforeMap = null;
            Map<String, String> afterMap = null;

            // DDL takes its content from the after images, like an insert. A delete prefers the
            // before images and falls back to the after images when there are none. T, reachable
            // through find on truncate, hits default: it is logged and both maps stay null, but
            // the record is still built and returned.
            switch (opTypeValue){
                case DDL:
                case I:
                    afterMap = readAvro(avroRecord.getAfterImages(), avroRecord.getFields(), timestampFormat);
                    break;
                case U:
                    beforeMap = readAvro(avroRecord.getBeforeImages(), avroRecord.getFields(), timestampFormat);
                    afterMap = readAvro(avroRecord.getAfterImages(), avroRecord.getFields(), timestampFormat);
                    break;
                case D:
                    if (avroRecord.getBeforeImages() != null) {
                        beforeMap = readAvro(avroRecord.getBeforeImages(), avroRecord.getFields(), timestampFormat);
                    } else {
                        beforeMap = readAvro(avroRecord.getAfterImages(), avroRecord.getFields(), timestampFormat);
                    }
                    break;
                default:
                    LOG.error("Unexpected opType [{}] from message", opTypeValue);
                    break;
            }

            CDCRecord ret = new Builder()
                    .setSchema(schemaName.toLowerCase(Locale.ROOT))
                    .setTable(tableName.toLowerCase(Locale.ROOT))
                    .setOpType(opTypeValue)
                    .setOpTimestamp(opTimestampValue)
                    .setCurrentTimestamp(opTimestampValue)
                    .setPos(posValue)
                    .setBefore(beforeMap).setAfter(afterMap)
                    .setColumnCount(avroRecord.getColumnCount())
                    .builder();
            // seqno and eventid are not part of the Builder, so they are set on the finished
            // record.
            ret.setSeqno(avroRecord.getSeqno());
            ret.setEventid(avroRecord.getEventid());
            return ret;
        } catch (Exception e) {
            LOG.error("CDCRecord.fromAvro is error, e: {}, type:{}, avroRecord: {}, eventCategory:{}",
                    ThrowableUtil.stackTraceToString(e), avroRecord, EVENT_THREADLOCAL.get());
        }
        return null;
    }

    /**
     * Pairs the i-th item with the i-th field by position, so both lists must be in the same order
     * and fields needs at least as many entries as items. Each typed wrapper is turned into text,
     * and an item of any other type, including null, maps to a null value.
     */
    private static Map<String, String> readAvro(List<Object> items, List<Field> fields,
                                                SimpleDateFormat timestampFormat) throws Exception{
        Map<String, String> map = new LinkedHashMap<>();
        int index = 0;
        for (Object item : items) {
            String key = String.valueOf(fields.get(index++).getName()).toLowerCase(Locale.ROOT);
            String value;
            if (item instanceof com.huawei.hwclouds.drs.avro.Integer) {
                com.huawei.hwclouds.drs.avro.Integer integer = (com.huawei.hwclouds.drs.avro.Integer) item;
                value = String.valueOf(integer.getValue());
            } else if (item instanceof Bit) {
                Bit bit = (Bit) item;
                value = String.valueOf(bit.getValue());
            } else if (item instanceof BinaryObject) {
                BinaryObject binaryObject = (BinaryObject) item;
                // Decoded with the platform default charset.
                value = new String(binaryObject.getValue().array());
            } else if (item instanceof com.huawei.hwclouds.drs.avro.Character) {
                com.huawei.hwclouds.drs.avro.Character character = (com.huawei.hwclouds.drs.avro.Character) item;
                // Decoded with the charset named by the value itself; an unknown name throws
                // UnsupportedEncodingException, which ends the parse.
                value = new String(character.getValue().array(), String.valueOf(character.getCharset()));
            } else if (item instanceof Date) {
                Date date = (Date) item;
                value = String.valueOf(date.getValue());
            } else if (item instanceof Decimal) {
                Decimal decimal = (Decimal) item;
                value = String.valueOf(decimal.getValue());
            } else if (item instanceof com.huawei.hwclouds.drs.avro.Float) {
                com.huawei.hwclouds.drs.avro.Float floatValue = (com.huawei.hwclouds.drs.avro.Float) item;
                value = String.valueOf(floatValue.getValue());
            } else if (item instanceof TimestampWithTimezone) {
                value = ((TimestampWithTimezone) item).getValue().toString();
            } else if (item instanceof Timestamp) {
                Timestamp timestamp = (Timestamp) item;
                // Plain timestamps need a formatter; without one, the exception makes fromAvro log
                // and return null.
                if (timestampFormat == null) {
                    throw new IllegalAccessException("Please check whether the source database is mysql and drs.timestamp.format must be configured");
                }
                long seconds = timestamp.getTimestamp();
                int millis = timestamp.getMillis();
                // Seconds and the millisecond part combine into epoch milliseconds, so 1 s and 500
                // ms give 1500, which is then formatted in the formatter's own time zone.
                long utc = seconds * 1000L + millis;
                value = timestampFormat.format(new java.util.Date(utc));
            } else {
                value = null;
            }

            map.put(key, value);
        }
        return map;
    }

    /**
     * 解析ogg_op请求的avro格式消息
     *
     * @param avroRecord ogg_op的avro格式
     * @param offset kafka的offset
     * @return CDCRecord
     */
    public static CDCRecord fromOggAvroOp(GenericRecord avroRecord, long offset, boolean supportDDL) {
        try {
            // The record's text form is what readJson later parses for the before and after
            // sections.
            if (StringUtils.isEmpty(avroRecord.toString())) {
                return null;
            }

            String schemaName = "";
            // The table is lower-cased before it is split; a name with no dot keeps an empty
            // schema.
            String tableName = String.valueOf(avroRecord.get("table")).toLowerCase(Locale.ROOT);
            if (StringUtils.isNotEmpty(tableName) && tableName.contains(".")) {
                schemaName = normalize(StringUtils.substringBefore(tableName, "."));
                tableName = normalize(StringUtils.substringAfterLast(tableName, "."));
            }

            OpType opTypeValue = OpType.oggFind(String.valueOf(avroRecord.get("op_type")));
            if (opTypeValue == null) {
                LOG.warn("Unrecognized op_type: {} , offset is: {} ", avroRecord.get("op_type"), offset);
                return null;
            }
            if (opTypeValue.equals(OpType.T) && !supportDDL) {
                LOG.warn("Unsupport op_type: {} , offset is: {} ", avroRecord.get("op_type"), offset);
                return null;
            }

            Map<String, String> beforeMap = null;
            Map<String, String> afterMap = null;
            // Both images are read from the record's JSON text and then have their _ismissing
            // marker columns removed.
            if (opTypeValue == OpType.U || opTypeValue == OpType.D) {
                beforeMap = readJson(avroRecord.toString(), "before");
                getAvroOpRealColumns(beforeMap);
            }
            if (opTypeValue == OpType.U || opTypeValue == OpType.I) {
                afterMap = readJson(avroRecord.toString(), "after");
                getAvroOpRealColumns(afterMap);
            }
            // A kept truncate goes on as DDL whose after image is the database and sql pair;
            // before stays null, because neither side was read above for T.
            if (opTypeValue == OpType.T) {
                // 改成DDL标签
                opTypeValue = OpType.DDL;
                // 构建afterMap 和 SQL格式: {"database":"drs_source","sql":"truncate table mysql_source_data"}
                afterMap = getTruncateSql(schemaName, tableName);
            }

            // op_ts and current_ts are passed through as text with no format conversion, unlike in
            // fromJson.
            return new CDCRecord.Builder()
                    .setSchema(schemaName.toLowerCase(Locale.ROOT))
                    .setTable(tableName.toLowerCase(Locale.ROOT))
                    .setOpType(opTypeValue)
                    .setOpTimestamp(String.valueOf(avroRecord.get("op_ts")))
                    .setCurrentTimestamp(String.valueOf(avroRecord.get("current_ts")))
                    .setPos(String.valueOf(offset))
                    .setBefore(beforeMap)
                    .setAfter(afterMap)
                    .setColumnCount(0L)
                    .builder();
        } catch (Exception e) {
            LOG.error("CDCRecord.fromOggAvroOp is error, e: {}, avroRecord: {}, eventCategory:{}",
                    ThrowableUtil.stackTraceToString(e), avroRecord, EVENT_THREADLOCAL.get());
        }
        return null;
    }

    /**
     * Removes in place every column whose name ends in _ismissing; removing through the iterator
     * lets the map change while it is walked without a ConcurrentModificationException. A null map
     * is ignored.
     */
    private static void getAvroOpRealColumns(Map<String, String> columns){
        if (columns == null) {
            return;
        }
        Iterator<Map.Entry<String,String>> iter = columns.entrySet().iterator();
        while(iter.hasNext()) {
            Map.Entry<String,String> entry = iter.next();
            String key = entry.getKey();
            if (key.endsWith("_ismissing")) {
                iter.remove();
            }
        }
    }

    /**
     * 规则化 schemaName/tableName
     *
     * @param str "DRS"/`DRS`
     *
     * @return DRS
     */
    private static String normalize(String str) {
        // Strips one pair of double quotes and then one pair of backticks, so "\"`a`\"" gives a,
        // while "`\"a\"`" keeps its inner quotes because the quote check runs first. The length
        // check stops a lone quote character from counting as both ends.
        if (str != null && str.length() >= 2 && str.startsWith("\"") && str.endsWith("\"")) {
            str = str.substring(1, str.length() - 1);
        }
        if (str != null && str.length() >= 2 && str.startsWith("`") && str.endsWith("`")) {
            str = str.substring(1, str.length() - 1);
        }
        return str;
    }

    /**
     * mysql增量 - TRUNCATE
     * afterMap构建成database+sql的形式
     *
     * @param schemaName db
     * @param tableName table
     *
     * @return SQL: truncate table xx
     */
    private static Map<String, String> getTruncateSql(String schemaName, String tableName) {
        // For schema db and table t the map holds database=db and sql="truncate table t"; the
        // table name goes in as it is, without quoting.
        Map<String, String> afterMap = new HashMap<>();
        afterMap.put("database", schemaName);
        afterMap.put("sql", "truncate table " + tableName);

        return afterMap;
    }

    /**
     * 对IIOT名称里的非法字符进行裁剪，以生成合规的表名或列名
     *
     * @param origin FB-QG-2.29.1-1
     * @return FB_QG_2.29.1_1
     */
    private static String adjustColumnName(String origin) {
        // Drops one leading slash, then turns every remaining dash and slash into an underscore,
        // so "/a/b-c" gives a_b_c; dots are kept.
        return (origin.startsWith("/") ? origin.substring(1) : origin).replace("-", "_").replace("/","_");
    }

    public String getSchema() {
        return schema;
    }

    public String getTable() {
        return table;
    }

    public OpType getOpType() {
        return opType;
    }

    public String getCurrentTimestamp() {
        return currentTimestamp;
    }

    public String getOpTimestamp() {
        return opTimestamp;
    }

    public String getPos() {
        return pos;
    }

    public Map<String, String> getAfter() {
        return after;
    }

    public Map<String, String> getBefore() {
        return before;
    }

    /**
     * Reads the static flag set through setSupportDDL, shared by all records, whereas the
     * factories decide with their own supportDDL argument.
     */
    public boolean isSupportDDL() {
        return supportDDL;
    }

    public Long getColumnCount() {
        return columnCount;
    }

    /**
     * Column count and position can still be changed after the record is built.
     */
    public void setColumnCount(Long columnCount) { this.columnCount = columnCount;}

    public void setPos(String pos) { this.pos = pos; }

    @Override
    public String toString() {
        // Lists each before and after column as ",key:value", leaving a null value blank, and
        // omits schema and table when they are null. An insert of a=1 prints as
        // opType:I,schema：s,table：t,before:,after:,a:1,position:…
        StringBuilder res = new StringBuilder();
        res.append("opType:");
        res.append(opType);
        if (schema != null) {
            res.append(",schema：").append(schema);
        }
        if (table != null) {
            res.append(",table：").append(table);
        }
        res.append(",before:");

        if (before != null) {
            for (Map.Entry<String, String> entry : before.entrySet()) {
                res.append(String.format(",%s:", entry.getKey()));
                if (entry.getValue() != null) {
                    res.append(entry.getValue());
                }
            }
        }

        res.append(",after:");
        if (after != null) {
            for (Map.Entry<String, String> entry : after.entrySet()) {
                res.append(String.format(",%s:", entry.getKey()));
                if (entry.getValue() != null) {
                    res.append(entry.getValue());
                }
            }
        }

        res.append(",position:").append(getPos());
        res.append(",seqno:").append(getSeqno());
        res.append(",eventid:").append(getEventid());

        return res.toString();
    }

    public Long getSeqno() { return seqno; }

    public void setSeqno(Long seqno) {this.seqno = seqno;}

    public CharSequence getEventid() {
        return eventid;
    }

    public void setEventid(CharSequence eventid) {
        this.eventid = eventid;
    }
}
