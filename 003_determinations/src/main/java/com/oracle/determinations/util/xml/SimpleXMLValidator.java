package com.oracle.determinations.util.xml;

import com.oracle.determinations.util.io.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Simple implementation of an xml validator against schema xsds as passed in by the calling code.
 */
public final class SimpleXMLValidator
{
  private final DocumentBuilder parser;
  private final Schema validator;

  /**
   * Construct a SimpleXMLValidator that has a list of streams containing the XSDs to validate
   * xml against. Each InputStream should be positioned ready to read it as it will not be closed 
   * or marked as the same.
   * @param schemaStreams List<InputStream> of streams to each of the valid xsds. 
   */
  public SimpleXMLValidator(List<InputStream> schemaStreams)
  {
    try
    {
      Source[] schemaSources = new Source[schemaStreams.size()];
      for (int i = 0; i < schemaStreams.size(); i++)
      {
        // The streams are read during newSchema and are not closed here, so the caller keeps
        // ownership of them.
        schemaSources[i] = new StreamSource(schemaStreams.get(i));
      }

      SchemaFactory sf = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
      sf.setErrorHandler(new SimpleXMLValidatorExceptionHandler());
      // Secure processing, together with empty external access lists, blocks the schemas from
      // fetching external DTDs or schemas.
      sf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
      sf.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
      sf.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");

      this.validator = sf.newSchema(schemaSources);

      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      dbf.setNamespaceAware(true);
      // Namespace awareness is needed so that the DOM validates against namespaced schemas.
      dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);

      this.parser = dbf.newDocumentBuilder();
      this.parser.setErrorHandler(new SimpleXMLValidatorExceptionHandler());
      // External entities resolve to empty content instead of being fetched.
      this.parser.setEntityResolver(new NullResolver());
    }
    catch (Exception e)
    {
      // Any setup failure is rethrown as an XMLValidationException that keeps the cause.
      throw new XMLValidationException("Erorr creating validator: " + e.getMessage(), e);
    }

  }

  /**
   * Validator the specified XML document. An XMLValidationException is thrown if the document is
   * not valid or not well-formed.
   * @param xml String containing the XML to validate.
   */
  public void validate(String xml)
  {
    try
    {
      // The DOM is built first so that malformed XML fails during parsing before schema validation
      // starts.
      final Document doc = this.parser.parse(StreamUtils.fromUTF8String(xml));
      // A fresh Validator is made for each call because Validator instances are not thread-safe,
      // while the shared Schema is.
      this.validator.newValidator().validate(new DOMSource(doc));
    }
    catch (SAXException ex)
    {
      throw new XMLValidationException(ex);
    }
    catch (IOException ex)
    {
      throw new XMLValidationException(ex);
    }
  }

  /**
   * Implement the org.xml.sax.EntityResolver class to restrict parsing to the internal DTD only 
   * and not to external sources.
   */
  private static class NullResolver implements EntityResolver
  {
    protected NullResolver()
    {
    }

    @Override
    public InputSource resolveEntity(String publicId, String systemId) throws IOException
    {
      // Every external entity is replaced by an empty document, so no external DTD is ever loaded.
      return new InputSource(new StringReader(""));
    }
  }
}
