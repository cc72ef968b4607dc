package com.huawei.gds.kafka.server;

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
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.apache.kafka.common.serialization.StringSerializer;

/**
 * The streaming server run as its users run it: GDSKafkaServer's main in a JVM of its own, against the Kafka
 * broker on 127.0.0.1:9092 and the target database stand-in on 127.0.0.1:54330 (both started by
 * stubs/services), with an instance folder that holds druid.properties and receives server.out.
 */
final class ServerRun implements AutoCloseable {
    /**
     * The broker's plaintext port as stubs/services takes it (KAFKA_PORT, default 9092); its SASL_PLAINTEXT
     * (PLAIN) listener is on the port two above, its SSL listener three above, its Kerberos (GSSAPI) listener four
     * above and its SASL_SSL listener five above.
     */
    static final int KAFKA_PORT = Integer.parseInt(System.getenv().getOrDefault("KAFKA_PORT", "9092"));

    /**
     * All servers, producers and admin clients use the plaintext listener.
     */
    static final String KAFKA = "127.0.0.1:" + KAFKA_PORT;

    static final String DWS_HOST = "127.0.0.1:54330";

    /**
     * The six extension columns of a target table, named as {@link #EXTEND_ARGS} names them.
     */
    static final String EXTEND_COLUMNS = "src varchar(128), op_type varchar(8), op_ts varchar(64), "
            + "cur_ts varchar(64), op_pos varchar(16), pos bigint";

    static final List<String> EXTEND_ARGS = Collections.unmodifiableList(Arrays.asList(
            "-EXTEND_FIELD_SOURCE_NAME", "src", "-EXTEND_FIELD_OPTYPE_NAME", "op_type",
            "-EXTEND_FIELD_OPTS_NAME", "op_ts", "-EXTEND_FIELD_CURRENTTS_NAME", "cur_ts",
            "-EXTEND_FIELD_OPPOSITION_NAME", "op_pos", "-EXTEND_FIELD_POS_NAME", "pos"));

    /**
     * The longest one await call polls before it fails.
     */
    private static final long WAIT_MILLIS = 90000L;

    final File instanceDir;

    final Process process;

    private ServerRun(File instanceDir, Process process) {
        this.instanceDir = instanceDir;
        this.process = process;
    }

    /**
     * Starts the server with the broker, the target database (user, password and database dws), the given
     * topic, event type and schema, a data-hungry time of one second, then the other options.
     */
    static ServerRun start(File instanceDir, String topic, String eventType, String schema, List<String> options)
            throws IOException {
        return start(instanceDir, KAFKA, topic, eventType, schema, options);
    }

    /**
     * As above, reading from the given bootstrap servers.
     */
    static ServerRun start(File instanceDir, String kafka, String topic, String eventType, String schema,
            List<String> options) throws IOException {
        // Copied on every start; REPLACE_EXISTING lets a folder be started again.
        try (InputStream druid = ServerRun.class.getResourceAsStream("/gds-kafka/druid.properties")) {
            Files.copy(druid, new File(instanceDir, "druid.properties").toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // The child uses the test JVM's own java; under surefire the test class path is in
        // surefire.test.class.path, otherwise java.class.path is used.
        List<String> command = new ArrayList<>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                GDSKafkaServer.class.getName(),
                "-INSTANCEPATH", instanceDir.getPath(), "-KS", kafka, "-TOPIC", topic, "-SOURCE_EVENT_TYPE", eventType,
                "-DWS_H", DWS_HOST, "-DWS_U", "dws", "-DWS_P", "dws", "-DWS_D", "dws", "-DWS_S", schema,
                "-APP_DATA_HUNGRY_TIME", "1"));
        // The test's options come after the fixed arguments.
        command.addAll(options);
        // Output goes to a file rather than a pipe, so nothing has to drain it, and stderr is
        // merged into the same file.
        Process process = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(new File(instanceDir, "server.out")).start();
        return new ServerRun(instanceDir, process);
    }

    /**
     * A new topic of the given name prefix and partition count; returns its name.
     */
    static String createTopic(String prefix, int partitions) throws Exception {
        // The millisecond suffix keeps reruns off topics that still hold earlier messages; two
        // topics of the same prefix made in the same millisecond would clash.
        String topic = prefix + "_" + System.currentTimeMillis();
        try (Admin admin = Admin.create(kafkaProperties())) {
            // Replication factor 1 suits a single broker; creation is awaited for up to 30
            // seconds.
            admin.createTopics(Collections.singleton(new NewTopic(topic, partitions, (short) 1))).all()
                    .get(30, TimeUnit.SECONDS);
        }
        return topic;
    }

    static Properties kafkaProperties() {
        Properties kafka = new Properties();
        kafka.put("bootstrap.servers", KAFKA);
        return kafka;
    }

    /**
     * Sends the messages to partition 0 together, so that the server reads them as one batch; a message is a
     * String, a byte[] or null, optionally with its key as {key, value}. Returns how many were sent.
     */
    static int produce(String topic, Object... messages) throws Exception {
        Properties props = kafkaProperties();
        props.put("key.serializer", StringSerializer.class.getName());
        props.put("value.serializer", ByteArraySerializer.class.getName());
        try (KafkaProducer<String, byte[]> producer = new KafkaProducer<>(props)) {
            List<Future<RecordMetadata>> sent = new ArrayList<>();
            for (Object message : messages) {
                String key = null;
                Object value = message;
                // A {key, value} pair; element 0 must be a String or null.
                if (message instanceof Object[]) {
                    key = (String) ((Object[]) message)[0];
                    value = ((Object[]) message)[1];
                }
                // A null value stays null, a String is sent as UTF-8, and any other type fails the
                // cast.
                byte[] bytes = value == null || value instanceof byte[] ? (byte[]) value
                        : ((String) value).getBytes(StandardCharsets.UTF_8);
                // The partition is given explicitly so that every message goes to partition 0, in
                // the order given.
                sent.add(producer.send(new ProducerRecord<>(topic, 0, key, bytes)));
            }
            producer.flush();
            // Each send is awaited, so a failed send fails the test here instead of being lost.
            for (Future<RecordMetadata> future : sent) {
                future.get(30, TimeUnit.SECONDS);
            }
        }
        return messages.length;
    }

    /**
     * A cdc.json insert of the row (id, name) into the source table, e.g. S1.T1.
     */
    static String insert(String table, int id, String name) {
        return cdcJson(table, "I", null, row(id, name));
    }

    /**
     * A cdc.json update of the row of the id from the name before to the name after.
     */
    static String update(String table, int id, String before, String after) {
        return cdcJson(table, "U", row(id, before), row(id, after));
    }

    /**
     * A cdc.json delete of the row (id, name).
     */
    static String delete(String table, int id, String name) {
        return cdcJson(table, "D", row(id, name), null);
    }

    private static String row(int id, String name) {
        return "{\"id\":\"" + id + "\",\"name\":\"" + name + "\"}";
    }

    /**
     * A cdc.json message of the source table with the op type and the before and after images (JSON objects, or
     * null when the message has none).
     */
    static String cdcJson(String table, String op, String before, String after) {
        // A missing image is left out of the JSON, not written as null.
        return "{\"table\":\"" + table + "\",\"op_type\":\"" + op + "\",\"op_ts\":\"2024-01-01 00:00:00\","
                + "\"current_ts\":\"2024-01-01 00:00:01\""
                + (before == null ? "" : ",\"before\":" + before) + (after == null ? "" : ",\"after\":" + after) + "}";
    }

    /**
     * Waits until the query gives the expected rows (the first column of each, in the query's order).
     */
    void awaitRows(String query, String... expected) throws Exception {
        List<String> wanted = Arrays.asList(expected);
        // The last result is kept only for the failure message and is replaced on every poll.
        List<String> last = new ArrayList<>();
        await(() -> query + " gives " + wanted + ", not " + last, () -> {
            List<String> rows = queryStrings(query);
            last.clear();
            last.addAll(rows);
            return rows.equals(wanted);
        });
    }

    /**
     * Waits until the server's output holds the text, e.g. the partition assignment of a topic subscription.
     */
    void awaitOutput(String text) throws Exception {
        // read gives "" until server.out exists, so an early poll simply waits.
        await(() -> "output with " + text, () -> read(new File(instanceDir, "server.out")).contains(text));
    }

    void await(Supplier<String> what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + WAIT_MILLIS;
        // The condition is tried before the liveness check, so a condition met just as the process
        // ends still passes; a dead server fails at once instead of after 90 seconds.
        while (!condition.call()) {
            if (!process.isAlive() || System.currentTimeMillis() > end) {
                fail("waited in vain: " + what.get() + "\n" + output());
            }
            Thread.sleep(500L);
        }
    }

    /**
     * The last part of the server's output.
     */
    String output() throws IOException {
        String text = read(new File(instanceDir, "server.out"));
        // Only the last 4000 characters of the output are kept, e.g. 10000 characters give
        // characters 6000 to 9999.
        return text.substring(Math.max(0, text.length() - 4000));
    }

    static String read(File file) throws IOException {
        return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    /**
     * Only the first column is read, as text; an SQL NULL becomes a null entry.
     */
    static List<String> queryStrings(String query) throws SQLException {
        List<String> rows = new ArrayList<>();
        try (Connection connection = dws(); Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(query)) {
            while (resultSet.next()) {
                rows.add(resultSet.getString(1));
            }
        }
        return rows;
    }

    static void execute(String... sqls) throws SQLException {
        // The statements run in order on one connection; under JDBC's default auto-commit each
        // commits by itself, so a failing statement leaves the ones before it applied.
        try (Connection connection = dws(); Statement statement = connection.createStatement()) {
            for (String sql : sqls) {
                statement.execute(sql);
            }
        }
    }

    /**
     * Drops the schema with all it holds, creates it anew and runs the statements.
     */
    static void recreateSchema(String schema, String... sqls) throws SQLException {
        // Dropping with CASCADE first removes tables left over by earlier runs.
        List<String> all = new ArrayList<>(Arrays.asList("DROP SCHEMA IF EXISTS " + schema + " CASCADE",
                "CREATE SCHEMA " + schema));
        all.addAll(Arrays.asList(sqls));
        execute(all.toArray(new String[0]));
    }

    static Connection dws() throws SQLException {
        return DriverManager.getConnection("jdbc:postgresql://" + DWS_HOST + "/dws", "dws", "dws");
    }

    @Override
    public void close() throws InterruptedException {
        // A plain destroy first lets the server run its shutdown, which e.g. drops global temp
        // tables; after 30 seconds it is killed.
        process.destroy();
        if (!process.waitFor(30, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
    }
}
