/*
 * Builds the list of dashboard report pairs from reports stored in the offline cache, and opens
 * local files with a device viewer. Each getBiAnalyticsReport call looks up cached tile documents,
 * reads each tile's saved HTML from disk, looks for exactly one matching "Detail_" document, and
 * wraps both into a BIAnalyticsReport. The new list is stored in biAnalyticsReport through the
 * setter, and the getter returns that field. A failed rebuild therefore leaves the previous list
 * in place. launchFile is static and does not touch the list; it picks a container JavaScript
 * function by the device OS.
 */
package oracle.apps.crm.vertical.cg.ui.bean.analytics;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import oracle.adf.model.datacontrols.device.DeviceManager;
import oracle.adf.model.datacontrols.device.DeviceManagerFactory;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.java.beans.PropertyChangeListener;
import oracle.adfmf.java.beans.PropertyChangeSupport;
import oracle.apps.crm.vertical.cg.ui.analytics.BIAnalyticsAttrBean;
import oracle.apps.crm.vertical.cg.ui.analytics.BIAnalyticsReport;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.mobile.persistence.offline.cache.DocumentDescrip;
import oracle.apps.mobile.persistence.offline.cache.OfflineCache;

public class AnalyticsDashboardBean {
        
        List<BIAnalyticsAttrBean> bianalyticsattr = new ArrayList();
        List<String> biTileReports = new ArrayList<String>();

        /**
         * Holds the list last built by getBiAnalyticsReport or passed to the setter. It starts
         * empty, so the getter returns null only if the setter was given null.
         */
        List<BIAnalyticsReport> biAnalyticsReport = new ArrayList<BIAnalyticsReport>();
                
        private PropertyChangeSupport _propertyChangeSupport =
            new PropertyChangeSupport(this);        
        private final Class LOG_CLASS = getClass();
        private static final Class STATIC_LOG_CLASS =    AnalyticsDashboardBean.class;


    public void addPropertyChangeListener(PropertyChangeListener l) {
        _propertyChangeSupport.addPropertyChangeListener(l);
    }

    public void removePropertyChangeListener(PropertyChangeListener l) {
        _propertyChangeSupport.removePropertyChangeListener(l);
    }
    public void setBiAnalyticsReport(List<BIAnalyticsReport> biAnalyticsReport) {
        this.biAnalyticsReport = biAnalyticsReport;
    }

    /**
     * Rebuilds the list from the offline cache on every call, so each read rereads all report
     * files from disk.
     */
    public List<BIAnalyticsReport> getBiAnalyticsReport() {
        final String LOG_METHOD = "getBiAnalyticsReport()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
                                             
        try {
            OfflineCache mOfflineCache =new OfflineCache();
            ArrayList<DocumentDescrip> mListOfReports =
                (ArrayList)mOfflineCache.getDocument("Tile","startsWith");
            List<BIAnalyticsReport> mBIAnalyticsReportList =
                new ArrayList<BIAnalyticsReport>();

            // A null or empty lookup result skips the loop, so an empty list is stored and
            // returned.
            if(mListOfReports != null && mListOfReports.size() > 0){
                for (DocumentDescrip mTileDocumentDescrip : mListOfReports) {
                    String mTileReportUIName = null;
                    String mTileHTMLString = null;
                    String mDetailReportUIName = null;
                    String mDetailHTMLString = null;

                    String tileReportName =
                        mTileDocumentDescrip.getDocumentName();

                    // Keeps only the text after the last underscore: "Tile_Q1_Sales" gives
                    // "Sales". A name with no underscore is kept whole, because lastIndexOf
                    // returns -1 and the substring starts at 0.
                    mTileReportUIName =
                            tileReportName.substring(tileReportName.lastIndexOf("_") +
                                                     1);

                    mTileHTMLString =
                            readDataFromHMTL(mTileDocumentDescrip.getFilePath());

                    // The suffix is prefixed with "Detail_", so "Sales" is looked up as
                    // "Detail_Sales".
                    ArrayList<DocumentDescrip> detailReport =
                        (ArrayList)mOfflineCache.getDocument("Detail_"+
                                                                mTileReportUIName,
                                                                "equals");
                    // Only a single match is used. No match, or several, leaves both detail fields
                    // null.
                    if (detailReport != null && detailReport.size() == 1) {

                        DocumentDescrip mDetailDocumentDescrip =
                            detailReport.get(0);

                        String detailReportName =
                            mDetailDocumentDescrip.getDocumentName();

                        mDetailReportUIName =
                                detailReportName.substring(detailReportName.lastIndexOf("_") +
                                                           1);

                        mDetailHTMLString =
                                readDataFromHMTL(mDetailDocumentDescrip.getFilePath());
                    }
                    // A tile is added even without a detail, with a null detail name and null
                    // detail HTML.
                    mBIAnalyticsReportList.add(new BIAnalyticsReport(mTileReportUIName,
                                                                     mTileHTMLString,
                                                                     mDetailReportUIName,
                                                                     mDetailHTMLString));
                }

            }
            // Reached only when no exception occurred. A failure inside the loop skips this line,
            // so entries built so far are dropped and the earlier list is kept.
            setBiAnalyticsReport(mBIAnalyticsReportList);
        } catch (Exception e) {
             CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        
        return biAnalyticsReport;
    }

    /*
     Common method for reading an HTML file    
     */
    private String readDataFromHMTL(String filePath) {
        final String LOG_METHOD = "readDataFromHMTL()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        // Starts empty, so an unreadable file yields an empty string, or the text read before the
        // error, but never null.
        String content = "";
        BufferedReader in;
        try {
            in = new BufferedReader(new FileReader(filePath));
            String str;
            while ((str = in.readLine()) != null) {
                // Lines are joined with no separator, so line breaks are lost: "a\nb" in the file
                // becomes "ab".
                content = content + str;
            }

            in.close();
        } catch (IOException e) {
             CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        
        return content;
    }
    
    /**
     * Opens dirLocation + fileName through a container JavaScript function chosen by the device
     * OS. The two parts are joined directly, so dirLocation needs a trailing separator.
     */
    public static void launchFile(String  dirLocation,String fileName){
                    final String LOG_METHOD = "launchFile()";
                    CommonLoggingUtils.logMethodEntry(STATIC_LOG_CLASS, LOG_METHOD);
                
                    DeviceManager dm =
                        DeviceManagerFactory.getDeviceManager();
                    try {
                        // OS names are compared case-insensitively. Any OS other than iOS or
                        // Android only logs entry and exit.
                        if (dm.getOs().equalsIgnoreCase("IOS")) {
                            CommonLoggingUtils.logInfo(STATIC_LOG_CLASS, LOG_METHOD,
                                                       "Inside launchFile IOS,launch file with: file://"+dirLocation + fileName);
                            AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                                      "openWithSynopsis",
                                                                                      new Object[] { "file://"+dirLocation +
                                                                                                     fileName });
                        } else if (dm.getOs().equalsIgnoreCase("ANDROID")) {
                            CommonLoggingUtils.logInfo(STATIC_LOG_CLASS, LOG_METHOD,
                                                       "Inside launchFile Android,launch file with: file://"+dirLocation + fileName);

                            AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                                      "openWithSynopsisAndroid",
                                                                                      new Object[] { dirLocation +
                                                                                                     fileName });
                        }
                        
                    } catch (Exception e) {
                        // Exceptions from the device manager or the container call are logged and
                        // not rethrown.
                        CommonLoggingUtils.logException(STATIC_LOG_CLASS, LOG_METHOD, e);
                    }

                    CommonLoggingUtils.logMethodExit(STATIC_LOG_CLASS, LOG_METHOD);
                }
}
