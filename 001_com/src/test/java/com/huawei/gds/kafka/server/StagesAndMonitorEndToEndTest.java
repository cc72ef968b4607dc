package com.huawei.gds.kafka.server;

import static com.huawei.gds.kafka.server.ServerRun.insert;
import static com.huawei.gds.kafka.server.ServerRun.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The test stages of option APP_STREAM_STAGE and the health monitor (see {@link ServerRun}): in stage poll the
 * records are polled, in cache they reach RtTunnel and in ready the mixed batch task, and none is written; the
 * monitor stops a pipeline that failed (an error under the blocking table-error policy) while the pipeline of the
 * other partition goes on, and with EXIT_SYSTEM_WHEN_PIPELINE_STOP the process ends with status 1.
 */
class StagesAndMonitorEndToEndTest {
    private static final String SCHEMA = "stages_e2e";

    /**
     * STAGE_LINES[i] is the line that STAGES[i] logs; the two arrays must stay paired.
     */
    private static final String[] STAGES = {"poll", "cache", "ready"};

    private static final String[] STAGE_LINES = {"test poll scenes completed poll",
        "test cache scenes, cached to buffer", "test ready scenes, ready sync to table"};

    @TempDir
    File tempDir;

    @Test
    void stagesEndBatchesBeforeWriting() throws Exception {
        List<String> tables = new ArrayList<>();
        for (String stage : STAGES) {
            tables.add("CREATE TABLE " + SCHEMA + ".t_" + stage + " (id int PRIMARY KEY, name varchar(20), "
                    + ServerRun.EXTEND_COLUMNS + ")");
        }
        ServerRun.recreateSchema(SCHEMA, tables.toArray(new String[0]));
        List<ServerRun> servers = new ArrayList<>();
        try {
            // Every stage gets its own topic, folder and server, and all are started before any
            // wait, so they run side by side.
            for (String stage : STAGES) {
                String topic = ServerRun.createTopic("stage_" + stage, 1);
                List<String> options = new ArrayList<>(ServerRun.EXTEND_ARGS);
                options.addAll(Arrays.asList("-APP_STREAM_STAGE", stage));
                servers.add(ServerRun.start(folder(stage), topic, "cdc.json", SCHEMA, options));
                // a mixed batch, which the ready stage stops in MixFileProcessorTask
                String table = "S1.T_" + stage.toUpperCase(Locale.ROOT);
                produce(topic, 0, insert(table, 1, "a"), update(table, 1, "a", "b"));
            }
            for (int i = 0; i < STAGES.length; i++) {
                // The stage line shows the batch reached that stage; the count check below then
                // shows nothing was written.
                servers.get(i).awaitOutput(STAGE_LINES[i]);
            }
            // the hungry time of one second passed: a default run would have written by now
            Thread.sleep(3000L);
            for (String stage : STAGES) {
                assertEquals(Collections.singletonList("0"),
                        ServerRun.queryStrings("SELECT count(*) FROM " + SCHEMA + ".t_" + stage), stage);
            }
        } finally {
            // Closing in finally keeps a failed assertion from leaving servers running.
            for (ServerRun server : servers) {
                server.close();
            }
        }
    }

    @Test
    void monitorStopsTheFailedPipelineAndExitsWhenSet() throws Exception {
        ServerRun.recreateSchema(SCHEMA, "CREATE TABLE " + SCHEMA + ".t_ok (id int PRIMARY KEY, name varchar(20), "
                + ServerRun.EXTEND_COLUMNS + ")");
        String rows = "SELECT id || ':' || name FROM " + SCHEMA + ".t_ok ORDER BY id";
        // Two partitions give two pipelines, so one can fail while the other goes on.
        String topic = ServerRun.createTopic("monitor", 2);
        try (ServerRun server = ServerRun.start(folder("monitor"), topic, "cdc.json", SCHEMA, ServerRun.EXTEND_ARGS)) {
            // no table of that name: the pipeline of partition 0 fails and the monitor stops it
            produce(topic, 0, insert("S1.T_MISSING", 1, "x"));
            // Pipelines are named Topic_<topic>_Partition_<n>.
            server.awaitOutput("pipeline Topic_" + topic + "_Partition_0 stopped");
            // more passes of the monitor (one each five seconds) count the stopped pipeline no more
            Thread.sleep(11000L);
            produce(topic, 1, insert("S1.T_OK", 1, "a"));
            server.awaitRows(rows, "1:a");
            // Partition 1 still wrote after partition 0 stopped; now it fails the same way.
            produce(topic, 1, insert("S1.T_MISSING", 2, "y"));
            server.awaitOutput("pipeline Topic_" + topic + "_Partition_1 stopped");
        }

        // The schema is not recreated, so row 1:a from the first server is still there.
        String exitTopic = ServerRun.createTopic("exit", 2);
        List<String> options = new ArrayList<>(ServerRun.EXTEND_ARGS);
        options.addAll(Arrays.asList("-EXIT_SYSTEM_WHEN_PIPELINE_STOP", "true"));
        try (ServerRun server = ServerRun.start(folder("exit"), exitTopic, "cdc.json", SCHEMA, options)) {
            // A row written through partition 1 shows the server works before partition 0 fails.
            produce(exitTopic, 1, insert("S1.T_OK", 2, "b"));
            server.awaitRows(rows, "1:a", "2:b");
            produce(exitTopic, 0, insert("S1.T_MISSING", 1, "x"));
            assertTrue(server.process.waitFor(60, TimeUnit.SECONDS), "the server did not end\n" + server.output());
            // The exit status must be 1 once a pipeline stops and the exit option is on.
            assertEquals(1, server.process.exitValue());
            assertTrue(server.output().contains("pipeline is broken, pipeline name : Topic_" + exitTopic
                    + "_Partition_0"), server.output());
        }
    }

    private File folder(String name) {
        File folder = new File(tempDir, name);
        // The folder must be new, so names must differ within one test.
        assertTrue(folder.mkdir());
        return folder;
    }

    /**
     * Unlike ServerRun.produce, this takes the partition and String values; flush waits for the
     * sends to complete.
     */
    private static void produce(String topic, int partition, String... messages) throws Exception {
        Properties props = ServerRun.kafkaProperties();
        props.put("key.serializer", StringSerializer.class.getName());
        props.put("value.serializer", StringSerializer.class.getName());
        try (KafkaProducer<String, String> producer = new KafkaProducer<>(props)) {
            for (String message : messages) {
                producer.send(new ProducerRecord<>(topic, partition, null, message));
            }
            producer.flush();
        }
    }
}
