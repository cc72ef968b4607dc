package com.huawei.gds.kafka.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * DDL sync from cdc.json DDL records (see {@link ServerRun}), with DDL support on and global temp tables: one
 * batch holds rows, truncate, add column (NOT NULL with a default), alter column type, comment and drop column;
 * rows buffered before each DDL are written first, rows after it go through the rebuilt temp tables with the new
 * columns. The source table maps to a target of another name, and every global temp table is gone at shutdown.
 */
class DdlSyncEndToEndTest {
    private static final String SCHEMA = "ddl_e2e";

    private static final String TABLE = SCHEMA + ".t_target";

    @TempDir
    File instanceDir;

    @Test
    void ddlRecordsChangeTheTableAndLaterRowsUseTheNewColumns() throws Exception {
        String topic = ServerRun.createTopic("ddl_e2e", 1);
        ServerRun.recreateSchema(SCHEMA,
                "CREATE TABLE " + TABLE + " (id int PRIMARY KEY, name varchar(20), " + ServerRun.EXTEND_COLUMNS + ")");
        // A mapping with only a header line: s1.t1 goes to t_target, and its columns are matched
        // by name.
        Files.write(new File(instanceDir, "table_mapping.txt").toPath(),
                ("# s1.t1 => " + TABLE + "\n").getBytes(StandardCharsets.UTF_8));
        // Rows 1 and 2 are truncated, row 3 gets the default age 5, and row 6's age exceeds the
        // 32-bit int range so it needs bigint. Row 7 comes after name is dropped.
        ServerRun.produce(topic, row("\"id\":\"1\",\"name\":\"a\""), row("\"id\":\"2\",\"name\":\"b\""),
                ddl("truncate table t1"), row("\"id\":\"3\",\"name\":\"c\""),
                ddl("alter table t1 add column age smallint not null default 5"),
                row("\"id\":\"4\",\"name\":\"d\",\"age\":\"40\""),
                ddl("alter table t1 modify column age bigint"),
                row("\"id\":\"6\",\"name\":\"f\",\"age\":\"6000000000\""),
                ddl("comment on column t1.age is 'years'"), ddl("alter table t1 drop column name"),
                row("\"id\":\"7\",\"age\":\"7\""));

        List<String> options = new ArrayList<>(ServerRun.EXTEND_ARGS);
        options.addAll(Arrays.asList("-SUPPORT_DDL", "true", "-SRC_TYPE", "mysql", "-USE_GLOBAL_TEMP_TABLE", "true"));
        try (ServerRun server = ServerRun.start(instanceDir, topic, "cdc.json", SCHEMA, options)) {
            // age as JSON: the column does not exist until the add column is applied
            server.awaitRows("SELECT id || ':' || (to_jsonb(t) ->> 'age') FROM " + TABLE + " t ORDER BY id",
                    "3:5", "4:40", "6:6000000000", "7:7");
        }
        // Only age remains: bigint, still NOT NULL after the type change, and carrying the
        // comment.
        assertEquals(Collections.singletonList("age bigint NO years"), ServerRun.queryStrings(
                "SELECT column_name || ' ' || data_type || ' ' || is_nullable || ' ' "
                        + "|| col_description('" + TABLE + "'::regclass, ordinal_position::int) "
                        + "FROM information_schema.columns WHERE table_schema = '" + SCHEMA
                        + "' AND column_name IN ('name', 'age')"));
        // The target is the schema's only table left, so no global temp table outlives shutdown.
        assertEquals(Collections.singletonList("t_target"),
                ServerRun.queryStrings("SELECT tablename FROM pg_tables WHERE schemaname = '" + SCHEMA + "'"));
    }

    private static String row(String after) {
        return ServerRun.cdcJson("S1.T1", "I", null, "{" + after + "}");
    }

    private static String ddl(String sql) {
        // A DDL record's after image holds the database and the SQL text.
        return ServerRun.cdcJson("S1.T1", "DDL", null, "{\"database\":\"s1\",\"sql\":\"" + sql + "\"}");
    }
}
