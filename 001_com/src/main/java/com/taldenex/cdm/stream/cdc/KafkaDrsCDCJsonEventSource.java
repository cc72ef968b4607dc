/*
 * Converts Kafka records with JSON string values into StreamEvents through CDCRecord.fromDrsJson,
 * always subscribing by partition. The constructor reads the "support.ddl" and
 * "drs.timestamp.format" settings and logs them. convert hands only the value and the offset to
 * the parser.
 */
package com.taldenex.cdm.stream.cdc;

import com.huawei.gds.kafka.source.CDCRecord;
import com.taldenex.cdm.stream.StreamEvent;
import com.taldenex.cdm.stream.source.KafkaSource;

import java.text.SimpleDateFormat;

import org.apache.hadoop.conf.Configuration;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KafkaDrsCDCJsonEventSource extends KafkaSource<String, String> {
    private static final Logger LOG = LoggerFactory.getLogger(KafkaDrsCDCJsonEventSource.class);

    private boolean supportDDL = false;
    private SimpleDateFormat timestampDateFormat = null;

    public KafkaDrsCDCJsonEventSource(Configuration config) {
        super(config);
        // True only for "true" in any letter case.
        if(config.get("support.ddl") != null && config.get("support.ddl").equalsIgnoreCase("true")){
            supportDDL = true;
        }

        // An empty or absent format leaves timestampDateFormat null. An invalid pattern throws
        // from the SimpleDateFormat constructor.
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
    protected StreamEvent convert(ConsumerRecord<String, String> record) {
        // A null value, or a null result from fromDrsJson, means no event for this record.
        if (record.value() == null) {
            return null;
        }
        StreamEvent streamEvent = new StreamEvent();
        streamEvent.setSequence(String.valueOf(record.offset()));
        Object cdcRecord = CDCRecord.fromDrsJson(record.value(), record.offset());
        if(cdcRecord == null){
            return null;
        }
        streamEvent.setSource(cdcRecord);
        return streamEvent;
    }
}
