/*
 * Declares operations that create tables, create event tables and detect changes from an API, each
 * of which may throw SQLException.
 */
package com.huawei.util.createtable.iot;

import java.sql.SQLException;

public interface IModelService {
    void createTableFromAPI() throws SQLException;

    void autoDetectChangesFromAPI() throws SQLException;

    void createEventTableFromAPI() throws SQLException;

}
