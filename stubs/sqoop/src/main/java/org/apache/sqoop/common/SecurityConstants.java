/* Stand-in for the outside sqoop class org.apache.sqoop.common.SecurityConstants: only the members this project calls. */
package org.apache.sqoop.common;

import java.util.Locale;

/**
 * Constants for building login configurations.
 */
public final class SecurityConstants {
    /**
     * True on an IBM JDK, whose Kerberos login module takes other options.
     */
    public static final boolean IS_IBM = System.getProperty("java.vendor", "")
            .toUpperCase(Locale.ROOT).contains("IBM");

    /**
     * The platform line separator, ending each line of a generated JAAS configuration.
     */
    public static final String LINE_SEPARATOR_PROPERTY = System.lineSeparator();

    private SecurityConstants() {
    }
}
