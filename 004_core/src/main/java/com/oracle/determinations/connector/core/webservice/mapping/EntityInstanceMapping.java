/*
 * Tracks which entity instances are known to the mapping, and a two-way alias table between each
 * instance identifier and the name used for it on the mapping side. Three collections share this
 * state: aliases maps identifier to alias, instancesByAlias maps an entity-qualified alias key
 * back to the identifier, and allKnownInstances holds the known identifiers; addAlias keeps the
 * first two in step. createFrom and serialise move the state to and from an XML string,
 * syncInstances rebuilds the known set from a live session, and cleanInvalidData drops instances
 * whose entity is gone, along with their descendants.
 */
package com.oracle.determinations.connector.core.webservice.mapping;

import com.oracle.determinations.connector.core.data.Row;
import com.oracle.determinations.connector.core.webservice.exceptions.MappingException;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.util.io.StreamUtils;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;
import com.oracle.determinations.util.xml.XMLWalker;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;

public final class EntityInstanceMapping implements Serializable {
	
	private static final long serialVersionUID = -5567087654384553789L;

	private final HashMap<InterviewInstanceIdentifier, String> aliases;
	/**
	 * Keyed by makeAliasKey, so the same alias under two different entities does not collide.
	 */
	private final HashMap<String, InterviewInstanceIdentifier> instancesByAlias;
	/**
	 * serialise writes only identifiers in this set, so an alias whose identifier is not here is
	 * not saved.
	 */
	private final HashSet<InterviewInstanceIdentifier> allKnownInstances;
	
	public EntityInstanceMapping() {
		this.aliases = new HashMap<>();
		this.instancesByAlias = new HashMap<>();
		this.allKnownInstances = new HashSet<>();
	}
	
	public static EntityInstanceMapping createFrom(String serialisedData) {
		EntityInstanceMapping instMappings = new EntityInstanceMapping();
		XMLWalker xr = null;
		// Expects an entity-instance-mappings root with one inst element per instance carrying
		// ent-id, inst-name and an optional aliases attribute, the same shape serialise writes.
		try (ByteArrayInputStream bis = StreamUtils.fromUTF8String(serialisedData)) {
			xr = new XMLWalker(bis);
			xr.enterElement("entity-instance-mappings");
			while (xr.enterElement("inst")) {
				InterviewInstanceIdentifier ident = new InterviewInstanceIdentifier(xr.getAttribute("ent-id"), xr.getAttribute("inst-name"));
				instMappings.allKnownInstances.add(ident);
				String alias = xr.getAttribute("aliases", null);
				if (alias != null)
					instMappings.addAlias(ident, alias);
				xr.leaveElement();
			}
			xr.leaveElement();
		}
		catch (Exception ex) {
			LogManager.getLogger(EntityInstanceMapping.class).error("Can't load mapping", ex);
			throw new MappingException("Error reading entity instance mappings", ex);
		}
		finally {
			if (xr != null)
				xr.close();
		}
		return instMappings;
	}
	
	public void syncInstances(Session session) {
		syncInstances(session, true, null);
	}
	
	public void syncInstances(Session session, boolean updateGlobal, Map<Entity, List<Row>> rowsAliases) {
		// When updateGlobal is false and the global identifier was not known before, it is dropped
		// again after the rescan below, so a rescan alone does not make it known.
		boolean removeGlobal = !updateGlobal && !allKnownInstances.contains(InterviewInstanceIdentifier.GLOBAL_IDENTIFIER);
		// The known set is rebuilt from scratch from every instance of every entity in the
		// session.
		allKnownInstances.clear();
		for (Object iObj : session.getRulebase().getEntities()) {
			Entity ent = (Entity)iObj;
			for (Object inst : ent.getEntityInstances(session)) {
				allKnownInstances.add(new InterviewInstanceIdentifier((EntityInstance)inst));
			}
		}
		if (removeGlobal)
			markGlobalAsUnknown();
		
		// Iterates over a copy because aliases changes inside the loop; this drops, from both
		// maps, the aliases of identifiers no longer in the session.
		HashSet<InterviewInstanceIdentifier> aliasKeys = new HashSet<InterviewInstanceIdentifier>(this.aliases.keySet());
		for (InterviewInstanceIdentifier key : aliasKeys) {
			if (!allKnownInstances.contains(key)) {
				instancesByAlias.remove(makeAliasKey(key.getEntityId(), aliases.get(key)));
				aliases.remove(key);
			}
		}
		// Global rows always alias the global identifier to the row id; other rows only when the
		// id changed, e.g. original id "tmp1" now "42" looks up the identifier aliased "tmp1" (or
		// named "tmp1" if none) and realiases it to "42".
		if (rowsAliases != null) {
			for (Map.Entry<Entity, List<Row>> entry : rowsAliases.entrySet()) {
				Entity ent = entry.getKey();
				for (Row r : entry.getValue()) {
					if (ent.isGlobal())
						addAlias(InterviewInstanceIdentifier.GLOBAL_IDENTIFIER, r.getId());
					else if (!r.getId().equals(r.getOriginalId())) {
						InterviewInstanceIdentifier ident = getSessionIdentFromAlias(ent.getName(), r.getOriginalId());
						addAlias(ident, r.getId());
					}
				}
			}
		}
	}
	
	public void markGlobalAsUnknown() {
		allKnownInstances.remove(InterviewInstanceIdentifier.GLOBAL_IDENTIFIER);
	}
	

	/**
	 * For example, entity "person" and alias "7" give the key "person%7".
	 */
	private String makeAliasKey(String entId, String instanceAlias) {
		return entId + '%' +  instanceAlias;
	}
	
	public HashSet<InterviewInstanceIdentifier> getAllKnownInstances() {
		return allKnownInstances;
	}
	
	public boolean isKnownInstance(EntityInstance inst) {
		return isKnownInstance(new InterviewInstanceIdentifier(inst));
	}
	
	public boolean isKnownInstance(InterviewInstanceIdentifier ident) {
		return allKnownInstances.contains(ident);
	}
	
	/**
	 * With no registered alias, falls back to an identifier whose instance name is the alias
	 * itself.
	 */
	public InterviewInstanceIdentifier getSessionIdentFromAlias(String entId, String instanceAlias) {
		InterviewInstanceIdentifier ident = instancesByAlias.get(makeAliasKey(entId, instanceAlias));
		return ident != null ? ident : new InterviewInstanceIdentifier(entId, instanceAlias);
	}
	
	public String getMappingInstanceName(EntityInstance inst) {
		InterviewInstanceIdentifier ident = new InterviewInstanceIdentifier(inst);
		return getMappingInstanceName(ident);
	}
	
	/**
	 * Reverse of getSessionIdentFromAlias: gives the alias if one is set, otherwise the session
	 * instance name.
	 */
	public String getMappingInstanceName(InterviewInstanceIdentifier ident) {
		String alias = aliases.get(ident);
		return alias != null ? alias : ident.getInstanceName();
	}
	
	/**
	 * A null alias marks the instance known without touching any alias it already has.
	 */
	public void markInstanceKnown(InterviewInstanceIdentifier ident, String alias) {
		allKnownInstances.add(ident);
		if (alias != null) {
			addAlias(ident, alias);
		}
	}
	
	public void removeInstance(InterviewInstanceIdentifier ident) {
		allKnownInstances.remove(ident);
		// Removes the reverse entry built from the identifier's current alias.
		instancesByAlias.remove(makeAliasKey(ident.getEntityId(), aliases.get(ident)));
	}
	
	/**
	 * Replacing an alias first removes the old reverse key, e.g. going from "a" to "b" removes
	 * "ent%a" before adding "ent%b"; if another identifier held the same key, it now points here.
	 */
	public void addAlias(InterviewInstanceIdentifier ident, String alias) {
		if (aliases.containsKey(ident)) {
			String currentAlias = aliases.get(ident);
			aliases.remove(ident);
			instancesByAlias.remove(makeAliasKey(ident.getEntityId(), currentAlias));
		}
		aliases.put(ident, alias);
		instancesByAlias.put(makeAliasKey(ident.getEntityId(), alias), ident);
	}

	public String serialise() {
		StringBuffer buff = new StringBuffer();
		XMLStringBufferWriter xw = new XMLStringBufferWriter(buff, false);
		xw.openElement("entity-instance-mappings");
		// Element order follows HashSet iteration, so it can differ between calls with equal
		// content.
		for (InterviewInstanceIdentifier ident : allKnownInstances) {
			String alias = aliases.get(ident);
			if (alias != null)
				xw.writeElement("inst", new String[] {"ent-id", "inst-name", "aliases"}, new String[] {ident.getEntityId(), ident.getInstanceName(), alias}, null);
			else
				xw.writeElement("inst", new String[] {"ent-id", "inst-name"}, new String[] {ident.getEntityId(), ident.getInstanceName()}, null);
		}
		xw.closeElement("entity-instance-mappings");
		return buff.toString();
	}

	/**
	 * Lost instances are those whose entity no longer exists in the rulebase or is listed in
	 * lostDataEntities; a null set means only missing entities count.
	 */
	public void cleanInvalidData(InterviewRulebase rulebase, Set<Entity> lostDataEntities) {
		Rulebase rb = rulebase.getRulebase();
		List<InterviewInstanceIdentifier> lostInstances = new ArrayList<>();
		for (InterviewInstanceIdentifier inst : allKnownInstances) {
			Entity ent = rb.getEntity(inst.getEntityId());
			if (ent == null || (lostDataEntities != null && lostDataEntities.contains(ent)))
				lostInstances.add(inst);
		}
		// Each round removes the lost identifiers from all three collections, then collects known
		// instances whose parent was just removed, walking down the tree until a round finds no
		// children.
		while (lostInstances.size() > 0) {
			allKnownInstances.removeAll(lostInstances);
			aliases.keySet().removeAll(lostInstances);
			// Removing through the values view drops every reverse entry that points to a lost
			// identifier.
			instancesByAlias.values().removeAll(lostInstances);
			List<InterviewInstanceIdentifier> affectedChildren = new ArrayList<>();
			for (InterviewInstanceIdentifier lostInst : lostInstances) {
				for (InterviewInstanceIdentifier inst : allKnownInstances)
					if (lostInst.equals(inst.getParent()))
						affectedChildren.add(inst);
			}
			lostInstances = affectedChildren;
		}
	}
	
}
