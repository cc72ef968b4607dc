/*
 * Turns the Obs-prefixed result types into their plain counterparts by copying fields one by one.
 * toStatementResult builds one StatementResult from a result and its fetched ResultSet, and
 * toStatementResponse then wraps a list of such results with the ids and status of the source
 * ObsStatementResponse.
 */
package com.huawei.dws.pbq.api.util;

import com.huawei.dws.pbq.api.model.ObsStatementResult;
import com.huawei.dws.pbq.api.model.StatementResult;
import com.huawei.dws.pbq.api.model.obs.ResultSet;
import com.huawei.dws.pbq.api.response.ObsStatementResponse;
import com.huawei.dws.pbq.api.response.StatementResponse;

import java.util.List;

public class ConvertUtils {
    public static StatementResult toStatementResult(ObsStatementResult obsStatementResult, ResultSet resultSet) {
        StatementResult statementResult = new StatementResult();
        statementResult.setStatus(obsStatementResult.getStatus());
        statementResult.setStatementId(obsStatementResult.getStatementId());
        statementResult.setNumRows(obsStatementResult.getNumRows());
        // rowCount is the size of the fetched row list, separate from numRows, which is copied as
        // is; a ResultSet holding 3 rows gives rowCount 3. A null argument or statement result set
        // throws NullPointerException.
        statementResult.setRowCount(resultSet.getStatementResultSet().getRows().size());
        statementResult.setPageCount(obsStatementResult.getPageCount());
        statementResult.setPageNo(obsStatementResult.getPageNo());
        statementResult.setErr_code(obsStatementResult.getErr_code());
        statementResult.setMessage(obsStatementResult.getMessage());
        statementResult.setResultSet(resultSet.getStatementResultSet());
        return statementResult;
    }

    public static StatementResponse toStatementResponse(ObsStatementResponse statementResponseWithObsPath, List<StatementResult> results) {
        StatementResponse statementResponse = new StatementResponse();
        statementResponse.setStatementId(statementResponseWithObsPath.getStatementId());
        statementResponse.setSessionId(statementResponseWithObsPath.getSessionId());
        statementResponse.setStatus(statementResponseWithObsPath.getStatus());
        // The given list is attached directly; the results of the source response are not read.
        statementResponse.setResults(results);
        return statementResponse;
    }
}
