package com.huawei.gds.kafka.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The streaming server run as its users run it, in a JVM of its own, against the Kafka broker on
 * 127.0.0.1:9092 and the target database stand-in on 127.0.0.1:54330 (both started by
 * stubs/services): cdc.json messages produced to a new topic become rows of a table with a primary
 * key (MERGE) and of one without (INSERT...SELECT and DELETE...USING), a mixed batch folds insert,
 * update and delete of one key, and the next offset is committed to Kafka and to the offset file.
 */
class CdcJsonEndToEndTest {
    private static final String KAFKA = "127.0.0.1:9092";

    private static final String DWS_HOST = "127.0.0.1:54330";

    private static final String SCHEMA = "cdc_e2e";

    private static final String COLUMNS = "name varchar(50), d date, src varchar(128), op_type varchar(8), "
            + "op_ts varchar(64), cur_ts varchar(64), op_pos varchar(16), pos bigint";

    private static final long WAIT_MILLIS = 90000L;

    @TempDir
    File instanceDir;

    @Test
    void changesBecomeRowsAndOffsetsAreCommitted() throws Exception {
        String topic = "cdc_e2e_" + System.currentTimeMillis();
        createTargetTables();
        Properties kafka = new Properties();
        kafka.put("bootstrap.servers", KAFKA);
        try (Admin admin = Admin.create(kafka)) {
            admin.createTopics(Collections.singleton(new NewTopic(topic, 1, (short) 1))).all()
                    .get(30, TimeUnit.SECONDS);
        }
        try (InputStream druid = getClass().getResourceAsStream("/gds-kafka/druid.properties")) {
            Files.copy(druid, new File(instanceDir, "druid.properties").toPath(), StandardCopyOption.REPLACE_EXISTING);
        }

        Process server = startServer(topic);
        try {
            // inserts only
            int sent = produce(topic,
                    insert("T_PK", 1, "a", "2024-01-01"), insert("T_PK", 2, "b", "2024-01-02"),
                    insert("T_NOPK", 1, "x", "2024-01-01"), insert("T_NOPK", 2, "y", "2024-01-02"));
            awaitRows(server, "SELECT id || ':' || name FROM " + SCHEMA + ".t_pk", "1:a", "2:b");
            awaitRows(server, "SELECT id || ':' || name FROM " + SCHEMA + ".t_nopk", "1:x", "2:y");

            // a mixed batch: updates and deletes of those rows, I, U and D of one new key, I and U of another;
            // (1, "23") and (12, "3") are two rows of the table without a primary key
            sent += produce(topic,
                    update("T_PK", 1, "a", "a2", "2024-01-01"), delete("T_PK", 2, "b", "2024-01-02"),
                    insert("T_PK", 3, "c", "2024-03-01"), update("T_PK", 3, "c", "c2", "2024-03-01"),
                    delete("T_PK", 3, "c2", "2024-03-01"),
                    insert("T_PK", 4, "e", "2024-03-01"), update("T_PK", 4, "e", "e2", "2024-03-01"),
                    update("T_NOPK", 1, "x", "x2", "2024-01-01"), delete("T_NOPK", 2, "y", "2024-01-02"),
                    insert("T_NOPK", 5, "p", "2024-03-01"), update("T_NOPK", 5, "p", "q", "2024-03-01"),
                    delete("T_NOPK", 5, "q", "2024-03-01"),
                    insert("T_NOPK", 1, "23", "2024-03-01"), insert("T_NOPK", 12, "3", "2024-03-01"));
            awaitRows(server, "SELECT id || ':' || name FROM " + SCHEMA + ".t_pk", "1:a2", "4:e2");
            awaitRows(server, "SELECT id || ':' || name FROM " + SCHEMA + ".t_nopk", "1:23", "1:x2", "12:3");

            File offsetFile = new File(instanceDir, topic + "_Kafka_offset_partition_0.ini");
            String next = String.valueOf(sent);
            await(server, () -> "offset file " + offsetFile + " holds " + next,
                () -> offsetFile.isFile() && next.equals(readFile(offsetFile).trim()));
            try (Admin admin = Admin.create(kafka)) {
                OffsetAndMetadata committed = admin.listConsumerGroupOffsets(topic + "-group")
                        .partitionsToOffsetAndMetadata().get(30, TimeUnit.SECONDS)
                        .get(new TopicPartition(topic, 0));
                assertEquals(sent, committed.offset());
            }
        } finally {
            server.destroy();
            if (!server.waitFor(30, TimeUnit.SECONDS)) {
                server.destroyForcibly();
            }
        }
    }

    private static void createTargetTables() throws SQLException {
        try (Connection connection = dws(); Statement statement = connection.createStatement()) {
            statement.execute("DROP SCHEMA IF EXISTS " + SCHEMA + " CASCADE");
            statement.execute("CREATE SCHEMA " + SCHEMA);
            statement.execute("CREATE TABLE " + SCHEMA + ".t_pk (id int PRIMARY KEY, " + COLUMNS
                    + ") WITH (ORIENTATION=ROW, COMPRESSION=NO) DISTRIBUTE BY HASH(id)");
            statement.execute("CREATE TABLE " + SCHEMA + ".t_nopk (id int, " + COLUMNS
                    + ") WITH (ORIENTATION=ROW, COMPRESSION=NO) DISTRIBUTE BY HASH(id)");
        }
    }

    private Process startServer(String topic) throws IOException {
        List<String> command = new ArrayList<>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                GDSKafkaServer.class.getName(),
                "-INSTANCEPATH", instanceDir.getPath(), "-KS", KAFKA, "-TOPIC", topic, "-SOURCE_EVENT_TYPE", "cdc.json",
                "-DWS_H", DWS_HOST, "-DWS_U", "dws", "-DWS_P", "dws", "-DWS_D", "dws", "-DWS_S", SCHEMA,
                "-EXTEND_FIELD_SOURCE_NAME", "src", "-EXTEND_FIELD_OPTYPE_NAME", "op_type",
                "-EXTEND_FIELD_OPTS_NAME", "op_ts", "-EXTEND_FIELD_CURRENTTS_NAME", "cur_ts",
                "-EXTEND_FIELD_OPPOSITION_NAME", "op_pos", "-EXTEND_FIELD_POS_NAME", "pos",
                "-APP_DATA_HUNGRY_TIME", "1"));
        return new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(new File(instanceDir, "server.out")).start();
    }

    private static int produce(String topic, String... messages) throws Exception {
        Properties props = new Properties();
        props.put("bootstrap.servers", KAFKA);
        props.put("key.serializer", StringSerializer.class.getName());
        props.put("value.serializer", StringSerializer.class.getName());
        try (KafkaProducer<String, String> producer = new KafkaProducer<>(props)) {
            // sent together, so that the server reads them as one batch
            List<Future<RecordMetadata>> sent = new ArrayList<>();
            for (String message : messages) {
                sent.add(producer.send(new ProducerRecord<>(topic, 0, null, message)));
            }
            producer.flush();
            for (Future<RecordMetadata> future : sent) {
                future.get(30, TimeUnit.SECONDS);
            }
        }
        return messages.length;
    }

    private static String insert(String table, int id, String name, String date) {
        return message(table, "I", null, image(id, name, date));
    }

    private static String update(String table, int id, String before, String after, String date) {
        return message(table, "U", image(id, before, date), image(id, after, date));
    }

    private static String delete(String table, int id, String name, String date) {
        return message(table, "D", image(id, name, date), null);
    }

    private static String image(int id, String name, String date) {
        return "{\"id\":\"" + id + "\",\"name\":\"" + name + "\",\"d\":\"" + date + "\"}";
    }

    private static String message(String table, String op, String before, String after) {
        return "{\"table\":\"S1." + table + "\",\"op_type\":\"" + op + "\",\"op_ts\":\"2024-01-01 00:00:00\","
                + "\"current_ts\":\"2024-01-01 00:00:01\""
                + (before == null ? "" : ",\"before\":" + before) + (after == null ? "" : ",\"after\":" + after) + "}";
    }

    private void awaitRows(Process server, String query, String... expected) throws Exception {
        List<String> wanted = Arrays.asList(expected);
        List<String> last = new ArrayList<>();
        await(server, () -> query + " gives " + wanted + ", not " + last, () -> {
            List<String> rows = new ArrayList<>();
            try (Connection connection = dws(); Statement statement = connection.createStatement();
                 ResultSet resultSet = statement.executeQuery(query + " ORDER BY id, name")) {
                while (resultSet.next()) {
                    rows.add(resultSet.getString(1));
                }
            }
            last.clear();
            last.addAll(rows);
            return rows.equals(wanted);
        });
    }

    private void await(Process server, Supplier<String> what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + WAIT_MILLIS;
        while (!condition.call()) {
            if (!server.isAlive() || System.currentTimeMillis() > end) {
                fail("waited in vain: " + what.get() + "\n" + tail(new File(instanceDir, "server.out")));
            }
            Thread.sleep(500L);
        }
    }

    private static String tail(File file) throws IOException {
        String text = file.isFile() ? readFile(file) : "";
        return text.substring(Math.max(0, text.length() - 4000));
    }

    private static String readFile(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static Connection dws() throws SQLException {
        return DriverManager.getConnection("jdbc:postgresql://" + DWS_HOST + "/dws", "dws", "dws");
    }
}
