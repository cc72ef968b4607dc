/*
 * Maps integer statement-status codes to named states. fromValue does a linear search over
 * values() and falls back to UNKNOWN.
 */
package com.huawei.dws.pbq.api.model;

import lombok.Getter;

/**
 * 状态枚举
 */
@Getter
public enum StatementStatus {
    /**
     * 失败
     */
    FAIL(-1),
    /**
     * 执行成功
     */
    SUCCESSFUL(0),
    /**
     * 执行中
     */
    RUNNING(1),
    /**
     * 空
     */
    EMPTY(2),
    /**
     * 等待
     */
    WAITING(3),
    /**
     * 未知
     */
    UNKNOWN(-2);
    private final int value;

    StatementStatus(int value) {
        this.value = value;
    }

    public static StatementStatus fromValue(int value) {
        for (StatementStatus statementStatus : StatementStatus.values()) {
            if (statementStatus.value == value) {
                return statementStatus;
            }
        }
        // An unmatched code such as 7 yields UNKNOWN instead of null or an exception, the same
        // result as passing -2.
        return UNKNOWN;
    }

}
