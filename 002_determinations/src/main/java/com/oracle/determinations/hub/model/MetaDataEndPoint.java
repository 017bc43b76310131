/*
 * Describes one data-service endpoint's metadata, namely its name, type, support flags, API
 * version, enumerations by id and tables by type name, and writes it as XML. writeXML opens an
 * EndPointMetaData element whose attributes carry the current date-time and these values, then
 * writes each enumeration and then each table in insertion order before closing the element.
 */
package com.oracle.determinations.hub.model;

import com.oracle.determinations.hub.util.SOAPUtil;
import com.oracle.determinations.util.xml.XMLObject;
import com.oracle.determinations.util.xml.XMLWriter;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class MetaDataEndPoint implements XMLObject
{
    private final String name;
    private final DataServiceType type;
    /**
     * LinkedHashMap keeps insertion order, which sets the order in which tables and enumerations
     * appear in the XML.
     */
    private final LinkedHashMap<String, MetaDataTable> tables = new LinkedHashMap<>();
    private final LinkedHashMap<String, MetaDataEnumeration> enumsById = new LinkedHashMap<String, MetaDataEnumeration>();
    private final boolean supportsAudits;
    /**
     * These flags default to false, change only through the setters below, and go into the XML
     * attributes.
     */
    private boolean supportsCheckpoints = false,
                    supportsAgentCheckpoints = false,
                    supportsMobile = false;
    private String m_ApiVersion;

    public MetaDataEndPoint(String name, DataServiceType type, boolean supportsAudits, String p_ApiVersion)
    {
        this.name = name;
        this.type = type;
        this.supportsAudits = supportsAudits;
        m_ApiVersion = p_ApiVersion;
    }

    public String getName()
    {
        return name;
    }

    public DataServiceType getType()
    {
        return type;
    }

    /**
     * Returns the live map under its HashMap supertype. Iteration still follows insertion order
     * because the object is a LinkedHashMap.
     */
    public HashMap<String, MetaDataEnumeration> getEnumerations()
    {
        return enumsById;
    }

    public MetaDataEnumeration getEnumeration(String id)
    {
        return enumsById.get(id);
    }

    public void addEnumeration(MetaDataEnumeration e)
    {
        // put has already stored the new enumeration when the duplicate is found, so after the
        // exception the later enumeration is the one kept under that id.
        if (enumsById.put(e.getId(), e) != null)
        {
            throw new IllegalArgumentException("Multiple enumerations defined with the same id: " + e.getId());
        }
    }

    public void addTable(MetaDataTable table)
    {
        // Keyed by getTypeName rather than getName. A repeated key replaces the earlier table but
        // keeps its original position in the order.
        tables.put(table.getTypeName(), table);
    }

    public LinkedHashMap<String, MetaDataTable> getTables()
    {
        return tables;
    }

    public MetaDataTable getTable(String tableName)
    {
        return tables.get(tableName);
    }

    public String getElementName()
    {
        return "DataModel";
    }

    public void writeXML(XMLWriter writer) throws IOException
    {
        // Attribute names and values are parallel arrays matched by position, so a new attribute
        // must go in both at the same index. Booleans are written as the text true or false.
        writer.openElement("EndPointMetaData", new String[] {"timestamp", "type", "endpoint", "support-audit-out", "supports-checkpoints", 
                            "supports-agent-checkpoints", "supports-mobile", "api-version"},
                new String[] {SOAPUtil.getCurrentDateTime(), type.toString(), name, supportsAudits ? "true" : "false", 
                              supportsCheckpoints ? "true" : "false", 
                              supportsAgentCheckpoints ? "true" : "false", 
                              supportsMobile ? "true" : "false", m_ApiVersion });
        writeEnumerations(writer, this);
        writeEndPointTables(writer, this);
        writer.closeElement("EndPointMetaData");
    }

    private void writeEnumerations(XMLWriter writer, MetaDataEndPoint endPoint) throws IOException
    {
        writer.openElement("Enumerations");
        for (MetaDataEnumeration metaEnum : endPoint.getEnumerations().values())
        {
            metaEnum.writeXML(writer);
        }
        writer.closeElement("Enumerations");
    }

    private static void writeEndPointTables(XMLWriter writer, MetaDataEndPoint endPoint) throws IOException
    {
        writer.openElement("Tables");
        for (MetaDataTable actualTable : endPoint.getTables().values())
        {
            actualTable.writeXML(writer);
        }
        writer.closeElement("Tables");
    }

    public void setSupportsCheckpoints(boolean supportsCheckpoints)
    {
        this.supportsCheckpoints = supportsCheckpoints;
    }

    public void setSupportsAgentCheckpoints(boolean supportsAgentCheckpoints)
    {
        this.supportsAgentCheckpoints = supportsAgentCheckpoints;
    }

    public void setSupportsMobile(boolean supportsMobile)
    {
        this.supportsMobile = supportsMobile;
    }
}
