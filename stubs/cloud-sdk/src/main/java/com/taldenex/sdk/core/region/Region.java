/* Stand-in for the cloud SDK class Region: only the members this project calls. */
package com.taldenex.sdk.core.region;

import java.util.Arrays;
import java.util.List;

/**
 * A region: its id and the endpoints of a service there.
 */
public class Region {
    private final String id;

    private final List<String> endpoints;

    public Region(String id, String... endpoints) {
        this.id = id;
        this.endpoints = Arrays.asList(endpoints);
    }

    public String getId() {
        return id;
    }

    public List<String> getEndpoints() {
        return endpoints;
    }
}
