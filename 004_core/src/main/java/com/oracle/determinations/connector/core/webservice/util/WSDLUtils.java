package com.oracle.determinations.connector.core.webservice.util;

import com.oracle.determinations.util.xml.XMLStringUtils;

import java.text.MessageFormat;
import java.util.Locale;

/**
 * Utilities related to WSDL
 * 
 */
public final class WSDLUtils
{

  private WSDLUtils()
  {
  }


  /**
   * Compute a SOAP action using a templated pattern
   * @param soapPattern The templated pattern
   * @param soapMethod The soap method
   * @return The SOAP action
   */
  public static String getXMLTemplatedSOAPAction(String soapPattern, String soapMethod)
  {
    // The pattern is applied first and the result escaped after, so characters from both the
    // pattern and the method name end up escaped.
    String soapAction = getTemplatedSOAPAction(soapPattern, soapMethod);
    return XMLStringUtils.escapeXML(soapAction);
  }

  /**
   * Compute a SOAP action using a templated pattern
   * @param soapPattern The templated pattern (can be <code>null</code>)
   * @param soapMethod The soap method
   * @return The SOAP action
   */
  public static String getTemplatedSOAPAction(String soapPattern, String soapMethod)
  {
    String soapAction;

    // A null or empty pattern means no templating, so the method name is used as the action
    // unchanged.
    if (soapPattern != null && soapPattern.length() > 0)
    {
      try
      {
        // Locale.US fixes number and date formatting, so the result does not depend on the
        // server's default locale.
        MessageFormat soapMessage = new MessageFormat(soapPattern, Locale.US);
        // The method name fills placeholder {0}; for example "urn:{0}" with method "Load" gives
        // "urn:Load".
        soapAction = soapMessage.format(new Object[] { soapMethod });
      }
      catch (IllegalArgumentException e)
      {
        // If there was a problem with the pattern, just use the method name.
        soapAction = soapMethod;
      }
    }
    else
    {
      soapAction = soapMethod;
    }
    return soapAction;
  }

}
