/*
 * Signals that a statistics chart could not be found, identified by its number and, when known, by
 * its deployment name; every constructor passes the message text to the superclass.
 */
package com.oracle.determinations.hub.exception;

/**
 * Exception indicating that a Statistics Chart couldn't be found.
 *
 */
public class StatisticsChartNotFoundException extends HubRuntimeException
{
	private static final long serialVersionUID = 1L;

	private final String deploymentName;
	private final int chartNumber;

	public StatisticsChartNotFoundException(String message, String deploymentName, int chartNumber)
	{
		super(message);
		this.deploymentName = deploymentName;
		this.chartNumber = chartNumber;
	}

	public StatisticsChartNotFoundException(String message, int chartNumber)
	{
		super(message);
		// This form has no deployment, so getDeploymentName returns null for it.
		this.deploymentName = null;
		this.chartNumber = chartNumber;
	}

	public String getDeploymentName()
	{
		return deploymentName;
	}

	public int getChartNumber()
	{
		return chartNumber;
	}
}
