/* Stand-in for the Kettle interface org.pentaho.di.core.row.ValueMetaInterface: only the members this project calls. */
package org.pentaho.di.core.row;

/**
 * Name and type of one field of a row.
 */
public interface ValueMetaInterface extends Cloneable {
    int TYPE_NONE = 0;
    int TYPE_NUMBER = 1;
    int TYPE_STRING = 2;
    int TYPE_DATE = 3;
    int TYPE_BOOLEAN = 4;
    int TYPE_INTEGER = 5;
    int TYPE_BIGNUMBER = 6;
    int TYPE_BINARY = 8;
    int TYPE_TIMESTAMP = 9;
    int TYPE_INET = 10;

    String getName();

    void setName(String name);

    int getType();

    ValueMetaInterface clone();
}
