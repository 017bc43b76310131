/*
 * Serves a scripted version of the hub's REST API over real HTTP, so client code can be tested
 * against actual requests and responses. A test fills the public collections (`deployments`,
 * `rulebases`, `assessments`, `seedData`, `uploadErrors`), points the client at `url()`, and
 * afterwards reads `requests`, `statusUpdates` and `uploads`. Every exchange passes through
 * `handle`, which logs it and picks a branch by path. Authentication comes before every
 * versioned-API branch. `auth` rotates the single valid access token, and `handle` checks that
 * token on each versioned call, so the token state is shared between the two.
 */
package com.oracle.determinations.mobile;

import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A hub on 127.0.0.1 (free port) that speaks the REST API the mobile client uses: about, auth
 * (client credentials and refresh token), deployments with their rulebases, and mobile
 * assessments with their data. Tests set its content and read the requests it got.
 */
class LoopbackHub {

  /**
   * Only a client_credentials grant carrying exactly this client id and the `SECRET` below gets a
   * token.
   */
  static final String USER = "mobile-user";
  static final String SECRET = "s3cret";

  /**
   * Each entry is the request method, a space and the path after the hub prefix, with no query
   * string; when an X-HTTP-Method-Override header is present, its value replaces the method.
   */
  final List<String> requests = new ArrayList<String>();
  final List<JSONObject> statusUpdates = new ArrayList<JSONObject>();
  final List<JSONObject> uploads = new ArrayList<JSONObject>();
  /**
   * Not final, so a test can replace the whole list; `addDeployment` appends to whichever array is
   * current.
   */
  JSONArray deployments = new JSONArray();
  /**
   * Keys are the deployment name, a slash and the version number, as built in `addDeployment` and
   * looked up by the rulebase download branch.
   */
  final Map<String, byte[]> rulebases = new HashMap<String, byte[]>();
  JSONArray assessments = new JSONArray();
  /**
   * An id with no entry, or with a null seed, is answered with JSON null as its seed data.
   */
  final Map<String, String> seedData = new HashMap<String, String>();
  /** assessment id to the error the upload of that assessment gets */
  final Map<String, String> uploadErrors = new HashMap<String, String>();
  /** status every authenticated call answers with, or 0 for normal answers */
  int forcedStatus;
  /**
   * Only the most recently issued access token is accepted; every successful grant replaces it.
   */
  String validAccessToken = "access-1";
  String validRefreshToken = "refresh-1";
  /**
   * Shared counter for the numeric suffix of both token kinds; it starts at 1 to match the initial
   * tokens.
   */
  int tokenCount = 1;

  private final HttpServer server;

  LoopbackHub() throws IOException {
    // Port 0 lets the operating system choose a free port, and backlog 0 means the system default.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // One context on the root receives every path, so all routing, including the 404 answers,
    // happens in `handle`.
    server.createContext("/", this::handle);
    server.start();
  }

  String url() {
    // The port is read from the bound socket, so this is only known after the constructor has run.
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/opa-hub";
  }

  void stop() {
    // A delay of 0 stops the server without waiting for exchanges still in progress.
    server.stop(0);
  }

  void addDeployment(String name, int version, String opaVersion, boolean mobile, boolean rightNow, byte[] rulebase) {
    JSONObject activeVersion = new JSONObject().put("versionNo", version).put("opaVersion", opaVersion);
    if (rightNow) {
      activeVersion.put("dataSource", new JSONObject().put("type", "RightNow"));
    }
    // The services array holds a single entry, chosen by the `mobile` flag.
    deployments.put(new JSONObject().put("name", name)
      .put("services", new JSONArray().put(mobile ? "mobile" : "interview"))
      .put("activeVersion", activeVersion));
    // For example, name "Home Visit" and version 2 give the key "Home Visit/2", which is what the
    // download branch rebuilds after URL-decoding the name segment.
    rulebases.put(name + "/" + version, rulebase);
  }

  void addAssessment(String id, String status, String description, String policyModel, String seed) {
    assessments.put(new JSONObject().put("id", id).put("status", status).put("description", description)
      .put("policyModel", policyModel));
    seedData.put(id, seed);
  }

  /**
   * Synchronized, so exchanges are handled one at a time and the shared lists and token fields are
   * only changed under this object's lock.
   */
  private synchronized void handle(HttpExchange ex) throws IOException {
    String method = ex.getRequestMethod();
    String override = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
    // The prefix is removed by length, without checking it, so "/opa-hub/api/auth" becomes
    // "/api/auth".
    String path = ex.getRequestURI().getRawPath().substring("/opa-hub".length());
    String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    requests.add((override != null ? override : method) + " " + path);
    try {
      // The about and auth endpoints answer without any Authorization header.
      if (path.equals("/api/latest/about")) {
        reply(ex, 200, new JSONObject().put("version", "12.2.17").toString());
      } else if (path.equals("/api/auth")) {
        auth(ex, form(body));
      } else if (!path.startsWith("/api/12.2.12/")) {
        error(ex, 404, "Not Found", path);
      } else if (!("Bearer " + validAccessToken).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
        error(ex, 401, "Unauthorized", "Access token not valid");
      } else if (forcedStatus != 0) {
        error(ex, forcedStatus, "Forbidden", "User lacks the Mobile Assessor role");
      } else if (path.equals("/api/12.2.12/deployments")) {
        reply(ex, 200, new JSONObject().put("items", deployments).toString());
      } else if (path.startsWith("/api/12.2.12/deployments/")) {
        // Splitting "/api/12.2.12/deployments/Home%20Visit/x/2" gives ["", "api", "12.2.12",
        // "deployments", "Home%20Visit", "x", "2"], so index 4 is the name and index 6 the
        // version, while index 5 is not read.
        String[] parts = path.split("/");
        byte[] rulebase = rulebases.get(URLDecoder.decode(parts[4], "UTF-8") + "/" + parts[6]);
        // An unknown name or version leaves `rulebase` null, and the resulting
        // NullPointerException is caught below and answered with 500.
        ex.sendResponseHeaders(200, rulebase.length);
        ex.getResponseBody().write(rulebase);
        ex.close();
      } else if (path.equals("/api/12.2.12/MobileAssessments") && "PATCH".equals(override)) {
        JSONArray updates = new JSONObject(body).getJSONArray("assessments");
        for (int i = 0; i < updates.length(); i++) {
          statusUpdates.add(updates.getJSONObject(i));
        }
        // Length -1 tells HttpServer the 204 response has no body.
        ex.sendResponseHeaders(204, -1);
        ex.close();
      } else if (path.equals("/api/12.2.12/MobileAssessments")) {
        reply(ex, 200, new JSONObject().put("assessments", assessments).toString());
      } else if (path.equals("/api/12.2.12/MobileAssessments/data") && method.equals("GET")) {
        // The first 14 characters are dropped without checking them, so the query must begin with
        // exactly "assessmentIds=". A request with no query makes this throw, which ends in a 500.
        String query = ex.getRequestURI().getRawQuery().substring("assessmentIds=".length());
        JSONArray ids = new JSONArray(URLDecoder.decode(query, "UTF-8"));
        JSONArray data = new JSONArray();
        for (int i = 0; i < ids.length(); i++) {
          String id = ids.getJSONObject(i).getString("id");
          // For id "a1" the entry carries "ctx-a1" as its data connection context.
          data.put(new JSONObject().put("assessmentId", id).put("seedData", seedData.get(id) == null ? JSONObject.NULL : seedData.get(id))
            .put("dataConnectionContext", "ctx-" + id));
        }
        reply(ex, 200, new JSONObject().put("data", data).toString());
      } else if (path.equals("/api/12.2.12/MobileAssessments/data")) {
        JSONArray sent = new JSONObject(body).getJSONArray("data");
        JSONArray data = new JSONArray();
        for (int i = 0; i < sent.length(); i++) {
          JSONObject upload = sent.getJSONObject(i);
          // Each upload is recorded before its answer is chosen, so uploads that are given an
          // error still appear in `uploads`.
          uploads.add(upload);
          String id = upload.getString("assessmentId");
          // Ids in `uploadErrors` get only their error text; every other id gets load-after-submit
          // data and "ctx-after-" plus the id.
          data.put(uploadErrors.containsKey(id)
            ? new JSONObject().put("assessmentId", id).put("error", uploadErrors.get(id))
            : new JSONObject().put("assessmentId", id).put("loadAfterSubmitData", "<loaded id=\"" + id + "\"/>")
                .put("dataConnectionContext", "ctx-after-" + id));
        }
        reply(ex, 200, new JSONObject().put("data", data).toString());
      } else {
        error(ex, 404, "Not Found", path);
      }
    } catch (RuntimeException e) {
      error(ex, 500, "Server error", String.valueOf(e));
    }
  }

  private void auth(HttpExchange ex, Map<String, String> form) throws IOException {
    String grant = form.get("grant_type");
    if ("client_credentials".equals(grant) && USER.equals(form.get("client_id")) && SECRET.equals(form.get("client_secret"))) {
      // Starting from access-1 and refresh-1, a client-credentials grant issues access-2 and
      // leaves refresh-1 valid. A refresh with refresh-1 then issues access-3 and refresh-3.
      validAccessToken = "access-" + (++tokenCount);
      reply(ex, 200, new JSONObject().put("access_token", validAccessToken).put("expires_in", 3600).toString());
    } else if ("refresh_token".equals(grant) && validRefreshToken.equals(form.get("refresh_token"))) {
      validAccessToken = "access-" + (++tokenCount);
      validRefreshToken = "refresh-" + tokenCount;
      reply(ex, 200, new JSONObject().put("access_token", validAccessToken).put("refresh_token", validRefreshToken)
        .put("expires_in", 3600).toString());
    } else {
      error(ex, 401, "Unauthorized", "Bad credentials for " + grant);
    }
  }

  private static Map<String, String> form(String body) throws IOException {
    Map<String, String> form = new HashMap<String, String>();
    // Each pair is split at its first "=" only, so values may contain "=". A pair without "=" maps
    // to "". When a key repeats, its last value wins.
    for (String pair : body.split("&")) {
      String[] kv = pair.split("=", 2);
      form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
    }
    return form;
  }

  private static void error(HttpExchange ex, int status, String title, String detail) throws IOException {
    // The internal code is "E" followed by the status, for example "E401".
    reply(ex, status, new JSONObject().put("title", title).put("detail", detail).put("internal-code", "E" + status).toString());
  }

  private static void reply(HttpExchange ex, int status, String json) throws IOException {
    byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "application/json");
    // The length is the UTF-8 byte count, not the string length, so bodies with non-ASCII text are
    // sized correctly.
    ex.sendResponseHeaders(status, bytes.length);
    // Closing the body stream also finishes the exchange.
    try (OutputStream out = ex.getResponseBody()) {
      out.write(bytes);
    }
  }
}
