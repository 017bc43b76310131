/*
 * Receives problems reported while parsing XML or checking it against a schema. Errors and fatal
 * errors are logged and then thrown as XMLValidationException, which ends the parse or validation
 * in progress. Warnings are only logged, so processing continues.
 */
package com.oracle.determinations.util.xml;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * XML Validation Error handler.
 */
public class SimpleXMLValidatorExceptionHandler implements ErrorHandler
{
  private static final Logger log = LogManager.getLogger(SimpleXMLValidatorExceptionHandler.class);
  
  /**
   * Construct an instance of SimpleXMLValidatorExceptionHandler.
   */
  public SimpleXMLValidatorExceptionHandler()
  {
    
  }
  
  @Override
  public void error(SAXParseException ex) throws SAXException
  {
    log.error("Parser Error: " + ex.getMessage());
    // Throwing here means even a recoverable error stops the document from passing validation.
    throw new XMLValidationException(ex.getMessage(), ex);
  }

  @Override
  public void fatalError(SAXParseException ex) throws SAXException
  {
    log.error("Parser Fatal Error: " + ex.getMessage());
    throw new XMLValidationException(ex.getMessage(), ex);
  }

  @Override
  public void warning(SAXParseException ex) throws SAXException
  {
    // No exception is thrown, so warnings never make a document fail.
    log.warn("Parser Warning: " + ex.getMessage());
  }

}
