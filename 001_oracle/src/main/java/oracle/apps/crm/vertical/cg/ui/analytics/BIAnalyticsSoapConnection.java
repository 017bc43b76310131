/*
 * Sends requests to a BI presentation server and returns the response bodies as strings. Every
 * public method gets a fresh RestServiceAdapter from createRestServiceAdapter, configured with the
 * request method and connection name. getSOAPResponse posts a SOAP payload: it hands SSO setups to
 * AnalyticsSoapServiceClient and otherwise writes and reads the HTTP connection itself.
 * fetchBIEESessionId pulls a session id out of a response cookie, and getHTMLPageContentFromBI
 * fetches a page by its path. The two methods that return bodies throw an IOException carrying the
 * body when the status is not 2xx.
 */
package oracle.apps.crm.vertical.cg.ui.analytics;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpCookie;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.microedition.io.HttpConnection;

import oracle.apps.crm.mobile.ui.bean.analytics.AnalyticsSoapServiceClient;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.mobile.util.Utility;
import oracle.maf.api.dc.ws.rest.RestServiceAdapter;
import oracle.maf.api.dc.ws.rest.RestServiceAdapterFactory;

public class BIAnalyticsSoapConnection 
{
  /**
   * Synchronized on the class, so concurrent callers build their adapters one at a time. Each call
   * returns a new adapter with its earlier request properties cleared and a retry limit of 0, so a
   * failed request is not resent.
   */
  private static synchronized RestServiceAdapter createRestServiceAdapter(String requestType, String connectionName) 
  {
    RestServiceAdapter restServiceAdapter =
      RestServiceAdapterFactory.newFactory().createRestServiceAdapter();
    // Clear any previous header information
    restServiceAdapter.clearRequestProperties();
    restServiceAdapter.setRequestMethod(requestType);
    restServiceAdapter.setConnectionName(connectionName);
    restServiceAdapter.setRetryLimit(0);

    return restServiceAdapter;
  }
  
  public static String getSOAPResponse(String serviceEndpoint, 
                                       String payload) throws Exception 
  {
    String response = null;
    // With SSO, the whole request goes through AnalyticsSoapServiceClient under the SSO connection
    // name, and none of the code below runs.
    if (Utility.isSSOEnabled())
    {
      response = AnalyticsSoapServiceClient.getSOAPResponse(serviceEndpoint, 
                                                            payload, 
                                                            "BIPresentationServerSSO");
    }
    else
    {
      RestServiceAdapter restServiceAdapter = createRestServiceAdapter("POST", 
                                                                       "BIPresentationServer");
      Map<String, String> headers = new HashMap<String, String>(); 
      headers.put("Content-Type", "text/xml");
      headers.put("SOAPAction", "#logon");
      headers.put("Accept", "*/*");
      headers.put("Accept-Encoding", "gzip,deflate,sdch");
      
      InputStream inputStream = null;
      OutputStream outputStream = null;
      HttpConnection conn = null;
      try
      {
        // The service endpoint is appended directly to the connection's base endpoint with no
        // separator added between them.
        String fullUrl = 
          restServiceAdapter.getConnectionEndPoint("BIPresentationServer") + serviceEndpoint;
        conn = 
            restServiceAdapter.getHttpConnection("POST", fullUrl, headers);
        outputStream = conn.openOutputStream();
        outputStream.write(payload.getBytes(Charset.forName("UTF-8")));
        outputStream.flush();
        outputStream.close();
        // Clearing the reference after closing keeps the finally block from closing the output
        // stream a second time.
        outputStream = null;
        
        int responseCode = conn.getResponseCode();
        String responseEncoding = conn.getEncoding();
        
        inputStream = conn.openInputStream();
        byte[] readBuffer = new byte[100*1024];
        int numBytesRead = 0;
        ByteArrayOutputStream responseBuffer = new ByteArrayOutputStream();
        
        // The stream is wrapped for decompression only when the reported encoding contains "gzip".
        // Any other encoding is read as it arrives.
        if (responseEncoding != null && responseEncoding.contains("gzip"))
        {
          inputStream = new GZIPInputStream(inputStream);
        }
        while ((numBytesRead = inputStream.read(readBuffer)) >= 0)
        {
          // Chunks are collected as raw bytes and decoded as UTF-8 once the body is complete.
          responseBuffer.write(readBuffer, 0, numBytesRead);
        }
        response = new String(responseBuffer.toByteArray(), Charset.forName("UTF-8"));
        // The body is read before the status is checked, so an error page becomes the exception
        // message. Integer division maps 200 or 204 to 2, which passes, and maps 302 or 500 to 3
        // or 5, which throw.
        if (responseCode/100 != 2)
        {
          throw new IOException(response);
        }
      }
      catch (Exception ex)
      {          
        throw ex;          
      }
      finally
      {
        if (inputStream != null)
        {
          inputStream.close();
        }
        if (outputStream != null)
        {
          outputStream.close();
        }
        if (conn != null)
        {
          conn.close();
        }
      }
    }
    return response;
  }
  
  public static String fetchBIEESessionId(String connectionName)
  {
    String biSessionId = null;
    RestServiceAdapter restServiceAdapter = createRestServiceAdapter("GET", 
                                                                     connectionName);
    restServiceAdapter.setRequestURI("/saw.dll?Go&Format=singleStreamHtml"); 
    restServiceAdapter.addRequestProperty("Accept", "*/*");
    restServiceAdapter.addRequestProperty("Accept-Encoding", "gzip,deflate,sdch");
    restServiceAdapter.addRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/54.0.2840.99 Safari/537.36");

    try
    {
      restServiceAdapter.send("");
      restServiceAdapter.getResponseStatus();
      restServiceAdapter.getResponseHeaders();
      String cookies = restServiceAdapter.getResponseHeader("Set-Cookie");
      if (cookies != null)
      {
        // The Set-Cookie2 prefix makes HttpCookie.parse split the header on commas and return each
        // cookie as its own list entry.
        List<HttpCookie> httpCookies = HttpCookie.parse("Set-Cookie2: " + cookies);
        for (HttpCookie httpCookie : httpCookies)
        {
          if (httpCookie.getName().equals("ORA_BIPS_NQID"))
          {
            biSessionId = httpCookie.getValue();
            break;
          }
        }
      }
    }
    catch (Exception ex)
    {
      // Any failure yields null rather than an exception, just as a missing cookie does, so
      // callers must check for null.
      biSessionId = null;
    }
    return biSessionId;
  }
  
  public static String getHTMLPageContentFromBI(String connectionName,
                                                String urlPath) throws Exception
  {
    final String LOG_METHOD = "getHTMLPageContentFromBI()";
    CommonLoggingUtils.logSevere(BIAnalyticsSoapConnection.class, LOG_METHOD, "Report Path :: " + urlPath);
    String response = null;
    RestServiceAdapter restServiceAdapter = createRestServiceAdapter("GET", connectionName);
    restServiceAdapter.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    restServiceAdapter.addRequestProperty("Accept", "*/*");
    restServiceAdapter.addRequestProperty("Accept-Encoding", "gzip,deflate,sdch");
    restServiceAdapter.addRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/54.0.2840.99 Safari/537.36");
    restServiceAdapter.setRequestURI(urlPath);
    
    try
    {
      response = restServiceAdapter.send("");
      int responseCode = restServiceAdapter.getResponseStatus();
      // Uses the same 2xx test as getSOAPResponse: a 404 gives 4 and throws an IOException whose
      // message is the response body.
      if (responseCode/100 != 2)
      {
        throw new IOException(response);
      }
    }
    catch (Exception ex)
    {
      throw ex;
    }
    return response;
  }
}
