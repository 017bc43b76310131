/*
 * Turns the settings collected in an HttpClientRequestBuilder into Apache HttpClient objects.
 * buildClient applies SSL material, timeouts, proxy and user agent to a new client, while
 * buildRequest checks the method, location and body rules and creates the matching request with
 * query parameters, body entity and headers. buildResponse runs the two in that order and hands
 * both to ApacheHttpResponse, which executes the request at once. The class keeps no state between
 * calls.
 */
package com.oracle.determinations.util.http;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.config.SocketConfig;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class ApacheClientBuilder {

    private static final Logger log = LogManager.getLogger(ApacheClientBuilder.class);

    /**
     * Splits a header value such as "text/plain; charset=UTF-8" into "text/plain" and
     * "charset=UTF-8", absorbing spaces after each semicolon.
     */
    private static final Pattern CONTENT_PARAMETER_SPLIT = Pattern.compile(";\\s*");

    private ApacheClientBuilder() {
        // Prevents instantiation
    }

    private static HttpHost makeProxy(String url) {
        // Strip a trailing slash before creating the host
        if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return HttpHost.create(url);
    }

    private static String[] systemProtocols() {
        // Use the configured https.protocols, otherwise the platform defaults
        String protocols = System.getProperty("https.protocols");
        if ((protocols == null) || protocols.trim().isEmpty()) {
            return null;
        }
        // A value like "TLSv1.2 , TLSv1.3" becomes {"TLSv1.2", "TLSv1.3"}; the null return lets
        // the socket factory fall back to the JVM's enabled protocols.
        return protocols.trim().split("\\s*,\\s*");
    }

    private static ContentType makeContentType(String contentType) {

        if (contentType == null) {
            throw new IllegalStateException("Content-Type not specified");
        }

        // "application/json; charset=UTF-8" yields MIME type "application/json" with one pair
        // charset=UTF-8. Each parameter must contain '='; without it nv has one element and nv[1]
        // throws ArrayIndexOutOfBoundsException.
        String[] results = CONTENT_PARAMETER_SPLIT.split(contentType);

        if (results.length > 1) {
            // Parse the content type parameters by hand
            NameValuePair[] pairs = new NameValuePair[results.length - 1];
            for (int i = 1; i < results.length; i++) {
                String[] nv = results[i].split("=", 2);
                pairs[i - 1] = new BasicNameValuePair(nv[0], nv[1]);
            }
            return ContentType.create(results[0], pairs);
        } else {
            return ContentType.create(contentType);
        }
    }

    public static CloseableHttpClient buildClient(HttpClientRequestBuilder requestBuilder) throws IOException {

        try {

            // useSystemProperties makes standard JVM networking properties, such as proxy and
            // default SSL settings, apply unless the steps below override them.
            HttpClientBuilder builder = HttpClients.custom().useSystemProperties();

            if (log.isDebugEnabled()) {
                log.debug("ApacheHttpBuilder: Request " + requestBuilder.getLocation().toString() + ", trust store is "
                        + (requestBuilder.trustStore != null));
            }

            // Only https locations, or a builder with no location yet, get the custom SSL setup;
            // plain http locations skip it.
            if ((requestBuilder.location == null) || ("https".equals(requestBuilder.location.getProtocol()))) {
                // Set the SSL socket factory if a trust store or key store was provided
                if ((requestBuilder.trustStore != null) || (requestBuilder.keyStoreBuilder != null)) {

                    SSLContextBuilder sslContextBuilder = SSLContextBuilder.create();

                    if (requestBuilder.trustStore != null) {
                        // With a null trust strategy the server's certificate chain must validate
                        // against this store.
                        sslContextBuilder.loadTrustMaterial(requestBuilder.trustStore, null);
                        log.debug("Trust store found, using trust store");
                    }

                    if (requestBuilder.keyStoreBuilder != null) {
                        KeyStore.Builder clientStore = requestBuilder.keyStoreBuilder;
                        KeyStore ks = clientStore.getKeyStore();
                        // The store's password comes from its protection parameter and is passed
                        // to loadKeyMaterial, which uses it to unlock the private keys as well.
                        KeyStore.ProtectionParameter protection = clientStore.getProtectionParameter("");

                        if (!(protection instanceof KeyStore.PasswordProtection)) {
                            // We currently only support password based protection of stores
                            throw new KeyStoreException("Cannot retrieve protection password");
                        }

                        KeyStore.PasswordProtection passwordProtection = (KeyStore.PasswordProtection) protection;
                        char[] password = passwordProtection.getPassword();

                        sslContextBuilder.loadKeyMaterial(ks, password);
                        log.debug("Key store found, using key store");
                    }

                    SSLContext sslContext = sslContextBuilder.build();
                    // Combines the built context, the protocol list from systemProtocols, the
                    // default cipher suites (null) and the default hostname verifier.
                    SSLConnectionSocketFactory sslSF = new SSLConnectionSocketFactory(sslContext,
                            systemProtocols(), null,
                            SSLConnectionSocketFactory.getDefaultHostnameVerifier());

                    builder.setSSLSocketFactory(sslSF);
                }
            }

            // Negative timeouts mean not set and keep library defaults; values are milliseconds,
            // and 0 means wait without limit.
            if (requestBuilder.readTimeout >= 0) {
                SocketConfig config = SocketConfig.custom()
                        .setSoTimeout(requestBuilder.readTimeout)
                        .build();
                builder.setDefaultSocketConfig(config);
            }

            RequestConfig.Builder configBuilder = RequestConfig.custom();
            if (requestBuilder.proxyUrl != null) {
                configBuilder.setProxy(makeProxy(requestBuilder.proxyUrl));
            }
            if (requestBuilder.connectTimeout >= 0) {
                configBuilder.setConnectTimeout(requestBuilder.connectTimeout);
            }
            // Proxy and connect timeout go into the default request config, while the read timeout
            // went into the socket config above.
            builder.setDefaultRequestConfig(configBuilder.build());

            if (requestBuilder.userAgent != null) {
                builder.setUserAgent(requestBuilder.userAgent);
            }

            // Compressed content is left to the response to decompress
            builder.disableContentCompression();
            // Authentication results from one exchange are not cached for reuse by later requests
            // on this client.
            builder.disableAuthCaching();

            CloseableHttpClient httpClient = builder.build();

            return httpClient;

        } catch (NoSuchAlgorithmException | KeyStoreException | KeyManagementException
                | UnrecoverableKeyException e) {
            // Security setup failures reach callers as IOException carrying the original message.
            throw new IOException(e.getMessage(), e.getCause());
        }
    }

    /**
     * Appends each queryParams entry to the location's URL, letting URIBuilder encode names and
     * values; parameters already in the location are kept. A URISyntaxException becomes
     * UnsupportedOperationException.
     */
    private static URI makeURIFromBuilder(HttpClientRequestBuilder requestBuilder) throws IOException {

        try {
            URIBuilder builder = new URIBuilder(requestBuilder.location.toString());

            for (Map.Entry<String, String> entry : requestBuilder.queryParams.entrySet()) {

                builder.addParameter(entry.getKey(), entry.getValue());
            }

            return builder.build();

        } catch (URISyntaxException e) {

            throw new UnsupportedOperationException("Cannot create query parameters");
        }
    }

    /**
     * All checks run before any request object exists: location and method must be set, a
     * body-carrying method given a stream needs a content type, and a body-less method must not
     * have a stream.
     */
    public static HttpRequestBase buildRequest(HttpClientRequestBuilder requestBuilder) throws IOException {

        if (requestBuilder.location == null) {
            throw new IllegalStateException("No location specified");
        }
        if (requestBuilder.method == null) {
            throw new IllegalStateException("No method specified");
        }

        if (requestBuilder.method.allowsRequestBody()) {
            if (requestBuilder.inputStream != null) {
                // The data must have a content type
                if (requestBuilder.requestContentType == null) {
                    throw new IllegalStateException(
                            "Cannot write " + requestBuilder.method + " data without content type");
                }
            }
        } else {
            if (requestBuilder.inputStream != null) {
                throw new IllegalStateException("Cannot write data with " + requestBuilder.method + " method");
            }
        }

        HttpRequestBase request;

        // Every branch builds its URI through makeURIFromBuilder, so queryParams apply to all
        // methods.
        switch (requestBuilder.method) {

            case GET:
                request = new HttpGet(makeURIFromBuilder(requestBuilder));
                break;


            case DELETE:
                request = new HttpDelete(makeURIFromBuilder(requestBuilder));
                break;

            case OPTIONS:
                request = new HttpOptions(makeURIFromBuilder(requestBuilder));
                break;

            case HEAD:
                request = new HttpHead(makeURIFromBuilder(requestBuilder));
                break;

            case LIST:
                // Generic request whose method is set to LIST
                request = new HttpRequestBase() {
                    public String getMethod() {
                        return "LIST";
                    }
                };
                request.setURI(makeURIFromBuilder(requestBuilder));
                break;

            case POST: {
                    HttpPost post = new HttpPost(makeURIFromBuilder(requestBuilder));
                    if (requestBuilder.inputStream != null) {
                        // This InputStreamEntity has no declared length, so the body is streamed
                        // as it is read during execution and can be sent only once.
                        ContentType contentType = makeContentType(requestBuilder.requestContentType);
                        post.setEntity(new InputStreamEntity(requestBuilder.inputStream, contentType));
                    }
                    request = post;
                    break;
                }

            case PUT: {
                    HttpPut put = new HttpPut(makeURIFromBuilder(requestBuilder));
                    if (requestBuilder.inputStream != null) {
                        ContentType contentType = makeContentType(requestBuilder.requestContentType);
                        put.setEntity(new InputStreamEntity(requestBuilder.inputStream, contentType));
                    }
                    request = put;
                    break;
                }

            case PATCH: {
                    HttpPatch patch = new HttpPatch(makeURIFromBuilder(requestBuilder));
                    if (requestBuilder.inputStream != null) {
                        ContentType contentType = makeContentType(requestBuilder.requestContentType);
                        patch.setEntity(new InputStreamEntity(requestBuilder.inputStream, contentType));
                    }
                    request = patch;
                    break;
                }

            default:
                throw new UnsupportedOperationException("Unknown request type: " + requestBuilder.method);
        }

        // Add the headers
        ArrayList<Header> headers = new ArrayList<>(requestBuilder.requestParams.size());

        for (int i = 0; i < requestBuilder.requestParams.size(); i++) {

            HttpClientRequestBuilder.HttpHeader httpHeader = requestBuilder.requestParams.get(i);

            // Do not add content types to non-data requests
            if ((!"Content-Type".equals(httpHeader.name)) || (requestBuilder.method.allowsRequestBody())) {
                BasicHeader h = new BasicHeader(httpHeader.name, httpHeader.value);
                headers.add(h);
            }
        }

        Header[] headerArr = new Header[headers.size()];
        headerArr = headers.toArray(headerArr);
        request.setHeaders(headerArr);

        return request;
    }

    /**
     * The request is executed inside the ApacheHttpResponse constructor; closing that response
     * also closes the client built here.
     */
    public static HttpResponse buildResponse(HttpClientRequestBuilder requestBuilder) throws IOException {
        CloseableHttpClient client = buildClient(requestBuilder);
        HttpRequestBase request = buildRequest(requestBuilder);
        return new ApacheHttpResponse(client, request, requestBuilder.method);
    }
}
