package com.oracle.determinations.connector.core.mapping;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * Represents the type of mapping this adapter has.
 * <p>The type determines which parts of the backend configuration are enabled.
 * The supported types (each a distinct constant) are
 * <p>
 * <table>
 * <tr><td><b>INPUT:</b></td><td>The adapter is used by input only.</td></tr>
 * <tr><td><b>OUTPUT:</b></td><td>The adapter is used by output only.</td></tr>
 * <tr><td><b>IDENTITY:</b></td><td>The adapter is used to load identity information.</td></tr>
 * <tr><td><b>IDENTITY_OUTPUT:</b></td><td>The adapter is used to load identity information for output.</td></tr>
 * <tr><td><b>QUERY:</b></td><td>The adapter is used for queries only.</td></tr>
 * </table><p>
 * 
 */
public class MappingType implements Serializable {

	/**
	 * Kept fixed so that serialized instances stay compatible.
	 */
	private static final long serialVersionUID = 3658824395897153650L;
	/**
	 * The adapter is enabled for input.
	 */
	public final static MappingType INPUT = new MappingType((short) 0);

	/**
	 * The adapter is enabled for output.
	 */
	public final static MappingType OUTPUT = new MappingType((short) 1);

	/**
	 * The adapter is enabled for generating identity information based on input data.
	 */
	public final static MappingType IDENTITY = new MappingType((short) 2);

	/**
	 * The adapter is enabled for generating identity information for output based on input data.
	 */
	public final static MappingType IDENTITY_OUTPUT = new MappingType((short) 3);

	/**
	 * The adapter is enabled for queries.
	 */
	public final static MappingType QUERY = new MappingType((short) 4);

	/**
	 * Returns the mapping type for the specified value.
	 * Allowed values are
	 * <ul>
	 * <li>0: {@link #INPUT}
	 * <li>1: {@link #OUTPUT}
	 * <li>2: {@link #IDENTITY}
	 * <li>3: {@link #IDENTITY_OUTPUT}
	 * <li>4: {@link #QUERY}
	 * </ul>
	 * 
	 * @param val a value representing a MappingType - must be between 0 and 4
	 * @return the MappingType associated with the given value
	 * @throws IllegalArgumentException if val is invalid
	 */
	public static MappingType fromValue(short val) {
		// The numbers must stay in step with the constants' values and with getText. For example,
		// 3 gives IDENTITY_OUTPUT.
		switch (val) {
		case 0:
			return INPUT;

		case 1:
			return OUTPUT;

		case 2:
			return IDENTITY;

		case 3:
			return IDENTITY_OUTPUT;

		case 4:
			return QUERY;

		default:
			throw new IllegalArgumentException();
		}

	}

	/**
	 * Returns the mapping type with the specified String representation. This method parallels {@link #fromValue(short)} but works with names instead of values.
	 * 
	 * @param val the string representation of the mapping type. Must be one of "Input", "Output", "Identity", "IdentityOutput", or "Query"
	 * @return the MappingType associated with the given String name
	 * @throws IllegalArgumentException if val is invalid
	 */
	public static MappingType fromString(String val) {
		// Matching is exact and case-sensitive, so "input" throws. A null value also throws.
		if ("Input".equals(val))
			return INPUT;
		else if ("Output".equals(val))
			return OUTPUT;
		else if ("Identity".equals(val))
			return IDENTITY;
		else if ("IdentityOutput".equals(val))
			return IDENTITY_OUTPUT;
		else if ("Query".equals(val))
			return QUERY;
		else
			throw new IllegalArgumentException();
	}

	/**
	 * Returns the value associated with this mapping type.
	 * 
	 * @return a short representing the MappingType
	 * @see #fromValue(short)
	 */
	public short getValue() {
		return value;
	}

	/**
	 * Returns the String name associated with this mapping type.
	 * 
	 * @return a String representing the MappingType
	 * @see #fromString(String)
	 */
	public String getText() {
		// The names must match those accepted by fromString, so that fromString(getText()) always
		// returns the same constant.
		switch (value) {
		case 0:
			return "Input";

		case 1:
			return "Output";

		case 2:
			return "Identity";

		case 3:
			return "IdentityOutput";

		case 4:
			return "Query";

		default:
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Returns the String representation for this MappingType.
	 * 
	 * @return a string representing this MappingType
	 */
	@Override
	public String toString() {

		StringBuffer sb = new StringBuffer();
		sb.append("MappingType ");
		sb.append("{'").append(getText()).append('\'');
		sb.append('}');
		return sb.toString();

	}

	/**
	 * A private constructor restricts instances to the five constants, which lets them be compared
	 * with ==.
	 */
	private MappingType(short value) {
		this.value = value;
	}

	private final short value;

	/**
	 * Deserialization is mapped back to the shared constant, so == comparisons still hold. An
	 * unknown stored value throws IllegalArgumentException.
	 */
	private Object readResolve() throws ObjectStreamException {
		return MappingType.fromValue(value);
	}
}
