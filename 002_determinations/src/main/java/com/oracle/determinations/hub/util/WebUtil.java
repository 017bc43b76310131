package com.oracle.determinations.hub.util;

import com.oracle.determinations.hub.encoding.HubEncodingException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.idcs.IDCSConnection;
import com.oracle.determinations.hub.model.AuthenticationToken;
import com.oracle.determinations.hub.model.OAuthTokenSessionWrapper;
import com.oracle.determinations.hub.model.PaginationInfo;
import com.oracle.determinations.hub.runtime.cloud.OPACloudRequestWrapper;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.web.action.WebMessage;
import com.oracle.determinations.util.Base64;
import com.oracle.determinations.util.InvalidBase64DataException;
import com.oracle.determinations.util.text.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * Utility class for common servlet methods.
 */
public final class WebUtil {

    private static final Logger log = Logger.getLogger(WebUtil.class);

    public static final String REQUEST_HEADER_PATH_PREPEND = "x-path-prepend";
    
    public static final String LOGIN_URI = "/login";
    
    public static final String HUB_SERVLET_PATH = "/manager";
    public static final String HUB_APP_PATH = "/opa-hub";
    
    private static final String AUTH_USER_SESSION_KEY = "opa.hub.authUser";
    
    private static final String PAGE_MESSAGE_SESSION_KEY = "opa.hub.page.message";
    private static final String PAGE_PAGINATION_SESSION_KEY = "opa.hub.page.pagination";
    
    private static final String TIMEZONE_SESSION_KEY = "opa.hub.tz";
    
    private static final String LOCALE_SESSION_KEY = "opa.hub.locale";
    
    private static final String OAUTH_REFRESH_TOKEN_SESSION_KEY = "opa.hub.oauth.RefreshToken";
    private static final String OAUTH_ID_TOKEN_SESSION_KEY = "opa.hub.oauth.IDToken";
    private static final String OAUTH_ACCESS_TOKEN_SESSION_KEY = "opa.hub.oauth.AccessToken";
    
    /**
     * Any single '<', '>', '"' or '`', or "script" followed by optional whitespace and ':', is
     * enough to reject the text. The check ignores case, so "SCRIPT :" matches.
     */
    private static final Pattern XSS_PATTERN_1 = Pattern.compile("([<>\"`]|script\\s*:)", Pattern.CASE_INSENSITIVE); // Very restrictive pattern to pick up the most stuff
    /**
     * The lazy ".*?" removes each "<...>" up to its first '>'. A lone '<' or '>' with no partner
     * is left as it is, but quotes and backticks are always removed.
     */
    private static final Pattern XSS_SANITISE = Pattern.compile("(<.*?>|script\\s*:|[\"`])", Pattern.CASE_INSENSITIVE); // Very restrictive pattern to pick up the most stuff
    
    /** Name of the locale cookie */
    private static final String LOCALE_COOKIE_NAME = "locale";

    /** Name of the CSRF cookie */
    private static final String CSRF_COOKIE_NAME = "Hub-CSRF-Cookie";
    
    /** Name of the CSRF token session key */
    private static final String CSRF_TOKEN_SESSION_KEY = "opa.hub.CSRF-Token";
    
    /** Name of the encoded CSRF token session key */
    private static final String CSRF_TOKEN_ENCODED_SESSION_KEY = "opa.hub.CSRF-Token-Encoded";

    /** Name of the OAuth2 state cookie */
    private static final String OAUTH2_STATE_COOKIE = "opa-oauth2-state";
    
    
    /** Header for CSRF token in AJAX requests */
    public static final String CSRF_TOKEN_HEADER = "X-CSRF-Token";
    
    public static final String AUTHENTICATION_SERVLET_PATH = "/authenticate";
    public static final String AUTHENTICATION_EXTERNAL_LOGIN = AUTHENTICATION_SERVLET_PATH + "/external_login";
    public static final String AUTHENTICATION_IDCS_LOGIN = AUTHENTICATION_SERVLET_PATH + "/idcs";
    
    public static final String OPM_LOGIN = "/opm_login";
    public static final String MOBILE_LOGIN = "/mobile";

    public static final Locale DEFAULT_LOCALE = new Locale("en", "US");
    
    /** The list of supported locales */
    public static final String[] SUPPORTED_LOCALES = new String[] {
        "en-US", // English / North America 
        "en-GB", // English / UK
        "de-DE", // German
        "es-ES", // Spanish / Spain
        "nl-NL", // Dutch
        "fr-FR", // French
        "it-IT", // Italian
        "da-DK", // Danish
        "nb-NO", // Norwegian
        "fi-FI", // Finnish
        "sv-SE", // Swedish
        "pl-PL", // Polish
        "ru-RU", // Russian
        "tr-TR", // Turkish
        "pt-BR", // Portuguese (Brazil)
        "pt-PT", // Portuguese (Portugal)
        "in-ID", // Indonesian
        "ms-MY", // Malaysian
        "ja-JP", // Japanese
        "ko-KR", // Korean
        "zh-CN", // Chinese (PRC)
        "zh-HK", // Chinese (Taiwan)
    };
    
    /**
     * Map of the locales supported by this version of OPA that represents Chinese languages
     * The keys represent browser locales and the values resource bundle locale postfixes
     * */
    private static HashMap<String, String> localeLanguageAliases = new HashMap<String, String>();
    
    static {
        localeLanguageAliases.put("zh-TW", "zh-HK");
    }
    
    private WebUtil(){}
    
    /**
     * Returns the URL string file reference, based on 
     * the servlet path of the application, and any parameters that
     * are defined in the URL string.<br><br>
     * <b>NOTE:</b> Once a URL has been generated and returned to the user, it 
     * should not be decoded again, as it is already in URL format.  Any dynamic
     * (user entered) information should have been URL encoded.  If either
     * of these statements are not true, then most likely the wrong function for 
     * getting the URL has been used.
     * 
     * @param request the servlet request to this file
     * @param url the relative path and any parameters of the file we want to 
     *        get the full URL for
     * @return String the full URL for the file
     */
    public static String getWebAppURL(HttpServletRequest request, String url)
    {
        return getWebAppURL(request, url, false);
    }

    /**
     * Returns the URL string file reference, based on the servlet path of the application, and any parameters that
     * are defined in the URL string. See {@link #getWebAppURL(HttpServletRequest, String)} for repetition of the caveat
     * detailed there on how the URL returned should be used.
     * 
     * @param request
     *            the servlet request to this file
     * @param url
     *            the relative path and any parameters of the file we want to get the full URL for
     * @param requestForward
     *            specify <code>true</code> if the URL is being used in conjunction with a RequestDispatcher object to perform a forward. If so the
     *            context path is left out.
     * @return String the full URL for the file
     */
    public static String getWebAppURL(HttpServletRequest request, String url, boolean requestForward) {
        return getWebAppURL(request, url, requestForward, false);        
    }
    /**
     * Returns the URL string file reference, based on the servlet path of the application, and any parameters that
     * are defined in the URL string. See {@link #getWebAppURL(HttpServletRequest, String)} for repetition of the caveat
     * detailed there on how the URL returned should be used.
     * 
     * @param request
     *            the servlet request to this file
     * @param url
     *            the relative path and any parameters of the file we want to get the full URL for
     * @param requestForward
     *            specify <code>true</code> if the URL is being used in conjunction with a RequestDispatcher object to perform a forward. If so the
     *            context path is left out.
     * @param absolute
     *              if you want the scheme and host to be prepended to this.
     * @return String the full URL for the file
     */
    public static String getWebAppURL(HttpServletRequest request, String url, boolean requestForward, boolean absolute) {
        StringBuilder b = new StringBuilder();
        if (absolute) {
            b.append(request.isSecure() ? "https://" : "http://");
            b.append(request.getServerName());
            // omit port number if it corresponds to the standard port of the scheme
            if ((request.isSecure() && request.getServerPort() != 443) || 
                    (!request.isSecure() && request.getServerPort() != 80))
                b.append(":").append(request.getServerPort());
        }
        
        // A RequestDispatcher works relative to the application, so the context path is left out
        if (!requestForward)
            b.append(request.getContextPath());
        // The url is appended as is; it must begin with '/' and already be encoded.
        b.append(HUB_SERVLET_PATH).append(url);
        return b.toString();
    }
    
    
    /**
     * Sets a message into the current user's session that is to be displayed
     * on the next page.
     * 
     * @param request the servlet request to this file
     * @param message the message to set into the HttpSession
     */
    public static void setSessionPageMessage(HttpServletRequest request,
                                             WebMessage message)
    {
        // only create a session if one does not already exist
        request.getSession().setAttribute(PAGE_MESSAGE_SESSION_KEY, message);
    }
    
    /**
     * Sets a pagination into the current user's session that is to be displayed
     * on the next page.
     * 
     * @param request the servlet request to this file
     * @param paginationInfo the pagination info to set into the HttpSession
     */
    public static void setSessionPagePagination(HttpServletRequest request,
                                             PaginationInfo paginationInfo)
    {
        request.getSession().setAttribute(PAGE_PAGINATION_SESSION_KEY, paginationInfo);
    }
    
    /**
     * Invalidates the user's session and creates a new one.
     * 
     * @param request the servlet request to this file
     */
    public static void invalidateSession(HttpServletRequest request)
    {
        OPASessionUtil.invalidateAndCreateSession(request);
    }
    
    /**
     * Sets the authentication token into the current user's session,
     * and creates the session if it does not already exist.
     * 
     * @param request the servlet request to this file
     * @param authenticationToken the authentication token to set into the HttpSession
     */
    public static void setAuthenticationToken(HttpServletRequest request,
                                                AuthenticationToken authenticationToken)
    {
        // if not existent, the session will be created
        request.getSession().setAttribute(AUTH_USER_SESSION_KEY, 
                                          authenticationToken);
    }

    /**
     * Returns the AuthenticationToken representing the current logged-in user.
     * 
     * @param request
     *            the servlet request to this file
     * @return the current logged-in user's AuthenticationToken, or null if there is no user logged in.
     */
    public static AuthenticationToken getAuthenticationToken(HttpServletRequest request) {
        AuthenticationToken auth = null;

        // only get a session if one already exists
        HttpSession session = request.getSession(false);
        if (session != null) {
            auth = (AuthenticationToken) session.getAttribute(AUTH_USER_SESSION_KEY);
        }
        
        return auth;
    }
    
    /**
     * Sets the response to HTTP 200 status, and sets the content type to ensure
     * that the user content is entered properly
     * @param response
     */
    public static void setWebResponseOK(HttpServletResponse response) {
        setWebResponse(response, HttpServletResponse.SC_OK);
    }

    public static void setWebResponseOK(HttpServletRequest request, HttpServletResponse response) {
        setWebResponse(response, HttpServletResponse.SC_OK);
    }
    
    /**
     * Sets the given HTTP status to the incoming response argument and sets the
     * character encoding of the response accordingly.
     * @param response
     * @param httpResponseStatus
     */
    public static void setWebResponse(HttpServletResponse response, int httpResponseStatus) {
        response.setContentType("text/html");
        response.setStatus(httpResponseStatus);
        response.setCharacterEncoding("UTF-8");
        response.setHeader("X-Frame-Options", "DENY");
    }
    
    /**
     * Returns the server path for use in creating URLs in a web browser.  
     * This is the http or https protocol, the server name, and the port
     * if it is not 80 or 443.
     * 
     * @return String the server string to be used in URL references
     */
    public static String getServerPath(HttpServletRequest request)
    {
        String serverPath = request.isSecure() ? "https://" : "http://";
        serverPath = serverPath + request.getServerName();
        // Drops either port whatever the scheme, so an http request on port 443 gives a URL with
        // no port.
        if ((request.getServerPort() != 80) && (request.getServerPort() != 443)) {
            serverPath = serverPath + ":" + request.getServerPort();
        }

        return serverPath;
    }
    
    /**
     * Encodes the string text parameter according to the URL encoding
     * rules for a URL path section.
     * 
     * @param text the text to be encoded
     * @return String the encoded text
     */
    public static String urlPathEncode(String text)
    {
        String encodedString = null;
        
        try 
        {
            // URLEncoder encodes for form data and writes a space as '+', which a path does not
            // read as a space, so '+' is changed to %20. A literal '+' was already encoded as %2B,
            // so it is not affected. The result is null only if UTF-8 were unsupported.
            encodedString = URLEncoder.encode(text, "UTF-8").replace("+", "%20");
        } 
        catch (UnsupportedEncodingException e) 
        {
            log.error("error getting encoded string");
        }
        
        return encodedString;
    }
    
    /**
     * Encodes the string text parameter according to the URL encoding
     * rules for a URL parameter section.
     * 
     * @param text the text to be encoded
     * @return String the encoded text
     */
    public static String urlParamEncode(String text)
    {
        String encodedString = null;
        
        try 
        {
            // Form-style encoding, with a space as '+', is right for query parameter values. A
            // null text makes URLEncoder throw NullPointerException.
            encodedString = URLEncoder.encode(text, "UTF-8");
        } 
        catch (UnsupportedEncodingException e) 
        {
            log.error("error getting encoded string");
        }
        
        return encodedString;
    }
    
    /**
     * Encodes the string text parameter according to the URL encoding
     * rules for a URL parameter that is a file name to be downloaded.
     * 
     * @param text the text to be encoded
     * @return String the encoded text
     */
    public static String urlFilenameEncode(String text)
    {
        String encodedString = null;
        
        try 
        {
            // Puts spaces back as literal spaces in a download file name. A real '+' is still %2B.
            encodedString = URLEncoder.encode(text, "UTF-8").replace("+", " ");
        } 
        catch (UnsupportedEncodingException e) 
        {
            log.error("error getting encoded string");
        }
        
        return encodedString;
    }
    
    /**
     * Sets the timezone for use when displaying timestamps to the user
     * session.
     * 
     * @param request the servlet request to this file
     * @param timezone the timezone to set for use in the HttpSession
     */
    public static void setTimezone(HttpServletRequest request,
                                   SimpleTimeZone timezone)
    {
        request.getSession().setAttribute(TIMEZONE_SESSION_KEY, timezone);
    }
    
    /**
     * Returns the timezone for use when displaying timestamps to the user
     * out of the user session.
     * 
     * @param request the servlet request to this file.
     * @return the timezone, or null if there is no session or no timezone set
     */
    public static SimpleTimeZone getTimezone(HttpServletRequest request)
    {
        SimpleTimeZone tz = null;
        
        // only get a session if one already exists
        HttpSession session = request.getSession(false);
        if (session != null)
        {
            tz = (SimpleTimeZone)session.getAttribute(TIMEZONE_SESSION_KEY);
        }
        
        return tz;
    }
    
    /**
     * Returns a SimpleTimeZone object from the JavaScript timezone 
     * offset in string format.
     * 
     * @param tzOffsetText the offset string from Javascript
     * @return SimpleTimeZone the object representing the timezone.
     */
    public static SimpleTimeZone 
            getTimezoneOffsetFromJavaScriptOffset(String tzOffsetText)
    {
        SimpleTimeZone jsTimezone = null;
        
        try
        {
            // the offset as given by JavaScript does not include Daylight Savings Time
            int jsOffset = Integer.parseInt(tzOffsetText);
            
            // check it's in a valid range
            if( jsOffset < -900 || jsOffset > 780) {
                log.error("value for jsOffset " + jsOffset + " is not in a valid range");
                return null;
            }
            // Turns minutes behind UTC into milliseconds ahead of UTC, e.g. JavaScript 300 gives
            // -18,000,000 ms, which is UTC-5. The zone has no daylight saving rules.
            jsTimezone = new SimpleTimeZone(jsOffset * -60 * 1000, "");
        }
        catch (NumberFormatException e)
        {
            log.error("Could not get timezone offset from " + tzOffsetText);
        }
        
        return jsTimezone;
    }
    
    /**
     * Sets the character encoding of the request to UTF-8.
     * @param request
     */
    public static void setRequestCharacterEncoding(HttpServletRequest request) {
        try {
            request.setCharacterEncoding("UTF-8");
        } catch (UnsupportedEncodingException e) {
            log.error("error setting UTF-8 encoding",e);
        }
    }
    
    /**
     * Returns the path info taken from the raw (still encoded) request URI,
     * with the context path and servlet path removed.
     * @param request the servlet request, usually from the JSP page
     * @return String the encoded path info
     */
    public static String getEncodedPathInfo(HttpServletRequest request) {
        String contextPath = request.getContextPath();
        String servletPath = request.getServletPath();
        String pathInfo = request.getRequestURI();

        if (contextPath != null) {
            // The request URI is still encoded while the context path is decoded, so an encoded
            // character in the context path can throw here.
            if (!pathInfo.startsWith(contextPath)) {
                throw new IllegalArgumentException("expected requestURI to have the context path");
            }
            pathInfo = pathInfo.substring(contextPath.length());
        }

        if (servletPath != null) {
            if (!pathInfo.startsWith(servletPath)) {
                throw new IllegalArgumentException("expected requestURI to have the context path");
            }
            // The result stays encoded, e.g. URI "/ctx/manager/a%20b" with servlet path "/manager"
            // gives "/a%20b".
            pathInfo = pathInfo.substring(servletPath.length());
        }

        return pathInfo;
    }

    /**
     * Returns the decoded path info from the request object, optionally
     * sanitised for display.
     * @param request
     * @return
     */
    public static String getDecodedUTF8URL(HttpServletRequest request, boolean sanitiseForDisplay) {
        String decodedURL = request.getPathInfo();
        if (decodedURL != null && sanitiseForDisplay) {
            decodedURL = sanitiseText(decodedURL);
        }
        return decodedURL;
    }

   /**
    * Returns the decoded value of a query string parameter of a 
    * servlet request.
    * @param request
    * @param paramName The parm name
    * @param defaultValue the default value if the parameter is not present
    * @return
    */
    public static String getDecodedUTF8URLParameter(HttpServletRequest request, String paramName, String defaultValue) {
        Map<String, String> params = getDecodedUTF8URLParameterMap(request);
        String actualValue = params.get(paramName);
        return actualValue != null ? actualValue : defaultValue;
    }
    
    /**
     * Returns the parameter value from the query string parameter of a servlet request.  This is to decode
     * a URL parameter
     * @param request
     * @param paramName the parameter name
     * @return
     */
     public static String getDecodedUTF8URLParameter(HttpServletRequest request, String paramName) {
         Map<String, String> params = getDecodedUTF8URLParameterMap(request);
         return params.get(paramName);
     }
    
    
    /**
     * Returns a map of the query string parameters of the request, with the
     * values decoded as UTF-8.
     * @param request
     * @return
     */
    public static Map<String, String> getDecodedUTF8URLParameterMap(HttpServletRequest request) {
        Map<String, String> parameterMap = new HashMap<String, String>();
        
        String paramString = request.getQueryString();
        if (paramString != null) {
            // The raw query string is split here, not the container's parameter parsing, so the
            // request character encoding does not affect how values decode. Names are not decoded.
            String[] pairs = paramString.split("&");
            for (int i = 0; i < pairs.length; i++) {
                // Pairs without exactly one '=' are dropped, such as "flag", "a=" and "a=b=c". A
                // value that contains '=' must reach this as %3D.
                String[] pair = pairs[i].split("=");
                if (pair.length == 2) {
                    try {
                        // Duplicate names keep the last value. URLDecoder also turns '+' into a
                        // space.
                        parameterMap.put(pair[0], URLDecoder.decode(pair[1], "UTF-8"));
                    } catch (java.io.UnsupportedEncodingException e) {};
                }
            }
        }
        return parameterMap;
    }

    /**
     * Sets the user's Locale in the session, and in a cookie. If call this
     * before a user is logged in, the locale is stored inside the request.
     * @param request
     * @param response
     * @param locale
     */
    public static final void setLocale(HttpServletRequest request, HttpServletResponse response, Locale locale) {
        log.debug("Setting session locale to locale=" + locale);

        HttpSession session = request.getSession(false);
        // A session is never created here. Without one the locale lasts only for this request, and
        // getLocale reads the request attribute.
        if (session != null) {
            // getSession() returns the session just found, since it exists.
            request.getSession().setAttribute(LOCALE_SESSION_KEY, locale);
        }
        else {
            // store the locale in  request, since a session not available yet, e.g a user hit error page before logging in.
            request.setAttribute(LOCALE_SESSION_KEY, locale);
        }        

        if (response != null) {
            // Written as "lang-COUNTRY" or "lang", which getRequestCookieLocale can read back.
            String localeString = !locale.getCountry().isEmpty() ? 
                    locale.getLanguage() + "-" + locale.getCountry() : locale.getLanguage(); 
            StringBuilder cookieBuilder = new StringBuilder(60);
            cookieBuilder.append(LOCALE_COOKIE_NAME);
            cookieBuilder.append('=');
            cookieBuilder.append(localeString);
            cookieBuilder.append("; ");
            cookieBuilder.append("Max-Age=");
            // 315,569,260 seconds is about 3652.4 days, i.e. ten years of 365.24 days.
            cookieBuilder.append(315569260); // 10 years in seconds
            cookieBuilder.append("; ");
            cookieBuilder.append("Path=");
            cookieBuilder.append("/");
            cookieBuilder.append("; ");
            if (request.isSecure()){
                cookieBuilder.append("secure");
                cookieBuilder.append("; ");
            }
            // HttpOnly keeps the locale cookie out of reach of page scripts. Session and login
            // logic read it only on the server.
            cookieBuilder.append("HttpOnly");
    
            response.addHeader("Set-Cookie", cookieBuilder.toString());
        }
    }
    
    /**
     * The user's current session Locale (stored in session or request). 
     * @param request
     * @return Locale
     */
    public static final Locale getLocale(HttpServletRequest request) {
        // check session - locale is stored globally in user session
        HttpSession session = request.getSession(false);
        if (session != null) {
            Locale loc = (Locale) session.getAttribute(LOCALE_SESSION_KEY);
            if (loc != null) {
                return loc;
            }
        }
        
        // check request - in case user landed on hub error page
        if (request.getAttribute(LOCALE_SESSION_KEY) != null) {
            return (Locale) request.getAttribute(LOCALE_SESSION_KEY);
        }
        
        // check cookie value
        Locale cookieLocale = getRequestCookieLocale(request);
        if (cookieLocale != null) {
            return cookieLocale;
        }
        
        // check the request Accept-Language header
        String acceptLanguage = request.getHeader("accept-language");
        if (acceptLanguage != null) {
                // Quality values are ignored; clauses are tried in the order the header gives
                // them.
                String[] clauses = acceptLanguage.split(",");
                for (int idx=0;idx<clauses.length;idx++) {
                String clause = clauses[idx];
                int semiPos = clause.indexOf(';');
                String language;
                if (semiPos > 0) {
                    language = clause.substring(0, semiPos).trim();
                } else {
                    language = clause.trim();
                }
                // if the language is an alias with a different postfix, use 
                // the postfix of the alias instead
                if (localeLanguageAliases.containsKey(language)) {
                    // A browser "zh-TW" is sent to the "zh-HK" resource bundle.
                    language = localeLanguageAliases.get(language);
                }
                for (String knownLocale : SUPPORTED_LOCALES) {
                    // Note knownLocale has the format lang-COUNTRY
                    int localeSplit = knownLocale.indexOf("-");
                    String localeLanguage = knownLocale.substring(0, localeSplit);
                    String localeLocation = knownLocale.substring(localeSplit + 1);
                    // Matches either the full tag or only the language. A bare language such as
                    // "en" or "pt" takes the first entry in SUPPORTED_LOCALES with that language,
                    // i.e. en-US or pt-BR. "en-AU" matches nothing here, not even by its language.
                    if (language.equalsIgnoreCase(knownLocale) || language.equalsIgnoreCase(localeLanguage)) {
                        return new Locale(localeLanguage, localeLocation);
                    }
                }
            }
        }
        
        // default if no cookie or user session locale match with OPA or the client's fickle preferences
        return DEFAULT_LOCALE;
    }

    /**
     * Returns the user's locale for the current request in a String formatted like "en-US".
     * Note the default locale of "en-US" is used if there is no session locale found.
     * @param request
     * @return
     */
    public static String getLocaleString(HttpServletRequest request) {
        String localeString = null;
        Locale locale = getLocale(request);
        // getLocale never returns null, so the else branch is not reached.
        if (locale != null) {
            localeString = !locale.getCountry().isEmpty() ?  
                            locale.getLanguage() + "-" + locale.getCountry() : locale.getLanguage();
        }
        else {
            localeString = "en-US";
        }
        
        return localeString;
    }
    
    /**
     * Returns true if the incoming URI is the login URI. 
     * @param uri the requestURI
     * @return
     */
    public static final boolean isLoginURI(String uri) {
        // Accepts "/login", "/login/xx", "/login/xx/" and "/login/xx-YY". In the last pattern the
        // '?' makes the final upper-case letter optional, so "/login/xx-Y" also matches.
        return uri != null && 
              (uri.equals(LOGIN_URI) || 
               uri.matches(LOGIN_URI + "/[a-z][a-z]/?") ||
               uri.matches(LOGIN_URI + "/[a-z][a-z]-[A-Z][A-Z]?"));
    }
    
    
    /**
     * Returns true if the incoming URI is the IDCS login URI. 
     * @param uri the requestURI
     * @return
     */
    public static final boolean isIDCSLoginURI(String uri) {
        return uri != null && uri.equals("/idcs");
    }
    
    /**
     * Returns the url to redirect to incase of authentication failure,
     * if the user selects to retry login again.  
     * @param request the servlet request object
     * @param requestForward if this is true then the URL is used for a request forward, and no redirect is added
     * @param addRedirect if this is true then add a redirect back to this request URL
     * @return
     */
    public static final String getLoginURI(HttpServletRequest request,
                                            boolean requestForward, 
                                            boolean addRedirect) {
        boolean params = false;
        StringBuffer loginURL = new StringBuffer(LOGIN_URI);
        Locale locale = getInitialLocaleFromRequest(request);
        // Order is lang parameter, locale cookie, session or request attribute, Accept-Language,
        // then the default.
        if (locale == null) { // no url parameter or cookie, so fall back on session / accept-language header / OPA default, in that order
            locale = getLocale(request);
        }
        
        // The default en-US is left out of the URL, so the login page falls back to its own
        // default.
        if (locale != null && !DEFAULT_LOCALE.equals(locale)) {
            loginURL.append("?locale=").append(locale.getLanguage());
            if (! "".equals(locale.getCountry())) {
                loginURL.append("-").append(locale.getCountry());
            }
            
            params = true;
        }

        // A forward keeps the original request, so no redirect is added then.
        if (addRedirect && !requestForward) {
            if (params) {
               loginURL.append("&redirect="); 
            } 
            else {
                loginURL.append("?redirect="); 
            }

            // getPathInfo can be null, and is then left out, since URLEncoder throws
            // NullPointerException on a null text.
            loginURL.append(urlPathEncode(request.getContextPath()))
                    .append(urlPathEncode(request.getServletPath()));
            if (request.getPathInfo() != null)
                loginURL.append(urlPathEncode(request.getPathInfo()));
            
            // The query string is encoded as one path segment, so its '&' and '=' become %26 and
            // %3D and stay inside the redirect value.
            if (request.getQueryString() != null && request.getQueryString().length() > 1) // check for empty query string
                loginURL.append(urlPathEncode("?"))
                    .append(urlPathEncode(request.getQueryString()));
        }
        
        return WebUtil.getWebAppURL(request, loginURL.toString(), requestForward);
    }
    
    /**
     * Returns the url to redirect to in case of authentication via an external OP.  
     * If the doRedirect flag is true, this method redirects back to the current page.
     * @param request
     * @param doRedirect
     * @return
     */
    public static String getExternalLoginURI(HttpServletRequest request, boolean doRedirect) {
        String redirect = "";

        if (doRedirect) {
            redirect = request.getRequestURL().toString();
            // Strip the scheme and host from the url, keeping the part from the Servlet Context onwards
            redirect = "redirect=" + WebUtil.urlPathEncode(redirect.substring(redirect.indexOf(request.getContextPath())));
            String lang = request.getParameter("lang");
            if (lang != null) {
                // lang is encoded as a parameter value.
                redirect = "lang=" + urlParamEncode(lang) + "&" + redirect;
            }
            redirect = "?" + redirect;
        }
        
        return request.getContextPath() + AUTHENTICATION_EXTERNAL_LOGIN + redirect;
    }
    
    public static String getIDCSLoginURI() {
        return AUTHENTICATION_IDCS_LOGIN;
    }
    
   
    public static final Locale getRequestCookieLocale(HttpServletRequest request) {
        Locale locale = null;
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            for (Cookie c : cookies) {
                // check for the locale cookie and set the locale according to the browser setting
                if (LOCALE_COOKIE_NAME.equals(c.getName())) {
                    String value = c.getValue();
                    // Only exact "xx" or "xx-YY" values are used. Any other value is ignored, and
                    // if the cookie appears more than once the last valid one wins.
                    if (value.matches("^[a-z][a-z]-[A-Z][A-Z]$")) {
                        locale = new Locale(value.substring(0, 2), value.substring(3, 5));
                    }
                    else if (value.matches("^[a-z][a-z]$")) {
                        locale = new Locale(value);
                    }
                }
            }
        }
        
        return locale;
    }
    
    /**
     * Returns a locale according to the lang parameter passed in, or the cookie setting, or null the throws you off to pull back to default
     * Forces login screen to appear on the default languages except for the explicit lang parameters in the request of form en and en-US 
     * @param request
     * @return
     */
    public static final Locale getInitialLocaleFromRequest(HttpServletRequest request) {
        return getInitialLocaleFromRequest(request, false);
    }

    /**
     * Returns a locale according to the lang parameter or possibly the cookie setting passed in, or null if no explicit initial locale could be extracted from the request
     * @param request The request object containing the desired lang parameter, if defined
     * @param ignoreCookie if true, the locale cookie is ignored, in case a new locale is defined (by logging in successfully, or selecting a locale on an error screen)
     * @return The initial Locale, or null if it was not explicitly defined
     */
    public static final Locale getInitialLocaleFromRequest(HttpServletRequest request, final boolean ignoreCookie) {
        // First check for a lang parameter to determine the Locale
        Locale locale = null;
        String lang = request.getParameter("lang");
        if (lang != null) {
            // The same format rules as the locale cookie. A lang value in any other format is
            // ignored, not rejected.
            if (lang.matches("^[a-z][a-z]-[A-Z][A-Z]$")) {
                locale = new Locale(lang.substring(0, 2), lang.substring(3, 5));
            }
            else if (lang.matches("^[a-z][a-z]$")) {
                locale = new Locale(lang.substring(0, 2));
            }
        }

        // ignoreCookie lets a newly chosen locale win over an older cookie.
        if (locale == null && !ignoreCookie) {
            locale = getRequestCookieLocale(request);
        }

        return locale;
    }

    /**
     * Checks the user parameters in the request for any potential XSS (cross site scripting).
     * Any potential XSS is rejected
     */
    public static final void checkRequestForXSS(HttpServletRequest request) throws HubRuntimeException {
        // Check the raw path and query string separately
        checkTextForXSS(request.getPathInfo());
        checkTextForXSS(request.getQueryString());
        
        // Check the parameters, names and values
        for (String paramName : request.getParameterMap().keySet()) {
            checkTextForXSS(paramName);
            String[] paramValues = request.getParameterValues(paramName); 
            // getParameterValues holds at least one value for each name from getParameterMap, so
            // this loop sees every value.
            for (String paramValue : paramValues) {
                checkTextForXSS(paramValue);
            }
        }
    }
    
    /**
     * Checks the text string names for any potential XSS (cross site scripting).
     * @param text The text to check
     */
    public static final void checkTextForXSS(String text) throws HubRuntimeException {
        if (text != null) {
            Matcher m = XSS_PATTERN_1.matcher(text);
            // find() matches anywhere in the text, not only the whole string.
            if (m.find()) {
                throw new HubRuntimeException("Characters which are not allowed found in text");
            }
        }
    }

    /**
     * Return a sanitised version of the incoming text with HTML-like tags stripped out by brute force.
     * Note it is possible we also need to strip out javascript and other undesirable tags.
     * @param text The text to sanitise
     * @return The sanitised text
     */
    public static String sanitiseText(String text) {
        if (text != null) {
            Matcher m = XSS_SANITISE.matcher(text);
            // Removing one match can join text into a new match, e.g. "<<b>script>" becomes
            // "<script>", so matching repeats until nothing is left.
            while (m.find()) {
                // replaceAll resets the matcher and replaces every match in one pass; a new
                // matcher is then built on the shorter text.
                text = m.replaceAll("");
                m = XSS_SANITISE.matcher(text);
            }
        }
        return text;
    }
    /**
     * Returns the URL for the local deployment, based on the incoming request.
     *  * The URL is in the format: http://172.19.62.17:8010/Bank
     *  The local address of the request is used rather than the host name.
     * Given this local deployment URL, the caller can find deployment
     * specific paths such as
     * http://172.19.62.17:8010/Bank/opa-hub/manager/webform/Bank/MortgageApproval
     * OR
     * http://172.19.62.17:8010/Bank/determinations-server/display/Bank 
     * @param request
     * @return A local deployment URL
     */
    public static String getLocalDeploymentUrl(HttpServletRequest request)
    {
        HttpServletRequest req = request;
        OPACloudRequestWrapper opaCloudWrapper = null;

        // unwrap the request until an OPACloudRequestWrapper is found, if any
        while(req != null && ! (req instanceof OPACloudRequestWrapper)) {
            if (req instanceof HttpServletRequestWrapper) {
                req = (HttpServletRequest) ((HttpServletRequestWrapper)req).getRequest();
            }
            else {
                req = null;
            }
        }
        opaCloudWrapper = (OPACloudRequestWrapper) req;
        
        String contextPath;
        
        if ( opaCloudWrapper != null ) {
            // The context path comes from the request the cloud wrapper wraps, not from the outer
            // request.
            contextPath = ((HttpServletRequest) opaCloudWrapper.getRequest()).getContextPath();
            log.debug("contextPath from opaCloudWrapper=" + contextPath);
        }
        else {
            contextPath = request.getContextPath();
            log.debug("contextPath from request.getContextPath()=" + contextPath);
        }
        
        StringBuilder buffer = new StringBuilder();
        String localAddr = request.getLocalAddr();
        int localPort = request.getLocalPort();
        
        // The scheme is guessed from the local port: only 443 is https.
        if(localPort == 443) {
            buffer.append("https://");
        }
        else {
            buffer.append("http://");
        }
        
        buffer.append(formatHostName(localAddr, localPort));
        
        if (contextPath != null && contextPath.length() > 0) {
            // Removes the last path segment, e.g. "/Bank/opa-hub" gives "/Bank". A single segment
            // such as "/opa-hub" gives "".
            contextPath = contextPath.substring(0, contextPath.lastIndexOf('/'));
            buffer.append(contextPath);
            log.debug("contextPath after removing the webapp name=" + contextPath);
        }
        
        return buffer.toString();
    }
    
    /**
     * Returns the components of the URL for the local deployment, based on the incoming request:
     *    {protocol,ip address,port,deployment path} <br>
     *  The deployment path is the Context Path of the incoming request
     *  up to its last '/' char.
     * Given these components, the caller can find deployment
     * specific paths such as
     * http://172.19.62.17:8010/Bank/opa-hub/manager/webform/Bank/MortgageApproval
     * OR
     * http://172.19.62.17:8010/Bank/determinations-server/display/Bank 
     * @param request
     * @return The local deployment URL components
     */
    public static String[] getLocalDeploymentComponents(HttpServletRequest request)
    {
        HttpServletRequest req = request;
        OPACloudRequestWrapper opaCloudWrapper = null;

        // unwrap the request until an OPACloudRequestWrapper is found, if any
        while(req != null && ! (req instanceof OPACloudRequestWrapper)) {
            if (req instanceof HttpServletRequestWrapper) {
                req = (HttpServletRequest) ((HttpServletRequestWrapper)req).getRequest();
            }
            else {
                req = null;
            }
        }
        opaCloudWrapper = (OPACloudRequestWrapper) req;
        
        String contextPath;
        
        if ( opaCloudWrapper != null ) {
            contextPath = ((HttpServletRequest) opaCloudWrapper.getRequest()).getContextPath();
            log.debug("contextPath from opaCloudWrapper=" + contextPath);
        }
        else {
            contextPath = request.getContextPath();
            log.debug("contextPath from request.getContextPath()=" + contextPath);
        }
        
        String[] components = new String[4];
        String localAddr = request.getLocalAddr();
        int localPort = request.getLocalPort();
        String protocol;
        if(localPort == 443) {
            protocol = "https";
        }
        else {
            protocol = "http";
        }
        components[0] = protocol;
        // An IPv6 literal has ':' and is put in brackets so it can stand in a URL. The same rule
        // as formatHostName.
        components[1] = localAddr.indexOf(':') >= 0 ? '[' + localAddr + ']' : localAddr;
        components[2] = String.valueOf(localPort);
        
        if (contextPath != null && contextPath.length() > 0) {
            // "/Bank/opa-hub" gives "/Bank". The log line below prints the context path before
            // this cut.
            String deploymentName = contextPath.substring(0, contextPath.lastIndexOf('/'));
            components[3] = deploymentName;
            log.debug("contextPath after removing the webapp name=" + contextPath);
        }
        else {
            components[3] = "";
        }
        
        return components;
    }
    
    /**
     * Format the incoming IP address and port number into a host name string, e.g. 172.19.62.17:7001.
     * Will enclose the IP version 6 address in square brackets if necessary.
     * @param address
     * @param port
     * @return
     */
    public static final String formatHostName(String address, int port) {
        return (address.indexOf(':') >= 0 ? '[' + address + ']' : address) + ":" + String.valueOf(port);
    }
    
    /**
     * Returns the web apps URL for the relative URL: an absolute URL on this server if it starts with '/',
     * otherwise a "resource:" URL
     * @param hubRequest The Hub request, used to determine the server root (including port etc)
     * @param relativeUrl The relative Url
     * @return WebAppsUrl
     */
    public static String getWebAppRelativeUrl(HttpServletRequest hubRequest, String relativeUrl) {
        String url = null;
        String serverPath = getServerPath(hubRequest);
        // A leading '/' means this server. "~/x" gives "resource:/x". Anything else is relative to
        // /manager.
        if (relativeUrl.indexOf('/') == 0) {
            url = serverPath + relativeUrl;
        }
        else if (relativeUrl.startsWith("~/")) {
            url = "resource:" + relativeUrl.substring(1);
        }
        else {
            url = "resource:/manager/" + relativeUrl;
        }
            
        return url;
    }
    
    /**
     * Returns true if the url is a "http" link, otherwise false
     * @param url The url
     * @return True if it is a "http" link, otherwise false
     */
    public static boolean isHTTPUrl(String url) {
        // Any scheme starting with "http" counts, so https does too. The check ignores case.
        return url != null && (url.toLowerCase().startsWith("http"));
    }
    
    /**
     * Returns the full URL for the interview or approval page. An example returned String is:
     * http://someHost:8010/Bank/web-determinations/startsession/deploymentName
     * @param hubRequest
     * @param deploymentName
     * @return
     */
    public static String getInterviewUrl(HttpServletRequest hubRequest, String deploymentName) {
        String serverPath = getServerPath(hubRequest);
        
        // request context path = /Bank/opa-hub
        String ctxPath = hubRequest.getContextPath();
        // Assumes the context path ends with "/opa-hub" and cuts it off, e.g. "/Bank/opa-hub"
        // gives "/Bank". A shorter path throws StringIndexOutOfBoundsException.
        ctxPath = ctxPath.substring(0, ctxPath.length() - HUB_APP_PATH.length());
        
        // "http://someHost:8010/Bank/web-determinations/startsession/deploymentName"
        return serverPath + ctxPath + "/web-determinations/startsession/" + urlPathEncode(deploymentName);
    }
    
    /**
     * Returns the full URL for the JavaScript sessions API. An example returned String is:
     * http://someHost:8010/Bank/web-determinations/JavaScriptSessionsAPI/deploymentName
     * @param hubRequest
     * @param deploymentName
     * @return
     */
    public static String getJavaScriptSessionsAPIUrl(HttpServletRequest hubRequest, String deploymentName) {
        String serverPath = getServerPath(hubRequest);
        
        String ctxPath = hubRequest.getContextPath();
        // The same suffix cut as getInterviewUrl. The context path must end with HUB_APP_PATH.
        ctxPath = ctxPath.substring(0, ctxPath.length() - HUB_APP_PATH.length());
        
        return serverPath + ctxPath + "/web-determinations/JavaScriptSessionsAPI/" + urlPathEncode(deploymentName);
    }
    
    
    public static String getWebServiceUrl ( HttpServletRequest hubRequest, String deploymentName )
    {
        String serverPath = getServerPath(hubRequest);
        
        String ctxPath = hubRequest.getContextPath();
        // The same suffix cut as getInterviewUrl. The context path must end with HUB_APP_PATH.
        ctxPath = ctxPath.substring(0, ctxPath.length() - HUB_APP_PATH.length());
        
        return serverPath + ctxPath + "/determinations-server/display/" + urlPathEncode(deploymentName);
    }
    
    /**
     * Standardize the form of an IP address (IPv4 or IPv6), so that differently written forms of the same
     * address give the same string (and string comparisons with other IP addresses give consistent results).
     * The address is parsed with {@link java.net.InetAddress#getByName(String)} and its bytes are formatted.
     * IPv4 addresses are formatted as four decimal octets separated by '.'. The rules for IPv6 addresses are:
     * <ul><li>Leading zeros are omitted in each hex segment, leaving at least one digit</li>
     * <li>The first longest run of zero segments is replaced with "::", if it has a length of at least 2.</li>
     * <li>Hex strings are always lower case</li></ul>
     * 
     * So
     * 
     * <pre>
     * 2001:0db8:0000:0000:0000:ff00:0042:8329 => 2001:db8::ff00:42:8329
     * 1:1:2:0:0:2:2:1 => 1:1:2::2:2:1
     * 1:0:2:0:0:2:2:1 => 1:0:2::2:2:1
     * ::1 => ::1
     * </pre>
     * @param address the IP address to format
     * @throws UnknownHostException if the value is not a valid IP address
     * */
    final static public String formatCanonicalIP(String address) throws UnknownHostException {
        try {
        // getByName also accepts host names and may do a DNS lookup for them, throwing
        // UnknownHostException when they do not resolve.
        byte[] addr = InetAddress.getByName(address).getAddress();
        // Only 4- and 16-byte results are formatted; any other length becomes an
        // UnknownHostException through the catch below.
        switch (addr.length) {
            case 4:
                // it's an IPv4 address, so easy, just four dotted octets
                return formatCanonicalIPv4(addr);
            case 16:
                // it's more complicated
                return formatCanonicalIPv6(addr);
            default:
                throw new IllegalArgumentException("Address must have 4 (IPv4) or 16 (IPv6) bytes");
        }
        }
        catch (IllegalArgumentException ex) {
            // indicate to callers that the address is an unknown host, in case what they passed in was valid
            throw new UnknownHostException("Value '" + address + "' is not a valid IP address: " + ex.getMessage());
        }
    }
    
    /**
     * Convert an array of four bytes to a standardized string representation of the address, by writing
     * each byte as an unsigned decimal number, separated by '.'.
     * 
     * @param ipv4Addr the four bytes of the address, in big-endian order
     * @return e.g. 10.0.0.1
     * @throws IllegalArgumentException Thrown if the array does not have exactly four members
     */
    private final static String formatCanonicalIPv4(byte[] ipv4Addr) throws IllegalArgumentException {
        // Checked again even though formatCanonicalIP only calls this with 4 bytes.
        if (ipv4Addr.length != 4)
            throw new IllegalArgumentException("IPv4 address must have four bytes");
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < ipv4Addr.length; ++i) {
            if (i > 0)
                b.append('.');
            // Masking with 0xff prints each byte as unsigned, so 0xC0 prints 192, not -64.
            b.append(ipv4Addr[i] & 0xff);
        }
        
        return b.toString();
    }
    
    /**
     * Format a byte array consisting of 16 bytes (128 bits total) as an IPv6 address, complying with the following rules:
     * <ul>
     * <li>Leading zeros are omitted in each hex string when forming segments (separated by ':')
     * <li>The first longest run of zero segments is replaced with "::", if it has a length of at least 2.
     * </ul>
     * This means that:
     * <pre>
     * 2001:0db8:0000:0000:0000:ff00:0042:8329 => 2001:db8::ff00:42:8329
     * 1:1:2:0:0:2:2:1 => 1:1:2::2:2:1
     * 1:0:2:0:0:2:2:1 => 1:0:2::2:2:1
     * </pre>
     * 
     * @param ipv6Addr An array of 16 bytes describing an IPv6 address
     * @throws IllegalArgumentException Is thrown if the byte array does not contain 16 elements
     * @return i.e. a string of the form segment:segment...., where segment is a hex number + possibly '::' per the rules above
     */
    private final static String formatCanonicalIPv6(byte[] ipv6Addr) throws IllegalArgumentException {
        // Checked again even though formatCanonicalIP only calls this with 16 bytes.
        if (ipv6Addr.length != 16)
            throw new IllegalArgumentException("IPv6 address must have 16 bytes");

        // merge the bytes into eight 16-bit segments, tracking the longest run of zero segments
        int[] ipv6 = new int[8];
        int currentZeroStart = -1;
        int currentZeroLength = 0;
        int longestZeroStart = -1;
        int longestZeroLength = 0;

        for (int i = 0; i < ipv6.length; ++i) {
            int index = i * 2;
            // Packs bytes 2i and 2i+1 into one big-endian 16-bit segment; both masks are needed
            // because Java bytes are signed, so 0x80 would otherwise sign-extend to a negative
            // int. Example: bytes 0x0d, 0xb8 give 0x0db8.
            ipv6[i] = ipv6Addr[index] << 8 & 0x0000FF00 | ipv6Addr[index + 1] & 0x000000FF;
            if (ipv6[i] == 0) {
                // A run starts when currentZeroStart is -1; each further zero segment extends it
                // by one.
                currentZeroLength = (currentZeroStart == -1) ? 1 : currentZeroLength + 1;
                currentZeroStart = (currentZeroStart == -1) ? i : currentZeroStart;
                // Strict greater-than keeps the first of several equally long zero runs, so
                // 1:0:2:0:0:2:2:1 compresses the later, longer run and 0:0:1:0:0:1:1:1 compresses
                // the leading one.
                if (currentZeroLength > longestZeroLength) {
                    longestZeroLength = currentZeroLength;
                    longestZeroStart = currentZeroStart;
                }
            }
            else {
                // Any non-zero segment ends the current run; the longest run found so far is kept.
                currentZeroStart = -1;
                currentZeroLength = 0;
            }
        }

        StringBuilder b = new StringBuilder();
        
        for (int i = 0; i < ipv6.length; ++i) {
            // A single zero segment is never compressed; it prints as "0" in the else branch.
            if (i == longestZeroStart && longestZeroLength > 1) {
                // Skips the whole run; after this i is the last zero segment of the run, and the
                // loop increment moves past it.
                i += longestZeroLength - 1;
                // A run ending at segment 7 needs "::" to close the address, e.g. 1:0:0:0:0:0:0:0
                // gives "1::". Elsewhere a single ":" is enough because the next segment adds its
                // own leading ':'. For a run starting at 0, e.g. ::1, the ":" here plus the next
                // segment's ':' gives "::1". An all-zero address gives "::".
                b.append(i == ipv6.length - 1 ? "::" : ":");
            }
            else {
                if (i > 0)
                    b.append(':');
                // %x prints lower-case hex without leading zeros, e.g. 0x0042 gives "42" and 0
                // gives "0".
                b.append(String.format("%x", ipv6[i]));
            }
        }

        return b.toString();
    }

    /**
     * Set the CSRF token cookie onto the response
     * @param token the token value, already encoded
     */
    public static void setCSRFTokenCookie(HttpServletRequest request, HttpServletResponse response, String token){

        StringBuilder cookieBuilder = new StringBuilder(140);
        cookieBuilder.append(CSRF_COOKIE_NAME);
        cookieBuilder.append('=');
        // The value is put in double quotes with Version=1 cookie syntax. getCRSFTokenCookieValue
        // removes the quotes when reading.
        cookieBuilder.append('"');
        cookieBuilder.append(token);
        cookieBuilder.append('"');
        cookieBuilder.append("; ");
        cookieBuilder.append("Path=");
        cookieBuilder.append("/");
        // With no Max-Age the cookie lasts for the browser session. It is not HttpOnly, so page
        // scripts can read it, e.g. to send it in the X-CSRF-Token header.
        if (request.isSecure()){
            cookieBuilder.append("; secure");
        }
        cookieBuilder.append("; Version=1");

        response.addHeader("Set-Cookie", cookieBuilder.toString());
    }

    /**
     * Returns the value of the CSRF cookie, without surrounding double quotes
     * @param request
     * @return the cookie value, or null if the cookie does not exist
     */
    private static String getCRSFTokenCookieValue(HttpServletRequest request){
        String csrfCookieValue = null;

        Cookie[] cookies = request.getCookies();

        if (cookies != null){
            for (int i = 0; i < cookies.length; i++){
                if (CSRF_COOKIE_NAME.equals(cookies[i].getName())){
                    csrfCookieValue = cookies[i].getValue();
                    break;
                }
            }
        }

        if (csrfCookieValue != null){

            //strip double quotes
            if (csrfCookieValue.length() >= 2 && (csrfCookieValue.startsWith("\"") && csrfCookieValue.endsWith("\""))){
                csrfCookieValue = csrfCookieValue.substring(1, csrfCookieValue.length() - 1);
            }
            log.info("CSRF cookie found");
        }

        return csrfCookieValue;
    }

    /**
     * delete CSRF token cookie from the response
     */
    public static void destroyCSRFTokenCookie(HttpServletRequest request, HttpServletResponse response){

        String csrfTokenCookie = getCRSFTokenCookieValue(request);
        // An expiring cookie is only sent if the request carried the CSRF cookie.
        if (csrfTokenCookie != null){
            StringBuilder cookieBuilder = new StringBuilder(50);
            cookieBuilder.append(CSRF_COOKIE_NAME);
            cookieBuilder.append('=');
            cookieBuilder.append("; ");
            cookieBuilder.append("Max-Age=");
            // Path and secure must match the values used when the cookie was set, or the browser
            // will not replace it.
            cookieBuilder.append(0); // remove immediately
            cookieBuilder.append("; ");
            cookieBuilder.append("Path=");
            cookieBuilder.append("/");
            if (request.isSecure()){
                cookieBuilder.append("; secure");
            }

            response.addHeader("Set-Cookie", cookieBuilder.toString());
        }
    }
    
    /**
     * Returns the WebMessage object that has been previously stored in
     * the user's session.
     * @param request the servlet request to this file
     * @return WebMessage the message to be displayed on the next page load
     */
    public static WebMessage getPageMessage(HttpServletRequest request)
    {
        WebMessage message = null;
        
        // only get a session if one already exists
        HttpSession session = request.getSession(false);
        if (session != null)
        {
            message = 
                (WebMessage)session.getAttribute(PAGE_MESSAGE_SESSION_KEY);
        }
        
        return message;
    }
    
 
    
    /**
     * Removes the message that has been previously stored in the user's
     * session, if there is a session.
     * @param request the servlet request to this file
     */
    public static void clearSessionPageMessage(HttpServletRequest request)
    {
        // This call only reads; getSession(false) never creates a session.
        request.getSession(false);

        // only get a session if one already exists
        HttpSession session = request.getSession(false);
        if (session != null)
        {
            session.removeAttribute(PAGE_MESSAGE_SESSION_KEY);
        }
    }
    
    /**
     * Returns the PaginationInfo object that has been previously stored in
     * the user's session.
     * @param request the servlet request to this file
     * @return PaginationInfo the info to be displayed on the next page load
     */
    public static PaginationInfo getPaginationInfo(HttpServletRequest request)
    {
        PaginationInfo pageInfo = null;
        
        // only get a session if one already exists
        HttpSession session = request.getSession(false);
        if (session != null)
        {
            pageInfo = 
                (PaginationInfo)session.getAttribute(PAGE_PAGINATION_SESSION_KEY);
        }
        
        return pageInfo;
    }
    
    /**
     * Returns the CSRF token that has been stored in the session
     * @param request The servlet request
     * @return The CSRF token, or null if not available in the session
     */
    public static String getCSRFToken(HttpServletRequest request){
        String token = null;
        // only get a session if one already exists
        HttpSession session = request.getSession(false);
        if (session != null)
        {
            token = (String) session.getAttribute(CSRF_TOKEN_SESSION_KEY);
        }
        return token;
    }

    /**
     * Returns the CSRF encoded token that has been stored in the session
     * @param request The servlet request
     * @return The CSRF encoded token, or null if not available in the session
     */
    public static String getCSRFTokenEncoded(HttpServletRequest request){
        String token = null;
        // only get a session if one already exists
        HttpSession session = request.getSession(false);
        if (session != null)
        {
            token = (String) session.getAttribute(CSRF_TOKEN_ENCODED_SESSION_KEY);
        }
        return token;
    }

    /**
     * Places the CSRF tokens (bare and encoded) into the user's session
     * @param request The servlet request
     * @param bareToken The bare token value
     * @param encodedToken The encoded token value
     */
    public static void setCSRFTokensToSession(HttpServletRequest request, String bareToken, String encodedToken) {
        HttpSession session = request.getSession();
        session.setAttribute(CSRF_TOKEN_SESSION_KEY, bareToken);
        session.setAttribute(CSRF_TOKEN_ENCODED_SESSION_KEY, encodedToken);
    }

    /**
     * Generates a CSRF token and sets its cookie to the response and session
     * @param request The servlet request
     * @param response The servlet response
     * @throws HubRuntimeException
     */
    public static final void generateCSRFToken(HttpServletRequest request, HttpServletResponse response) throws HubRuntimeException {
        try {
            // The readable prefix plus a random UUID gives a new bare value on every call. The
            // encoder service gives the form that is sent to the client.
            String bareToken = "OPA-Hub " + UUID.randomUUID().toString();
            String encodedToken = ServiceLocator.getInstance().getEncoderService().generateCSRFToken(bareToken);
            setCSRFTokenCookie(request, response, encodedToken);
            // The cookie and the session are always given the same encoded token, so a later
            // request can compare the two.
            setCSRFTokensToSession(request, bareToken, encodedToken);
        }
        catch (HubEncodingException e) {
            // A failed encoding leaves both cookie and session unchanged, because the exception is
            // thrown before either is set.
            throw new HubRuntimeException("Could not generate CSRF token: " + e.getMessage(), e);
        }
    }

    /**
     * Places the OAuth access and ID tokens into the user's session
     * @param request The servlet request
     * @param accessToken The access token
     * @param idToken The ID token
     */
    public static void setOAuthAccessTokenToSession(HttpServletRequest request, OAuthTokenSessionWrapper accessToken, OAuthTokenSessionWrapper idToken) {
        HttpSession session = request.getSession();
        session.setAttribute(OAUTH_ACCESS_TOKEN_SESSION_KEY, accessToken);
        session.setAttribute(OAUTH_ID_TOKEN_SESSION_KEY, idToken);
    }

    /**
     * Returns the OAuth access token that has been stored in the session
     * @param request The servlet request
     * @return the OAuth access token, or null if not available in the session
     */
    public static OAuthTokenSessionWrapper getOAuthAccessTokenFromSession(HttpServletRequest request) {
        // getSession() creates a session when there is none and never returns null, so the null
        // check never fires. A lookup can create a session.
        HttpSession session = request.getSession();

        return session != null ? (OAuthTokenSessionWrapper) session.getAttribute(OAUTH_ACCESS_TOKEN_SESSION_KEY) : null;
    }

    /**
     * Returns the OAuth ID token that has been stored in the session
     * @param request The servlet request
     * @return the OAuth ID token, or null if not available in the session
     */
    public static OAuthTokenSessionWrapper getOAuthIDTokenFromSession(HttpServletRequest request) {
        HttpSession session = request.getSession();

        return session != null ? (OAuthTokenSessionWrapper) session.getAttribute(OAUTH_ID_TOKEN_SESSION_KEY) : null;
    }
    
    /**
     * Places the OAuth refresh token into the user's session
     * @param request The servlet request
     * @param refreshToken The refresh token
     */
    public static void setOAuthRefreshTokenToSession(HttpServletRequest request, OAuthTokenSessionWrapper refreshToken) {
        HttpSession session = request.getSession();
        session.setAttribute(OAUTH_REFRESH_TOKEN_SESSION_KEY, refreshToken);
    }
    /**
     * Returns the OAuth refresh token that has been stored in the session
     * @param request The servlet request
     * @return the OAuth refresh token, or null if not available in the session
     */
    public static OAuthTokenSessionWrapper getOAuthRefreshTokenFromSession(HttpServletRequest request) {
        HttpSession session = request.getSession();

        return session != null ? (OAuthTokenSessionWrapper) session.getAttribute(OAUTH_REFRESH_TOKEN_SESSION_KEY) : null;
    }

    /**
     * Returns the OAuth nonce from the session
     * @param request The servlet request
     * @return the nonce, or null if not available in the session
     */
    public static String getHubAuthNonce(HttpServletRequest request) {
        // Creates a session if there is none. The result is null when no nonce was stored.
        HttpSession session = request.getSession();
        
        return (String) session.getAttribute("hub.auth.nonce");
    }

    /**
     * Returns the OAuth redirect target from the session
     * @param request The servlet request
     * @return the target, or the default URI if not available in the session
     */
    public static String getPostLoginRedirect(HttpServletRequest request, String defaultUri) {
        HttpSession session = request.getSession();
        
        String redirect = (String) session.getAttribute("hub.auth.redirect");
        
        return (redirect != null ? redirect : defaultUri);
    }

    /**
     * Returns the provided OAuth access token that has been supplied in the header
     * @param request The servlet request
     * @return the OAuth access token, or null if not available in the header
     */
    public static String getAccessTokenFromRequestHeader(HttpServletRequest request) {
        // "Bearer" <token>
        String accessToken = request.getHeader("Authorization");
        if (accessToken != null) {
            // Removes a case-sensitive "Bearer " prefix. A header with any other scheme is
            // returned whole.
            accessToken = accessToken.trim().replaceAll("^Bearer\\s+", "");
        }
        return accessToken;
    }

    /**
     * Returns the nonce and state stored in the OAuth state cookie
     * @param request The servlet request
     * @return {nonce, state}, where state may be null, or null if the cookie is not available
     * @throws InvalidBase64DataException 
     */
    public static String[] getOAuthStateFromCookie(HttpServletRequest request) throws InvalidBase64DataException{
        String[] state = null;
        Cookie[] cookies = request.getCookies();
        String cValue = null;

        if (cookies != null) {
            for (int i = 0; i < cookies.length; i++){
                if (OAUTH2_STATE_COOKIE.equals(cookies[i].getName())){
                    cValue = cookies[i].getValue();
                    break;
                }
            }
            if (cValue != null) {
                // Decodes with the platform default charset, the same one setOAuthStateCookie used
                // to encode.
                cValue = new String(Base64.decode(cValue));
                int index = cValue.indexOf(":");
                // Splits at the first ':'. The nonce cannot hold ':' but the state can. A leading
                // ':' (index 0) leaves the whole value as the nonce with no state.
                if (index > 0) {
                    state = new String[2];
                    state[0] = cValue.substring(0, cValue.indexOf(":"));
                    state[1] = cValue.substring(cValue.indexOf(":") + 1);
                }
                else {
                    state = new String[2];
                    state[0] = cValue;
                    state[1] = null;
                }
            }
        }

        return state;
    }
    
    /**
     * Sets an OAuth state cookie onto the HttpServletResponse
     * @param request the servlet request to this file
     * @param response the servlet response
     * @param nonce the nonce to store in the cookie
     * @param state the state to store in the cookie, if any
     */
    public static void setOAuthStateCookie(HttpServletRequest request, HttpServletResponse response, String nonce, String state){
        assert(nonce != null);
        // An empty or null state leaves out the separator, so reading it back gives a null state.
        String value = (StringUtils.isEmpty(state) ? nonce : (nonce + ":" + state));
        // Base64 keeps ':' and other characters that are not allowed in cookie values out of the
        // cookie.
        Cookie c = new Cookie(OAUTH2_STATE_COOKIE, Base64.encodeToString(value.getBytes()));
        c.setPath("/");
        if (request.isSecure()) {
            c.setSecure(true);
        }
        response.addCookie(c);
    }
    
    /**
     * Removes the OAuth state cookie from the HttpServletResponse
     * @param request the servlet request
     * @param response the servlet reponse to this file
     */
    public static void clearOAuthStateFromCookie(HttpServletRequest request, HttpServletResponse response){
        // Max-Age 0 with the same path and secure flag tells the browser to remove the cookie now.
        Cookie c = new Cookie(OAUTH2_STATE_COOKIE, null);
        c.setPath("/");
        c.setMaxAge(0);
        if (request.isSecure()) {
            c.setSecure(true);
        }
        response.addCookie(c);
    }

    public static IDCSConnection getIDCSConnectionFromSession(HttpServletRequest request) {
        HttpSession session = request.getSession();

        return session != null ? (IDCSConnection) session.getAttribute("oauth.connection") : null;
    }
    
    public static void setIDCSConnectionToSession(HttpServletRequest request, IDCSConnection connection) {
        HttpSession session = request.getSession();
        if (session != null) {
            session.setAttribute("oauth.connection", connection);
        }
    }

    /**
     * Append the parameter name and value to the URL, appending with the correct format and syntax.
     * @param url The URL to append to
     * @param paramName The parameter to add
     * @param paramValue The parameter value
     * @return The resultant URL
     */
    public static String addParameterToUrl(String url, String paramName, String paramValue) {
        // Only the name is encoded here; paramValue must already be encoded.
        String param = urlParamEncode(paramName) + "=" + paramValue;
        // '&' is used only when a query already has at least one parameter. Otherwise '?' is used,
        // which gives "x??a=b" when the url ends in '&' and has no query.
        if (url.contains("?") && (!url.endsWith("?")) && (!url.endsWith("&"))) {
            return url + "&" + param;
        }
        else {
            return url + "?" + param;
        }
    }

    /**
     * Remove any query parameters with the given name from the URL
     * @param url The URL
     * @param paramName The name of the parameter to remove
     * @return the resultant URL
     */
    public static String removeParameterFromUrl(String url, String paramName) {
        // Removes "name=value&" and keeps the '?' or '&' before it, or removes "?name=value" or
        // "&name=value" at the end or before ';'. Removing the first parameter of "a?p=1&q=2"
        // gives "a?q=2".
        return url.replaceAll("(?<=\\?|\\&)" + urlParamEncode(paramName) + "=[^&;]*\\&|(\\?|\\&)"
                + urlParamEncode(paramName) + "=[^&;]*(?=;|$)", "");
    }

}
