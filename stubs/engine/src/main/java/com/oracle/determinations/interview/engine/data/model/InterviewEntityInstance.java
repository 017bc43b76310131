/*
 * Stand-in for the interview engine host: the data of one entity instance in a data transaction (attribute
 * values and relationship targets by instance name) that the runtime applies to the interview.
 */
package com.oracle.determinations.interview.engine.data.model;

import com.oracle.determinations.engine.Uncertain;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import com.oracle.determinations.engine.UploadFile;
import java.util.HashMap;

public class InterviewEntityInstance
{
    private final InterviewInstanceIdentifier identifier;
    private final InterviewInstanceIdentifier parentIdentifier;
    private final byte action;
    private final Map<String, Object> attributeValues = new LinkedHashMap<String, Object>();
    private final Map<String, List<String>> relationships = new LinkedHashMap<String, List<String>>();

    InterviewEntityInstance(InterviewInstanceIdentifier identifier, InterviewInstanceIdentifier parentIdentifier, byte action)
    {
        this.identifier = identifier;
        this.parentIdentifier = parentIdentifier;
        this.action = action;
    }

    public InterviewInstanceIdentifier getIdentifier()
    {
        return identifier;
    }

    public InterviewInstanceIdentifier getParentIdentifier()
    {
        return parentIdentifier;
    }

    public String getEntityId()
    {
        return identifier.getEntityId();
    }

    public String getInstanceName()
    {
        return identifier.getInstanceName();
    }

    /** What the transaction does with the instance (the code given when it was created). */
    public byte getAction()
    {
        return action;
    }

    public boolean hasAttributeValue(String attributeName)
    {
        return attributeValues.containsKey(attributeName);
    }

    public boolean isAttributeUncertain(String attributeName)
    {
        return attributeValues.get(attributeName) == Uncertain.INSTANCE;
    }

    public void setAttribute(String attributeName, Object value)
    {
        attributeValues.put(attributeName, value);
    }

    public void setAttributeValue(String attributeName, Object value)
    {
        attributeValues.put(attributeName, value);
    }

    public Object getAttributeValue(String attributeName)
    {
        return attributeValues.get(attributeName);
    }

    /** Sets the targets of the relationship, by instance name. */
    public void setRelationship(String relationshipName, List<String> targetInstanceNames)
    {
        relationships.put(relationshipName, new ArrayList<String>(targetInstanceNames));
    }

    /** Sets the relationship to be known with no targets. */
    public void setEmptyRelationship(String relationshipName)
    {
        relationships.put(relationshipName, new ArrayList<String>());
    }

    /** The target instance names set for the relationship, or null when it was not set. */
    public List<String> getRelationship(String relationshipName)
    {
        return relationships.get(relationshipName);
    }
    /* ADDED-BY-005: members the web interview library calls */
    private InterviewUserData ownerDataSet;
    private final Map<String, List<UploadFile>> uploads = new LinkedHashMap<String, List<UploadFile>>();
    private UploadFile newSignature;
    private boolean signatureDelete;

    void setOwnerDataSet(InterviewUserData ownerDataSet)
    {
        this.ownerDataSet = ownerDataSet;
    }

    /** The transaction data this instance belongs to. */
    public InterviewUserData getOwnerDataSet()
    {
        return ownerDataSet;
    }

    /** The attribute values set, by attribute name. */
    public Map<String, Object> getAttributeValues()
    {
        return attributeValues;
    }

    /** The relationship targets set, by relationship name. */
    public Map<String, List<String>> getRelationshipsById()
    {
        return relationships;
    }

    /** Sets the files of an upload group of the instance. */
    public void setUploads(String groupName, List<UploadFile> files)
    {
        uploads.put(groupName, files);
    }

    public Map<String, List<UploadFile>> getUploads()
    {
        return uploads;
    }

    public void setNewSignature(UploadFile signature)
    {
        this.newSignature = signature;
    }

    public UploadFile getNewSignature()
    {
        return newSignature;
    }

    public void markSignatureDelete()
    {
        this.signatureDelete = true;
    }

    public boolean isSignatureDelete()
    {
        return signatureDelete;
    }
    /* ADDED-BY-005-2: more members the web interview library calls */
    /** The instances of the entity in the same transaction data that this instance contains. */
    public List<InterviewEntityInstance> getChildren(String entityId)
    {
        List<InterviewEntityInstance> children = new ArrayList<InterviewEntityInstance>();
        for (InterviewEntityInstance inst : ownerDataSet.getInstancesForEntity(entityId))
        {
            if (identifier.equals(inst.getParentIdentifier()))
            {
                children.add(inst);
            }
        }
        return children;
    }
}
