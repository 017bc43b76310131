// Stand-in for the mobile container's binding context: the names of the registered data controls and beans.
package oracle.adfmf.bindings.dbf;

import java.util.HashSet;
import java.util.Set;

import oracle.adfmf.framework.model.MafElContext;

public class AmxBindingContext {
  public Set<String> keySet() {
    return new HashSet<String>(MafElContext.getScope("bindings").keySet());
  }
}
