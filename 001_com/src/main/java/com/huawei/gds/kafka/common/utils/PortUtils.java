package com.huawei.gds.kafka.common.utils;

import io.netty.util.internal.ThrowableUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PortUtils {

    private static final Logger LOG = LoggerFactory.getLogger(PortUtils.class);

    /**
     * A successful connect means something is listening, so the method recurses with port + 1,
     * while any IOException, such as a refused connection, means the port is free. For example, if
     * 8080 accepts and 8081 refuses, it returns 8081.
     */
    public static int getUsablePort(int port) {
        Socket connected = null;
        boolean portInUse = false;
        try {
            InetAddress theAddress = InetAddress.getByName("127.0.0.1");
            connected = new Socket(theAddress, port);
            portInUse = true;
        } catch (IOException ignore) {
        } finally {
            if (connected != null) {
                try {
                    connected.close();
                } catch (IOException ex) {
                    LOG.error("[PortUtils][getUsablePort]close.socket.error:{}", ThrowableUtil.stackTraceToString(ex));
                }
            }
        }
        // the port is taken when a connection succeeds, so try the next one
        if (portInUse) {
            return getUsablePort(++port);
        }
        return port;
    }

    public static void saveUsingPort(String instancePath, Integer port) {
        FileWriter fw = null;
        try {
            fw = new FileWriter(instancePath + File.separator + FileUtil.GDS_KAFKA + ".host");
            fw.write("127.0.0.1" + ":" + port);
        } catch (IOException e) {
            LOG.error("[PortUtils][saveUsingPort] io.error:{}", ThrowableUtil.stackTraceToString(e));
        } finally {
            if (fw != null) {
                try {
                    fw.close();
                } catch (IOException e) {
                    LOG.error("[PortUtils][saveUsingPort] close.socket.error:{}", ThrowableUtil.stackTraceToString(e));
                }
            }
        }
    }
}
