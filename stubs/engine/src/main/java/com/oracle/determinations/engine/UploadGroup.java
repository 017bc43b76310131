/*
 * Stand-in for the rules engine host: a group of files uploaded by the user for instances of an entity.
 */
package com.oracle.determinations.engine;

public class UploadGroup
{
    private final String name;
    private final String mappingFilePrefix;

    /** Declares the group on the entity; mappingFilePrefix (may be null) can hold %attribute% substitutions. */
    public UploadGroup(Entity entity, String name, String mappingFilePrefix)
    {
        this.name = name;
        this.mappingFilePrefix = mappingFilePrefix;
        entity.addUploadGroup(this);
    }

    public String getName()
    {
        return name;
    }

    public String getMappingFilePrefix()
    {
        return mappingFilePrefix;
    }

    public String getSubstitutedFilePrefix(EntityInstance instance)
    {
        return Session.substitute(mappingFilePrefix, instance);
    }
}
