// Stand-in for the mobile container's model access: evaluates EL expressions into name/value pairs.
package oracle.adfmf.framework.api;

import oracle.adfmf.framework.contract.adf.NameValuePair;

public class Model {
  public NameValuePair[] getValue(String[] expressions) {
    NameValuePair[] result = new NameValuePair[expressions.length];
    for (int i = 0; i < expressions.length; i++) {
      Object value = AdfmfJavaUtilities.getELValue(expressions[i]);
      result[i] = new NameValuePair(expressions[i], value == null ? null : value.toString());
    }
    return result;
  }
}
