package com.huawei.dws.pbq.api.util;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class HttpConfig {
    /**
     * Whether to trust the server
     */
    private boolean trustServer = true;

    /**
     * Total connection duration between the client and server, in milliseconds
     */
    private int connectTimeout = 6_0000;

    /**
     * Timeout period of borrowing connections from the link pool, in milliseconds
     */
    private int connectionRequestTimeout = 1000;

    /**
     * Timeout period of reading information. The default value is "-1" in milliseconds
     */
    private int socketTimeout = -1;

    /**
     * Maximum number of connections
     */
    private int maxConnections = 100;

    /**
     * One shared mutable instance; setters on it change the defaults for every later caller.
     */
    private static HttpConfig defaultConfig = new HttpConfig();


    /**
     * Gets the default HTTP configuration
     *
     * @return default HTTP config
     */
    public static HttpConfig httpDefaultConfig() {
        return defaultConfig;
    }
}
