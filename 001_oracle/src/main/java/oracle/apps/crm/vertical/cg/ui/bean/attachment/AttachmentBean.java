package oracle.apps.crm.vertical.cg.ui.bean.attachment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

import oracle.adf.model.datacontrols.device.DeviceManager;
import oracle.adf.model.datacontrols.device.DeviceManagerFactory;
import oracle.adfmf.amx.event.ActionEvent;
import oracle.adfmf.amx.event.ValueChangeEvent;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.util.XliffResourceBundle;
import oracle.apps.crm.mobile.ui.bean.UtilMethodsBean;
import oracle.apps.crm.mobile.ui.bean.analytics.BIAttachmentMimeTypeUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.DateTimeUtil;
import oracle.apps.mobile.ui.bean.UserSettingsBean;
import oracle.apps.mobile.util.Constants;
import oracle.apps.mobile.util.Utility;


/**
 * Instance state is limited to decodedImageFilePath and LOG_CLASS. Paths, names and types move
 * between workflow steps through EL scopes, and the static helpers such as copyAndEncodeMediaFile
 * and openAttachmentFileInNative need no instance.
 */
public class AttachmentBean {

    /**
     * ATTACHMENT_TYPE_IMAGE, _AUDIO and _VIDEO are the values returned by
     * getAttachmentFileTypeCategoryByContentType and getAttachmentFileTypeCategoryByExtension.
     */
    public static final String ATTACHMENT_TYPE_CAMERA = "camera";
    public static final String ATTACHMENT_TYPE_GALLERY = "gallery";
    private String decodedImageFilePath;
    public static final String ATTACHMENT_TYPE_AUDIO = "audio";
    public static final String ATTACHMENT_TYPE_VIDEO = "video";
    public static final String ATTACHMENT_TYPE_IMAGE = "image";
    public static final String ATTACHMENT_TYPE_DOCUMENT = "document";

    /**
     * Loaded once for the class. Its keys ACO_FILE_SIZE_EXCEEDS_ZERO, Action.OK3 and Header.Error1
     * supply the size-limit alert text used by both picture capture methods.
     */
    public static final ResourceBundle resourceBundle = XliffResourceBundle.getXliffResourceBundle("oracle.apps.crm.vertical.cg.resource.ConsumerGoodsMobileGenBundle");

    // 1 MB in bytes.
    private static final long MEGABYTE = 1024L * 1024L;

    /**
     * Demo samples are named Demo.<ext>. getDemoModeFileURL copies each one from the classpath
     * location DEMO_FILE_APP_LOCATION into DEMO_ATTACHMENT_DIRECTORY when it is not already there.
     */
    private static final String DEMO_FILE_NAME = "Demo";
    private static final String DEMO_FILE_APP_LOCATION = ".adf/META-INF/testData/attachments/";
    private static final String DEMO_ATTACHMENT_DIRECTORY = Constants.ATTACHMENT_DIRECTORY + "demo/";

    /**
     * Static and shared by all instances, yet filled in the constructor, so it stays empty until
     * the first AttachmentBean is built. Every later construction puts the same pairs again. Keys
     * are MIME types and values are extensions.
     */
    public static HashMap<String, String> mimeTypeMap = new HashMap<String, String>();

    // Logging variables
    private final Class LOG_CLASS = getClass();

    /**
     * Calls toString on #{applicationScope.platform}, so that value must be set before the bean is
     * created.
     */
    public AttachmentBean() {
        /**
         * all supported MIME types mapped to their file extensions
         */
        mimeTypeMap.put("application/pdf", "pdf");
        mimeTypeMap.put("application/xml", "xml");
        mimeTypeMap.put("application/mp3", "mp3");
        mimeTypeMap.put("audio/mp4", "mp4");
        mimeTypeMap.put("audio/mp3", "mp3");
        mimeTypeMap.put("audio/3gpp", "3gpp");
        mimeTypeMap.put("audio/m4a", "m4a");
        mimeTypeMap.put("audio/SWF_notif_03", "SWF_notif_03");
        mimeTypeMap.put("audio/ogg", "ogg");
        mimeTypeMap.put("application/wav", "wav");
        mimeTypeMap.put("image/gif", "gif");
        mimeTypeMap.put("image/jpg", "jpg");
        mimeTypeMap.put("image/jpeg", "jpeg");
        mimeTypeMap.put("image/png", "png");
        mimeTypeMap.put("application/msword", "doc");
        // This second put for application/msword replaces the first one, so that key ends up
        // mapped to dot.
        mimeTypeMap.put("application/msword", "dot");
        mimeTypeMap.put("application/vnd.openxmlformats-officedocument.wordprocessingml.document", "docx");
        mimeTypeMap.put("application/vnd.ms-excel", "xls");
        mimeTypeMap.put("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "xslx");
        mimeTypeMap.put("application/vnd.ms-powerpoint", "ppt");
        mimeTypeMap.put("application/vnd.openxmlformats-officedocument.presentationml.presentation", "pptx");
        mimeTypeMap.put("text/plain", "txt");
        mimeTypeMap.put("text/html", "html");
        mimeTypeMap.put("application/json", "json");
        mimeTypeMap.put("video/mp4", "mp4");
        mimeTypeMap.put("video/mp3", "mp3");

        // Only the quicktime mapping depends on the platform: Android gets mpeg and every other
        // platform gets mov.
        String platform = AdfmfJavaUtilities.getELValue("#{applicationScope.platform}").toString();
        if (platform.equalsIgnoreCase("android")) {
            mimeTypeMap.put("video/quicktime", "mpeg");
        } else
            mimeTypeMap.put("video/quicktime", "mov");
    }

    /**
     * Builds the plain-file path by appending fileName's extension to fileContentURL; "report.pdf"
     * with "/tmp/a1" gives "/tmp/a1.pdf". Demo mode swaps in a bundled sample. References wrapped
     * in "$$" are resolved through Utility.decodeOfflineAttachment. A resolved file that still
     * does not exist is created and filled by copying from fileContentURL. IOExceptions are
     * ignored, so displayFile is still called with whatever path was reached. Always returns an
     * empty string.
     */
    public String openFile(String fileName, String fileContentURL) {

        String fileExtension = getFileExtension(fileName);
        String newFileContentURL = fileContentURL + "." + fileExtension;


        try {
            // In demo mode the real attachment is not opened; the bundled Demo file for the
            // matching type category is used instead.
            if (Utility.isDemoMode()) {
                newFileContentURL = getDemoModeFileURL(fileExtension);
            }

            if (!(new File(newFileContentURL).exists())) {
                if (fileContentURL.startsWith("$$") && fileContentURL.endsWith("$$")) {
                    newFileContentURL = Utility.decodeOfflineAttachment(fileContentURL);
                }
                if (!(new File(newFileContentURL).exists())) {
                    new File(newFileContentURL).createNewFile();
                    Files.copy(Paths.get(fileContentURL), Paths.get(newFileContentURL), StandardCopyOption.REPLACE_EXISTING);
                }
            } else {
                //decrypt the decoded file if it is not available in the temp folder
                if (fileContentURL.startsWith("$$") && fileContentURL.endsWith("$$")) {
                    newFileContentURL = Utility.decodeOfflineAttachment(fileContentURL);
                }
                if (!(new File(newFileContentURL).exists())) {
                    new File(newFileContentURL).createNewFile();
                    Files.copy(Paths.get(fileContentURL), Paths.get(newFileContentURL),
                               StandardCopyOption.REPLACE_EXISTING);
                }
            }

        } catch (IOException ex) {

        }

        newFileContentURL = "file://" + newFileContentURL.replaceAll(" ", "%20");

        DeviceManager dm = DeviceManagerFactory.getDeviceManager();
        // fileName is passed on as the title for the device viewer.
        dm.displayFile(newFileContentURL, fileName);
        return "";

    }

    /**
     * Expands the child rows of PictureAttachment, then copies the current FileContents binding
     * into applicationScope.selectedImage. updatePersonAvatarIcon later reads that key as the
     * source image. Any exception is swallowed.
     */
    public void initializePersonAvatar() {
        try {
            UtilMethodsBean.createExpandedChildRows("PictureAttachment");
            String fileContentURL = (String)AdfmfJavaUtilities.getELValue("#{bindings.FileContents.inputValue}");
            AdfmfJavaUtilities.setELValue("#{applicationScope.selectedImage}", fileContentURL);

        } catch (Exception e) {
            e.getStackTrace().toString();
        }
    }

    /**
     * Uses the FirstName binding as the new file name. It acts only when
     * applicationScope.FileContentPath is set, and that path must begin with
     * Constants.ATTACHMENT_DIRECTORY because the prefix is cut off by length.
     */
    public static void updatePersonAvatarIcon() {
        try {
            String fileName = (String)AdfmfJavaUtilities.getELValue("#{bindings.FirstName.inputValue}");
            String fileContentPath = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.FileContentPath}");
            if (fileContentPath != null) {
                fileContentPath = fileContentPath.substring(Constants.ATTACHMENT_DIRECTORY.length());
                // Stored references are relative paths wrapped in "$$": ATTACHMENT_DIRECTORY +
                // "x.png" becomes "$$x.png$$". This is the form openFile and
                // openAttachmentFileInNative check for.
                fileContentPath = "$$" + fileContentPath + "$$";
                String oldFileContentURL = (String)AdfmfJavaUtilities.getELValue("#{bindings.FileContents.inputValue}");
                String newFileContentURL = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.selectedImage}");

                // The selected image's bytes are copied over the old file only when both the old
                // stored path and the selected image path are non-empty. The copy replaces the old
                // file's content.
                if (oldFileContentURL != null && oldFileContentURL.length() > 0 &&
                    newFileContentURL != null && newFileContentURL.length() > 0) {
                    final FileOutputStream fos = new FileOutputStream(oldFileContentURL);
                    final java.io.InputStream is = new FileInputStream(newFileContentURL);
                        final int length = 4096;
                        final byte[] byteArray = new byte[length];

                        // read returns -1 at end of stream. Only the count actually read is
                        // written, so a short final read writes just the filled part of the
                        // 4096-byte buffer.
                        while  (true) {
                            int count = is.read(byteArray);
                            if  (count == -1)
                            break;
                            fos.write(byteArray,0,count);
                        }
                        is.close();
                        fos.flush();
                        fos.close();
                    }

                // The bindings are updated whenever FileContentPath is set, even when no bytes
                // were copied above.
                AdfmfJavaUtilities.setELValue("#{bindings.FileName.inputValue}", fileName);
                AdfmfJavaUtilities.setELValue("#{bindings.FileContents.inputValue}", fileContentPath);

                }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /*
     * Initializes Attributes of Attachment Data Control
     * Invoked when you create attachment
     */
    public void initializeFileAttributes() {
        final String LOG_METHOD = "initializeFileAttributes()";

        CommonLoggingUtils.logMethodEntry(LOG_CLASS,
                                          LOG_METHOD);

        try {
            // Does nothing unless applicationScope.FileName is set. The capture paths set it in
            // getDestinationImageFilePath, storeAttachmentData or getMediaFilePath, and
            // cleanupApplicationScopeData clears it.
            String fileName = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.FileName}");
            if (fileName != null) {
                String fileContentPath = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.FileContentPath}");
                String attachmentType =
                    (String)AdfmfJavaUtilities.getELValue("#{applicationScope.attachmentType}");
                // "png" gives image/png, "mov" gives video/mpeg and "wav" gives audio/mp4. matches
                // with these literal patterns is an exact, case-sensitive comparison. Any other
                // type is looked up as "." plus its lower-cased form in EXTERNAL_MIME_TYPES,
                // defaulting to text/plain. A null attachmentType throws here, and the catch below
                // logs it.
                String UploadedFileContentType =
                    attachmentType.matches("png") ? "image/png" : attachmentType.matches("mov") ? "video/mpeg" : attachmentType.matches("wav") ? "audio/mp4" : BIAttachmentMimeTypeUtils.EXTERNAL_MIME_TYPES.getOrDefault("." + attachmentType.toLowerCase(), "text/plain");

                //Substring the path and append $$
                fileContentPath = fileContentPath.substring(Constants.ATTACHMENT_DIRECTORY.length());
                // FileContentPath must start with ATTACHMENT_DIRECTORY, since that many leading
                // characters are dropped before wrapping the rest in "$$".
                fileContentPath = "$$" + fileContentPath + "$$";

                // The title continues the row count: attachRowCount 3 gives "IMG4". A null count
                // throws on unboxing, which is logged and stops the remaining binding updates.
                Integer attchIterCount = (Integer)AdfmfJavaUtilities.getELValue("#{pageFlowScope.attachRowCount}");
                attchIterCount++;
                AdfmfJavaUtilities.setELValue("#{bindings.Title.inputValue}", "IMG" + attchIterCount);
                AdfmfJavaUtilities.setELValue("#{bindings.CreationDate.inputValue}",
                                              DateTimeUtil.getCurrentDate());
                AdfmfJavaUtilities.setELValue("#{bindings.FileName.inputValue}", fileName);
                AdfmfJavaUtilities.setELValue("#{bindings.FileContents.inputValue}", fileContentPath);
                AdfmfJavaUtilities.setELValue("#{bindings.UploadedFileContentType.inputValue}",
                                              UploadedFileContentType);
            }
               
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS,
                                            LOG_METHOD,
                                            e);
        }           
        CommonLoggingUtils.logMethodExit(LOG_CLASS,
                                         LOG_METHOD);

    }

    /**
     * Updates the file name of the attachment when it is edited,
     * keeping the extension of the current attachment type.
     */
    public void updateFileAttributes(ActionEvent actionEvent) {
        final String LOG_METHOD = "updateFileAttributes()";

        CommonLoggingUtils.logMethodEntry(LOG_CLASS,
                                          LOG_METHOD);

	    try {
            // Compares the edited name in the FileName binding with the name recorded in
            // applicationScope.FileName. Nothing happens if either is null or if they are equal.
            String fileName = (String)AdfmfJavaUtilities.getELValue("#{bindings.FileName.inputValue}");
            String prefFileName = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.FileName}");

            if (null != fileName && null!= prefFileName && !fileName.equals(prefFileName)) {
                String fileExtension = null;

                //Here we can check the file whether it contains the valid extension or not.
                int i = fileName.lastIndexOf('.');
                // A dot after the first character counts as an extension, and the name is written
                // back unchanged. Without one, or with only a leading dot, the current
                // attachmentType is appended: "notes" becomes "notes.png", ".x" becomes ".x.png",
                // and an empty name becomes "_.png".
                if (i > 0) {
                    fileExtension = fileName.substring(i+1);
                    String prevFileExtension =
                        (String)AdfmfJavaUtilities.getELValue("#{applicationScope.attachmentType}");
                    if(!fileExtension.equalsIgnoreCase(prevFileExtension))
                        fileExtension = prevFileExtension;
                } else {
                    fileExtension =
                            (String)AdfmfJavaUtilities.getELValue("#{applicationScope.attachmentType}");
                    fileName = ((fileName.isEmpty()) ? "_" : fileName) + "." + fileExtension;
                }
                AdfmfJavaUtilities.setELValue("#{bindings.FileName.inputValue}", fileName);
            }

        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS,
                                            LOG_METHOD,
                                            e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS,
                                         LOG_METHOD);

    }

    /**
     * Takes a picture and, when the file is non-empty and under the size limit, Base64-encodes it
     * into a new timestamped attachment file. It then records the paths in applicationScope and
     * returns "attachCreate"; otherwise it returns "". The limit, in KB, is 1024 when
     * UseDocCloudProfile is "NO" and AttachmentCallerSource is "MERCH_LOCATION", and 2048 in every
     * other case.
     */
    public String getPhotofromCamera() {
        final String LOG_METHOD = "getPhotofromCamera()";

        CommonLoggingUtils.logMethodEntry(LOG_CLASS,
                                          LOG_METHOD);
        String action = "";
        DeviceManager deviceManager = DeviceManagerFactory.getDeviceManager();
        String mProfileVal =(String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.UseDocCloudProfile}");
        String mSourceForAttachment =(String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.AttachmentCallerSource}");
        int mImageSizeLimit = 0;
        if(null != mProfileVal && null != mSourceForAttachment && "NO".equals(mProfileVal) && "MERCH_LOCATION".equals(mSourceForAttachment)){
            mImageSizeLimit= 1024;
        }else{
            mImageSizeLimit= 2048;
        }

        try {
            // The numeric arguments are passed as they stand. getPhotofromGallery passes a
            // different third argument, and on UWP a different second one.
            String imageFileURI = deviceManager.getPicture(40,
                                                           1,
                                                           1,
                                                           false,
                                                           0,
                                                           640,
                                                           480);

            // A null or empty URI returns "" at once, before the exit log entry.
            if (imageFileURI == null || imageFileURI.isEmpty()) {
                return "";
            } else {
                CommonLoggingUtils.logFine(LOG_CLASS,
                                               LOG_METHOD,
                                               "Image File URI :: " + imageFileURI);
                if (null != imageFileURI) {
                    String filePath = imageFileURI;
                    if (imageFileURI.contains("file://")) {
                        imageFileURI = imageFileURI.substring("file://".length());
                        CommonLoggingUtils.logFine(LOG_CLASS,
                                                   LOG_METHOD,
                                                   "Image File URI after Substring of file :: " +
                                                   imageFileURI);
                    }
                    java.nio.file.Path path = Paths.get(imageFileURI);
                    // Size is in whole KB, truncated. 1,500,000 bytes gives 1464, which passes the
                    // 2048 limit but fails the 1024 limit. A file under 1024 bytes gives 0 and
                    // falls into neither branch, so no alert is shown and "" is returned.
                    long fileSize = Files.size(path) / 1024;
                    CommonLoggingUtils.logFine(LOG_CLASS,
                                                   LOG_METHOD,
                                                   "Image File Size :: " +
                                                   fileSize);
                    
                    if (filePath.length() > 0 && fileSize > 0 && fileSize < mImageSizeLimit) {
                        // The title has one-second resolution. A second capture in the same second
                        // finds the name taken, and getDestinationImageFilePath adds a numeric
                        // suffix.
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd-HH.mm.ss");
                        Date strDate = new Date();
                        String title = formatter.format(strDate);

                        File destinationFile = getDestinationImageFilePath(title, false);
                       
                        copyAndEncodeMediaFile(path.toFile(), destinationFile);

                        CommonLoggingUtils.logFine(LOG_CLASS,
                                                   LOG_METHOD,
                                                   " Destination File Location :: " +
                                                   destinationFile.getAbsolutePath());
                        // On UWP the original URI string becomes selectedImage; elsewhere the
                        // plain path does. FileContentPath gets the encoded copy, which
                        // initializeFileAttributes later turns into a "$$" reference.
                        AdfmfJavaUtilities.setELValue("#{applicationScope.selectedImage}",
                                                      ((deviceManager.getOs().equalsIgnoreCase("UWP")) ? (filePath) :
                                                       path.toString()));
                        AdfmfJavaUtilities.setELValue("#{applicationScope.FileContentPath}",
                                                      destinationFile.toString());

                        action = "attachCreate";
                    } else if (fileSize > 0) {
                      System.gc();

                      // The limit is shown in MB: 2048/1024 gives "2", which replaces the
                      // {NUM_LIMIT} placeholder in the bundle message.
                      String limitValue = Integer.toString(mImageSizeLimit/1024);
                      String message = resourceBundle.getString("ACO_FILE_SIZE_EXCEEDS_ZERO");
                      message = message.replace("{NUM_LIMIT}", limitValue);
                      String successOk = resourceBundle.getString("Action.OK3");
                      String header = resourceBundle.getString("Header.Error1");
                      String sizeExceededText = message;
                      AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                              "createAlert",
                              new Object[]{sizeExceededText, header, successOk});
                    }

                    // The captured source file is marked for deletion at JVM exit whichever branch
                    // ran. After a successful capture only the encoded copy remains.
                    path.toFile().deleteOnExit();
                }
            }
        } catch (IOException e) {
            CommonLoggingUtils.logException(LOG_CLASS,
                                            LOG_METHOD,
                                            e);
        } 
        CommonLoggingUtils.logMethodExit(LOG_CLASS,
                                         LOG_METHOD);
        return action;
    }

    /**
     * Records in pageFlowScope.fromActivity that the edit flow was entered from the master record.
     */
    public void populateEditFromMaster() {
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.fromActivity}", "MASTER");
    }

    /**
     * Follows the same flow, size limits and return values as getPhotofromCamera. It adds UWP URI
     * rewriting and query-string removal before the file is measured.
     */
    public String getPhotofromGallery() {
        final String LOG_METHOD = "getPhotofromGallery()";

        CommonLoggingUtils.logMethodEntry(LOG_CLASS,
                                          LOG_METHOD);
        String action = "";
        DeviceManager deviceManager = DeviceManagerFactory.getDeviceManager();
        boolean uwpFlag = deviceManager.getOs().equalsIgnoreCase("UWP");
        String mProfileVal =(String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.UseDocCloudProfile}");
        String mSourceForAttachment =(String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.AttachmentCallerSource}");
        int mImageSizeLimit = 0;
        if(null != mProfileVal && null != mSourceForAttachment && "NO".equals(mProfileVal) && "MERCH_LOCATION".equals(mSourceForAttachment)){
            mImageSizeLimit= 1024;
        }else{
            mImageSizeLimit= 2048;
        }
        Path path = null;
        try {
            String imageFileURI = deviceManager.getPicture(40,
                                                           ((uwpFlag) ? (2) :
                                                            (1)),
                                                           0,
                                                           false,
                                                           0,
                                                           640,
                                                           480);
            if (imageFileURI == null || imageFileURI.isEmpty()) {
                return "";
            } else {
                CommonLoggingUtils.logFine(LOG_CLASS,
                                               LOG_METHOD,
                                               "Image File URI :: " + imageFileURI);
                if (null != imageFileURI) {
                    if (uwpFlag) {
                        String localDir =
                            AdfmfJavaUtilities.getDirectoryPathRoot(1) +
                            "\\";
                        imageFileURI =
                                "file://" + imageFileURI.replace("ms-appdata:///local/", localDir);
                    }
                    String filePath = imageFileURI;
                    if (imageFileURI.contains("file://")) {
                        imageFileURI = imageFileURI.substring("file://".length());
                        CommonLoggingUtils.logFine(LOG_CLASS,
                                                   LOG_METHOD,
                                                   "Image File URI after Substring of file :: " +
                                                   imageFileURI);
                    }
                    
                        try {
                            // Everything from the last "?" onward is dropped before building the
                            // Path, so "/p/img.jpg?x=1" gives "/p/img.jpg". If that fails, the
                            // unstripped string is tried once more in the catch.
                            if (imageFileURI.contains("?")) {
                                int indexToRemove = imageFileURI.lastIndexOf("?");
                                String imageFileURIMod = imageFileURI.substring(0, indexToRemove);
                                CommonLoggingUtils.logFine(LOG_CLASS,
                                                           LOG_METHOD,
                                                           "Image File URI after Substring of ? :: " +
                                                           imageFileURIMod);
                                path = Paths.get(imageFileURIMod);
                            } else {
                                path = Paths.get(imageFileURI);
                            }
                        } catch (Exception e) {
                            CommonLoggingUtils.logException(LOG_CLASS,
                                                            LOG_METHOD,
                                                            e);
                            path = Paths.get(imageFileURI);
                        }
                    
                    // Same truncated KB measure and zero case as the camera variant: a file under
                    // 1024 bytes triggers neither the store nor the alert.
                    long fileSize = Files.size(path) / 1024;
                    CommonLoggingUtils.logFine(LOG_CLASS,
                                                       LOG_METHOD,
                                                       "Image File Size :: " +
                                                       fileSize);

                    if (filePath.length() > 0 && fileSize > 0 && fileSize < mImageSizeLimit) {
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd-HH.mm.ss");
                        Date strDate = new Date();
                        String title = formatter.format(strDate);

                        File destinationFile = getDestinationImageFilePath(title, false);
                        
                        copyAndEncodeMediaFile(path.toFile(), destinationFile);

                        CommonLoggingUtils.logFine(LOG_CLASS,
                                                           LOG_METHOD,
                                                           " Destination File Location :: " +
                                                           destinationFile.getAbsolutePath());
                        AdfmfJavaUtilities.setELValue("#{applicationScope.selectedImage}",
                                                      ((uwpFlag) ? (filePath) :
                                                       path.toString()));
                        AdfmfJavaUtilities.setELValue("#{applicationScope.FileContentPath}",
                                                      destinationFile.toString());

                        action = "attachCreate";
                    } else if (fileSize > 0) {
                        System.gc();

                        String limitValue = Integer.toString(mImageSizeLimit/1024);
                        String message = resourceBundle.getString("ACO_FILE_SIZE_EXCEEDS_ZERO");
                        message = message.replace("{NUM_LIMIT}", limitValue);
                        String successOk = resourceBundle.getString("Action.OK3");
                        String header = resourceBundle.getString("Header.Error1");
                        String sizeExceededText = message;
                        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                              "createAlert",
                              new Object[]{sizeExceededText, header, successOk});
                    }

                    // The picked source file is marked for deletion at JVM exit, whether or not it
                    // was stored.
                    path.toFile().deleteOnExit();
                }
            }
        } catch (IOException e) {
            CommonLoggingUtils.logException(LOG_CLASS,
                                            LOG_METHOD,
                                            e);
        } 
        CommonLoggingUtils.logMethodExit(LOG_CLASS,
                                         LOG_METHOD);
        return action;
    }

    /**
     * Builds ATTACHMENT_DIRECTORY + title + "." + attachmentType, using png when the type is
     * unset, with "_Decode" before the dot when isDecode is true. isDecode is unboxed, so it must
     * not be null. For non-decode files, applicationScope.FileName is set before any uniqueness
     * suffix is added, so FileName may read "T.png" while the returned file is "T_1.png". An empty
     * file is created, and creation errors are ignored.
     */
    private File getDestinationImageFilePath(String title, Boolean isDecode) {
        String filePath = Constants.ATTACHMENT_DIRECTORY;
        String fileType = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.attachmentType}");

        if (fileType == null) {
            fileType = "png";
        }

        if (isDecode) {
            filePath = filePath + title + "_Decode." + fileType;
        } else {
            filePath = filePath + title + "." + fileType;
            
        }
        if (!isDecode) {
            AdfmfJavaUtilities.setELValue("#{applicationScope.FileName}",
                                          title + "." + fileType);
        }
        File file = new File(filePath);
        if (file.exists()) {
            filePath = getNewUniqueFileName(filePath);
            file = new File(filePath);
        }
        // Parent directories are created only when ATTACHMENT_DIRECTORY itself is missing.
        if (!(new File(Constants.ATTACHMENT_DIRECTORY).exists())) {
            file.getParentFile().mkdirs();
        }
        try {
            file.createNewFile();
        } catch (IOException e) {
        
        }

        return file;
       
    }

    /**
     * With doDecode, the MIME decoder is used, which skips line separators and other characters
     * outside the Base64 alphabet. Without it, the string's bytes in the platform default charset
     * are written. Files.write replaces existing content. IOExceptions are swallowed, but an
     * IllegalArgumentException from malformed Base64 propagates.
     */
    public static void storeAttachment(String attachment, File f, boolean doDecode) {

        try {
            byte[] attachmentData;
            if (doDecode) {
                // Decode from base64
                attachmentData = Base64.getMimeDecoder().decode(attachment);
            } else {
                attachmentData = attachment.getBytes();
            }

            // Write to file
            if (!f.exists()) {
                f.getParentFile().mkdirs();
            }
            Files.write(Paths.get(f.getAbsolutePath()), attachmentData);
        } catch (IOException e) {
   
        }
    }

    /**
     * Decodes in 6160-character slices. 6160 is 1540 groups of four, so each slice of unbroken
     * Base64 ends on a whole group and decodes on its own. For example, 10000 characters are
     * handled as 6160 and then 3840. Output replaces any existing content of destinationFile, and
     * IOExceptions are swallowed.
     */
    public static void decodeAndStoreFile(String encodedText, File destinationFile) {

        try {
            if (!destinationFile.exists()) {
                destinationFile.getParentFile().mkdirs();
            }
            // open up a stream to write the file.
            FileOutputStream os = new FileOutputStream(destinationFile.getAbsolutePath());
            // open up a decoder.
            Base64.Decoder decoder = Base64.getMimeDecoder();
            int totalInput = encodedText.length();
            int currentOffset = 0;
            int bufferSize = 6160;

            // while we have more input to decode
            while (currentOffset < totalInput) {
                // decode and write the data
                if (totalInput - currentOffset >= bufferSize) {
                    String chars = encodedText.substring(currentOffset, (currentOffset + bufferSize));
                    byte[] attachmentData = decoder.decode(chars);
                    os.write(attachmentData);
                    currentOffset += bufferSize;
                } else {
                    String chars = encodedText.substring(currentOffset);
                    byte[] attachmentData = decoder.decode(chars);
                    os.write(attachmentData);
                    currentOffset += chars.length();
                }
            }
            os.flush();
            os.close();
        } catch (IOException e) {
       
        }
    }

    /**
     * Decode a Base64 encoded media file from source
     * and write the result to the destination
     *
     * @param tempMediaFile
     * @param destinationFile
     */
    public static void copyAndDecodeMediaFile(File tempMediaFile, File destinationFile) {
        // 6000 is 1500 groups of four characters, so each full chunk of unbroken encoded text
        // decodes on its own. available() supplies the remaining length, and the last chunk is
        // sized to it.
        int bufferSize = 6000;
        byte[] attachmentData = new byte[bufferSize];

        try {
            if (!destinationFile.exists()) {
                destinationFile.getParentFile().mkdirs();
            }

            // open up a stream to write the file.
            FileOutputStream os = new FileOutputStream(destinationFile.getAbsolutePath());
            FileInputStream is = new FileInputStream(tempMediaFile.getAbsolutePath());

            // while we have more input to transfer...
            while (is.available() > 0) {
                // decode and write the data
                if (is.available() >= bufferSize) {
                    is.read(attachmentData);
                    byte[] encoded = Base64.getDecoder().decode(attachmentData);
                    os.write(encoded);
                } else {
                    byte[] lastBit = new byte[is.available()];
                    is.read(lastBit);
                    byte[] encoded = Base64.getDecoder().decode(lastBit);
                    os.write(encoded);
                }
            }
            is.close();
            os.close();
        } catch (IOException e) {
    
        }
    }


    /**
     * Encodes in 6000-byte chunks. 6000 is a multiple of 3, so every full chunk becomes exactly
     * 8000 characters with no padding, and only the last chunk can end in "=". The concatenated
     * output is therefore one valid Base64 text. For example, 13000 bytes become 8000 + 8000 +
     * 1336 characters. Unlike the decode helpers, this method passes IOExceptions to the caller.
     */
    public static void copyAndEncodeMediaFile(File tempMediaFile, File destinationFile) throws IOException {
        int bufferSize = 6000;
        byte[] attachmentData = new byte[bufferSize];

        try {
            if (!destinationFile.exists()) {
                destinationFile.getParentFile().mkdirs();
            }

            // open up a stream to write the file.
            FileOutputStream os = new FileOutputStream(destinationFile.getAbsolutePath());
            FileInputStream is = new FileInputStream(tempMediaFile.getAbsolutePath());

            // while we have more input to transfer...
            while (is.available() > 0) {
                // encode and write the data
                if (is.available() >= bufferSize) {
                    is.read(attachmentData);
                    byte[] encoded = Base64.getEncoder().encode(attachmentData);
                    os.write(encoded);
                } else {
                    byte[] lastBit = new byte[is.available()];
                    is.read(lastBit);
                    byte[] encoded = Base64.getEncoder().encode(lastBit);
                    os.write(encoded);
                }
            }
            is.close();
            os.close();
        } catch (IOException e) {
            throw e;
        }
    }

    /**
     * Store the attachment data and return
     * a string reference to the relevant item
     *
     * @param attachment
     * @return
     */
    private String storeAttachmentData(String attachment, boolean isSelectedFromFS) {
        String filePath = "";

        // A null or empty attachment returns an empty path and stores nothing.
        if (attachment != null && attachment.length() > 0) {
            filePath = Constants.ATTACHMENT_DIRECTORY;
            String fileType = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.attachmentType}");

            // Uses the same one-second timestamp title as the capture methods; a name already
            // taken gets a numeric suffix.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd-HH.mm.ss");
            Date strDate = new Date();
            String fileCaptueTime = formatter.format(strDate);
            String title = fileCaptueTime;

            if (fileType == null) {
                fileType = "png";
            }

            // For png the attachment string itself is the content, unless the image was picked
            // from the file system, in which case it is a path.
            if ("png".equalsIgnoreCase(fileType)) {
                // For png, applicationScope.FileName is set before getNewUniqueFileName runs, so
                // it can lack the suffix the stored file receives.
                filePath = filePath + title + "." + fileType;
                AdfmfJavaUtilities.setELValue("#{applicationScope.FileName}", title + "." + fileType);
                File file = new File(filePath);
                if (file.exists()) {
                    filePath = getNewUniqueFileName(filePath);
                    file = new File(filePath);
                }
                if (!(new File(Constants.ATTACHMENT_DIRECTORY).exists())) {
                    file.getParentFile().mkdirs();
                }
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    
                }

                // Store the attachment
                if (isSelectedFromFS) {
                    try {
                        copyAndEncodeMediaFile(new File(attachment), file);
                    } catch (IOException e) {

                    }
                } else {
                    storeAttachment(attachment, file, false);
                }
            } else {
                String mediaFilePath = "";
                File file = new File(filePath);

                if (!file.exists()) {
                    file.getParentFile().mkdirs();
                }

                String tempMediaFilePath = attachment;

                try {
                    URI mediaFileURI = new URI(tempMediaFilePath);
                    tempMediaFilePath = mediaFileURI.getPath();
                } catch (URISyntaxException e) {

                }

                if (tempMediaFilePath != null && tempMediaFilePath.length() > 0) {
                    try {
                        // getMediaFilePath also records the name in applicationScope.FileName. A
                        // suffix later added by getNewUniqueFileName is not reflected there.
                        mediaFilePath = getMediaFilePath(fileType, title, isSelectedFromFS);

                        if ((new File(mediaFilePath)).exists()) {
                            mediaFilePath = getNewUniqueFileName(mediaFilePath);
                        }

                        File destinationFile = new File(mediaFilePath);
                        File tempMediaFile = new File(tempMediaFilePath);

                        // Copy the temporary media file to the location designated above
                        copyAndEncodeMediaFile(tempMediaFile, destinationFile);
                       
                        // Delete the temporary media file
                        tempMediaFile.delete();
                       
                        
                    } catch (Exception e) {
                       

                    }
                }

                // The chosen destination is returned even when the copy threw, because that
                // exception is swallowed. It stays empty only when no usable source path was found
                // or getMediaFilePath failed.
                filePath = mediaFilePath;
            }
        }

        return filePath;
    }

    /**
     * mp4 and wav types are stored as .wav. Other types keep their own extension when picked from
     * the file system and become .mov otherwise. For example, "pdf" from the file system gives
     * "title.pdf", and "mov" not from the file system gives "title.mov". Every branch also stores
     * the chosen name in applicationScope.FileName.
     */
    private String getMediaFilePath(String fileType, String title, boolean isSelectedFromFS) {
        String mediaFilePath;
        if ("mp4".equalsIgnoreCase(fileType) || "wav".equalsIgnoreCase(fileType)) {
            mediaFilePath = Constants.ATTACHMENT_DIRECTORY + title + "." + "wav";
            AdfmfJavaUtilities.setELValue("#{applicationScope.FileName}",
                                          title + "." + "wav");

        } else {
            
            if (isSelectedFromFS) {
                mediaFilePath = Constants.ATTACHMENT_DIRECTORY + title + "." + fileType;
                AdfmfJavaUtilities.setELValue("#{applicationScope.FileName}",
                                              title + "." + fileType);
            } else {
                mediaFilePath = Constants.ATTACHMENT_DIRECTORY + title + "." + "mov";
                AdfmfJavaUtilities.setELValue("#{applicationScope.FileName}",
                                              title + "." + "mov");
            }
        }
        return mediaFilePath;
    }

    /**
     * Given a base file path, determine
     * a new filename for it. Assuming the
     * attachment directory path ends with a '/'
     * the naming convention is:
     *
     * <p>{fileName}_i.{fileExtension}
     *
     * where i is the file copy number and fileName
     * does not include extension.
     *
     * @param fileName
     * @return
     */
    private String getNewUniqueFileName(String fileName) {

        String extension = "";
        // The extension keeps its dot and covers everything from the last dot, for example ".png".
        int i = fileName.lastIndexOf('.');
        if (i >= 0) {
            extension = fileName.substring(i);
        }

        i = 0;
        String separator = "_";
        String newFileName = fileName;

        // Each pass inserts or bumps a counter before the extension: "a/T.png" becomes
        // "a/T_1.png", then "a/T_2.png", and so on while a file with that name exists.
        // String.replace changes every occurrence of the matched text, not only the last. The loop
        // stops at the first free name.
        do {
            if (i == 0) {
                newFileName = newFileName.replace(extension, separator + (++i) + extension);
            } else {
                newFileName =
                        newFileName.replace(separator +
                                            i + extension, separator + (++i) + extension);
            }

        } while ((new File(newFileName)).exists());

        return newFileName;
    }

    /**
     * Calls the container JavaScript function getAudio with no arguments and discards its return
     * value.
     */
    public void getAudio() {
        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                  "getAudio",
                                                                  new Object[] {
                                                                  });
    }

    /**
     * Calls the container JavaScript function getVideo with no arguments and discards its return
     * value.
     */
    public void getVideo() {
        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                  "getVideo",
                                                                  new Object[] {
                                                                  });
    }

    /**
     * Calls the container JavaScript function getFileChooser with no arguments and discards its
     * return value.
     */
    public void getFileChooser() {
        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                  "getFileChooser",
                                                                  new Object[] {
                                                
                                                                  });
    }

    /**
     * Maps the chosen file's extension to a stored kind. Image extensions become png, mov/mp4/avi
     * become mov, and mp3/aac/wav become wav; others stay as they are. Matching is case-sensitive,
     * so "JPG" stays "JPG". The result is stored as applicationScope.attachmentType before
     * getMediaCallback runs, because storeAttachmentData and getMediaFilePath read that key. size
     * is the file length in bytes, 0 for a missing file.
     */
    public void getFileChooserCallback(String tempFilePath) {
        if (tempFilePath != null) {
            tempFilePath.replaceAll(" ", "%20");
            File selectedFile = new File(tempFilePath);
            double size = selectedFile.length();
            String fileExtension = getFileExtension(tempFilePath);
            fileExtension =
                    fileExtension.matches("png|jpg|jpeg|bmp|gif") ? "png" : fileExtension.matches("mov|mp4|avi") ?
                                                                             "mov" : fileExtension.matches("mp3|aac|wav") ?
                                                                             "wav" : fileExtension;
            AdfmfJavaUtilities.setELValue("#{applicationScope.attachmentType}", fileExtension);
            getMediaCallback(tempFilePath, size, true);

        }
    }

    /**
     * Compares size in whole megabytes, truncated. 26,214,400 bytes is exactly 25 and is rejected,
     * while 26,000,000 bytes gives 24 and is accepted. Accepted files go through
     * storeAttachmentData, FileContentPath switches from the temporary path to the stored one, and
     * the container navigates with "Create". size must not be null.
     */
    public void getMediaCallback(String tempPath, Double size, boolean isSelectedFromFS) {
        long MEDIA_LIMIT = 25;
        AdfmfJavaUtilities.setELValue("#{applicationScope.FileContentPath}", tempPath);

        if ((size.longValue() / MEGABYTE) < MEDIA_LIMIT) {
            String downloadPath = storeAttachmentData(tempPath, isSelectedFromFS);
            AdfmfJavaUtilities.setELValue("#{applicationScope.FileContentPath}", downloadPath);
            AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                      "adf.mf.api.amx.doNavigation",
                                                                      new Object[] {
                                                                        "Create"
                                                                      });
        } else {
            System.gc();

            String limitValue = Long.toString(MEDIA_LIMIT);
            String message =
                "The file size exceeds the " + limitValue + " MB limit allowed and cannot be uploaded.";
            // The alert's button and header text come from getELValue on the plain strings "OK"
            // and "Error", converted with toString.
            String successOk = AdfmfJavaUtilities.getELValue("OK").toString();
            String header = AdfmfJavaUtilities.getELValue("Error").toString();
            String sizeExceededText = message;
            AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                      "createAlert",
                                                                      new Object[] {
                                                                        sizeExceededText,
                                                                        header,
                                                                        successOk
                                                                      });
        }
    }

    /**
     * Creates the file at filePath when it is absent and passes it, with the local attachment
     * text, to decodeAndStoreFile. An existing file is left untouched.
     */
    public static void downloadAttachment(String filePath, String attachedDocumentId) {
        String attachment = "";
        File file = new File(filePath);

        if (!(new File(filePath).exists())) {
            if (!(new File(Constants.ATTACHMENT_DIRECTORY).exists())) {
                file.getParentFile().mkdirs();
            }

            try {
                file.createNewFile();
            } catch (IOException e) {
                
            }
            decodeAndStoreFile(attachment, file);
        }
    }

    /**
     * Action to handle upload option change for attachment.
     * Clears the selected file path and image.
     *
     * @param actionEvent
     */
    public void uploadTypeChanged(ActionEvent actionEvent) {
        // applicationScope.FileName is not cleared here, unlike in cleanupApplicationScopeData.
        AdfmfJavaUtilities.setELValue("#{applicationScope.FileContentPath}", null);
        AdfmfJavaUtilities.setELValue("#{applicationScope.selectedImage}", null);
    }
    
    /**
     * Lower-cases the content type and classifies it by prefix: "IMAGE/PNG" counts as image, any
     * audio/ type or "application/wav" as audio, and video/ types as video. Any other value, null
     * or empty, yields "".
     */
    public static String getAttachmentFileTypeCategoryByContentType(String contentType) {
        if (contentType != null && contentType.length() > 0) {
            contentType = contentType.toLowerCase();

            if (contentType.startsWith("image/")) {
                return ATTACHMENT_TYPE_IMAGE;
            } else if (contentType.startsWith("audio/") || contentType.equals("application/wav")) {
                return ATTACHMENT_TYPE_AUDIO;
            } else if (contentType.startsWith("video/")) {
                return ATTACHMENT_TYPE_VIDEO;
            } else if (contentType.equals("application/wav")) {
                return ATTACHMENT_TYPE_AUDIO;
            } 
        }

        return "";
    }

    /**
     * Recognises only the stored extensions, case-insensitively: png is image, wav is audio, and
     * mov and mpeg are video. Anything else, null or empty, returns null, unlike the content-type
     * variant's "".
     */
    public static String getAttachmentFileTypeCategoryByExtension(String extension) {
        if (extension != null && extension.length() > 0) {
            extension = extension.toLowerCase();

            if (extension.equals("png")) {
                return ATTACHMENT_TYPE_IMAGE;
            } else if (extension.equals("wav")) {
                return ATTACHMENT_TYPE_AUDIO;
            } else if (extension.equals("mov")) {
                return ATTACHMENT_TYPE_VIDEO;
            } else if (extension.equals("mpeg")) {
                return ATTACHMENT_TYPE_VIDEO;
            } 
        }

        return null;
    }

    /**
     * Returns the text after the last dot: "a.b.pdf" gives "pdf". No dot, or a dot only at index 0
     * as in ".env", gives "", and so does a trailing dot as in "x.". A null name throws inside the
     * try and yields null.
     */
    public static String getFileExtension(String fileName) {
        try {
            if (fileName.lastIndexOf(".") == -1 || fileName.lastIndexOf(".") == 0) {
                return "";
            } else {
                return fileName.substring(fileName.lastIndexOf(".") + 1);
            }
        } catch (Exception e) {
           
            return null;
        }
    }

    /**
     * Writes the bytes to filePath, replacing any content, and ignores every write failure. The
     * buffered stream is closed first, which flushes its data into fos, and fos is closed after
     * it.
     */
    public static void openFile(byte[] attachmentData, String filePath, String title) {
        BufferedOutputStream bos = null;
        FileOutputStream fos = null;
        try {
            File newFile = new File(filePath);
            fos = new FileOutputStream(newFile);
            bos = new BufferedOutputStream(fos);
            bos.write(attachmentData);

        } catch (FileNotFoundException e) {
           
        } catch (IOException e) {
          
        } catch (Exception e) {
           
        } finally {
            if (bos != null) {
                try {
                    bos.flush();
                    bos.close();
                } catch (Exception e) {
                   
                }
            }
            if (fos != null) {
                try {
                    fos.flush();
                    fos.close();
                } catch (Exception e) {
                   
                }
            }
        }

        StringBuffer buffer = new StringBuffer();
        String replacedString = " ";
        String replacement = "%20";
        int index = 0;
        int previousIndex = 0;
        filePath = "file://" + filePath;
        for (index = filePath.indexOf(replacedString, index); index != -1;
             index = filePath.indexOf(replacedString, index + replacedString.length())) {
            buffer.append(filePath.substring(previousIndex, index)).append(replacement);
            previousIndex = index + 1;
        }
        buffer.append(filePath.substring(previousIndex, filePath.length()));

        DeviceManager dm = DeviceManagerFactory.getDeviceManager();
        // title must contain "__", and the viewer title is the part before it: "Report__42" shows
        // "Report". Without "__", indexOf returns -1 and substring throws, and this is not caught.
        dm.displayFile(buffer.toString(), title.substring(0, title.indexOf("__")));
    }

    /**
     * The method named in applicationScope.attachmentOptionName runs through EL. For example,
     * "getPhotofromCamera" becomes "#{applicationScope.AttachmentBean.getPhotofromCamera()}", and
     * its String result, such as "attachCreate", is returned as the action. The named method must
     * take no arguments and return a String or null. Both the option and fromMasterOrDetail are
     * cleared afterwards, so a repeated call does nothing until a new option is set.
     */
    public String executeAttachmentOptionCall() {
        String action = "";
        String methodName =
            (String)AdfmfJavaUtilities.getELValue("#{applicationScope.attachmentOptionName}");
        if (methodName != null && methodName.trim().length() > 0) {
            String methodExpr = "#{applicationScope.AttachmentBean." + methodName + "()}";
            action = (String)AdfmfJavaUtilities.getELValue(methodExpr);
            // Clear the value
            AdfmfJavaUtilities.setELValue("#{applicationScope.attachmentOptionName}", "");
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.fromMasterOrDetail}", "");
            
        }

        return action;
    }

    public void retryUpload() {
        // Asks the container to show the UploadProgress popup. triggerSave and attachmentAdd do
        // the same for the "save" and "AttachmentAddPopup" popup ids.
        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                  "popupUtilsShowPopup",
                                                                  new Object[] {
                                                                                "UploadProgress"
                                                                  });
    }

    public void triggerSave() {
        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                  "popupUtilsShowPopup",
                                                                  new Object[] {
                                                                                "save"
                                                                  });
    }

    public String getAttachmentAdd() {
        return "";
    }

    public void attachmentAdd(ActionEvent actionEvent) {
        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                  "popupUtilsShowPopup",
                                                                  new Object[] {
                                                                                "AttachmentAddPopup"
                                                                  });
    }

    /**
     * Maps the extension to one of four bundled samples: image types to png, mov/mp4/avi to mov,
     * mp3/aac/wav to wav, and anything else to pdf. For example, "docx" gives
     * DEMO_ATTACHMENT_DIRECTORY + "Demo.pdf". The sample is copied only when missing. Exceptions
     * are swallowed, so the path is returned even if the copy failed.
     */
    public String getDemoModeFileURL(String fileExtension) {
        String demoFileFinalPath = "";
        try {
            fileExtension =
                    fileExtension.matches("png|jpg|jpeg|bmp|gif") ? "png" : fileExtension.matches("mov|mp4|avi") ?
                                                                             "mov" : fileExtension.matches("mp3|aac|wav") ?
                                                                             "wav" : "pdf";
            demoFileFinalPath =
                DEMO_ATTACHMENT_DIRECTORY + DEMO_FILE_NAME + "." + fileExtension;
            if (!(new File(demoFileFinalPath)).exists()) {
                File file = new File(demoFileFinalPath);
                file.getParentFile().mkdirs();
                file.createNewFile();

                String demoFileAppPath =
                    DEMO_FILE_APP_LOCATION + DEMO_FILE_NAME + "." + fileExtension;
                    // Loads the resource through the current thread's context class loader.
                    // Files.copy then replaces the empty file created just above.
                    InputStream inStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(demoFileAppPath);
                    Files.copy(inStream, file.toPath(),
                           StandardCopyOption.REPLACE_EXISTING);
                }
        } catch (Exception e) {
            
        }

        return demoFileFinalPath;
    }

    public String getUpdateSubject() {
        return "";
    }

    /**
     * A null or empty new subject sets viewScope.appointmentAttachmentFailed and requests a
     * refresh through pageFlowScope.refresh "Y". A non-empty subject clears the flag but leaves
     * refresh unchanged.
     */
    public void updateSubject(ValueChangeEvent valueChangeEvent) {
        String newSubject = (String)valueChangeEvent.getNewValue();
        if (newSubject == null || newSubject.isEmpty()) {
            AdfmfJavaUtilities.setELValue("#{viewScope.appointmentAttachmentFailed}", true);
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.refresh}", "Y");
            return;
        }
        AdfmfJavaUtilities.setELValue("#{viewScope.appointmentAttachmentFailed}", false);
    }

    public void saveAppointmentAttachment(ActionEvent actionEvent) {
        String Subject = (String)AdfmfJavaUtilities.getELValue("#{bindings.FileName.inputValue}");
        String action = "Back";
        // Navigates "Back" only when the FileName binding is non-empty; otherwise the page stays
        // as it is.
        if (Subject != null && !Subject.isEmpty()) {
            AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                      "adf.mf.api.amx.doNavigation",
                                                                      new Object[] {
                                                                                    action
                                                                      });
        }
    }

    public void setDecodedImageFilePath(String decodedImageFilePath) {
        this.decodedImageFilePath = decodedImageFilePath;
    }

    // Reads the ACO_USE_DOC_CLOUD profile option from the user settings, defaulting to YES
    public void retreiveUseDocCloudProfileValue(){
        String mDefaultString ="YES";
        String mProfileName = "ACO_USE_DOC_CLOUD";
        UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();
        String userProfileOptions =(String) userSettingsBean.get("ProfileOptions");
        
          // ProfileOptions is read as "NAME:VALUE;" entries. From "A:1;ACO_USE_DOC_CLOUD:no;B:2;",
          // the text after "ACO_USE_DOC_CLOUD:" up to the next ";" is taken and upper-cased to
          // "NO". The entry must be followed by ";"; otherwise endIndex is -1 and substring throws
          // uncaught.
          if(null != mProfileName && null != userProfileOptions && userProfileOptions.contains(mProfileName)){
                    int beginIndex = userProfileOptions.indexOf(mProfileName+":") + mProfileName.length() + 1;
                    int endIndex = userProfileOptions.indexOf(";",beginIndex);
                    mDefaultString = userProfileOptions.substring(beginIndex, endIndex);   
                    mDefaultString = mDefaultString.toUpperCase();
                }
        
        // Both capture methods read this key: "NO" combined with AttachmentCallerSource
        // "MERCH_LOCATION" lowers the picture limit from 2048 to 1024 KB.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.UseDocCloudProfile}", mDefaultString );
        
    }

    /*
     * Open the attachment file in native device
     * Here we are decoding and copying the base64 encoded string to a desired destination
     * Once it is copied we are passing the file path to displayFile Java API to open the file in native
     */
    public static String openAttachmentFileInNative(String fileName, String fileContentURL) {
        final String LOG_METHOD = "openAttachmentFileInNative()";
        
        CommonLoggingUtils.logMethodEntry(AttachmentBean.class,
                                          LOG_METHOD);
        // The returned value stays "N" on every path, including failures.
        String mNavigateToDetail= "N";
        try {
            String fileExtension = getFileExtension(fileName);
            String newFileContentURL = fileContentURL + "." + fileExtension;

            // A non-empty fileContentURL is resolved like openFile(String, String), without the
            // demo substitution. With no URL, the file is fetched by name through
            // Utility.retreiveOfflineDecodeAttachment. With neither, fileContentURL plus the
            // extension is opened as-is.
            if (null != fileContentURL && !fileContentURL.isEmpty()) {
                if (fileContentURL.startsWith("$$") && fileContentURL.endsWith("$$")) {
                    newFileContentURL = Utility.decodeOfflineAttachment(fileContentURL);
                }
                // decode and store the decoded file in temp folder, if it is not present in the temp folder already
                if (!(new File(newFileContentURL).exists())) {
                    new File(newFileContentURL).createNewFile();
                    Files.copy(Paths.get(fileContentURL), Paths.get(newFileContentURL),
                               StandardCopyOption.REPLACE_EXISTING);
                }
            } else if (null != fileName && !fileName.isEmpty()) {
                // decode and store the decoded file in temp folder, if it is not present in the temp folder already

                newFileContentURL = Utility.retreiveOfflineDecodeAttachment(fileName);
            }
            newFileContentURL = "file://" + newFileContentURL.replaceAll(" ", "%20");

            DeviceManager dm = DeviceManagerFactory.getDeviceManager();
            CommonLoggingUtils.logInfo(AttachmentBean.class,
                                       LOG_METHOD,
                                       "File :: " + newFileContentURL);
            dm.displayFile(newFileContentURL, fileName);
        } catch (IOException ioe) {
                CommonLoggingUtils.logException(AttachmentBean.class,
                                                LOG_METHOD,
                                                ioe);
        } catch (Exception e) {
                CommonLoggingUtils.logException(AttachmentBean.class,
                                                LOG_METHOD,
                                                e);
        }
        CommonLoggingUtils.logMethodExit(AttachmentBean.class,
                                         LOG_METHOD);

        return mNavigateToDetail;
    }
   
    /**
     * cleanup application scope data
     */
    public void cleanupApplicationScopeData(){
        // Clears the three keys the capture steps fill. Afterwards initializeFileAttributes does
        // nothing until a new capture sets applicationScope.FileName again.
        final String LOG_METHOD = "cleanupApplicationScopeData()";

        CommonLoggingUtils.logMethodEntry(AttachmentBean.class,
                                          LOG_METHOD);
        AdfmfJavaUtilities.setELValue("#{applicationScope.selectedImage}", null);
        AdfmfJavaUtilities.setELValue("#{applicationScope.FileContentPath}", null);
        AdfmfJavaUtilities.setELValue("#{applicationScope.FileName}",
                                      null);
        CommonLoggingUtils.logMethodExit(AttachmentBean.class,
                                         LOG_METHOD);
        
        }
    
    
    }
