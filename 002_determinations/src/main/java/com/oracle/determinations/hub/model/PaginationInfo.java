/*
 * Holds the page size and page number of a paged list and turns them into an offset and a limit
 * for a row query. Both are -1 when paging is off.
 */
package com.oracle.determinations.hub.model;

import java.io.Serializable;

/**
 * The paging state of a list view: how many rows a page holds and which page is shown. Kept in the
 * HTTP session between requests. Pages are numbered from 1; a page size below 1 means no paging.
 */
public class PaginationInfo implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Rows per page when none has been chosen.
     */
    public static final int   DEFAULT_PAGE_SIZE = 10;

    /**
     * No range is enforced; a value of 0 or below turns paging off for both getOffset and
     * getLimit.
     */
    private int               pageSize          = DEFAULT_PAGE_SIZE;

    /**
     * Also unchecked; getOffset treats values below 1 as page 1.
     */
    private int               currentPageNo     = 1;

    public int getPageSize()
    {
        return this.pageSize;
    }

    public void setPageSize(final int pageSize)
    {
        this.pageSize = pageSize;
    }

    public int getCurrentPageNo()
    {
        return this.currentPageNo;
    }

    public void setCurrentPageNo(final int currentPageNo)
    {
        this.currentPageNo = currentPageNo;
    }

    /**
     * True when rows are to be shown a page at a time.
     */
    public boolean isPaged()
    {
        return this.pageSize >= 1;
    }

    /**
     * Index of the first row of the current page, or -1 when not paged (the storage layer's "no
     * paging" value). Page numbers below 1 count as page 1.
     */
    public int getOffset()
    {
        if (!isPaged())
        {
            return -1;
        }
        // For example, page 3 of size 10 gives (3 - 1) * 10 = 20, and page 0 or -5 is treated as
        // page 1, giving offset 0.
        return (Math.max(this.currentPageNo, 1) - 1) * this.pageSize;
    }

    /**
     * Number of rows on a page, or -1 when not paged.
     */
    public int getLimit()
    {
        return isPaged() ? this.pageSize : -1;
    }

    @Override
    public String toString()
    {
        return "PaginationInfo { pageSize = " + this.pageSize + ", currentPageNo = " + this.currentPageNo + " }";
    }
}
