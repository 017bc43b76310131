/*
 * Builds the hub's data model for a RightNow data service by fetching the service's class metadata
 * over SOAP and turning each usable class into a table with fields, primary keys, list fields and
 * links. The public static buildMetadata fills a throwaway provider with connection settings and
 * calls getEndPoint, which sends the metadata request and runs the steps in a fixed order:
 * transform classes into tables, add the user-type enumeration, populate enumerations, then add
 * flattened Contact email and phone fields. The transform step detects the OPA checkpoint and
 * mobile assessment classes instead of adding them as tables, builds links from list fields and
 * relationships, then drops links whose targets are missing and assigns per-table root input and
 * output user bit masks. Failures are logged with code OPA-RN-4 and rethrown as
 * DataServiceAccessException.
 */
package com.oracle.determinations.hub.rightnow;

import com.oracle.determinations.hub.exception.DataServiceAccessException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.model.DataService;
import com.oracle.determinations.hub.model.DataServiceType;
import com.oracle.determinations.hub.model.MetaDataEndPoint;
import com.oracle.determinations.hub.model.MetaDataEnumValue;
import com.oracle.determinations.hub.model.MetaDataEnumeration;
import com.oracle.determinations.hub.model.MetaDataField;
import com.oracle.determinations.hub.model.MetaDataFieldType;
import com.oracle.determinations.hub.model.MetaDataLink;
import com.oracle.determinations.hub.model.MetaDataLinkCardinality;
import com.oracle.determinations.hub.model.MetaDataObject;
import com.oracle.determinations.hub.model.MetaDataTable;
import com.oracle.determinations.hub.model.MetaDataXmlUtilities;
import com.oracle.determinations.hub.rightnow.service.EnumerationRetriever;
import com.oracle.determinations.hub.rightnow.service.GetMetaDataRequest;
import com.oracle.determinations.hub.rightnow.service.RightNowMetaDataFactory;
import com.oracle.determinations.hub.runtime.LoggingUtil;
import com.oracle.determinations.hub.service.SOAPServiceRequestSender;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Holds one endpoint's connection settings for a single metadata build; instances exist only
 * inside buildMetadata, because the constructor is private.
 */
public class RightNowMetaDataProvider {
  
  /**
   * Connection and request settings, assigned only by buildMetadata before getEndPoint reads them.
   */
  private String     url;
  private String     userName;
  private String     password;
  private String     apiVersion;
  private String     endpointName;
  private int        metadataReqTimeout;
  private int        enumReqTimeout;
  private int        maxEnumListSize;
  private boolean    useTrustStore;
  
  /* Messages */
  private final static Logger  viewableLogs               = Logger.getLogger("DataAdapterErrorLogger");
  /**
   * Fallback enum request timeout of 1800, used when the caller passes zero or a negative value;
   * it is in the same unit as the caller's enumReqTimeout.
   */
  private final static int     DEFAULT_MAX_ENUM_REQ_TIMEOUT = 30 * 60;
  
  /**
   * The full names join the namespace and table name with a dot, for example
   * "OPA.ContactCheckpoint"; addDataLinks compares relationship targets against them to skip links
   * to these tables.
   */
  public static final String   OPA_CUSTOM_OBJECT_NAMESPACE = "OPA";
  public static final String   CHECKPOINTS_TABLE_NAME = "ContactCheckpoint";
  public static final String   CHECKPOINTS_FULL_TABLE_NAME = OPA_CUSTOM_OBJECT_NAMESPACE + "." + CHECKPOINTS_TABLE_NAME;
  public static final String   AGENT_CHECKPOINTS_TABLE_NAME = "AgentCheckpoint";
  public static final String   AGENT_CHECKPOINTS_FULL_TABLE_NAME = OPA_CUSTOM_OBJECT_NAMESPACE + "." + AGENT_CHECKPOINTS_TABLE_NAME;
  public static final String   MOBILE_ASSESSMENTS_TABLE_NAME = "MobileAssessment";
  public static final String   MOBILE_ASSESSMENTS_FULL_TABLE_NAME = OPA_CUSTOM_OBJECT_NAMESPACE + "." + MOBILE_ASSESSMENTS_TABLE_NAME;
  
  /**
   * The three values of the ServiceCloudUserType enumeration added by addUserTypeEnumList; the
   * Contact and Account values also name tables in setRootMappingRestrictions.
   */
  public static final String   USER_ROLE_ANONYMOUS = "Anonymous";
  public static final String   USER_ROLE_CONTACT   = "Contact";
  public static final String   USER_ROLE_ACCOUNT   = "Account";
  
  /**
   * Attribute names a checkpoint class may have; each is a key in CHECKPOINT_ATTR_TYPE_MAP.
   */
  public static final String   CP_FIELD_ID = "ID";
  public static final String   CP_FIELD_LOOKUPNAME = "LookupName";
  public static final String   CP_FIELD_CREATED_TIME = "CreatedTime";
  public static final String   CP_FIELD_UPDATEDTIME = "UpdatedTime";
  public static final String   CP_FIELD_POLICY_MODEL = "PolicyModel";
  public static final String   CP_FIELD_INIT_ID = "InitID";
  public static final String   CP_FIELD_CONTACT = "Contact";
  
  public static final String   CP_FIELD_ACCOUNT = "Account";
  
  /**
   * Attachment list attribute name expected on a checkpoint class, typed OBJECT_LIST in the
   * checkpoint map.
   */
  public static final String   CP_OBJECT_FILEATTACHMENTS          = "FileAttachments";
  public static final String   CP_OBJECT_FILEATTACHMENT_TYPENAME  = "FileAttachment";
  
  /**
   * Mapping between Required Checkpoint Table fields names and expected Type
   */
  private static final Map<String,String> CHECKPOINT_ATTR_TYPE_MAP = buildCheckpointAttributeNameTypeMap();
  
  /* Agent tables set */
  private static HashSet<String> agentTablesSet = new HashSet<String>(7);
  
  static {
      // Standard classes whose tables can get the agent bit (4) in their root input and output
      // masks, alongside custom tables.
      agentTablesSet.add("Account"); 
      agentTablesSet.add("Incident");
      agentTablesSet.add("Contact");
      agentTablesSet.add("Opportunity");
      agentTablesSet.add("Organization");
      agentTablesSet.add("Task");
      agentTablesSet.add("Quote");
  }
  
  /**
   * @param serviceEndPoint RightNow data service
   * @return MetaDataEndPoint equivalent
   * @throws DataServiceAccessException 
   */
  public static MetaDataEndPoint buildMetadata (DataService serviceEndPoint, String apiVersion, int metadataReqTimeout, int enumReqTimeout, int maxEnumListSize) throws DataServiceAccessException {
    // Timeouts of zero or below fall back to defaults (120 for metadata,
    // DEFAULT_MAX_ENUM_REQ_TIMEOUT for enums); maxEnumListSize is passed through unchanged.
    try {
      RightNowMetaDataProvider provider = new RightNowMetaDataProvider();
      provider.url = serviceEndPoint.getUrl();
      provider.userName = serviceEndPoint.getServiceUser();
      provider.password = serviceEndPoint.getDecodedServicePassword();
      provider.endpointName = serviceEndPoint.getName();
      provider.useTrustStore = serviceEndPoint.useTrustStore();
      provider.apiVersion = apiVersion;
      provider.metadataReqTimeout = metadataReqTimeout > 0 ? metadataReqTimeout : 120;
      provider.enumReqTimeout = enumReqTimeout > 0 ? enumReqTimeout :  DEFAULT_MAX_ENUM_REQ_TIMEOUT ;
      provider.maxEnumListSize = maxEnumListSize;
      return provider.getEndPoint();
    }
    catch (HubRuntimeException ex) {
      throw new DataServiceAccessException("Error building data model", ex);
    }
  }
  
  private RightNowMetaDataProvider() {
  }
  
  /**
   * 
   * @return MetaDataEndPoint
   * @throws DataServiceAccessException 
   */
  private MetaDataEndPoint getEndPoint() throws DataServiceAccessException {
    // The request object serves as both the outgoing request and the response holder, so after a
    // successful send it carries the class map read by transformRNModelIntoHubModel.
    GetMetaDataRequest getMetadataRequestResponse = new GetMetaDataRequest(userName, password, url, useTrustStore, apiVersion, metadataReqTimeout);
    SOAPServiceRequestSender sender = getMetadataRequestResponse.getSender();
    // send reports failure by returning false, not by throwing; that branch takes the message from
    // sender.getError().
    if (sender.send(getMetadataRequestResponse, getMetadataRequestResponse, true)) {
      try {
        // The order matters: enumerations are populated after all tables exist, and the flattened
        // Contact fields are built last from the type fields' enumeration values present after
        // that step.
        MetaDataEndPoint endPoint = transformRNModelIntoHubModel (getMetadataRequestResponse, endpointName, apiVersion);
        addUserTypeEnumList (endPoint);
        EnumerationRetriever.populateEnumerations (endPoint, userName, password, url, useTrustStore, apiVersion, enumReqTimeout, maxEnumListSize);
        postProcessRNEndPoint(endPoint);
        return endPoint;
      }
      catch (Exception ex) {
        String errorMsg = RightNowMetaDataFactory.getConnectionExcMsg(true, endpointName, url, ex.getMessage());
        viewableLogs.error(LoggingUtil.getLoggableErrorMessage("OPA-RN-4", errorMsg));
        throw new DataServiceAccessException (errorMsg, ex);
      }
    }
    else {
      String errorMsg = RightNowMetaDataFactory.getConnectionExcMsg(true, endpointName, url, sender.getError());
      viewableLogs.error(LoggingUtil.getLoggableErrorMessage("OPA-RN-4", errorMsg));
      throw new DataServiceAccessException (errorMsg);
    }
  }
  
  /**
   * Adds a fixed string enumeration, independent of the service metadata, with the values
   * Anonymous, Contact and Account.
   */
  private void addUserTypeEnumList (MetaDataEndPoint endPoint) {
     MetaDataEnumeration userTypeEnum = new MetaDataEnumeration("ServiceCloudUserType", "ServiceCloudUserType", MetaDataFieldType.STRING);
     userTypeEnum.addValue(USER_ROLE_ANONYMOUS);
     userTypeEnum.addValue(USER_ROLE_CONTACT);
     userTypeEnum.addValue(USER_ROLE_ACCOUNT);
     endPoint.addEnumeration(userTypeEnum);
  }
  
  /**
   * 
   * @param endPoint 
   */
  private static void postProcessRNEndPoint (MetaDataEndPoint endPoint) {
    // Only the Contact table is post-processed; its email and phone list links lead to the tables
    // holding the type enumerations.
    HashMap<String,MetaDataTable> tablesMap = endPoint.getTables();
    
    //update the "Contact" table to include the "flattened" fields for email address and phone types
    addSpecialFlattenedFields (tablesMap.get ("Contact"), tablesMap);
  }
  
  /**
   * For each of the two links, both type names are tried against the target table; only the one
   * that exists there (AddressType or PhoneType) yields fields, the other finds no field and adds
   * nothing.
   */
  private static void addSpecialFlattenedFields (MetaDataTable currentDataTable, HashMap<String,MetaDataTable> tablesMap) {
    for (MetaDataLink link : currentDataTable.getLinks()) {
      if (!link.getName ().equals ("Emails.EmailList") && !link.getName ().equals ("Phones.PhoneList")) //only interested in these links
        continue;
      MetaDataTable targetTable = tablesMap.get (link.getTarget ());
      addFlattenedField (currentDataTable, targetTable, link.getName (), "AddressType", "Address");
      addFlattenedField (currentDataTable, targetTable, link.getName (), "PhoneType", "Number");
    }
  }
  
  /**
   * Creates one STRING field per value of the type field's enumeration, named from the value with
   * spaces removed, so a value "Home Fax" would become a field "HomeFax"; values containing
   * "Alternate Phone" get no field.
   */
  private static void addFlattenedField (MetaDataTable currentDataTable, MetaDataTable targetTable, String relnName, String typeName, String valueFieldName) {
    MetaDataField addressType = targetTable.getFieldsMap ().get (typeName);
    if (addressType != null) {
      for (MetaDataEnumValue typeEnum : addressType.getFieldEnum ().getEnumVals ()) {
        String origName = (String) typeEnum.getValue ();
        if (origName.contains ("Alternate Phone")) //"Alternate Phone" types are skipped
          continue;
        
        // The cast assumes each enumeration value is a String; the enumeration's id, not its text,
        // is stored as the flattened value.
        MetaDataField newField = new MetaDataField (origName.replace (" ", ""), MetaDataFieldType.STRING);
        newField.setCanBeInput (true);
        newField.setCanBeOutput (true);
        newField.setDataTypeName ("STRING");
        newField.setOPACompatibiltyTypes (MetaDataXmlUtilities.getCompatibleOPAFieldTypes (MetaDataFieldType.STRING));
        
        //set the flattening related fields for consumers
        newField.setFlattened (true);
        // These attributes tell consumers how to map the flat field back: follow relnName to the
        // target object, pick the row whose typeName field equals the stored id, and read
        // valueFieldName from it.
        newField.setFlattenedRelnName (relnName);
        newField.setFlattenedObjectName (targetTable.getName ());
        newField.setFlattenedTypeName (typeName);
        newField.setFlattenedValueFieldName (valueFieldName);
        newField.setFlattenedValue (typeEnum.getId ());
        
        //set query support
        newField.setCanQuery (false);
        
        currentDataTable.addField (newField);
      }
    }
  }
  
  /**
   * @param getMetadataRequestResponse RightNow Metadata
   * @return
   */
  private static MetaDataEndPoint transformRNModelIntoHubModel (GetMetaDataRequest getMetadataRequestResponse, String endPointName, String apiVersion) {   
    // Classes from the metadata and generic namespaces of the given API version are skipped, as
    // are the three OPA checkpoint and assessment classes; every other class, including other OPA
    // classes, becomes a table.
    MetaDataEndPoint endPoint = new MetaDataEndPoint (endPointName, DataServiceType.RIGHT_NOW, true, apiVersion);
    HashMap<String, MetaDataClass> metaDataClassesMap = getMetadataRequestResponse.getMetaDataClassesMap();
    
    Set<String> inputTables = new HashSet<String> ();
    Set<String> outputTables = new HashSet<String> ();
    String metadataNs = "metadata.ws.rightnow.com/" + apiVersion;
    String genericNs = "generic.ws.rightnow.com/" + apiVersion;
    
    boolean hasCheckpointAccountRelationship = false;
    boolean hasValidAgentCheckpointTable = false;
    boolean hasMobileAssessmentTable = false;
    
    // The loop reads the same map as metaDataClassesMap; nested object attributes are resolved
    // through that map in createHubTable.
    for (MetaDataClass classDef : getMetadataRequestResponse.getMetaDataClassesMap().values()) {     
      if (classDef.getNameSpace().contains(metadataNs)  || classDef.getNameSpace().contains(genericNs)) {
        continue;
      }
      
      // The contact checkpoint class sets checkpoint support directly and also records whether it
      // has a valid Account attribute, which agent checkpoint support needs later.
      if (classDef.getNameSpace().equals(OPA_CUSTOM_OBJECT_NAMESPACE)) {
        if (classDef.getName().equals(CHECKPOINTS_TABLE_NAME)) {
          endPoint.setSupportsCheckpoints(isValidCheckpointsTable(classDef));
          hasCheckpointAccountRelationship = hasCheckpointAccountRelationhip(classDef);
          continue;
        }
        else if (classDef.getName().equals(AGENT_CHECKPOINTS_TABLE_NAME)) {
          //NOTE: table fields same as the regular OPA Contact checkpoints table
          hasValidAgentCheckpointTable = isValidCheckpointsTable(classDef);
          continue;
        }
        else if (classDef.getName().equals(MOBILE_ASSESSMENTS_TABLE_NAME)) {
          hasMobileAssessmentTable = true;
          continue;
        }
      }
      
      MetaDataTable currentDataTable = createHubTable(classDef, metaDataClassesMap);
      endPoint.addTable(currentDataTable);
      
      // A table is readable when the class allows get; it is writable only when create, destroy
      // and update are all allowed, and the standard (non-custom) Account table is never writable.
      boolean canBeInput = classDef.getCanGet(); //get means read
      boolean canBeOutput =(classDef.getCanCreate() && classDef.getCanDestroy() &&
                            classDef.getCanUpdate() )&&
                            (currentDataTable.getIsCustom() || !currentDataTable.getName().equals("Account"));
      if (canBeInput) {
        inputTables.add (currentDataTable.getTypeName ());
      }
      if (canBeOutput) {
        outputTables.add (currentDataTable.getTypeName ());
      }
      // Querying needs both read access and at least one top-level ID field, since only those
      // become primary keys.
      currentDataTable.setCanQuery(canBeInput && (currentDataTable.getPrimaryKeys().size() > 0));
    }
    
    // Agent checkpoints need both conditions: a valid AgentCheckpoint class and an Account
    // attribute of type NAMED_ID on ContactCheckpoint.
    endPoint.setSupportsAgentCheckpoints(hasCheckpointAccountRelationship && hasValidAgentCheckpointTable);
    endPoint.setSupportsMobile(hasMobileAssessmentTable);
    
    // Link completion must run after every table is added so link targets can be resolved; root
    // restrictions then use the finished links of the Contact table.
    completeMetaDataTables (endPoint, outputTables);
    setRootMappingRestrictions (endPoint, inputTables, outputTables);
    
    return endPoint;
  }
  
  /**
   * Expected type per checkpoint attribute name, wrapped read-only since it is shared static
   * state.
   */
  private static Map<String,String> buildCheckpointAttributeNameTypeMap () {
    Map<String,String> m = new HashMap<String,String> ();
    m.put(CP_FIELD_ID, "ID");
    m.put(CP_FIELD_LOOKUPNAME, "STRING");
    m.put(CP_FIELD_CREATED_TIME, "DATETIME");
    m.put(CP_FIELD_UPDATEDTIME, "DATETIME");
    m.put(CP_OBJECT_FILEATTACHMENTS, "OBJECT_LIST");
    m.put(CP_FIELD_POLICY_MODEL, "STRING");
    m.put(CP_FIELD_INIT_ID, "INTEGER");
    m.put(CP_FIELD_CONTACT, "NAMED_ID");
    m.put(CP_FIELD_ACCOUNT, "NAMED_ID");
    return Collections.unmodifiableMap(m);
  }
      
  /**
   * The class must allow all four operations, and each attribute must appear in
   * CHECKPOINT_ATTR_TYPE_MAP with exactly the listed type; one extra or mistyped attribute rejects
   * it, while attributes missing from the class do not, so an empty attribute list passes.
   */
  private static boolean isValidCheckpointsTable (MetaDataClass classDef) {
    if (classDef.getCanCreate() && classDef.getCanDestroy() && 
        classDef.getCanGet() && classDef.getCanUpdate()) {
      List<MetaDataAttribute> attrs = classDef.getAttributes();
      for (MetaDataAttribute attr : attrs) {
        String type;
        if ((type = CHECKPOINT_ATTR_TYPE_MAP.get(attr.getName())) != null &&
            attr.getDataType().equals(type))
          continue;
        return false;
      }
      return true;
    }
    return false;
  }
  
  /**
   * Only the first attribute named Account decides the result: true when its type is NAMED_ID; no
   * such attribute gives false.
   */
  private static boolean hasCheckpointAccountRelationhip (MetaDataClass classDef) {
    for (MetaDataAttribute attr : classDef.getAttributes()) {
      if (!attr.getName().equals(CP_FIELD_ACCOUNT)) continue;
      return CHECKPOINT_ATTR_TYPE_MAP.get(attr.getName()) != null &&
             attr.getDataType().equals(CHECKPOINT_ATTR_TYPE_MAP.get(attr.getName()));
    }
    return false;
  }
  
  private static MetaDataTable createHubTable (MetaDataClass classDef, HashMap<String, MetaDataClass> metaDataClassesMap) {
    // The table keeps its class as context so addDataLinks can later read the class relationships.
    MetaDataTable newDataTable = new MetaDataTable (classDef.getName(), classDef.getAttributes().size());
    newDataTable.setContext (classDef);
    newDataTable.setTypeName (classDef.getMetaDataLink());
    newDataTable.setIsCustom (classDef.getIsCustom());
    newDataTable.setNameSpace(classDef.getNameSpace());
    
    // Attributes that map to no supported type, and object attributes themselves, return null and
    // are skipped; object members are added to this table by the recursion inside createHubField.
    for (MetaDataAttribute attrDef : classDef.getAttributes()) {
      MetaDataField field = createHubField (metaDataClassesMap, newDataTable, attrDef, null, null);
      if (field != null) {
        // List fields keep the referenced class name as their type name, which addDataLinks turns
        // into a link target; other fields store the RightNow data type string.
        if (field.getType() == MetaDataFieldType.OBJECT_LIST) {
          field.setDataTypeName (attrDef.getDataTypeName ());
        }
        else {
          field.setDataTypeName(attrDef.getDataType());
        }
        computeOutputLimitation (field);
        addTableField(field, newDataTable);
      }
    }
    
    //check if it is a menu and update relevant fields accordingly if yes.
    checkTableIsntMenu (newDataTable);
    
    //create the MetaDataLink from the field
    addDataLinks (newDataTable);
    return newDataTable;
  }
  
  /**
   * Checks whether the table is a RightNow menu: it has DisplayOrder and LookupName fields and
   * no outputable fields other than Name and DisplayOrder. If so, no user gets root access to it.
   * @param newDataTable
   */
  private static void checkTableIsntMenu (MetaDataTable newDataTable) {
    // A table lacking either DisplayOrder or LookupName is never treated as a menu.
    if (newDataTable.getField("DisplayOrder") == null ||
        newDataTable.getField("LookupName") == null) {
      return;
    }
    // Any writable field other than Name and DisplayOrder means the table holds real data, so its
    // root masks are left unchanged.
    for (MetaDataField field : newDataTable.getFields()) {
      if (field.getCanBeOutput() && !field.getName().equals("Name") && !field.getName().equals("DisplayOrder")) {
        return;
      }
    }
    //its menu so no user access for the data
    newDataTable.setRootInputUser ((byte)0);
    newDataTable.setRootOutputUser((byte)0);
  }
  
  /**
   * 
   * @param dataTable
   * @param attrDef
   * @return
   */
  private static MetaDataField createHubField (HashMap<String, MetaDataClass> metaDataClassesMap, MetaDataTable dataTable,  MetaDataAttribute attrDef, String typeName, String accessor) {
    String dataType = attrDef.getDataType();
    boolean isRequired = attrDef.getIsRequired();
    MetaDataFieldType fieldType = MetaDataFieldType.NONE;
    boolean canBeInput = attrDef.getCanGet();
    // Full output needs create, destroy and update; an attribute allowing create without all three
    // is marked populate-on-create-only.
    boolean canBeOutput = (attrDef.getCanCreate() &&
                           attrDef.getCanDestroy() &&
                           attrDef.getCanUpdate());
    boolean populateOnCreateOnly = !canBeOutput && attrDef.getCanCreate();
    boolean isPrimary = false;
    boolean isList = false;
    
    // Attributes that are neither readable nor writable keep type NONE and are dropped.
    if (canBeInput || canBeOutput) {  //we wont support other field types
      if (dataType.equals("STRING")){
        fieldType = MetaDataFieldType.STRING;
      }
      else if (dataType.equals("DATETIME")) {
        fieldType = MetaDataFieldType.DATETIME;
      }
      else if (dataType.equals("INTEGER")) {
        fieldType = MetaDataFieldType.INTEGER;
      }
      else if (dataType.equals("BOOLEAN")) {
        fieldType = MetaDataFieldType.BOOLEAN;
      }
      else if (dataType.equals("DATE")) {
        fieldType = MetaDataFieldType.DATE;
      }
      else if (dataType.equals("DECIMAL")) {
        fieldType = MetaDataFieldType.DECIMAL;
      }
      else if (dataType.equals("LONG")) {
        fieldType = MetaDataFieldType.LONG;
      }
      else if (dataType.equals("ID")) {
        fieldType = MetaDataFieldType.LONG;
        isPrimary = true;
      }
      else if (dataType.equals("NAMED_ID")) {
        fieldType = MetaDataFieldType.LONG;
      }
      else if (dataType.equals("NAMED_ID_HIERARCHY")) {
        fieldType = MetaDataFieldType.LONG;
      }
      else if (dataType.equals("OBJECT") && !attrDef.getDataTypeName().equals("ActionEnum")) {
        fieldType = MetaDataFieldType.OBJECT;
        dataTable.addObject(new MetaDataObject(attrDef.getName(), attrDef.getDataTypeName(), attrDef.getIsRequired()));
        processObjectFields (metaDataClassesMap, dataTable, attrDef, formName(typeName, attrDef.getDataTypeName()), formName(accessor, attrDef.getName()));
      }
      else if (dataType.equals("OBJECT_LIST")) {
        fieldType = MetaDataFieldType.OBJECT_LIST;
        isList = true;
      }
    }
    
    // OBJECT returns null because its members were already added as separate dotted fields, so the
    // object itself is not added as a field too.
    if (fieldType == MetaDataFieldType.NONE || fieldType == MetaDataFieldType.OBJECT)  { //we ignore the object also to avoid duplicates
      return null;
    }
    
    MetaDataField field = new MetaDataField(attrDef.getName(), fieldType);
    field.setTable(dataTable);
    field.setIsRequired (isRequired);
    field.setCanBeInput(canBeInput);
    field.setCanBeOutput(canBeOutput);
    field.setPopulateOnCreateOnly(populateOnCreateOnly);
    field.setIsPrimaryKey(isPrimary);
    field.setIsList(isList);
    // The compatible OPA types are derived from the hub field type, so ID, NAMED_ID,
    // NAMED_ID_HIERARCHY and LONG attributes share one set.
    field.setOPACompatibiltyTypes(MetaDataXmlUtilities.getCompatibleOPAFieldTypes(fieldType));
    
    return field;
  }
  
  //determine if the output capability of this field should be limited:
  //fields whose type name contains "MonetaryValue" cannot be output
  private static void computeOutputLimitation(MetaDataField field) {
    // The data type name is split on dots and output is disabled when any part equals
    // MonetaryValue exactly; for example "MonetaryValue.DECIMAL" splits into ["MonetaryValue",
    // "DECIMAL"] and loses output, while "MonetaryValueX" does not.
    String typeName = field.getDataTypeName();
    if (!field.getCanBeOutput() || typeName == null) {
      return;
    }
    
    String tokens[]  = typeName.split("\\.");
    for (int i = 0; i < tokens.length; i++) {
      if (tokens[i].equals("MonetaryValue")) {
        field.setCanBeOutput(false); //not support use of  monetary value
        break;
      }
    }
  }
  
  /**
   * 
   * @param metaDataClassesMap
   * @param dataTable
   * @param attrDef
   */
  private static void processObjectFields (HashMap<String, MetaDataClass> metaDataClassesMap, MetaDataTable dataTable,  MetaDataAttribute attrDef, String typeName, String accessor) {
    // An object whose type is absent from the class map adds no member fields.
    MetaDataClass classDef = metaDataClassesMap.get(attrDef.getDataTypeName());
    if (classDef != null) {
      List<MetaDataAttribute> attrDefs = classDef.getAttributes();
      for (int i = 0; i < attrDefs.size(); i++) {
        MetaDataAttribute memberAttrDef = attrDefs.get(i);
        // Each member is built with the object's type path and accessor, so nested objects recurse
        // with longer prefixes.
        MetaDataField field = createHubField(metaDataClassesMap, dataTable, memberAttrDef, typeName, accessor);
        if (field != null) {
          if (field.getType() == MetaDataFieldType.OBJECT_LIST) {
            // if accessor length > 1 then not support
            if (accessor.contains(".")) {
              continue;
            }
            field.setDataTypeName (formName(typeName, memberAttrDef.getDataTypeName ()));
          }
          else {
            field.setDataTypeName(formName(typeName, memberAttrDef.getDataType()));
          }
          // The member name gains the accessor prefix, so member City of object PrimaryAddress
          // becomes the field "PrimaryAddress.City" on the owning table.
          field.setName(formName(accessor, field.getName()));
          computeOutputLimitation (field);
          addTableField(field, dataTable);
        }
      }
    }
  }
  
  /**
   * A null or empty base returns the name alone; otherwise the two are joined with a dot, as in
   * formName("A", "B") giving "A.B".
   */
  private static String formName (String base, String name) {
    if (base == null || base.length() == 0) {
      return name;
    }
    return base + "." + name;
  }
  
  /**
   * @param field MetaDataField to check
   * @param table MetaDataTable on which to check if it is primary key or equivalent
   * @return true if the field is primary key or equivalent; false otherwise
   */
  private static boolean isPrimaryKeyOrEquivalent (MetaDataField field, MetaDataTable table) {
    // Only undotted ID fields count; an ID inside an embedded object, such as "PrimaryAddress.ID",
    // stays an ordinary field.
    return (field.getIsPrimaryKey() && !field.getName().contains("."));
  }
  
  /**
   *
   *@param field
   *@param table
   **/
  private static void addTableField (MetaDataField field, MetaDataTable table) {
    // Each field goes into exactly one collection: primary keys, list fields, or ordinary fields.
    if (isPrimaryKeyOrEquivalent(field, table)) {
      table.addPrimaryKey(field);
      field.setIsPrimaryKey(true);
    }
    else if (field.getIsList()) {
      table.addListField(field);
    }
    else {
      table.addField(field);
    }
    
    // Every field added here is queryable; the table's own query flag is set separately in
    // transformRNModelIntoHubModel.
    field.setCanQuery(true);
  }
  
  /**
   * @param endPoint MetaDataEndPoint to update
   */
  private static void setRootMappingRestrictions(MetaDataEndPoint endPoint, Set<String> inputTables, Set<String> outputTables) {
    // Customer tables are the targets of the Contact table's relationship-based links that are
    // readable or writable; this assumes a Contact table exists.
    MetaDataTable customerMainTable = endPoint.getTable(USER_ROLE_CONTACT);
    HashSet<String> inputCustomerTables = new HashSet<String> ();
    for (MetaDataLink link : customerMainTable.getLinks()) {
      if (!link.getIsDirect()) {
        if (inputTables.contains (link.getTarget()) || outputTables.contains (link.getTarget())) {
          inputCustomerTables.add (link.getTarget());
        }
      }
    }
    // Masks are built from bits: 2 marks customer input, 4 marks agent access; a writable custom
    // table gets output 3 plus 4, giving 7, and a writable table that is neither custom nor listed
    // gets 3.
    for (MetaDataTable table : endPoint.getTables().values()) {
      byte inputUsers = 0;
      byte outputUser = 0;
      if (inputCustomerTables.contains(table.getTypeName())) {
        inputUsers |= 2; //customer
      }
      // Agent input needs a readable table that is custom or listed in agentTablesSet, and never
      // Account.
      if (inputTables.contains (table.getTypeName()) && !table.getTypeName().equals (USER_ROLE_ACCOUNT) &&  //excluded "Account"
          (table.getIsCustom() || agentTablesSet.contains(table.getTypeName()))) {
        inputUsers |= 4; //agent
      }
      if (outputTables.contains (table.getTypeName())) {
        outputUser = 3;
        if (table.getIsCustom() || agentTablesSet.contains(table.getTypeName())) {
          outputUser |= 4; //agent
        }
      }
      
      table.setRootInputUser(inputUsers);
      table.setRootOutputUser(outputUser);
      // Run after the masks are set so menu tables end with zero access despite the values just
      // assigned.
      checkTableIsntMenu (table);
    }
  }
  
  /**
   * 
   * @param metaDataLink
   */
  private static void setIsInternalForListField (MetaDataLink metaDataLink) {
    // Links to the Email and Phone tables are marked internal, including links that addDataLinks
    // did not add to the table.
    if (metaDataLink.getTarget().equals("Email") || metaDataLink.getTarget().equals("Phone")) {
      metaDataLink.setIsInternal(true);
    }
  }
  
  /**
   * 
   * @param metaDataTable
   */
  private static void addDataLinks (MetaDataTable metaDataTable) {
    // Each list field becomes a direct one-to-many link whose target is the last dotted part of
    // the field's type name, for example "a.b.Email" gives target "Email".
    List<MetaDataField> listFields = metaDataTable.getListFields();
    for (int i = 0; i < listFields.size(); i++) {
      MetaDataField listField = listFields.get(i);
      MetaDataLink metaDataLink = new MetaDataLink();
      metaDataLink.setName (listField.getName());
      metaDataLink.setIsDirect(true);
      metaDataLink.setCardinality (MetaDataLinkCardinality.ONE_TO_MANY);
      metaDataLink.setSource (metaDataTable.getTypeName());
      metaDataLink.setTarget (getLastName(listField.getDataTypeName())); 
      //for attachments
      if (metaDataLink.getTarget().equals("FileAttachmentCommon") ||
          metaDataLink.getTarget().equals("FileAttachmentAnswer") ||
          metaDataLink.getTarget().equals("FileAttachmentIncident") ||
          metaDataLink.getTarget().equals("FileAttachment")) {
        metaDataLink.setIsAttachmentsLink(true);
        metaDataTable.addAttachmentsLink(metaDataLink);
      }
      else if (!metaDataLink.getTarget().equals("FileAttachmentShared")) { //this file attachment type is skipped
        metaDataTable.addLink(metaDataLink);
      }
      setIsInternalForListField(metaDataLink);
    }
     
    //process relationships section of the class
    MetaDataClass classDef = (MetaDataClass)metaDataTable.getContext();
    // Relationships come from the class kept as table context; those pointing at the OPA
    // checkpoint or assessment tables are skipped.
    for (MetaDataRelationship relationship: classDef.getRelationships()) {
      //skip a relationship if it points to a checkpoints or mobile assessments table
      if (CHECKPOINTS_FULL_TABLE_NAME.equals(relationship.getOtherClassName()) ||
          AGENT_CHECKPOINTS_FULL_TABLE_NAME.equals(relationship.getOtherClassName()) ||
          MOBILE_ASSESSMENTS_FULL_TABLE_NAME.equals(relationship.getOtherClassName())) {
        continue;
      }
      String cardinality =  relationship.getCardinality();
      String otherCardinality =   relationship.getOtherCardinality();
      // A relationship is kept only when both cardinalities are present and the other side is
      // ZERO_OR_MORE or ONE.
      if (cardinality == null || otherCardinality == null ||
          (!otherCardinality.equals("ZERO_OR_MORE") && !otherCardinality.equals("ONE"))) {
        continue;
      }
      MetaDataLink metaDataLink = new MetaDataLink();
      metaDataLink.setName (relationship.getName());
      metaDataLink.setIsDirect(false);
      metaDataLink.setSource (metaDataTable.getTypeName());
      metaDataLink.setTarget (relationship.getOtherClassName());
      metaDataLink.setSourceKey(relationship.getKeyAttrbutes());
      metaDataLink.setTargetKey(relationship.getOtherKeyAttributes());
      // When this side is ONE the link is stored as a regular link (one-to-many or one-to-one);
      // otherwise it is stored as an outgoing link (many-to-one or one-to-one).
      if (cardinality.equals("ONE")) {
        metaDataLink.setCardinality(otherCardinality.equals("ZERO_OR_MORE") ? MetaDataLinkCardinality.ONE_TO_MANY : MetaDataLinkCardinality.ONE_TO_ONE);
        metaDataTable.addLink(metaDataLink);
      }
      else {
        metaDataLink.setCardinality(otherCardinality.equals("ZERO_OR_MORE") ? MetaDataLinkCardinality.MANY_TO_ONE : MetaDataLinkCardinality.ONE_TO_ONE);
        metaDataTable.addOutgoingLink(metaDataLink);
      }
    }
  }
  
  /**
   * Returns the text after the last dot, or the whole name when there is no dot.
   */
  private static String getLastName (String name) {
    int index;
    if ((index = name.lastIndexOf(".")) > -1) {
      return name.substring (index + 1);
    }
    return name;
  }
  
  
  /**
   * 
   * @param endPoint
   */
  private static void completeMetaDataTables (MetaDataEndPoint endPoint, Set<String> outputTables) {
    // Links are validated against the tables actually added; a link whose target has no table is
    // collected and removed after the loop, avoiding changes to the list while iterating it.
    LinkedHashMap<String, MetaDataTable> endpointTables = endPoint.getTables();
    for (MetaDataTable metaDataTable : endpointTables.values()) {
      if (metaDataTable.getLinks().size() > 0) {
        List<MetaDataLink> invalidLinks = new ArrayList<MetaDataLink> ();
        for (MetaDataLink link : metaDataTable.getLinks()) {
          MetaDataTable targetTable = endpointTables.get(link.getTarget());
          if (targetTable == null) {//we dont support this source or targetTable
            invalidLinks.add(link);
            continue;
          }
          MetaDataField targetKeyField;
          // A direct link is writable only when its target has exactly one primary key; a
          // relationship link is writable only when the target table is writable and its target
          // key field is writable or populate-on-create-only.
          if (link.getIsDirect()) {
            link.setCanBeOutput(targetTable.getPrimaryKeys().size() == 1);
          }
          else if (outputTables.contains (link.getTarget()) && (targetKeyField = targetTable.getField(link.getTargetKey())) !=null
                   && (targetKeyField.getCanBeOutput() || targetKeyField.getPopulateOnCreateOnly ())) {
            link.setCanBeOutput(true);
          }
          
          // A dotted target key is walked part by part, except the last part: the first part that
          // is a field ends the walk, and parts that are embedded objects move to that object's
          // table.
          if (!link.getIsDirect() && link.getTargetKey() != null && link.getTargetKey().contains(".")) {
            //"PrimaryAddress.City"
            MetaDataTable currentTargetTable = targetTable;
            String fieldNames[] = link.getTargetKey().split("\\.");
            for (int i = 0; i < (fieldNames.length - 1); i++) {
              MetaDataField field = currentTargetTable.getField(fieldNames[i]);
              if (field != null) {  //check if it is an object_list
                MetaDataFieldType type = field.getType();
                // Reaching an object list widens the cardinality, ONE_TO_MANY becoming
                // MANY_TO_MANY and anything else MANY_TO_ONE, and makes the link non-writable.
                if (type.equals (MetaDataFieldType.OBJECT_LIST)) {
                  link.setCardinality(link.getCardinality() == MetaDataLinkCardinality.ONE_TO_MANY ? MetaDataLinkCardinality.MANY_TO_MANY : MetaDataLinkCardinality.MANY_TO_ONE);
                  link.setCanBeOutput(false);
                }
                break;
              }
              else {
                MetaDataObject object = currentTargetTable.getObject(fieldNames[i]);
                if (object != null) {
                  currentTargetTable = endpointTables.get (object.getTableName());
                }
                else {
                  invalidLinks.add(link);
                  break;
                }
              }
            }
          }
        }
        metaDataTable.getLinks().removeAll(invalidLinks);              
      }
    }
  }
}
