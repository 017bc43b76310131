/*
 * Builds one SOAP query request whose text carries several SELECT statements that look for email
 * addresses already held by other contacts. All output goes into m_Buffer through m_Writer, so the
 * SOAP open, the statements and the SOAP close form one string. It also records, in order, the
 * update sets it queried, and EmailDuplicateParser needs that list to walk the response tables in
 * the same order.
 */
package com.oracle.determinations.connector.core.servicecloud.webservice.save;

import com.oracle.determinations.connector.core.servicecloud.webservice.SoapUtilities;
import com.oracle.determinations.util.sql.DataSourceUtil;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EmailDuplicateWriter extends XMLStringBufferWriter
{

	private final SaveModel m_Model;
	private final StringBuffer m_Buffer;
	private final XMLStringBufferWriter m_Writer;

	/**
	 * Null when no updated contact contributed statements; reset on each call so one writer can be
	 * reused.
	 */
	private List<SaveModel.EmailUpdateSet> m_QueriedEmailSets;


	public EmailDuplicateWriter(SaveModel model)
	{
		m_Model = model;
		m_Buffer = new StringBuffer();
		m_Writer = new XMLStringBufferWriter(m_Buffer, false);
	}


	public List<SaveModel.EmailUpdateSet> getQueriedEmailsSets()
	{
		return m_QueriedEmailSets;
	}


	public String writeEmailDuplicationCheck()
	{
		m_Buffer.setLength(0);
		m_QueriedEmailSets = null;
		SoapUtilities.openSoapQuery(m_Model.getContext(), m_Writer);

		String emailEquals = "Contact.Emails.Address='";
        String or = " OR ";

		//
		// Check for already-used email addresses for new and updated contacts.
		//

		if (m_Model.hasNewContactEmails())
		{
			m_Buffer.append("SELECT Contact.Emails.Address FROM Contact WHERE (");
			for (String newEmail : m_Model.getNewContactEmailAddresses())
				m_Buffer.append(emailEquals).append(DataSourceUtil.sqlEscape(newEmail)).append("'").append(or);

			// The loop always appends at least one clause, because hasNewContactEmails requires a
			// non-empty set, so cutting the length of or removes only the last separator; for a@x
			// and b@x the text ends Address='a@x' OR Contact.Emails.Address='b@x');
			m_Buffer.setLength(m_Buffer.length() - or.length()); // trim last " OR "
			m_Buffer.append(");");
		}

		if (m_Model.hasUpdatedContactEmails())
		{
			// per updated contact: addresses used by other contacts, then its current alternate addresses
			for (Map.Entry<String, SaveModel.EmailUpdateSet> entry : m_Model.getUpdatedContactEmailAddresses().entrySet())
			{
				String contactId = entry.getKey();
				SaveModel.EmailUpdateSet updateSet = entry.getValue();
				// Skipping sets with no non-empty address also keeps the later trim from cutting
				// into the WHERE prefix.
				if (!updateSet.containsEmails()) continue;
				if (m_QueriedEmailSets == null)
					m_QueriedEmailSets = new ArrayList<SaveModel.EmailUpdateSet>(m_Model.getUpdatedContactEmailAddresses().size());
				m_QueriedEmailSets.add(updateSet);

				m_Buffer.append("SELECT Contact.Emails.Address FROM Contact WHERE (");
				if (updateSet.primaryEmail != null && !updateSet.primaryEmail.equals(""))
					m_Buffer.append(emailEquals).append(DataSourceUtil.sqlEscape(updateSet.primaryEmail)).append("'").append(or);
				if (updateSet.altEmail1 != null && !updateSet.altEmail1.equals(""))
					m_Buffer.append(emailEquals).append(DataSourceUtil.sqlEscape(updateSet.altEmail1)).append("'").append(or);
				if (updateSet.altEmail2 != null && !updateSet.altEmail2.equals(""))
					m_Buffer.append(emailEquals).append(DataSourceUtil.sqlEscape(updateSet.altEmail2)).append("'").append(or);
				m_Buffer.setLength(m_Buffer.length() - or.length()); // trim last " OR "
				// Excluding the contact's own ID keeps its existing addresses from counting as
				// clashes.
				m_Buffer.append(") AND ID != ").append(contactId).append(";");

				// These two fetch the contact's stored alternate addresses of types 1 and 2 so the
				// parser can compare them with the new primary.
				m_Buffer.append("SELECT Emails.EmailList.Address AS AlternateEmail1 FROM Contact WHERE ID=").append(contactId).append(" AND Emails.EmailList.AddressType=1;");
				m_Buffer.append("SELECT Emails.EmailList.Address AS AlternateEmail2 FROM Contact WHERE ID=").append(contactId).append(" AND Emails.EmailList.AddressType=2;");
			}
		}

		SoapUtilities.closeSoapQuery(m_Writer);
		return m_Buffer.toString();
	}
}
