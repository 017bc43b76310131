package com.oracle.determinations.hub.model;

/**
 * These are enumerated TYPES of group names.
 * 
 * Used to create a StatisticsGroup instance, then encoded for JSON to be used in the page
 * @see StatisticsGroup
 */
public enum StatisticsGroupType
{
/** Date objectValue + Date display value */
DATE,
/** String objectValue + String display value */
STRING,
/** LocalizableMessage objectValue + String display value */
LOCALIZABLE_MESSAGE,
/** Long objectValue + String display value */
LONG,
/** Object objectValue (a Screen defId object) + String display value */
SCREEN,
/** Object objectValue (state as an Object) */
STATUS,
/** Object time duration */
DURATION;
}
