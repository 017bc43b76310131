/*
 * Bean for one stored project version: its id, number, creation time, description and creator user
 * name, set and read through accessors.
 */
package com.oracle.determinations.hub.model;

import java.util.Date;

/**
 * One stored version of a hub project.
 */
public class ProjectVersion
{
    private int    id;

    private int    versionNumber;

    /**
     * The Date is mutable and held as given, so anyone sharing the object sees the others'
     * changes.
     */
    private Date   creationDate;

    private String description;

    private String creatorUserName;

    public int getId()
    {
        return this.id;
    }

    public void setId(final int id)
    {
        this.id = id;
    }

    public int getVersionNumber()
    {
        return this.versionNumber;
    }

    public void setVersionNumber(final int versionNumber)
    {
        this.versionNumber = versionNumber;
    }

    public Date getCreationDate()
    {
        return this.creationDate;
    }

    public void setCreationDate(final Date creationDate)
    {
        this.creationDate = creationDate;
    }

    public String getDescription()
    {
        return this.description;
    }

    public void setDescription(final String description)
    {
        this.description = description;
    }

    public String getCreatorUserName()
    {
        return this.creatorUserName;
    }

    public void setCreatorUserName(final String creatorUserName)
    {
        this.creatorUserName = creatorUserName;
    }

    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder("ProjectVersion { id = ");
        // Shows only the id, number and creator; the date and description are left out.
        sb.append(this.id).append(", versionNumber = ").append(this.versionNumber);
        sb.append(", creatorUserName = '").append(this.creatorUserName).append("' }");
        return sb.toString();
    }
}
