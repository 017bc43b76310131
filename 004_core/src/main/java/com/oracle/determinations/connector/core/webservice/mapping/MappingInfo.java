/*
 * Abstract base holding two identifiers, hubId and opaId, set once by a subclass constructor and
 * exposed through getters.
 */
package com.oracle.determinations.connector.core.webservice.mapping;

public abstract class MappingInfo {

	private String hubId;
	private String opaId;
	
	protected MappingInfo(String hubId, String opaId) {
		this.hubId = hubId;
		this.opaId = opaId;
	}
	
	public String getHubId() {
		return hubId;
	}

	public String getOPAId() {
		return opaId;
	} 

}
