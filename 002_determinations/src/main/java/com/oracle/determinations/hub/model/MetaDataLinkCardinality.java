/*
 * Cardinality of a MetaDataLink, written to XML through linkCardinalityToXmlString.
 */
package com.oracle.determinations.hub.model;

public enum MetaDataLinkCardinality {
    NONE,
    ONE_TO_ONE,
    ONE_TO_MANY,
    MANY_TO_ONE,
    MANY_TO_MANY
}
