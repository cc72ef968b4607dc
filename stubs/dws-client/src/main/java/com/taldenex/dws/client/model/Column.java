/* Stand-in for the DWS table client's class Column: only the members this project calls. */
package com.taldenex.dws.client.model;

/**
 * One column of a table.
 */
public class Column {
    private final String name;
    private final String typeName;

    public Column(String name, String typeName) {
        this.name = name;
        this.typeName = typeName;
    }

    public String getName() {
        return name;
    }

    /**
     * The database's own name of the column type, e.g. int4, varchar, time, money, inet.
     */
    public String getTypeName() {
        return typeName;
    }
}
