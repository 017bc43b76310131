// Stand-in for the mobile container's authenticated identity.
package oracle.maf.api.authentication;

public class AuthenticationPlatform {
  private final String userName;

  public AuthenticationPlatform(String userName) {
    this.userName = userName;
  }

  public String getUserName() {
    return userName;
  }
}
