package com.oracle.determinations.connector.core.servicecloud.webservice.checkpoint;

import com.oracle.determinations.connector.core.servicecloud.ConnectorContext;
import com.oracle.determinations.connector.core.servicecloud.webservice.load.ResponseParser;
import com.oracle.determinations.util.xml.XMLWalker;

import java.io.InputStream;

/**
 * Parses the GetFileData call's SOAP Response stream character data containing the serialized Interview binary data
 */
public class GetCheckpointSoapParser extends ResponseParser {

    protected ConnectorContext context;

    /**
     * Constructor. Sets the Connector Context for the created instance.
     *
     * @param context Connector Context to add to the instance
     */
    public GetCheckpointSoapParser(ConnectorContext context) {
        this.context = context;
    }

    /**
     * Parse the SOAP Response
     *
     * @param inStream InputStream from a HTTP connection containing the body of a SOAP Response
     */
    public String parse(InputStream inStream) {

        // Stays null only if the walker returns no text; structural errors come from
        // enterRequiredElement instead.
        String data = null;

        XMLWalker walker = enterGetFileDataResponse(inStream);
        // Returns the Base64 text as sent; decoding is left to the caller.
        walker.enterRequiredElement("FileData");
        data = walker.getString();
        walker.close();

        return data;
    }

    // helper to pull out response element from within Body of Envelope
    private XMLWalker enterGetFileDataResponse(InputStream stream) {
        XMLWalker walker = new XMLWalker(stream);
        walker.enterRequiredElement("Envelope");
        walker.enterRequiredElement("Header");
        // The SOAP Header contents are not used, so the whole element is skipped before Body is
        // entered.
        walker.skip();
        walker.leaveElement();
        walker.enterRequiredElement("Body");
        // A fault reply lacks this element; the caller checks hasError() from the base parser
        // after parse returns.
        walker.enterRequiredElement("GetFileDataResponse");
        return walker;
    }
}
