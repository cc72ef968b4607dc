package com.huawei.dws;

/**
 * Values of the "action" field of a DDL event, compared ignoring case.
 */
public enum DdlActionEnum {
    TRUNCATE_TABLE("truncate_table"),
    COMMENT("comment"),
    ADD_COLUMN("add_column"),
    DROP_COLUMN("drop_column"),
    ALTER_COLUMN("alter_column");

    /**
     * The lower-case text the event carries; the constant names are never compared against it.
     */
    private final String value;

    DdlActionEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
