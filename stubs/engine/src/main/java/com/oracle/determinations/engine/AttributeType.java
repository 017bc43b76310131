/*
 * Stand-in for the rules engine host: the value-type codes of attributes.
 */
package com.oracle.determinations.engine;

public final class AttributeType
{
    public static final byte BOOLEAN = 1;
    public static final byte TEXT = 2;
    public static final byte NUMBER = 4;
    public static final byte CURRENCY = 8;
    public static final byte DATE = 16;
    public static final byte DATETIME = 64;
    public static final byte TIMEOFDAY = -128;

    private AttributeType()
    {
    }

    public static String toString(byte type)
    {
        switch (type)
        {
            case BOOLEAN:
                return "boolean";
            case TEXT:
                return "text";
            case NUMBER:
                return "number";
            case CURRENCY:
                return "currency";
            case DATE:
                return "date";
            case DATETIME:
                return "datetime";
            case TIMEOFDAY:
                return "timeofday";
            default:
                return "unknown type " + type;
        }
    }
}
