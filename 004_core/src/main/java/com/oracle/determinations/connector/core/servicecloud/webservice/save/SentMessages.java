package com.oracle.determinations.connector.core.servicecloud.webservice.save;

import com.oracle.determinations.connector.core.servicecloud.webservice.SoapUtilities;
import com.oracle.determinations.connector.core.servicecloud.webservice.load.ROQLQuery;
import com.oracle.determinations.connector.core.servicecloud.webservice.save.SoapWriter.BatchMessageType;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is used to store the list of requests that were sent.
 * It should be constructed and passed into the write statement.
 * When the parse is executed, the responses can be gotten by
 * getting this object again.
 */
public class SentMessages
{
  /**
   * Upper limit on the number of messages grouped inside one batch request item.
   */
  private static final int MAX_BATCH_LIST_SIZE = 1000;

  private final List<List<BatchMessageType>> m_SentBatchMessages = new ArrayList<List<BatchMessageType>>();
  private List<BatchMessageType> m_LastBatchMessageList;
  private BatchMessageType       m_LastBatchMessageType;
  private List<ROQLQuery>        m_SubmitQueries;

  /**
   * Add a sent message to the internal list.  This should be called by all code writing soap
   */
  public void addSentMessageAndOpen(BatchMessageType messageType, XMLStringBufferWriter writer)
  {
    // A new batch item is opened at the start, when the current item holds 1000 messages, when the
    // message type changes, and for every DESTROY or SUBMIT_QUERY. For example, 1500 consecutive
    // CREATE messages produce two items, holding 1000 and 500.
    if ((m_LastBatchMessageType == null) || (m_LastBatchMessageList.size() == MAX_BATCH_LIST_SIZE) || (messageType == BatchMessageType.DESTROY) || (messageType == BatchMessageType.SUBMIT_QUERY) || (m_LastBatchMessageType != messageType))
    {
      m_SentBatchMessages.add(m_LastBatchMessageList = new ArrayList<BatchMessageType>());
      if (m_LastBatchMessageType != null)
      {
        // The previous item must be closed before the next one is opened so that the XML stays
        // well formed.
        SoapUtilities.closeBatchRequestItem(writer, m_LastBatchMessageType);
      }
      SoapUtilities.openBatchRequestItem(writer, messageType);
      m_LastBatchMessageType = messageType;
    }
    // Each entry corresponds to one response expected inside the current batch item.
    m_LastBatchMessageList.add(messageType);
  }

  public void closeLastBatchMessage(XMLStringBufferWriter xw)
  {
    SoapUtilities.closeBatchRequestItem(xw, m_LastBatchMessageType);
    // Resetting the type forces the next added message to open a new item, and stops a second
    // close from matching this one.
    m_LastBatchMessageType = null;
  }

  public List<List<BatchMessageType>> getSentMessages()
  {
    return m_SentBatchMessages;
  }

  public void addSubmitQueriesAndOpen(List<ROQLQuery> submitQueries, XMLStringBufferWriter writer)
  {
    // Only the most recent list of queries is kept; the parser uses it to read the CSV response.
    m_SubmitQueries = submitQueries;
    addSentMessageAndOpen(SoapWriter.BatchMessageType.SUBMIT_QUERY, writer);
  }

  public List<ROQLQuery> getSubmitQueries()
  {
    return m_SubmitQueries;
  }

}
