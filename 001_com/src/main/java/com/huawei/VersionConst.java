/*
 * Holds one constant string describing the program's build.
 */
package com.huawei;

public class VersionConst {
    public static final String VERSIONSTR = "gds-kafka.jar(gds-kafka 1.0.0 build bae4791e) compiled at 2024-10-11 15:46:07 commit 207 last mr 299";
}
