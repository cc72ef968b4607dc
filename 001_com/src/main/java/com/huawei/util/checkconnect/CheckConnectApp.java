package com.huawei.util.checkconnect;

import com.alibaba.fastjson.JSONObject;
import com.huawei.gds.kafka.common.exception.DwsOperatorException;
import com.huawei.util.SourceUtil;
import com.huawei.util.rest.HttpConfig;
import com.huawei.util.rest.RestClient;
import com.huawei.util.rest.RestResponse;

import java.sql.Connection;
import java.sql.DriverManager;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang.StringUtils;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.PartitionInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Start of the connection check: parses the arguments with CheckConnectConfParser, checks that the
 * source named by the source type can be reached and prints the result. Exit code 0 means reachable,
 * 1 not reachable, 2 invalid arguments (help printed or a required option missing).
 */
public class CheckConnectApp {
    private static final Logger LOGGER = LoggerFactory.getLogger(CheckConnectApp.class);

    public static final int EXIT_OK = 0;

    public static final int EXIT_FAILED = 1;

    public static final int EXIT_INVALID_ARGS = 2;

    // same token request as the IoT model service of the table creation tool
    private static final String IOT_TOKEN_URL = "https://%s/v1/iotstage/auth/tokens";

    public static void main(String[] args) {
        // The exit code of run goes to the shell, so scripts can tell 0, 1 and 2 apart.
        System.exit(run(args));
    }

    /**
     * Parses and checks; prints one result line.
     *
     * @param args command line arguments
     * @return exit code
     */
    public static int run(String[] args) {
        CheckConnectConf conf;
        try {
            conf = CheckConnectConfParser.parse(args);
        } catch (DwsOperatorException | RuntimeException e) {
            System.out.println("Connection check failed: invalid arguments: " + e.getMessage());
            return EXIT_INVALID_ARGS;
        }
        if (conf == null) {
            // the parser has printed its help or logged the parse error
            return EXIT_INVALID_ARGS;
        }
        LOGGER.info("Check connection: {}", conf);
        try {
            String detail = check(conf);
            System.out.println("Connection check succeeded: " + conf.getSourceType() + " " + detail);
            return EXIT_OK;
        } catch (Exception e) {
            LOGGER.error("Check connection failed.", e);
            System.out.println("Connection check failed: " + conf.getSourceType() + " " + reason(e));
            return EXIT_FAILED;
        }
    }

    private static String check(CheckConnectConf conf) throws Exception {
        // Locale.ROOT keeps the switch from depending on the default locale of the JVM.
        String type = conf.getSourceType().toLowerCase(Locale.ROOT);
        String hostPort = conf.getHost() + ":" + conf.getPort();
        switch (type) {
            case "dws":
                return checkJdbc(conf, "org.postgresql.Driver",
                        "jdbc:postgresql://" + hostPort + "/" + conf.getDatabase());
            case "mysql":
                return checkJdbc(conf, "com.mysql.cj.jdbc.Driver", "jdbc:mysql://" + hostPort + "/" + conf.getDatabase());
            case "oracle":
                return checkJdbc(conf, "oracle.jdbc.driver.OracleDriver",
                        "jdbc:oracle:thin:@" + hostPort + "/" + conf.getDatabase());
            case "kafka":
                return checkKafka(conf);
            default:
                // iot: the parser lets no other type through
                return checkIot(conf);
        }
    }

    /**
     * Opens one connection on a daemon thread and gives up when it is not there within the timeout,
     * whatever the driver does with its own timeouts.
     */
    private static String checkJdbc(CheckConnectConf conf, String driver, String url) throws Exception {
        try {
            // Loads the driver class so DriverManager can find it; a missing jar is reported by
            // name rather than as "no suitable driver".
            Class.forName(driver);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("JDBC driver " + driver + " is not on the class path", e);
        }
        // Login timeout and isValid take seconds, not milliseconds. A 500 ms timeout gives 0, and
        // isValid(0) means no timeout, so both are raised to at least 1; 2500 ms gives 2.
        DriverManager.setLoginTimeout(Math.max(1, conf.getTimeout() / 1000));
        // Daemon thread, so a connect still hanging after the timeout does not keep the JVM alive
        // when run is called without System.exit.
        ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "check-connect");
            t.setDaemon(true);
            return t;
        });
        try {
            Future<Boolean> future = executor.submit(() -> {
                try (Connection connection = DriverManager.getConnection(url, conf.getUser(), conf.getPassword())) {
                    return connection.isValid(Math.max(1, conf.getTimeout() / 1000));
                }
            });
            // Waits at most timeout ms. A failure inside the task arrives as an
            // ExecutionException, which reason unwraps.
            if (!future.get(conf.getTimeout(), TimeUnit.MILLISECONDS)) {
                throw new IllegalStateException("connection to " + url + " is not valid");
            }
            return url;
        } catch (TimeoutException e) {
            throw new TimeoutException("no connection to " + url + " within " + conf.getTimeout() + " ms");
        } finally {
            // Interrupts the worker if it is still blocked in the driver.
            executor.shutdownNow();
        }
    }

    /**
     * Asks the brokers for the topic's partitions (or for the topic list when no topic is given),
     * with the SASL, SSL and Kerberos settings the streaming server uses.
     */
    private static String checkKafka(CheckConnectConf conf) {
        Properties props = SourceUtil.initPropertiesWithAuth(conf.getSaslMechanism(), conf.getUser(),
                conf.getPassword());
        props.put(SourceUtil.KEY_DESERIALIZER, SourceUtil.STRING_DESERIALIZER);
        props.put(SourceUtil.VALUE_DESERIALIZER, SourceUtil.STRING_DESERIALIZER);
        props.put(SourceUtil.BOOTSTRAP_SERVERS, conf.getKafkaServers());
        props.put(SourceUtil.REQUEST_TIMEOUT_MS_STRING, conf.getTimeout());
        // a check must not create the topic it asks about
        props.put("allow.auto.create.topics", "false");
        SourceUtil.addSSLProperties(conf, props);
        SourceUtil.addKerberosProperties(conf, props);
        SourceUtil.kafkaSecurityAuthentication(conf, props);
        Duration timeout = Duration.ofMillis(conf.getTimeout());
        try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(props)) {
            // A null or empty topic means only the brokers are checked, by listing all topics.
            if (StringUtils.isEmpty(conf.getTopic())) {
                Set<String> topics = consumer.listTopics(timeout).keySet();
                return conf.getKafkaServers() + ", " + topics.size() + " topics";
            }
            List<PartitionInfo> partitions = consumer.partitionsFor(conf.getTopic(), timeout);
            // An unknown topic is treated as not found whether the client returns null or an empty
            // list.
            if (partitions == null || partitions.isEmpty()) {
                throw new IllegalStateException("topic " + conf.getTopic() + " not found on " + conf.getKafkaServers());
            }
            return conf.getKafkaServers() + ", topic " + conf.getTopic() + " has " + partitions.size() + " partitions";
        }
    }

    /**
     * Requests a token with the user and password, as the IoT model service does before reading the
     * models; a 200 or 201 answer with a token header counts as reachable.
     */
    private static String checkIot(CheckConnectConf conf) {
        // Without a port the host alone is used, so the default https port applies.
        String address = StringUtils.isEmpty(conf.getPort()) ? conf.getHost() : conf.getHost() + ":" + conf.getPort();
        String url = String.format(IOT_TOKEN_URL, address);
        // An ordered JSONObject keeps client_id before secret_id in the request body.
        JSONObject reqJson = new JSONObject(true);
        reqJson.put("client_id", conf.getUser());
        reqJson.put("secret_id", conf.getPassword());
        HttpConfig httpConfig = new HttpConfig();
        httpConfig.setConnectTimeout(conf.getTimeout());
        httpConfig.setConnectionRequestTimeout(conf.getTimeout());
        httpConfig.setSocketTimeout(conf.getTimeout());
        RestResponse response = RestClient.postWithConfig(url, reqJson.toJSONString(), null, httpConfig);
        int status = response.getHttpStatusCode();
        if (status != 200 && status != 201) {
            throw new IllegalStateException("token request to " + url + " answered " + status + ": " + response.getBody());
        }
        if (StringUtils.isEmpty(response.getHeads().get("X-Subject-Token"))) {
            throw new IllegalStateException("token request to " + url + " answered without X-Subject-Token");
        }
        return url;
    }

    /**
     * The message of the failure and, when it adds something, that of its root cause, so the printed
     * reason names the refused connection or the rejected password rather than only a wrapper.
     */
    private static String reason(Throwable e) {
        // Future.get wraps the driver's exception in an ExecutionException, which adds no
        // information of its own, so the search starts at its cause.
        Throwable top = e instanceof ExecutionException && e.getCause() != null ? e.getCause() : e;
        Throwable root = top;
        // Stops at a cause that is its own cause.
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        String message = top.getMessage() == null ? top.getClass().getName() : top.getMessage();
        // For example, "connect failed" with root cause "Connection refused" prints "connect
        // failed (Connection refused)". The root message is left out when the top message already
        // contains it.
        if (root != top && root.getMessage() != null && !message.contains(root.getMessage())) {
            message = message + " (" + root.getMessage() + ")";
        }
        return message;
    }
}
