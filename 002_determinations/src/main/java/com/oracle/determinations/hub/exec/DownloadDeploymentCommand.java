/*
 * Command that fetches a deployment from the hub over SOAP and saves it as a zip file. init reads
 * the arguments once. exec logs in unless a token is supplied, requests the named deployment at
 * the chosen version and writes the returned bytes to the output file. In the finally block it
 * revokes any token it obtained itself.
 */
package com.oracle.determinations.hub.exec;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.webservice.hubclient.HubAuthenticationRequest;
import com.oracle.determinations.hub.webservice.hubclient.HubAuthenticationResponseParser;
import com.oracle.determinations.hub.webservice.hubclient.HubGetDeploymentRequest;
import com.oracle.determinations.hub.webservice.hubclient.HubGetDeploymentResponseParser;
import com.oracle.determinations.hub.webservice.hubclient.HubRevokeAuthenticationRequest;
import com.oracle.determinations.hub.webservice.hubclient.HubRevokeAuthenticationResponseParser;
import com.oracle.determinations.util.io.StreamUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

public final class DownloadDeploymentCommand extends HubExecCommand
{
	public static final String CMD = "download_deployment";

	private String m_HubURL;
	private String m_Username;
	private String m_Password;
	private String m_Token;
	private String m_DeployName;
	private String m_DeployZipName;
	private int m_DeployVersion;

	private static final Logger log = Logger.getLogger(DownloadDeploymentCommand.class);

	public DownloadDeploymentCommand(Properties p, String[] args)
	{
		super(p, args);
		init();
	}

	public DownloadDeploymentCommand(Properties p, Map<String, String> argumentMap, Set<String> switchSet)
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
		m_DeployZipName = getArgument("deployzip");
		if(m_DeployZipName == null)
		{
			// Without deployzip the output name comes from the deployment name, e.g. Sales gives
			// Sales.zip.
			m_DeployZipName = m_DeployName + ".zip";
		}
		String deployVersion = getArgument("version");
		// An absent version is sent as -1; a non-numeric value makes Integer.parseInt throw
		// NumberFormatException from the constructor.
		if(deployVersion == null)
			m_DeployVersion = -1;
		else
			m_DeployVersion = Integer.parseInt(deployVersion);
	}

	protected Logger getLog()
	{
		return log;
	}

	public void exec() throws HubRuntimeException
	{
		boolean success = false;
		boolean gotToken = false;

		ExecSOAPServiceRequestSender sender = new ExecSOAPServiceRequestSender(m_HubURL);

		// Only a path is built here; the file is created or overwritten only if the deployment
		// request returns data.
		File outputFile = new File(m_DeployZipName);

		boolean binaryToken = m_Token != null;
		if(!binaryToken)
		{
			HubAuthenticationRequest authRequest = new HubAuthenticationRequest(m_HubURL, m_Username, m_Password);
			HubAuthenticationResponseParser authResponse = new HubAuthenticationResponseParser();
			success = sender.send(authRequest, authResponse, false);
			// A failed login returns before the try block, so there is no token to revoke.
			if(!success)
			{
				setSuccess(success);
				setErrorMessage(sender.getError());
				return;
			}
			m_Token = authResponse.getAuthenticationToken();
			gotToken = true;
		}
		
		try
		{
			HubGetDeploymentRequest getDeploymentRequest = new HubGetDeploymentRequest(m_HubURL, m_Token, binaryToken, m_DeployName, m_DeployVersion);
			HubGetDeploymentResponseParser getDeploymentResponse = new HubGetDeploymentResponseParser();
			success = sender.send(getDeploymentRequest, getDeploymentResponse, true);

			// Success is set from the send result first; a later IOException or a failed revoke
			// can still reset it to false.
			setSuccess(success);
			if(!success)
			{
				setErrorMessage(sender.getError());
				return;
			}

			ByteBuffer deploymentData = getDeploymentResponse.getDeploymentBuffer();
			// A null buffer writes no file yet leaves the command marked successful.
			if(deploymentData != null)
			{
				try (FileOutputStream fos = new FileOutputStream(outputFile))
				{
					StreamUtils.writeBufferToStream(deploymentData, fos);
				}
			}
		}
		catch (IOException e)
		{
			// Covers failures opening or writing the output file; the finally block still revokes
			// the token.
			setSuccess(false);
			setErrorMessage(e.getMessage());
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
					// A revoke failure marks the command failed and overwrites any earlier error
					// message.
					setSuccess(success);
					setErrorMessage(sender.getError());
				}
			}
		}
	}

	public static void printHelp()
	{
		System.out.println("Download Deployment:");
		System.out.println("download_deployment -huburl=<opa hub url> [-hubuser=<hubuser>] [-hubpass=<hubpass>] [-token=<accesstoken>] -deployname=<name of deployment to download> -version=<version of deployment to download> -deployzip=<name of resulting zip file>");
	}
}
