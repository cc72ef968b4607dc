/*
 * Feeds MixFileProcessorTask a CSV batch of change records that all share primary key 1, then
 * checks how it folds them into insertInfos and deleteInfos, which are keyed by key value, and
 * checks its read counters. setUp builds a configuration and a mocked DwsClient that describes an
 * eight-column temp table. runTask parses the CSV, runs the task on the calling thread and asserts
 * that no exception was recorded. Each record holds id, name and six extension fields: the op type
 * is the fourth field and the before/after marker is the seventh.
 */
package com.huawei.processortask;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.huawei.StreamStage;
import com.huawei.dws.DwsClient;
import com.huawei.dws.DwsConfiguration;
import com.huawei.gds.kafka.common.constant.DwsStreamConstant;
import com.huawei.gds.kafka.common.utils.Pair;

import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Folding of a mixed batch on one primary key, as the task runs it. The "ready" stage stops the
 * task before it copies anything, so no database is needed; the client is a mock holding the temp
 * table layout: id, name and the six extension columns.
 */
class MixFileProcessorTaskTest {
    /**
     * First line of every test's CSV: id, name, then the extension field names joined by commas.
     */
    private static final String HEADER = "id,name," + String.join(",", DwsStreamConstant.EXTEND_FIELDS) + "\n";

    private DwsConfiguration conf;

    private DwsClient client;

    @BeforeEach
    void setUp() {
        conf = new DwsConfiguration();
        conf.setSchema("public");
        conf.setTable("t1");
        conf.setThreadCount(1);
        conf.setAppScenes(StreamStage.READY.getStage());

        // Each entry is quoted column name, position and type; the extension columns sit at
        // positions 3 to 8, and getExtendFieldTempPos below returns them as 2 to 7, one less.
        List<String[]> columns = Arrays.asList(
                new String[] {"\"id\"", "1", "integer"},
                new String[] {"\"name\"", "2", "character varying(20)"},
                new String[] {"\"cdc_source\"", "3", "text"},
                new String[] {"\"cdc_op_type\"", "4", "text"},
                new String[] {"\"cdc_op_ts\"", "5", "text"},
                new String[] {"\"cdc_current_ts\"", "6", "text"},
                new String[] {"\"cdc_op_position\"", "7", "text"},
                new String[] {"\"cdc_pos\"", "8", "text"});
        // The single column id at position 1 is both primary and distribution key, so every row in
        // a test folds onto key value "1".
        List<Pair<String, Integer>> keys = Collections.singletonList(new Pair<>("\"id\"", 1));
        client = mock(DwsClient.class);
        when(client.getTmpTableColumns()).thenReturn(columns);
        when(client.getTmpPrmKeys()).thenReturn(keys);
        when(client.getTmpDistKeys()).thenReturn(keys);
        when(client.getExtendFieldTempPos()).thenReturn(Arrays.asList(2, 3, 4, 5, 6, 7));
        // Any three strings give the same temp table name.
        when(client.getTempTableName(anyString(), anyString(), anyString())).thenReturn("\"tmp_t1\"");
    }

    @Test
    void insertUpdateDeleteOfOneKeyLeavesOnlyTheDelete() throws Exception {
        // Insert, update as before and after image, then delete of key 1: nothing is left to
        // insert and the final D row is the only delete entry.
        MixFileProcessorTask task = runTask(HEADER
                + "\"1\",\"a\",\"src.t1\",\"I\",\"100\",\"200\",\"after\",\"11\"\n"
                + "\"1\",\"a\",\"src.t1\",\"U\",\"101\",\"201\",\"before\",\"12\"\n"
                + "\"1\",\"b\",\"src.t1\",\"U\",\"101\",\"201\",\"after\",\"13\"\n"
                + "\"1\",\"b\",\"src.t1\",\"D\",\"102\",\"202\",\"before\",\"14\"\n");

        assertTrue(task.insertInfos.isEmpty());
        assertEquals(1, task.deleteInfos.size());
        assertEquals(Arrays.asList("1", "b", "src.t1", "D", "102", "202", "before", "14"),
                task.deleteInfos.get("1"));
        // Two U rows (before and after) count as one update.
        assertEquals(1, task.getReadInsertNum());
        assertEquals(1, task.getReadUpdateNum());
        assertEquals(1, task.getReadDeleteNum());
    }

    @Test
    void insertThenUpdateOfOneKeyKeepsTheAfterImage() throws Exception {
        // Without a delete, the update's after image (name b, position field 13) is the row to
        // insert.
        MixFileProcessorTask task = runTask(HEADER
                + "\"1\",\"a\",\"src.t1\",\"I\",\"100\",\"200\",\"after\",\"11\"\n"
                + "\"1\",\"a\",\"src.t1\",\"U\",\"101\",\"201\",\"before\",\"12\"\n"
                + "\"1\",\"b\",\"src.t1\",\"U\",\"101\",\"201\",\"after\",\"13\"\n");

        assertEquals(Arrays.asList("1", "b", "src.t1", "U", "101", "201", "after", "13"), task.insertInfos.get("1"));
        // Index 6 is the seventh field, the before/after marker, so the delete entry is built from
        // the before image.
        assertEquals("before", task.deleteInfos.get("1").get(6));
        assertEquals(1, task.insertInfos.size());
        assertEquals(1, task.deleteInfos.size());
    }

    private MixFileProcessorTask runTask(String csv) throws Exception {
        // run() executes on the calling thread, so both maps are complete when it returns.
        MixFileProcessorTask task = new MixFileProcessorTask(conf, client, parse(csv));
        task.run();
        // An error recorded by the task fails the test here instead of passing unnoticed.
        assertNull(task.getException());
        return task;
    }

    /**
     * The format CsvFileProcessorByStream reads a buffer with.
     */
    private static CSVParser parse(String csv) throws IOException {
        // No header handling is configured, so the header line reaches the task as an ordinary
        // first record.
        return CSVFormat.newFormat(',').withQuote('\"').withEscape('\\').withRecordSeparator("\n")
                .parse(new StringReader(csv));
    }
}
