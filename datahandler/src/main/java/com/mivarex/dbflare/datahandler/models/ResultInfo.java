/*
 * Result summary: total is the full match count regardless of paging, 0 when no count could be
 * made, and dbExecutionTime is the query's measured run time.
 */
package com.mivarex.dbflare.datahandler.models;

public class ResultInfo implements IResultInfo {
    private long total;
    private long dbExecutionTime;

    @Override
    public long getTotal() {
        return total;
    }

    @Override
    public void setTotal(long total) {
        this.total = total;
    }

    @Override
    public long getDbExecutionTime() {
        return dbExecutionTime;
    }

    @Override
    public void setDbExecutionTime(long dbExecutionTime) {
        this.dbExecutionTime = dbExecutionTime;
    }
}
