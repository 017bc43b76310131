/*
 * Holds one immutable group label for statistics data: a name, its StatisticsGroupType, a raw
 * value, the value to display and a hash key, all fixed at construction.
 */
package com.oracle.determinations.hub.model;

import com.oracle.determinations.util.json.JSONObject;

public class StatisticsGroup
{
	private static final String JSON_KEY_NAME = "name";
    private static final String JSON_KEY_TYPE = "groupType";
    private static final String JSON_KEY_OBJECT_VALUE = "objectValue";
    private static final String JSON_KEY_DISPLAY_VALUE = "displayValue";

	private final String name;
	private final StatisticsGroupType type;
	private final Object objectValue;
	private final Object displayValue;
	private final String hashKey;

	public StatisticsGroup(String name, StatisticsGroupType type, Object objectValue, Object displayValue, String hashKey)
	{
		this.name = name;
		this.type = type;
		this.objectValue = objectValue;
		this.displayValue = displayValue;
		this.hashKey = hashKey;
	}

	public String getName()
	{
		return name;
	}

	public StatisticsGroupType getType()
	{
		return type;
	}

	public Object getObjectValue()
	{
		return objectValue;
	}

	public Object getDisplayValue()
	{
		return displayValue;
	}

	public String getHashKey()
	{
		return hashKey;
	}
	

	/**
	 * Writes the name, the type's enum constant name, and the raw and display values. hashKey is
	 * left out of the JSON and appears only in toString. A null type would throw here, because
	 * type.name() is called without a check.
	 */
	public JSONObject toJsonObject()
	{
		JSONObject obj = new JSONObject();

		obj.put(JSON_KEY_NAME, name);
		obj.put(JSON_KEY_TYPE, type.name());
		obj.put(JSON_KEY_OBJECT_VALUE, objectValue == null ? null : objectValue);
		obj.put(JSON_KEY_DISPLAY_VALUE, displayValue == null ? null : displayValue);

		return obj;
	}

	@Override
	public String toString()
	{
		StringBuilder b = new StringBuilder();
		b.append("name: ").append(name).append(", type:").append(type).append(", objectValue:").append(objectValue).append(", displayValue:").append(displayValue).append(", hashKey:").append(hashKey);
		return b.toString();
	}
}
