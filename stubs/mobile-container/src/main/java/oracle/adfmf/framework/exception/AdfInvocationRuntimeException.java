// Stand-in for the mobile container's unchecked invocation failure carrying an error code and category.
package oracle.adfmf.framework.exception;

public class AdfInvocationRuntimeException extends RuntimeException {
  private static final long serialVersionUID = 1L;
  private final int errorCode;
  private final String errorCategory;

  public AdfInvocationRuntimeException(String message, int errorCode, String errorCategory) {
    super(message);
    this.errorCode = errorCode;
    this.errorCategory = errorCategory;
  }

  public int getErrorCode() {
    return errorCode;
  }

  public String getErrorCategory() {
    return errorCategory;
  }
}
