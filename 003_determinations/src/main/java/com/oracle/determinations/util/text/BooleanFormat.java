package com.oracle.determinations.util.text;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

/**
 * Simple formatter for boolean values.
 * <P>
 * Format and parse boolean values using user-supplied values for true and false.
 * <P>
 * There is no "Locale".
 * Parsing is case-insensitive, so for example "TrUe" and "true" are the same.
 */
public final class BooleanFormat extends Format {

    //
    // Member variables
    //

    private String m_TrueValue;
    private String m_FalseValue;

    //
    // Serialization
    //

    private static final long serialVersionUID = -7667689663660064532L;


    //
    // Constructor
    //

    /**
     * Create a new boolean formatter instance.
     */
    public BooleanFormat() {
    }

    /**
     * Create a new boolean formatter instance.
     *
     * @param trueValue The string to use to represent <I>true</I>.
     * @param falseValue The string to use to represent <I>false</I>.
     */
    public BooleanFormat(String trueValue, String falseValue) {
        // Neither value is checked for null; formatting would then append "null" and parsing would
        // throw a NullPointerException.
        m_TrueValue = trueValue;
        m_FalseValue = falseValue;
    }

    //
    // Accessors/Mutators
    //

    public String getTrueValue() {
        return m_TrueValue;
    }

    public void setTrueValue(String trueValue) {
        m_TrueValue = trueValue;
    }

    public String getFalseValue() {
        return m_FalseValue;
    }

    public void setFalseValue(String falseValue) {
        m_FalseValue = falseValue;
    }

    //
    // Format values as booleans and parse them
    //

    /**
     * Format the object as a boolean value using the true and false values supplied when this is created.
     *
     * @param obj The value to format, which must be a Boolean.
     * @param toAppendTo The value to append the formatted string to.
     * @param pos Buffer to alter (not used).
     * @return The buffer that was passed in as <code>toAppendTo</code>.
     */
    @Override
    public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
        // The identity checks catch the canonical Boolean constants; the instanceof branch still
        // handles other Boolean instances.
        if (obj == Boolean.TRUE) {
            toAppendTo.append(m_TrueValue);
        } else if (obj == Boolean.FALSE) {
            toAppendTo.append(m_FalseValue);
        } else if (obj instanceof Boolean) {
            Boolean value = (Boolean)obj;
            toAppendTo.append(value.booleanValue() ? m_TrueValue : m_FalseValue);
        } else {
            // Null and non-Boolean objects are rejected rather than formatted.
            throw new IllegalArgumentException("Caanot format object as a boolean value");
        }
        return toAppendTo;
    }

    /**
     * Attempt to parse the string as a boolean value.
     *
     * @param source The string to parse as a boolean value.
     * @param status Used to update the parsing position.
     * @return The parsed value, which is a Boolean.
     * 		   If the source string does not contain the true or false values
     *         assigned to this instance then null is returned and the parse position left unchanged.
     */
    @Override
    public Object parseObject(String source, ParsePosition status) {
        // The true value is tried first, so if one value is a prefix of the other, for example "y"
        // and "yes", input matching both parses as true.
        int trueLen = m_TrueValue.length();
        int falseLen = m_FalseValue.length();

        int startIndex = status.getIndex();
        // Only a prefix starting at the parse position has to match; trailing text is left for the
        // caller, which can check the updated index.
        if (startIndex + trueLen <= source.length()
                && m_TrueValue.equalsIgnoreCase(source.substring(startIndex, startIndex + trueLen))) {
            // On success the position moves past the match; on failure it is left unchanged and
            // the error index is not set.
            status.setIndex(startIndex + trueLen);
            return Boolean.TRUE;
        } else if (startIndex + falseLen <= source.length()
                && m_FalseValue.equalsIgnoreCase(source.substring(startIndex, startIndex + falseLen))) {
            status.setIndex(startIndex + falseLen);
            return Boolean.FALSE;
        } else {
            return null;
        }
    }

    /**
     * Return a duplicate of this object.
     *
     * @return The clone
     */
    @Override
    public Object clone() {
        // Format implements Cloneable, so this is a shallow copy; the two strings are shared,
        // which is harmless because they are immutable.
        return super.clone();
    }

    /**
     * Return a text representation of this object.
     *
     * @return The text representation
     */
    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer(50);

        buf.append("BooleanFormat { trueValue = ").append(m_TrueValue);
        buf.append(", falseValue = ").append(m_FalseValue).append(" }");

        return buf.toString();
    }
}
