/* Stand-in for the Kettle class org.pentaho.di.core.database.Database: only the members this project calls or overrides, over plain JDBC. */
package org.pentaho.di.core.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

import org.pentaho.di.core.exception.KettleDatabaseException;
import org.pentaho.di.core.logging.LoggingObjectInterface;
import org.pentaho.di.core.row.RowMeta;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.row.ValueMetaInterface;
import org.pentaho.di.core.row.value.ValueMetaBase;
import org.pentaho.di.core.variables.VariableSpace;
import org.pentaho.di.core.variables.Variables;

/**
 * One JDBC connection made from a DatabaseMeta. URL, user and password have their ${NAME}
 * variables substituted when connecting.
 */
public class Database implements VariableSpace, LoggingObjectInterface, AutoCloseable {
    private final DatabaseMeta databaseMeta;
    private final Variables variables = new Variables();
    private Connection connection;

    public Database(LoggingObjectInterface parentObject, DatabaseMeta databaseMeta) {
        this.databaseMeta = databaseMeta;
        if (parentObject instanceof VariableSpace) {
            variables.initializeVariablesFrom((VariableSpace) parentObject);
        }
    }

    public DatabaseMeta getDatabaseMeta() {
        return databaseMeta;
    }

    public void connect() throws KettleDatabaseException {
        connect(null, null);
    }

    /**
     * Opens the connection; the group is not used and the partition id picks the URL.
     */
    public synchronized void connect(String group, String partitionId) throws KettleDatabaseException {
        if (databaseMeta == null) {
            throw new KettleDatabaseException("No valid database connection defined!");
        }
        // The group argument is ignored, so each call opens its own connection, whereas Kettle
        // shares one connection among the Database objects connected with the same group.
        try {
            connection = DriverManager.getConnection(environmentSubstitute(databaseMeta.getURL(partitionId)),
                    environmentSubstitute(databaseMeta.getUsername()),
                    environmentSubstitute(databaseMeta.getPassword()));
        } catch (SQLException exception) {
            throw new KettleDatabaseException("Error connecting to database " + databaseMeta.getName(), exception);
        }
    }

    public synchronized void disconnect() {
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException ignored) {
                // the connection is dropped either way
            }
            connection = null;
        }
    }

    @Override
    public void close() {
        disconnect();
    }

    /**
     * Names and types of the table's columns, in table order.
     */
    public RowMetaInterface getTableFieldsMeta(String schemaName, String tableName) throws KettleDatabaseException {
        String sql = "SELECT * FROM " + databaseMeta.getQuotedSchemaTableCombination(schemaName, tableName)
                + " WHERE 1 = 0";
        try (Statement statement = connected().createStatement(); ResultSet resultSet = statement.executeQuery(sql)) {
            ResultSetMetaData metaData = resultSet.getMetaData();
            RowMetaInterface fields = new RowMeta();
            for (int i = 1; i <= metaData.getColumnCount(); i++) {
                fields.addValueMeta(new ValueMetaBase(metaData.getColumnName(i), kettleType(metaData.getColumnType(i))));
            }
            return fields;
        } catch (SQLException exception) {
            throw new KettleDatabaseException("Unable to read the fields of " + tableName, exception);
        }
    }

    /**
     * Inserts one row; values match fields by position.
     */
    public void insertRow(String schemaName, String tableName, RowMetaInterface fields, Object[] data)
            throws KettleDatabaseException {
        StringBuilder sql = new StringBuilder("INSERT INTO ")
                .append(databaseMeta.getQuotedSchemaTableCombination(schemaName, tableName)).append(" (");
        for (int i = 0; i < fields.size(); i++) {
            sql.append(i == 0 ? "" : ", ").append(databaseMeta.quoteField(fields.getValueMeta(i).getName()));
        }
        sql.append(") VALUES (");
        for (int i = 0; i < fields.size(); i++) {
            sql.append(i == 0 ? "?" : ", ?");
        }
        sql.append(')');
        try (PreparedStatement statement = connected().prepareStatement(sql.toString())) {
            for (int i = 0; i < fields.size(); i++) {
                Object value = data[i];
                if (value != null && value.getClass() == Date.class) {
                    value = new Timestamp(((Date) value).getTime());
                }
                statement.setObject(i + 1, value);
            }
            statement.executeUpdate();
        } catch (SQLException exception) {
            throw new KettleDatabaseException("Unable to insert a row into " + tableName, exception);
        }
    }

    public void truncateTable(String schemaName, String tableName) throws KettleDatabaseException {
        try (Statement statement = connected().createStatement()) {
            statement.execute(databaseMeta.getTruncateTableStatement(schemaName, tableName));
        } catch (SQLException exception) {
            throw new KettleDatabaseException("Unable to truncate " + tableName, exception);
        }
    }

    @Override
    public String getObjectName() {
        return databaseMeta == null ? null : databaseMeta.getName();
    }

    @Override
    public String environmentSubstitute(String text) {
        return variables.environmentSubstitute(text);
    }

    @Override
    public void shareVariablesWith(VariableSpace space) {
        variables.shareVariablesWith(space);
    }

    @Override
    public void initializeVariablesFrom(VariableSpace parent) {
        variables.initializeVariablesFrom(parent);
    }

    @Override
    public void setVariable(String name, String value) {
        variables.setVariable(name, value);
    }

    @Override
    public String getVariable(String name) {
        return variables.getVariable(name);
    }

    private Connection connected() throws KettleDatabaseException {
        if (connection == null) {
            throw new KettleDatabaseException("Not connected to database " + getObjectName());
        }
        return connection;
    }

    private static int kettleType(int sqlType) {
        switch (sqlType) {
            case Types.BIGINT:
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return ValueMetaInterface.TYPE_INTEGER;
            // Kettle picks Integer, Number or BigNumber for NUMERIC and DECIMAL columns from their
            // precision and scale, and keeps length and precision on the value meta. This stub
            // always gives BigNumber for them and keeps only the name and type.
            case Types.NUMERIC:
            case Types.DECIMAL:
                return ValueMetaInterface.TYPE_BIGNUMBER;
            case Types.REAL:
            case Types.FLOAT:
            case Types.DOUBLE:
                return ValueMetaInterface.TYPE_NUMBER;
            case Types.DATE:
            case Types.TIME:
                return ValueMetaInterface.TYPE_DATE;
            case Types.TIMESTAMP:
                return ValueMetaInterface.TYPE_TIMESTAMP;
            case Types.BIT:
            case Types.BOOLEAN:
                return ValueMetaInterface.TYPE_BOOLEAN;
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
                return ValueMetaInterface.TYPE_BINARY;
            default:
                return ValueMetaInterface.TYPE_STRING;
        }
    }
}
