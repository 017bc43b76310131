// Stand-in for the mobile container's Java utilities: EL evaluation through a real javax.el implementation
// over the container scopes, storage roots, connection overrides, data-control calls. Calls the container
// would render are recorded (Host.record) and logged.
package oracle.adfmf.framework.api;

import java.io.File;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.util.List;

import javax.el.ELContext;
import javax.el.ExpressionFactory;
import javax.el.MethodExpression;
import javax.el.ValueExpression;

import oracle.adfmf.bindings.dbf.AmxBindingContainer;
import oracle.adfmf.framework.FeatureContext;
import oracle.adfmf.framework.exception.AdfInvocationException;
import oracle.adfmf.framework.model.MafElContext;
import oracle.adfmf.host.Host;
import oracle.adfmf.host.PageDefinitions;

public class AdfmfJavaUtilities {
  private static final ExpressionFactory factory = ExpressionFactory.newInstance();
  private static final ThreadLocal<Boolean> background = new ThreadLocal<Boolean>();

  public static MafElContext getELContext() {
    return new MafElContext();
  }

  public static ValueExpression getValueExpression(String expression, Class<?> expectedType) {
    return factory.createValueExpression(getELContext(), expression, expectedType);
  }

  public static MethodExpression getMethodExpression(String expression, Class<?> returnType, Class<?>[] paramTypes) {
    return factory.createMethodExpression(getELContext(), expression, returnType,
                                          paramTypes == null ? new Class<?>[0] : paramTypes);
  }

  public static Object getELValue(String expression) {
    ELContext context = getELContext();
    return factory.createValueExpression(context, expression, Object.class).getValue(context);
  }

  public static void setELValue(String expression, Object value) {
    ELContext context = getELContext();
    factory.createValueExpression(context, expression, Object.class).setValue(context, value);
  }

  /** Storage roots: 1 application data, 2 downloads (user-accessible), 3 cache, other temporary. */
  public static String getDirectoryPathRoot(int type) {
    String name;
    switch (type) {
      case 1:
        name = "data";
        break;
      case 2:
        name = "downloads";
        break;
      case 3:
        name = "cache";
        break;
      default:
        name = "tmp";
    }
    File dir = new File(Host.getStorageRoot(), name);
    dir.mkdirs();
    return dir.getPath();
  }

  public static String getFeatureId() {
    return FeatureContext.getCurrentFeatureId();
  }

  /**
   * This gives the feature id, not the feature's display name as the container does, so the two
   * agree only where a feature's name equals its id.
   */
  public static String getFeatureName() {
    return FeatureContext.getCurrentFeatureId();
  }

  public static FeatureContext getFeatureContext() {
    return new FeatureContext();
  }

  /** The binding context in use: the page definition id of the feature's page in use (see PageDefinitions). */
  public static String getActiveContextId() {
    return PageDefinitions.activeContextId();
  }

  /**
   * Only recorded here; no pending data changes are pushed to the pages, as the container would
   * push them.
   */
  public static void flushDataChangeEvent() {
    Host.record("flushDataChangeEvent()");
  }

  public static boolean isBackgroundThread() {
    return Boolean.TRUE.equals(background.get());
  }

  /** Marks the current thread as a container background thread (used by MafExecutorService). */
  static void markBackground() {
    background.set(Boolean.TRUE);
  }

  public static AmxBindingContainer getBindingContainer() {
    return new AmxBindingContainer();
  }

  /**
   * The providers argument is never stored, so nothing is added to the data control, unlike in the
   * container; only the call is recorded.
   */
  public static void addDataControlProviders(String dataControlName, String providerKey, String keyAttribute,
                                             Object providers, boolean moreDataAvailable) {
    Host.record(Host.describe("addDataControlProviders", dataControlName, providerKey, keyAttribute,
                              moreDataAvailable));
  }

  /** Calls a public method of a registered data control by name with the given arguments. */
  public static Object invokeDataControlMethod(String dataControlName, String instanceName, String methodName,
                                               List paramNames, List paramValues,
                                               List paramTypes) throws AdfInvocationException {
    Object dataControl = Host.getDataControl(dataControlName);
    if (dataControl == null) {
      throw new AdfInvocationException("no data control " + dataControlName);
    }
    int count = paramValues == null ? 0 : paramValues.size();
    for (Method m : dataControl.getClass().getMethods()) {
      if (m.getName().equals(methodName) && m.getParameterCount() == count) {
        try {
          return m.invoke(dataControl, count == 0 ? new Object[0] : paramValues.toArray());
        } catch (Exception e) {
          throw new AdfInvocationException(e);
        }
      }
    }
    throw new AdfInvocationException("no method " + methodName + " on data control " + dataControlName);
  }

  /** Connection overrides: the "url" property of a connection changes its endpoint. */
  public static void overrideConnectionProperty(String connectionName, String section, String property,
                                                String value) {
    Host.record(Host.describe("overrideConnectionProperty", connectionName, section, property, value));
    if ("url".equals(property) && ("restconnection".equals(section) || "urlconnection".equals(section))) {
      Host.setConnection(connectionName, value);
    }
  }

  public static void clearSecurityConfigOverrides(String connectionName) {
    Host.record(Host.describe("clearSecurityConfigOverrides", connectionName));
  }

  public static void updateSecurityConfigWithURLParameters(String url, String a, String b, boolean c) {
    Host.record(Host.describe("updateSecurityConfigWithURLParameters", url, a, b, c));
  }

  public static void updateApplicationInformation(boolean b) {
    Host.record(Host.describe("updateApplicationInformation", b));
  }

  public static void logout() {
    Host.record("logout()");
  }

  /** The SQLite stand-in keeps files unencrypted; the call is recorded. */
  public static void encryptDatabase(Connection connection, String key) {
    Host.record("encryptDatabase()");
  }
}
