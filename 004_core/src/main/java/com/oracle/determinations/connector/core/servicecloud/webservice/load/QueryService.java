/*
 * Runs table queries for an entity mapping by turning each OptimisedQuery and its parameter set
 * into a list of ROQL statements, then sending those lists to Service Cloud. Lists that fit are
 * grouped into Batch requests, one batch item per list. A list with more statements than the
 * batched limit is split over several QueryCSV requests whose results share one InputData. The
 * result holds one InputData per OptimisedQuery in input order. Every Exception is turned into a
 * ServiceCloudConnectorError, logged with the rulebase identifier and rethrown.
 */
package com.oracle.determinations.connector.core.servicecloud.webservice.load;

import com.oracle.determinations.connector.core.data.InputData;
import com.oracle.determinations.connector.core.mapping.EntityMapping;
import com.oracle.determinations.connector.core.mapping.OptimisedQuery;
import com.oracle.determinations.connector.core.servicecloud.ConnectorContext;
import com.oracle.determinations.connector.core.servicecloud.exception.RNLoggingUtil;
import com.oracle.determinations.connector.core.servicecloud.exception.ServiceCloudConnectorError;
import com.oracle.determinations.connector.core.servicecloud.webservice.SoapConstants;
import com.oracle.determinations.connector.core.servicecloud.webservice.SoapUtilities;
import com.oracle.determinations.util.http.HttpResponse;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;
import com.oracle.determinations.util.xml.XMLWalkerException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class is responsible for running table queries against Oracle Service Cloud.
 */
public final class QueryService {

  private static final Logger logger = LogManager.getLogger(QueryService.class);

  /**
   * Caps how many query lists go into one Batch request: the smaller of the batched-statement and
   * batch-item limits.
   */
  private static final int maxRequestSize = Math.min(SoapConstants.MAX_BATCHED_QUERY_STATEMENTS, SoapConstants.MAX_BATCH_ITEMS);

  /**
   * Run a list of batched ROQL queries on Service Cloud and return the resultant data.
   * 
   * @param context
   *          the ConnectorContext
   * @param rootEntity
   *          the entity mapping the queries are built for
   * @param optQueries
   *          the queries to run
   * @param paramSets
   *          the parameters for each query
   * @return the data for each query, in query order
   */
  public static List<InputData> executeBatchedQueries(ConnectorContext context, EntityMapping rootEntity, List<OptimisedQuery> optQueries, List<Object[]> paramSets) {
    try {
      int totalQueriesToMake = optQueries.size();

      List<List<ROQLQuery>> builtQueries = new ArrayList<>(totalQueriesToMake);

      // Index i of builtQueries matches index i of optQueries and paramSets; paramSets must be at
      // least as long as optQueries or get(i) throws.
      for (int i = 0; i < totalQueriesToMake; ++i) {
        builtQueries.add(ROQLBuilder.buildTableQueryRequest(context, rootEntity, optQueries.get(i).getExpr(), paramSets.get(i)));
      }

      List<InputData> data = new ArrayList<>(totalQueriesToMake);

      int totalQueryCount = 0;
      // totalQueryCount is the index of the next unsent query list, and each branch advances it by
      // the number of lists it consumed.
      while (totalQueryCount < totalQueriesToMake) {

        // Oversized case, example with a standalone limit of 10: a list of 25 statements is sent
        // as chunks of 10, 10 and 5 in three requests.
        if (builtQueries.get(totalQueryCount).size() > SoapConstants.MAX_BATCHED_QUERY_STATEMENTS) {
          // This query has too many ROQL statements to execute at once so we have to split it into separate requests.
          List<ROQLQuery> largeQuerySet = builtQueries.get(totalQueryCount);
          InputData largeSetData = new InputData();

          for (int queriesDone = 0; queriesDone < largeQuerySet.size();) {
            List<ROQLQuery> subset = new ArrayList<>(SoapConstants.MAX_STANDALONE_QUERY_STATEMENTS);

            int largeQueryCount = largeQuerySet.size();

            // Stops at the chunk limit or at the end of the list, whichever comes first.
            for (int i = 0; i < SoapConstants.MAX_STANDALONE_QUERY_STATEMENTS && i + queriesDone < largeQueryCount; ++i) {
              subset.add(largeQuerySet.get(i + queriesDone));
            }

            // Advances by the actual chunk size, so a short last chunk still ends the loop.
            queriesDone += subset.size();

            // The same largeSetData is passed as existing parse data for every chunk, and it alone
            // is added to data, so one entry stands for the whole list.
            getDataForQueries(context, subset, largeSetData);
          }

          data.add(largeSetData);
          ++totalQueryCount;
        } else {
          // Construct a set of queries
          List<List<ROQLQuery>> querySets = new ArrayList<>(QueryService.maxRequestSize);
          int statementCount = 0;
          // Greedily takes consecutive lists. It stops at the item cap or at the first list that
          // would push the statement total over the batched limit, leaving that list for the next
          // pass. Example with a limit of 20: lists of 8, 8 and 6 give 16, then 22 would overflow,
          // so two are sent. The first list here is never oversized, so at least one is taken.
          for (int i = 0; i < QueryService.maxRequestSize && i + totalQueryCount < totalQueriesToMake; ++i) {
            List<ROQLQuery> roqlQueries = builtQueries.get(i + totalQueryCount);

            if (roqlQueries.size() + statementCount > SoapConstants.MAX_BATCHED_QUERY_STATEMENTS) {
              break;
            } else {
              querySets.add(roqlQueries);
              statementCount += roqlQueries.size();
            }
          }

          // Advances only by the lists actually taken, so a list left out by the break is retried
          // next pass.
          totalQueryCount += querySets.size();

          // Results are appended in batch order, keeping data aligned with optQueries.
          data.addAll(getDataForBatchedQueries(context, querySets));
        }
      }

      return data;
    } catch (Exception e) {
      // Connector errors pass through unchanged. SSL failures become OPA-RN-111, XML walking
      // failures become OPA-RN-108 with a generic message, and anything else becomes OPA-RN-108
      // with its own message.
      ServiceCloudConnectorError err;

      if (e instanceof ServiceCloudConnectorError) {
        err = (ServiceCloudConnectorError) e;
      } else if (e instanceof SSLException) {
        err = new ServiceCloudConnectorError("OPA-RN-111", e.getMessage(), e);
      } else if (e instanceof XMLWalkerException) {
        err = new ServiceCloudConnectorError("OPA-RN-108", "Error parsing response from Service Cloud", e);
      } else {
        err = new ServiceCloudConnectorError("OPA-RN-108", e.getMessage(), e);
      }
      logger.error(RNLoggingUtil.getLoggableErrorMessage(err.getErrorCode(), err.getMessage(), context.getRulebaseIdentifier()));
      throw err;
    }
  }

  /**
   * Sends one QueryCSV request holding all the given statements and parses the response together
   * with existingParseData; a non-200 response throws.
   */
  private static InputData getDataForQueries(ConnectorContext context, List<ROQLQuery> roqlQueries, InputData existingParseData) throws IOException {

    XMLStringBufferWriter xmlWriter = new XMLStringBufferWriter();

    SoapUtilities.openSoapQuery(context, xmlWriter);

    for (ROQLQuery query : roqlQueries) {
      xmlWriter.writeString(query.toROQL());
    }

    SoapUtilities.closeSoapQuery(xmlWriter);

    try (final HttpResponse connection = SoapUtilities.openConnAndWriteSoap(context, "QueryCSV", xmlWriter.getContents())) {
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        throw badResponseError(connection);
      }
      return TableDataParser.parseData(connection.getInputStream(), context.getRulebase().getRulebase(), context.getConnectorMapping(), roqlQueries, existingParseData);
    }
  }

  /**
   * Sends one Batch request where each query set is one BatchRequestItem wrapping a QueryCSVMsg
   * Query holding that set's statements in order.
   */
  private static List<InputData> getDataForBatchedQueries(ConnectorContext context, List<List<ROQLQuery>> querySets) throws IOException {
    XMLStringBufferWriter xmlWriter = new XMLStringBufferWriter();

    SoapUtilities.openSoapBatch(context, xmlWriter);

    for (List<ROQLQuery> queries : querySets) {
      xmlWriter.openElement("BatchRequestItem");
      xmlWriter.openElement("QueryCSVMsg");
      xmlWriter.openElement("Query");
      for (ROQLQuery query : queries) {
        xmlWriter.writeString(query.toROQL());
      }
      xmlWriter.closeElement("Query");
      xmlWriter.closeElement("QueryCSVMsg");
      xmlWriter.closeElement("BatchRequestItem");
    }

    SoapUtilities.closeSoapBatch(xmlWriter);

    try (final HttpResponse connection = SoapUtilities.openConnAndWriteSoap(context, "Batch", xmlWriter.getContents())) {
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        throw badResponseError(connection);
      } else {
        // The parser receives querySets in the same order the items were written.
        return TableDataParser.parseBatchResponseData(connection.getInputStream(), context.getRulebase().getRulebase(), context.getConnectorMapping(), querySets);
      }
    }
  }

  /**
   * Create a ServiceCloudConnectorError for a bad HTTP response.
   * 
   * @param connection
   *          the response that was not successful
   * @return the ServiceCloudConnectorError
   */
  private static ServiceCloudConnectorError badResponseError(HttpResponse connection) throws IOException {
    // For a 500 response the body is parsed for the error text; other failures report the code and
    // message. The error is returned for the caller to throw.
    if (connection.getResponseCode() == HttpURLConnection.HTTP_INTERNAL_ERROR) {
      return new ServiceCloudConnectorError("OPA-RN-109", "Failed to load data from RightNow. " + ResponseParser.parseError(connection.getInputStream()));
    }
    return new ServiceCloudConnectorError("OPA-RN-110", connection.getResponseCode() + " " + connection.getResponseMessage());
  }
}
