/*
 * Reads the response to the query batch built by EmailDuplicateWriter and throws ContactSaveError
 * with EMAIL_ALREADY_IN_USE when a queried address is found in use. The CSV tables are read in the
 * exact order the writer emitted its SELECT statements. That means the new-contact table first, if
 * the model has new emails, then three tables for each set in queriedEmailsSets, so the model and
 * list must be the ones the writer used.
 */
package com.oracle.determinations.connector.core.servicecloud.webservice.save;

import com.oracle.determinations.connector.core.servicecloud.exception.ContactSaveError;
import com.oracle.determinations.connector.core.servicecloud.webservice.load.QueryCSVResponseParser;
import com.oracle.determinations.connector.core.servicecloud.webservice.load.ResponseParser;
import com.oracle.determinations.util.xml.XMLWalker;

import java.io.InputStream;
import java.util.List;

public class EmailDuplicateParser extends ResponseParser
{

	private final SaveModel m_Model;


	public EmailDuplicateParser(SaveModel model)
	{
		m_Model = model;
	}


	public void parseEmailDuplicationResponse(InputStream inStream, List<SaveModel.EmailUpdateSet> queriedEmailsSets)
	{
		XMLWalker walker = null;
		try
		{
			walker = new XMLWalker(inStream);

			QueryCSVResponseParser.enterCSVTables(walker);

			if (m_Model.hasNewContactEmails())
			{
				QueryCSVResponseParser.enterTableAndGetColumnNames(walker);
				// Any row means another contact already holds one of the new addresses, so the
				// first row is enough.
				if (walker.enterElement("Row"))
					throw new ContactSaveError(SaveModel.EMAIL_ALREADY_IN_USE);
				QueryCSVResponseParser.leaveTable(walker);
			}

			if (queriedEmailsSets != null)
			{
				for (SaveModel.EmailUpdateSet set : queriedEmailsSets)
				{
					QueryCSVResponseParser.enterTableAndGetColumnNames(walker);
					if (walker.enterElement("Row"))
						throw new ContactSaveError(SaveModel.EMAIL_ALREADY_IN_USE);
					QueryCSVResponseParser.leaveTable(walker);

					QueryCSVResponseParser.enterTableAndGetColumnNames(walker);
					// When this save supplies no alternate 1 address, the contact keeps its stored
					// one, so the first returned row is compared with the new primary. If the save
					// does set it, the table is skipped unread.
					if (set.altEmail1 == null)
					{
						if (walker.enterElement("Row"))
						{
							String altEmail1 = walker.getString();
							if (altEmail1.equals(set.primaryEmail))
								throw new ContactSaveError(SaveModel.EMAIL_ALREADY_IN_USE);
							walker.leaveElement();
						}
					}
					else
						walker.skip();
					QueryCSVResponseParser.leaveTable(walker);

					QueryCSVResponseParser.enterTableAndGetColumnNames(walker);
					if (set.altEmail2 == null)
					{
						if (walker.enterElement("Row"))
						{
							String altEmail2 = walker.getString();
							if (altEmail2.equals(set.primaryEmail))
								throw new ContactSaveError(SaveModel.EMAIL_ALREADY_IN_USE);
							walker.leaveElement();
						}
					}
					else
						walker.skip();
					QueryCSVResponseParser.leaveTable(walker);
				}
			}
		}
		finally
		{
			// Errors from closing are swallowed so they cannot replace a ContactSaveError thrown
			// above.
			if (walker != null)
			{
				try
				{
					walker.close();
				}
				catch (Exception ex) {}
			}
		}
	}
}
