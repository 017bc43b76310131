/*
 * Signals that an interview cannot start because no contact was found for the input mapping's root
 * table through its identity relationship. The constructor reads both names from the context,
 * formats them into the message and stores them for the accessors.
 */
package com.oracle.determinations.connector.core.servicecloud.exception;

import com.oracle.determinations.connector.core.servicecloud.ConnectorContext;

import java.io.Serializable;

public class NoAssociatedContactError extends ServiceCloudConnectorError implements Serializable
{
	private static final long serialVersionUID = 1053958845866394640L;
	private static final String MESSAGE_TEMPLATE = "The Interview cannot be started: a Contact associated to '%s' was not found via '%s'";

	String m_InputTableName;
	String m_RelationshipName;

	/**
	 * The context must hold a connector mapping with an input mapping, because the chain is
	 * followed without null checks.
	 */
	public NoAssociatedContactError(ConnectorContext context)
	{
		super(NO_ASSOCIATED_CONTACT_DEFAULT, String.format(MESSAGE_TEMPLATE, context.getConnectorMapping().getInputMapping().getRootTableId(), context.getConnectorMapping().getInputMapping().getRelToIdentity()));
		m_InputTableName = context.getConnectorMapping().getInputMapping().getRootTableId();
		m_RelationshipName = context.getConnectorMapping().getInputMapping().getRelToIdentity();
	}

	public String inputTable()
	{
		return m_InputTableName;
	}

	public String relationshipName()
	{
		return m_RelationshipName;
	}
}
