// Stand-in for the mobile container's REST service adapter: real HTTP over HttpURLConnection to the
// endpoint that the container settings name for each connection (connection.<name>=<base url>).
package oracle.maf.api.dc.ws.rest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.io.HttpConnection;

import oracle.adfmf.host.Host;

public class RestServiceAdapter {
  private final Map<String, String> requestProperties = new LinkedHashMap<>();
  private String connectionName;
  private String endpointConnection;
  private String requestMethod = "GET";
  private String requestURI = "";
  private int retryLimit;
  private int responseStatus;
  private Map<String, String> responseHeaders = new HashMap<>();

  public void clearRequestProperties() {
    requestProperties.clear();
  }

  public void addRequestProperty(String key, String value) {
    requestProperties.put(key, value);
  }

  /** Names the connection the adapter's requests go through. */
  public void setConnectionName(String connectionName) {
    this.connectionName = connectionName;
    this.endpointConnection = connectionName;
  }

  public String getConnectionName() {
    return connectionName;
  }

  /** The base URL of a named connection; the adapter's requests then go through that connection. */
  public String getConnectionEndPoint(String name) {
    String endpoint = Host.getConnection(name);
    if (endpoint == null) {
      throw new IllegalArgumentException("no endpoint for connection " + name + " in the container settings");
    }
    endpointConnection = name;
    return endpoint;
  }

  public void setRequestMethod(String method) {
    this.requestMethod = method;
  }

  public void setRequestType(String method) {
    this.requestMethod = method;
  }

  public void setRequestURI(String uri) {
    this.requestURI = uri;
  }

  public void setRetryLimit(int retryLimit) {
    this.retryLimit = retryLimit;
  }

  /** Opens a connection to a full URL with the adapter's request properties and the given headers. */
  public HttpConnection getHttpConnection(String method, String url, Map headers) throws IOException {
    UrlHttpConnection connection = new UrlHttpConnection(method, Host.routeThroughConnection(endpointConnection, url));
    for (Map.Entry<String, String> property : requestProperties.entrySet()) {
      connection.setRequestProperty(property.getKey(), property.getValue());
    }
    if (headers != null) {
      for (Object entry : headers.entrySet()) {
        Map.Entry<?, ?> header = (Map.Entry<?, ?>) entry;
        connection.setRequestProperty(String.valueOf(header.getKey()), String.valueOf(header.getValue()));
      }
    }
    return connection;
  }

  /** Sends the request of a connection and returns the reply body; an error status throws IOException. */
  public InputStream getInputStream(HttpConnection connection) throws IOException {
    UrlHttpConnection c = (UrlHttpConnection) connection;
    try {
      responseStatus = c.getResponseCode();
    } finally {
      responseHeaders = new HashMap<>();
      for (Map.Entry<String, List<String>> header : c.getConnection().getHeaderFields().entrySet()) {
        if (header.getKey() != null && !header.getValue().isEmpty()) {
          responseHeaders.put(header.getKey().toLowerCase(), header.getValue().get(0));
        }
      }
    }
    return c.openInputStream();
  }

  public String getResponseHeader(String name) {
    return responseHeaders.get(name.toLowerCase());
  }

  public Map<String, String> getResponseHeaders() {
    return responseHeaders;
  }

  public int getResponseStatus() {
    return responseStatus;
  }

  /** Sends the configured request (connection endpoint + request URI) with the payload; returns the body. */
  public String send(String payload) throws Exception {
    return new String(sendReceive(payload), StandardCharsets.UTF_8);
  }

  public byte[] sendReceive(String payload) throws Exception {
    try (InputStream in = sendRequest(payload)) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      in.transferTo(out);
      return out.toByteArray();
    }
  }

  public InputStream sendRequest(String payload) throws Exception {
    String url = getConnectionEndPoint(connectionName) + (requestURI == null ? "" : requestURI);
    IOException last = null;
    for (int attempt = 0; attempt <= retryLimit; attempt++) {
      try {
        HttpConnection connection = getHttpConnection(requestMethod, url, null);
        if (payload != null && payload.length() > 0) {
          OutputStream out = connection.openOutputStream();
          out.write(payload.getBytes(StandardCharsets.UTF_8));
          out.close();
        }
        return getInputStream(connection);
      } catch (IOException e) {
        last = e;
      }
    }
    throw last;
  }
}
