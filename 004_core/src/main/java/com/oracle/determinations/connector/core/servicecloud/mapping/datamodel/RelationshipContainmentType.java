/*
 * Type-safe enumeration of the relationship inverse containment setting: NONE, CONTAINMENT and
 * REFERENCE, with short codes 0, 1 and 2. Instances come from fromValue by code or from fromString
 * by text. readResolve replaces a deserialized copy with the matching constant, so == checks keep
 * working.
 */
package com.oracle.determinations.connector.core.servicecloud.mapping.datamodel;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * TypeSafe Enumerator for relationship.inverse_containment mapping defines ENUM type definitions.
 */
public class RelationshipContainmentType implements Serializable {
    public static final RelationshipContainmentType NONE = new RelationshipContainmentType((short) 0);
    public static final RelationshipContainmentType CONTAINMENT = new RelationshipContainmentType((short) 1);
    public static final RelationshipContainmentType REFERENCE = new RelationshipContainmentType((short) 2);
    private static final long serialVersionUID = 5843637567745501874L;

    private final short value;

    /**
     * Being public, this can create an instance with the same code as a constant that is still not
     * identical to it, and the static toString rejects such an instance.
     */
    public RelationshipContainmentType(final short value) {
        this.value = value;
    }

    /**
     * Any code other than 0, 1 and 2 throws IllegalArgumentException with no message.
     */
    public static RelationshipContainmentType fromValue(final short val) {
        switch (val) {
            case 0:
                return NONE;
            case 1:
                return CONTAINMENT;
            case 2:
                return REFERENCE;
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Example: "" gives NONE and "Containment" gives CONTAINMENT. A lowercase "containment"
     * throws, because the match is case-sensitive.
     */
    public static RelationshipContainmentType fromString(final String val) {
	if(val.length() == 0)
		return NONE;
	if("Containment".equals(val))
		return CONTAINMENT;
	if("Reference".equals(val))
		return REFERENCE;
        throw new IllegalArgumentException();
    }

    /**
     * CONTAINMENT maps to "true" and REFERENCE to "false". NONE has no such form and throws, with
     * its text in the message.
     */
    public static String toString(final RelationshipContainmentType e) {
        if (e == CONTAINMENT)
            return "true";
        if (e == REFERENCE)
            return "false";
        throw new IllegalArgumentException(String.format("Unknown RelationshipContainmentType '%s'", e.getText()));
    }

    public short getValue() {
        return value;
    }

    public String getText() {
        switch(value) {
            case 0:
                return "None";
            case 1:
                return "Containment";
            case 2:
                return "Reference";
            default:
                throw new IllegalArgumentException();
        }
    }

    @Override
    public String toString() {
        // Produces text such as "RelationshipContainmentType {'Reference'}" for REFERENCE.
        final StringBuffer sb = new StringBuffer();
        sb.append("RelationshipContainmentType ");
        sb.append("{'").append(getText()).append('\'');
        sb.append('}');
        return sb.toString();
    }

    private Object readResolve() throws ObjectStreamException {
        return fromValue(value);
    }
}
