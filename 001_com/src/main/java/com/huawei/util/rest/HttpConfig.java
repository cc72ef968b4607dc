package com.huawei.util.rest;

/**
 * Settings of one REST call. Timeouts are in milliseconds. With trustServer false an https server
 * is checked against the key store serverKeyStore of the class path and its host name against its
 * certificate; with trustServer true any server certificate is accepted.
 */
public class HttpConfig {
    /**
     * 30000 ms, that is 30 s, the default for all three timeouts.
     */
    private static final int DEFAULT_TIMEOUT = 30000;

    private static final int DEFAULT_MAX_CONNECTIONS = 20;

    /**
     * False by default, so the server certificate is checked unless this is set.
     */
    private boolean trustServer = false;

    private int connectTimeout = DEFAULT_TIMEOUT;

    private int connectionRequestTimeout = DEFAULT_TIMEOUT;

    private int socketTimeout = DEFAULT_TIMEOUT;

    /**
     * The default is 20.
     */
    private int maxConnections = DEFAULT_MAX_CONNECTIONS;

    public boolean isTrustServer() {
        return trustServer;
    }

    public void setTrustServer(boolean trustServer) {
        this.trustServer = trustServer;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public int getConnectionRequestTimeout() {
        return connectionRequestTimeout;
    }

    public void setConnectionRequestTimeout(int connectionRequestTimeout) {
        this.connectionRequestTimeout = connectionRequestTimeout;
    }

    public int getSocketTimeout() {
        return socketTimeout;
    }

    public void setSocketTimeout(int socketTimeout) {
        this.socketTimeout = socketTimeout;
    }

    public int getMaxConnections() {
        return maxConnections;
    }

    public void setMaxConnections(int maxConnections) {
        this.maxConnections = maxConnections;
    }
}
