package com.oracle.determinations.connector.core.webservice.model;

import com.oracle.determinations.connector.core.data.Field;
import com.oracle.determinations.connector.core.data.InputData;
import com.oracle.determinations.connector.core.data.Link;
import com.oracle.determinations.connector.core.data.Row;
import com.oracle.determinations.connector.core.data.Table;
import com.oracle.determinations.connector.core.mapping.AdapterMapping;
import com.oracle.determinations.connector.core.mapping.AttributeMapping;
import com.oracle.determinations.connector.core.mapping.EntityMapping;
import com.oracle.determinations.connector.core.mapping.MappingType;
import com.oracle.determinations.connector.core.mapping.RelationshipMapping;
import com.oracle.determinations.connector.core.webservice.exceptions.InvalidDataException;
import com.oracle.determinations.connector.core.webservice.mapping.EntityInstanceMapping;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.interview.engine.data.model.InterviewEntityInstance;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.data.model.InterviewUserData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public final class   InputDataMapper1225
    implements       DataMapper
{
  // -- Constants ----------------------------------------

  public static final String ERR_NO_GLOBAL_TABLE           = "The table '%s' bound to the global entity could not be found in the response.";
  public static final String ERR_NO_GLOBAL_ROWS            = "The table '%s' bound to the global entity contained no rows in the response.";
  public static final String ERR_MULTIPLE_POTENTIAL_GLOBAL_ROWS = "There are multiple rows in the table '%s' but which one represents the global entity cannot be determined.";
  public static final String ERR_LINK_TARGET_MISSING       = "The target table '%s' of link '%s' in row '%s' of table '%s' is missing in the %s response.";
  public static final String ERR_GLOBAL_ROW_ID_ERROR       = "The table '%s' didn't contain the row associated with the global entity. The orig-id attribute is required if a new ID has been given, otherwise should not be included.";
  public static final String ERR_INVALID_ORIGINAL_ID       = "The row '%s' in table '%s' has an orig-id '%s' that doesn't match an existing instance identifier.";
  
  // -- Instance Variables -------------------------------
  
  private final Session                                 session;
  private final Rulebase                                rulebase;
  private final boolean                                 deleteUmappedInstances;
  private final AdapterMapping                          mapping;
  private final EntityInstanceMapping                   instanceMapping;
  private final InputData                               data;
  private final InterviewUserData                       transaction   = new InterviewUserData();
  private final Map<Integer,String>                     warnings      = new HashMap<>();
  /**
   * Per entity, the indexed rows keyed by row id; a row id appears once per entity.
   */
  private final Map<Entity,HashMap<String,Row>>         rowsByEntity  = new HashMap<>();
  
  // -- Constructor --------------------------------------
    
  InputDataMapper1225(Session session, boolean deleteUmappedInstances, AdapterMapping mapping, EntityInstanceMapping instanceMapping, InputData data)
  {
    this.session               = session;
    this.rulebase              = session.getRulebase();
    this.deleteUmappedInstances= deleteUmappedInstances;
    this.mapping               = mapping;
    this.instanceMapping       = instanceMapping;
    this.data                  = data;
    
    this.createTransaction();
  }

  // -- Accessors ----------------------------------------
  
  @Override
  public InterviewUserData getTransaction()
  {
    return transaction;
  }
  
  @Override
  public Map<Integer,String> getWarnings()
  {
    return warnings;
  }
  
  @Override
  public Map<Entity,List<Row>> getRowsByEntity()
  {
    // Returns fresh lists per entity; changes to them do not alter the indexed rows.
    HashMap<Entity,List<Row>> rows = new HashMap<>(rowsByEntity.size());
    
    for(Map.Entry<Entity,HashMap<String,Row>> entry : rowsByEntity.entrySet())
      rows.put(entry.getKey(), new ArrayList<>(entry.getValue().values()));
    
    return rows;
  }
    
  @Override
  public InputData getInputData()
  {
    return data;
  }
  
  @Override
  public Session getSession()
  {
    return session;
  }
  
  @Override
  public AdapterMapping getMapping()
  {
    return mapping;
  }
  
  @Override
  public EntityInstanceMapping getEntityInstanceMapping()
  {
    return instanceMapping;
  }
  
  // -- Private Methods ----------------------------------
  
  private void createTransaction()
  {
    // With no tables and an optional mapping a warning is recorded and the transaction stays
    // empty.
    if( data.getTables().size() == 0 && mapping.isOptional() )
    {
      warnings.put(InputDataMapper.WARN_NO_TABLES, "No input data provided");
      return;
    }
    
    // Validation runs before the global row is chosen so unmapped tables and dangling link targets
    // fail first.
    int rowCount = rowCountAndTableValidation(data, mapping);
    Row globalRow = getGlobalRow();
    
    if( globalRow == null )
      return;
    
    HashMap<InterviewInstanceIdentifier,Row> rowsByInst = new HashMap<>(); // <-- Maps the instances to the rows that initialize them
    
    rowsByInst.put(InterviewInstanceIdentifier.GLOBAL_IDENTIFIER, globalRow); /// <-- Global instance is known already.
    
    HashMap<String,Row> globalRows = new HashMap<>(1);
    
    globalRows.put(globalRow.getId(), globalRow);
    
    // Only start with the global entity if we're loading data in because the
    // instances of that entity are always known. However, if we're saving there
    // could be a number of instances so we need to find the one being referenced.
    
    EntityMapping globalEntMapping = mapping.getGlobalEntityMapping();
    
    rowsByEntity.put(globalEntMapping.getEntityForMapping(rulebase), globalRows);

    HashSet<Link> usedLinks    = new HashSet<>();
    HashSet<Link> skippedLinks = new HashSet<>();
    
    // When writing out data, we find all accessible rows just like with reading,
    // but there's one quirk. All instances need to be known in advance so we
    // validate what we can and get what we can from the known instances. If we
    // there's a row that was loaded in and its instance has been removed by the
    // client we can't process them. Otherwise rows will fail to validate due to
    // duplicate references.
     
    if( mapping.getType() == MappingType.OUTPUT )
    {
      for(Table table : data.getTables())
      {
        Collection<Row> tableRows = table.getRows();
        List<EntityMapping>      entMapList = mapping.getTableMappings(table.getName());

        for(EntityMapping entMap : entMapList)
        {
          Entity ent = entMap.getEntityForMapping(rulebase);
          HashMap<String,Row> entityRows = rowsByEntity.get(ent);

          if( entityRows == null )
            rowsByEntity.put(ent, entityRows = new HashMap<>(tableRows.size()));

          for(Row row : tableRows)
          {
            // On save each row is matched to a session instance through its orig-id; rows whose
            // orig-id does not resolve to a known instance are left for link traversal to reach.
            InterviewInstanceIdentifier inst = instanceMapping.getSessionIdentFromAlias(entMap.getEntityId(), row.getOriginalId());

            if( instanceMapping.isKnownInstance(inst) )
            {
              rowsByInst.put(inst, row);
              entityRows.put(row.getId(), row);
              
              if( !inst.isGlobal() )
              {
                // The parent is read from the live session instance so the transaction recreates
                // the instance under the same parent it already has.
                InterviewInstanceIdentifier parentInst = new InterviewInstanceIdentifier(inst.findEntityInstance(session, rulebase).getParent());
                transaction.createInstance(inst, parentInst);
              }
            }
          }
        }
      }

      // When we're dealing with data fields and relationship reassignment we will be doing
      // checks of all rows. However, rows that are within deeper strands of instantiated or
      // to be instantiated instances will be ignored because setting them them would later
      // be undone.
      
      Collection<Row> terminationRows = rowsByInst.values();
      
      // Need to copy our list. Calling indexLinkedRows will alter the columns we're looking at.

      HashMap<EntityMapping, List<Row>> knownEntMapRows = new HashMap<>();
      
      for(Map.Entry<Entity,HashMap<String,Row>> entry : rowsByEntity.entrySet())
      {
        EntityMapping entMap = mapping.getEntity(entry.getKey().getName());
        // The rows are copied into lists here because indexLinkedRows adds entries to the maps
        // inside rowsByEntity, which would break iteration over their live views.
        List<Row> rows = new ArrayList<>(entry.getValue().values());
        
        knownEntMapRows.put(entMap, rows);
      }
      
      // Now that we have the known instances and rows in rowsByInst and entities and
      // rows seen in rowsByEntity, we utilize that to see if there are links to the other
      // rows.
      
      for(Map.Entry<EntityMapping, List<Row>> entry : knownEntMapRows.entrySet())
      {
        for(Row row : entry.getValue())
          indexLinkedRows(entry.getKey(), row, usedLinks, skippedLinks, terminationRows);
      }
    }
    else
      indexLinkedRows(globalEntMapping, globalRow, usedLinks, skippedLinks, null);
    
    validateIndexedRows(rowCount, skippedLinks);
    
    // Create the child entities /and/ set the text field values. To do this we need rows that have been instantiated.
    
    for(Entity ent : rulebase.getEntities())
    {
      HashMap<String,Row> rows = rowsByEntity.get(ent);
      
      // Skip instantiation if the entity isn't used.
    
      if( rows == null || rows.size() <= 0 )
        continue;
    
      EntityMapping entMap = mapping.getEntity(ent.getName());
      
      for(InterviewEntityInstance inst : transaction.getInstancesForEntity(ent.getName()))
      {
        // Every instance in the transaction was registered in rowsByInst when created, so the
        // lookup yields its source row.
        Row row = rowsByInst.get(inst.getIdentifier());
        HashSet<String> setAttrs = new HashSet<>();
        
        for(Field field : row.getFields())
        {
          List<AttributeMapping> attrMaps = (mapping.getType() == MappingType.INPUT) ? 
                                            entMap.getFieldMappings(field.getName()) :
                                            entMap.getAfterSubmitFields(field.getName());
          
          if( attrMaps != null )
          {
            for(AttributeMapping attrMap : attrMaps)
            {
              inst.setAttribute(attrMap.getAttributeId(), field.getValue());
              setAttrs.add(attrMap.getAttributeId());
            }
          }
          else if( !containsField(mapping.getTableMappings(entMap.getTableName()), field.getName()) )
            throw new InvalidDataException("No %s mapping exists for field '%s' in row '%s' of table '%s'.", InputDataMapper.loadWhen(mapping), field.getName(), row.getId(), row.getTable().getName());
        }

        List<AttributeMapping> attrs = (mapping.getType() == MappingType.INPUT) ?
                                       entMap.getAttributes() :
                                       entMap.getAfterSubmitAttributes();
        
        for(AttributeMapping attrMap : attrs)
        {
          // Mapped attributes with no field in the row are explicitly set to null so stale values
          // are cleared.
          if( !setAttrs.contains(attrMap.getAttributeId()) )
            inst.setAttribute(attrMap.getAttributeId(), null);
        }
        
        // Create all child entities for containment relationships.
        
        for(Relationship rel : ent.getChildContainmentRelationships())
        {
          Entity childEnt = rel.getTargetEntity();
          RelationshipMapping relMap = entMap.getRelationshipMapping(rel.getName());
          HashMap<String,Row> childRows = rowsByEntity.get(childEnt);
          
          if( relMap == null )
            continue;

          Link link = row.getLink(relMap.getLinkName());

          if( link == null )
            continue;
          
          for(String refRow : link.getReferences())
          {
            Row childRow = (childRows != null) ? childRows.get(refRow) : null;
            
            if( childRow == null )
              throw new InvalidDataException("Invalid target for link '%s' in row '%s' of table '%s'. The specified target row '%s' does not exist in table '%s'.", link.getName(), row.getId(), row.getTable().getName(), refRow, relMap.getTargetTableName());
            
            InterviewInstanceIdentifier ident = instanceMapping.getSessionIdentFromAlias(childEnt.getName(), childRow.getOriginalId());
            
            // An orig-id that is present but unknown is rejected; rows without one resolve to a
            // new identifier.
            if( childRow.hasOriginalId() && !instanceMapping.isKnownInstance(ident) )
              throw new InvalidDataException(ERR_INVALID_ORIGINAL_ID, childRow.getId(), childRow.getTable().getName(), childRow.getOriginalId());
            
            // A child already in the transaction is not created again; on load that means two
            // links claim one row, which is an error, while on save it is an instance already
            // bound earlier.
            if( transaction.findInstance(ident) == null )
            {
              // Instance state flags value 3
              InterviewEntityInstance childInst = transaction.createInstance(ident, inst.getIdentifier(), (byte) 3);
              
              rowsByInst.put(childInst.getIdentifier(), childRow);
            }
            else
            {
              if( mapping.getType() == MappingType.INPUT )
                throw new InvalidDataException("Invalid target for link '" + link.getName() + "' in row '" + row.getId() + "' of table '" + row.getTable().getName() + "'. The specified target row '" + refRow + "' is already referenced by another link.");
            }
          }
          
          // The containment is marked complete even when the link lists no rows, so the child set
          // becomes exactly what the data gives.
          transaction.setContainmentComplete(inst.getIdentifier(), rel.getTargetEntity().getName(), true);
        }
      }
    }
    
    // Now that we have entities and rows created this can set up the links.
    
    for(Map.Entry<InterviewInstanceIdentifier, Row> entry : rowsByInst.entrySet())
    {
      InterviewEntityInstance srcInst = transaction.findInstance(entry.getKey());
      Row r = entry.getValue();
      EntityMapping entMap = mapping.getEntity(srcInst.getEntityId());
      
      for(Link l : r.getLinks())
      {
        RelationshipMapping relMap = entMap.getLinkMapping(l.getName());
        
        if( relMap == null )
        {
          // When writing out we don't care about this link. Check if any tables that
          // map to this entity references the link (or not).
          
          if( isLinkOf( mapping.getTableMappings(entMap.getTableName()), l ) )
            continue;
          
          throw new InvalidDataException("No mapping exists for link '%s' in row '%s' of table '%s' bound to entity '%s'.", l.getName(), r.getId(), r.getTable().getName(), entMap.getEntityId());
        }
        
        EntityMapping    targetEntMap = relMap.getTargetEntityMapping();
        Relationship     rel          = relMap.getRelationshipForMapping(rulebase);
        
        // Only non-containment relationships in their primary direction are set here; containment
        // was built above.
        if( !(rel.isContainmentRelationship() || !rel.isPrimaryDirection()) )
        {
          // An empty reference list explicitly clears the relationship rather than leaving it
          // unset.
          if( l.getReferences().size() == 0 )
            srcInst.setEmptyRelationship(rel.getName());
          else
          {
            List<String> targets = new ArrayList<>(l.getReferences().size());

            for(String rowId : l.getReferences())
            {
              InterviewInstanceIdentifier ident = instanceMapping.getSessionIdentFromAlias(rel.getTargetEntity().getName(), rowId);

              // A target must be a row that became an instance in this transaction; references
              // into unindexed rows are rejected.
              if( !rowsByInst.containsKey(ident) )
                throw new InvalidDataException("Invalid target for link '%s' in row '%s' of table '%s'. The specified target row '%s' does not exist in table '%s'.", l.getName(), r.getId(), r.getTable().getName(), rowId, targetEntMap.getTableName());

              targets.add(ident.getInstanceName());
            }

            srcInst.setRelationship(rel.getName(), targets);
          }
        }
      } 
    }
    
    // Runs last so that every instance bound to a row is already in the transaction before
    // unmatched ones are marked.
    if( deleteUmappedInstances )
      InputDataMapper.markInstancesForDeletion(this);
  }
  
  private boolean containsField(List<EntityMapping> entMappings, String fieldName)
  {
    for(EntityMapping map : entMappings)
    {
      if( map.getFieldMappings(fieldName) != null )
        return true;
    }
    
    return false;
  }
  
  private boolean isLinkOf(List<EntityMapping> entityMappings, Link link)
  {
    for(EntityMapping entMap : entityMappings)
    {
      if( entMap.getLinkMapping(link.getName()) != null )
        return true;
    }
    
    return false;
  }
  
  private static int rowCountAndTableValidation(InputData data, AdapterMapping mapping)
  {
    int rowCount = 0;
    Collection<Table> tables = data.getTables();
    
    for(Table table : tables)
    {
      List<EntityMapping> entMapList = mapping.getTableMappings(table.getName());
      
      if( entMapList == null )
        throw new InvalidDataException("No mapping exists for table '%s'.", table.getName());
      
      for(Row row : table.getRows())
      {
        for(Link link : row.getLinks())
        {
          // Every link must point at a table present in the same data, checked before any row is
          // indexed.
          if( data.getTable(link.getTarget()) == null )
            throw new InvalidDataException(ERR_LINK_TARGET_MISSING, link.getTarget(), link.getName(), row.getId(), table.getName(), (mapping.getType() == MappingType.INPUT) ? "Load" : "Save" );
        }
      }
      
      rowCount += table.getRows().size();
    }
    
    return rowCount;
  }
  
  private Row getGlobalRow()
  {
    // Validate the global row if it was provided.
    
    EntityMapping globalEntMapping = mapping.getGlobalEntityMapping();
    String        globalTableId    = globalEntMapping.getTableName();
    Table         globalTable      = data.getTable(globalTableId);
    
    if( globalTable == null )
    {
      // An input load with no tables at all yields no transaction and no error; any other case
      // missing the global table fails.
      if( mapping.getType() == MappingType.INPUT && data.getTables().isEmpty() ) // When reading in we're allowed to just give nothing.
        return null;
      
      throw new InvalidDataException(ERR_NO_GLOBAL_TABLE, globalEntMapping.getTableName());
    }
    
    Collection<Row> rows = globalTable.getRows();
    
    if( rows.size() == 0 )
    {
      // When reading in we're allowed to return without error.
      
      if( mapping.getType() == MappingType.INPUT && data.getTables().size() == 1 )
      {
        warnings.put(InputDataMapper.WARN_NO_TABLE_ROWS, String.format("The table '%s' bound to '%s' contained 0 rows.", globalEntMapping.getTableName(), globalEntMapping.getEntityId()));
        return null;
      }
      else
        throw new InvalidDataException(String.format(ERR_NO_GLOBAL_ROWS, globalEntMapping.getTableName()));
    }
    
    // When saving, the global row is found by its orig-id resolving to the known global instance,
    // not by position, so the table may hold several rows.
    if( mapping.getType() == MappingType.OUTPUT )
    {
      for(Row row : globalTable.getRows())
      {
        InterviewInstanceIdentifier inst = instanceMapping.getSessionIdentFromAlias(globalEntMapping.getEntityId(), row.getOriginalId());
        
        if( instanceMapping.isKnownInstance(inst) && inst.isGlobal() )
          return row;
      }
      
      throw new InvalidDataException(ERR_GLOBAL_ROW_ID_ERROR, globalEntMapping.getTableName());
    }
    else if( rows.size() == 1 )
      return globalTable.getRows().iterator().next();
    
    List<EntityMapping> boundEntMaps = mapping.getTableMappings(globalTableId);
    
    // A table bound to more than one entity may hold the global row plus child rows; a table bound
    // only to the global entity can never hold more than one row.
    if( boundEntMaps.size() == 1 ) // Error if multiple rows are supplied for a table bound only to the global entity
      throw new InvalidDataException("Can not specify multiple rows for the table '%s' mapped to the global entity.", globalTableId);
    
    // So there are multiple rows but we don't know which one is for the global entity.
    // The global row is taken to be the only row of the global table that isn't
    // referenced by a link from any table; anything else fails.
    
    HashSet<String>   childRowIds = new HashSet<>();
    
    for (EntityMapping entMap : mapping.getEntities())
    {
      Table sourceTable = data.getTable(entMap.getTableName());
      
      if (sourceTable == null)
        continue;
      
      for(RelationshipMapping relMap : entMap.getRelationships())
      {
        if( relMap.getTargetTableName().equals(globalTable.getName()) )
        {
          // Since other rows that aren't the global row can exist in the global table
          // we compare and add up all the rows that can be accessed from other tables
          // and compare the number of rows. If it's different then +1 then multiple
          // containment paths from the top-level entity exist. Right or wrong we just
          // fail.
          
          for(Row r : sourceTable.getRows())
          {
            Link l = r.getLink(relMap.getLinkName());
            
            if( l != null )
              childRowIds.addAll(l.getReferences());
          }
        }
      }
    }
    
    // The global row is the one row of the global table that no mapped link points at. Example: 4
    // rows with 3 distinct referenced ids gives 3 + 1 = 4 and passes; 2 distinct ids means two
    // unreferenced rows and the request fails. Duplicate references collapse in the set, so they
    // do not inflate the count.
    if( (childRowIds.size() + 1) != globalTable.getRows().size() ) // +1 to account for the global row
      throw new InvalidDataException(ERR_MULTIPLE_POTENTIAL_GLOBAL_ROWS, globalTableId);
    
    for(Row row : globalTable.getRows())
    {
      if( !childRowIds.contains(row.getId()) )
        return row;
    }
    
    throw new InvalidDataException(ERR_NO_GLOBAL_ROWS, globalTableId );
  }
  
  private void indexLinkedRows(EntityMapping entMap, Row row, HashSet<Link> usedLinks, HashSet<Link> skippedLinks, Collection<Row> terminationRows)
  {
    for(Link link : row.getLinks())
    {
      RelationshipMapping relMap = entMap.getLinkMapping(link.getName());
      
      if( relMap == null )
      {
        // When writing out we don't care about this link. Check if any tables that
        // map to this entity references the link (or not).

        if( isLinkOf( mapping.getTableMappings(entMap.getTableName()), link ) )
        {
          // These can be checked until the end since tables can be in any order. Even if they are,
          // the link may or may not be used and the logic at this point to see if it's used is if
          // we have an EntityMapping that has the link. Tables that we have mapped links for can only
          // be ignored after all tables were processed and we know which links exist. If they haven't
          // then they shouldn't be processed, if they haven't and an entity mapping uses it then we
          // can throw an error.
          
          if( !usedLinks.contains(link) )
            skippedLinks.add(link);
          
          continue;
        }
        
        throw new InvalidDataException("No mapping exists for link '%s' in row '%s' of table '%s' bound to entity '%s'.", link.getName(), row.getId(), row.getTable().getName(), entMap.getEntityId());
      }
      
      if( !relMap.getTargetTableName().equals(link.getTarget()) )
        throw new InvalidDataException("Invalid target table for link '%s' in row '%s' of table '%s'. Expected: %s Actual: %s", link.getName(), row.getId(), row.getTable().getName(), relMap.getTargetTableName(), link.getTarget());

      // Even though a link can be used in multiple entities we just skip unprocessed links. If the link has been processed
      // once as we process other entities and rows we can just remove it.
      
      skippedLinks.remove(link);
      usedLinks.add(link);
      
      // Only containment links with references add child rows; references along other
      // relationships are resolved later from rowsByInst.
      if( relMap.getRelationshipForMapping(rulebase).isContainmentRelationship() && !link.getReferences().isEmpty() )
      {
        Table targetTable = data.getTable(relMap.getTargetTableName());
        
        if( targetTable == null )
          throw new InvalidDataException("Table '" + link.getTarget() + "' referenced by the link '" + link.getName() + "' in row '" + row.getId() + "' of table '" + row.getTable().getName() + "' is missing.");
        
        EntityMapping childEntMap = relMap.getTargetEntityMapping();
        Entity        childEnt    = childEntMap.getEntityForMapping(rulebase);
        HashMap<String,Row> rows  = rowsByEntity.get(childEnt);
        
        if( rows == null )
          rowsByEntity.put(childEnt, rows = new HashMap<>());
        
        for(String ref : link.getReferences())
        {
          Row childRow = targetTable.getRow(ref);
          
          if( childRow == null )
            throw new InvalidDataException("Invalid target for link '%s' in row '%s' of table '%s'. The specified target row '%s' does not exist in table '%s'.", link.getName(), row.getId(), row.getTable().getName(), ref, targetTable.getName());
          else if( terminationRows != null && terminationRows.contains(childRow) ) // We aren't going to be setting containment links, so we need to disregard this later.
            continue;
          
          rows.put(ref, childRow);
          // Recursion follows containment links depth first; rows reached twice are simply re-put
          // into the map under the same id.
          indexLinkedRows(childEntMap, childRow, usedLinks, skippedLinks, terminationRows);
        }
      }
    }
  }
  
  private void validateIndexedRows(int rowCount, HashSet<Link> skippedLinks)
  {
    // If there are fewer @entityRows than @tables.rows, then there are mappings missing.
    // We only need to check this if there are less used than provided.
    HashSet<Row> mappedRows = new HashSet<>(rowCount);
    
    for(HashMap<String, Row> entityRows : rowsByEntity.values())
      mappedRows.addAll(entityRows.values());
    
    // Every provided row is either indexed under an entity or must be targeted by a deferred link;
    // a mismatch in counts triggers the per-row check.
    if( rowCount > mappedRows.size() )
    {
      for (Table table : data.getTables())
      {
        for (Row r : table.getRows())
        {
          if (!mappedRows.contains(r))
          {
            // A row reachable only through a link no mapping uses is allowed to stay unmapped
            // instead of failing.
            if (!isRowTarget(skippedLinks, r))
              throw new InvalidDataException("No parent link reference specified for row '%s' in table '%s'.", r.getId(), r.getTable().getName());
          }
        }
      }
    }
  }
  
  private static boolean isRowTarget(Collection<Link> searchLinks, Row targetRow)
  {
    for(Link l : searchLinks)
    { 
      if( l.getTarget().equals(targetRow.getTable().getName()) )
      {
        for(String ref : l.getReferences())
        {
          if (ref.equals(targetRow.getId()))
            return true;
        }
      }
    }
    
    return false;
  }
}
