/*
 * Stand-in for the rules engine host: a rules session over a rulebase, holding its entity instances in memory.
 */
package com.oracle.determinations.engine;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.HashMap;

public class Session
{
    private final Rulebase rulebase;
    private final String language;
    private final Map<Entity, List<EntityInstance>> instances = new LinkedHashMap<Entity, List<EntityInstance>>();
    private final EntityInstance globalInstance;
    private int nextIdentifier = 0;

    public Session(Rulebase rulebase, String language)
    {
        this.rulebase = rulebase;
        this.language = language;
        this.globalInstance = register(new EntityInstance(this, rulebase.getGlobalEntity(), null, nextIdentifier++,
                rulebase.getGlobalEntity().getName()));
    }

    public Rulebase getRulebase()
    {
        return rulebase;
    }

    public String getLanguage()
    {
        return language;
    }

    public EntityInstance getGlobalEntityInstance()
    {
        return globalInstance;
    }

    public List<EntityInstance> getEntityInstances(Entity entity)
    {
        List<EntityInstance> list = instances.get(entity);
        return list != null ? new ArrayList<EntityInstance>(list) : new ArrayList<EntityInstance>();
    }

    /** Creates an instance of the entity contained in the parent instance (named after its entity and number). */
    public EntityInstance createEntityInstance(Entity entity, EntityInstance parent)
    {
        if (entity.isGlobal())
        {
            throw new IllegalArgumentException("The global instance already exists");
        }
        if (parent == null || parent.getEntity() != entity.getParentEntity() || parent.getSession() != this)
        {
            throw new IllegalArgumentException("An instance of '" + entity.getName() + "' must be contained in an instance of '"
                    + entity.getParentEntity().getName() + "' of this session");
        }
        int id = nextIdentifier++;
        EntityInstance inst = register(new EntityInstance(this, entity, parent, id, entity.getName() + id));
        parent.addChild(inst);
        return inst;
    }

    /** Deletes the instance, its contained children, and removes it from the targets of every relationship. */
    public void deleteEntityInstance(EntityInstance instance)
    {
        if (instance == globalInstance)
        {
            throw new IllegalArgumentException("The global instance can not be deleted");
        }
        for (Entity child : instance.getEntity().getChildEntities())
        {
            for (EntityInstance childInst : instance.getChildren(child))
            {
                deleteEntityInstance(childInst);
            }
        }
        List<EntityInstance> list = instances.get(instance.getEntity());
        if (list == null || !list.remove(instance))
        {
            return;
        }
        instance.getParent().removeChild(instance);
        for (List<EntityInstance> entityInstances : instances.values())
        {
            for (EntityInstance other : entityInstances)
            {
                for (List<EntityInstance> targets : other.getRelationshipTargets().values())
                {
                    targets.remove(instance);
                }
            }
        }
    }

    private EntityInstance register(EntityInstance inst)
    {
        List<EntityInstance> list = instances.get(inst.getEntity());
        if (list == null)
        {
            instances.put(inst.getEntity(), list = new ArrayList<EntityInstance>());
        }
        list.add(inst);
        return inst;
    }

    /* Replaces each %attribute% in text by the formatted value of that attribute of the instance. */
    static String substitute(String text, EntityInstance instance)
    {
        if (text == null)
        {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        int pos = 0;
        while (true)
        {
            int start = text.indexOf('%', pos);
            int end = start >= 0 ? text.indexOf('%', start + 1) : -1;
            if (end < 0)
            {
                sb.append(text, pos, text.length());
                return sb.toString();
            }
            Attribute attr = instance.getEntity().getAttribute(text.substring(start + 1, end));
            sb.append(text, pos, start);
            if (attr != null)
            {
                sb.append(attr.getFormattedValue(instance));
            }
            else
            {
                sb.append(text, start, end + 1);
            }
            pos = end + 1;
        }
    }
    /* ADDED-BY-005: members the web interview library calls */
    /** A copy of the session's data, for a transaction to be rolled back to. */
    public Object saveState()
    {
        Map<EntityInstance, Object[]> state = new HashMap<EntityInstance, Object[]>();
        Map<Entity, List<EntityInstance>> lists = new LinkedHashMap<Entity, List<EntityInstance>>();
        for (Map.Entry<Entity, List<EntityInstance>> e : instances.entrySet())
        {
            lists.put(e.getKey(), new ArrayList<EntityInstance>(e.getValue()));
            for (EntityInstance inst : e.getValue())
            {
                state.put(inst, inst.saveState());
            }
        }
        return new Object[] {lists, state, nextIdentifier};
    }

    /** Puts the session's data back as saveState copied it. */
    @SuppressWarnings("unchecked")
    public void restoreState(Object saved)
    {
        Object[] parts = (Object[])saved;
        instances.clear();
        instances.putAll((Map<Entity, List<EntityInstance>>)parts[0]);
        for (Map.Entry<EntityInstance, Object[]> e : ((Map<EntityInstance, Object[]>)parts[1]).entrySet())
        {
            e.getKey().restoreState(e.getValue());
        }
        nextIdentifier = (Integer)parts[2];
    }
    /* ADDED-BY-006: members the mobile interview page calls */
    private int lastStateHash;
    private long stateCount;

    /**
     * The number of changes to the session's data (instances and attribute values) seen so far: it
     * moves on whenever the data differs from what the previous call saw.
     */
    public long getStateCount()
    {
        List<Object> state = new ArrayList<Object>();
        for (List<EntityInstance> list : instances.values())
        {
            for (EntityInstance inst : list)
            {
                state.add(inst);
                state.add(new HashMap<String, Object>(inst.getValues()));
                state.add(new ArrayList<String>(inst.getUserSetAttributes()));
            }
        }
        int hash = state.hashCode();
        if (hash != lastStateHash)
        {
            lastStateHash = hash;
            stateCount++;
        }
        return stateCount;
    }
}
