/*
 * Command that uploads a zipped project to a hub deployment over SOAP. Settings are read from the
 * arguments once in init. exec then either uses a supplied token or logs in with user name and
 * password, reads the zip file and extracts its OPA version. It then sends the deploy request with
 * the switches that allow activation, creating a deployment or replacing an active one. A token
 * obtained by logging in is revoked in the finally block, whatever the outcome.
 */
package com.oracle.determinations.hub.exec;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.util.OPAProjectUtil;
import com.oracle.determinations.hub.webservice.hubclient.HubAuthenticationRequest;
import com.oracle.determinations.hub.webservice.hubclient.HubAuthenticationResponseParser;
import com.oracle.determinations.hub.webservice.hubclient.HubDeployProjectRequest;
import com.oracle.determinations.hub.webservice.hubclient.HubDeployProjectResponseParser;
import com.oracle.determinations.hub.webservice.hubclient.HubRevokeAuthenticationRequest;
import com.oracle.determinations.hub.webservice.hubclient.HubRevokeAuthenticationResponseParser;
import com.oracle.determinations.util.io.StreamUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

public final class DeployProjectCommand extends HubExecCommand
{
	public static final String CMD = "upload_deployment";

	private String m_HubURL;
	private String m_Username;
	private String m_Password;
	private String m_Token;
	private String m_DeployName;
	private String m_DeployZipName;
	private String m_DeployMessage;
	private String m_Collection;
	private boolean m_ActivateImmediately;
	private boolean m_ConfirmCreate;
	private boolean m_ConfirmReplaceActive;

	private static final Logger log = Logger.getLogger(DeployProjectCommand.class);

	public DeployProjectCommand(Properties p, String[] args)
	{
		super(p, args);
		init();
	}

	public DeployProjectCommand(Properties p, Map<String, String> argumentMap, Set<String> switchSet)
	{
		super(p, argumentMap, switchSet);
		init();
	}

	private void init()
	{
		m_HubURL = HubExecUtil.getHubSoapURL(getArgument("huburl"));
		m_Username = getArgument("hubuser");
		m_Password = getArgument("hubpass");
		m_Token = getArgument("token");
		m_DeployName = getArgument("deployname");
		m_Collection = getArgument("collection");
		m_DeployZipName = getArgument("deployzip");
		if(m_DeployZipName == null)
		{
			// Without deployzip the file name is derived, e.g. deployname Sales reads Sales.zip
			// relative to the working directory.
			m_DeployZipName = m_DeployName + ".zip";
		}
		m_DeployMessage = getArgument("message");
		m_ActivateImmediately = hasSwitch("activate");
		m_ConfirmCreate = hasSwitch("confirmCreate");
		m_ConfirmReplaceActive = hasSwitch("confirmReplaceActive");
	}

	protected Logger getLog()
	{
		return log;
	}

	public void exec() throws HubRuntimeException
	{
		ExecSOAPServiceRequestSender sender = new ExecSOAPServiceRequestSender(m_HubURL);

		boolean success = false;
		boolean gotToken = false;

		// A token given on the command line is passed as binaryToken to the deploy request and is
		// never revoked here; without one, a user name is required.
		boolean binaryToken = m_Token != null;
		if(!binaryToken)
		{
			if(m_Username == null)
			{
				setSuccess(false);
				setErrorMessage("No user name or token provided.");
				return;
			}

			HubAuthenticationRequest authRequest = new HubAuthenticationRequest(m_HubURL, m_Username, m_Password);
			HubAuthenticationResponseParser authResponse = new HubAuthenticationResponseParser();
			success = sender.send(authRequest, authResponse, false);
			if(!success)
				throw new HubRuntimeException(sender.getError());
			m_Token = authResponse.getAuthenticationToken();
			// Marks the token as owned by this command so the finally block revokes it.
			gotToken = true;		
		}

		// Early returns inside this try still run the finally block, so the login token is revoked
		// even when the file can't be read or its version is unknown.
		try
		{
			ByteBuffer projectData = null;
			try(FileInputStream fis = new FileInputStream(m_DeployZipName))
			{
				projectData = StreamUtils.readStreamToBuffer(fis);
			}
			catch (RuntimeException | IOException ex)
			{
				setSuccess(false);
				setErrorMessage(ex.getMessage());
				return;
			}

			// Each asReadOnlyBuffer call gives a separate view with its own position, so reading
			// the version here doesn't move the position of the buffer sent later.
			String opaVersion = OPAProjectUtil.getOPAVersionFromZippedProject(projectData.asReadOnlyBuffer());
			if (opaVersion == null)
			{
				setSuccess(false);
				setErrorMessage("Unable to determine OPA version of project");
				return;
			}
			HubDeployProjectRequest getDeploymentRequest = new HubDeployProjectRequest(m_HubURL, m_Token, binaryToken, m_DeployName, opaVersion, m_DeployMessage, m_Collection, m_ActivateImmediately, m_ConfirmCreate, m_ConfirmReplaceActive, projectData.asReadOnlyBuffer());
			HubDeployProjectResponseParser getDeploymentResponse = new HubDeployProjectResponseParser();
			success = sender.send(getDeploymentRequest, getDeploymentResponse, true);

			// The send result is recorded before the response is inspected, so the would-create
			// and would-replace outcomes below still count as success.
			setSuccess(success);
			if(!success)
			{
				setErrorMessage(sender.getError());
				return;

			}

			// These flags mean nothing was deployed; the printed hint names the switch that
			// permits it.
			if(getDeploymentResponse.getWouldCreate())
			{
				System.out.println("Deployment not performed, because this would create a new deployment.");
				System.out.println("Use the -confirmCreate switch to override.");
			}
			else if(getDeploymentResponse.getWouldReplaceActive())
			{
				System.out.println("Deployment not performed, because this would overwrite an active deployment.");
				System.out.println("Use the -confirmReplaceActive switch to override.");
			}
			else
			{
				String deploymentName = getDeploymentResponse.getDeploymentName();
				// A missing deployment name in the response prints as an empty string instead of
				// null.
				System.out.println("Deployment name: " + (deploymentName == null ? "" : deploymentName));
				System.out.println("Deployment version: " + getDeploymentResponse.getSnapshotVersion());
			}
		}
		finally
		{
			if(gotToken)
			{
				HubRevokeAuthenticationRequest revokeRequest = new HubRevokeAuthenticationRequest(m_HubURL, m_Token);
				HubRevokeAuthenticationResponseParser revokeResponse = new HubRevokeAuthenticationResponseParser();
				success = sender.send(revokeRequest, revokeResponse, true);
				if(!success)
				{
					// A failed revoke turns the overall result into a failure and replaces any
					// earlier error message.
					setSuccess(success);
					setErrorMessage(sender.getError());
				}
			}
		}
	}

	public static void printHelp()
	{
		System.out.println("Upload Deployment:");
		System.out.println("upload_deployment -huburl=<opa hub url> [-hubuser=<hubuser>] [-hubpass=<hubpass>] [-token=<accesstoken>] -deployname=<name of deployment to upload> -collection=<collection name> -deployzip=<zip file to upload> -message=<descriptive message> -activate -confirmCreate -confirmReplaceActive");
	}
}
