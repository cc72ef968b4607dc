/* Stand-in for the Kettle interface org.pentaho.di.core.row.RowMetaInterface: only the members this project calls. */
package org.pentaho.di.core.row;

/**
 * Layout of a row: its fields in order. Field names are matched ignoring case.
 */
public interface RowMetaInterface extends Cloneable {
    int size();

    ValueMetaInterface getValueMeta(int index);

    void addValueMeta(ValueMetaInterface valueMeta);

    /**
     * Position of the field, or -1.
     */
    int indexOfValue(String name);

    /**
     * The field of that name, or null.
     */
    ValueMetaInterface searchValueMeta(String name);

    String[] getFieldNames();

    /**
     * The row's values as text, e.g. "[1, abc, null]".
     */
    String getString(Object[] row);

    RowMetaInterface clone();
}
