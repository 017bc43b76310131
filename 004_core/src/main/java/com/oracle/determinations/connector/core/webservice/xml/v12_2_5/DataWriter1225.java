/*
 * Turns connector mapping data and rules-engine session data into XML table descriptions. The seed
 * side merges the entity mappings that share a table into one set of fields and links per table,
 * then hands each table to writeSeedTable. The submit side accepts only an output mapping and
 * groups its entity mappings by table. For each session instance it writes a row with a create or
 * update action, input field values, output field declarations, relationship links and
 * attachments. Delete rows follow for known instances that are no longer present, and failures
 * surface as DataWriterException.
 */
package com.oracle.determinations.connector.core.webservice.xml.v12_2_5;

import com.oracle.determinations.connector.core.mapping.AdapterMapping;
import com.oracle.determinations.connector.core.mapping.AttributeMapping;
import com.oracle.determinations.connector.core.mapping.EntityMapping;
import com.oracle.determinations.connector.core.mapping.MappingType;
import com.oracle.determinations.connector.core.mapping.RelationshipMapping;
import com.oracle.determinations.connector.core.webservice.exceptions.DataWriterException;
import com.oracle.determinations.connector.core.webservice.mapping.EntityInstanceMapping;
import com.oracle.determinations.connector.core.webservice.xml.v12_2.DataWriter122;
import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.engine.xds.AttributeValueXmlUtils;
import com.oracle.determinations.interview.engine.InterviewAttachment;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.util.xml.XMLWriter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * This class provides functionality to write XML formatted data
 * to an {@link XMLWriter} instance.
 */
public final class DataWriter1225
{
  /**
   * Writes information about all seedable tables and their contained fields,
   * to an {@link XMLWriter}.
   *
   * @param xw current xml writer instance
   * @param entMappings entity mappings with their attribute and relationship mappings
   * @param rulebase rulebase
   */
  public static void writeSeedableTables(
    XMLWriter xw,
    Collection<EntityMapping> entMappings,
    Rulebase rulebase
  )
  {
    // Both maps are keyed by table name and are filled in the same loop pass, so every table key
    // in the fields map also has an entry in the relationship map, which the lookup in the final
    // loop relies on.
    final HashMap<String, HashMap<String, AttributeMapping>> uniqueTableFields = new HashMap<String, HashMap<String, AttributeMapping>>();
    final HashMap<String, HashMap<String, RelationshipMapping>> uniqueTableRels = new HashMap<String, HashMap<String, RelationshipMapping>> ();
    for (final EntityMapping entMap : entMappings)
    {
      final String tableName = entMap.getTableName();
      final List<AttributeMapping> atts = entMap.getAttributes();
      HashMap<String, AttributeMapping> uniqueFields = uniqueTableFields.get(tableName);
      if (uniqueFields == null)
      {
        // The map is sized from the first mapping seen for this table; later mappings that share
        // the table add into the same map.
        uniqueTableFields.put(tableName, uniqueFields = new HashMap<String, AttributeMapping>(atts.size()));
      }
      for (final AttributeMapping attributeMapping : atts)
      {
        // Several entity mappings may share one table; keying by field name means a later
        // mapping with the same field name replaces an earlier one, so each field appears once per table.
        uniqueFields.put(attributeMapping.getFieldName(), attributeMapping);
      }

      final List<RelationshipMapping> rels = entMap.getRelationships();
      HashMap<String, RelationshipMapping> uniqueRels = uniqueTableRels.get(entMap.getTableName());
      if (uniqueRels == null)
      {
        uniqueTableRels.put(tableName, uniqueRels = new HashMap<String, RelationshipMapping>(rels.size()));
      }
      for (RelationshipMapping relMap : entMap.getRelationships())
      {
        // Links are deduplicated by link name in the same way, so a later relationship mapping
        // with the same name replaces an earlier one.
        uniqueRels.put(relMap.getLinkName(), relMap);
      }
    }

    // HashMap iteration order decides the order of table elements, so it need not follow the order
    // of entMappings.
    for (final String table : uniqueTableFields.keySet())
    {
      writeSeedTable(xw, table, uniqueTableFields.get(table).values(), uniqueTableRels.get(table).values(), rulebase);
    }
  }

  /**
   * Writes one table element with a field child per attribute mapping, followed by a link child
   * per relationship mapping; any exception, including a failure to resolve an attribute, is
   * rethrown as DataWriterException carrying only the original message text.
   */
  public static void writeSeedTable(
    XMLWriter xw,
    String tableName,
    Collection<AttributeMapping> fields,
    Collection<RelationshipMapping> rels,
    Rulebase rb
  )
  {
    try
    {
      final Collection<AttributeMapping> filteredFields = fields;
      xw.openElement("table", new String[] {"name"}, new String[] {tableName});
      for (final AttributeMapping field : filteredFields)
      {
        // The attribute is resolved in the given rulebase, and its value type supplies the
        // field-type string.
        final Attribute attr = field.getAttributeForMapping(rb);
        xw.writeElement("field",
                        new String[] {"name", "field-type"},
                        new String[] {field.getFieldName(),
                                      DataWriter122.toAttributeEnumType(attr.getValueType())},
                        null);
      }
      for (final RelationshipMapping link : rels)
      {
        xw.writeElement("link",
                        new String[] {"name", "target"},
                        new String[] {link.getLinkName(), link.getTargetTableName()},
                        null);
      }
      xw.closeElement("table");
    }
    catch (Exception ex)
    {
      throw new DataWriterException("Error writing seedable data: " + ex.getMessage());
    }
  }

  /**
   * Writes information about all submittable tables to an {@link XMLWriter}.
   *
   * @param xw current xml writer instance
   * @param mappingContext mapping context with output (submit) mapping information
   * @param session session
   * @param entInstMapping used for identifying entity instances
   * @param additionalSubmitFiles additional files to submit
   */
  public static void writeSubmitTables(
    XMLWriter xw,
    AdapterMapping mappingContext,
    Session session,
    EntityInstanceMapping entInstMapping,
    Collection<InterviewAttachment> additionalSubmitFiles
  )
  {
    // Input mappings are rejected before anything is written.
    if (mappingContext.getType() != MappingType.OUTPUT)
    {
      throw new IllegalArgumentException("This method requires output mapping");
    }

    // Previously known instances are grouped per entity, so that after an entity's rows are
    // written its vanished instances can be found and emitted as deletes.
    final HashMap<String, List<InterviewInstanceIdentifier>> knownInstsByEnt = new HashMap<String, List<InterviewInstanceIdentifier>>();
    for (final InterviewInstanceIdentifier ident : entInstMapping.getAllKnownInstances())
    {
      List<InterviewInstanceIdentifier> knownInsts = knownInstsByEnt.get(ident.getEntityId());
      if (knownInsts == null)
      {
        knownInsts = new ArrayList<InterviewInstanceIdentifier>();
        knownInstsByEnt.put(ident.getEntityId(), knownInsts);
      }
      knownInsts.add(ident);
    }

    // key: table name
    // value: all entity mappings for the given table,
    //        as several entity mappings may share
    //        the same table
    final HashMap<String, List<EntityMapping>> tableEntityMappings = new HashMap<String, List<EntityMapping>>();

    for (final EntityMapping entMap : mappingContext.getEntities())
    {
      final String tableName = entMap.getTableName();
      List<EntityMapping> mappings = tableEntityMappings.get(tableName);
      if (mappings == null)
      {
        tableEntityMappings.put(tableName, mappings = new ArrayList<EntityMapping>());
      }
      mappings.add(entMap);
    }

    // All XML writing happens inside this try, so a failure part-way leaves partial output in the
    // writer and ends in a DataWriterException.
    try
    {
      final Rulebase rulebase = session.getRulebase();

      // Each table name gets one table element, holding the rows of every entity mapping that
      // targets that table.
      for (final String table : tableEntityMappings.keySet())
      {
        xw.openElement("table", new String[] {"name"}, new String[] {table});
        for (final EntityMapping entMap : tableEntityMappings.get(table))
        {
          final Entity ent = entMap.getEntityForMapping(rulebase);
          // Holds identifiers of the instances present in the session now, so the delete step can
          // tell which known instances have disappeared.
          final HashSet<InterviewInstanceIdentifier> currentInsts = new HashSet<InterviewInstanceIdentifier>();
          for (final Object obj : ent.getEntityInstances(session))
          {
            final EntityInstance inst = (EntityInstance) obj;
            currentInsts.add(new InterviewInstanceIdentifier(inst));
            // An instance already known to entInstMapping becomes an update and any other instance
            // a create; both cases take their row id from the same mapping.
            final String action = entInstMapping.isKnownInstance(inst) ? "update" : "create";
            final String id = entInstMapping.getMappingInstanceName(inst);
            xw.openElement("row", new String[] {"id", "action"}, new String[] {id, action});
            // Each mapped attribute writes an input-field containing the instance's current value,
            // formatted with the rulebase time zone.
            for (final AttributeMapping attrMap : entMap.getAttributes())
            {
              final Attribute opaAttr = attrMap.getAttributeForMapping(rulebase);
              xw.openElement("input-field",
                             new String[] {"name", "field-type"},
                             new String[] {attrMap.getFieldName(),
                                           DataWriter122.toAttributeEnumType(opaAttr.getValueType())});
              AttributeValueXmlUtils.writeAttributeValue(opaAttr.getValue(inst),
                                                         opaAttr.getValueType(),
                                                         xw,
                                                         rulebase.getTimeZone());
              xw.closeElement("input-field");
            }

            // several OPA attributes may be mapped
            // to the same field.
            // key: field name
            // value: byte type of the opa attribute;
            //        type 4 replaces an existing type 8

            final List<AttributeMapping> inputAttrs = entMap.getAfterSubmitAttributes();
            // After-submit attributes only declare output fields and write no values, so only each
            // field's type needs deduplicating.
            final HashMap<String, Byte> uniqueInputFields = new HashMap<String, Byte>(inputAttrs.size());
            for (final AttributeMapping attrMap : inputAttrs)
            {
              final Attribute opaAttr = attrMap.getAttributeForMapping(rulebase);
              final String hubId = attrMap.getFieldName();
              final byte attrType = opaAttr.getValueType();
              final Byte existingType;
              // Example: mapping X with type 8, then Y with type 4, both on field f, stores 8 and
              // then replaces it with 4. In the reverse order 4 is stored and the type 8 mapping
              // hits continue. Two type 8 mappings keep the first.
              if ((existingType = uniqueInputFields.get(hubId)) != null &&
                  !(attrType == 4 &&
                    existingType.byteValue() == 8))
              {
                continue;
              }

              uniqueInputFields.put(hubId, attrType);
            }

            // One output-field is written per distinct field name, in HashMap order.
            for (final Map.Entry<String, Byte> field : uniqueInputFields.entrySet())
            {
              xw.writeElement("output-field",
                              new String[] {"name", "field-type"},
                              new String[] {field.getKey(), DataWriter122.toAttributeEnumType(field.getValue().byteValue())},
                              null);
            }

            for (final RelationshipMapping relMap : entMap.getRelationships())
            {
              final Relationship rel = relMap.getRelationshipForMapping(rulebase);
              List<EntityInstance> targets = null;
              // A known relationship writes all its targets, and an empty list still produces an
              // empty link element. An unknown, inferred containment relationship writes only its
              // known targets, and only when there is at least one. Otherwise no link element is
              // written.
              if (rel.isKnown(inst))
              {
                targets = rel.getAllTargets(inst);
              }
              else if (rel.isInferred() &&
                       rel.isContainmentRelationship() &&
                       rel.getKnownTargets(inst).size() > 0)
              {
                targets = rel.getKnownTargets(inst);
              }

              if (targets != null)
              {
                xw.openElement("link", new String[] {"name", "target"}, new String[] {relMap.getLinkName(),relMap.getTargetTableName()});
                for (final EntityInstance child : targets)
                {
                  // A child is referenced by its mapping instance name, the same id its own row
                  // carries as an update or create.
                  final String instMapId = entInstMapping.getMappingInstanceName(child);
                  xw.writeElement("ref", new String[] {"id"}, new String[] {instMapId}, null);
                }

                xw.closeElement("link");
              }
            }
            // Attachments for this instance are written inside its row, before the row is closed.
            DataWriter122.writeAttachments(xw, additionalSubmitFiles, inst);

            xw.closeElement("row");
          }

          // add deletes
          final List<InterviewInstanceIdentifier> knownInsts = knownInstsByEnt.get(ent.getName());
          if (knownInsts != null)
          {
            for (final InterviewInstanceIdentifier ident : knownInsts)
            {
              if (!currentInsts.contains(ident))
              {
                xw.writeElement("row",
                                new String[] {"id", "action"},
                                new String[] {entInstMapping.getMappingInstanceName(ident), "delete"},
                                null);
              }
            }
          }
        }
        xw.closeElement("table");
      }
    }
    catch (DataWriterException ex)
    {
      // Rethrown unchanged so a DataWriterException raised during writing keeps its own message
      // instead of gaining the submit prefix.
      throw ex;
    }
    catch (Exception ex)
    {
      // The new exception is built from the message text alone.
      throw new DataWriterException("Error writing submit data: " + ex.getMessage());
    }
  }
}
