/*
 * Mutable holder linking an object name to a WorkSite, with an override flag that starts false.
 * The fields are package-private, so other classes in this package can also change them directly.
 */
package com.oracle.determinations.hub.model;

public class ObjectAuthoringStatus {

	String objectName;
	WorkSite workSite;
	boolean override;
	public ObjectAuthoringStatus(String objectName, WorkSite workSite) {
		super();
		this.override = false;
		this.objectName = objectName;
		this.workSite = workSite;
	}
	public String getObjectName() {
		return objectName;
	}
	public void setObjectName(String objectName) {
		this.objectName = objectName;
	}
	public WorkSite getWorkSite() {
		return workSite;
	}
	public void setWorkSite(WorkSite workSite) {
		this.workSite = workSite;
	}
	public boolean isOverride() {
		return override;
	}
	public void setOverride(boolean override) {
		this.override = override;
	}

	
}
