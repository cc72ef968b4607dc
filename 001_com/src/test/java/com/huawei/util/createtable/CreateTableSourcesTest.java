/*
 * Each test builds a source, runs the tool through CreateTableRun and checks the target: column
 * lists with types and NOT NULL, constraint rows, table and column comments, column defaults, the
 * mapping text file and the counts in the JSON result. The MySQL test reruns with two source
 * schemas and a table list. The IoT test reruns after rewriting the model file, then switches the
 * source type to events.
 */
package com.huawei.util.createtable;

import static com.huawei.util.createtable.CreateTableRun.columns;
import static com.huawei.util.createtable.CreateTableRun.constraints;
import static com.huawei.util.createtable.CreateTableRun.dwsArgs;
import static com.huawei.util.createtable.CreateTableRun.dwsExecute;
import static com.huawei.util.createtable.CreateTableRun.mariadbExecute;
import static com.huawei.util.createtable.CreateTableRun.queryStrings;
import static com.huawei.util.createtable.CreateTableRun.read;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.iotservice.IotModelServer;

/**
 * One run per source kind, from the tool's command line into the target database: MySQL (MariaDB
 * of stubs/services), Oracle (the stand-in driver over H2) and the IoT model service (its
 * stand-in), each checked in the target tables, the mapping file and the JSON result.
 */
class CreateTableSourcesTest {
    @TempDir
    File dir;

    @Test
    void mysqlSource() throws Exception {
        // customer has an unsigned auto-increment key, a NOT NULL column with default and
        // comments, decimal and datetime; product has only a unique key; audit_log has no key;
        // Orders has a mixed-case name and a primary key.
        mariadbExecute("DROP DATABASE IF EXISTS ct_shop", "CREATE DATABASE ct_shop",
            "CREATE TABLE ct_shop.customer (id INT UNSIGNED NOT NULL AUTO_INCREMENT,"
                + " name VARCHAR(50) NOT NULL DEFAULT 'n/a' COMMENT 'customer''s name', balance DECIMAL(12,2),"
                + " created DATETIME DEFAULT CURRENT_TIMESTAMP, PRIMARY KEY (id)) COMMENT='the customer''s table'",
            "CREATE TABLE ct_shop.product (sku CHAR(12) NOT NULL, price DOUBLE, UNIQUE KEY uq_sku (sku))",
            "CREATE TABLE ct_shop.audit_log (msg VARCHAR(255), at TIMESTAMP NULL)",
            "CREATE TABLE ct_shop.Orders (order_id BIGINT NOT NULL, amount DECIMAL(10,2), PRIMARY KEY (order_id))");
        // The schema is dropped and not recreated, so the run has to create it.
        dwsExecute("DROP SCHEMA IF EXISTS ct_my CASCADE");
        List<String> args = dwsArgs("ct_my");
        // Column storage, NOT NULL and default syncing are switched on; the extension columns src,
        // op_ts (bigint) and is_deleted are appended after the source columns, as the column list
        // below expects.
        args.addAll(Arrays.asList("-SRC_TYPE", "mysql", "-SRC_URL", "127.0.0.1:33069", "-USR", "dws", "-PWD", "dws",
            "-SRC_D", "ct_shop", "-SRC_S", "ct_shop", "-INSTANCEPATH", dir.getPath(), "-TABLE_MAPPING_FILE_NAME",
            "mapping", "-SQL_FILE", new File(dir, "tables.sql").getPath(), "-STORED_TYPE", "column",
            "-IS_DROP_TABLE", "true", "-SYNC_FIELD_NOT_NULL", "true", "-SYNC_FIELD_DEFAULTS", "true",
            "-EXTEND_FIELD_SOURCE_NAME", "src", "-EXTEND_FIELD_OPTS_NAME", "op_ts", "-EXTEND_FIELD_OPTS_TYPE",
            "bigint", "-FLAG", "is_deleted", "-THREAD_NUM", "2"));
        CreateTableRun run = CreateTableRun.run(dir, Collections.<String>emptyList(), args);

        // Four successes: customer, product, audit_log and Orders.
        assertEquals(Boolean.TRUE, run.result.getBoolean("all_success"), run.output);
        assertEquals(4, run.result.getIntValue("success_count"));
        // Expected mapping: unsigned INT to bigint, VARCHAR(50) to character varying(200), four
        // times the source length, DECIMAL(12,2) to plain numeric, DATETIME to timestamp without
        // time zone.
        assertEquals(Arrays.asList("id bigint not null", "name character varying(200) not null",
            "balance numeric", "created timestamp without time zone", "src text", "op_ts bigint",
            "is_deleted smallint"), columns("ct_my", "customer"));
        assertEquals(Collections.singletonList("PRIMARY KEY id"), constraints("ct_my", "customer"));
        assertEquals(Collections.singletonList("UNIQUE sku"), constraints("ct_my", "product"));
        // A table without a key gets no constraint row.
        assertEquals(Collections.emptyList(), constraints("ct_my", "audit_log"));
        // Orders is looked up as orders, its lower-cased name.
        assertEquals(Collections.singletonList("PRIMARY KEY order_id"), constraints("ct_my", "orders"));
        // Table comment first, then the comment of column 2 (name); the doubled quotes in the
        // source DDL come back as one.
        assertEquals(Arrays.asList("the customer's table", "customer's name"), queryStrings(
            "SELECT obj_description('ct_my.customer'::regclass) UNION ALL SELECT col_description('ct_my.customer'::regclass, 2)"));
        // The default 'n/a' comes back in PostgreSQL's form, with a cast to character varying.
        assertEquals(Collections.singletonList("'n/a'::character varying"), queryStrings("SELECT column_default"
            + " FROM information_schema.columns WHERE table_schema = 'ct_my' AND column_name = 'name'"));
        String mapping = read(new File(dir, "mapping.txt"));
        // Each source table gets a '#' line and then 'target.*=Source.*', with the source case
        // kept.
        assertTrue(mapping.contains("# ct_shop.Orders => ct_my.orders\norders.*=Orders.*\n"), mapping);
        assertTrue(mapping.contains("# ct_shop.customer => ct_my.customer\n"), mapping);
        // -STORED_TYPE column yields column orientation with low compression in the SQL file.
        assertTrue(read(new File(dir, "tables.sql")).contains("WITH (ORIENTATION=COLUMN, COMPRESSION=LOW)"));

        // two schemas, one in quotes, each with a table of it
        mariadbExecute("DROP DATABASE IF EXISTS ct_shop2", "CREATE DATABASE ct_shop2",
            "CREATE TABLE ct_shop2.t2 (id INT PRIMARY KEY)");
        // Second run: two source schemas separated by a colon, the second in quotes, and the
        // tables Orders and t2 joined the same way.
        args.set(args.indexOf("-SRC_S") + 1, "ct_shop:\"ct_shop2\"");
        args.addAll(Arrays.asList("-SRC_T", "Orders:t2"));
        run = CreateTableRun.run(dir, Collections.<String>emptyList(), args);
        assertEquals(Boolean.TRUE, run.result.getBoolean("all_success"), run.output);
        // t2 from the second schema lands in the same target schema ct_my with its primary key.
        assertEquals(Collections.singletonList("PRIMARY KEY id"), constraints("ct_my", "t2"));
    }

    @Test
    void oracleSource() throws Exception {
        File oracleDir = new File(dir, "oracle");
        // The same folder is passed to the child JVM as a system property, so the tables created
        // here through the Oracle JDBC driver are visible to the tool's run.
        System.setProperty("oracle.standin.dir", oracleDir.getPath());
        // Loads the driver class so DriverManager can resolve the jdbc:oracle URL.
        Class.forName("oracle.jdbc.driver.OracleDriver");
        // User ct_ora creates the tables; the run reads them from the upper-case schema CT_ORA.
        try (Connection connection = DriverManager.getConnection("jdbc:oracle:thin:@127.0.0.1:1521/ORCL",
                "ct_ora", "ct_pw"); Statement statement = connection.createStatement()) {
            // EMP covers NUMBER with and without precision, FLOAT, DATE, TIMESTAMP and a CLOB;
            // DEPT has a two-column unique key and no primary key; LOG_NOPK has a national
            // character column and a time-zone timestamp.
            statement.execute("CREATE TABLE EMP (EMPNO NUMBER(6) PRIMARY KEY, ENAME VARCHAR2(20) NOT NULL,"
                + " SAL NUMBER(12,2), BONUS NUMBER, RATE FLOAT, HIRED DATE, UPDATED TIMESTAMP, NOTE CLOB)");
            statement.execute("COMMENT ON TABLE EMP IS 'employees'' table'");
            statement.execute("CREATE TABLE DEPT (DEPTNO NUMBER(4) NOT NULL, DNAME VARCHAR2(30),"
                + " CONSTRAINT UQ_DEPT UNIQUE (DEPTNO, DNAME))");
            statement.execute("CREATE TABLE LOG_NOPK (MSG NVARCHAR2(100), LOGGED TIMESTAMP WITH TIME ZONE)");
        }
        dwsExecute("DROP SCHEMA IF EXISTS ct_ora CASCADE");
        List<String> args = dwsArgs("ct_ora");
        args.addAll(Arrays.asList("-SRC_TYPE", "oracle", "-SRC_URL", "127.0.0.1:1521", "-USR", "ct_ora",
            "-PWD", "ct_pw", "-SRC_D", "ORCL", "-SRC_S", "CT_ORA", "-INSTANCEPATH", dir.getPath(),
            "-TABLE_MAPPING_FILE_NAME", "mapping", "-SYNC_FIELD_NOT_NULL", "true"));
        CreateTableRun run = CreateTableRun.run(dir,
            Collections.singletonList("-Doracle.standin.dir=" + oracleDir.getPath()), args);

        assertEquals(Boolean.TRUE, run.result.getBoolean("all_success"), run.output);
        assertEquals(3, run.result.getIntValue("success_count"));
        // Expected mapping: NUMBER(6) to integer, VARCHAR2(20) to character varying(80),
        // NUMBER(12,2) kept, bare NUMBER to numeric, FLOAT to double precision; NOTE, the CLOB
        // column, does not appear in the list.
        assertEquals(Arrays.asList("empno integer not null", "ename character varying(80) not null",
            "sal numeric(12,2)", "bonus numeric", "rate double precision", "hired date",
            "updated timestamp without time zone"), columns("ct_ora", "emp"));
        assertEquals(Collections.singletonList("PRIMARY KEY empno"), constraints("ct_ora", "emp"));
        assertEquals(Collections.singletonList("UNIQUE deptno,dname"), constraints("ct_ora", "dept"));
        // NVARCHAR2(100) becomes length 400, the same fourfold rule; the timestamp keeps its time
        // zone, and neither column is NOT NULL.
        assertEquals(Arrays.asList("msg character varying(400)", "logged timestamp with time zone"),
            columns("ct_ora", "log_nopk"));
        assertEquals(Collections.singletonList("employees' table"),
            queryStrings("SELECT obj_description('ct_ora.emp'::regclass)"));
        String mapping = read(new File(dir, "mapping.txt"));
        // Source names keep their upper case on the source side of the mapping, while targets are
        // lower-cased.
        assertTrue(mapping.contains("# CT_ORA.EMP => ct_ora.emp\nemp.*=EMP.*\n"), mapping);
    }

    @Test
    void iotSource() throws Exception {
        File models = new File(dir, "models.json");
        // Model file: boiler has two properties and a pump component at /pump-a, pump has one
        // property, and there is one event class over-heat with a field code.
        JSONObject model = JSON.parseObject("{\"client_id\": \"iot-user\", \"secret_id\": \"iot-secret\","
            + " \"project_id\": \"p1\", \"domain_id\": \"d1\", \"thing_models\": ["
            + " {\"model_name\": \"boiler\", \"model_id\": \"boiler-v2\", \"version\": \"2\", \"properties\":"
            + " {\"temperature\": \"double\", \"run-hours\": \"long\"}, \"components\": {\"/pump-a\": \"pump-v1\"}},"
            + " {\"model_name\": \"pump\", \"model_id\": \"pump-v1\", \"version\": \"1\", \"properties\":"
            + " {\"speed\": \"integer\"}}],"
            + " \"event_classes\": [{\"event_name\": \"over-heat\", \"fields\": {\"code\": \"long\"}}]}");
        Files.write(models.toPath(), model.toJSONString().getBytes(StandardCharsets.UTF_8));
        // Port 0 takes a free port; the test later rewrites this file and expects the next run to
        // see the change.
        IotModelServer server = IotModelServer.start(0, models.toPath());
        try {
            // Unlike the other tests, the target schema exists before the run.
            dwsExecute("DROP SCHEMA IF EXISTS ct_iot CASCADE", "CREATE SCHEMA ct_iot");
            List<String> args = dwsArgs("ct_iot");
            args.addAll(Arrays.asList("-SRC_TYPE", "iot", "-SRC_URL", "127.0.0.1:" + server.getPort(),
                "-USR", "iot-user", "-PWD", "iot-secret", "-APP_ONLY_CREATE_IOT_TABLE", "true"));
            CreateTableRun run = CreateTableRun.run(dir, Collections.<String>emptyList(), args);
            // Table names are t_ plus the model name: boiler gives t_boiler, pump gives t_pump.
            assertEquals(Arrays.asList("ct_iot.t_boiler", "ct_iot.t_pump"), run.result.getJSONArray("success_list"),
                run.output);
            // the model's properties come in no fixed order
            List<String> boilerColumns = columns("ct_iot", "t_boiler");
            Collections.sort(boilerColumns);
            // Property names get c_ with hyphens turned into underscores (run-hours to
            // c_run_hours); a component property also carries the component path (/pump-a and
            // speed give c_pump_a_speed); long maps to bigint, double to double precision;
            // thing_id and timestamp are added and form the primary key.
            assertEquals(Arrays.asList("c_pump_a_speed integer", "c_run_hours bigint",
                "c_temperature double precision", "instance_id text", "thing_id text not null",
                "timestamp timestamp without time zone not null"), boilerColumns);
            assertEquals(Collections.singletonList("PRIMARY KEY thing_id,timestamp"),
                constraints("ct_iot", "t_boiler"));

            // the model gains properties and changes a type: the table gains columns (a type outside the
            // mapping as text), the changed one turns to text
            JSONObject boiler = model.getJSONArray("thing_models").getJSONObject(0).getJSONObject("properties");
            boiler.put("flow", "double");
            // run-hours changes from long to double, and sealed gets boolean, which the
            // expectations show becoming text.
            boiler.put("run-hours", "double");
            boiler.put("sealed", "boolean");
            Files.write(models.toPath(), model.toJSONString().getBytes(StandardCharsets.UTF_8));
            args.set(args.indexOf("-APP_ONLY_CREATE_IOT_TABLE") + 1, "false");
            run = CreateTableRun.run(dir, Collections.<String>emptyList(), args);
            assertEquals(Boolean.TRUE, run.result.getBoolean("all_success"), run.output);
            // containsAll, because the earlier columns stay in the table.
            assertTrue(columns("ct_iot", "t_boiler").containsAll(Arrays.asList("c_run_hours text",
                "c_flow double precision", "c_sealed text")), run.output);

            // The same command with iot_event creates one table per event class: over-heat gives
            // t_over_heat, with its long field code as bigint.
            args.set(args.indexOf("-SRC_TYPE") + 1, "iot_event");
            run = CreateTableRun.run(dir, Collections.<String>emptyList(), args);
            assertEquals(Collections.singletonList("ct_iot.t_over_heat"), run.result.getJSONArray("success_list"),
                run.output);
            assertTrue(columns("ct_iot", "t_over_heat").contains("code bigint"));
            // No mapping file name is given, so the file is table_mapping.txt; its source side is
            // sim_schema, and the '=' line has spaces around it.
            String mapping = read(new File(dir, "table_mapping.txt"));
            assertTrue(mapping.contains("# sim_schema.t_boiler => ct_iot.t_boiler\nt_boiler.* = t_boiler.*\n"));
            assertTrue(mapping.contains("# sim_schema.t_over_heat => ct_iot.t_over_heat\n"));
        } finally {
            // Stops the server even when an assertion fails.
            server.stop();
        }
    }
}
