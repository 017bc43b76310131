// Stand-in for the mobile container's generic (untyped) row interface.
package oracle.adfmf.util;

public interface GenericType {
  Object getAttribute(String name);
}
