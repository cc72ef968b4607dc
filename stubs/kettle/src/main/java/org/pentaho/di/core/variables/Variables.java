/* Stand-in for the Kettle class org.pentaho.di.core.variables.Variables: the plain VariableSpace the other stand-ins delegate to. */
package org.pentaho.di.core.variables;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * VariableSpace kept in a map, with a parent space behind it; once shared with another space it
 * reads and writes that one instead.
 */
public class Variables implements VariableSpace {
    private final Map<String, String> values = new ConcurrentHashMap<>();
    private VariableSpace parent;
    private VariableSpace shared;

    @Override
    public String environmentSubstitute(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder result = new StringBuilder();
        int from = 0;
        while (true) {
            // Only ${NAME} is replaced here, whereas Kettle also replaces %%NAME%%.
            int start = text.indexOf("${", from);
            int end = start < 0 ? -1 : text.indexOf('}', start + 2);
            if (end < 0) {
                result.append(text.substring(from));
                return result.toString();
            }
            String value = getVariable(text.substring(start + 2, end));
            result.append(text, from, start).append(value != null ? value : text.substring(start, end + 1));
            from = end + 1;
        }
    }

    @Override
    public void shareVariablesWith(VariableSpace space) {
        this.shared = space;
    }

    @Override
    public void initializeVariablesFrom(VariableSpace parent) {
        // The parent is only kept here and read at each lookup, with system properties last,
        // whereas Kettle copies them and the parent's variables in at this call.
        this.parent = parent;
    }

    @Override
    public void setVariable(String name, String value) {
        if (shared != null) {
            shared.setVariable(name, value);
        } else if (value == null) {
            values.remove(name);
        } else {
            values.put(name, value);
        }
    }

    @Override
    public String getVariable(String name) {
        if (shared != null) {
            return shared.getVariable(name);
        }
        String value = values.get(name);
        if (value == null && parent != null) {
            value = parent.getVariable(name);
        }
        return value != null ? value : System.getProperty(name);
    }
}
