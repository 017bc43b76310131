package oracle.apps.mobile.persistence.opModeUtils;

import org.json.JSONObject;

public interface IOpMode
{
  /**
   * Gets the JSON for the given url
   * @param url
   * @param connectionName
   * @return
   */
  JSONObject getJsonByUrl(String url, String connectionName);

  /**
   * This method expected to do some cleanup
   */
  void exit();
}
