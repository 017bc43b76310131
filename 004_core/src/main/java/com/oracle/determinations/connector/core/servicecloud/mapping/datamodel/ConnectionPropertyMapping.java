package com.oracle.determinations.connector.core.servicecloud.mapping.datamodel;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps a connection property to a list of attributes.
 */
public class ConnectionPropertyMapping {
    /**
     * The property name is stored here and returned by getPropertyType.
     */
    private final String m_PropertyName;
    private final List<String> m_BoundAttributeIds;

    /**
     * Basic new mapping.
     */
    public ConnectionPropertyMapping(String propertyName)
    {
        m_PropertyName = propertyName;
        m_BoundAttributeIds = new ArrayList<String>(2);
    }

    /**
     * Get the property type that is being mapped.
     */
    public String getPropertyType() {
        return m_PropertyName;
    }

    /**
     * 'Bind' an attribute to this property.
     */
    public void addAttributeMapping(String attributeOpmId)
    {
        m_BoundAttributeIds.add(attributeOpmId);
    }

    /**
     * Get the list of attributes bound to this property
     */
    public List<String> getBoundAttributeIds()
    {
        // Returns a copy, so callers cannot change the bound ids through it.
        return new ArrayList<String>(m_BoundAttributeIds);
    }
}
