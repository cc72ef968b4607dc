package com.huawei.gds.kafka.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.BinaryEncoder;
import org.apache.avro.io.EncoderFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The ogg.avro.op event type (see {@link ServerRun}): operation records in raw Avro binary, written with the
 * topic's schema file (test resource ogg-avro/t1.avsc, given by -OGG_AVRO_SCHEMAS) become rows; with DDL support
 * on, a T record truncates the table and the rows after it are written.
 */
class OggAvroEndToEndTest {
    private static final String SCHEMA = "ogg_e2e";

    private static final String ROWS = "SELECT id || ':' || name || ':' || op_type FROM " + SCHEMA + ".t1 ORDER BY id";

    @TempDir
    File instanceDir;

    @Test
    void oggAvroOperationsBecomeRowsAndTruncate() throws Exception {
        ServerRun.recreateSchema(SCHEMA, "CREATE TABLE " + SCHEMA + ".t1 (id int PRIMARY KEY, name varchar(20), "
                + ServerRun.EXTEND_COLUMNS + ")");
        String topic = ServerRun.createTopic("ogg_e2e", 1);
        // The schema file must exist on disk, not inside a jar, because its path is handed to the
        // server process as -OGG_AVRO_SCHEMAS.
        File schemaFile = new File(OggAvroEndToEndTest.class.getResource("/ogg-avro/t1.avsc").toURI());
        Schema schema = new Schema.Parser().parse(schemaFile);
        // the update without its before image is skipped
        ServerRun.produce(topic, op(schema, "I", null, "1", "a"), op(schema, "U", null, "9", "x"),
                op(schema, "I", null, "2", "b"), op(schema, "U", "a", "1", "a2"), op(schema, "D", "b", "2", null));

        // A copy, since EXTEND_ARGS is unmodifiable.
        List<String> options = new ArrayList<>(ServerRun.EXTEND_ARGS);
        options.addAll(Arrays.asList("-OGG_AVRO_SCHEMAS", schemaFile.getPath(), "-SUPPORT_DDL", "true",
                "-SRC_TYPE", "oracle"));
        try (ServerRun server = ServerRun.start(instanceDir, topic, "ogg.avro.op", SCHEMA, options)) {
            // Row 2 is inserted and deleted, and the update of id 9 is skipped, so only row 1 is
            // left, with its updated name and op type U.
            server.awaitRows(ROWS, "1:a2:U");
            // The T record carries neither image; it empties the table before row 3 is inserted.
            ServerRun.produce(topic, op(schema, "T", null, null, null), op(schema, "I", null, "3", "c"));
            server.awaitRows(ROWS, "3:c:I");
        }
    }

    /**
     * One operation on S1.T1: the before image holds id and the old name when there is one, the after image id
     * and the new name when there is one.
     */
    private static byte[] op(Schema schema, String opType, String oldName, String id, String newName)
            throws Exception {
        GenericRecord record = new GenericData.Record(schema);
        record.put("table", "S1.T1");
        record.put("op_type", opType);
        record.put("op_ts", "2024-01-01 00:00:00.000000");
        record.put("current_ts", "2024-01-01T00:00:01.000000");
        record.put("pos", "00000000000000001000");
        record.put("before", oldName == null ? null : columns(schema, id, oldName));
        record.put("after", newName == null ? null : columns(schema, id, newName));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BinaryEncoder encoder = EncoderFactory.get().binaryEncoder(out, null);
        new GenericDatumWriter<GenericRecord>(schema).write(record, encoder);
        // The binary encoder buffers, so without the flush the returned bytes would be short or
        // empty.
        encoder.flush();
        return out.toByteArray();
    }

    private static GenericRecord columns(Schema schema, String id, String name) {
        // The second branch of the after union is the column record, and before uses the same
        // record type; the union must also take null, since op passes null for an image it lacks.
        GenericRecord columns = new GenericData.Record(schema.getField("after").schema().getTypes().get(1));
        columns.put("ID", id);
        columns.put("ID_isMissing", false);
        columns.put("NAME", name);
        columns.put("NAME_isMissing", false);
        return columns;
    }
}
