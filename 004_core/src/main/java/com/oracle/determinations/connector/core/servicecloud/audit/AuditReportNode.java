/*
 * A mutable tree node for an audit report, holding an id, display text, a node type, an optional
 * reference to another node's id, rule tags joined into one string, and an ordered list of
 * children. Callers build the tree by constructing nodes with a type and linking them through
 * addChildNode. A consumer then walks getChildNodes and uses the is* checks to choose how each
 * node is shown, reading values through the AsHtml getters, which pass them through
 * HTMLUtils.encode.
 */
package com.oracle.determinations.connector.core.servicecloud.audit;

import com.oracle.determinations.engine.RuleTag;
import com.oracle.determinations.util.text.HTMLUtils;

import java.util.LinkedList;
import java.util.List;

/**
 * Data structure hierarchy easily consumed by velocity to generate an HTML report.
 */
public class AuditReportNode {


    private String id;
    private String refId;
    private boolean refProof;
    private String nodeText;
    private NodeType nodeType;
    /**
     * Holds tag names joined by semicolons, and stays empty until setRuleTags receives a non-empty
     * list.
     */
    private String ruleTagsText = ""; // text version of rule tags
    private List<AuditReportNode> childNodes = new LinkedList<AuditReportNode>();


    public AuditReportNode(NodeType nodeType) {
        this.nodeType = nodeType;
    }

    public void addChildNode(AuditReportNode child) {
        this.childNodes.add(child);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getIdAsHtml() {
        return HTMLUtils.encode(id);
    }

    public String getRefId() {
        return refId;
    }

    public String getRefIdAsHtml() {
        return HTMLUtils.encode(refId);
    }

    /**
     * Returns the live list, so children added through it also count for hasChildNodes.
     */
    public List<AuditReportNode> getChildNodes() {
        return childNodes;
    }

    public boolean hasChildNodes() {
        return childNodes.size() > 0;
    }

    public boolean isAttr() {
        return nodeType == NodeType.ATTRIBUTE;
    }

    public String getNodeText() {
        return nodeText;
    }

    public void setNodeText(String nodeText) {
        this.nodeText = nodeText;
    }

    public String getNodeTextAsHtml() {
        return HTMLUtils.encode(nodeText);
    }

    /**
     * The fixed text depends only on the flag stored by setRefId, so setRefId("n3", true) yields
     * "See above for proof".
     */
    public String getRefTextAsHtml() {
        if (refProof) {
            return "See above for proof";
        } else {
            return "See above";
        }
    }

    public void setRefId(String refId, boolean isProof) {
        this.refId = refId;
        this.refProof = isProof;
    }

    public void setNodeType(NodeType nodeType) {
        this.nodeType = nodeType;
    }

    /**
     * Resetting first makes a second call replace the earlier tags rather than append. The
     * separator is empty before the first tag, so tags a and b give "a;b", and null gives "".
     */
    public void setRuleTags(List<RuleTag> ruleTags) {
        ruleTagsText = "";
        if (ruleTags != null) {
            String separator = "";
            for (int i = 0; i < ruleTags.size(); i++) {
                RuleTag ruleTag = ruleTags.get(i);
                ruleTagsText += separator;
                ruleTagsText += ruleTag.getTag();
                separator = ";";
            }
        }
    }

    public String getRuleTagText() {
        return HTMLUtils.encode(ruleTagsText);
    }

    public boolean isEntityInstance() {
        return nodeType == NodeType.ENTITY_INSTANCE;
    }

    public boolean isDecision() {
        return nodeType == NodeType.DECISION;
    }

    public boolean isReference() {
        return nodeType == NodeType.REFERENCE;
    }

    /**
     * ROOT has no is* check, so a ROOT node answers false to all four.
     */
    enum NodeType {ATTRIBUTE, ENTITY_INSTANCE, DECISION, REFERENCE, ROOT}

}
