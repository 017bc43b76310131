// Stand-in for the mobile container's HTTP connection: an HttpConnection over java.net.HttpURLConnection.
package oracle.maf.api.dc.ws.rest;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.microedition.io.HttpConnection;

public class UrlHttpConnection implements HttpConnection {
  private final HttpURLConnection connection;

  public UrlHttpConnection(String method, String url) throws IOException {
    connection = (HttpURLConnection) new URL(url).openConnection();
    connection.setRequestMethod(method);
    connection.setConnectTimeout(Integer.getInteger("mobile.container.connectTimeout", 15000));
    connection.setReadTimeout(Integer.getInteger("mobile.container.readTimeout", 60000));
  }

  HttpURLConnection getConnection() {
    return connection;
  }

  @Override
  public String getURL() {
    return connection.getURL().toString();
  }

  @Override
  public void setRequestProperty(String key, String value) {
    connection.setRequestProperty(key, value);
  }

  @Override
  public int getResponseCode() throws IOException {
    return connection.getResponseCode();
  }

  @Override
  public String getEncoding() {
    return connection.getContentEncoding();
  }

  @Override
  public InputStream openInputStream() throws IOException {
    return connection.getInputStream();
  }

  @Override
  public DataInputStream openDataInputStream() throws IOException {
    return new DataInputStream(openInputStream());
  }

  @Override
  public OutputStream openOutputStream() throws IOException {
    connection.setDoOutput(true);
    return connection.getOutputStream();
  }

  @Override
  public DataOutputStream openDataOutputStream() throws IOException {
    return new DataOutputStream(openOutputStream());
  }

  @Override
  public void close() {
    connection.disconnect();
  }
}
