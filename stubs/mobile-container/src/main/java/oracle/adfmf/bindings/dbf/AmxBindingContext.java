// Stand-in for the mobile container's binding context: the names of the bindings of the page in use.
package oracle.adfmf.bindings.dbf;

import java.util.HashSet;
import java.util.Set;

import oracle.adfmf.host.PageDefinitions;

public class AmxBindingContext {
  public Set<String> keySet() {
    return new HashSet<String>(PageDefinitions.bindings().keySet());
  }
}
