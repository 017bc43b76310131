/*
 * Reads the SOAP reply to a Hub GetDeployment call. parseResponse walks Envelope, an optional
 * skipped Header, Body and GetDeploymentResponse, then picks up optional children in a fixed
 * order. These are the DeploymentVersion text, the base64 DeploymentData as a buffer, a
 * VersionDetails list turned into DeploymentVersion objects, and Collections, whose entries are
 * stepped over. parseError reads a SOAP Fault's faultcode and faultstring. Each result field stays
 * null when its element is absent, so null means the reply did not contain it.
 */
package com.oracle.determinations.hub.webservice.hubclient;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.model.DeploymentVersion;
import com.oracle.determinations.hub.service.ServiceResponseParser;
import com.oracle.determinations.hub.util.SOAPUtil;
import com.oracle.determinations.util.xml.XMLWalker;
import com.oracle.determinations.util.xml.XMLWalkerException;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A ServiceResponseParser implementation for Hub GetDeployment.
 *
 */
public final class HubGetDeploymentResponseParser implements ServiceResponseParser
{
	private boolean error;
	private String faultCode;
	private String faultString;
	/**
	 * Kept as the raw element text, not converted to a number.
	 */
	private String deploymentVersion;
	private ByteBuffer deploymentBuffer;
	/**
	 * Null when VersionDetails is absent; an empty list when VersionDetails is present but holds
	 * no Version elements.
	 */
	private List<DeploymentVersion> deploymentVersions;

	/**
	 * Default constructor.
	 */
	public HubGetDeploymentResponseParser()
	{
		error = false;
		faultCode = null;
		faultString = null;
	}

	/**
	 * {@inheritDoc}
	 */
	public void parseResponse(
		InputStream response)
		throws Exception
	{
		try
		{
			XMLWalker walker = new XMLWalker(response);
			walker.enterRequiredElement("Envelope");
			if (walker.enterElement("Header"))
			{
				walker.skip();
				walker.leaveElement();
			}
			walker.enterRequiredElement("Body");

			walker.enterRequiredElement("GetDeploymentResponse");
			if (walker.enterElement("DeploymentVersion"))
			{
				deploymentVersion = walker.getString();
				walker.leaveElement();
			}
			if (walker.enterElement("DeploymentData"))
			{
				// The element's base64 content is read through the walker into a buffer that
				// getDeploymentBuffer returns as is.
				deploymentBuffer = walker.getBase64Buffer();
				walker.leaveElement();
			}
			if (walker.enterElement("VersionDetails"))
			{
				deploymentVersions = new ArrayList<DeploymentVersion>();
				// Repeats for as long as enterElement finds another Version; each pass builds one
				// DeploymentVersion, and any missing sub-element leaves its setter uncalled.
				while (walker.enterElement("Version"))
				{
					DeploymentVersion pv = new DeploymentVersion();
					String versionNumber;
					if (walker.enterElement("VersionNumber"))
					{
						versionNumber = walker.getString();

						// Text "12" becomes 12, but text such as "3a" makes Integer.parseInt throw
						// NumberFormatException, which is not an XMLWalkerException and so leaves
						// parseResponse without setting the error flag.
						int versionNumberInt = Integer.parseInt(versionNumber);
						pv.setDeploymentVersion(versionNumberInt);
						walker.leaveElement();
					}

					String creationDate;
					if (walker.enterElement("CreationDate"))
					{
						creationDate = walker.getString();

						// Any exception from SOAPUtil.parseDateTime that is not an
						// XMLWalkerException likewise escapes the catch below.
						Date creationDateObj = SOAPUtil.parseDateTime(creationDate);
						pv.setSnapshotDate(creationDateObj);
						walker.leaveElement();
					}
					String createdByUser;
					if (walker.enterElement("CreatedByUser"))
					{
						createdByUser = walker.getString();
						pv.setCreatorUserName(createdByUser);
						walker.leaveElement();
					}
					String description;

					if (walker.enterElement("Description"))
					{
						description = walker.getString();
						pv.setDescription(description);
						walker.leaveElement();
					}
					// Closes the Version element before the object is added, so the next loop test
					// starts after it.
					walker.leaveElement();

					deploymentVersions.add(pv);
				}

				// Closes VersionDetails after the last Version.
				walker.leaveElement();
			}

			if (walker.enterElement("Collections"))
			{
				// Each Collection is entered and left at once; collection names are not kept.
				while (walker.enterElement("Collection"))
				{
					walker.leaveElement();
				}
				walker.leaveElement();
			}
			// Closes GetDeploymentResponse, Body and Envelope, the reverse of the order they were
			// entered.
			walker.leaveElement();

			walker.leaveElement();
			walker.leaveElement();
		}
		catch (XMLWalkerException e)
		{
			// Set before wrapping so isError reflects the failure even if the caller catches the
			// exception.
			error = true;
			throw new HubRuntimeException(
				"Error parsing",
				e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void parseError(
		InputStream errorStream,
		int code)
		throws Exception
	{
		// Set on entry, so a fault reply is an error even when its body cannot be parsed.
		error = true;
		try
		{
			XMLWalker walker = new XMLWalker(errorStream);
			walker.enterRequiredElement("Envelope");
			if (walker.enterElement("Header"))
			{
				walker.skip();
				walker.leaveElement();
			}
			walker.enterRequiredElement("Body");
			walker.enterRequiredElement("Fault");
			walker.enterRequiredElement("faultcode");
			faultCode = walker.getString();
			walker.leaveElement();
			walker.enterRequiredElement("faultstring");
			faultString = walker.getString();
			walker.leaveElement();
		}
		catch (XMLWalkerException e)
		{
			// Fixed fallback text replaces any partly read fault values, so getErrorText gives
			// "SOAPENV:Client: Error parsing fault from SOAP response".
			faultCode = "SOAPENV:Client";
			faultString = "Error parsing fault from SOAP response";
			throw new HubRuntimeException(
				"Error parsing soapFault",
				e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isError()
	{
		return error;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getErrorText()
	{
		return faultCode + ": " + faultString;
	}

	/**
	 * Get the parsed Deployment version.
	 * 
	 * If not obtained, the string is null.
	 * 
	 * @return The parsed Deployment version.
	 */
	public String getDeploymentVersion()
	{
		return deploymentVersion;
	}

	/**
	 * Get the parsed Deployment buffer.
	 * 
	 * If not obtained, the buffer is null.
	 * 
	 * @return The parsed Deployment buffer.
	 */
	public ByteBuffer getDeploymentBuffer()
	{
		return deploymentBuffer;
	}

	/**
	 * Get the parsed Deployment versions.
	 * 
	 * If not obtained, the versions is null.
	 * 
	 * @return The parsed Deployment versions.
	 */
	public List<DeploymentVersion> getDeploymentVersions()
	{
		// Returns the parser's own list, not a copy, so changes made by the caller alter what
		// later calls see.
		return deploymentVersions;
	}
}
