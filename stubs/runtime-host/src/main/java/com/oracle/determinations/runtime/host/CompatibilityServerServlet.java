/*
 * Stand-in for the determinations server of the previous version, to which the current server
 * proxies the SOAP calls for rule bases deployed in compatibility mode: it answers each call with
 * the service path and the body it received.
 */
package com.oracle.determinations.runtime.host;

import com.oracle.determinations.util.io.StreamUtils;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CompatibilityServerServlet extends HttpServlet
{
    private static final long serialVersionUID = 1L;

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        String body = StreamUtils.toUTF8String(request.getInputStream());
        response.setContentType("text/xml;charset=UTF-8");
        response.getWriter().write("<?xml version=\"1.0\" encoding=\"UTF-8\"?><SOAP-ENV:Envelope "
                + "xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Body><compatibility-response service=\""
                + request.getPathInfo() + "\" length=\"" + body.length() + "\"/></SOAP-ENV:Body></SOAP-ENV:Envelope>");
    }
}
