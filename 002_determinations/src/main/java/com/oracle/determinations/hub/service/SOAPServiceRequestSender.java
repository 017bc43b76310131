package com.oracle.determinations.hub.service;

import com.oracle.determinations.hub.exception.DataServiceAccessException;
import com.oracle.determinations.hub.runtime.LoggingUtil;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Utility for executing SOAP requests.
 */
public final class SOAPServiceRequestSender {

    private static final Logger log = Logger.getLogger(SOAPServiceRequestSender.class);

    /**
     * Messages sent here are wrapped with the "OPA-RN-4" code and carry the service URL, so they
     * are written for display to users rather than only for developers.
     */
    private static final Logger viewableLogs = Logger.getLogger("DataAdapterErrorLogger");

    /**
     * Masks whatever lies between an opening tag whose name contains ":Password" and a closing
     * Password tag, so requests can be logged. For example "<wsse:Password
     * Type=\"x\">secret</wsse:Password>" becomes "<wsse:Password
     * Type=\"x\">*******</wsse:Password>". Group 1 keeps the opening tag with its attributes and
     * group 2 keeps the closing tag.
     */
    private static final Pattern passwordRegex = Pattern.compile("(<.*?:Password[^>]*>).*(<\\/.*Password>)");

    private final int readTimeoutSeconds;
    private String serviceURL;
    /**
     * Holds the text of the most recent failure. Nothing here clears it, so after a successful
     * call it may still show an earlier error.
     */
    private String error;
    private static final int DEFAULT_READ_TIMEOUT_SECONDS = 20;
    /**
     * Defaults to true. Turning it off stops the masked request body from being added to the
     * viewable log when a call fails.
     */
    private boolean logRequestOnError = true;

    /**
     * Creates a SOAP request sender with a specified connection URL.
     *
     * @param serviceURL URL to connect to
     */
    public SOAPServiceRequestSender(String serviceURL) {
        this(serviceURL, DEFAULT_READ_TIMEOUT_SECONDS);
    }

    /**
     * Creates a SOAP request sender with a specified connection URL and read timeout.
     *
     * @param serviceURL         URL to connect to
     * @param readTimeoutSeconds read timeout in seconds
     */
    public SOAPServiceRequestSender(String serviceURL, int readTimeoutSeconds) {
        this.serviceURL = serviceURL;
        this.readTimeoutSeconds = readTimeoutSeconds;
    }

    public void setLogRequestOnError(boolean logRequestOnError) {
        this.logRequestOnError = logRequestOnError;
    }

    public boolean isLogRequestOnError() {
        return this.logRequestOnError;
    }

    /**
     * Get the last error.
     * 
     * @return error message
     */
    public String getError() {
        return error;
    }

    /**
     * Executes a SOAP request.
     *
     * @param request  SOAP request to be executed
     * @param parser   parser for response, or {@code null}
     * @param expectSOAPFaultOnFailure if <code>true</code> then a SOAP fault is expected
     *                        from the web service in case of an error response, and which will be extracted
     *                        and stored as the error text. If no SOAP fault can be extracted the request
     *                        is reported as failed.
     * @return {@code true} if no errors occurred, or {@code false} otherwise
     */
    public boolean send(ServiceRequest request, ServiceResponseParser parser, boolean expectSOAPFaultOnFailure) {
        // Starts empty so that logSOAPRequestUnlessEmpty skips the request dump when masking never
        // ran, for example when the request string is null or building the connection failed.
        String debugRequest = "";
        InputStream inputStream;
        try {
            HttpClientRequestBuilder builder = buildSOAPConnection(serviceURL, request.getServiceName(),
                    request.getTrustStore(), readTimeoutSeconds);
            String requestStr = request.getRequest();
            // A null request is only logged here. It is still passed to the builder, so whatever
            // the builder does with null decides the outcome.
            if (requestStr != null) {
                Matcher m = passwordRegex.matcher(requestStr);
                debugRequest = m.replaceAll("$1*******$2");
            } else {
                log.error("request.getRequest() returned null.");
            }

            if (log.isDebugEnabled()) {
                log.debug("Sending request to: " + builder.getLocation());
                log.debug(debugRequest);
            }

            builder.withInputString(requestStr);

            // Try-with-resources closes the response on every path, including the early returns
            // below. Any stream read from it must be consumed before leaving this block.
            try (HttpResponse response = builder.build()) {
                // should manage some basic SOAP faults
                int code = response.getResponseCode();
                if (code != 200) {
                    inputStream = response.getInputStream();
                    // if a special failure parser is used afterwards
                    // don't store a raw SOAP fault response in the error text here in order
                    // not to confuse that later parsing phase.
                    if (inputStream != null) {

                        // With a parser, the raw error body goes only to the parser. This keeps an
                        // unparsed fault out of the error text that the parser is about to
                        // produce.
                        if (parser != null) {
                            try {
                                parser.parseError(inputStream, code);
                                error = parser.getErrorText();

                                if (parser.isError()) {
                                    // format the error message we will log
                                    if (error == null || error.length() == 0) {
                                        error = "Service with url '" + serviceURL + "' returned code " + code
                                                + " and message='" + response.getResponseMessage() + "'.";

                                        viewableLogs.error(LoggingUtil.getLoggableErrorMessage("OPA-RN-4", error));

                                        // The caller asked for a SOAP fault and none could be
                                        // extracted. The exception is caught by the outer catch,
                                        // which records it and returns false.
                                        if (expectSOAPFaultOnFailure) {
                                            throw new DataServiceAccessException(
                                                    "Unable to extract SOAP Fault from message");
                                        }
                                    } else {
                                        // generate a message for the UI and log about the service & SOAP fault text
                                        viewableLogs.error(LoggingUtil.getLoggableErrorMessage("OPA-RN-4",
                                                "Service with url '" + serviceURL + "' returned message " + error));

                                        logSOAPRequestUnlessEmpty(debugRequest);
                                    }
                                }
                            } catch (Exception e) {
                                // We probably tried to parse a SOAP fault response on a SOAP action that does
                                // not return SOAP faults.
                                log.error("Problem parsing error response. Response may not be a SOAPFault", e);
                                // Replaces any partial error text the parser may have left with a
                                // message built from the HTTP status.
                                error = "Service with url '" + serviceURL + "' returned code " + code
                                        + " and message='" + response.getResponseMessage() + "'.";

                                viewableLogs.error(LoggingUtil.getLoggableErrorMessage("OPA-RN-4", error));

                                logSOAPRequestUnlessEmpty(debugRequest);
                                return false;
                            }
                        } else {
                            // here we want to store the SOAP fault in the error text too.

                            // there is an error but no parser, so we'll convert our stream to a string,
                            // unless it is a SOAP fault.
                            if (code == 500) {
                                error = InputStreamUtility.getSOAPFault(inputStream);
                            } else {
                                error = StreamUtils.toUTF8String(inputStream);
                            }

                            log.error("Error from data service code: " + code + " response: " + error);
                            logSOAPRequestUnlessEmpty(debugRequest);

                            return false;
                        }

                        // The parser is always non-null here because the no-parser branch has
                        // already returned. The result depends only on whether the parser flagged
                        // an error.
                        return !parser.isError();
                    } else {
                        // we have an error and no way of doing anything sensible with it.
                        error = "Service with url '" + serviceURL + "' returned code=" + code + " and message='"
                                + response.getResponseMessage() + "'.";
                        log.error("Problem parsing response with no error stream: " + error);
                        viewableLogs.error(LoggingUtil.getLoggableErrorMessage("OPA-RN-4", error));

                        logSOAPRequestUnlessEmpty(debugRequest);

                        return false;
                    }
                } else {
                    // this is the code=200 from above bit. It is the happy path.
                    inputStream = response.getInputStream();
                    // With no parser, a 200 response counts as success and its body is never read.
                    if (parser != null) {
                        parser.parseResponse(inputStream);
                    }
                }

                return true;

            }

        } catch (UnknownHostException unknownHostException) {
            error = "An error occurred sending the request to url '" + serviceURL + "'. Error was: Unknown Host "
                    + unknownHostException.getMessage();
            viewableLogs.error(LoggingUtil.getLoggableErrorMessage("OPA-RN-4", error));
            return false;
        } catch (java.io.IOException e) {
            error = "An error occurred sending the request to url '" + serviceURL + "'. Error was: " + e.getMessage();
            viewableLogs.error(LoggingUtil.getLoggableErrorMessage("OPA-RN-4", error));
            return false;
        } catch (Exception e) {
            // Some exceptions carry no message, so the exception type is reported instead to keep
            // the error text meaningful.
            if (e.getMessage() == null) {
                error = "An error has occurred in " + this.getClass().getCanonicalName()
                        + " when parsing the request to url '" + serviceURL + "'. Type of exception is  "
                        + e.getClass().getCanonicalName() + ".";
            } else {
                error = "An error has occurred in " + this.getClass().getCanonicalName()
                        + " when parsing the request to url '" + serviceURL + "'. Reason: " + e.getMessage();
            }

            log.error(error);
            viewableLogs.error(LoggingUtil.getLoggableErrorMessage("OPA-RN-4", error), e);
            logSOAPRequestUnlessEmpty(debugRequest);
        }

        return false;
    }

    /**
     * Returns the raw UTF-8 body of a 200 response. Every failure, including a non-200 code, a
     * null request or an I/O error, is rethrown as a RuntimeException whose message says "when
     * parsing the request". This method never logs.
     */
    public String send(ServiceRequest request) throws RuntimeException {
        String debugRequest = "";
        InputStream inputStream;
        try {
            HttpClientRequestBuilder builder = buildSOAPConnection(serviceURL, request.getServiceName(),
                    request.getTrustStore(), readTimeoutSeconds);
            String requestStr = request.getRequest();

            // Unlike the three-argument send, a null request string is rejected here before
            // anything is sent.
            if (requestStr == null) {
                throw new RuntimeException("request.getRequest() returned null.");
            }

            Matcher m = passwordRegex.matcher(requestStr);
            debugRequest = m.replaceAll("$1*******$2");
            if (log.isDebugEnabled()) {
                log.debug("Sending request to: " + builder.getLocation());
                log.debug(debugRequest);
            }

            builder.withInputString(requestStr);

            try (HttpResponse response = builder.build()) {
                // should manage some basic SOAP faults
                int code = response.getResponseCode();
                if (code != 200) {
                    inputStream = response.getInputStream();
                    if (inputStream != null) {
                        // convert the error stream to a string, unless it is a SOAP fault.
                        if (code == 500) {
                            error = InputStreamUtility.getSOAPFault(inputStream);
                        } else {
                            error = StreamUtils.toUTF8String(inputStream);
                        }

                        // This exception is caught by the catch below and wrapped again. The
                        // caller therefore sees this text after "Reason: ".
                        throw new RuntimeException("Error from data service code: " + code + " response: " + error);
                    } else {
                        // we have an error and no way of doing anything sensible with it.
                        error = "Service returned code=" + code + " and message='" + response.getResponseMessage()
                                + "'.";
                        throw new RuntimeException("Problem parsing response with no error stream: " + error);

                    }
                } else {
                    // this is the code=200 from above bit. It is the happy path.
                    inputStream = response.getInputStream();
                    return StreamUtils.toUTF8String(inputStream);
                }
            }
        } catch (Exception e) {
            if (e.getMessage() == null) {
                error = "An error has occurred in " + this.getClass().getCanonicalName()
                        + " when parsing the request. Type of exception is  " + e.getClass().getCanonicalName() + ".";
            } else {
                error = "An error has occurred in " + this.getClass().getCanonicalName()
                        + " when parsing the request. Reason: " + e.getMessage();
            }
            // Only the message is kept; the original exception is not attached as the cause.
            throw new RuntimeException(error);
        }
    }

    /**
     * Parses SOAP service response.
     *
     * @param response data to be parsed
     * @param parser   parser that will process the response
     * @return {@code true} if no errors occurred, or {@code false} otherwise
     */
    public boolean parse(String response, ServiceResponseParser parser) {
        InputStream inputStream = null;
        try {
            if (parser != null) {
                if (response == null || response.length() == 0) {
                    throw new Exception("The metadata is null or empty.");
                }
                inputStream = new ByteArrayInputStream(response.getBytes(StandardCharsets.UTF_8));
                parser.parseResponse(inputStream);
            }

            return true;

        } catch (Exception e) {
            if (e.getMessage() == null) {
                error = "An error has occurred in " + this.getClass().getCanonicalName()
                        + " when parsing metadata. Type of exception is  " + e.getClass().getCanonicalName() + ".";
            } else {
                error = "An error has occurred in " + this.getClass().getCanonicalName()
                        + " when parsing metadata. Reason: " + e.getMessage();
            }

            log.error(error);
        } finally {
            // Runs even when the parser throws. The stream is still null when no parser was given
            // or the response was empty.
            StreamUtils.close(inputStream);
        }

        return false;
    }

    /**
     * Skips logging when masking never produced a request string, and also when logging of
     * requests on failure has been turned off.
     */
    private void logSOAPRequestUnlessEmpty(String debugRequest) {
        if (!debugRequest.equals("") && this.logRequestOnError) {
            viewableLogs.error(LoggingUtil.getLoggableErrorMessage("OPA-RN-4",
                    "Error while processing SOAP request: " + debugRequest));
        }
    }

    public static HttpClientRequestBuilder buildSOAPConnection(String serviceURL, String soapAction, KeyStore trustStore)
            throws IOException {
        return buildSOAPConnection(serviceURL, soapAction, trustStore, DEFAULT_READ_TIMEOUT_SECONDS);
    }

    public static HttpClientRequestBuilder buildSOAPConnection(String serviceURL, String soapAction, KeyStore trustStore, int readTimeoutSeconds)
            throws IOException {
        HttpClientRequestBuilder builder = new HttpClientRequestBuilder();
        String userAgent = "OpaHubSOAPClient/12.2.9.963 (17D)";
        builder.withLocation(serviceURL).withMethod(HttpMethod.POST).withTrustStore(trustStore)
                .withUserAgent(userAgent).withContentType(HttpContentType.TEXT_XML)
                .withReadTimeout(readTimeoutSeconds * 1000)
                .withSOAPAction(soapAction);

        return builder;
    }
}
