package com.huawei.gds.kafka.server;

import static com.huawei.gds.kafka.server.ServerRun.insert;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Offsets of the streaming server (see {@link ServerRun}): the consumer strategies latest and earliest, the offset
 * file forced over Kafka's committed offset, ONLY_CONSUME mode on one partition and range, and the table-error
 * policy non-block with its table position file under tablePosFile/. The committed strategy with its offset file
 * and restart is CdcJsonEndToEndTest's.
 */
class OffsetsEndToEndTest {
    private static final String SCHEMA = "offsets_e2e";

    private static final String ROWS = "SELECT id || ':' || name FROM " + SCHEMA + ".t1 ORDER BY id";

    private static final String COLUMNS = " (id int PRIMARY KEY, name varchar(20), " + ServerRun.EXTEND_COLUMNS + ")";

    @TempDir
    File instanceDir;

    @Test
    void latestSkipsWhatIsThereAndEarliestReadsAll() throws Exception {
        String topic = ServerRun.createTopic("offsets_strategy", 1);
        ServerRun.recreateSchema(SCHEMA, "CREATE TABLE " + SCHEMA + ".t1" + COLUMNS);
        ServerRun.produce(topic, insert("S1.T1", 1, "a"), insert("S1.T1", 2, "b"), insert("S1.T1", 3, "c"));
        List<String> latest = options("-KAFKA_CONSUMER_STRATEGY", "latest");

        // latest starts at the end: only what arrives after the start is read
        try (ServerRun server = ServerRun.start(instanceDir, topic, "cdc.json", SCHEMA, latest)) {
            // A record produced before the consumer set its position at the end would be skipped
            // as well, and the test would fail.
            awaitPosition(server, topic);
            ServerRun.produce(topic, insert("S1.T1", 4, "d"));
            server.awaitRows(ROWS, "4:d");
        }
        // and again at the end on a restart: what was sent while it was down is skipped
        ServerRun.produce(topic, insert("S1.T1", 5, "e"));
        try (ServerRun server = ServerRun.start(instanceDir, topic, "cdc.json", SCHEMA, latest)) {
            awaitPosition(server, topic);
            ServerRun.produce(topic, insert("S1.T1", 6, "f"));
            // Id 5 was sent while the server was down and is skipped.
            server.awaitRows(ROWS, "4:d", "6:f");
        }
        // earliest reads the partition from its start, though the group has committed its end
        ServerRun.execute("TRUNCATE " + SCHEMA + ".t1");
        // Earliest ignores the group's committed offset and replays all six records after the
        // truncate.
        try (ServerRun server = ServerRun.start(instanceDir, topic, "cdc.json", SCHEMA,
                options("-KAFKA_CONSUMER_STRATEGY", "earliest"))) {
            server.awaitRows(ROWS, "1:a", "2:b", "3:c", "4:d", "5:e", "6:f");
        }
    }

    @Test
    void forcedOffsetFileWinsOverCommittedOffset() throws Exception {
        String topic = ServerRun.createTopic("offsets_force", 1);
        ServerRun.recreateSchema(SCHEMA, "CREATE TABLE " + SCHEMA + ".t1" + COLUMNS);
        // sent is 3. Committing it for the group places Kafka's position after every record, so
        // without the forced file nothing would be read.
        int sent = ServerRun.produce(topic, insert("S1.T1", 1, "a"), insert("S1.T1", 2, "b"), insert("S1.T1", 3, "c"));
        try (Admin admin = Admin.create(ServerRun.kafkaProperties())) {
            // The server's consumer group is the topic name followed by "-group".
            admin.alterConsumerGroupOffsets(topic + "-group", Collections.singletonMap(new TopicPartition(topic, 0),
                    new OffsetAndMetadata(sent))).all().get(30, TimeUnit.SECONDS);
        }
        // the offset file set back to 1, as a user edits it
        File offsetFile = new File(instanceDir, topic + "_Kafka_offset_partition_0.ini");
        Files.write(offsetFile.toPath(), "1".getBytes(StandardCharsets.UTF_8));

        try (ServerRun server = ServerRun.start(instanceDir, topic, "cdc.json", SCHEMA,
                options("-APP_FORCE_OFFSET", "true"))) {
            // From offset 1 the records at offsets 1 and 2, ids 2 and 3, are read. The file then
            // holds 3, the next offset.
            server.awaitRows(ROWS, "2:b", "3:c");
            server.await(() -> "offset file holds " + sent, () -> ServerRun.read(offsetFile).trim().equals(String.valueOf(sent)));
        }
    }

    @Test
    void onlyConsumeReadsTheRangeOfOnePartitionAndEnds() throws Exception {
        String topic = ServerRun.createTopic("offsets_range", 2);
        ServerRun.recreateSchema(SCHEMA, "CREATE TABLE " + SCHEMA + ".t1" + COLUMNS);
        // This record of id 9 must not be read; only partition 1 is of interest.
        ServerRun.produce(topic, insert("S1.T1", 9, "other partition"));
        Properties props = ServerRun.kafkaProperties();
        props.put("key.serializer", StringSerializer.class.getName());
        props.put("value.serializer", StringSerializer.class.getName());
        try (KafkaProducer<String, String> producer = new KafkaProducer<>(props)) {
            for (int id = 1; id <= 5; id++) {
                // Sent to partition 1 alone, so ids 1 to 5 sit at offsets 0 to 4.
                producer.send(new ProducerRecord<>(topic, 1, null, insert("S1.T1", id, "p1")))
                        .get(30, TimeUnit.SECONDS);
            }
        }

        // Offsets 1 to 3 are read, both ends included: ids 2, 3 and 4. The file then holds 4, the
        // offset after the end.
        try (ServerRun server = ServerRun.start(instanceDir, topic, "cdc.json", SCHEMA, options("-APP_MODE",
                "only_consume", "-INTEREST_PARTITION", "1", "-OFFSET_BEGIN", "1", "-OFFSET_END", "3"))) {
            // the server ends by itself once the end offset is written
            assertTrue(server.process.waitFor(90, TimeUnit.SECONDS), server.output());
            assertEquals(Arrays.asList("2:p1", "3:p1", "4:p1"), ServerRun.queryStrings(ROWS));
            // Only-consume mode keeps its own offset file, named with "-only-consume", apart from
            // the normal one.
            assertEquals("4", ServerRun.read(new File(instanceDir,
                    topic + "-only-consume_Kafka_offset_partition_1.ini")).trim());
        }
    }

    @Test
    void nonBlockRecordsTheFailedTableAndCatchesItUpOnRestart() throws Exception {
        String topic = ServerRun.createTopic("offsets_nonblock", 1);
        // t2's names are too long for it: its rows fail
        ServerRun.recreateSchema(SCHEMA, "CREATE TABLE " + SCHEMA + ".t1" + COLUMNS, "CREATE TABLE " + SCHEMA
                + ".t2 (id int PRIMARY KEY, name varchar(3), " + ServerRun.EXTEND_COLUMNS + ")");
        String t2Rows = "SELECT id || ':' || name FROM " + SCHEMA + ".t2 ORDER BY id";
        // Offsets 0 to 4. The t2 records are at offsets 1 and 3.
        ServerRun.produce(topic, insert("S1.T1", 1, "a"), insert("S1.T2", 1, "long1"), insert("S1.T1", 2, "b"),
                insert("S1.T2", 2, "long2"), insert("S1.T1", 3, "c"));
        List<String> nonBlock = options("-APP_TABLE_ERROR_HANDLE_POLICY", "non-block");
        File tablePosFile = new File(instanceDir, "tablePosFile/Topic_" + topic + "_Partition_0.offset");

        try (ServerRun server = ServerRun.start(instanceDir, topic, "cdc.json", SCHEMA, nonBlock)) {
            server.awaitRows(ROWS, "1:a", "2:b", "3:c");
            // t2 is recorded with the offset it is to be read again from
            server.await(() -> tablePosFile + " holds s1.t2 0",
                () -> ServerRun.read(tablePosFile).equals("s1.t2 0\n"));
            // later records of the failed table are skipped, the other table goes on
            ServerRun.produce(topic, insert("S1.T2", 3, "ok"), insert("S1.T1", 4, "d"));
            server.awaitRows(ROWS, "1:a", "2:b", "3:c", "4:d");
            File offsetFile = new File(instanceDir, topic + "_Kafka_offset_partition_0.ini");
            // Seven records at offsets 0 to 6 leave 7 as the next offset, though t2 failed.
            server.await(() -> "offset file holds 7", () -> ServerRun.read(offsetFile).trim().equals("7"));
            // "ok" would fit in varchar(3) and is still absent: every t2 record after the failure
            // is skipped.
            assertEquals(Collections.emptyList(), ServerRun.queryStrings(t2Rows));
        }

        // once t2 is mended, a restart reads t2 from its recorded offset and t1 not again
        ServerRun.execute("ALTER TABLE " + SCHEMA + ".t2 ALTER COLUMN name TYPE varchar(20)",
                "TRUNCATE " + SCHEMA + ".t1");
        // t2 is read from its recorded offset and gets all three rows. t1 was truncated and stays
        // empty, so its records are not read again.
        try (ServerRun server = ServerRun.start(instanceDir, topic, "cdc.json", SCHEMA, nonBlock)) {
            server.awaitRows(t2Rows, "1:long1", "2:long2", "3:ok");
            // The position file is emptied once t2 has caught up.
            server.await(() -> tablePosFile + " emptied", () -> ServerRun.read(tablePosFile).isEmpty());
            assertEquals(Collections.emptyList(), ServerRun.queryStrings(ROWS));
        }
    }

    /**
     * Waits until the consumer has resolved its start position, so that what is produced next comes after it.
     */
    private static void awaitPosition(ServerRun server, String topic) throws Exception {
        // The consumer's log line for this topic's partition 0, printed once its start offset is
        // set.
        server.awaitOutput("Resetting offset for partition " + topic + "-0 to position");
    }

    private static List<String> options(String... options) {
        List<String> all = new ArrayList<>(ServerRun.EXTEND_ARGS);
        all.addAll(Arrays.asList(options));
        return all;
    }
}
