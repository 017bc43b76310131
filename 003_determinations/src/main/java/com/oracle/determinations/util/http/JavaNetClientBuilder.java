/*
 * Turns an HttpClientRequestBuilder into an open HttpURLConnection and wraps it as an
 * HttpResponse. buildRequest first validates the location, the method and the body rules. It then
 * builds the URL with encoded query parameters and opens it directly or through an HTTP proxy
 * parsed from a URL string. On HTTPS it installs an SSL socket factory from the builder's key and
 * trust stores, and it applies timeouts, the method, headers and finally the request body. The
 * body is written last because the connection is committed once its output stream is opened.
 * buildResponse chains buildRequest into a JavaNetHttpResponse.
 */
package com.oracle.determinations.util.http;

import com.oracle.determinations.util.io.StreamUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Helper class to build client-side HTTP requests
 */
public final class JavaNetClientBuilder
{
    private static final Logger log = LogManager.getLogger(JavaNetClientBuilder.class);

    private JavaNetClientBuilder()
    {
    }

    private static Proxy makeProxy(String url)
    {
        if (url.endsWith("/"))
        {
            url = url.substring(0, url.length() - 1);
        }

        String text = url;
        String scheme = null;
        int schemeIdx = text.indexOf("://");

        if (schemeIdx > 0)
        {
            scheme = text.substring(0, schemeIdx);
            text = text.substring(schemeIdx + 3);
        }

        int port = ("https".equals(scheme)) ? 443 : 80;
        int portIdx = text.lastIndexOf(":");

        if (portIdx > 0)
        {
            try
            {
                port = Integer.parseInt(text.substring(portIdx + 1));
            }
            catch (final NumberFormatException ex)
            {
                throw new IllegalArgumentException("Invalid HTTP host: " + text);
            }
            text = text.substring(0, portIdx);
        }

        SocketAddress addr = new InetSocketAddress(text, port);
        return new Proxy(Proxy.Type.HTTP, addr);
    }

    private static URL makeURLFromBuilder(final HttpClientRequestBuilder requestBuilder)
            throws IOException
    {
        final StringBuilder builder = new StringBuilder(requestBuilder.location.toString());
        final Map<String, String> params = requestBuilder.queryParams;
        if (!params.isEmpty())
        {
            boolean first = builder.indexOf("?") < 0;
            for (Map.Entry<String, String> entry : params.entrySet())
            {
                if (first)
                {
                    builder.append("?");
                    first = false;
                }
                else
                {
                    builder.append("&");
                }
                builder.append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                        .append("=")
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        }

        return new URL(builder.toString());
    }

    /**
     * Builds a new {@code HttpURLConnection} object with the provided parameters.
     *
     * @param requestBuilder request and connection parameters
     * @return newly created {@code HttpURLConnection} instance
     * @throws IOException on HTTP connection errors
     */
    public static HttpURLConnection buildRequest(final HttpClientRequestBuilder requestBuilder)
            throws IOException
    {
        // Checks run before anything is opened, so a missing location or method fails fast with
        // IllegalStateException and no connection is created.
        if (requestBuilder.location == null)
        {
            throw new IllegalStateException("No location specified");
        }

        if (requestBuilder.method == null)
        {
            throw new IllegalStateException("No method specified");
        }

        // Methods that allow a body need a content type whenever a body is supplied, and methods
        // that do not allow one reject any body.
        if (requestBuilder.method.allowsRequestBody())
        {
            if (requestBuilder.inputStream != null && requestBuilder.requestContentType == null)
            {
                throw new IllegalStateException("Cannot write " + requestBuilder.method +
                                                " data without content type");
            }
        }
        else if (requestBuilder.inputStream != null)
        {
            throw new IllegalStateException("Cannot write data with " + requestBuilder.method +
                                            " method");
        }

        final URL url = makeURLFromBuilder(requestBuilder);
        final HttpURLConnection connection;
        if (requestBuilder.proxyUrl == null)
        {
            connection = (HttpURLConnection)url.openConnection();
        }
        else
        {
            connection = (HttpURLConnection)url.openConnection(makeProxy(requestBuilder.proxyUrl));
        }

        if (log.isDebugEnabled())
        {
            log.debug("JavaNetBuilder: Request " + requestBuilder.getLocation().toString() +
                      ", trust store is " + (requestBuilder.trustStore != null) +
                      ", connection class is " + connection.getClass().toString());
        }

        // Custom TLS material is applied only when a store is configured and the URL actually
        // produced an HTTPS connection; otherwise the JVM's default socket factory stays in place.
        if ((requestBuilder.trustStore != null || requestBuilder.keyStoreBuilder != null) &&
            connection instanceof HttpsURLConnection)
        {
            try
            {
                HttpsURLConnection httpsConn = (HttpsURLConnection)connection;
                KeyStore.Builder clientStore = requestBuilder.keyStoreBuilder;
                KeyManager[] kms = null;

                if (clientStore != null)
                {
                    KeyManagerFactory kmf = KeyManagerFactory.getInstance(
                            KeyManagerFactory.getDefaultAlgorithm());
                    KeyStore ks = clientStore.getKeyStore();

                    // The client key store must be password-protected because
                    // KeyManagerFactory.init needs the password to unlock the keys; other
                    // protection types end in a KeyStoreException.
                    KeyStore.ProtectionParameter protection
                            = clientStore.getProtectionParameter("");
                    if (!(protection instanceof KeyStore.PasswordProtection))
                    {
                        throw new KeyStoreException("Cannot retrieve protection password");
                    }
                    KeyStore.PasswordProtection passwordProtection
                            = (KeyStore.PasswordProtection)protection;

                    char[] password = passwordProtection.getPassword();
                    kmf.init(ks, password);
                    kms = kmf.getKeyManagers();
                }

                KeyStore trustStore = requestBuilder.trustStore;
                TrustManager[] tms = null;
                if (trustStore != null)
                {
                    TrustManagerFactory tmf = TrustManagerFactory
                            .getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    tmf.init(trustStore);
                    tms = tmf.getTrustManagers();
                }

                SSLContext sslContext = SSLContext.getInstance("TLS");
                // A null key manager or trust manager array lets that side fall back to the JSSE
                // defaults, so one store can be supplied without the other.
                sslContext.init(kms, tms, null);

                SSLSocketFactory sslSF = sslContext.getSocketFactory();
                httpsConn.setSSLSocketFactory(sslSF);
            }
            catch (NoSuchAlgorithmException | KeyStoreException | KeyManagementException
                    | UnrecoverableKeyException e)
            {
                // Key store and TLS set-up failures are rethrown as IOException, keeping
                // buildRequest's single checked exception type while preserving the cause.
                throw new IOException(e.getClass().toString() + ": " + e.getMessage(), e);
            }
        }

        // A negative timeout leaves the connection's own default in place; zero is passed on and
        // means no timeout.
        if (requestBuilder.connectTimeout >= 0)
        {
            connection.setConnectTimeout(requestBuilder.connectTimeout);
        }

        if (requestBuilder.readTimeout >= 0)
        {
            connection.setReadTimeout(requestBuilder.readTimeout);
        }

        connection.setDoInput(true);
        if (requestBuilder.inputStream != null)
        {
            connection.setDoOutput(true);
        }
        // Caching is disabled so that every request reaches the server.
        connection.setUseCaches(false);
        switch (requestBuilder.method)
        {
        case GET:
        case POST:
        case PUT:
        case DELETE:
        case OPTIONS:
        case HEAD:
            connection.setRequestMethod(requestBuilder.method.toString());
            break;

        // HttpURLConnection rejects methods outside its fixed set, so PATCH and LIST are sent as
        // POST with the real method named in an override header.
        case PATCH:
        case LIST:
            connection.setRequestMethod("POST");
            connection.setRequestProperty("X-HTTP-Method-Override",
                                          requestBuilder.method.toString());
            break;

        default:
            throw new UnsupportedOperationException("Unknown request type: " +
                                                    requestBuilder.method);
        }

        if (requestBuilder.userAgent != null)
        {
            connection.setRequestProperty("User-Agent", requestBuilder.userAgent);
        }

        // Headers are applied in list order, so a later header with the same name replaces an
        // earlier one. Content-Type is skipped for methods that carry no body.
        for (int i = 0; i < requestBuilder.requestParams.size(); i++)
        {
            final HttpClientRequestBuilder.HttpHeader httpHeader = requestBuilder.requestParams.get(i);
            if (!"Content-Type".equals(httpHeader.name) || requestBuilder.method.allowsRequestBody())
            {
                connection.setRequestProperty(httpHeader.name, httpHeader.value);
            }
        }

        // The body is copied last because opening the output stream starts the request, after
        // which the method and headers can no longer be changed.
        if (requestBuilder.inputStream != null)
        {
            OutputStream outStream = connection.getOutputStream();
            StreamUtils.copyStream(requestBuilder.inputStream, outStream);
        }

        return connection;
    }

    /**
     * Create a new {@code HttpResponse} object with the given {@code HttpClientRequestBuilder}
     * object.
     *
     * @param requestBuilder request to run
     * @return newly created {@link HttpResponse} object
     * @throws IOException on HTTP connection exceptions
     */
    public static HttpResponse buildResponse(final HttpClientRequestBuilder requestBuilder)
            throws IOException
    {
        // The request is opened and sent before the response object is created, so any connection
        // or write error surfaces here as an IOException.
        return new JavaNetHttpResponse(buildRequest(requestBuilder),
                                       requestBuilder.method);
    }
}
