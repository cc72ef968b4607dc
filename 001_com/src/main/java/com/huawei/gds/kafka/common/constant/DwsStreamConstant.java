package com.huawei.gds.kafka.common.constant;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Constants of the streaming server.
 */
public final class DwsStreamConstant {
    /**
     * Header names of the six trailing fields of each CSV line the applier builds, in the order
     * it writes them: source schema.table, op type, op time, current time, before/after image,
     * Kafka position. They name CSV fields only; the target table's extension columns keep their
     * configured names, which must differ from these.
     */
    public static final List<String> EXTEND_FIELDS = Collections.unmodifiableList(Arrays.asList(
            "gk_ext_source", "gk_ext_op_type", "gk_ext_op_ts", "gk_ext_current_ts", "gk_ext_op_position",
            "gk_ext_pos"));

    /**
     * The class only holds constants and is never instantiated.
     */
    private DwsStreamConstant() {
    }
}
