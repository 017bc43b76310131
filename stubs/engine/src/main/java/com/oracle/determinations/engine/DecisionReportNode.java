/*
 * Stand-in for the rules engine host: one node of a decision report (an attribute or relationship of an
 * instance, with the nodes it was proved from). The plain engine has no rules, so the reports it makes
 * hold the node itself only, with no children and no rule tags.
 */
package com.oracle.determinations.engine;

import com.oracle.determinations.util.datetime.YearMonthDay;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class DecisionReportNode
{
    private static final AtomicInteger NEXT_NODE_ID = new AtomicInteger(1);

    private final int nodeId = NEXT_NODE_ID.getAndIncrement();
    private final EntityInstance entityInstance;
    private final Attribute attribute;
    private final Relationship relationship;
    private final List<DecisionReportNode> children = new ArrayList<DecisionReportNode>();
    private final List<RuleTag> ruleTags = new ArrayList<RuleTag>();

    /** A node for the attribute, or (attribute null) for the relationship, of the instance. */
    public DecisionReportNode(EntityInstance entityInstance, Attribute attribute, Relationship relationship)
    {
        this.entityInstance = entityInstance;
        this.attribute = attribute;
        this.relationship = relationship;
    }

    public int getNodeId()
    {
        return nodeId;
    }

    public EntityInstance getEntityInstance()
    {
        return entityInstance;
    }

    public Attribute getAttribute()
    {
        return attribute;
    }

    public Relationship getRelationship()
    {
        return relationship;
    }

    /** The attribute's text with its value, e.g. "the income = 100". */
    public String getAttributeText()
    {
        if (attribute == null)
        {
            return null;
        }
        return attribute.getStaticText(entityInstance.getSession(), SentenceForm.TEXT) + " = " + attribute.getFormattedValue(entityInstance);
    }

    public String getRelationshipText()
    {
        return relationship != null ? relationship.getSubstitutedText(entityInstance) : null;
    }

    public List<DecisionReportNode> getChildren()
    {
        return children;
    }

    public List<RuleTag> getRuleTags()
    {
        return ruleTags;
    }

    /** Plain stand-in: values do not change over time, so a value is relevant for all dates. */
    public YearMonthDay getStartRelevance()
    {
        return YearMonthDay.EARLIEST;
    }

    public YearMonthDay getEndRelevance()
    {
        return YearMonthDay.LATEST;
    }
}
