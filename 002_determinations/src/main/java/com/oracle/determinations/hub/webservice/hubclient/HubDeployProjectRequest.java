package com.oracle.determinations.hub.webservice.hubclient;

import com.oracle.determinations.hub.service.SOAPServiceRequestSender;
import com.oracle.determinations.hub.service.ServiceRequest;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;

import java.nio.ByteBuffer;
import java.security.KeyStore;

/**
 * A ServiceRequest implementation for the Hub DeployProject SOAP service.
 *
 */
public final class HubDeployProjectRequest implements ServiceRequest
{
	private final String m_ServiceURL;
	private final String m_Token;
	/**
	 * Selects the JWT BinarySecurityToken header over a SecurityTokenReference.
	 */
	private final boolean m_BinarySecurityToken;
	private final String m_DeploymentName;
	private final String m_OPAVersion;
	private final String m_Description;
	private final String m_Collection;
	private final boolean m_Activate;
	private final boolean m_ConfirmCreate;
	private final boolean m_ConfirmReplaceActive;
	private final boolean m_TrialRun;
	private final ByteBuffer m_ProjectData;

	/**
	 * Construct a new Hub DeployProjectRequest to add new or replace an existing Hub deployment.
	 * 
	 * Passing a null project data specifies a trial run is requested.
	 * 
	 * @param serviceURL            The URL for the Hub DeployProject SOAP service.
	 * @param token                 The token for authorization.
	 * @param binarySecurityToken   Use binary security token.
	 * @param deploymentName        The name of the deployment.
	 * @param OPAVersion            The OPA version number for the project.
	 * @param description           The description of the deployment.
	 * @param collection            The project collection.
	 * @param activate              Activate the new version.
	 * @param confirmCreate         Confirm the creation of a new deployment.
	 * @param confirmReplaceActive  Confirm the replacement of the current active version.
	 * @param projectData           Project data byte array.
	 */
	public HubDeployProjectRequest(
		String serviceURL,
		String token,
		boolean binarySecurityToken,
		String deploymentName,
		String OPAVersion,
		String description,
		String collection,
		boolean activate,
		boolean confirmCreate,
		boolean confirmReplaceActive,
		byte[] projectData)
	{
		m_ServiceURL = serviceURL;
		m_Token = token;
		m_BinarySecurityToken = binarySecurityToken;
		m_DeploymentName = deploymentName;
		m_OPAVersion = OPAVersion;
		m_Description = description;
		m_Collection = collection;
		m_Activate = activate;
		m_ConfirmCreate = confirmCreate;
		m_ConfirmReplaceActive = confirmReplaceActive;
		// A null project data marks a trial run: TrialRun is sent instead of SnapshotData.
		m_TrialRun = projectData == null;
		// The array is wrapped rather than copied, so later changes to the caller's array show up
		// in the request.
		m_ProjectData = (projectData == null) ? null : ByteBuffer.wrap(projectData);
	}

	/**
	 * Construct a new Hub DeployProjectRequest to add new or replace an existing Hub deployment.
	 * 
	 * Passing a null project data specifies a trial run is requested.
	 * 
	 * @param serviceURL            The URL for the Hub DeployProject SOAP service.
	 * @param token                 The token for authorization.
	 * @param binarySecurityToken   Use binary security token.
	 * @param deploymentName        The name of the deployment.
	 * @param OPAVersion            The OPA version number for the project.
	 * @param description           The description of the deployment.
	 * @param collection            The project collection.
	 * @param activate              Activate the new version.
	 * @param confirmCreate         Confirm the creation of a new deployment.
	 * @param confirmReplaceActive  Confirm the replacement of the current active version.
	 * @param projectData           Project data ByteBuffer.
	 */
	public HubDeployProjectRequest(
		String serviceURL,
		String token,
		boolean binarySecurityToken,
		String deploymentName,
		String OPAVersion,
		String description,
		String collection,
		boolean activate,
		boolean confirmCreate,
		boolean confirmReplaceActive,
		ByteBuffer projectData)
	{
		m_ServiceURL = serviceURL;
		m_Token = token;
		m_BinarySecurityToken = binarySecurityToken;
		m_DeploymentName = deploymentName;
		m_OPAVersion = OPAVersion;
		m_Description = description;
		m_Collection = collection;
		m_Activate = activate;
		m_ConfirmCreate = confirmCreate;
		m_ConfirmReplaceActive = confirmReplaceActive;
		m_TrialRun = projectData == null;
		// The buffer is kept as given, so its position and limit at the time getRequest runs
		// decide what gets encoded.
		m_ProjectData = projectData;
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
		// The namespace URI is also written as text content of Security, exactly as in the
		// authentication template.
		w.writeString("http://schemas.xmlsoap.org/ws/2002/07/secext");
		// When true, the token is sent as a JWT BinarySecurityToken with Base64 encoding type.
		// When false, it is sent as the KeyIdentifier of a SecurityTokenReference.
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
		// The prefix has to be switched back before the soapenv elements are closed, otherwise
		// they would close under the wsse prefix.
		w.setCurrentPrefix("soapenv");
		w.closeElement("Header");

		w.openElement("Body");
		w.setCurrentPrefix("hub");
		w.openElement("DeployProjectRequest", new String[] {"xmlns:hub"}, new String[] {"http://oracle.com/determinations/opahub/"});
		w.writeElement("DeploymentName", m_DeploymentName);
		w.writeElement("OPAVersion", m_OPAVersion);
		w.writeElement("Description", m_Description);
		w.openElement("Collections");
		// Only one collection is ever sent, wrapped in the Collections list.
		w.writeElement("Collection", m_Collection);
		w.closeElement("Collections");
		// The flags are empty elements; the server reads presence as true and absence as false.
		if (m_Activate)
		{
			w.writeElement("Activate");
		}
		if (m_ConfirmCreate)
		{
			w.writeElement("ConfirmCreate");
		}
		if (m_ConfirmReplaceActive)
		{
			w.writeElement("ConfirmReplaceActive");
		}

		// A trial run sends no data, only the TrialRun marker.
		if (m_TrialRun)
		{
			w.writeElement("TrialRun");
		}
		else
		{
			w.openElement("SnapshotData");
			// Encodes the project data as Base64 text inside SnapshotData.
			w.writeBase64Buffer(m_ProjectData);
			w.closeElement("SnapshotData");
		}
		w.closeElement("DeployProjectRequest");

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
		return "http://oracle.com/determinations/opahub/deployproject";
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
