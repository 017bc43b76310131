/*
 * Reads the SOAP reply to a Hub authentication call and keeps the outcome for later queries.
 * parseResponse walks Envelope, an optional Header that is skipped, Body and AuthenticateResponse,
 * and stores the Token text if present. parseError walks a SOAP Fault and stores its faultcode and
 * faultstring. Both set the shared error flag on failure, and parseError also sets it on entry, so
 * isError reports a fault reply whether or not its body could be read.
 */
package com.oracle.determinations.hub.webservice.hubclient;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.service.ServiceResponseParser;
import com.oracle.determinations.util.xml.XMLWalker;
import com.oracle.determinations.util.xml.XMLWalkerException;

import java.io.InputStream;

/**
 * A ServiceResponseParser implementation for Hub authentication.
 *
 */
public final class HubAuthenticationResponseParser implements ServiceResponseParser
{
	private boolean error;
	private String faultCode;
	private String faultString;
	/**
	 * Stays null when the reply has no Token element or parseResponse has not run.
	 */
	private String authenticationToken;

	/**
	 * Default constructor.
	 */
	public HubAuthenticationResponseParser()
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
			// Header may be absent; when present its content is skipped whole.
			if (walker.enterElement("Header"))
			{
				walker.skip();
				walker.leaveElement();
			}
			walker.enterRequiredElement("Body");

			walker.enterRequiredElement("AuthenticateResponse");
			if (walker.enterElement("Token"))
			{
				authenticationToken = walker.getString();
				walker.leaveElement();
			}
			// WarnPasswordExpire and ProjectLimits are entered only to step past them; their
			// content is not kept.
			if (walker.enterElement("WarnPasswordExpire"))
			{
				walker.leaveElement();
			}
			if (walker.enterElement("ProjectLimits"))
			{
				walker.leaveElement();
			}
			// Closes AuthenticateResponse, then Body, then Envelope, the reverse of the order they
			// were entered.
			walker.leaveElement();

			walker.leaveElement();
			walker.leaveElement();
		}
		catch (XMLWalkerException e)
		{
			// Marked before rethrowing so isError is true even if the caller catches the wrapped
			// exception; exceptions other than XMLWalkerException propagate without setting it.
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
		// Set before parsing so a fault is recorded even if reading its body fails.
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
			// Replaces any partly read values with fixed text, so getErrorText then yields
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
		// Joins code and text with ": "; before any parseError both fields are null, giving "null:
		// null".
		return faultCode + ": " + faultString;
	}

	/**
	 * Obtain the Hub authentication token.
	 * 
	 * @return The authentication token.
	 */
	public String getAuthenticationToken()
	{
		return authenticationToken;
	}
}
