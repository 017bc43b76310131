/*
 * Serves the JSON for a url from its cache file when that file exists. Otherwise it fetches the
 * JSON over REST once and writes it to the file, so later calls read the stored copy. The file
 * name comes from OnlineMode.normalizedFileName, so both modes use the same cache entries.
 */
package oracle.apps.mobile.persistence.opModeUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;

import oracle.apps.mobile.persistence.RestBasedProvider;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.util.ADFMobileLogger;
import oracle.apps.mobile.util.Utility;

import org.json.JSONObject;

public class OfflineMode implements IOpMode
{
  private static ADFMobileLogger logger = ADFMobileLogger.createLogger(OfflineMode.class);

  public OfflineMode()
  {
  }

  public void exit()
  {
    // Nothing to clean up
  }

  public JSONObject getJsonByUrl(String url, String connectionName)
  {
    try  {
        String filePath = TypeLibrary.getCacheFileName(OnlineMode.normalizedFileName(url));
        File cacheFile = new File(filePath);
     
        if (cacheFile.exists())
        {
          FileInputStream fis = new FileInputStream(filePath);
          JSONObject json = RestBasedProvider.getFromStream(fis);
          fis.close();
          return json;
        } 
        else 
        {
          // The debug rewrite is applied only to the fetched url; the cache file name was already
          // built from the url as passed in.
          url = Utility.rewriteURLForDebug(url);
          JSONObject retVal = RestBasedProvider.get(url,connectionName);
          PrintWriter writer = new PrintWriter(filePath, "UTF-8");
          writer.print(retVal.toString());
          writer.close();
          return retVal;
        }
      } catch (Exception ex)
        {
         // Any failure in reading, fetching or writing yields an empty JSONObject rather than
         // null.
         return new JSONObject(); 
        }
  }

}
