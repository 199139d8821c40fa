package com.mivarex.dbflare.datahandler;

/**
 * Mutable page window holding a skip offset and a page size.
 */
public interface IPagingParameter {
    public int getPageSize();

    public void setPageSize(int pageSize);

    public int getSkip();

    public void setSkip(int skip);
}
