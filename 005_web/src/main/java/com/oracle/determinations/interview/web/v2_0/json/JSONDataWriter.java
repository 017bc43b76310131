/*
 * Builds the JSON preview of the data behind an interview goal's current screen, and separately
 * turns errors and warnings into JSON. The static write method creates a private instance for one
 * call. doBuild walks the screen's controls recursively, then the screen order items, then the
 * rulebase extension items. Each walk feeds addAttribute, addRelationship and getOrCreateJSONInst,
 * which fill shared maps keyed by entity and instance name and track what each instance object
 * already holds. Only after all walks does doBuild emit the entities, keeping instances that still
 * exist in the rule session, followed by metadata for every attribute touched. The static error
 * and warning writers keep no state and resolve messages through templates chosen by class name.
 */
package com.oracle.determinations.interview.web.v2_0.json;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.AttributeSubstitutionToken;
import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.EnumValue;
import com.oracle.determinations.engine.ModelItem;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.SubstitutionUtils;
import com.oracle.determinations.interview.engine.InterviewGoal;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.interview.engine.data.error.AttributeError;
import com.oracle.determinations.interview.engine.data.error.ControlError;
import com.oracle.determinations.interview.engine.data.error.EntityError;
import com.oracle.determinations.interview.engine.data.error.LocalisedError;
import com.oracle.determinations.interview.engine.data.error.RelationshipError;
import com.oracle.determinations.interview.engine.data.error.RuleEventError;
import com.oracle.determinations.interview.engine.data.error.RuleEventWarning;
import com.oracle.determinations.interview.engine.data.error.RuleScriptError;
import com.oracle.determinations.interview.engine.data.error.ThinkError;
import com.oracle.determinations.interview.engine.data.error.Warning;
import com.oracle.determinations.interview.engine.data.model.InstanceIdentifierType;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.screenflow.screenorder.local.InterviewRelevanceData;
import com.oracle.determinations.interview.engine.screenflow.screenorder.local.ScreenOrderInstance;
import com.oracle.determinations.interview.engine.screenflow.screenorder.local.ScreenOrderItemInstance;
import com.oracle.determinations.interview.engine.screens.ClientEvalExpression;
import com.oracle.determinations.interview.engine.screens.EntityCollectInterviewControl;
import com.oracle.determinations.interview.engine.screens.EntityGroupInterviewControl;
import com.oracle.determinations.interview.engine.screens.ExplanationInterviewControl;
import com.oracle.determinations.interview.engine.screens.ImageInterviewControl;
import com.oracle.determinations.interview.engine.screens.InputInterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewControlContainer;
import com.oracle.determinations.interview.engine.screens.InterviewScreen;
import com.oracle.determinations.interview.engine.screens.ListOption;
import com.oracle.determinations.interview.engine.screens.ListOptionFilter;
import com.oracle.determinations.interview.engine.screens.ReadOnlyAttributeControl;
import com.oracle.determinations.interview.engine.screens.ReferenceRelationshipInterviewControl;
import com.oracle.determinations.interview.engine.screens.ServerEvalExpression;
import com.oracle.determinations.interview.engine.screens.StateExpression;
import com.oracle.determinations.interview.engine.screens.template.ConditionalExpressionTemplate;
import com.oracle.determinations.interview.engine.screens.template.WhatIfType;
import com.oracle.determinations.interview.util.RuleSessionUtils;
import com.oracle.determinations.interview.web.common.ApplicationContext;
import com.oracle.determinations.interview.web.common.resources.ResourceManager;
import com.oracle.determinations.interview.web.common.templatingengine.TemplatingEngine;
import com.oracle.determinations.interview.web.v2_0.controller.SessionContext;
import com.oracle.determinations.interview.web.v2_0.exceptions.WebInterviewException;
import com.oracle.determinations.util.OPAExtendedProperties;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.reflection.ClassUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
* Serialises data into JSON format for the preview of the current displayed state of the data
*/
public final class JSONDataWriter
{
	/**
	 * Captures the screen, screen order, session and rulebase once. Relevance data is generated a
	 * single time here, so every isRelevant flag written by addAttribute and addRelationship comes
	 * from the same snapshot.
	 */
	private JSONDataWriter(InterviewGoal pGoal)
	{
		screen = pGoal.getScreen();
		screenOrder = pGoal.getScreenOrderInstance();
		session = screen.getInterviewSession();
		relData = session.generateRelevanceData();
		rb = screen.getInterviewSession().getRulebase();
	}
	
	/**
	 * Fills the given object with "data" and "attributeMetadata". The three walks must run before
	 * the output loops, because those loops only read the maps the walks have populated.
	 */
	private void doBuild(JSONObject json)
	{
		// Process data by traversing through the on-screen controls first
		writeControlData(screen);
		// Process data by traversing through the screen order
		writeStagesData();
		// Process data from dynamic definitions
		writeExtensionData();
		
		// These references are for substitutions on main level fields
		EntityInstance inst = screen.getContext().findEntityInstance(session);
		// Registers the screen context instance even when no control refers to it, so it always
		// appears in the output.
		getOrCreateJSONInst(inst);
		processSubstitutionText(screen.getRawBackCaption(), inst);
		processSubstitutionText(screen.getRawSubmitCaption(), inst);
		processSubstitutionText(screen.getRawExitCaption(), inst);
		processSubstitutionText(screen.getRawRestartCaption(), inst);
		// Attribute references in the configured exit URL are resolved against the screen context
		// instance, just like the screen captions.
		processSubstitutionText(rb.getJsonConfig("appearance.json").optString("exit-url"), inst);
		
		JSONArray entities = new JSONArray();
		
		// instsByEntity is a HashMap, so the order of entities in the output array is not defined.
		for (Map.Entry<String,HashMap<String,JSONObject>> entry : instsByEntity.entrySet()) {
			Entity ent = rb.getRulebase().getEntity(entry.getKey());
			
			JSONObject jInstMap = new JSONObject()
					.put("entityId",ent.getName())
					.put("isInferred",ent.isInferred())
					.put("canLoadExternally",ent.canLoadExternally());
			// Only non-global entities carry a parent entity id.
			if (!ent.isGlobal()) jInstMap.put("parentEntityId",ent.getParentEntity().getName());
			if (ent.isInferred()) {
				// An inferred entity is identified either by a relationship, named together with
				// its target entity, or otherwise by an identifying attribute.
				if (ent.getIdentifyingRelationship() != null) {
					jInstMap.put("idRelationship",ent.getIdentifyingRelationship().getName());
					jInstMap.put("idRelationshipTargetEntity",ent.getIdentifyingRelationship().getTargetEntity().getName());
				} else {
					jInstMap.put("idAttribute",ent.getIdentifyingAttribute().getName());
				}
			}
			entities.put(jInstMap);
			
			// Write out only the instances that still exist at this point
			jInstMap.put("instances", new JSONArray());
			// The loop follows the rule session's current instances rather than the registered
			// map. Registered instances that no longer exist are dropped, and the output order
			// follows the session.
			for (EntityInstance ei : rb.getRulebase().getEntity(entry.getKey()).getEntityInstances(session.getRuleSession())) {
				JSONObject jInst = entry.getValue().get(ei.getName());
				if (jInst != null) jInstMap.append("instances",jInst);
			}
		}
		
		json.put("data", entities);
		
		// Meta-data
		JSONArray attrMetaData = new JSONArray();
		// metaAttrs also holds attributes whose instance was null, so metadata can list attributes
		// that have no value entry in "data".
		for (Attribute attr : metaAttrs) {
			// An attribute counts as inferrable when it has either a proving rule or a proving
			// script.
			boolean isInferrable = attr.getProvingRule() != null || attr.getProvingScript() != null;
			
			JSONObject jsonAttr = new JSONObject()
					.put("attributeId",attr.getName())
					.put("inferrable", isInferrable)
					.put("canLoadExternally",attr.canLoadExternally())
					.put("entityName", attr.getEntity().getName())
					.put("dataType", AttributeType.toString(attr.getValueType()));
			if (attr.getGenderAttribute() != null) jsonAttr.put("genderAttribute",attr.getGenderAttribute().getName());
			if (attr.isDisplayUnformatted()) jsonAttr.put("unformatted", true);
			if (attr.getEnumeration() != null) jsonAttr.put("enumerationName", attr.getEnumeration().getName());
			attrMetaData.put(jsonAttr);
		}
		
		json.put("attributeMetadata", attrMetaData);
	}
	
	/**
	 * Adds every extension item for every current instance of its entity. Any item that is not an
	 * Attribute is cast to Relationship.
	 */
	private void writeExtensionData()
	{
		for (ModelItem item : rb.getExtensionData()) {
			Entity ent = item.getEntity();
			for (EntityInstance ei : ent.getEntityInstances(session.getRuleSession())) {
				if (item instanceof Attribute) {
					addAttribute((Attribute)item, ei);
				} else {
					addRelationship((Relationship)item, ei);
				}
			}
		}
	}
	
	/**
	 * Registers the attributes referenced in stage captions, each resolved against its own screen
	 * order item's context.
	 */
	private void writeStagesData()
	{
		for (ScreenOrderItemInstance item : screenOrder.getAllItems()) {
			processSubstitutionText(item.getRawText(), item.getContext().findEntityInstance(session));
		}
	}
	
	/**
	 * Registers the data each control needs, then recurses into nested containers. The first
	 * matching instanceof branch decides the control-specific handling.
	 */
	private void writeControlData(InterviewControlContainer container)
	{
		for (InterviewControl ctrl : container.getControls()) {
			EntityInstance inst = ctrl.getContext().findEntityInstance(session);
			
			// Hide, optional and read-only conditions are evaluated by the client, so the
			// attributes and relationships they depend on must be present in the output.
			processStateExpression(ctrl.getControlStateRule().getHideIfExpression());
			processStateExpression(ctrl.getControlStateRule().getOptionalIfExpression());
			processStateExpression(ctrl.getControlStateRule().getReadOnlyIfExpression());
			
			// Text substitutions use a separate substitution context, which can differ from the
			// instance the control collects for.
			EntityInstance subInst = RuleSessionUtils.getSubstitutionContext(ctrl);
			
			// Substitutions
			processSubstitutionText(ctrl.getRawText(), subInst);
			
			if (ctrl instanceof InputInterviewControl) {
				Attribute attr = ((InputInterviewControl)ctrl).getAttribute();
				
				ListOptionFilter filter = ((InputInterviewControl)ctrl).getOptionFilter();
				
				// inst may be null. addAttribute then still records the attribute's metadata but
				// writes no value.
				addAttribute(attr, inst);
				if (filter != null) {
					// The option filter attribute lives in its own context, so it is looked up
					// there rather than in the control's instance.
					EntityInstance evalInst = filter.getFilterAttributeContext().findEntityInstance(session);
					addAttribute(filter.getFilterAttribute(), evalInst);
				}
				
				// Read-only controls show only the value, so hints, defaults, options and
				// validation text are skipped for them.
				if (!(ctrl instanceof ReadOnlyAttributeControl)) {
					InputInterviewControl inCtrl = (InputInterviewControl)ctrl;
					// Hint text substitutions
					processSubstitutionText(inCtrl.getRawHintText(), subInst);
					// User Validation Messages can only be registered on Attributes for Read/Write controls
					if (attr.getMinValue() != null || attr.getMaxValue() != null || attr.getMaxValue() != null) {
						// The validation message is fetched in the session locale and only when a
						// minimum or maximum value is set.
						processSubstitutionText(attr.getRawUserValidationMessage(session.getLocale()), subInst);
					}
					// A dynamic default needs its source attribute, read in the default's own
					// evaluation context.
					if (inCtrl.getDefaultValueWhatIfType() != WhatIfType.NONE) {
						EntityInstance evalInst = inCtrl.getDefaultValEvalContext().findEntityInstance(session);
						addAttribute(inCtrl.getDynamicDefaultAttribute(), evalInst);
					}
					// getAllListOptions can return null, and a null result simply skips option
					// text.
					if (inCtrl.getAllListOptions() != null) {
						for (ListOption opt : inCtrl.getAllListOptions()) {
							processSubstitutionText(opt.getRawDisplayText(), subInst);
						}
					}
					// If Enumerated values dynamic know, get dependencies
					for (StateExpression expr : inCtrl.getEnumValVisExpressions().values()) {
						// Each enumeration value's visibility condition adds its dependencies the
						// same way the control state rules do.
						processStateExpression(expr);
					}
				}
			} else if (ctrl instanceof EntityCollectInterviewControl) {
				// Handles controls that collect instances of a relationship's target entity.
				EntityCollectInterviewControl entCollectCtrl = (EntityCollectInterviewControl)ctrl;
				
				// Make sure the instance is pre-registered as being owned by the container
				getOrCreateJSONInst(inst);
				// Creating the target entity's set here makes the entity appear in the output with
				// an empty instance list even when no instance exists yet.
				getOrCreateInstanceSet(entCollectCtrl.getRelationship().getTargetEntity().getName());
				addRelationship(entCollectCtrl.getRelationship(), inst);
				
				// Process the existing instances
				for (InterviewControl instCtrl : entCollectCtrl.getControls()) {
					// Each existing instance row is registered, so it is written even when none of
					// its attributes are touched.
					getOrCreateJSONInst(instCtrl.getContext().getEntityInstance(session));
				}
				
				// Add new Instance text substitutions
				processSubstitutionText(entCollectCtrl.getRawAddInstanceButtonText(), subInst);
				processSubstitutionText(entCollectCtrl.getRawRemoveInstanceButtonText(), subInst);
				
				// The attribute behind a conditional blank instance is read in the collect
				// control's own context.
				if (entCollectCtrl.getBlankInstanceWhatIfType() != WhatIfType.NONE) {
					EntityInstance evalInst = entCollectCtrl.getContext().findEntityInstance(session);
					addAttribute(entCollectCtrl.getBlankInstanceAttribute(),evalInst);
				}
				
				// Write out template if no instances currently added
				if (entCollectCtrl.getInstances().size() == 0) {
					// With no instances, the template rows are walked instead, so the dependencies
					// of a row added on the client are already present.
					writeControlData(entCollectCtrl.getTemplateControl());
				}
			} else if (ctrl instanceof ReferenceRelationshipInterviewControl) {
				// Handles reference controls that select targets of a relationship.
				ReferenceRelationshipInterviewControl relCtrl = (ReferenceRelationshipInterviewControl)ctrl;
				Relationship rel = relCtrl.getRelationship();
				getOrCreateInstanceSet(rel.getTargetEntity().getName());
				// The relationship is only written when the control's instance can be found.
				if (inst != null) addRelationship(rel, inst);
				
				ConditionalExpressionTemplate targetFilter = relCtrl.getTargetFilter();
					
				// Always register the filtering attributes as attributes requiring a back end lookup when performing a lookup for a list of target instances
				if (targetFilter != null && targetFilter.getWhatIfType() != WhatIfType.NONE) {
					// Cannot process relationship until the "What-If" References have been added
					// ... in case the Relationship shouldn't actually be added
					if (targetFilter.getRelationship() != null) {
						// A filter based on a relationship is evaluated in the context that
						// getEvaluationContextIdentifier derives from the control and that
						// relationship.
						processExpression(targetFilter, RuleSessionUtils.getEvaluationContextIdentifier(relCtrl, targetFilter.getRelationship()));
					}
					
					// The builder will specify a filter attribute in this case which can be either relative to the source or target entities
					// ... Better to just add all the filters for all source entity instances
					Entity targetEnt = rel.getTargetEntity();
					
					// Every target instance is registered, not just the ones currently passing the
					// filter, because the what-if filter can be re-evaluated on the client.
					for (EntityInstance targetInst : targetEnt.getEntityInstances(session.getRuleSession())) {
						// Add a target entity instance
						getOrCreateJSONInst(targetInst);
						
						if (relCtrl.getDisplayItemTemplate() != null) {
							processSubstitutionText(relCtrl.getDisplayItemTemplate(), targetInst);
						}
							
						// Filter on a single attribute
						if (targetFilter.getAttribute() != null) {
							// The filter attribute may belong to the target entity or one of its
							// containers, so its evaluation context is found relative to each
							// target instance.
							EntityInstance evalContext = RuleSessionUtils.getEvaluationContext(targetInst,targetFilter.getAttribute());
							processExpression(targetFilter, new InterviewInstanceIdentifier(evalContext));
						}
					}
				} else {
					// Populate the selected items based on the relationship instances
					for (String targetInstName : relCtrl.getAllFilteredTargets()) {
						// Without a what-if filter, only the targets that already pass the filter
						// are written, looked up by name in the rule session.
						EntityInstance targetInst = rel.getTargetEntity().getEntityInstance(session.getRuleSession(),targetInstName);
						getOrCreateJSONInst(targetInst);
						
						// processSubstitutionText returns at once on a null template, so this
						// branch needs no null check.
						processSubstitutionText(relCtrl.getDisplayItemTemplate(), targetInst);
					}
				}
			} else if (ctrl instanceof EntityGroupInterviewControl) {
				// Handles controls that group all instances of an entity. The entity's set is
				// created first, so it is written even when empty.
				EntityGroupInterviewControl groupCtrl = (EntityGroupInterviewControl)ctrl;
				getOrCreateInstanceSet(groupCtrl.getEntity().getName());
				
				ConditionalExpressionTemplate targetFilter = groupCtrl.getTargetFilter();
				
				// Every session instance of the group entity is registered. If the filter uses a
				// single attribute, that attribute is also added in each instance's evaluation
				// context.
				for (EntityInstance targetInst : session.getRuleSession().getEntityInstances(groupCtrl.getEntity())) {
					// Add a target entity instance
					getOrCreateJSONInst(targetInst);
						
					// Filter on a single attribute
					if (targetFilter != null && targetFilter.getAttribute() != null) {
						EntityInstance evalContext = RuleSessionUtils.getEvaluationContext(targetInst,targetFilter.getAttribute());
						processExpression(targetFilter, new InterviewInstanceIdentifier(evalContext));
					}
				}
				
				if (targetFilter != null && targetFilter.getRelationship() != null) {
					// A relationship filter is added once, in the context derived from the group
					// control.
					processExpression(targetFilter, RuleSessionUtils.getEvaluationContextIdentifier(groupCtrl, targetFilter.getRelationship()));
				}
				// If there are no instances, write out the control without attributes
				if (groupCtrl.getControls().size() == 0) {
					// With no instance rows, the template is walked so its dependencies are
					// written.
					writeControlData(groupCtrl.getTemplateControl());
				}
			} else if (ctrl instanceof ImageInterviewControl) {
				// Deal with external image links
				processSubstitutionText(((ImageInterviewControl)ctrl).getRawLinkAddress(), subInst);
			}
			
			// Containers are walked recursively, but explanation controls are not descended into.
			if (ctrl instanceof InterviewControlContainer && !(ctrl instanceof ExplanationInterviewControl)) {
				writeControlData((InterviewControlContainer)ctrl);
			}
		}
	}
	
	/**
	 * Client-evaluated expressions are only processed when they are tied to an attribute input
	 * control and use that control's context. Server-evaluated ones use their own context. Any
	 * other expression, including null, adds nothing.
	 */
	private void processStateExpression(StateExpression stateExpr)
	{
		if (stateExpr instanceof ClientEvalExpression && ((ClientEvalExpression)stateExpr).getAttributeInputControl() != null) {
			processExpression(stateExpr.getExpression(), ((ClientEvalExpression)stateExpr).getAttributeInputControl().getContext());
		} else if (stateExpr instanceof ServerEvalExpression) {
			processExpression(stateExpr.getExpression(), ((ServerEvalExpression)stateExpr).getEvalContext());
		}
	}
	
	/**
	 * If a template names an attribute, the attribute wins and its relationship is ignored. A null
	 * instance makes addAttribute record metadata only and makes addRelationship do nothing.
	 */
	private void processExpression(ConditionalExpressionTemplate expr, InterviewInstanceIdentifier evalContext)
	{
		EntityInstance inst = evalContext.findEntityInstance(session);
		if (expr.getAttribute() != null) {
			addAttribute(expr.getAttribute(), inst);
		} else if (expr.getRelationship() != null) {
			addRelationship(expr.getRelationship(), inst);
		}
	}
	
	private void processSubstitutionText(String rawText, EntityInstance subContext)
	{
		// Null or empty text has no tokens, so the method returns early.
		if (rawText == null || rawText.length() == 0) return;
		
		// Tokens alternate between literal text at even indexes and substitution references at odd
		// indexes. For a three-element result, only index 1 is treated as a reference.
		String[] tokens = SubstitutionUtils.getTokens(rawText);
		
		for (int i = 0; i < tokens.length; ++i) {
			String tok = tokens[i];
			if (i % 2 != 0 && tok.length() > 0) {
				// Parse out tokens
				AttributeSubstitutionToken subToken = new AttributeSubstitutionToken(tok);
				
				// If the parsed token yields no name, the raw token text is used as the attribute
				// name.
				String attrName = subToken.getName() != null ? subToken.getName() : tok;
				
				EntityInstance inst = subContext;
				Entity entity = subContext.getEntity();
				Attribute attr = null;
				
				// Walks up the containment chain until an entity defines the attribute, moving the
				// instance up in step with it. For example, a reference to a global attribute from
				// a child context moves from the child to its containing instance. If no entity
				// matches, attr stays null and nothing is added.
				while (entity != null) {
					attr = entity.getAttribute(attrName);
					if (attr != null) break;
					inst = inst.getContainingEntityInstance();
					entity = entity.getParentEntity();
				}
				
				if (attr != null) {
					addAttribute(attr, inst);
					// The gender attribute is added alongside, so gendered wording can be resolved
					// from the same instance.
					if (attr.getGenderAttribute() != null) addAttribute(attr.getGenderAttribute(), inst);
					
					if (attr.getEnumeration() != null) {
						for (EnumValue ev : attr.getEnumeration().getValues()) {
							// Enumeration display names can contain substitutions themselves. They
							// are resolved recursively against the original context, not the
							// instance where the attribute was found.
							processSubstitutionText(ev.getDisplayName(), subContext);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Writes a relationship once per instance object, recording known targets, state flags and
	 * relevance, and registers each target so it appears in the output.
	 */
	private void addRelationship(Relationship rel, EntityInstance inst)
	{
		if (inst == null) return;
		
		List<EntityInstance> knownTargets = rel.getKnownTargets(inst);
		// getOrCreateJSONInst can itself add this relationship when it is the instance's
		// identifying relationship. The lookup of already-added relationships must therefore come
		// after it, or the relationship would be written twice.
		JSONObject jsonInst = getOrCreateJSONInst(inst);
		
		// Ensure the relationship was not already added
		HashSet<Relationship> addedRels = relsInInst.get(jsonInst);
		
		// Later requests for the same relationship on the same instance return here, so each
		// relationship appears at most once per instance.
		if (addedRels != null && addedRels.contains(rel)) return;
		
		JSONObject jRel = new JSONObject()
				.put("relationshipId", rel.getName())
				.put("relationshipType", rel.getRelationshipType().getName())
				.put("targetEntityId", rel.getTargetEntity().getName())
				.put("isKnown", rel.isKnown(inst))
				.put("isUncertain", rel.isUncertain(inst))
				.put("isRelevant", relData.isRelationshipRelevant(inst,rel));
		
		JSONArray jTargets = new JSONArray();
		
		for (EntityInstance targetInst : knownTargets) {
			// Targets are registered so the ids written below resolve to instances in the output.
			getOrCreateJSONInst(targetInst);
			jTargets.put(new InterviewInstanceIdentifier(targetInst).getInstanceName());
		}
		jRel.put("targets",jTargets);
		
		jsonInst.append("relationships",jRel);
		
		// Set that the relationship was added
		if (addedRels == null) {
			addedRels = new HashSet<>();
			relsInInst.put(jsonInst, addedRels);
		}
		
		addedRels.add(rel);
	}
	
	/**
	 * Writes an attribute value once per instance object and always records the attribute for
	 * metadata, even when inst is null.
	 */
	private void addAttribute(Attribute attr, EntityInstance inst)
	{
		metaAttrs.add(attr);
		
		if (inst == null) return;
		
		// As with relationships, creating the instance object can already add its identifying
		// attribute. The duplicate check must follow this call.
		JSONObject jsonInst = getOrCreateJSONInst(inst);
		
		// Ensure the attribute was not already added
		HashSet<Attribute> addedAttrs = attrsInInst.get(jsonInst);
		
		if (addedAttrs != null && addedAttrs.contains(attr)) return;
		
		// Example for the "wasInferred" value below: an attribute with a proving rule that is
		// still unknown is reported as inferred even though isInferred returns false for it.
		boolean isInferrable = attr.getProvingRule() != null || attr.getProvingScript() != null;
		
		JSONObject jsonAttr = new JSONObject()
				.put("attributeId",attr.getName())
				.put("isRelevant", relData.isAttributeRelevant(inst, attr))
				.put("wasInferred", attr.isInferred(inst) || (isInferrable && attr.isUnknown(inst)))
				.put("value", JSONSessionData.attrValToJSON(attr.getValue(inst), attr.getValueType(), rb.getTimeZone()));
		
		jsonInst.append("attributes",jsonAttr);
		
		// Set that the attribute was added
		if (addedAttrs == null) {
			addedAttrs = new HashSet<>();
			attrsInInst.put(jsonInst, addedAttrs);
		}
		
		addedAttrs.add(attr);
	}
	
	// Gets or creates the set of instances registered for an entity
	private HashMap<String,JSONObject> getOrCreateInstanceSet(String entityId)
	{
		// Creates the name-to-object map for an entity on first use, so entities can be registered
		// with no instances.
		HashMap<String,JSONObject> insts = instsByEntity.get(entityId);
		if (insts == null) {
			insts = new HashMap<>();
			instsByEntity.put(entityId, insts);
		}
		return insts;
	}
	
	/**
	 * Returns the single JSON object for an instance, creating it on first use with empty
	 * "attributes" and "relationships" arrays. It also registers the instance's identifying data
	 * and its whole parent chain.
	 */
	private JSONObject getOrCreateJSONInst(EntityInstance inst)
	{
		Entity ent = inst.getEntity();
		HashMap<String,JSONObject> insts = getOrCreateInstanceSet(ent.getName());
		
		// Add this entity instance to the instances by name (if not already added)
		if (!insts.containsKey(inst.getName())) {
			InterviewInstanceIdentifier instId = new InterviewInstanceIdentifier(inst);
			JSONObject jsonInst = JSONSessionData.toJSONInstanceId(instId,ent.getRulebase());
			insts.put(inst.getName(), jsonInst);
			jsonInst.put("attributes", new JSONArray()).put("relationships", new JSONArray());
			// Identifying attribute
			if (instId.getType() == InstanceIdentifierType.IdentifyingAttribute) {
				addAttribute(ent.getIdentifyingAttribute(), inst);
			} else if (instId.getType() == InstanceIdentifierType.IdentifyingRelationship) {
				addRelationship(ent.getIdentifyingRelationship(), inst);
			}
			
			// Non-global instances reference their parent, and the parent is registered
			// recursively until a global instance is reached.
			if (!ent.isGlobal()) {
				jsonInst.put("parentId",JSONSessionData.toJSONInstanceId(new InterviewInstanceIdentifier(inst.getParent()), ent.getRulebase()));
				
				getOrCreateJSONInst(inst.getParent());
			}
		}
		
		return insts.get(inst.getName());
	}
	
	// Output data, indexed by entity and instance
	private final Map<String,HashMap<String,JSONObject>> instsByEntity = new HashMap<>();
	/**
	 * Per instance object, the attributes already written. addAttribute uses it to skip
	 * duplicates.
	 */
	private final Map<JSONObject,HashSet<Attribute>> attrsInInst = new HashMap<>();
	/**
	 * Per instance object, the relationships already written. addRelationship uses it to skip
	 * duplicates.
	 */
	private final Map<JSONObject,HashSet<Relationship>> relsInInst = new HashMap<>();
	/**
	 * Every attribute passed to addAttribute, used to build "attributeMetadata".
	 */
	private final HashSet<Attribute> metaAttrs = new HashSet<>();
	
	// The Screen Context
	private final InterviewSession session;
	private final InterviewScreen screen;
	private final ScreenOrderInstance screenOrder;
	private final InterviewRulebase rb;
	/**
	 * The single relevance snapshot that supplies every isRelevant flag.
	 */
	private final InterviewRelevanceData relData;
	
	/**
	* Write the data for a screen
	* @param json - the object to write the data into
	* @param pGoal - the goal whose screen data is written
	*/
	public static JSONObject write(JSONObject json, InterviewGoal pGoal)
	{
		(new JSONDataWriter(pGoal)).doBuild(json);
		// The same object that was passed in is filled and returned.
		return json;
	}
	
	/**
	 * Errors and warnings are put as null when their lists are empty, and "dataSaved" is added
	 * only when the result reports saved data.
	 */
	public static JSONObject writeTransactionResult(SessionContext context, TransactionResult result, InterviewScreen screenContext)
	{
		JSONObject json = new JSONObject();
		json.put("errors", result.getErrors().size() > 0 ? writeErrors(context,result.getErrors()) : null)
		    .put("warnings", result.getWarnings().size() > 0 ? writeWarnings(context,result.getWarnings(),screenContext) : null);
		
		if (result.isDataSaved())
			json.put("dataSaved",true);
		
		return json;
	}
	
	/**
	 * Without a session, messages come from the default resource manager with a null locale.
	 */
	public static JSONArray writeErrors(ApplicationContext appContext, List<com.oracle.determinations.interview.engine.data.error.Error> errors)
	{
		ResourceManager mgr = appContext.getDefaultResourceManager();
		JSONObject messageJSON = JSONConfigWriter.getMessageProps(mgr, null);
		
		JSONArray json = new JSONArray();
		
		for (com.oracle.determinations.interview.engine.data.error.Error e : errors) {
			json.put(writeError(messageJSON, appContext.isEnableDebugger(),e,appContext.getDefaultResourceManager().getTemplateEngine()));
		}
		
		return json;
	}
	
	public static JSONArray writeErrors(SessionContext context, List<com.oracle.determinations.interview.engine.data.error.Error> errors)
	{
		// An active session supplies its own resource manager and locale. Otherwise the
		// application defaults are used.
		ResourceManager mgr = context.hasActiveSession() ? context.getResourceManager() : context.getApplicationContext().getDefaultResourceManager();
		JSONObject messageJSON = JSONConfigWriter.getMessageProps(mgr, context.hasActiveSession() ? context.getInterviewSession().getLocale() : null);
		
		JSONArray json = new JSONArray();
		
		for (com.oracle.determinations.interview.engine.data.error.Error e : errors) {
			json.put(writeError(messageJSON, context.getApplicationContext().isEnableDebugger(), e, context.getApplicationContext().getDefaultResourceManager().getTemplateEngine()));
		}
		
		return json;
	}
	
	/**
	 * Localised errors keep their own message, while other errors are formatted from a message
	 * template. The first matching instanceof branch below sets "class", so the order of the
	 * checks matters.
	 */
	public static JSONObject writeError(JSONObject msgProps, boolean showDebugDetail, com.oracle.determinations.interview.engine.data.error.Error error, TemplatingEngine templateEngine)
	{
		JSONObject jsonError = new JSONObject();
		
		jsonError.put("message", error instanceof LocalisedError ? error.getMessage() : getMessage(msgProps,templateEngine,error))
		         .put("rawMessage", error.getMessage())
		         .put("type", error.getClass().getName());
		
		// A stack trace is added only in debug mode. For a ThinkError it is taken from its cause.
		if ((error instanceof Exception || error instanceof ThinkError) && showDebugDetail) {
			Exception e = error instanceof Exception ? (Exception)error : ((ThinkError)error).getCause();
			try (StringWriter sw = new StringWriter(); PrintWriter pw = new PrintWriter(sw))
			{
				e.printStackTrace(pw);
				jsonError.put("stackTrace",sw.toString());
			} catch (Exception e2) {
				// A failure while writing or closing the stack trace is rethrown as a
				// WebInterviewException.
				throw new WebInterviewException(e2);
			}
		}
		
		// Script source and line are written only in debug mode. Otherwise a RuleScriptError falls
		// through to the later checks.
		if (error instanceof RuleScriptError && showDebugDetail) {
			RuleScriptError rse = (RuleScriptError)error;
			jsonError.put("class", "RuleScriptError")
			         .put("source", rse.getCause().getSource())
			         .put("line", rse.getCause().line);
		} else if (error instanceof AttributeError) {
			AttributeError attrError = (AttributeError)error;
			jsonError.put("class", "AttributeError")
			         .put("attributeId", attrError.getAttributeId())
			         .put("entityId", attrError.getEntityInstanceIdentifier().getEntityId())
			         .put("entityInstanceId", attrError.getEntityInstanceIdentifier().getInstanceName());
		} else if (error instanceof RelationshipError) {
			RelationshipError relError = (RelationshipError)error;
			jsonError.put("class", "RelationshipError")
			         .put("relationshipId", relError.getRelationshipId())
			         .put("entityId", relError.getSource().getEntityId())
			         .put("entityInstanceId", relError.getSource().getInstanceName());
		} else if (error instanceof EntityError) {
			EntityError entError = (EntityError)error;
			jsonError.put("class", "EntityInstanceError")
			         .put("entityId", entError.getEntityId())
			         .put("entityInstanceId", entError.getInstanceName());
		} else if (error instanceof RuleEventError) {
			jsonError.put("class", "RuleEventError");
		} else if ((error instanceof ControlError) && ((ControlError)error).getControlId() != null) {
			jsonError.put("class", "ControlError")
			         .put("controlId", ((ControlError)error).getControlId());
		} else {
			jsonError.put("class", "generic");
		}
		
		
		return jsonError;
	}
	
	/**
	 * Finds a message template keyed by short class name, starting at the object's class and
	 * moving up through superclasses, stopping before Object. If a subclass has no key but its
	 * superclass does, the superclass template is used. With no match, GenericErrorMessage is
	 * used. The template is evaluated with the error or warning bound as "e".
	 */
	private static String getMessage(JSONObject msgJSON, TemplatingEngine templateEngine, Object errorWarn)
	{
		// Look up the message template by short class name, walking up the class hierarchy
		Class cls = errorWarn.getClass();
		
		String msgTemplate = null;
		
		while (cls != null && !cls.equals(Object.class)) {
			String key = ClassUtils.getShortClassName(cls);
			if (msgJSON.has(key)) {
				msgTemplate = msgJSON.getString(key);
				break;
			}
			cls = cls.getSuperclass();
		}
		
		if (msgTemplate == null) {
			msgTemplate = msgJSON.getString("GenericErrorMessage");
		}
		
		OPAExtendedProperties ctx = new OPAExtendedProperties();
		ctx.addProperty("e", errorWarn);
		
		return templateEngine.evaluate(ctx, msgTemplate);
	}
	
	/**
	 * Mirrors writeErrors for warnings. Rule event warnings keep their own message, and all other
	 * warnings get a templated message and the generic class.
	 */
	public static JSONArray writeWarnings(SessionContext context, List<Warning> warnings, InterviewScreen screenContext)
	{
		ResourceManager mgr = context.hasActiveSession() ? context.getResourceManager() : context.getApplicationContext().getDefaultResourceManager();
		JSONObject messageJSON = JSONConfigWriter.getMessageProps(mgr, context.hasActiveSession() ? context.getInterviewSession().getLocale() : null);
		
		JSONArray json = new JSONArray();
		
		for (Warning warn : warnings) {
			JSONObject jsonWarn = new JSONObject();
			
			jsonWarn
					.put("message",  warn instanceof RuleEventWarning ? warn.getMessage() : getMessage(messageJSON,context.getApplicationContext().getDefaultResourceManager().getTemplateEngine(), warn))
					.put("rawMessage",warn.getMessage())
					.put("type", warn.getClass().getName());
			
			if (warn instanceof RuleEventWarning) {
				jsonWarn.put("class", "RuleEventWarning");
			} else {
				jsonWarn.put("class", "generic");
			}
			
			json.put(jsonWarn);
		}
		
		return json;
	}
}
