/*
 * Plain bean for a hub project, filled through setters and read through getters;
 * getCollectionNames fulfils HubCollectionMember.
 */
package com.oracle.determinations.hub.model;

import java.util.Date;
import java.util.Set;

/**
 * A hub project: its name, description and latest version, and the collections it belongs to.
 */
public class Project implements HubCollectionMember
{
    private int            id;

    private String         name;

    private String         description;

    private Date           lastUpdated;

    /**
     * Null until the first version has been created.
     */
    private Integer        latestVersionNumber;

    /**
     * Set independently of latestVersionNumber; nothing in this class keeps the two in step.
     */
    private ProjectVersion latestVersion;

    /**
     * Stored as given rather than copied, so later changes by the caller show through; null until
     * set.
     */
    private Set<String>    collectionNames;

    public int getId()
    {
        return this.id;
    }

    public void setId(final int id)
    {
        this.id = id;
    }

    public String getName()
    {
        return this.name;
    }

    public void setName(final String name)
    {
        this.name = name;
    }

    public String getDescription()
    {
        return this.description;
    }

    public void setDescription(final String description)
    {
        this.description = description;
    }

    public Date getLastUpdated()
    {
        return this.lastUpdated;
    }

    public void setLastUpdated(final Date lastUpdated)
    {
        this.lastUpdated = lastUpdated;
    }

    public Integer getLatestVersionNumber()
    {
        return this.latestVersionNumber;
    }

    public void setLatestVersionNumber(final Integer latestVersionNumber)
    {
        this.latestVersionNumber = latestVersionNumber;
    }

    public ProjectVersion getLatestVersion()
    {
        return this.latestVersion;
    }

    public void setLatestVersion(final ProjectVersion latestVersion)
    {
        this.latestVersion = latestVersion;
    }

    @Override
    public Set<String> getCollectionNames()
    {
        return this.collectionNames;
    }

    public void setCollectionNames(final Set<String> collectionNames)
    {
        this.collectionNames = collectionNames;
    }

    @Override
    public String toString()
    {
        // Lists only the id, name, latest version number and collections; the description, the
        // date and the version object are left out.
        final StringBuilder sb = new StringBuilder("Project { id = ");
        sb.append(this.id).append(", name = '").append(this.name);
        sb.append("', latestVersionNumber = ").append(this.latestVersionNumber);
        sb.append(", collections = ").append(this.collectionNames).append(" }");
        return sb.toString();
    }
}
