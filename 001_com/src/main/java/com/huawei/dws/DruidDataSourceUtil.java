/*
 * Keeps one static Druid connection pool to a database reached through the PostgreSQL JDBC driver.
 * The pool is built lazily from druid.properties plus connection settings taken from a stored
 * DwsConfiguration or CreateTableConfig. initDataSource records the configuration and creates the
 * pool once under double-checked locking. getConnection and reStartDataSource rebuild the pool
 * from the stored configuration after closeDataSource has cleared it. close releases a result set,
 * statement and connection, and how the connection is released depends on which configuration has
 * been stored.
 */
package com.huawei.dws;

import com.alibaba.druid.pool.DruidDataSource;
import com.alibaba.druid.pool.DruidDataSourceFactory;
import com.huawei.gds.kafka.common.exception.DwsOperatorException;
import com.huawei.gds.kafka.common.utils.FileUtil;
import com.huawei.util.createtable.CreateTableConfig;

import io.netty.util.internal.ThrowableUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Objects;
import java.util.Properties;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DruidDataSourceUtil {

    private static final Logger LOG = LoggerFactory.getLogger(DruidDataSourceUtil.class);
    /**
     * Volatile so that the unsynchronized null checks see a pool fully published by the locked
     * block in initDataSource.
     */
    private static volatile DruidDataSource druidDataSource;
    /**
     * Set by initDataSource and never cleared; together with createTableConfig it is what
     * reStartDataSource rebuilds the pool from.
     */
    private static DwsConfiguration dwsConfiguration;
    private static CreateTableConfig createTableConfig;

    private static final String DRUID_PROPERTIES = "druid.properties";

    /**
     * If no configuration was ever stored, the rebuild fails inside initDataSource and the
     * resulting DwsOperatorException escapes undeclared through reStartDataSource.
     */
    public static Connection getConnection() throws SQLException {
        if (druidDataSource == null) {
            reStartDataSource();
        }
        return druidDataSource.getConnection();
    }

    /**
     * Any other Configuration type, or null, stores nothing; only a call that finds no pool builds
     * one, and later calls just record their configuration.
     */
    public static void initDataSource(Configuration config) throws DwsOperatorException {

        if (config instanceof DwsConfiguration) {
            dwsConfiguration = (DwsConfiguration) config;
        } else if (config instanceof CreateTableConfig) {
            createTableConfig = (CreateTableConfig) config;
        }

        if (Objects.isNull(druidDataSource)) {
            synchronized (DruidDataSourceUtil.class) {
                if (Objects.isNull(druidDataSource)) {
                    FileInputStream fileInputStream = null;
                    try {
                        Properties properties = new Properties();
                        // A stored DwsConfiguration wins even when this call passed a
                        // CreateTableConfig.
                        if (Objects.nonNull(dwsConfiguration)) {
                            fileInputStream = getDruidFileConf(dwsConfiguration.getInstancePath());
                            // File entries load first, so the six keys that loadDwsConf writes
                            // override the same keys from druid.properties.
                            properties.load(fileInputStream);
                            loadDwsConf(properties, dwsConfiguration);
                        } else {
                            fileInputStream = getDruidFileConf(createTableConfig.getInstancePath());
                            properties.load(fileInputStream);
                            loadDwsConf(properties, createTableConfig);
                        }
                        druidDataSource = (DruidDataSource) DruidDataSourceFactory.createDataSource(properties);
                    } catch (Exception e) {
                        throw new DwsOperatorException(e.getMessage(), e);
                    } finally {
                        // The stream is closed whether or not the pool was created; a failed close
                        // is only logged.
                        if (Objects.nonNull(fileInputStream)) {
                            try {
                                fileInputStream.close();
                            } catch (IOException e) {
                                LOG.error("DruidDataSourceUtil.initDataSource.error:{}", ThrowableUtil.stackTraceToString(e));
                            }
                        }
                    }
                }
            }
        }
    }

    private static void loadDwsConf(Properties properties, DwsConfiguration config) {
        properties.put("url", "jdbc:postgresql://" + config.getHostPorts() + "/" + config.getDatabaseName());
        properties.put("username", config.getUserName());
        properties.put("password", config.getPassword());
        properties.put("driverClassName", "org.postgresql.Driver");
        properties.put("initialSize", String.valueOf(config.getDataSourceInitialSize()));
        properties.put("maxActive", String.valueOf(config.getDataSourceMaxActive()));
    }


    private static void loadDwsConf(Properties properties, CreateTableConfig config) {
        properties.put("url", "jdbc:postgresql://" + config.getDwsHostPorts() + "/" + config.getDwsDatabase());
        properties.put("username", config.getDwsUserName());
        properties.put("password", config.getDwsPassword());
        properties.put("driverClassName", "org.postgresql.Driver");
        properties.put("initialSize", String.valueOf(config.getDataSourceInitialSize()));
        properties.put("maxActive", String.valueOf(config.getDataSourceMaxActive()));
    }

    /**
     * Each argument may be null. A close that fails does not skip the later ones; the failure is
     * rethrown as DwsOperatorException.
     */
    public static void close(final ResultSet rs, final Statement stmt,
                             final Connection conn) throws DwsOperatorException {
        try {
            try {
                if (Objects.nonNull(rs)) {
                    rs.close();
                }
            } finally {
                try {
                    if (Objects.nonNull(stmt)) {
                        stmt.close();
                    }
                } finally {
                    if (Objects.nonNull(conn)) {
                        // The choice depends only on whether any CreateTableConfig has ever been
                        // stored, not on which configuration built the pool; discarding removes
                        // the connection from the pool instead of handing it back for reuse.
                        if (Objects.nonNull(createTableConfig)) {
                            druidDataSource.discardConnection(conn);
                        } else {
                            conn.close();
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new DwsOperatorException(e.getMessage(), e);
        }
    }

    /**
     * Throws NullPointerException when no pool exists; afterwards the field is null, so the next
     * getConnection builds a new pool from the stored configuration.
     */
    public static void closeDataSource() {
        druidDataSource.close();
        druidDataSource = null;
    }

    @SneakyThrows
    public static void reStartDataSource() {
        if (dwsConfiguration != null) {
            initDataSource(dwsConfiguration);
        } else {
            initDataSource(createTableConfig);
        }
    }

    /**
     * Looks for druid.properties near the class location first. If that path contains the GK
     * segment, it looks under the path up to that segment; otherwise it looks under the
     * class-loader root's path up to its GDS_KAFKA segment. In both cases "file:" and all spaces
     * are removed from the path. When neither file exists it opens the file in the given instance
     * path, which throws FileNotFoundException if that is absent too.
     */
    private static FileInputStream getDruidFileConf(String oldInstancePath) throws FileNotFoundException {
        FileInputStream fileInputStream = null;
        String instancePath = DruidDataSourceUtil.class.getResource("").getPath();
        if (instancePath.contains(FileUtil.GK)) {
            instancePath = instancePath.replace("file:", "").replace(" ", "");
            instancePath = instancePath.split(FileUtil.GDS_KAFKA)[0].split(FileUtil.GK)[0];
            File gkFile = new File(instancePath + FileUtil.GK + File.separator + DRUID_PROPERTIES);
            fileInputStream = gkFile.isFile() ? new FileInputStream(gkFile) : null;
        } else if (Objects.nonNull(DruidDataSourceUtil.class.getClassLoader().getResource(""))
                && Objects.nonNull(DruidDataSourceUtil.class.getClassLoader().getResource("").getPath())) {
            instancePath = DruidDataSourceUtil.class.getClassLoader().getResource("").getPath();
            instancePath = instancePath.replace("file:", "").replace(" ", "");
            instancePath = instancePath.split(FileUtil.GDS_KAFKA)[0];
            File gdsKafkaFile = new File(instancePath + FileUtil.GDS_KAFKA + File.separator + DRUID_PROPERTIES);
            fileInputStream = gdsKafkaFile.isFile() ? new FileInputStream(gdsKafkaFile) : null;
        }
        if (Objects.isNull(fileInputStream)) {
            fileInputStream = new FileInputStream(oldInstancePath + File.separator + DRUID_PROPERTIES);
        }
        return fileInputStream;
    }
}
