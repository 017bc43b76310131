// Stand-in for the mobile container's credential store: the user of a credential key comes from the
// securityContext scope (userName).
package oracle.maf.api.authentication;

import oracle.adfmf.framework.model.MafElContext;

public class AuthenticationUtility {
  private static final AuthenticationUtility INSTANCE = new AuthenticationUtility();

  public static AuthenticationUtility getInstance() {
    return INSTANCE;
  }

  public AuthenticationPlatform lookupByCredentialStoreKey(String key) {
    Object user = MafElContext.getScope("securityContext").get("userName");
    return user == null ? null : new AuthenticationPlatform(user.toString());
  }
}
