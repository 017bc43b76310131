/*
 * Reads the batch save response by walking Envelope, Header and Body into BatchResponse, then
 * reads one BatchResponseItem per group recorded in SentMessages. Within a group, each sent
 * message consumes one result element. IDs of created objects are stepped over, QueryCSV results
 * are loaded into the returned InterviewUserData, and faults are stored through addError instead
 * of being thrown, so callers check hasError after parse. The walk depends on the response having
 * the same items, in the same order and number, as the groups in SentMessages.
 */
package com.oracle.determinations.connector.core.servicecloud.webservice.save;

import com.oracle.determinations.connector.core.servicecloud.ConnectorContext;
import com.oracle.determinations.connector.core.servicecloud.webservice.load.ResponseParser;
import com.oracle.determinations.connector.core.servicecloud.webservice.save.SoapWriter.BatchMessageType;
import com.oracle.determinations.interview.engine.data.model.InterviewUserData;
import com.oracle.determinations.util.xml.XMLWalker;

import java.io.InputStream;
import java.util.List;

public class SoapParser extends ResponseParser
{
  private final ConnectorContext m_Context;
  private final SentMessages     m_SentMessages;

  public SoapParser(ConnectorContext context, SentMessages sentMessages)
  {
    this.m_Context = context;
    this.m_SentMessages = sentMessages;
  }

  /**
   * The walker is closed even when parsing throws; failures on close are swallowed so they cannot
   * replace the parse outcome.
   */
  public InterviewUserData parse(InputStream inStream)
  {
    InterviewUserData data     = new InterviewUserData();
    XMLWalker         xwalker  = null;;

    try
    {
      xwalker = new XMLWalker(inStream);

      enterBatchResponse(xwalker);
      parseBatchResponseItems(xwalker, data);
    }
    finally
    {
      if (xwalker != null)
      {
        try
        {
          xwalker.close();
        }
        catch (Exception e)
        {
          // Do Nothing
        }
      }
    }
    return data;
  }

  private void parseBatchResponseItems(XMLWalker xwalker, InterviewUserData data)
  {
    String messageElement = null;

    // SentMessages starts a new group each time it opens a new batch item, so the groups line up
    // one-to-one with BatchResponseItem elements.
    for (List<BatchMessageType> list : m_SentMessages.getSentMessages())
    {
      xwalker.enterRequiredElement("BatchResponseItem");

      // The name of the item's first child decides how every message in the group is read.
      messageElement = xwalker.enterElement();

      // A create item wraps all its objects in a single RNObjectsResult, entered once here and
      // left after the loop.
      if(messageElement.equals("CreateResponseMsg"))
      {
        xwalker.enterRequiredElement("RNObjectsResult");
      }

      // A request error fault covers the whole batch item, so only one is parsed
      messageLoop:
      for (BatchMessageType msg : list)
      {
        switch (messageElement)
        {
          case "RequestErrorFault":
            parseRequestErrorFault(xwalker, msg);
            break messageLoop;
          // Each created object yields one RNObjects element; its ID and attributes are skipped
          // because the save does not use them.
          case "CreateResponseMsg":
            xwalker.enterRequiredElement("RNObjects");
            xwalker.enterRequiredElement("ID");
            xwalker.leaveElement();
            xwalker.skip(); //skip attrs
            xwalker.leaveElement();
            break;
          // A SUBMIT_QUERY message always starts its own group in SentMessages, so this runs once
          // per query item.
          case "QueryCSVResponseMsg":
            parseCSVResponse(xwalker, data);
            break;
          case "DestroyResponseMsg":
          case "UpdateResponseMsg":
            break;
          // The error is recorded once for each message in the group, and the walker is not moved
          // within the item.
          default:
            addError(String.format("Unexpected element '%s' encountered.", messageElement));
            break;
        }
      }

      if(messageElement.equals("CreateResponseMsg"))
      {
        xwalker.leaveElement();
      }

      // Leaves the message element and then the BatchResponseItem, so the next iteration starts at
      // the next item.
      xwalker.leaveElement();
      xwalker.leaveElement();
    }
  }

  private void parseCSVResponse(XMLWalker xwalker, InterviewUserData data)
  {
    xwalker.enterRequiredElement("CSVTableSet");
    xwalker.enterRequiredElement("CSVTables");
    // The submitted queries are passed along so the returned CSV tables can be mapped back to the
    // queries that produced them.
    com.oracle.determinations.connector.core.servicecloud.webservice.load.SoapParser.extractQueryData(m_Context, data, xwalker, m_SentMessages.getSubmitQueries());
    xwalker.leaveElement();
    xwalker.leaveElement();
  }

  private void parseRequestErrorFault(XMLWalker xwalker, BatchMessageType sentMessage)
  {
    String exceptionCode = null;
    String exceptionMessage = null;
    xwalker.enterRequiredElement("exceptionCode");
    exceptionCode = xwalker.getString();
    xwalker.leaveElement();
    xwalker.enterRequiredElement("exceptionMessage");
    exceptionMessage = xwalker.getString();
    xwalker.leaveElement();
    if (!ignoreError(exceptionCode, exceptionMessage, sentMessage))
    {
      addError(exceptionCode + " " + exceptionMessage);
    }
  }

  /**
   * A DESTROY that fails with BAD_ID and "does not exist" means the row is already gone; deleting
   * an already removed row therefore adds no error.
   */
  private static boolean ignoreError(String exceptionCode, String exceptionMesssage, BatchMessageType sentMessage)
  {
    if ((sentMessage == BatchMessageType.DESTROY) && exceptionCode.equals("BAD_ID")&& exceptionMesssage.contains("does not exist"))
    {
      return true;
    }
    return false;
  }

  /**
   * Skips all Header content and leaves the walker inside BatchResponse, ready for the first item.
   */
  private static void enterBatchResponse(XMLWalker xwalker)
  {
    xwalker.enterRequiredElement("Envelope");
    xwalker.enterRequiredElement("Header");
    xwalker.skip();
    xwalker.leaveElement();
    xwalker.enterRequiredElement("Body");
    xwalker.enterRequiredElement("BatchResponse");
  }

}
