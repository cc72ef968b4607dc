/*
 * Holds a version as three integer constants and a fixed dotted string that is not built from
 * them.
 */
package com.alibaba.druid;

public final class VERSION {

    public static final int MajorVersion = 1;
    public static final int MinorVersion = 2;
    public static final int RevisionVersion = 14;

    public static String getVersionNumber() {
        return "1.2.14";
    }
}
