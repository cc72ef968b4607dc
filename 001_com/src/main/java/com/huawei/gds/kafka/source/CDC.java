/*
 * Maps change-data-capture source metadata to schema and table names, and holds shared string keys
 * in a nested constants class. getSchema and getTable upper-case the database type with
 * Locale.ROOT. They then read one field of the given source Struct, chosen by that type. Any type
 * outside the four they recognize throws IllegalArgumentException.
 */
package com.huawei.gds.kafka.source;

import java.util.Locale;

import org.apache.kafka.connect.data.Struct;

public class CDC {
    /**
     * Holds only public string constants. CDC_TIMESTAMP is the bare word timestamp rather than a
     * cdc.-prefixed key like CDC_FLAG's cdc.flag, so lookups should use the constant instead of
     * assuming a prefix.
     */
    public static class Const {

        public static final String CDC_FLAG = "cdc.flag";
        public static final String CDC_DB_TYPE = "cdc.db";
        public static final String CDC_SCHEMA = "cdc.schema";
        public static final String CDC_TABLE = "cdc.table";
        public static final String SOURCE_TYPE = "source.type";
        public static final String SOURCE_EVENT_TYPE = "source.event.type";
        public static final String SOURCE_EVENT_TYPE_DEBEZIUM_CDC = "debezium.cdc";
        public static final String CDC_METRIC_ID = "cdc.metric.id";
        public static final String NOTIFICATION_CHANNEL_NAME = "notification.channel.name";
        public static final String NOTIFICATION_TYPE = "notification.type";
        public static final String NOTIFICATION_KAFKA = "notification.kafka";
        public static final String NOTIFICATION_DIS = "notification.dis";
        public static final String CDC_TIMESTAMP = "timestamp";
        public static final String CDC_JSON = "cdc.json";
        public static final String CDL_JSON = "cdl.json";
        public static final String YARN_JSON = "yarn.json";
        public static final String INDUSTRIAL_IOT_JSON = "industrial.iot.json";
        public static final String INDUSTRIAL_IOT_EVENT_JSON = "industrial.iot.event.json";
        public static final String INDUSTRIAL_IOT_RECURSION_JSON = "industrial.iot.recursion.json";
        public static final String INDUSTRIAL_IOT_JSON_UNI_TO_MULTI = "industrial.iot.json.multi.events";
        public static final String INDUSTRIAL_IOT_EVENT_JSON_INDE_TABLE = "industrial.iot.event.json.independent.table";
        public static final String HONOR_MYSQL_JSON = "honor.mysql.json";
        public static final String BEIJINGAUTO_ALARM_JSON = "beijingauto.alarm.json";
        public static final String SIM_SCHEMA = "SIM_SCHEMA";
        public static final String SIM_TABLE = "SIM_TABLE";
        public static final String OGG_AVRO_OP = "ogg.avro.op";
        public static final String CUSTOM = "custom";
        public static final String SOURCE_NULL_VALUE = "SOURCE NULL VALUE";
    }
    /**
     * MySQL and MongoDB report the database under the field db, while SQL Server and PostgreSQL
     * use schema. For example, dbType "mysql" becomes MYSQL and returns source.getString("db").
     * Matching ignores case, and a null dbType fails at toUpperCase with NullPointerException.
     */
    public static String getSchema(String dbType, Struct source) {
        switch (dbType.toUpperCase(Locale.ROOT)) {
            case "MYSQL":
            case "MONGODB":
                return source.getString("db");
            case "SQLSERVER":
            case "POSTGRESQL":
                return source.getString("schema");
            default:
                throw new IllegalArgumentException("unknown db type: " + dbType);
        }
    }

    /**
     * Uses the same case-folded dispatch as getSchema, but MongoDB keeps its name in collection
     * while the three relational types share table. Any other type, such as ORACLE, throws
     * IllegalArgumentException.
     */
    public static String getTable(String dbType, Struct source) {
        switch (dbType.toUpperCase(Locale.ROOT)) {
            case "MYSQL":
            case "SQLSERVER":
            case "POSTGRESQL":
                return source.getString("table");
            case "MONGODB":
                return source.getString("collection");
            default:
                throw new IllegalArgumentException("unknown db type: " + dbType);
        }
    }
}
