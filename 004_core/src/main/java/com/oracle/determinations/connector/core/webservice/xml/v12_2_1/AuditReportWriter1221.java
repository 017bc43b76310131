/*
 * Writes decision-report audit trails as XML. For each requested attribute, every instance of its
 * entity gets a report tree that includes relevant, invisible and silent nodes. Each tree is
 * walked depth-first and emitted as nested report, attribute-node and relationship-node elements.
 * During one tree's walk, a set of node ids is shared so that a node met a second time is written
 * only as a back-reference element. Failures are rewrapped as DataWriterException, with the
 * attribute, entity and instance names added to the message.
 */
package com.oracle.determinations.connector.core.webservice.xml.v12_2_1;

import com.oracle.determinations.connector.core.webservice.exceptions.DataWriterException;
import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.DecisionReportNode;
import com.oracle.determinations.engine.DecisionReportOptions;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.RelationshipType;
import com.oracle.determinations.engine.RuleTag;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.engine.xds.AttributeValueXmlUtils;
import com.oracle.determinations.util.datetime.YearMonthDay;
import com.oracle.determinations.util.datetime.YearMonthDayFormatter;
import com.oracle.determinations.util.xml.XMLAttributes;
import com.oracle.determinations.util.xml.XMLWriter;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;

public class AuditReportWriter1221
{
    /**
     * The outer loop runs over attributes and the inner loop over instances, so all reports for
     * one attribute come before the next attribute's. An empty attribute list writes nothing.
     */
    public static void writeAuditReports(XMLWriter xw, List<Attribute> auditAttrs, Session session) 
    {
        try {
            for (Attribute attr : auditAttrs) {
                // Instances come back as plain objects, hence the cast. Each instance gets its own
                // report tree.
                for (Object inst : attr.getEntity().getEntityInstances(session)) {
                    writeAttributeAudit(xw, attr, (EntityInstance)inst);
                }
            }
        }
        catch (Exception ex) {
            throw new DataWriterException("Error writing audit reports: " + ex.getMessage(), ex);
        }
    }
    
    public static void writeAttributeAudit(XMLWriter xw, Attribute attr, EntityInstance inst) 
    {
        try {
            // An attribute whose value is unknown for this instance produces no element at all.
            if (!attr.isUnknown(inst)) {
                DecisionReportOptions opts = DecisionReportOptions.RELEVANT.withInvisible(true).withSilent(true);
                DecisionReportNode report = attr.getDecisionReport(inst, opts);
                // A fresh set for each report means back-references never point into another
                // report. Passing first as true makes the root element "report" instead of
                // "attribute-node".
                writeReportNode(xw, report, new HashSet<Integer>(), true);
            }
        }
        catch (Exception ex) {
            throw new DataWriterException("Error writing audit report for '" +
                attr.getName() + "' in '" + inst.getEntity().getName() + "[" + inst.getName() + "]': " + ex.getMessage(), ex);
        }
    }
    
    /**
     * Recursive preorder walk. The alreadyProven set is shared across the whole recursion, so once
     * a node id is written, any later occurrence anywhere in the same tree, including inside a
     * sibling's subtree, becomes an already-proven-node reference. Only the root call passes first
     * as true.
     */
    private static void writeReportNode(XMLWriter xw, DecisionReportNode n, HashSet<Integer> alreadyProven, boolean first) 
        throws IOException 
    {
        if (!alreadyProven.contains(n.getNodeId())) {
            // The id is recorded before the children are visited, so a child that leads back to
            // this node ends as a reference rather than recursing again.
            alreadyProven.add(n.getNodeId());
            
            EntityInstance inst = n.getEntityInstance();
            Attribute attr = n.getAttribute();
            
            // A node without an attribute is handled as a relationship node in the else branch.
            if (attr != null) {
                String elName = first ? "report" : "attribute-node";
                
                // The capacity of 9 matches the most attributes this branch can add: seven fixed
                // ones plus the two optional relevance bounds.
                XMLAttributes xAttrs = new XMLAttributes(9);
                xAttrs.add("node-id", n.getNodeId());
                    
                xAttrs.add("attribute-id", attr.getName());
                xAttrs.add("attribute-type", getTypeString(attr.getValueType()));
                xAttrs.add("entity-id", attr.getEntity().getName());
                xAttrs.add("instance-id", inst.getName());
                
                xAttrs.add("is-user-set", attr.isUserSet(inst));
                xAttrs.add("text", n.getAttributeText());
                
                // A relevance bound is written only when it narrows the full range. For example, a
                // node relevant from EARLIEST to LATEST carries neither start-relevance nor
                // end-relevance.
                if (n.getStartRelevance().compareTo(YearMonthDay.EARLIEST) != 0)
                    xAttrs.add("start-relevance", YearMonthDayFormatter.ISO_FORMATTER.format(n.getStartRelevance()));
                if (n.getEndRelevance().compareTo(YearMonthDay.LATEST) != 0)
                    xAttrs.add("end-relevance", YearMonthDayFormatter.ISO_FORMATTER.format(n.getEndRelevance()));
                
                xw.openElement(elName, xAttrs.getAttrArray(), xAttrs.getValArray());
                // Inside the element, the order is reference tags, then the attribute value, then
                // the child nodes.
                writeRuleTags(xw, n);
                
                AttributeValueXmlUtils.writeAttributeValue(attr, inst, xw);
                
                for (Object cn : n.getChildren())
                    writeReportNode(xw, (DecisionReportNode)cn, alreadyProven, false);
                
                xw.closeElement(elName);
            }
                
            else {
                Relationship rel = n.getRelationship();
                
                XMLAttributes xAttrs = new XMLAttributes(9);
                xAttrs.add("node-id", n.getNodeId());
                    
                xAttrs.add("relationship-id", rel.getName());
                xAttrs.add("relationship-type", getRelationshipTypeString(rel.getRelationshipType()));
                xAttrs.add("source-entity-id", rel.getSourceEntity().getName());
                xAttrs.add("source-instance-id", inst.getName());
                xAttrs.add("target-entity-id", rel.getTargetEntity().getName());
                
                // Uncertain is tested before known, so a relationship that reports both is written
                // as uncertain.
                if (rel.isUncertain(inst))
                    xAttrs.add("relationship-state", "uncertain");
                else if (rel.isKnown(inst))
                    xAttrs.add("relationship-state", "known");
                else
                    xAttrs.add("relationship-state", "unknown");
                
                xAttrs.add("is-user-set", rel.isUserSet(inst));
                
                // Falls back to the relationship's plain text when no substituted text exists for
                // this instance.
                String subText = rel.getSubstitutedText(inst);
                xAttrs.add("text", subText != null ? subText : rel.getText());
                
                if (n.getStartRelevance().compareTo(YearMonthDay.EARLIEST) != 0)
                    xAttrs.add("start-relevance", YearMonthDayFormatter.ISO_FORMATTER.format(n.getStartRelevance()));
                if (n.getEndRelevance().compareTo(YearMonthDay.LATEST) != 0)
                    xAttrs.add("end-relevance", YearMonthDayFormatter.ISO_FORMATTER.format(n.getEndRelevance()));
                
                List<EntityInstance> targets = rel.getAllTargets(inst);
                    
                // When there are targets or child nodes, the element lists entity-node targets and
                // then the children. Otherwise it holds only the reference tags.
                if ((targets != null && targets.size() != 0) || n.getChildren().size() != 0) {
                    xw.openElement("relationship-node", xAttrs.getAttrArray(), xAttrs.getValArray());
                
                    writeRuleTags(xw, n);
                
                    if (targets != null) {
                        for (EntityInstance target : targets) {
                            // Display text is the formatted value of the target entity's
                            // identifying attribute when one exists. Otherwise it is the instance
                            // name.
                            String text = target.getEntity().getIdentifyingAttribute() != null ?
                                target.getEntity().getIdentifyingAttribute().getFormattedValue(target) :
                                target.getName();
                            
                            xw.writeElement("entity-node", 
                                new String[] { "instance-id", "text" },
                                new String[] { target.getName(), text });
                        }
                    }
                
                    for (Object cn : n.getChildren()) {
                        writeReportNode(xw, (DecisionReportNode)cn, alreadyProven, false);
                    }
                    
                    xw.closeElement("relationship-node");
                }
                else
                {
                    xw.openElement("relationship-node", xAttrs.getAttrArray(), xAttrs.getValArray());
                    writeRuleTags(xw, n);
                    xw.closeElement("relationship-node");
                }
            }
        }
        else {        
            // A repeated node is written as an empty element pointing at the id of its first
            // occurrence.
            XMLAttributes xAttrs = new XMLAttributes(1);
            xAttrs.add("ref-node-id", Integer.toString(n.getNodeId()));
            
            xw.openElement("already-proven-node", xAttrs.getAttrArray(), xAttrs.getValArray());
            xw.closeElement("already-proven-node");
        }
    }
    
    private static void writeRuleTags(XMLWriter xw, DecisionReportNode node) 
        throws IOException 
    {
        List<RuleTag> ruleTags = node.getRuleTags();
        // A null or empty tag list writes nothing, so no empty reference-tags wrapper appears.
        if (ruleTags != null && !ruleTags.isEmpty()) {
            xw.openElement("reference-tags");
            
            for (int i = 0; i < ruleTags.size(); i++)
                xw.writeElement("reference-tag", ruleTags.get(i).getTag());
                
            xw.closeElement("reference-tags");
        }
    }
    
    // maps the engine's attribute value type codes to their names
    private static String getTypeString(byte type) 
    {
        // An unlisted code throws IllegalArgumentException, which writeAttributeAudit rewraps as
        // DataWriterException.
        switch (type) {
            case 1:
                return "boolean";
            case 4:
                return "number";
            case 16:
                return "date";
            case 64:
                return "datetime";
            case -128:
                return "timeofday";
            case 2:
                return "text";
            case 12:
                return "number or currency";
            case 8:
                return "currency";
            default:
                throw new IllegalArgumentException("invalid type: " + type);
        }
    }
    
    private static String getRelationshipTypeString(RelationshipType type) 
    {
        // Compares by identity against the four known constants. Any other value throws.
        if (type == RelationshipType.MANY_TO_MANY)
            return "ManyToMany";
        if (type == RelationshipType.MANY_TO_ONE)
            return "ManyToOne";
        if (type == RelationshipType.ONE_TO_MANY)
            return "OneToMany";
        if (type == RelationshipType.ONE_TO_ONE)
            return "OneToOne";
        
        throw new IllegalArgumentException("Unrecognised type: " + type.toString());
    }
}
