/*
 * Describes the type List of a class chosen at run time, so Gson can read a JSON array into
 * elements of that class. Equality compares only the owner, raw type and type arguments, so the
 * result can be compared with other ParameterizedType implementations.
 */
package com.huawei.dws;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.List;

/**
 * The type List&lt;T&gt; for an element class known only at run time, for Gson to read a JSON
 * array into typed elements.
 */
public class ParameterizedTypeImpl implements ParameterizedType {
    private final Class clazz;

    public ParameterizedTypeImpl(Class clazz) {
        this.clazz = clazz;
    }

    @Override
    public Type[] getActualTypeArguments() {
        return new Type[] {clazz};
    }

    @Override
    public Type getRawType() {
        return List.class;
    }

    @Override
    public Type getOwnerType() {
        return null;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ParameterizedType)) {
            return false;
        }
        ParameterizedType that = (ParameterizedType) other;
        // Any ParameterizedType with no owner, raw type List and the same arguments is equal, so
        // List<String> from another implementation equals new ParameterizedTypeImpl(String.class).
        return that.getOwnerType() == null && List.class.equals(that.getRawType())
                && Arrays.equals(getActualTypeArguments(), that.getActualTypeArguments());
    }

    @Override
    public int hashCode() {
        // The null owner adds nothing to the hash, which keeps it consistent with the equality
        // above.
        return Arrays.hashCode(getActualTypeArguments()) ^ List.class.hashCode();
    }

    @Override
    public String toString() {
        return List.class.getName() + "<" + clazz.getName() + ">";
    }
}
