package com.huawei.gds.kafka.server.http.service;

import io.netty.handler.codec.http.QueryStringDecoder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registry of the HTTP services by URI path.
 */
public class ServiceHolder {
    private static final Logger LOGGER = LoggerFactory.getLogger(ServiceHolder.class);
    /**
     * Concurrent map, so registrations and lookups may run on different threads.
     */
    private static final Map<String, BaseService> SERVICES = new ConcurrentHashMap<>();

    private ServiceHolder() {
    }

    /**
     * Registers a service for a path such as "/monitor"; a later one for the same path replaces it.
     *
     * @param path the URI path, without query string
     * @param service the service
     */
    public static void register(String path, BaseService service) {
        SERVICES.put(normalize(path), service);
        LOGGER.info("http service registered for {}.", path);
    }

    /**
     * Finds the service for a request URI; the query string and a trailing slash are ignored.
     *
     * @param uri the request URI, e.g. "/monitor?topic=t1"
     * @return the service, or null when none is registered for the path
     */
    public static BaseService findServiceByUri(String uri) {
        if (uri == null) {
            return null;
        }
        // Only the path is kept: "/monitor?topic=t1" is looked up as "/monitor".
        return SERVICES.get(normalize(new QueryStringDecoder(uri).path()));
    }

    /**
     * Register and lookup both pass through here, so spellings match. "monitor/" and "/monitor//"
     * both become "/monitor", and a lone "/" stays "/". A null path throws.
     */
    private static String normalize(String path) {
        String result = path.startsWith("/") ? path : "/" + path;
        while (result.length() > 1 && result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }
}
