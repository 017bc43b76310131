package oracle.apps.crm.vertical.cg.ui.analytics;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**{@code BISOAPResponseParser} class is used for parsing BIPlatform(BISOAP) response and populate BIReports list(of BIAnalyticsAttrBean List type)
 *
 */
public class BISOAPResponseParser {

	/**SOAP_ERROR_TAG related constant
	 * 
	 */
	private static final String SOAP_ERROR_TAG = "sawsoape:Error";
	/**SOAP_MESSAGE_TAG related constant
	 * 
	 */
	private static final String SOAP_MESSAGE_TAG = "sawsoape:Message";

	/**
	 * This method is used for parsing BIPlatform(BISOAP) reports list response and populating BIAnalyticsAttrBeans list.
	 * Utility method that validates the SOAP response for a Reports List Query and converts it to a list of {@link oracle.apps.crm.vertical.cg.ui.analytics.BIAnalyticsAttrBean}
	 *
	 * @param responseStr string containing the real SOAP response
	 *
	 * @return a list of {@link oracle.apps.crm.vertical.cg.ui.analytics.BIAnalyticsAttrBean} objects that define the attribute and metrics of the query
	 *
	 * @throws Exception when the response is null or empty, contains an error message, or cannot be parsed
	 */
	public static List<BIAnalyticsAttrBean> parseReportsListResponse(String responseStr) throws Exception {
		// The list is filled in place by the SAX handler, so callers get an empty list when the
		// response holds no item elements.
		List<BIAnalyticsAttrBean>  biReportsList = new ArrayList<BIAnalyticsAttrBean>();
		try {
			// Empty and null input fail before any parsing; whitespace-only input is not caught
			// here and reaches the XML parser.
			if(responseStr == null || responseStr.equals(""))
			{
                Exception ex = new Exception("Found null or empty response");
                throw ex;
            }
			// check for error message in the response
			String sMessage = parseErrorMessage(responseStr);
			// An error body is reported as an exception carrying the extracted message, so no
			// partial list is ever returned for an error response.
			if(sMessage != null) {
                Exception ex = new Exception(sMessage);
                throw ex;
            }

            String sXMLItemTagName = "sawsoap:itemInfo";
            parseBISOAPItemInfoData(responseStr, sXMLItemTagName, biReportsList);

		} catch (Exception ex) {
			// Rethrown unchanged; the wrapper adds no context, so callers see the original
			// exception type.
			throw ex;
		}
		return biReportsList;
	}

    /**
     * This method is used for deserializing the XML reponse into List of BIAnalyticAttrBeans.
     * @param responseStr
     * @param sXMLItemTagName
     * @param listOfReports
     * @throws Exception
     */
    public static void parseBISOAPItemInfoData(String responseStr, String sXMLItemTagName, List<BIAnalyticsAttrBean> listOfReports) throws Exception {
        SAXBIItemsResponseHandler obSAXBIItemsResponseHandler = null;
        SAXParserFactory spfSAxFactory = SAXParserFactory.newInstance();
        try {
            // Turning off external entities stops the parser from fetching or inlining outside
            // resources named in the document.
            spfSAxFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spfSAxFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException | SAXException e) {
            // the parser does not support these features; keep its defaults
        }
        obSAXBIItemsResponseHandler = new SAXBIItemsResponseHandler(listOfReports, sXMLItemTagName);
        SAXParser saxParser  =  spfSAxFactory.newSAXParser();
        // The string is re-encoded as UTF-8 bytes, so an XML declaration naming a different
        // encoding would misread non-ASCII text.
        saxParser.parse(new ByteArrayInputStream(responseStr.getBytes(StandardCharsets.UTF_8)), obSAXBIItemsResponseHandler);

    }

	/**
	 * This method is used for parsing BIPlatform(BISOAP) response and populating error mesage
	 *
	 * Utility method that searches the provided response string for error tag and Message tag, and extract the error string
	 * from Message Tag and return.
	 *
	 * @param responseString  		string containing the real BISOAP response
	 * @return error					error message from Message tag
	 */
	public static String parseErrorMessage(String responseString) {
		String errorMessage = null;
		String errorTagName = SOAP_ERROR_TAG;
		String messageTagName = SOAP_MESSAGE_TAG;

		// The test is > 0, not >= 0, so an error tag at the very start of the string is not
		// detected; a SOAP body always has an envelope before it.
		if(responseString != null && responseString.indexOf("<" + errorTagName) > 0)
			errorMessage = extractTagContent(responseString, messageTagName);

		return errorMessage;
	}

	/**
	 * This method is used for parsing response string for a tag and return the content inside the tag.
	 *
	 * @param responseString			response string contains tag
	 * @param tagName				name of the tag for which the content is required
	 * @return errorContent			returns string inside the particular tag name
	 */
	private static String extractTagContent(String responseString, String tagName) {
		String errorContent = null;
		String messageStringStartTag = "<" + tagName;
		String messageStringEndTag = "</" + tagName + ">";
		int startPos = responseString.indexOf(messageStringStartTag);
		// If the start tag is absent, startPos is -1 and the search begins at 0, but the startPos
		// check below still discards the result.
		int beginIndex = responseString.indexOf(">", startPos);
		int endIndex = responseString.indexOf(messageStringEndTag, beginIndex);
		if(startPos >= 0 && beginIndex >= 0) {
			if(endIndex > beginIndex) {
               errorContent = responseString.substring(beginIndex + 1, endIndex);
            }
			else {
               // Without a closing tag, everything after the opening tag's '>' is returned,
               // including any later markup.
               errorContent = responseString.substring(beginIndex+1);
            }
		}

		return errorContent;
	}

	/**
	 * Inner class that implements a SAXHandler when parsing itemInfo SOAP response
	 *
	 */
	private static class SAXBIItemsResponseHandler extends DefaultHandler {

	   private List<BIAnalyticsAttrBean> rows;
	   private Stack<String> elementStack;
	   private StringBuilder currentElementContent;
	   private BIAnalyticsAttrBean currentRow;
	   private String itemTagName;


	   public SAXBIItemsResponseHandler(List<BIAnalyticsAttrBean> rows, String itemTagName) {
	      this.rows = rows;
	      this.elementStack = new Stack<String>();
	      this.itemTagName = itemTagName;
	   }

	   @Override
	   public void startElement(String uri, String localName, String qName,
	                            Attributes attributes) throws SAXException {
	      // The stack holds open element names so endElement can see the direct parent of each
	      // element.
	      this.elementStack.push(qName);

	      if (itemTagName.equals(qName)) {
	         this.currentRow = new BIAnalyticsAttrBean();
	         this.currentRow.setFavouriteFlag(false);
	         this.currentRow.setReportInformationLoaded(true);
	      }

	      // Content is reset at every start tag, so mixed content keeps only text after the last
	      // child start.
	      this.currentElementContent = new StringBuilder(64);
	   }

	   @Override
	   public void characters(char ch[], int start, int length) throws SAXException {
	      String content = new String(Arrays.copyOfRange(ch, start, start + length));
	      if (this.currentElementContent != null)
	         this.currentElementContent.append(content);
	   }

	   @Override
	   public void endElement(String uri, String localName, String qName) {
	      this.elementStack.pop();

	      String parent = "";
	      // Only the root has no parent; peeking on an empty stack would throw
	      // EmptyStackException.
	      if (!"soap:Envelope".equals(qName))
	         parent = this.elementStack.peek();

	      String elementContent = this.currentElementContent.toString();

	      // A row is added when its item closes, so fields set by later siblings are never lost;
	      // type 400 items are dropped.
	      if (itemTagName.equals(qName)) {
	         // items of report type 400 are not added to the list
	         if (this.currentRow != null)
                if(this.currentRow.getReportType() != BIAnalyticsAttrBean.OTHER)
                    this.rows.add(this.currentRow);
	         this.currentRow = null;
	      }
	      else if ("sawsoap:caption".equals(qName)) {
	         if ("sawsoap:itemInfo".equals(parent) ||
	               "sawsoap:itemInfos".equals(parent) ||
	               "sawsoap:return".equals(parent)) {
	            // currentRow is null outside an item, so a caption directly under itemInfos or
	            // return with no open item throws NullPointerException.
	            this.currentRow.setReportName(elementContent);
	         }
	      }
	      else if ("sawsoap:path".equals(qName)) {
	         if ("sawsoap:itemInfo".equals(parent) ||
	               "sawsoap:itemInfos".equals(parent) ||
	               "sawsoap:return".equals(parent)) {
	            this.currentRow.setReportPath(elementContent);
	         }
	      }
	      else if ("sawsoap:isFavorite".equals(qName)) {
	         if (itemTagName.equals(parent)) {
	            this.currentRow.setFavouriteFlag(Boolean.parseBoolean(elementContent));
	         }
	      }
	      else if ("sawsoap:description".equals(qName)) {
	         if ("sawsoap:itemInfo".equals(parent) ||
	               "sawsoap:itemInfos".equals(parent) ||
	               "sawsoap:return".equals(parent))
	         {
	            this.currentRow.setDescription(elementContent);
	         }
	      }
	      else if ("sawsoap:signature".equals(qName)) {
	         if ("sawsoap:itemInfo".equals(parent) ||
	               "sawsoap:itemInfos".equals(parent) ||
	               "sawsoap:return".equals(parent))
	         {
	            if ("queryitem1".equals(elementContent)) {
	               this.currentRow.setReportType(BIAnalyticsAttrBean.ANALYSIS);
	            }
	            else if("dashboardpageitem1".equals(elementContent)) {
	                this.currentRow.setReportType(BIAnalyticsAttrBean.DASHBOARD);
	            }
	            else if(this.currentRow.getReportPath() != null && this.currentRow.getReportPath().endsWith(".xma")) {
	               this.currentRow.setReportType(BIAnalyticsAttrBean.MOBILE_APP);
	            }
	         }
	      }
	      else if ("sawsoap:displayName".equals(qName)) {
	         if ("sawsoap:creator".equals(parent)) {
	            this.currentRow.setCreatedBy(elementContent);
	         }
	         else if ("sawsoap:lastModifier".equals(parent)) {
	            this.currentRow.setUpdatedBy(elementContent);
	         }
	      }
	   }
	}
}
