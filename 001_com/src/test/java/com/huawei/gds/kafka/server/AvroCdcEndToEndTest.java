/*
 * For each DRS Avro event type, builds Record objects with record and serializes them with bytes,
 * either single-object framed or as plain binary. The test puts them on a new topic, starts a
 * ServerRun with DDL support, and waits for the table's final rows. Traced through the eight
 * messages, id 1 is inserted and then updated to a2 (op U), id 2 is inserted and deleted, and the
 * two bad messages are skipped. The DDL then adds note, and id 3 arrives with it, giving exactly
 * "1:a2:-:U" and "3:c:n:I".
 */
package com.huawei.gds.kafka.server;

import com.huawei.hwclouds.drs.avro.Character;
import com.huawei.hwclouds.drs.avro.Field;
import com.huawei.hwclouds.drs.avro.Integer;
import com.huawei.hwclouds.drs.avro.Record;
import com.huawei.hwclouds.drs.avro.Timestamp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.avro.io.BinaryEncoder;
import org.apache.avro.io.EncoderFactory;
import org.apache.avro.specific.SpecificDatumWriter;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The DRS Avro event types (see {@link ServerRun}): drs.cdc reads single-object Avro, cdc.drs.avro raw Avro
 * binary; inserts, an update and a delete become rows, and with DDL support on an Avro DDL record adds a column
 * that the next insert fills. Records that can't be read are skipped and the rows around them written.
 */
class AvroCdcEndToEndTest {
    private static final String SCHEMA = "avro_e2e";

    @TempDir
    File instanceDir;

    @Test
    void drsAvroRecordsBecomeRows() throws Exception {
        // The schema is recreated once, and both loop passes create their own table in it.
        ServerRun.recreateSchema(SCHEMA);
        for (String eventType : new String[] {"drs.cdc", "cdc.drs.avro"}) {
            boolean singleObject = "drs.cdc".equals(eventType);
            // Each event type writes its own table, so the second pass never sees the first pass's
            // rows.
            String table = singleObject ? "t_single" : "t_raw";
            ServerRun.execute("CREATE TABLE " + SCHEMA + "." + table + " (id int PRIMARY KEY, name varchar(20), "
                    + ServerRun.EXTEND_COLUMNS + ")");
            String topic = ServerRun.createTopic("avro_e2e", 1);
            // Schema and table are quoted in the record's table name; the rows are expected in the
            // lower-case table under the schema given to the server.
            String source = "\"S1\".`" + table.toUpperCase() + "`";
            // This after image is matched by the column names "database" and "sql" in the DDL
            // record below.
            List<Object> ddl = Arrays.asList(text("s1"),
                    text("ALTER TABLE `" + table + "` ADD COLUMN `note` varchar(10)"));
            // skipped: a plain timestamp without -DRS_TIMESTAMP_FORMAT, for drs.cdc an unframed record and for
            // cdc.drs.avro a message that is no Avro at all
            byte[] plainTimestampRecord = bytes(record("INSERT", source, null, Arrays.asList(new Integer("9"),
                    new Timestamp(1704067200L, 0))), singleObject);
            ServerRun.produce(topic,
                    bytes(record("INSERT", source, null, row(1, "a")), singleObject), plainTimestampRecord,
                    singleObject ? bytes(record("INSERT", source, null, row(9, "x")), false)
                            : "this is not avro at all".getBytes(StandardCharsets.UTF_8),
                    bytes(record("INSERT", source, null, row(2, "b")), singleObject),
                    bytes(record("UPDATE", source, row(1, "a"), row(1, "a2")), singleObject),
                    bytes(record("DELETE", source, row(2, "b"), null), singleObject),
                    bytes(record("ddl", source, null, ddl, "database", "sql"), singleObject),
                    bytes(record("INSERT", source, null, Arrays.asList(new Integer("3"), text("c"), text("n")),
                            "id", "name", "note"), singleObject));

            // Each event type gets its own instance folder, so the two server runs don't share
            // files.
            File dir = new File(instanceDir, eventType);
            dir.mkdirs();
            List<String> options = new ArrayList<>(ServerRun.EXTEND_ARGS);
            options.addAll(Arrays.asList("-SUPPORT_DDL", "true", "-SRC_TYPE", "mysql"));
            try (ServerRun server = ServerRun.start(dir, topic, eventType, SCHEMA, options)) {
                // Reading note through to_jsonb keeps the query valid while polling starts before
                // the add column is applied. coalesce shows "-" for rows that have no note.
                server.awaitRows("SELECT id || ':' || name || ':' || coalesce(to_jsonb(t) ->> 'note', '-') || ':' "
                        + "|| op_type FROM " + SCHEMA + "." + table + " t ORDER BY id", "1:a2:-:U", "3:c:n:I");
            }
        }
    }

    /**
     * These two values match the default ID and NAME fields that record uses.
     */
    private static List<Object> row(int id, String name) {
        return Arrays.asList(new Integer(String.valueOf(id)), text(name));
    }

    private static Character text(String value) {
        return new Character("UTF-8", ByteBuffer.wrap(value.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * With no column names given, the fields are ID and NAME. Every record shares the same
     * timestamp, seqno and event id.
     */
    private static Record record(String operation, String table, List<Object> before, List<Object> after,
            String... columns) {
        List<Field> fields = new ArrayList<>();
        for (String column : columns.length == 0 ? new String[] {"ID", "NAME"} : columns) {
            fields.add(new Field(column));
        }
        // The column count is taken from the field list, so it always matches the number of
        // fields.
        return Record.newBuilder().setOperation(operation).setTableName(table).setUpdateTimestamp(1704067200000L)
                .setColumnCount(fields.size()).setSeqno(1L).setEventid("e1").setFields(fields)
                .setBeforeImages(before).setAfterImages(after).build();
    }

    private static byte[] bytes(Record record, boolean singleObject) throws Exception {
        if (singleObject) {
            // toByteBuffer gives Avro single-object encoding; the other branch writes the same
            // record without that framing.
            ByteBuffer buffer = record.toByteBuffer();
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            return bytes;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BinaryEncoder encoder = EncoderFactory.get().binaryEncoder(out, null);
        new SpecificDatumWriter<>(Record.class).write(record, encoder);
        // The binary encoder buffers its output, so without this flush toByteArray could miss
        // bytes.
        encoder.flush();
        return out.toByteArray();
    }
}
