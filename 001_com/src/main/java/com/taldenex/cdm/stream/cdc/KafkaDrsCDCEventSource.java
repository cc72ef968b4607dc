/*
 * Converts Kafka records carrying Avro Record values into StreamEvents through CDCRecord.fromAvro,
 * always subscribing by partition. Two settings are fixed at construction, the DDL flag and an
 * optional timestamp format. Both go with the offset into every conversion.
 */
package com.taldenex.cdm.stream.cdc;

import com.huawei.gds.kafka.source.CDCRecord;
import com.huawei.hwclouds.drs.avro.Record;
import com.taldenex.cdm.stream.StreamEvent;
import com.taldenex.cdm.stream.source.KafkaSource;

import java.text.SimpleDateFormat;

import org.apache.hadoop.conf.Configuration;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KafkaDrsCDCEventSource extends KafkaSource<String, Record> {
    private static final Logger LOG = LoggerFactory.getLogger(KafkaDrsCDCEventSource.class);
    private boolean supportDDL = false;
    /**
     * Stays null unless "drs.timestamp.format" is set and non-empty. An invalid pattern makes the
     * SimpleDateFormat constructor throw, which fails construction.
     */
    private SimpleDateFormat timestampDateFormat = null;

    public KafkaDrsCDCEventSource(Configuration config) {
        super(config);
        if(config.get("support.ddl") != null && config.get("support.ddl").equalsIgnoreCase("true")){
            supportDDL = true;
        }

        if (config.get("drs.timestamp.format") != null && !config.get("drs.timestamp.format").isEmpty()) {
            this.timestampDateFormat = new SimpleDateFormat(config.get("drs.timestamp.format"));
            LOG.info("will format timestamp type as date type, use format: {}", config.get("drs.timestamp.format"));
        }

        LOG.info("support ddl: {}", supportDDL);
    }

    @Override
    public void subscribe() {
        subscribePartition();
    }

    @Override
    protected StreamEvent convert(ConsumerRecord<String, Record> record) {
        // A record with a null value, or one that fromAvro turns into null, produces no event.
        if (record.value() == null) {
            return null;
        }
        StreamEvent streamEvent = new StreamEvent();
        streamEvent.setSequence(String.valueOf(record.offset()));
        // The offset serves twice: offset 5 gives sequence "5", and the same 5 is passed to
        // fromAvro.
        Object cdcRecord = CDCRecord.fromAvro(record.value(), record.offset(), supportDDL, timestampDateFormat);
        if(cdcRecord == null){
            return null;
        }
        streamEvent.setSource(cdcRecord);
        return streamEvent;
    }
}
