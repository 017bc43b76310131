/*
 * An abstract holder of a result or an exception. The plain constructor leaves both null, the
 * other sets only the error, and only the result can change later.
 */
package oracle.apps.mobile.persistence;

/**
 * Result of a persistence action: the parsed result, or the error that prevented it.
 */
public abstract class Response {
  protected Object result;
  protected Exception error;

  public Response() {
  }

  public Response(Exception error) {
    this.error = error;
  }

  public Object getResult() {
    return result;
  }

  public void setResult(Object result) {
    this.result = result;
  }

  public Exception getError() {
    return error;
  }
}
