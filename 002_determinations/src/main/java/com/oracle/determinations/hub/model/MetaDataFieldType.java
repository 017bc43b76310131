/*
 * Lists the data types a metadata field can declare: scalar kinds, their list forms, and
 * ENUMERATED_VALUE, which MetaDataField writes with an enumeration id.
 */
package com.oracle.determinations.hub.model;

public enum MetaDataFieldType {
    NONE,
    OBJECT,
    STRING,
    DATETIME,
    INTEGER,
    BOOLEAN,
    DATE,
    DECIMAL,
    LONG,
    TIMEOFDAY,
    OBJECT_LIST,
    STRING_LIST,
    BOOLEAN_LIST,
    DATETIME_LIST,
    DATE_LIST,
    DECIMAL_LIST,
    ID_LIST,
    INTEGER_LIST,
    LONG_LIST,
    TIMEOFDAY_LIST,
    ENUMERATED_VALUE
}
