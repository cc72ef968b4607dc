/*
 * Shared constants: the message bundle class and the default auto-flush batch size.
 */
package com.huawei.dws.kettle.plugins;

import org.pentaho.di.trans.steps.tableoutput.TableOutput;

public interface Constants {
    Class<?> PKG = TableOutput.class;
    int AUTO_FLUSH_BATCH_SIZE = 5000;
}
