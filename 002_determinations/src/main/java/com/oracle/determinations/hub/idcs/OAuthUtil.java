package com.oracle.determinations.hub.idcs;

import com.oracle.determinations.hub.exception.LoginFailedException;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.text.StringUtils;

import java.io.IOException;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class OAuthUtil
{
  private static final Logger log = Logger.getLogger(OAuthUtil.class);
  // In idcs, scope must match: <audience>/scope

  public static final String OPEN_ID_SCOPE = "openid";
  public static final String HUB_API_SCOPE = "opa-hub/api";
  public static final String HUB_OPM_SCOPE = "opa-hub/opm";
  public static final String DETERMINATIONS_SERVER_SCOPE = "determinations-server";
  public static final String HUB_MOBILE_SCOPE = "opa-hub/mobile";
  public static final String OFFLINE_ACCESS_SCOPE = "offline_access";

  private static final String REDIRECT_PAGE =
    "<!DOCTYPE html>" +
    "<html lang=\"en-US\">" +
    "<head>" +
    "    <title>Oracle Policy Automation Hub</title>" +
    // Make sure the end page does not get cached..
    "    <META HTTP-EQUIV=\"Cache-Control\" CONTENT=\"no-cache, no-store,  must-revalidate\"/>" +
    "    <meta HTTP-EQUIV=\"REFRESH\" content=\"0; url={0}\">" +
    "    <style type=\"text/css\">" +
    "        body {" +
    "            font-family: Helvetica, Arial, Verdana, sans-serif;" +
    "            font-size: 10pt;" +
    "        }" +
    "    </style>" +
    "</head>" +
    "<body>" +
    "    <p>Redirecting you to <a href=\"{0}\">Mobile Login</a></p>" +
    "</body>" +
    "</html>";

  public static final String getCodeParam(HttpServletRequest request)
  {
    return request.getParameter("code");
  }

  /**
   * Returns null when the request has neither a code nor an error parameter, so callers must treat
   * null as not logged in.
   */
  public static OAuthToken[] validateOIDC(IDCSConnection idcsConnection, String nonce, HttpServletRequest request)
      throws LoginFailedException, OAuthCallException, IOException
  {
    assert nonce != null;
    String code = getCodeParam(request);
    if (!StringUtils.isEmpty(code))
    {
      final JSONObject json = idcsConnection.getAccessTokenFromCode(code);
      // The code is exchanged before anything is validated. A missing id_token or access_token
      // surfaces from the JSON library, not as InvalidTokenException.
      final String accessToken = json.getString("access_token");
      final String idToken = json.getString("id_token");
      return idcsConnection.getTokenValidator().validateOpenIdTokenResponse(idToken, accessToken, nonce);
    }
    // else there was an error occured for calling the IDCS server
    String error = request.getParameter("error");
    String errorDescription = request.getParameter("error_description");
    if(error !=null)
    {
      log.error("OAuth error error: " + error + " description: " + errorDescription);
      throw new LoginFailedException("OAuth error error: " + error + " description: " + errorDescription);
    }
    else //User is NOT authorized from OAuth.
    {
      return null;
    }

  }

  /**
   * Sends an HTTP redirect to the OAuth login URL.
   * @param idcsConnection
   * @param request
   * @param response
   * @throws IOException
   */
  public static void redirectToOAuth(IDCSConnection idcsConnection, HttpServletRequest request,
      HttpServletResponse response) throws IOException
  {

    String uri = getRedirectToOAuthUri(idcsConnection, request, response, null);

    response.sendRedirect(uri);
  }

  /**
   * Redirect to the OAuth Login URI for mobile clients. Instead of an HTTP redirect, sends back a small page
   * which redirects using a meta refresh.
   * @param idcsConnection
   * @param request
   * @param response
   * @throws IOException
   */
  public static void redirectToOAuthMobileFix(IDCSConnection idcsConnection, HttpServletRequest request,
      HttpServletResponse response) throws IOException
  {
    String url = getRedirectToOAuthUri(idcsConnection, request, response, null);

    WebUtil.setWebResponseOK(response);
    // Plain replace is used because MessageFormat would treat the quotes in the page specially.
    // The url is inserted as is, without HTML escaping.
    response.getWriter().write(REDIRECT_PAGE.replace("{0}", url));
  }

  public static String getRedirectToOAuthUri(IDCSConnection idcsConnection, HttpServletRequest request,
      HttpServletResponse response, String nonceAppend)
  {

    String nonce = UUID.randomUUID().toString();

    // The appended suffix travels in the nonce, so callers can read it back from the state cookie
    // after login.
    nonce = nonceAppend != null ? nonce + nonceAppend : nonce;

    String redirect = request.getRequestURL().toString();
    redirect = redirect.substring(redirect.indexOf(request.getContextPath()));

    // The cookie must be set before the redirect is committed, since the callback matches the
    // nonce against it.
    WebUtil.setOAuthStateCookie(request, response, nonce, redirect);

    final String[] addScope = getAdditionalScopes(idcsConnection, request.getServletPath(), request.getPathInfo());
    return idcsConnection.getAuthorizeUrl(nonce, addScope);
  }

  /**
   * Both parameters are ignored, so every path gets the same two scopes, e.g. audience +
   * "opa-hub/api".
   */
  public static String[] getAdditionalScopes(IDCSConnection idcsConnection, String servlvetPath, String pathInfo)
  {
    // The hub API and determinations server scopes are requested up front, whatever the path.
    return new String[]{idcsConnection.getAudience() + OAuthUtil.HUB_API_SCOPE,
        idcsConnection.getAudience() + OAuthUtil.DETERMINATIONS_SERVER_SCOPE};
  }
}
