// Stand-in for the mobile container's login callback interface.
package oracle.maf.api.authentication;

public interface LoginCallback {
  void loginSuccessful(AuthenticationPlatform platform, long time, int a, int b);
}
