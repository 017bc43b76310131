/*
 * Runs as a background task that downloads dashboard reports from a BI server and stores them as
 * HTML files registered in the offline cache. run first clears the local report directory and
 * reads the catalog folder from the user's profile options. It then asks the web catalog service
 * for that folder's items and fetches each item's HTML snapshot. Each snapshot is written to disk
 * and its name and path are recorded in OfflineCache. The BI session id is kept in biSessionId and
 * reused once set; it goes into each snapshot URL and, with SSO, into the SOAP request. Errors are
 * logged and end the run without being rethrown.
 */
package oracle.apps.crm.vertical.cg.ui.bean.analytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.apps.crm.vertical.cg.ui.analytics.BIAnalyticsAttrBean;
import oracle.apps.crm.vertical.cg.ui.analytics.BIAnalyticsSoapConnection;
import oracle.apps.crm.vertical.cg.ui.analytics.BIAnalyticsUtility;
import oracle.apps.crm.vertical.cg.ui.analytics.BISOAPResponseParser;
import oracle.apps.crm.vertical.cg.ui.utils.AppUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.CommonConstants;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.persistence.offline.cache.DocumentDescrip;
import oracle.apps.mobile.persistence.offline.cache.OfflineCache;
import oracle.apps.mobile.ui.bean.UserSettingsBean;
import oracle.apps.mobile.util.Utility;

public class CacheDashboard implements Runnable {
    private final Class LOG_CLASS = getClass();
    
    /**
     * Session id shared by getBISessionId, fetchBIEESessionId and initializeSessionId. Null means
     * not yet fetched; an empty string means a lookup found none.
     */
    private String biSessionId = null;

    public CacheDashboard() {
        super();
    }

    public String getBISessionId() throws Exception {
        final String LOG_METHOD = "getBISessionId()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        // Fetches only while the field is null. Once any non-null value, even an empty one, is
        // stored, later calls reuse it, so one id serves all snapshot URLs in a run.
        if (biSessionId == null) {
            if (Utility.isSSOEnabled()) {
                // The SSO path uses the local lookup below, which returns an empty string rather
                // than making a direct fetch.
                biSessionId =
                        fetchBIEESessionId("BIPresentationServerSSO");
            } else {
                biSessionId =
                        BIAnalyticsSoapConnection.fetchBIEESessionId("BIPresentationServer");
            }
        }
        // Logs only whether a non-empty id exists, not the id itself.
        CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD,
                                     "BI Session Id available :: " +
                                     (biSessionId != null && !biSessionId.isEmpty()));

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return biSessionId;
    }

    @Override
    public void run() {
        String LOG_METHOD = "run()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        
        CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD,
                                     Thread.currentThread().getName() +
                                     "************* is currently running  *************");
        try {
            // The old report directory is removed first so files from earlier runs do not remain;
            // writeToFile recreates it.
            cleanupExistingDashboardReports();
            // A null path, from missing or malformed profile options, is still passed on as the
            // keyword value.
            String reportPath = getInfoletReportPathFromProfileOptions();
            Map<String, String> params =
                new HashMap<String, String>();
            params.put("keyword", reportPath);
            // Both envelopes are the same getSubItems request and differ only in the sessionID
            // element. The SSO one carries a ${sessionId} placeholder, and the other leaves it
            // empty.
            String payload =
                BIAnalyticsUtility.doPayloadParameterSubstitution((Utility.isSSOEnabled() ?
                                                                   "\ufeff<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:v9=\"urn://oracle.bi.webservices/v9\">\n   <soapenv:Header/>\n   <soapenv:Body>\n      <v9:getSubItems>\n         <v9:path>${keyword}</v9:path>\n         <v9:mask></v9:mask>\n         <v9:resolveLinks>false</v9:resolveLinks>\n         <v9:options>\n            <v9:includeACL>true</v9:includeACL>\n            <v9:withPermission>1</v9:withPermission>\n            <v9:withPermissionMask>1</v9:withPermissionMask>\n            <v9:withAttributes>0</v9:withAttributes>\n            <v9:withAttributesMask>0</v9:withAttributesMask>\n            <v9:preserveOriginalLinkPath>false</v9:preserveOriginalLinkPath>\n         </v9:options>\n         <v9:sessionID>${sessionId}</v9:sessionID>\n      </v9:getSubItems>\n   </soapenv:Body>\n</soapenv:Envelope>" :
                                                                   "\ufeff<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:v9=\"urn://oracle.bi.webservices/v9\">\n   <soapenv:Header/>\n   <soapenv:Body>\n      <v9:getSubItems>\n         <v9:path>${keyword}</v9:path>\n         <v9:mask></v9:mask>\n         <v9:resolveLinks>false</v9:resolveLinks>\n         <v9:options>\n            <v9:includeACL>true</v9:includeACL>\n            <v9:withPermission>1</v9:withPermission>\n            <v9:withPermissionMask>1</v9:withPermissionMask>\n            <v9:withAttributes>0</v9:withAttributes>\n            <v9:withAttributesMask>0</v9:withAttributesMask>\n            <v9:preserveOriginalLinkPath>false</v9:preserveOriginalLinkPath>\n         </v9:options>\n         <v9:sessionID></v9:sessionID>\n      </v9:getSubItems>\n   </soapenv:Body>\n</soapenv:Envelope>"),
                                                                  params);
            // Only the SSO payload has a placeholder to fill, so non-SSO requests carry no session
            // id in the body.
            if(Utility.isSSOEnabled()){
                payload = substituteSessionId(payload, getBISessionId());
            }
            CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD,
                                         "Catalog Search path :: " +
                                         reportPath);
            String response =
                BIAnalyticsSoapConnection.getSOAPResponse("/saw.dll?SoapImpl=webCatalogService",
                                                          payload);
            // A null or empty parse result caches nothing, leaving the report directory deleted.
            List<BIAnalyticsAttrBean> mBIAnalyticsAttr =
                    BISOAPResponseParser.parseReportsListResponse(response);

            if (mBIAnalyticsAttr != null && mBIAnalyticsAttr.size() > 0) {
                OfflineCache mOfflineCache =
                    new OfflineCache();

                for (BIAnalyticsAttrBean mBIAnalyticsAttrBean :
                     mBIAnalyticsAttr) {

                    String mReportName =
                        mBIAnalyticsAttrBean.getReportName();
                    String mReportPath =
                        mBIAnalyticsAttrBean.getReportPath();

                    // The snapshot URL combines the URL-encoded catalog path with the session id
                    // as NQID. For example, "/shared/Sales" is encoded as "%2Fshared%2FSales".
                    String reportSnapshotURI =
                        "/saw.dll?Go&Path=" + (URLEncoder.encode(mReportPath,
                                                                 "UTF-8")) +
                        "&Action=Navigate&Format=singleStreamHtml&optimized=true&NQID=" +
                        getBISessionId();

                    // The connection name follows the same SSO choice as the session id lookup.
                    String htmlResponse =
                        BIAnalyticsSoapConnection.getHTMLPageContentFromBI((Utility.isSSOEnabled() ?
                                                                            "BIPresentationServerSSO" :
                                                                            "BIPresentationServer"),
                                                                           reportSnapshotURI);

                    // The report name becomes the file name, so reports sharing a name share one
                    // file, and the later write wins.
                    String fileNamePath =
                        writeToFile(mReportName, htmlResponse);

                    DocumentDescrip mDocumentDescrip =
                        new DocumentDescrip();
                    mDocumentDescrip.setDocumentName(mReportName);
                    mDocumentDescrip.setFilePath(fileNamePath);
                    // AnalyticsDashboardBean later reads these entries back by document name and
                    // file path.
                    mOfflineCache.addDocument(mDocumentDescrip);
                }

            }
        } catch (IOException e) {
            // A failure partway through the loop stops the remaining reports. Entries already
            // added stay in the cache.
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    /**
     * Extracts the infolet path from a semicolon-separated ProfileOptions string. For example,
     * "A:x;__ORACO__MOBILE_DASHBOARD_INFOLET_PATH:/shared/Dash;B:y" yields "/shared/Dash". It
     * returns null when the key is absent.
     */
    private String getInfoletReportPathFromProfileOptions() {
        String defaultString = null;
        final String LOG_METHOD =
            "getInfoletReportPathFromProfileOptions()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {
            UserSettingsBean userSettingsBean =
                UserSettingsBean.getInstance();
            String userProfileOptions =
                (String)userSettingsBean.get("ProfileOptions");
            if (userProfileOptions != null &&
                userProfileOptions.contains("__ORACO__MOBILE_DASHBOARD_INFOLET_PATH")) {
                // skip past the "<key>:" prefix (39 characters)
                int beginIndex =
                    userProfileOptions.indexOf("__ORACO__MOBILE_DASHBOARD_INFOLET_PATH:") +
                    39;
                // Without a following ";", indexOf returns -1 and substring throws. The exception
                // is logged and null is returned.
                int endIndex =
                    userProfileOptions.indexOf(";", beginIndex);
                defaultString =
                        userProfileOptions.substring(beginIndex, endIndex);
            }
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logFinest(LOG_CLASS, LOG_METHOD,
                                     "__ORACO__MOBILE_DASHBOARD_INFOLET_PATH Profile Value is :: " +
                                     defaultString);
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return defaultString;
    }

    /*
     Common method for writing the report to a filesystem
     */
    private String writeToFile(String fileName, String content) {
        String LOG_METHOD = "writeToFile()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        // The directory is checked before every write. mkdir creates only the last level of the
        // path.
        createBIAnalyticsDirectory(CommonConstants.BIReportFilePathDirectory());
        // The name plus ".html" is appended straight to the directory string.
        String fileNamePath =
            CommonConstants.BIReportFilePathDirectory() + fileName +
            ".html";
        File file = new File(fileNamePath);
        
        // Opening the FileOutputStream creates or truncates the file, so each write replaces any
        // earlier content.
        try (FileOutputStream fop =
            new FileOutputStream(file)) {


            if (!file.exists()) {
                file.createNewFile();
            }

            // getBytes with no charset uses the platform default encoding.
            byte[] contentInBytes = content.getBytes();

            fop.write(contentInBytes);
            fop.flush();
            fop.close();


        } catch (IOException e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        
        // The path is returned even if the write failed, so the caller still registers it in the
        // cache.
        return fileNamePath;
    }

    private void createBIAnalyticsDirectory(String directory) {
        String LOG_METHOD = "createBIAnalyticsDirectory()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        String filePath = directory;

        String dirpath = filePath;
        File theDir = new File(dirpath);

        // if the directory does not exist, create it
        if (!theDir.exists()) {
            try {
                // A false result from mkdir is ignored. The failure shows up later when the file
                // is opened for writing and the IOException is logged.
                theDir.mkdir();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }
    
    /**
     * Replaces every ${sessionId} placeholder. A null or empty id leaves the element empty:
     * <v9:sessionID>${sessionId}</v9:sessionID> becomes <v9:sessionID></v9:sessionID>.
     */
    private String substituteSessionId(String payload,
                                       String sessionId) {
        String payloadWithSessionId = null;
        if (sessionId != null && !sessionId.isEmpty()) {
            payloadWithSessionId =
                    payload.replace("${sessionId}", sessionId);
        } else {
            payloadWithSessionId =
                    payload.replace("${sessionId}", "");
        }
        return payloadWithSessionId;
    }

    /**
     * Called by getBISessionId only when SSO is on. It tries the remotely stored id first.
     */
    private String fetchBIEESessionId(String connectionName) {
        if (biSessionId == null)
            initializeSessionId();

        // A stored non-empty id is returned as is; an empty one falls through to the branch below.
        if (biSessionId != null && !biSessionId.isEmpty()) {
            return biSessionId;
        } else {
            // With SSO there is no direct fetch from the BI connection
            if (Utility.isSSOEnabled()) {
                return "";
            } else {
                return BIAnalyticsSoapConnection.fetchBIEESessionId(connectionName);
            }
        }
    }
    
    /**
     * Reads BISessionId from the first record of the remote "default" query on
     * UserSettingsBISessionId. A null attribute is stored as an empty string, so the query is not
     * repeated.
     */
    private void initializeSessionId() {

        try {

            if (biSessionId == null) {
                TypeLibrary tlib =
                    TypeLibrary.getInstance();
                ArrayList<String> queryNames =
                    new ArrayList<String>();
                queryNames.add("default");
                CollectionOfPersistenceObjects pos =
                    new CollectionOfPersistenceObjects(tlib.getTypeDefinition("UserSettingsBISessionId"));

                pos =
                        tlib.getPersistenceObjects("UserSettingsBISessionId",
                                                   queryNames, 0, 15,
                                                   null, null,
                                                   TypeLibrary.DATA_FETCH_SOURCE.REMOTE);

                String biSessionId =
                    (String)((PersistenceObject)pos.get(0)).get("BISessionId");
                if(biSessionId != null){
                    this.biSessionId = biSessionId;   
                }
                else{
                    this.biSessionId ="";
                }
                
            }

        } catch (Exception e) {
            // Any exception, including one from the remote fetch or from reading the first record,
            // leaves biSessionId null and is only printed.
            e.printStackTrace();
        }
    }
    
    /**
     * Deletes every file and subfolder in the report directory, then the directory itself. A
     * missing directory is left untouched.
     */
    private void cleanupExistingDashboardReports(){
        final String LOG_METHOD = "cleanupExistingDashboardReports";
        // Log entries in this method and the next are tagged with AppUtilBean.class, not with this
        // class.
        CommonLoggingUtils.logMethodEntry(AppUtilBean.class, LOG_METHOD);
        String mBIDashboardFolder = CommonConstants.BIReportFilePathDirectory();
        File mBIDashboardDirectory;
        try {
            mBIDashboardDirectory = new File(mBIDashboardFolder);
            if(!mBIDashboardDirectory.exists()){
                return;
            }
            File[] files = mBIDashboardDirectory.listFiles();
            if (files != null)
                for (File f : files) {
                    if (f.isDirectory()) {
                        deleteUnzipFolder(f.getAbsolutePath());
                    } else {
                        f.delete();
                    }
                }
            // The directory can be deleted only once it is empty, which is why its contents are
            // cleared first.
            mBIDashboardDirectory.delete();
        } catch (Exception e) {
            CommonLoggingUtils.logException(AppUtilBean.class, LOG_METHOD, e);
        }
        
        CommonLoggingUtils.logMethodExit(AppUtilBean.class, LOG_METHOD);
    }

    /**
     * Empties a folder depth first before deleting it, since File.delete cannot remove a non-empty
     * folder.
     */
    private void deleteUnzipFolder(String unzippath) {
        final String LOG_METHOD = "deleteUnzipFolder";
        CommonLoggingUtils.logMethodEntry(AppUtilBean.class, LOG_METHOD);
        try {
            File unzipFolder = new File(unzippath);
            File[] files = unzipFolder.listFiles();
            // listFiles returns null for a non-directory or on an I/O error, which skips the loop.
            if (files != null)
                for (File f : files) {
                    if (f.isDirectory()) {
                        deleteUnzipFolder(f.getAbsolutePath());
                    } else {
                        f.delete();
                    }
                }
            unzipFolder.delete();
        } catch (Exception e) {
            CommonLoggingUtils.logException(AppUtilBean.class, LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(AppUtilBean.class, LOG_METHOD);
    }

}
