// Part of the small working replacement of the hub server: the REST API the mobile client calls (about,
// auth with password and refresh tokens, deployments with their active versions, rulebase download,
// mobile assessments list, status update, seed data download and submitted data upload).
package com.oracle.determinations.stubs.hubserver;

import com.oracle.determinations.hub.exception.AuthenticationLockedException;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.InputValidationException;
import com.oracle.determinations.hub.exception.LoginFailedException;
import com.oracle.determinations.hub.exception.LoginTokenExpiredException;
import com.oracle.determinations.hub.model.AuthenticationEntity;
import com.oracle.determinations.hub.model.AuthenticationToken;
import com.oracle.determinations.hub.model.DataService;
import com.oracle.determinations.hub.model.Deployment;
import com.oracle.determinations.hub.model.DeploymentChannel;
import com.oracle.determinations.hub.model.DeploymentVersion;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.RulebaseData;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.service.impl.SecurityTokenServiceImpl;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONException;
import com.oracle.determinations.util.json.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

final class RestApi implements HttpHandler {

  static final String API_PATH = "/api/12.2.12";
  private static final String JSON = "application/json";

  private final ServiceLocator locator;
  private final MobileAssessments assessments;
  private final String version;

  RestApi(ServiceLocator locator, MobileAssessments assessments, String version) {
    this.locator = locator;
    this.assessments = assessments;
    this.version = version;
  }

  /** A refused call: its HTTP status and the error body's title, detail and internal code. */
  static final class RestError extends Exception {
    final int status;
    final String title;
    final String internalCode;

    RestError(int status, String title, String detail, String internalCode) {
      super(detail);
      this.status = status;
      this.title = title;
      this.internalCode = internalCode;
    }
  }

  @Override
  public void handle(HttpExchange exchange) throws IOException {
    try {
      String path = exchange.getRequestURI().getPath().substring(HubServer.CONTEXT_PATH.length());
      String method = exchange.getRequestMethod();
      String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
      if ("POST".equals(method) && override != null) {
        method = override.toUpperCase();
      }
      if (path.equals("/api/latest/about") && method.equals("GET")) {
        sendJson(exchange, 200, new JSONObject().put("version", version));
      } else if (path.equals("/api/auth") && method.equals("POST")) {
        sendJson(exchange, 200, authenticate(parseForm(new String(HubServer.readBody(exchange), StandardCharsets.UTF_8))));
      } else if (path.startsWith(API_PATH + "/")) {
        PermissionContext ctx = authorize(exchange);
        handleApiCall(exchange, method, path.substring(API_PATH.length()), ctx);
      } else {
        throw new RestError(404, "Not Found", "No resource " + path, "NOT_FOUND");
      }
    } catch (RestError error) {
      sendError(exchange, error);
    } catch (HubPermissionException ex) {
      sendError(exchange, new RestError(403, "Forbidden", describe(ex), "FORBIDDEN"));
    } catch (InputValidationException ex) {
      sendError(exchange, new RestError(400, "Bad Request", describe(ex), "INVALID_INPUT"));
    } catch (JSONException | IllegalArgumentException ex) {
      sendError(exchange, new RestError(400, "Bad Request", ex.getMessage(), "INVALID_REQUEST"));
    } catch (HubRuntimeException | RuntimeException ex) {
      sendError(exchange, new RestError(500, "Internal Server Error", describe(ex), "SERVER_ERROR"));
    }
  }

  private void handleApiCall(HttpExchange exchange, String method, String resource, PermissionContext ctx)
      throws IOException, RestError, HubRuntimeException, HubPermissionException {
    String[] parts = resource.substring(1).split("/");
    if (resource.equals("/deployments") && method.equals("GET")) {
      String expand = queryParameters(exchange).get("expand");
      sendJson(exchange, 200, listDeployments(ctx, expand != null && expand.contains("activeVersion")));
    } else if (parts.length == 5 && parts[0].equals("deployments") && parts[2].equals("versions")
        && parts[4].equals("rulebase") && method.equals("GET")) {
      HubServer.send(exchange, 200, "application/zip", rulebase(parts[1], parseVersion(parts[3]), ctx));
    } else if (resource.equals("/MobileAssessments") && method.equals("GET")) {
      sendJson(exchange, 200, listAssessments());
    } else if (resource.equals("/MobileAssessments") && method.equals("PATCH")) {
      updateStatuses(new JSONObject(new String(HubServer.readBody(exchange), StandardCharsets.UTF_8)));
      HubServer.send(exchange, 204, null, (byte[]) null);
    } else if (resource.equals("/MobileAssessments/data") && method.equals("GET")) {
      sendJson(exchange, 200, seedData(new JSONArray(queryParameters(exchange).get("assessmentIds"))));
    } else if (resource.equals("/MobileAssessments/data") && method.equals("POST")) {
      JSONObject body = new JSONObject(new String(HubServer.readBody(exchange), StandardCharsets.UTF_8));
      sendJson(exchange, 200, submit(body.getJSONArray("data"), ctx));
    } else {
      throw new RestError(404, "Not Found", "No resource " + API_PATH + resource + " for " + method, "NOT_FOUND");
    }
  }

  //
  // auth
  //

  /**
   * client_credentials checks the user's password; refresh_token trades a refresh token for a new
   * access token and hands the same refresh token back: it stays valid until it expires or is revoked,
   * as the app stores one refresh token per login.
   */
  private JSONObject authenticate(Map<String, String> form) throws RestError, HubRuntimeException {
    String grantType = form.get("grant_type");
    AuthenticationEntity entity;
    String refreshToken = null;
    if ("client_credentials".equals(grantType)) {
      String clientId = form.get("client_id");
      if (clientId == null) {
        throw new RestError(400, "Bad Request", "No client_id", "INVALID_REQUEST");
      }
      try {
        entity = locator.getUserService().authenticateAndGetClient(clientId, form.get("client_secret"));
      } catch (LoginFailedException | AuthenticationLockedException ex) {
        throw new RestError(401, "Unauthorized", "Bad credentials for client_credentials", "INVALID_CLIENT");
      }
    } else if ("refresh_token".equals(grantType)) {
      refreshToken = form.get("refresh_token");
      entity = verifyRefreshToken(refreshToken);
    } else {
      throw new RestError(400, "Bad Request", "Unsupported grant_type " + grantType, "UNSUPPORTED_GRANT_TYPE");
    }
    return new JSONObject()
        .put("access_token", locator.getSecurityTokenService().issueUserToken(entity.getIdentifier()).getTokenValue())
        .put("token_type", "Bearer")
        .put("expires_in", SecurityTokenServiceImpl.TOKEN_IDLE_SECONDS)
        .put("refresh_token", refreshToken != null ? refreshToken
            : locator.getSecurityTokenService().issueLongTermToken(entity.getIdentifier()).getTokenValue());
  }

  /** A refresh token is a live long-term token; an access token is not accepted in its place. */
  private AuthenticationEntity verifyRefreshToken(String refreshToken) throws RestError, HubRuntimeException {
    try {
      locator.getSecurityTokenService().verifyToken(refreshToken);
      throw new RestError(401, "Unauthorized", "Not a refresh token", "INVALID_GRANT");
    } catch (LoginTokenExpiredException notAnAccessToken) {
      // expected: access tokens are short-term ones
    }
    try {
      return locator.getSecurityTokenService().verifyLongTermToken(refreshToken);
    } catch (LoginTokenExpiredException ex) {
      throw new RestError(401, "Unauthorized", "Refresh token is invalid or has expired", "INVALID_GRANT");
    }
  }

  /** The caller of an API call, from its bearer access token. */
  private PermissionContext authorize(HttpExchange exchange) throws RestError, HubRuntimeException {
    String authorization = exchange.getRequestHeaders().getFirst("Authorization");
    if (authorization == null || !authorization.startsWith("Bearer ")) {
      throw new RestError(401, "Unauthorized", "No bearer token", "INVALID_TOKEN");
    }
    try {
      AuthenticationEntity entity = locator.getSecurityTokenService().verifyToken(authorization.substring(7).trim());
      return new PermissionContext(AuthenticationToken.makeTokenForUser(entity), null, true);
    } catch (LoginTokenExpiredException ex) {
      throw new RestError(401, "Unauthorized", "Bearer token is invalid or has expired", "INVALID_TOKEN");
    }
  }

  //
  // deployments
  //

  /** The deployments activated for mobile that the caller may see, with their channels and active version. */
  private JSONObject listDeployments(PermissionContext ctx, boolean expandActiveVersion)
      throws HubRuntimeException, HubPermissionException {
    JSONArray items = new JSONArray();
    for (Deployment deployment : locator.getDeploymentService().getMobileDeploymentSummaries(ctx)) {
      JSONArray services = new JSONArray();
      for (DeploymentChannel channel : deployment.getActiveChannels()) {
        services.put(channel.toString());
      }
      JSONObject item = new JSONObject().put("name", deployment.getName()).put("services", services);
      if (expandActiveVersion) {
        DeploymentVersion version = locator.getDeploymentService().getActivatedDeploymentVersion(deployment.getName(), ctx);
        item.put("activeVersion", version == null ? JSONObject.NULL : activeVersion(version));
      }
      items.put(item);
    }
    return new JSONObject().put("items", items);
  }

  private JSONObject activeVersion(DeploymentVersion version) throws HubRuntimeException {
    JSONObject json = new JSONObject()
        .put("versionNo", version.getDeploymentVersion())
        .put("opaVersion", version.getOpaVersion());
    if (version.getDataServiceId() != null) {
      DataService dataService = locator.getDataServiceService()._getById(version.getDataServiceId());
      if (dataService != null) {
        json.put("dataSource", new JSONObject().put("type", dataService.isRightNowType() ? "RightNow" : String.valueOf(dataService.getType())));
      }
    }
    return json;
  }

  /** The compiled rulebase (policy model) of a deployment version that has been activated. */
  private byte[] rulebase(String deploymentName, int versionNo, PermissionContext ctx)
      throws RestError, HubRuntimeException, HubPermissionException {
    if (locator.getDeploymentService().findDeploymentSummary(deploymentName, ctx) == null) {
      throw new RestError(404, "Not Found", "No deployment " + deploymentName, "DEPLOYMENT_NOT_FOUND");
    }
    RulebaseData data = locator.getDeploymentService().getRulebase(deploymentName, versionNo, ctx);
    if (data == null || data.getContentLength() == 0) {
      throw new RestError(404, "Not Found", "Deployment " + deploymentName + " has no rulebase for version " + versionNo,
          "RULEBASE_NOT_FOUND");
    }
    return data.getData();
  }

  //
  // mobile assessments
  //

  private JSONObject listAssessments() {
    JSONArray list = new JSONArray();
    for (MobileAssessments.Assessment assessment : assessments.all()) {
      list.put(new JSONObject()
          .put("id", assessment.getId())
          .put("status", assessment.getStatus())
          .put("description", assessment.getDescription() == null ? "" : assessment.getDescription())
          .put("policyModel", assessment.getPolicyModel()));
    }
    return new JSONObject().put("assessments", list);
  }

  /** Seed data of the requested assessments ([{"id","policy","version"}]); unknown ones are left out. */
  private JSONObject seedData(JSONArray requested) {
    JSONArray data = new JSONArray();
    for (int i = 0; i < requested.length(); i++) {
      MobileAssessments.Assessment assessment = assessments.get(requested.getJSONObject(i).getString("id"));
      if (assessment != null) {
        data.put(new JSONObject()
            .put("assessmentId", assessment.getId())
            .put("seedData", assessment.getSeedData() == null ? JSONObject.NULL : assessment.getSeedData())
            .put("dataConnectionContext", assessment.getDataConnectionContext() == null ? "" : assessment.getDataConnectionContext()));
      }
    }
    return new JSONObject().put("data", data);
  }

  private void updateStatuses(JSONObject body) {
    JSONArray list = body.getJSONArray("assessments");
    for (int i = 0; i < list.length(); i++) {
      JSONObject update = list.getJSONObject(i);
      assessments.setStatus(update.getString("id"), update.getString("status"));
    }
  }

  /**
   * Records submitted data; an assessment is refused (an "error" entry) when its policy model is not
   * a deployment activated for mobile that the caller may see. With no data service to submit to,
   * nothing is loaded back after the submission.
   */
  private JSONObject submit(JSONArray uploads, PermissionContext ctx) throws HubRuntimeException, HubPermissionException {
    JSONArray results = new JSONArray();
    for (int i = 0; i < uploads.length(); i++) {
      JSONObject upload = uploads.getJSONObject(i);
      String id = upload.getString("assessmentId");
      String policyModel = upload.getString("policyModel");
      JSONObject result = new JSONObject().put("assessmentId", id);
      Deployment deployment = locator.getDeploymentService().findDeploymentSummary(policyModel, ctx);
      if (deployment == null || !deployment.isMobileActivated()) {
        result.put("error", "Policy model " + policyModel + " is not deployed for mobile");
      } else {
        try {
          MobileAssessments.Assessment assessment = assessments.submit(id, policyModel, upload.getString("submitData"),
              upload.has("dataConnectionContext") ? upload.getString("dataConnectionContext") : null);
          result.put("loadAfterSubmitData", "")
              .put("dataConnectionContext", assessment.getDataConnectionContext() == null ? "" : assessment.getDataConnectionContext());
        } catch (IllegalArgumentException ex) {
          result.put("error", ex.getMessage());
        }
      }
      results.put(result);
    }
    return new JSONObject().put("data", results);
  }

  //
  // helpers
  //

  private static int parseVersion(String text) throws RestError {
    try {
      return Integer.parseInt(text);
    } catch (NumberFormatException ex) {
      throw new RestError(404, "Not Found", "No version " + text, "NOT_FOUND");
    }
  }

  static Map<String, String> parseForm(String body) {
    Map<String, String> values = new HashMap<String, String>();
    if (body == null || body.isEmpty()) {
      return values;
    }
    for (String pair : body.split("&")) {
      int eq = pair.indexOf('=');
      String name = eq < 0 ? pair : pair.substring(0, eq);
      String value = eq < 0 ? "" : pair.substring(eq + 1);
      values.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
    }
    return values;
  }

  private static Map<String, String> queryParameters(HttpExchange exchange) {
    return parseForm(exchange.getRequestURI().getRawQuery());
  }

  /** The message of a hub exception, with the arguments of a localizable message filled in. */
  static String describe(Exception ex) {
    if (ex instanceof InputValidationException) {
      InputValidationException invalid = (InputValidationException) ex;
      return MessageFormat.format(invalid.getMessageUnformatted(), invalid.getMessageArgs());
    }
    return ex.getMessage() != null ? ex.getMessage() : ex.getClass().getSimpleName();
  }

  private static void sendJson(HttpExchange exchange, int status, JSONObject body) throws IOException {
    HubServer.send(exchange, status, JSON, body.toString());
  }

  private static void sendError(HttpExchange exchange, RestError error) throws IOException {
    sendJson(exchange, error.status, new JSONObject()
        .put("title", error.title)
        .put("detail", error.getMessage())
        .put("internal-code", error.internalCode));
  }
}
