/*
 * Resolves which data type a feature uses for an operation. Overrides come from
 * featureTypeMap.properties in the app's active directory, read once per instance; anything not
 * listed falls back to a naming rule. Callers set the current operation, and ScriptUtil reads it
 * back to pick the collection whose first row is being saved.
 */
package oracle.apps.mobile.scripts.util;

import java.io.InputStream;
import java.util.Properties;

import oracle.adfmf.util.Utility;
import oracle.apps.mobile.scripts.api.EventContext;
import oracle.apps.mobile.scripts.exception.EventHandlerException;
import oracle.apps.mobile.util.ADFMobileLogger;

/*
 * This file is an implementation of type EventContext. This class will be
 * specific to this app as what activity is occurring and where the user in
 * the workflow is.
 */

public class CXEventContextImpl implements EventContext {
  private static ADFMobileLogger logger=ADFMobileLogger.createLogger(CXEventContextImpl.class);
  private String operation;
  private Properties featureTypeMap = new Properties();
  private static final String FEATURE_TYPE_PROP_FILE = ".adf/META-INF/featureTypeMap.properties".intern();

  /**
   * Any load failure is only logged and leaves the map empty, so every later lookup uses the
   * fallback rule.
   */
  public CXEventContextImpl() {
    try {
      InputStream is =
        Utility.getResourceAsStreamFromDisk(Utility.getStorageLocations().getActiveDirectory() + "/" +
                                            FEATURE_TYPE_PROP_FILE);
      // When the file is absent the stream is null and the map stays empty.
      if (is != null) {
        featureTypeMap.load(is);
      }
    } catch (Exception e) {
      ScriptUtil.logWarning(logger, "Exception while trying to load icon from properties file");
    }

  }

  /**
   * Builds the key feature.operation, e.g. Contact with OPERATION_QUERY gives
   * Contact.OPERATION_QUERY; when that key is absent, the query operation yields ContactMaster and
   * every other operation ContactDetail. A null featureName or operation throws from concat.
   */
  public String getTypeForOperationOnFeature(String featureName, String operation) throws EventHandlerException {
    String propKey = featureName.concat(".").concat(operation);
    if (featureTypeMap.containsKey(propKey)) {
      return featureTypeMap.getProperty(propKey);
    } else {
      if ("OPERATION_QUERY".equals(operation)) {
        return featureName + "Master";
      } else {
        return featureName + "Detail";
      }
    }
  }

  public String getOperation() {
    return this.operation;
  }

  public void setOperation(String operation) {
    this.operation = operation;
  }
}
