/*
 * Answers getJsonByUrl by asking the DemoAction singleton for the url's object and ignores
 * connectionName; exit does nothing.
 */
package oracle.apps.mobile.persistence.opModeUtils;

import oracle.apps.mobile.persistence.demo.DemoAction;

import org.json.JSONObject;

public class DemoMode implements IOpMode
{
  public DemoMode()
  {
  }

  public void exit()
  {
    // Nothing to clean up
  }

  public JSONObject getJsonByUrl(String url, String connectionName)
  {
    DemoAction demoAction = DemoAction.getInstance();
    return demoAction.getRemoteChildObject(url);
  }
}
