/*
 * Stand-in for the Oracle data dictionary: the views that a client reads about tables, columns, comments,
 * constraints, indexes and partition keys, at the DBA_, ALL_ and USER_ levels, defined over H2's INFORMATION_SCHEMA
 * in the schema SYS, which every session of the stand-in driver searches after its own. Types are reported by their
 * Oracle names (VARCHAR2, NUMBER, DATE, ...). H2 keeps no partitions, so partition keys come from the table
 * SYS.STANDIN_PART_KEYS, which StatementRewriter fills from the PARTITION BY clause of CREATE TABLE.
 * Every user of the stand-in may see every schema, so ALL_ shows what DBA_ shows.
 */
package oracle.jdbc.driver;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

final class Dictionary {
    static final String SCHEMA = "SYS";

    static final String PART_KEYS = SCHEMA + ".STANDIN_PART_KEYS";

    // raised whenever the view texts change, so older databases get the new ones
    private static final int VERSION = 1;

    /**
     * The DBA_ and ALL_ views leave out the SYS and INFORMATION_SCHEMA schemas, unlike Oracle,
     * whose DBA_ views also list objects owned by SYS.
     */
    private static final String USER_SCHEMAS = " NOT IN ('INFORMATION_SCHEMA', '" + SCHEMA + "')";

    private static final String CHAR_TYPES = "('CHARACTER VARYING', 'CHARACTER', 'VARCHAR_IGNORECASE')";

    private static final String INT_TYPES = "('TINYINT', 'SMALLINT', 'INTEGER', 'BIGINT')";

    /**
     * H2 types with no case here, such as BOOLEAN or UUID, are reported under their H2 names,
     * which Oracle does not use.
     */
    private static final String ORACLE_TYPE = "CASE"
            + " WHEN c.DATA_TYPE IN ('CHARACTER VARYING', 'VARCHAR_IGNORECASE') THEN 'VARCHAR2'"
            + " WHEN c.DATA_TYPE = 'CHARACTER' THEN 'CHAR'"
            + " WHEN c.DATA_TYPE IN ('NUMERIC', 'DECFLOAT') OR c.DATA_TYPE IN " + INT_TYPES + " THEN 'NUMBER'"
            + " WHEN c.DATA_TYPE = 'DOUBLE PRECISION' AND c.DECLARED_DATA_TYPE = 'FLOAT' THEN 'FLOAT'"
            + " WHEN c.DATA_TYPE = 'DOUBLE PRECISION' THEN 'BINARY_DOUBLE'"
            + " WHEN c.DATA_TYPE = 'REAL' THEN 'BINARY_FLOAT'"
            // H2's Oracle mode keeps DATE as TIMESTAMP(0)
            + " WHEN c.DATA_TYPE = 'TIMESTAMP' AND c.DATETIME_PRECISION = 0 THEN 'DATE'"
            + " WHEN c.DATA_TYPE = 'TIMESTAMP' THEN 'TIMESTAMP(' || c.DATETIME_PRECISION || ')'"
            + " WHEN c.DATA_TYPE = 'TIMESTAMP WITH TIME ZONE'"
            + " THEN 'TIMESTAMP(' || c.DATETIME_PRECISION || ') WITH TIME ZONE'"
            + " WHEN c.DATA_TYPE = 'CHARACTER LARGE OBJECT' THEN 'CLOB'"
            + " WHEN c.DATA_TYPE = 'BINARY LARGE OBJECT' THEN 'BLOB'"
            + " WHEN c.DATA_TYPE = 'BINARY VARYING' THEN 'RAW'"
            + " ELSE c.DATA_TYPE END";

    /**
     * Name, DBA_ level query (its first column is the owner column named in the third entry), and the columns
     * of the USER_ level, which shows the current user's rows.
     */
    private static final String[][] VIEWS = {
        {"TABLES", "SELECT TABLE_SCHEMA AS OWNER, TABLE_NAME,"
            + " CASE WHEN EXISTS (SELECT 1 FROM " + PART_KEYS + " p WHERE p.OWNER = t.TABLE_SCHEMA"
            + " AND p.NAME = t.TABLE_NAME) THEN 'YES' ELSE 'NO' END AS PARTITIONED"
            + " FROM INFORMATION_SCHEMA.TABLES t WHERE TABLE_TYPE = 'BASE TABLE' AND TABLE_SCHEMA" + USER_SCHEMAS,
            "OWNER", "TABLE_NAME, PARTITIONED"},
        {"TAB_COMMENTS", "SELECT TABLE_SCHEMA AS OWNER, TABLE_NAME,"
            + " CASE WHEN TABLE_TYPE = 'VIEW' THEN 'VIEW' ELSE 'TABLE' END AS TABLE_TYPE,"
            + " NULLIF(REMARKS, '') AS COMMENTS FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA" + USER_SCHEMAS,
            "OWNER", "TABLE_NAME, TABLE_TYPE, COMMENTS"},
        {"TAB_COLUMNS", "SELECT c.TABLE_SCHEMA AS OWNER, c.TABLE_NAME, c.COLUMN_NAME, " + ORACLE_TYPE
            + " AS DATA_TYPE,"
            + " CASE WHEN c.DATA_TYPE IN " + CHAR_TYPES + " OR c.DATA_TYPE = 'BINARY VARYING'"
            + " THEN c.CHARACTER_MAXIMUM_LENGTH WHEN c.DATA_TYPE IN ('NUMERIC', 'DECFLOAT') OR c.DATA_TYPE IN "
            + INT_TYPES + " THEN 22 ELSE NULL END AS DATA_LENGTH,"
            + " CASE WHEN c.DATA_TYPE = 'NUMERIC' THEN c.NUMERIC_PRECISION"
            + " WHEN c.DATA_TYPE = 'DOUBLE PRECISION' AND c.DECLARED_DATA_TYPE = 'FLOAT' THEN 126"
            + " ELSE NULL END AS DATA_PRECISION,"
            + " CASE WHEN c.DATA_TYPE = 'NUMERIC' THEN c.NUMERIC_SCALE WHEN c.DATA_TYPE IN " + INT_TYPES
            + " THEN 0 ELSE NULL END AS DATA_SCALE,"
            + " CASE WHEN c.IS_NULLABLE = 'YES' THEN 'Y' ELSE 'N' END AS NULLABLE,"
            + " c.ORDINAL_POSITION AS COLUMN_ID, c.COLUMN_DEFAULT AS DATA_DEFAULT,"
            + " CASE WHEN c.DATA_TYPE IN " + CHAR_TYPES + " THEN c.CHARACTER_MAXIMUM_LENGTH ELSE 0 END"
            + " AS CHAR_LENGTH"
            + " FROM INFORMATION_SCHEMA.COLUMNS c WHERE c.TABLE_SCHEMA" + USER_SCHEMAS,
            "OWNER", "TABLE_NAME, COLUMN_NAME, DATA_TYPE, DATA_LENGTH, DATA_PRECISION, DATA_SCALE, NULLABLE,"
            + " COLUMN_ID, DATA_DEFAULT, CHAR_LENGTH"},
        {"COL_COMMENTS", "SELECT TABLE_SCHEMA AS OWNER, TABLE_NAME, COLUMN_NAME, NULLIF(REMARKS, '') AS COMMENTS"
            + " FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA" + USER_SCHEMAS,
            "OWNER", "TABLE_NAME, COLUMN_NAME, COMMENTS"},
        {"CONSTRAINTS", "SELECT CONSTRAINT_SCHEMA AS OWNER, CONSTRAINT_NAME,"
            + " CASE CONSTRAINT_TYPE WHEN 'PRIMARY KEY' THEN 'P' WHEN 'UNIQUE' THEN 'U' WHEN 'FOREIGN KEY' THEN 'R'"
            + " ELSE 'C' END AS CONSTRAINT_TYPE, TABLE_NAME, INDEX_NAME, 'ENABLED' AS STATUS"
            + " FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS WHERE CONSTRAINT_SCHEMA" + USER_SCHEMAS,
            "OWNER", "OWNER, CONSTRAINT_NAME, CONSTRAINT_TYPE, TABLE_NAME, INDEX_NAME, STATUS"},
        {"CONS_COLUMNS", "SELECT CONSTRAINT_SCHEMA AS OWNER, CONSTRAINT_NAME, TABLE_NAME, COLUMN_NAME,"
            + " ORDINAL_POSITION AS POSITION"
            + " FROM INFORMATION_SCHEMA.KEY_COLUMN_USAGE WHERE CONSTRAINT_SCHEMA" + USER_SCHEMAS,
            "OWNER", "OWNER, CONSTRAINT_NAME, TABLE_NAME, COLUMN_NAME, POSITION"},
        // a primary key or unique constraint has a unique index, as in Oracle
        {"INDEXES", "SELECT INDEX_SCHEMA AS OWNER, INDEX_NAME, TABLE_SCHEMA AS TABLE_OWNER, TABLE_NAME,"
            + " CASE WHEN INDEX_TYPE_NAME = 'INDEX' THEN 'NONUNIQUE' ELSE 'UNIQUE' END AS UNIQUENESS,"
            + " 'NORMAL' AS INDEX_TYPE FROM INFORMATION_SCHEMA.INDEXES WHERE INDEX_SCHEMA" + USER_SCHEMAS,
            "OWNER", "INDEX_NAME, TABLE_OWNER, TABLE_NAME, UNIQUENESS, INDEX_TYPE"},
        {"IND_COLUMNS", "SELECT INDEX_SCHEMA AS INDEX_OWNER, INDEX_NAME, TABLE_SCHEMA AS TABLE_OWNER, TABLE_NAME,"
            + " COLUMN_NAME, ORDINAL_POSITION AS COLUMN_POSITION, ORDERING_SPECIFICATION AS DESCEND"
            + " FROM INFORMATION_SCHEMA.INDEX_COLUMNS WHERE INDEX_SCHEMA" + USER_SCHEMAS,
            "INDEX_OWNER", "INDEX_NAME, TABLE_NAME, COLUMN_NAME, COLUMN_POSITION, DESCEND"},
        {"PART_KEY_COLUMNS", partKeyQuery(false), "OWNER", "NAME, OBJECT_TYPE, COLUMN_NAME, COLUMN_POSITION"},
        {"SUBPART_KEY_COLUMNS", partKeyQuery(true), "OWNER", "NAME, OBJECT_TYPE, COLUMN_NAME, COLUMN_POSITION"},
    };

    private Dictionary() {
    }

    /**
     * Keys of tables that still exist; a table made again without partitions has lost its rows there.
     */
    private static String partKeyQuery(boolean sub) {
        return "SELECT p.OWNER, p.NAME, 'TABLE' AS OBJECT_TYPE, p.COLUMN_NAME, p.COLUMN_POSITION FROM " + PART_KEYS
                + " p WHERE p.SUB = " + sub + " AND EXISTS (SELECT 1 FROM INFORMATION_SCHEMA.TABLES t"
                + " WHERE t.TABLE_SCHEMA = p.OWNER AND t.TABLE_NAME = p.NAME)";
    }

    /**
     * Makes the schema, the partition key table and the views, unless this database has them at this version.
     */
    static synchronized void ensure(Connection admin) throws SQLException {
        try (Statement statement = admin.createStatement()) {
            statement.execute("CREATE SCHEMA IF NOT EXISTS " + SCHEMA);
            statement.execute("CREATE TABLE IF NOT EXISTS " + SCHEMA + ".STANDIN_VERSION (VERSION INT)");
            try (ResultSet rs = statement.executeQuery("SELECT MAX(VERSION) FROM " + SCHEMA + ".STANDIN_VERSION")) {
                if (rs.next() && rs.getInt(1) == VERSION) {
                    return;
                }
            }
            statement.execute("CREATE TABLE IF NOT EXISTS " + PART_KEYS + " (OWNER VARCHAR(128) NOT NULL,"
                    + " NAME VARCHAR(128) NOT NULL, SUB BOOLEAN NOT NULL, COLUMN_NAME VARCHAR(128) NOT NULL,"
                    + " COLUMN_POSITION INT NOT NULL)");
            for (String[] view : VIEWS) {
                for (String level : new String[] {"USER_", "ALL_", "DBA_"}) {
                    statement.execute("DROP VIEW IF EXISTS " + SCHEMA + "." + level + view[0] + " CASCADE");
                }
            }
            for (String[] view : VIEWS) {
                String dba = SCHEMA + ".DBA_" + view[0];
                statement.execute("CREATE VIEW " + dba + " AS " + view[1]);
                statement.execute("CREATE VIEW " + SCHEMA + ".ALL_" + view[0] + " AS SELECT * FROM " + dba);
                statement.execute("CREATE VIEW " + SCHEMA + ".USER_" + view[0] + " AS SELECT " + view[3] + " FROM "
                        + dba + " WHERE " + view[2] + " = CURRENT_USER");
            }
            statement.execute("DELETE FROM " + SCHEMA + ".STANDIN_VERSION");
            statement.execute("INSERT INTO " + SCHEMA + ".STANDIN_VERSION VALUES (" + VERSION + ")");
        }
    }
}
