package com.huawei.gds.kafka.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A busy port is skipped, and the chosen port is saved in the instance folder.
 */
class PortUtilsTest {
    @TempDir
    File instanceDir;

    @Test
    void skipsBusyPortAndSavesPort() throws Exception {
        // Port 0 lets the system pick a free port, and the socket stays bound during the call, so
        // that port is surely busy.
        try (ServerSocket busy = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            assertTrue(PortUtils.getUsablePort(busy.getLocalPort()) > busy.getLocalPort());
        }

        PortUtils.saveUsingPort(instanceDir.getPath(), 18765);

        assertEquals("127.0.0.1:18765", new String(Files.readAllBytes(new File(instanceDir, "gds-kafka.host").toPath()),
            StandardCharsets.UTF_8));
    }
}
