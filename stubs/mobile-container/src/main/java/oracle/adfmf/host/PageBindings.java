// The container stand-in's binding container of one page in use (#{bindings}): the bindings its page
// definition declares, by id. An iterator binding gives its data-control collection (read anew at each use)
// and current row; an attribute binding reads and writes an attribute of its iterator's current row (or holds
// a page value when it names no iterator); a method action runs its data-control method with its parameters;
// an iterator operation moves the current row; a tree binding gives its iterator's rows as a collection model
// (the iterator's current row is its selected row).
package oracle.adfmf.host;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.el.BeanELResolver;
import javax.el.ELException;
import javax.el.ExpressionFactory;

import oracle.adfmf.bindings.dbf.AmxCollectionModel;
import oracle.adfmf.bindings.dbf.AmxIteratorBinding;
import oracle.adfmf.bindings.iterator.BasicIterator;
import oracle.adfmf.dc.bean.ConcreteJavaBeanObject;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PageBindings extends LinkedHashMap<String, Object> {
  private static final long serialVersionUID = 1L;
  private static final ExpressionFactory FACTORY = ExpressionFactory.newInstance();

  private final String pageId;
  private final Map<String, Source> sources = new LinkedHashMap<String, Source>();
  private final List<String> invokes = new ArrayList<String>();

  /** The bindings of no page (before the app shows one). */
  PageBindings() {
    this.pageId = null;
  }

  /** The bindings of a page definition. */
  PageBindings(Element page) {
    this.pageId = page.getAttribute("id");
    NodeList children = page.getChildNodes();
    for (int i = 0; i < children.getLength(); i++) {
      if (children.item(i).getNodeType() != Node.ELEMENT_NODE) {
        continue;
      }
      Element element = (Element) children.item(i);
      String id = element.getAttribute("id");
      switch (element.getTagName()) {
        case "iterator":
          Source source = new Source(this, element);
          sources.put(id, source);
          put(id, new AmxIteratorBinding(source, source.keyAttribute));
          break;
        case "attributeValues":
          put(id, new AttributeBinding(this, element.getAttribute("iterator"),
                                       element.hasAttribute("attribute") ? element.getAttribute("attribute") : id));
          break;
        case "methodAction":
          put(id, new MethodAction(element.getAttribute("dataControl"), element.getAttribute("method"), params(element)));
          break;
        case "action":
          put(id, new IteratorOperation(this, element.getAttribute("iterator"), element.getAttribute("operation"),
                                        params(element)));
          break;
        case "tree":
          put(id, new TreeBinding(this, element.getAttribute("iterator")));
          break;
        case "invokeAction":
          invokes.add(element.getAttribute("binds"));
          break;
        default:
          throw new IllegalArgumentException("unknown binding <" + element.getTagName() + "> in page " + pageId);
      }
    }
  }

  /** The id of the page definition (null before the app shows a page). */
  public String getPageId() {
    return pageId;
  }

  /** Runs the invoke actions, as the page opens. */
  void open() {
    for (String binds : invokes) {
      ((Executable) get(binds)).execute();
    }
  }

  private static List<String> params(Element element) {
    List<String> params = new ArrayList<String>();
    NodeList nodes = element.getElementsByTagName("param");
    for (int i = 0; i < nodes.getLength(); i++) {
      params.add(((Element) nodes.item(i)).getAttribute("value"));
    }
    return params;
  }

  /** A parameter value: an EL expression is evaluated when the binding runs, other text is taken as it is. */
  private static Object value(String text) {
    return text.startsWith("#{") ? AdfmfJavaUtilities.getELValue(text) : text;
  }

  private AmxIteratorBinding iteratorBinding(String id) {
    Object binding = get(id);
    if (!(binding instanceof AmxIteratorBinding)) {
      throw new IllegalStateException("no iterator " + id + " in page " + pageId);
    }
    return (AmxIteratorBinding) binding;
  }

  /** A binding that runs (#{bindings.x.execute}). */
  interface Executable {
    Object execute();
  }

  /** An attribute of the current row of an iterator, or a page value. */
  public static class AttributeBinding {
    private final PageBindings page;
    private final String iterator;
    private final String attribute;
    private Object value;

    AttributeBinding(PageBindings page, String iterator, String attribute) {
      this.page = page;
      this.iterator = iterator;
      this.attribute = attribute;
    }

    private Object row() {
      return page.iteratorBinding(iterator).getIterator().currentRow();
    }

    public Object getInputValue() {
      if (iterator.isEmpty()) {
        return value;
      }
      Object row = row();
      if (row == null) {
        return null;
      }
      return row instanceof Map ? ((Map<?, ?>) row).get(attribute) :
             new BeanELResolver().getValue(AdfmfJavaUtilities.getELContext(), row, attribute);
    }

    @SuppressWarnings("unchecked")
    public void setInputValue(Object inputValue) {
      if (iterator.isEmpty()) {
        value = inputValue;
        return;
      }
      Object row = row();
      if (row instanceof Map) {
        ((Map<String, Object>) row).put(attribute, inputValue);
      } else if (row != null) {
        new BeanELResolver().setValue(AdfmfJavaUtilities.getELContext(), row, attribute, inputValue);
      }
    }
  }

  /** A data-control method with its parameters. */
  public static class MethodAction implements Executable {
    private final String dataControl;
    private final String method;
    private final List<String> params;

    MethodAction(String dataControl, String method, List<String> params) {
      this.dataControl = dataControl;
      this.method = method;
      this.params = params;
    }

    public Object getExecute() {
      return execute();
    }

    @Override
    public Object execute() {
      Object target = Host.getDataControl(dataControl);
      if (target == null) {
        throw new ELException("no data control " + dataControl);
      }
      Object[] values = new Object[params.size()];
      for (int i = 0; i < values.length; i++) {
        values[i] = value(params.get(i));
      }
      // an overload that takes the values as they are wins over one they must be converted for
      Method chosen = null;
      for (Method m : target.getClass().getMethods()) {
        if (m.getName().equals(method) && m.getParameterCount() == values.length &&
            (chosen == null || takes(m, values))) {
          chosen = m;
        }
      }
      if (chosen == null) {
        throw new ELException("no method " + method + " with " + values.length + " parameters on data control " + dataControl);
      }
      Object[] args = new Object[values.length];
      for (int i = 0; i < args.length; i++) {
        args[i] = FACTORY.coerceToType(values[i], chosen.getParameterTypes()[i]);
      }
      try {
        Object result = chosen.invoke(target, args);
        // a yes/no result comes as a bean object, as the container gives it
        return result instanceof Boolean ? new ConcreteJavaBeanObject(result) : result;
      } catch (InvocationTargetException e) {
        throw new ELException(method + " of " + dataControl, e.getCause());
      } catch (IllegalAccessException e) {
        throw new ELException(e);
      }
    }

    private static boolean takes(Method m, Object[] values) {
      for (int i = 0; i < values.length; i++) {
        if (values[i] != null && !m.getParameterTypes()[i].isInstance(values[i])) {
          return false;
        }
      }
      return true;
    }
  }

  /** An operation of an iterator: setCurrentRowWithKey (a row key), First, Next, Previous. */
  public static class IteratorOperation implements Executable {
    private final PageBindings page;
    private final String iterator;
    private final String operation;
    private final List<String> params;

    IteratorOperation(PageBindings page, String iterator, String operation, List<String> params) {
      this.page = page;
      this.iterator = iterator;
      this.operation = operation;
      this.params = params;
    }

    public Object getExecute() {
      return execute();
    }

    @Override
    public Object execute() {
      BasicIterator rows = page.iteratorBinding(iterator).getIterator();
      switch (operation) {
        case "setCurrentRowWithKey":
          Object key = value(params.get(0));
          rows.setCurrentRowWithKey(key == null ? null : key.toString());
          return null;
        case "First":
          return rows.first();
        case "Next":
          return rows.next();
        case "Previous":
          return rows.previous();
        default:
          throw new ELException("unknown operation " + operation + " of " + iterator);
      }
    }
  }

  /** The rows of an iterator as a list component shows them. */
  public static class TreeBinding {
    private final PageBindings page;
    private final String iterator;

    TreeBinding(PageBindings page, String iterator) {
      this.page = page;
      this.iterator = iterator;
    }

    public AmxCollectionModel getCollectionModel() {
      Source source = page.sources.get(iterator);
      if (source == null) {
        throw new IllegalStateException("no iterator " + iterator + " in page " + page.pageId);
      }
      return new AmxCollectionModel(source.get(), source.keyAttribute, getIterator());
    }

    public BasicIterator getIterator() {
      return page.iteratorBinding(iterator).getIterator();
    }
  }

  /**
   * The collection an iterator binds: #{data.<data control>.<collection>}, or, for the detail iterator of a
   * master iterator (master="xIterator"), the accessor it names on the master's current row; and the key
   * attribute of its rows.
   */
  private static class Source implements Supplier<List<?>> {
    private final PageBindings page;
    private final String master;
    private final String binds;
    private final String expression;
    private final String keyAttribute;

    Source(PageBindings page, Element iterator) {
      this.page = page;
      this.master = iterator.getAttribute("master");
      this.binds = iterator.getAttribute("binds");
      // binds="root": the data control itself (a row of its own attributes)
      this.expression = "#{data." + iterator.getAttribute("dataControl") + ("root".equals(binds) ? "" : "." + binds) + "}";
      this.keyAttribute = iterator.getAttribute("keyAttribute").isEmpty() ? null : iterator.getAttribute("keyAttribute");
    }

    @Override
    public List<?> get() {
      Object collection = master.isEmpty() ? AdfmfJavaUtilities.getELValue(expression) : accessor();
      if (collection instanceof List) {
        return (List<?>) collection;
      }
      if (collection instanceof Object[]) {
        return Arrays.asList((Object[]) collection);
      }
      return collection == null ? Collections.emptyList() : Collections.singletonList(collection);
    }

    private Object accessor() {
      Object row = page.iteratorBinding(master).getIterator().currentRow();
      return row instanceof Map ? ((Map<?, ?>) row).get(binds) : null;
    }
  }
}
