/*
 * Stand-in for the rules engine host: a rulebase (the compiled policy model), held in memory.
 * Plain: entities, attributes and relationships are declared by the code that builds it; there are no rules.
 */
package com.oracle.determinations.engine;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import java.util.Map;

public class Rulebase
{
    /** Name of the global entity every rulebase has. */
    public static final String GLOBAL_ENTITY_NAME = "global";

    private final String name;
    private final LinkedHashMap<String, Entity> entities = new LinkedHashMap<String, Entity>();
    private final Entity globalEntity;
    private final TimeZone timeZone;

    public Rulebase(String name)
    {
        this(name, TimeZone.getTimeZone("GMT"));
    }

    public Rulebase(String name, TimeZone timeZone)
    {
        this.name = name;
        this.timeZone = timeZone;
        this.globalEntity = new Entity(this, GLOBAL_ENTITY_NAME);
    }

    void addEntity(Entity entity)
    {
        if (entities.containsKey(entity.getName()))
        {
            throw new IllegalArgumentException("Entity '" + entity.getName() + "' already exists");
        }
        entities.put(entity.getName(), entity);
    }

    public String getName()
    {
        return name;
    }

    public List<Entity> getEntities()
    {
        return new ArrayList<Entity>(entities.values());
    }

    public Entity getEntity(String entityName)
    {
        return entities.get(entityName);
    }

    public Entity getGlobalEntity()
    {
        return globalEntity;
    }

    public Attribute getAttribute(String attributeName, String entityName)
    {
        Entity entity = getEntity(entityName);
        return entity != null ? entity.getAttribute(attributeName) : null;
    }

    public TimeZone getTimeZone()
    {
        return timeZone;
    }

    /** The entry of a compiled rulebase archive that describes the rulebase. */
    public static final String RULEBASE_FILE_NAME = "rulebase.xml";

    /**
     * Loads a compiled rulebase: a zip archive whose rulebase.xml has a root element
     * &lt;rulebase name="..." [timezone="..."]&gt;.
     *
     * @throws IOException when the data is not such an archive
     */
    public static Rulebase getRulebase(InputStream data) throws IOException
    {
        ZipInputStream zip = new ZipInputStream(data);
        ZipEntry entry;
        while ((entry = zip.getNextEntry()) != null)
        {
            if (RULEBASE_FILE_NAME.equals(entry.getName()))
            {
                return readRulebaseFile(zip);
            }
        }
        throw new IOException("Not a compiled rulebase: no " + RULEBASE_FILE_NAME);
    }

    private static Rulebase readRulebaseFile(InputStream in) throws IOException
    {
        try
        {
            XMLInputFactory factory = XMLInputFactory.newInstance();
            factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
            XMLStreamReader reader = factory.createXMLStreamReader(in);
            while (reader.hasNext() && reader.next() != XMLStreamConstants.START_ELEMENT)
            {
                // skip to the root element
            }
            if (!reader.isStartElement() || !"rulebase".equals(reader.getLocalName()))
            {
                throw new IOException(RULEBASE_FILE_NAME + " has no rulebase element");
            }
            String name = reader.getAttributeValue(null, "name");
            if (name == null || name.isEmpty())
            {
                throw new IOException(RULEBASE_FILE_NAME + " names no rulebase");
            }
            String zone = reader.getAttributeValue(null, "timezone");
            return zone == null ? new Rulebase(name) : new Rulebase(name, TimeZone.getTimeZone(zone));
        }
        catch (XMLStreamException e)
        {
            throw new IOException("Cannot read " + RULEBASE_FILE_NAME, e);
        }
    }
    /* ADDED-BY-005: members the web interview library calls */
    private final LinkedHashMap<String, AttributeEnumeration> enumerations = new LinkedHashMap<String, AttributeEnumeration>();
    private String region = "en-US";

    public void addEnumeration(AttributeEnumeration enumeration)
    {
        enumerations.put(enumeration.getName(), enumeration);
    }

    /** The value lists by name; the plain stand-in has the same lists in every locale. */
    public Map<String, AttributeEnumeration> getEnumerations(String locale)
    {
        return enumerations;
    }

    public String getRegion()
    {
        return region;
    }

    public void setRegion(String region)
    {
        this.region = region;
    }

    public FormatterConfiguration getFormatterConfig()
    {
        return new FormatterConfiguration(region, timeZone);
    }
}
