package com.huawei.gds.kafka.server;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The JSON event types other than cdc.json, the key-based ones and the custom source class (see {@link ServerRun}):
 * one server per event type, each on a new topic and writing into a schema of its own; the servers of a family
 * run side by side.
 */
class JsonEventTypesEndToEndTest {
    /**
     * Read by the event kinds. event_name Overheat names the table t_overheat, and the nested site
     * object yields the field x, with value n, in the one-row-per-field kind.
     */
    private static final String EVENT = "{\"event_name\":\"Overheat\",\"event_id\":\"e1\","
            + "\"start_time\":\"2024-01-01T00:00:00.000Z\",\"end_time\":\"2024-01-01T00:01:00.000Z\","
            + "\"fields\":{\"level\":\"3\",\"site\":{\"x\":\"n\"}}}";

    /**
     * Read by the thing kinds. thing_model_name Pump-A names the table t_pump_a. The property
     * /temp-1 becomes column c_temp_1 in the column kind, and the nested motor rpm becomes
     * property motor/rpm in the recursion kind.
     */
    private static final String THING = "{\"header\":{\"thing_id\":\"th1\",\"thing_model_id\":\"m1\","
            + "\"timestamp\":\"2024-01-01T00:00:00.000Z\",\"instance_id\":\"in1\",\"thing_model_name\":\"Pump-A\"},"
            + "\"body\":{\"/temp-1\":\"20.5\",\"motor\":{\"rpm\":\"900\"}}}";

    /**
     * Columns every event kind fills; the caller appends the columns of the fields.
     */
    private static final String EVENT_COLUMNS = "ts bigint, event_id varchar(40), start_time varchar(40), "
            + "end_time varchar(40), start_ts bigint, end_ts bigint, ";

    private static final String ID_NAME = "(id int PRIMARY KEY, name varchar(20), " + ServerRun.EXTEND_COLUMNS + ")";

    /**
     * Kept in start order, the same order as topics, so index i of each list belongs to the same
     * server.
     */
    private final List<ServerRun> servers = new ArrayList<>();

    private final List<String> topics = new ArrayList<>();

    @TempDir
    File dir;

    /**
     * Runs after failures too, so no server outlives its test and keeps reading.
     */
    @AfterEach
    void stopServers() throws InterruptedException {
        for (ServerRun server : servers) {
            server.close();
        }
    }

    /**
     * cdc.drs.json: INIT/INSERT, UPDATE and DELETE of a quoted schema.table; cdl.json, in non-block mode, whose
     * records carry their Kafka offset as position, and yarn.json into sim_table, both without extension columns.
     */
    @Test
    void jsonChangeRecordsBecomeRows() throws Exception {
        // Row 2 is inserted and then deleted, and row 1 is updated, so only "1:a2:U" remains, with
        // op_type U.
        ServerRun drs = start("cdc.drs.json", "json_drs", "t1 " + ID_NAME, ServerRun.EXTEND_ARGS,
                drs("INIT", "\"data\":[" + row(1, "a") + "]"), drs("INSERT", "\"data\":[" + row(2, "b") + "]"),
                drs("UPDATE", "\"old\":[" + row(1, "a") + "],\"data\":[" + row(1, "a2") + "]"),
                drs("DELETE", "\"old\":[" + row(2, "b") + "]"));
        // The key "ID" still fills column id. The second record has no n, and concat_ws skips that
        // null, which gives "2:b".
        ServerRun cdl = start("cdl.json", "json_cdl", "sim_table (id int, name varchar(20), n numeric)",
                Arrays.asList("-APP_TABLE_ERROR_HANDLE_POLICY", "non-block"),
                "{\"payload\":{\"ID\":\"1\",\"name\":\"a\",\"n\":\"1.5\"}}", "{\"payload\":" + row(2, "b") + "}");
        // The key "State" fills column state.
        ServerRun yarn = start("yarn.json", "json_yarn", "sim_table (app_id varchar(40), state varchar(20))",
                Arrays.asList(), "{\"app_id\":\"application_1\",\"State\":\"RUNNING\"}");

        drs.awaitRows("SELECT concat_ws(':', id, name, op_type) FROM json_drs.t1", "1:a2:U");
        cdl.awaitRows("SELECT concat_ws(':', id, name, n) FROM json_cdl.sim_table ORDER BY id", "1:a:1.5", "2:b");
        yarn.awaitRows("SELECT app_id || ':' || state FROM json_yarn.sim_table", "application_1:RUNNING");
    }

    /**
     * The IoT kinds, which subscribe to their topic (the messages go after the consumer found its start): a thing's properties
     * as columns or as one row each, an event's fields as columns of sim_table or of the event's table, or as one
     * row each.
     */
    @Test
    void iotMessagesBecomeRows() throws Exception {
        String[] schemas = {"json_iot", "json_iot_ev", "json_iot_ind", "json_iot_multi", "json_iot_rec"};
        List<String> none = Arrays.asList();
        start("industrial.iot.json", schemas[0], "t_pump_a (thing_id varchar(40), \"timestamp\" "
                + "varchar(40), instance_id varchar(40), c_temp_1 numeric)", none);
        start("industrial.iot.event.json", schemas[1], "sim_table (" + EVENT_COLUMNS
                + "event_name varchar(40), level int)", none);
        start("industrial.iot.event.json.independent.table", schemas[2],
                "t_overheat (" + EVENT_COLUMNS + "level int)", none);
        start("industrial.iot.json.multi.events", schemas[3],
                "t_overheat (" + EVENT_COLUMNS + "field_name varchar(40), field_value varchar(40))", none);
        start("industrial.iot.recursion.json", schemas[4], "t_pump_a (thing_id varchar(40), "
                + "thing_model_id varchar(40), thing_model_name varchar(40), \"timestamp\" varchar(40), "
                + "instance_id varchar(40), property varchar(40), value varchar(40))", none);
        // A subscriber's start is at the end of its topic, so each message is produced only after
        // that server logged its start position.
        for (int i = 0; i < schemas.length; i++) {
            servers.get(i).awaitOutput("Resetting offset for partition");
            // Schemas 0 and 4 are the thing kinds; the others take the event.
            ServerRun.produce(topics.get(i), i == 0 || i == 4 ? THING : EVENT);
        }

        servers.get(0).awaitRows("SELECT concat_ws(':', thing_id, \"timestamp\", instance_id, c_temp_1) "
                + "FROM json_iot.t_pump_a", "th1:2024-01-01T00:00:00.000Z:in1:20.5");
        // start_ts and end_ts are start_time and end_time in epoch milliseconds: one minute apart,
        // 1704038460000 - 1704038400000 = 60000.
        servers.get(1).awaitRows("SELECT concat_ws(':', event_name, event_id, start_ts, end_ts, level) "
                + "FROM json_iot_ev.sim_table", "Overheat:e1:1704038400000:1704038460000:3");
        // ts is the time of processing, in epoch milliseconds
        servers.get(1).awaitRows("SELECT (abs(ts - extract(epoch FROM now()) * 1000) < 600000)::text "
                + "FROM json_iot_ev.sim_table", "true");
        servers.get(2).awaitRows("SELECT concat_ws(':', event_id, start_time, level) FROM json_iot_ind.t_overheat",
                "e1:2024-01-01T00:00:00.000Z:3");
        servers.get(3).awaitRows("SELECT concat_ws(':', event_id, end_ts, field_name, field_value) "
                + "FROM json_iot_multi.t_overheat ORDER BY field_name", "e1:1704038460000:level:3",
                "e1:1704038460000:x:n");
        // The thing_model_name column holds the table name t_pump_a, not Pump-A. The nested rpm
        // becomes property motor/rpm.
        servers.get(4).awaitRows("SELECT concat_ws(':', thing_id, thing_model_id, thing_model_name, property, value) "
                + "FROM json_iot_rec.t_pump_a ORDER BY property", "th1:m1:t_pump_a:/temp-1:20.5",
                "th1:m1:t_pump_a:motor/rpm:900");
    }

    /**
     * honor.mysql.json: the key holds the table and the key columns, a value the row (an update), no value a
     * delete; beijingauto.alarm.json: the key is the vin column, a message without key is dropped.
     */
    @Test
    void keyedMessagesBecomeRows() throws Exception {
        // A key names the source mysql1.shop.t1, which is stored as src shop.t1. Id 2 is written
        // and then deleted by a null value. Id 1 is written twice, so it ends as an update (U).
        ServerRun honor = start("honor.mysql.json", "json_honor", "t1 " + ID_NAME, ServerRun.EXTEND_ARGS,
                honor(1, row(1, "a")), honor(2, row(2, "b")), honor(1, row(1, "a2")), honor(2, null));
        // The key becomes vin and wins over the value's own vin "other". LEVEL fills level
        // whatever its case. The message without a key (E7) is dropped. VIN2 has no level, so
        // concat_ws gives "VIN2:E8".
        ServerRun alarm = start("beijingauto.alarm.json", "json_alarm", "sim_table (vin varchar(20), "
                + "alarm_code varchar(20), level int)", Arrays.asList(),
                new Object[] {"VIN1", "{\"alarm_code\":\"E12\",\"LEVEL\":\"2\",\"vin\":\"other\"}"},
                "{\"alarm_code\":\"E7\",\"level\":\"1\"}", new Object[] {"VIN2", "{\"alarm_code\":\"E8\"}"});

        honor.awaitRows("SELECT concat_ws(':', id, name, src, op_type) FROM json_honor.t1", "1:a2:shop.t1:U");
        alarm.awaitRows("SELECT concat_ws(':', vin, alarm_code, level) FROM json_alarm.sim_table ORDER BY vin",
                "VIN1:E12:2", "VIN2:E8");
    }

    /**
     * custom: the class of -APP_SOURCE_CLASS, found on the server's class path, names the deserializers (a byte[]
     * value) and converts each record.
     */
    @Test
    void customSourceClassConvertsRecords() throws Exception {
        List<String> options = new ArrayList<>(ServerRun.EXTEND_ARGS);
        options.addAll(Arrays.asList("-APP_SOURCE_CLASS", SpaceSeparatedSource.class.getName()));
        ServerRun custom = start("custom", "json_custom", "t1 " + ID_NAME, options,
                new Object[] {"S.T1", "I 1 a"}, new Object[] {"S.T1", "I 2 b"},
                new Object[] {"S.T1", "U 1 a a2"}, new Object[] {"S.T1", "D 2 b"});
        // The key S.T1 is stored lower-cased as src s.t1. Row 2 is deleted and row 1 updated to
        // a2.
        custom.awaitRows("SELECT concat_ws(':', id, name, src) FROM json_custom.t1", "1:a2:s.t1");
    }

    /**
     * Makes the schema with the table, a topic with the messages and starts the server on them.
     */
    private ServerRun start(String eventType, String schema, String table, List<String> options, Object... messages)
            throws Exception {
        ServerRun.execute("DROP SCHEMA IF EXISTS " + schema + " CASCADE", "CREATE SCHEMA " + schema,
                "CREATE TABLE " + schema + "." + table);
        String topic = ServerRun.createTopic(schema, 1);
        topics.add(topic);
        // Messages are produced before the server starts. None are sent when none are given, as
        // for the IoT kinds, whose messages must come after the subscriber's start.
        if (messages.length > 0) {
            ServerRun.produce(topic, messages);
        }
        File instance = new File(dir, schema);
        // Each server gets its own instance folder, so the offset and host files of servers
        // running side by side stay apart.
        instance.mkdir();
        List<String> all = new ArrayList<>(options);
        all.addAll(Arrays.asList("-APP_DATA_SOURCE_INITIAL_SIZE", "2"));
        ServerRun server = ServerRun.start(instance, topic, eventType, schema, all);
        servers.add(server);
        return server;
    }

    private static String row(int id, String name) {
        return "{\"id\":\"" + id + "\",\"name\":\"" + name + "\"}";
    }

    private static String drs(String type, String images) {
        // The table is given as a backquoted schema.table, and the same ts is used for every
        // record.
        return "{\"table\":\"`src`.`t1`\",\"type\":\"" + type + "\",\"ts\":\"1700000000000\"," + images + "}";
    }

    private static Object[] honor(int id, String value) {
        // A null value is produced as a message without a value, which honor.mysql.json treats as
        // a delete of the key's row.
        return new Object[] {"{\"schema\":{\"name\":\"mysql1.shop.t1\"},\"payload\":{\"id\":" + id + "}}",
                value == null ? null : "{\"payload\":" + value + "}"};
    }
}
