package oracle.apps.crm.mobile.ui.bean.analytics;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Stack;
import java.util.TimeZone;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads BI SOAP responses: error text and code by plain string search, and report item lists by
 * SAX parsing into AnalyticsReport rows.
 */
public class BISOAPResponseParser {

	private static final String SOAP_ERROR_TAG = "sawsoape:Error";
	private static final String SOAP_ERROR_CODE_TAG = "sawsoape:Code";
	private static final String SOAP_MESSAGE_TAG = "sawsoape:Message";
	private static final String SOAP_RETURN_TAG = "sawsoap:return";

	private String dateTimeDisplayFormat;

	/**
	 *
	 * @param dateTimeDisplayFormat
	 *            Used to control display format for Date values
	 */
	public BISOAPResponseParser(String dateTimeDisplayFormat) {
		this.dateTimeDisplayFormat = dateTimeDisplayFormat;
	}

	/**
	 * Parses the xml response looking for errors first and returns <true> if
	 * user has Export type privilege or <false> if privilege has not been
	 * granted or the response does not contain privilege data.
	 *
	 * @param response
	 *            : BI SOAP response
	 * @return true or false
	 * @throws Exception
	 *             if the response is null or empty or contains an error
	 */
	public static boolean parseExportPrivilege(String response)
			throws Exception {

		// An empty response is rejected before any tag search, so an error found later always
		// comes from real content.
		if (response == null || response.equals("")) {
			throw new Exception("Found null or empty response");
		}

		// Look for errors
		String errorMsg = parseErrorMessage(response);
		if (errorMsg != null) {
			throw new Exception(errorMsg);
		}

		// Only the first return tag is read; a missing tag gives null, which falls through to
		// false.
		String hasPrivilege = extractTagContent(response, SOAP_RETURN_TAG);

		if (hasPrivilege != null && "true".equalsIgnoreCase(hasPrivilege.trim())) {
			return true;

		}

		return false;

	}

	/**
	 *
	 * @param entityName
	 *            Type of entity (e.g. MOST_RECENT_REPORTS,
	 *            FAVOURITE_REPORTS, SEARCH_RESULTS).
	 * @param response
	 *            BI SOAP response
	 * @return List of AnalyticsReport objects
	 * @throws Exception
	 */
	public List<AnalyticsReport> parseReportsListResponse(String entityName, String response) throws Exception {

		// List of resulting objects
		List<AnalyticsReport> resultList = new ArrayList<>();

		try {

			// Check for valid response
			if (response == null || response.equals("")) {
				throw new Exception("Found null or empty response");
			}

			// Look for errors first
			String errorMsg = parseErrorMessage(response);
			if (errorMsg != null) {
				throw new Exception(errorMsg);
			}

			// An unknown entity name keeps "item", so rows are built only if the response uses
			// that tag.
			String itemListTag = "item"; // default item tag name, changed per entity type below

			// SOAP tag that holds Item instances in the SOAP/XML response
			if ("FAVOURITE_REPORTS".equals(entityName)) {
				itemListTag = "sawsoap:favoriteItem";
			}
			else if ("MOST_RECENT_REPORTS".equals(entityName)) {
				itemListTag = "sawsoap:listItem";
			}
			else if ("SEARCH_RESULTS".equals(entityName)) {
				itemListTag = "sawsoap:itemInfos";
			}
			else if ("SINGLE_REPORT_INFORMATION".equals(entityName)) {
				itemListTag = "sawsoap:return";
			}

			// Perform parsing of response
			parseBISOAPItemInfoData(response, itemListTag, resultList);

		}
		catch (Exception e) {
			throw e;
		}

		return resultList;
	}

	public void parseBISOAPItemInfoData(String response, String responseTag, List<AnalyticsReport> resultList)
			throws Exception {
		SAXParserFactory parserFactory = SAXParserFactory.newInstance();
		// Do not resolve external entities from the response
		parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		SAXBIItemsResponseHandler handler = new SAXBIItemsResponseHandler(resultList, dateTimeDisplayFormat, responseTag);
		SAXParser parser = parserFactory.newSAXParser();
		// Bytes are produced as UTF-8 so that non-ASCII captions and names survive the round trip
		// to the parser.
		parser.parse(new ByteArrayInputStream(response.getBytes(StandardCharsets.UTF_8)), handler);
	}

	/**
	 *
	 * @param response
	 * @return error message text or null if tag is absent from response
	 */
	public static String parseErrorMessage(String response) {

		// The test is "> 0" rather than ">= 0", so an error tag at the very first character is not
		// treated as an error.
		if (response != null && response.indexOf("<" + SOAP_ERROR_TAG) > 0) {
			return extractTagContent(response, SOAP_MESSAGE_TAG);
		}

		return null;

	}

	/**
	 * Extracts error code from SOAP Response, if available
	 *
	 * @param response
	 * @return error code or null
	 */
	public static String parseErrorCode(String response) {

		// As with the error message, a code tag at index 0 is ignored.
		if (response != null && response.indexOf("<" + SOAP_ERROR_CODE_TAG) > 0) {
			return extractTagContent(response, SOAP_ERROR_CODE_TAG);
		}

		return null;

	}

	/**
	 * Gets value between tag and closing tag. If the closing tag is absent,
	 * returns everything after the opening tag.
	 *
	 * @param tagName
	 * @param xml
	 * @return null if the opening tag does not exist or empty String if tag and
	 *         closing tag do not surround any text
	 */
	private static String extractTagContent(String xml, String tagName) {

		String tagBegin = "<" + tagName;
		String tagEnd = "</" + tagName + ">";
		int beginIndex, endIndex, tagBeginEndIndex; // index of ">" of startTag
		String tagContent = null;

		// Get delimiter indices

		beginIndex = xml.indexOf(tagBegin); // Begin tag
		// When the opening tag is absent, beginIndex is -1 and the search starts from the
		// beginning; the later beginIndex check discards that result.
		tagBeginEndIndex = xml.indexOf(">", beginIndex);
		endIndex = xml.indexOf(tagEnd, tagBeginEndIndex); // End tag

		if (beginIndex >= 0 && tagBeginEndIndex >= 0) {

			// Matching the tag by prefix means "<sawsoap:returnX" also matches "<sawsoap:return";
			// the first such occurrence wins.
			if (endIndex > tagBeginEndIndex) // if end tag found
			{
				tagContent = xml.substring(tagBeginEndIndex +1, endIndex); // add 1 to proceed beyond ">"
			}
			else
			// if end tag is absent
			{
				tagContent = xml.substring(tagBeginEndIndex + 1); // add 1 to proceed beyond ">"
			}

		}

		return tagContent;

	}

	/**
	 * SAX handler that builds AnalyticsReport rows from the response.
	 *
	 */
	private static class SAXBIItemsResponseHandler extends DefaultHandler {

		private List<AnalyticsReport> rows;
		private AnalyticsReport currentRow;
		private StringBuilder currentElementContent;
		private Stack<String> elementStack;
		private String dateTimeDisplayFormat;
		private String itemTagName;

		public SAXBIItemsResponseHandler(List<AnalyticsReport> rows, String dateTimeDisplayFormat, String itemTagName) {
			this.rows = rows;
			elementStack = new Stack<>();
			this.dateTimeDisplayFormat = dateTimeDisplayFormat;
			this.itemTagName = itemTagName;
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

			// The stack holds the open element names so endElement can see the parent of the
			// element that is closing.
			elementStack.push(qName);
			if (itemTagName.equals(qName)) {
				// A new row starts at each item tag; fields that close outside an item would find
				// currentRow null.
				currentRow = new AnalyticsReport(dateTimeDisplayFormat);
				currentRow.setFavouriteFlag(false);
				currentRow.setReportInformationLoaded(true); // Need to set this true, as caption and displayName are
				// already been resolved
			}

			// The buffer is reset at every start tag, so a parent's text is lost once a child
			// opens; only leaf text is dependable.
			currentElementContent = new StringBuilder(64);
		}

		@Override
		public void characters(char ch[], int start, int length) throws SAXException {

			String content = new String(Arrays.copyOfRange(ch, start, start + length));

			if (currentElementContent != null) {
				currentElementContent.append(content);
			}

		}

		@Override
		public void endElement(String uri, String localName, String qName) {

			elementStack.pop();
			String parent = "";
			String elementContent;
			ZoneId zone = getZoneId();

			// Every element except the envelope root is expected to have a parent on the stack;
			// any other root would make peek throw EmptyStackException.
			if (!"soap:Envelope".equals(qName)) {
				parent = elementStack.peek();
			}

			// Take element content for easy use
			elementContent = currentElementContent.toString();

			if (itemTagName.equals(qName)) {
				// Reports of type 400 are not added to the result
				if (currentRow != null && currentRow.getReportType() != AnalyticsReport.OTHER) {
					rows.add(currentRow); // End of Item/item element/record for current row, so add temp list of col/row
					// content to row List
				}
				currentRow = null;
			}
			else if ("sawsoap:caption".equals(qName)) {
				if ("sawsoap:itemInfo".equals(parent) || "sawsoap:itemInfos".equals(parent)
						|| "sawsoap:return".equals(parent)) {
					currentRow.setReportName(elementContent);
				}
			}
			else if ("sawsoap:path".equals(qName)) {
				if ("sawsoap:itemInfo".equals(parent) || "sawsoap:itemInfos".equals(parent)
						|| "sawsoap:return".equals(parent)) {
					currentRow.setReportPath(elementContent);
				}
			}
			else if ("sawsoap:isFavorite".equals(qName)) {
				// isFavorite applies only when it is a direct child of the item tag itself.
				if (itemTagName.equals(parent)) {
					currentRow.setFavouriteFlag(Boolean.parseBoolean(elementContent));
				}
			}
			else if ("sawsoap:description".equals(qName)) {
				if ("sawsoap:itemInfo".equals(parent) || "sawsoap:itemInfos".equals(parent)
						|| "sawsoap:return".equals(parent)) {
					currentRow.setDescription(elementContent);
				}

			}
			else if ("sawsoap:signature".equals(qName)) {
				if ("sawsoap:itemInfo".equals(parent) || "sawsoap:itemInfos".equals(parent)
						|| "sawsoap:return".equals(parent)) {
					// Setting the report type based on the signature, or on an .xma path
					if ("queryitem1".equals(elementContent)) {
						currentRow.setReportType(AnalyticsReport.ANALYSIS);
					}
					else if ("dashboardpageitem1".equals(elementContent)) {
						currentRow.setReportType(AnalyticsReport.DASHBOARD);
					}
					else if (currentRow.getReportPath() != null && currentRow.getReportPath().endsWith(".xma")) {
						currentRow.setReportType(AnalyticsReport.MAD);
					}
				}
			}
			else if ("sawsoap:displayName".equals(qName)) {
				if ("sawsoap:creator".equals(parent)) {
					currentRow.setCreatedBy(elementContent);
				}
				else if ("sawsoap:lastModifier".equals(parent)) {
					currentRow.setUpdatedBy(elementContent);
				}

			}
			else if ("sawsoap:lastModified".equals(qName)) {
				if ("sawsoap:itemInfo".equals(parent) || "sawsoap:itemInfos".equals(parent)
						|| "sawsoap:return".equals(parent)) {

					// The timestamp must be ISO-8601 with an offset; a malformed value makes parse
					// throw and stops the whole parse.
					currentRow
						.setUpdatedDate(ZonedDateTime.parse(elementContent).withZoneSameInstant(zone));
				}
			}
			else if ("sawsoap:created".equals(qName)) {
				if ("sawsoap:itemInfo".equals(parent) || "sawsoap:itemInfos".equals(parent)
						|| "sawsoap:return".equals(parent)) {

					currentRow
						.setCreatedDate(ZonedDateTime.parse(elementContent).withZoneSameInstant(zone));
				}

			}
			else if ("sawsoap:accessed".equals(qName)) {
				if ("sawsoap:itemInfo".equals(parent) || "sawsoap:itemInfos".equals(parent)
						|| "sawsoap:return".equals(parent)) {

					currentRow
						.setAccessedDate(
								ZonedDateTime.parse(elementContent).withZoneSameInstant(zone));
				}

			}

		}

		/**
		 * Zone IDs such as "GMT+5:30" carry a one-digit hour that ZoneId.of rejects; the hour is
		 * padded to "GMT+05:30".
		 */
		private ZoneId getZoneId() {

			try {
				String systemDefaultZoneId = TimeZone.getDefault().getID();

				if (systemDefaultZoneId != null && !"".equals(systemDefaultZoneId)) {
					String splitter = null;
					String offsetSign = null;
					if (systemDefaultZoneId.contains("+")) {
						splitter = "\\+";
						offsetSign = "+";
					}
					else if (systemDefaultZoneId.contains("-")) {
						splitter = "-";
						offsetSign = "-";
					}
					if (splitter != null) {
						String[] dateTimeParts = systemDefaultZoneId.split(splitter);
						if (dateTimeParts != null && dateTimeParts.length > 1) {
							String[] timeParts = dateTimeParts[1].split(":");
							// Only a one-character hour is padded; IDs with two-digit hours or no
							// sign fall back to the system default zone.
							if (timeParts != null && timeParts.length > 0 && timeParts[0].length() < 2) {
								dateTimeParts[1] = "0" + dateTimeParts[1];
								return ZoneId.of(dateTimeParts[0] + offsetSign + dateTimeParts[1]);
							}
						}
					}
				}
			}
			catch (Exception e) {
				throw e;
			}
			return ZoneId.systemDefault();
		}
	}

}
