/* Stand-in for the Kettle interface org.pentaho.di.core.variables.VariableSpace: only the members this project calls. */
package org.pentaho.di.core.variables;

/**
 * Named variables that ${NAME} in settings refers to.
 */
public interface VariableSpace {
    /**
     * Replaces each ${NAME} by the variable's value; unknown names are left as written.
     */
    String environmentSubstitute(String text);

    /**
     * From now on this object reads and sets the variables of the given space.
     */
    void shareVariablesWith(VariableSpace space);

    /**
     * Variables not set here are looked up in the parent, then in the system properties.
     */
    void initializeVariablesFrom(VariableSpace parent);

    void setVariable(String name, String value);

    String getVariable(String name);
}
