/*
 * Wraps the outcome of one REST request as a parsed JSON result, an HTTP status code and any
 * error. It can be built from an open HttpConnection, from a RestServiceAdapter with its
 * connection, from a raw response string, or from an exception. The plain-connection constructor
 * keeps failures in the inherited error field, while the adapter constructor records them and also
 * rethrows them.
 */
package oracle.apps.mobile.persistence;

import java.io.InputStream;
import java.util.Date;
import java.util.logging.Level;
import java.util.zip.GZIPInputStream;

import javax.microedition.io.HttpConnection;

import oracle.adfmf.performance.Monitor;
import oracle.adfmf.performance.MonitorFactory;
import oracle.apps.mobile.ui.bean.ModelStats;
import oracle.apps.mobile.util.ADFMobileLogger;
import oracle.apps.mobile.util.Utility;
import oracle.maf.api.dc.ws.rest.RestServiceAdapter;

public class RestBasedResponse extends Response
{
    public int getResponseCode()
    {
        return responseCode;
    }

    public void setResponseCode(int responseCode)
    {
        this.responseCode = responseCode;
    }

    @Override
    public Object getResult()
    {
        return result;
    }

    @Override
    public void setResult(Object result)
    {
        this.result = result;
    }

    /**
     * A value of -1 means no status was read, for example when opening or parsing throws before
     * getResponseCode runs.
     */
    protected int responseCode = -1;

    private static ADFMobileLogger logger = ADFMobileLogger.createLogger(RestBasedResponse.class);

    public RestBasedResponse(HttpConnection connection)
    {
        super();
        try
        {
            Monitor m = MonitorFactory.getInstance().getMonitor("RBA-monitor-1",Level.INFO,"Connect/Response for " + connection.getURL());
            // The ModelStats event and the monitor's start and observation bracket only the
            // opening of the stream, so JSON parsing falls outside that measurement.
            ModelStats.getInstance().startEvent(ModelStats.REQUEST_RESPONSE);
            m.start();
            InputStream is = connection.openInputStream();
            m.addObservation();
            ModelStats.getInstance().endEvent();
            result = Utility.readJson(is);
            is.close();
            responseCode = connection.getResponseCode();
        }
        catch (Exception e)
        {
            // Failures are not rethrown, so callers must check the error: result and responseCode
            // keep their earlier values.
            error=e;
            if (logger.isLoggable(java.util.logging.Level.SEVERE))
            {
                logger.severe("URL:"+connection.getURL());
            }
            if (logger.isLoggable(java.util.logging.Level.SEVERE))
            {
                logger.stackTrace(e);
            }
        }
    }

    public RestBasedResponse(RestServiceAdapter rsa, HttpConnection connection) throws Exception
    {
        super();
        String ecidHeader = "";
        try
        {
            // Taken before the stream is opened and compared after parsing, so the elapsed time
            // covers both connecting and reading the JSON.
            Date start = new Date();
            Monitor m = MonitorFactory.getInstance().getMonitor("RBA-monitor-1",Level.INFO,"Connect/Response for " + connection.getURL());
            ModelStats.getInstance().startEvent(ModelStats.REQUEST_RESPONSE);
            m.start();
            InputStream is = rsa.getInputStream(connection);
            m.addObservation();
            ModelStats.getInstance().endEvent();
            String contentEncoding = rsa.getResponseHeader("Content-Encoding");
            // A body with Content-Encoding gzip, in any letter case, is decompressed before
            // parsing; a missing header or any other value parses the raw stream.
            if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip"))
            {
                GZIPInputStream gzipIs = new GZIPInputStream(is);
                result = Utility.readJson(gzipIs);
            }
            else
              result = Utility.readJson(is);
            is.close();
            responseCode = connection.getResponseCode();
            Date end = new Date();
            long diff = end.getTime() - start.getTime();
            // Log requests that took longer than 8 seconds
            if (diff > 8000L)
            {
              ecidHeader = rsa.getResponseHeader("X-ORACLE-DMS-ECID");
              String data = "Request with ECID " + ecidHeader + " took " + diff + " at " + end.getTime();
              System.out.println(data);
              Utility.writeToLogFile(data + "\n");
            }
        }
        catch (Exception e)
        {
            if (logger.isLoggable(java.util.logging.Level.SEVERE))
            {
                logger.severe("URL:"+connection.getURL());
                logger.stackTrace(e);
                ecidHeader = rsa.getResponseHeader("X-ORACLE-DMS-ECID");
                logger.severe("ECID:"+ecidHeader);
            }
            error=e;
            // The ECID is fetched only when SEVERE logging is on; rethrowing makes construction
            // fail, so the caller gets the original exception.
            throw e;
        }
    }

    public RestBasedResponse(String response) {
        super();
        try {
            result = Utility.readJsonFromString(response);
            // No real connection exists, so a successful parse is reported as HTTP_OK (200); a
            // parse failure leaves -1 and stores the exception.
            responseCode=HttpConnection.HTTP_OK;
        }
        catch (Exception e) {
            error=e;
        }
    }
    
    public RestBasedResponse(Exception e) {
        super(e);
    }
}
