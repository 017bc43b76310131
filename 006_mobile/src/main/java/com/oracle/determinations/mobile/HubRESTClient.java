/*
 * Wraps the Hub REST API for the mobile client: signing in, listing and downloading deployments,
 * and fetching, uploading and updating mobile assessments, all over HttpURLConnection. Set the hub
 * URL first, then either log in with client credentials or supply tokens through the setters.
 * Every authenticated call runs checkTokensAndHubUrl, then checkAccessTokenExpiry, which may call
 * doRefreshToken and replace both stored tokens before the request sends the access token as a
 * Bearer header. Each request opens its own connection and disconnects it in a finally block.
 * Error responses go through handleRequestError, which turns the status code and the JSON error
 * body into a specific exception.
 */
package com.oracle.determinations.mobile;

import com.oracle.determinations.mobile.error.HubException;
import com.oracle.determinations.mobile.error.HubPermissionException;
import com.oracle.determinations.mobile.error.InvalidAccessTokenException;
import com.oracle.determinations.mobile.error.InvalidRefreshTokenException;
import com.oracle.determinations.mobile.model.Assessment;
import com.oracle.determinations.mobile.model.AssessmentUpdate;
import com.oracle.determinations.mobile.model.PolicyModel;
import com.oracle.determinations.mobile.platform.util.ConnectionUtils;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONException;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.text.StringUtils;

import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import oracle.adf.model.datacontrols.device.DeviceManagerFactory;

public class HubRESTClient {

  /**
   * Applied only through setConnectTimeout, so it limits how long establishing a connection may
   * take; reading the response uses the connection's default read timeout.
   */
  private static final int TIMEOUT_MS = 30 * 1000;
  private static final String HUB_REST_API_PATH = "/api/12.2.12";  // HUB PRODUCT RELEASE
  private static final String REST_AUTH_PATH = "/api/auth";
  private static final String DEPLOYMENTS_URL_PATH = HUB_REST_API_PATH + "/deployments";
  /**
   * {0} is filled with the URL-encoded deployment name and {1} with the version, already turned
   * into a string, by MessageFormat in downloadDeployment.
   */
  private static final String RULEBASE_URL_PATH_TEMPLATE = HUB_REST_API_PATH + "/deployments/{0}/versions/{1}/rulebase";
  private static final String MOBILE_ASSESSMENTS_URL_PATH = HUB_REST_API_PATH + "/MobileAssessments";
  private static final String MOBILE_ASSESSMENTS_DATA_PATH = HUB_REST_API_PATH + "/MobileAssessments/data";
  /**
   * Not under HUB_REST_API_PATH and called by getHubVersion without an Authorization header, so it
   * needs only the hub URL.
   */
  private static final String ABOUT_PATH = "/api/latest/about";

  /**
   * Status values written into each entry of the PATCH body built by updateAssessmentsStatus:
   * downloaded assessments get IN_PROGRESS and submitted ones get COMPLETED.
   */
  private static final String SERVER_ASSESSMENT_IN_PROGRESS = "IN_PROGRESS";
  private static final String SERVER_ASSESSMENT_COMPLETED = "COMPLETED";


  /**
   * Every request URL is built by plain concatenation of this value and a path beginning with "/",
   * so it must hold the scheme, host and any context path with no trailing slash, or the URL gets
   * a double slash.
   */
  private String hubUrl;
  private String accessToken;
  /**
   * Absolute instant computed from the relative expires_in value when the token is stored; null
   * until the first call to setAccessToken, and a null value makes checkAccessTokenExpiry refresh.
   */
  private Instant accessTokenExpiry;
  /**
   * Read only by doRefreshToken and replaced after each successful refresh; the client-credentials
   * login never sets it.
   */
  private String refreshToken;

  private static final String userAgentTemplate = "Oracle Policy Automation Mobile v%s (%s)";
  private String userAgentString;

  /**
   * Builds the User-Agent header once, from the engine version string and the device OS, and every
   * request reuses it.
   */
  public HubRESTClient() {
    String os = DeviceManagerFactory.getDeviceManager().getOs();
    String version = Version.getVersionAsString();
    this.userAgentString = String.format(userAgentTemplate, version, os);
  }

  /**
   * Posts a form-encoded client_credentials grant to the auth path and stores the returned access
   * token and its lifetime. Unlike the other calls it needs no existing token. It also leaves
   * refreshToken untouched, so a later expiry can only be handled by logging in again unless a
   * refresh token was set separately.
   */
  public void doClientCredentialsLogin(String username, String password) throws HubException {

    if (StringUtils.isEmpty(this.hubUrl)) {
      throw new IllegalStateException("No OPA Hub url set");
    }

    HttpURLConnection conn = null;
    try {

      URL url = new URL(hubUrl + REST_AUTH_PATH);
      conn = (HttpURLConnection)url.openConnection();
      conn.setConnectTimeout(TIMEOUT_MS);
      conn.setRequestMethod("POST");
      conn.setDoOutput(true);
      conn.setRequestProperty("User-Agent", this.userAgentString);
      conn.setRequestProperty("Accept", "application/json");

      // The username and password travel as client_id and client_secret in the request body, which
      // buildPostQueryString turns into a form query string.
      Map<String, String> params = new HashMap<String, String>();
      params.put("grant_type", "client_credentials");
      params.put("client_id", username);
      params.put("client_secret", password);
      String queryString = ConnectionUtils.buildPostQueryString(params);

      OutputStreamWriter outStream =
        new OutputStreamWriter(conn.getOutputStream(), StandardCharsets.UTF_8);
      outStream.write(queryString);
      outStream.flush();
      outStream.close();

      // The body is read for both success and failure, because a failed login's body carries the
      // title and detail that go into the thrown message.
      int statusCode = conn.getResponseCode();
      String response = new String(ConnectionUtils.getResponseBytes(conn), StandardCharsets.UTF_8);
      if (statusCode != HttpURLConnection.HTTP_OK) {
        // parseRequestError throws if the body is not JSON or lacks title, detail or
        // internal-code; the catch below then wraps that in a HubException with the parse error as
        // cause.
        String[] parsedError = parseRequestError(response);
        throw new HubException(parsedError[0] + " : " + parsedError[1]);
      }

      JSONObject responseObj = new JSONObject(response);
      // Both keys must be present before anything is stored, so a malformed success response
      // leaves the previous token and expiry in place.
      if (!responseObj.has("access_token") || !responseObj.has("expires_in")) {
        throw new HubException("Client credentials login response has unrecognised format");
      }

      String newAccessToken = responseObj.getString("access_token");
      long expiry = responseObj.getLong("expires_in");

      setAccessToken(newAccessToken, expiry);

    } catch(Exception ex) {
      if (ex instanceof HubException) {
        throw (HubException)ex;
      } else {
        throw new HubException("Deployments list request failed", ex);
      }
    } finally {
      if (conn != null) {
        conn.disconnect();
      }
    }

  }

  public String getHubUrl() {
    return this.hubUrl;
  }

  public void setHubUrl(String hubUrl) {
    this.hubUrl = hubUrl;
  }

  public String getAccessToken() {
    return this.accessToken;
  }

  /**
   * expiry is a lifetime in seconds, counted from the moment this runs. For example, expires_in
   * 3600 received at 10:00:00 gives an expiry of 11:00:00, and checkAccessTokenExpiry starts
   * refreshing at 10:58:00.
   */
  public void setAccessToken(String accessToken, long expiry) {
    this.accessToken = accessToken;
    this.accessTokenExpiry = Instant.now().plus(expiry, ChronoUnit.SECONDS);
  }

  public String getRefreshToken() {
    return this.refreshToken;
  }

  public void setRefreshToken(String refreshToken) {
    this.refreshToken = refreshToken;
  }

  /**
   * Downloads the zipped rulebase of one deployment version and returns the raw response bytes;
   * the caller gets the bytes only on HTTP 200.
   */
  public byte[] downloadDeployment(String deploymentName, int deploymentVersion) throws HubException,
      InvalidAccessTokenException, InvalidRefreshTokenException, HubPermissionException {

    // Checking the URL and tokens comes first because the expiry check may call doRefreshToken,
    // which posts to hubUrl and needs the refresh token.
    checkTokensAndHubUrl();
    checkAccessTokenExpiry();

    HttpURLConnection conn = null;
    try {
      // URLEncoder does form encoding, which turns spaces into "+"; in a path segment that would
      // be a literal plus, so it is swapped for %20. For example, "Benefit Rules" becomes
      // "Benefit+Rules" and then "Benefit%20Rules".
      String escapedDeploymentname =
        StringUtils.replace(URLEncoder.encode(deploymentName, "UTF-8"), "+", "%20");
      // The version is passed as a string because MessageFormat would format an int with locale
      // grouping, so 1234 would become "1,234" in the path.
      URL url = new URL(this.hubUrl +
        MessageFormat.format(RULEBASE_URL_PATH_TEMPLATE,
          escapedDeploymentname, Integer.toString(deploymentVersion)));
      conn = (HttpURLConnection)url.openConnection();
      conn.setConnectTimeout(TIMEOUT_MS);
      conn.setRequestMethod("GET");
      conn.setRequestProperty("Authorization", "Bearer " + this.accessToken);
      conn.setRequestProperty("Accept-Encoding", "gzip, deflate");
      conn.setRequestProperty("Accept", "application/zip");
      conn.setRequestProperty("User-Agent", this.userAgentString);

      conn.connect();

      int statusCode = conn.getResponseCode();
      // The bytes are read before the status is checked so that, on failure, the same buffer can
      // be decoded as the JSON error body.
      byte[] deploymentBytes = ConnectionUtils.getResponseBytes(conn);
      if (statusCode != HttpURLConnection.HTTP_OK) {
        String response = new String(deploymentBytes, StandardCharsets.UTF_8);
        handleRequestError(statusCode, response);
      }
      return deploymentBytes;

    } catch(HubPermissionException ex) {
      throw ex;
    } catch(Exception ex) {
      if (ex instanceof HubException) {
        throw (HubException)ex;
      } else {
        throw new HubException("Deployment download request failed", ex);
      }
    } finally {
      if (conn != null) {
        conn.disconnect();
      }
    }

  }

  /**
   * Returns the raw JSON of the deployments list; expand=activeVersion asks the hub to include
   * each deployment's active version in the same response.
   */
  public String getDeploymentDetailsJson() throws
    HubException, InvalidAccessTokenException, InvalidRefreshTokenException, HubPermissionException {

    checkTokensAndHubUrl();
    checkAccessTokenExpiry();

    HttpURLConnection conn = null;
    try {
      URL url = new URL(this.hubUrl + DEPLOYMENTS_URL_PATH + "?expand=activeVersion");
      conn = (HttpURLConnection)url.openConnection();
      conn.setConnectTimeout(TIMEOUT_MS);
      conn.setRequestMethod("GET");
      conn.setRequestProperty("Authorization", "Bearer " + this.accessToken);
      conn.setRequestProperty("Accept-Encoding", "gzip, deflate");
      conn.setRequestProperty("User-Agent", this.userAgentString);
      conn.connect();

      int statusCode = conn.getResponseCode();
      String response = new String(ConnectionUtils.getResponseBytes(conn), StandardCharsets.UTF_8);
      if (statusCode != HttpURLConnection.HTTP_OK) {
        handleRequestError(statusCode, response);
      }
      return response;

    } catch(HubPermissionException ex) {
      throw ex;
    } catch(Exception ex) {
      if (ex instanceof HubException) {
        throw (HubException)ex;
      } else {
        throw new HubException("Deployments list request failed", ex);
      }
    } finally {
      if (conn != null) {
        conn.disconnect();
      }
    }

  }

  /**
   * Needs only the hub URL, not a token. The body is parsed as JSON before the status is checked,
   * so a non-JSON body fails even on success.
   */
  public String getHubVersion() throws HubException {

    if (StringUtils.isEmpty(this.hubUrl)) {
      throw new IllegalStateException("No OPA Hub url set");
    }

    HttpURLConnection conn = null;
    try {

      URL url = new URL(hubUrl + ABOUT_PATH);
      conn = (HttpURLConnection)url.openConnection();
      conn.setConnectTimeout(TIMEOUT_MS);
      conn.setRequestMethod("GET");
      conn.setRequestProperty("Accept-Encoding", "gzip, deflate");
      conn.setRequestProperty("User-Agent", this.userAgentString);
      conn.connect();

      int statusCode = conn.getResponseCode();
      String response = new String(ConnectionUtils.getResponseBytes(conn), StandardCharsets.UTF_8);
      JSONObject responseJson = new JSONObject(response);
      if (statusCode != HttpURLConnection.HTTP_OK) {
        String errorMessage = responseJson.getString("detail");
        throw new HubException("Hub version check failed (" + statusCode + ") : " + errorMessage);
      }

      return responseJson.getString("version");

    } catch(Exception ex) {
      throw new HubException("Get hub version request failed", ex);
    } finally {
      if (conn != null) {
        conn.disconnect();
      }
    }

  }

  /**
   * Returns the raw JSON body of the mobile assessments list; parsing is left to the caller.
   */
  public String getAssessmentsListJson() throws
    HubException, InvalidAccessTokenException, InvalidRefreshTokenException, HubPermissionException {

    checkTokensAndHubUrl();
    checkAccessTokenExpiry();

    HttpURLConnection conn = null;
    try {
      URL url = new URL(this.hubUrl + MOBILE_ASSESSMENTS_URL_PATH);
      conn = (HttpURLConnection)url.openConnection();
      conn.setConnectTimeout(TIMEOUT_MS);
      conn.setRequestMethod("GET");
      conn.setRequestProperty("Accept-Encoding", "gzip, deflate");
      conn.setRequestProperty("Authorization", "Bearer " + this.accessToken);
      conn.setRequestProperty("User-Agent", this.userAgentString);
      conn.connect();

      int statusCode = conn.getResponseCode();
      String response = new String(ConnectionUtils.getResponseBytes(conn), StandardCharsets.UTF_8);
      if (statusCode != HttpURLConnection.HTTP_OK) {
        handleRequestError(statusCode, response);
      }
      return response;

    } catch(HubPermissionException ex) {
      throw ex;
    } catch(Exception ex) {
      if (ex instanceof HubException) {
        throw (HubException)ex;
      } else {
        throw new HubException("List assessments request failed", ex);
      }
    } finally {
      if (conn != null) {
        conn.disconnect();
      }
    }

  }

  /**
   * Fetches the data for the given assessments in one GET by passing their identifiers as a
   * URL-encoded JSON array in the assessmentIds query parameter.
   */
  public String downloadAssessmentSeedDataJson(Collection<AssessmentUpdate> updates) throws
      HubException, InvalidAccessTokenException, InvalidRefreshTokenException, HubPermissionException {

    checkTokensAndHubUrl();
    checkAccessTokenExpiry();

    HttpURLConnection conn = null;
    try {

      // Each update becomes {id, policy, version}; an empty collection still sends the request,
      // with assessmentIds set to the encoded form of "[]".
      JSONArray json = new JSONArray();
      for (AssessmentUpdate au : updates) {
        json.put(new JSONObject()
            .put("id", au.getAssessmentId())
            .put("policy", au.getPolicyModelId())
            .put("version", au.getPolicyModelVersion()));
      }
      // Same form-encoding correction as in downloadDeployment, so spaces inside the JSON reach
      // the server as %20 rather than "+".
      String assessmentIdsList =
          StringUtils.replace(URLEncoder.encode(json.toString(), "UTF-8"), "+", "%20");
      String queryString = "?assessmentIds=" + assessmentIdsList;

      URL url = new URL(this.hubUrl + MOBILE_ASSESSMENTS_DATA_PATH + queryString);
      conn = (HttpURLConnection)url.openConnection();
      conn.setConnectTimeout(TIMEOUT_MS);
      conn.setRequestMethod("GET");
      conn.setRequestProperty("Accept-Encoding", "gzip, deflate");
      conn.setRequestProperty("Authorization", "Bearer " + this.accessToken);
      conn.setRequestProperty("User-Agent", this.userAgentString);
      conn.setRequestProperty("Content-Type", "application/json");
      conn.connect();

      int statusCode = conn.getResponseCode();
      String response = new String(ConnectionUtils.getResponseBytes(conn), StandardCharsets.UTF_8);
      if (statusCode != HttpURLConnection.HTTP_OK) {
        handleRequestError(statusCode, response);
      }
      return response;

    } catch(HubPermissionException ex) {
      throw ex;
    } catch(Exception ex) {
      if (ex instanceof HubException) {
        throw (HubException)ex;
      } else {
        throw new HubException("Load assessments request failed", ex);
      }
    } finally {
      if (conn != null) {
        conn.disconnect();
      }
    }

  }

  /**
   * Posts every assessment in one request body under "data" and returns the raw response body on
   * HTTP 200.
   */
  public String uploadAssessments(HashMap<Assessment, PolicyModel> assessments)
    throws HubException, InvalidAccessTokenException, InvalidRefreshTokenException, HubPermissionException
  {

    checkTokensAndHubUrl();
    checkAccessTokenExpiry();

    // The payload is built outside the try block, so an exception while building it leaves this
    // method without being wrapped in a HubException.
    JSONObject jsonObj = new JSONObject();
    JSONArray uploadData = new JSONArray();
    jsonObj.put("data", uploadData);

    // The policy model version comes from the map value, while the assessment ID and policy model
    // ID come from the assessment itself.
    for (Map.Entry<Assessment, PolicyModel> entry : assessments.entrySet()) {
      Assessment assessment = entry.getKey();
      JSONObject assessmentObj = new JSONObject()
        .put("assessmentId", assessment.getId())
        .put("policyModel", assessment.getPolicyModelId())
        .put("policyModelVersion", entry.getValue().getVersion())
        .put("submitData", assessment.getSubmitData())
        .put("dataConnectionContext", assessment.getDataConnectionContext());
      uploadData.put(assessmentObj);
    }

    HttpURLConnection conn = null;
    try {

      URL url = new URL(this.hubUrl + MOBILE_ASSESSMENTS_DATA_PATH);
      conn = (HttpURLConnection)url.openConnection();
      conn.setConnectTimeout(TIMEOUT_MS);
      conn.setRequestMethod("POST");
      conn.setDoOutput(true);
      conn.setRequestProperty("Accept-Encoding", "gzip, deflate");
      conn.setRequestProperty("Authorization", "Bearer " + this.accessToken);
      conn.setRequestProperty("Content-Type", "application/com.oracle.opa-action+json");
      conn.setRequestProperty("User-Agent", this.userAgentString);

      OutputStreamWriter outStream =
        new OutputStreamWriter(conn.getOutputStream(), StandardCharsets.UTF_8);
      outStream.write(jsonObj.toString());
      outStream.flush();
      outStream.close();

      int statusCode = conn.getResponseCode();
      String response = new String(ConnectionUtils.getResponseBytes(conn), StandardCharsets.UTF_8);
      if (statusCode != HttpURLConnection.HTTP_OK) {
        handleRequestError(statusCode, response);
      }

      return response;

    } catch(HubPermissionException ex) {
      throw ex;
    } catch(Exception ex) {
      if (ex instanceof HubException) {
        throw (HubException)ex;
      } else {
        throw new HubException("Save assessment request failed", ex);
      }
    } finally {
      if (conn != null) {
        conn.disconnect();
      }
    }

  }

  /**
   * Reports assessment statuses to the hub.
   *
   * @param downloadedAssessments assessments to mark as in progress
   * @param submittedAssessments assessments to mark as completed
   */
  public void updateAssessmentsStatus(
      Collection<AssessmentUpdate> downloadedAssessments,
      Collection<AssessmentUpdate> submittedAssessments) throws
          HubException, InvalidAccessTokenException, InvalidRefreshTokenException {

    // This method reports a 401 as InvalidAccessTokenException, and any other failure status as a
    // HubException, without using handleRequestError.
    checkTokensAndHubUrl();
    checkAccessTokenExpiry();

    // All downloaded entries are added before all submitted entries, so an assessment in both
    // collections appears twice, first as IN_PROGRESS and then as COMPLETED.
    JSONObject jsonObj = new JSONObject();
    JSONArray updateData = new JSONArray();
    jsonObj.put("assessments", updateData);

    for (AssessmentUpdate a : downloadedAssessments) {
      JSONObject assessmentUpdateObj = new JSONObject();
      assessmentUpdateObj
          .put("id", a.getAssessmentId())
          .put("policyModel", a.getPolicyModelId())
          .put("policyModelVersion", a.getPolicyModelVersion())
          .put("status", SERVER_ASSESSMENT_IN_PROGRESS);
      updateData.put(assessmentUpdateObj);
    }
    for (AssessmentUpdate a : submittedAssessments) {
      JSONObject assessmentUpdateObj = new JSONObject();
      assessmentUpdateObj
          .put("id", a.getAssessmentId())
          .put("policyModel", a.getPolicyModelId())
          .put("policyModelVersion", a.getPolicyModelVersion())
          .put("status", SERVER_ASSESSMENT_COMPLETED);
      updateData.put(assessmentUpdateObj);
    }

    HttpURLConnection conn = null;
    try {

      URL url = new URL(this.hubUrl + MOBILE_ASSESSMENTS_URL_PATH);
      conn = (HttpURLConnection)url.openConnection();
      conn.setConnectTimeout(TIMEOUT_MS);
      conn.setRequestMethod("POST");
      // HttpURLConnection rejects "PATCH" as a request method, so the request is sent as POST and
      // the header asks the server to treat it as PATCH.
      conn.setRequestProperty("X-HTTP-Method-Override", "PATCH");
      conn.setDoOutput(true);
      conn.setRequestProperty("Accept-Encoding", "gzip, deflate");
      conn.setRequestProperty("Authorization", "Bearer " + this.accessToken);
      conn.setRequestProperty("Content-Type", "application/json");
      conn.setRequestProperty("User-Agent", this.userAgentString);

      OutputStreamWriter outStream =
        new OutputStreamWriter(conn.getOutputStream(), StandardCharsets.UTF_8);
      outStream.write(jsonObj.toString());
      outStream.flush();
      outStream.close();

      int statusCode = conn.getResponseCode();
      String response = new String(ConnectionUtils.getResponseBytes(conn), StandardCharsets.UTF_8);
      // Success here is 204 No Content, not 200. On any other status the body must be JSON with a
      // "detail" field; otherwise the parse error is wrapped by the catch below.
      if (statusCode != HttpURLConnection.HTTP_NO_CONTENT) {
        JSONObject responseJson = new JSONObject(response);
        String errorMessage = responseJson.getString("detail");
        if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) { // Unauthorised
          throw new InvalidAccessTokenException(errorMessage);
        } else {
          throw new HubException("Error updating assessment statuses");
        }
      }

    } catch(Exception ex) {
      if (ex instanceof HubException) {
        throw (HubException)ex;
      } else {
        throw new HubException("Update assessment statuses request failed", ex);
      }
    } finally {
      if (conn != null) {
        conn.disconnect();
      }
    }

  }

  // Obtains a new access token and refresh token using the current refresh token
  private void doRefreshToken() throws HubException, InvalidRefreshTokenException {

    // Has no hub URL check of its own and relies on callers having run checkTokensAndHubUrl. On
    // success it replaces both the access token and the refresh token.
    HttpURLConnection conn = null;
    try {

      URL url = new URL(hubUrl + REST_AUTH_PATH);
      conn = (HttpURLConnection)url.openConnection();
      conn.setConnectTimeout(TIMEOUT_MS);
      conn.setRequestMethod("POST");
      conn.setDoOutput(true);
      conn.setRequestProperty("Accept-Encoding", "gzip, deflate");
      conn.setRequestProperty("User-Agent", this.userAgentString);

      Map<String, String> params = new HashMap<>();
      params.put("grant_type", "refresh_token");
      params.put("refresh_token", this.refreshToken);
      String queryString = ConnectionUtils.buildPostQueryString(params);

      OutputStreamWriter outStream =
        new OutputStreamWriter(conn.getOutputStream(), StandardCharsets.UTF_8);
      outStream.write(queryString);
      outStream.flush();
      outStream.close();

      int statusCode = conn.getResponseCode();
      String response = new String(ConnectionUtils.getResponseBytes(conn), StandardCharsets.UTF_8);
      // The body is parsed before the status is checked, so a non-JSON error response becomes a
      // wrapped "Refresh token request failed" HubException instead of
      // InvalidRefreshTokenException.
      JSONObject responseJson = new JSONObject(response);
      if (statusCode != HttpURLConnection.HTTP_OK) {
        String errorMessage = responseJson.getString("detail");
        if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) { // Unauthorised
          throw new InvalidRefreshTokenException(errorMessage);
        } else {
          throw new HubException(errorMessage);
        }
      }

      String newAccessToken = responseJson.getString("access_token");
      String newRefreshToken = responseJson.getString("refresh_token");
      long newAccessTokenExpiry = responseJson.getLong("expires_in");

      // The new refresh token is stored as well, and later refreshes use it.
      setAccessToken(newAccessToken, newAccessTokenExpiry);
      setRefreshToken(newRefreshToken);

    } catch(Exception ex) {
      if (ex instanceof HubException) {
        throw (HubException)ex;
      } else {
        throw new HubException("Refresh token request failed", ex);
      }
    } finally {
      if (conn != null) {
        conn.disconnect();
      }
    }

  }

  /**
   * Never returns normally: it always throws an exception chosen from the status code, with "title
   * : detail" as the message.
   */
  private void handleRequestError(int httpResponseCode, String jsonErrorResponse) throws
    InvalidAccessTokenException, HubPermissionException, HubException {

    try {

      String[] parsedErrorResponse = parseRequestError(jsonErrorResponse);
      String title = parsedErrorResponse[0];
      String detail = parsedErrorResponse[1];
      String internalCode = parsedErrorResponse[2];
      String errorString = title + " : " + detail;

      // 401 means the access token was rejected and 403 means the user lacks permission; every
      // other status becomes a HubException that also carries the hub's internal error code.
      switch (httpResponseCode) {
      case HttpURLConnection.HTTP_UNAUTHORIZED:
        throw new InvalidAccessTokenException(errorString);
      case HttpURLConnection.HTTP_FORBIDDEN:
        throw new HubPermissionException(errorString);
      default:
        throw new HubException(errorString, internalCode);
      }

    } catch(JSONException ex) {

      // Response is not in the expected error format, use the raw body as the message
      throw new HubException(jsonErrorResponse);

    }

  }

  /**
   * Returns exactly three strings in the fixed order title, detail, internal-code, which callers
   * read by index. It throws if the body is not JSON or any of the three keys is missing.
   */
  private String[] parseRequestError(String jsonErrorResponse) {

    JSONObject errorResponse = new JSONObject(jsonErrorResponse);
    String title = errorResponse.getString("title");
    String detail = errorResponse.getString("detail");
    String internalCode = errorResponse.getString("internal-code");

    return new String[]{title, detail, internalCode};

  }


  /**
   * With expires_in 600 the token is treated as expired after 480 seconds. A missing token or
   * expiry is treated the same as an expired one, and the refresh happens before the caller's
   * request is sent, so that request always uses the current token.
   */
  private void checkAccessTokenExpiry() throws HubException, InvalidAccessTokenException, InvalidRefreshTokenException {

    // Give the access token a couple of minutes leeway before counting it as expired
    if (StringUtils.isEmpty(this.accessToken) || this.accessTokenExpiry == null ||
        Instant.now().isAfter(this.accessTokenExpiry.minus(2L, ChronoUnit.MINUTES))) {
      // Access token has expired or hasn't been set
      if (StringUtils.isEmpty(refreshToken)) {
        // No refresh token set, give up
        throw new InvalidAccessTokenException("Access token has expired, no refresh token set.");
      }

      // Try to re-authenticate using refresh token:
      doRefreshToken();
    }

  }

  /**
   * Only null is rejected here, so an empty hub URL or empty tokens pass this check and fail
   * later, either at URL building or in checkAccessTokenExpiry.
   */
  private void checkTokensAndHubUrl() {

    if (this.hubUrl == null) {
      throw new IllegalStateException("No hub url set");
    }
    // Either token alone is enough: with only a refresh token, checkAccessTokenExpiry sees no
    // access token and refreshes before the first request.
    if (this.accessToken == null && this.refreshToken == null) {
      throw new IllegalStateException("No access token or refresh token set");
    }

  }

}
