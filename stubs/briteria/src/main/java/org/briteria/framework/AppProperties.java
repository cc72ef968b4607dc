/* Stand-in for the briteria framework class AppProperties: only the members this project calls. */
package org.briteria.framework;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Application settings: a JVM system property of the same name wins over the file app.properties
 * at the root of the class path, which is read once and is optional.
 */
public final class AppProperties {
    private static final String FILE_NAME = "app.properties";

    private static final Properties FILE_PROPS = loadFile();

    private AppProperties() {
    }

    /**
     * Value of a setting, or null when it is set nowhere.
     *
     * @param name setting name
     * @return the trimmed value or null
     */
    public static String get(String name) {
        String value = System.getProperty(name);
        if (value == null) {
            value = FILE_PROPS.getProperty(name);
        }
        return value == null ? null : value.trim();
    }

    /**
     * Integer value of a setting; the default when it is unset, empty or not a number.
     *
     * @param name setting name
     * @param defaultValue value when unset or invalid
     * @return the value
     */
    public static int getAsInt(String name, int defaultValue) {
        String value = get(name);
        if (value == null || value.isEmpty()) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private static Properties loadFile() {
        Properties props = new Properties();
        ClassLoader loader = AppProperties.class.getClassLoader();
        try (InputStream in = loader == null ? null : loader.getResourceAsStream(FILE_NAME)) {
            if (in != null) {
                props.load(in);
            }
        } catch (IOException e) {
            // An unreadable file counts as absent; every lookup then falls back to its default.
            props.clear();
        }
        return props;
    }
}
