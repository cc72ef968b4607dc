/* Stand-in for the Kettle class org.pentaho.di.core.row.RowMeta: only the members this project calls. */
package org.pentaho.di.core.row;

import java.util.ArrayList;
import java.util.List;

/**
 * RowMetaInterface kept in a list.
 */
public class RowMeta implements RowMetaInterface {
    private List<ValueMetaInterface> valueMetas = new ArrayList<>();

    @Override
    public int size() {
        return valueMetas.size();
    }

    @Override
    public ValueMetaInterface getValueMeta(int index) {
        // An index outside the list throws IndexOutOfBoundsException in this stub, unlike Kettle,
        // which returns null.
        return valueMetas.get(index);
    }

    @Override
    public void addValueMeta(ValueMetaInterface valueMeta) {
        // A field whose name is already present is added unchanged here, whereas Kettle renames it
        // with a numeric suffix.
        valueMetas.add(valueMeta);
    }

    @Override
    public int indexOfValue(String name) {
        if (name == null) {
            return -1;
        }
        for (int i = 0; i < valueMetas.size(); i++) {
            if (name.equalsIgnoreCase(valueMetas.get(i).getName())) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public ValueMetaInterface searchValueMeta(String name) {
        int index = indexOfValue(name);
        return index < 0 ? null : valueMetas.get(index);
    }

    @Override
    public String[] getFieldNames() {
        String[] names = new String[valueMetas.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = valueMetas.get(i).getName();
        }
        return names;
    }

    @Override
    public String getString(Object[] row) {
        StringBuilder text = new StringBuilder("[");
        for (int i = 0; i < valueMetas.size(); i++) {
            text.append(i == 0 ? "" : ", ").append(row == null || i >= row.length ? null : row[i]);
        }
        return text.append(']').toString();
    }

    /**
     * Deep copy: the field metas are cloned too.
     */
    @Override
    public RowMeta clone() {
        try {
            RowMeta copy = (RowMeta) super.clone();
            copy.valueMetas = new ArrayList<>();
            for (ValueMetaInterface valueMeta : valueMetas) {
                copy.valueMetas.add(valueMeta.clone());
            }
            return copy;
        } catch (CloneNotSupportedException exception) {
            throw new IllegalStateException(exception);
        }
    }
}
