/*
 * Describes one field of a type: its name, type, precision, the query, sort, update and visibility
 * settings, its label, list-of-values details, and JSON custom properties and dependencies.
 * Default values exist at two levels: a plain default, and an optional per-view override kept in a
 * map. The view-taking getters return the override when the view has an entry and the plain
 * default otherwise; client default values follow the same rule. The constructor interns most
 * string values, and every setting stays mutable through setters.
 */
package oracle.apps.mobile.persistence;

import java.util.HashMap;

import oracle.apps.mobile.persistence.adfbc.AdfBCLov;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An attribute stores basic information about a attribute.
 */
public class Attribute {
    protected String name;
    protected String type;
    /**
     * Size of the value where the type has one; stored as given, with no range check.
     */
    protected int precision;
    protected boolean mandatory;
    protected boolean queryable;
    /**
     * Kept as a String rather than a boolean, and isUpdatable returns it unchanged.
     */
    protected String updatable;
    protected boolean sortable;
    /**
     * Not a constructor argument: every new attribute starts out visible.
     */
    protected boolean visible;

    protected String label;

    protected AdfBCLov lov;
    protected String defaultValue;
    /**
     * Per-view defaults keyed by view name. This map is created in the constructor, whereas
     * clientDefaultValues stays null until the first per-view client default is set.
     */
    protected HashMap<String, String> defaultValues;
    /**
     * Stored by reference, so later changes the caller makes to these JSON objects show up here.
     */
    protected JSONObject properties;
    protected JSONArray dependencies;
    protected boolean nullable;
    protected boolean hasDefaultValueExpression;
    protected String clientDefaultValue;
    protected boolean isMandatoryConditional;
    protected HashMap<String, String> clientDefaultValues; 
    
    /**
     * Creates an attribute.
     * @param name attribute name
     * @param type attribute type
     * @param precision attribute size, if applicable
     * @param mandatory does ths field require a non-null value
     * @param queryable is this field queryable
     * @param updatable is this field updatable
     * @param sortable is this field sortable
     * @param label this attribute's label
     * @param lov LOV details
     * @param defaultValue the attribute's default value
     * @param properties Stores a list of generic additional (custom) properties for the attribute
     * @param dependencies Stores a list of dependent attributes of the attribute
     * @param nullable If the attribute is mandatory and also has NullValueFlag set to NoNullValue
     * @param hasDefaultValueExpression If the attribute has default value expression
     * @param clientDefaultValue The ClientDefaultValue parameter from ADFBC
     * @param isMandatoryConditional TRUE if the attribute is mandatory in the context of the bean
     */
    public Attribute(String name, 
                     String type, 
                     int precision, 
                     boolean mandatory, 
                     boolean queryable, 
                     String updatable, 
                     boolean sortable, 
                     String label, 
                     AdfBCLov lov,
                     String defaultValue,
                     JSONObject properties,
                     JSONArray dependencies,
                     boolean nullable,
                     boolean hasDefaultValueExpression,
                     String clientDefaultValue,
                     boolean isMandatoryConditional) {
        // Interning makes equal names, types, updatable settings and default values share one
        // String instance across many attributes, and null stays null; the label and the JSON
        // values are stored as given.
        this.name = name != null ? name.intern() : null;
        this.type = type != null ? type.intern() : null;
        this.precision = precision;
        this.mandatory = mandatory;
        this.queryable = queryable;
        this.updatable = updatable != null ? updatable.intern() : null;
        this.sortable = sortable;
        this.visible = true;
        this.label = label;
        this.lov = lov;
        this.defaultValue = defaultValue != null ? defaultValue.intern() : null;
        // Created here, so the null check in setDefaultValue(view, ...) only matters if a subclass
        // clears the field.
        this.defaultValues = new HashMap<String, String>();
        this.properties = properties;
        this.dependencies = dependencies;
        this.nullable = nullable;
        this.hasDefaultValueExpression = hasDefaultValueExpression;
        this.clientDefaultValue = clientDefaultValue != null ? clientDefaultValue.intern() : null;
        this.isMandatoryConditional = isMandatoryConditional;
    }

    /**
     * Gets the attribute name.
     * @return the attribute name
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the attribute name.
     * @param name the attribute name
     */
    public void setName(String name) {
        // Unlike the constructor, setName, setType, setUpdatable and setClientDefaultValue(String)
        // store the string without interning, so values set that way may not share an instance
        // with equal strings.
        this.name = name;
    }

    /**
     * Gets the attribute type.
     * @return the attribute type
     */
    public String getType() {
        return type;
    }

    /**
     * Sets the attribute type.
     * @param type the attribute type
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * Gets the attribute precision.
     * @return the attribute precision
     */
    public int getPrecision() {
        return precision;
    }

    /**
     * Sets the attribute precision.
     * @param precision the attribute precision
     */
    public void setPrecision(int precision) {
        this.precision = precision;
    }

    /**
     * Does this attribute require a non-null value.
     * @return <code>true</code> if a non-null value is required, <code>false</code> otherwise
     */
    public boolean isMandatory() {
        return mandatory;
    }

    /**
     * Sets whether a non-null value is required.
     * @param mandatory <code>true</code> if a non-null value is required
     */
    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    /**
     * Can this field be queried.
     * @return <code>true</code> if this field is queryable
     */
    public boolean isQueryable() {
        return queryable;
    }

    /** 
     * Sets whether this attribute is queryable.
     * @param queryable <code>true</code> if queryable
     */
    public void setQueryable(boolean queryable) {
        this.queryable = queryable;
    }

    /**
     * Is this field updatable.
     * @return the updatable setting of the field
     */
    public String isUpdatable() {
        return updatable;
    }

    /**
     * Sets whether this attribute can be updated.
     * @param updatable the updatable setting of the field
     */
    public void setUpdatable(String updatable) {
        this.updatable = updatable;
    }

    /**
     * Is this field sortable.
     * @return <code>true</code> if the field is sortable 
     */
    public boolean isSortable() {
        return sortable;
    }

    /**
     * Sets whether this attribute is sortable.
     * @param sortable <code>true</code> if sortable
     */
    public void setSortable(boolean sortable) {
        this.sortable = sortable;
    }

    /**
     * Is this field visible.
     * @return <code>true</code> if the field is visible 
     */
    public boolean isVisible() {
        return visible;
    }

    /**
     * Sets whether this attribute is visible.
     * @param visible <code>true</code> if visible
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Gets this attribute's label.
     * @return this attribute's label
     */
    public String getLabel() {
        return label;
    }

    /**
     * Sets this attribute's label.
     * @param label this attribute's label
     */
    public void setLabel(String label) {
        this.label = label;
    }
    
    /**
     * Sets this attribute's lov details.
     * @param lov this attribute's lov details
     */
    public void setLov(AdfBCLov lov) {
        this.lov = lov;
    }

    /**
     * Gets this attribute's lov details.
     * @return this attribute's lov details
     */
    public AdfBCLov getLov() {
        return lov;
    }

    /**
     * Sets a default value
     * @param defaultValue default value
     */
    public void setDefaultValue(String defaultValue) {
        // Interns the value like the constructor does, and stores null as given.
        this.defaultValue = defaultValue != null ? defaultValue.intern() : null;
    }
    
    /**
     * Sets a default value for the given view
     * @param view the view
     * @param defaultValue default value
     */
    public void setDefaultValue(String view, String defaultValue) {
        // Rebuilds the map if it is null; a later put for the same view replaces the earlier
        // default.
        if(defaultValues == null) {
            defaultValues = new HashMap<String,String>(3);
        }
        defaultValues.put(view, defaultValue != null ? defaultValue.intern() : null);
    }
    
    public String getDefaultValue(String view) {
        // containsKey, not a null check on the result of get, decides the outcome, so a view
        // mapped to null returns null instead of the plain default. Example: with plain default
        // "A" and setDefaultValue("v1", null), view "v1" gives null, view "v2" gives "A", and a
        // null view gives "A".
        if(view != null && defaultValues != null && defaultValues.containsKey(view))
            return defaultValues.get(view);
        return defaultValue;
    }

    /**
     * Gets the attribute default value
     * @return default value
     */
    public String getDefaultValue() {
        return defaultValue;
    }
    
    /**
     * Sets the generic properties additional (custom) properties for the attribute
     * @param properties the generic properties
     */
    public void setProperties(JSONObject properties) {
        this.properties = properties;
    }
    
    /**
     * Gets the generic properties additional (custom) properties for the attribute
     * @return the generic properties
     */
    public JSONObject getProperties() {
        return properties;
    }
    
    /**
     * Sets the list of dependencies of the attribute 
     * @param dependencies the dependent attributes
     */
    public void setDependencies(JSONArray dependencies) {
        this.dependencies = dependencies;
    }
    
    /**
     * Gets the list of dependencies of the attribute 
     * @return the dependent attributes
     */
    public JSONArray getDependencies() {
        return dependencies;
    }
    
    /**
     * Sets whether the attribute is mandatory and also has NullValueFlag set to NoNullValue
     * @param nullable
     */
    public void setNullable(boolean nullable) {
        this.nullable = nullable;
    }
    
    /**
     * Returns whether the attribute is mandatory and also has NullValueFlag set to NoNullValue
     * @return nullable 
     */
    public boolean isNullable() {
        return nullable;
    }

    /**
     * Sets whether the attribute has default value expression
     * @param hasDefaultValueExpression
     */
    public void setHasDefaultValueExpression(boolean hasDefaultValueExpression) {
        this.hasDefaultValueExpression = hasDefaultValueExpression;
    }

    /**
     * Returns whether the attribute has default value expression
     * @return hasDefaultValueExpression
     */
    public boolean isHasDefaultValueExpression() {
        return hasDefaultValueExpression;
    }

    /**
     * Sets the client default value
     * @param clientDefaultValue
     */
    public void setClientDefaultValue(String clientDefaultValue) {
        // Stores the value without interning, unlike the per-view overload and the constructor.
        this.clientDefaultValue = clientDefaultValue;
    }

    /**
     * Returns the client default value
     * @return clientDefaultValue
     */
    public String getClientDefaultValue() {
        return clientDefaultValue;
    }
    
    /**
     * Sets the client default value for the given view
     * @param view the view
     * @param clientDefaultValue
     */
    public void setClientDefaultValue(String view, String clientDefaultValue) {
        // Created lazily on the first per-view client default; until then,
        // getClientDefaultValue(view) returns the plain client default for every view.
        if(clientDefaultValues == null) {
            clientDefaultValues = new HashMap<String,String>(3);
        }
        clientDefaultValues.put(view, clientDefaultValue != null ? clientDefaultValue.intern() : null);
    }
    
    public String getClientDefaultValue(String view) {
        // Same rule as getDefaultValue(view): an entry for the view wins even when its value is
        // null.
        if(view != null && clientDefaultValues != null && clientDefaultValues.containsKey(view))
            return clientDefaultValues.get(view);
        return clientDefaultValue;
    }

    /**
     * Returns whether the attribute is mandatory in the context of the bean
     * @return isMandatoryConditional
     */
    public boolean isMandatoryConditional() {
        return isMandatoryConditional;
    }
    
    /**
     * Sets whether the attribute is mandatory in the context of the bean
     * @param isMandatoryConditional
     */
    public void setMandatoryConditional(boolean isMandatoryConditional) {
        this.isMandatoryConditional = isMandatoryConditional;
    }
    
    @Override
    public String toString() {
        // Shows only the name, so two attributes with the same name print identically.
        return "Attribute[name=" + this.name + "]";
    }
}
