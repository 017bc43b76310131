/*
 * Forwards one SOAP request to a compatibility server over HTTP and returns that server's reply as
 * a ServiceResponse. ProxyInterceptorPlugin creates an instance per matching request, passing the
 * endpoint, the proxy location, the rulebase name and the secure flag. processRequest validates
 * the incoming service URI, replaces its last segment with the rulebase name, and builds the
 * target URL from the request's local address and port plus the proxy location. It copies the
 * incoming headers except Content-Length, POSTs the body as UTF-8, reads the reply text line by
 * line, and passes back the status code and a Set-Cookie header if one is present.
 */
package com.oracle.determinations.server.runtime.proxy;

import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.server.DSServletContext;
import com.oracle.determinations.server.DSWsdl;
import com.oracle.determinations.server.ServiceRequest;
import com.oracle.determinations.server.ServiceResponse;
import com.oracle.determinations.server.exceptions.NoSuchServiceException;
import com.oracle.determinations.server.plugins.DSServicePlugin;
import com.oracle.determinations.server.plugins.DSServicePluginInitArgs;
import com.oracle.determinations.server.util.encoding.UTF8EncodingUtils;
import com.oracle.determinations.util.io.StreamUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

final class ProxyServicePlugin implements DSServicePlugin {
    private static final Logger log = Logger.getLogger(ProxyServicePlugin.class);
    /**
     * Milliseconds, as setReadTimeout expects, so a reply may take up to five minutes.
     */
    private static final int CONNECTION_READ_TIMEOUT = 300000;
    private final String m_Endpoint;
    private final String m_ProxyLocation;
    private final String m_RulebaseURI;
    private final boolean m_ProxySecure;

    public ProxyServicePlugin(String endpoint, String proxyLocation, String rulebaseURI, boolean proxySecure) {
        this.m_Endpoint = endpoint;
        this.m_ProxyLocation = proxyLocation;
        this.m_RulebaseURI = rulebaseURI;
        this.m_ProxySecure = proxySecure;
    }

    public DSServicePlugin getInstance(DSServicePluginInitArgs args) {
        return this;
    }

    public String getEndpoint() {
        return this.m_Endpoint;
    }

    public DSWsdl getWsdl() {
        throw new UnsupportedOperationException("getWsdl() method not supported for this service");
    }

    public ServiceResponse processRequest(DSServletContext context, ServiceRequest request) {
        StringBuffer resultURI = new StringBuffer();
        String serviceURI = request.getServiceURI();
        // Validation runs on the client's URI before the rulebase segment is swapped, so the
        // checks apply to what the client sent.
        validateEndpoint(serviceURI);
        serviceURI = ProxyInterceptorPlugin.replaceRulebaseURI(serviceURI, this.m_RulebaseURI);
        if (this.m_ProxySecure) {
            resultURI.append("https://");
        } else {
            resultURI.append("http://");
        }

        resultURI.append(WebUtil.formatHostName(request.getLocalAddr(), request.getLocalPort()));
        resultURI.append(this.m_ProxyLocation);
        // A trailing slash on the location is removed because validated URIs always start with
        // one, e.g. "/ods/" plus "/interview/soap/x" gives "/ods/interview/soap/x".
        if (resultURI.charAt(resultURI.length() - 1) == '/') {
            resultURI.deleteCharAt(resultURI.length() - 1);
        }

        resultURI.append(UTF8EncodingUtils.encodeURI(serviceURI));
        log.info("POSTing to: " + resultURI.toString());

        try {
            URL url = new URL(resultURI.toString());
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
            connection.setRequestMethod("POST");
            connection.setReadTimeout(CONNECTION_READ_TIMEOUT);
            HttpServletRequest req = request.getHttpRequest();
            Enumeration<String> headers = req.getHeaderNames();

            while(headers.hasMoreElements()) {
                String name = headers.nextElement();
                String value = req.getHeader(name);
                // Content-Length is left to the connection because the body is re-encoded from a
                // string and its byte count may differ from the original.
                if (!"Content-Length".equalsIgnoreCase(name)) {
                    log.debug("Adding header name=" + name);
                    connection.setRequestProperty(name, value);
                }
            }

            // Set after the copy loop so these values override any copied SOAPAction or
            // Content-Type header.
            connection.setRequestProperty("SOAPAction", request.getSoapAction());
            connection.setRequestProperty("Content-Type", "text/xml;charset=UTF-8");
            OutputStreamWriter writer = null;

            int responseCode;
            BufferedReader br;
            String line;
            String cookie;
            try {
                connection.setDoInput(true);
                connection.setDoOutput(true);
                String postData = request.getRequestContents();
                writer = new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
                writer.write(postData);
                writer.flush();
            } finally {
                // The writer is closed even if writing fails, before the response code is read.
                StreamUtils.close(writer);
            }
            responseCode = connection.getResponseCode();
            log.info("Response Code" + responseCode + " from compatibility ods");
            // getResponseCode returns -1 when no valid status line is received; that case is
            // treated as 200.
            if (responseCode < 0) {
                responseCode = HttpURLConnection.HTTP_OK;
            }

            br = null;

            ServiceResponse response;
            try {
                // For status codes of 400 and above, the body is read from the error stream so that
                // error replies such as SOAP faults are relayed as a response.
                InputStream is = responseCode >= 400 ? connection.getErrorStream() : null;
                if (is == null) {
                    is = connection.getInputStream();
                }
                br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);

                // readLine drops line terminators and println adds the platform separator, so the
                // relayed text may differ from the reply in line endings.
                for(line = br.readLine(); line != null; line = br.readLine()) {
                    pw.println(line);
                }

                response = new ServiceResponse(request.getSoapAction(), sw.toString(), responseCode);
            } finally {
                StreamUtils.close(br);
            }
            // Only the single value getHeaderField returns is passed on, so a reply with several
            // Set-Cookie headers relays just one.
            cookie = connection.getHeaderField("Set-Cookie");
            if (cookie != null) {
                response.setHeader("Set-Cookie", cookie);
            }

            return response;
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Checks run in order: null raises NoSuchServiceException; then the URI must have one of four
     * SOAP prefixes, be at most 256 characters and contain at most six '/' characters (e.g.
     * "/interview/soap/x" has three); finally it must contain neither of the two characters tested
     * by indexOf.
     */
    private static void validateEndpoint(String serviceURI) throws IllegalArgumentException {
        if (serviceURI == null) {
            throw new NoSuchServiceException("Service URI cannot be null");
        } else if (!serviceURI.startsWith("/assess/soap/") && !serviceURI.startsWith("/interview/soap/") && !serviceURI.startsWith("/answer/soap/") && !serviceURI.startsWith("/server/soap/")) {
            throw new IllegalArgumentException("Service URI does not look like a SOAP URI");
        } else if (serviceURI.length() > 256) {
            throw new IllegalArgumentException("Service URI is too long");
        } else {
            int count = countChars(serviceURI, '/');
            if (count > 6) {
                throw new IllegalArgumentException("Service URI has too many path separators");
            } else if (serviceURI.indexOf(58) < 0 && serviceURI.indexOf(63) < 0) {
            } else {
                throw new IllegalArgumentException("Service URI contains an invalid character");
            }
        }
    }

    private static int countChars(String serviceURI, char c) {
        int len = serviceURI.length();
        int count = 0;

        for(int i = 0; i < len; ++i) {
            char c1 = serviceURI.charAt(i);
            if (c == c1) {
                ++count;
            }
        }

        return count;
    }

    public String getName() {
        // Fixed name reported for every proxy instance, whatever endpoint it serves.
        return "odsServer11";
    }

    public void destroy() {
    }
}
