package com.oracle.determinations.hub.model;

/**
 * A named configuration value that is either a String or an Integer, selected by the type code.
 */
public class Property {
    public static final int PROPERTY_TYPE_STRING = 0; // string
    public static final int PROPERTY_TYPE_INTEGER = 1; // integer
    private final String name;
    /**
     * property value can be an Integer or a String depending on the type
     */
    private final Object value;
    /**
     * type refers to the type of the property (1 = Integer, 0 = String)
     */
    private final int type;

    /**
     * should be set if the value is public
     */
    private final boolean configPublic;

    /**
     * optional property description
     */
    private String description;

    /**
     * Creates a non-public property with a value and a value type.
     *
     * @param name property name (or key)
     * @param value property value
     * @param type property type
     */
    public Property(final String name,
                    final Object value,
                    final int type) {

        this(name, value, type, false);

    }

    /**
     * Creates a property with a value, a value type and a public flag.
     *
     * @param name property name (or key)
     * @param value property value
     * @param type property type
     * @param configPublic whether the property is public
     */
    public Property(final String name,
                    final Object value,
                    final int type,
                    final boolean configPublic) {

        // These checks run only with assertions enabled, so without them a mismatched value and
        // type can be stored.
        assert name != null && name.trim().length() > 0;
        assert (type == PROPERTY_TYPE_STRING || type == PROPERTY_TYPE_INTEGER);
        assert (value == null || (type == PROPERTY_TYPE_STRING && value instanceof String) || (type == PROPERTY_TYPE_INTEGER && value instanceof Integer));
        this.name = name;
        this.value = value;
        this.type = type;
        this.configPublic = configPublic;

    }

    // getters

    public String getName() {
        return this.name;
    }

    public boolean isValueNull() {
        return this.value == null;
    }

    public Object getValue() {
        return this.value;
    }

    public boolean isPublic() {
        return this.configPublic;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public boolean hasDescription() {
        return this.description != null;
    }

    public Integer getIntegerValue() {
        if(!this.isInteger()) {
            throw new RuntimeException("property value is not an integer value");
        } else {
            return (Integer)this.value;
        }
    }

    /**
     * Only integer properties convert: 0 is false, 1 is true, null stays null and any other number
     * throws.
     */
    public Boolean getBooleanValue() {
        if(!isInteger()) {
            throw new RuntimeException("boolean conversion not supported for non-integer values");
        } else {
            Boolean result = null;
            if(this.value != null) {
                switch((Integer)this.value) {
                    case 0:
                        result = Boolean.FALSE;
                        break;
                    case 1:
                        result = Boolean.TRUE;
                        break;
                    default:
                        throw new RuntimeException("integer value must be 0 or 1 for boolean conversion");
                }
            }
            return result;
        }
    }

    /**
     * Works for either type, giving the value's text form.
     */
    public String getStringValue() {
        return value != null ? value.toString() : null;
    }

    public int getType() {
        return this.type;
    }

    public boolean isInteger() {
        return this.type == PROPERTY_TYPE_INTEGER;
    }

    public boolean isString() {
        return this.type == PROPERTY_TYPE_STRING;
    }

    /**
     * Compares type and value but not name, public flag or description.
     */
    public boolean equalValue(final Property p) {
        return p != null
                && (p.type == type)
                && ((p.value == null && this.value == null)
                || (p.value != null && p.value.equals(this.value)));
    }

    @Override
    public String toString() {
        return new StringBuilder()
                .append("Property{")
                .append("name=").append(name)
                .append(", type=").append(type)
                .append(", configPublic=").append(configPublic)
                .append(", value=").append(value)
                .append("}")
                .toString();
    }

}
