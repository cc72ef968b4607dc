package com.huawei.gds.kafka.server;

import static com.huawei.gds.kafka.server.ServerRun.delete;
import static com.huawei.gds.kafka.server.ServerRun.insert;
import static com.huawei.gds.kafka.server.ServerRun.update;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The table mapping file of option INPUT_TABLE_MAPPING_FILE, in the format CreateTableApp writes (see
 * {@link ServerRun}): its source tables go to other target tables, with a renamed column and columns computed by
 * an SQL expression over the temp table (alias t) in the MERGE, the INSERT...SELECT and the DELETE...USING; a table
 * of its blacklist is skipped, and a table it does not name goes to the table of the same name in DWS_S.
 */
class MappingFileEndToEndTest {
    private static final String TARGET = "map_dst";

    private static final String DEFAULT = "map_def";

    /**
     * A "# source => target" line opens each mapping. Each following line sets a target column
     * from a source column, or from an expression over the temp table t. The blacklist section
     * names source tables to skip. The trailing "" ends the text with a newline.
     */
    private static final String MAPPING = String.join("\n", "/*whitelist*/",
            "# mapsrc.src_pk => " + TARGET + ".tgt_pk",
            "tgt_pk.id=src_pk.id",
            "tgt_pk.title=src_pk.name",
            "tgt_pk.code=t.title || '-' || t.id",
            "# mapsrc.src_nopk => " + TARGET + ".tgt_nopk",
            "tgt_nopk.id=src_nopk.id",
            "tgt_nopk.name=src_nopk.name",
            "tgt_nopk.name_up=upper(t.name)",
            "/*blacklist*/",
            "mapsrc.src_black", "");

    @TempDir
    File instanceDir;

    @Test
    void mappedTablesGetTheirRowsAndBlacklistedOnesNone() throws Exception {
        String topic = ServerRun.createTopic("map", 1);
        // src_black also exists in the default schema, so a row that got past the blacklist would
        // show up there.
        ServerRun.recreateSchema(DEFAULT,
                "CREATE TABLE " + DEFAULT + ".src_plain (id int PRIMARY KEY, name varchar(20), "
                        + ServerRun.EXTEND_COLUMNS + ")",
                "CREATE TABLE " + DEFAULT + ".src_black (id int PRIMARY KEY, name varchar(20), "
                        + ServerRun.EXTEND_COLUMNS + ")");
        // tgt_pk has a primary key and is written by MERGE. tgt_nopk has none, so it takes
        // INSERT...SELECT and DELETE...USING.
        ServerRun.recreateSchema(TARGET,
                "CREATE TABLE " + TARGET + ".tgt_pk (id int PRIMARY KEY, title varchar(20), code varchar(40), "
                        + ServerRun.EXTEND_COLUMNS + ")",
                "CREATE TABLE " + TARGET + ".tgt_nopk (id int, name varchar(20), name_up varchar(20), "
                        + ServerRun.EXTEND_COLUMNS + ")");
        File mapping = new File(instanceDir, "mapping.txt");
        Files.write(mapping.toPath(), MAPPING.getBytes(StandardCharsets.UTF_8));
        List<String> options = new ArrayList<>(ServerRun.EXTEND_ARGS);
        options.addAll(Arrays.asList("-INPUT_TABLE_MAPPING_FILE", mapping.getPath()));

        try (ServerRun server = ServerRun.start(instanceDir, topic, "cdc.json", DEFAULT, options)) {
            // Source names arrive upper-cased, yet they still match the lower-case names of the
            // mapping file.
            ServerRun.produce(topic, insert("MAPSRC.SRC_PK", 1, "one"), insert("MAPSRC.SRC_PK", 2, "two"),
                    insert("MAPSRC.SRC_NOPK", 1, "abc"), insert("MAPSRC.SRC_NOPK", 2, "def"),
                    insert("MAPSRC.SRC_BLACK", 1, "x"), insert("MAPSRC.SRC_PLAIN", 1, "p"));
            // code is computed from t as title || '-' || id: "one" and 1 give "one-1".
            server.awaitRows("SELECT id || ':' || title || ':' || code FROM " + TARGET + ".tgt_pk ORDER BY id",
                    "1:one:one-1", "2:two:two-2");
            server.awaitRows(nopkRows(), "1:abc:ABC", "2:def:DEF");
            server.awaitRows("SELECT id || ':' || name FROM " + DEFAULT + ".src_plain", "1:p");

            // a mixed batch: the MERGE of the table with a primary key, the DELETE of the one without
            ServerRun.produce(topic, update("MAPSRC.SRC_PK", 2, "two", "zwei"), delete("MAPSRC.SRC_NOPK", 1, "abc"),
                    insert("MAPSRC.SRC_BLACK", 2, "y"), insert("MAPSRC.SRC_PLAIN", 2, "q"));
            // The update computes code again from the new title: "zwei-2".
            server.awaitRows("SELECT id || ':' || title || ':' || code FROM " + TARGET + ".tgt_pk ORDER BY id",
                    "1:one:one-1", "2:zwei:zwei-2");
            server.awaitRows(nopkRows(), "2:def:DEF");
            server.awaitRows("SELECT id || ':' || name FROM " + DEFAULT + ".src_plain ORDER BY id", "1:p", "2:q");
            // Checked after the second batch, so neither of the blacklisted rows, 1 nor 2, was
            // written.
            assertEquals(Collections.singletonList("0"),
                    ServerRun.queryStrings("SELECT count(*) FROM " + DEFAULT + ".src_black"));
        }
    }

    private static String nopkRows() {
        return "SELECT id || ':' || name || ':' || name_up FROM " + TARGET + ".tgt_nopk ORDER BY id";
    }
}
