/*
 * Unzips a downloaded attachment archive into a device folder and reads its three-level layout
 * (object-type folder, record-id folder, attachment files) into nested maps. It then loads each
 * record's detail shape and registers every attachment's download URL and matching local file in
 * the offline cache. parseAttachmentZipFiles builds the map and always passes it to
 * insertAttachmentInDataBase, even when the map is empty or partial after errors.
 * insertAttachmentInDataBase gets its fetch source from getDataFetchPolicy. Record folders that
 * fail to read are reported through the caller's errorFolders set, and other failures are reported
 * through AppUtilBean.setPackageDownloadError.
 */
package oracle.apps.crm.vertical.cg.ui.bean.initialize;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import oracle.adf.model.datacontrols.device.DeviceManager;
import oracle.adf.model.datacontrols.device.DeviceManagerFactory;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.util.Utility;
import oracle.apps.crm.vertical.cg.ui.utils.AppUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.DateTimeUtil;
import oracle.apps.mobile.persistence.BaseMobileDataControl;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.persistence.adfbc.AdfBCLink;
import oracle.apps.mobile.persistence.offline.cache.AttachmentDescrip;
import oracle.apps.mobile.persistence.offline.cache.OfflineCache;
import oracle.apps.mobile.persistence.offline.cache.UrlDescrip;
import oracle.apps.mobile.ui.bean.ApplicationConfiguration;

import org.json.JSONObject;

public class PackageV2AttachmentDownloader extends BaseMobileDataControl {

    /**
     * Holds the runtime class, so log lines from a subclass carry the subclass name rather than
     * this one.
     */
    private final Class LOG_CLASS = getClass();

    public PackageV2AttachmentDownloader() {

    }

    /**
     * This method will return the value provided in mobileconfig for <b>dataFetchPolicy</b> key.
     * By default, it will return <b>both</b>
     *
     * @return the data fetch policy in upper case
     */
    protected String getDataFetchPolicy() {
        ApplicationConfiguration applicationConfiguration =
            ApplicationConfiguration.getInstance();

        // The default "both" is kept when the configuration or its offline settings are null, when
        // the key is absent, when the value is not a String, or when it is empty; for example a
        // configured "local" returns "LOCAL".
        String dataFetchPolicy = "both";
        if ((applicationConfiguration != null) &&
            (ApplicationConfiguration.offlineSettings != null) &&
            ApplicationConfiguration.offlineSettings.containsKey("dataFetchPolicy")) {
            Object dataFetchPolicyObject =
                ApplicationConfiguration.offlineSettings.get("dataFetchPolicy");
            if (dataFetchPolicyObject != null &&
                dataFetchPolicyObject instanceof String)
                dataFetchPolicy = (String)dataFetchPolicyObject;
            if (dataFetchPolicy.length() == 0)
                dataFetchPolicy = "both"; //default
        }
        // Upper-casing matters because the result goes to TypeLibrary.DATA_FETCH_SOURCE.valueOf,
        // which matches enum constant names exactly; an unknown name throws
        // IllegalArgumentException, which the per-record catch in insertAttachmentInDataBase
        // absorbs.
        return dataFetchPolicy.toUpperCase();
    }

    /**
     * errorFolders must be non-null and mutable. It receives the object-type folder name for each
     * record folder that could not be read. The map built here is object folder to record folder
     * to full file paths; for example unzipAttachment/accounts/300100/photo.jpg yields
     * {"accounts": {"300100": [".../accounts/300100/photo.jpg"]}}.
     */
    public void parseAttachmentZipFiles(HashSet<String> errorFolders) {
        final String LOG_METHOD = "parseAttachmentZipFiles()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        long mUnzipStart = 0;
        long mUnzipEnd = 0;
        long mParseStart = 0;
        long mParseEnd = 0;
        mUnzipStart = System.currentTimeMillis();
        CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "Overall unzip and Parsing Attachment Start :: " + new Date());
        HashMap<String, HashMap<String, ArrayList<String>>> mObjectAttachmentHashMap =
            new HashMap<String, HashMap<String, ArrayList<String>>>();
        HashMap<String, ArrayList<String>> mObjectPrimaryKeyHashMap = null;
        ArrayList<String> mObjectAttachmentFileArrayList = null;
        // When this preference is null or empty, the unzip and parse steps are skipped and an
        // empty map is still handed to insertAttachmentInDataBase.
        String mFilePathForAttachmentZip =
            (String)AdfmfJavaUtilities.getELValue("#{preferenceScope.application.DownloadedAttachmentZipFilePath}");
        String mAttachmentUnzipObjectFolder = null;
        String mAttachmentUnzipObjectFiles = null;
        String mTargetUnzipLocationForAttachmentZip = null;
        String mDeviceLocationForAttachmentZip = null;

        if (null != mFilePathForAttachmentZip &&
            !mFilePathForAttachmentZip.isEmpty()) {
            try {
                // Only unzip IOExceptions are caught here and logged, so parsing still runs over
                // whatever the unzip folder already holds.
                try {
                    DeviceManager deviceManager =
                        DeviceManagerFactory.getDeviceManager();
                    // On UWP the root gets a backslash appended, and elsewhere a forward slash is
                    // ensured, so appending "unzipAttachment" always lands inside the root
                    // directory.
                    if ("UWP".equalsIgnoreCase(deviceManager.getOs())) {
                        mDeviceLocationForAttachmentZip =
                                AdfmfJavaUtilities.getDirectoryPathRoot(1) + "\\";
                    } else {
                        mDeviceLocationForAttachmentZip =
                                Utility.ensureTrailingForwardSlash(AdfmfJavaUtilities.getDirectoryPathRoot(1));
                    }

                    AppUtilBean.unzipFile(mFilePathForAttachmentZip,
                                          mDeviceLocationForAttachmentZip +
                                          "unzipAttachment" + File.separator);
                } catch (IOException e) {
                    CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD,
                                                    e);
                }

                mUnzipEnd = System.currentTimeMillis();
                CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD,
                                                "Time taken to unzip ATTACHMENT on device :: " +
                                                DateTimeUtil.getDurationFromTimeInMilis(mUnzipEnd - mUnzipStart));
                mParseStart = System.currentTimeMillis();

                mTargetUnzipLocationForAttachmentZip =
                        mDeviceLocationForAttachmentZip + "unzipAttachment/";
                File mAttachmentUnzipPackageFolder =
                    new File(mTargetUnzipLocationForAttachmentZip);
                // File.list returns null when the path is not a readable directory; iterating that
                // null throws NullPointerException, which the outer catch turns into a package
                // download error and which ends the whole parse.
                String[] mAttachmentUnzipPackageFolderList =
                    mAttachmentUnzipPackageFolder.list();

                // Each top-level entry is an object type name, such as accounts, that later
                // selects the switch case in insertAttachmentInDataBase.
                for (String mCurrentFolderName :
                     mAttachmentUnzipPackageFolderList) {

                    mAttachmentUnzipObjectFolder =
                            mTargetUnzipLocationForAttachmentZip + mCurrentFolderName;
                    File mAttachmentUnzipObjectFolderFiles =
                        new File(mAttachmentUnzipObjectFolder);
                    String[] mAttachmentUnzipObjectFolderFilesList =
                        mAttachmentUnzipObjectFolderFiles.list();
                    // A fresh map per object folder keeps record ids of different object types
                    // apart, even when two types share an id.
                    mObjectPrimaryKeyHashMap =
                            new HashMap<String, ArrayList<String>>();

                    for (String mCurrentFolderFileName :
                         mAttachmentUnzipObjectFolderFilesList) {
                        // The per-record try means a bad entry skips only that record. For
                        // example, a plain file whose list() returns null makes the loop throw.
                        // The object folder is still stored with its remaining records.
                        try {
                            mAttachmentUnzipObjectFiles =
                                    mAttachmentUnzipObjectFolder + File.separator + mCurrentFolderFileName;
                            File mAttachmentUnzipImageFile =
                                new File(mAttachmentUnzipObjectFiles);
                            String[] mAttachmentUnzipImageFileList =
                                mAttachmentUnzipImageFile.list();
                            mObjectAttachmentFileArrayList =
                                    new ArrayList<String>();
                            for (String mCurrentImageFileName :
                                 mAttachmentUnzipImageFileList) {
                                mObjectAttachmentFileArrayList.add(mAttachmentUnzipObjectFiles +
                                                                   File.separator +
                                                                   mCurrentImageFileName);
                            }
                            // The record folder name becomes the object id that
                            // insertAttachmentInDataBase writes to scope before fetching.
                            mObjectPrimaryKeyHashMap.put(mCurrentFolderFileName,
                                                         mObjectAttachmentFileArrayList);
                        } catch (Exception e) {
                            errorFolders.add(mCurrentFolderName);
                            CommonLoggingUtils.logException(LOG_CLASS,
                                                            LOG_METHOD,
                                                            e);
                        }
                    }
                    // The object folder is stored even when all its records failed or it had none,
                    // leaving an empty inner map.
                    mObjectAttachmentHashMap.put(mCurrentFolderName,
                                                 mObjectPrimaryKeyHashMap);
                }
            } catch (Exception e) {
                AppUtilBean.setPackageDownloadError(e.getMessage());
                CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
            }
        }
        // The insert runs whatever happened above, including after a caught failure, so records
        // parsed before the failure are still cached.
        CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD,
                                       "HashMap for Insert Attachment :: " + mObjectAttachmentHashMap.toString());
        insertAttachmentInDataBase(mObjectAttachmentHashMap);

        mParseEnd = System.currentTimeMillis();
        CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD,
                                        "Time taken to parse ATTACHMENT on device :: " +
                                        DateTimeUtil.getDurationFromTimeInMilis(mParseEnd - mParseStart));
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    /**
     * For each object type and record id, chooses a detail shape, a finder, the child attribute
     * holding attachments, and the scope variable that carries the id. It fetches the record, then
     * for each attachment row adds its enclosure URL to the offline cache and links it to a local
     * file path. Each record has its own try, so one failure does not stop the others.
     */
    protected void insertAttachmentInDataBase(HashMap<String, HashMap<String, ArrayList<String>>> pObjectAttachmentHashMap) {
        final String LOG_METHOD = "insertAttachmentInDataBase()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        String mShapeTypeName = null;
        String mObjectName = null;
        String mObjectId = null;
        String mAttachmentObjectName = null;
        ArrayList<String> mAttachmentFilePathList = null;
        HashMap<String, ArrayList<String>> mObjectIdAttachmentHashMap = null;
        // A single list is reused and cleared per record, so exactly one finder name is passed to
        // each fetch.
        ArrayList<String> mDetailQueryByPrimaryId = new ArrayList<String>();
        // One cache instance serves the whole run, so every URL and attachment added below goes
        // through the same object.
        OfflineCache mOfflineCache = new OfflineCache();
        if (null != pObjectAttachmentHashMap &&
            pObjectAttachmentHashMap.size() > 0) {
            Iterator mObjectIterator =
                pObjectAttachmentHashMap.entrySet().iterator();
            while (mObjectIterator.hasNext()) {
                Map.Entry mObjectMapEntry =
                    (Map.Entry)mObjectIterator.next();
                mObjectName = (String)mObjectMapEntry.getKey();
                mObjectIdAttachmentHashMap =
                        (HashMap<String, ArrayList<String>>)mObjectMapEntry.getValue();
                Iterator mObjectIdIterator =
                    mObjectIdAttachmentHashMap.entrySet().iterator();
                while (mObjectIdIterator.hasNext()) {
                    Map.Entry mObjectIdMapEntry =
                        (Map.Entry)mObjectIdIterator.next();
                    mObjectId = (String)mObjectIdMapEntry.getKey();
                    mAttachmentFilePathList =
                            (ArrayList<String>)mObjectIdMapEntry.getValue();
                    mDetailQueryByPrimaryId.clear();
                    mShapeTypeName = null;
                    // Known types get fixed shapes and finders; activities alone use the
                    // "Attachments" child and the queryByActivityId finder. Any other folder name
                    // falls to default, so "contacts" becomes shape "contactsDetail" with the id
                    // in pageFlowScope.itemKey.
                    switch (mObjectName) {
                    case "accounts":
                        mShapeTypeName = "OrganizationDetail";
                        mAttachmentObjectName = "Attachment";
                        mDetailQueryByPrimaryId.add("byPartyId");
                        // The id is placed in scope before the fetch below, because fetchObjects
                        // receives only the finder name and not the record id.
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.partyId}",
                                                      mObjectId);
                        break;
                    case "activities":
                        mShapeTypeName = "ActivityDetail";
                        mAttachmentObjectName = "Attachments";
                        mDetailQueryByPrimaryId.add("queryByActivityId");
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.mCurrentActivityId}",
                                                      mObjectId); // Need to store ActivityId at pageFlowScope
                        break;
                    case "__ORACO__MerchLocation_c":
                        mShapeTypeName = "__ORACO__MerchLocation_cDetail";
                        mAttachmentObjectName = "Attachment";
                        mDetailQueryByPrimaryId.add("default");
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.MerchLocationId}",
                                                      mObjectId);
                        break;
                    case "__ORACO__PaymentDSD_c":
                        mShapeTypeName = "__ORACO__PaymentDSD_cDetail";
                        mAttachmentObjectName = "Attachment";
                        mDetailQueryByPrimaryId.add("default");
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.PaymentId}",
                                                      mObjectId);
                        break;
                    case "__ORACO__AccountTaskDetails_c":
                        mShapeTypeName = "__ORACO__AccountTaskDetails_cDetail";
                        mAttachmentObjectName = "Attachment";
                        mDetailQueryByPrimaryId.add("default");
                        AdfmfJavaUtilities.setELValue("#{applicationScope.accountTaskDetailsId}",
                                                      mObjectId);
                        break;
                    case "__ORACO__PrintDocument_c":
                        mShapeTypeName = "__ORACO__PrintDocument_cDetail";
                        mAttachmentObjectName = "Attachment";
                        mDetailQueryByPrimaryId.add("queryById");
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.printDocumentId}",mObjectId);
                        break;
                    default:
                        mShapeTypeName = mObjectName + "Detail";
                        mAttachmentObjectName = "Attachment";
                        mDetailQueryByPrimaryId.add("default");
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.itemKey}",
                                                      mObjectId);
                        break;
                    }
                    // A failure anywhere for this record records the message as the package
                    // download error, logs it, and moves on to the next record id.
                    try {
                        if (null != mShapeTypeName) {
                            fetchObjects(mShapeTypeName,
                                         mDetailQueryByPrimaryId, 0, 1,
                                         "default",
                                         TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

                            // The fetched rows are read back from this data control under the
                            // shape name, and only the first row is used.
                            CollectionOfPersistenceObjects mObjectShapeTypeNameCollection =
                                (CollectionOfPersistenceObjects)super.get(mShapeTypeName);
                            if (!CommonUtilBean.isEmpty(mObjectShapeTypeNameCollection)) {
                                PersistenceObject mObjectPersistenceObject =
                                    (PersistenceObject)mObjectShapeTypeNameCollection.get(0);
                                // The attachment child is read under the name chosen in the
                                // switch, so a shape that exposes it under another name yields
                                // null and is skipped.
                                ArrayList<PersistenceObject> mAttachmentPOCollection =
                                    (ArrayList<PersistenceObject>)mObjectPersistenceObject.get(mAttachmentObjectName);
                                if (null != mAttachmentPOCollection &&
                                    mAttachmentPOCollection.size() > 0) {
                                    for (PersistenceObject mCurrentAttachmentPO : mAttachmentPOCollection) {
                                        String mURL = null;
                                        String mAttachmentDocumentId =
                                            (String)mCurrentAttachmentPO.get("AttachedDocumentId");
                                        String linkURL =
                                            mCurrentAttachmentPO.getSelfLink().getHref();
                                        // Wraps the row's self href in a link with rel "self" and
                                        // name "attachment", the form the check below accepts.
                                        AdfBCLink link =
                                            new AdfBCLink(new JSONObject("{\n" +
                                                                         "    \"rel\" : \"self\",\n" +
                                                                         "    \"href\" : \"" +
                                                                         linkURL +
                                                                         "\",\n" +
                                                                         "    \"name\" : \"attachment\",\n" +
                                                                         "    \"kind\" : \"item\"\n" +
                                                                         "  }"));
                                        if (link.getName().toLowerCase().contains("attachment") &&
                                            "self".equalsIgnoreCase(link.getRelationship())) {
                                            // For example an href ending in ".../Attachment/123"
                                            // gives ".../Attachment/123/enclosure/FileContents".
                                            mURL =
                                                    link.getHref() + "/enclosure/FileContents";
                                            UrlDescrip mUrlDescrip =
                                                new UrlDescrip();
                                            mUrlDescrip.url = mURL;
                                            // The int id returned by the cache ties the attachment
                                            // entry below to this URL.
                                            int mURLId =
                                                mOfflineCache.addUrl(mUrlDescrip);
                                            AttachmentDescrip attachmentDescrip =
                                                new AttachmentDescrip();
                                            // The document id is the URL's String hashCode in
                                            // decimal, so the same URL always yields the same id.
                                            attachmentDescrip.setDocumentId(String.valueOf(mURL.hashCode()));
                                            // The first local path containing AttachedDocumentId
                                            // wins, and if none matches the file path stays unset.
                                            // A null AttachedDocumentId makes contains throw,
                                            // which the record-level catch handles, skipping the
                                            // rest of that record.
                                            for (String mFilePath : mAttachmentFilePathList) {
                                                if (null != mFilePath &&
                                                    mFilePath.contains(mAttachmentDocumentId)) {
                                                    attachmentDescrip.setFilePath(mFilePath);
                                                    break;
                                                }
                                            }
                                            attachmentDescrip.setUrlId(mURLId);
                                            mOfflineCache.addAttachment(attachmentDescrip);
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        AppUtilBean.setPackageDownloadError(e.getMessage());
                        CommonLoggingUtils.logException(LOG_CLASS,
                                                        LOG_METHOD,
                                                        e);
                    }
                }
            }
        }
        // Logged at severe level as the end marker of the whole unzip and parse run started in
        // parseAttachmentZipFiles.
        CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD,
                                         "Overall unzip and Parsing Attachment Ends: " +
                                         new Date());
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);

    }
}
