/*
 * A test builds its arguments with dwsArgs plus source options, prepares the source with
 * mariadbExecute and clears the target with dwsExecute, calls run, and then asserts on output,
 * result and the target through columns, constraints and queryStrings. Each SQL helper opens and
 * closes its own connection, so no helper keeps state between calls.
 */
package com.huawei.util.createtable;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs CreateTableApp as its users do: its main in a JVM of its own (the tool keeps the results of
 * its one run in static fields), in a working folder that receives its log, with the JSON result
 * written to result.json there. Also reads the target database, the target database stand-in on
 * 127.0.0.1:54330 (stubs/services).
 */
final class CreateTableRun {
    static final String DWS_HOST = "127.0.0.1:54330";

    /**
     * Credentials are part of the URL, so getConnection takes no user or password; no database is
     * named, so SQL must qualify tables with their database.
     */
    static final String MARIADB_URL = "jdbc:mysql://127.0.0.1:33069/?user=dws&password=dws";

    /**
     * Everything the child process printed, stdout and stderr merged; tests pass it as the
     * assertion message.
     */
    final String output;

    /**
     * Parsed result.json, or null when the process wrote none.
     */
    final JSONObject result;

    private CreateTableRun(String output, JSONObject result) {
        this.output = output;
        this.result = result;
    }

    /**
     * The target database options, for user, password and database dws.
     */
    static List<String> dwsArgs(String schema) {
        // Wrapped in an ArrayList so callers can add and set elements; the list from Arrays.asList
        // alone is fixed-size.
        return new ArrayList<>(Arrays.asList("-DWS_H", DWS_HOST, "-DWS_U", "dws", "-DWS_P", "dws",
                "-DWS_D", "dws", "-DWS_S", schema));
    }

    static CreateTableRun run(File dir, List<String> jvmOptions, List<String> args)
            throws IOException, InterruptedException {
        File json = new File(dir, "result.json");
        // Deleting an old result.json first means a run that writes none yields a null result
        // instead of the previous run's.
        Files.deleteIfExists(json.toPath());
        // The tool reads gds-kafka/druid.properties under the first class folder of its class path.
        String classPath = new File("target/classes").getAbsolutePath() + File.pathSeparator
                + System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        // Order matters: java binary of this JVM, then caller JVM options (system properties must
        // come before the class name), class path, main class, tool arguments, and
        // -JSON_OUTPUT_PATH last.
        List<String> command = new ArrayList<>();
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        command.addAll(jvmOptions);
        command.addAll(Arrays.asList("-cp", classPath, CreateTableApp.class.getName()));
        command.addAll(args);
        command.addAll(Arrays.asList("-JSON_OUTPUT_PATH", json.getPath()));
        File log = new File(dir, "run.out");
        // stderr is merged into stdout and both go to run.out in the working folder, which also
        // becomes the child's current directory; writing to a file leaves no pipe for the child to
        // fill and block on.
        Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true)
                .redirectOutput(log).start();
        // waitFor returns false if the child is still running after 180 seconds, and the assertion
        // fails the test.
        assertTrue(process.waitFor(180, TimeUnit.SECONDS), "CreateTableApp did not end");
        String output = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        JSONObject result = json.exists()
                ? JSON.parseObject(new String(Files.readAllBytes(json.toPath()), StandardCharsets.UTF_8)) : null;
        return new CreateTableRun(output, result);
    }

    static Connection dws() throws SQLException {
        // Target database dws as user dws with password dws.
        return DriverManager.getConnection("jdbc:postgresql://" + DWS_HOST + "/dws", "dws", "dws");
    }

    static void dwsExecute(String... sqls) throws SQLException {
        // Statements run in order on one connection with default auto-commit; a failing statement
        // throws, and the statements before it stay applied.
        try (Connection connection = dws(); Statement statement = connection.createStatement()) {
            for (String sql : sqls) {
                statement.execute(sql);
            }
        }
    }

    static void mariadbExecute(String... sqls) throws SQLException {
        try (Connection connection = DriverManager.getConnection(MARIADB_URL);
             Statement statement = connection.createStatement()) {
            for (String sql : sqls) {
                statement.execute(sql);
            }
        }
    }

    /**
     * One entry per column of the target table, in order: "name type[(length)] [not null]".
     */
    static List<String> columns(String schema, String table) throws SQLException {
        String sql = "SELECT column_name, data_type, character_maximum_length, numeric_precision, numeric_scale,"
                + " is_nullable FROM information_schema.columns WHERE table_schema = ? AND table_name = ?"
                + " ORDER BY ordinal_position";
        List<String> columns = new ArrayList<>();
        try (Connection connection = dws(); PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, schema);
            ps.setString(2, table);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String type = rs.getString(2);
                    // A character length gives e.g. 'character varying(200)'; otherwise numeric
                    // with a precision gives '(precision,scale)', e.g. 'numeric(12,2)'; numeric
                    // without a precision stays 'numeric'.
                    if (rs.getObject(3) != null) {
                        type += "(" + rs.getInt(3) + ")";
                    } else if ("numeric".equals(type) && rs.getObject(4) != null) {
                        type += "(" + rs.getInt(4) + "," + rs.getInt(5) + ")";
                    }
                    // is_nullable NO appends ' not null', e.g. 'id bigint not null'.
                    columns.add(rs.getString(1) + " " + type + ("NO".equals(rs.getString(6)) ? " not null" : ""));
                }
            }
        }
        return columns;
    }

    /**
     * The constraint types of the target table, e.g. [PRIMARY KEY], without NOT NULL checks.
     */
    static List<String> constraints(String schema, String table) throws SQLException {
        // Key columns are joined in key order, so a unique key on deptno and dname gives 'UNIQUE
        // deptno,dname'; grouping by type merges two constraints of the same type into one row.
        return queryStrings("SELECT constraint_type || ' ' || string_agg(k.column_name, ',' ORDER BY k.ordinal_position)"
                + " FROM information_schema.table_constraints c JOIN information_schema.key_column_usage k"
                + " ON k.constraint_schema = c.constraint_schema AND k.constraint_name = c.constraint_name"
                + " WHERE c.table_schema = ? AND c.table_name = ? GROUP BY c.constraint_type", schema, table);
    }

    /**
     * Values bind to the ? placeholders in order, all as strings, and only the first column of
     * each row is returned.
     */
    static List<String> queryStrings(String sql, String... values) throws SQLException {
        List<String> rows = new ArrayList<>();
        try (Connection connection = dws(); PreparedStatement ps = connection.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setString(i + 1, values[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    rows.add(rs.getString(1));
                }
            }
        }
        return rows;
    }

    static String read(File file) throws IOException {
        // Whole file as UTF-8 text.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
