// Stand-in for the mobile container's checked exception of a failed data-control invocation.
package oracle.adfmf.framework.exception;

public class AdfInvocationException extends Exception {
  private static final long serialVersionUID = 1L;

  public AdfInvocationException(String message) {
    super(message);
  }

  public AdfInvocationException(Throwable cause) {
    super(cause);
  }
}
