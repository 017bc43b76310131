/*
 * Reads the hub's SOAP reply to a revoke-token request and records whether it failed.
 * parseResponse checks the success envelope. parseError reads faultcode and faultstring from a
 * SOAP fault body. Both methods set the error flag and the fault fields that isError and
 * getErrorText report later, so a caller queries them only after parsing. An XML walking failure
 * in either method is rethrown as HubRuntimeException.
 */
package com.oracle.determinations.hub.webservice.hubclient;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.service.ServiceResponseParser;
import com.oracle.determinations.util.xml.XMLWalker;
import com.oracle.determinations.util.xml.XMLWalkerException;

import java.io.InputStream;

/**
 * @see HubRevokeAuthenticationRequest
 */
public final class HubRevokeAuthenticationResponseParser implements ServiceResponseParser {
    
    /**
     * Starts false, and a successful parseResponse leaves it false; parseError sets it at once,
     * and parseResponse sets it only when its walk fails.
     */
    private boolean error = false;
    private String faultCode = null;
    private String faultString = null;

    public HubRevokeAuthenticationResponseParser() {
    }
    

    @Override
    public void parseResponse(InputStream response) throws Exception {
        try {
            // parse the response into an xml document
            final XMLWalker walker = new XMLWalker(response);
            // The walker has to step through the elements in document order: Envelope, an optional
            // Header, then Body. Skipping a required step throws XMLWalkerException.
            walker.enterRequiredElement("Envelope");
            
            // A Header is optional; when present, its contents are skipped whole so the walker
            // stands at Body next.
            if (walker.enterElement("Header")) {
                walker.skip();
                walker.leaveElement();
            }
            
            walker.enterRequiredElement("Body");            
            
            // Success only requires that a RevokeTokenResponse element exists; nothing inside it
            // is read.
            walker.enterRequiredElement("RevokeTokenResponse");     
            walker.leaveElement();
                       
            // These two calls close Body and then Envelope, in the reverse order they were
            // entered.
            walker.leaveElement();
            walker.leaveElement();
        } catch (XMLWalkerException e) {
            // The flag is set before rethrowing, so a caller that catches the exception still sees
            // isError as true.
            this.error = true;
            throw new HubRuntimeException("Error parsing", e);
        }
    }

    /**
     * {@inheritDoc}
     * <br/>
     * {@link InputStream} DETAIL inputStream.  See the wsdl.  DETAIL is expected to have a XML Element 'Fault'
     * with child element 'faultcode' and child element 'faultstring'.
     */
    @Override
    public void parseError(InputStream errorStream, int code) throws Exception {
        // Set before parsing, so the response counts as an error even if the fault body turns out
        // to be unreadable.
        this.error = true;
        try {
            final XMLWalker walker = new XMLWalker(errorStream);
            walker.enterRequiredElement("Envelope");
            
            if (walker.enterElement("Header")) {
                walker.skip();
                walker.leaveElement();
            }
            
            walker.enterRequiredElement("Body");                        
            // Fault must be the first element inside Body, and faultcode must come before
            // faultstring, matching the order of these calls.
            walker.enterRequiredElement("Fault");
            walker.enterRequiredElement("faultcode");
            faultCode = walker.getString();
            walker.leaveElement();

            walker.enterRequiredElement("faultstring");
            faultString = walker.getString();
            walker.leaveElement();

        } catch (XMLWalkerException e) {
            // Fallback text replaces whatever was read before the failure, so getErrorText still
            // reports a fixed message when the fault body cannot be read.
            faultCode = "SOAPENV:Client";
            faultString = "Error parsing fault from SOAP response";
            throw new HubRuntimeException("Error parsing soapFault", e);
        }
    }
   
    @Override
    public boolean isError() {
        return this.error;
    }

    @Override
    public String getErrorText() {
        // Joins the two fault fields with a colon, for example "SOAPENV:Client: Error parsing
        // fault from SOAP response"; if neither parse method set them, the result is "null: null".
        return faultCode + ": " + faultString;
    }
}
