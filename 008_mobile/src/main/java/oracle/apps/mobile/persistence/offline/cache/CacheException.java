/*
 * Unchecked exception carrying a message and optionally a cause, so cache failures need no throws
 * clauses on callers.
 */
package oracle.apps.mobile.persistence.offline.cache;

/**
 * Failure of the offline cache (unchecked).
 */
public class CacheException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public CacheException(String message) {
    super(message);
  }

  public CacheException(String message, Throwable cause) {
    super(message, cause);
  }
}
