/* Stand-in for the outside sqoop DDL parser class Model: only the members this project calls. */
package org.apache.sqoop.parse.impl;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * What one parsed DDL statement does: the statement kind (truncate_table, add_column, drop_column,
 * alter_column or comment), the table it works on and the columns it names.
 */
public class Model {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private String tableName;

    private String statement;

    private final List<Column> columns = new ArrayList<>();

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getStatement() {
        return statement;
    }

    public void setStatement(String statement) {
        this.statement = statement;
    }

    public List<Column> getColumns() {
        return columns;
    }

    /**
     * The statement as JSON: {"action": statement, "table": table name, "columns": [column, ...]}.
     * columns is always present, empty for truncate_table; a column leaves out the fields it lacks.
     */
    @Override
    public String toString() {
        JsonObject json = new JsonObject();
        json.addProperty("action", statement);
        json.addProperty("table", tableName);
        json.add("columns", GSON.toJsonTree(columns));
        return GSON.toJson(json);
    }
}
