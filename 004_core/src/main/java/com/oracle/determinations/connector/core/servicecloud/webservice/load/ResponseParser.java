/*
 * Gathers error messages in a per-instance list and reads the fault text from a SOAP error reply.
 * The list is filled only through addError, and hasError and getError read it back; parseError is
 * static and shares no state with it.
 */
package com.oracle.determinations.connector.core.servicecloud.webservice.load;

import com.oracle.determinations.util.xml.XMLWalker;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Response parser for Service Cloud responses to our requests / db write operations
 */
public class ResponseParser
{
    private static final String FAULT = "Fault";
    private static final String FAULTCODE = "faultcode";
    private static final String FAULTSTRING = "faultstring";   
    private final List<String> m_Errors = new ArrayList<String>();

    /**
     * Each error is followed by a semicolon, so errors "a" and "b" give "a;b;", and an empty list
     * gives "".
     */
    public String getError()
    {
        StringBuilder errs = new StringBuilder();
        for (String err : m_Errors)
        {
            errs.append(err).append(";");
        }
        return errs.toString();
    }

    protected void addError(String error)
    {
        m_Errors.add(error);
    }

    public boolean hasError() {
        return m_Errors.size() > 0;
    }
    
    public static String parseError(InputStream inputStream)
    {
        // The walker reads elements in document order: Header's contents are skipped, and
        // faultcode is entered and left unread so the walker reaches faultstring, whose text is
        // returned.
        XMLWalker walker = new XMLWalker(inputStream);
        walker.enterRequiredElement("Envelope");
        walker.enterRequiredElement("Header");
        walker.skip();
        walker.leaveElement();
        walker.enterRequiredElement("Body");
        walker.enterRequiredElement(FAULT);
        walker.enterRequiredElement(FAULTCODE);
        walker.leaveElement();
        walker.enterRequiredElement(FAULTSTRING);        
        String error = walker.getString();
        walker.close();
        return error;
    }
}
