/*
 * Stand-in for the rules engine host: an instance of an entity in a session. Plain in-memory object holding
 * its attribute values, relationship targets, uploaded files and contained children.
 */
package com.oracle.determinations.engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EntityInstance
{
    private final Session session;
    private final Entity entity;
    private final EntityInstance parent;
    private final int identifier;
    private String name;
    private final Map<String, Object> values = new HashMap<String, Object>();
    private final Set<String> userSetAttributes = new HashSet<String>();
    private final Map<String, List<EntityInstance>> relationshipTargets = new HashMap<String, List<EntityInstance>>();
    private final Map<Entity, List<EntityInstance>> children = new LinkedHashMap<Entity, List<EntityInstance>>();
    private final Set<Entity> completeContainments = new HashSet<Entity>();
    private final Map<String, List<UploadFile>> uploads = new HashMap<String, List<UploadFile>>();

    EntityInstance(Session session, Entity entity, EntityInstance parent, int identifier, String name)
    {
        this.session = session;
        this.entity = entity;
        this.parent = parent;
        this.identifier = identifier;
        this.name = name;
    }

    public Session getSession()
    {
        return session;
    }

    public Entity getEntity()
    {
        return entity;
    }

    public EntityInstance getParent()
    {
        return parent;
    }

    /** The number of the instance, unique within its session. */
    public int getIdentifier()
    {
        return identifier;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public Object getAttributeValue(String attributeName)
    {
        return requireAttribute(attributeName).getValue(this);
    }

    public void setAttributeValue(String attributeName, Object value)
    {
        requireAttribute(attributeName).setValue(this, value);
    }

    private Attribute requireAttribute(String attributeName)
    {
        Attribute attr = entity.getAttribute(attributeName);
        if (attr == null)
        {
            throw new IllegalArgumentException("Attribute '" + attributeName + "' does not exist in entity '" + entity.getName() + "'");
        }
        return attr;
    }

    /** The contained child instances of the given child entity. */
    public List<EntityInstance> getChildren(Entity childEntity)
    {
        List<EntityInstance> list = children.get(childEntity);
        return list != null ? new ArrayList<EntityInstance>(list) : new ArrayList<EntityInstance>();
    }

    /** Marks whether all the children of the given entity are known (the containment is complete). */
    public void markContainmentComplete(boolean complete, Entity childEntity)
    {
        if (complete)
        {
            completeContainments.add(childEntity);
        }
        else
        {
            completeContainments.remove(childEntity);
        }
    }

    public boolean isContainmentComplete(Entity childEntity)
    {
        return completeContainments.contains(childEntity);
    }

    public List<UploadFile> getUploads(UploadGroup group)
    {
        return getUploads(group.getName());
    }

    public List<UploadFile> getUploads(String groupName)
    {
        List<UploadFile> files = uploads.get(groupName);
        return files != null ? new ArrayList<UploadFile>(files) : new ArrayList<UploadFile>();
    }

    /** Adds a file uploaded into the group for this instance. */
    public void addUpload(UploadGroup group, UploadFile file)
    {
        List<UploadFile> files = uploads.get(group.getName());
        if (files == null)
        {
            uploads.put(group.getName(), files = new ArrayList<UploadFile>());
        }
        files.add(file);
    }

    Map<String, Object> getValues()
    {
        return values;
    }

    Set<String> getUserSetAttributes()
    {
        return userSetAttributes;
    }

    Map<String, List<EntityInstance>> getRelationshipTargets()
    {
        return relationshipTargets;
    }

    void addChild(EntityInstance child)
    {
        List<EntityInstance> list = children.get(child.getEntity());
        if (list == null)
        {
            children.put(child.getEntity(), list = new ArrayList<EntityInstance>());
        }
        list.add(child);
    }

    void removeChild(EntityInstance child)
    {
        List<EntityInstance> list = children.get(child.getEntity());
        if (list != null)
        {
            list.remove(child);
        }
    }

    @Override
    public String toString()
    {
        return entity.getName() + "[" + name + "]";
    }
    /* ADDED-BY-005: members the web interview library calls */
    /** The instance this one is contained in (null for the global instance). */
    public EntityInstance getContainingEntityInstance()
    {
        return parent;
    }

    /** Replaces the files uploaded into the group for this instance. */
    public void setUploads(UploadGroup group, List<UploadFile> files)
    {
        uploads.put(group.getName(), new ArrayList<UploadFile>(files));
    }

    /* A copy of the instance's data, for a transaction to be rolled back to. */
    Object[] saveState()
    {
        Map<String, List<EntityInstance>> targets = new HashMap<String, List<EntityInstance>>();
        for (Map.Entry<String, List<EntityInstance>> e : relationshipTargets.entrySet())
        {
            targets.put(e.getKey(), new ArrayList<EntityInstance>(e.getValue()));
        }
        Map<Entity, List<EntityInstance>> kids = new LinkedHashMap<Entity, List<EntityInstance>>();
        for (Map.Entry<Entity, List<EntityInstance>> e : children.entrySet())
        {
            kids.put(e.getKey(), new ArrayList<EntityInstance>(e.getValue()));
        }
        return new Object[] {new HashMap<String, Object>(values), new HashSet<String>(userSetAttributes), targets, kids,
                new HashSet<Entity>(completeContainments), new HashMap<String, List<UploadFile>>(uploads), name};
    }

    @SuppressWarnings("unchecked")
    void restoreState(Object[] state)
    {
        values.clear();
        values.putAll((Map<String, Object>)state[0]);
        userSetAttributes.clear();
        userSetAttributes.addAll((Set<String>)state[1]);
        relationshipTargets.clear();
        relationshipTargets.putAll((Map<String, List<EntityInstance>>)state[2]);
        children.clear();
        children.putAll((Map<Entity, List<EntityInstance>>)state[3]);
        completeContainments.clear();
        completeContainments.addAll((Set<Entity>)state[4]);
        uploads.clear();
        uploads.putAll((Map<String, List<UploadFile>>)state[5]);
        name = (String)state[6];
    }
}
