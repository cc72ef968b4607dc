/* Stand-in for the Kettle class org.pentaho.di.core.Const: only the members this project calls. */
package org.pentaho.di.core;

import java.util.Arrays;

/**
 * Constants and small helpers shared by Kettle code.
 */
public final class Const {
    /**
     * Line separator used in messages and XML.
     */
    public static final String CR = System.getProperty("line.separator");

    private Const() {
    }

    /**
     * Sorts the array in place in natural order and returns it.
     */
    public static String[] sortStrings(String[] input) {
        Arrays.sort(input);
        return input;
    }
}
