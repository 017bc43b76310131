/*
 * Converts an OperationModel to and from a JSON tree, storing the request and the response each as
 * a nested entity object. Writing walks each entity's properties and picks an entity, attribute or
 * reference object from the runtime subclass, tagging it with a "type" key. Reading walks the same
 * shape back and chooses the reader from that "type" string. A property's name is never stored
 * inside its own object; it becomes the key under the parent's "properties" object, and the reader
 * passes each key down as the name. Root entities have no parent key, so they are always read back
 * with the name "Global".
 */
package com.oracle.determinations.connector.core.integration.mapping;

import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.text.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class OperationParser {
  /**
   * Name given on read to the root request and response entities, because writeJsonEntity stores
   * no name for them.
   */
  private static final String GLOBAL_TABLE_NAME = "Global";
  
  private static final String JSON_KEY_REQUEST = "request";
  private static final String JSON_KEY_RESPONSE = "response";
  private static final String JSON_KEY_ID = "id";
  private static final String JSON_KEY_TYPE = "type";
  
  private static final String JSON_VALUE_TYPE_ENTITY = "entity";
  private static final String JSON_VALUE_TYPE_ATTRIBUTE = "attribute";
  private static final String JSON_VALUE_TYPE_REFERENCE = "reference";

  private static final String JSON_KEY_CONTAINMENT_RELATIONSHIP_NAME = "containmentRelationshipName";
  private static final String JSON_KEY_CONTAINMENT_RELATIONSHIP_ID = "containmentRelationshipId";
  private static final String JSON_KEY_PROPERTIES = "properties";

  private static final String JSON_KEY_TARGET_ENTITY_NAME = "targetEntityName";
  private static final String JSON_KEY_TARGET_CONTAINMENT_NAME = "targetContainmentName";
  private static final String JSON_KEY_ATTRIBUTE_TYPE = "attributeType";
  
  /**
   * Serialises through toJson and renders the resulting tree as text.
   */
  public final static String toJsonString(OperationModel operationModel) {
    return toJson(operationModel).toString();
  }

  /**
   * Request and response are each optional, and an absent side leaves out its key, so a model with
   * neither yields an empty object.
   */
  public final static JSONObject toJson(OperationModel operationModel) {
    JSONObject jsonModel = new JSONObject();
    if (operationModel.hasRequest()) {
      jsonModel.put(JSON_KEY_REQUEST, writeJsonEntity(operationModel.getRequest()));
    }
    if (operationModel.hasResponse()) {
      jsonModel.put(JSON_KEY_RESPONSE, writeJsonEntity(operationModel.getResponse()));
    }
    return jsonModel;
  }
  
  public final static OperationModel fromJsonString(String jsonModel) {
    return fromJson(new JSONObject(jsonModel));
  }

  /**
   * Counterpart of toJson: a missing "request" or "response" key becomes a null side in the
   * returned model.
   */
  public final static OperationModel fromJson(JSONObject jsonModel) {
    OperationEntity  request = null;
    if (jsonModel.has(JSON_KEY_REQUEST)) {
      request = readJsonEntity(GLOBAL_TABLE_NAME, jsonModel.getJSONObject(JSON_KEY_REQUEST));
    }
    OperationEntity response = null;
    if (jsonModel.has(JSON_KEY_RESPONSE)) {
      response = readJsonEntity(GLOBAL_TABLE_NAME, jsonModel.getJSONObject(JSON_KEY_RESPONSE));
    }    
    return new OperationModel(request, response);
  }
  
  /**
   * Recurses into child entities, so nested containment is written as objects nested under each
   * parent's properties.
   */
  private final static JSONObject writeJsonEntity(OperationEntity operationEntity) {
    JSONObject jsonEntity = new JSONObject();

    jsonEntity.put(JSON_KEY_TYPE, JSON_VALUE_TYPE_ENTITY);
    jsonEntity.put(JSON_KEY_ID, operationEntity.getEntityId());
    // Containment fields are written only when StringUtils.isEmpty reports them non-empty;
    // readJsonEntity gives null for a missing key, so a value left out here comes back as null.
    if (!StringUtils.isEmpty(operationEntity.getContainmentRelationshipName())) {
      jsonEntity.put(JSON_KEY_CONTAINMENT_RELATIONSHIP_NAME, operationEntity.getContainmentRelationshipName());
    }
    if (!StringUtils.isEmpty(operationEntity.getContainmentRelationshipId())) {
      jsonEntity.put(JSON_KEY_CONTAINMENT_RELATIONSHIP_ID, operationEntity.getContainmentRelationshipId());
    }
    
    JSONObject jsonProperties = new JSONObject();
    // Properties that are none of the three handled subclasses are skipped without error. Example:
    // an attribute named age is written as properties.age = {type: attribute, id, attributeType}.
    for (OperationProperty operationProperty : operationEntity.getProperties()) {

      if (operationProperty instanceof OperationAttribute) {
        jsonProperties.put(operationProperty.getName(), writeJsonAttribute((OperationAttribute) operationProperty));
      } else if (operationProperty instanceof OperationEntity) {
        jsonProperties.put(operationProperty.getName(), writeJsonEntity((OperationEntity) operationProperty));
      } else if (operationProperty instanceof OperationReference) {
        jsonProperties.put(operationProperty.getName(), writeJsonReference((OperationReference) operationProperty));
      }
    }
    // The properties object is written even when it is empty, because readJsonEntity reads it
    // without checking for the key.
    jsonEntity.put(JSON_KEY_PROPERTIES, jsonProperties);

    return jsonEntity;
  }
  
  /**
   * The name comes from the caller: the parent's property key for a nested entity, or
   * GLOBAL_TABLE_NAME for a root.
   */
  private final static OperationEntity readJsonEntity(String name, JSONObject jsonEntity) {
    String entityId = jsonEntity.getString(JSON_KEY_ID);
    
    String containmentRelName = jsonEntity.has(JSON_KEY_CONTAINMENT_RELATIONSHIP_NAME) ? 
        jsonEntity.getString(JSON_KEY_CONTAINMENT_RELATIONSHIP_NAME) : null;
    String containmentRelId = jsonEntity.has(JSON_KEY_CONTAINMENT_RELATIONSHIP_ID) ? 
        jsonEntity.getString(JSON_KEY_CONTAINMENT_RELATIONSHIP_ID) : null;
    
    List<OperationProperty> properties = new ArrayList<OperationProperty>();

    JSONObject jsonProperties = jsonEntity.getJSONObject(JSON_KEY_PROPERTIES);
    // Each key becomes the name of the property built from its value.
    for (String propertyName : jsonProperties.keySet()) {
      JSONObject jsonProperty = jsonProperties.getJSONObject(propertyName);
      String propertyType = jsonProperty.getString(JSON_KEY_TYPE);
      
      // A type value other than attribute, entity or reference matches no case, so that property
      // is left out of the result without an error.
      switch (propertyType) {
      
      case JSON_VALUE_TYPE_ATTRIBUTE:
        properties.add(readJsonAttribute(propertyName, jsonProperty));
        break;
        
      case JSON_VALUE_TYPE_ENTITY:
        properties.add(readJsonEntity(propertyName, jsonProperty));
        break;
        
      case JSON_VALUE_TYPE_REFERENCE:
        properties.add(readJsonReference(propertyName, jsonProperty));
        break;

      }

    }

    return new OperationEntity(name, entityId, containmentRelName, containmentRelId, properties);
  }

  /**
   * The relationship id goes under the shared id key, and readJsonReference reads it back from
   * there.
   */
  private final static JSONObject writeJsonReference(OperationReference operationReference) {
    JSONObject jsonReference = new JSONObject();
    
    jsonReference.put(JSON_KEY_TYPE, JSON_VALUE_TYPE_REFERENCE);
    jsonReference.put(JSON_KEY_ID, operationReference.getRelationshipId());
    jsonReference.put(JSON_KEY_TARGET_ENTITY_NAME, operationReference.getTargetEntityName());
    jsonReference.put(JSON_KEY_TARGET_CONTAINMENT_NAME, operationReference.getTargetContainmentName());
    
    return jsonReference;
  }

  private final static OperationReference readJsonReference(String name, JSONObject jsonReference) {
    String relationshipId = jsonReference.getString(JSON_KEY_ID);
    String targetEntityName = jsonReference.getString(JSON_KEY_TARGET_ENTITY_NAME);
    String targetContainmentName = jsonReference.getString(JSON_KEY_TARGET_CONTAINMENT_NAME);
    
    return new OperationReference(name, relationshipId, targetEntityName, targetContainmentName);
  }

  /**
   * The attribute id is also stored under the shared id key, next to a separate attributeType
   * entry.
   */
  private final static JSONObject writeJsonAttribute(OperationAttribute operationAttribute) {
    JSONObject jsonAttribute = new JSONObject();
   
    jsonAttribute.put(JSON_KEY_TYPE, JSON_VALUE_TYPE_ATTRIBUTE);
    jsonAttribute.put(JSON_KEY_ID, operationAttribute.getAttributeId());
    jsonAttribute.put(JSON_KEY_ATTRIBUTE_TYPE, operationAttribute.getAttributeType());
    
    return jsonAttribute;
  }
  
  private final static OperationAttribute readJsonAttribute(String name, JSONObject jsonAttribute) {
    String attributeId = jsonAttribute.getString(JSON_KEY_ID);
    String attributeType = jsonAttribute.getString(JSON_KEY_ATTRIBUTE_TYPE);
    
    return new OperationAttribute(name, attributeId, attributeType);
  }
}
