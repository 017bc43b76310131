/*
 * Categories that MetaDataXmlUtilities maps metadata field types onto.
 */
package com.oracle.determinations.hub.model;

public enum OPAFieldTypeCompatibility {
    None,
    Boolean,
    Currency,
    Date,
    Number,
    Text,
    DateTime,
    TimeOfDay
}
