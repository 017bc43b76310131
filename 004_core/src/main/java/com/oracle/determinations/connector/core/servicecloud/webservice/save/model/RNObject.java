/*
 * Builds, from one interview entity instance and its mapping, a tree of save objects and writes
 * them as SOAP batch XML for create, update or destroy. When given an instance, the constructor
 * sorts each mapped attribute into plain fields, nested objects, custom-field groups or
 * deflattened lists. It then builds child RNObjects, either as entries of an object list or as
 * standalone children, and finally adds file attachment objects. The destroy-only constructor
 * skips all of this and leaves the collections null. write emits an RNObjects element holding an
 * ID or chaining variable, the fields, nested structures and lists, and then writes standalone
 * children after that element closes.
 */
package com.oracle.determinations.connector.core.servicecloud.webservice.save.model;

import com.oracle.determinations.connector.core.mapping.AdapterMapping;
import com.oracle.determinations.connector.core.mapping.AttributeMapping;
import com.oracle.determinations.connector.core.mapping.EntityMapping;
import com.oracle.determinations.connector.core.mapping.FileAttachmentsConfig;
import com.oracle.determinations.connector.core.mapping.MappingType;
import com.oracle.determinations.connector.core.mapping.RelationshipMapping;
import com.oracle.determinations.connector.core.servicecloud.ConnectorContext;
import com.oracle.determinations.connector.core.servicecloud.exception.ServiceCloudConnectorError;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.HubField;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.HubRelationship;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.HubTable;
import com.oracle.determinations.connector.core.servicecloud.webservice.save.SaveModel;
import com.oracle.determinations.connector.core.servicecloud.webservice.save.SentMessages;
import com.oracle.determinations.connector.core.servicecloud.webservice.save.SoapWriter;
import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.UploadFile;
import com.oracle.determinations.engine.UploadGroup;
import com.oracle.determinations.interview.engine.InterviewAttachment;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class RNObject implements IServiceCloudObject
{
  /**
   * Element and attribute names used when writing the generic object XML.
   */
  public static final String RN_OBJECTS = "RNObjects";
  public static final String GENERIC_OBJECT = "GenericObject";
  public static final String ID_ATTR = "id";
  public static final String ID_ELEM = "ID";
  public static final String VARIABLE_NAME = "variableName";
  private static final String CUSTOM_FIELDS = "CustomFields";
  public static final String OBJECT_TYPE = "ObjectType";
  public static final String TYPE_NAME = "TypeName";
  public static final String NAMESPACE = "Namespace";
  
  /**
   * Shared save model; constructors record processed instance names and contact email addresses in
   * it.
   */
  private final SaveModel m_Model;
  private final AdapterMapping m_MappingContext;
  private final Entity m_Entity;
  private final EntityInstance m_EntityInst;
  /**
   * Prefix of the form entity_instance_ used for chaining variable names, e.g. entity "person" and
   * instance "p1" give "person_p1_"; null for destroy objects.
   */
  private final String m_EntityInstID;
  private final EntityMapping m_EntityMapping;
  /**
   * Batch message kind; it chooses the ID element written by openObject and whether any content is
   * written.
   */
  private final SoapWriter.BatchMessageType m_SaveType;
  
  // sub-objects we need to write out
  private final List<GenericField> m_Fields;
  /**
   * Keyed by object name; as a TreeMap, write emits the nested objects in sorted key order.
   */
  private final Map<String, NestedObject> m_NestedObjects;
  /**
   * Keyed by custom field namespace; all groups are written together inside a single CustomFields
   * element.
   */
  private final Map<String, NestedObject> m_CustomFieldObjects;
  /**
   * Keyed by relationship name for children and deflattened fields, and by parent object or field
   * name for attachments; a put with an existing key replaces the earlier list.
   */
  private final Map<String, ObjectList> m_NestedObjectLists;
  /**
   * Standalone children, written after this object's RNObjects element is closed.
   */
  private final List<RNObject> m_Children;
  /**
   * Passed unchanged to every child so that each instance can pick out the attachments it owns.
   */
  private final List<InterviewAttachment> m_ScreenAttachments;
  
  // things we need to set
  private HubTable m_Table;
  /**
   * Set only for standalone children built from a non-direct relationship; it drives the foreign
   * key reference back to the parent.
   */
  private HubRelationship m_RelFromParent;
  private RNObject m_Parent;
  private String m_DatabaseID;
  /**
   * True when this object opens its own message and RNObjects element; object-list entries are
   * false and are written inside their owner.
   */
  private Boolean m_Standalone;
  
  /**
   * Builds a destroy entry holding only table, ID and standalone flag; with no instance, no field,
   * child or attachment collections are built, and write with DESTROY never loops over them.
   */
  public RNObject(SaveModel model, EntityMapping mapping, String databaseID, Boolean standalone)
  {
    this(model, null, null, mapping, SoapWriter.BatchMessageType.DESTROY, databaseID, standalone, null, null, null);
  }
  
  public RNObject(SaveModel model, AdapterMapping mappingContext, EntityInstance entityInst, EntityMapping mapping,
                  SoapWriter.BatchMessageType saveType, String databaseID, Boolean standalone,
                  HubRelationship relFromParent, RNObject parent, List<InterviewAttachment> fileAttachments)
  {
    m_Model = model;
    m_MappingContext = mappingContext;
    m_EntityInst = entityInst;
    m_EntityMapping = mapping;
    m_SaveType = saveType;
    m_DatabaseID = databaseID;
    m_Standalone = standalone;
    m_RelFromParent = relFromParent;
    m_Parent = parent;
    m_ScreenAttachments = fileAttachments;

    // Both constructors need the hub table, since openObject writes its namespace and name.
    m_Table = model.getContext().getConnectorMapping().getHubTable(m_EntityMapping.getTableName());
    if(m_EntityInst != null) {
      m_Entity = m_EntityInst.getEntity();
      m_EntityInstID = m_Entity.getName() + "_" + m_EntityInst.getName() + "_";
      // Only instances that already have a database ID are marked processed; createChildren builds
      // each child before scanning for deleted instances, so a child still present is excluded
      // from the destroy entries.
      if(m_DatabaseID != null) {
        model.addProcessedEntityInstance(ConnectorContext.getUniqueEntInstName(m_Entity.getName(), m_EntityInst.getName()));
      }
      
      m_Fields = new LinkedList<GenericField>();
      m_NestedObjects = new TreeMap<String, NestedObject>();
      m_CustomFieldObjects = new TreeMap<String, NestedObject>();
      m_NestedObjectLists = new TreeMap<String, ObjectList>();
      m_Children = new LinkedList<RNObject>();

      // Fields come first, so the foreign key reference added at the end of that method can see
      // which fields are already mapped; child constructors then call back getSaveType and
      // getDatabaseIDForChild on this fully set object.
      createFieldsAndDeflattenedLists(model);      
      createChildren(model);
      createFileAttachments();
    }
    else {
      m_Entity = null;
      m_EntityInstID = null;
      
      m_Fields = null;
      m_NestedObjects = null;
      m_CustomFieldObjects = null;
      m_NestedObjectLists = null;
      m_Children = null;
    }
  }
  
  /**
   * Maps a save type to its message element name; any other enum value raises OPA-RN-108.
   */
  public static String getMessageForBatchType(SoapWriter.BatchMessageType saveType)
  {
    switch(saveType)
    {
      case CREATE:
        return "CreateMsg";
      case UPDATE:
        return "UpdateMsg";
      case DESTROY:
        return "DestroyMsg";
      case SUBMIT_QUERY:
        return "QueryCSVMsg";
      default:
        throw new ServiceCloudConnectorError("OPA-RN-108", "Unknown saveType: " + saveType);
    }
  }
  
  /*
   * Add fields for each attachment
   */
  private void createFileAttachments()
  {
    // No attachment list is built without a config. When both field and type names contain a dot,
    // e.g. "a.b" and "A.B", they split at the first dot into a parent object "a"/"A" and list
    // "b"/"B"; otherwise the whole names form a flat list.
    if(m_EntityMapping.getFileAttachmentsConfig() != null) {
      FileAttachmentsConfig config = m_EntityMapping.getFileAttachmentsConfig();
      ObjectList list;
      String name = config.getFieldName();
      String typeName = config.getTypeName();
      // The nested form also decides whether screen attachments carry their description.
      boolean nestedList = (name.contains(".") && typeName.contains("."));
      if(nestedList) {
        String parentObjectName = name.substring(0, name.indexOf('.'));
        String parentObjectTypeName = typeName.substring(0, typeName.indexOf('.'));
        String objectListName = name.substring(name.indexOf('.') + 1);
        String objectListTypeName = typeName.substring(typeName.indexOf('.') + 1);
        
        list = new ObjectList(parentObjectName, parentObjectTypeName, objectListName, objectListTypeName);
        m_NestedObjectLists.put(parentObjectName, list);
      }
      else {
        list = new ObjectList(null, null, name, typeName);
        m_NestedObjectLists.put(name, list);
      }
      // add all files for this instance
      for(UploadGroup group : m_Entity.getUploadGroups()) {
        List<UploadFile> files = m_EntityInst.getUploads(group);
        if(files != null) {
          // if there's a prefix, it needs to be substituted
          if(group.getMappingFilePrefix() != null) {
            // With a mapped prefix the uploaded file names are replaced: a single file gets prefix
            // + "." + extension, e.g. "doc.pdf".
            String prefix = group.getSubstitutedFilePrefix(m_EntityInst);
            
            // if only one file, just use the prefix (if provided)
            if(files.size() == 1) {
              UploadFile f = files.get(0);
              String fileName = truncateFilename(prefix + "." + f.getFileExtension());
              list.addObject(new RNFileObject(fileName, f.getData(), null));
            }
            // multi-valued just add an index
            else {
              // Several files get a 1-based index after the prefix, e.g. "doc1.pdf", "doc2.pdf".
              for(int i = 0; i < files.size(); ++i) {
                UploadFile f = files.get(i);
                String fileName = truncateFilename(prefix + (i + 1) + "." + f.getFileExtension());
                list.addObject(new RNFileObject(fileName, f.getData(), null));
              }
            }
          }
          else {
            // add each file for this group
            for(UploadFile f : files) {
              // Without a prefix, each upload keeps its own file name, truncated to the configured
              // length.
              list.addObject(new RNFileObject(truncateFilename(f.getFileName()), f.getData(), null));
            }
          }
        }
      }
      
      // dynamic screen attachments
      if(m_ScreenAttachments != null) {
        // This instance's identifier is compared to each attachment's owner identifier to find the
        // attachments it owns.
        InterviewInstanceIdentifier ident = new InterviewInstanceIdentifier(m_EntityInst);
        
        for(InterviewAttachment fileAttachment : m_ScreenAttachments) {
          // include attachments owned by this entity instance
          boolean attach = ident.equals(fileAttachment.getOwnerInstanceIdentifier());
          
          // handle global entity instances
          if(!attach && fileAttachment.getOwnerInstanceIdentifier() == null && m_Entity.isGlobal()) {
            attach = ((m_MappingContext.getType() == MappingType.OUTPUT) ||
                       (m_MappingContext.getType() == MappingType.IDENTITY_OUTPUT &&
                             !m_Model.getContext().hasTwoGlobalOutputTables()));
          }
          
          if(attach)
          {
            // The description is sent only in the nested-list form; flat lists get null.
            list.addObject(new RNFileObject(truncateFilename(fileAttachment.getFileName()), fileAttachment.getContent(),
                                            nestedList ? fileAttachment.getDescription() : null));
          }
        }
      }
    }
  }
  
  /**
   * Shortens names longer than the configured maximum while keeping the extension where it fits; a
   * maximum of zero or less disables this. Example, max 10: "report-final.pdf" has ext ".pdf" (4),
   * so it keeps 6 chars, giving "report.pdf".
   */
  private String truncateFilename(String filename)
  {
    int maxChars = m_Model.getContext().getMaxFileNameLength();
    if((filename.length() > maxChars) && (maxChars > 0)) {
      // Attempt to preserve the file extension in the filename
      int extIdx = filename.lastIndexOf('.');
      String ext = extIdx < 0 ? "" : filename.substring(extIdx);
      if((maxChars - ext.length()) > 0) {
        filename = filename.substring(0, maxChars - ext.length()) + ext;
      }
      // Catches an extension that does not fit, e.g. max 3 with ".pdf": the first cut is skipped
      // and the result is "rep"; a name without a dot is simply cut to the maximum.
      if(filename.length() > maxChars) {
        filename = filename.substring(0, maxChars);
      }
    }
    return filename;
  }
  
  public SoapWriter.BatchMessageType getSaveType()
  {
    return m_SaveType;
  }

  public String getDatabaseID()
  {
    return m_DatabaseID;
  }
  
  /**
   * A parent being created has no database ID yet, so children reference its chaining variable
   * name instead; otherwise they get its real ID.
   */
  public String getDatabaseIDForChild()
  {
    if(getSaveType() == SoapWriter.BatchMessageType.CREATE) {
      return getChainingVariableName();
    }
    else {
      return getDatabaseID();
    }
  }
  
  /**
   * This and the other collection getters are only meaningful for instance-backed objects; the
   * destroy constructor leaves them null.
   */
  public List<GenericField> getFields()
  {
    return m_Fields;
  }
  
  public Collection<NestedObject> getNestedObjects()
  {
    return m_NestedObjects.values();
  }
  
  public Collection<NestedObject> getCustomFieldObjects()
  {
    return m_CustomFieldObjects.values();
  }
  
  public Collection<ObjectList> getNestedObjectLists()
  {
    return m_NestedObjectLists.values();
  }
  
  /**
   * Read-only view; children are added only by createChildren.
   */
  public List<RNObject> getChildren()
  {
    return Collections.unmodifiableList(m_Children);
  }
  
  /**
   * False for destroy objects, which carry no entity.
   */
  public boolean isForGlobalEntity()
  {
    return m_Entity != null && m_Entity.isGlobal();
  }
  
  /**
   * For each mapped child entity, resolves the hub relationship through this entity's relationship
   * mapping for the child's containing relationship. Direct relationships become one object list
   * written inside this object, holding non-standalone children plus destroy entries for removed
   * ones. Other relationships produce standalone children that carry the relationship, so they
   * write a foreign key back to this object.
   */
  private void createChildren(SaveModel model)
  {
    for(Entity childEntity : m_Entity.getChildEntities()) {
      EntityMapping childMapping = m_MappingContext.getEntity(childEntity.getName());
      if(childMapping != null) {
        RelationshipMapping relMapping = m_MappingContext.getEntity(m_Entity.getName()).getRelationshipMapping(childEntity.getContainingRelationship().getName());
		    // if this condition is met this is a relationship from a global parent to non global child
		    if (m_Entity.isGlobal() && relMapping == null)
		      continue;
        HubRelationship childRel = m_Table.getRelByName(relMapping.getLinkName());
        if(childRel.isDirect()) {
          ObjectList list = new ObjectList(childRel.getObjectListName(), childRel.getObjectListTypeName(),
                                           childRel.getObjectListTypeName(), childMapping.getTableName());
          m_NestedObjectLists.put(childRel.getName(), list);
          
          // Each child is CREATE when the context has no database ID for it, otherwise UPDATE.
          for(EntityInstance childEntityInstance : m_EntityInst.getChildren(childEntity)) {
            String databaseId = model.getContext().getEntityInstanceID(childEntity.getName(), childEntityInstance.getName());
            SoapWriter.BatchMessageType createOrUpdate = (databaseId == null ? SoapWriter.BatchMessageType.CREATE : SoapWriter.BatchMessageType.UPDATE);
            list.addObject(new RNObject(model, m_MappingContext, childEntityInstance, childMapping, createOrUpdate,
                                        databaseId, false, null, this, m_ScreenAttachments));
          }
          
          // We need to check if there are entity instances that were deleted. In that case a destroy message needs to be sent
          for(String loadedInstName : model.getContext().getParamCache().keySet()) {
            int hashIndex = loadedInstName.indexOf('#', "__#RNINST#__".length());
            // We don't care about loaded entity instances that are not RightNow instances or entity instances that do not match the current child entity name
            // or entity instances that were loaded and processed
            if(hashIndex > 0) {
              String entityName = loadedInstName.substring("__#RNINST#__".length(), hashIndex);
              if(entityName.equals(childEntity.getName()) && !model.getProcessedEntityInstances().contains(loadedInstName)) {
                String childEntityInstName = loadedInstName.substring(hashIndex+1);
                String parentInstName = model.getContext().getChildEntityInstanceParent(childEntity.getName(), childEntityInstName);
                // We don't care about loaded entity instances that are not children or entity instances that are not child of the current entity instance
                if(parentInstName != null) {
                  // The text after the first '@' is taken as the parent instance name, e.g.
                  // "Parent@p1" gives "p1"; with no '@', indexOf returns -1 and the whole string
                  // is used.
                  int parentIndex = parentInstName.indexOf("@");
                  String parentEntityInstName = parentInstName.substring(parentIndex+1);
                  if(parentEntityInstName.equals(m_EntityInst.getName())) {
                    String idToDelete = model.getContext().getParamCache().get(loadedInstName);
                    // A loaded child that is no longer present and belongs to this instance gets a
                    // non-standalone destroy entry in the same list.
                    list.addObject(new RNObject(model, childMapping, idToDelete, false));
                  }
                }
              }
            }
          }
        }
        else {
          // Non-direct children are standalone, with their own message written after this one, and
          // are given the relationship so they add a foreign key.
          for(EntityInstance childInstance : m_EntityInst.getChildren(childEntity)) {
            String childDatabaseId = model.getContext().getEntityInstanceID(childEntity.getName(), childInstance.getName());
            SoapWriter.BatchMessageType childSaveType = (childDatabaseId == null ? SoapWriter.BatchMessageType.CREATE : SoapWriter.BatchMessageType.UPDATE);
            RNObject childObject = new RNObject(model, m_MappingContext, childInstance, childMapping, childSaveType,
                                                childDatabaseId, true, childRel, this, m_ScreenAttachments);
            m_Children.add(childObject);
          }
        }
      }
    }
  }
  
  /**
   * For each attribute that has a mapping, the hub field decides where it goes: flattened fields
   * go to a deflattened list per relationship, custom fields to a group per namespace, other
   * nested fields to a nested object, and the rest to plain fields. A foreign key to the parent
   * may then be added.
   */
  private void createFieldsAndDeflattenedLists(SaveModel model)
  {
    for(Attribute attr : m_Entity.getAttributes()) {
      AttributeMapping attrMap = m_EntityMapping.getAttributeMapping(attr.getName());
      if(attrMap != null) {
        HubField hubField = m_Table.getField(attrMap.getFieldName());
        if (hubField.isFlattened()) {
          String flattenedRelnName = hubField.getFlattenedReln();
          DeflattenedObjectList deflattenedList = null;
          // A list already stored under this relationship name is cast, on the assumption that an
          // earlier flattened field created it.
          if (m_NestedObjectLists.containsKey(flattenedRelnName)) { // This is the second or more deflattened field in the relationship
            deflattenedList = (DeflattenedObjectList)m_NestedObjectLists.get(flattenedRelnName);
          }
          else { // This is the first deflattened field in the relationship
            HubRelationship childRel = m_Table.getRelByName(flattenedRelnName);
            deflattenedList = new DeflattenedObjectList(childRel.getObjectListName(), childRel.getObjectListTypeName(),
                                                        childRel.getObjectListTypeName(), childRel.getTargetTable());
            m_NestedObjectLists.put(flattenedRelnName, deflattenedList);
          }
          DeflattenedObject obj = new DeflattenedObject(m_Model.getContext(), m_Table, m_Entity, m_EntityInst, attrMap);
          deflattenedList.addObject(obj);
          
          // add any email address we see into the model
          // we need to do this for all mapping contexts so we can accurately track what records to delete in
          // bidirectional contexts
          SaveModel.AddressType type = (attrMap.getFieldName().equals("Email-Primary") ? SaveModel.AddressType.Primary :
            (attrMap.getFieldName().equals("AlternateEmail1") ? SaveModel.AddressType.Alternate1 :
              attrMap.getFieldName().equals("AlternateEmail2") ? SaveModel.AddressType.Alternate2 :
                SaveModel.AddressType.None));
          // Only flattened fields named "Email-Primary", "AlternateEmail1" or "AlternateEmail2"
          // are recorded as contact addresses.
          if(type != SaveModel.AddressType.None) {
            // get the contact entity instance name to match RNObject creation
            String contactId;
            // A global entity in a non-anonymous contact-context interview uses the identity's ID;
            // otherwise this instance's ID is used, which is null when the instance has no
            // database ID yet.
            if(m_Entity.isGlobal() && !m_Model.getContext().isAnonymousConnection() &&
               m_Model.getContext().getConnectorMapping().isContactContextInterview())
            {
              // set the default contact for a global entity
              contactId = m_Model.getContext().getIdentityDatabaseId().toString();
            }
            else {
              contactId = m_Model.getContext().getEntityInstanceID(m_Entity.getName(), m_EntityInst.getName());
            }
            
            model.addContactEmailAddress(contactId, type, obj.getValue());
          }
        }
        else {
          GenericField field = new GenericField(attr, m_EntityInst, hubField);
          // The custom test wins: a field that is both nested and custom is grouped by namespace.
          if(hubField.isNestedObjectField() && !hubField.isCustomField()) {
            String objectName = hubField.getObjectName();
            NestedObject nestedObj = m_NestedObjects.get(objectName);
            if(nestedObj == null) {
              nestedObj = new NestedObject(objectName, hubField.getObjectTypeName(), true);
              m_NestedObjects.put(objectName, nestedObj);
            }
            nestedObj.addField(field);
          }
          else if(hubField.isCustomField()) {
            String namespace = hubField.getCustomFieldNamespace();
            
            NestedObject customFieldObject = m_CustomFieldObjects.get(namespace);
            if(customFieldObject == null) {
              customFieldObject = new NestedObject(namespace);
              m_CustomFieldObjects.put(namespace, customFieldObject);
            }
            customFieldObject.addField(field);
          }
          else {
            m_Fields.add(field);
          }
        }
      }
    }
    
    // A parent reference is needed only for non-destroy standalone objects with a relationship,
    // i.e. the non-direct children built by createChildren.
    if(m_SaveType != SoapWriter.BatchMessageType.DESTROY && m_Standalone && m_RelFromParent != null) {
      // need to check if a reference needs to be made to the parent object in this case
      String foreignKeyName = m_RelFromParent.getForeignKeyField();
      HubField foreignKeyField = m_Table.getField(foreignKeyName);
      
      if(foreignKeyField != null) {
        // CREATE always gets the reference; UPDATE gets it only when the foreign key field is
        // required.
        if(m_SaveType == SoapWriter.BatchMessageType.CREATE ||
           (m_SaveType == SoapWriter.BatchMessageType.UPDATE && foreignKeyField.isRequired()))
        {
          // we want to reference the parent instance if we have one
          if(m_Parent != null) {
            // chained is true when the parent is itself being created, so the value written is its
            // chaining variable name.
            addForeignKeyRef(foreignKeyField, m_Parent.getDatabaseIDForChild(), m_Parent.getSaveType() == SoapWriter.BatchMessageType.CREATE);
          } else if(m_Entity.isGlobal() && m_MappingContext == m_Model.getContext().getConnectorMapping().getOutputMapping()) {
            // if it's global, we want to reference the default identity
            addForeignKeyRef(foreignKeyField, m_Model.getContext().getIdentityDatabaseId().toString(), false);
          }
        }
      }
      else if(foreignKeyName.indexOf('.') != -1 && null != m_Table.getListFields().get(foreignKeyName.substring(0, foreignKeyName.lastIndexOf('.'))) ) {
        // entries in the list field will have the form of "lMenu.ID", so we're ok.
      }
      else
      {
        // Any other foreign key name missing from the table fails with OPA-RN-104.
        throw new ServiceCloudConnectorError("OPA-RN-104", "Foreign key " + foreignKeyName + " not found in table " + m_Table.getName());
      }
    }
  }
  
  /**
   * Add a parent link to this entity instance
   * 
   * @param fkField - the field definition for the foreign key
   * @param fkValue - the value to be set on the foreign key, either a number of a variable name
   * @param chained - true if this is dependent on a create of a parent entity instance
   */
  private void addForeignKeyRef(HubField fkField, String fkValue, boolean chained)
  {
    // Puts the reference in the same kind of container a mapped attribute for that field would
    // use; if an attribute already maps the same HubField, the mapped value is kept and the
    // reference is dropped.
    boolean alreadyMapped = false;
    GenericField field = new GenericField(fkValue, chained, fkField);
    if(fkField.isCustomField()) {
      String namespace = fkField.getCustomFieldNamespace();
      NestedObject customFieldObject = m_CustomFieldObjects.get(namespace);
      if(customFieldObject != null) {
        for(GenericField mappedField : customFieldObject.getFields()) {
          // Compares by identity, relying on both sides coming from the same table's field
          // objects.
          if(mappedField.getHubField() == fkField) {
            alreadyMapped = true;
            break;
          }
        }
      }
      else {
        customFieldObject = new NestedObject(namespace, null, false);
        m_CustomFieldObjects.put(namespace, customFieldObject);
      }
      
      if(!alreadyMapped) {
        customFieldObject.addField(field);
      }
    }
    else if(fkField.isNestedObjectField()) {
      String objectName = fkField.getObjectName();
      NestedObject nestedObj = m_NestedObjects.get(objectName);
      if(nestedObj != null) {
        for (GenericField mappedField : nestedObj.getFields()) {
          if (mappedField.getHubField() == fkField) {
            alreadyMapped = true;
            break;
          }
        }
      }
      else {
        nestedObj = new NestedObject(objectName, fkField.getObjectTypeName(), true);
        m_NestedObjects.put(objectName, nestedObj);
      }
      
      if(!alreadyMapped) {
        nestedObj.addField(field);
      }
    }
    else {
      for(GenericField mappedField : m_Fields) {
        if(mappedField.getHubField() == fkField) {
          alreadyMapped = true;
          break;
        }
      }
      if(!alreadyMapped) {
        m_Fields.add(field);
      }
    }
  }

  public HubField getPrimaryKey()
  {
    return m_Table.getPrimaryKey();
  }

  public boolean hasFieldsToUpdate()
  {
    // Any nested object, custom group or object list counts as something to update, even if it is
    // empty.
    if (m_NestedObjects.size() > 0 || m_CustomFieldObjects.size() > 0 || m_NestedObjectLists.size() > 0) {
      return true;
    }
    
    boolean hasFieldsToUpdate = false;
    // Otherwise at least one plain field must not be create-only, matching write, which skips
    // create-only fields on UPDATE.
    for(GenericField field : m_Fields) {
      if(!field.onCreateOnly()) {
        hasFieldsToUpdate = true;
        break;
      }
    }
    return hasFieldsToUpdate;
  }
  
  /**
   * Non-global instances use the bare prefix, e.g. "person_p1_". A global instance gets an
   * "identity" or "output" suffix depending on the mapping type, so the same global instance saved
   * under two mapping contexts gets distinct names.
   */
  public String getChainingVariableName()
  {
    if (!m_Entity.isGlobal()) {
      return m_EntityInstID;
    } else if (m_MappingContext.getType().equals(MappingType.IDENTITY_OUTPUT)) {
      return m_EntityInstID + "identity";
    } else {
      return m_EntityInstID + "output";
    }
  }
  
  /**
   * A DESTROY object writes only its open and close elements, and a non-standalone DESTROY entry
   * writes nothing here.
   */
  public void write(ConnectorContext context, XMLStringBufferWriter writer, SentMessages sentMessages)
  {
    if(m_Standalone) {
      openObject(context, writer, sentMessages);
    }

    if(m_SaveType != SoapWriter.BatchMessageType.DESTROY) {
      // write out the fields
      for(GenericField field : m_Fields) {
        if(m_SaveType == SoapWriter.BatchMessageType.UPDATE && field.onCreateOnly()) {
          continue;
        }
        field.write(context, writer);
      }
      // write the nested structures
      for(NestedObject nestedObject : m_NestedObjects.values()) {
        nestedObject.write(context, writer, m_SaveType);
      }
      // All namespaces share one CustomFields generic object with an OBJECT_LIST GenericFields
      // DataValue, containing one ObjectValueList per namespace; elements close in reverse order
      // of opening.
      if(!m_CustomFieldObjects.isEmpty()) {
        NestedObject.openTypedObjectValue(CUSTOM_FIELDS, context.xmlNsGeneric(), GENERIC_OBJECT, writer);
        GenericField.openGenericFields("OBJECT_LIST", "GenericFields", writer);
        writer.openElement("DataValue");
        
        for(NestedObject customFieldObject : m_CustomFieldObjects.values()) {
          ObjectList.openObjectValueList(context.xmlNsGeneric(), "GenericField", writer);
          customFieldObject.write(context, writer, m_SaveType);
          writer.closeElement("ObjectValueList");
        }
        
        writer.closeElement("DataValue");
        writer.closeElement("GenericFields");
        
        NestedObject.closeObjectValue(writer);
      }
    }
    // Object lists are written only for standalone objects, inside the RNObjects element before it
    // closes.
    if(m_Standalone) {
      if(m_SaveType != SoapWriter.BatchMessageType.DESTROY) {
        for(ObjectList nestedObjectList : m_NestedObjectLists.values()) {
          nestedObjectList.write(context, writer, sentMessages);
        }
      }
      // write out our end object
      closeObject(writer);

      // Children are written after the close, so their messages follow this one, whose chaining
      // variable they may reference.
      if(m_SaveType != SoapWriter.BatchMessageType.DESTROY) {
        for(RNObject child : m_Children) {
          child.write(context, writer, sentMessages);
        }
      }
    }
  }
  
  private void openObject(ConnectorContext context, XMLStringBufferWriter writer, SentMessages sentMessages)
  {
    // The message is registered with sentMessages and opened there before the RNObjects element is
    // written inside it.
    sentMessages.addSentMessageAndOpen(m_SaveType, writer);
    
    // write out rn object starting
    String attrs[] = { "xsi:type", "xmlns:q1" };
    String vals[] = { "q1:GenericObject", context.xmlNsGeneric() };
    writer.openElement(RN_OBJECTS, attrs, vals);
    // write out rn object ID
    if(m_SaveType == SoapWriter.BatchMessageType.CREATE) {
      // write out variable name for chaining (used by child and relationship objects)
      String attrs1[] = { "xmlns", "xsi:type", VARIABLE_NAME };
      String vals1[] = { context.xmlNsBase(), "ChainSourceID", getChainingVariableName() };
      writer.writeElement(ID_ELEM, attrs1, vals1, null);
    }
    else {
      String attrs1[] = { "xmlns", ID_ATTR };
      String vals1[] = { context.xmlNsBase(), m_DatabaseID };
      writer.writeElement(ID_ELEM, attrs1, vals1, null);
    }
    // set the generic field namespace before writing object types
    writer.setCurrentPrefix("q1");
    writeObjectType(m_Table.getNamespace(), m_Table.getName(), writer);
  }

  /**
   * Writes an ObjectType element holding the Namespace and then the TypeName.
   */
  public static void writeObjectType(String namespace, String typeName, XMLStringBufferWriter writer)
  {
    writer.openElement(OBJECT_TYPE);
    writer.writeElement(NAMESPACE, namespace);
    writer.writeElement(TYPE_NAME, typeName);
    writer.closeElement(OBJECT_TYPE);
  }

  public static void closeObject(XMLStringBufferWriter writer)
  {
    // Clears the prefix set by openObject before closing, so later elements are written without
    // it.
    writer.setCurrentPrefix(null);
    writer.closeElement("RNObjects");
  }
}
