// Stand-in for the mobile container's executor: runs work on container background threads.
package oracle.adfmf.framework.api;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class MafExecutorService {
  private static final ExecutorService executor = Executors.newCachedThreadPool(r -> {
      Thread t = new Thread(() -> {
          AdfmfJavaUtilities.markBackground();
          r.run();
        }, "maf-background");
      t.setDaemon(true);
      return t;
    });

  public static void execute(Runnable runnable) {
    executor.execute(runnable);
  }

  public static Future<?> submit(Runnable runnable) {
    return executor.submit(runnable);
  }
}
