/*
 * Holds a parsed connector mapping: enum maps, hub tables, connection property mappings and
 * adapter mappings, each in a hash map keyed by a string taken from the added object. It also
 * holds root-level flags for allowed user types and checkpoints, and the audit attribute list.
 * Adding an object whose key is already present replaces the earlier one, and looking up an
 * unknown key returns null. The identity helpers build on the adapter mapping stored for each
 * MappingType.
 */
package com.oracle.determinations.connector.core.servicecloud.mapping.datamodel;

import com.oracle.determinations.connector.core.mapping.AdapterMapping;
import com.oracle.determinations.connector.core.mapping.MappingType;
import com.oracle.determinations.engine.Attribute;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ConnectorMapping {
	private final HashMap<String, EnumMapping> enumMappings = new HashMap<String, EnumMapping>();
	/**
	 * Keyed by each table's type name as it stands when addHubTable is called, so getHubTable
	 * expects a type name, not the table's name attribute.
	 */
	private HashMap<String, HubTable> hubTablesMapByName = new HashMap<String, HubTable>();

	/**
	 * Holds one adapter mapping per MappingType, keyed by the type's text, so the typed getters
	 * below return null when no mapping of that type was added.
	 */
	private HashMap<String, AdapterMapping> contextMap = new HashMap<String, AdapterMapping>(4);
    private HashMap<String, ConnectionPropertyMapping> connPropMap = new HashMap<String, ConnectionPropertyMapping>(1);

    private String dataSourceName;
    private boolean allowAnonymousUser;
    private boolean allowContactUser;
    private boolean allowAccountUser;
    private boolean allowMobileUser;
    /**
     * Starts empty and is replaced wholesale by setAuditAttrs; getAuditAttrs returns the stored
     * list itself, so changes made through it show up in the mapping.
     */
    private List<Attribute> auditAttrs = new ArrayList<Attribute>();

    // Indicates if the connector supports contact checkpoints
    private boolean supportsContactCheckpoints = false;

    // Indicates if the connector supports agent checkpoints
    private boolean supportsAgentCheckpoints = false;

    // Indicates that the checkpoint should be deleted after submit.
    private boolean deleteCheckpointAfterSubmit = false;

	public List<Attribute> getAuditAttrs() {
		return auditAttrs;
	}

	public void setAuditAttrs(List<Attribute> auditAttrs) {
		this.auditAttrs = auditAttrs;
	}



	public HubTable getHubTable(String tableName) {
		return hubTablesMapByName.get(tableName);
	}
	
	public void addHubTable(HubTable hubTable) {
		hubTablesMapByName.put(hubTable.getTypeName(), hubTable);
	}

    public void addConnectionPropertyMapping(ConnectionPropertyMapping connPropMapping) {
        connPropMap.put(connPropMapping.getPropertyType(), connPropMapping);
    }

    public ConnectionPropertyMapping getConnectionPropertyMapping(String propertyName) {
        return connPropMap.get(propertyName);
    }

    public void addAdapterMappping(AdapterMapping opaMappingObj) {
    	contextMap.put(opaMappingObj.getType().getText(), opaMappingObj);
    }
    
    public AdapterMapping getAdapterMapping(MappingType context) {
    	return contextMap.get(context.getText());
    }
    
    public AdapterMapping getIdentityMapping() {
    	return getAdapterMapping(MappingType.IDENTITY);
    }

    public AdapterMapping getIdentityOutputMapping() {
    	return getAdapterMapping(MappingType.IDENTITY_OUTPUT);
    }
    
    public AdapterMapping getQueryMapping() {
    	return getAdapterMapping(MappingType.QUERY);
    }
    
    public AdapterMapping getInputMapping() {
    	return getAdapterMapping(MappingType.INPUT);
    }
    
    public AdapterMapping getOutputMapping() {
    	return getAdapterMapping(MappingType.OUTPUT);
    }

    /**
     * True only when an identity mapping exists and its root table id is exactly "Contact";
     * isAgentIdentity applies the same test to "Account".
     */
    public boolean isContactIdentity() {
        return (getIdentityMapping() != null && getIdentityMapping().getRootTableId().equals("Contact"));
    }
    
    /**
     * Whether the identity mapping is rooted at the Account table.
     */
    public boolean isAgentIdentity() {
        return (getIdentityMapping() != null && getIdentityMapping().getRootTableId().equals("Account"));
    }

    public String getDataSourceName() {
		return dataSourceName;
	}

	public void setDataSourceName(String dataSourceName) {
		this.dataSourceName = dataSourceName;
	}

    /**
     * Replaces all four user flags together. The contact flag has no getter of its own and is read
     * only through isContactContextInterview.
     */
    public void setAllowedUsers(boolean anonymous, boolean contact, boolean account, boolean mobile) {
    	allowAnonymousUser = anonymous;
    	allowContactUser = contact;
    	allowAccountUser = account;
    	allowMobileUser = mobile;
    }

    public boolean isAllowedForAnonymousUser() {
        return allowAnonymousUser;
    }
    
    public boolean isAllowedForAccountUser() {
        return allowAccountUser;
    }
    
    public boolean isAllowedForMobileUser() {
        return allowMobileUser;
    }
    
    /**
     * Whether contact users are allowed and an identity mapping exists.
     */
    public boolean isContactContextInterview()
    {
        // Example: contact users allowed but no IDENTITY adapter mapping gives false, as does an
        // identity mapping with contact users not allowed.
        return (allowContactUser && this.getIdentityMapping() != null);
    }

    public void addEnumMapping(EnumMapping em) {
    	enumMappings.put(em.getId(), em);
    }
    
    public EnumMapping getEnumMapping(String enumMappingId) {
    	return enumMappings.get(enumMappingId);
    }

	public void setSupportsContactCheckpoints(boolean supportsCheckpoints) {
		this.supportsContactCheckpoints = supportsCheckpoints;
	}

	public boolean getSupportsContactCheckpoints() {
		return this.supportsContactCheckpoints;
	}

	public void setSupportsAgentCheckpoints(boolean supportsAgentCheckpoints) {
		this.supportsAgentCheckpoints = supportsAgentCheckpoints;
	}

	public boolean getSupportsAgentCheckpoints() {
		return this.supportsAgentCheckpoints;
	}

	public void setDeleteCheckpointAfterSubmit(boolean deleteCheckpointAfterSubmit) {
		this.deleteCheckpointAfterSubmit = deleteCheckpointAfterSubmit;
	}

	public boolean isDeleteCheckpointAfterSubmit() {
		return this.deleteCheckpointAfterSubmit;
	}
}
