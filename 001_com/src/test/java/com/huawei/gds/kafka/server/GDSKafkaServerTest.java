package com.huawei.gds.kafka.server;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Start of the streaming server: the instance folders are made and a missing event type ends it
 * with its reason in the error log.
 */
class GDSKafkaServerTest {
    @TempDir
    File instanceDir;

    @Test
    void missingEventTypeEndsStartWithLoggedReason() throws Exception {
        // main runs inside the test's JVM, so the assertions below are reached only if main
        // returns rather than exiting the process. No event type is among the arguments.
        GDSKafkaServer.main(new String[] {"-INSTANCEPATH", instanceDir.getPath(), "-DWS_H", "127.0.0.1:8000",
            "-DWS_U", "dbadmin", "-DWS_P", "secret", "-DWS_D", "gaussdb", "-KS", "127.0.0.1:9092", "-TOPIC", "t1"});

        // The folder exists even though start failed, so it is made before the event type is
        // checked.
        assertTrue(new File(instanceDir, "tablePosFile").isDirectory());
        File errorLog = new File(instanceDir, "logs" + File.separator + "error.log");
        String errors = new String(Files.readAllBytes(errorLog.toPath()), StandardCharsets.UTF_8);
        // The error log holds the reason on its own, with no exception reaching the test.
        assertTrue(errors.contains("Invalid event type param input, should not be null"), errors);
    }
}
