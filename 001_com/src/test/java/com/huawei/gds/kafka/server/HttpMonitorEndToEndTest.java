/*
 * Runs the streaming server against a real topic and schema, then reads its HTTP monitor as a
 * client would. A port is held busy so the server has to move past it. Three change records are
 * produced, and the test waits until the host file exists and the monitor reports both inserts. It
 * then checks the JSON body of a POST and the status of an unknown path. The call helper turns
 * non-200 statuses and I/O failures during the request into strings, so a server not yet listening
 * only leaves the polling condition false.
 */
package com.huawei.gds.kafka.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The HTTP server of the streaming server (see {@link ServerRun}): started on the next free port from the
 * configured one, saved to gds-kafka.host, it answers GET and JSON POST on /monitor with the configuration and
 * each pipeline's row counts, and 404 on any other path.
 */
class HttpMonitorEndToEndTest {
    private static final String SCHEMA = "http_e2e";

    @TempDir
    File instanceDir;

    @Test
    void monitorAnswersPipelineStatisticsAndOtherPathsGet404() throws Exception {
        String topic = ServerRun.createTopic(SCHEMA, 1);
        ServerRun.execute("DROP SCHEMA IF EXISTS " + SCHEMA + " CASCADE", "CREATE SCHEMA " + SCHEMA,
                "CREATE TABLE " + SCHEMA + ".t1 (id int PRIMARY KEY, name varchar(20), " + ServerRun.EXTEND_COLUMNS + ")");
        List<String> options = new ArrayList<>(ServerRun.EXTEND_ARGS);
        // Port 0 binds a free loopback port, and the socket stays open for the whole block, so the
        // configured HTTP port is really occupied while the server starts.
        try (ServerSocket busy = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            options.addAll(Arrays.asList("-MONITOR_ENABLE", "true", "-HTTPSERVER_ENABLE", "true",
                    "-HTTPSERVER_PORT", String.valueOf(busy.getLocalPort())));
            try (ServerRun server = ServerRun.start(instanceDir, topic, "cdc.json", SCHEMA, options)) {
                // Two inserts and one update of id 1 should read back as counts 2, 1 and 0 under
                // the lowercased name s1.t1.
                ServerRun.produce(topic, ServerRun.insert("S1.T1", 1, "a"), ServerRun.update("S1.T1", 1, "a", "b"),
                        ServerRun.insert("S1.T1", 2, "c"));
                File hostFile = new File(instanceDir, "gds-kafka.host");
                // The host file can appear before the counts are reached, so both are polled
                // together; a failed call returns text without the count.
                server.await(() -> "monitor counts in " + hostFile, () -> hostFile.isFile()
                        && call("http://" + ServerRun.read(hostFile) + "/monitor", null).contains("\"insertCount\":2"));
                String base = "http://" + ServerRun.read(hostFile);
                // The address in the host file must not end in the busy port, which shows the
                // server moved to another one.
                assertFalse(base.endsWith(":" + busy.getLocalPort()), base);

                // A POST with an empty JSON object must get the same answer as a GET, with
                // everything under content.
                JSONObject content = JSON.parseObject(call(base + "/monitor", "{}")).getJSONObject("content");
                JSONObject pipeline = content.getJSONArray("pipelines").getJSONObject(0);
                // The topic has one partition, so the only pipeline is that of partition 0.
                assertEquals("Topic_" + topic + "_Partition_0", pipeline.getString("name"));
                assertTrue(pipeline.getBooleanValue("running"));
                JSONObject table = pipeline.getJSONArray("tables").getJSONObject(0);
                assertEquals("s1.t1:2:1:0", table.getString("name") + ":" + table.getLongValue("insertCount") + ":"
                        + table.getLongValue("updateCount") + ":" + table.getLongValue("deleteCount"));
                JSONObject configuration = content.getJSONObject("configuration");
                assertEquals(topic, configuration.getString("kafkaConsumerTopic"));
                assertFalse(configuration.containsKey("password"), configuration.toJSONString());
                assertEquals("404", call(base + "/unknown", null));
            }
        }
    }

    /**
     * GET, or POST of the JSON when given; the body of a 200 answer, else the status code.
     */
    private static String call(String url, String json) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (json != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(json.getBytes(StandardCharsets.UTF_8));
                }
            }
            // The status is checked first because getInputStream throws on 4xx answers, while
            // getResponseCode just reports them.
            if (connection.getResponseCode() != 200) {
                return String.valueOf(connection.getResponseCode());
            }
            try (Scanner body = new Scanner(connection.getInputStream(), "UTF-8")) {
                // The delimiter \A matches only at the start of input, so next() returns the whole
                // body as one token.
                return body.useDelimiter("\\A").next();
            }
        } catch (IOException e) {
            // The exception text is returned rather than thrown, so the await condition simply
            // stays false until the server answers.
            return e.toString();
        } finally {
            connection.disconnect();
        }
    }
}
