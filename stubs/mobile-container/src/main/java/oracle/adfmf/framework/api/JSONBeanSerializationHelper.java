// Stand-in for the mobile container's JSON bean serializer: fills a bean's setters from a JSON object.
package oracle.adfmf.framework.api;

import java.lang.reflect.Method;

import org.json.JSONObject;

public class JSONBeanSerializationHelper {
  public static Object fromJSON(Class<?> type, String json) throws Exception {
    JSONObject object = new JSONObject(json);
    Object bean = type.getDeclaredConstructor().newInstance();
    for (String key : object.keySet()) {
      String setter = "set" + Character.toUpperCase(key.charAt(0)) + key.substring(1);
      Object value = object.isNull(key) ? null : object.get(key);
      for (Method m : type.getMethods()) {
        if (m.getName().equals(setter) && m.getParameterCount() == 1) {
          Class<?> p = m.getParameterTypes()[0];
          // A nested object or array matches none of these cases, so the setter is skipped, while
          // the container's serializer also fills nested beans.
          if (value == null || p.isInstance(value)) {
            m.invoke(bean, value);
          } else if (p == String.class) {
            m.invoke(bean, value.toString());
          } else if ((p == int.class || p == Integer.class) && value instanceof Number) {
            m.invoke(bean, ((Number) value).intValue());
          } else if ((p == long.class || p == Long.class) && value instanceof Number) {
            m.invoke(bean, ((Number) value).longValue());
          } else if ((p == double.class || p == Double.class) && value instanceof Number) {
            m.invoke(bean, ((Number) value).doubleValue());
          } else if ((p == boolean.class || p == Boolean.class) && value instanceof Boolean) {
            m.invoke(bean, value);
          }
          break;
        }
      }
    }
    return bean;
  }

  public static boolean isObjectNull(Object object) {
    return object == null || JSONObject.NULL.equals(object);
  }
}
