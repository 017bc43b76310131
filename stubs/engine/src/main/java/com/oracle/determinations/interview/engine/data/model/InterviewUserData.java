/*
 * Stand-in for the interview engine host: the data of a transaction between an interview and a data source,
 * i.e. the entity instances to create, update or delete (the global instance always being present), and
 * which containments are complete.
 */
package com.oracle.determinations.interview.engine.data.model;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class InterviewUserData
{
    private final LinkedHashMap<InterviewInstanceIdentifier, InterviewEntityInstance> instances =
            new LinkedHashMap<InterviewInstanceIdentifier, InterviewEntityInstance>();
    private final Set<String> completeContainments = new HashSet<String>();

    public InterviewUserData()
    {
        createInstance(InterviewInstanceIdentifier.GLOBAL_IDENTIFIER, null);
    }

    public InterviewEntityInstance getGlobalInstance()
    {
        return instances.get(InterviewInstanceIdentifier.GLOBAL_IDENTIFIER);
    }

    public InterviewEntityInstance createInstance(InterviewInstanceIdentifier identifier, InterviewInstanceIdentifier parent)
    {
        return createInstance(identifier, parent, (byte)0);
    }

    /** Creates (or replaces) the data of an instance; action is the code of what the transaction does with it. */
    public InterviewEntityInstance createInstance(InterviewInstanceIdentifier identifier, InterviewInstanceIdentifier parent, byte action)
    {
        InterviewEntityInstance inst = new InterviewEntityInstance(identifier, parent, action);
        inst.setOwnerDataSet(this);
        instances.put(identifier, inst);
        return inst;
    }

    public InterviewEntityInstance findInstance(InterviewInstanceIdentifier identifier)
    {
        return instances.get(identifier);
    }

    public InterviewEntityInstance findInstance(String entityId, String instanceName)
    {
        return instances.get(new InterviewInstanceIdentifier(entityId, instanceName));
    }

    public List<InterviewEntityInstance> getInstancesForEntity(String entityId)
    {
        List<InterviewEntityInstance> result = new ArrayList<InterviewEntityInstance>();
        for (InterviewEntityInstance inst : instances.values())
        {
            if (inst.getEntityId().equals(entityId))
            {
                result.add(inst);
            }
        }
        return result;
    }

    public Map<String, List<InterviewEntityInstance>> getAllInstancesByEntity()
    {
        Map<String, List<InterviewEntityInstance>> result = new LinkedHashMap<String, List<InterviewEntityInstance>>();
        for (InterviewEntityInstance inst : instances.values())
        {
            List<InterviewEntityInstance> list = result.get(inst.getEntityId());
            if (list == null)
            {
                result.put(inst.getEntityId(), list = new ArrayList<InterviewEntityInstance>());
            }
            list.add(inst);
        }
        return result;
    }

    /** Marks whether all the children of the given entity contained in the instance are in this data. */
    public void setContainmentComplete(InterviewInstanceIdentifier parent, String childEntityId, boolean complete)
    {
        String key = parent.getEntityId() + '\u0000' + parent.getInstanceName() + '\u0000' + childEntityId;
        if (complete)
        {
            completeContainments.add(key);
        }
        else
        {
            completeContainments.remove(key);
        }
    }

    public boolean isContainmentComplete(InterviewInstanceIdentifier parent, String childEntityId)
    {
        return completeContainments.contains(parent.getEntityId() + '\u0000' + parent.getInstanceName() + '\u0000' + childEntityId);
    }
    /* ADDED-BY-005: members the web interview library calls */
    /** Creates the data of an instance; the name (may be null) is not used by the plain stand-in. */
    public InterviewEntityInstance createInstance(InterviewInstanceIdentifier identifier, InterviewInstanceIdentifier parent,
            Object name, byte action)
    {
        return createInstance(identifier, parent, action);
    }

    public InterviewEntityInstance getOrCreateInstance(InterviewInstanceIdentifier identifier, InterviewInstanceIdentifier parent)
    {
        InterviewEntityInstance inst = findInstance(identifier);
        return inst != null ? inst : createInstance(identifier, parent);
    }
}
