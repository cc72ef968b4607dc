package com.huawei.gds.kafka.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The cdc.json run (see {@link ServerRun}): messages produced to a new topic become rows of a table with a
 * primary key (MERGE) and of one without (INSERT...SELECT and DELETE...USING), a mixed batch folds insert,
 * update and delete of one key, the next offset is committed to Kafka and to the offset file, and a restart
 * goes on from there.
 */
class CdcJsonEndToEndTest {
    private static final String SCHEMA = "cdc_e2e";

    private static final String PK_ROWS = "SELECT id || ':' || name FROM " + SCHEMA + ".t_pk ORDER BY id";

    /**
     * Ordered by name too, because ids repeat in the table without a key.
     */
    private static final String NOPK_ROWS = "SELECT id || ':' || name FROM " + SCHEMA + ".t_nopk ORDER BY id, name";

    @TempDir
    File instanceDir;

    @Test
    void changesBecomeRowsAndOffsetsAreCommitted() throws Exception {
        // One partition, so a single offset file and a single committed offset describe the whole
        // topic.
        String topic = ServerRun.createTopic("cdc_e2e", 1);
        String columns = "name varchar(50), d date, " + ServerRun.EXTEND_COLUMNS;
        ServerRun.execute("DROP SCHEMA IF EXISTS " + SCHEMA + " CASCADE", "CREATE SCHEMA " + SCHEMA,
                "CREATE TABLE " + SCHEMA + ".t_pk (id int PRIMARY KEY, " + columns
                        + ") WITH (ORIENTATION=ROW, COMPRESSION=NO) DISTRIBUTE BY HASH(id)",
                "CREATE TABLE " + SCHEMA + ".t_nopk (id int, " + columns
                        + ") WITH (ORIENTATION=ROW, COMPRESSION=NO) DISTRIBUTE BY HASH(id)");

        int sent;
        // The sum of messages sent equals the next offset to read, since the new topic starts at
        // offset 0.
        try (ServerRun server = ServerRun.start(instanceDir, topic, "cdc.json", SCHEMA, ServerRun.EXTEND_ARGS)) {
            // inserts only
            sent = ServerRun.produce(topic,
                    insert("T_PK", 1, "a", "2024-01-01"), insert("T_PK", 2, "b", "2024-01-02"),
                    insert("T_NOPK", 1, "x", "2024-01-01"), insert("T_NOPK", 2, "y", "2024-01-02"));
            server.awaitRows(PK_ROWS, "1:a", "2:b");
            server.awaitRows(NOPK_ROWS, "1:x", "2:y");

            // a mixed batch: updates and deletes of those rows, I, U and D of one new key, I and U of another;
            // (1, "23") and (12, "3") are two rows of the table without a primary key
            sent += ServerRun.produce(topic,
                    update("T_PK", 1, "a", "a2", "2024-01-01"), delete("T_PK", 2, "b", "2024-01-02"),
                    insert("T_PK", 3, "c", "2024-03-01"), update("T_PK", 3, "c", "c2", "2024-03-01"),
                    delete("T_PK", 3, "c2", "2024-03-01"),
                    insert("T_PK", 4, "e", "2024-03-01"), update("T_PK", 4, "e", "e2", "2024-03-01"),
                    update("T_NOPK", 1, "x", "x2", "2024-01-01"), delete("T_NOPK", 2, "y", "2024-01-02"),
                    insert("T_NOPK", 5, "p", "2024-03-01"), update("T_NOPK", 5, "p", "q", "2024-03-01"),
                    delete("T_NOPK", 5, "q", "2024-03-01"),
                    insert("T_NOPK", 1, "23", "2024-03-01"), insert("T_NOPK", 12, "3", "2024-03-01"));
            // Key 3 is inserted, updated and deleted in one batch and leaves no row; key 4 ends as
            // its update.
            server.awaitRows(PK_ROWS, "1:a2", "4:e2");
            // Key 5 leaves no row. The updated row 1 and the two new rows stay apart.
            server.awaitRows(NOPK_ROWS, "1:23", "1:x2", "12:3");

            // The offset file is named <topic>_Kafka_offset_partition_<n>.ini in the instance
            // folder.
            File offsetFile = new File(instanceDir, topic + "_Kafka_offset_partition_0.ini");
            String next = String.valueOf(sent);
            // Polls, because the file is written some time after the rows appear.
            server.await(() -> "offset file " + offsetFile + " holds " + next,
                () -> next.equals(ServerRun.read(offsetFile).trim()));
            try (Admin admin = Admin.create(ServerRun.kafkaProperties())) {
                // Without -GROUP_ID the consumer group is <topic>-group.
                OffsetAndMetadata committed = admin.listConsumerGroupOffsets(topic + "-group")
                        .partitionsToOffsetAndMetadata().get(30, TimeUnit.SECONDS)
                        .get(new TopicPartition(topic, 0));
                assertEquals(sent, committed.offset());
            }
        }

        // sent while the server is down: the restarted server reads it, and only it
        ServerRun.produce(topic, delete("T_PK", 4, "e2", "2024-03-01"));
        try (ServerRun server = ServerRun.start(instanceDir, topic, "cdc.json", SCHEMA, ServerRun.EXTEND_ARGS)) {
            // The table without a key still holds exactly three rows, so nothing before the
            // committed offset was read again.
            server.awaitRows(PK_ROWS, "1:a2");
            server.awaitRows(NOPK_ROWS, "1:23", "1:x2", "12:3");
        }
    }

    /**
     * Two topics read in the one consumer group given, into a table named in the messages without schema, whose
     * key is a unique index of two columns and which has no extension columns (without an op type column, batches of
     * inserts only or deletes only): an insert on each topic, then a delete.
     */
    @Test
    void oneGroupOfTwoTopicsWritesTableWithoutSchemaAndExtendFields() throws Exception {
        String first = ServerRun.createTopic("cdc_e2e_a", 1);
        String second = ServerRun.createTopic("cdc_e2e_b", 1);
        String rows = "SELECT id || ':' || name || ':' || d FROM cdc_e2e_uq.t_uq ORDER BY id";
        ServerRun.execute("DROP SCHEMA IF EXISTS cdc_e2e_uq CASCADE", "CREATE SCHEMA cdc_e2e_uq",
                "CREATE TABLE cdc_e2e_uq.t_uq (id int NOT NULL, name varchar(50) NOT NULL, d date, UNIQUE (id, name))");
        // Topics are given comma separated, with one explicit group for both.
        try (ServerRun server = ServerRun.start(instanceDir, first + "," + second, "cdc.json", "cdc_e2e_uq",
                Arrays.asList("-GROUP_ID", first + "-group", "-IS_NEED_EXTEND_FIELDS", "false"))) {
            // The table name carries no schema, so the target is the schema passed to the server.
            ServerRun.produce(first, ServerRun.cdcJson("T_UQ", "I", null, image(1, "a", "2024-01-01")));
            ServerRun.produce(second, ServerRun.cdcJson("T_UQ", "I", null, image(2, "b", "2024-01-02")));
            server.awaitRows(rows, "1:a:2024-01-01", "2:b:2024-01-02");

            // The delete finds its row through the unique index on (id, name).
            ServerRun.produce(second, ServerRun.cdcJson("T_UQ", "D", image(2, "b", "2024-01-02"), null));
            server.awaitRows(rows, "1:a:2024-01-01");
        }
    }

    private static String insert(String table, int id, String name, String date) {
        return ServerRun.cdcJson("S1." + table, "I", null, image(id, name, date));
    }

    private static String update(String table, int id, String before, String after, String date) {
        return ServerRun.cdcJson("S1." + table, "U", image(id, before, date), image(id, after, date));
    }

    private static String delete(String table, int id, String name, String date) {
        return ServerRun.cdcJson("S1." + table, "D", image(id, name, date), null);
    }

    private static String image(int id, String name, String date) {
        // All values in an image are JSON strings, id and date included.
        return "{\"id\":\"" + id + "\",\"name\":\"" + name + "\",\"d\":\"" + date + "\"}";
    }
}
