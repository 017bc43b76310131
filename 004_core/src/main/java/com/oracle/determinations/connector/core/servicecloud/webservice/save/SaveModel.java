/*
 * Holds the state for one save of interview data: the identity and output root objects built from
 * the session's global entity, the objects to delete, and the contact email addresses gathered
 * during the save. The constructor builds the identity object first, then the output object, which
 * may link to it or chain IDs from it, then the deletable objects, which leave out instance names
 * already in m_ProcessedEntityInstances. Email addresses come in through addContactEmailAddress
 * and are later read by EmailDuplicateWriter and EmailDuplicateParser to find addresses already in
 * use.
 */
package com.oracle.determinations.connector.core.servicecloud.webservice.save;

import com.oracle.determinations.connector.core.mapping.AdapterMapping;
import com.oracle.determinations.connector.core.mapping.AttributeMapping;
import com.oracle.determinations.connector.core.mapping.EntityMapping;
import com.oracle.determinations.connector.core.servicecloud.ConnectorContext;
import com.oracle.determinations.connector.core.servicecloud.exception.ContactSaveError;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.HubRelationship;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.HubTable;
import com.oracle.determinations.connector.core.servicecloud.webservice.save.model.GenericField;
import com.oracle.determinations.connector.core.servicecloud.webservice.save.model.NestedObject;
import com.oracle.determinations.connector.core.servicecloud.webservice.save.model.ObjectList;
import com.oracle.determinations.connector.core.servicecloud.webservice.save.model.RNObject;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.interview.engine.InterviewAttachment;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SaveModel
{

	/**
	 * Message for every email clash, whether it is found within this save or by the duplication
	 * query.
	 */
	static final String EMAIL_ALREADY_IN_USE = "An email address supplied is already in use.";

	public static enum AddressType {Primary, Alternate1, Alternate2, None};

	
	private final InterviewSession m_iSession;
	private final ConnectorContext m_Context;

	private final AdapterMapping m_IdentityOutputMapping;
	private final AdapterMapping m_OutputMapping;
	
	private final InterviewInstanceIdentifier m_GlobalInstIdentifier;
	private final RNObject m_IdentityRootObj;
	private final RNObject m_OutputRootObj;

	/**
	 * Parameter cache keys of instances used in this save; buildDeletableObjects leaves these out.
	 */
	private final Set<String> m_ProcessedEntityInstances = new HashSet<String>();
	private final ArrayList<RNObject> m_DeletableObjects;
	
	/**
	 * Non-empty addresses from every contact in this save, used to reject repeats; these three
	 * collections stay null until the first address arrives.
	 */
	private HashSet<String> m_AllContactEmailAddresses = null;
	private HashSet<String> m_NewContactEmailAddresses = null;
	private HashMap<String, EmailUpdateSet> m_UpdatedContactEmailsMap = null;
	
	
	public SaveModel(ConnectorContext context, InterviewSession iSession, List<InterviewAttachment> files)
	{
		m_iSession = iSession;
		m_Context = context;
		
		m_IdentityOutputMapping = m_Context.getConnectorMapping().getIdentityOutputMapping();
		m_OutputMapping = m_Context.getConnectorMapping().getOutputMapping();
		
		m_GlobalInstIdentifier = new InterviewInstanceIdentifier(iSession.getRuleSession().getGlobalEntityInstance());
		// Must run before buildOutputRootObject, which reads m_IdentityRootObj.
		m_IdentityRootObj = buildIdentityObject(files);
		m_OutputRootObj = buildOutputRootObject(files);

		// Runs last, after both root objects are built, because it leaves out instance names
		// already in m_ProcessedEntityInstances.
		m_DeletableObjects = buildDeletableObjects();
	}

	
	private RNObject buildIdentityObject(List<InterviewAttachment> files)
	{
		if (m_Context.getSaveTypeForIdentity() == ConnectorContext.SaveType.NONE)
			return null;
		
		EntityInstance globalInstance = m_iSession.getRuleSession().getGlobalEntityInstance();
		// A known identity database ID means the identity record is updated; null means it is
		// created.
		String identityDatabaseId = (m_Context.getIdentityDatabaseId() == null) ? null : m_Context.getIdentityDatabaseId().toString();
		return new RNObject(this, m_IdentityOutputMapping, globalInstance,
				m_IdentityOutputMapping.getGlobalEntityMapping(),
				(identityDatabaseId == null) ? SoapWriter.BatchMessageType.CREATE : SoapWriter.BatchMessageType.UPDATE,
				identityDatabaseId, Boolean.valueOf(true), null, null, files);
	}

	
	private RNObject buildOutputRootObject(List<InterviewAttachment> files)
	{
		if (m_Context.getSaveTypeForGlobalOutput() == ConnectorContext.SaveType.NONE)
			return null;

		EntityInstance globalInstance = m_iSession.getRuleSession().getGlobalEntityInstance();
		// Only an UPDATE save type uses the preseed ID; any other type saves with no ID and so
		// creates a record.
		String outputDatabaseId = (m_Context.getSaveTypeForGlobalOutput() == ConnectorContext.SaveType.UPDATE) ? m_Context.getPreseedId().toString() : null;
		
		HubRelationship relToIdentity = m_Context.getGlobalOutputRelationship();
		// The foreign key is written only when a relationship exists and either the identity is
		// saved, the connection is an agent one, or it is a contact connection for a
		// contact-context interview; otherwise no related object is passed.
		boolean writeForeignKey = (relToIdentity != null) && (m_Context.getSaveTypeForIdentity() != ConnectorContext.SaveType.NONE ||
				m_Context.isAgentConnection() || (m_Context.isContactConnection() && m_Context.getConnectorMapping().isContactContextInterview()));
		if (!writeForeignKey)
			relToIdentity = null;

		RNObject outputRootObject = new RNObject(this, m_OutputMapping, globalInstance,
				m_OutputMapping.getGlobalEntityMapping(),
				(outputDatabaseId == null) ? SoapWriter.BatchMessageType.CREATE : SoapWriter.BatchMessageType.UPDATE,
				outputDatabaseId, Boolean.valueOf(true), relToIdentity, (relToIdentity == null) ? null : m_IdentityRootObj, files);

		// ID chaining applies only when the identity is being created, since it then has no
		// database ID to write directly.
		if((outputRootObject != null) && (m_IdentityOutputMapping != null) && (m_IdentityRootObj != null) &&
				(m_IdentityRootObj.getSaveType() == SoapWriter.BatchMessageType.CREATE))
		{
			setIdentityChainedIdAttributes(m_IdentityRootObj.getChainingVariableName(), outputRootObject);
		}
		return outputRootObject;
	}
	
	/* sets the ID fields of the output object being saved
	 * that map to identity fields that were set after save
	 */
	public void setIdentityChainedIdAttributes(String chainVarName, RNObject outputRootObj)
	{
		//Get all the attributes of the input entity that were set after save
		//and are ID Fields of Root Table only
		List<String>mappedInIdAttrs = new ArrayList<String>();
		// Example: if identity attribute x is set after submit into field ID and the output maps x
		// to field ContactID, mappedOutHubIds becomes [ContactID].
		for(AttributeMapping afterSubmitAttr: 
			m_IdentityOutputMapping.getGlobalEntityMapping().getAfterSubmitAttributes())
  		   if(afterSubmitAttr.getFieldName().equals("ID"))
  	  		   mappedInIdAttrs.add(afterSubmitAttr.getAttributeId());

		//Get all the attributes of the output mapping with the same
		//attribute IDs as those corresponding to mappedInIdAttrs
		List<String>mappedOutHubIds = new ArrayList<String>();
		for(AttributeMapping saveAttr: 
			m_OutputMapping.getGlobalEntityMapping().getAttributes())
		   if(mappedInIdAttrs.contains(saveAttr.getAttributeId()))
			   mappedOutHubIds.add(saveAttr.getFieldName());

		if(mappedOutHubIds.isEmpty()) return;

		//Set the chained ids
		for( GenericField field : outputRootObj.getFields())
  		   if(mappedOutHubIds.contains(field.getHubField().getName()))
  			 field.setChainedValue(chainVarName);

		// The same field names are matched in nested, custom-field and flattened list objects, so
		// a mapped ID field gets the chain value wherever it sits in the output tree.
		for( NestedObject obj : outputRootObj.getNestedObjects() )
 		   for( GenericField field : obj.getFields() )
 		      if(mappedOutHubIds.contains(field.getHubField().getName()))
				 field.setChainedValue(chainVarName);

		for( NestedObject customObj : outputRootObj.getCustomFieldObjects() )
		   for( GenericField field : customObj.getFields() )
		      if(mappedOutHubIds.contains(field.getHubField().getName()))
				 field.setChainedValue(chainVarName);

		for(ObjectList objList : outputRootObj.getNestedObjectLists() )
		   for( RNObject flattenedObj : objList.getFlattenedObjects())
			  for( GenericField field : flattenedObj.getFields())
		         if(mappedOutHubIds.contains(field.getHubField().getName()))
			        field.setChainedValue(chainVarName);
	}
	

	private ArrayList<RNObject> buildDeletableObjects()
	{
		ArrayList<RNObject> deletableObjects = null;

		// The entity name is the text between the prefix __#RNINST#__ and the next #; a key
		// __#RNINST#__person#1 gives person.
		for (String loadedInstName : m_Context.getParamCache().keySet())
		{
			int hashIndex = loadedInstName.indexOf("#", "__#RNINST#__".length());
			// Because the search starts at the prefix length, indexOf returns -1 or a value at
			// least that large, so only keys with no later # are skipped.
			if (hashIndex <= 0) continue; // no entity name in this key
			String entityName = loadedInstName.substring("__#RNINST#__".length(), hashIndex);

			EntityMapping mapping = null;
			// The identity mapping wins when both mappings hold the entity.
			if (m_IdentityOutputMapping != null)
				mapping = m_IdentityOutputMapping.getEntity(entityName);
			if (mapping == null && m_OutputMapping != null)
				mapping = m_OutputMapping.getEntity(entityName);
			if ( mapping == null) continue; // not mapped for use in this SOAP submit

			HubTable hubTable = m_Context.getConnectorMapping().getHubTable(mapping.getTableName());
			// Only root-mappable tables whose loaded instance was not used in this save become
			// deletions, using the ID stored in the parameter cache.
			if ( hubTable.isRootMappable() && !getProcessedEntityInstances().contains(loadedInstName) )
			{ // was loaded but not used in this interview
				String idToDelete = m_Context.getParamCache().get(loadedInstName);
				if (deletableObjects == null)
					deletableObjects = new ArrayList<RNObject>();
				RNObject deletableObject = new RNObject(this, mapping, idToDelete, Boolean.valueOf(true));
				deletableObjects.add(deletableObject);
			}
		}

		// Null, not an empty list, when nothing is to be deleted, so callers of
		// getDeletableObjects must check for null.
		return deletableObjects;
	}

	
	// ///////////////////////////////////////////////////////
	//
	//   Public Getter Methods
	//
	// ///////////////////////////////////////////////////////

	
	public ConnectorContext getContext()
	{
		return m_Context;
	}

	
	public InterviewInstanceIdentifier getGlobalInstanceIdentifier()
	{
		return m_GlobalInstIdentifier;
	}

	
	public RNObject getIdentityRootObject()
	{
		return m_IdentityRootObj;
	}

	
	public RNObject getOutputRootObject()
	{
		return m_OutputRootObj;
	}

	
	public List<RNObject> getDeletableObjects()
	{
		return m_DeletableObjects;
	}
	
	
	public void addProcessedEntityInstance(String entityInstanceName)
	{
		m_ProcessedEntityInstances.add(entityInstanceName);
	}
	
	
	public Set<String> getProcessedEntityInstances()
	{
		return m_ProcessedEntityInstances;
	}

	
	// ///////////////////////////////////////////////////////
	//
	//   Contact Model Methods
	//
	// ///////////////////////////////////////////////////////

	
	public void addContactEmailAddress(String contactId, AddressType type, String address)
	{
		// Null addresses are ignored; an empty string is accepted but never stored in the sets, so
		// repeated empty strings never clash.
		if (address == null) return;
		
		// an address supplied more than once in this save is rejected
		if (m_AllContactEmailAddresses == null)
			m_AllContactEmailAddresses = new HashSet<String>(3);
		// A repeat of any non-empty address across all contacts and types in this save throws at
		// once, before any query runs.
		if (m_AllContactEmailAddresses.contains(address))
			throw new ContactSaveError(EMAIL_ALREADY_IN_USE);
		if (!address.equals(""))
			m_AllContactEmailAddresses.add(address);
		
		if (contactId == null)
		{ // is a new contact
			if (m_NewContactEmailAddresses == null)
				m_NewContactEmailAddresses = new HashSet<String>(3);
			if (!address.equals(""))
				m_NewContactEmailAddresses.add(address);
		}
		else
		{ // is a contact update, not create, save
			if (m_UpdatedContactEmailsMap == null)
				m_UpdatedContactEmailsMap = new HashMap<String, EmailUpdateSet>(1);
			EmailUpdateSet updateSet;
			// Sets are keyed by contact ID, so several calls for one contact fill one set.
			if ((updateSet = m_UpdatedContactEmailsMap.get(contactId)) == null)
				m_UpdatedContactEmailsMap.put(contactId, updateSet = new EmailUpdateSet());

			// An empty string still lands in its slot as a supplied but blank address;
			// AddressType.None fills no slot, yet its address was still counted above.
			if (type == SaveModel.AddressType.Primary)
				updateSet.primaryEmail = address;
			else if (type == SaveModel.AddressType.Alternate1)
				updateSet.altEmail1 = address;
			else if (type == SaveModel.AddressType.Alternate2)
				updateSet.altEmail2 = address;
		}
	}
	

	/**
	 * True only once a non-empty address was added, since empty strings are never stored.
	 */
	public boolean hasEmailMapped()
	{
		return m_AllContactEmailAddresses != null && m_AllContactEmailAddresses.size() > 0;
	}
	
	
	protected HashSet<String> getAllContactEmailAddresses()
	{
		return m_AllContactEmailAddresses;
	}

	
	protected boolean hasNewContactEmails()
	{
		return m_NewContactEmailAddresses != null && m_NewContactEmailAddresses.size() > 0;
	}
	
	
	protected HashSet<String> getNewContactEmailAddresses()
	{
		return m_NewContactEmailAddresses;
	}
	
	
	protected boolean hasUpdatedContactEmails()
	{
		return m_UpdatedContactEmailsMap != null && m_UpdatedContactEmailsMap.size() > 0;
	}
	
	
	protected HashMap<String, EmailUpdateSet> getUpdatedContactEmailAddresses()
	{
		return m_UpdatedContactEmailsMap;	
	}
	
	
	/**
	 * Addresses supplied for one existing contact in this save; a null slot means the save did not
	 * supply it, which EmailDuplicateParser uses to decide whether to compare the stored
	 * alternate.
	 */
	protected class EmailUpdateSet
	{
		String primaryEmail;
		String altEmail1;
		String altEmail2;
		
		/**
		 * True if any slot holds a non-empty address; EmailDuplicateWriter skips sets where this
		 * is false.
		 */
		boolean containsEmails() {
			return (primaryEmail != null && !primaryEmail.equals(""))
				|| (altEmail1 != null && !altEmail1.equals(""))
				|| (altEmail2 != null && !altEmail2.equals(""));
		}
	}

}
