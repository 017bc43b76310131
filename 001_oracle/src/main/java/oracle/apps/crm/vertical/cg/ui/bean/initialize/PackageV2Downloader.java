/*
 * Downloads a route's data zips and the LOV zip as attachments, unzips them on the device and
 * loads their JSON into the offline cache, then records the outcome in preferences and popups.
 * run() resets the error state and static collections, creates DB indexes, and derives the
 * expected zip names and a resource name to canonical type map. It then scans the document
 * children of both persistence objects and passes matching files to loadFileContent, which
 * downloads each one and sends it to parseZip or parseListOfValuesZip. Parse failures collect in
 * the static errorFolders set, and finishLoadingPackage runs at the end of both the normal and the
 * failing path.
 */
package oracle.apps.crm.vertical.cg.ui.bean.initialize;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import oracle.adf.model.datacontrols.device.DeviceManager;
import oracle.adf.model.datacontrols.device.DeviceManagerFactory;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.ThreadPoolExecutor;
import oracle.apps.crm.vertical.cg.ui.bean.appointment.AppointmentsUi;
import oracle.apps.crm.vertical.cg.ui.utils.AppUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.DateTimeUtil;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeDefinition;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.persistence.adfbc.AdfBCLink;
import oracle.apps.mobile.persistence.adfbc.AdfBCTypeDefinition;
import oracle.apps.mobile.persistence.offline.DBConnectionFactory;
import oracle.apps.mobile.persistence.offline.cache.LOVDescrip;
import oracle.apps.mobile.persistence.offline.cache.OfflineCache;
import oracle.apps.mobile.persistence.offline.cache.UrlDescrip;
import oracle.apps.mobile.util.Constants;
import oracle.apps.mobile.util.Utility;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * All work happens in run(); an instance carries the route persistence object and the
 * object-config persistence object whose document children are scanned for zip files.
 */
public class PackageV2Downloader implements Runnable {

  /**
   * Class passed to every CommonLoggingUtils call in this class.
   */
  private final Class LOG_CLASS = this.getClass();
  PersistenceObject po;
  PersistenceObject objConfigPO;
  static Exception ex;
  /**
   * Static, so every new instance overwrites it with the application logger's level read in the
   * constructor.
   */
  static Level LOG_LEVEL;
  /**
   * Static and shared with PackageV2AttachmentDownloader. run() replaces it on each run, parseZip
   * and parseListOfValuesZip add names of folders whose files failed, and run() joins them into
   * the package download error.
   */
  static HashSet<String> errorFolders;
  /**
   * Filled by generateFileNames; getAttachment only downloads Route attachments whose FileName
   * exactly matches one of these entries (HashSet lookup, so case-sensitive).
   */
  HashSet<String> routeZipNames;
  /**
   * Compared case-insensitively against ObjectConfig attachment file names, so "LOV.ZIP" also
   * matches.
   */
  String objectConfigZipName = "lov.zip";
  /**
   * Stays empty when pageFlowScope.RouteId is null, which turns the expected names into
   * "_attachments.zip", "_Appt.zip" and "_Route.zip".
   */
  String downloadRouteId="";
 /**
  * Static map from a type's resourceName to its canonical type name, rebuilt on each run by
  * generateCanonicalMapping and read by parseZip to pick the type for each unzipped folder.
  */
 static  HashMap<String, String> resourceNameCanonicalMapping;
  
  /**
   * Stores both persistence objects and snapshots the logger level; no download starts until run()
   * is called.
   */
  public PackageV2Downloader(PersistenceObject po,
                           PersistenceObject objConfigPO) {
    this.po = po;
    this.objConfigPO = objConfigPO;
    LOG_LEVEL=getLogLevel();
  }

  /**
   * Orchestrates the whole download; every failure is caught here or deeper, so run() itself never
   * throws and always tries to reach finishLoadingPackage.
   */
  @Override
  public void run() {
    final String LOG_METHOD = "run()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

    // Clearing both flags first means the non-empty check further down only sees traversal
    // messages set during this run.
    AdfmfJavaUtilities.setELValue("#{preferenceScope.application.traversalErrorMsg}",
                                  "");
    AdfmfJavaUtilities.setELValue("#{preferenceScope.application.traversalError}",
                                  "FALSE");

    // These collections are recreated per run because two of them are static and would otherwise
    // carry entries from an earlier download.
    errorFolders = new HashSet<String>();
    routeZipNames = new HashSet<String>();
    resourceNameCanonicalMapping = new HashMap<String, String>();
    try {
      AppUtilBean.cleanupExistingAttachments();
      CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD,
                                   "Download and parsing start: " +
                                   new Date());
    
    // Indexes are created before any bulk insert; CREATE INDEX IF NOT EXISTS makes this a no-op on
    // later runs.
    updateDBSettings();
    CommonLoggingUtils.logFine(LOG_CLASS, LOG_METHOD,
                               "Started Index Deletion:" + new Date());
    CommonLoggingUtils.logFine(LOG_CLASS, LOG_METHOD,
                               "Completed Index Deletion:" + new Date());
    // Must run before the attachment scan: getAttachment filters on routeZipNames and parseZip
    // needs the canonical map built on the next line.
    generateFileNames();
    generateCanonicalMapping();
    // Separate try blocks mean a failure while scanning route attachments is recorded but the LOV
    // scan below is still attempted.
    try {
      AdfBCTypeDefinition typeDef =
        (AdfBCTypeDefinition)po.getTypeDefinition();
      Map<String, AdfBCTypeDefinition> mChildTypes = typeDef.getChildTypes();
      for (String childName : mChildTypes.keySet()) {
        AdfBCTypeDefinition childDef = mChildTypes.get(childName);
        // check if it is an attachment type.
        if ("document".equals(childDef.getType()) ||
            "document".equals(typeDef.getChildProperty(childDef.getTypeName(),
                                                       "type"))) {
          getAttachment("Route",
                        po,
                        childName);
        }
      }
    } catch (Exception ex) {
        // getMessage() can be null, for example for a bare NullPointerException, so toString() is
        // used instead to keep the error non-empty.
        AppUtilBean.setPackageDownloadError((ex.getMessage()== null?ex.toString():ex.getMessage()));
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
    }

    try {
      AdfBCTypeDefinition objConfigTypeDef =
        (AdfBCTypeDefinition)objConfigPO.getTypeDefinition();

      Map<String, AdfBCTypeDefinition> objConfigChildTypes =
        objConfigTypeDef.getChildTypes();
      for (String objConfigChildName : objConfigChildTypes.keySet()) {
        AdfBCTypeDefinition objConfigChildDef =
          objConfigChildTypes.get(objConfigChildName);
        if ("document".equals(objConfigChildDef.getType()) ||
            "document".equals(objConfigTypeDef.getChildProperty(objConfigChildDef.getTypeName(),
                                                                "type"))) {
          // Only the file named by objectConfigZipName is loaded from these children; see
          // getAttachment.
          getAttachment("ObjectConfig",
                        objConfigPO,
                        objConfigChildName);
        }
      }
    } catch (Exception ex) {
        AppUtilBean.setPackageDownloadError((ex.getMessage()== null?ex.toString():ex.getMessage()));
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
    }

    // Runs after both scans so the attachments zip path has already been published; it shares
    // errorFolders, so its failures join the ones from parseZip.
    PackageV2AttachmentDownloader mPackageV2AttachmentDownloader =
      new PackageV2AttachmentDownloader();
    mPackageV2AttachmentDownloader.parseAttachmentZipFiles(errorFolders);

    if (errorFolders.size() > 0) {
      // Example: failures in folders "A" and "B" give the error text "A,B" (set order is not
      // defined).
      String folderNames = StringUtils.join(errorFolders, ",");
        String errorMessage = folderNames;
        AppUtilBean.setPackageDownloadError(errorMessage);
    }
    String errMsg = (String)AdfmfJavaUtilities.getELValue("#{preferenceScope.application.traversalErrorMsg}");
    // The localized header is prefixed only when some step left a traversal message; an empty
    // message stays empty.
    if (!errMsg.isEmpty()) {
      errMsg =
          CommonUtilBean.getMessageFailSafe("ACO_PACKAGE_DOWNLOAD_ERROR") +
          "\n\n" + errMsg;
      AdfmfJavaUtilities.setELValue("#{preferenceScope.application.traversalErrorMsg}",
                                    errMsg);
    }

    // Called last on the normal path so popups and flags reflect everything parsed above.
    finishLoadingPackage();
      CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD,
                                   "Download and parsing end: " +
                                   new Date());
    } catch (Exception e) {
      // The outer catch still prefixes the header onto whatever message exists and then calls
      // finishLoadingPackage, so the UI is closed out even when an unexpected exception stops the
      // download midway.
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        AppUtilBean.setPackageDownloadError((e.getMessage()== null?e.toString():e.getMessage()));
      String errMsg = (String)AdfmfJavaUtilities.getELValue("#{preferenceScope.application.traversalErrorMsg}");
      errMsg =
          CommonUtilBean.getMessageFailSafe("ACO_PACKAGE_DOWNLOAD_ERROR") +
          "\n\n" + errMsg;
      AdfmfJavaUtilities.setELValue("#{preferenceScope.application.traversalErrorMsg}",
                                    errMsg);
        finishLoadingPackage();
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }

  /**
   * Builds the three route zip names from the route id. For example, RouteId "R1" adds
   * "R1_attachments.zip", "R1_Appt.zip" and "R1_Route.zip" to routeZipNames.
   */
  public void generateFileNames() {
    final String LOG_METHOD = "generateFileNames";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);      
    try{
      // The EL value is read once for the null check and again for the value; a non-String value
      // would throw and only be logged.
      if(AdfmfJavaUtilities.getELValue("#{pageFlowScope.RouteId}")!=null){
        downloadRouteId = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.RouteId}");
      }else{
        CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD,
                                     "Download route id is null");
      }
      String attachmentZipName = downloadRouteId+"_"+"attachments"+".zip";
      String apptZipName = downloadRouteId+"_"+"Appt"+".zip";
      String routeZipName = downloadRouteId+"_"+"Route"+".zip";
      routeZipNames.add(attachmentZipName);
      routeZipNames.add(apptZipName);
      routeZipNames.add(routeZipName);
    }catch(Exception e){
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
      
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }

  /**
   * Closes out a download: removes the attachment unzip folder, reads the traversal and route
   * flags, shows retry, success or traversal error popups, turns offline writes on, records the
   * download time, waits for the thread pool and ends the background task.
   */
  public void finishLoadingPackage() {
    final String LOG_METHOD = "finishLoadingPackage";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);    
    // useDebug is only filled from the preference; the log line below prints the raw object
    // mUseDebug.
    Boolean useDebug = false;
    Boolean mParsingError = false;
    Object mUseDebug =
      AdfmfJavaUtilities.getELValue("#{preferenceScope.application.loginsetting.debug}");
    if (mUseDebug != null)
      useDebug = (Boolean)mUseDebug;        
    CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD ,"Debug mode: Attachment Dir " + mUseDebug +":"+Constants.ATTACHMENT_DIRECTORY);                    
    // The attachment unzip folder is removed only when a directory is configured, so an empty
    // constant never resolves to a relative root.
    if (Constants.ATTACHMENT_DIRECTORY != null &&
        !Constants.ATTACHMENT_DIRECTORY.isEmpty()) {
      AppUtilBean.deleteUnzipFolder(Constants.ATTACHMENT_DIRECTORY);
    }

    String traversalError = null;
    String traversalErrorMsg = null;
    String routeDownload = null;
    // These EL reads are guarded together; if one throws, the remaining values stay null and the
    // defaults below take over.
    try {
      traversalError =
          (String)AdfmfJavaUtilities.getELValue("#{preferenceScope.application.traversalError}");
      traversalErrorMsg =
          (String)AdfmfJavaUtilities.getELValue("#{preferenceScope.application.traversalErrorMsg}");
      routeDownload =
          (String)AdfmfJavaUtilities.getELValue("#{preferenceScope.application.RouteDownload}");

      Object routeNameObject =
        AdfmfJavaUtilities.getELValue("#{pageFlowScope.RouteName}");
      if (null != routeNameObject) {
        AdfmfJavaUtilities.setELValue("#{preferenceScope.application.DownloadedRouteName}",
                                      (String)routeNameObject);
      }
    } catch (Exception e) {
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
    }
    // A missing RouteDownload flag is treated as "FALSE", which sends the run down the non-route
    // branches below.
    if (null == routeDownload) {
      routeDownload = "FALSE";
    }

    // Traversal error with a route download shows the retry popup right away. A traversal error
    // without a route download only sets mParsingError, and its popup waits until after the thread
    // pool shutdown.
    if (null != traversalError && "TRUE".equals(traversalError)) {
      if (null != routeDownload && "TRUE".equals(routeDownload)) {
        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                  "popupUtilsShowPopup",
                                                                  new Object[] {
                                                                  "closePopUp" });
        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                  "popupUtilsShowPopup",
                                                                  new Object[] {
                                                                  "retryPopUp" });
      } else {
        mParsingError = true;
      }
    }


    // Offline writes are turned on unconditionally; isOffline becomes the inverse of
    // isWriteWhenNetworkAvailable, and Utility recomputes its offline state from it.
    Constants.ENABLE_OFFLINE_WRITE = true;
    boolean mWriteWhenNetworkAvailable =
      !AppUtilBean.isWriteWhenNetworkAvailable();

    AdfmfJavaUtilities.setELValue("#{preferenceScope.application.applicationSettings.isOffline}",
                                  mWriteWhenNetworkAvailable);
    CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "Offline Flag :: " + mWriteWhenNetworkAvailable);
    Utility.recalculateIsOffline();

    // Defaulted only here, after the retry check, so that the success branch below can compare
    // against "FALSE" when no flag was set.
    if (null == traversalError) {
      traversalError = "FALSE";
    }
    // Success path: only when this was a route download and no traversal error was flagged. It
    // clears the RouteDownload and RouteQryExecuted flags so the next run starts fresh and marks
    // the route DOWNLOADED.
    if (null != routeDownload && "TRUE".equals(routeDownload) &&
        "FALSE".equals(traversalError)) {
      String routeId =
        (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.RouteId}");
      String routeName =
        (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.RouteName}");

      AdfmfJavaUtilities.setELValue("#{preferenceScope.application.RouteDownload}",
                                    "FALSE");
      AdfmfJavaUtilities.setELValue("#{applicationScope.RouteQryExecuted}",
                                    "FALSE");

      AdfmfJavaUtilities.setELValue("#{preferenceScope.application.DownloadedRouteId}",
                                    routeId);
      AdfmfJavaUtilities.setELValue("#{preferenceScope.application.DownloadedRouteName}",
                                    routeName);
      AdfmfJavaUtilities.setELValue("#{preferenceScope.application.DownloadedRouteStatus}",
                                    "DOWNLOADED");

      AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                "popupUtilsShowPopup",
                                                                new Object[] {
                                                                "closePopUp" });
      AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                "popupUtilsShowPopup",
                                                                new Object[] {
                                                                "showSuccessPopUp" });
    }
    AppointmentsUi appointmentsUi = new AppointmentsUi();
    // The same timestamp is stored as lastDownloadTime and as the DB connection property "ttl", so
    // both always agree.
    String timeNow = appointmentsUi.getCurrentDate();
    AdfmfJavaUtilities.setELValue("#{preferenceScope.application.lastDownloadTime}",
                                  timeNow);
    DBConnectionFactory.setProperty("ttl", timeNow);
    // In demo mode the Demo_Activity feature replaces Initialize in addition to the steps below.
    if (Utility.isDemoMode()) {
      AppUtilBean.resetNewFeatureAndDisableOldFeature("Demo_Activity",
                                                      "Initialize");
    }
    AppUtilBean.cacheComplete();

    // Blocks until queued pool tasks finish, so the feature switch and error popup below happen
    // only after background work is done.
    ThreadPoolExecutor.getInstance().shutdownAndAwaitCompletion();

    // The Activity feature replaces Initialize only for a non-route download without parsing
    // errors. A parsing error instead shows the traversal message, prefixed with a newline.
    if (!mParsingError) {
      if ("FALSE".equals(routeDownload))
        AppUtilBean.resetNewFeatureAndDisableOldFeature("Activity",
                                                        "Initialize");
    } else {
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.traversalErrorMsg}",
                                    "\n" + traversalErrorMsg);
      AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                "popupUtilsShowPopup",
                                                                new Object[] {
                                                                "showTraversalError" });
    }
    // The background task id is optional; when present, the task is ended so the platform can
    // release it.
    Object mTaskId =
      AdfmfJavaUtilities.getELValue("#{applicationScope.BackgroundProcessDownloadTransactionTaskId}");
    if (null != mTaskId) {
      AdfmfContainerUtilities.endBackgroundTask(mTaskId);
    }
    mTaskId = null;
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }

  /**
   * Iterate through all child attachment and based on attachment file name
   * determine the action needed for it.
   * @param po - parent PO
   * @param childName - attachment group name
   * @throws Exception
   */
  public void getAttachment(String pParentName,
                            PersistenceObject po,
                            String childName) throws Exception {
    // pParentName decides the filter: "ObjectConfig" matches objectConfigZipName, "Route" matches
    // routeZipNames, and any other value loads nothing.
    final String LOG_METHOD = "getAttachment";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    // The child value is cast to ArrayList; a null list skips both branches and the method just
    // exits.
    Object result =
      po.get(childName);
    ArrayList listPo = (ArrayList)result;

    if (listPo != null && listPo.size() < 1) {
      CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD,
                                 "No attachment for " +
                                 po.getSelfLink().getHref());
    } else if (listPo != null) {
      // Indexes run from size-1 down to 0; with three attachments the order is 2, 1, 0.
      for (
        int size = listPo.size(), i = size - 1; i > -1; i--) { //read the attachment list in reverse order
        PersistenceObject child = (PersistenceObject)listPo.get(i);
        CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD,
                                   "Found attachment.... " +
                                   child.getSelfLink().getHref());
        // FileName must be present; a null name for an ObjectConfig child would throw on
        // equalsIgnoreCase and propagate to run().
        String fileName = (String)child.get("FileName");
          if("ObjectConfig".equals(pParentName)){
             if(fileName.equalsIgnoreCase(objectConfigZipName)){
               CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD,
                                          "Found file: " + fileName);
               loadFileContent(pParentName, child, "FileContents");
             }
          }else if("Route".equals(pParentName)){
        // Exact, case-sensitive match against the three names built in generateFileNames.
        if (routeZipNames.contains(fileName)) {
          CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD,
                                     "Found file: " + fileName);
          loadFileContent(pParentName, child, "FileContents");
        }
          }

      } //end for each attachment
    } //end if
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }

  /**
   * Rebuilds a self link from the attachment's href, downloads its "key" enclosure into a local
   * file, registers it in the offline cache, then picks the parse step from pParentName and the
   * file name.
   */
  public void loadFileContent(String pParentName,
                              PersistenceObject po,
                              String key) throws Exception {
    final String LOG_METHOD = "loadFileContent";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    long mOverallStart = 0;
    long mOverallEnd = 0;
      long mParseOverallStart = 0;
      long mParseOverallEnd = 0;
    mOverallStart = System.currentTimeMillis();
      String linkURL = po.getSelfLink().getHref();
      // The synthesized link always has rel "self" and name "attachment", so the check below holds
      // whenever the href yields valid JSON.
      AdfBCLink link = new AdfBCLink(new JSONObject("{\n    \"rel\" : \"self\",\n    \"href\" : \"" +
                      linkURL + "\",\n    \"name\" : \"attachment\",\n    \"kind\" : \"item\"\n  }"));    
    String filePath = "";
    if (link.getName().toLowerCase().contains("attachment") &&
        "self".equalsIgnoreCase(link.getRelationship())) {
      // Example: href ".../Attachments/42" with key "FileContents" gives
      // ".../Attachments/42/enclosure/FileContents", which is also the input for the attachment
      // id.
      String url = link.getHref() + "/enclosure/" + key;
      final String attachmentIdentifier =
        Utility.generateAttachmentId(url); // the uid used to attach the PO with the attachment

      // When offline nothing is downloaded or parsed and filePath stays empty.
      if (!(Utility.isOffline())) { // cache only for non-offline
        filePath =
            PersistenceObject._getFilePath(attachmentIdentifier);
        CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD,
                                   "/nxxx Store attachment locally: " + url +
                                   ", to: " + filePath);

        // downloadAttachmentStream writes the enclosure to filePath; the result is stored in the
        // cache under attachmentIdentifier together with the cached URL entry.
        OfflineCache.storeAttachmentLocally(OfflineCache.storeUrlLocally(url),
                                            PersistenceObject.downloadAttachmentStream(po.getTypeDefinition(),
                                                                    url,
                                                                    filePath),
                                            attachmentIdentifier);
      mOverallEnd = System.currentTimeMillis();
        if("Route".equals(pParentName)){
      // Route zips whose FileName lacks the case-sensitive substring "attachments" (the Appt and
      // Route data zips) are parsed now. The attachments zip only has its local path published to
      // DownloadedAttachmentZipFilePath.
      if(!((String)po.get("FileName")).contains("attachments")) {
                      CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD,
                                                 "Time taken to download attachment zip via REST :: DATA Zip :: "
        + DateTimeUtil.getDurationFromTimeInMilis(mOverallEnd - mOverallStart));
        mParseOverallStart = System.currentTimeMillis();        
         parseZip(filePath);
         mParseOverallEnd = System.currentTimeMillis();        
         CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD,
                                              "Time taken to unzip and parse DATA:"+ po.get("FileName")+" on device :: "
      + DateTimeUtil.getDurationFromTimeInMilis(mParseOverallEnd - mParseOverallStart));
                  } else {
                      CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD,
                                                 "Time taken to download attachment zip via REST :: ATTACHMENT Zip :: "
        + DateTimeUtil.getDurationFromTimeInMilis(mOverallEnd - mOverallStart));
                  
                      AdfmfJavaUtilities.setELValue("#{preferenceScope.application.DownloadedAttachmentZipFilePath}",filePath);
                  }
          
        }else if("ObjectConfig".equals(pParentName)){
            // The LOV zip always goes to parseListOfValuesZip, whatever its exact file name case.
            CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD,
                                       "Time taken to download attachment zip via REST :: LOV Zip :: "
      + DateTimeUtil.getDurationFromTimeInMilis(mOverallEnd - mOverallStart));
            mParseOverallStart = System.currentTimeMillis();                                                                        
            parseListOfValuesZip(filePath);
            mParseOverallEnd = System.currentTimeMillis();
            CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD,
                                       "Time taken to unzip and parse LIST OF VALUE on device :: "
      + DateTimeUtil.getDurationFromTimeInMilis(mParseOverallEnd - mParseOverallStart));
                    
        }
      }
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }

  /**
   * Unzips one data zip into an "unzip/" folder under the device root. Each top-level folder is
   * treated as a resource name whose JSON files hold "items" arrays, and those items are stored as
   * persistence objects of the mapped canonical type.
   */
  public void parseZip(String filePath) {
    final String LOG_METHOD = "parseZip";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);    
    long mUnzipStart = 0;
    long mUnzipEnd = 0;
    long mParseStart = 0;
    long mParseEnd = 0;
    long mParseObjectStart = 0;
    long mParseObjectEnd = 0;
    mUnzipStart = System.currentTimeMillis();
    String jsonText = null;
    String objectFolder = null;
    String currFolderForParse = null;
    String accessiblePath = "";
    try {
      DeviceManager deviceManager = DeviceManagerFactory.getDeviceManager();
      // UWP uses directory root 1 with a backslash appended; other systems use root 2 with a
      // trailing forward slash.
      if ("UWP".equalsIgnoreCase(deviceManager.getOs())) {
        accessiblePath =
            AdfmfJavaUtilities.getDirectoryPathRoot(1) +
            "\\";
      } else {
        accessiblePath =
            oracle.adfmf.util.Utility.ensureTrailingForwardSlash(AdfmfJavaUtilities.getDirectoryPathRoot(2));
      }
      CommonLoggingUtils.logInfo(LOG_CLASS,LOG_METHOD,"accessiblePath: "+accessiblePath);
        unzip(accessiblePath, filePath);
      mUnzipEnd = System.currentTimeMillis();
        CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD,
                                   "Time taken to unzip DATA on device :: " +
                                   DateTimeUtil.getDurationFromTimeInMilis(mUnzipEnd -
                                                                           mUnzipStart));
      mParseStart = System.currentTimeMillis();

      String finalPath = accessiblePath + "unzip/";
      File packageFolder = new File(finalPath);
      // File.list returns null when the path is not a directory; the loop would then throw and the
      // outer catch records the error.
      String[] folderList = packageFolder.list();
      for (String currFolder : folderList) {
        CommonLoggingUtils.logFine(LOG_CLASS, LOG_METHOD,
                                   "Parsing Current Object:: " + currFolder);
        currFolderForParse = currFolder;
        objectFolder = finalPath + currFolder;
          File objectFiles = new File(objectFolder);
          String[] objectFileList = objectFiles.list();
          // Looked up once per folder; a folder with no mapping entry passes null to
          // getTypeDefinition for every file in it.
          String canonicalName = resourceNameCanonicalMapping.get(currFolderForParse);
          CommonLoggingUtils.logFine(LOG_CLASS, LOG_METHOD,
                                     "Looking for canonical name:: " + canonicalName);
          for (String currentFile : objectFileList) {
            CommonLoggingUtils.logFine(LOG_CLASS, LOG_METHOD,
                                       "Parsing Current File:: " +
                                       currentFile);
            // The per-file try means one bad file adds its folder to errorFolders while the
            // remaining files and folders are still parsed.
            try {
              String currJsonFilePath =
                finalPath + currFolder + "/" + currentFile;
            jsonText =
                    new String(Files.readAllBytes(Paths.get(currJsonFilePath)),
                               StandardCharsets.UTF_8);
              TypeDefinition definition =
                TypeLibrary.getInstance().getTypeDefinition(canonicalName);
            CollectionOfPersistenceObjects pos =
              new CollectionOfPersistenceObjects(definition);
            JSONObject result = new JSONObject(jsonText);
            // A file without an "items" array is skipped without error.
            JSONArray items = result.optJSONArray("items");
            if (items != null) {
              for (int i = 0; i < items.length(); i++) {
                // Each item JSON is turned into a persistence object by the type's runtime
                // constructor, with the type's provider and false as the other arguments.
                Object o =
                  definition.getRuntimeConstructor2().newInstance(definition.getProvider(),
                                                                  items.get(i),
                                                                  false);
                PersistenceObject po = (PersistenceObject)o;
                pos.add(po);
              }
              // Paging metadata falls back to the batch itself. For example, 25 items with no
              // metadata give count 25, hasMore true, limit 25 and offset 0.
              pos.setCount(result.optInt("count", items.length()));
              pos.setHasMore(result.optBoolean("hasMore", true));
              pos.setLimit(result.optInt("limit", items.length()));
              pos.setOffset(result.optInt("offset", 0));
                OfflineCache cache = new OfflineCache();
                mParseObjectStart = System.currentTimeMillis();
              // Each file's batch is stored into the offline cache as its own call, so earlier
              // files stay stored when a later one fails.
              cache.storeObjects(-1,
                                 pos,
                                 (AdfBCTypeDefinition)definition,
                                 false);
                mParseObjectEnd = System.currentTimeMillis();
                CommonLoggingUtils.logFine(LOG_CLASS, LOG_METHOD,
                                           "Time taken to parse "+currFolderForParse+ " object on device :: "
                 + DateTimeUtil.getDurationFromTimeInMilis(mParseObjectEnd - mParseObjectStart));
                
                
            }
            } catch(Exception e) {

              errorFolders.add(currFolder);
              CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
            }
          }
        }
        mParseEnd = System.currentTimeMillis();
      } catch (Exception e) {
          // Errors outside the per-file loop, such as unzip or listing failures, become the
          // package download error, and the folder being parsed is logged.
          AppUtilBean.setPackageDownloadError((e.getMessage()== null?e.toString():e.getMessage()));
          CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD,
                                       "Exception thrown with folder:" +
                                       currFolderForParse);
          CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
      } finally {
      // The same "unzip/" folder is reused for each data zip, so deleting it here keeps the next
      // parseZip from re-reading this zip's files.
      AppUtilBean.deleteUnzipFolder(accessiblePath + "unzip/");
    }
    CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD,
                               "Time taken to parsing DATA on device :: " +
                               DateTimeUtil.getDurationFromTimeInMilis(mParseEnd -
                                                                       mParseStart));
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }

  /**
   * Adds lookup indexes on the offline tables. Failures are only logged, so the download continues
   * without them.
   */
  public void updateDBSettings() {
    final String LOG_METHOD = "updateDBSettings";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    try {
      Connection conn = DBConnectionFactory.getConnection();
      Statement stmt = conn.createStatement();
      stmt.execute("CREATE INDEX IF NOT EXISTS dispindex1 ON display_object(obj_type, pri_key)");
      stmt.execute("CREATE INDEX IF NOT EXISTS dispindex2 ON display_object(obj_id)");
      stmt.execute("CREATE INDEX IF NOT EXISTS objindex ON object(pri_key)");
      conn.commit();
    } catch (Exception e) {
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }

  
  /**
   * Extracts every file entry of zippath under unzippath + "unzip/", creating parent folders as
   * needed and overwriting existing files with the same name.
   */
  public void unzip(String unzippath,
                    String zippath) throws Exception {
    final String LOG_METHOD = "unzip";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    CommonLoggingUtils.logFine(LOG_CLASS, LOG_METHOD,
                               "Starting Extraction:" + new Date());
    byte[] buffer = new byte[1024];
    // The canonical root ends with a separator, so a sibling such as ".../unzip2/x" cannot pass
    // the startsWith check below.
    String unzipRootPath = new File(unzippath + "unzip/").getCanonicalPath() + File.separator;
    ZipInputStream zis =
      new ZipInputStream(new FileInputStream(zippath)); //read the zip file
    ZipEntry zipEntry = zis.getNextEntry();
    while (zipEntry !=
           null) { //iterate through root directory inside the zipped file
      String fileName = zipEntry.getName();
      // skip entries that would be written outside the unzip folder
      if (!new File(unzippath + "unzip/" + fileName).getCanonicalPath().startsWith(unzipRootPath)) {
        // An entry such as "../x" resolves outside the root, is logged and skipped, and extraction
        // goes on with the next entry.
        CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD,
                                     "Skipping zip entry outside target folder: " + fileName);
        zipEntry = zis.getNextEntry();
        continue;
      }
      String currentPath = unzippath + "unzip/" + fileName;
      // Cutting at the last "/" yields the entry's parent folder. "Accounts/a.json" gives
      // ".../unzip/Accounts", and a directory entry "Accounts/" gives the folder itself.
      currentPath =
              currentPath.substring(0, currentPath.lastIndexOf("/")); //extract the file path of the object folder
      File newFile = new File(currentPath); //if any folder is not present create the folder
      newFile.mkdirs();
      if (zipEntry.isDirectory()) { //folder entry, its folder was created above
        zipEntry = zis.getNextEntry();
        continue;
      }
      FileOutputStream fos =
        new FileOutputStream(unzippath + "unzip/" + fileName); //extract the file
      int len;
      // Copies the current entry in 1024-byte chunks until read reports the end of that entry.
      while ((len = zis.read(buffer)) > 0) {
        fos.write(buffer, 0, len);
      }
      fos.close(); //close the file
      zipEntry = zis.getNextEntry();
    }
    zis.closeEntry();
    zis.close();
    CommonLoggingUtils.logFine(LOG_CLASS, LOG_METHOD,
                               "Completed Extraction:" + new Date());
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }

  /**
   * Returns the application logger's own level; java.util.logging returns null here when the level
   * is inherited from a parent.
   */
  public Level getLogLevel() {
    final Logger myLogger =
        LogManager.getLogManager().getLogger(oracle.adfmf.util.Utility.ApplicationLogger.getName());
      return  myLogger.getLevel();
    }
    
    /**
     * Parses and loads the LOV zip file on device.
     * @param pFilePathForAttachmentZip
     */
    public void parseListOfValuesZip(String pFilePathForAttachmentZip) {
        // Each JSON file becomes one LOV cache entry keyed by a URL taken from its links; files
        // without links are skipped.
        final String LOG_METHOD = "parseListOfValuesZip";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        
        long mUnzipStart = 0;
        long mUnzipEnd = 0;
        long mParseObjectStart = 0;
        long mParseObjectEnd = 0;
        
          mUnzipStart = System.currentTimeMillis();
          OfflineCache mOfflineCache = new OfflineCache();
          String mLOVUnzipObjectFolder = null;
          String mLOVUnzipObjectFiles = null;
          String mTargetUnzipLocationForLOVZip = null;
          String mDeviceLocationForLOVZip = null;
          DeviceManager deviceManager = null;
          try {
              deviceManager = DeviceManagerFactory.getDeviceManager();
            if ("UWP".equalsIgnoreCase(deviceManager.getOs())) {
                mDeviceLocationForLOVZip =
                  AdfmfJavaUtilities.getDirectoryPathRoot(1) +
                  "\\";
            } else {
                mDeviceLocationForLOVZip =
                  oracle.adfmf.util.Utility.ensureTrailingForwardSlash(AdfmfJavaUtilities.getDirectoryPathRoot(2));
            }
              CommonLoggingUtils.logFine(LOG_CLASS,LOG_METHOD,"mDeviceLocationForAttachmentZip: "+mDeviceLocationForLOVZip);
              
              mTargetUnzipLocationForLOVZip =
                  mDeviceLocationForLOVZip + "unzipListOfValues" + File.separator;
              // This uses AppUtilBean.unzipFile into "unzipListOfValues", not unzip() above, so it
              // does not touch the "unzip/" folder that parseZip uses.
              AppUtilBean.unzipFile(pFilePathForAttachmentZip,
                                    mTargetUnzipLocationForLOVZip);
            
              mUnzipEnd = System.currentTimeMillis();
              CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD,
                                   "Time taken to unzip LIST OF VALUE on device :: " +
                                   DateTimeUtil.getDurationFromTimeInMilis(mUnzipEnd -
                                                                           mUnzipStart));    
            
            File mLOVUnzipPackageFolder =
              new File(mTargetUnzipLocationForLOVZip);
              String[] mLOVUnzipPackageFolderList =
              mLOVUnzipPackageFolder.list();
              // Same null behavior as parseZip: File.list returns null for a missing folder, which
              // throws into the outer catch, and no error folder is recorded.
              for (String mCurrentFolderName : mLOVUnzipPackageFolderList) {
                  CommonLoggingUtils.logFine(LOG_CLASS, LOG_METHOD,
                                             "Parsing Current Folder :: " + mCurrentFolderName);
                  
                  mLOVUnzipObjectFolder =
                      mTargetUnzipLocationForLOVZip + mCurrentFolderName;
                  File mLOVUnzipObjectFolderFiles =
                    new File(mLOVUnzipObjectFolder);
                  String[] mLOVUnzipObjectFolderFilesList =
                    mLOVUnzipObjectFolderFiles.list();
                  
                  for (String mCurrentFolderFileName : mLOVUnzipObjectFolderFilesList) {
                      String mLOVHrefLink = null;
                      mParseObjectStart = System.currentTimeMillis();
                      CommonLoggingUtils.logFine(LOG_CLASS, LOG_METHOD,
                                                 "Parsing Current File :: " + mCurrentFolderFileName);
                      try {
                          mLOVUnzipObjectFiles =
                              mLOVUnzipObjectFolder + File.separator +
                              mCurrentFolderFileName;
                          String mLOVUnzipJSONObject =
                            new String(Files.readAllBytes(Paths.get(mLOVUnzipObjectFiles)),
                                       StandardCharsets.UTF_8);
                          
                          JSONObject mLOVUnzipJSONObjectResult = new JSONObject(mLOVUnzipJSONObject);
                          
                          JSONArray mLOVLinksJSONArray =
                            mLOVUnzipJSONObjectResult.optJSONArray("links");
                          // The loop overwrites mLOVHrefLink on each pass, so the last link wins;
                          // links with hrefs A then B register B.
                          if (null != mLOVLinksJSONArray) {              
                            for (int i = 0; i < mLOVLinksJSONArray.length(); i++) {
                                JSONObject mLOVLinksJSONObjectResult =
                                      mLOVLinksJSONArray.getJSONObject(i);
                                  mLOVHrefLink =
                                    (String)mLOVLinksJSONObjectResult.get("href");
                            }
                        }
                          // A file with no links array, or an empty one, leaves the href null and
                          // is not added to the cache.
                          if(null != mLOVHrefLink) {
                              UrlDescrip mUrlDescrip = new UrlDescrip();
                              // The page size is appended to the stored URL. For example,
                              // ".../lookups" becomes ".../lookups?limit=500", and the returned
                              // URL id links the LOV data to it.
                              mUrlDescrip.url = mLOVHrefLink + "?limit=500";
                              int mURLId = mOfflineCache.addUrl(mUrlDescrip);
                              LOVDescrip lovDescrip = new LOVDescrip();
                              lovDescrip.setUrlId(mURLId);
                              lovDescrip.setData(mLOVUnzipJSONObjectResult);
                              mOfflineCache.addLOV(lovDescrip);
                          }
                          mParseObjectEnd = System.currentTimeMillis();  
                                     
                          CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD,
                                                     "Time taken to parse and insert " + mCurrentFolderFileName +
                                                     " object into database :: " +
                                                     DateTimeUtil.getDurationFromTimeInMilis(mParseObjectEnd - mParseObjectStart));

                      } catch (Exception e) {
                          // Failures are recorded by folder, so several bad files in one folder
                          // add a single entry.
                          errorFolders.add(mCurrentFolderName);
                          CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
                      }                        
                  }
              }          
          } catch (Exception e) {
              CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
          } finally {
              // Runs whether parsing succeeded or failed, so the next LOV load starts from an
              // empty folder.
              AppUtilBean.deleteUnzipFolder(mDeviceLocationForLOVZip + "unzipListOfValues" +
                                            File.separator);
          }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
      }
    
    
    /**
     * Builds resourceNameCanonicalMapping from the type XML. Each type element with both
     * resourceName and id maps to id + "Canonical"; for example, id "Foo" with resourceName "foos"
     * gives "FooCanonical". Elements missing either attribute are skipped.
     */
    private void generateCanonicalMapping() {
    final String LOG_METHOD = "parseListOfValuesZip";
      CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
       
    try {
      Document document = TypeLibrary.getTypeXmlDocument();
      NodeList typeNodeList =
        document.getDocumentElement().getElementsByTagName("type");
      for (int f = 0; f < typeNodeList.getLength(); f++) {
        Node typeNode = typeNodeList.item(f);
        // Checks that each node is an element named "type" before reading attributes, so other
        // node kinds in the list are skipped.
        if (typeNode != null && typeNode.getNodeType() == Node.ELEMENT_NODE &&
            "type".equals(typeNode.getNodeName())) {
          String resourceName = null;
          Node resourceNameNode =
            typeNode.getAttributes().getNamedItem("resourceName");
          if (resourceNameNode != null) {
            resourceName = resourceNameNode.getNodeValue();
            String ID = null;
            Node resourceIDNode = typeNode.getAttributes().getNamedItem("id");
            if (resourceIDNode != null) {
              ID = resourceIDNode.getNodeValue();
              String canonicalName = ID + "Canonical";
              // Five resource names, compared case-insensitively, get fixed canonical names
              // instead of the id-based one. "__ORACO__OrderLStatusDSD_c" maps to a name spelled
              // differently from its resource name.
              if (resourceName.equalsIgnoreCase("__ORACO__ShipmentDSD_c")) {
                              canonicalName = "__ORACO__ShipmentDSD_cCanonical";
                          } else if (resourceName.equalsIgnoreCase("__ORACO__ShipmentLineDSD_c")) {
                              canonicalName = "__ORACO__ShipmentLineDSD_cCanonical";
                          } else if (resourceName.equalsIgnoreCase("__ORACO__OrderLStatusDSD_c")) {
                              canonicalName = "__ORACO__OrderLineStatusDSD_cCanonical";
                          } else if (resourceName.equalsIgnoreCase("lookups")) {
                              canonicalName = "lookupsCanonical";
                          } else if (resourceName.equalsIgnoreCase("__ORACO__StoreCredit_c")) {
                              canonicalName = "__ORACO__StoreCredit_cCanonical";
                          } 
                          
                          // When two types share a resourceName, the later one in document order
                          // replaces the earlier mapping.
                          resourceNameCanonicalMapping.put(resourceName,
                                                           canonicalName);
                          CommonLoggingUtils.logFinest(LOG_CLASS,LOG_METHOD,"Adding canonical name : "+canonicalName + " for resourcename: "+resourceName);
            }
          }
        }
      }
    } catch (Exception e) {
        CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }
}
