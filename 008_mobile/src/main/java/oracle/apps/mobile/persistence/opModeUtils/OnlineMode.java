/*
 * Fetches fresh JSON for a url on every call and rewrites its cache file. If the fetch or the
 * write fails, it returns the last cached copy instead. normalizedFileName turns a url into the
 * cache key shared with OfflineMode: the path after the host plus the url's hash code.
 */
package oracle.apps.mobile.persistence.opModeUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.util.logging.Level;

import oracle.apps.mobile.persistence.RestBasedProvider;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.util.ADFMobileLogger;
import oracle.apps.mobile.util.Utility;

import org.json.JSONObject;

public class OnlineMode implements IOpMode
{
  private static ADFMobileLogger logger = ADFMobileLogger.createLogger(OnlineMode.class);

  public OnlineMode()
  {
  }

  @Override
  public void exit()
  {
    // Do nothing for now
  }

  /**
   * A GET based url
   * @param url
   * @param connectionName
   * @return
   */
  public JSONObject getJsonByUrl(String url, String connectionName)
  {
    // Check cache
    String filePath = TypeLibrary.getCacheFileName(OnlineMode.normalizedFileName(url));
    File cacheFile = new File(filePath);
    // This is the fallback result; a missing or unreadable cache file leaves it as an empty
    // object.
    JSONObject oldJSON = new JSONObject();
    try
    {
      if (cacheFile.exists())
      {
        FileInputStream fis = new FileInputStream(filePath);
        oldJSON = RestBasedProvider.getFromStream(fis);
        fis.close();
      }
    }
    catch (Exception ex)
    {
      oldJSON = new JSONObject();
    }
    try
    {
      cacheFile.getParentFile().mkdirs();

      url = Utility.rewriteURLForDebug(url);
      JSONObject retVal = RestBasedProvider.get(url, connectionName);

      // The writer is opened only after the fetch returns, so a request that throws leaves the old
      // cache file untouched.
      PrintWriter writer = new PrintWriter(cacheFile, "UTF-8");
      writer.print(retVal.toString());
      writer.close();
      return retVal;
    }
    catch (Exception ex)
    {
      // There was a problem getting new copy
      // Just return old one
      return oldJSON;
    }
  }

  /**
   * Builds a cache file name from the path part of the url and its hash code
   */
  public static String normalizedFileName(String url)
  {
    // Urls that do not start with http are keyed by their hash code alone.
    if (url == null || !url.startsWith("http"))
    {
        return "" + url.hashCode(); 
    }
    try
    {
      int indexOfThirdSlash = url.indexOf("/", url.indexOf("/", url.indexOf("/", 0) + 1) + 1);
      int end = url.indexOf("?") == -1 ? url.length() : url.indexOf("?");
      String strReturn = url.substring(indexOfThirdSlash + 1, end);
      return strReturn + url.hashCode();

    }
    catch (Exception e)
    {
      if (logger.isLoggable(Level.WARNING))
      {
        logger.warning("Exception in normalizeURL " + e.toString());
      }
    }
    return "" + url.hashCode();
  }

}
