/*
 * Stand-in for the rule-execution server host: the WSDL document a service publishes.
 */
package com.oracle.determinations.server;

public class DSWsdl
{
    private final String contents;

    public DSWsdl(String contents)
    {
        this.contents = contents;
    }

    public String getContents()
    {
        return contents;
    }
}
