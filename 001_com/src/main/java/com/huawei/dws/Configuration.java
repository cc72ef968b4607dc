package com.huawei.dws;

/**
 * Marker interface for configuration classes.
 */
public interface Configuration {
}
