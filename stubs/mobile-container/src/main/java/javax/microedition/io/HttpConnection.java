// Stand-in for the MIDP HTTP connection interface that the mobile container's REST adapter returns.
package javax.microedition.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Unlike MIDP's HttpConnection, it extends no interface and lacks setRequestMethod, header getters
 * and most HTTP_ codes.
 */
public interface HttpConnection {
  int HTTP_OK = 200;

  String getURL();

  void setRequestProperty(String key, String value) throws IOException;

  int getResponseCode() throws IOException;

  String getEncoding();

  InputStream openInputStream() throws IOException;

  DataInputStream openDataInputStream() throws IOException;

  OutputStream openOutputStream() throws IOException;

  DataOutputStream openDataOutputStream() throws IOException;

  void close() throws IOException;
}
