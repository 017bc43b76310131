// Part of the small working replacement of the hub server: the web-view login page the mobile app opens
// ({hubUrl}/authenticate/mobile?ui=min). The form posts back to the same address; a good user name and
// password gets a landing page that hands the container the tokens, both as response headers and as
// a JSON object in the page, under the keys the app reads (OPA-Mobile-AccessToken,
// OPA-Mobile-AccessToken-Expiry in seconds, OPA-Mobile-RefreshToken, OPA-Mobile-Username,
// OPA-Mobile-Session-ID).
package com.oracle.determinations.stubs.hubserver;

import com.oracle.determinations.hub.exception.AuthenticationLockedException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.LoginFailedException;
import com.oracle.determinations.hub.model.AuthenticationEntity;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.service.impl.SecurityTokenServiceImpl;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.xml.XMLStringUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

final class MobileLoginPage implements HttpHandler {

  static final String PATH = "/authenticate/mobile";
  private static final String HTML = "text/html; charset=UTF-8";

  private final ServiceLocator locator;

  MobileLoginPage(ServiceLocator locator) {
    this.locator = locator;
  }

  @Override
  public void handle(HttpExchange exchange) throws IOException {
    try {
      if ("GET".equals(exchange.getRequestMethod())) {
        HubServer.send(exchange, 200, HTML, form(null));
      } else if ("POST".equals(exchange.getRequestMethod())) {
        login(exchange, RestApi.parseForm(new String(HubServer.readBody(exchange), StandardCharsets.UTF_8)));
      } else {
        HubServer.send(exchange, 405, HTML, form("Unsupported method"));
      }
    } catch (HubRuntimeException | RuntimeException ex) {
      HubServer.send(exchange, 500, HTML, form(RestApi.describe(ex)));
    }
  }

  private void login(HttpExchange exchange, Map<String, String> form) throws IOException, HubRuntimeException {
    String userName = form.get("userName");
    AuthenticationEntity entity;
    try {
      if (userName == null || userName.trim().isEmpty()) {
        throw new LoginFailedException("No user name");
      }
      entity = locator.getUserService().authenticateAndGetClient(userName, form.get("password"));
    } catch (LoginFailedException | AuthenticationLockedException ex) {
      HubServer.send(exchange, 401, HTML, form("The user name or password is not correct."));
      return;
    }
    JSONObject result = new JSONObject()
        .put("OPA-Mobile-AccessToken", locator.getSecurityTokenService().issueUserToken(entity.getIdentifier()).getTokenValue())
        .put("OPA-Mobile-AccessToken-Expiry", (long) SecurityTokenServiceImpl.TOKEN_IDLE_SECONDS)
        .put("OPA-Mobile-RefreshToken", locator.getSecurityTokenService().issueLongTermToken(entity.getIdentifier()).getTokenValue())
        .put("OPA-Mobile-Username", entity.getIdentifier())
        .put("OPA-Mobile-Session-ID", UUID.randomUUID().toString());
    for (String key : result.keySet()) {
      exchange.getResponseHeaders().set(key, String.valueOf(result.get(key)));
    }
    HubServer.send(exchange, 200, HTML, "<!DOCTYPE html><html><head><title>Signed in</title></head><body>"
        + "<p>Signed in as " + XMLStringUtils.escapeXML(entity.getIdentifier()) + ".</p>"
        + "<script type=\"application/json\" id=\"opa-mobile-login\">" + result.toString().replace("</", "<\\/") + "</script>"
        + "</body></html>");
  }

  private static String form(String error) {
    return "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\"><title>Sign in</title></head><body>"
        + (error == null ? "" : "<p class=\"error\">" + XMLStringUtils.escapeXML(error) + "</p>")
        + "<form method=\"post\" action=\"" + HubServer.CONTEXT_PATH + PATH + "\">"
        + "<label>User name <input name=\"userName\" autocomplete=\"username\"></label>"
        + "<label>Password <input name=\"password\" type=\"password\" autocomplete=\"current-password\"></label>"
        + "<button type=\"submit\">Sign in</button></form></body></html>";
  }
}
