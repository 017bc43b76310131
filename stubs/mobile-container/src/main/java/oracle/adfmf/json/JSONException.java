// Stand-in for the mobile container's JSON exception (the container's JSON classes are thin wrappers over org.json).
package oracle.adfmf.json;

public class JSONException extends org.json.JSONException {
  private static final long serialVersionUID = 1L;

  public JSONException(String message) {
    super(message);
  }

  public JSONException(Throwable cause) {
    super(cause.getMessage(), cause);
  }
}
