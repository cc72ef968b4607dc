package com.huawei.gds.kafka.server;

import static com.huawei.gds.kafka.server.ServerRun.cdcJson;
import static com.huawei.gds.kafka.server.ServerRun.delete;
import static com.huawei.gds.kafka.server.ServerRun.insert;
import static com.huawei.gds.kafka.server.ServerRun.update;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The write modes of the cdc.json run (see {@link ServerRun}) beyond plain batches: soft delete with global temp
 * tables, least-log mode, insert-directly (as an option, and forced by cdl.json and an IoT kind), and the file number
 * with more than one thread on tables with distribution keys. Each server writes into a schema of its own.
 */
class WriteModesEndToEndTest {
    private final List<ServerRun> servers = new ArrayList<>();

    @TempDir
    File dir;

    @AfterEach
    void stopServers() throws InterruptedException {
        // server.close may already have run within the test; closing a process that has ended is
        // harmless.
        for (ServerRun server : servers) {
            server.close();
        }
    }

    /**
     * -FLAG: a delete sets the flag column and keeps the row, an insert clears it; with -USE_GLOBAL_TEMP_TABLE the
     * temp tables are made once in the target schema, left empty after each batch and dropped at shutdown.
     */
    @Test
    void softDeleteKeepsRowsInGlobalTempTables() throws Exception {
        String schema = "write_soft";
        String columns = "name varchar(20), del_flag int, " + ServerRun.EXTEND_COLUMNS;
        ServerRun.recreateSchema(schema, "CREATE TABLE " + schema + ".t_pk (id int PRIMARY KEY, " + columns + ")",
                "CREATE TABLE " + schema + ".t_nopk (id int, " + columns + ")");
        String pkRows = "SELECT concat_ws(':', id, name, del_flag) FROM " + schema + ".t_pk ORDER BY id";
        // t_nopk has no key, so the name breaks ties between rows of one id.
        String nopkRows = "SELECT concat_ws(':', id, name, del_flag) FROM " + schema + ".t_nopk ORDER BY id, name";
        ServerRun server = start("cdc.json", schema, ServerRun.EXTEND_ARGS, "-FLAG", "del_flag",
                "-USE_GLOBAL_TEMP_TABLE", "true");
        // start names the instance folder after the topic.
        String topic = server.instanceDir.getName();

        ServerRun.produce(topic, insert("S1.T_PK", 1, "a"), insert("S1.T_PK", 2, "b"), insert("S1.T_NOPK", 1, "x"),
                insert("S1.T_NOPK", 2, "y"));
        server.awaitRows(pkRows, "1:a:0", "2:b:0");
        server.awaitRows(nopkRows, "1:x:0", "2:y:0");
        ServerRun.produce(topic, delete("S1.T_PK", 2, "b"), delete("S1.T_NOPK", 2, "y"));
        // The deletes set the flag to 1 and keep both rows.
        server.awaitRows(pkRows, "1:a:0", "2:b:1");
        server.awaitRows(nopkRows, "1:x:0", "2:y:1");
        // mixed batches: an update replaces the row, a delete of a row inserted in the same batch keeps it flagged
        ServerRun.produce(topic, delete("S1.T_PK", 1, "a"), insert("S1.T_PK", 2, "c"),
                update("S1.T_NOPK", 1, "x", "x2"), insert("S1.T_NOPK", 3, "z"), delete("S1.T_NOPK", 3, "z"));
        // Row 1 is flagged; the insert of id 2 replaces the flagged row and clears its flag.
        server.awaitRows(pkRows, "1:a:1", "2:c:0");
        server.awaitRows(nopkRows, "1:x2:0", "2:y:1", "3:z:1");

        String tables = "SELECT tablename FROM pg_tables WHERE schemaname = '" + schema + "' ORDER BY 1";
        List<String> all = ServerRun.queryStrings(tables);
        // Each target table gets three temp tables, tmp_del_, tmp_delflag_ and tmp_ins_, listed
        // here in name order.
        assertEquals(Arrays.asList("t_nopk", "t_pk", "tmp_del_t_nopk", "tmp_del_t_pk", "tmp_delflag_t_nopk",
                "tmp_delflag_t_pk", "tmp_ins_t_nopk", "tmp_ins_t_pk"), all);
        // Name order puts t_nopk and t_pk first, so the rest are the temp tables, all of which
        // must be empty.
        for (String table : all.subList(2, all.size())) {
            assertEquals(Arrays.asList("0"), ServerRun.queryStrings("SELECT count(*) FROM " + schema + "." + table));
        }
        // Only a graceful shutdown drops the temp tables, as checked next.
        server.close();
        assertEquals(Arrays.asList("t_nopk", "t_pk"), ServerRun.queryStrings(tables));
    }

    /**
     * -IS_LEAST_LOG with -LEAST_LOG_FLAG: the columns an update or delete does not carry are taken from the
     * table; the delete removes the row.
     */
    @Test
    void leastLogFillsMissingColumnsFromTheTable() throws Exception {
        String schema = "write_least";
        ServerRun.recreateSchema(schema, "CREATE TABLE " + schema + ".t1 (id int PRIMARY KEY, name varchar(20), "
                + "city varchar(20), n int, " + ServerRun.EXTEND_COLUMNS + ")");
        String rows = "SELECT concat_ws(':', id, name, city, n) FROM " + schema + ".t1 ORDER BY id";
        ServerRun server = start("cdc.json", schema, ServerRun.EXTEND_ARGS, "-IS_LEAST_LOG", "true",
                "-LEAST_LOG_FLAG", "#none#");
        String topic = server.instanceDir.getName();

        ServerRun.produce(topic,
                cdcJson("S1.T1", "I", null, "{\"id\":\"1\",\"name\":\"a\",\"city\":\"x\",\"n\":\"5\"}"),
                cdcJson("S1.T1", "I", null, "{\"id\":\"2\",\"name\":\"b\",\"city\":\"y\",\"n\":\"6\"}"),
                cdcJson("S1.T1", "I", null, "{\"id\":\"3\",\"name\":\"c\",\"city\":\"z\",\"n\":\"8\"}"));
        server.awaitRows(rows, "1:a:x:5", "2:b:y:6", "3:c:z:8");
        // updates and a delete that carry the key and the changed columns only
        ServerRun.produce(topic, cdcJson("S1.T1", "U", "{\"id\":\"1\"}", "{\"id\":\"1\",\"name\":\"a2\"}"),
                cdcJson("S1.T1", "U", "{\"id\":\"2\"}", "{\"id\":\"2\",\"n\":\"7\"}"),
                cdcJson("S1.T1", "D", "{\"id\":\"3\"}", null));
        // Row 1 keeps city and n, row 2 keeps name and city, and row 3 is gone, though the
        // messages carried only the key and the changed column.
        server.awaitRows(rows, "1:a2:x:5", "2:b:y:7");
    }

    /**
     * -IS_INSERT_TO_DATABASE_DIRECTLY on a table without primary key appends every row, the same insert twice and
     * both images of an update and a delete as rows; cdl.json and the IoT event kinds do so without the option.
     */
    @Test
    void insertDirectlyAppendsEveryRow() throws Exception {
        String schema = "write_direct";
        ServerRun.recreateSchema(schema, "CREATE TABLE " + schema + ".t1 (id int, name varchar(20), "
                + ServerRun.EXTEND_COLUMNS + ")");
        ServerRun cdc = start("cdc.json", schema, ServerRun.EXTEND_ARGS, "-IS_INSERT_TO_DATABASE_DIRECTLY", "true");
        ServerRun.produce(cdc.instanceDir.getName(), insert("S1.T1", 1, "a"), insert("S1.T1", 1, "a"));
        // The two rows are equal, so no order is needed.
        cdc.awaitRows("SELECT concat_ws(':', id, name, op_type) FROM " + schema + ".t1", "1:a:I", "1:a:I");
        ServerRun.produce(cdc.instanceDir.getName(), update("S1.T1", 1, "a", "b"), delete("S1.T1", 1, "b"));
        // Sorted as text: the two inserts, the update's before image (a, U), the delete (b, D),
        // then the update's after image (b, U).
        cdc.awaitRows("SELECT concat_ws(':', id, name, op_type) FROM " + schema + ".t1 ORDER BY 1",
                "1:a:I", "1:a:I", "1:a:U", "1:b:D", "1:b:U");

        String cdlSchema = "write_cdl";
        ServerRun.recreateSchema(cdlSchema, "CREATE TABLE " + cdlSchema + ".sim_table (id int, name varchar(20))");
        // No extension arguments, since sim_table has no extension columns.
        ServerRun cdl = start("cdl.json", cdlSchema, Arrays.asList());
        String payload = "{\"payload\":{\"id\":\"1\",\"name\":\"a\"}}";
        ServerRun.produce(cdl.instanceDir.getName(), payload, payload);

        String iotSchema = "write_iot";
        ServerRun.recreateSchema(iotSchema, "CREATE TABLE " + iotSchema + ".t_overheat (event_id varchar(40), "
                + "level int)");
        ServerRun iot = start("industrial.iot.event.json.independent.table", iotSchema, Arrays.asList());
        // The events are produced only after the consumer has logged its partition offset reset.
        iot.awaitOutput("Resetting offset for partition");
        String event = "{\"event_name\":\"Overheat\",\"event_id\":\"e1\",\"start_time\":\"2024-01-01T00:00:00.000Z\","
                + "\"end_time\":\"2024-01-01T00:01:00.000Z\",\"fields\":{\"level\":\"3\"}}";
        ServerRun.produce(iot.instanceDir.getName(), event, event);
        // The cdl and IoT checks come after both produces, so the two servers work at the same
        // time.
        cdl.awaitRows("SELECT id || ':' || name FROM " + cdlSchema + ".sim_table", "1:a", "1:a");
        iot.awaitRows("SELECT event_id || ':' || level FROM " + iotSchema + ".t_overheat", "e1:3", "e1:3");
    }

    /**
     * -FILE_NUM 1 and 4 with -THREAD_COUNT 3 on tables distributed by their key: each of three threads writes the
     * rows whose key hashes to it, and every row of the mixed batches lands once.
     */
    @Test
    void fileNumAndThreadsWriteEveryKeyOnce() throws Exception {
        List<ServerRun> runs = new ArrayList<>();
        for (String fileNum : Arrays.asList("1", "4")) {
            String schema = "write_files" + fileNum;
            ServerRun.recreateSchema(schema, "CREATE TABLE " + schema + ".t_pk (id int PRIMARY KEY, name varchar(20), "
                    + ServerRun.EXTEND_COLUMNS + ") DISTRIBUTE BY HASH(id)", "CREATE TABLE " + schema
                    + ".t_nopk (id int, name varchar(20), " + ServerRun.EXTEND_COLUMNS + ") DISTRIBUTE BY HASH(id)");
            runs.add(start("cdc.json", schema, ServerRun.EXTEND_ARGS, "-FILE_NUM", fileNum, "-THREAD_COUNT", "3"));
        }
        List<String> first = new ArrayList<>();
        List<String> second = new ArrayList<>();
        List<String> expected = new ArrayList<>();
        // Each of ids 1 to 12 gets an insert and an update to b in both tables; then ids 3, 6, 9
        // and 12 are deleted and the rest renamed c<id>, leaving 8 rows, e.g. 1:c1, 2:c2, 4:c4.
        for (int id = 1; id <= 12; id++) {
            for (String table : Arrays.asList("S1.T_PK", "S1.T_NOPK")) {
                first.add(insert(table, id, "a"));
                first.add(update(table, id, "a", "b"));
                second.add(id % 3 == 0 ? delete(table, id, "b") : update(table, id, "b", "c" + id));
            }
            if (id % 3 != 0) {
                expected.add(id + ":c" + id);
            }
        }
        for (ServerRun server : runs) {
            String topic = server.instanceDir.getName();
            // The "_<millis>" suffix added by createTopic is cut off to get the schema back, e.g.
            // write_files4_1700000000000 gives write_files4.
            String schema = topic.substring(0, topic.lastIndexOf('_'));
            ServerRun.produce(topic, first.toArray());
            // All 12 rows at name b mean the first batch is written before the second is sent, so
            // the two stay separate batches.
            server.awaitRows("SELECT count(*) FROM " + schema + ".t_nopk WHERE name = 'b'", "12");
            ServerRun.produce(topic, second.toArray());
            for (String table : Arrays.asList("t_pk", "t_nopk")) {
                server.awaitRows("SELECT id || ':' || name FROM " + schema + "." + table + " ORDER BY id",
                        expected.toArray(new String[0]));
            }
            // file number 1 writes buffer by buffer, 2 to 4 the buffers of a batch in one go
            server.awaitOutput(schema.endsWith("1") ? "process one buffer mix" : "process 1 buffers mix");
            for (int hash = 0; hash < 3; hash++) {
                // With THREAD_COUNT 3, threads hash0 to hash2 must each have started.
                server.awaitOutput("-hash" + hash + " thread start");
            }
        }
    }

    private ServerRun start(String eventType, String schema, List<String> common, String... options)
            throws Exception {
        String topic = ServerRun.createTopic(schema, 1);
        File instance = new File(dir, topic);
        // The topic name is unique, so the folder is new.
        instance.mkdirs();
        List<String> all = new ArrayList<>(common);
        all.addAll(Arrays.asList(options));
        all.addAll(Arrays.asList("-APP_DATA_SOURCE_INITIAL_SIZE", "2"));
        ServerRun server = ServerRun.start(instance, topic, eventType, schema, all);
        servers.add(server);
        return server;
    }
}
