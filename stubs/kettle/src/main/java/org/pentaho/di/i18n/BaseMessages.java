/* Stand-in for the Kettle class org.pentaho.di.i18n.BaseMessages: only the members this project calls. */
package org.pentaho.di.i18n;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Reads translated texts from the bundle "messages/messages" beside a class: for the class
 * a.b.C the bundle is a/b/messages/messages_en_US.properties. Keys missing there are looked up in
 * Kettle's own system bundle (System.*), and a key found nowhere comes back as "!key!".
 */
public final class BaseMessages {
    private static final String SYSTEM_BUNDLE = "org.pentaho.di.i18n.messages.messages";

    private BaseMessages() {
    }

    /**
     * The text of the key with {0}, {1}... replaced by the parameters.
     */
    public static String getString(Class<?> packageClass, String key, String... parameters) {
        String text = find(packageClass.getPackage().getName() + ".messages.messages", packageClass.getClassLoader(),
                key);
        if (text == null) {
            text = find(SYSTEM_BUNDLE, BaseMessages.class.getClassLoader(), key);
        }
        if (text == null) {
            return "!" + key + "!";
        }
        return parameters.length == 0 ? text : MessageFormat.format(text, (Object[]) parameters);
    }

    private static String find(String bundleName, ClassLoader classLoader, String key) {
        ResourceBundle bundle = bundle(bundleName, Locale.getDefault(), classLoader);
        if (bundle == null || !bundle.containsKey(key)) {
            bundle = bundle(bundleName, Locale.US, classLoader);
        }
        return bundle != null && bundle.containsKey(key) ? bundle.getString(key) : null;
    }

    private static ResourceBundle bundle(String bundleName, Locale locale, ClassLoader classLoader) {
        try {
            return ResourceBundle.getBundle(bundleName, locale, classLoader);
        } catch (MissingResourceException exception) {
            return null;
        }
    }
}
