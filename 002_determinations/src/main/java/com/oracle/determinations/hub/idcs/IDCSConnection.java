/*
 * Holds client settings for an OAuth/OpenID Connect server rooted at idcsURL and makes the HTTP
 * calls to it. init fetches the OpenID discovery document and stores the issuer, which also serves
 * as the OpenID audience. When client id, secret and audience are all set, init also builds the
 * token validator. Every token grant goes through tokenRequest and call, which POST a form body
 * with Basic credentials made from the client id and the secret decoded by encoder; the key-set,
 * introspection and discovery calls open their own connections. Because encoder and tokenValidator
 * are transient, setEncoder and init must run again after deserialisation.
 */
package com.oracle.determinations.hub.idcs;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.source.ImmutableJWKSet;
import com.nimbusds.jose.jwk.source.JWKSource;
import com.nimbusds.jose.proc.JWSKeySelector;
import com.nimbusds.jose.proc.JWSVerificationKeySelector;
import com.nimbusds.jose.proc.SecurityContext;
import com.nimbusds.jwt.proc.ConfigurableJWTProcessor;
import com.nimbusds.jwt.proc.DefaultJWTProcessor;
import com.oracle.determinations.hub.encoding.DecodingEncoder;
import com.oracle.determinations.hub.encoding.HubEncodingException;
import com.oracle.determinations.hub.encoding.HubIncorrectKeyEncodingException;
import com.oracle.determinations.hub.model.LocalizableMessage;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.util.Base64;
import com.oracle.determinations.util.io.StreamUtils;
import com.oracle.determinations.util.json.JSONException;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.text.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class IDCSConnection implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final Logger log = Logger.getLogger(IDCSConnection.class);

    /**
     * Fixed body used only by getJWKProcessor; testConnection builds its own client-credentials
     * body with a different scope.
     */
    private static final String CLIENT_CREDENTIALS_TOKEN_BODY = "grant_type=client_credentials&scope=urn:opc:idm:__myscopes__";
    /**
     * MessageFormat fills {0} with the redirect URI and {1} with the code, inserting both without
     * URL encoding.
     */
    private static final String AUTH_CODE_TOKEN_BODY = "grant_type=authorization_code&redirect_uri={0}&code={1}";
    private static final String REFRESH_TOKEN_BODY = "grant_type=refresh_token&refresh_token={0}";
    /**
     * Every path here is appended straight to idcsURL, so an idcsURL that ends in a slash produces
     * a double slash.
     */
    private static final String TOKEN_URI = "/oauth2/v1/token";
    private static final String JWK_SIGNING_CERT_URI = "/admin/v1/SigningCert/jwk";
    private static final String INTROSPECT_TOKEN_URI = "/oauth2/v1/introspect";
    private static final String IDCS_DISCOVERY_URI = "/.well-known/idcs-configuration";
    private static final String OPENID_DISCOVERY_URI = "/.well-known/openid-configuration";

    public final String idcsURL;
    private final String clientId;
    /**
     * Kept encoded; only getBasicAuth decodes it, through encoder, at the moment a request is
     * built.
     */
    private final String clientSecretEncoded;
    private final String logoutUrl;
    private final String audience;
    private final String redirectUri;
    
    // If in openIdConnect mode, the issuer and audience values from the openid config
    private String issuer;
    private String openIdAudience;

    /**
     * Null after deserialisation until setEncoder runs, and getBasicAuth dereferences it, so every
     * token call needs it set.
     */
    private transient DecodingEncoder encoder;
    /**
     * A plain flag changed only through setAuthorized; nothing in this class reads it.
     */
    private boolean authorized;
    
    /**
     * Set only by init, so isInitialised reports false after deserialisation until init runs
     * again.
     */
    private transient OAuthTokenValidator tokenValidator;

    public IDCSConnection(String idcsURl, String clientId, String clientSecretEncoded, String resourceAudience, String logoutUrl, DecodingEncoder encoder) {
        // A secret without an encoder could never be decoded; this ties the two together when
        // assertions are enabled.
        assert clientSecretEncoded == null || encoder != null;
        
        this.idcsURL = idcsURl;
        this.audience = resourceAudience;
        this.clientId = clientId;
        this.clientSecretEncoded = clientSecretEncoded;
        this.redirectUri = audience + "opa-hub/authenticate/idcs";
        this.logoutUrl = logoutUrl;
        this.encoder = encoder;
    }
    
    /**
     * Shares the instance lock with init, so a caller waits while init is still running.
     */
    public synchronized boolean isInitialised() {
        return tokenValidator != null;
    }
    
    public synchronized void init() throws OAuthCallException, ParseException, IOException, JSONException {
        // With no server URL, init does nothing and isInitialised stays false.
        if (idcsURL != null) {
            JSONObject wkJson = openidDiscovery();
            issuer = wkJson.getString("issuer");
            // Both fields stay null until this runs, and the OpenID audience is simply the issuer.
            openIdAudience = issuer;
            // Checked after assignment, so an empty issuer is already stored when the exception is
            // thrown.
            if (StringUtils.isEmpty(issuer)) {
                throw new OAuthCallException("No Issuer", "Issuer got from IDCS Discovery cannot be empty");
            }
            if (clientId == null || clientSecretEncoded == null || audience == null) {
                // This is the case when we are merely using the openid connect setup as a source of configuration parameters
                // but aren't actually using it for auth
            } else {
                // The field is set before the validator's own init runs; holding the lock keeps
                // other synchronized readers from seeing it until this method returns.
                tokenValidator = new OAuthAccessTokenValidatorJWT(this);
                tokenValidator.init();
            }
        }
    }
    
    public void setEncoder(DecodingEncoder encoder) {
        assert encoder != null;
        
        this.encoder = encoder;
    }

    public synchronized OAuthTokenValidator getTokenValidator() {
        return tokenValidator;
    }

    /**
     * A configurable JWTProcessor that can be used to validate the JWT and
     * obtain the claims
     */
    public ConfigurableJWTProcessor<SecurityContext> getJWKProcessor() throws OAuthCallException, IOException, ParseException {
        // Makes two network calls and then builds the processor. It first gets a
        // client-credentials access token, then uses that token as bearer to fetch the signing key
        // set. The resulting processor accepts only RS256 signatures verified against that fixed
        // set, so keys added on the server later are not seen.
        JSONObject json = getAccessTokenFromClientCredentials();
        String accessToken = json.getString("access_token");

        JWKSet jwk = getJWK(accessToken);
        JWKSource<SecurityContext> keySource = new ImmutableJWKSet(jwk);
        JWSKeySelector<SecurityContext> keySelector = new JWSVerificationKeySelector(JWSAlgorithm.RS256, keySource);
        ConfigurableJWTProcessor<SecurityContext> jwtProcessor = new DefaultJWTProcessor();
        jwtProcessor.setJWSKeySelector(keySelector);
        return jwtProcessor;
    }

    public boolean isAuthorized() {
        return authorized;
    }

    public void setAuthorized(boolean authorized) {
        this.authorized = authorized;
    }

    public String getUrl() {
        return idcsURL;
    }

    public String getAudience() {
        return audience;
    }

    public String getOpenIdAudience() {
        return openIdAudience;
    }

    public String getIssuer() {
        return issuer;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecretEncoded() {
        return clientSecretEncoded;
    }

    public String getLogoutUrl() {
        return logoutUrl;
    }

    public String getRedirectUri() {
        return redirectUri;
    }
    
    public String getTokenUrl() {
        // The same URL that every grant method below posts to.
        return idcsURL + TOKEN_URI;
    }

    private JSONObject getAccessTokenFromClientCredentials() throws OAuthCallException, IOException {
        return tokenRequest(idcsURL + TOKEN_URI, getBasicAuth(), CLIENT_CREDENTIALS_TOKEN_BODY);
    }
    
    public JSONObject getAccessTokenFromPasswordGrant(String userName, String password, String... scopes) throws OAuthCallException, IOException {
        assert userName != null;
        assert password != null;
        // Username and password are URL-encoded so that characters such as & or + cannot break the
        // form body.
        StringBuilder bodyBuilder = new StringBuilder("grant_type=password&username=").append(WebUtil.urlParamEncode(userName))
            .append("&password=").append(WebUtil.urlParamEncode(password));
        String postBody;
        // Scopes are encoded and joined with "+" (an encoded space), and the trailing "+" left by
        // the loop is cut off: {"a", "b"} gives "&scope=a+b". With no scopes, the parameter is
        // left out.
        if (scopes.length > 0) {
            bodyBuilder.append("&scope=");
            for (int i = 0; i < scopes.length; i++) {
                String s = scopes[i];
                bodyBuilder.append(WebUtil.urlParamEncode(s));
                bodyBuilder.append("+");
                
            }
            postBody = bodyBuilder.substring(0, bodyBuilder.length() - 1);
        } else {
            postBody = bodyBuilder.toString();
        }
        return tokenRequest(idcsURL + TOKEN_URI, getBasicAuth(), postBody);
    }

    public JSONObject getAccessTokenFromCode(String code) throws OAuthCallException, IOException {
        assert code != null;
        
        String postBody = MessageFormat.format(AUTH_CODE_TOKEN_BODY, new Object[] { redirectUri, code });
        return tokenRequest(idcsURL + TOKEN_URI, getBasicAuth(), postBody);
    }
    
    public JSONObject getAccessTokenFromRefreshToken(String refresh) throws OAuthCallException, IOException {
        assert refresh != null;

        String postBody = MessageFormat.format(REFRESH_TOKEN_BODY, new Object[] { refresh });
        return tokenRequest(idcsURL + TOKEN_URI, getBasicAuth(), postBody);
    }

    /**
     * Every grant funnels through here. It sends Basic client credentials and a form-encoded body,
     * with input and output both enabled so that call writes the body and parses the JSON reply.
     */
    private static JSONObject tokenRequest(String tokenUrl, String basicAuth, String postBody) throws OAuthCallException, IOException {
        Map<String, String> headers = new HashMap<>(2);
        headers.put("Authorization", "Basic " + basicAuth);
        headers.put("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
        return call(tokenUrl, headers, "POST", true, true, postBody);
    }

    /**
     * The body is written before connect, and reading the response code completes the exchange.
     * Only status 200 counts as success; any other code, including other 2xx codes, takes the
     * error path.
     */
    private static JSONObject call(String idcsURL, Map<String, String> headers, String method, boolean doInput, boolean doOutput, String body) throws OAuthCallException, IOException {
        URL url = new URL(idcsURL);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod(method);
        conn.setDoInput(doInput);
        conn.setDoOutput(doOutput);

        for (String headerName : headers.keySet()) {
            conn.setRequestProperty(headerName, headers.get(headerName));
        }

        if (doOutput) {
            try (OutputStream out = conn.getOutputStream()) {
                if (body != null) {
                    out.write(body.getBytes());
                }
                out.flush();
            }
        }

        conn.connect();

        int responseCode = conn.getResponseCode();

        if (responseCode == HttpURLConnection.HTTP_OK) {
            if (doInput) {
                // The success body is read as UTF-8 and must be a JSON object.
                return new JSONObject(StreamUtils.toUTF8String(conn.getInputStream()));
            } else {
                return null;
            }
        } else {
            log.error("Response = " + responseCode);
            InputStream error = conn.getErrorStream();
            if (error != null) {
                String errorBody = StreamUtils.toUTF8String(conn.getErrorStream());
                log.error("Response body: " + errorBody);
                
                // An error body carrying "error" and "error_description" becomes an
                // OAuthCallException with those two values. If the body is not JSON, or reading
                // the keys raises JSONException, that exception is swallowed and the generic
                // IOException below is thrown instead.
                try {
                    JSONObject errorJson = new JSONObject(errorBody);
                    OAuthCallException ex = new OAuthCallException(errorJson.getString("error"), errorJson.getString("error_description"));
                    throw ex;
                } catch (JSONException ji) {
                    // Body is not an OAuth error document; fall through to the generic error
                }
            } else {
                log.error("No response body");
            }
            // Reached for every non-200 status that has no usable OAuth error document.
            throw new IOException("Error getting response");
        }
    }

    /**
     * Returns a JSON Web Key Set based on the bearerToken specified
     *
     * @param bearerToken the bearer token
     * @return the JSON Web Key Set
     */
    public JWKSet getJWK(String bearerToken) throws IOException, ParseException {
        // There is no status check here: an error status makes getInputStream throw IOException,
        // and a body that is not a key set makes JWKSet.parse throw ParseException.
        JWKSet jwk = null;
        String authURL = idcsURL + JWK_SIGNING_CERT_URI;

        URL url = new URL(authURL);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setDoInput(true);
        conn.setInstanceFollowRedirects(true);
        conn.setRequestMethod("GET");
        conn.setRequestProperty("Authorization", "Bearer " + bearerToken);
        conn.connect();

        jwk = JWKSet.parse(StreamUtils.toUTF8String(conn.getInputStream()));

        return jwk;
    }
    
    /**
     * Unlike call, a non-200 status here is only logged and null is returned, so callers must
     * check for null.
     */
    public JSONObject getValidateAccessTokenResponse(String accessToken) throws IOException, JSONException {
        URL url = new URL(idcsURL + INTROSPECT_TOKEN_URI);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setDoInput(true);
        conn.setRequestProperty("Authorization", "Basic " + getBasicAuth());
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

        // The token is appended without URL encoding.
        String postBody = "token=" + accessToken;
        try (OutputStream out = conn.getOutputStream()) {
            out.write(postBody.getBytes());
            out.flush();
        }

        conn.connect();

        int responseCode = conn.getResponseCode();
        if (responseCode == HttpURLConnection.HTTP_OK) {
            return new JSONObject(StreamUtils.toUTF8String(conn.getInputStream()));
        } else {
            log.error("Response = " + responseCode);
            InputStream error = conn.getErrorStream();
            if (error != null) {
                log.error("Response body:\n" + StreamUtils.toUTF8String(conn.getErrorStream()));
            } else {
                log.error("No response body");
            }
            return null;
        }
    }

    public String getAuthorizeUrl(String nonce, String... scopes) {
        // The scope list always starts with openid; each non-null extra scope is encoded and added
        // after "+", and null entries are skipped. With nonce "n1" and scopes {"profile", null},
        // the query reads
        // "response_type=code&scope=openid+profile&client_id=...&redirect_uri=...&nonce=n1".
        StringBuilder uriB = new StringBuilder(idcsURL).append("/oauth2/v1/authorize?response_type=code&scope=openid");
        
        for (String scope : scopes) {
            if (scope != null) {
                uriB.append("+").append(WebUtil.urlParamEncode(scope));
            }
        }
        // clientId is appended as is, while redirectUri is URL-encoded.
        uriB.append("&client_id=").append(clientId)
            .append("&redirect_uri=").append(WebUtil.urlParamEncode(redirectUri));
        
        // With a null nonce the parameter is left out entirely.
        if (nonce != null) {
            uriB.append("&nonce=").append(nonce);
        }
        return uriB.toString();
    }
    
    /**
     * Called by init; a non-200 status becomes an OAuthCallException whose description carries the
     * status and any error body.
     */
    public JSONObject openidDiscovery() throws OAuthCallException, MalformedURLException, UnknownHostException, IOException {
        assert idcsURL != null;
        
        URL url = new URL(idcsURL + OPENID_DISCOVERY_URI);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        conn.setDoInput(true);
        conn.connect();
        int responseCode = conn.getResponseCode();
        if (responseCode == HttpURLConnection.HTTP_OK) {
            JSONObject jsonResponse =  new JSONObject(StreamUtils.toUTF8String(conn.getInputStream()));
            log.info(OPENID_DISCOVERY_URI + " response: " + jsonResponse);
            return jsonResponse;
        } else {
            log.error("Response = " + responseCode);
            InputStream error = conn.getErrorStream();
            String errorMsg = "Error: Response " + responseCode;
            if (error != null) {
                errorMsg += ".  Response body:\n" + StreamUtils.toUTF8String(conn.getErrorStream());
            }
            throw new OAuthCallException("Error contacting Auth Server", "Error calling '" + OPENID_DISCOVERY_URI  + "'. Error was " + errorMsg);
        }
    }
    
    /**
     * Sends the same request as openidDiscovery to the other well-known path, but failures surface
     * as IOException; nothing in this class calls it.
     */
    public JSONObject idcsDiscovery() throws IOException {
        URL url = new URL(idcsURL + IDCS_DISCOVERY_URI);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        conn.setDoInput(true);
        conn.connect();
        int responseCode = conn.getResponseCode();
        if (responseCode == HttpURLConnection.HTTP_OK) {
            JSONObject jsonResponse =  new JSONObject(StreamUtils.toUTF8String(conn.getInputStream()));
            log.info(IDCS_DISCOVERY_URI + " response: " + jsonResponse);
            return jsonResponse;
        } else {
            log.error("Response = " + responseCode);
            InputStream error = conn.getErrorStream();
            String errorMsg = "Error: Response " + responseCode;
            if (error != null) {
                errorMsg += ".  Response body:\n" + StreamUtils.toUTF8String(conn.getErrorStream());
            }
            throw new IOException(errorMsg);
        }
    }


    /**
     * Base64-encodes "clientId:secret" using the decoded secret. Decoding failures are rethrown as
     * IOException without the cause attached.
     */
    private String getBasicAuth() throws IOException {
        try {
            return Base64.encodeToString(ByteBuffer.wrap(new String(clientId + ":" + encoder.decode(clientSecretEncoded)).getBytes()));
        } catch (HubEncodingException | HubIncorrectKeyEncodingException e) {
            throw new IOException("Error decoding client secret");
        }
    }
    
    /**
     * Returns an empty list only when the settings and a live token round trip both succeed. All
     * missing settings are reported together before any network call. issuer and openIdAudience
     * are filled only by init, so calling this before init reports both as missing.
     */
    public List<LocalizableMessage> testConnection() {
        List<LocalizableMessage> errors = new ArrayList<>(0);
        if (StringUtils.isEmpty(idcsURL)) {
            errors.add(new LocalizableMessage("IDP is required"));
        }
        if (StringUtils.isEmpty(clientId)) {
            errors.add(new LocalizableMessage("Client id is required"));
        }
        if (StringUtils.isEmpty(clientSecretEncoded)) {
            errors.add(new LocalizableMessage("Client secret is required"));
        }
        if (StringUtils.isEmpty(openIdAudience)) {
            errors.add(new LocalizableMessage("Audience for openid login is required"));
        }
        if (StringUtils.isEmpty(audience)) {
            errors.add(new LocalizableMessage("Audience is required"));
        }
        if (StringUtils.isEmpty(issuer)) {
            errors.add(new LocalizableMessage("Issuer is required"));
        }
        if (StringUtils.isEmpty(redirectUri)) {
            errors.add(new LocalizableMessage("Redirect URL is required"));
        }

        if (errors.size() > 0) {
            return errors;
        }
         
        // A fresh validator is built here instead of reusing the field, so a failed test leaves
        // the connection's own validator untouched.
        OAuthTokenValidator v = new OAuthAccessTokenValidatorJWT(this);
        try {
            v.init();
        } catch (OAuthCallException | IOException | ParseException e) {
            log.error("Could not authenticate with IDP at " + idcsURL, e);
            errors.add(new LocalizableMessage("Could not authenticate with IDP at '{0}'", new Object[]{idcsURL}));
            return errors;
        }
        try {
            JSONObject jResponse = tokenRequest(idcsURL + TOKEN_URI, getBasicAuth(), "grant_type=client_credentials&scope=" + audience + "opa-hub/api");
            String accessToken = jResponse.getString("access_token");
            v.validateAccessToken(accessToken, true);
        } catch (OAuthCallException e) {
            // OAuth error codes are mapped to hints. invalid_scope or unauthorized_client point to
            // the audience, invalid_request points to the id or secret, and anything else is
            // reported with the exception message.
            if (e.getError().contains("invalid_scope") || e.getError().contains("unauthorized_client")) {
                errors.add(new LocalizableMessage("Audience was incorrect for this OAuth Client"));
            } else if (e.getError().contains("invalid_request")) {
                errors.add(new LocalizableMessage("Client Id or Client Secret was incorrect"));
            } else {
                errors.add(new LocalizableMessage("IDCS Call did not succeed: {0}", new Object[] { e.getMessage() }));
            }
        } catch (IOException e) { 
            log.error("Could not authenticate with IDP at " + idcsURL, e);
            errors.add(new LocalizableMessage("Could not authenticate with IDP at '{0}'", new Object[]{idcsURL}));
        }
        
        return errors;
    }
    
    public String getLogoutUrl(String idToken, String postLogout) {
        // The post-logout redirect is URL-encoded; the id token hint is passed as is
        return idcsURL + "/oauth2/v1/userlogout?post_logout_redirect_uri=" + WebUtil.urlParamEncode(postLogout) + "&id_token_hint=" + idToken;
    }
}
