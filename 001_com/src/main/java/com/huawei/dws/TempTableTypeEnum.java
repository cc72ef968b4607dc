package com.huawei.dws;

/**
 * Kinds of temporary table a target table gets. The value is put in front of the target table
 * name to name the temporary table, so each kind has its own lower-case prefix.
 */
public enum TempTableTypeEnum {
    /**
     * No prefix starts another, so temporary tables of different kinds never share a name,
     * whatever the target names are.
     */
    TMP_INSERT_TABLE("tmp_ins_"),
    TMP_DELETE_TABLE("tmp_del_"),
    TMP_DELFLAG_TABLE("tmp_delflag_");

    private final String value;

    TempTableTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
