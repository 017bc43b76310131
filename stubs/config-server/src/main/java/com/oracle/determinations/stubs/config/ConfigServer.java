// Small working replacement of the configuration service that delivers new versions of the mobile app's
// configuration (server-side customizations) and the sandboxes they are made in, for runs and tests on this
// machine's loopback. Under any base path (the CRM host serves it under /crmCommon and /config):
//   GET <base>/sandboxes                      {"sandboxes":[names]}
//   GET <base>/versions[?sandbox=<name>]      {"versions":[names, oldest first]} of the published
//                                             configuration, or of a sandbox
//   GET <base>/versions/<v>[?sandbox=<name>]  {"version":v,"files":{path:text}}: the files of a version
// Unknown sandboxes and versions answer 404 with {"error":text}. The versions and sandboxes come from a data file.
package com.oracle.determinations.stubs.config;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigServer {
  /** The data file shipped with the server. */
  public static final String DEFAULT_DATA = "/config-versions.json";
  /** The base paths the CRM host serves the configuration service under (with the slash, so that /crmCommonApi is not one). */
  public static final String[] PATHS = { "/crmCommon/", "/config/" };

  private final JSONObject published;
  private final JSONObject sandboxes;
  private HttpServer server;
  private boolean mounted;

  /** {"versions":{name:{"files":{path:text}}}, "sandboxes":{name:{"versions":{...}}}} */
  public ConfigServer(JSONObject data) {
    this.published = data.optJSONObject("versions") == null ? new JSONObject() : data.getJSONObject("versions");
    this.sandboxes = data.optJSONObject("sandboxes") == null ? new JSONObject() : data.getJSONObject("sandboxes");
  }

  /** The server over the data file shipped with it. */
  public static ConfigServer withShippedData() throws IOException {
    try (InputStream in = ConfigServer.class.getResourceAsStream(DEFAULT_DATA)) {
      return new ConfigServer(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
    }
  }

  /** Starts listening on the host and port given (port 0: a free port). */
  public synchronized ConfigServer start(String host, int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress(host, port), 0);
    server.createContext("/", this::handle);
    server.start();
    return this;
  }

  /** Serves under the given base paths (none: PATHS) of a server that is already running. */
  public synchronized ConfigServer mount(HttpServer host, String... paths) {
    for (String path : paths.length == 0 ? PATHS : paths) {
      host.createContext(path, this::handle);
    }
    server = host;
    mounted = true;
    return this;
  }

  public synchronized void stop() {
    if (server != null && !mounted) {
      server.stop(0);
    }
    server = null;
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  private void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    String query = exchange.getRequestURI().getRawQuery();
    String sandbox = null;
    for (String pair : query == null ? new String[0] : query.split("&")) {
      if (pair.startsWith("sandbox=")) {
        sandbox = URLDecoder.decode(pair.substring("sandbox=".length()), StandardCharsets.UTF_8);
      }
    }
    String context = exchange.getHttpContext().getPath();
    String[] parts = path.substring(Math.min(path.length(), context.length())).replaceAll("^/+", "").split("/");
    JSONObject versions = published;
    if (sandbox != null && !sandbox.isEmpty()) {
      JSONObject box = sandboxes.optJSONObject(sandbox);
      versions = box == null ? null : box.optJSONObject("versions");
    }
    if (!"GET".equals(exchange.getRequestMethod())) {
      send(exchange, 405, new JSONObject().put("error", "only GET is served"));
    } else if (parts.length == 1 && parts[0].equals("sandboxes")) {
      send(exchange, 200, new JSONObject().put("sandboxes", sorted(sandboxes)));
    } else if (versions == null) {
      send(exchange, 404, new JSONObject().put("error", "no sandbox " + sandbox));
    } else if (parts.length == 1 && parts[0].equals("versions")) {
      send(exchange, 200, new JSONObject().put("versions", sorted(versions)));
    } else if (parts.length == 2 && parts[0].equals("versions") && versions.has(parts[1])) {
      JSONObject version = versions.getJSONObject(parts[1]);
      send(exchange, 200, new JSONObject().put("version", parts[1])
                                          .put("files", version.optJSONObject("files") == null ? new JSONObject() :
                                                        version.getJSONObject("files")));
    } else {
      send(exchange, 404, new JSONObject().put("error", "no such resource " + path));
    }
  }

  private static JSONArray sorted(JSONObject names) {
    List<String> list = new ArrayList<String>(names.keySet());
    Collections.sort(list);
    return new JSONArray(list);
  }

  private static void send(HttpExchange exchange, int status, JSONObject body) throws IOException {
    byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  /** {@code ConfigServer [port]}: serves the shipped data on 127.0.0.1 until stopped. */
  public static void main(String[] args) throws Exception {
    ConfigServer server = withShippedData().start("127.0.0.1", args.length > 0 ? Integer.parseInt(args[0]) : 0);
    System.out.println("configuration service on http://127.0.0.1:" + server.getPort() + "/config");
  }
}
