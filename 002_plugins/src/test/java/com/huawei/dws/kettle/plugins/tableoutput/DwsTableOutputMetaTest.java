/*
 * Builds a DwsTableOutputMeta with awkward values, writes it out, reads it into a fresh meta and
 * compares every setting. It does this twice: once through getXML and loadXML, once through
 * saveRep and readRep. The XML path wraps the fragment in a step element and parses it with the
 * JDK DOM parser. The repository path goes through MapRepository, which keeps attributes in a
 * HashMap. The loaded connection is resolved against the databases list, so it is compared by
 * identity.
 */
package com.huawei.dws.kettle.plugins.tableoutput;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.repository.ObjectId;
import org.pentaho.di.repository.Repository;
import org.w3c.dom.Node;

/**
 * The step's settings, write_mode among them, survive a trip through XML and through a repository.
 */
class DwsTableOutputMetaTest {
    /**
     * other comes first in the list, so the connection has to be found by name rather than by
     * position.
     */
    private final DatabaseMeta other = new DatabaseMeta("other", "POSTGRESQL", "Native", "127.0.0.1", "other",
            "5432", "u", "p");
    private final DatabaseMeta dws = new DatabaseMeta("dws", "POSTGRESQL", "Native", "127.0.0.1", "dws", "54329",
            "dws", "dws");
    private final List<DatabaseMeta> databases = Arrays.asList(other, dws);

    @Test
    void settingsRoundTripThroughXml() throws Exception {
        DwsTableOutputMeta meta = meta("upsert");
        String xml = meta.getXML();
        // The write mode is written as its own write_mode element.
        assertTrue(xml.contains("<write_mode>upsert</write_mode>"), xml);

        DwsTableOutputMeta loaded = new DwsTableOutputMeta();
        loaded.loadXML(stepNode(xml), databases, null);
        assertSameSettings(meta, loaded);

        // When the saved mode was null, loading replaces the auto set just before it with null
        // rather than keeping it.
        DwsTableOutputMeta noMode = meta(null);
        DwsTableOutputMeta loadedNoMode = new DwsTableOutputMeta();
        loadedNoMode.setWriteMode("auto");
        loadedNoMode.loadXML(stepNode(noMode.getXML()), databases, null);
        assertNull(loadedNoMode.getWriteMode());
    }

    @Test
    void settingsRoundTripThroughRepository() throws Exception {
        // Any string is stored as it is; 1 is neither auto nor upsert.
        DwsTableOutputMeta meta = meta("1");
        MapRepository repository = new MapRepository();
        ObjectId transId = () -> "trans-1";
        ObjectId stepId = () -> "step-7";
        // MapRepository ignores transId and keys everything by stepId.
        meta.saveRep(repository, null, transId, stepId);
        // Read back through the single-value getter, that is, index 0.
        assertEquals("1", repository.getStepAttributeString(stepId, "write_mode"));

        DwsTableOutputMeta loaded = new DwsTableOutputMeta();
        loaded.readRep(repository, null, stepId, databases);
        assertSameSettings(meta, loaded);
    }

    private DwsTableOutputMeta meta(String writeMode) {
        DwsTableOutputMeta meta = new DwsTableOutputMeta();
        meta.setDatabaseMeta(dws);
        // ${SCHEMA} must stay unresolved, and the table name holds &, < and >, so the values have
        // to be escaped on write and unescaped on read.
        meta.setSchemaName("${SCHEMA}");
        meta.setTableName("orders & <returns>");
        meta.setCommitSize("250");
        meta.setWriteMode(writeMode);
        meta.setFieldStream(new String[] {"order_id", "amount"});
        meta.setFieldDatabase(new String[] {"id", "total"});
        return meta;
    }

    private static void assertSameSettings(DwsTableOutputMeta expected, DwsTableOutputMeta actual) {
        // assertSame: the loaded meta must hold the very object from the databases list.
        assertSame(expected.getDatabaseMeta(), actual.getDatabaseMeta());
        assertEquals(expected.getSchemaName(), actual.getSchemaName());
        assertEquals(expected.getTableName(), actual.getTableName());
        assertEquals(expected.getCommitSize(), actual.getCommitSize());
        assertEquals(expected.getWriteMode(), actual.getWriteMode());
        assertArrayEquals(expected.getFieldStream(), actual.getFieldStream());
        assertArrayEquals(expected.getFieldDatabase(), actual.getFieldDatabase());
    }

    /**
     * The step element the host wraps around getXML().
     */
    private static Node stepNode(String xml) throws Exception {
        String document = "<step><name>output</name>" + xml + "</step>";
        // getDocumentElement returns the step element itself, which is the node loadXML receives.
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(document.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
    }

    /**
     * Repository keeping step attributes in a map.
     */
    private static final class MapRepository implements Repository {
        /**
         * Keys have the form stepId/code/nr, for example step-7/write_mode/0; transId is not part
         * of them.
         */
        private final Map<String, String> attributes = new HashMap<>();

        @Override
        public String getStepAttributeString(ObjectId stepId, String code) {
            // The single-value form reads index 0, matching saveStepAttribute without nr.
            return getStepAttributeString(stepId, 0, code);
        }

        @Override
        public String getStepAttributeString(ObjectId stepId, int nr, String code) {
            return attributes.get(stepId.getId() + "/" + code + "/" + nr);
        }

        @Override
        public int countNrStepAttributes(ObjectId stepId, String code) {
            // Counts indexes from 0 up to the first missing one, so keys for 0, 1 and 3 give 2.
            int count = 0;
            while (attributes.containsKey(stepId.getId() + "/" + code + "/" + count)) {
                count++;
            }
            return count;
        }

        @Override
        public void saveStepAttribute(ObjectId transId, ObjectId stepId, String code, String value) {
            saveStepAttribute(transId, stepId, 0, code, value);
        }

        @Override
        public void saveStepAttribute(ObjectId transId, ObjectId stepId, int nr, String code, String value) {
            // Saving the same key again replaces its value.
            attributes.put(stepId.getId() + "/" + code + "/" + nr, value);
        }
    }
}
