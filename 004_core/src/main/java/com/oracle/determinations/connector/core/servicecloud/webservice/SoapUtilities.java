package com.oracle.determinations.connector.core.servicecloud.webservice;

import com.oracle.determinations.connector.core.servicecloud.ConnectorContext;
import com.oracle.determinations.connector.core.servicecloud.exception.RNLoggingUtil;
import com.oracle.determinations.connector.core.servicecloud.exception.ServiceCloudConnectorError;
import com.oracle.determinations.connector.core.servicecloud.webservice.save.SoapWriter;
import com.oracle.determinations.connector.core.servicecloud.webservice.save.model.RNObject;
import com.oracle.determinations.engine.Version;
import com.oracle.determinations.hub.encoding.EncoderHelper;
import com.oracle.determinations.hub.encoding.HubEncodingException;
import com.oracle.determinations.hub.encoding.HubIncorrectKeyEncodingException;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.util.http.HttpClientRequestBuilder;
import com.oracle.determinations.util.http.HttpContentType;
import com.oracle.determinations.util.http.HttpMethod;
import com.oracle.determinations.util.http.HttpResponse;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;
import com.oracle.determinations.util.xml.XMLWalkerException;

import java.io.IOException;
import java.net.MalformedURLException;

import javax.net.ssl.SSLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Set of utilities to help with common SOAP operations.
 */
public class SoapUtilities
{
    private static final String APPLICATION_NAME = "OPA Service Cloud data adapter";
    private static final Logger viewableLogs = LogManager.getLogger("DataAdapterErrorLogger");

    /**
     * Timeout in milliseconds
     */
    private static final int timeout = 5 * 60 * 1000; //= 5 minutes

	/**
     * A utility class should only have private constructors.
	 */
	private SoapUtilities() 
	{}

    /**
     * Sends the given SOAP request to the Service Cloud web service as a POST with the given SOAP action.
     * @param context the connector context
     * @param requestType SOAP action
     * @param body the complete SOAP request as a string
     * @return the HTTP response
     */
    public static HttpResponse openConnAndWriteSoap(ConnectorContext context, String requestType, String body) throws IOException
    {
        try
        {
            HttpClientRequestBuilder builder = getRequestBuilder();

            // Identifies the client as "WSC-Core/" followed by the engine version id.
            final String userAgent = "WSC-Core/" + Version.VERSION_ID;
            builder.withLocation(context.getConnectorProperties().getUrl())
                    .withMethod(HttpMethod.POST)
                    .withConnectTimeout(timeout)
                    .withReadTimeout(timeout)
                    .withUserAgent(userAgent)
                    .withContentType(HttpContentType.XML_UTF8)
                    .withSOAPAction(requestType)
                    .withInputString(body);
            // Only a malformed URL is turned into OPA-RN-110; other IOExceptions reach the caller
            // unchanged.
            return builder.build();
        }
        catch (MalformedURLException relm)
        {
            throw new ServiceCloudConnectorError("OPA-RN-110",
                    relm.getMessage(), relm);
        }
    }

    /**
     * Public so every request goes through one creation point.
     */
    public static HttpClientRequestBuilder getRequestBuilder()
    {
        return new HttpClientRequestBuilder();
    }

    /**
     * Sets up the writer by writing a body.
     *
     * @param context context
     * @param writer writer
     */
    public static void openSoapBody(ConnectorContext context, XMLStringBufferWriter writer)
    {
        // Write the Envelope
        String[] attrs =
        {
                SoapConstants.XMLNSC + SoapConstants.ENVELOPE_PREFIX
        };

        String[] vals =
        {
                SoapConstants.SOAPNS
        };

        // The "s" prefix must be set before Envelope opens, because the header and security
        // elements qualify mustUnderstand with "s".
        writer.setCurrentPrefix(SoapConstants.ENVELOPE_PREFIX);
        writer.openElement(SoapConstants.ENVELOPE, attrs, vals);

        // The header is written inside Envelope and before Body, as SOAP requires.
        writeSoapHeader(context, writer);

        // Now write the Body
        attrs = new String[]{
                SoapConstants.XMLNSC + SoapConstants.XSI,
                SoapConstants.XMLNSC + SoapConstants.XSD,
        };

        vals = new String[]{
                SoapConstants.XSI_VAL,
                SoapConstants.XSD_VAL,
        };

        // Body declares xsi and xsd so xsi:type can be used on any element inside it.
        writer.openElement(SoapConstants.BODY, attrs, vals);
    }

    /**
     * Writes SOAP Header information.  Called by openSoapBody.
     * @param context context
     * @param writer writer
     */
    public static void writeSoapHeader(ConnectorContext context, XMLStringBufferWriter writer)
    {
        writer.openElement(SoapConstants.HEADER);

        // client info header
        String[] attrs =
        {
                SoapConstants.XMLNSC + SoapConstants.HEADER_PREFIX,
                SoapConstants.XMLNS,
                SoapConstants.XMLNSC + SoapConstants.XSI,
                SoapConstants.XMLNSC + SoapConstants.XSD,
        };
        // The messages namespace is bound both to prefix "h" and as the default namespace, so
        // unprefixed children such as AppID resolve to it.
        String[] vals =
        {
                context.xmlNsMessages(),
                context.xmlNsMessages(),
                SoapConstants.XSI_VAL,
                SoapConstants.XSD_VAL,
        };

        // The caller's prefix is saved and restored at the end so later writes keep using "s".
        String parentPrefix = writer.getCurrentPrefix();
        writer.setCurrentPrefix(SoapConstants.HEADER_PREFIX);
        writer.openElement(SoapConstants.CI_HEADER, attrs, vals);
        writer.writeElement(SoapConstants.APP_ID, APPLICATION_NAME);
        writer.closeElement(SoapConstants.CI_HEADER);

        // Security is written after ClientInfoHeader and inside Header; writeSecurity resets the
        // prefix to "h" when done.
        writeSecurity(context, writer);

        writer.setCurrentPrefix(parentPrefix);
        writer.closeElement(SoapConstants.HEADER);
    }

    /**
     * Decode the service password
     * @param context the connector context
     * @return the decoded service password in string format
     */
    public static String decodePassword(ConnectorContext context)
    {
        String decodedPassword;
        try
        {
            // Decoded on every call; the plain password is not kept in the context.
            decodedPassword = EncoderHelper.getDecoded(context.getConnectorProperties().getServicePassword());
        }
        catch (HubEncodingException | HubIncorrectKeyEncodingException e)
        {
            // The cause is not attached, so the message never carries anything from the encoded
            // value.
            throw new ServiceCloudConnectorError("OPA-RN-101",
                    "Could not decode service password");
        }
        return decodedPassword;
    }

    /**
     * Writes security tags in SOAP header. Called by writeSoapHeader() method.
     * @param context the connector context
     * @param writer the XML string builder on which to write
     */
    private static void writeSecurity(ConnectorContext context, XMLStringBufferWriter writer)
    {
        // usernametoken
        String parentPrefix = writer.getCurrentPrefix();
        writer.setCurrentPrefix(SoapConstants.SECURITY_PREFIX);

        // mustUnderstand="1" uses the "s" prefix, which is in scope because Security is nested
        // inside Envelope.
        String[] attrs = {
                SoapConstants.ENVELOPE_PREFIX + ":" + SoapConstants.MUST_UNDERSTAND,
                SoapConstants.XMLNSC + SoapConstants.SECURITY_PREFIX
        };
        String[] vals = {
                "1",
                SoapConstants.OASIS
        };

        writer.openElement(SoapConstants.SECURITY, attrs, vals);
        writer.openElement(SoapConstants.USERNAME_TOKEN);
        writer.writeElement(SoapConstants.USERNAME, context.getConnectorProperties().getServiceUser());
        // Written as the plain decoded password in the UsernameToken; decode failure raises
        // OPA-RN-101 before any request is sent.
        writer.writeElement(SoapConstants.PASSWORD, decodePassword(context));
        writer.closeElement(SoapConstants.USERNAME_TOKEN);
        writer.closeElement(SoapConstants.SECURITY);
        writer.setCurrentPrefix(parentPrefix);
    }

    /**
     * Sets up the writer for a QueryCSV request
     * @param context the connector context
     * @param writer the XML string builder on which to write
     */
    public static void openSoapQuery(ConnectorContext context, XMLStringBufferWriter writer)
    {
        openSoapBody(context, writer);

        // A null prefix writes QueryCSV and its children unprefixed, in the default namespace
        // declared next.
        writer.setCurrentPrefix(null);

        String[] attrs =
        {
                SoapConstants.XMLNS
        };

        String[] vals =
        {
                context.xmlNsMessages()
        };

        writer.openElement(SoapConstants.QUERY_CSV, attrs, vals);

        // Query stays open so the caller can write the query text before closeSoapQuery.
        writer.openElement(SoapConstants.QUERY);
    }

    /**
     * Closes the SOAP query tags. Called after openSoapQuery()
     * @param writer the XML string builder on which to write
     */
    public static void closeSoapQuery(XMLStringBufferWriter writer)
    {
        // Close order is the reverse of openSoapQuery: Query, QueryCSV, then Body and Envelope.
        writer.closeElement(SoapConstants.QUERY);
        writer.closeElement(SoapConstants.QUERY_CSV);

        closeSoapBody(writer);
    }

    /**
     * Closes the SOAP Body tag.
     * @param writer the XML string builder on which to write
     */
    public static void closeSoapBody(XMLStringBufferWriter writer)
    {
        // The "s" prefix is restored because the query and batch paths clear it before writing
        // their content.
        writer.setCurrentPrefix(SoapConstants.ENVELOPE_PREFIX);
        writer.closeElement(SoapConstants.BODY);
        writer.closeElement(SoapConstants.ENVELOPE);
    }

    /**
     * Sets up the writer for a Batch
     * @param context connector context
     * @param writer XML string builder
     */
    public static void openSoapBatch(ConnectorContext context, XMLStringBufferWriter writer)
    {
        openSoapBody(context, writer);

        // Batch items are written unprefixed, inheriting the default namespace declared on Batch.
        writer.setCurrentPrefix(null);

        String[] attrs =
        {
                SoapConstants.XMLNS

        };

        String[] vals =
        {
                context.xmlNsMessages()
        };

        writer.openElement(SoapConstants.BATCH, attrs, vals);
    }

    /**
     * Closes the SOAP Batch tags. Called after openSoapBatch().
     * @param writer the XML string builder on which to write
     */
    public static void closeSoapBatch(XMLStringBufferWriter writer)
    {
        writer.closeElement(SoapConstants.BATCH);

        closeSoapBody(writer);
    }

    /**
     * Opens up a BATCH_REQUEST_ITEM tag.
     * @param writer XML string builder
     * @param saveType CREATE, UPDATE or DESTROY
     */
    public static void openBatchRequestItem(XMLStringBufferWriter writer, SoapWriter.BatchMessageType saveType)
    {
        writer.openElement(SoapConstants.BATCH_ITEM);
        // The inner message element is chosen by the batch type, so closeBatchRequestItem must
        // receive the same type.
        writer.openElement(RNObject.getMessageForBatchType(saveType));
    }

    /**
     * Closes the corresponding RequestMsg and the BATCH_REQUEST_ITEM tag.
     * Also writes CommitAfter for DESTROY.
     * @param writer XML string builder
     * @param messageType CREATE, UPDATE or DESTROY
     */
    public static void closeBatchRequestItem(XMLStringBufferWriter writer, SoapWriter.BatchMessageType messageType)
    {
        writer.closeElement(RNObject.getMessageForBatchType(messageType));
        // Only DESTROY items get CommitAfter=true, placed after the message and still inside the
        // batch item.
        if (messageType == SoapWriter.BatchMessageType.DESTROY)
        {
            writer.writeElement(SoapConstants.COMMIT_AFTER, Boolean.toString(true));
        }
        writer.closeElement(SoapConstants.BATCH_ITEM);
    }

    /**
     * Log any exceptions, and store them in the transaction result.
     *
     * @param operationFailureMessage The string to explain what was happening when the exception was caught.
     * @param classLogger             A reference to the logging object to help with this log entry.
     * @param rulebaseIdentifier      The rulebase within which the exception occurred.
     * @param result                  Any transaction result to which the error code can be attached.
     * @param e                       The thrown exception to be handled.
     */
    public static void handleException(String operationFailureMessage, Logger classLogger, String rulebaseIdentifier, TransactionResult result, Exception e)
    {
        ServiceCloudConnectorError err;

        // Every exception is wrapped as a ServiceCloudConnectorError so it carries an error code:
        // SSL problems become OPA-RN-111 and everything else OPA-RN-108.
        if (e instanceof ServiceCloudConnectorError)
        {
            err = (ServiceCloudConnectorError) e;
        }
        else if (e instanceof SSLException)
        {
            err = new ServiceCloudConnectorError(
                    "OPA-RN-111", e.getMessage(), e);
        }
        else if (e instanceof XMLWalkerException)
        {
            err = new ServiceCloudConnectorError(
                    "OPA-RN-108",
                    "XML Error parsing response from Service Cloud", e);
        }
        else
        {
            err = new ServiceCloudConnectorError(
                    "OPA-RN-108",
                    e.getMessage(), e);
        }

        // The failure message is joined to the error message with no separator, so callers should
        // end it with a space or colon.
        String msg = RNLoggingUtil.getLoggableErrorMessage(err.getErrorCode(),
                operationFailureMessage + err.getMessage(), rulebaseIdentifier);
        classLogger.error(msg);

        // Only the first error is sent to the viewable log and recorded on the result; once a
        // result has failed, later errors go only to the class logger. A null result is still
        // logged there.
        if (result == null || result.isSuccess())
        {
            viewableLogs.error(msg);
            if (result != null)
            {
                result.addError(err);
            }
        }
    }

    /**
     * Logs exception as debug if needed, on top of an existing logger in the calling class.
     * @param operationFailureMessage The string to explain what was happening when the exception was caught.
     * @param classLogger             A reference to the logging object to help with this log entry.
     * @param context                 Context for the connector.         
     * @param e                       The thrown exception to be handled.
     */
    public static void handleDebugLevelException(String operationFailureMessage, Logger classLogger, ConnectorContext context, Exception e)
    {
        ServiceCloudConnectorError err;

        if (e instanceof ServiceCloudConnectorError)
        {
            err = (ServiceCloudConnectorError) e;
        }
        else if (e instanceof SSLException)
        {
            err = new ServiceCloudConnectorError(
                    "OPA-RN-111", e.getMessage(), e);
        }
        else if (e instanceof XMLWalkerException)
        {
            err = new ServiceCloudConnectorError(
                    "OPA-RN-108",
                    "XML Error parsing response from Service Cloud", e);
        }
        else
        {
            err = new ServiceCloudConnectorError(
                    "OPA-RN-108",
                    e.getMessage(), e);
        }

        // Same mapping as handleException, but logged at debug level only, with the context
        // summary, and nothing is recorded.
        classLogger.debug(err.getErrorCode() + ":" +operationFailureMessage + err.getMessage() + ". " + context.getContextSummary());
    }

    /**
     * Read any retry information from the headers of a connection
     * @param connection The connection with response headers from the Service Cloud server 
     * @return the number of seconds to wait before retrying, or -1 if none is given.
     * @throws IOException if the headers cannot be read
     */
    public static int findRetryValueFromHeaders(HttpResponse connection) throws IOException
    {
        // Only the delta-seconds form is used; an HTTP-date value starts with a letter and is
        // skipped.
        Iterable<String> retryAfter = connection.getHeaders("Retry-After");
        
        for (String retryStr : retryAfter)
        {
            if (retryStr.length() > 0 && Character.isDigit(retryStr.charAt(0)))
            {
                try
                {
                    // A value like "12abc" starts with a digit but fails to parse, so the loop
                    // moves on to the next header.
                    return Integer.parseInt(retryStr);
                }
                catch (NumberFormatException nfe)
                {
                    // not a plain number, try the next header value
                }
            }
        }
        
        // -1 means no usable Retry-After value, including when the header is absent.
        return -1;
    }
}
