/*
 * Tracks role bits for each collection name in a sorted map that is created lazily, along with a
 * running OR of all of them and a separate admin flag. addCollectionRoles merges new bits into one
 * collection, while setCollectionRoles replaces a collection's bits and recomputes the total.
 * Role-name queries go through Role, using either the total or each collection's bits.
 */
package com.oracle.determinations.hub.model;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

public
class HubPermissions
{
  private int cumulativeRoleBits = 0;
  /**
   * Null until the first add or set call; readers treat null as no collections.
   */
  private TreeMap<String,Integer> roleBitsByCollection;
  private boolean hubAdmin;

  public
  boolean isHubAdmin()
  {
    return hubAdmin;
  }

  public
  void setHubAdmin(boolean hubAdmin)
  {
    this.hubAdmin = hubAdmin;
  }

  public
  Set<String> getRoleSet()
  {
    return Role.roleSetForBits(cumulativeRoleBits);
  }

  public
  Set<String> getRolesForCollection(String collectionName)
  {
    if(roleBitsByCollection != null && roleBitsByCollection.containsKey(collectionName))
    {
        return Role.roleSetForBits(roleBitsByCollection.get(collectionName));
    }
    return Collections.emptySet();
  }

  public
  Set<String> getCollectionsSet()
  {
    if(roleBitsByCollection == null)
    {
      return Collections.emptySet();
    }
    return Collections.unmodifiableSortedSet(roleBitsByCollection.navigableKeySet());
  }

  public
  void addCollectionRoles(String collectionName, int roleBits)
  {
    if(roleBitsByCollection == null)
    {
      roleBitsByCollection = new TreeMap<>();
    }
    int currentRoles = roleBits;
    if(roleBitsByCollection.containsKey(collectionName))
    {
      // Merge example: existing bits 0b0101 plus new bits 0b0010 store 0b0111. This method never
      // removes bits.
      currentRoles |= roleBitsByCollection.get(collectionName);
    }
    roleBitsByCollection.put(collectionName,currentRoles);
    cumulativeRoleBits |= currentRoles;
  }

  public
  void setCollectionRoles(String collectionName, int roleBits)
  {
    if(roleBitsByCollection == null)
    {
      roleBitsByCollection = new TreeMap<>();
    }

    roleBitsByCollection.put(collectionName,roleBits);

    // A full recomputation is needed because replacing a collection's bits can clear a bit that
    // only this collection held, and an OR update could not remove it.
    int newCumulativeRoles = 0;
    for(Map.Entry<String,Integer> collectionRoles : roleBitsByCollection.entrySet())
    {
      newCumulativeRoles |= collectionRoles.getValue();
    }
    cumulativeRoleBits = newCumulativeRoles;
  }

  Map<String, Integer> allRoleCollections()
  {
    if(roleBitsByCollection == null)
    {
      return Collections.emptyMap();
    }
    return Collections.unmodifiableSortedMap(roleBitsByCollection);
  }

  public
  boolean hasRole(String roleName)
  {
    return Role.roleBitsContainsRole(cumulativeRoleBits,roleName);
  }

  public
  Set<String> getCollectionsForRole(String roleName)
  {
    int roleBits = Role.bitsForRole(roleName);

    // Returns early on a zero mask or no matching bit in the total. This also keeps the loop off a
    // null map, because the total becomes nonzero only after the map exists.
    if((roleBits == 0) || (((cumulativeRoleBits) & roleBits) == 0))
    {
      return Collections.emptySet();
    }

    SortedSet<String> collections = new TreeSet<String>();
    for(Map.Entry<String,Integer> roles : roleBitsByCollection.entrySet())
    {
      // A collection qualifies when it holds any bit of the role's mask, not all of them.
      if((roles.getValue() & roleBits) != 0)
      {
        collections.add(roles.getKey());
      }
    }

    return collections;
  }

  public
  Set<String> getCollectionNames()
  {
    return getCollectionsSet();
  }
}
