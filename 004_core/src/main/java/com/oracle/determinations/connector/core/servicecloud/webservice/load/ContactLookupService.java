package com.oracle.determinations.connector.core.servicecloud.webservice.load;

import com.oracle.determinations.connector.core.servicecloud.ConnectorContext;
import com.oracle.determinations.connector.core.servicecloud.exception.NoAssociatedContactError;
import com.oracle.determinations.connector.core.servicecloud.exception.ServiceCloudConnectorError;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.ConnectorMapping;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.HubRelationship;
import com.oracle.determinations.connector.core.servicecloud.utilities.MappingUtilities;
import com.oracle.determinations.connector.core.servicecloud.webservice.SoapUtilities;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.util.http.HttpResponse;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;
import com.oracle.determinations.util.xml.XMLWalker;

import java.io.InputStream;
import java.net.HttpURLConnection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class performs a reverse-lookup from a piece of account data to find a contact ID.
 */
public class ContactLookupService {

  private static final Logger logger = LogManager.getLogger(ContactLookupService.class);

  /**
   * Look up the contact ID for the input relationship and store it on the context.
   */
  public static void lookupContactId(ConnectorContext context, TransactionResult result) {
    // The lookup runs only once per context, because it is skipped as soon as a parsed contact ID
    // is already set.
    if(context.isAgentConnection() && context.getConnectorMapping().isContactContextInterview() && context.getConnectorMapping().getInputMapping() != null && context.getGlobalInputRelationship() != null && context.getParsedContactId() == null) {
      try {
        String soapRequest = writeLookupRequest(context);
        try(final HttpResponse connection = SoapUtilities.openConnAndWriteSoap(context, "QueryCSV", soapRequest)) {
          // A 500 response carries a SOAP fault body worth parsing, while other non-OK codes only
          // report the status line.
          if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            if (connection.getResponseCode() == HttpURLConnection.HTTP_INTERNAL_ERROR)
              throw new ServiceCloudConnectorError("OPA-RN-109", ResponseParser.parseError(connection.getInputStream()));
            
            throw new ServiceCloudConnectorError("OPA-RN-110", connection.getResponseCode() + " " + connection.getResponseMessage());
          }
          
          // parseReverseLookupId also stores the ID on the context itself, so this second set
          // writes the same value.
          context.setParsedContactId(parseReverseLookupId(connection.getInputStream(), context));
          
        }
      } catch (Exception e) {
        // Every failure, including NoAssociatedContactError, is passed to handleException instead
        // of being thrown to the caller.
        SoapUtilities.handleException("Failed to reverse lookup contact data from RightNow: ", logger, context.getRulebaseIdentifier(), result, e);
      }
    }
  }

  /**
   * Construct the contact ID reverse lookup SOAP request.
   * 
   * @return the SOAP request
   */
  public static String writeLookupRequest(ConnectorContext context) {
    // This repeats the lookup guard without the parsed-ID check and returns null when the guard
    // fails, so callers must handle a null request.
    if(context.isAgentConnection() && context.getConnectorMapping().isContactContextInterview() && context.getConnectorMapping().getInputMapping() != null && context.getGlobalInputRelationship() != null) {
      StringBuffer buffer = new StringBuffer();
      XMLStringBufferWriter writer = new XMLStringBufferWriter(buffer, false);

      SoapUtilities.openSoapQuery(context, writer);

      writeLookupQuery(context, writer);

      SoapUtilities.closeSoapQuery(writer);

      return buffer.toString();
    }
    return null;
  }
  
  /**
   * Write the reverse lookup query.
   * 
   * @param writer the XMl writer
   */
  public static void writeLookupQuery(ConnectorContext context, XMLStringBufferWriter writer) {
    ConnectorMapping connectorMapping = context.getConnectorMapping();
    HubRelationship inputRel = context.getGlobalInputRelationship();
    // Parsing to long limits the preseed ID to digits before it goes into the query text; a
    // non-numeric value throws NumberFormatException.
    long preseedId = Long.parseLong(String.valueOf(context.getPreseedId()).trim());
    // The single column is aliased to CONTACT_ID, which parseReverseLookupId checks for in the
    // returned column header.
    writer.writeString(String.format("SELECT %s AS %s FROM %s WHERE %s = %s;", inputRel.getForeignKeyField(), LoadService.CONTACT_ID, inputRel.getTargetTable(), MappingUtilities.getPK(connectorMapping, inputRel.getTargetTable()), preseedId));
  }

  /**
   * Parse reverse lookup query results for the contact ID.
   * 
   * @param response the response to parse
   * @throws NoAssociatedContactError if no contact is found on RightNow for the given account ID value
   * @throws ServiceCloudConnectorError if the response is malformed or multiple contacts are found
   */
  public static String parseReverseLookupId(InputStream response, ConnectorContext context) {
    String contactId = null;

    try(XMLWalker walker = new XMLWalker(response)) {
      QueryCSVResponseParser.enterCSVTables(walker);
      String columnData = QueryCSVResponseParser.enterTableAndGetColumnNames(walker);

      // Only one column named CONTACT_ID is accepted; any other header means the response does not
      // match this query.
      if(!columnData.equals(LoadService.CONTACT_ID)) {
        throw new ServiceCloudConnectorError("OPA-RN-108", "Reverse lookup query not written properly");
      } else {
        int rows = 0;
        while (walker.enterElement("Row")) {
          String rowData = walker.getString();

          // This check runs at the top of the second loop pass, so it throws as soon as a second
          // row is seen.
          if (rows > 0) {
            // Only one row makes sense for the ID reverse lookup, so throw an error if multiple are found.
            throw new ServiceCloudConnectorError("OPA-RN-108", "Multiple Contact instances found for chosen input relationship");
          }
          // An empty row ends the loop with the count still at zero, so it is reported as no
          // associated contact below.
          if (rowData == null || rowData.isEmpty()) {
            // No account associated with account ID
            break;
          }
          // With a single selected column a comma cannot be a separator, so its presence means the
          // row has the wrong shape.
          if (rowData.contains(",")) {
            // Should not be the case with only the ID column.
            throw new ServiceCloudConnectorError("OPA-RN-108", "Reverse lookup query not written properly");
          }

          contactId = rowData;
          context.setParsedContactId(rowData);

          walker.leaveElement(); // Exit row

          rows++;
        }
        
        // No rows, or only an empty row, means the account has no contact, which raises its own
        // error type.
        if(rows == 0) {
          throw new NoAssociatedContactError(context);
        }
      }

    }
    return contactId;
  }
}
