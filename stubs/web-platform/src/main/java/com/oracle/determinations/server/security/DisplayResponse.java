/*
 * Stand-in for the rule-execution server host: the request is answered with the given content
 * (e.g. a login page) instead of going on to the service.
 */
package com.oracle.determinations.server.security;

public class DisplayResponse extends HTTPAuthenticationResponse
{
    private final String content;
    private final String contentType;

    public DisplayResponse(String content, String contentType)
    {
        this.content = content;
        this.contentType = contentType;
    }

    public String getContent()
    {
        return content;
    }

    public String getContentType()
    {
        return contentType;
    }

    @Override
    public boolean isAuthorised()
    {
        return false;
    }
}
