/*
 * Builds and sends one SOAP GetMetaDataForClass call and reads back only a fault. getRequest fills
 * TEMPLATE with the API version, application id, credentials and class name. The sender posts the
 * request to url, and the trust store comes from the shared cache only when useTrustStore was set.
 * setClassName must be called first, because isAllowed is false while the class name is null or
 * empty. A successful body is ignored. parseError records the fault code and fault string, which
 * isError and getErrorText then report.
 */
package com.oracle.determinations.hub.rightnow.service;

import com.oracle.determinations.hub.model.TrustStoreCache;
import com.oracle.determinations.hub.service.SOAPServiceRequestSender;
import com.oracle.determinations.hub.service.ServiceRequest;
import com.oracle.determinations.hub.service.ServiceResponseParser;
import com.oracle.determinations.util.xml.XMLStringUtils;

import java.io.InputStream;
import java.security.KeyStore;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * SOAP request for the GetMetaDataForClass operation. Only fault responses
 * are parsed.
 */
public class GetMetaDataForClassRequest implements ServiceRequest,
		ServiceResponseParser {

	public static String SERVICE_NAME = "GetMetaDataForClass";

	private final String applicationName;

	private final String userName;

	private final String password;

	private final String url;

	private final String apiVersion;

	/**
	 * Null until setClassName is called; while it is null or empty, isAllowed returns false.
	 */
	private String clazz;

	private boolean useTrustStore;

	// Return
	private boolean isError;

	/**
	 * The default text assigned in parseError survives whenever the fault body has no faultstring
	 * element.
	 */
	private String error;

	private String faultCode;

	/**
	 * %1$s is the API version and appears in both namespace URIs. %2$s is the AppID, %3$s the
	 * username, %4$s the password sent as PasswordText, and %5$s the class name.
	 */
	private static final String TEMPLATE = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
			+ "<soapenv:Header>"
			+ "<ns7:ClientInfoHeader soapenv:mustUnderstand=\"0\" xmlns:ns7=\"urn:messages.ws.rightnow.com/%1$s\"><ns7:AppID>%2$s</ns7:AppID></ns7:ClientInfoHeader>"
			+ "<wsse:Security mustUnderstand=\"1\" xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\">"
			+ "<wsse:UsernameToken><wsse:Username>%3$s</wsse:Username>"
			+ "<wsse:Password Type=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordText\">%4$s</wsse:Password>"
			+ "</wsse:UsernameToken></wsse:Security>"
			+ "</soapenv:Header>"
			+ "<soapenv:Body>"
			+ "<ns7:GetMetaDataForClass xmlns:ns7=\"urn:messages.ws.rightnow.com/%1$s\">"
			+ "<ns7:ClassName>%5$s</ns7:ClassName>"
			+ "</ns7:GetMetaDataForClass>"
			+ "</soapenv:Body>" + "</soapenv:Envelope>";

	/**
	 * Constructs a GetMetaDataForClassRequest
	 * 
	 * @param applicationName
	 * @param userName
	 * @param password
	 * @param url
	 * @param useTrustStore
	 * @param apiVersion
	 */
	public GetMetaDataForClassRequest(final String applicationName,
			final String userName, final String password, final String url,
			boolean useTrustStore, final String apiVersion) {
		this.applicationName = applicationName;
		this.userName = userName;
		this.password = password;
		this.url = url;
		this.useTrustStore = useTrustStore;
		this.apiVersion = apiVersion;
	}

	public void setClassName(final String clazz) {
		this.clazz = clazz;
	}

	@Override
	public String getServiceName() {
		return SERVICE_NAME;
	}

	@Override
	public boolean isAllowed() {
		return clazz != null && clazz.length() > 0;
	}

	@Override
	public String getRequest() {
		// Every value except apiVersion is XML-escaped, so markup characters in credentials can't
		// break the envelope; for example, a password a<b is sent as a&lt;b.
		return String.format(TEMPLATE, apiVersion, XMLStringUtils
				.escapeXML(applicationName), XMLStringUtils
				.escapeXML(userName), XMLStringUtils.escapeXML(password),
				XMLStringUtils.escapeXML(clazz));
	}

	@Override
	public KeyStore getTrustStore() {
		return useTrustStore ? TrustStoreCache.getCache().getTrustStore()
				: null;
	}

	@Override
	public SOAPServiceRequestSender getSender() {
		SOAPServiceRequestSender sender = new SOAPServiceRequestSender(url);
		// Logging of the request on error is turned off; the logged body would include the
		// password placed by TEMPLATE.
		sender.setLogRequestOnError(false);
		return sender;
	}

	/* Response */

	@Override
	public void parseResponse(final InputStream response)
			throws XMLStreamException {
	}

	@Override
	public void parseError(final InputStream errorStream, final int code)
			throws Exception {
		isError = true;
		error = "Fault response was not well formed.";
		XMLInputFactory xif = XMLInputFactory.newInstance();
		// Disabling external entities stops the fault parser from resolving external references
		// declared in the response.
		xif.setProperty("javax.xml.stream.isSupportingExternalEntities",
				Boolean.FALSE);
		XMLStreamReader reader = null;
		try {
			reader = xif.createXMLStreamReader(errorStream, "UTF-8");

			while (reader.hasNext()) {
				int event = reader.next();

				switch (event) {
				case XMLStreamConstants.START_ELEMENT:
					String elementName = reader.getLocalName();
					// Matching the local name case-insensitively ignores namespace prefixes;
					// getElementText reads the text and leaves the reader on the element's end
					// tag.
					if (elementName.equalsIgnoreCase("faultcode")) {
						faultCode = reader.getElementText();
					} else if (elementName.equalsIgnoreCase("faultstring")) {
						error = reader.getElementText();
						// For example, a faultstring of "Access Denied" becomes "Access Denied.
						// Ensure the password is correct, the account is not locked and https is
						// used."
						if (error.equalsIgnoreCase("access denied")) {
							error += ". Ensure the password is correct, the account is not locked" +
								" and https is used.";
						}
					}
					break;
				}
			}
		} finally {
			// Closing the StAX reader doesn't close errorStream, which stays with the caller.
			if (reader != null)
				reader.close();
		}
	}

	/**
	 * Returns true if the request failed.
	 * 
	 * @return Returns true if an error occurred.
	 */
	@Override
	public boolean isError() {
		return isError;
	}

	/**
	 * If an error occurred error information is returned.
	 * 
	 * @return the error text, prefixed with the fault code when one was found
	 */
	@Override
	public String getErrorText() {
		// A fault code X with message Y gives "X: Y"; with no faultcode element, only the message
		// is returned.
		return (faultCode != null) ? faultCode + ": " + error : error;
	}

}
