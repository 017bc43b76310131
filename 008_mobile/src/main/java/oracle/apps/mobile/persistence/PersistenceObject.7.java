package oracle.apps.mobile.persistence;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.regex.Matcher;
import oracle.apps.mobile.persistence.adfbc.AdfBCLink;
import oracle.apps.mobile.persistence.adfbc.AdfBCTypeDefinition;
import oracle.apps.mobile.util.ADFMobileLogger;
import oracle.apps.mobile.util.Utility;

import org.json.JSONArray;

/**
 * A record held as a map from attribute name to value, with its original values, type definition
 * and self link. It builds JSON payloads that carry only the attributes that changed, plus any
 * dirty child records.
 */
public class PersistenceObject extends HashMap<String, Object> {
  private static ADFMobileLogger logger = ADFMobileLogger.createLogger(PersistenceObject.class);
  
  private AdfBCLink selfLink = null;
  private boolean newObject = false;
  private TypeDefinition parentTypeDefinition = null;
  private String changeIndicator="";
  
  /**
   * Returns a JSON fragment with no surrounding braces, such as "Items" : [{...},{...}], so the
   * caller can join it to its own fields. It returns an empty string when no child qualifies. Only
   * values that are ArrayLists are treated as child collections.
   */
  public String getChildUpdatePayload(boolean includeNewChildren) {
    StringBuilder sb = new StringBuilder();
    Map<String, String> metadataMap = new HashMap<String, String>();
    boolean valueAdded = false;
    Iterator<String> keysIter = keySet().iterator();
      while (keysIter.hasNext()) {
        String k = keysIter.next();
        Object originalValue = originalValues.get(k); 
        Object currentValue = super.get(k);
        
        if (currentValue instanceof ArrayList) {
          List list = (List)currentValue;
          boolean childAdded = false;
          for(int i=0; i<list.size(); i++) {
            Object o = list.get(i);
            if (o instanceof PersistenceObject) {
              PersistenceObject po = (PersistenceObject)o;
              //only dirty children; new or keyless children only when includeNewChildren is set
              if (po.isDirty() && (includeNewChildren || (!po.isNewObject() && hasPrimaryKey(po)))) { 
                // The comma goes before every child after the first one written. This covers both
                // a new collection key and the next element in the same array.
                if (valueAdded) sb.append(",");
                
                if (!childAdded) {
                  childAdded = true;
                  valueAdded = true;
                  sb.append("\"");
                  sb.append(k);
                  sb.append("\" : [");
                }
  
                //we pass in "this" as the parentPO and we will look for the parents type definition and key and add the Id
                //to the object when we generate the payload
                sb.append(po.getUpdatePayload(true, this));              
              }
            }
          }
          if (childAdded) sb.append("]");
        }
      }   
      
      return sb.toString();
  }
  
  /**
   * Works like getChildUpdatePayload, but every dirty child is included and each child writes its
   * local payload.
   */
  public String getChildLocalPayload() {
    StringBuilder sb = new StringBuilder();
    Map<String, String> metadataMap = new HashMap<String, String>();
    boolean valueAdded = false;
    Iterator<String> keysIter = keySet().iterator();
    while (keysIter.hasNext()) {
      String k = keysIter.next();
      Object originalValue = originalValues.get(k); 
      Object currentValue = super.get(k);
      
      if (currentValue instanceof ArrayList) {
        List list = (List)currentValue;
        boolean childAdded = false;
        for(int i=0; i<list.size(); i++) {
          Object o = list.get(i);
          if (o instanceof PersistenceObject) {
            PersistenceObject po = (PersistenceObject)o;
            if (po.isDirty()) {
              if (valueAdded) sb.append(",");
              
              if (!childAdded) {
                childAdded = true;
                valueAdded = true;
                sb.append("\"");
                sb.append(k);
                sb.append("\" : [");
              }

              sb.append(po.getLocalPayload());
            }
          }
        }
        if (childAdded) sb.append("]");
      }
    }  
    
    return sb.toString();
  }
  
  public ArrayList<String> getChildBatchCreatePayloads(String baseHref) {
    return getChildBatchCreatePayloads(baseHref, null);
  }
  
  /**
   * Each part gets the id "partN". Numbering starts at 2 and keeps counting into the deferred
   * parts, so ids stay unique within one batch.
   */
  public ArrayList<String> getChildBatchCreatePayloads(String baseHref, ArrayList<PersistenceObject> objectsToSkip) {
    ArrayList<String> payloads = new ArrayList<String>();
    int partNumber = 2;
    Iterator<String> keysIter = keySet().iterator();
    while (keysIter.hasNext()) {
      String k = keysIter.next();
      Object originalValue = originalValues.get(k); 
      Object currentValue = super.get(k);
      
      if (currentValue instanceof ArrayList) {
        List list = (List)currentValue;
        for(int i=0; i<list.size(); i++) {
          Object o = list.get(i);
          if (o instanceof PersistenceObject) {
            PersistenceObject po = (PersistenceObject)o;
            if (po.isDirty() && po.isNewObject()) {
              StringBuilder sb = new StringBuilder();
              String childHref = baseHref + "/child/"+k;
              
              // A new child is created under baseHref/child/<collection key>.
              sb.append("\n  { \"id\": \"part"+(partNumber++)+"\", \"path\": \""+ childHref +"\", \"operation\": \"create\", \"payload\": ");

              sb.append(po.getUpdatePayload());
              sb.append("}");
              
              payloads.add(sb.toString());            
            }
            //a dirty existing child without a primary key is updated through its own self link
            if (po.isDirty() && !po.isNewObject() && !hasPrimaryKey(po)) {
              StringBuilder sb = new StringBuilder();
              String childHref = baseHref + "/child/"+k;
              
              // An update part uses the child's own self link, not the collection path.
              // getSelfLink() must therefore return a non-null link for a record that is not new.
              sb.append("\n  { \"id\": \"part"+(partNumber++)+"\", \"path\": \""+ po.getSelfLink().getHref() +"\", \"operation\": \"update\", \"payload\": ");
              
              sb.append(po.getUpdatePayload());
              sb.append("}");
              
              payloads.add(sb.toString());            
            }
          }
        }
      }
    }   
    
    //deferred objects get their own parts after the child parts
    if (containsDefferedObjects()) {
      createDefferedObjectsPayload(payloads, partNumber, baseHref, objectsToSkip);
    }
    
    return payloads;
  }
  
  
  /**
   * Returns true when saving needs a batch request instead of one update. That happens when there
   * are deferred objects or a dirty child that is new or has no primary key. A new record never
   * needs one.
   */
  public boolean needsBatch() {
    
    //a new object never needs a batch
    if (newObject) {
      return false;
    }
    
    if (containsDefferedObjects()) {
      return true;
    }
    
    //for every child, check for if any child is dirty, and that dirty child has no entry in the PK column.
    Iterator<String> keysIter = keySet().iterator();
    while (keysIter.hasNext()) {
      String k = keysIter.next();
      Object currentValue = super.get(k);

      if (currentValue instanceof ArrayList) {
        List list = (List)currentValue;
        for(int i=0; i<list.size(); i++) {
          Object o = list.get(i);
          if (o instanceof PersistenceObject) {
            PersistenceObject po = (PersistenceObject)o;
            //returns true if there is a dirty object in a child collection that has no primary key
            if (po.isDirty() && !hasPrimaryKey(po)) {
              return true;
            }
            //a dirty new child also needs a batch
            if (po.isDirty() && po.isNewObject()) {
              return true;
            }
          }
        }
      }
    }
    return false;
  } 
  
  
  public String getUpdatePayload() {
    return getUpdatePayload(true, null);
  }
  
  public String getUpdatePayload(boolean includeNewChildren) {
    return getUpdatePayload(includeNewChildren, null);
  }
  
  
  
  /**
   * Builds the JSON object sent to the server. The primary key comes first when the record is not
   * new. The parent key follows when the definition asks for it, then the changed updatable
   * attributes, then the child collections.
   */
  public String getUpdatePayload(boolean includeNewChildren, PersistenceObject parentPO) {
    StringBuilder sb = new StringBuilder();
    sb.append("{");
    Map<String, String> metadataMap = new HashMap<String, String>();
    boolean valueAdded = false;
    String primaryKeyName = "";
    boolean primaryKeyAdded = false;
    //for records with a locally generated primary key, attributes that have an entry in originalValues are sent too
    boolean isLocalRecord = false;

    
    //only ADFBC definitions carry a primary key
    if (definition instanceof AdfBCTypeDefinition) {
      AdfBCTypeDefinition adfbcType = (AdfBCTypeDefinition)definition;
      primaryKeyName = adfbcType.getPrimaryKey();
      if (primaryKeyName != null && primaryKeyName.length() > 0 && !newObject) {
         Object primaryKeyValue = this.get(primaryKeyName);
         String primaryKeyType = definition.getAttribute(primaryKeyName).getType();
        
         if (primaryKeyValue != null && primaryKeyValue.toString().length() > 0) {
            sb.append("\"");
            sb.append(primaryKeyName);
            sb.append("\" : ");
            
            // Keys whose type is "string" are quoted. Every other key type is written raw, for
            // example "Id" : 42.
            if ("string".equalsIgnoreCase(primaryKeyType)) {
              sb.append("\"");
              sb.append(primaryKeyValue);
              sb.append("\"");
            } else {
              sb.append(primaryKeyValue);
            }
            valueAdded = true;
            primaryKeyAdded = true;
            isLocalRecord = Utility.isLocalPrimaryKey(primaryKeyValue.toString());
         } 
    
         //add the parent's primary key to the payload
         if (adfbcType.getIncludeParentId()) {
           if (logger.isLoggable(Level.FINE)) {
             logger.fine("XXX Need to insert parent objects id for "+adfbcType.getTypeName());
           }
           if (parentPO != null && parentTypeDefinition != null && parentTypeDefinition instanceof AdfBCTypeDefinition) {
             AdfBCTypeDefinition adfbcParentDef = (AdfBCTypeDefinition)parentTypeDefinition;
             String parentKey = adfbcParentDef.getPrimaryKey();
             if (parentKey != null && parentKey.length() > 0) { 
               Object parentKeyValue = parentPO.get(parentKey);
               String parentKeyType = adfbcParentDef.getAttribute(parentKey).getType();
               
               if (parentKeyValue != null && parentKeyValue.toString().length() > 0) {
                 
                 // The parent key may be the first field if this record has no primary key value
                 // yet.
                 if (valueAdded) sb.append(",\"");
                 else sb.append("\"");

                 sb.append(parentKey);
                 sb.append("\" : ");
               
                 if ("string".equalsIgnoreCase(parentKeyType)) {
                   sb.append("\"");
                   sb.append(parentKeyValue);
                   sb.append("\"");
                 } else {
                   sb.append(parentKeyValue);
                 }
                 valueAdded = true;
               } 
             }
           }
         }
      }
    }
    
    List<AttributeLevel> attributeListToInclude = new ArrayList<AttributeLevel>();
    int maxDependencyLevel = 0; 
    Iterator<String> keysIter = keySet().iterator();
      while (keysIter.hasNext()) {
        String k = keysIter.next();
        // The primary key was already written above, so writing it again would duplicate the
        // field.
        if (k.equals(primaryKeyName) && primaryKeyAdded) continue; 
        Object originalValue = originalValues.get(k); 
        Object currentValue = super.get(k);
        //case 1: currentValue is collection, dont add it, do it in getChildUpdatePayload
        //case 2: selfLink != null, original value == null, don't add it
        //case 3: if what was stored in originalValues is the same as the map value, don't add
        
        if ((currentValue instanceof ArrayList) || 
            ((selfLink != null && (originalValue == null && (!isLocalRecord || !(originalValues.containsKey(k)))))) || 
            (originalValue == currentValue)) {
          
          continue; 
        }
        //case 4: this is a new object and the current value == default value, in which case we don't add the value
        Attribute attr = definition.getAttribute(k);
        // For a new record, a value that is the same object as the attribute default is left out.
        if (attr != null && attr.getDefaultValue() == currentValue && isNewObject()) {
            continue;
        }


              
        if (definition instanceof AdfBCTypeDefinition) {

            if (definition.getAttribute(k) != null && "attachment".equalsIgnoreCase(definition.getAttribute(k).getType())) { 
                //encode the file content as base64 format if it is not encoded yet, else use it as is.
                String encodedValue = "";
                
                // A value containing two "$$" markers is taken as already encoded and sent
                // unchanged. Any other value is Base64 encoded from its default-charset bytes.
                if(((String)currentValue).matches("(?s).*\\Q$$\\E.*\\Q$$\\E.*")){
                  encodedValue = currentValue.toString();
                }
                else{
                      byte[] encodedByteArray = Base64.getEncoder().encode(currentValue.toString().getBytes());
                      encodedValue = new String(encodedByteArray); 
                }
                    //strip new lines from the encoded value
                    while (true) {
                        int indexOfNewLine = encodedValue.indexOf("\n");
                        if (indexOfNewLine <= 0) {
                          break;
                        }
                        encodedValue = encodedValue.substring(0, indexOfNewLine) + encodedValue.substring(indexOfNewLine + 1);
                    }
                    currentValue = encodedValue;
            } 
          // Percent values are sent as fractions. For example, 25 (Long or String) becomes "0.25".
          // A null or non-numeric value makes parseDouble throw.
          if (definition.getAttribute(k) != null && "percent".equalsIgnoreCase(definition.getAttribute(k).getType())) {
            if (currentValue != null && currentValue instanceof Long) {
              currentValue = String.valueOf(currentValue);
            }
            double tempVal = Double.parseDouble(String.valueOf(currentValue));
            tempVal = tempVal / 100;
            currentValue = Double.toString(tempVal);

          } 
        }
        //need to check attribute updatable before adding to the payload.
        boolean isUpdatable= true;
        // A new record sends attributes marked "onCreate" or "always". An existing record sends
        // those marked "onUpdate" or "always". Attributes with no definition are never sent.
        if (attr != null && isNewObject() && ("onCreate".equals(attr.isUpdatable()) || "always".equals(attr.isUpdatable()))){
            isUpdatable = true;
        } else if (attr != null && !(isNewObject()) && ("onUpdate".equals(attr.isUpdatable()) || "always".equals(attr.isUpdatable()))) {
            isUpdatable = true;
        } else {
            isUpdatable = false;
        }
        //special case, ResponseCode is only updatable after a create.
        if (isNewObject() && "activities".equalsIgnoreCase(definition.getBaseTypeName()) && "ResponseCode".equalsIgnoreCase(k)) {
          isUpdatable = false;
        }
                
        if (isUpdatable) {
            if (currentValue != null) {
          
              //"::NULL::" and "(none)" stand for an empty value
              if ("::NULL::".equals(currentValue)) {
                currentValue = null;
              } else if ("(none)".equals(currentValue)) {
                if (attr.getLov() != null  || attr.isNullable()) {
                  currentValue = null;
                } else if ("integer".equalsIgnoreCase(attr.getType())){
                  currentValue = null;
                }
              }
            }
          
            // The dependency level is the number of dependencies, with 0 when there are none. It
            // decides the write order below.
            String[] dependencies = Utility.getAttributeDependencies(attr, definition.getAttributes());
            boolean foundDuplicate = false;
            // A copyOf from an earlier attribute may already have added this key. In that case the
            // entry is kept and this value is not added again.
            for (AttributeLevel theAttribute : attributeListToInclude) {
              if (k.equalsIgnoreCase(theAttribute.getKey())) {
                foundDuplicate = true;
                break;
              }
            }
            if (!foundDuplicate) {
              attributeListToInclude.add(new AttributeLevel(k, currentValue, dependencies==null?0:dependencies.length));
            }
            if (dependencies != null && maxDependencyLevel < dependencies.length) {
              maxDependencyLevel = dependencies.length;
            }
            
            //the attribute named by the copyOf property gets the same value
            if (attr.getProperties() != null  && attr.getProperties().has("copyOf")) {
                String copyOfAttribute = attr.getProperties().getString("copyOf");
                if (copyOfAttribute != null && copyOfAttribute.length() > 0) {
                    boolean foundDuplicateKey = false;
                    for (AttributeLevel theAttribute : attributeListToInclude) {
                        if (copyOfAttribute.equalsIgnoreCase(theAttribute.getKey())) {
                            // Overwrites the target attribute's value even if that attribute was
                            // added on its own.
                            theAttribute.value = currentValue;
                            foundDuplicateKey = true;
                            break;
                        }
                    }
                    if (!foundDuplicateKey) {
                        attributeListToInclude.add(new AttributeLevel(copyOfAttribute, currentValue, dependencies==null?0:dependencies.length));
                    }
                }
            }
   
        } 
      }
    
    
      //attributes with fewer dependencies are written first
      for (int level = 0; level <= maxDependencyLevel; level++) {
        for (int  index = attributeListToInclude.size()-1; index >= 0; index--) {
          AttributeLevel attributeLevel = attributeListToInclude.get(index);
          if (attributeLevel.getDependencyLevel() == level) {
            if (valueAdded) sb.append(",");
            sb.append("\"");
            sb.append(attributeLevel.getKey());

              if (attributeLevel.getValue() ==null) {
                sb.append("\":null");
              } else {
                // Every non-null value is written as a JSON string, numbers included.
                sb.append("\":\"");
                sb.append(handleMultiLineString(attributeLevel.getValue()));
                sb.append("\"");
              }
            valueAdded = true;
            attributeListToInclude.remove(index);
          }
        }
      }
    
    String childPayload = getChildUpdatePayload(includeNewChildren);  
    if (childPayload.length() > 0) {
      if (valueAdded) sb.append(",");
      sb.append(childPayload);
    }
    
    sb.append("}");
    
    if (logger.isLoggable(Level.FINEST)) {
      logger.finest("XXX: trying to get update payload : "+sb.toString());
    }
    
    return sb.toString();
  }
  
  /**
   * Holds one attribute waiting to be written, together with the number of attributes it depends
   * on.
   */
  class AttributeLevel {
    
    String key;
    Object value;
    int dependencyLevel;
    
    AttributeLevel(String key, Object value, int dependencyLevel) {
      this.key = key;
      this.value = value;
      this.dependencyLevel = dependencyLevel;
    }
    
    String getKey() {
      return this.key;
    }
    
    Object getValue() {
      return this.value;
    }
    
    int getDependencyLevel() {
      return this.dependencyLevel;
    }
  }

  /**
   * Builds a payload of the attributes that the update payload leaves out because they are not
   * updatable. It uses the same change filter. Any exception is logged, and the text built up to
   * that point is returned.
   */
  public String getLocalPayload() {
    StringBuilder sb = new StringBuilder();
    
    try {


      sb.append("{");
    Map<String, String> metadataMap = new HashMap<String, String>();
    boolean valueAdded = false;
    boolean isLocalRecord = false;
    
    //only ADFBC definitions carry a primary key
    if (definition instanceof AdfBCTypeDefinition) {
      AdfBCTypeDefinition adfbcType = (AdfBCTypeDefinition)definition;
      String primaryKeyName = adfbcType.getPrimaryKey();
      if (primaryKeyName != null && primaryKeyName.length() > 0 && !newObject) {
         Object primaryKeyValue = this.get(primaryKeyName);
        
         if (primaryKeyValue != null && primaryKeyValue.toString().length() > 0) {
            isLocalRecord = Utility.isLocalPrimaryKey(primaryKeyValue.toString());
         }
      }
    }
    
    String childPrimaryKeyName = "";
    boolean childPrimaryKeyAdded = false;
    if (parentTypeDefinition != null) {
      // Once a parent type definition is set, this record's own definition is cast to
      // AdfBCTypeDefinition.
      AdfBCTypeDefinition adfbcType = (AdfBCTypeDefinition)definition;
      childPrimaryKeyName = adfbcType.getPrimaryKey();
      if (childPrimaryKeyName != null && childPrimaryKeyName.length() > 0) {
         Object primaryKeyValue = this.get(childPrimaryKeyName);
         String primaryKeyType = definition.getAttribute(childPrimaryKeyName).getType();
        
         if (primaryKeyValue != null && primaryKeyValue.toString().length() > 0) {
            sb.append("\"");
            sb.append(childPrimaryKeyName);
            sb.append("\" : ");
            
            if ("string".equalsIgnoreCase(primaryKeyType)) {
              sb.append("\"");
              sb.append(primaryKeyValue);
              sb.append("\"");
            } else {
              sb.append(primaryKeyValue);
            }
            valueAdded = true;
            childPrimaryKeyAdded = true;
         } 
      }
    }

    Iterator<String> keysIter = keySet().iterator();
    while (keysIter.hasNext()) {
      String k = keysIter.next();
      if (parentTypeDefinition != null && k.equals(childPrimaryKeyName) && childPrimaryKeyAdded) continue; 
      Object originalValue = originalValues.get(k); 
      Object currentValue = super.get(k);
      if ((currentValue instanceof ArrayList) || 
        ((selfLink != null && (originalValue == null && (!isLocalRecord || !(originalValues.containsKey(k)))))) || 
              (originalValue == currentValue)) {
        continue; 
      }
      if (definition instanceof AdfBCTypeDefinition) {

        if (definition.getAttribute(k) != null && "percent".equalsIgnoreCase(definition.getAttribute(k).getType())) {
          if (currentValue != null && currentValue instanceof Long) {
            currentValue = String.valueOf(currentValue);
          }
          double tempVal = Double.parseDouble(String.valueOf(currentValue));
          tempVal = tempVal / 100;
          currentValue = Double.toString(tempVal);

        } 
      }
      //need to check attribute updatable before adding to the payload.
      boolean isUpdatable= true;
      Attribute attr = definition.getAttribute(k);
        if (attr != null && isNewObject() && ("onCreate".equals(attr.isUpdatable()) || "always".equals(attr.isUpdatable()))){
            isUpdatable = true;
        } else if (attr != null && !(isNewObject()) && ("onUpdate".equals(attr.isUpdatable()) || "always".equals(attr.isUpdatable()))) {
            isUpdatable = true;
        } else {
            isUpdatable = false;
        }
      //we want to add if isUpdatable is false
      if (!isUpdatable) {
        if (valueAdded) sb.append(",");
        sb.append("\"");
        sb.append(k);

        if (currentValue ==null) {
          sb.append("\":null");
        } else {
          sb.append("\":\"");
          sb.append(handleMultiLineString(currentValue));
          sb.append("\"");
        }
        valueAdded = true;            
      } 
    }
    
    String childPayload = getChildLocalPayload();  
    if (childPayload.length() > 0) {
      if (valueAdded) sb.append(",");
      sb.append(childPayload);
    }

    sb.append("}");
      if (logger.isLoggable(Level.FINEST)) {
        logger.finest("XXX: trying to get local payload : "+sb.toString());
      }
    } catch (Exception e) {
      if (logger.isLoggable(Level.WARNING)) {
        logger.warning("Exception while trying to get local payload");
      }
    }
    
    return sb.toString();
  }
  
 
  
  /**
   * Escapes a string for use inside a JSON string. Line breaks (\n or \r\n) become the two
   * characters \n. Non-string values are returned unchanged.
   */
  private Object handleMultiLineString(Object o) {
    if (o instanceof String) {
      String s = (String)o;
      // split drops trailing empty parts, so a final line break is lost. For example, "a\n" gives
      // "a".
      String[] lines = s.split("\\r?\\n");//splits on \n and \r\n
      if (lines.length > 0) {
        StringBuilder sb = new StringBuilder();
        for(int i=0; i<lines.length; i++) {
          if (i>0) sb.append("\\n");
          // Backslashes must be doubled before quotes are escaped. Otherwise the backslash added
          // for a quote would be doubled too. For example, a"b becomes a\"b.
          String escapedValue = lines[i].replaceAll(Matcher.quoteReplacement("\\"), Matcher.quoteReplacement("\\\\"));
          escapedValue = escapedValue.replaceAll(Matcher.quoteReplacement("\""), Matcher.quoteReplacement("\\\""));
          sb.append(escapedValue);
        }
        return sb.toString();
      }
    }
    return o;
  }
  
  public AdfBCLink getSelfLink () {
    return this.selfLink;
  }
  
  public String getChangeIndicator () {
      return this.changeIndicator;
  }

    private TypeDefinition definition = null;
    protected Map<String, Object> originalValues = new HashMap<String, Object>();
    protected JSONArray links = null;
  
  public String __lastCachedDateTime;
  private static final String MILLSEC_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";
  
    
  /**
   * Parses a date-time with seconds and an offset, and tries again with milliseconds if that
   * fails. If both fail, or the date is null, it returns the current time.
   */
  private Date _convertDateTimeToLocalTimeZone(Object date) {
    DateFormat dateFormat;
    dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
      
    try {
    if (date != null)
        return dateFormat.parse(date.toString());
    else {
        // parse("") always throws, so a null date falls through to the retry.
        return dateFormat.parse("");
    }
    } catch (Exception e) {
    
      //retry with milliseconds
      try {
      DateFormat dateFormatInMillisec = new SimpleDateFormat(MILLSEC_FORMAT);
      if (date != null) {
        return dateFormatInMillisec.parse(date.toString());
      }
      else {
          return dateFormat.parse("");
      }   
      } catch (Exception ex) {
        if (logger.isLoggable(Level.WARNING)) {
          e.printStackTrace();
        }
      } 
    }
    
      return new Date();
  }

  /*
   * Formats the date as yyyy-MM-dd'T'HH:mm:ssXXX
   */
  private String _convertDateTimeToServerTimeZone(Date date) throws ParseException {
    DateFormat dateFormat;
    dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
    try {
    if (date != null) {
        return dateFormat.format(date);
    }
    } catch (Exception  e) {
      if (logger.isLoggable(Level.WARNING)) {
        logger.warning(e.toString());
      }
    } 
    
    return new Date().toString();
  }
  
  /**
   * Parses a yyyy-MM-dd date. If the date is null or cannot be parsed, it returns the current
   * time.
   */
  private Date _convertDateToLocalTimeZone(Object date) {
    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    try {
    if (date != null)
      return dateFormat.parse(date.toString());
    else {
        return dateFormat.parse("");
    }
    } catch (Exception  e) {
      if (logger.isLoggable(Level.WARNING)) {
        logger.warning(e.toString());
      }
    } 
    
    return new Date();
  }
}
