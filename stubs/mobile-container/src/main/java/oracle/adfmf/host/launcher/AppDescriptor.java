// Stand-in for the mobile container's application descriptors (application, features, data-control
// registry, managed beans, connections, preferences): one plain XML file that the launcher reads.
//
// <application id="..." name="..." vendor="..." version="...">
//   <files root="app">                       classpath folder unpacked into the active directory
//     <file path=".adf/META-INF/TypeLibrary.xml"/> ...
//   </files>
//   <jar path="FARs/.../x.jar">               a jar in the active directory, packed from class-path entries
//     <entry path="a/b/c.js"/> ...
//   </jar>
//   <lifecycleListener class="..."/>          the application lifecycle listener
//   <feature id="..." lifecycleListener="..." icon="..."/> features in springboard order (listener, icon optional)
//   <connection name="salesApi" url="..."/>   default endpoints; the container settings file wins
//   <dataControl name="..." class="..."/>     data controls, reachable as #{data.<name>} and by invokeDataControlMethod
//   <bean name="..." class="..." scope="application|pageFlow|view|none"/>  managed beans
//   <import class="..."/>                     classes whose static members EL commands may use
//   <pageDefinitions path="..."/>             the page definitions of the app's pages (see PageDefinitions)
//   <preference name="application.x.y" value="..." type="string|boolean|int|double"/>  #{preferenceScope...}
//   <device name="device.model" value="..." type="..."/>                            #{deviceScope...}
//   <security name="userName" value="..." type="..."/>                              #{securityContext...}
// </application>
package oracle.adfmf.host.launcher;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AppDescriptor {
  /** One named class entry (data control, bean, feature) with its attributes. */
  public static class Entry {
    public final String name;
    public final String className;
    public final Map<String, String> attributes = new LinkedHashMap<String, String>();

    Entry(String name, String className) {
      this.name = name;
      this.className = className;
    }
  }

  /** One value to set in a scope: a dotted name, its text and its type. */
  public static class Value {
    public final String name;
    public final String text;
    public final String type;

    Value(String name, String text, String type) {
      this.name = name;
      this.text = text;
      this.type = type == null || type.isEmpty() ? "string" : type;
    }

    /** The value in its declared type. */
    public Object typed() {
      return convert(text, type);
    }
  }

  public final Map<String, String> application = new LinkedHashMap<String, String>();
  public String filesRoot;
  public final List<String> files = new ArrayList<String>();
  /** Jar path in the active directory -> class-path entries packed into it. */
  public final Map<String, List<String>> jars = new LinkedHashMap<String, List<String>>();
  public String lifecycleListener;
  public final List<Entry> features = new ArrayList<Entry>();
  public final Map<String, String> connections = new LinkedHashMap<String, String>();
  public final List<Entry> dataControls = new ArrayList<Entry>();
  public final List<Entry> beans = new ArrayList<Entry>();
  public final List<String> imports = new ArrayList<String>();
  /** Class-path resources (or files) of the app's page definitions. */
  public final List<String> pageDefinitions = new ArrayList<String>();
  public final List<Value> preferences = new ArrayList<Value>();
  public final List<Value> device = new ArrayList<Value>();
  public final List<Value> security = new ArrayList<Value>();

  /** Text in a type: boolean, int, long, double or string. */
  public static Object convert(String text, String type) {
    if (text == null) {
      return null;
    }
    switch (type) {
      case "boolean":
        return Boolean.valueOf(text);
      case "int":
        return Integer.valueOf(text);
      case "long":
        return Long.valueOf(text);
      case "double":
        return Double.valueOf(text);
      default:
        return text;
    }
  }

  public static AppDescriptor read(InputStream in) throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setExpandEntityReferences(false);
    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    Document document = factory.newDocumentBuilder().parse(in);
    Element root = document.getDocumentElement();
    AppDescriptor descriptor = new AppDescriptor();
    for (String name : new String[] { "id", "name", "vendor", "version" }) {
      if (root.hasAttribute(name)) {
        descriptor.application.put(name, root.getAttribute(name));
      }
    }
    NodeList children = root.getChildNodes();
    for (int i = 0; i < children.getLength(); i++) {
      Node node = children.item(i);
      if (node.getNodeType() != Node.ELEMENT_NODE) {
        continue;
      }
      Element element = (Element) node;
      switch (element.getTagName()) {
        case "files":
          descriptor.filesRoot = element.getAttribute("root");
          NodeList files = element.getElementsByTagName("file");
          for (int j = 0; j < files.getLength(); j++) {
            descriptor.files.add(((Element) files.item(j)).getAttribute("path"));
          }
          break;
        case "jar":
          List<String> entries = new ArrayList<String>();
          NodeList entryNodes = element.getElementsByTagName("entry");
          for (int j = 0; j < entryNodes.getLength(); j++) {
            entries.add(((Element) entryNodes.item(j)).getAttribute("path"));
          }
          descriptor.jars.put(element.getAttribute("path"), entries);
          break;
        case "lifecycleListener":
          descriptor.lifecycleListener = element.getAttribute("class");
          break;
        case "feature":
          descriptor.features.add(entry(element.getAttribute("id"), element.getAttribute("lifecycleListener"), element));
          break;
        case "connection":
          descriptor.connections.put(element.getAttribute("name"), element.getAttribute("url"));
          break;
        case "dataControl":
          descriptor.dataControls.add(entry(element.getAttribute("name"), element.getAttribute("class"), element));
          break;
        case "bean":
          descriptor.beans.add(entry(element.getAttribute("name"), element.getAttribute("class"), element));
          break;
        case "import":
          descriptor.imports.add(element.getAttribute("class"));
          break;
        case "pageDefinitions":
          descriptor.pageDefinitions.add(element.getAttribute("path"));
          break;
        case "preference":
          descriptor.preferences.add(value(element));
          break;
        case "device":
          descriptor.device.add(value(element));
          break;
        case "security":
          descriptor.security.add(value(element));
          break;
        default:
          throw new IllegalArgumentException("unknown element <" + element.getTagName() + "> in the app descriptor");
      }
    }
    return descriptor;
  }

  private static Entry entry(String name, String className, Element element) {
    Entry entry = new Entry(name, className);
    for (int i = 0; i < element.getAttributes().getLength(); i++) {
      Node attribute = element.getAttributes().item(i);
      entry.attributes.put(attribute.getNodeName(), attribute.getNodeValue());
    }
    return entry;
  }

  private static Value value(Element element) {
    return new Value(element.getAttribute("name"), element.getAttribute("value"), element.getAttribute("type"));
  }
}
