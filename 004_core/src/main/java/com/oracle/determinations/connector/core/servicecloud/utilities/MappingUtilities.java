package com.oracle.determinations.connector.core.servicecloud.utilities;

import com.oracle.determinations.connector.core.mapping.AttributeMapping;
import com.oracle.determinations.connector.core.mapping.EntityMapping;
import com.oracle.determinations.connector.core.mapping.RelationshipMapping;
import com.oracle.determinations.connector.core.servicecloud.exception.ServiceCloudConnectorError;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.ConnectorMapping;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.HubField;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.HubRelationship;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.HubTable;

/**
 * Some helper functions for getting mappings.
 */
public class MappingUtilities
{
	/**
	 * Gets the Hub table mapping for the given OPA entity mapping.
	 * @param globalMapping the global mapping
	 * @param entity the original Interview entity mapping
	 * @return the Hub table mapping
	 */
	public static HubTable getTableForMapping(ConnectorMapping globalMapping, EntityMapping entity)
	{
		// The table is looked up by the entity's table name; a missing mapping is a configuration
		// error reported with code OPA-RN-104, so callers never receive null.
		HubTable table = globalMapping.getHubTable(entity.getTableName());

		if (table == null)
		{
			throw new ServiceCloudConnectorError("OPA-RN-104",
					"Cannot find hub table mapping for entity '" + entity.getEntityId() + "'.");
		}

		return table;
	}

    /**
     * Gets the Hub field for the given OPA attribute mapping. If there is no such field mapping, an exception will be thrown.
     * @param globalMapping the global mapping
     * @param attribute the original Interview attribute mapping
     * @return the Hub field mapping
     */
    public static HubField getFieldForMapping(ConnectorMapping globalMapping, AttributeMapping attribute)
    {
        // The field's table is resolved through the attribute's containing entity, not the
        // attribute itself.
        HubTable table = globalMapping.getHubTable(attribute.getContainingEntityMapping().getTableName());
        HubField field = null;

        if (table == null)
        {
            throw new ServiceCloudConnectorError("OPA-RN-104",
                    "Cannot find hub table mapping for entity '" + attribute.getContainingEntityMapping().getEntityId() + "'.");
        }
        else
        {
            // Only reached when the table exists; a missing field also raises OPA-RN-104, so the
            // returned field is never null.
            field = table.getField(attribute.getFieldName());

            if (field == null)
            {
                throw new ServiceCloudConnectorError("OPA-RN-104",
                        "Cannot find hub field mapping for attribute '" + attribute.getAttributeId() + "'.");
            }
        }

        return field;
    }

    /**
     * Gets the Hub relationship for the given OPA relationship mapping. If there is no such relationship mapping, an exception will be thrown.
     * @param globalMapping the global mapping
     * @param relationship the original Interview relationship mapping
     * @return the Hub relationship mapping
     */
    public static HubRelationship getRelForMapping(ConnectorMapping globalMapping, RelationshipMapping relationship)
    {
        // The relationship is looked up on the source entity's table, so the link name must be
        // defined on that side.
        HubTable table = globalMapping.getHubTable(relationship.getSourceMapping().getTableName());
        HubRelationship hubRelationship = null;

        if (table == null)
        {
            throw new ServiceCloudConnectorError("OPA-RN-104",
                    "Cannot find hub table mapping for OPA entity '" + relationship.getSourceMapping().getEntityId() + "'.");
        }
        else
        {
            // Matched by link name; an unknown name raises OPA-RN-104 naming both the relationship
            // id and the link name.
            hubRelationship = table.getRelByName(relationship.getLinkName());

            if (hubRelationship == null)
            {
                throw new ServiceCloudConnectorError("OPA-RN-104",
                        "Cannot find hub relationship mapping for OPA relationship '" + relationship.getRelationshipId() + "' mapped to '" + relationship.getLinkName() + "'");
            }
        }

        return hubRelationship;
    }

    /**
     * Get the primary key field name for the identity table mapping
     * @param globalMapping globalMapping
     * @return the primary key field name for identity
     */
    public static String getIdentityPK(ConnectorMapping globalMapping)
    {
        // No null check here: if the identity root table has no hub mapping this fails with a
        // NullPointerException rather than an OPA-RN-104 error.
        HubTable globalIdentityTable = globalMapping.getHubTable(globalMapping.getIdentityMapping().getRootTableId());
        return globalIdentityTable.getPrimaryKey().getName();
    }

    /**
     * Gets the primary key name of the table
     * @param globalMapping the global mapping
     * @param tableID the id of the hub table
     * @return the primary key field name of the table
     */
    public static String getPK(ConnectorMapping globalMapping, String tableID)
    {
        // Like getIdentityPK, an unknown tableID surfaces as a NullPointerException, not a
        // connector error.
        return globalMapping.getHubTable(tableID).getPrimaryKey().getName();
    }

    /**
     * Gets the field linking the input table to the identity table. If both are the same table,
     * this is the identity primary key, otherwise the foreign key of the relationship to identity.
     * @param globalMapping the global mapping
     * @return the linking field name
     */
    public static String getInputFK(ConnectorMapping globalMapping)
    {
        HubTable globalIdentityTable = globalMapping.getHubTable(globalMapping.getIdentityMapping().getRootTableId());
        HubTable globalInputTable = globalMapping.getHubTable(globalMapping.getInputMapping().getRootTableId());

        // Tables count as the same only when both name and namespace match; equal names in
        // different namespaces take the relationship path.
        if (globalIdentityTable.getName().equals(globalInputTable.getName()) &&
                globalIdentityTable.getNamespace().equals(globalInputTable.getNamespace()))
        {
            // When input and identity share a table, the row links to itself through its own
            // primary key.
            return globalIdentityTable.getPrimaryKey().getName();
        }

        String relName = globalMapping.getInputMapping().getRelToIdentity();
        // The relationship is looked up on the identity table by the name the input mapping gives;
        // an unknown name throws NullPointerException.
        return globalIdentityTable.getRelByName(relName).getForeignKeyField();
    }
}
