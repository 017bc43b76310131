/*
 * Reads the SOAP reply to a Hub DeployProject call and keeps what it found for the caller.
 * parseResponse walks Envelope, an optional skipped Header, Body and DeployProjectResponse, then
 * tests a fixed sequence of optional children. It stores the DeploymentName and SnapshotNumber
 * text, records WouldCreate and WouldReplaceActive by presence alone, and steps over Active and
 * Collections. parseError reads a SOAP Fault's faultcode and faultstring instead. The error flag,
 * fault fields and result fields belong to the instance and hold only what the last parse set.
 */
package com.oracle.determinations.hub.webservice.hubclient;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.service.ServiceResponseParser;
import com.oracle.determinations.util.xml.XMLWalker;
import com.oracle.determinations.util.xml.XMLWalkerException;

import java.io.InputStream;

/**
 * A ServiceResponseParser implementation for Hub DeployProject.
 *
 */
public final class HubDeployProjectResponseParser implements ServiceResponseParser
{
	private boolean error;
	private String faultCode;
	private String faultString;
	/**
	 * Both flags default to false and become true only when their element is present; the
	 * element's content is never read.
	 */
	private boolean wouldCreate;
	private boolean wouldReplaceActive;
	private String deploymentName;
	/**
	 * Holds the SnapshotNumber text unparsed; null when that element is absent.
	 */
	private String snapshotVersion;

	/**
	 * Default constructor.
	 */
	public HubDeployProjectResponseParser()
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

			walker.enterRequiredElement("DeployProjectResponse");
			if (walker.enterElement("DeploymentName"))
			{
				deploymentName = walker.getString();
				walker.leaveElement();
			}
			if (walker.enterElement("WouldCreate"))
			{
				wouldCreate = true;
				walker.leaveElement();
			}
			if (walker.enterElement("WouldReplaceActive"))
			{
				wouldReplaceActive = true;
				walker.leaveElement();
			}
			// Active is entered and left without reading, so its content is discarded.
			if (walker.enterElement("Active"))
			{
				walker.leaveElement();
			}
			if (walker.enterElement("SnapshotNumber"))
			{
				snapshotVersion = walker.getString();
				walker.leaveElement();
			}
			// Collections content is skipped whole.
			if (walker.enterElement("Collections"))
			{
				walker.skip();
				walker.leaveElement();
			}
			// Closes DeployProjectResponse, Body and Envelope, the reverse of the order they were
			// entered.
			walker.leaveElement();

			walker.leaveElement();
			walker.leaveElement();
		}
		catch (XMLWalkerException e)
		{
			// Flagged before wrapping so isError reports the failure even when the caller catches
			// the HubRuntimeException.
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
		// Set on entry, so a fault reply counts as an error even if its body cannot be parsed.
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
			// Overwrites partly read fault values with fixed text, so getErrorText returns a
			// usable message after a failed parse.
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
	 * Whether the response contained a WouldCreate element.
	 * 
	 * @return True if WouldCreate was present.
	 */
	public boolean getWouldCreate()
	{
		return wouldCreate;
	}

	/**
	 * Whether the response contained a WouldReplaceActive element.
	 * 
	 * @return True if WouldReplaceActive was present.
	 */
	public boolean getWouldReplaceActive()
	{
		return wouldReplaceActive;
	}

	/**
	 * Get the parsed DeploymentName value.
	 * 
	 * @return The parsed DeploymentName value.
	 */
	public String getDeploymentName()
	{
		return deploymentName;
	}

	/**
	 * Get the parsed SnapshotNumber value.
	 * 
	 * @return The parsed SnapshotNumber value.
	 */
	public String getSnapshotVersion()
	{
		return snapshotVersion;
	}
}
