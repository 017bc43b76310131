/*
 * Decodes an interview request's JSON body into an InterviewUserData and a map of CAPTCHA answers,
 * and converts single attribute values and instance identifiers between JSON and engine objects in
 * both directions. load drives the decoding in a fixed order: CAPTCHA answers, then the optional
 * location, then each entity's instances with their attributes, relationships, signature and
 * uploads, and finally the entity-collect controls, which use the per-instance collected markers
 * gathered during the data pass. The static converters are used by load and mirror each other,
 * keyed by the attribute's value type byte and the rulebase time zone.
 */
package com.oracle.determinations.interview.web.v2_0.json;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.ChangePoint;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.engine.TemporalValue;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.engine.UploadFile;
import com.oracle.determinations.engine.UploadGroup;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.model.InterviewEntityInstance;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.data.model.InterviewUserData;
import com.oracle.determinations.interview.engine.screens.template.ContainerControlTemplate;
import com.oracle.determinations.interview.engine.screens.template.ControlTemplate;
import com.oracle.determinations.interview.engine.screens.template.ControlType;
import com.oracle.determinations.interview.engine.screens.template.ScreenTemplate;
import com.oracle.determinations.interview.web.v2_0.exceptions.JSONDataException;
import com.oracle.determinations.interview.web.v2_0.exceptions.JSONDateTimeNotExistError;
import com.oracle.determinations.util.Base64;
import com.oracle.determinations.util.datetime.TimeFormatter;
import com.oracle.determinations.util.datetime.TimeOfDay;
import com.oracle.determinations.util.datetime.YearMonthDay;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.text.DateNotInTimeZoneException;
import com.oracle.determinations.util.text.DateTimeFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Helper for decoding the JSON data sent in a request to the interview API.
 */
public final class JSONSessionData {
	
	/**
	 * Returned by attrValToJSON for Uncertain values; attrValFromJSON treats any object whose
	 * dataType is "<uncertain>" as Uncertain, so the two round-trip. The same object is returned
	 * on every call.
	 */
	public static final JSONObject JSON_UNCERTAIN =
			new JSONObject().put("dataType", "<uncertain>");
	
	/**
	 * Filled in by load, which is the only place an instance of this class is created.
	 */
	private InterviewUserData userData = new InterviewUserData();
	/**
	 * Maps CAPTCHA id to the submitted answer; a JSON null answer is stored as a null value, so
	 * the id is still present.
	 */
	private HashMap<String, String> captchaAnswers = new HashMap<String, String>();
	
	/**
	 * Private so that instances come only from load.
	 */
	private JSONSessionData() { }
	
	/**
	 * Convert JSON attribute value to Java value
	 */
	public static Object attrValFromJSON(Object jsonVal, byte type, TimeZone tz) {
		// Branch order matters: a temporal object is tested first, then the uncertain marker, then
		// JSON null, and only then does the type pick a scalar parse. Temporal base and
		// change-point values recurse with the same type, e.g.
		// {"baseValue":1,"changePoints":[{"date":d,"value":2}]} with type 8 gives base 1.0 and one
		// change point of 2.0.
		if (jsonVal instanceof JSONObject && ((JSONObject) jsonVal).has("changePoints")) {
			JSONObject jsonTv = (JSONObject) jsonVal;
			Object baseVal = attrValFromJSON(jsonTv.get("baseValue"), type, tz);
			ArrayList<ChangePoint> cps = new ArrayList<ChangePoint>();
			JSONArray jsonCPs = jsonTv.getJSONArray("changePoints");
			for (int i = 0; i < jsonCPs.length(); ++i) {
				JSONObject jcp = jsonCPs.getJSONObject(i);
				// Change-point dates are always decoded as type 16, which the string branch parses
				// to a YearMonthDay, so the cast holds only for a date string in that form.
				cps.add(new ChangePoint(
						(YearMonthDay) attrValFromJSON(jcp.get("date"), (byte) 16, tz),
						attrValFromJSON(jcp.get("value"), type, tz)));
			}
			return new TemporalValue(baseVal, cps);
		}
		else if (jsonVal instanceof JSONObject && ((JSONObject) jsonVal).has("dataType")
				&& ((JSONObject) jsonVal).getString("dataType").equals("<uncertain>")) {
			return Uncertain.INSTANCE;
		}
		else if (jsonVal == JSONObject.NULL) {
			return null;
		}
		else if ((type & 0xc) > 0) {
			if (!(jsonVal instanceof Number))
				throw new IllegalArgumentException("expected JSON number value.");
			return ((Number) jsonVal).doubleValue();
		}
		else if (type == 1) {
			// Boolean values are returned as the same Boolean object.
			if (!(jsonVal instanceof Boolean))
				throw new IllegalArgumentException("expected JSON boolean value.");
			return jsonVal;
		}
		else {
			if (!(jsonVal instanceof String))
				throw new IllegalArgumentException("expected JSON string value.");
			String strVal = (String) jsonVal;
			// Types 16, -128 and 64 parse as a date, a time of day and an ISO date-time in tz; any
			// other type keeps the raw string. Parse failures propagate as exceptions from the
			// formatters.
			switch (type) {
			case 16:
				return YearMonthDay.fromString(strVal);
			case -128:
				return TimeFormatter.DEFAULT_FORMATTER.parse(strVal);
			case 64:
				// A local date-time that does not exist in tz raises DateNotInTimeZoneException,
				// which load turns into JSONDateTimeNotExistError.
				return DateTimeFormatter.parseISO(tz, strVal);
			default:
				return strVal;
			}
		}
	}
	
	/**
	 * Convert Java attribute value to JSON
	 */
	public static Object attrValToJSON(Object attrVal, byte type, TimeZone tz) {
		// TemporalValue is checked before null and Uncertain. Index 0 holds the base value, so
		// change points start at index 1: a temporal value of size 3 gives a baseValue and two
		// changePoints entries.
		if (attrVal instanceof TemporalValue) {
			TemporalValue tv = (TemporalValue) attrVal;
			JSONObject jsonTemporal = new JSONObject()
					.put("baseValue", attrValToJSON(tv.getValue(0), type, tz))
				.put("changePoints", new JSONArray());
			for (int i = 1; i < tv.size(); ++i) {
				jsonTemporal.append("changePoints", new JSONObject()
						.put("date", attrValToJSON(
								tv.getDate(i), (byte) 16, tz))
						.put("value", attrValToJSON(tv.getValue(i), type, tz)));
			}
			return jsonTemporal;
		}
		else if (attrVal == null) {
			return JSONObject.NULL;
		}
		else if (attrVal == Uncertain.INSTANCE) {
			return JSON_UNCERTAIN;
		}
		else {
			// The casts assume the value matches the type: 4 or 8 needs a Double, 1 a Boolean, 16
			// a YearMonthDay, -128 a TimeOfDay, 64 a Date, and any other type a String. A mismatch
			// throws ClassCastException.
			switch (type) {
			default:
				return (String) attrVal;
			case 1:
				return (Boolean) attrVal;
			case 16:
				return ((YearMonthDay) attrVal).toString();
			case -128:
				return TimeFormatter.DEFAULT_FORMATTER.format((TimeOfDay) attrVal);
			case 64:
				return DateTimeFormatter.formatISO(tz, (Date) attrVal);
			case 4:
			case 8:
				return ((Double) attrVal).doubleValue();
			}
		}
	}

	/**
	 * Encode an instance identifier in JSON format.
	 */
	public static JSONObject toJSONInstanceId(InterviewInstanceIdentifier ident, Rulebase rb) {
		// entityId and instanceName are always written; parent and identifying parts are added
		// only for the two identifying kinds, recursing up the parent chain until an identifier of
		// another type ends it.
		JSONObject jsonIdent = new JSONObject()
				.put("entityId", ident.getEntityId())
				.put("instanceName", ident.getInstanceName());
		switch (ident.getType()) {
		case IdentifyingAttribute:
			// The identifying attribute value is encoded with that attribute's own value type,
			// looked up through the rulebase entity.
			jsonIdent.put("parentId", toJSONInstanceId(ident.getParent(), rb))
				.put("attrVal", attrValToJSON(ident.getIdAttrVal(),
					rb.getEntity(ident.getEntityId()).getIdentifyingAttribute().getValueType(),
					rb.getTimeZone()));
			break;
		case IdentifyingRelationship:
			jsonIdent.put("parentId", toJSONInstanceId(ident.getParent(), rb))
			.put("relTargetId", toJSONInstanceId(ident.getIdRelTarget(), rb));
			break;
		default:
			break;
		}
		return jsonIdent;
	}
	
	/**
	 * Construct interview instance identifier from JSON.
	 */
	public static InterviewInstanceIdentifier fromJSONInstanceId(
			JSONObject jsonInstId, Rulebase rulebase) {
		
		// ent is used only by the two identifying branches; a plain identifier is built from the
		// id string alone.
		String entId = jsonInstId.getString("entityId");
		Entity ent = rulebase.getEntity(entId);
		
		// Identifying relationship target
		if (jsonInstId.has("relTargetId")) {
			// relTargetId is tested before attrVal, and an object with neither becomes a plain
			// entity-and-name identifier, matching what toJSONInstanceId writes. parentId is
			// required in both identifying branches and is decoded recursively.
			InterviewInstanceIdentifier parentId = fromJSONInstanceId(
					jsonInstId.getJSONObject("parentId"), rulebase);
			InterviewInstanceIdentifier relTargetId = fromJSONInstanceId(
					jsonInstId.getJSONObject("relTargetId"), rulebase);
			return new InterviewInstanceIdentifier(ent, relTargetId, parentId);
		}
		// Identifying attribute
		else if (jsonInstId.has("attrVal")) {
			InterviewInstanceIdentifier parentId = fromJSONInstanceId(
					jsonInstId.getJSONObject("parentId"), rulebase);
			Attribute idAttr = ent.getIdentifyingAttribute();
			Object val = attrValFromJSON(
					jsonInstId.get("attrVal"),
					idAttr.getValueType(), rulebase.getTimeZone());
			
			return new InterviewInstanceIdentifier(ent, val, parentId);
		}
		else
			return new InterviewInstanceIdentifier(entId, jsonInstId.getString("instanceName"));
	}
	
	public InterviewUserData getUserData() {
		return userData;
	}
	
	public Map<String, String> getCaptchaAnswers() {
		// Returns a read-only view over the live map, which may hold null answers.
		return Collections.unmodifiableMap(captchaAnswers);
	}
	
	/**
	 * Load the user data, parsing from data contained in a JSONObject.
	 * @param jsonSubmitData The JSONObject containing the data
	 * @param session The interview session
	 * @param screenTemplate The screen template
	 */
	public static JSONSessionData load(
			JSONObject jsonSubmitData, InterviewSession session, ScreenTemplate screenTemplate) {
		
		// Attribute types, entities and the time zone used for all conversions below come from
		// this rulebase.
		Rulebase rb = session.getRulebase().getRulebase();
		
		JSONSessionData sessionData = new JSONSessionData();
		InterviewUserData userData = sessionData.getUserData();
		
		// Load captcha answers
		if (jsonSubmitData.has("captchaAnswers")) {
			JSONArray jsonCaptcha = jsonSubmitData.getJSONArray("captchaAnswers");
			for (int i = 0; i < jsonCaptcha.length(); ++i) {
				JSONObject jsonAnswer = jsonCaptcha.getJSONObject(i);
				String id = jsonAnswer.getString("captchaId");
				Object answer = jsonAnswer.get("value");
				// A null answer is recorded rather than skipped; any other non-string value
				// rejects the whole request.
				if (answer == JSONObject.NULL) {
					sessionData.captchaAnswers.put(id, null);
					continue;
				}
				else if (!(answer instanceof String))
					throw new JSONDataException("CAPTCHA answer is not a string: " + id);
				
				sessionData.captchaAnswers.put(id, (String) answer);
			}
		}
		
		// Collected markers for entity collect controls
		HashMap<InterviewInstanceIdentifier, JSONArray> collected = new HashMap<InterviewInstanceIdentifier, JSONArray>();
		
		// Load location attributes, if specified
		if (jsonSubmitData.has("location")) {
			JSONArray jsonLocation = jsonSubmitData.getJSONArray("location");
			// Location is applied only when the array has exactly two entries, latitude then
			// longitude. Each is set on the global instance only if the screen names an attribute
			// for it, and a null entry is stored as Uncertain instead of a number.
			if (jsonLocation.length() == 2) {
				if (screenTemplate.getLatitudeAttribute() != null) {
					if (jsonLocation.isNull(0)) {
						userData.getGlobalInstance().setAttribute(
								screenTemplate.getLatitudeAttribute().getName(), Uncertain.INSTANCE);
					}
					else {
						userData.getGlobalInstance().setAttribute(
								screenTemplate.getLatitudeAttribute().getName(),
								jsonLocation.getDouble(0));
					}
				}
				if (screenTemplate.getLongitudeAttribute() != null) {
					if (jsonLocation.isNull(1)) {
						userData.getGlobalInstance().setAttribute(
								screenTemplate.getLongitudeAttribute().getName(), Uncertain.INSTANCE);
					}
					else {
						userData.getGlobalInstance().setAttribute(
								screenTemplate.getLongitudeAttribute().getName(),
								jsonLocation.getDouble(1));
					}
				}
			}
		}
		
		// Every failure in the data and container passes surfaces as an exception:
		// JSONDataException passes through unchanged, and any other exception is wrapped with its
		// message in the final catch.
		try {
			// Load data for entities
			JSONArray jsonData = jsonSubmitData.getJSONArray("data");
			for (int i = 0; i < jsonData.length(); ++i) {
				JSONObject jEnt = jsonData.getJSONObject(i);
				Entity ent = rb.getEntity(jEnt.getString("entityId"));
				if (ent == null)
					throw new JSONDataException("Entity \"" + jEnt.getString("entityId") + "\" does not exist.");
				// A non-global entity is rejected when instances for it already exist from an
				// earlier entry. The global entity may repeat, since all its entries write into
				// the single global instance.
				if (!ent.isGlobal() && (userData.getInstancesForEntity(ent.getName()).size() > 0))
					throw new JSONDataException("Entity \"" + jEnt.getString("entityId") + "\" is defined multiple times.");
				
				// Load instances for entity
				JSONArray jInsts = jEnt.getJSONArray("instances");
				for (int j = 0; j < jInsts.length(); ++j) {
					JSONObject jsonInstData = jInsts.getJSONObject(j);
					// Each instance's entity must match the enclosing entry. Its collected array
					// is required and is kept by identifier for the container pass, which runs
					// only after all data is loaded.
					InterviewInstanceIdentifier instId = fromJSONInstanceId(jsonInstData, rb);
					
					// Check entity
					if (!instId.getEntityId().equals(ent.getName())) {
						throw new JSONDataException("Entity mismatch for instance \"" + instId.getInstanceName() +
							"\". Expected entity \"" + ent.getName() + "\" but was \"" + instId.getEntityId() + "\".");
					}
					
					// Collection markers for container controls
					collected.put(instId, jsonInstData.getJSONArray("collected"));
					
					// Create interview entity instance
					InterviewEntityInstance interviewInst;
					if (ent.isGlobal())
						interviewInst = userData.getGlobalInstance();
					else {
						// Identifying kinds carry their parent in the identifier; otherwise it
						// comes from the instance's own parentId key. Either way it must belong to
						// the entity's declared parent entity.
						InterviewInstanceIdentifier parentId = (instId.getParent() != null) ?
								instId.getParent() : fromJSONInstanceId(jsonInstData.getJSONObject("parentId"), rb);
						if (!parentId.getEntityId().equals(ent.getParentEntity().getName())) {
							throw new JSONDataException("Parent entity mismatch for instance \"" + instId.toString() +
									"\". Expected entity \"" + ent.getParentEntity().getName() + "\" but was \"" +
									parentId.getEntityId() + "\".");
						}
						// Non-global instances are created fresh in userData for each submitted
						// identifier.
						interviewInst = userData.createInstance(
								instId, parentId, null, (byte) 3);
					}
					
					// Load attribute values
					JSONArray jAttributes = jsonInstData.getJSONArray("attributes");
					for (int k = 0; k < jAttributes.length(); ++k) {
						JSONObject jAttr = jAttributes.getJSONObject(k);
						
						String attrId = jAttr.getString("attributeId");
						Attribute attr = ent.getAttribute(attrId);
						if (attr == null) {
							throw new JSONDataException("Invalid attribute \"" + attrId + "\" in instance \"" +
									instId.toString() + "\". Attribute does not exist.");
						}
						
						// Duplicates are detected from the values already set on this instance, so
						// an attributeId repeated in one instance is rejected. For the global
						// entity this also catches an attribute repeated across separate entries.
						if (interviewInst.getAttributeValues().containsKey(attrId)) {
							throw new JSONDataException("Attribute \"" + attrId + "\" is defined multiple times in instance \"" +
									instId.toString() + "\".");
						}
						
						try {
							Object val = attrValFromJSON(
									jAttr.get("value"), attr.getValueType(), rb.getTimeZone());
							
							// A null value is stored as null and Uncertain is stored as the
							// marker, both through the same call.
							interviewInst.setAttribute(attrId, val);
						}
						catch (DateNotInTimeZoneException ex) {
							// user tried to specify a date time that does not exist, such as
							// one in the DST gap (such as 2am-3am during spring DST change)
							throw new JSONDateTimeNotExistError(jAttr.getString("value"), attrId, instId, rb.getTimeZone());
						}
						catch (Exception ex) {
							// Any other parse failure, including a JSON kind that does not match
							// the attribute type, is rewrapped with the attribute and instance
							// named.
							throw new JSONDataException("Error parsing attribute \"" + attrId + "\" in instance \"" +
									instId.toString() + ": " + ex.getMessage());
						}
					}
					
					// Load relationship targets
					JSONArray jRels = jsonInstData.getJSONArray("relationships");
					for (int k = 0; k < jRels.length(); ++k) {
						JSONObject jRel = jRels.getJSONObject(k);
						
						String relId = jRel.getString("relationshipId");
						Relationship rel = ent.getRelationship(relId);
						if (rel == null) {
							throw new JSONDataException("Invalid relationship \"" + relId + "\" in instance \"" +
									instId.toString() + "\". Relationship does not exist.");
						}
						
						// The same duplicate rule as for attributes, checked against relationships
						// already set on this instance.
						if (interviewInst.getRelationshipsById().containsKey(relId)) {
							throw new JSONDataException("Relationship \"" + relId + "\" is defined multiple times in instance \"" +
									instId.toString() + "\".");
						}
						
						try {
							// Load relationship targets
							JSONArray targetArray = jRel.getJSONArray("targets");
							List<String> targets = new ArrayList<String>(targetArray.length());
							HashSet<String> alreadySeen = new HashSet<String>(targetArray.length());
							
							// Targets keep their submitted order; a repeated id fails the request,
							// e.g. ["a","b","a"] is rejected at the third entry.
							for (int l = 0; l < targetArray.length(); ++l) {
								String targetId = targetArray.getString(l);
								if (alreadySeen.contains(targetId)) {
									throw new JSONDataException("Error parsing relationship \"" + relId + "\" in instance \"" +
											instId.toString() + ". Target instance defined multiple times: " + targetId);
								}
								else {
									targets.add(targetId);
									alreadySeen.add(targetId);
								}
							}
							
							interviewInst.setRelationship(relId, targets);
						}
						catch (Exception ex) {
							// The duplicate-target error is rethrown as it is so its message is
							// not wrapped twice; other failures, such as a missing targets key,
							// are wrapped.
							if (ex instanceof JSONDataException)
								throw (JSONDataException) ex;
							throw new JSONDataException("Error parsing relationship \"" + relId + "\" in instance \"" +
									instId.toString() + ": " + ex.getMessage());
						}
					}
					
					// Set signature
					if (jsonInstData.has("signature")) {
						JSONObject jsonSig = jsonInstData.getJSONObject("signature");
						String op = jsonSig.getString("signatureOperation");
						// "set" and "remove" match ignoring case, "keep" only exactly. set decodes
						// the Base64 data into a new file, and remove marks the signature for
						// deletion.
						if (op.equalsIgnoreCase("set")) {
							byte[] data = Base64.decode(jsonSig.getString("data"));
							interviewInst.setNewSignature(new UploadFile(data, jsonSig.getString("fileName")));
						}
						else if (op.equalsIgnoreCase("remove")) {
							interviewInst.markSignatureDelete();
						}
						else if (!op.equals("keep")) { // keep = no change required
							throw new JSONDataException("Invalid signature operation: " + op);
						}
					}
					
					// Set uploads
					EntityInstance inst = interviewInst.getIdentifier().findEntityInstance(session);
					JSONArray jsonUploads = jsonInstData.getJSONArray("uploads");
					for (int k = 0; k < jsonUploads.length(); ++k) {
						JSONObject jsonGroup = jsonUploads.getJSONObject(k);
						
						// File ids the client asks to drop from this group; ids matching no
						// existing file have no effect.
						HashSet<String> removed = new HashSet<String>();
						JSONArray jsonRemoved = jsonGroup.getJSONArray("removed");
						for (int l = 0; l < jsonRemoved.length(); ++l)
							removed.add(jsonRemoved.getString(l));
						
						// Upload group for file
						UploadGroup group = ent.getUploadGroup(jsonGroup.getString("name"));
						if (group == null) {
							throw new JSONDataException("Upload group \"" + jsonGroup.getString("name")
								+ "\" + does not exist in entity: " + ent.getName());
						}
						
						// Existing uploaded files
						List<UploadFile> existing = (inst != null) ? inst.getUploads(group) : null;
						
						// New files list
						List<UploadFile> files = new ArrayList<UploadFile>();
						
						// Add existing files, except removed
						if (existing != null) {
							// Surviving existing files come first, then new ones in order:
							// existing A, B, C with removed [B] and one new file D gives A, C, D.
							for (UploadFile f : existing) {
								if (!removed.contains(f.getId()))
									files.add(f);
							}
						}
						
						// Add new files
						JSONArray jsonNew = jsonGroup.getJSONArray("new");
						for (int l = 0; l < jsonNew.length(); ++l) {
							JSONObject jsonFile = jsonNew.getJSONObject(l);
							byte[] data = Base64.decode(jsonFile.getString("data"));
							files.add(new UploadFile(data, jsonFile.getString("fileName")));
						}
						// Replaces the group's whole file list on the interview instance, keyed by
						// group name.
						interviewInst.setUploads(group.getName(), files);
					}
				}
			}
			
			// Complete container control collection
			for (ControlTemplate ctrl : screenTemplate.getAllControls()) {
				// For each entity-collect control, a source instance counts as collected when its
				// collected array names the relationship's target entity; sources missing from the
				// map count as not collected.
				if (ctrl.getControlType() == ControlType.ENTITY_COLLECT) {
					ContainerControlTemplate entCtrl = (ContainerControlTemplate) ctrl;
					Relationship rel = entCtrl.getRelationship();
					
					for (InterviewEntityInstance srcInst :
							userData.getInstancesForEntity(rel.getSourceEntity().getName())) {
						
						JSONArray collectedInsts = collected.get(srcInst.getIdentifier());
						boolean wasCollected = collectedInsts != null
								&& collectedInsts.contains(rel.getTargetEntity().getName());
						// May be null when the source is not yet in the session; containment is
						// then still marked complete, but no instances are added.
						EntityInstance srcEI = srcInst.getIdentifier().findEntityInstance(session);
						
						if (wasCollected) {
							userData.setContainmentComplete(srcInst.getIdentifier(), rel.getTargetEntity().getName(), true);
							
							// Add collected instances
							HashSet<String> newChildNames = new HashSet<String>();
							// Children submitted in this request are skipped, and each other known
							// target in the session gets an interview instance under the source.
							// Example: known targets x, y, z with only x submitted creates
							// instances for y and z.
							for (InterviewEntityInstance iInst : srcInst.getChildren(rel.getTargetEntity().getName()))
								newChildNames.add(iInst.getInstanceName());
							
							if (srcEI != null) {
								for (EntityInstance ei : rel.getKnownTargets(srcEI)) {
									// Add an interview instance for newly collected instance
									if (!newChildNames.contains(ei.getName())) {
										userData.createInstance(
											new InterviewInstanceIdentifier(ei), srcInst.getIdentifier(),
											(byte) 4);
									}
								}
							}
						}
					}
				}
			}
		}
		catch (JSONDataException ex) {
			// Kept as its own catch so that the generic catch below does not rewrap these.
			throw ex; // propagate
		}
		catch (Exception ex) {
			throw new JSONDataException("Error loading JSON submit data: " + ex.getMessage());
		}
		return sessionData;
	}

}
