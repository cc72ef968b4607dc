/* Stand-in for the outside sqoop DDL parser class Column: only the members this project calls. */
package org.apache.sqoop.parse.impl;

/**
 * One column of a table or of a DDL statement. The field names are the keys of the column objects
 * in the JSON that Model.toString writes and that is read back into this class.
 *
 * <p>type is the type name without its arguments (e.g. NUMBER, VARCHAR2, INT UNSIGNED); precision
 * and scale are the first two type arguments when they are integers (scale 0 for NUMBER, DECIMAL
 * and NUMERIC with a precision only). nullable is "notnull" for NOT NULL and "null" for NULL in a
 * DDL statement. comment is an SQL string literal, quotes included, or NULL.
 */
public class Column {
    private String name;

    private String type;

    private String precision;

    private String scale;

    private String nullable;

    private String defaultValue;

    private String comment;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getPrecision() {
        return precision;
    }

    public void setPrecision(String precision) {
        this.precision = precision;
    }

    public String getScale() {
        return scale;
    }

    public void setScale(String scale) {
        this.scale = scale;
    }

    public String getNullable() {
        return nullable;
    }

    public void setNullable(String nullable) {
        this.nullable = nullable;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
