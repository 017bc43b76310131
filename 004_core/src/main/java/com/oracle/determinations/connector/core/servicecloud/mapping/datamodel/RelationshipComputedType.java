/*
 * Type-safe enumeration of the relationship computed setting, made of three shared instances with
 * short codes 0 to 2. Each can be converted from a code, from display text, and to text. On
 * deserialization, readResolve returns the shared instance, so identity checks such as those in
 * the static toString also hold for deserialized values.
 */
package com.oracle.determinations.connector.core.servicecloud.mapping.datamodel;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * TypeSafe Enumerator for relationship.computed mapping defines ENUM type definitions
 */
public class RelationshipComputedType implements Serializable {
    public static final RelationshipComputedType NONE = new RelationshipComputedType((short) 0);
    public static final RelationshipComputedType INFERRED = new RelationshipComputedType((short) 1);
    public static final RelationshipComputedType USERSET = new RelationshipComputedType((short) 2);
    private static final long serialVersionUID = 6422843644139689405L;

    private final short value;

    /**
     * Because this constructor is public, an instance with another code can be built. Such an
     * instance is not identical to any constant, and getText throws for any code outside 0 to 2.
     */
    public RelationshipComputedType(final short value) {
        this.value = value;
    }

    public static RelationshipComputedType fromValue(final short val) {
        switch (val) {
            case 0:
                return NONE;
            case 1:
                return INFERRED;
            case 2:
                return USERSET;
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * An empty string maps to NONE. Any other text must match "Inferred" or "UserSet" exactly,
     * otherwise the method throws.
     */
    public static RelationshipComputedType fromString(final String val) {
	if(val.length() == 0)
		return NONE;
	if("Inferred".equals(val))
		return INFERRED;
	if("UserSet".equals(val))
		return USERSET;
        throw new IllegalArgumentException();
    }

    /**
     * Compares by identity: INFERRED gives "true" and USERSET gives "false". NONE or any other
     * instance throws; for NONE the message reads "Unknown RelationshipComputedType 'None'".
     */
    public static String toString(final RelationshipComputedType e) {
        if (e == INFERRED)
            return "true";
        if (e == USERSET)
            return "false";
        throw new IllegalArgumentException(String.format("Unknown RelationshipComputedType '%s'", e.getText()));
    }

    public short getValue() {
        return value;
    }

    public String getText() {
        switch(value) {
            case 0:
                return "None";
            case 1:
                return "Inferred";
            case 2:
                return "UserSet";
            default:
                throw new IllegalArgumentException();
        }
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer();
        sb.append("RelationshipComputedType ");
        sb.append("{'").append(getText()).append('\'');
        sb.append('}');
        return sb.toString();
    }

    private Object readResolve() throws ObjectStreamException {
        return fromValue(value);
    }
}
