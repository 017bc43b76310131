// Stand-in for the rules engine host: plain, only the members the project calls.
package com.oracle.determinations.engine;

/**
 * Stand-in for the rules engine's value formatter: attribute values to display text and back.
 */
public interface Formatter {
    String format(byte valueType, Object value, Attribute attribute, String format);

    Object parse(byte valueType, String text, Attribute attribute);
}
