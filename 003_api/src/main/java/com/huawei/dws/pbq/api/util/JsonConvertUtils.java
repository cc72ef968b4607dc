/*
 * Converts between JSON text and Java objects with Jackson, creating a new ObjectMapper on each
 * call. Both directions log failures and return null instead of throwing, so callers must check
 * for null.
 */
package com.huawei.dws.pbq.api.util;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JSON conversion tool class
 *
 *
 **/
public class JsonConvertUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(JsonConvertUtils.class);

    /**
     * Convert json to bean
     *
     * @param json  json str
     * @param clazz object type
     * @return T
     */
    public static <T> T convertJson2Bean(String json, Class<T> clazz) {
        if (null == json) {
            LOGGER.error("convertJson2Bean FAILED, json is null, bean-class= {}", clazz);
            return null;
        }

        ObjectMapper mapper = new ObjectMapper();
        // Unknown keys in the input are ignored, so JSON carrying extra fields still maps onto the
        // bean.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        T bean = null;
        try {
            // json is non-null here, so this returns it unchanged.
            json = sanitizeJsonString(json);
            bean = mapper.readValue(json, clazz);
        } catch (Exception e) {
            LOGGER.error(
                    String.format(
                            "convertJson2Bean FAILED! Exception while json to bean: %s", e.getLocalizedMessage()));
        }

        return bean;
    }

    /**
     * Convert bean into json object string
     *
     * @param bean bean
     * @return String
     */
    public static <T> String convertBean2Json(T bean) {
        if (null == bean) {
            LOGGER.error("convertBean2Json FAILED, bean-class is null.");
            return null;
        }

        ObjectMapper mapper = new ObjectMapper();
        String jsonStr = null;
        try {
            // Jackson takes key names from its own annotations such as @JsonProperty; fastjson
            // @JSONField names are not applied here.
            jsonStr = mapper.writeValueAsString(bean);

        } catch (Exception e) {
            LOGGER.error(
                    String.format(
                            "convertBean2Json FAILED! Exception while bean to json: %s", e.getLocalizedMessage()));
        }

        return jsonStr;
    }

    /**
     * Maps null to an empty string and returns any other input unchanged.
     */
    public static String sanitizeJsonString(String srcStr) {
        if (srcStr == null) {
            return "";
        } else {
            return srcStr;
        }
    }
}
