// Stand-in for the mobile container's configuration-service progress listener interface.
package oracle.adfmf.config.client;

public interface ProgressListener {
  void updateProgress(String name, String message, float percentage);
}
