/*
 * Parses the analytics configuration XML with SAX and fills the caller's map with one visibility
 * flag per parent object. For each context element, the handler collects its roles and parentName.
 * At the end of the context it marks that parent visible when the context lists no roles or shares
 * at least one role with the user. Once a parent is true, later contexts for it are not checked,
 * so visibility is granted if any context allows it.
 */
package oracle.apps.crm.mobile.ui.bean.analytics;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AnalyticsSubtabXmlParser
{
  public void parseAnalyticsConfigurationData(String xmlContent,
                                              Map<String, Boolean> reportVisibilityMap,
                                              List<String> userRoles) throws Exception

  {
    // Parse the XML
    SAXParserFactory parserFactory = SAXParserFactory.newInstance();
    // do not resolve external entities or DTDs
    parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

    // The handler writes straight into the caller's map, so the results are there after parse
    // returns, or partly there if parsing throws.
    SAXAnalyticsConfigHandler handler =
      new SAXAnalyticsConfigHandler(reportVisibilityMap, userRoles);

    SAXParser parser = parserFactory.newSAXParser();

    // The string is encoded as UTF-8 so the bytes handed to the parser match its characters.
    parser.parse(new ByteArrayInputStream(xmlContent.getBytes(StandardCharsets.UTF_8)),
                 handler);
    
  }

  private static class SAXAnalyticsConfigHandler extends DefaultHandler
  {
    /**
     * Holds state between the start and end events of one context element.
     */
    private String currentRowParentObject = "";
    private List<String> currentRowRoles;
    private List<String> userRoles;
    private Map<String, Boolean> reportVisibilityMap;

    public SAXAnalyticsConfigHandler(Map<String, Boolean> reportVisibilityMap,
                                     List<String> userRoles)
    {

      this.userRoles = userRoles != null ? userRoles : new ArrayList<String>();
      this.reportVisibilityMap =
          reportVisibilityMap != null ? reportVisibilityMap : new HashMap<String, Boolean>();
    }


    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) throws SAXException
    {

      if ("context".equals(qName))
      {
        // A context starts with an empty role list, so a context without a roles element counts as
        // open to all users.
        currentRowRoles = new ArrayList<String>();
      }
      else if ("roles".equals(qName))
      {
        // Comma-separated, with spaces around commas trimmed; an empty or missing value leaves the
        // list empty.
        String roles = attributes.getValue("value");
        if (roles != null && !"".equals(roles))
          currentRowRoles = Arrays.asList(roles.split("\\s*,\\s*"));

      }
      else if ("parentName".equals(qName))
      {
        currentRowParentObject = attributes.getValue("value");
        // Seeds the parent with false so the check at the end of the context finds an entry; an
        // existing true is never lowered.
        if(!reportVisibilityMap.containsKey(currentRowParentObject))
        {
         reportVisibilityMap.put(currentRowParentObject, false);
        }
      }
    }


    @Override
    public void endElement(String uri, String localName, String qName)
    {
      if ("context".equals(qName))          {
        // Example: the user's only role is Sales Rep. A context for Account with roles Manager
        // leaves Account false, and a later context for Account without roles sets it to true.
        if(!reportVisibilityMap.get(currentRowParentObject))
        {
           if (currentRowRoles == null || currentRowRoles.size()==0)
            {
              reportVisibilityMap.put(currentRowParentObject, true);
            }
            else
            {
        
              // Takes the intersection of the user's roles and the context's roles; matching is
              // exact and case-sensitive.
              HashSet<String> set1 = new HashSet<String>(userRoles);
              HashSet<String> set2 = new HashSet<String>(currentRowRoles);
              
              set1.retainAll(set2);
                
              if(set1.size()>0)              
                reportVisibilityMap.put(currentRowParentObject, true);
            }
        }
      
      }
    }
  }
}
