// The container stand-in's page definitions: the binding side of the app's pages, read from the page
// definitions file the app descriptor names (<pageDefinitions path="..."/>):
//   <pageDefinitions>
//     <page id="..." [outcome="..."]>
//       <iterator id="xIterator" dataControl="DC" binds="collection" [keyAttribute="attr"]/>   (binds="root": DC itself)
//       <iterator id="yIterator" master="xIterator" binds="accessor" [keyAttribute="attr"]/>  (the accessor's rows
//                                                                   of the master's current row: it follows the master)
//       <attributeValues id="attr" [iterator="xIterator"] [attribute="attr"]/>   (no iterator: a page value)
//       <methodAction id="m" dataControl="DC" method="method"><param value="text or #{...}"/>...</methodAction>
//       <action id="op" iterator="xIterator" operation="setCurrentRowWithKey|First|Next|Previous">[<param/>]</action>
//       <tree id="x" iterator="xIterator"/>
//       <invokeAction binds="m"/>                                    (runs when the page opens)
//     </page>
//   </pageDefinitions>
// Each feature has its page in use: the page the app navigated to (adf.mf.api.amx.doNavigation with the
// page's outcome) or the one the launcher's "page" command opens. #{bindings} is that page's bindings.
package oracle.adfmf.host;

import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import oracle.adfmf.framework.FeatureContext;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class PageDefinitions {
  private static final Map<String, Element> pages = new ConcurrentHashMap<String, Element>();
  private static final Map<String, String> outcomes = new ConcurrentHashMap<String, String>();
  /** Feature id -> the bindings of its page in use. */
  private static final Map<String, PageBindings> inUse = new ConcurrentHashMap<String, PageBindings>();

  private PageDefinitions() {
  }

  /** Reads the page definitions of a file. */
  public static void load(InputStream in) throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setExpandEntityReferences(false);
    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    NodeList nodes = factory.newDocumentBuilder().parse(in).getDocumentElement().getElementsByTagName("page");
    for (int i = 0; i < nodes.getLength(); i++) {
      Element page = (Element) nodes.item(i);
      pages.put(page.getAttribute("id"), page);
      if (page.hasAttribute("outcome")) {
        outcomes.put(page.getAttribute("outcome"), page.getAttribute("id"));
      }
    }
  }

  /** Opens a page in the feature on screen: its bindings are made anew and its invoke actions run. */
  public static PageBindings open(String pageId) {
    Element page = pages.get(pageId);
    if (page == null) {
      throw new IllegalArgumentException("no page definition " + pageId);
    }
    PageBindings bindings = new PageBindings(page);
    inUse.put(FeatureContext.getCurrentFeatureId(), bindings);
    bindings.open();
    return bindings;
  }

  /** The app navigates: an outcome that leads to a page opens it. */
  public static void navigate(Object outcome) {
    String pageId = outcome == null ? null : outcomes.get(outcome.toString());
    if (pageId != null) {
      open(pageId);
    }
  }

  /** The bindings of the page in use of the feature on screen (empty before it shows a page). */
  public static PageBindings bindings() {
    return inUse.computeIfAbsent(FeatureContext.getCurrentFeatureId(), feature -> new PageBindings());
  }

  /** The id of the page in use of the feature on screen; the feature id while it shows no page of a definition. */
  public static String activeContextId() {
    PageBindings page = inUse.get(FeatureContext.getCurrentFeatureId());
    return page == null || page.getPageId() == null ? FeatureContext.getCurrentFeatureId() : page.getPageId();
  }

  /** Closes every page (the scopes are emptied). */
  public static void closeAll() {
    inUse.clear();
  }
}
