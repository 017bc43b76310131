/*
 * Walks the Batch response to a checkpoint save or delete, one BatchResponseItem at a time. It
 * checks the expected structure of each item: the create result, the destroy result and the
 * account query result. Details from each RequestErrorFault are passed to addError, inherited from
 * ResponseParser, and parsing continues with the next item. The ID of the newly created object is
 * entered but not read, so nothing is returned.
 */
package com.oracle.determinations.connector.core.servicecloud.webservice.checkpoint;

import com.oracle.determinations.connector.core.servicecloud.ConnectorContext;
import com.oracle.determinations.connector.core.servicecloud.webservice.load.ResponseParser;
import com.oracle.determinations.util.xml.XMLWalker;

import java.io.InputStream;

/**
 * Parser for the response to the Batch call from SoapWriter.writeSetCheckpointSoap()
 *
 */
public class SetCheckpointSoapParser extends ResponseParser
{
    protected ConnectorContext context;

    public SetCheckpointSoapParser(ConnectorContext context)
    {
        this.context = context;
    }

    public void parse(InputStream inStream)
    {
        // Leaves the walker inside BatchResponse, ready for the loop to find the items.
        XMLWalker walker = enterBatchResponse(inStream);

        // for each response within the <BatchResponse>:
        // deleting an old checkpoint, creating the new checkpoint,
        // the agent account lookup, or an error
        while (walker.enterElement("BatchResponseItem"))
        {
            // Each item has a single child element naming its kind, which parseBatchResponse
            // dispatches on.
            parseBatchResponse(walker);
            walker.leaveElement();
        }

        // The walker is closed here only after every item has been read.
        walker.close();
    }

    private void parseBatchResponse(XMLWalker walker)
    {
        // enterElement returns the name of the child element it entered.
        String elementName = walker.enterElement();

        // Checkpoint created
        if (elementName.equals("CreateResponseMsg"))
        {
            walker.enterRequiredElement("RNObjectsResult");
            walker.enterRequiredElement("RNObjects");
            walker.enterRequiredElement("ID");
            // The ID element is left without being read, so the created object's ID is not kept.
            walker.leaveElement();
            walker.skip(); // skipping GenericFields
            walker.leaveElement(); // RNObjects
            walker.leaveElement(); // RNObjectsResults
            walker.leaveElement(); // CreateResponseMsg
        }
        // Old checkpoint deleted
        else if (elementName.equals("DestroyResponseMsg"))
        {
            walker.leaveElement();
        }
        // Agent check
        else if (elementName.equals("QueryCSVResponseMsg"))
        {
            // The account query result is skipped because the create request takes the ID through
            // the chained '@AccountID' variable.
            walker.skip(); // skipping CSVTables
            walker.leaveElement();
        }
        else if (elementName.equals("RequestErrorFault"))
        {
            // parseRequestErrorFault leaves the fault element itself, so no leaveElement is needed
            // here.
            parseRequestErrorFault(walker);
        }
    }

    private void parseRequestErrorFault(XMLWalker walker)
    {
        String exceptionCode = null;
        String exceptionMessage = null;

        walker .enterRequiredElement("exceptionCode");
        exceptionCode = walker .getString();
        walker .leaveElement();

        walker .enterRequiredElement("exceptionMessage");
        exceptionMessage = walker.getString();
        walker .leaveElement();

        // The error text is the code and the message joined by a space, for example "X Y" for code
        // X and message Y.
        addError(exceptionCode + " " + exceptionMessage);

        walker.leaveElement(); // RequestErrorFault
    }

    private XMLWalker enterBatchResponse(InputStream stream)
    {
        XMLWalker walker = new XMLWalker(stream);

        walker.enterRequiredElement("Envelope");
        walker.enterRequiredElement("Header");
        // The Header's contents are not needed and are skipped whole.
        walker.skip();
        walker.leaveElement(); // header

        walker.enterRequiredElement("Body");
        walker.enterRequiredElement("BatchResponse");

        // The walker is left inside BatchResponse, and the caller must close it.
        return walker;
    }
}
