/*
 * Sends SOAP requests by HTTP POST to one fixed service URL and turns the reply into a success
 * flag, a response string or a parsed result. Both send overloads get their connection from the
 * static buildSOAPConnection, mask password elements in a copy of the request body for logging,
 * post the unmasked body, and then branch on the HTTP status code. The last failure description is
 * kept in the error field, which getError returns; no call resets it at its start, so callers
 * should read it right after a failing call. parse runs a response parser over an already fetched
 * string instead of a network reply.
 */
package com.oracle.determinations.hub.exec;

import com.oracle.determinations.hub.service.ServiceRequest;
import com.oracle.determinations.hub.service.ServiceResponseParser;
import com.oracle.determinations.hub.util.InputStreamUtility;
import com.oracle.determinations.util.http.HttpClientRequestBuilder;
import com.oracle.determinations.util.http.HttpContentType;
import com.oracle.determinations.util.http.HttpMethod;
import com.oracle.determinations.util.http.HttpResponse;
import com.oracle.determinations.util.io.StreamUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public final class ExecSOAPServiceRequestSender {

    private static final Logger log = Logger.getLogger(ExecSOAPServiceRequestSender.class);
    /**
     * Group 1 is an opening tag whose name has a prefix ending in ":Password", and group 2 is a
     * closing Password tag, so only the text between them is replaced; for example
     * <ns:Password>abc</ns:Password> is logged as <ns:Password>*******</ns:Password>.
     */
    private static final Pattern passwordRegex = Pattern.compile("(<.*?:Password[^>]*>).*(<\\/.*Password>)");

    private String serviceURL;
    /**
     * Last failure text, overwritten by each failing call and read through getError.
     */
    private String error;
    /**
     * Given in seconds and multiplied by 1000 in buildSOAPConnection, so the default of 20 becomes
     * a 20000 ms read timeout.
     */
    private final int readTimeoutSeconds;
    private static final int DEFAULT_READ_TIMEOUT_SECONDS = 20;

    /**
     * When false, failures are still logged, but the masked request body is left out of the log.
     */
    private boolean logRequestOnError = true;

    //
    // public interface
    //

    public ExecSOAPServiceRequestSender(String serviceURL){
        this(serviceURL, DEFAULT_READ_TIMEOUT_SECONDS);
    }

    public ExecSOAPServiceRequestSender(String serviceURL, int readTimeoutSeconds){
        this.serviceURL = serviceURL;
        this.readTimeoutSeconds = readTimeoutSeconds;
    }

    public void setLogRequestOnError(boolean logRequestOnError) {
        this.logRequestOnError = logRequestOnError;
    }

    public boolean isLogRequestOnError() {
        return logRequestOnError;
    }

    public String getError() {
        return error;
    }

    /**
     * Returns true for status 200 after any given parser has read the body. For other statuses the
     * result depends on the parser's isError, or is false when there is no parser or no body.
     * Every exception is caught and turned into error text and false, so this overload never
     * throws.
     */
    public boolean send(ServiceRequest request, ServiceResponseParser parser, boolean expectSOAPFaultOnFailure) {
        // Stays empty if the request string is null or a failure happens before masking, and
        // logSOAPRequestUnlessEmpty then logs nothing.
        String debugRequest = "";
        try {
            final HttpClientRequestBuilder builder = buildSOAPConnection(this.serviceURL, request.getServiceName(), request.getTrustStore(), readTimeoutSeconds);
            final String requestStr = request.getRequest();
            if (requestStr != null) {
                // Only this masked copy is logged; requestStr itself, password included, is what
                // gets posted.
                debugRequest = passwordRegex.matcher(requestStr).replaceAll("$1*******$2");
            } else {
                // The call goes on after this and hands null to withInputString.
                log.error("request.getRequest() returned null.");
            }
            if (log.isDebugEnabled()) {
                log.debug("Sending request to: " + builder.getLocation());
                log.debug(debugRequest);
            }
            builder.withInputString(requestStr);
            // try-with-resources closes the response on every return path, after its stream has
            // been read.
            try (final HttpResponse response = builder.build()) {
                final int code = response.getResponseCode();
                if (code == 200) {
                    InputStream inputStream = response.getInputStream();
                    if (parser != null) {
                        parser.parseResponse(inputStream);
                    }
                    return true; // Successful
                } else {
                    // A non-200 reply still exposes its body through getInputStream, and this may
                    // be null.
                    InputStream errorStream = response.getInputStream();
                    if (errorStream != null) {
                        if (parser != null) {
                            try {
                                // The parser receives the status code and decides, through
                                // isError, whether this reply counts as a failure.
                                parser.parseError(errorStream, code);
                                this.error = parser.getErrorText();
                                if (parser.isError()) {
                                    // Only a non-empty error text leads to the masked request
                                    // being logged; otherwise just the status and response message
                                    // are logged.
                                    if (error != null && error.length() != 0) {
                                        log.error("Service with url '" + this.serviceURL + "' returned message " + this.error);
                                        this.logSOAPRequestUnlessEmpty(debugRequest);
                                    } else {
                                        log.error("Service with url '" + this.serviceURL + "' returned code " + code + " and message='" + response.getResponseMessage());
                                    }
                                    return false;
                                }
                            } catch (Exception e) {
                                log.error("Problem parsing error response. Response may not be a SOAPFault", e);
                                this.logSOAPRequestUnlessEmpty(debugRequest);
                                return false;
                            }
                            // The parser read a non-200 body but did not flag an error, so the
                            // call reports success.
                            return !parser.isError();
                        } else {
                            // Without a parser, a 500 body is read as a SOAP fault through
                            // getSOAPFault, and any other body is read as plain UTF-8 text.
                            if (code == 500) {
                                this.error = InputStreamUtility.getSOAPFault(errorStream);
                            } else {
                                this.error = StreamUtils.toUTF8String(errorStream);
                            }
                            log.error("Error from data service code: " + code + " response: " + this.error);
                            this.logSOAPRequestUnlessEmpty(debugRequest);
                            return false;
                        }
                    } else {
                        this.error = "Service with url '" + this.serviceURL + "' returned code=" + code + " and message='" + response.getResponseMessage() + "'.";
                        log.error("Problem parsing response with no error stream: " + this.error);
                        this.logSOAPRequestUnlessEmpty(debugRequest);
                        return false;
                    }
                }
            }
        } catch (UnknownHostException nhe) {
            this.error = "An error occurred sending the request to url '" + this.serviceURL + "'. Error was: Unknown Host " + nhe.getMessage();
            return false;
        } catch (IOException ioe) {
            this.error = "An error occurred sending the request to url '" + this.serviceURL + "'. Error was: " + ioe.getMessage();
            return false;
        } catch (Exception e) {
            // Some exceptions carry no message, so the exception's class name stands in for the
            // reason.
            if (e.getMessage() == null) {
                this.error = "An error has occurred in " + this.getClass().getCanonicalName() + " when parsing the request to url '" + this.serviceURL + "'. Type of exception is  " + e.getClass().getCanonicalName() + ".";
            } else {
                this.error = "An error has occurred in " + this.getClass().getCanonicalName() + " when parsing the request to url '" + this.serviceURL + "'. Reason: " + e.getMessage();
            }
            log.error(this.error);
            this.logSOAPRequestUnlessEmpty(debugRequest);
            return false;
        }
    }

    /**
     * Returns the 200 body as a UTF-8 string. Every failure, including a null request, ends in a
     * RuntimeException whose message equals the error text.
     */
    public String send(ServiceRequest request) throws RuntimeException {
        String debugRequest = "";
        try {
            final HttpClientRequestBuilder builder = buildSOAPConnection(this.serviceURL, request.getServiceName(), request.getTrustStore(), readTimeoutSeconds);
            final String requestStr = request.getRequest();
            if (requestStr == null) {
                // Ensure we throw an Exception if the request cannot be obtained (this is different from the send(...) method).
                throw new RuntimeException("request.getRequest() returned null.");
            }
            // The request is known to be non-null here, so the masked copy is always built in this
            // overload.
            debugRequest = passwordRegex.matcher(requestStr).replaceAll("$1*******$2");
            if (log.isDebugEnabled()) {
                log.debug("Sending request to: " + builder.getLocation());
                log.debug(debugRequest);
            }
            builder.withInputString(requestStr);
            try (final HttpResponse response = builder.build()) {
                final int code = response.getResponseCode();
                if (code == 200) {
                    InputStream inputStream = response.getInputStream();
                    return StreamUtils.toUTF8String(inputStream);
                } else {
                    final InputStream errorStream = response.getInputStream();
                    if (errorStream != null) {
                        if (code == 500) {
                            this.error = InputStreamUtility.getSOAPFault(errorStream);
                        } else {
                            this.error = StreamUtils.toUTF8String(errorStream);
                        }
                        throw new RuntimeException("Error from data service code: " + code + " response: " + this.error);
                    } else {
                        this.error = "Service returned code=" + code + " and message='" + response.getResponseMessage() + "'.";
                        throw new RuntimeException("Problem parsing response with no error stream: " + this.error);
                    }
                }
            }
        } catch (Exception e) {
            if (e.getMessage() == null) {
                this.error = "An error has occurred in " + this.getClass().getCanonicalName() + " when parsing the request. Type of exception is  " + e.getClass().getCanonicalName() + ".";
            } else {
                this.error = "An error has occurred in " + this.getClass().getCanonicalName() + " when parsing the request. Reason: " + e.getMessage();
            }
            throw new RuntimeException( this.error );
        }
    }

    /**
     * With a null parser this returns true without looking at response. With a parser, a null or
     * empty response yields false and an error.
     */
    public boolean parse(String response, ServiceResponseParser parser) {
        InputStream inputStream = null;
        try {
            if (parser != null) {
                if (response == null || response.length() == 0) {
                    throw new Exception("The metadata is null or empty.");
                }
                // Encodes as UTF-8, to match the UTF-8 decoding used when reading replies in send.
                inputStream = new ByteArrayInputStream(response.getBytes(StandardCharsets.UTF_8));
                parser.parseResponse(inputStream);
            }
            return true; // Successful
        } catch (Exception e) {
            if (e.getMessage() == null) {
                this.error = "An error has occurred in " + this.getClass().getCanonicalName() + " when parsing metadata. Type of exception is  " + e.getClass().getCanonicalName() + ".";
            } else {
                this.error = "An error has occurred in " + this.getClass().getCanonicalName() + " when parsing metadata. Reason: " + e.getMessage();
            }
            log.error(this.error);
            return false;
        } finally {
            // inputStream is still null here when parser is null or the response was empty.
            StreamUtils.close(inputStream);
        }
    }

    private void logSOAPRequestUnlessEmpty(String debugRequest) {
        // Both conditions must hold: a masked request must exist, and logging of requests on
        // failure must be enabled.
        if (!debugRequest.equals("") && logRequestOnError) {
            log.error("Error while processing SOAP request: " + debugRequest);
        }
    }

    public static HttpClientRequestBuilder buildSOAPConnection(String serviceURL, String soapAction, KeyStore trustStore) throws IOException {
        return buildSOAPConnection(serviceURL, soapAction, trustStore, DEFAULT_READ_TIMEOUT_SECONDS);
    }

    /**
     * Only configures the builder and sends nothing; the caller must add the body with
     * withInputString and then call build. In send, soapAction is the request's service name.
     */
    public static HttpClientRequestBuilder buildSOAPConnection(String serviceURL, String soapAction, KeyStore trustStore, int readTimeoutSeconds) throws IOException {
        final HttpClientRequestBuilder builder = new HttpClientRequestBuilder();
        final String userAgent = "OpaHubSOAPClient/12.2.9.963 (17D)";
        builder.withLocation(serviceURL)
                .withMethod(HttpMethod.POST)
                .withTrustStore(trustStore)
                .withUserAgent(userAgent)
                .withContentType(HttpContentType.TEXT_XML)
                .withReadTimeout( readTimeoutSeconds * 1000 )
                .withSOAPAction(soapAction);
        return builder;
    }
}
