/*
 * Builds the SOAP envelope for a Hub authentication call, with the UsernameToken header carrying
 * the escaped username and password and an empty AuthenticateRequest body. getRequest fills a
 * fixed template, getServiceName gives the action name, and getSender gives a sender bound to the
 * URL passed to the constructor.
 */
package com.oracle.determinations.hub.webservice.hubclient;

import com.oracle.determinations.hub.service.SOAPServiceRequestSender;
import com.oracle.determinations.hub.service.ServiceRequest;
import com.oracle.determinations.util.xml.XMLStringUtils;

import java.security.KeyStore;

/**
 * A ServiceRequest implementation for Hub authentication.
 *
 */
public final class HubAuthenticationRequest implements ServiceRequest
{
	/**
	 * Template with two placeholders, __USER__ and __PASSWORD__, that getRequest fills in;
	 * String.replace substitutes every occurrence, so each placeholder text must appear only where
	 * a value belongs.
	 */
	private static final String AUTHENTICATION_REQUEST =
		"<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
		"  <soapenv:Header>\n" +
		"    <wsse:Security xmlns:wsse=\"http://schemas.xmlsoap.org/ws/2002/07/secext\">\n" +
		"      http://schemas.xmlsoap.org/ws/2002/07/secext\n" +
		"      <wsse:UsernameToken xmlns:wsu=\"http://schemas.xmlsoap.org/ws/2002/07/utility\">\n" +
		"        <wsse:Username>__USER__</wsse:Username>\n" +
		"        <wsse:Password Type=\"wsse:PasswordText\">__PASSWORD__</wsse:Password>\n" +
		"      </wsse:UsernameToken>\n" +
		"    </wsse:Security>\n" +
		"  </soapenv:Header>\n" +
		"  <soapenv:Body>\n" +
		"    <hub:AuthenticateRequest xmlns:hub=\"http://oracle.com/determinations/opahub/\">\n" +
		"    </hub:AuthenticateRequest>\n" +
		"  </soapenv:Body>\n" +
		"</soapenv:Envelope>\n";

	/**
	 * Read only by getSender, which builds a new sender for this URL on each call.
	 */
	private final String m_ServiceURL;
	private final String m_Username;
	private final String m_Password;

	/**
	 * Construct a new Hub authentication request.
	 * 
	 * @param serviceURL      The Hub service URL.
	 * @param username        The Hub username.
	 * @param password        The Hub password.
	 */
	public HubAuthenticationRequest(
		String serviceURL,
		String username,
		String password)
	{
		m_ServiceURL = serviceURL;
		m_Username = username;
		m_Password = password;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getRequest()
	{
		// The username is substituted before the password, and each is passed through escapeXML
		// first so that markup characters in a credential are escaped before they are placed in
		// the envelope.
		String request = AUTHENTICATION_REQUEST.replace(
			"__USER__",
			XMLStringUtils.escapeXML(m_Username))
			.replace(
				"__PASSWORD__",
				XMLStringUtils.escapeXML(m_Password));
		return request;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getServiceName()
	{
		return "http://oracle.com/determinations/opahub/authenticate";
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isAllowed()
	{
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	public KeyStore getTrustStore()
	{
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	public SOAPServiceRequestSender getSender()
	{
		// A fresh sender is created per call; this request caches nothing.
		return new SOAPServiceRequestSender(m_ServiceURL);
	}
}
