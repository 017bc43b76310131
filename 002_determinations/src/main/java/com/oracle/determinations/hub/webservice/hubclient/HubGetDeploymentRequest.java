package com.oracle.determinations.hub.webservice.hubclient;

import com.oracle.determinations.hub.service.SOAPServiceRequestSender;
import com.oracle.determinations.hub.service.ServiceRequest;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;

import java.security.KeyStore;

/**
 * A ServiceRequest implementation for the Hub GetDeployment SOAP service.
 *
 */
public final class HubGetDeploymentRequest implements ServiceRequest
{
	private final String m_ServiceURL;
	private final String m_Token;
	private final String m_ProjectName;
	/**
	 * Any negative value means no specific version was asked for.
	 */
	private final int m_ProjectVersion;
	private final boolean m_IncludeDetails;
	/**
	 * Any negative value means no version is to be ignored; the constructors that do not take this
	 * argument set it to -1.
	 */
	private final int m_IgnoreVersion;
	private final boolean m_BinarySecurityToken;

	/**
	 * Construct a new Hub GetDeploymentRequest to obtain a deployment from a Hub instance.
	 * 
	 * Uses -1 for the project version.
	 * 
	 * @param serviceURL           The URL for the Hub GetDeployment SOAP service.
	 * @param token                The token for authorization.
	 * @param binarySecurityToken  Use binary security token.
	 * @param projectName          The name of the project to obtain.
	 */
	public HubGetDeploymentRequest(
		String serviceURL,
		String token,
		boolean binarySecurityToken,
		String projectName)
	{
		m_ServiceURL = serviceURL;
		m_Token = token;
		m_BinarySecurityToken = binarySecurityToken;
		m_ProjectName = projectName;
		// Fixing -1 for both versions makes getRequest send a bare LatestDeploymentVersion
		// element.
		m_ProjectVersion = -1;
		m_IgnoreVersion = -1;
		m_IncludeDetails = false;
	}

	/**
	 * Construct a new Hub GetDeploymentRequest to obtain a deployment from a Hub instance.
	 * 
	 * If the project version is not negative, it specifies the version of the project to retrieve.
	 * 
	 * @param serviceURL           The URL for the Hub GetDeployment SOAP service.
	 * @param token                The token for authorization.
	 * @param binarySecurityToken  Use binary security token.
	 * @param projectName          The name of the project to obtain.
	 * @param projectVersion       The project version to obtain.
	 */
	public HubGetDeploymentRequest(
		String serviceURL,
		String token,
		boolean binarySecurityToken,
		String projectName,
		int projectVersion)
	{
		m_ServiceURL = serviceURL;
		m_Token = token;
		m_BinarySecurityToken = binarySecurityToken;
		m_ProjectName = projectName;
		m_ProjectVersion = projectVersion;
		m_IgnoreVersion = -1;
		m_IncludeDetails = false;
	}

	/**
	 * Construct a new Hub GetDeploymentRequest to obtain the latest deployment version from a Hub instance.
	 * 
	 * The include-details flag and, if not negative, the ignored version are sent as attributes
	 * of the LatestDeploymentVersion element.
	 * 
	 * @param serviceURL           The URL for the Hub GetDeployment SOAP service.
	 * @param token                The token for authorization.
	 * @param binarySecurityToken  Use binary security token.
	 * @param projectName          The name of the project to obtain.
	 * @param includeDetails       Include the version details in the result.
	 * @param ignoreVersion        The version to ignore.
	 */
	public HubGetDeploymentRequest(
		String serviceURL,
		String token,
		boolean binarySecurityToken,
		String projectName,
		boolean includeDetails,
		int ignoreVersion)
	{
		m_ServiceURL = serviceURL;
		m_Token = token;
		m_BinarySecurityToken = binarySecurityToken;
		m_ProjectName = projectName;
		m_ProjectVersion = -1;
		m_IncludeDetails = includeDetails;
		m_IgnoreVersion = ignoreVersion;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getRequest()
	{
		XMLStringBufferWriter w = new XMLStringBufferWriter();
		w.setCurrentPrefix("soapenv");
		w.openElement("Envelope", new String[] {"xmlns:soapenv"}, new String[] {"http://schemas.xmlsoap.org/soap/envelope/"});
		w.openElement("Header");
		w.setCurrentPrefix("wsse");
		w.openElement("Security", new String[] {"xmlns:wsse"}, new String[] {"http://schemas.xmlsoap.org/ws/2002/07/secext"});
		w.writeString("http://schemas.xmlsoap.org/ws/2002/07/secext");
		// Same token encoding choice as in the deploy request.
		if (m_BinarySecurityToken)
		{
			w.writeElement(
				"BinarySecurityToken",
				new String[] {"ValueType",
					"EncodingType"},
					new String[] {"JWT",
						"#Base64Binary"},
						m_Token);
		}
		else
		{
			w.openElement("SecurityTokenReference");
			w.writeElement(
				"KeyIdentifier",
				m_Token);
			w.closeElement("SecurityTokenReference");
		}
		w.closeElement("Security");
		// The prefix is restored before the soapenv close tags are written.
		w.setCurrentPrefix("soapenv");
		w.closeElement("Header");

		w.openElement("Body");
		w.setCurrentPrefix("hub");
		w.openElement("GetDeploymentRequest", new String[] {"xmlns:hub"}, new String[] {"http://oracle.com/determinations/opahub/"});
		w.writeElement("DeploymentName", m_ProjectName);
		// An explicit version takes priority, and the latest-version options are then ignored. For
		// example, version 3 sends DeploymentVersion 3 and nothing else.
		if (m_ProjectVersion >= 0)
		{
			w.writeElement("DeploymentVersion", Integer.toString(m_ProjectVersion));
		}
		else if ((m_IgnoreVersion < 0) && !m_IncludeDetails)
		{
			w.writeElement("LatestDeploymentVersion");
		}
		else
		{
			// The ignored-version value is null when negative, presumably so the writer leaves
			// that attribute out. For example, includeDetails true and ignoreVersion -1 give
			// include-details="true" only.
			w.writeElement("LatestDeploymentVersion",
				new String[] {"include-details",
					"ignored-version"},
					new String[] {Boolean.toString(m_IncludeDetails),
						(m_IgnoreVersion < 0) ? null : Integer.toString(m_IgnoreVersion)});
		}
		w.closeElement("GetDeploymentRequest");

		w.setCurrentPrefix("soapenv");
		w.closeElement("Body");
		w.closeElement("Envelope");

		return w.getContents();
	}

	/**
	 * {@inheritDoc}
	 */
	public String getServiceName()
	{
		return "http://oracle.com/determinations/opahub/getdeployment";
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
		return new SOAPServiceRequestSender(m_ServiceURL);
	}
}
