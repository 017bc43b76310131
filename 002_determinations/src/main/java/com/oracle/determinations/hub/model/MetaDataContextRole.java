/*
 * Mutable record of a role and a table context, holding associated tables, allowed tables (also
 * indexed by name) and links grouped by table. The add methods skip duplicate tables by using
 * equals on the lists, while links are appended without a duplicate check. Getters return the live
 * collections, so changes made through them bypass those checks.
 */
package com.oracle.determinations.hub.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MetaDataContextRole
{
  private String role;
  private String tableContext;
  private List<MetaDataTable> associatedTables = new ArrayList<MetaDataTable>();
  private List<MetaDataTable> allowedTables = new ArrayList<MetaDataTable>();
  private HashMap<String,MetaDataTable> allowedTablesMap = new HashMap<String,MetaDataTable>();
  private HashMap<MetaDataTable,List<MetaDataLink>> associatedLinks = new HashMap<MetaDataTable,List<MetaDataLink>>();

  public MetaDataContextRole(String role, String tableContext)
  {
    this.role = role;
    this.tableContext = tableContext;
  }

  public List<MetaDataTable> getAssociatedTables()
  {
    return associatedTables;
  }

  public void addAssociatedTable(MetaDataTable table)
  {
    if (!associatedTables.contains(table))
      associatedTables.add(table);
  }

  public List<MetaDataTable> getAllowedTables()
  {
    return allowedTables;
  }

  public HashMap<String,MetaDataTable> getAllowedTablesMap()
  {
    return allowedTablesMap;
  }

  public void addAllowedTable(MetaDataTable table)
  {
    if (!allowedTables.contains(table))
    {
      allowedTables.add(table);
      // Keyed by table name. If two different tables share a name, both stay in the list, but the
      // map holds only the later one.
      allowedTablesMap.put(table.getName(),table);
    }
  }

  public HashMap<MetaDataTable,List<MetaDataLink>> getAssociatedLinks()
  {
    return associatedLinks;
  }

  public void addAssociatedLink(MetaDataTable table,MetaDataLink link)
  {
    List<MetaDataLink> links;

    // Creates a table's list on first use, so each key added through this method maps to a
    // non-empty list.
    if (!associatedLinks.containsKey(table))
    {
      links = new ArrayList<MetaDataLink>();
      associatedLinks.put(table,links);
    }
    else
      links = associatedLinks.get(table);
    links.add(link);
  }

  public String getRole()
  {
    return role;
  }

  public void setRole(String role)
  {
    this.role = role;
  }

  public String getTableContext()
  {
    return tableContext;
  }

  public void setTableContext(String tableContext)
  {
    this.tableContext = tableContext;
  }
}
