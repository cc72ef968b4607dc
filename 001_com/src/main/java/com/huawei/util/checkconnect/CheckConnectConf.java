package com.huawei.util.checkconnect;

import lombok.Data;

/**
 * Settings of one connection check, filled by CheckConnectConfParser.
 */
@Data
public class CheckConnectConf {
    // 检查类型: mysql/oracle/dws/kafka/iot
    private String sourceType;
    // 超时时间，毫秒
    private int timeout;
    // 数据库或IoT服务地址
    private String host;
    // 端口
    private String port;
    // 用户名
    private String user;
    // 密码（已解密）
    private String password;
    // 数据库名
    private String database;
    // kafka服务地址，以逗号分隔
    private String kafkaServers;
    // kafka topic
    private String topic;
    // kafka类型
    private String kafkaType;
    // 是否开启kafka客户端安全模式(Kerberos)
    private Boolean kafkaClientSecurityMode;
    // kafka ssl配置
    private String kafkaSSLTrustStoreLocation;
    /**
     * Like password, kept out of toString.
     */
    private String kafkaSSLTrustStorePassword;
    private String kafkaSSLEndPointIdentificationAlgorithm;
    private String kafkaSSLEnabledProtocols;
    private String saslMechanism;
    private String securityProtocol;
    // kafka kerberos配置
    private String saslKerberosServiceName;
    private String kerberosDomainName;
    private String javaSecurityLoginConf;
    private String principle;
    private String zookeeperServerPrincipal;
    private String keytab;
    private String javaSecurityKrb5Conf;

    /**
     * Leaves out the password and the truststore password, so the string can go to logs.
     */
    @Override
    public String toString() {
        // A hand-written toString stops @Data from generating one that would list every field,
        // passwords included. A new field appears in logs only if it is added here.
        return "CheckConnectConf sourceType:" + sourceType + " timeout:" + timeout + " host:" + host + " port:" + port
            + " user:" + user + " database:" + database + " kafkaServers:" + kafkaServers + " topic:" + topic
            + " kafkaType:" + kafkaType + " kafkaClientSecurityMode:" + kafkaClientSecurityMode
            + " securityProtocol:" + securityProtocol + " saslMechanism:" + saslMechanism;
    }
}
