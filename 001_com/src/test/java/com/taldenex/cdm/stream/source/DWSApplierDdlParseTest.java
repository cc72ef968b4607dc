/*
 * Tests DDL parsing in DWSApplier by calling its private parseSQL and parseColumnModelFromSQL
 * through reflection. Each statement goes through parse, which checks the table name, and the
 * action both in the model's JSON and in its statement. It then reads the columns back from that
 * JSON with Gson, the same path ProcessDDL takes. Covered are truncate, add, drop, modify/alter
 * and comment statements, written with backticks, double quotes, Oracle-style parenthesised lists,
 * or no quotes. Statements outside these forms must yield a null model.
 */
package com.taldenex.cdm.stream.source;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.huawei.dws.DdlActionEnum;

import java.lang.reflect.Method;
import java.util.List;

import org.apache.sqoop.parse.impl.Column;
import org.apache.sqoop.parse.impl.Model;
import org.junit.jupiter.api.Test;

/**
 * DWSApplier's DDL parsing: each DDL form the DDL sync handles gives the statement, the table and
 * the column JSON that ProcessDDL reads (action, table, columns).
 */
class DWSApplierDdlParseTest {
    /**
     * JUnit creates a new test instance, and so a new applier, for each test method.
     */
    private final DWSApplier applier = new DWSApplier();

    /**
     * The private parser fills the fresh Model passed to it and returns it.
     */
    private Model parseSQL(String sql) throws Exception {
        Method method = DWSApplier.class.getDeclaredMethod("parseSQL", String.class, Model.class);
        method.setAccessible(true);
        return (Model) method.invoke(applier, sql, new Model());
    }

    /**
     * This entry point also takes a schema and returns null for statements it does not handle.
     */
    private Model parseColumnModelFromSQL(String sql, String schema) throws Exception {
        Method method = DWSApplier.class.getDeclaredMethod("parseColumnModelFromSQL", String.class, String.class);
        method.setAccessible(true);
        return (Model) method.invoke(applier, sql, schema);
    }

    /**
     * Parses the statement and checks the action and table the way ProcessDDL reads them; returns
     * the columns read back from the JSON as ProcessDDL does.
     */
    private List<Column> parse(String sql, DdlActionEnum action, String table) throws Exception {
        Model model = parseSQL(sql);
        assertEquals(table, model.getTableName());
        // The model's toString is JSON, holding the action, table and columns keys.
        JsonObject json = JsonParser.parseString(model.toString()).getAsJsonObject();
        // The action is compared without regard to case, both in the JSON and in the model's
        // statement field.
        assertTrue(action.getValue().equalsIgnoreCase(json.get("action").getAsString()), sql);
        assertTrue(action.getValue().equalsIgnoreCase(model.getStatement()), sql);
        assertEquals(table, json.get("table").getAsString());
        // The anonymous TypeToken subclass carries the generic List<Column> type, so that Gson can
        // build Column objects.
        return new Gson().fromJson(json.getAsJsonArray("columns"), new TypeToken<List<Column>>() { }.getType());
    }

    /**
     * Precision and scale are strings. Nullable is "notnull", "null" or null when nothing is
     * written.
     */
    private static void assertColumn(Column column, String name, String type, String precision, String scale,
            String nullable, String defaultValue) {
        assertEquals(name, column.getName());
        assertEquals(type, column.getType());
        assertEquals(precision, column.getPrecision());
        assertEquals(scale, column.getScale());
        assertEquals(nullable, column.getNullable());
        assertEquals(defaultValue, column.getDefaultValue());
    }

    @Test
    void truncateTable() throws Exception {
        // DWSApplier tags the buffer "truncate" only when the statement is exactly truncate_table.
        assertEquals("truncate_table", parseSQL("TRUNCATE TABLE db.orders;").getStatement());
        // Backticks and the schema are removed, and the table name keeps its case.
        assertTrue(parse("truncate table `db`.`Orders`", DdlActionEnum.TRUNCATE_TABLE, "Orders").isEmpty());
        // The trailing DROP STORAGE is ignored, and no truncate produces columns.
        assertTrue(parse("TRUNCATE TABLE \"S\".\"T\" DROP STORAGE", DdlActionEnum.TRUNCATE_TABLE, "T").isEmpty());
    }

    @Test
    void addColumn() throws Exception {
        // The display width 11 becomes the precision, and UNSIGNED is joined into the type.
        List<Column> columns = parse("ALTER TABLE `db`.`t1` ADD COLUMN `c1` INT(11) UNSIGNED NOT NULL DEFAULT 0 "
                + "COMMENT 'count' AFTER id", DdlActionEnum.ADD_COLUMN, "t1");
        assertEquals(1, columns.size());
        assertColumn(columns.get(0), "c1", "INT UNSIGNED", "11", null, "notnull", "0");

        // ADD works without COLUMN, and several ADDs split into separate columns. In the default
        // the outer quotes are removed and '' becomes one quote. An explicit NULL gives "null",
        // while omitting it gives null.
        columns = parse("alter table t1 add price decimal(10,2) default 'it''s', add note varchar(20) null",
                DdlActionEnum.ADD_COLUMN, "t1");
        assertColumn(columns.get(0), "price", "DECIMAL", "10", "2", null, "it's");
        assertColumn(columns.get(1), "note", "VARCHAR", "20", null, "null", null);

        // Oracle's parenthesised list
        columns = parse("ALTER TABLE S.T ADD (A NUMBER(10) DEFAULT 0 NOT NULL, B VARCHAR2(20 BYTE), "
                + "C TIMESTAMP(6) WITH TIME ZONE)", DdlActionEnum.ADD_COLUMN, "T");
        assertEquals(3, columns.size());
        // an omitted scale is 0, as with NUMBER(10,0)
        assertColumn(columns.get(0), "A", "NUMBER", "10", "0", "notnull", "0");
        // The BYTE length qualifier is dropped from the type.
        assertColumn(columns.get(1), "B", "VARCHAR2", "20", null, null, null);
        // The fractional precision 6 is taken out of TIMESTAMP(6), and WITH TIME ZONE stays in the
        // type.
        assertColumn(columns.get(2), "C", "TIMESTAMP WITH TIME ZONE", "6", null, null, null);
    }

    @Test
    void dropColumn() throws Exception {
        // A dropped column carries only its name.
        List<Column> columns = parse("ALTER TABLE db.t1 DROP COLUMN c1", DdlActionEnum.DROP_COLUMN, "t1");
        assertEquals(1, columns.size());
        assertEquals("c1", columns.get(0).getName());

        // Quotes are removed but the inner space is kept, and CASCADE CONSTRAINTS is ignored.
        columns = parse("ALTER TABLE T DROP (A, \"b c\") CASCADE CONSTRAINTS", DdlActionEnum.DROP_COLUMN, "T");
        assertEquals(2, columns.size());
        assertEquals("b c", columns.get(1).getName());
    }

    @Test
    void modifyOrAlterColumn() throws Exception {
        // MODIFY COLUMN maps to the ALTER_COLUMN action.
        List<Column> columns = parse("ALTER TABLE t1 MODIFY COLUMN c1 BIGINT NOT NULL", DdlActionEnum.ALTER_COLUMN,
                "t1");
        assertColumn(columns.get(0), "c1", "BIGINT", null, null, "notnull", null);

        columns = parse("ALTER TABLE T MODIFY (A NUMBER(12,2), B VARCHAR2(40))", DdlActionEnum.ALTER_COLUMN, "T");
        assertEquals(2, columns.size());
        assertColumn(columns.get(0), "A", "NUMBER", "12", "2", null, null);
        assertColumn(columns.get(1), "B", "VARCHAR2", "40", null, null, null);

        // The ALTER COLUMN ... TYPE form gives the same action.
        columns = parse("ALTER TABLE t1 ALTER COLUMN c1 TYPE varchar(50)", DdlActionEnum.ALTER_COLUMN, "t1");
        assertColumn(columns.get(0), "c1", "VARCHAR", "50", null, null, null);
    }

    @Test
    void commentOnColumn() throws Exception {
        // Unlike defaults, a comment keeps its outer quotes and its doubled quote exactly as
        // written.
        List<Column> columns = parse("COMMENT ON COLUMN S.T.C IS 'it''s a comment'", DdlActionEnum.COMMENT, "T");
        assertEquals(1, columns.size());
        assertEquals("C", columns.get(0).getName());
        assertEquals("'it''s a comment'", columns.get(0).getComment());

        // Lower-case keywords are accepted, and a bare null comment is kept as the text "null".
        columns = parse("comment on column t.\"Col\" is null", DdlActionEnum.COMMENT, "t");
        assertEquals("Col", columns.get(0).getName());
        assertEquals("null", columns.get(0).getComment());
    }

    @Test
    void unsupportedStatementsAreSkipped() throws Exception {
        // CREATE TABLE, RENAME, a mix of ADD and DROP, and an empty schema each give null.
        assertNull(parseColumnModelFromSQL("CREATE TABLE t (a INT)", "db"));
        assertNull(parseColumnModelFromSQL("ALTER TABLE t RENAME TO u", "db"));
        assertNull(parseColumnModelFromSQL("ALTER TABLE t ADD a INT, DROP b", "db"));
        assertNull(parseColumnModelFromSQL("ALTER TABLE t ADD a INT", ""));
    }
}
