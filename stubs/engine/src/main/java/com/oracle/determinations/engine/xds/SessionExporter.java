/*
 * Stand-in for the rules engine host: writes the data of a session as XML: each entity's instances with
 * their known attribute values and relationship targets, as the filter allows.
 */
package com.oracle.determinations.engine.xds;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.Session;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class SessionExporter
{
    private final SessionExportFilter filter;

    public SessionExporter(SessionExportFilter filter)
    {
        this.filter = filter;
    }

    public void writeSessionData(XMLStreamWriter writer, Session session) throws XMLStreamException
    {
        writer.writeStartElement("session-data");
        for (Entity entity : session.getRulebase().getEntities())
        {
            for (EntityInstance inst : entity.getEntityInstances(session))
            {
                if (!filter.accept(inst, entity))
                {
                    continue;
                }
                writer.writeStartElement("entity");
                writer.writeAttribute("id", entity.getName());
                writer.writeAttribute("instance", inst.getName());
                for (Attribute attr : entity.getAttributes())
                {
                    Object value = attr.getValue(inst);
                    if (value != null && filter.accept(inst, attr))
                    {
                        writer.writeStartElement("attribute");
                        writer.writeAttribute("id", attr.getName());
                        writer.writeCharacters(value.toString());
                        writer.writeEndElement();
                    }
                }
                for (Relationship rel : entity.getRelationships())
                {
                    if (!rel.isContainmentRelationship() && rel.isKnown(inst) && filter.accept(inst, rel))
                    {
                        writer.writeStartElement("relationship");
                        writer.writeAttribute("id", rel.getName());
                        for (EntityInstance target : rel.getKnownTargets(inst))
                        {
                            writer.writeStartElement("target");
                            writer.writeAttribute("instance", target.getName());
                            writer.writeEndElement();
                        }
                        writer.writeEndElement();
                    }
                }
                writer.writeEndElement();
            }
        }
        writer.writeEndElement();
        writer.flush();
    }
}
