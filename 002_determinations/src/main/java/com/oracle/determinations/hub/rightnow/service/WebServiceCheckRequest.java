/*
 * Sends an empty SOAP envelope to a configured URL and judges from the reply whether a SOAP
 * service answers there, recording an error flag and text rather than throwing for most outcomes.
 * The request side supplies the fixed envelope, the service name, an optional cached trust store
 * and a sender that does not log the request on error. parseResponse and parseError walk the reply
 * and set the error state, so isError and getErrorText mean something only after one of them has
 * run.
 */
package com.oracle.determinations.hub.rightnow.service;

import com.oracle.determinations.hub.exception.DataServiceAccessException;
import com.oracle.determinations.hub.model.TrustStoreCache;
import com.oracle.determinations.hub.service.SOAPServiceRequestSender;
import com.oracle.determinations.hub.service.ServiceRequest;
import com.oracle.determinations.hub.service.ServiceResponseParser;
import com.oracle.determinations.util.io.StreamUtils;
import com.oracle.determinations.util.xml.XMLWalker;
import com.oracle.determinations.util.xml.XMLWalkerException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.xml.stream.XMLStreamException;

import org.apache.log4j.Logger;

public class WebServiceCheckRequest implements ServiceRequest, ServiceResponseParser {

  private static final Logger log = Logger.getLogger(WebServiceCheckRequest.class);
  
  public static final String SERVICE_NAME = "GetMetaData";
  /**
   * The body carries no operation, and parseResponse accepts any reply that has a Body, so even a
   * SOAP fault can count as reaching the service.
   */
  private static final String TEMPLATE = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                                         "<soapenv:Header/>" +
                                         "<soapenv:Body/>" +
                                         "</soapenv:Envelope>";
  
  private final String url;
  private final boolean useTrustStore;
  
  /**
   * Starts false and is set only in parseResponse's finally block, which never clears it, so once
   * a parse fails the instance keeps reporting an error.
   */
  private boolean error;
  private String errorText;
  
  public WebServiceCheckRequest(String url, boolean useTrustStore) {
    if (url == null)
      throw new IllegalArgumentException("url cannot be null");
    this.url = url;
    this.useTrustStore = useTrustStore;
    error = false;
    errorText = null;
  }
  
  public boolean isError() {
    return error;
  }

  public String getErrorText() {
    return errorText;
  }
  
  public String getRequest() {
    return TEMPLATE;
  }

  public String getServiceName() {
    return SERVICE_NAME;
  }

  public boolean isAllowed() {
    return true;
  }

  /**
   * Gives null when useTrustStore is false, otherwise the store held by the shared cache.
   */
  public KeyStore getTrustStore() {
    return useTrustStore ? TrustStoreCache.getCache().getTrustStore() : null;
  }

  public SOAPServiceRequestSender getSender() {
    SOAPServiceRequestSender sender = new SOAPServiceRequestSender(url);
    sender.setLogRequestOnError(false);
    return sender;
  }
  
  public void parseResponse(InputStream response) throws DataServiceAccessException, XMLStreamException {
    // In debug mode the whole stream is read into memory so it can be logged, then swapped for a
    // byte-array stream so the walker still sees every byte.
    if (log.isDebugEnabled()) {
      byte[] responseBytes = StreamUtils.readAll(response);
      log.debug("response was: " + new String(responseBytes, StandardCharsets.UTF_8));
      response = new ByteArrayInputStream(responseBytes);
    }
    
    // Becomes true only when a Body element is found; the finally block turns a false value into
    // error = true.
    boolean success = false;
    try (XMLWalker walker = new XMLWalker(response)) {
      walker.enterRequiredElement("Envelope");
      if (walker.enterElement("Header")) {
        walker.skip();
        walker.leaveElement();
      }
      if (walker.enterElement("Body")) {
        success = true;
        // A Fault inside the Body still means the service answered; the faultstring becomes
        // errorText.
        if (walker.enterElement("Fault")) {
          if (walker.enterElement("faultcode")) {
            walker.skip();
            walker.leaveElement();
          }
          if (walker.enterElement("faultstring")) {
            errorText = walker.getString();
            walker.leaveElement();
          }
          // A detail holding ProblemSecurityHeader keeps success true and clears errorText, so
          // error stays false. Any other detail sets success false, so the faultstring, or the
          // default text if none was present, is reported. A Fault with no detail leaves error
          // false but errorText set.
          if (walker.enterElement("detail")) {
            if (walker.enterElement("ProblemSecurityHeader")) {
              walker.skip();
              walker.leaveElement();
              errorText = null;
            } else {
              success = false;
            }
          }
        }
      }
    } catch (XMLWalkerException e) {
      // The finally block runs before this exception propagates, so error is already true when the
      // caller sees it.
      throw new DataServiceAccessException("A SOAP response was not received, please verify that '" + url + "' is the correct service URL.");
    } finally {
      if (!success) {
        error = true;
        if (errorText == null)
          errorText = "Unexpected response: does not seem to be the expected web service response";
      }
    }
  }
  
  /**
   * The HTTP code is ignored, because an error response is parsed exactly like a normal one.
   */
  public void parseError(InputStream error, int code) throws DataServiceAccessException, XMLStreamException {
    parseResponse(error);
  }

}
