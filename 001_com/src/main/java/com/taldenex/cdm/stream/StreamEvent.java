package com.taldenex.cdm.stream;

/**
 * One event handed from an event source to the applier. The sequence is the Kafka offset of the
 * record the event came from, as a decimal string; the source is the converted record, usually a
 * CDCRecord. Several events split from one record share its sequence.
 */
public class StreamEvent {
    /**
     * Pipeline parses this value with Long.parseLong. It must be a decimal number.
     */
    private String sequence;
    private Object source;

    public String sequence() {
        return sequence;
    }

    public void setSequence(String sequence) {
        this.sequence = sequence;
    }

    public Object source() {
        return source;
    }

    public void setSource(Object source) {
        this.source = source;
    }

    @Override
    public String toString() {
        // Only the sequence is printed, so logging events never renders source records.
        return "StreamEvent{sequence=" + sequence + '}';
    }
}
