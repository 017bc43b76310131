/*
 * Checks that a SOAP action pattern gets the operation name put in place of {0}, that a null or
 * malformed pattern gives the bare name, and that the XML variant escapes ampersands.
 */
package com.oracle.determinations.connector.core.webservice;

import static org.junit.Assert.assertEquals;

import com.oracle.determinations.connector.core.webservice.util.WSDLUtils;

import org.junit.Test;

public class WSDLUtilsTest
{
    @Test
    public void soapActionIsMadeFromTheWsdlPattern()
    {
        assertEquals("urn:grants#Load", WSDLUtils.getTemplatedSOAPAction("urn:grants#{0}", "Load"));
        assertEquals("Submit", WSDLUtils.getTemplatedSOAPAction(null, "Submit"));
        assertEquals("Submit", WSDLUtils.getTemplatedSOAPAction("urn:{bad", "Submit"));
        assertEquals("urn:a&amp;b/Load", WSDLUtils.getXMLTemplatedSOAPAction("urn:a&b/{0}", "Load"));
    }
}
