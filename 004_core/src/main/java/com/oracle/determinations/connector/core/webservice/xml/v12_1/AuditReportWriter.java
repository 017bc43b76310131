/*
 * Serialises decision reports for chosen attributes into XML, one report per entity instance whose
 * value is known. writeAuditReports walks each attribute and each instance of its entity, and
 * hands each pair to writeAttributeAudit. writeAttributeAudit builds the report tree and passes
 * its root to writeReportNode, which recurses depth-first. That walk shares one set of node ids
 * per report, so a node repeated in the tree is written in full once and as a reference after
 * that. Any failure is rethrown as a DataWriterException naming the attribute and instance.
 */
package com.oracle.determinations.connector.core.webservice.xml.v12_1;

import com.oracle.determinations.connector.core.webservice.exceptions.DataWriterException;
import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.DecisionReportNode;
import com.oracle.determinations.engine.DecisionReportOptions;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.RelationshipType;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.engine.xds.AttributeValueXmlUtils;
import com.oracle.determinations.util.datetime.YearMonthDay;
import com.oracle.determinations.util.datetime.YearMonthDayFormatter;
import com.oracle.determinations.util.xml.XMLAttributes;
import com.oracle.determinations.util.xml.XMLWriter;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;

/** Writes audit reports */
public final class AuditReportWriter {

    
    // ------------------
    // PUBLIC OPERATIONS
    // ------------------
    
    
    /** Writes the reports for the given attributes and session, to the given writer */
    public static void writeAuditReports(XMLWriter xw, List<Attribute> auditAttrs, Session session) {
        /* Iterate the attributes */
        try {
            // Each attribute's reports are written for every instance of its entity, in the order
            // the session returns them. Each call to writeAttributeAudit starts a new proven set,
            // so references never cross from one report to another.
            for(Attribute attr : auditAttrs) {
                
                /* Iterate the instances for this attribute's entity */
                for(Object inst : attr.getEntity().getEntityInstances(session)) {
                    
                    /* Write the report */
                    writeAttributeAudit(xw, attr, (EntityInstance) inst);
                    
                }
                
            }
            
        }
        catch(Exception ex) {
            // This also catches the DataWriterException thrown by writeAttributeAudit and wraps it
            // again, so the outer message holds both prefixes.
            throw new DataWriterException("Error writing audit reports: " + ex.getMessage(), ex);
        }
        
    }

    /** Writes the report for the given attribute and entity instance */
    public static void writeAttributeAudit(XMLWriter xw, Attribute attr, EntityInstance inst) {
        // IllegalArgumentException from the type lookups and IOException from the writer both land
        // in the catch below. They are rethrown with the attribute, entity and instance names.
        try {
            
            /* Only report attributes whose value is not unknown */
            if(attr.isUnknown(inst) == false) {
                
                /* Generate the audit report */
                DecisionReportOptions opts = 
                    DecisionReportOptions.RELEVANT.withInvisible(true).withSilent(true);
                // RELEVANT is widened with invisible and silent nodes, so the report also includes
                // nodes that such flags would otherwise leave out.
                DecisionReportNode report = 
                    attr.getDecisionReport(inst, opts);
                
                /* Write it */
                writeReportNode(xw, report, new HashSet<Integer>(), true);
                
            }
            
        }
        catch(Exception ex) {
            throw new DataWriterException("Error writing audit report for '" +
                                          attr.getName() + "' in '" +
                                          inst.getEntity().getName() + "[" + inst.getName() + "]': " +
                                          ex.getMessage(), ex);
        }
        
    }

    
    
    // --------------------
    // PRIVATE OPERATIONS
    // --------------------
    
    
    
    /** Writes the given node and its children to the given writer, recursively */
    private static void writeReportNode(XMLWriter xw, DecisionReportNode n, HashSet<Integer> alreadyProven, boolean first) throws IOException {

        /* If already proven, write a reference node instead */
        if(alreadyProven.contains(n.getNodeId()) == false) {
            
            /* Mark as proven */
            alreadyProven.add(n.getNodeId());
            
            /* Get entity instance */
            EntityInstance inst = n.getEntityInstance();
            
            /* Write according to type */
            Attribute attr = n.getAttribute();
            // A node with no attribute is treated as a relationship node. The first flag only
            // renames attribute nodes, so a root relationship node is still written as
            // relationship-node.
            if(attr != null) {
                
                /* The first node is written as the report element */
                String elName = (first == true ? "report" : "attribute-node");
                
                /* Open element */
                XMLAttributes xAttrs = new XMLAttributes(9);
                // The node id is what later already-proven-node elements point back to through
                // ref-node-id.
                xAttrs.add("node-id", n.getNodeId());              
                xAttrs.add("attribute-id", attr.getName());
                xAttrs.add("attribute-type", getTypeString(attr.getValueType()));
                xAttrs.add("entity-id", attr.getEntity().getName());
                xAttrs.add("instance-id", inst.getName());
                xAttrs.add("is-user-set", attr.isUserSet(inst));
                xAttrs.add("text", n.getAttributeText());
                // Open-ended bounds are left out. A node relevant from EARLIEST up to a real date
                // gets only end-relevance, written in ISO format.
                if(n.getStartRelevance().compareTo(YearMonthDay.EARLIEST) != 0) {
                    xAttrs.add("start-relevance", 
                               YearMonthDayFormatter.ISO_FORMATTER.format(n.getStartRelevance()));
                }
                if(n.getEndRelevance().compareTo(YearMonthDay.LATEST) != 0) {
                    xAttrs.add("end-relevance", 
                               YearMonthDayFormatter.ISO_FORMATTER.format(n.getEndRelevance()));
                }
                // The value element is written right after the opening tag, so it comes before any
                // child node inside this element.
                xw.openElement(elName, xAttrs.getAttrArray(), xAttrs.getValArray());
                
                /* Write the value */
                AttributeValueXmlUtils.writeAttributeValue(attr, inst, xw);
                
                /* Write the children */
                for(Object cn : n.getChildren()) {
                    // The node id was added to the set before this loop runs. A child that points
                    // back to an ancestor therefore becomes a reference and does not recurse
                    // without end.
                    writeReportNode(xw, (DecisionReportNode) cn, alreadyProven, false);
                }
                
                /* Close it */
                xw.closeElement(elName);
                                
            }
            else {
                
                /* Get relationship */
                Relationship rel = n.getRelationship();
                
                /* Open element */
                XMLAttributes xAttrs = new XMLAttributes(9);
                xAttrs.add("node-id", n.getNodeId());
                xAttrs.add("relationship-id", rel.getName());
                xAttrs.add("relationship-type", getRelationshipTypeString(rel.getRelationshipType()));
                xAttrs.add("source-entity-id", rel.getSourceEntity().getName());
                xAttrs.add("source-instance-id", inst.getName());
                xAttrs.add("target-entity-id", rel.getTargetEntity().getName());
                // Uncertain is tested first, so it wins even when isKnown would also be true.
                // Known comes next, and unknown is the fallback.
                if(rel.isUncertain(inst)) {
                    xAttrs.add("relationship-state", "uncertain");
                }
                else if(rel.isKnown(inst)) {
                    xAttrs.add("relationship-state", "known");
                }
                else {
                    xAttrs.add("relationship-state", "unknown");
                }
                xAttrs.add("is-user-set", rel.isUserSet(inst));
                String subText = rel.getSubstitutedText(inst);
                // The instance's substituted text is preferred. The relationship's plain text is
                // used only when no substitution is returned.
                xAttrs.add("text", (subText != null ? subText : rel.getText()));
                if(n.getStartRelevance().compareTo(YearMonthDay.EARLIEST) != 0) {
                    xAttrs.add("start-relevance", 
                               YearMonthDayFormatter.ISO_FORMATTER.format(n.getStartRelevance()));
                }
                if(n.getEndRelevance().compareTo(YearMonthDay.LATEST) != 0) {
                    xAttrs.add("end-relevance", 
                               YearMonthDayFormatter.ISO_FORMATTER.format(n.getEndRelevance()));
                }
                List<EntityInstance> targets = rel.getAllTargets(inst);
                // The && binds tighter than the ||. The element is opened when there is at least
                // one target or at least one child. Otherwise the attributes go on a single empty
                // element.
                if(targets != null && targets.size() != 0 || n.getChildren().size() != 0) {
                    xw.openElement("relationship-node", xAttrs.getAttrArray(), xAttrs.getValArray());

                    /* Write the targets */
                    if(targets != null) {
                        for(EntityInstance target : targets) {
                            // If the target's entity has an identifying attribute, its formatted
                            // value for that target is the display text. Otherwise the instance
                            // name is used.
                            String text = (target.getEntity().getIdentifyingAttribute() != null ?
                                           target.getEntity().getIdentifyingAttribute().getFormattedValue(target) :
                                           target.getName());
                            // Targets are written before child nodes, so inside the relationship
                            // element the entity-node entries come first.
                            xw.writeElement("entity-node",
                                            new String[] { "instance-id", "text" },
                                            new String[] { target.getName(), text });
                        }
                    }

                    /* Write the children */
                    for(Object cn : n.getChildren()) {
                        writeReportNode(xw, (DecisionReportNode) cn, alreadyProven, false);
                    }
                    
                    /* Close it */
                    xw.closeElement("relationship-node");
                }
                else {
                    // A relationship with no targets and no children still gets an element, so its
                    // state and text stay in the report.
                    xw.writeElement("relationship-node", xAttrs.getAttrArray(), xAttrs.getValArray());
                }
                
                
                
            }            
            
        }
        else {
            
            /* Write node */
            xw.writeElement("already-proven-node",
                            new String[] { "ref-node-id" },
                            new String[] { Integer.toString(n.getNodeId()) });
            
        }
        
    }
    

    /** Returns the string representing the given attribute value type */
    private static String getTypeString(byte type) {
        // Maps the attribute's value-type byte to the type string written in attribute-type. A
        // byte not listed here throws, and writeAttributeAudit wraps that into a
        // DataWriterException.
        switch(type) {
            case 1:
                return "boolean";
            case 8: 
                return "currency";
            case 4: 
                return "number";
            case 12:
                return "number or currency";
            case 2:
                return "text";
            case 16:
                return "date";
            case 64:
                return "datetime";
            case -128:
                return "timeofday";
            default:
                throw new IllegalArgumentException("invalid type: " + type);
        }
    }

    /** Returns the string for the relationship type */
    private static String getRelationshipTypeString(RelationshipType type) {
        // Each of the four known types is matched by identity and mapped to its name. Any other
        // type throws, which fails the whole report that holds this node.
        if(type == RelationshipType.MANY_TO_MANY) {
            return "ManyToMany";
        }
        else if(type == RelationshipType.MANY_TO_ONE) {
            return "ManyToOne";
        }
        else if(type == RelationshipType.ONE_TO_MANY) {
            return "OneToMany";
        }
        else if(type == RelationshipType.ONE_TO_ONE) {
            return "OneToOne";
        }
        else {
            throw new IllegalArgumentException("Unrecognised type: " + type.toString());
        }
    }
    

}
