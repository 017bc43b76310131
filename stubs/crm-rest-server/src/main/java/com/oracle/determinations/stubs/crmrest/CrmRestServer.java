// Small working replacement of the CRM REST server that the mobile app reads and writes, for runs and tests
// on this machine's loopback. URLs: <base>/<resource>[/<id>[/child/<child>[/<id>...]]][/describe], where
// <base> is "/<api>/resources/<version>" (e.g. /salesApi/resources/latest) or "/<api>". Collections answer
// {"items","count","hasMore","limit","offset","links"} with q=, finder=, orderBy=, fields=, limit=, offset=,
// onlyData=, expand=, totalResults=; items answer the row with its links. POST creates (or runs a custom
// action when sent as application/vnd.oracle.adf.action+json, or a batch when the body holds "parts"),
// PATCH (also POST with X-HTTP-Method-Override: PATCH) merges, PUT replaces, DELETE removes.
// The resources, their attributes, finders, actions, child resources and rows come from a JSON data file.
package com.oracle.determinations.stubs.crmrest;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CrmRestServer {
  private static final Logger LOG = Logger.getLogger(CrmRestServer.class.getName());
  /** The data file shipped with the server. */
  public static final String DEFAULT_DATA = "/crm-data.json";

  private final Map<String, Resource> resources = new LinkedHashMap<String, Resource>();
  private final List<String> requestLog = Collections.synchronizedList(new ArrayList<String>());
  private final AtomicLong nextKey = new AtomicLong(300100000000001L);
  private HttpServer server;
  /** The REST release that "latest" in a URL stands for (the data file's "latestVersion"). */
  private final String latestVersion;

  public CrmRestServer(JSONObject data) {
    latestVersion = data.optString("latestVersion", "latest");
    JSONObject definitions = data.getJSONObject("resources");
    for (String name : definitions.keySet()) {
      resources.put(name, new Resource(name, definitions.getJSONObject(name)));
    }
  }

  /** The server over the data file shipped with it. */
  public static CrmRestServer withShippedData() throws IOException {
    try (InputStream in = CrmRestServer.class.getResourceAsStream(DEFAULT_DATA)) {
      return new CrmRestServer(ConsumerGoodsData.addTo(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))));
    }
  }

  /** Starts listening on the host and port given (port 0: a free port). */
  public synchronized CrmRestServer start(String host, int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress(host, port), 0);
    server.createContext("/", this::handle);
    server.start();
    return this;
  }

  public synchronized void stop() {
    if (server != null) {
      server.stop(0);
      server = null;
    }
  }

  /** The listening HTTP server, so that other services of the same host (BI) can be served on its port. */
  public HttpServer getHttpServer() {
    return server;
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  /** The base URL of an API on this server, e.g. http://127.0.0.1:8080/salesApi/resources/latest. */
  public String getBaseUrl(String api) {
    return "http://" + server.getAddress().getHostString() + ":" + getPort() + "/" + api + "/resources/latest";
  }

  public Resource getResource(String name) {
    return resources.get(name);
  }

  /** Request lines received, "METHOD path?query", in order. */
  public List<String> getRequestLog() {
    synchronized (requestLog) {
      return new ArrayList<String>(requestLog);
    }
  }

  /** An error answered with an HTTP status. */
  static class RestException extends RuntimeException {
    final int status;

    RestException(int status, String message) {
      super(message);
      this.status = status;
    }
  }

  /** The reply to one request. */
  static class Reply {
    final int status;
    final Object body;

    Reply(int status, Object body) {
      this.status = status;
      this.body = body;
    }
  }

  private void handle(HttpExchange exchange) throws IOException {
    // No REST-Framework-Version header is read, so answers keep one shape whatever framework
    // version a request names, unlike the real service, whose behavior depends on that header.
    String method = exchange.getRequestMethod();
    String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
    if ("POST".equals(method) && override != null && !override.isEmpty()) {
      method = override.toUpperCase();
    }
    URI uri = exchange.getRequestURI();
    requestLog.add(method + " " + uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()));
    Reply reply;
    try {
      byte[] body = exchange.getRequestBody().readAllBytes();
      String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
      String host = exchange.getRequestHeaders().getFirst("Host");
      if (host == null) {
        host = exchange.getLocalAddress().getHostString() + ":" + exchange.getLocalAddress().getPort();
      }
      // Attachment contents, and the offline packages built from the rows (see OfflinePackages).
      if ("GET".equals(method) && uri.getRawPath().contains("/enclosure/")) {
        byte[] content;
        synchronized (this) {
          content = OfflinePackages.enclosure(this, "http://" + host, uri.getRawPath());
        }
        if (content != null) {
          exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
          exchange.sendResponseHeaders(200, content.length == 0 ? -1 : content.length);
          try (OutputStream out = exchange.getResponseBody()) {
            out.write(content);
          }
          return;
        }
      }
      synchronized (this) {
        reply = answer(method, "http://" + host, uri, new String(body, StandardCharsets.UTF_8), contentType);
      }
    } catch (RestException e) {
      reply = new Reply(e.status, new JSONObject().put("title", e.getMessage()).put("status", e.status));
    } catch (JSONException | IllegalArgumentException e) {
      reply = new Reply(400, new JSONObject().put("title", String.valueOf(e.getMessage())).put("status", 400));
    } catch (RuntimeException e) {
      LOG.log(Level.WARNING, "request failed: " + uri, e);
      reply = new Reply(500, new JSONObject().put("title", String.valueOf(e)).put("status", 500));
    }
    byte[] bytes = reply.body == null ? new byte[0] : reply.body.toString().getBytes(StandardCharsets.UTF_8);
    // Every reply is typed application/json, where the real service answers with Oracle's own
    // media types such as application/vnd.oracle.adf.resourcecollection+json and
    // application/vnd.oracle.adf.resourceitem+json.
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(reply.status, bytes.length == 0 ? -1 : bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  /** The query parameters of a raw query string, decoded (a '+' is a space). */
  static Map<String, String> parameters(String rawQuery) {
    Map<String, String> parameters = new LinkedHashMap<String, String>();
    if (rawQuery == null) {
      return parameters;
    }
    for (String pair : rawQuery.split("&")) {
      if (pair.isEmpty()) {
        continue;
      }
      int equals = pair.indexOf('=');
      String name = equals < 0 ? pair : pair.substring(0, equals);
      String value = equals < 0 ? "" : pair.substring(equals + 1);
      parameters.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
    }
    return parameters;
  }

  /** Where a path leads: a resource, the collection holding its rows and, for an item, the row. */
  static class Target {
    Resource resource;
    List<JSONObject> collection;
    JSONObject row;
    String collectionHref;
    boolean describe;
  }

  private Target resolve(String base, String path, boolean create) {
    List<String> segments = new ArrayList<String>();
    for (String segment : path.split("/")) {
      if (!segment.isEmpty()) {
        segments.add(URLDecoder.decode(segment, StandardCharsets.UTF_8));
      }
    }
    if (segments.isEmpty()) {
      throw new RestException(404, "no resource in " + path);
    }
    // Drop the API prefix: /<api>/resources/<version>/... or /<api>/...
    int start = 1;
    String prefix = "/" + segments.get(0);
    if (segments.size() > 2 && segments.get(1).equals("resources")) {
      start = 3;
      // "latest" is answered, as the real server does, with the release it stands for
      prefix += "/resources/" + (segments.get(2).equals("latest") ? latestVersion : segments.get(2));
    }
    Target target = new Target();
    int i = start;
    if (i >= segments.size()) {
      throw new RestException(404, "no resource in " + path);
    }
    target.resource = resources.get(segments.get(i));
    if (target.resource == null) {
      throw new RestException(404, "unknown resource " + segments.get(i));
    }
    target.collection = target.resource.getRows();
    target.collectionHref = base + prefix + "/" + segments.get(i);
    i++;
    while (i < segments.size()) {
      String segment = segments.get(i);
      if (segment.equals("describe") && i == segments.size() - 1) {
        target.describe = true;
        return target;
      }
      if (target.row == null) {
        target.row = target.resource.find(target.collection, segment);
        if (target.row == null) {
          throw new RestException(404, target.resource.getName() + " " + segment + " not found");
        }
        i++;
        continue;
      }
      if (!segment.equals("child") || i + 1 >= segments.size()) {
        throw new RestException(404, "unknown path " + path);
      }
      String childName = segments.get(i + 1);
      Resource child = target.resource.getChild(childName);
      if (child == null) {
        throw new RestException(404, "unknown child " + childName + " of " + target.resource.getName());
      }
      target.collectionHref = target.collectionHref + "/" + keyText(target.row, target.resource) + "/child/" + childName;
      target.collection = Resource.childRows(target.row, childName, create);
      target.resource = child;
      target.row = null;
      i += 2;
    }
    return target;
  }

  private static String keyText(JSONObject row, Resource resource) {
    return String.valueOf(row.opt(resource.getKey()));
  }

  Reply answer(String method, String base, URI uri, String body, String contentType) {
    Map<String, String> parameters = parameters(uri.getRawQuery());
    // A batch is recognised by its body alone, a JSON object holding only parts, on any POST path
    // and with any content type; the real service takes batches posted to the version root as
    // application/vnd.oracle.adf.batch+json.
    if ("POST".equals(method) && body.trim().startsWith("{")) {
      JSONObject json = new JSONObject(body);
      if (json.length() == 1 && json.has("parts")) {
        return new Reply(200, batch(base, json.getJSONArray("parts")));
      }
    }
    Target target = resolve(base, uri.getRawPath(), "POST".equals(method));
    if (target.describe) {
      if (!"GET".equals(method)) {
        throw new RestException(405, method + " on describe");
      }
      JSONObject describe = new JSONObject().put("Resources", new JSONObject()
                                                 .put(target.resource.getName(),
                                                      target.resource.describe(target.collectionHref)));
      return new Reply(200, describe);
    }
    if (target.row == null) {
      switch (method) {
        case "GET":
          return new Reply(200, collection(target, parameters));
        case "POST":
          if (contentType != null && contentType.contains("action+json")) {
            return new Reply(200, customAction(target, new JSONObject(body)));
          }
          JSONObject created = create(target.resource, target.collection, new JSONObject(body));
          return new Reply(201, item(target.resource, created, target.collectionHref, parameters));
        default:
          throw new RestException(405, method + " on a collection");
      }
    }
    String itemHref = target.collectionHref + "/" + keyText(target.row, target.resource);
    switch (method) {
      case "GET":
        return new Reply(200, item(target.resource, target.row, target.collectionHref, parameters));
      case "PATCH":
        merge(target.resource, target.row, new JSONObject(body), itemHref);
        return new Reply(200, item(target.resource, target.row, target.collectionHref, parameters));
      case "PUT":
        JSONObject replacement = new JSONObject(body);
        replacement.put(target.resource.getKey(), target.row.get(target.resource.getKey()));
        for (String childName : target.resource.getChildren().keySet()) {
          if (target.row.has(childName) && !replacement.has(childName)) {
            replacement.put(childName, target.row.get(childName));
          }
        }
        for (String name : new ArrayList<String>(target.row.keySet())) {
          target.row.remove(name);
        }
        merge(target.resource, target.row, replacement, itemHref);
        return new Reply(200, item(target.resource, target.row, target.collectionHref, parameters));
      case "DELETE":
        synchronized (target.collection) {
          for (int i = 0; i < target.collection.size(); i++) {
            if (target.collection.get(i) == target.row) {
              target.collection.remove(i);
              break;
            }
          }
        }
        return new Reply(204, null);
      default:
        throw new RestException(405, method + " on an item");
    }
  }

  /** One page of a collection after q=, finder=, orderBy=, offset= and limit=. */
  private JSONObject collection(Target target, Map<String, String> parameters) {
    RowFilter filter = RowFilter.parse(parameters.get("q"));
    String finder = parameters.get("finder");
    if (finder != null && !finder.isEmpty()) {
      filter = RowFilter.and(filter, finderFilter(target.resource, finder));
    }
    List<JSONObject> matching = new ArrayList<JSONObject>();
    synchronized (target.collection) {
      for (JSONObject row : target.collection) {
        if (filter.matches(row)) {
          matching.add(row);
        }
      }
    }
    String orderBy = parameters.get("orderBy");
    if (orderBy != null && !orderBy.isEmpty()) {
      matching.sort(comparator(orderBy));
    }
    int offset = parameters.containsKey("offset") ? Integer.parseInt(parameters.get("offset")) : 0;
    int limit = parameters.containsKey("limit") ? Integer.parseInt(parameters.get("limit")) : 25;
    int end = Math.min(matching.size(), offset + limit);
    JSONArray items = new JSONArray();
    for (int i = offset; i < end; i++) {
      items.put(item(target.resource, matching.get(i), target.collectionHref, parameters));
    }
    JSONObject page = new JSONObject();
    page.put("items", items);
    if ("true".equals(parameters.get("totalResults"))) {
      page.put("totalResults", matching.size());
    }
    page.put("count", items.length());
    page.put("hasMore", end < matching.size());
    page.put("limit", limit);
    page.put("offset", offset);
    page.put("links", new JSONArray().put(Resource.link("self", target.collectionHref, "self", "collection")));
    return page;
  }

  /** finder=Name;a=x,b=y (or a=x;b=y): each bind variable equals its attribute. */
  private static RowFilter finderFilter(Resource resource, String finder) {
    int semicolon = finder.indexOf(';');
    String finderName = semicolon < 0 ? finder : finder.substring(0, semicolon);
    JSONObject bindings = resource.getFinder(finderName);
    if (bindings == null) {
      throw new RestException(400, "unknown finder " + finderName + " of " + resource.getName());
    }
    RowFilter filter = RowFilter.ALL;
    if (semicolon >= 0) {
      for (String assignment : finder.substring(semicolon + 1).split("[;,]")) {
        int equals = assignment.indexOf('=');
        if (equals < 0) {
          continue;
        }
        String variable = assignment.substring(0, equals).trim();
        String value = assignment.substring(equals + 1).trim();
        if (value.length() > 1 && value.startsWith("'") && value.endsWith("'")) {
          value = value.substring(1, value.length() - 1);
        }
        String attribute = bindings.optString(variable, null);
        if (attribute == null) {
          throw new RestException(400, "unknown variable " + variable + " of finder " + finderName);
        }
        filter = RowFilter.and(filter, RowFilter.equalTo(attribute, value));
      }
    }
    return filter;
  }

  /** orderBy=a:desc,lower(b):asc (lower() sorts ignoring case; missing values last). */
  static Comparator<JSONObject> comparator(String orderBy) {
    Comparator<JSONObject> comparator = null;
    for (String clause : orderBy.split(",")) {
      String[] parts = clause.trim().split(":");
      String name = parts[0].trim();
      final boolean ignoreCase = name.toLowerCase().startsWith("lower(") && name.endsWith(")");
      final String attribute = ignoreCase ? name.substring(6, name.length() - 1) : name;
      final boolean descending = parts.length > 1 && parts[1].trim().equalsIgnoreCase("desc");
      Comparator<JSONObject> one = new Comparator<JSONObject>() {
        @Override
        public int compare(JSONObject a, JSONObject b) {
          String x = RowFilter.text(a.opt(attribute));
          String y = RowFilter.text(b.opt(attribute));
          if (x == null || y == null) {
            return x == null ? (y == null ? 0 : 1) : -1;
          }
          int order = ignoreCase ? x.compareToIgnoreCase(y) : RowFilter.compare(a.opt(attribute), y);
          return descending ? -order : order;
        }
      };
      comparator = comparator == null ? one : comparator.thenComparing(one);
    }
    return comparator;
  }

  /** A row as answered: its attributes (fields= limits them), expanded children, links unless onlyData. */
  private JSONObject item(Resource resource, JSONObject row, String collectionHref, Map<String, String> parameters) {
    JSONObject item = new JSONObject();
    String fields = parameters.get("fields");
    List<String> wanted = fields == null || fields.isEmpty() ? null : Arrays.asList(fields.split(","));
    String expand = parameters.get("expand");
    List<String> expanded = expand == null ? Collections.<String>emptyList() : Arrays.asList(expand.split(","));
    String itemHref = collectionHref + "/" + keyText(row, resource);
    // Every attribute asked for is answered, null when the row has no value.
    for (int i = 0; i < resource.getAttributes().length(); i++) {
      String name = resource.getAttributes().getJSONObject(i).getString("name");
      if (wanted == null || wanted.contains(name)) {
        item.put(name, row.has(name) ? row.get(name) : JSONObject.NULL);
      }
    }
    for (String name : row.keySet()) {
      Resource child = resource.getChild(name);
      if (child != null) {
        if (expanded.contains(name) || expanded.contains("all")) {
          JSONArray rows = new JSONArray();
          for (JSONObject childRow : Resource.childRows(row, name, false)) {
            rows.put(item(child, childRow, itemHref + "/child/" + name, Collections.<String, String>emptyMap()));
          }
          item.put(name, rows);
        }
      } else if (wanted == null || wanted.contains(name) || name.equals(resource.getKey())) {
        item.put(name, row.get(name));
      }
    }
    if (!"true".equals(parameters.get("onlyData"))) {
      JSONArray links = new JSONArray().put(Resource.link("self", itemHref, resource.getName(), "item")
                                            .put("properties", new JSONObject()
                                                 .put("changeIndicator", Integer.toHexString(row.toString().hashCode()))));
      for (String childName : resource.getChildren().keySet()) {
        links.put(Resource.link("child", itemHref + "/child/" + childName, childName, "collection"));
      }
      item.put("links", links);
    }
    return item;
  }

  /** Creates a row (and the child rows given inline); the key is made when absent. */
  private JSONObject create(Resource resource, List<JSONObject> collection, JSONObject body) {
    JSONObject row = new JSONObject();
    for (int i = 0; i < resource.getAttributes().length(); i++) {
      JSONObject attribute = resource.getAttributes().getJSONObject(i);
      if (attribute.has("defaultValue") && !body.has(attribute.getString("name"))) {
        row.put(attribute.getString("name"), attribute.get("defaultValue"));
      }
    }
    Object key = body.opt(resource.getKey());
    if (key == null || key == JSONObject.NULL || key.toString().isEmpty()) {
      JSONObject keyAttribute = resource.getAttribute(resource.getKey());
      String type = keyAttribute == null ? "string" : keyAttribute.optString("type", "string");
      long next = nextKey.getAndIncrement();
      key = type.equals("integer") || type.equals("number") ? (Object) next : "K" + next;
    } else if (resource.find(collection, key.toString()) != null) {
      throw new RestException(400, resource.getName() + " " + key + " exists already");
    }
    row.put(resource.getKey(), key);
    applyChanges(resource, row, body);
    for (int i = 0; i < resource.getAttributes().length(); i++) {
      JSONObject attribute = resource.getAttributes().getJSONObject(i);
      String name = attribute.getString("name");
      if (attribute.optBoolean("mandatory") && (!row.has(name) || row.isNull(name) ||
                                                row.get(name).toString().isEmpty())) {
        throw new RestException(400, "Attribute " + name + " of " + resource.getName() + " is mandatory");
      }
    }
    synchronized (collection) {
      collection.add(row);
    }
    return row;
  }

  /** PATCH: the given attributes replace the row's; inline child rows are merged by key or created. */
  private void merge(Resource resource, JSONObject row, JSONObject body, String itemHref) {
    applyChanges(resource, row, body);
  }

  private void applyChanges(Resource resource, JSONObject row, JSONObject body) {
    for (String name : body.keySet()) {
      if (name.equals("links")) {
        continue;
      }
      Resource child = resource.getChild(name);
      if (child != null) {
        List<JSONObject> childCollection = Resource.childRows(row, name, true);
        JSONArray childRows = body.getJSONArray(name);
        for (int i = 0; i < childRows.length(); i++) {
          JSONObject childBody = childRows.getJSONObject(i);
          Object childKey = childBody.opt(child.getKey());
          JSONObject existing = childKey == null ? null : child.find(childCollection, childKey.toString());
          if (existing == null) {
            create(child, childCollection, childBody);
          } else {
            applyChanges(child, existing, childBody);
          }
        }
      } else {
        JSONObject attribute = resource.getAttribute(name);
        boolean fixed = name.equals(resource.getKey()) ||
          (attribute != null && attribute.has("updatable") && !attribute.optBoolean("updatable"));
        if (fixed && row.has(name)) {
          // A payload may repeat a key or read-only value; changing it is refused.
          if (!String.valueOf(row.get(name)).equals(String.valueOf(body.get(name)))) {
            throw new RestException(400, "Attribute " + name + " of " + resource.getName() + " is not updatable");
          }
          continue;
        }
        row.put(name, body.get(name));
      }
    }
  }

  /**
   * A custom action {"name": action, "parameters": [{"p": "v"}, ...]}: kind "find" answers the rows whose
   * mapped attributes equal the parameters, "count" their number, "set" writes the parameters mapped in
   * "set" into the rows found; the reply is {"result": ...}.
   */
  private JSONObject customAction(Target target, JSONObject request) {
    String actionName = request.getString("name");
    JSONObject action = target.resource.getAction(actionName);
    if (action == null) {
      throw new RestException(400, "unknown action " + actionName + " of " + target.resource.getName());
    }
    Map<String, String> values = new LinkedHashMap<String, String>();
    JSONArray parameters = request.optJSONArray("parameters");
    for (int i = 0; parameters != null && i < parameters.length(); i++) {
      JSONObject parameter = parameters.getJSONObject(i);
      for (String name : parameter.keySet()) {
        values.put(name, parameter.isNull(name) ? null : parameter.get(name).toString());
      }
    }
    JSONObject match = action.optJSONObject("match") == null ? new JSONObject() : action.getJSONObject("match");
    RowFilter filter = RowFilter.ALL;
    for (String parameter : match.keySet()) {
      if (values.get(parameter) != null) {
        filter = RowFilter.and(filter, RowFilter.equalTo(match.getString(parameter), values.get(parameter)));
      }
    }
    List<JSONObject> found = new ArrayList<JSONObject>();
    synchronized (target.collection) {
      for (JSONObject row : target.collection) {
        if (filter.matches(row)) {
          found.add(row);
        }
      }
    }
    String kind = action.optString("kind", "find");
    Object result;
    if (kind.equals("count")) {
      result = found.size();
    } else if (kind.equals("set")) {
      JSONObject set = action.getJSONObject("set");
      for (JSONObject row : found) {
        for (String parameter : set.keySet()) {
          if (values.containsKey(parameter)) {
            row.put(set.getString(parameter), values.get(parameter) == null ? JSONObject.NULL : values.get(parameter));
          }
        }
      }
      result = found.size();
    } else if (kind.equals("find")) {
      JSONArray rows = new JSONArray();
      for (JSONObject row : found) {
        rows.put(item(target.resource, row, target.collectionHref, Collections.singletonMap("onlyData", "true")));
      }
      result = rows;
    } else {
      throw new RestException(500, "action " + actionName + " has an unknown kind " + kind);
    }
    return new JSONObject().put("result", result);
  }

  /** A batch: each part {"id","path","operation":"get|create|update|replace|delete","payload"} runs in turn. */
  private JSONObject batch(String base, JSONArray parts) {
    JSONArray answers = new JSONArray();
    for (int i = 0; i < parts.length(); i++) {
      JSONObject part = parts.getJSONObject(i);
      String operation = part.getString("operation");
      String method = operation.equals("create") ? "POST" : operation.equals("update") ? "PATCH" :
                      operation.equals("replace") ? "PUT" : operation.equals("delete") ? "DELETE" : "GET";
      URI uri = URI.create(part.getString("path"));
      Object payload = part.opt("payload");
      Reply reply = answer(method, base, uri, payload == null ? "{}" : payload.toString(), "application/json");
      JSONObject answer = new JSONObject().put("id", part.opt("id")).put("path", part.getString("path"))
        .put("operation", operation);
      if (reply.body != null) {
        answer.put("payload", reply.body);
      }
      answers.put(answer);
    }
    return new JSONObject().put("parts", answers);
  }

  private static JSONObject readData(String path) throws IOException {
    InputStream in = path == null ? CrmRestServer.class.getResourceAsStream(DEFAULT_DATA) : new FileInputStream(path);
    try (InputStream data = in) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      data.transferTo(out);
      return new JSONObject(out.toString(StandardCharsets.UTF_8));
    }
  }

  /**
   * Starts the server: {@code --port N} (default 7101, 0 for a free one), {@code --host H} (default
   * 127.0.0.1), {@code --data file.json} (default: the data files shipped with the server). Prints the
   * base URL of salesApi and runs until stopped.
   */
  public static void main(String[] args) throws IOException {
    int port = 7101;
    String host = "127.0.0.1";
    String data = null;
    for (int i = 0; i < args.length; i++) {
      if (args[i].equals("--port") && i + 1 < args.length) {
        port = Integer.parseInt(args[++i]);
      } else if (args[i].equals("--host") && i + 1 < args.length) {
        host = args[++i];
      } else if (args[i].equals("--data") && i + 1 < args.length) {
        data = args[++i];
      } else {
        System.err.println("usage: CrmRestServer [--port N] [--host 127.0.0.1] [--data file.json]");
        System.exit(2);
      }
    }
    CrmRestServer server = new CrmRestServer(data == null ? ConsumerGoodsData.addTo(readData(null)) : readData(data)).start(host, port);
    System.out.println("CRM REST server on " + server.getBaseUrl("salesApi"));
  }
}
