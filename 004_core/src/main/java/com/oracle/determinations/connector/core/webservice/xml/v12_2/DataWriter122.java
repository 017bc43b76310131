package com.oracle.determinations.connector.core.webservice.xml.v12_2;

import com.oracle.determinations.connector.core.data.Attachment;
import com.oracle.determinations.connector.core.mapping.AdapterMapping;
import com.oracle.determinations.connector.core.mapping.AttributeMapping;
import com.oracle.determinations.connector.core.mapping.EntityMapping;
import com.oracle.determinations.connector.core.mapping.MappingType;
import com.oracle.determinations.connector.core.mapping.RelationshipMapping;
import com.oracle.determinations.connector.core.webservice.exceptions.DataWriterException;
import com.oracle.determinations.connector.core.webservice.mapping.EntityInstanceMapping;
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

/** Writes mapped table data to a provided writer */
public final class DataWriter122 {

    // ------------------
    // PUBLIC OPERATIONS
    // ------------------
    
    
    /** Writes a list of simple known-instance tables to the given writer */
    public static void writeSeedableTables(XMLWriter xw, AdapterMapping mappingContext, Rulebase rulebase) {
                
        /* Check context and status */
        if(mappingContext.getType() != MappingType.INPUT) {
            // Seedable tables describe input fields only, so an output mapping is rejected before
            // any XML is written.
            throw new IllegalArgumentException("This method requires input mapping");
        }
        
        /* Process each entity */
        try {
            
            /* For each entity mapping */
            for(EntityMapping entMap : mappingContext.getEntities()) {
                
                /* Write instances */
                String attrs[] = { "name" };
                String vals[] = { entMap.getTableName() };
                xw.openElement("table", attrs, vals);
                
                /* Iterate over entity mapping's attributes. Keep track of
                 * the unique field names, report a single field for each field name. */
                List<AttributeMapping> atts = entMap.getAttributes();
                // A field name can be mapped by several attributes; only one field element is
                // written per name.
                HashMap<String,Byte> uniqueFields = new HashMap<String,Byte>(atts.size());
                for(AttributeMapping attributeMapping : atts) {
                    
                    /* Find attribute */
                    Attribute opaAttr = attributeMapping.getAttributeForMapping(rulebase);
                    
                    /* Find hub field name */
                    String hubId = attributeMapping.getFieldName();
                    
                    /* Prefer number to currency */
                    byte attrType = opaAttr.getValueType();
                    // The first type seen wins, except that a number (4) replaces an earlier
                    // currency (8). For example, currency then number on "amount" gives number,
                    // and number then currency also keeps number.
                    Byte existingType;
                    if((existingType = uniqueFields.get(hubId)) == null ||
                       (attrType == 4 && existingType == 8)) {
                       
                        /* Mark it */
                        uniqueFields.put(hubId, attrType);
                    }
                }
                
                /* Write fields */
                for(Map.Entry<String, Byte> field : uniqueFields.entrySet()) {
                    
                        /* Write field */
                        xw.writeElement(
                            "field",
                            new String[] { "name", "field-type" }, 
                            new String[] { field.getKey(), toAttributeEnumType(field.getValue()) }, 
                            null);
                    
                }
                
                /* For each relationship mapping */
                for(RelationshipMapping relMap : entMap.getRelationships()) {
                
                    /* Draw the link, from source to target */
                    xw.writeElement("link", 
                                    new String[] { "name", "target" },
                                    new String[] { relMap.getLinkName(), relMap.getTargetEntityMapping().getTableName() }, 
                                    null);
                    
                }
                
                /* Close table */
                xw.closeElement("table");
                
            }
            
        }
        catch(Exception ex) {
            // The cause is not attached here, so only its message survives.
            throw new DataWriterException("Error writing seedable data: " + ex.getMessage());
        }
        
    }
    
    
    /** Writes a list of simple known-instance tables that must be submitted
     *  after interview data change to the given writer  */
    public static void writeSubmitTables(XMLWriter xw, AdapterMapping mappingContext, Session session, EntityInstanceMapping entInstMapping, Collection<InterviewAttachment> additionalSubmitFiles) {

        /* Check context and status */
        if(mappingContext.getType() != MappingType.OUTPUT) {
            // Submit tables need output mapping; input mapping is rejected before any XML is
            // written.
            throw new IllegalArgumentException("This method requires output mapping");
        }

        /* Build lookup for known initial instances */
        HashMap<String,List<InterviewInstanceIdentifier>> knownInstsByEnt = new HashMap<String,List<InterviewInstanceIdentifier>>();
        // Known instances are grouped by entity id so that each table's deletions can be found
        // after its live instances are written.
        for(InterviewInstanceIdentifier ident : entInstMapping.getAllKnownInstances()) {
            
            /* Find or create list of instances for the given entity name */
            List<InterviewInstanceIdentifier> knownInsts = knownInstsByEnt.get(ident.getEntityId());
            if(knownInsts == null) {
                knownInsts = new ArrayList<InterviewInstanceIdentifier>();
                knownInstsByEnt.put(ident.getEntityId(), knownInsts);
            }
            
            /* Add it */
            knownInsts.add(ident);
            
        }
         
        /* Extract and write data */
        try {
            
            /* For each entity mapping */
            for(EntityMapping entMap : mappingContext.getEntities()) {
                
                /* Write instances */
                String attrs[] = { "name" };
                String vals[] = { entMap.getTableName() };
                xw.openElement("table", attrs, vals);
                
                /* Get entity */
                Rulebase rulebase = session.getRulebase();
                // The session's rulebase is looked up again for every table, and the attribute and
                // relationship lookups below use this same rulebase.
                Entity ent = entMap.getEntityForMapping(rulebase);

                /* Write instances, recording insts for later processing */
                HashSet<InterviewInstanceIdentifier> currentInsts = new HashSet<InterviewInstanceIdentifier>();
                for(EntityInstance inst : ent.getEntityInstances(session)) {
                    
                    /* Record identity */
                    InterviewInstanceIdentifier ident = new InterviewInstanceIdentifier(inst);
                    // Every live instance is recorded, and any known instance missing from this
                    // set is later written as a delete.
                    currentInsts.add(ident);
                        
                    /* Determine action */
                    String action = (entInstMapping.isKnownInstance(inst) ? "update" : "create");
                    
                    /* Get ID of instance to serialize */
                    String id = entInstMapping.getMappingInstanceName(inst);
                    
                    /* Write instance */
                    xw.openElement("row", new String[] { "id", "action" }, new String[] { id, action });
                    
                    /* For each input field-mapped mapping */
                    for(AttributeMapping attrMap : entMap.getAttributes()) {
                        
                        /* Find attribute */
                        Attribute opaAttr = attrMap.getAttributeForMapping(rulebase);
                        
                        /* Open element */
                        xw.openElement("input-field",
                                       new String[] { "name", "field-type" }, 
                                       new String[] { attrMap.getFieldName(), toAttributeEnumType(opaAttr.getValueType()) });
                        
                        /* Write value */
                        AttributeValueXmlUtils.writeAttributeValue(opaAttr.getValue(inst), opaAttr.getValueType(), xw, rulebase.getTimeZone());
                    
                        /* Close element */
                        xw.closeElement("input-field");
                        
                    }
                                

                    /* Iterate over entity mapping's output attributes. Keep track of
                     * the unique field names, report a single field for each field name. */
                    List<AttributeMapping> inputAttrs = entMap.getAfterSubmitAttributes();
                    // Output fields are rebuilt inside the row loop, so each row repeats the same
                    // field descriptions.
                    HashMap<String,Byte> uniqueInputFields = new HashMap<String,Byte>(inputAttrs.size());
                    for(AttributeMapping attrMap : inputAttrs) {
                        
                        /* Find attribute */
                        Attribute opaAttr = attrMap.getAttributeForMapping(rulebase);
                        
                        /* Find hub field name */
                        String hubId = attrMap.getFieldName();
                        
                        /* Prefer number to currency */
                        byte attrType = opaAttr.getValueType();
                        Byte existingType;
                        // The same rule as for seedable fields applies here: the first type is
                        // kept unless a number replaces a currency.
                        if((existingType = uniqueInputFields.get(hubId)) == null ||
                           (attrType == 4 && existingType == 8)) {
                           
                            /* Mark it */
                            uniqueInputFields.put(hubId, attrType);
                        }
                    }
                    
                    /* Write output-field descriptions */
                    for(Map.Entry<String, Byte> field : uniqueInputFields.entrySet()) {
                            /* Write field */
                            xw.writeElement(
                                "output-field",
                                new String[] { "name", "field-type" }, 
                                new String[] { field.getKey(), toAttributeEnumType(field.getValue()) }, 
                                null);
                        
                    }
                    
                    /* Write links */
                    for(RelationshipMapping relMap : entMap.getRelationships()) {
                    
                        /* Find relationship */
                        Relationship rel = relMap.getRelationshipForMapping(rulebase);
                        
                        /* If known, or a containment inverse (entity hierarchy navigation), write a link tag */
                        List<EntityInstance> targets = null;
                        // A known relationship writes all its targets. An unknown one writes a
                        // link only when it is an inferred containment relationship with at least
                        // one known target.
                        if(rel.isKnown(inst) == true) {
                            targets = rel.getAllTargets(inst);
                        }
                        else if(rel.isInferred() == true && rel.isContainmentRelationship() == true && rel.getKnownTargets(inst).size() > 0) {
                            targets = rel.getKnownTargets(inst);
                        }
                        
                        /* If we have targets */
                        if(targets != null) {
                        
                        
                            /* Draw the link, from source to target */
                            xw.openElement("link", 
                                            new String[] { "name", "target" },
                                            new String[] { relMap.getLinkName(), relMap.getTargetTableName() } 
                                            );
                            
                            /* Write candidate targets as 'ref' elements */
                            for(EntityInstance child : targets) {
                                
                                /* Get ID of instance in mapping */
                                String instMapId = entInstMapping.getMappingInstanceName(child);
                                
                                /* Write it */
                                xw.writeElement("ref", new String[] { "id" }, new String[] { instMapId }, null);
                            }
                    
                            /* Close element */
                            xw.closeElement("link");

                        }
                        
                    }
                    
                    /* Write interview files (if any) */
                    writeAttachments(xw, additionalSubmitFiles, inst);

                    /* Close row */
                    xw.closeElement("row");
                
                }
                
                /* Process deletions */
                List<InterviewInstanceIdentifier> knownInsts = knownInstsByEnt.get(((ent.getName())));
                // Deletions come after all live rows of the table, and only for entities that had
                // initial known instances.
                if(knownInsts != null) {
                    for(InterviewInstanceIdentifier ident : knownInsts) {
                        if(!currentInsts.contains(ident)) {
                             xw.writeElement("row", 
                                             new String[] { "id", "action" }, 
                                             new String[] { entInstMapping.getMappingInstanceName(ident), "delete" }, 
                                             null);
                        }
                    }
                }
                
                /* Close table */
                xw.closeElement("table");
            
            }
            
        }
        catch(DataWriterException ex) {
            // DataWriterExceptions, such as ones from attachments or unknown types, pass through
            // unchanged instead of being wrapped a second time.
            throw ex;
        }
        catch(Exception ex) {
            // As with seedable data, only the message of the underlying error is kept.
            throw new DataWriterException("Error writing submit data: " + ex.getMessage());
        }

    }
    
    /** Writes attachments for the given entity instance, finding interview attachments 
     *  that match this entityinstance based on the attach's owner instance identifier */
    public static void writeAttachments(XMLWriter xw, Collection<InterviewAttachment> additionalSubmitFiles, EntityInstance inst) {
        
        
        // Live uploads are listed first and matching interview attachments after them; the
        // attachments element is written only when at least one attachment exists.
        try {
            
            /* Get entity instance identifier */
            InterviewInstanceIdentifier ident = new InterviewInstanceIdentifier(inst);
            
            /* Assemble list of attachments */
            List<Attachment> attachments = new ArrayList<Attachment>();

            /* Get upload files from the live data */
            for(UploadGroup group : inst.getEntity().getUploadGroups()) {
                List<UploadFile> files = inst.getUploads(group);
                if(files != null) {
                
                    /* Add all uploaded files */
                    for(UploadFile f : files) {
                        attachments.add(new Attachment(f));
                    }
                
                }
            }
            
            /* Add interview attachments */
            if(additionalSubmitFiles != null) {
            
                /* Add matching attachments */
                for(InterviewAttachment attach : additionalSubmitFiles) {
                    // An interview attachment is included only when its owner identifier equals
                    // this instance's identifier.
                    if(ident.equals(attach.getOwnerInstanceIdentifier())) {
                        attachments.add(new Attachment(attach));
                    }
                }
            }
                        
            /* If we have attachments */
            if(attachments.size() > 0) {
                
                /* Open tag */
                xw.openElement("attachments");
                
                /* Write them */
                for(Attachment attach : attachments) {
                    writeAttachment(xw, attach);
                }
             
                /* Close tag */
                xw.closeElement("attachments");
                
            }
            
        }
        catch(IOException ex) {
            throw new DataWriterException("Error writing attachments: " + ex.getMessage(), ex);
        }
        
    }
    
    
    /** Writes an attachment to the given writer */
    public static void writeAttachment(XMLWriter xw, Attachment attachment) {
        // A null name or description is written as an empty string; the file name is written as
        // returned.
        try {
                        
            /* Write element */
            xw.openElement("attachment", 
                            new String[] { "name", "filename", "description" }, 
                            new String[] {  
                                            attachment.getName() != null ? attachment.getName() : "",
                                            attachment.getFileName(), 
                                            attachment.getDescription() != null ? attachment.getDescription() : ""
                                            }
                          );
             
            /* Write content */
            xw.writeBase64Buffer(attachment.getData());
             
            /* Close tag */
            xw.closeElement("attachment");
        }
        catch(Exception ex) {
            throw new DataWriterException("Error writing attachment: " + ex.getMessage(), ex);
        }
       
    }
    
    
    /** Converts a connector type byte value to an Adapter native value */
    public static String toAttributeEnumType(byte attrType) {
        
        /* Store appropriately */
        switch(attrType) {
            
            // Unlike getTypeString in the audit writer, the combined code 12 is not accepted here
            // and raises a DataWriterException.
            case 4: 
                return "number";
                
            case 1: 
                return "boolean";
                
            case 2: 
                return "text";
                
            case 8: 
                return "currency";
                
            case 16: 
                return "date";
                
            case 64:
                return "datetime";
                
            case -128:
                return "timeofday";
                
            default: 
                throw new DataWriterException("Unrecognised attribute type: " + attrType);
        }
        
    }
    

}
