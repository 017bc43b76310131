/*
 * Holds the metadata of one persistence type: its attributes by name, item-level and
 * collection-level actions, child fields and properties, relationships, display attributes and the
 * reflective constructors used to build PersistenceObject instances. Factories fill a definition
 * through addAttribute, addAction and setRuntimeClass. TypeFactory.createShapedDefinition reads
 * the attributes map directly to derive narrower definitions. Action lookup ignores letter case,
 * while attribute lookup is case-sensitive.
 */
package oracle.apps.mobile.persistence;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import oracle.apps.mobile.model.DataSource;
import oracle.apps.mobile.persistence.adfbc.AdfBCLov;
import oracle.apps.mobile.util.ADFMobileLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class TypeDefinition
{

    public TypeDefinition(String name)
    {
        // The runtime class defaults to PersistenceObject until a factory calls setRuntimeClass
        // with another class name.
        tname = name;
        try
        {
            setRuntimeClass(PersistenceObject.class.getCanonicalName());
        }
        catch (ClassNotFoundException e)
        {
        }
    }

    public void addAction(Action action)
    {
        // Both storing and lookup upper-case the name, so an action added as "submit" is found by
        // getAction("Submit", ...); a second action with the same name in the same scope replaces
        // the first.
        String key = action.getName().toUpperCase();
        // The action's own flag decides which of the two maps holds it, and getAction must be
        // asked with the same flag to find it.
        if (action.isItemLevelAction())
          itemActions.put(key, action);
        else
          collectionActions.put(key, action);
    }

  protected void addAttribute(String name, String type, int precision,
                              boolean mandatory, boolean queryable,
                              String updatable, boolean sortable, AdfBCLov lov,
                              String label, String defaultValue,
                              JSONObject properties, JSONArray dependencies,
                              boolean nullable,
                              boolean hasDefaultValueExpression,
                              String clientDefaultValue,
                              boolean isMandatoryConditional)
  {
      // The Attribute constructor takes label before lov, the reverse of this method's parameter
      // order. An existing attribute with the same name is replaced.
      attributes.put(name,
                     new Attribute(name, type, precision, mandatory, queryable,
                                   updatable, sortable, label, lov,
                                   defaultValue, properties, dependencies,
                                   nullable, hasDefaultValueExpression,
                                   clientDefaultValue, isMandatoryConditional));
    }

    public Action getAction(String name, boolean isItemLevelAction)
    {
        String key = name.toUpperCase();
      // Returns null when no action of that name exists in the requested scope.
      if (isItemLevelAction)
          return itemActions.get(key);
      else
          return (collectionActions.get(key));
    }

  public String[] getActionNames(boolean isItemLevelAction)
  {
    if (isItemLevelAction)
      return getItemActionNames();
    else
      return getCollectionActionNamess();
  }

    public String[] getCollectionActionNamess()
    {
        // Each call builds a new array from the key set; order follows HashMap iteration, not
        // insertion, and names come back upper-cased.
        return (collectionActions.keySet().toArray(new String[collectionActions.keySet().size()]));
    }

    public String[] getAttributeNames()
    {
        return (attributes.keySet().toArray(new String[attributes.keySet().size()]));
    }

    public HashMap<String, String[]> getChildFields()
    {
        // The map itself is returned, so changes made by a caller show up in this definition.
        return childFields;
    }

    /**
     * @param childFields the child fields to set
     */
    public void setChildFields(HashMap<String, String[]> childFields)
    {
        this.childFields = childFields;
    }

    /**
     * Sets the child properties for this root type
     * @param childProperties
     */
    public void setChildProperties(HashMap<String, HashMap<String,String>> childProperties)
    {
        this.childProperties = childProperties;
    }

    /**
     * Gets the child properties
     */
    public HashMap<String, HashMap<String,String>>  getChildProperties()
    {
        return childProperties;
    }

    /**
     * Gets a child property
     * @param childName
     * @param propertyName
     */
    public String getChildProperty(String childName,String propertyName)
    {
        String returnValue = null;
        // Yields null both when the child is unknown and when the child lacks the property.
        HashMap<String, String> childPropertiesMap = childProperties.get(childName);
        if(childPropertiesMap != null)
        {
            returnValue = childPropertiesMap.get(propertyName);
        }
        return returnValue;
    }

    /**
     * @return the Request Modifier
     */
    public String getRequestModifier()
    {
        return requestModifier;
    }

    /**
     * @param requestModifier the request modifier to set
     */
    public void setRequestModifier(String requestModifier)
    {
        this.requestModifier = requestModifier;
    }

    /**
     * @return the Connection Name
     */
    public String getConnectionName()
    {
        return connectionName;
    }

    /**
     * @param connectionName the connectionName to set
     */
    public void setConnectionName(String connectionName)
    {
        this.connectionName = connectionName;
    }

    public Attribute getAttribute(String name)
    {
        // Exact-case match on the attribute name; returns null when absent.
        return (attributes.get(name));
    }

    public void setAttribute(String name, Attribute value)
    {
      // Replaces any attribute already stored under that name, whose key need not equal the
      // attribute's own name.
      attributes.put(name, value);
    }

    /**
     * Returns the item action names
     * @return the item action names
     */
    public String[] getItemActionNames()
    {
        return (itemActions.keySet().toArray(new String[itemActions.keySet().size()]));
    }

    public Provider getProvider()
    {
        return (provider);
    }

    public String getTypeName()
    {
        return tname;
    }

    public Map<String, Attribute> getAttributes()
    {
        return (attributes);
    }

    public Constructor<? extends PersistenceObject> getRuntimeConstructor1()
    {
        return (runtimeConstructor1);
        }

    public Constructor<? extends PersistenceObject> getRuntimeConstructor2()
    {
        return (runtimeConstructor2);
    }

    public void setBaseTypeName(String baseTypeName)
    {
        this.baseTypeName = baseTypeName;
    }

    public String getBaseTypeName()
    {
        return baseTypeName;
    }

    /**
     * @param baseTypeId the baseTypeId to set
     */
    public void setBaseTypeId(String baseTypeId)
    {
        this.baseTypeId = baseTypeId;
    }

    /**
     * @return the baseTypeId
     */
    public String getBaseTypeId()
    {
        return baseTypeId;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public void setIgnoreWrite(boolean ignoreWrite) {
        this.ignoreWrite = ignoreWrite;
    }

    public Boolean getIgnoreWrite() {
        // The primitive passed to setIgnoreWrite is boxed, so this is never null unless the
        // package-private field is assigned null directly.
        return ignoreWrite;
    }

    public void setAliasTypeName(String aliasTypeName) {
        this.aliasTypeName = aliasTypeName;
    }

    public String getAliasTypeName() {
        return aliasTypeName;
    }

    public void setCanonicalType(String canonicalType) {
        this.canonicalType = canonicalType;
    }

    public String getCanonicalType() {
        return canonicalType;
    }

    /**
     * @param relationships the relationships to set
     */
    public void setRelationships(Map<String, String> relationships)
    {
        this.relationships = relationships;
    }

    /**
     * @return the relationships
     */
    public Map<String, String> getRelationships()
    {
        return relationships;
    }

    public void setIgnoreSmartAccess(boolean ignoreSmartAccess)
    {
        this.ignoreSmartAccess = ignoreSmartAccess;
    }

    /**
     * @return boolean
     */
    public boolean isIgnoreSmartAccess()
    {
        return this.ignoreSmartAccess;
    }
    
    /**
     * Set deferClear Boolean value
     * @param deferClear
     */
    public void setDeferClear(Boolean deferClear)
    {
        this.deferClear = deferClear;
    }
    
    /**
     * @return Boolean defer clear
     */
    public Boolean getDeferClear()
    {
        return this.deferClear;
    }

    public void setDisplayAttributes(List<DisplayAttribute> displayAttributes)
    {
        this.displayAttributes = displayAttributes;
    }

    public List<DisplayAttribute> getDisplayAttributes()
    {
        return displayAttributes;
    }
    
    protected void setAttribute(JSONArray fields)
    {
    		// A null array is treated as empty, so no attribute changes.
    		int size = (fields != null) ? fields.length() : 0;
        for (int i = 0; i < size; i++)
        {
            try
            {
                // Each array element is used as a map key as returned by the JSON array, so only
                // elements equal to a stored attribute name match.
                Attribute attribute = attributes.get(fields.get(i));
                attribute.setVisible(true);
            }
            catch (JSONException e)
            {

            }
        }
    }

    @SuppressWarnings("unchecked")
    protected void setRuntimeClass(String classname) throws ClassNotFoundException {
        try {
            // The two constructors looked up here, (TypeDefinition) and (TypeDefinition,
            // JSONObject, Boolean), must be public for getConstructor to find them.
            runtimeClass =(Class<PersistenceObject>) Class.forName(classname);
            runtimeConstructor1 = runtimeClass.getConstructor(new Class[] {TypeDefinition.class});
            runtimeConstructor2 = runtimeClass.getConstructor(new Class[] {TypeDefinition.class, JSONObject.class, Boolean.class});
        }
        catch (SecurityException e) {
        }
        catch (NoSuchMethodException e) {
        }
    }

    public String toString()
    {
        // Produces, for example, "Sub=[attributes = [Id=...;] itemActions = [a ] collectionActions
        // = [b ]]", with each section in map iteration order.
        StringBuffer sb = new StringBuffer();
        sb.append(getClass().getSimpleName());
        sb.append("=[");
        sb.append("attributes = [");
        for (Iterator<String> it = attributes.keySet().iterator(); it.hasNext();)
        {
            String k = it.next();
            sb.append(k);
            sb.append("=");
            sb.append(attributes.get(k));
            sb.append(";");
        }
        sb.append("]");
        sb.append(" itemActions = [");
        for (Iterator<String> it = itemActions.keySet().iterator(); it.hasNext();)
        {
            String k = it.next();
            sb.append(itemActions.get(k).toString());
            sb.append(" ");
        }
        sb.append("]");
        sb.append(" collectionActions = [");
        for (Iterator<String> it = collectionActions.keySet().iterator(); it.hasNext();)
        {
            String k = it.next();
            sb.append(collectionActions.get(k).toString());
            sb.append(" ");
        }
        sb.append("]");
        sb.append("]");

        return (sb.toString());
    }

    protected String tname = null;
    /**
     * Keyed by upper-cased action name; the initial capacity of 3 only sizes the table and does
     * not limit entries.
     */
    protected Map<String, Action> itemActions =
        new HashMap<String, Action>(3);
    protected Map<String, Action> collectionActions =
            new HashMap<String, Action>(3);
    protected Map<String, Attribute> attributes = new HashMap<String, Attribute>(3);
    protected Provider provider = null;
    protected Class<PersistenceObject> runtimeClass = null;
    protected Constructor<? extends PersistenceObject> runtimeConstructor1 = null;
    protected Constructor<? extends PersistenceObject> runtimeConstructor2 = null;
    /**
     * Maps a child name to its list of field names; createShapedDefinition replaces it only when
     * given a non-null map.
     */
    protected HashMap<String, String[]> childFields = new HashMap<String, String[]>(3);
    protected HashMap<String, HashMap<String,String>> childProperties = new HashMap<String, HashMap<String,String>>();
    protected String requestModifier = null;
    protected String connectionName = null;
    protected String baseTypeName = null;
    protected String baseTypeId = null;
    /**
     * Package-private, unlike most fields, so only classes in this package read it directly.
     */
    String type = null;
    Boolean ignoreWrite = false;
    protected String aliasTypeName = null;
    protected String canonicalType = null;
    protected Map<String, String> relationships = new HashMap<String ,String>();
    protected boolean ignoreSmartAccess = false;
    /**
     * Boxed so it can be exposed through the Boolean getter; starts false.
     */
    protected Boolean deferClear = false;
    protected List<DisplayAttribute> displayAttributes= new ArrayList<DisplayAttribute>();

    private static ADFMobileLogger logger = ADFMobileLogger.createLogger(DataSource.class);

}
