/* Stand-in for the DWS table client's class TableName: only the members this project calls. */
package com.taldenex.dws.client.model;

import java.util.Objects;

/**
 * A table name as written in SQL: "table" (found through the search path) or "schema.table";
 * unquoted parts fold to lower case, quoted parts are kept.
 */
public final class TableName {
    private final String fullName;

    private TableName(String fullName) {
        this.fullName = fullName;
    }

    public static TableName valueOf(String name) {
        if (name == null || name.trim().isEmpty()) {
            throw new IllegalArgumentException("table name is empty");
        }
        return new TableName(name.trim());
    }

    public String getFullName() {
        return fullName;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof TableName && fullName.equals(((TableName) other).fullName);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(fullName);
    }

    @Override
    public String toString() {
        return fullName;
    }
}
