// Stand-in for the mobile container's sliding windows: windows are recorded, not rendered.
package oracle.adfmf.framework.api;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import oracle.adfmf.host.Host;

public class AdfmfSlidingWindowUtilities {
  private static final AtomicInteger counter = new AtomicInteger();
  private static final Map<String, Map<String, Object>> windows = new ConcurrentHashMap<>();

  public static String create(String featureId) {
    String id = "window" + counter.incrementAndGet();
    Map<String, Object> info = new HashMap<>();
    info.put("featureId", featureId);
    info.put("visible", Boolean.FALSE);
    windows.put(id, info);
    Host.record(Host.describe("slidingWindow.create", featureId, id));
    return id;
  }

  public static void show(String windowId, AdfmfSlidingWindowOptions options) {
    Map<String, Object> info = windows.get(windowId);
    if (info != null) {
      info.put("visible", Boolean.TRUE);
    }
    Host.record(Host.describe("slidingWindow.show", windowId, options));
  }

  public static void hide(String windowId) {
    Map<String, Object> info = windows.get(windowId);
    if (info != null) {
      info.put("visible", Boolean.FALSE);
    }
    Host.record(Host.describe("slidingWindow.hide", windowId));
  }

  public static void destroy(String windowId) {
    windows.remove(windowId);
    Host.record(Host.describe("slidingWindow.destroy", windowId));
  }

  public static Map<String, Object> getWindowInfo(String windowId) {
    return windows.get(windowId);
  }
}
