/* Stand-in for the Kettle class org.pentaho.di.core.util.Utils: only the members this project calls. */
package org.pentaho.di.core.util;

/**
 * Small checks used throughout Kettle.
 */
public final class Utils {
    private Utils() {
    }

    /**
     * True for null or "".
     */
    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
