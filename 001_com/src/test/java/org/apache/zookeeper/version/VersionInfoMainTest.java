/*
 * Runs VersionInfoMain.main with System.out pointed at an in-memory UTF-8 stream, then checks that
 * the trimmed output is one fixed version line.
 */
package org.apache.zookeeper.version;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * The version line VersionInfoMain prints.
 */
class VersionInfoMainTest {
    @Test
    void printsVersionLine() throws Exception {
        PrintStream original = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, "UTF-8"));
        try {
            VersionInfoMain.main(new String[0]);
        } finally {
            // Restored in finally, so a main that throws still leaves later output going to the
            // real console.
            System.setOut(original);
        }

        assertEquals("Apache ZooKeeper, version 3.6.3-hw-ei-311001-SNAPSHOT 2023-05-04 06:01:53 GMT+08:00",
            new String(buffer.toByteArray(), StandardCharsets.UTF_8).trim());
    }
}
