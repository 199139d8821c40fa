/*
 * Mutable contract holding a result's total count and database execution time, both as long
 * values.
 */
package com.mivarex.dbflare.datahandler.models;

public interface IResultInfo {

    long getTotal();

    void setTotal(long total);

    long getDbExecutionTime();

    void setDbExecutionTime(long dbExecutionTime);
}
