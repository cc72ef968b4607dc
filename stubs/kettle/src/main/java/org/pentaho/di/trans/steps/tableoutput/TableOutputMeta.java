/* Stand-in for the Kettle class org.pentaho.di.trans.steps.tableoutput.TableOutputMeta: only the settings this project reads, and their XML and repository storage. */
package org.pentaho.di.trans.steps.tableoutput;

import java.util.List;

import org.pentaho.di.core.Const;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.exception.KettleXMLException;
import org.pentaho.di.core.xml.XMLHandler;
import org.pentaho.di.repository.ObjectId;
import org.pentaho.di.repository.Repository;
import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;
import org.pentaho.metastore.api.IMetaStore;
import org.w3c.dom.Node;

/**
 * Settings of a table output step: connection, schema, table, commit size, and the field mapping
 * (fieldDatabase[i] is the table column that stream field fieldStream[i] goes to). Subclasses supply
 * the step itself (getStep, getStepData).
 */
public abstract class TableOutputMeta extends BaseStepMeta implements StepMetaInterface {
    private static final String DEFAULT_COMMIT_SIZE = "1000";

    private DatabaseMeta databaseMeta;
    private String schemaName;
    private String tableName;
    private String commitSize = DEFAULT_COMMIT_SIZE;
    private String[] fieldStream = new String[0];
    private String[] fieldDatabase = new String[0];

    public DatabaseMeta getDatabaseMeta() {
        return databaseMeta;
    }

    public void setDatabaseMeta(DatabaseMeta databaseMeta) {
        this.databaseMeta = databaseMeta;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    /**
     * Rows per commit, as entered (it may hold a variable).
     */
    public String getCommitSize() {
        return commitSize;
    }

    public void setCommitSize(String commitSize) {
        this.commitSize = commitSize;
    }

    public String[] getFieldStream() {
        return fieldStream;
    }

    public void setFieldStream(String[] fieldStream) {
        this.fieldStream = fieldStream;
    }

    public String[] getFieldDatabase() {
        return fieldDatabase;
    }

    public void setFieldDatabase(String[] fieldDatabase) {
        this.fieldDatabase = fieldDatabase;
    }

    /**
     * Only the connection, schema, table, commit size and field list are written here, whereas
     * Kettle's own TableOutputMeta also writes its other settings (truncate, batch inserts,
     * partitioning and more), which this stub does not hold.
     */
    @Override
    public String getXML() {
        StringBuilder xml = new StringBuilder();
        xml.append("    ").append(XMLHandler.addTagValue("connection",
                databaseMeta == null ? null : databaseMeta.getName()));
        xml.append("    ").append(XMLHandler.addTagValue("schema", schemaName));
        xml.append("    ").append(XMLHandler.addTagValue("table", tableName));
        xml.append("    ").append(XMLHandler.addTagValue("commit", commitSize));
        xml.append("    <fields>").append(Const.CR);
        for (int i = 0; i < fieldDatabase.length; i++) {
            xml.append("      <field>").append(Const.CR);
            xml.append("        ").append(XMLHandler.addTagValue("column_name", fieldDatabase[i]));
            xml.append("        ").append(XMLHandler.addTagValue("stream_name", fieldStream[i]));
            xml.append("      </field>").append(Const.CR);
        }
        xml.append("    </fields>").append(Const.CR);
        return xml.toString();
    }

    /**
     * Reads what getXML wrote; the connection is looked up by name in databases.
     */
    @Override
    public void loadXML(Node stepNode, List<DatabaseMeta> databases, IMetaStore metaStore)
            throws KettleXMLException {
        databaseMeta = DatabaseMeta.findDatabase(databases, XMLHandler.getTagValue(stepNode, "connection"));
        schemaName = XMLHandler.getTagValue(stepNode, "schema");
        tableName = XMLHandler.getTagValue(stepNode, "table");
        commitSize = XMLHandler.getTagValue(stepNode, "commit");
        Node fields = XMLHandler.getSubNode(stepNode, "fields");
        int count = fields == null ? 0 : XMLHandler.countNodes(fields, "field");
        fieldDatabase = new String[count];
        fieldStream = new String[count];
        for (int i = 0; i < count; i++) {
            Node field = XMLHandler.getSubNodeByNr(fields, "field", i);
            fieldDatabase[i] = XMLHandler.getTagValue(field, "column_name");
            fieldStream[i] = XMLHandler.getTagValue(field, "stream_name");
        }
    }

    /**
     * Reads what saveRep stored; the connection is looked up by name in databases.
     */
    @Override
    public void readRep(Repository rep, IMetaStore metaStore, ObjectId stepId, List<DatabaseMeta> databases)
            throws KettleException {
        // The connection is stored and read by its name under the attribute "connection", whereas
        // Kettle's own TableOutputMeta stores the connection's id under "id_connection" through
        // the repository's database step-attribute methods.
        databaseMeta = DatabaseMeta.findDatabase(databases, rep.getStepAttributeString(stepId, "connection"));
        schemaName = rep.getStepAttributeString(stepId, "schema");
        tableName = rep.getStepAttributeString(stepId, "table");
        commitSize = rep.getStepAttributeString(stepId, "commit");
        int count = rep.countNrStepAttributes(stepId, "column_name");
        fieldDatabase = new String[count];
        fieldStream = new String[count];
        for (int i = 0; i < count; i++) {
            fieldDatabase[i] = rep.getStepAttributeString(stepId, i, "column_name");
            fieldStream[i] = rep.getStepAttributeString(stepId, i, "stream_name");
        }
    }

    @Override
    public void saveRep(Repository rep, IMetaStore metaStore, ObjectId transId, ObjectId stepId)
            throws KettleException {
        rep.saveStepAttribute(transId, stepId, "connection", databaseMeta == null ? null : databaseMeta.getName());
        rep.saveStepAttribute(transId, stepId, "schema", schemaName);
        rep.saveStepAttribute(transId, stepId, "table", tableName);
        rep.saveStepAttribute(transId, stepId, "commit", commitSize);
        for (int i = 0; i < fieldDatabase.length; i++) {
            rep.saveStepAttribute(transId, stepId, i, "column_name", fieldDatabase[i]);
            rep.saveStepAttribute(transId, stepId, i, "stream_name", fieldStream[i]);
        }
    }
}
