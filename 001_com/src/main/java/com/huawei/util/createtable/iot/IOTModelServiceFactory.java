/*
 * Static factory that picks a model service from the configured source database type.
 */
package com.huawei.util.createtable.iot;

import com.huawei.gds.kafka.common.exception.DwsOperatorException;
import com.huawei.util.createtable.CreateTableApp;
import com.huawei.util.createtable.CreateTableConfig;

public class IOTModelServiceFactory {

    private IOTModelServiceFactory() {
    }

    public static IModelService createModelService(CreateTableConfig config) throws DwsOperatorException {
        // A case-insensitive match on IOT or IOT_EVENT returns an IOTModelService; any other type
        // yields null, so callers must check for it.
        if (config.getSourceDBType().equalsIgnoreCase(CreateTableApp.SourceType.IOT.name())
                || config.getSourceDBType().equalsIgnoreCase(CreateTableApp.SourceType.IOT_EVENT.name())) {
            return new IOTModelService(config);
        }

        return null;
    }

}
