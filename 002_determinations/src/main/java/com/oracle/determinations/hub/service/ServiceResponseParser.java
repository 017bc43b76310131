package com.oracle.determinations.hub.service;

import java.io.InputStream;

/**
 * This is the interface for parsing responses from services. The response is
 * parsed using {@link #parseResponse(InputStream)}. If the service responds
 * with an error then {@link #parseError(InputStream, int)} is used instead.
 */
public interface ServiceResponseParser
{

    /**
     *  This may be called by clients of the parser to see whether there was an
     *  error calling {@link #parseResponse(InputStream)}.
     *  
     *  @return true if {@link #parseResponse(InputStream)} resulted in an error
     */
    boolean isError();
    
    /**
     * This may be called by clients of the parser to retrieve the error message.
     * Only valid if isError() returns true
     * 
     * @return the text of the error message
     */
    String getErrorText();

    /**
     * Parse a successful response from a web service.
     * 
     * @param httpResponse the response from the server as an input stream
     * @throws Exception if the parse fails; errors reported by the service
     * are accessed using {@link #isError} and {@link #getErrorText()}
     */
    void parseResponse(InputStream httpResponse) throws Exception;

    /**
     * Parse an error response from a web service.
     * 
     * @param httpResponse the response from the server as an input stream
     * @param status the HTTP status code
     * @throws Exception if the parse fails
     */
    void parseError(InputStream httpResponse, int status) throws Exception;
}
