// Small working replacement of the BI analytics server that the mobile app's analytics beans call, for runs
// and tests on this machine's loopback. It keeps a catalog of reports (analyses and dashboard pages with
// their columns and rows), users with their favourites, recently viewed reports and export privilege, and
// sessions. It listens on its own port (start) or is served on the CRM replacement's port under /analytics/,
// /analytics-ws/ and /mobileapp/ (mount), as the CRM host fronts its BI services. Under any base path:
//   POST <base>/saw.dll?SoapImpl=<service>  SOAP 1.1: getFavorites, getMostRecents, addFavorite, deleteFavorite
//                                           (userPersonalizationService), search, getItemInfo (webCatalogService),
//                                           logoff (nQSessionService), getPrivilegesStatus (securityService)
//   GET  <base>/saw.dll?Go&Format=singleStreamHtml            logs the HTTP Basic user on: cookie ORA_BIPS_NQID
//   GET  <base>/saw.dll?Go&Path=<analysis>[&colN&opN&valN]    the analysis as an HTML table (filtered)
//   GET  <base>/saw.dll?Dashboard|SyndicatePages&PortalPath=<dashboard>&Page=<page>  a dashboard page as HTML
//   GET  <base>/saw.dll?Go&...&Action=Download&Path=<analysis>&Format=csv|pdf        an export of the analysis
// GET requests carry the session as NQID=, as the ORA_BIPS_NQID cookie or as HTTP Basic credentials.
// Errors are answered as the BI server does: a SOAP fault holding sawsoape:Error with a Code and a Message
// (IAI2Z2JJ for an unknown session).
package com.oracle.determinations.stubs.bisoap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Every request, standalone or mounted, goes through `handle`. `handle` passes SOAP posts to
 * `soap` and GETs to `get`. Both look the caller up through `sessions` into `users` and the target
 * through `items`. Every failure surfaces as a `BiException` or other exception and is turned into
 * a SOAP fault.
 */
public class BiSoapServer {
  /** The data file shipped with the server. */
  public static final String DEFAULT_DATA = "/bi-catalog.json";
  /** The error code of an unknown or ended session. */
  public static final String INVALID_SESSION = "IAI2Z2JJ";
  /**
   * Bound to the `sawsoap` prefix in every envelope, so all result elements are in this namespace.
   */
  private static final String SAWSOAP = "urn://oracle.bi.webservices/v9";

  /** A catalog item: an analysis (queryitem1) or a dashboard page (dashboardpageitem1). */
  static class Item {
    /**
     * The item's JSON as loaded: path, caption, signature, columns, rows and optional description,
     * dates and creator. `itemInfo`, `filter`, `html` and `csv` read it directly.
     */
    final JSONObject data;

    Item(JSONObject data) {
      this.data = data;
    }

    String path() {
      return data.getString("path");
    }
  }

  /** A user with a password, favourites, recently viewed paths and the export privilege. */
  static class User {
    final String name;
    final String password;
    final boolean exportPrivilege;
    /**
     * Synchronized lists, because a host's executor may run handlers on several threads. Iterating
     * them must still hold the list's own lock, as `getFavorites` and `getMostRecents` do.
     */
    final List<String> favorites = Collections.synchronizedList(new ArrayList<String>());
    final List<String> recent = Collections.synchronizedList(new ArrayList<String>());

    User(String name, JSONObject data) {
      this.name = name;
      this.password = data.optString("password", "");
      this.exportPrivilege = data.optBoolean("exportPrivilege", false);
      JSONArray favorites = data.optJSONArray("favorites");
      for (int i = 0; favorites != null && i < favorites.length(); i++) {
        this.favorites.add(favorites.getString(i));
      }
      JSONArray recent = data.optJSONArray("recent");
      for (int i = 0; recent != null && i < recent.length(); i++) {
        this.recent.add(recent.getString(i));
      }
    }
  }

  /** A failure answered as a BI error. */
  static class BiException extends Exception {
    /**
     * `code` goes into the fault's `sawsoape:Code`. `status` is the HTTP status the fault is sent
     * with.
     */
    final String code;
    final int status;

    BiException(int status, String code, String message) {
      super(message);
      this.status = status;
      this.code = code;
    }
  }

  /**
   * Keyed by path in file order; `search` returns matches in this order. A later item with the
   * same path replaces the earlier one.
   */
  private final Map<String, Item> items = new LinkedHashMap<String, Item>();
  private final Map<String, User> users = new LinkedHashMap<String, User>();
  /**
   * Session id to user name. Concurrent, since logons and logoffs can happen while other requests
   * read it.
   */
  private final Map<String, String> sessions = new ConcurrentHashMap<String, String>();
  private HttpServer server;
  /**
   * True once `mount` borrowed a host's server; `stop` then must not stop it.
   */
  private boolean mounted;

  public BiSoapServer(JSONObject data) {
    // `getJSONArray` and `getJSONObject` throw `JSONException` when "items" or "users" is missing.
    // "sessions" is optional and preloads ids, so callers can skip the logon page.
    JSONArray catalog = data.getJSONArray("items");
    for (int i = 0; i < catalog.length(); i++) {
      Item item = new Item(catalog.getJSONObject(i));
      items.put(item.path(), item);
    }
    JSONObject userData = data.getJSONObject("users");
    for (String name : userData.keySet()) {
      users.put(name, new User(name, userData.getJSONObject(name)));
    }
    JSONObject sessionData = data.optJSONObject("sessions");
    if (sessionData != null) {
      for (String id : sessionData.keySet()) {
        sessions.put(id, sessionData.getString(id));
      }
    }
  }

  /** The server over the data file shipped with it. */
  public static BiSoapServer withShippedData() throws IOException {
    try (InputStream in = BiSoapServer.class.getResourceAsStream(DEFAULT_DATA)) {
      return new BiSoapServer(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
    }
  }

  /** Starts listening on the host and port given (port 0: a free port). */
  public synchronized BiSoapServer start(String host, int port) throws IOException {
    // Backlog 0 lets the system choose. The single "/" context takes every path, so standalone the
    // base path is ignored: `/analytics/saw.dll` and `/saw.dll` are served alike.
    server = HttpServer.create(new InetSocketAddress(host, port), 0);
    server.createContext("/", this::handle);
    server.start();
    return this;
  }

  /** The base paths the BI host serves under: analytics, the SOAP web services, mobile app designer. */
  public static final String[] PATHS = { "/analytics/", "/analytics-ws/", "/mobileapp/" };

  /**
   * Serves under the given base paths of a server that is already running (the CRM host fronts its BI
   * services on its own port); stop() then leaves that server running.
   */
  public synchronized BiSoapServer mount(HttpServer host, String... paths) {
    // No paths given means all of `PATHS`.
    for (String path : paths.length == 0 ? PATHS : paths) {
      host.createContext(path, this::handle);
    }
    server = host;
    mounted = true;
    return this;
  }

  public synchronized void stop() {
    if (mounted) {
      // Only the reference is dropped. The contexts stay registered on the host, which keeps
      // answering under the base paths.
      server = null;
      return;
    }
    if (server != null) {
      server.stop(0);
      server = null;
    }
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  /** The base URL of the server under a path, e.g. http://127.0.0.1:8080/analytics. */
  public String getBaseUrl(String path) {
    return "http://" + server.getAddress().getHostString() + ":" + getPort() + "/" + path;
  }

  /** The favourites of a user, in order. */
  public List<String> getFavorites(String user) {
    // The copy is taken under the list's lock, so the caller holds a snapshot that later
    // `addFavorite` or `deleteFavorite` calls do not change.
    synchronized (users.get(user).favorites) {
      return new ArrayList<String>(users.get(user).favorites);
    }
  }

  private void handle(HttpExchange exchange) throws IOException {
    try {
      Map<String, String> parameters = parameters(exchange.getRequestURI().getRawQuery());
      // The value of `SoapImpl` is never checked: the operation is chosen only by the first
      // element in the SOAP body. A POST without `SoapImpl` gets the 405 fault below.
      if ("POST".equals(exchange.getRequestMethod()) && parameters.containsKey("SoapImpl")) {
        byte[] body = exchange.getRequestBody().readAllBytes();
        Element operation = operation(body);
        send(exchange, 200, "text/xml; charset=utf-8", envelope(soap(operation)));
      } else if ("GET".equals(exchange.getRequestMethod())) {
        get(exchange, parameters);
      } else {
        throw new BiException(405, "METHOD", "Method not allowed: " + exchange.getRequestMethod());
      }
    } catch (BiException e) {
      // Errors raised on purpose keep their own status and code.
      send(exchange, e.status, "text/xml; charset=utf-8", fault(e.code, e.getMessage()));
    } catch (Exception e) {
      // Anything else, such as malformed XML, bad Base64 or JSON errors, becomes a 500 fault with
      // code INTERNAL.
      send(exchange, 500, "text/xml; charset=utf-8", fault("INTERNAL", String.valueOf(e)));
    }
  }

  // ------------------------------------------------------------------ SOAP

  private static Element operation(byte[] body) throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // Namespace awareness is needed for `getElementsByTagNameNS` to find the SOAP 1.1 Body by its
    // namespace.
    factory.setNamespaceAware(true);
    // Any document with a DOCTYPE is refused by the parser before parsing goes on.
    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body));
    NodeList bodies = document.getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/", "Body");
    if (bodies.getLength() == 0) {
      throw new BiException(400, "SOAP", "No SOAP body");
    }
    // Skips whitespace text and comments to return the first element under Body, which is the
    // operation, e.g. `getFavorites`.
    for (Node child = bodies.item(0).getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child.getNodeType() == Node.ELEMENT_NODE) {
        return (Element) child;
      }
    }
    throw new BiException(400, "SOAP", "Empty SOAP body");
  }

  private static String child(Element operation, String name) {
    // The `"*"` namespace wildcard matches any descendant with this local name, at any depth. The
    // first one's trimmed text is used, or null when there is none.
    NodeList nodes = operation.getElementsByTagNameNS("*", name);
    return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
  }

  private User sessionUser(String sessionId) throws BiException {
    // A null or empty id and an id that is not in `sessions` all give the same invalid-session
    // fault, with HTTP 500 as the BI server answers it.
    String user = sessionId == null || sessionId.isEmpty() ? null : sessions.get(sessionId);
    if (user == null) {
      throw new BiException(500, INVALID_SESSION, "Invalid session ID or session expired: " + sessionId);
    }
    return users.get(user);
  }

  private Item item(String path) throws BiException {
    Item item = path == null ? null : items.get(path);
    if (item == null) {
      throw new BiException(500, "U9KP7Q94", "Path not found (" + path + ")");
    }
    return item;
  }

  private String soap(Element operation) throws BiException {
    // The session is checked before dispatch, so every operation, `logoff` included, faults on an
    // unknown session.
    User user = sessionUser(child(operation, "sessionID"));
    StringBuilder out = new StringBuilder();
    String name = operation.getLocalName();
    // The wrapper is named after the operation, e.g. `search` answers inside
    // `sawsoap:searchResult`.
    out.append("<sawsoap:").append(name).append("Result>");
    switch (name) {
      case "getFavorites":
        // Favourites whose path is no longer in the catalog are left out of the answer but kept in
        // the user's list.
        for (String path : new ArrayList<String>(getFavorites(user.name))) {
          if (items.containsKey(path)) {
            out.append("<sawsoap:favoriteItem><sawsoap:isFavorite>true</sawsoap:isFavorite>");
            itemInfo(out, "sawsoap:itemInfo", items.get(path), user);
            out.append("</sawsoap:favoriteItem>");
          }
        }
        break;
      case "getMostRecents":
        // Iteration holds the list's lock so a page view on another thread cannot change the list
        // mid-loop. Order is most recent first, as `get` keeps it.
        synchronized (user.recent) {
          for (String path : user.recent) {
            if (items.containsKey(path)) {
              // `isFavorite` is true here only if the path is also among the user's favourites.
              out.append("<sawsoap:listItem><sawsoap:isFavorite>").append(user.favorites.contains(path))
                .append("</sawsoap:isFavorite>");
              itemInfo(out, "sawsoap:itemInfo", items.get(path), user);
              out.append("</sawsoap:listItem>");
            }
          }
        }
        break;
      case "addFavorite": {
        // The path must name a catalog item, else a path-not-found fault. A favourite already
        // present is not added twice; a new one goes to the end.
        String path = item(child(operation, "catalogObjectPath")).path();
        if (!user.favorites.contains(path)) {
          user.favorites.add(path);
        }
        break;
      }
      case "deleteFavorite":
        // Removes the path once; an unknown catalog path faults, as in `addFavorite`.
        user.favorites.remove(item(child(operation, "catalogObjectPath")).path());
        break;
      case "search": {
        String mask = child(operation, "mask");
        // Each match is written as a repeated `sawsoap:itemInfos` element.
        for (Item item : items.values()) {
          if (matches(mask, item.data.getString("caption"))) {
            itemInfo(out, "sawsoap:itemInfos", item, user);
          }
        }
        break;
      }
      case "getItemInfo":
        itemInfo(out, "sawsoap:return", item(child(operation, "path")), user);
        break;
      case "logoff":
        // The checked session is removed, so any later request with this id gets the
        // invalid-session fault.
        sessions.remove(child(operation, "sessionID"));
        break;
      case "getPrivilegesStatus":
        // True only when the requested privilege text is exactly "Access.Export" and the user has
        // the export privilege. Any other privilege answers false.
        out.append("<sawsoap:return>")
          .append("Access.Export".equals(child(operation, "privileges")) && user.exportPrivilege)
          .append("</sawsoap:return>");
        break;
      default:
        throw new BiException(500, "UNKNOWN", "Unknown operation " + name);
    }
    out.append("</sawsoap:").append(name).append("Result>");
    return out.toString();
  }

  /** A search mask: text with * for any characters, matched without regard to case; empty matches all. */
  private static boolean matches(String mask, String caption) {
    if (mask == null || mask.isEmpty()) {
      return true;
    }
    // A mask without `*` is matched anywhere in the caption. For "deal", the pattern "*deal*"
    // splits into "", "deal" and "". Each part is quoted and followed by `.*`; the trailing `.*`
    // is then cut. This gives `(?i)\Q\E.*\Qdeal\E.*\Q\E`, which matches "Large Deals". Split with
    // -1 keeps the empty parts, so leading and trailing `*` count.
    String pattern = mask.contains("*") ? mask : "*" + mask + "*";
    StringBuilder regex = new StringBuilder("(?i)");
    for (String part : pattern.split("\\*", -1)) {
      regex.append(java.util.regex.Pattern.quote(part)).append(".*");
    }
    regex.setLength(regex.length() - 2);
    return caption.matches(regex.toString());
  }

  private void itemInfo(StringBuilder out, String tag, Item item, User user) {
    JSONObject data = item.data;
    out.append('<').append(tag).append('>');
    // `getString` throws for an item without caption or signature. The optional fields fall back
    // in turn: `lastModified` and `accessed` to `created`, `lastModifier` to `creator`.
    element(out, "sawsoap:path", item.path());
    element(out, "sawsoap:caption", data.getString("caption"));
    element(out, "sawsoap:signature", data.getString("signature"));
    element(out, "sawsoap:description", data.optString("description", ""));
    element(out, "sawsoap:created", data.optString("created", "2026-01-01T00:00:00Z"));
    element(out, "sawsoap:lastModified", data.optString("lastModified", data.optString("created", "2026-01-01T00:00:00Z")));
    element(out, "sawsoap:accessed", data.optString("accessed", data.optString("created", "2026-01-01T00:00:00Z")));
    out.append("<sawsoap:creator>");
    element(out, "sawsoap:displayName", data.optString("creator", ""));
    out.append("</sawsoap:creator><sawsoap:lastModifier>");
    element(out, "sawsoap:displayName", data.optString("lastModifier", data.optString("creator", "")));
    out.append("</sawsoap:lastModifier>");
    out.append("</").append(tag).append('>');
  }

  private static void element(StringBuilder out, String tag, String text) {
    out.append('<').append(tag).append('>').append(escape(text)).append("</").append(tag).append('>');
  }

  private static String escape(String text) {
    // Text content only; the apostrophe is not escaped.
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  private static String envelope(String body) {
    return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
      "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:sawsoap=\"" + SAWSOAP + "\">" +
      "<soap:Body>" + body + "</soap:Body></soap:Envelope>";
  }

  private static String fault(String code, String message) {
    return envelope("<soap:Fault><faultcode>soap:Server</faultcode><faultstring>" + escape(message) +
                    "</faultstring><detail><sawsoape:Error xmlns:sawsoape=\"urn://oracle.bi.webservices/errors\">" +
                    "<sawsoape:Code>" + code + "</sawsoape:Code><sawsoape:Message>" + escape(message) +
                    "</sawsoape:Message></sawsoape:Error></detail></soap:Fault>");
  }

  // ------------------------------------------------------------------ HTTP pages

  private void get(HttpExchange exchange, Map<String, String> parameters) throws Exception {
    // `Go` without `Path` is the log-on page. Other parameters, such as `Format=singleStreamHtml`,
    // are not checked.
    if (parameters.containsKey("Go") && !parameters.containsKey("Path")) {
      // The log-on page: the session cookie for the HTTP Basic user.
      User user = basicUser(exchange);
      if (user == null) {
        exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"BI\"");
        throw new BiException(401, "AUTH", "Authentication required");
      }
      // A random UUID with its dashes removed gives a 32-character hex session id.
      String sessionId = UUID.randomUUID().toString().replace("-", "");
      sessions.put(sessionId, user.name);
      // Path=/ makes the cookie go with every later request to this host, which `getUser` reads
      // back.
      exchange.getResponseHeaders().add("Set-Cookie", "ORA_BIPS_NQID=" + sessionId + "; Path=/; HttpOnly");
      send(exchange, 200, "text/html; charset=utf-8", "<html><body>Signed in as " + escape(user.name) + "</body></html>");
      return;
    }
    User user = getUser(exchange, parameters);
    Item item;
    if (parameters.containsKey("PortalPath")) {
      // A dashboard page is looked up as `PortalPath` + "/" + `Page`. For example,
      // `PortalPath=/shared/Sales/Dash&Page=Deals` gives "/shared/Sales/Dash/Deals". With neither
      // `PortalPath` nor `Path`, `item(null)` faults.
      item = item(parameters.get("PortalPath") + "/" + parameters.get("Page"));
    } else {
      item = item(parameters.get("Path"));
    }
    // Moves the path to the front without duplicates, so the list stays most-recent-first. This
    // happens before the export check, so a refused download still counts as viewed.
    synchronized (user.recent) {
      user.recent.remove(item.path());
      user.recent.add(0, item.path());
    }
    List<JSONArray> rows = filter(item, parameters);
    // Exports use the same prompt filter as the HTML view. The privilege is checked before the
    // format, so a user without it gets 403 even for an unknown format.
    if ("Download".equals(parameters.get("Action"))) {
      String format = parameters.get("Format");
      if (!user.exportPrivilege) {
        throw new BiException(403, "PRIVILEGE", "No export privilege");
      }
      if ("csv".equals(format)) {
        send(exchange, 200, "text/csv", csv(item, rows));
      } else if ("pdf".equals(format)) {
        // The PDF shows the caption and then the same CSV text line by line.
        sendBytes(exchange, 200, "application/pdf", pdf(item.data.getString("caption"), csv(item, rows)));
      } else {
        throw new BiException(415, "FORMAT", "Export format not supported: " + format);
      }
      return;
    }
    send(exchange, 200, "text/html; charset=utf-8", html(item, rows));
  }

  private User basicUser(HttpExchange exchange) {
    String authorization = exchange.getRequestHeaders().getFirst("Authorization");
    if (authorization == null || !authorization.startsWith("Basic ")) {
      return null;
    }
    // The header is split at the first colon only, so a password may itself contain colons. No
    // colon, an unknown user or a wrong password gives null.
    String[] pair = new String(Base64.getDecoder().decode(authorization.substring(6).trim()),
                               StandardCharsets.UTF_8).split(":", 2);
    User user = users.get(pair[0]);
    return user != null && pair.length == 2 && user.password.equals(pair[1]) ? user : null;
  }

  /** The user of a page request: its NQID, its session cookie or its Basic credentials. */
  private User getUser(HttpExchange exchange, Map<String, String> parameters) throws BiException {
    String sessionId = parameters.get("NQID");
    String cookies = exchange.getRequestHeaders().getFirst("Cookie");
    // An `NQID` parameter wins over the cookie. If several `ORA_BIPS_NQID` cookies are sent, the
    // last one is used.
    if ((sessionId == null || sessionId.isEmpty()) && cookies != null) {
      for (String cookie : cookies.split(";")) {
        String[] pair = cookie.trim().split("=", 2);
        if (pair.length == 2 && pair[0].equals("ORA_BIPS_NQID")) {
          sessionId = pair[1];
        }
      }
    }
    // Basic credentials are tried only when no session id was found. A present but unknown id
    // faults rather than falling back to Basic.
    if ((sessionId == null || sessionId.isEmpty()) && basicUser(exchange) != null) {
      return basicUser(exchange);
    }
    if (sessionId == null || sessionId.isEmpty()) {
      throw new BiException(401, "AUTH", "Authentication required");
    }
    return sessionUser(sessionId);
  }

  /** The rows of an item that meet its colN/opN/valN prompts (eq, neq, bwith, ewith, cany, like). */
  private static List<JSONArray> filter(Item item, Map<String, String> parameters) {
    JSONArray columns = item.data.getJSONArray("columns");
    JSONArray rows = item.data.getJSONArray("rows");
    List<JSONArray> result = new ArrayList<JSONArray>();
    for (int r = 0; r < rows.length(); r++) {
      JSONArray row = rows.getJSONArray(r);
      boolean keep = true;
      // Prompts are read as `col1`/`op1`/`val1`, `col2`/..., stopping at the first missing `colN`.
      // A row is kept only if every prompt matches, and the loop stops at the first prompt that
      // fails.
      for (int n = 1; keep && parameters.containsKey("col" + n); n++) {
        int column = indexOf(columns, parameters.get("col" + n));
        // A prompt naming an unknown column is skipped, so it filters nothing.
        if (column < 0) {
          continue;
        }
        String value = String.valueOf(row.get(column));
        // Quotes are stripped from the value, and a missing `valN` compares against an empty
        // string.
        String wanted = parameters.getOrDefault("val" + n, "").replace("\"", "");
        switch (parameters.getOrDefault("op" + n, "eq")) {
          case "neq":
            keep = !value.equals(wanted);
            break;
          case "bwith":
            keep = value.startsWith(wanted);
            break;
          case "ewith":
            keep = value.endsWith(wanted);
            break;
          case "cany":
          case "like":
            keep = value.toLowerCase().contains(wanted.toLowerCase());
            break;
          default:
            keep = false;
            // "eq", and any unknown operator, keep the row if it equals one of the `+`-separated
            // values, e.g. "EMEA+APAC". The query decoder turns a raw `+` into a space, so the
            // separator must arrive as `%2B`.
            for (String one : wanted.split("\\+")) {
              keep |= value.equals(one);
            }
        }
      }
      if (keep) {
        result.add(row);
      }
    }
    return result;
  }

  /** The index of a column, named as "Table"."Column" or by its plain name. */
  private static int indexOf(JSONArray columns, String name) {
    // `"Deals"."Amount"` becomes `Deals.Amount`, then `Amount`, the text after the last dot.
    String plain = name.replace("\"", "");
    plain = plain.substring(plain.lastIndexOf('.') + 1);
    for (int i = 0; i < columns.length(); i++) {
      if (columns.getString(i).equals(plain)) {
        return i;
      }
    }
    return -1;
  }

  private static String html(Item item, List<JSONArray> rows) {
    StringBuilder out = new StringBuilder("<html><head><title>");
    out.append(escape(item.data.getString("caption"))).append("</title></head><body><h1>")
      .append(escape(item.data.getString("caption"))).append("</h1><table><tr>");
    JSONArray columns = item.data.getJSONArray("columns");
    for (int i = 0; i < columns.length(); i++) {
      out.append("<th>").append(escape(columns.getString(i))).append("</th>");
    }
    out.append("</tr>");
    for (JSONArray row : rows) {
      out.append("<tr>");
      for (int i = 0; i < row.length(); i++) {
        out.append("<td>").append(escape(String.valueOf(row.get(i)))).append("</td>");
      }
      out.append("</tr>");
    }
    return out.append("</table></body></html>").toString();
  }

  private static String csv(Item item, List<JSONArray> rows) {
    StringBuilder out = new StringBuilder();
    JSONArray columns = item.data.getJSONArray("columns");
    for (int i = 0; i < columns.length(); i++) {
      out.append(i > 0 ? "," : "").append(columns.getString(i));
    }
    // CRLF ends each line; `pdf` splits on this to lay out one text line per CSV line.
    out.append("\r\n");
    for (JSONArray row : rows) {
      for (int i = 0; i < row.length(); i++) {
        out.append(i > 0 ? "," : "").append(row.get(i));
      }
      out.append("\r\n");
    }
    return out.toString();
  }

  /** A one-page PDF showing the title and the lines of the text. */
  static byte[] pdf(String title, String text) {
    // Text starts at (50, 800) in 12-point F1 with 14-point leading. The title is shown, then each
    // `'` moves down one line before showing the next string.
    StringBuilder content = new StringBuilder("BT /F1 12 Tf 50 800 Td 14 TL (").append(pdfText(title)).append(") Tj T*");
    for (String line : text.split("\r\n")) {
      content.append(" (").append(pdfText(line)).append(") '");
    }
    content.append(" ET");
    // Objects are numbered by array position from 1. The references (`2 0 R`, `3 0 R`, `4 0 R`, `5
    // 0 R`) and `/Root 1 0 R` depend on this order.
    String[] objects = {
      "<< /Type /Catalog /Pages 2 0 R >>",
      "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
      "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
      "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream",
      "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"
    };
    StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
    int[] offsets = new int[objects.length];
    for (int i = 0; i < objects.length; i++) {
      // Offsets count characters, which equal bytes only because the output is encoded as
      // ISO-8859-1 and `pdfText` keeps every character below 256.
      offsets[i] = pdf.length();
      pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
    }
    int xref = pdf.length();
    pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
    for (int offset : offsets) {
      // Each xref entry is exactly 20 bytes: ten offset digits, a space, five generation digits, "
      // n " and a newline.
      pdf.append(String.format("%010d 00000 n \n", offset));
    }
    pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref)
      .append("\n%%EOF\n");
    return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
  }

  private static String pdfText(String text) {
    StringBuilder out = new StringBuilder();
    for (char c : text.toCharArray()) {
      // Parentheses and backslashes would end or break a PDF literal string, so they are escaped.
      if (c == '(' || c == ')' || c == '\\') {
        out.append('\\');
      }
      // Characters above 255 cannot be written in ISO-8859-1 and become `?`.
      out.append(c < 256 ? c : '?');
    }
    return out.toString();
  }

  private static Map<String, String> parameters(String query) {
    Map<String, String> parameters = new LinkedHashMap<String, String>();
    if (query == null) {
      return parameters;
    }
    // Empty pairs from "&&" are skipped. A name without `=` gets an empty value, so flags like
    // `Go` and `Dashboard` are found by key. For a repeated name the last value wins.
    for (String pair : query.split("&")) {
      if (pair.isEmpty()) {
        continue;
      }
      int equals = pair.indexOf('=');
      String name = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8);
      String value = equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8);
      parameters.put(name, value);
    }
    return parameters;
  }

  private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
    sendBytes(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
  }

  private static void sendBytes(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    // The exact length is sent, so the body is not chunked. Closing the stream completes the
    // exchange.
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  /** {@code BiSoapServer [port] [data.json]}: serves on 127.0.0.1 until stopped. */
  public static void main(String[] args) throws Exception {
    // Port 0 or no argument lets the system pick a free port; the data file argument is optional.
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
    BiSoapServer server;
    if (args.length > 1) {
      server = new BiSoapServer(new JSONObject(new String(java.nio.file.Files.readAllBytes(
        java.nio.file.Paths.get(args[1])), StandardCharsets.UTF_8)));
    } else {
      server = withShippedData();
    }
    // Binds to loopback only; `getBaseUrl` then prints the chosen port.
    server.start("127.0.0.1", port);
    System.out.println("BI analytics server on " + server.getBaseUrl("analytics"));
  }
}
