// Stand-in for the mobile container's EL context: a javax.el.ELContext over the container scopes
// (applicationScope, pageFlowScope, viewScope, preferenceScope, deviceScope, securityContext, bindings)
// and the registered managed beans.
package oracle.adfmf.framework.model;

import java.beans.FeatureDescriptor;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.el.ArrayELResolver;
import javax.el.BeanELResolver;
import javax.el.CompositeELResolver;
import javax.el.ELContext;
import javax.el.ELResolver;
import javax.el.FunctionMapper;
import javax.el.ListELResolver;
import javax.el.MapELResolver;
import javax.el.ValueExpression;
import javax.el.VariableMapper;

import oracle.adfmf.host.Host;
import oracle.adfmf.host.PageDefinitions;
import oracle.adfmf.host.Preferences;

public class MafElContext extends ELContext {
  public static final String[] SCOPE_NAMES = {
    "applicationScope", "pageFlowScope", "viewScope", "preferenceScope", "deviceScope", "securityContext"
  };

  private static final Map<String, Map<String, Object>> scopes = new ConcurrentHashMap<>();
  /** The preference groups the application keeps under preferenceScope.application. */
  private static final String[] PREFERENCE_GROUPS = { "applicationSettings", "loginsetting", "hub", "configurationService" };

  static {
    for (String name : SCOPE_NAMES) {
      scopes.put(name, new ScopeMap());
    }
    addPreferenceGroups();
  }

  private static void addPreferenceGroups() {
    Map<String, Object> application = new ScopeMap();
    for (String group : PREFERENCE_GROUPS) {
      application.put(group, new ScopeMap());
    }
    scopes.get("preferenceScope").put("application", application);
  }

  private final CompositeELResolver resolver = new CompositeELResolver();
  private final Map<String, ValueExpression> variables = new HashMap<>();

  public MafElContext() {
    resolver.add(new ScopeResolver());
    resolver.add(new Preferences());
    resolver.add(new MapELResolver());
    resolver.add(new ListELResolver());
    resolver.add(new ArrayELResolver());
    resolver.add(new BeanELResolver());
  }

  /** The map behind a scope name, e.g. "pageFlowScope"; "bindings" is the page in use's (see PageDefinitions). */
  public static Map<String, Object> getScope(String name) {
    if ("bindings".equals(name)) {
      return PageDefinitions.bindings();
    }
    return scopes.get(name);
  }

  /** Empties every scope. */
  public static void clearScopes() {
    for (Map<String, Object> scope : scopes.values()) {
      scope.clear();
    }
    PageDefinitions.closeAll();
    addPreferenceGroups();
  }

  @Override
  public ELResolver getELResolver() {
    return resolver;
  }

  @Override
  public FunctionMapper getFunctionMapper() {
    return new FunctionMapper() {
      @Override
      public Method resolveFunction(String prefix, String localName) {
        return null;
      }
    };
  }

  @Override
  public VariableMapper getVariableMapper() {
    return new VariableMapper() {
      @Override
      public ValueExpression resolveVariable(String variable) {
        return variables.get(variable);
      }

      @Override
      public ValueExpression setVariable(String variable, ValueExpression expression) {
        return variables.put(variable, expression);
      }
    };
  }

  /**
   * A map for scopes: a HashMap, the type the app takes a scope for (it locks the map to change it from
   * its own threads); reads and writes lock it as well, and a null value removes the key.
   */
  static class ScopeMap extends HashMap<String, Object> {
    @Override
    public synchronized Object put(String key, Object value) {
      if (value == null) {
        return remove(key);
      }
      return super.put(key, value);
    }

    @Override
    public synchronized Object get(Object key) {
      return super.get(key);
    }

    @Override
    public synchronized boolean containsKey(Object key) {
      return super.containsKey(key);
    }

    @Override
    public synchronized Object remove(Object key) {
      return super.remove(key);
    }

    @Override
    public synchronized void putAll(Map<? extends String, ? extends Object> values) {
      super.putAll(values);
    }

    @Override
    public synchronized void clear() {
      super.clear();
    }
  }

  /** Resolves the first name of an expression: a scope, a managed bean, or a name held in a scope. */
  static class ScopeResolver extends ELResolver {
    private Object lookup(String name) {
      Map<String, Object> scope = getScope(name);
      if (scope != null) {
        return scope;
      }
      Object bean = Host.getBeans().get(name);
      if (bean != null) {
        return bean;
      }
      for (String scopeName : new String[] { "pageFlowScope", "viewScope", "applicationScope" }) {
        Object value = scopes.get(scopeName).get(name);
        if (value != null) {
          return value;
        }
      }
      return null;
    }

    @Override
    public Object getValue(ELContext context, Object base, Object property) {
      if (base != null || property == null) {
        return null;
      }
      context.setPropertyResolved(true);
      return lookup(property.toString());
    }

    @Override
    public Class<?> getType(ELContext context, Object base, Object property) {
      if (base != null || property == null) {
        return null;
      }
      context.setPropertyResolved(true);
      Object value = lookup(property.toString());
      return value == null ? Object.class : value.getClass();
    }

    @Override
    public void setValue(ELContext context, Object base, Object property, Object value) {
      if (base != null || property == null) {
        return;
      }
      context.setPropertyResolved(true);
      String name = property.toString();
      if (Host.getBeans().containsKey(name)) {
        Host.registerBean(name, value);
      } else {
        scopes.get("applicationScope").put(name, value);
      }
    }

    @Override
    public boolean isReadOnly(ELContext context, Object base, Object property) {
      return base == null && property != null && scopes.containsKey(property.toString());
    }

    @Override
    public Iterator<FeatureDescriptor> getFeatureDescriptors(ELContext context, Object base) {
      return Collections.<FeatureDescriptor>emptyList().iterator();
    }

    @Override
    public Class<?> getCommonPropertyType(ELContext context, Object base) {
      return base == null ? String.class : null;
    }
  }
}
