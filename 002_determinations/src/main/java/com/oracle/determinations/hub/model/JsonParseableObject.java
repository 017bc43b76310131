/*
 * Contract for objects that can convert themselves into a JSONObject.
 */
package com.oracle.determinations.hub.model;

import com.oracle.determinations.util.json.JSONObject;

public
interface JsonParseableObject
{
  JSONObject toJsonObject();
}
