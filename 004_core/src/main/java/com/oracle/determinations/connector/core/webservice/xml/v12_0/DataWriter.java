/*
 * Writes mapping structure and session state as XML through an XMLWriter. writeSeedableTables
 * describes each table of an input mapping by its field and link names, with no rows.
 * writeSubmitTables writes, per entity of an output mapping, a row for each current instance
 * marked create or update, with its input field values, output field names and link refs, followed
 * by delete rows for known instances no longer in the session. The EntityInstanceMapping supplies
 * both the set of known instances and the row ids. writeAttachments emits each uploaded or extra
 * file as a base64 attachment element.
 */
package com.oracle.determinations.connector.core.webservice.xml.v12_0;

import com.oracle.determinations.connector.core.mapping.AdapterMapping;
import com.oracle.determinations.connector.core.mapping.AttributeMapping;
import com.oracle.determinations.connector.core.mapping.EntityMapping;
import com.oracle.determinations.connector.core.mapping.MappingType;
import com.oracle.determinations.connector.core.mapping.RelationshipMapping;
import com.oracle.determinations.connector.core.webservice.exceptions.DataWriterException;
import com.oracle.determinations.connector.core.webservice.mapping.EntityInstanceMapping;
import com.oracle.determinations.connector.core.webservice.xml.XmlConstants;
import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.engine.UploadFile;
import com.oracle.determinations.engine.UploadGroup;
import com.oracle.determinations.engine.xds.AttributeValueXmlUtils;
import com.oracle.determinations.interview.engine.InterviewAttachment;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.util.xml.XMLWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public final class DataWriter
{
  /**
   * Write the seedable tables to the XML
   * 
   * @param xw The XML writer
   * @param mappingContext The mapping info
   */
  static public void writeSeedableTables(XMLWriter xw, AdapterMapping mappingContext)
  {
    // The mapping type is checked before the try block, so this IllegalArgumentException reaches
    // the caller unwrapped.
    if (mappingContext.getType() != MappingType.INPUT)
      throw new IllegalArgumentException("This method requires input mapping");

    try
    {
      for (EntityMapping entMap : mappingContext.getEntities())
      {
        String[] attrs = { XmlConstants.NAME };
        String[] vals = { entMap.getTableName() };
        xw.openElement(XmlConstants.TABLE, attrs, vals);

        for (AttributeMapping attributeMapping : entMap.getAttributes())
        {
          // Fields and links are written with null content, describing the table's shape rather
          // than any values.
          xw.writeElement(XmlConstants.FIELD, new String[] { XmlConstants.NAME }, new String[] { attributeMapping.getFieldName() }, null);
        }

        for (RelationshipMapping relMap : entMap.getRelationships())
        {
          xw.writeElement(XmlConstants.LINK, new String[] { XmlConstants.NAME, XmlConstants.TARGET }, new String[] { relMap.getLinkName(),
              relMap.getTargetTableName() }, null);
        }

        xw.closeElement(XmlConstants.TABLE);
      }
    }
    catch (Exception ex)
    {
      // The wrapper keeps only the original message, without the cause.
      throw new DataWriterException("Error writing seedable data: " + ex.getMessage());
    }
  }

  /**
   * Write submit tables to the XML
   * 
   * @param xw The XML writer
   * @param mappingContext The mapping info
   * @param session The engine
   */
  static public void writeSubmitTables(XMLWriter xw, AdapterMapping mappingContext, Session session, EntityInstanceMapping entInstMapping)
  {
    // Checked outside the try, as in writeSeedableTables, so the caller gets the unwrapped
    // exception.
    if (mappingContext.getType() != MappingType.OUTPUT)
      throw new IllegalArgumentException("This method requires output mapping");

    // Known instances are grouped once up front, keyed by getEntityId, so each table finds its
    // delete candidates with one lookup by ent.getName(). Example: known A1 and A2 of one entity
    // and B1 of another give two keys, holding [A1, A2] and [B1].
    HashMap<String, List<InterviewInstanceIdentifier>> knownInstsByEnt = new HashMap<String, List<InterviewInstanceIdentifier>>();
    for (InterviewInstanceIdentifier ident : entInstMapping.getAllKnownInstances())
    {
      List<InterviewInstanceIdentifier> knownInsts = knownInstsByEnt.get(ident.getEntityId());
      if (knownInsts == null)
      {
        knownInsts = new ArrayList<InterviewInstanceIdentifier>();
        knownInstsByEnt.put(ident.getEntityId(), knownInsts);
      }
      knownInsts.add(ident);
    }

    try
    {

      for (EntityMapping entMap : mappingContext.getEntities())
      {
        // write rows
        String[] attrs = { XmlConstants.NAME };
        String[] vals = { entMap.getTableName() };
        xw.openElement(XmlConstants.TABLE, attrs, vals);
        Entity ent = entMap.getEntityForMapping(session.getRulebase());
        // Identifiers of instances present in the session now, later compared with the known
        // instances to find deletions.
        HashSet<InterviewInstanceIdentifier> currentInsts = new HashSet<InterviewInstanceIdentifier>();

        for (Object obj : ent.getEntityInstances(session))
        {
          EntityInstance inst = (EntityInstance) obj;
          currentInsts.add(new InterviewInstanceIdentifier(inst));

          // A row is update when the mapping already knows the instance and create otherwise; its
          // id is the mapping's name for the instance.
          String action = entInstMapping.isKnownInstance(inst) ? XmlConstants.UPDATE : XmlConstants.CREATE;
          String id = entInstMapping.getMappingInstanceName(inst);
          xw.openElement(XmlConstants.ROW, new String[] { XmlConstants.ID, XmlConstants.ACTION }, new String[] { id, action });

          // write attributes
          for (AttributeMapping attrMap : entMap.getAttributes())
          {
            Attribute opaAttr = attrMap.getAttributeForMapping(session.getRulebase());

            // Each mapped attribute becomes an input-field holding the instance's current value,
            // written by value type in the rulebase time zone.
            xw.openElement(XmlConstants.INPUT_FIELD, new String[] { XmlConstants.NAME }, new String[] { attrMap.getFieldName() });
            AttributeValueXmlUtils.writeAttributeValue(opaAttr.getValue(inst), opaAttr.getValueType(), xw, session.getRulebase().getTimeZone());
            xw.closeElement(XmlConstants.INPUT_FIELD);
          }

          List<AttributeMapping> inputAttrs = entMap.getAfterSubmitAttributes();
          // After-submit attributes are listed as output-field names with no value; the set drops
          // repeats, so mappings on fields status, status and score give two output-fields, in
          // HashSet order.
          HashSet<String> uniqueInputFields = new HashSet<String>(inputAttrs.size());
          for (AttributeMapping attrMap : inputAttrs)
          {
            String hubId = attrMap.getFieldName();

            // Write each field only once, even if several mappings use the same field.
            uniqueInputFields.add(hubId);
          }

          for (String fieldId : uniqueInputFields)
          {
            xw.writeElement(XmlConstants.OUTPUT_FIELD, new String[] { XmlConstants.NAME }, new String[] { fieldId }, null);
          }

          // write links
          for (RelationshipMapping relMap : entMap.getRelationships())
          {
            Relationship rel = relMap.getRelationshipForMapping(session.getRulebase());
            List<EntityInstance> targets = null;
            // Targets come from the relationship when it is known for the instance; otherwise an
            // inferred containment relationship with at least one known target uses those. In any
            // other case targets stays null and no link element is written.
            if (rel.isKnown(inst))
            {
              targets = rel.getAllTargets(inst);
            }
            else if (rel.isInferred() && rel.isContainmentRelationship() && rel.getKnownTargets(inst).size() > 0)
            {
              targets = rel.getKnownTargets(inst);
            }

            if (targets != null)
            {
              xw.openElement(XmlConstants.LINK, new String[] { XmlConstants.NAME, XmlConstants.TARGET }, new String[] { relMap.getLinkName(),
                  relMap.getTargetTableName() });

              for (EntityInstance child : targets)
              {
                // Each ref uses the mapping's name for the target instance, the same kind of id
                // used for rows.
                String instMapId = entInstMapping.getMappingInstanceName(child);
                xw.writeElement(XmlConstants.REF, new String[] { XmlConstants.ID }, new String[] { instMapId }, null);
              }

              xw.closeElement(XmlConstants.LINK);
            }
          }

          xw.closeElement(XmlConstants.ROW);
        }

        // write delete rows for known instances that are no longer in the session
        List<InterviewInstanceIdentifier> knownInsts = knownInstsByEnt.get(ent.getName());
        // An entity with no known instances has no delete rows to write.
        if (knownInsts != null)
        {
          for (InterviewInstanceIdentifier ident : knownInsts)
          {
            // Known instances missing from the session get a delete row with no fields or links;
            // known A1 and A2 with only A1 current gives one delete row for A2.
            if (!currentInsts.contains(ident))
            {
              xw.writeElement(XmlConstants.ROW, new String[] { XmlConstants.ID, XmlConstants.ACTION }, new String[] {
                  entInstMapping.getMappingInstanceName(ident), XmlConstants.DELETE }, null);
            }
          }
        }

        xw.closeElement(XmlConstants.TABLE);
      }
    }
    catch (Exception ex)
    {
      throw new DataWriterException("Error writing submit data: " + ex.getMessage());
    }
  }

  /**
   * Writes the attachments for the current engine instances plus any additional
   * files we've been provided
   */
  public static void writeAttachments(XMLWriter xw, AdapterMapping mappingContext, Session session, List<InterviewAttachment> additionalFiles)
  {
    try
    {
      // Get a list of all attachments
      List<InterviewAttachment> attachments = new ArrayList<InterviewAttachment>();
      // Add any uploaded attachments from instances of mapped entities
      for (Entity ent : session.getRulebase().getEntities())
      {
        // Only entities present in the mapping contribute uploaded files; others are skipped.
        EntityMapping entMap = mappingContext.getEntity(ent.getName());
        if (entMap != null)
        {
          for (EntityInstance inst : session.getEntityInstances(ent))
          {
            for (UploadGroup ug : ent.getUploadGroups())
            {
              List<UploadFile> files = inst.getUploads(ug);
              // A null upload list for a group is skipped; each file becomes an attachment tied to
              // its instance's identifier.
              if (files != null)
              {
                for (UploadFile f : files)
                  attachments.add(new InterviewAttachment(f.getFileName(), f.getData(), new InterviewInstanceIdentifier(inst), false));
              }
            }
          }
        }
      }

      // Add the dynamic attachments
      attachments.addAll(additionalFiles);

      // Include the attachments
      if (attachments.size() > 0)
      {
        // Name and description fall back to empty strings when null, the file name is written as
        // given, and the content follows as base64 in the element body.
        for (InterviewAttachment attach : attachments)
        {
          xw.openElement(XmlConstants.ATTACHMENT,
              new String[] { "name", "filename", "description" },
              new String[] { attach.getName() != null ? attach.getName() : "", attach.getFileName(),
                  attach.getDescription() != null ? attach.getDescription() : "" });
          xw.writeBase64Buffer(attach.getContentAsBuffer());
          xw.closeElement(XmlConstants.ATTACHMENT);
        }
      }
    }
    catch (Exception ex)
    {
      // Unlike the other two writers, this one chains the cause into the DataWriterException.
      throw new DataWriterException("Error writing attachments: " + ex.getMessage(), ex);
    }
  }

}
