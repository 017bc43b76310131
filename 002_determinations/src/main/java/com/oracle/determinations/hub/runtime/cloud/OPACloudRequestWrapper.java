/*
 * Wraps a request so that code downstream sees it without two proxy artefacts. The first is a path
 * prefix given in the x-path-prepend header, which is removed from the context path, request URI,
 * request URL and servlet path. The second is the ___OWD_PROXY_TIMESTAMP parameter, which is
 * removed from the parameter map and the query string. All of this is computed once in the
 * constructor and kept in final fields, and the getters only read them. When the timestamp
 * parameter is absent, parameter lookups go straight to the wrapped request.
 */
package com.oracle.determinations.hub.runtime.cloud;

import com.oracle.determinations.hub.util.WebUtil;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class OPACloudRequestWrapper extends HttpServletRequestWrapper {

    public static final String OWD_PROXY_PARAM = "___OWD_PROXY_TIMESTAMP";

    /**
     * Normalised prefix, trimmed and with a leading slash (" p " becomes "/p"), or null when the
     * header is absent or blank.
     */
    private final String pathPrepend;
    private final String queryString;
    /**
     * Copy of the parameters without the proxy timestamp, or null when that parameter was not
     * sent.
     */
    private final Map<String, String[]> params;
    private final String owdProxyParam;

    public OPACloudRequestWrapper(HttpServletRequest request) {
        super(request);
        // Runs before the first parameter read below, since the servlet API ignores a request
        // encoding set after parameters have been parsed.
        WebUtil.setRequestCharacterEncoding(request);
        String headerPathPrepend = request.getHeader("x-path-prepend");
        if (headerPathPrepend != null && headerPathPrepend.trim().length() > 0) {
            headerPathPrepend = headerPathPrepend.trim();
            if (!headerPathPrepend.startsWith("/")) {
                headerPathPrepend = "/" + headerPathPrepend;
            }
            this.pathPrepend = headerPathPrepend;
        }
        else {
            this.pathPrepend = null;
        }
        this.owdProxyParam = super.getParameter(OWD_PROXY_PARAM);
        if (this.owdProxyParam != null) {
            this.params = new HashMap<String, String[]>();
            Map<String, String[]> p = super.getParameterMap();
            for (String key : p.keySet()) {
                if (!key.equals(OWD_PROXY_PARAM)) {
                    params.put(key, p.get(key));
                }
            }
            String query = super.getQueryString();
            // Cuts the parameter out of the query string. For "a=1&___OWD_PROXY_TIMESTAMP=5&b=2",
            // idx is 4 and steps back to the '&' at 3, so newString is "a=1". The next '&' is at
            // 28, and the result is "a=1&b=2". At the start, "___OWD_PROXY_TIMESTAMP=5&b=2" gives
            // "" plus "b=2". At the end, only the preceding part is kept.
            int idx = query != null ? query.indexOf(OWD_PROXY_PARAM + "=") : -1;
            if (idx > -1) {
                if (idx > 0) {
                    idx--;
                }
                String newString = query.substring(0, idx);
                if (idx + 1 < query.length()) {
                    idx = query.indexOf('&', idx + 1);
                    if (idx > -1 && (idx + 1 < query.length())) {
                        // keep the separator when parameters precede the removed one
                        newString += query.substring(newString.isEmpty() ? idx + 1 : idx);
                    }
                }
                this.queryString = newString;
            } else {
                this.queryString = query;
            }
        } else {
            this.params = null;
            this.queryString = super.getQueryString();
        }
    }
    
    public String getOwdProxyParam(){
        return this.owdProxyParam;
    }
    
    public String getPathPrepend() {
        return pathPrepend;
    }

    @Override
    public String getContextPath() {
        return removePathPrependFromStart(super.getContextPath());
    }

    @Override
    public String getRequestURI() {
        return removePathPrependFromStart(super.getRequestURI());
    }

    @Override
    public StringBuffer getRequestURL() {
        return new StringBuffer(removePathPrependAfterServer(super.getRequestURL().toString()));
    }
    
    @Override
    public String getQueryString() {
        return queryString;
    }
    
    @Override
    public String getParameter(String name) {
        if (params == null) {
            return super.getParameter(name);
        }
        // Uses the filtered copy, so the proxy parameter reads as null and a key with an empty
        // value array also gives null.
        String[] vals = params.get(name);
        if (vals != null && vals.length > 0) {
            return vals[0];
        }
        return null;
    }

    @Override
    public Map<String, String[]> getParameterMap() {
        return params != null ? params : super.getParameterMap();
    }

    @Override
    public Enumeration<String> getParameterNames() {
        return params != null ? new Vector<String>(params.keySet()).elements() : super.getParameterNames();
    }

    @Override
    public String[] getParameterValues(String name) {
        return params != null ? params.get(name) : super.getParameterValues(name);
    }

    @Override
    public String getServletPath() {
        return removePathPrependAfterServer(super.getServletPath());
    }

    private String removePathPrependFromStart(String path) {
        if(pathPrepend != null && path.startsWith(pathPrepend)){
            path = path.substring(pathPrepend.length());
        }
        return path;
    }

    private String removePathPrependAfterServer(String path){
        if (pathPrepend != null) {
            int idx = 0;
            int i = 0;
            while (idx >= 0 && i < 3) {
                idx = path.indexOf("/", idx + 1);
                i++;
            }

            if(idx > 0 && path.substring(idx).startsWith(pathPrepend)){
                path = path.substring(0, idx) + path.substring(idx + pathPrepend.length());
            } 
        }
        return path;
    }

}
