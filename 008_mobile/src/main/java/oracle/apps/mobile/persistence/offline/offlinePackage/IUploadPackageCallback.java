/*
 * Lets a caller be told when an upload package run has ended.
 */
package oracle.apps.mobile.persistence.offline.offlinePackage;

public interface IUploadPackageCallback
{
	public void endedUploadProcess();	
}
