/*
 * Loads seed data by building the seed-data ROQL queries from the context, writing all of them
 * into one QueryCSV SOAP request and handing a successful response, with the same query list, to
 * SoapParser. A 500 response becomes an OPA-RN-109 error carrying the parsed error body, and any
 * other non-200 code becomes OPA-RN-110. Every exception is passed to
 * SoapUtilities.handleException with the TransactionResult, and the method then returns null.
 */
package com.oracle.determinations.connector.core.servicecloud.webservice.load;

import com.oracle.determinations.connector.core.servicecloud.ConnectorContext;
import com.oracle.determinations.connector.core.servicecloud.exception.ServiceCloudConnectorError;
import com.oracle.determinations.connector.core.servicecloud.webservice.SoapUtilities;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.interview.engine.data.model.InterviewUserData;
import com.oracle.determinations.util.http.HttpResponse;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;

import java.net.HttpURLConnection;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class is responsible for loading seed data from Service Cloud.
 */
public class LoadService {
  
  /**
   * Column alias that the contact reverse lookup selects the foreign key as, and the single column
   * name it expects back.
   */
  public static final String CONTACT_ID = "ContactID";

  private static final Logger logger = LogManager.getLogger(LoadService.class);

  /**
   * Load seed data by sending the built ROQL queries to Service Cloud in a single QueryCSV request.
   * 
   * @return the loaded Oracle Policy Automation data, or null if loading failed
   */
  public static InterviewUserData loadData(ConnectorContext context, TransactionResult result) {
    try {
      List<ROQLQuery> roqlQueries = ROQLBuilder.buildSeedDataQueries(context);

      // With no queries, no request is sent and an empty InterviewUserData is returned, so nothing
      // to load is not reported as a failure.
      if(roqlQueries.size() == 0) {
        return new InterviewUserData();
      } else {
        XMLStringBufferWriter xmlWriter = new XMLStringBufferWriter();
        
        SoapUtilities.openSoapQuery(context, xmlWriter);

        // Each statement is written into the one query message in list order.
        for(ROQLQuery query : roqlQueries) {
          xmlWriter.writeString(query.toROQL());
        }

        SoapUtilities.closeSoapQuery(xmlWriter);

        try(final HttpResponse connection = SoapUtilities.openConnAndWriteSoap(context, "QueryCSV", xmlWriter.getContents())) {
          if(connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            if(connection.getResponseCode() == HttpURLConnection.HTTP_INTERNAL_ERROR)
              throw new ServiceCloudConnectorError("OPA-RN-109", ResponseParser.parseError(connection.getInputStream()));

            throw new ServiceCloudConnectorError("OPA-RN-110", connection.getResponseCode() + " " + connection.getResponseMessage());
          } else {
            // The same list, in the order it was written, goes to the parser with the response
            // stream.
            return SoapParser.parseQueryCSVResponse(context, connection.getInputStream(), roqlQueries);
          }
        }
      }
    } catch (Exception e) {
      // The HTTP errors thrown above also land here, so every failure ends in handleException and
      // a null return.
      SoapUtilities.handleException("Failed to load data from Service Cloud: ", logger, context.getRulebaseIdentifier(), result, e);
      return null;
    }
  }
}
