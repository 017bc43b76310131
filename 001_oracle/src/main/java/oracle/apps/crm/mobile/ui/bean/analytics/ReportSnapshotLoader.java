/*
 * Loads the HTML snapshot of an analytics report, showing a per-user cached copy at once and
 * refreshing it in the background. loadReportSnapshot finds the report in the data control's
 * per-entity map, reads the cache file for ANALYSIS and DASHBOARD reports, and pushes any hit into
 * the page-flow EL values. It then queues a ReportSnapshotFetchThread on a shared pool unless this
 * loader has already fetched that key. The task downloads or builds the content, stores it on the
 * report, writes the cache and updates the same EL values. Cache reads and writes are synchronized
 * on the loader and use one path scheme: the SHA-256 of the report path plus ".html" under the
 * user's snapshots directory.
 */
package oracle.apps.crm.mobile.ui.bean.analytics;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.mobile.persistence.offline.OfflineException;
import oracle.apps.mobile.util.Utility;

public class ReportSnapshotLoader {
  // number of threads to handle multiple requests concurrently
  private static final int NUM_CONCURRENT_THREADS = 3;
  private AnalyticsReports dataControl;
  private BIConnectionSupport biConnectionSupport;
  /**
   * Report keys whose fetch finished without an exception in this loader; a true entry stops
   * loadReportSnapshot from queuing another fetch for that key.
   */
  private Map<String, Boolean> snapshotAccessMap;

  // Thread pool for fetching the report snapshot
  private static ExecutorService executor = Executors.newFixedThreadPool(NUM_CONCURRENT_THREADS);

  public ReportSnapshotLoader(AnalyticsReports dataControl) {
    this.dataControl = dataControl;
    this.biConnectionSupport = dataControl.getBiConnectionSupport();
    snapshotAccessMap = new HashMap<String, Boolean>();
  }

  /**
   * Returns silently when the entity has no report map, the key has no report, or the report has
   * no path.
   */
  public void loadReportSnapshot(String userName, String entityName, String key) {
    Map<String, AnalyticsReport> reportsMap = dataControl.reportMapsCache.get(entityName);
    if (reportsMap != null) {
      AnalyticsReport report = reportsMap.get(key);
      if (report != null) {
        if (report.getReportPath() == null) {
          return;
        }
        String contentFromCache = null;

        try {
          if (report.getReportType() == AnalyticsReport.ANALYSIS ||
              report.getReportType() == AnalyticsReport.DASHBOARD) {
            // read cache
            contentFromCache = readReportSnapshotFromCache(userName, report);
          }
        } catch (Exception e) {
          // Any failure while reading the cache counts as a miss, so the background fetch below
          // still runs.
          contentFromCache = null;
        }

        if (contentFromCache != null) {
          report.setReportSnapshotHtmlContent(contentFromCache);
          report.setReportSnapshotHtmlLoaded(true);
          AdfmfJavaUtilities.setELValue("#{pageFlowScope.iframeContent}", report.getReportSnapshotHtmlContent());
          AdfmfJavaUtilities.setELValue("#{pageFlowScope.isContentLoaded}", true);
        }  
        
        // A null entry means never fetched. Example: the first open of key A shows the cached copy
        // and queues a fetch; after that fetch succeeds, opening A again shows only the cached
        // copy.
        Boolean shouldFetch = snapshotAccessMap.get(key);
        if (shouldFetch == null || !shouldFetch) {
          // load snapshot in the background
          FutureTask<String> task = new FutureTask<String>(new ReportSnapshotFetchThread(userName, report, true));
          executor.submit(task);
        }
      }
    }
  }

  /**
   * Runs one snapshot load on a pool thread; updateToUI decides whether the loaded content is
   * pushed into the page-flow EL values.
   */
  class ReportSnapshotFetchThread implements Callable<String> {
    private AnalyticsReport report;
    private String userName;
    private boolean updateToUI;

    public ReportSnapshotFetchThread(String userName, AnalyticsReport report, boolean updateToUI) {
      this.userName = userName;
      this.report = report;
      this.updateToUI = updateToUI;
    }

    /**
     * On an exception it passes an empty message and the exception to errorCallback and returns
     * "FAILED". Otherwise it flushes data change events so the page picks up the EL values set
     * during the load.
     */
    @Override
    public String call() {
      try {
        loadReportSnapshotContent(report);
      } catch (Exception e) {
        dataControl.errorCallback("", e);
        return "FAILED";
      }
      AdfmfJavaUtilities.flushDataChangeEvent();
      return "SUCCESS";
    }

    public void loadReportSnapshotContent(AnalyticsReport report) throws Exception {
      if (report != null) {
        if (report.getReportPath() == null) {
          return;
        }

        // The same relative URI serves as the SOAP page path for ANALYSIS and DASHBOARD reports,
        // and as the suffix of the MAD URL.
        String reportSnapshotURI = biConnectionSupport.resolveReportSnapshotRelativeURI(report);

        try {
          // The connection name depends on whether SSO is enabled.
          if (report.getReportType() == AnalyticsReport.ANALYSIS ||
              report.getReportType() == AnalyticsReport.DASHBOARD) {
            // Download the HTML page via SOAP
            String reportSnapshotContent =
              AnalyticsSoapServiceClient.getPageContent(Utility.getSupportedConnectionName(Utility.isSSOEnabled() ? 
                "BIPresentationServerSSO" :
                "BIPresentationServer"), reportSnapshotURI);
            report.setReportSnapshotHtmlContent(reportSnapshotContent);
            report.setReportSnapshotHtmlLoaded(true);
            // The cache write comes before the UI update, so an IOException here skips the EL
            // values and the snapshotAccessMap entry, and call() reports "FAILED".
            writeReportSnapshotToCache(userName, report);

            if (updateToUI) {
              AdfmfJavaUtilities.setELValue("#{pageFlowScope.iframeContent}", report.getReportSnapshotHtmlContent());
              AdfmfJavaUtilities.setELValue("#{pageFlowScope.isContentLoaded}", true);
            }
          } else if (report.getReportType() == AnalyticsReport.MAD) {            
            // The snapshot is the relative URI resolved against the BIMobileApp endpoint.
            String endpointURL = biConnectionSupport.getBIMobileAppEndpoint();
            // The strings are joined as they are, so endpoint E and URI U give E followed by U
            // with no separator added.
            report.setReportSnapshotHtmlContent(endpointURL + reportSnapshotURI);
            report.setReportSnapshotHtmlLoaded(true);

            if (updateToUI) {
              AdfmfJavaUtilities.setELValue("#{pageFlowScope.iframeContent}", report.getReportSnapshotHtmlContent());
              AdfmfJavaUtilities.setELValue("#{pageFlowScope.isContentLoaded}", true);
            }
          }
          
          // Also reached for report types outside both branches, which marks them fetched although
          // no content was set.
          snapshotAccessMap.put(report.getKey(), true);
        } catch (OfflineException e) {
          // Flags the error on the page and flushes at once, then rethrows so call() also sends it
          // to errorCallback.
          AdfmfJavaUtilities.setELValue("#{pageFlowScope.isContentError}", true);
          AdfmfJavaUtilities.flushDataChangeEvent();
          throw e;
        }
      }
    }
  }

  /**
   * Returns null when no cache file exists. Because the name is a hash of the report path, reports
   * with the same path share one file within a user's directory.
   */
  public synchronized String readReportSnapshotFromCache(String userName, AnalyticsReport report) throws IOException {
    String cacheFileName = AnalyticsUtil.hashSHA256(report.getReportPath()) + ".html";
    StringBuilder fileContents = new StringBuilder(1024);
    Path cacheFileNamePath = Paths.get(AdfmfJavaUtilities.getDirectoryPathRoot(2), "AnalyticsReports", userName, "snapshots", cacheFileName);

    if (Files.exists(cacheFileNamePath)) {
      try (BufferedReader reader = Files.newBufferedReader(cacheFileNamePath, StandardCharsets.UTF_8)) {
        char[] buffer = new char[1024];
        int count;
        while ((count = reader.read(buffer)) != -1) {
          // Read as characters so line breaks are kept and the HTML matches the file exactly.
          fileContents.append(buffer, 0, count);
        }
      }
      return fileContents.toString();
    } else {
      return null;
    }
  }

  /**
   * Writes nothing when the report is not marked loaded or its content is null or empty. An
   * existing file is replaced with the new content.
   */
  public synchronized void writeReportSnapshotToCache(String userName, AnalyticsReport report) throws IOException {
    String cacheFileName = AnalyticsUtil.hashSHA256(report.getReportPath()) + ".html";
    Path cacheDir =
      Paths.get(AdfmfJavaUtilities.getDirectoryPathRoot(2), "AnalyticsReports", userName, "snapshots");

    if (report == null || !report.isReportSnapshotHtmlLoaded() || report.getReportSnapshotHtmlContent() == null || report.getReportSnapshotHtmlContent().isEmpty()) {
      return;
    }

    // The result of mkdirs is ignored; the existence check below decides whether to write.
    cacheDir.toFile().mkdirs();

    if (cacheDir.toFile().exists()) {
      Path cacheFileNamePath = cacheDir.resolve(cacheFileName);
      try (BufferedWriter writer = Files.newBufferedWriter(cacheFileNamePath, StandardCharsets.UTF_8)) {
        writer.write(report.getReportSnapshotHtmlContent());
      }
    }
  }
}
