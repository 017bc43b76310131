/*
 * Serialises an interview session's output-mapped data into table and row XML for submission.
 * Known instance identifiers are first grouped by entity, and entity mappings are grouped by table
 * name. Each table element then holds one row per current instance of each mapped entity. A row is
 * marked update if its instance was already known and create otherwise, and it carries input-field
 * values, output-field declarations, links to related instances, and attachment groups. After an
 * entity's rows, every known instance that is no longer present is written as a delete row.
 */
package com.oracle.determinations.connector.core.webservice.xml.v12_2_13;

import com.oracle.determinations.connector.core.data.Attachment;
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
import com.oracle.determinations.engine.UploadFile;
import com.oracle.determinations.engine.UploadGroup;
import com.oracle.determinations.engine.xds.AttributeValueXmlUtils;
import com.oracle.determinations.interview.engine.InterviewAttachment;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.util.xml.XMLWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public final class DataWriter12213
{
    /**
     * Requires an output mapping. Any other type throws before anything is written.
     */
    public static void writeSubmitTables(XMLWriter xw, AdapterMapping mappingContext, Session session, 
        EntityInstanceMapping entInstMapping, Collection<InterviewAttachment> additionalSubmitFiles)
    {
        if (mappingContext.getType() != MappingType.OUTPUT)
            throw new IllegalArgumentException("This method requires output mapping");
        
        // The map is keyed by entity id. The later lookup uses the entity's name, so the
        // identifiers' entity ids must be the same strings as the entity names.
        HashMap<String, List<InterviewInstanceIdentifier>> knownInstsByEnt = new HashMap<String, List<InterviewInstanceIdentifier>>();
        for (InterviewInstanceIdentifier ident : entInstMapping.getAllKnownInstances()) {
            List<InterviewInstanceIdentifier> knownInsts = knownInstsByEnt.get(ident.getEntityId());
            
            if (knownInsts == null) {
                knownInsts = new ArrayList<InterviewInstanceIdentifier>();
                knownInstsByEnt.put(ident.getEntityId(), knownInsts);
            }
            
            knownInsts.add(ident);
        }
        
        // Several entity mappings can share one table name. All of their rows then land inside a
        // single table element.
        HashMap<String, List<EntityMapping>> tableEntityMappings = new HashMap<String, List<EntityMapping>>();
        for (EntityMapping entMap : mappingContext.getEntities()) {
            String tableName = entMap.getTableName();
            List<EntityMapping> mappings = tableEntityMappings.get(tableName);
            if (mappings == null)
                tableEntityMappings.put(tableName, mappings = new ArrayList<EntityMapping>());
            
            mappings.add(entMap);
        }
        
        try {
            Rulebase rulebase = session.getRulebase();
            // Tables come out in HashMap key order, which need not match the order of the
            // mappings.
            for (String table : tableEntityMappings.keySet()) {
                xw.openElement("table", new String[] { "name" }, new String[] { table });
                
                for (EntityMapping entMap : tableEntityMappings.get(table)) {
                    Entity ent = entMap.getEntityForMapping(rulebase);
                    // Collects the identifiers of the instances that exist now. After the rows are
                    // written, these are compared against the known identifiers to find deletions,
                    // relying on the identifier's equality.
                    HashSet<InterviewInstanceIdentifier> currentInsts = new HashSet<InterviewInstanceIdentifier>();
                    
                    for (Object obj : ent.getEntityInstances(session)) {
                        EntityInstance inst = (EntityInstance)obj;
                        currentInsts.add(new InterviewInstanceIdentifier(inst));
                        
                        String action = entInstMapping.isKnownInstance(inst) ? "update" : "create";
                        // The same naming method produces the ids used in link refs and delete
                        // rows, so references and rows line up.
                        String id = entInstMapping.getMappingInstanceName(inst);
                        
                        xw.openElement("row", 
                            new String[] { "id", "action" },
                            new String[] { id, action });
                        
                        //mapped attributes, written with their values as input fields
                        for (AttributeMapping attrMap : entMap.getAttributes()) {
                            // Every mapped attribute is written for every row, together with its
                            // value in the rulebase time zone.
                            Attribute opaAttr = attrMap.getAttributeForMapping(rulebase);
                            xw.openElement("input-field", 
                                new String[] { "name", "field-type" },
                                new String[] { attrMap.getFieldName(), DataWriter122.toAttributeEnumType(opaAttr.getValueType()) });

                            AttributeValueXmlUtils.writeAttributeValue(opaAttr.getValue(inst), opaAttr.getValueType(), xw, rulebase.getTimeZone());
                            xw.closeElement("input-field");
                        }
                    
                        //after-submit attributes, one output field per name; a number type replaces a currency type
                        List<AttributeMapping> inputAttrs = entMap.getAfterSubmitAttributes();
                        // Keyed by field name so that each name yields exactly one output-field.
                        HashMap<String, Byte> uniqueInputFields = new HashMap<String, Byte>(inputAttrs.size());
                        
                        for (AttributeMapping attrMap : inputAttrs) {
                            Attribute opaAttr = attrMap.getAttributeForMapping(rulebase);
                            String hubId = attrMap.getFieldName();
                            byte attrType = opaAttr.getValueType();
                            
                            Byte existingType;
                            // When a name repeats, the new type wins only when it is number and
                            // the stored one is currency. For example, currency then number keeps
                            // number, while number then currency keeps number too, because the
                            // second one is skipped.
                            if ((existingType = uniqueInputFields.get(hubId)) != null) {
                                // 4 = number, 8 = currency
                                if (!(attrType == 4 && existingType.byteValue() == 8))
                                    continue;
                            }
                            
                            uniqueInputFields.put(hubId, attrType);
                        }
                        
                        // Output fields are written in HashMap order and with no content, only
                        // their name and type.
                        for (Map.Entry<String, Byte> field : uniqueInputFields.entrySet()) {
                            xw.writeElement("output-field", 
                                new String[] { "name", "field-type" },
                                new String[] { field.getKey(), DataWriter122.toAttributeEnumType(field.getValue().byteValue()) },
                                null);
                        }
                                
                        for (RelationshipMapping relMap : entMap.getRelationships()) {
                            Relationship rel = relMap.getRelationshipForMapping(rulebase);
                            // If the relationship is known, all targets are linked. If it is
                            // unknown but inferred, containment and has at least one known target,
                            // only the known targets are linked. Otherwise no link element is
                            // written.
                            List<EntityInstance> targets = null;
                            if (rel.isKnown(inst))
                                targets = rel.getAllTargets(inst);
                            else if (rel.isInferred() && rel.isContainmentRelationship() && rel.getKnownTargets(inst).size() > 0)
                                targets = rel.getKnownTargets(inst);
                            
                            if (targets != null) {
                                xw.openElement("link",
                                    new String[] { "name", "target" },
                                    new String[] { relMap.getLinkName(), relMap.getTargetTableName() });
                                
                                for (EntityInstance child : targets) {
                                    String instMapId = entInstMapping.getMappingInstanceName(child);
                                    xw.writeElement("ref", 
                                        new String[] { "id" },
                                        new String[] { instMapId }, 
                                        null);
                                }
                                
                                xw.closeElement("link");
                            }
                        }
                        
                        // Attachments are written last inside the row, after the fields and links.
                        writeInstanceAttachments(xw, inst, additionalSubmitFiles);
                        xw.closeElement("row");
                    }
                    
                    // Delete rows follow the entity's current rows inside the same table element.
                    List<InterviewInstanceIdentifier> knownInsts = knownInstsByEnt.get(ent.getName());
                    if (knownInsts != null) {
                        for (InterviewInstanceIdentifier ident : knownInsts) {
                            // A known instance missing from the session becomes a delete row with
                            // no content.
                            if (!currentInsts.contains(ident))
                                xw.writeElement("row",
                                    new String[] { "id", "action" },
                                    new String[] { entInstMapping.getMappingInstanceName(ident), "delete" },
                                    null);
                        }
                    }
                }
                
                xw.closeElement("table");
            }
        }
        catch (DataWriterException ex) {
            throw ex; //don't double wrap it
        }
        catch (Exception ex) {
            throw new DataWriterException("Error writing submit data: " + ex.getMessage(), ex);
        }
    }
    
    /**
     * Writes each upload group of the instance and then two extra groups, "signature" and
     * "generated forms", built from the additional submit files that belong to this instance.
     */
    private static void writeInstanceAttachments(XMLWriter xw, EntityInstance inst, 
        Collection<InterviewAttachment> additionalSubmitFiles) 
    {
        for (UploadGroup group : inst.getEntity().getUploadGroups()) {
            List<UploadFile> files = inst.getUploads(group.getName());
            
            // A group with a null file list is skipped. A non-null but empty list reaches
            // writeAttachmentGroup, which writes nothing for it.
            if (files != null) {
                List<Attachment> attachments = new ArrayList<Attachment>(files.size());
                if (group.getMappingFilePrefix() != null) {
                    String prefix = group.getSubstitutedFilePrefix(inst);
                    // With a mapping prefix, a single file is named prefix plus extension, for
                    // example "Claim.pdf". Several files get a 1-based number after the prefix:
                    // "Claim1.pdf", "Claim2.pdf", "Claim3.pdf".
                    if (files.size() == 1) {
                        UploadFile f = files.get(0);
                        String fileName = prefix + "." + f.getFileExtension();
                        attachments.add(new Attachment(null, fileName, f.getData(), null));
                    }
                    else {
                        for (int i=0; i < files.size(); i++) {
                            UploadFile f = files.get(i);
                            String fileName = prefix + (i+1) + "." + f.getFileExtension();
                            attachments.add(new Attachment(null, fileName, f.getData(), null));
                        }
                    }
                }
                else { //use the supplied names from the interview
                    for (UploadFile f : files) {
                        attachments.add(new Attachment(f));
                    }
                }
                
                writeAttachmentGroup(xw, group.getName(), attachments);
            }
        }
        
        InterviewInstanceIdentifier ident = new InterviewInstanceIdentifier(inst);
        List<Attachment> sigs = new ArrayList<Attachment>();
        List<Attachment> docGen = new ArrayList<Attachment>();
        
        for (InterviewAttachment attach : additionalSubmitFiles) {
            // An attachment belongs here if its owner is this instance. Ownerless attachments go
            // to the global instance only.
            if (ident.equals(attach.getOwnerInstanceIdentifier()) || 
                (ident.isGlobal() && attach.getOwnerInstanceIdentifier() == null)) {
                
                if (attach.isSignature())
                    sigs.add(new Attachment(attach));
                else
                    docGen.add(new Attachment(attach));
            }
        }
        
        // Signatures are written before generated forms. An empty list of either writes no
        // element.
        writeAttachmentGroup(xw, "signature", sigs);
        writeAttachmentGroup(xw, "generated forms", docGen);
    }
    
    /**
     * Converts IOException to DataWriterException, which writeSubmitTables passes on without
     * wrapping it again.
     */
    private static void writeAttachmentGroup(XMLWriter xw, String groupName, List<Attachment> files) {
        try {
            if (files.size() > 0) {
                xw.openElement("attachments",
                    new String[] { "group-name" },
                    new String[] { groupName });

                for (Attachment attach : files)
                    DataWriter122.writeAttachment(xw, attach);

                xw.closeElement("attachments");
            }
        }
        catch (IOException ex) {
            throw new DataWriterException("Error writing submit data: " + ex.getMessage(), ex);
        }
    }
}
