/*
 * Builds the SOAP 1.1 text of a request to a web service connection and the settings it is sent
 * with. getRequest writes the envelope, then the header, then lets the subclass write the body
 * element with the "typ" prefix bound to the version's namespace. A WS-Security header is added
 * whenever the connection names a WS-Security use other than NONE and has a service user. The
 * other ServiceRequest methods read the SOAP action, the enabled flag, the trust store and the URL
 * from the same DataService. getSender builds a new sender each time, using the timeout fixed in
 * the constructor.
 */
package com.oracle.determinations.hub.webservice;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.model.DataService;
import com.oracle.determinations.hub.model.MetaDataEndPointFactory;
import com.oracle.determinations.hub.model.TrustStoreCache;
import com.oracle.determinations.hub.model.WSSecurityUseType;
import com.oracle.determinations.hub.service.SOAPServiceRequestSender;
import com.oracle.determinations.hub.service.ServiceRequest;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;

import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * A SOAP request to a web service data connection (a "web service connector"). The body, written
 * by the subclass, is wrapped in a SOAP 1.1 envelope in the namespace of the connection's version.
 * Metadata requests carry a WS-Security UsernameToken header when the connection uses WS-Security
 * (for all requests or for metadata only), with a timestamp when the connection asks for one.
 */
public abstract class WebServiceConnectorRequest implements ServiceRequest {

	private static final String SOAP_ENV_NS = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final String WSSE_NS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
	private static final String WSU_NS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
	private static final String PASSWORD_TEXT_TYPE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordText";
	/**
	 * Bound in the envelope to the version namespace, and passed to writeSOAPBody so the body's
	 * elements use the same prefix.
	 */
	private static final String TYPES_PREFIX = "typ";
	/** How long a WS-Security timestamp is valid. */
	private static final long TIMESTAMP_LIFETIME_MILLIS = 5L * 60L * 1000L;

	protected final DataService m_Service;

	private final String serviceName;

	private final int timeoutSeconds;

	public WebServiceConnectorRequest(DataService service, String serviceName) {
		this(service, serviceName, MetaDataEndPointFactory.DEFAULT_MAX_METADATA_REQ_TIMEOUT);
	}

	public WebServiceConnectorRequest(DataService service, String serviceName, int timeoutSec) {
		this.m_Service = service;
		this.serviceName = serviceName;
		// Zero or a negative value falls back to the default, so a sender never gets a timeout of
		// zero or less.
		this.timeoutSeconds = timeoutSec > 0 ? timeoutSec : MetaDataEndPointFactory.DEFAULT_MAX_METADATA_REQ_TIMEOUT;
	}

	/**
	 * Writes the body element of the request, using typPrefix for the types namespace.
	 */
	abstract void writeSOAPBody(XMLStringBufferWriter xw, String typPrefix);

	/**
	 * @throws IllegalStateException when the connection's password cannot be decoded
	 */
	@Override
	public String getRequest() {
		XMLStringBufferWriter xw = new XMLStringBufferWriter();
		// Both namespaces are declared on the envelope, so the header and body elements need no
		// declarations of their own.
		xw.openElement("soapenv:Envelope", new String[] { "xmlns:soapenv", "xmlns:" + TYPES_PREFIX },
				new String[] { SOAP_ENV_NS, m_Service.getVersion().getNamespace() });
		// The header element is always written, empty when WS-Security is not used.
		xw.openElement("soapenv:Header");
		if (usesWSSecurity()) {
			writeSecurityHeader(xw);
		}
		xw.closeElement("soapenv:Header");
		xw.openElement("soapenv:Body");
		writeSOAPBody(xw, TYPES_PREFIX);
		xw.closeElement("soapenv:Body");
		xw.closeElement("soapenv:Envelope");
		return xw.getContents();
	}

	private boolean usesWSSecurity() {
		WSSecurityUseType use = m_Service.getWssUseType();
		// Requires a use type whose code differs from NONE's and a non-null user; a connection
		// with a use type but no user sends no security header.
		return use != null && use.getType() != WSSecurityUseType.NONE.getType() && m_Service.getServiceUser() != null;
	}

	private void writeSecurityHeader(XMLStringBufferWriter xw) {
		String password;
		try {
			// The password is decoded before any security element is written, and a failure
			// surfaces as an unchecked exception from getRequest.
			password = m_Service.getDecodedServicePassword();
		} catch (HubRuntimeException e) {
			throw new IllegalStateException("Could not decode the password of connection " + m_Service.getName(), e);
		}
		// mustUnderstand="1" is set on the envelope's soapenv prefix, so the service has to
		// process the header or reject the request.
		xw.openElement("wsse:Security", new String[] { "xmlns:wsse", "xmlns:wsu", "soapenv:mustUnderstand" },
				new String[] { WSSE_NS, WSU_NS, "1" });
		if (m_Service.isUseWSSTimestamp()) {
			// A new formatter is made for each call because SimpleDateFormat keeps mutable state
			// between calls.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			// The pattern writes a literal Z, so formatting in UTC is what makes that suffix
			// correct.
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date now = new Date();
			xw.openElement("wsu:Timestamp");
			xw.writeElement("wsu:Created", format.format(now));
			// Expires is Created plus five minutes: created 10:00:00.000 gives expires
			// 10:05:00.000.
			xw.writeElement("wsu:Expires", format.format(new Date(now.getTime() + TIMESTAMP_LIFETIME_MILLIS)));
			xw.closeElement("wsu:Timestamp");
		}
		xw.openElement("wsse:UsernameToken");
		xw.writeElement("wsse:Username", m_Service.getServiceUser());
		xw.writeElement("wsse:Password", new String[] { "Type" }, new String[] { PASSWORD_TEXT_TYPE },
				password == null ? "" : password);
		xw.closeElement("wsse:UsernameToken");
		xw.closeElement("wsse:Security");
	}

	/**
	 * The SOAP action: the connection's SOAP action pattern with {0} replaced by the service name,
	 * or the service name when the connection has no pattern.
	 */
	@Override
	public String getServiceName() {
		String pattern = m_Service.getSOAPActionPattern();
		// A pattern that is blank after trimming counts as absent.
		if (pattern == null || pattern.trim().length() == 0) {
			return serviceName;
		}
		// Every {0} is replaced: with pattern "urn:svc/{0}" and service name "CheckAlive" the
		// action is "urn:svc/CheckAlive".
		return pattern.replace("{0}", serviceName);
	}

	@Override
	public boolean isAllowed() {
		return m_Service.isEnabled();
	}

	@Override
	public KeyStore getTrustStore() {
		// Null when the connection does not ask for the trust store.
		return m_Service.useTrustStore() ? TrustStoreCache.getCache().getTrustStore() : null;
	}

	@Override
	public SOAPServiceRequestSender getSender() {
		return new SOAPServiceRequestSender(m_Service.getUrl(), timeoutSeconds);
	}
}
