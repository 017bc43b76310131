package com.oracle.determinations.connector.core.webservice.xml;

import com.oracle.determinations.connector.core.webservice.mapping.EntityInstanceMapping;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Utility class for computing a diff between the persistent knowledge of entity instances and the transient knowledge as represented by
 * the engine.
 */
public class EntityInstanceDiff
{
  final ArrayList<InterviewInstanceIdentifier> added = new ArrayList<InterviewInstanceIdentifier>();
  final ArrayList<InterviewInstanceIdentifier> existing = new ArrayList<InterviewInstanceIdentifier>();
  final ArrayList<InterviewInstanceIdentifier> deleted = new ArrayList<InterviewInstanceIdentifier>();

  private EntityInstanceDiff() {
    
  }
  
  /**
   * Compare the persistent knowledge of entity instances with the entity instances in the provided session and report back whether the
   * individual instances should be created, updated, or deleted.
   * 
   * @param instMappings Persistent knowledge of entity instance mappings
   * @param session The engine for which instances to operate.
   */
  public static EntityInstanceDiff diff(EntityInstanceMapping instMappings, Session session)
  {
    // Each identifier ends up in added or existing, and deleted holds only known identifiers that
    // are absent from the session.
    EntityInstanceDiff actions = new EntityInstanceDiff();
    // phase 1 - start with the current instances
    HashSet<InterviewInstanceIdentifier> inSession = new HashSet<InterviewInstanceIdentifier>();
    for (Entity ent : session.getRulebase().getEntities())
    {
      for (EntityInstance inst : ent.getEntityInstances(session))
      {
        InterviewInstanceIdentifier ident = new InterviewInstanceIdentifier(inst);
        // Every session instance is recorded here so that phase 2 can find known instances that
        // have gone.
        inSession.add(ident);
        if (instMappings.isKnownInstance(ident))
          actions.existing.add(ident);
        else
          actions.added.add(ident);
      }
    }
    // phase 2 - swing through known instances and see which instances we knew about before are gone
    for (InterviewInstanceIdentifier existing : instMappings.getAllKnownInstances())
    {
      // Known instances are compared by identifier against this pass's session contents, so an
      // instance recreated under the same identifier counts as existing, not deleted.
      if (!inSession.contains(existing))
      {
        actions.deleted.add(existing);
      }
    }
    return actions;
  }

  public ArrayList<InterviewInstanceIdentifier> getAdded()
  {
    return added;
  }

  public ArrayList<InterviewInstanceIdentifier> getExisting()
  {
    return existing;
  }

  public ArrayList<InterviewInstanceIdentifier> getDeleted()
  {
    return deleted;
  }

  /**
   * Lookups scan the lists, so each call costs time in proportion to the diff size.
   */
  public String getAction(EntityInstance inst)
  {
    InterviewInstanceIdentifier ident = new InterviewInstanceIdentifier(inst);
    // The checks run in the order added, existing, deleted, and the first list that holds the
    // identifier decides the action.
    if (added.contains(ident))
      return XmlConstants.CREATE;
    if (existing.contains(ident))
      return XmlConstants.UPDATE;
    if (deleted.contains(ident))
      return XmlConstants.DELETE;
    // An instance that is in no list was neither in the session nor known when the diff was taken.
    throw new IllegalArgumentException("Entity instance doesn't exist: " + ident.toString());
  }

}
