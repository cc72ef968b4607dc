/* Stand-in for the Kettle class org.pentaho.di.core.row.value.ValueMetaBase: a field's name and type. */
package org.pentaho.di.core.row.value;

import org.pentaho.di.core.row.ValueMetaInterface;

/**
 * ValueMetaInterface of any type; the type is one of ValueMetaInterface.TYPE_*.
 */
public class ValueMetaBase implements ValueMetaInterface {
    private String name;
    private final int type;

    public ValueMetaBase(String name, int type) {
        this.name = name;
        this.type = type;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public ValueMetaBase clone() {
        try {
            return (ValueMetaBase) super.clone();
        } catch (CloneNotSupportedException exception) {
            throw new IllegalStateException(exception);
        }
    }

    @Override
    public String toString() {
        return name + "(" + type + ")";
    }
}
