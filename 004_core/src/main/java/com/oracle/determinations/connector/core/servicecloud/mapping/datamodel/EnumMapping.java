/*
 * Two-way lookup between attribute enumeration values and data source ids for one enumeration map,
 * kept as two hash maps that are filled together.
 */
package com.oracle.determinations.connector.core.servicecloud.mapping.datamodel;

import java.util.HashMap;

public final class EnumMapping {
	private final String id;
	private final HashMap<String, String> valToId = new HashMap<String, String>();
	private final HashMap<String, String> idToVal = new HashMap<String, String>();
	
	public EnumMapping(String id) {
		this.id = id;
	}
	
	public String getId() {
		return id;
	}

	/**
	 * Later pairs overwrite per key: add("A","1") then add("B","1") maps "1" to "B", while "A"
	 * still maps to "1".
	 */
	public void add(String attrEnumVal, String dataSourceId) {
		valToId.put(attrEnumVal, dataSourceId);
		idToVal.put(dataSourceId, attrEnumVal);
	}
	
	public String toDataSourceId(String attrEnumVal) {
		return valToId.get(attrEnumVal);
	}
	
	public String toAttrEnumVal(String id) {
		return idToVal.get(id);
	}

	public boolean hasId(String id) {		
		return idToVal.containsKey(id);
	}
}
