/*
 * Builds SOAP batch request strings for a save. writeSoap wraps one batch around the identity root
 * object, the output root object and the submit-data queries. Each writer registers its messages
 * in the shared SentMessages, which opens and closes the batch items and later guides response
 * parsing. writeDeleteRowsSoapRequests splits the deletable objects into several batch strings of
 * at most SoapConstants.MAX_BATCH_ITEMS objects each.
 */
package com.oracle.determinations.connector.core.servicecloud.webservice.save;

import com.oracle.determinations.connector.core.servicecloud.ConnectorContext;
import com.oracle.determinations.connector.core.servicecloud.webservice.SoapConstants;
import com.oracle.determinations.connector.core.servicecloud.webservice.SoapUtilities;
import com.oracle.determinations.connector.core.servicecloud.webservice.load.ROQLBuilder;
import com.oracle.determinations.connector.core.servicecloud.webservice.load.ROQLQuery;
import com.oracle.determinations.connector.core.servicecloud.webservice.save.model.RNObject;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SoapWriter
{
  /**
   * SentMessages groups consecutive messages of the same type into one batch item, except DESTROY
   * and SUBMIT_QUERY, which always open a new one.
   */
  public static enum BatchMessageType { CREATE, UPDATE, DESTROY, SUBMIT_QUERY };

  /**
   * Writes the batch save request as a SOAP string.
   *
   * @throws IOException
   */
  public static String writeSoap(ConnectorContext context, SaveModel model, SentMessages sentMessages) throws IOException
  {
    XMLStringBufferWriter xw = new XMLStringBufferWriter();
    SoapUtilities.openSoapBatch(context, xw);
    writeBatchItems(context, model, sentMessages, xw);
    SoapUtilities.closeSoapBatch(xw);
    return xw.getContents();
  }

  /**
   * Writes the messages for the identity and output root objects, followed by
   * the submit data queries, and closes the last batch message.
   *
   * @throws IOException
   */
  public static void writeBatchItems(ConnectorContext context, SaveModel model, SentMessages sentMessages, XMLStringBufferWriter xw) throws IOException
  {
    // Root objects that are null are skipped; the identity root is written before the output root,
    // and this order fixes the order of the response items.
    RNObject identityRootObj = model.getIdentityRootObject();
    RNObject outputRootObj = model.getOutputRootObject();

    if (identityRootObj != null)
    {
      identityRootObj.write(context, xw, sentMessages);
    }
    if (outputRootObj != null)
    {
      outputRootObj.write(context, xw, sentMessages);
    }

    // Submit data queries
    List<ROQLQuery> submitQueries = ROQLBuilder.buildSubmitDataQueries(context, model.getGlobalInstanceIdentifier());

    if (submitQueries.size() != 0)
    {
      // Opens a new batch item; every query goes inside one Query element.
      sentMessages.addSubmitQueriesAndOpen(submitQueries, xw);
      xw.openElement("Query");
      for (ROQLQuery query : submitQueries)
      {
        xw.writeString(query.toROQL());
      }
      xw.closeElement("Query");
    }
    sentMessages.closeLastBatchMessage(xw);
  }

  public static List<String> writeDeleteRowsSoapRequests(ConnectorContext context, SaveModel model, SentMessages sentMessages) throws IOException
  {
    List<String> deleteRequests = new ArrayList<>();
    XMLStringBufferWriter xw = null;
    int currentRequestCount = 0;

    // Expects a non-null deletable list; an empty list yields no requests.
    for(RNObject deletableObject : model.getDeletableObjects())
    {
      if(currentRequestCount == 0)
      {
        xw = new XMLStringBufferWriter();
        SoapUtilities.openSoapBatch(context, xw);
      }
      deletableObject.write(context, xw, sentMessages);

      // For example, were the limit 100, 250 objects would give three requests holding 100, 100
      // and 50 objects.
      if(++currentRequestCount == SoapConstants.MAX_BATCH_ITEMS)
      {
        // Closing the item also clears the last message type in SentMessages, so the next object's
        // write opens a fresh item inside the new envelope.
        sentMessages.closeLastBatchMessage(xw);
        SoapUtilities.closeSoapBatch(xw);
        deleteRequests.add(xw.getContents());
        currentRequestCount = 0;
      }
    }

    // Flushes the partly filled final batch; without this, the objects after the last full batch
    // would never be sent.
    if(currentRequestCount > 0)
    {
      sentMessages.closeLastBatchMessage(xw);
      SoapUtilities.closeSoapBatch(xw);
      deleteRequests.add(xw.getContents());
    }

    return deleteRequests;
  }
}
