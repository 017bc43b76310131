package com.oracle.determinations.hub.util;

import com.oracle.determinations.hub.model.PaginationInfo;

import javax.servlet.http.HttpServletRequest;

/**
 * Utility class for managing the state of paginated presentation of collections such as users,
 * groups, roles, etc.
 *
 */
public final class PaginationUtil
{
    /**
     * Returns the pagination state for the current request. If none was set yet, a default
     * pagination will be created and stored in the session. This method has the side effect of
     * updating the current pagination state of the user based on the parameters of the current
     * request.
     *
     * @param request
     *            The HTTP request from which the paginition state should be retrieved.
     * @return The current pagination state, or a newly created default if none is found.
     */
    public static PaginationInfo getOrCreatePaginationInfo(HttpServletRequest request)
    {
        // A null stored state or a missing or empty action resets pagination to a new default.
        PaginationInfo paginationInfo = WebUtil.getPaginationInfo(request);
        String paginationParam = request.getParameter("paginationAction");

        if (paginationParam == null || paginationParam.length() == 0 || paginationInfo == null)
        {
            // having just entered the view, reset/set the pagination info
            paginationInfo = new PaginationInfo();
            WebUtil.setSessionPagePagination(request, paginationInfo);
        }
        else
        {
            if (paginationParam.equals("resize"))
            {
                // we are just resizing the view, so set the rows per page
                try
                {
                    // A missing or non-numeric rowsperpage is swallowed, leaving the state
                    // unchanged.
                    int rowsPerpage = Integer.parseInt(request
                            .getParameter("rowsperpage"));
                    paginationInfo.setPageSize(rowsPerpage);
                    // Page size is stored even when below 1; only the current page is reset then.
                    if (rowsPerpage < 1)
                    {
                        paginationInfo.setCurrentPageNo(1);
                    }
                }
                catch (Exception e)
                {
                }
            }
            else if (paginationParam.startsWith("p"))
            {
                // we are paginating, extract the page number to which we are paging
                int pageNum = Integer.parseInt(paginationParam.substring(1));
                paginationInfo.setCurrentPageNo(pageNum);
            }
        }
        return paginationInfo;
    }
}
