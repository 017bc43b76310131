/*
 * Helpers for offline package handling. One loads, from the server, the object that holds the
 * download packages. The other picks the pending status string for an object type from the
 * configured upload packages.
 */
package oracle.apps.mobile.persistence.offline.offlinePackage;

import java.util.ArrayList;
import java.util.logging.Level;

import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.ui.bean.ApplicationConfiguration;
import oracle.apps.mobile.util.ADFMobileLogger;

public class PackageUtilities
{
	private static ADFMobileLogger logger = ADFMobileLogger.createLogger(PackageUtilities.class);

	/**
	 * Runs the type's "default" query against the remote source only and returns the first row. It
	 * returns null when there are no rows or on any exception, and logs the exception.
	 */
	public static PersistenceObject fetchObjectHoldingPackages(String holdingObjectTypeName)
	{
		try
		{
			// fetch the single object that holds all the packages
			ArrayList<String> queryNames = new ArrayList<String>();
			queryNames.add("default");
			
			TypeLibrary tlib = TypeLibrary.getInstance();
			CollectionOfPersistenceObjects pos = tlib.getPersistenceObjects(holdingObjectTypeName,queryNames,-1,-1,null,null,TypeLibrary.DATA_FETCH_SOURCE.REMOTE);
			
			// Any rows after the first are ignored.
			if (pos.size()==0) return null;
			return pos.get(0);
		}
		catch (Exception e)
		{
			if (logger.isLoggable(Level.WARNING)) logger.warning("PackageUtilities.fetchObjectHoldingPackages() " + e.toString());
			if (logger.isLoggable(Level.WARNING)) e.printStackTrace();
			
			return null;
		}		
	}

	/**
	 * Returns "package_pending" when the name matches, ignoring case, an upload type of any
	 * configured upload package, and "pending" otherwise. A null name, no package settings, no
	 * target type, or no upload packages also give "pending". For example, upload types ["Order"]
	 * with the name "ORDER" give "package_pending".
	 */
	public static String selectPendingStatus(String baseObjectTypeName)
	{
		if (baseObjectTypeName==null)
			return "pending";

		ApplicationConfiguration.getInstance();			
		ApplicationConfiguration.PackageConfig packageConfig = (ApplicationConfiguration.PackageConfig)ApplicationConfiguration.offlineSettings.get("packageConfig");
		if (packageConfig==null)
			return "pending";
		
		String targetType = packageConfig.getTargetType();
		ArrayList<ApplicationConfiguration.UploadPackage> uploadPackages = packageConfig.getUploadPackages();
		
		if (targetType==null || uploadPackages==null || uploadPackages.size()==0) return "pending";
		
		for (int i=0;i<uploadPackages.size();i++)
		{
			ApplicationConfiguration.UploadPackage upConfig = uploadPackages.get(i);
			ArrayList<String> types = upConfig.getUploadTypes();
			// Packages without an upload type list are skipped rather than treated as an error.
			if (types != null)
			{
				for (int j=0;j<types.size();j++)
				{
					if (types.get(j).equalsIgnoreCase(baseObjectTypeName))
						return "package_pending";
				}
			}
		}
		
		return "pending";
	}

}
