/*
 * Tests the DDL built for table T1 of source S1 from three fixed columns, changing the
 * configuration and the key maps case by case. Each test starts from a row-stored, unpartitioned
 * configuration that allows tables without a primary key, then changes some settings. The
 * primary-key and table-comment maps are keyed by table name, the unique-index map by "S1-T1" and
 * the partition map by "S1_T1". Their values are column lists ending with the field separator. The
 * expected SQL shows schema, table and column names lower-cased and double-quoted.
 */
package com.huawei.util.createtable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.gds.kafka.common.utils.CommonUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.sqoop.parse.impl.Column;
import org.junit.jupiter.api.Test;

/**
 * The DDL built for one source table: its key (primary key, else a unique index, else none),
 * partitions, row or column storage, extension columns, and the comment and default statements.
 */
class DwsCreateTableSQLInfoTest {
    /**
     * Appended after each key or partition column name in the map values, in the form the class
     * reads them.
     */
    private static final String SEP = CommonUtil.FIELD_SEPRATOR;

    /**
     * Comments and defaults are given as SQL literals with their quotes, and nullability as "N" or
     * "Y".
     */
    private static Column column(String name, String type, String nullable, String comment, String defaultValue) {
        Column column = new Column();
        column.setName(name);
        column.setType(type);
        column.setNullable(nullable);
        column.setComment(comment);
        column.setDefaultValue(defaultValue);
        return column;
    }

    /**
     * ID has a real comment, CODE has a default, and D is nullable. The "''" comments are empty,
     * and the last test shows they produce no COMMENT statement.
     */
    private static final List<Column> COLUMNS = Arrays.asList(column("ID", "INTEGER", "N", "'the id'", null),
        column("CODE", "VARCHAR2(40)", "N", "''", "'x'"), column("D", "DATE", "Y", "''", null));

    /**
     * Baseline: row storage, no partitions, and keyless tables are still created.
     */
    private static CreateTableConfig conf() {
        CreateTableConfig conf = new CreateTableConfig();
        conf.setStoredType("row");
        conf.setIsCreatePartition("false");
        conf.setCreateNoPrimaryTable("true");
        return conf;
    }

    /**
     * The source is always S1 in schema s1 with table T1, and no table comments are given.
     */
    private static String build(CreateTableConfig conf, Map<String, String> partitions, Map<String, String> keys,
            Map<String, String> uniques) {
        return new DwsCreateTableSQLInfo("S1", conf, partitions, keys, uniques, null)
            .buildDwsCreateTableSQL(COLUMNS, "s1", "T1", "T1");
    }

    @Test
    void primaryKeyRowStorage() {
        // A primary key and a unique index both exist, and the primary key wins: it becomes both
        // the PRIMARY KEY clause and the hash distribution key.
        String sql = build(conf(), null, Collections.singletonMap("T1", "ID" + SEP),
            Collections.singletonMap("S1-T1", "CODE" + SEP));
        assertEquals("CREATE TABLE IF NOT EXISTS \"s1\".\"t1\" (\n    \"id\" INTEGER,\n    \"code\" VARCHAR2(40),\n"
            + "    \"d\" DATE,\n    PRIMARY KEY (\"id\")\n)\nWITH (ORIENTATION=ROW, COMPRESSION=NO)\n"
            + "DISTRIBUTE BY HASH (\"id\");\n", sql);
    }

    @Test
    void uniqueIndexWithoutPrimaryKey() {
        // With no primary key, the comma-separated unique columns give the UNIQUE constraint and
        // also the distribution key.
        String sql = build(conf(), null, null, Collections.singletonMap("S1-T1", "CODE,D" + SEP));
        assertTrue(sql.contains("    UNIQUE (\"code\", \"d\")\n"), sql);
        assertTrue(sql.endsWith("DISTRIBUTE BY HASH (\"code\", \"d\");\n"), sql);
    }

    @Test
    void noPrimaryKey() {
        // With no key at all, the table gets no DISTRIBUTE BY clause and its name is recorded as
        // keyless.
        DwsCreateTableSQLInfo info = new DwsCreateTableSQLInfo("S1", conf(), null, null, null, null);
        String sql = info.buildDwsCreateTableSQL(COLUMNS, "s1", "T1", "T1");
        assertTrue(sql.endsWith("    \"d\" DATE\n)\nWITH (ORIENTATION=ROW, COMPRESSION=NO);\n"), sql);
        assertEquals("T1", info.getNoPrimaryTableName());

        CreateTableConfig conf = conf();
        conf.setCreateNoPrimaryTable("false");
        // When keyless tables are not allowed, no SQL is built at all.
        assertNull(build(conf, null, null, null));
    }

    @Test
    void partitionsColumnStorageDropAndNotNull() {
        CreateTableConfig conf = conf();
        conf.setIsCreatePartition("true");
        conf.setStoredType("column");
        conf.setDropTable(true);
        conf.setSyncFieldNotNULL(true);
        // The key holds the partition column D, so range partitioning is applied. Column storage
        // gives COMPRESSION=LOW.
        String sql = build(conf, Collections.singletonMap("S1_T1", "D" + SEP),
            Collections.singletonMap("T1", "ID" + SEP + "D" + SEP), null);
        // Dropping first removes IF NOT EXISTS from CREATE TABLE. NOT NULL is copied only for the
        // "N" columns, so D stays nullable.
        assertTrue(sql.startsWith("DROP TABLE IF EXISTS \"s1\".\"t1\";\nCREATE TABLE \"s1\".\"t1\" (\n"
            + "    \"id\" INTEGER NOT NULL,\n    \"code\" VARCHAR2(40) NOT NULL,\n    \"d\" DATE,\n"), sql);
        assertTrue(sql.endsWith("WITH (ORIENTATION=COLUMN, COMPRESSION=LOW)\nDISTRIBUTE BY HASH (\"id\", \"d\")\n"
            + "PARTITION BY RANGE (\"d\")\n(\n    PARTITION \"p_max\" VALUES LESS THAN (MAXVALUE)\n);\n"), sql);

        // a key without the partition column leaves the table unpartitioned
        sql = build(conf, Collections.singletonMap("S1_T1", "D" + SEP), Collections.singletonMap("T1", "ID" + SEP),
            null);
        // Partitioning is dropped, but distribution still follows the key.
        assertTrue(sql.endsWith("DISTRIBUTE BY HASH (\"id\");\n"), sql);
    }

    @Test
    void extensionColumnsCommentsAndDefaults() {
        CreateTableConfig conf = conf();
        // These extension columns follow the source columns, before the key clause. The
        // operation-time column takes its configured type, and the others are TEXT.
        conf.setPcdcColumnSourceName("src");
        conf.setPcdcColumnOpTSName("op_ts");
        conf.setPcdcColumnOpTSType("BIGINT");
        conf.setPcdcColumnCurrentTSName("cur_ts");
        conf.setDeleteFlag("code");
        conf.setSyncFieldDefaults(true);
        // The table comment is looked up by table name "T1".
        DwsCreateTableSQLInfo info = new DwsCreateTableSQLInfo("S1", conf, null,
            Collections.singletonMap("T1", "ID" + SEP), null, Collections.singletonMap("T1", "'a table'"));
        String sql = info.buildDwsCreateTableSQL(COLUMNS, "s1", "T1", "T1");
        // the delete flag named like a source column is not added again
        assertTrue(sql.contains("    \"d\" DATE,\n    \"src\" TEXT,\n    \"op_ts\" BIGINT,\n    \"cur_ts\" TEXT,\n"
            + "    PRIMARY KEY (\"id\")\n"), sql);
        // Comments and defaults come as separate statements, one per column that has a non-empty
        // comment or a default, after the table comment.
        assertEquals("COMMENT ON TABLE \"s1\".\"t1\" IS 'a table';\n"
            + "COMMENT ON COLUMN \"s1\".\"t1\".\"id\" IS 'the id';\n"
            + "ALTER TABLE \"s1\".\"t1\" ALTER COLUMN \"code\" SET DEFAULT 'x';\n",
            info.buildDefaultValueAndComments(COLUMNS));
    }
}
