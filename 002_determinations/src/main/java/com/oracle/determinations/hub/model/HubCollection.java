/*
 * Immutable value holding a collection's id, a required name, an optional description and a status
 * code from the three STATUS constants. Equality and hashing cover all four fields, and a null
 * description equals only another null. Static helpers turn collections into a sorted name set and
 * a status code into its lowercase text, which toString also uses.
 */
package com.oracle.determinations.hub.model;

import java.util.Objects;
import java.util.SortedSet;
import java.util.TreeSet;

public final class HubCollection
{
  public static final int STATUS_ENABLED = 0;
  public static final int STATUS_DISABLED = 1;
  public static final int STATUS_DELETED = 2;

  private final int m_Id;
  private final String m_Name;
  private final String m_Description;
  private final int m_Status;

  public HubCollection(String name, String description, int status)
  {
    // The three-argument form always stores -1 as the id, so two such objects with equal names,
    // descriptions and statuses compare equal.
    m_Id = -1;
    m_Name = Objects.requireNonNull(name, "Name must be non-null");
    m_Description = description;
    m_Status = status;
  }

  public HubCollection(int id, String name, String description, int status)
  {
    m_Id = id;
    m_Name = Objects.requireNonNull(name, "Name must be non-null");
    m_Description = description;
    m_Status = status;
  }

  public int getId()
  {
    return m_Id;
  }

  public String getName()
  {
    return m_Name;
  }

  public String getDescription()
  {
    return m_Description;
  }

  public int getStatus()
  {
    return m_Status;
  }

  @Override
  public boolean equals(Object o)
  {
    if(this == o)
    {
      return true;
    }
    if(o == null || getClass() != o.getClass())
    {
      return false;
    }

    HubCollection hubCollection = (HubCollection)o;

    if(m_Id != hubCollection.m_Id)
    {
      return false;
    }
    if(m_Status != hubCollection.m_Status)
    {
      return false;
    }
    if(!m_Name.equals(hubCollection.m_Name))
    {
      return false;
    }
    // The description may be null, so it is compared null-safely. The name needs no such guard
    // because both constructors reject null.
    return m_Description == null ?
      hubCollection.m_Description == null
     : m_Description.equals(hubCollection.m_Description);
  }

  @Override
  public int hashCode()
  {
    // Uses the usual 31-multiplier fold over the same fields that equals compares.
    // Objects.hashCode gives 0 for a null description, which keeps this consistent with equals.
    int result = m_Id;
    result = 31 * result + m_Name.hashCode();
    result = 31 * result + Objects.hashCode(m_Description);
    result = 31 * result + m_Status;
    return result;
  }

  public static SortedSet<String> namesFromHubCollections(Iterable<HubCollection>  hubCollections)
  {
    // TreeSet sorts the names in natural String order and drops duplicates, so two collections
    // both named A give one entry.
    TreeSet<String> names = new TreeSet<String>();
    for(HubCollection g : hubCollections)
    {
      String name = g.getName();
      if (name != null)
      {
        names.add(name);
      }
    }
    return names;
  }

  public static String statusTextForCode(int code)
  {
    switch (code)
    {
      case STATUS_ENABLED: return "enabled";
      case STATUS_DISABLED: return "disabled";
      case STATUS_DELETED: return "deleted";
      default:
      {
        // Any code outside 0 to 2 is rejected. The constructors do not check the status, so
        // toString throws for an object built with such a code.
        throw new IllegalArgumentException("unknown status code: " + code);
      }
    }
  }

  @Override
  public String toString()
  {
    return "HubCollection { id = " + m_Id
           + ", name = '" + m_Name + '\''
           + ", description = '" + m_Description + '\''
           + ", status = " + statusTextForCode(m_Status) + '}';
  }
}
