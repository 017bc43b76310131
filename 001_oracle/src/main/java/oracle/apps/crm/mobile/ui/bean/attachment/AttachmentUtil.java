/*
 * Picks images from the camera or gallery and files from device storage, stores each as Base64
 * text under a timestamped name in the attachment directory, decodes stored files again for
 * viewing or zipping, and checks URL attachments before saving. The methods pass state through EL
 * scopes. The pickers and getMediaCallback put the stored path in applicationScope.FileContentPath
 * and the generated name in applicationScope.FileName. initializeFileAttributes then copies them
 * into the page bindings with the path wrapped in $$, and updateFileAttributes or
 * updateFileAttributesAppt adjust the name and clear those values. applicationScope.attachmentType
 * carries the chosen type through every step, while viewScope.appointmentAttachmentFailed and
 * pageFlowScope.validationMsg carry URL and subject checks to the save actions.
 */
package oracle.apps.crm.mobile.ui.bean.attachment;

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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.el.MethodExpression;

import oracle.adf.model.datacontrols.device.DeviceManager;
import oracle.adf.model.datacontrols.device.DeviceManagerFactory;
import oracle.adfmf.amx.event.ActionEvent;
import oracle.adfmf.amx.event.ValueChangeEvent;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.framework.model.MafElContext;
import oracle.adfmf.util.Utility;
import oracle.adfmf.util.XliffResourceBundle;
import oracle.apps.crm.mobile.ui.bean.CustomMethodBean;
import oracle.apps.crm.mobile.ui.bean.UtilMethodsBean;
import oracle.apps.crm.mobile.ui.bean.analytics.BIAttachmentMimeTypeUtils;
import oracle.apps.crm.vertical.cg.ui.utils.AppUtilBean;
import oracle.apps.mobile.util.ADFMobileLogger;
import oracle.apps.mobile.util.Constants;


/**
 * All fields are static, so instances carry no state of their own; executeAttachmentOptionCall
 * expects an instance to be reachable as applicationScope.AttachmentUtil.
 */
public class AttachmentUtil {

    private static ADFMobileLogger logger = ADFMobileLogger.createLogger(AttachmentUtil.class);

    /**
     * Supplies the alert and validation texts looked up below (AttachmentLimitExceedMessage, OK,
     * Error, InvalidURL, FieldRequired); getString throws MissingResourceException for a key that
     * isn't found.
     */
    public static final ResourceBundle ViewControllerBundle =
        XliffResourceBundle.getXliffResourceBundle("oracle.apps.crm.mobile.ui.resourcebundle.ViewControllerBundle");
    /**
     * Root folder for every stored attachment; updatePersonAvatarIcon and initializeFileAttributes
     * cut exactly this prefix off a stored path before wrapping the rest in $$.
     */
    public static final String ATTACHMENT_DIRECTORY = Constants.ATTACHMENT_DIRECTORY;
    /**
     * Marker placed in the names of decoded copies of Base64-stored files; getDecodedFilePath,
     * deleteLogTrace, generateDiagnosticZips and zipper all build or strip names with it.
     */
    public static final String OFFLINE_ATTACHEMENT_DECODE_TOKEN = "_decode";
    /**
     * Category and source names; the two getAttachmentFileTypeCategoryBy methods return the image,
     * audio and video values.
     */
    public static final String ATTACHMENT_TYPE_CAMERA = "camera";
    public static final String ATTACHMENT_TYPE_GALLERY = "gallery";
    public static final String ATTACHMENT_TYPE_AUDIO = "audio";
    public static final String ATTACHMENT_TYPE_VIDEO = "video";
    public static final String ATTACHMENT_TYPE_IMAGE = "image";
    public static final String ATTACHMENT_TYPE_DOCUMENT = "document";
    /**
     * Bytes per megabyte; getMediaCallback divides a byte size by it with integer division before
     * comparing against its 25 MB limit.
     */
    private static final long MEGABYTE = 1024L * 1024L;
    private static final String DEMO_FILE_NAME = "Demo";
    /**
     * Classpath-relative folder from which getDemoModeFileURL loads the packaged Demo file for an
     * extension.
     */
    private static final String DEMO_FILE_APP_LOCATION = ".adf/META-INF/testData/attachments/";
    /**
     * Folder inside the attachment directory where demo files are extracted, so each demo file is
     * copied out once and reused afterwards.
     */
    private static final String DEMO_ATTACHMENT_DIRECTORY = ATTACHMENT_DIRECTORY + "demo/";
    /**
     * Shared by all instances but filled only in the constructor, so it is empty until the first
     * AttachmentUtil is built, and each later construction puts the same entries again.
     */
    public static HashMap<String, String> mimeTypeMap = new HashMap<String, String>();

    public AttachmentUtil() {
        super();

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
        // The quicktime entry follows applicationScope.platform: android maps it to mpeg, any
        // other value to mov. Because toString is called on the EL result, that scope value has to
        // be set before the bean is constructed.
        String platform = AdfmfJavaUtilities.getELValue("#{applicationScope.platform}").toString();
        if (platform.equalsIgnoreCase("android")) {
            mimeTypeMap.put("video/quicktime", "mpeg");
        } else {
            mimeTypeMap.put("video/quicktime", "mov");
        }

    }

    /**
     * Returns a map of maps so that EL can use two bracket lookups, the outer key a file path and
     * the inner key a MIME type, and receive a data URI. Only get is overridden, so the maps hold
     * no entries and every lookup reads and encodes the file again.
     */
    public Map<Object, Map<Object, Object>> getBase64SrcContent() {
        return new HashMap<Object, Map<Object, Object>>() {

            public Map<Object, Object> get(final Object input1) {

                return new HashMap<Object, Object>() {
                    @Override
                    public Object get(Object input2) {
                        Object mReturnVal = "";
                        try {

                            // When either key is null, the built-in placeholder PNG under the
                            // app's active directory is encoded instead; any exception leaves the
                            // result as the empty string.
                            if (null != input2 && null != input1) {
                                // input1 -> path of the file, input2 -> mime type like image/jpeg, image/png etc
                                mReturnVal = getBase64Src(input1.toString(), input2.toString());
                            } else {

                                String currentAppActiveDirectory =
                                    Utility.getStorageLocations().getActiveDirectory();
                                String mDefaultImagePath =
                                    currentAppActiveDirectory + "/FARs/ViewController/public_html/oracle/apps/crm/mobile/ui/resources/images/popu_image_48_full@2x.png";
                                mReturnVal = getBase64Src(mDefaultImagePath, "image/png");
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        return mReturnVal;
                    }
                };
            }
        };
    }

    /**
     * Builds a data URI of the form data:<type>;base64,<text>. A file holding the three bytes abc
     * with type image/png gives data:image/png;base64,YWJj. A null or empty path, an empty file or
     * any read error yields the empty string; type is used as given.
     */
    public String getBase64Src(String filePath, String type) {
        String value = "";
        try {
            if (filePath != null && !filePath.isEmpty()) {
                Path path = Paths.get(filePath);
                byte[] fileContents = Files.readAllBytes(path);

                if (null != fileContents && fileContents.length > 0) {
                    byte[] encodedFileContents = Base64.getEncoder().encode(fileContents);
                    if (null != encodedFileContents && encodedFileContents.length > 0) {
                        // Base64 output is plain ASCII, so reading it as UTF-8 gives the same
                        // text.
                        value = "data:" + type + ";base64," + new String(encodedFileContents, "UTF-8");
                    }

                }
            }
        } catch (Exception ex) {
            value = "";
        }
        return value;
    }

    /**
     * Opens a stored attachment in the device viewer and returns the empty string in every case;
     * failures show the not-available alert and print the stack trace.
     */
    public String openFile(String fileName, String fileContentURL) {
        if (logger.isLoggable(Level.INFO)) {
            if (logger.isLoggable(Level.INFO)) {
                logger.info("XXX: ZED :  fileName " + fileName + " fileContentURL " + fileContentURL);
            }
        }
        try {
            // The viewable copy is the content path plus the name's extension, for example /att/x
            // with report.pdf gives /att/x.pdf, so the viewer receives a file with a recognisable
            // extension.
            String fileExtension = getFileExtension(fileName);
            String newFileContentURL = fileContentURL + "." + fileExtension;
            if (null != fileContentURL && !fileContentURL.isEmpty()) {
                // A value wrapped in $$ marks a newly added file (the form written by
                // updatePersonAvatarIcon and initializeFileAttributes); its viewable path is
                // resolved through Utility.decodeOfflineAttachment instead.
                if (fileContentURL.startsWith("$$") && fileContentURL.endsWith("$$")) {
                    newFileContentURL = oracle.apps.mobile.util.Utility.decodeOfflineAttachment(fileContentURL);
                }
                // The copy is made only when the target is missing; an existing target is opened
                // as it is.
                if (!new File(newFileContentURL).exists()) {
                    new File(newFileContentURL).createNewFile();
                    Files.copy(Paths.get(fileContentURL),
                               Paths.get(newFileContentURL),
                               StandardCopyOption.REPLACE_EXISTING);
                }
            } else {
                // Without a content URL the file is located by its name alone through
                // retreiveOfflineDecodeAttachment.
                if (null != fileName && !fileName.isEmpty()) {
                    newFileContentURL = oracle.apps.mobile.util.Utility.retreiveOfflineDecodeAttachment(fileName);
                }
            }
            newFileContentURL = "file://" + newFileContentURL.replaceAll(" ", "%20");
            DeviceManager dm = DeviceManagerFactory.getDeviceManager();
            dm.displayFile(newFileContentURL, fileName);
        } catch (IOException ioe) {
            // IOException and any other exception end the same way: the not-available alert with
            // the Header.Error1 title and the Action.OK3 button text.
            AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                      "navigator.notification.alert",
                                                                      new Object[] {
                                                                      "This attachment is not available in device.",
                                                                      null,
                                                                      AppUtilBean.getMessageFailSafe("Header.Error1"),
                                                                      AppUtilBean.getMessageFailSafe("Action.OK3") });
            ioe.printStackTrace();
        } catch (Exception e) {
            AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                      "navigator.notification.alert",
                                                                      new Object[] {
                                                                      "This attachment is not available in device.",
                                                                      null,
                                                                      AppUtilBean.getMessageFailSafe("Header.Error1"),
                                                                      AppUtilBean.getMessageFailSafe("Action.OK3") });

            e.printStackTrace();
        }
        return "";
    }

    /**
     * Prepares the avatar popup: selectedImage is cleared first so a previous picture isn't shown,
     * the PictureAttachment child rows are created, and the new row's FileContents value becomes
     * selectedImage. Any exception is discarded.
     */
    public void initializePersonAvatar() {

        try {
            AdfmfJavaUtilities.setELValue("#{applicationScope.selectedImage}", null);

            UtilMethodsBean.createExpandedChildRows("PictureAttachment");

            String fileContentURL =
                (String)AdfmfJavaUtilities.getELValue("#{bindings.FileContents.inputValue}");

            AdfmfJavaUtilities.setELValue("#{applicationScope.selectedImage}", fileContentURL); // To render the popup
        } catch (Exception e) {
            e.getStackTrace().toString();
        }

    }

    /**
     * Moves a captured avatar from applicationScope.FileContentPath into the bindings. For
     * ATTACHMENT_DIRECTORY plus photo.png, FileName becomes photo.png and FileContents becomes
     * $$photo.png$$. The path must start with ATTACHMENT_DIRECTORY because only its length is cut
     * off. The scope value is cleared afterwards, so a second call does nothing.
     */
    public static void updatePersonAvatarIcon() {
        try {
            String fileContentPath =
                (String)AdfmfJavaUtilities.getELValue("#{applicationScope.FileContentPath}");
            if (fileContentPath != null) {
                // Strip off ATTACHMENT_DIRECTORY
                fileContentPath =
                        fileContentPath.substring(Constants.ATTACHMENT_DIRECTORY.length());

                String fileName = fileContentPath;

                // Wrap in $$ to flag it in applyChanges that this is a new file
                fileContentPath = "$$" + fileContentPath + "$$";

                // Place filename (without the directory) into FileName attribute
                AdfmfJavaUtilities.setELValue("#{bindings.FileName.inputValue}", fileName);

                AdfmfJavaUtilities.setELValue("#{bindings.FileContents.inputValue}",
                                              fileContentPath);

                AdfmfJavaUtilities.setELValue("#{applicationScope.FileContentPath}", null);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns nothing; it derives applicationScope.attachmentType from the FileName binding, or
     * marks a WEB_PAGE record as url.
     */
    public void getAttachmentType() {
        try {
            String[] attachmentType = null;
            // String.valueOf turns a null binding into the text null, which the next test treats
            // like an empty name.
            String fileName =
                String.valueOf(AdfmfJavaUtilities.getELValue("#{bindings.FileName.inputValue}"));
            if (!"null".equals(fileName) && !fileName.isEmpty()) {

                System.out.println("zed : getAttachmentType : fileName=" + fileName);
                // The type is the text after the last dot: report.final.pdf gives pdf. A name
                // without a dot gives the whole name, and abc. gives abc, because split drops
                // trailing empty strings.
                attachmentType = fileName.split("\\.");

                System.out.println("zed : getAttachmentType : attachmentType=" +
                                   attachmentType[attachmentType.length -
                                                  1]);

                AdfmfJavaUtilities.setELValue("#{applicationScope.attachmentType}",
                                              attachmentType[attachmentType.length -
                                                             1]);
            } else {
                // Only a WEB_PAGE record without a file name is marked url and has its failed flag
                // cleared; any other data type leaves attachmentType unchanged.
                String datatypeCode =
                    String.valueOf(AdfmfJavaUtilities.getELValue("#{bindings.DatatypeCode.inputValue}"));
                if ("WEB_PAGE".equals(datatypeCode)) {
                    AdfmfJavaUtilities.setELValue("#{applicationScope.attachmentType}", "url");
                    AdfmfJavaUtilities.setELValue("#{viewScope.appointmentAttachmentFailed}", false);
                }
            }
        } catch (Exception e) {
            System.out.println("zed : exception");
            e.printStackTrace();
        }
    }

    /**
     * Copies the picked file's details from applicationScope into the new attachment row, or
     * prepares an empty URL row when attachmentType is url. It has to run after a picker has set
     * FileName and FileContentPath. Exceptions, such as a null attachmentType or FileContentPath,
     * are discarded without a message.
     */
    public void initializeFileAttributes() {
        try {
            String attachmentType =
                (String)AdfmfJavaUtilities.getELValue("#{applicationScope.attachmentType}");

            if (!"url".equalsIgnoreCase(attachmentType)) {
                String fileName =
                    (String)AdfmfJavaUtilities.getELValue("#{applicationScope.FileName}");
                if (fileName != null) {
                    String fileContentPath =
                        (String)AdfmfJavaUtilities.getELValue("#{applicationScope.FileContentPath}");

                    // matches() needs the whole string to match, so only exactly "png", "mov" or
                    // "wav" get these content types. Any other type takes the one its extension
                    // maps to, and text/plain when it maps to none.
                    String UploadedFileContentType =
                        attachmentType.matches("png") ? "image/png" : attachmentType.matches("mov") ?
                                                                      "video/mpeg" : attachmentType.matches("wav") ?
                                                                                     "audio/mp4" :
                                                                                     BIAttachmentMimeTypeUtils.EXTERNAL_MIME_TYPES.getOrDefault("." + attachmentType.toLowerCase(), "text/plain");

                    // Strip off ATTACHMENT_DIRECTORY
                    fileContentPath =
                            fileContentPath.substring(ATTACHMENT_DIRECTORY.length());

                    // Wrap in $$ to flag it in applyChanges that this is a new file
                    fileContentPath = "$$" + fileContentPath + "$$";

                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.severe("ZED : bindings.FileName.inputValue : " + fileName);
                    }
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.severe("ZED : bindings.FileContents.inputValue : " + fileContentPath);
                    }


                    // Place filename into the file name attribute
                    AdfmfJavaUtilities.setELValue("#{bindings.CategoryName.inputValue}", "MISC");
                    
                    // A picked file is recorded with category MISC and data type FILE; its content
                    // type is the one computed from attachmentType above.
                    AdfmfJavaUtilities.setELValue("#{bindings.DatatypeCode.inputValue}", "FILE");
                    
                    AdfmfJavaUtilities.setELValue("#{bindings.FileName.inputValue}", fileName);

                    AdfmfJavaUtilities.setELValue("#{bindings.FileContents.inputValue}",
                                                  fileContentPath);
                    // CreatedBy gets the signed-in user name from CustomMethodBean in both the
                    // file and the URL branch.
                    AdfmfJavaUtilities.setELValue("#{bindings.CreatedBy.inputValue}",
                                                  new CustomMethodBean().getLoggedInUserName());
                    AdfmfJavaUtilities.setELValue("#{bindings.UploadedFileContentType.inputValue}",
                                                  UploadedFileContentType);
                }
                // isDocType is reset to false whether or not a file name was found;
                // updateFileAttributes sets it to true again for document types.
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.isDocType}", false);
            } else {
                // A URL attachment starts with empty Url and Description values and data type
                // WEB_PAGE.
                AdfmfJavaUtilities.setELValue("#{bindings.Url.inputValue}", "");
                AdfmfJavaUtilities.setELValue("#{bindings.Description.inputValue}", "");
                AdfmfJavaUtilities.setELValue("#{bindings.CreatedBy.inputValue}",
                                              new CustomMethodBean().getLoggedInUserName());
                AdfmfJavaUtilities.setELValue("#{bindings.DatatypeCode.inputValue}","WEB_PAGE");
            }
        } catch (Exception _ex) {
        }

    }

    /**
     * Adjusts the edited file name before commit and always returns Commit, even after a discarded
     * exception; in that case the scope values at the end are not cleared.
     */
    public static String updateFileAttributes() {

        try {
            String attachmentType =
                String.valueOf(AdfmfJavaUtilities.getELValue("#{applicationScope.attachmentType}")).toLowerCase();

            if (!"url".equalsIgnoreCase(attachmentType)) {

                String fileName =
                    (String)AdfmfJavaUtilities.getELValue("#{bindings.FileName.inputValue}");
                String prevFileName =
                    (String)AdfmfJavaUtilities.getELValue("#{applicationScope.FileName}");
                // Only a name that differs from the generated one is touched; a null FileName
                // binding throws here and skips the rest.
                if (!fileName.equals(prevFileName)) {
                    String fileExtension = null;
                    int i = fileName.lastIndexOf('.');
                    // A dot at index 0, as in .hidden, doesn't count as an extension, so .hidden
                    // with type pdf becomes .hidden.pdf.
                    if (i > 0) {
                        fileExtension = fileName.substring(i + 1);
                        String prevFileExtension =
                            (String)AdfmfJavaUtilities.getELValue("#{applicationScope.attachmentType}");
                        if (!fileExtension.equalsIgnoreCase(prevFileExtension)) {
                            fileExtension = prevFileExtension;
                        }
                    } else {
                        fileExtension =
                                (String)AdfmfJavaUtilities.getELValue("#{applicationScope.attachmentType}");
                        // A name without an extension gets the attachment type appended: invoice
                        // with type pdf becomes invoice.pdf, and an empty name becomes _.pdf.
                        fileName = (fileName.isEmpty() ? "_" : fileName) + "." + fileExtension;
                    }

                    AdfmfJavaUtilities.setELValue("#{bindings.FileName.inputValue}", fileName);

                }
                // Document types set the page-flow isDocType flag; the list is matched against the
                // lower-cased type, so DOCX matches as well.
                if (Arrays.asList("doc", "docx", "ppt", "pptx", "xls", "xlsx", "xml", "txt", "rtf",
                                  "log", "pdf").contains(attachmentType)) {
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.isDocType}", true);
                }
                // Clearing the picker's scope values makes the next attachment start from nothing.
                AdfmfJavaUtilities.setELValue("#{applicationScope.selectedImage}", null);
                AdfmfJavaUtilities.setELValue("#{applicationScope.FileContentPath}", null);
                AdfmfJavaUtilities.setELValue("#{applicationScope.FileName}", null);
            }
        } catch (Exception _ex) {
        }
        return "Commit";
    }

    /**
     * Appointment version of updateFileAttributes: it keeps the type's case, sets no isDocType
     * flag, and runs the CheckPoint binding when there is something to save. It also returns
     * Commit in every case.
     */
    public static String updateFileAttributesAppt() {
        try {
            String attachmentType =
                String.valueOf(AdfmfJavaUtilities.getELValue("#{applicationScope.attachmentType}"));

            if (!"url".equalsIgnoreCase(attachmentType)) {
                String fileName =
                    (String)AdfmfJavaUtilities.getELValue("#{bindings.FileName.inputValue}");
                String prevFileName =
                    (String)AdfmfJavaUtilities.getELValue("#{applicationScope.FileName}");
                if (!fileName.equals(prevFileName)) {
                    String fileExtension = null;
                    int i = fileName.lastIndexOf('.');
                    if (i > 0) {
                        fileExtension = fileName.substring(i + 1);
                        String prevFileExtension =
                            (String)AdfmfJavaUtilities.getELValue("#{applicationScope.attachmentType}");
                        if (!fileExtension.equalsIgnoreCase(prevFileExtension)) {
                            fileExtension = prevFileExtension;
                        }
                    } else {
                        fileExtension =
                                (String)AdfmfJavaUtilities.getELValue("#{applicationScope.attachmentType}");
                        if (!fileName.isEmpty()) {
                            fileName = fileName + "." + fileExtension;
                        } else {
                            String activeContextId =
                                AdfmfJavaUtilities.getActiveContextId();
                            // An empty name gets a placeholder only on the call report attachment page
                            if ("CallReportAttachmentEditPageDef".equals(activeContextId)) {
                                fileName = "_." + fileExtension;
                            }
                        }
                    }
                    // An empty name outside the call report page is written back empty, and that
                    // empty name then skips CheckPoint below.
                    AdfmfJavaUtilities.setELValue("#{bindings.FileName.inputValue}", fileName);
                }

                AdfmfJavaUtilities.setELValue("#{applicationScope.selectedImage}", null);
                AdfmfJavaUtilities.setELValue("#{applicationScope.FileName}", null);
                AdfmfJavaUtilities.setELValue("#{applicationScope.FileContentPath}", null);

                if (!fileName.isEmpty()) { // calling checkpoint only when an attachment is uploaded
                    // CheckPoint is run as a parameterless method expression in the current EL
                    // context.
                    String methodBinding =
                        "#{bindings.CheckPoint.execute}";
                    MethodExpression method =
                        AdfmfJavaUtilities.getMethodExpression(methodBinding, null,
                                                               new Class[] { });

                    MafElContext context =
                        (MafElContext)AdfmfJavaUtilities.getELContext();
                    method.invoke(context, null);
                }
            } else {
                // For a URL, CheckPoint runs only for a non-empty value that updateUrl hasn't
                // marked as failed; the flag goes through String.valueOf, so a Boolean true
                // compares as the text true.
                String url = (String)AdfmfJavaUtilities.getELValue("#{bindings.Url.inputValue}");
                String apptAttachmentFailed =
                    String.valueOf(AdfmfJavaUtilities.getELValue("#{viewScope.appointmentAttachmentFailed}"));
                if (url != null && !url.isEmpty() &&
                    !"true".equalsIgnoreCase(apptAttachmentFailed)) {
                    String methodBinding =
                        "#{bindings.CheckPoint.execute}";
                    MethodExpression method =
                        AdfmfJavaUtilities.getMethodExpression(methodBinding, null,
                                                               new Class[] { });

                    MafElContext context =
                        (MafElContext)AdfmfJavaUtilities.getELContext();
                    method.invoke(context, null);
                }
            }

        } catch (Exception _ex) {
        }
        return "Commit";
    }

    /**
     * Camera capture with the default outcome Create.
     */
    public String getPhotofromCamera() {
        return getPhotofromCamera(null);
    }

    /**
     * Takes a camera picture, writes its Base64 text into a new timestamped file and records both
     * paths in applicationScope. Returns actionParam, or Create when that is null or empty, on
     * success, and the empty string when nothing came back, the picture is too large or an
     * IOException occurs.
     */
    public String getPhotofromCamera(String actionParam) {
        String action = "";

        if (actionParam == null || actionParam.length() == 0) { // default to "Create"
            actionParam = "Create";
        }

        DeviceManager deviceManager =
            DeviceManagerFactory.getDeviceManager();
        // The limit is in kilobytes, 2 * 1024 = 2048, and is compared with the byte size divided
        // by 1024.
        int IMAGE_SIZE_LIMIT = 2 * 1024; // 2 Mb



        try {
            String imageFileURI =
                deviceManager.getPicture(15,
                                         1,
                                         1,
                                         false, // do not allow to edit the photo
                                         0, 0,
                                         0);

            // A null result skips everything and leaves the outcome empty.
            if (imageFileURI != null) {

                String filePath = imageFileURI;
                if (imageFileURI.contains("file://")) {
                    imageFileURI = imageFileURI.substring(7);
                }

                if (!imageFileURI.isEmpty()) { // Valid file selected

                    Path path = Paths.get(imageFileURI);

                    // Integer division: a 3,145,728-byte picture is 3072 KB and refused, a
                    // 1,048,576-byte one is 1024 KB and accepted, and one under 1024 bytes counts
                    // as 0 KB, which fails the size test without showing an alert.
                    long fileSize = Files.size(path) / 1024;

                    if (filePath.length() > 0 && fileSize > 0 &&
                        fileSize < (IMAGE_SIZE_LIMIT)) {

                        // The destination is created first; getDestinationImageFilePath also
                        // stores its generated name in applicationScope.FileName for
                        // initializeFileAttributes.
                        File destinationFile = getDestinationImageFilePath();

                        copyAndEncodeMediaFile(path.toFile(), destinationFile);

                        AdfmfJavaUtilities.setELValue("#{applicationScope.selectedImage}",
                                                      deviceManager.getOs().equalsIgnoreCase("UWP") ?
                                                      filePath :
                                                      path.toString());
                        // FileContentPath holds the encoded copy, which initializeFileAttributes
                        // later strips of its directory and wraps in $$.
                        AdfmfJavaUtilities.setELValue("#{applicationScope.FileContentPath}",
                                                      destinationFile.toString());

                        action = actionParam;

                    } else {
                        if (fileSize > 0) {
                            System.gc();

                            // The {0} placeholder is filled with the limit in megabytes, 2048 /
                            // 1024 = 2.
                            String limitValue =
                                Integer.toString((IMAGE_SIZE_LIMIT / 1024));
                            String message =
                                ViewControllerBundle.getString("AttachmentLimitExceedMessage");
                            message = message.replace("{0}", limitValue);
                            String successOk = ViewControllerBundle.getString("OK");
                            String header =
                                ViewControllerBundle.getString("Error");

                            String sizeExceededText = message;

                            // createAlert receives the message, the title and the button text in
                            // that order.
                            AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                                      "createAlert",
                                                                                      new Object[] {
                                                                                      sizeExceededText,
                                                                                      header,
                                                                                      successOk });
                        }
                    } // File size limit
                    // The picked file is scheduled for removal at VM exit whether it was accepted
                    // or refused.
                    path.toFile().deleteOnExit(); // Cleaning-up the temporary file storage
                } // Valid file selected
            } // File selected

        } catch (IOException e) {
            if (logger.isLoggable(Level.SEVERE))
                logger.severe("AttachmentUtil: getPhotoFromGallery: Caught IOException: " + e);
        }
        return action;
    } // getPhotofromCamera



    public String getPhotofromGallery() {
        return getPhotofromGallery(null);
    }

    /**
     * Same flow as getPhotofromCamera, but the picker call passes different second and third
     * arguments, the second depending on UWP, and UWP paths are rewritten before use.
     */
    public String getPhotofromGallery(String actionParam) {
        String action = "";

        if (actionParam == null || actionParam.length() == 0) { // default to "Create"
            actionParam = "Create";
        }


        DeviceManager deviceManager =
            DeviceManagerFactory.getDeviceManager();
        boolean uwpFlag = deviceManager.getOs().equalsIgnoreCase("UWP");
        int IMAGE_SIZE_LIMIT = 2 * 1024; // 2 Mb
        try {
            String imageFileURI =
                deviceManager.getPicture(15,
                                         uwpFlag ? 2 : 1,
                                         0,
                                         false, // do not allow to edit the photo
                                         0, 0,
                                         0);

            if (imageFileURI != null) {
                if (uwpFlag) { // Special handing for UWP to convert the path to absolute path
                    String localDir =
                        AdfmfJavaUtilities.getDirectoryPathRoot(1) +
                        "\\";
                    imageFileURI =
                            "file://" + imageFileURI.replace("ms-appdata:///local/", localDir);
                }

                String filePath = imageFileURI;
                if (imageFileURI.contains("file://")) {
                    imageFileURI = imageFileURI.substring(7);
                }

                if (!imageFileURI.isEmpty()) { // Valid file selected

                    Path path = Paths.get(imageFileURI);

                    long fileSize = Files.size(path) / 1024;

                    if (filePath.length() > 0 && fileSize > 0 &&
                        fileSize < (IMAGE_SIZE_LIMIT)) {

                        File destinationFile = getDestinationImageFilePath();

                        copyAndEncodeMediaFile(path.toFile(), destinationFile);
                        AdfmfJavaUtilities.setELValue("#{applicationScope.selectedImage}",
                                                      uwpFlag ?
                                                      filePath : path.toString());
                        AdfmfJavaUtilities.setELValue("#{applicationScope.FileContentPath}",
                                                      destinationFile.toString());
                        action = actionParam;

                    } else {
                        if (fileSize > 0) {
                            System.gc();

                            String limitValue =
                                Integer.toString((IMAGE_SIZE_LIMIT / 1024));
                            String message =
                                ViewControllerBundle.getString("AttachmentLimitExceedMessage");
                            message = message.replace("{0}", limitValue);
                            String successOk = ViewControllerBundle.getString("OK");
                            String header =
                                ViewControllerBundle.getString("Error");

                            String sizeExceededText = message;

                            AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                                      "createAlert",
                                                                                      new Object[] {
                                                                                      sizeExceededText,
                                                                                      header,
                                                                                      successOk });
                        }
                    } // File size limit
                    path.toFile().deleteOnExit(); // Cleaning-up the temporary file storage
                } // Valid file selected
            } // File selected
        } catch (IOException e) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.severe("AttachmentUtil: getPhotoFromGallery: Caught IOException: " + e);
            }
        }
        return action;
    } // getPhotofromGallery

    /**
     * Creates an empty file named from the current time and attachmentType, png when unset, and
     * returns it for the encoded copy.
     */
    private File getDestinationImageFilePath() {
        // Generate a file name using the timestamp
        String filePath = ATTACHMENT_DIRECTORY;
        String fileType =
            (String)AdfmfJavaUtilities.getELValue("#{applicationScope.attachmentType}");

        // The pattern has one-second resolution, so two captures within the same second need the
        // uniqueness suffix below.
        SimpleDateFormat formatter =
            new SimpleDateFormat("yyyyMMdd-HH.mm.ss");
        Date strDate = new Date();
        String fileCaptueTime = formatter.format(strDate);
        String title = fileCaptueTime;
        if (fileType == null) {
            fileType = "png"; // default to png
        }
        filePath = filePath + title + "." + fileType;
        // FileName is written before the uniqueness check, so when a _1 suffix is added the scope
        // still holds the name without it.
        AdfmfJavaUtilities.setELValue("#{applicationScope.FileName}",
                                      title + "." + fileType);

        // Create a file for this object
        File file = new File(filePath);

        // Check for uniqueness
        if (file.exists()) {
            filePath = getNewUniqueFileName(filePath);
            file = new File(filePath);
        }
        // Parent folders are made only when the attachment directory itself is missing; a failed
        // createNewFile is ignored and the File is returned anyway.
        if (!(new File(ATTACHMENT_DIRECTORY).exists())) {
            file.getParentFile().mkdirs();
        }
        try {
            file.createNewFile();
        } catch (IOException e) {
        }
        return file; // uniquely generated image file path
    } // getDestinationImageFilePath

    /**
     * Writes an attachment string to a file, either decoding it with the MIME Base64 decoder,
     * which skips line breaks, or storing its bytes in the platform default charset. Parent
     * folders are made when the file is missing. IOException is swallowed, while invalid Base64
     * throws IllegalArgumentException to the caller.
     */
    public static void storeAttachment(String attachment, File file,
                                       boolean doDecode) {
        try {
            byte[] attachmentData;
            if (doDecode) {
                attachmentData =
                        Base64.getMimeDecoder().decode(attachment);
            } else {
                attachmentData = attachment.getBytes();
            }
            if (!file.exists()) {
                file.getParentFile().mkdirs();
            }
            Files.write(Paths.get(file.getAbsolutePath()), attachmentData);

        } catch (IOException e) {

        }
    }

    /**
     * Decodes Base64 text into a file piece by piece instead of decoding the whole string at once;
     * IOException is swallowed.
     */
    public static void decodeAndStoreFile(String encodedText,
                                          File destinationFile) {
        try {
            if (!destinationFile.exists()) {
                destinationFile.getParentFile().mkdirs();
            }
            // The output file is truncated and written from the start, not appended to.
            FileOutputStream os =
                new FileOutputStream(destinationFile.getAbsolutePath());
            Base64.Decoder decoder = Base64.getMimeDecoder();
            int totalInput = encodedText.length();
            int currentOffset = 0;
            // 6160 is a multiple of 4, so each full chunk of text without line breaks holds whole
            // 4-character groups and decodes on its own to 4620 bytes. Text of 10,000 characters
            // is split into 6160 and 3840.
            int bufferSize = 6160; // Decodable buffer size

            while (currentOffset < totalInput) {
                if ((totalInput - currentOffset) >= bufferSize) {
                    String chars =
                        encodedText.substring(currentOffset, currentOffset + bufferSize);
                    byte[] attachmentData = decoder.decode(chars);
                    os.write(attachmentData);
                    currentOffset = currentOffset + bufferSize;
                } else { // Decode remaining bytes
                    String chars = encodedText.substring(currentOffset);
                    byte[] attachmentData = decoder.decode(chars);
                    os.write(attachmentData);
                    // Advancing by the remaining length ends the loop after the last chunk.
                    currentOffset += chars.length();
                }

            }
            os.flush();
            os.close();
        } catch (IOException e) {

        }
    }

    /**
     * The destination receives the Base64 text of the source, not its raw bytes.
     * copyAndDecodeMediaFile reverses this. A failed read or write is thrown to the caller.
     */
    public static void copyAndEncodeMediaFile(File tempMediaFile,
                                              File destinationFile) throws IOException {

        // 6000 is a multiple of 3, so each full chunk encodes to 8000 characters without padding
        // and the pieces join into one valid Base64 text. A 13,000-byte file gives 8000 + 8000 +
        // 1336 characters, with padding only at the end.
        int bufferSize = 6 * 1000; // Encodable buffer size for video and Audio
        byte[] attachmentData = new byte[bufferSize];

        try {
            if (!destinationFile.exists()) {

                destinationFile.getParentFile().mkdirs();
            }
            FileOutputStream os =
                new FileOutputStream(destinationFile.getAbsolutePath());
            FileInputStream is =
                new FileInputStream(tempMediaFile.getAbsolutePath());

            // available() serves as the count of unread bytes, so the loop stops once the input is
            // drained.
            while (is.available() > 0) {
                if (is.available() >= bufferSize) {
                    is.read(attachmentData);
                    byte[] encoded =
                        java.util.Base64.getEncoder().encode(attachmentData);
                    os.write(encoded);
                } else { // Process the remaining bytes in buffer

                    byte[] lastBit = new byte[is.available()];
                    is.read(lastBit);
                    byte[] encoded = java.util.Base64.getEncoder().encode(lastBit);
                    os.write(encoded);
                }
            }
            is.close();
            os.close();
            // The source is scheduled for removal at VM exit only after a successful copy.
            tempMediaFile.deleteOnExit();
        } catch (IOException e) {
            throw e;
        }
    }

    /**
     * Decodes a file written by copyAndEncodeMediaFile chunk by chunk into destinationFile.
     * Exceptions inside the copy, including invalid Base64, are logged and not thrown.
     */
    public static void copyAndDecodeMediaFile(File tempMediaFile,
                                              File destinationFile) {

        if (logger.isLoggable(Level.WARNING)) {
            if (logger.isLoggable(Level.INFO)) {
                logger.info(" In copyAndDecodeMediaFile with temp " + tempMediaFile.getAbsolutePath() +
                            " | destinationFile " + destinationFile.getAbsolutePath());
            }
        }

        if (tempMediaFile != null && destinationFile != null) {
            // 6000 is a multiple of 4, so each full chunk decodes on its own to 4500 bytes. The
            // 17,336-character text of a 13,000-byte file is read as 6000, 6000 and 5336
            // characters, giving 4500 + 4500 + 4000 bytes. The basic decoder is used, so text with
            // line breaks fails.
            int bufferSize = 6 * 1000; // Encodable buffer size for video and Audio
            byte[] attachmentData = new byte[bufferSize];

            try {
                if (!destinationFile.exists()) {

                    destinationFile.getParentFile().mkdirs();
                }
                FileOutputStream os =
                    new FileOutputStream(destinationFile.getAbsolutePath());
                FileInputStream is =
                    new FileInputStream(tempMediaFile.getAbsolutePath());

                while (is.available() > 0) {
                    if (is.available() >= bufferSize) {
                        is.read(attachmentData);
                        byte[] encoded =
                            java.util.Base64.getDecoder().decode(attachmentData);
                        os.write(encoded);
                    } else { // Process the remaining bytes in buffer

                        byte[] lastBit = new byte[is.available()];
                        is.read(lastBit);
                        byte[] encoded = java.util.Base64.getDecoder().decode(lastBit);
                        os.write(encoded);
                    }
                }
                is.close();
                os.close();
            } catch (Exception e) {

                if (logger.isLoggable(Level.WARNING)) {
                    if (logger.isLoggable(Level.WARNING)) {
                        logger.warning("Exception in copyAndDecodeMediaFile");
                    }
                    if (logger.isLoggable(Level.WARNING)) {
                        logger.warning(e.getStackTrace().toString());
                    }
                }

            }
        }
    }

    /**
     * Turns a $$name$$ value into the path of a decoded copy, decoding only when that copy is
     * missing. For $$a.png$$ it decodes ATTACHMENT_DIRECTORY plus a.png into ATTACHMENT_DIRECTORY
     * plus a_decode.png and returns that path; null gives null.
     */
    public static String decodeOfflineAttachment(String encodedFileUrl) {

        String decodedFileContentURL = null;
        if (encodedFileUrl != null) {
            encodedFileUrl =
                    Constants.ATTACHMENT_DIRECTORY + encodedFileUrl.replace("$$", "");
            if (logger.isLoggable(Level.INFO)) {
                if (logger.isLoggable(Level.INFO)) {
                    logger.info("XXX: ZED : updated file  " +
                                encodedFileUrl);
                }
            }
            File encodedFile = new File(encodedFileUrl);
            int index = encodedFileUrl.lastIndexOf(".");
            String fileExtension =
                index != -1 && index != 0 ? encodedFileUrl.substring(index +
                                                                     1) :
                "png"; // If there is no extension , decode as if a .PNG file
            decodedFileContentURL =
                    encodedFileUrl.replace(fileExtension, "_decode." + fileExtension);
            File decodedFile = new File(decodedFileContentURL);
            if (!decodedFile.exists()) {
                copyAndDecodeMediaFile(encodedFile, decodedFile);
                // The decoded copy is removed at VM exit, so the next run decodes it again.
                decodedFile.deleteOnExit();
            }
        }
        return decodedFileContentURL;
    }

    /**
     * Stores a picked file as Base64 in the attachment directory and returns the new path, or the
     * empty string for a null or empty attachment. png is named like getDestinationImageFilePath
     * and its source is left for removal at VM exit; other types are named by getMediaFilePath and
     * their source is deleted right after copying.
     */
    private String storeAttachmentData(String attachment,
                                       boolean isSelectedFromFS) {
        String filePath = "";
        if (attachment != null && attachment.length() > 0) {
            // Generate a file name using the timestamp
            filePath = ATTACHMENT_DIRECTORY;
            // A null type falls back to png and so takes the image branch.
            String fileType =
                (String)AdfmfJavaUtilities.getELValue("#{applicationScope.attachmentType}");

            SimpleDateFormat formatter =
                new SimpleDateFormat("yyyyMMdd-HH.mm.ss");
            Date strDate = new Date();
            String fileCaptueTime = formatter.format(strDate);
            String title = fileCaptueTime;
            if (fileType == null) {
                fileType = "png"; // default to png
            }

            if ("png".equalsIgnoreCase(fileType)) { // Process for Camera
                filePath = filePath + title + "." + fileType;
                AdfmfJavaUtilities.setELValue("#{applicationScope.FileName}",
                                              title + "." + fileType);
                // Create a file for this object
                File file = new File(filePath);

                // Check for uniqueness
                if (file.exists()) {
                    filePath = getNewUniqueFileName(filePath);
                    file = new File(filePath);
                }
                if (!(new File(ATTACHMENT_DIRECTORY).exists())) {
                    file.getParentFile().mkdirs();
                }
                try {
                    file.createNewFile();
                } catch (IOException e) {
                }
                try {
                    copyAndEncodeMediaFile(Paths.get(attachment).toFile(),
                                           Paths.get(filePath).toFile());
                    // selectedImage gets the picked file's path, not the encoded copy.
                    AdfmfJavaUtilities.setELValue("#{applicationScope.selectedImage}",
                                                  attachment);

                } catch (Exception e) {
                    if (logger.isLoggable(Level.INFO)) {
                        if (logger.isLoggable(Level.INFO)) {
                            logger.info("XXX:exception while copying and encoding file: " +
                                        attachment);
                        }
                    }

                }
            } else { // For other Media types -- Audio , Video , File
                // mediaFilePath stays empty unless the copy below gets as far as naming the
                // destination.
                String mediaFilePath = "";

                File file = new File(filePath);

                if (!file.exists()) { // create the temp Directory
                    file.getParentFile().mkdirs();
                }
                String tempMediaFilePath = attachment;
                try {
                    URI mediaFileURI = new URI(tempMediaFilePath);
                    tempMediaFilePath = mediaFileURI.getPath();
                } catch (URISyntaxException e) {
                }

                if (tempMediaFilePath != null &&
                    tempMediaFilePath.length() > 0) {
                    try {
                        mediaFilePath =
                                getMediaFilePath(fileType, title, isSelectedFromFS);
                        // A name clash within the same second gets a _1, _2 suffix, while
                        // applicationScope.FileName, already written by getMediaFilePath, keeps
                        // the name without it.
                        if (new File(mediaFilePath).exists()) {
                            mediaFilePath = getNewUniqueFileName(mediaFilePath);
                        }

                        File destinationFile = new File(mediaFilePath);
                        File tempMediaFile = new File(tempMediaFilePath);
                        copyAndEncodeMediaFile(tempMediaFile, destinationFile);
                        if (tempMediaFile.exists()) {
                            tempMediaFile.delete();
                        }
                    } catch (Exception e) {}
                }
                // If the copy fails before mediaFilePath is set the empty string is returned; a
                // failure after that still returns the planned path.
                filePath = mediaFilePath;
            }
        } // attachment != null
        return filePath;
    } // storeAttachmentData


    /**
     * Chooses the stored name from attachmentType: mp4 or wav become <stamp>.wav, a file-system
     * pick keeps its own type such as <stamp>.pdf, and anything else becomes <stamp>.mov. Each
     * branch also writes the name to applicationScope.FileName.
     */
    private String getMediaFilePath(String fileType, String title,
                                    boolean isSelectedFromFS) {
        String mediaFilePath;
        if ("mp4".equalsIgnoreCase(fileType) ||
            "wav".equalsIgnoreCase(fileType)) { // Audio
            mediaFilePath = ATTACHMENT_DIRECTORY + title + ".wav";
            AdfmfJavaUtilities.setELValue("#{applicationScope.FileName}",
                                          title + ".wav");
        } else {
            if (isSelectedFromFS) {
                mediaFilePath =
                        ATTACHMENT_DIRECTORY + title + "." + fileType;
                AdfmfJavaUtilities.setELValue("#{applicationScope.FileName}",
                                              title + "." + fileType);
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.severe("ZED : getMediaFilePath : mediaFilePath :" +
                                  mediaFilePath +
                                  " filename :"
                                  +
                                  title + "." + fileType);
                }
            } else {
                mediaFilePath = ATTACHMENT_DIRECTORY + title + ".mov"; //.mov for video
                AdfmfJavaUtilities.setELValue("#{applicationScope.FileName}",
                                              title + ".mov");
            }
        }
        return mediaFilePath;
    }

    /**
     * Inserts or raises a numeric suffix before the extension until the name is free: dir/a.png
     * becomes dir/a_1.png, and if that exists too, dir/a_2.png. The first round inserts _1; later
     * rounds replace _i with _i+1.
     */
    private String getNewUniqueFileName(String fileName) {
        String extension = "";
        int i = fileName.lastIndexOf('.');
        if (i >= 0) {
            extension = fileName.substring(i);
        }

        i = 0;
        String separator = "_";
        String newFileName = fileName;
        do {
            if (i == 0)
                newFileName =
                        newFileName.replace(extension, separator + (++i) + extension);
            else
                newFileName =
                        newFileName.replace(separator + i + extension, separator + (++i) +
                                            extension);
        } while (new File(newFileName).exists());
        return newFileName;
    } // getNewUniqueFileName

    /**
     * Audio capture isn't offered: this and the other audio, video and file-chooser entries, with
     * or without actionParam, only show the not-supported alert.
     */
    public void getAudio(String actionParam) {
        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                  "navigator.notification.alert",
                                                                  new Object[] {
                                                                  "This function is not supported in this application.",
                                                                  null,
                                                                  AppUtilBean.getMessageFailSafe("Header.Error1"),
                                                                  AppUtilBean.getMessageFailSafe("Action.OK3") });
    }

    public void getAudio() {
        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                  "navigator.notification.alert",
                                                                  new Object[] {
                                                                  "This function is not supported in this application.",
                                                                  null,
                                                                  AppUtilBean.getMessageFailSafe("Header.Error1"),
                                                                  AppUtilBean.getMessageFailSafe("Action.OK3") });
    }

    /**
     * Shows the not-supported alert; actionParam is ignored.
     */
    public void getVideo(String actionParam) {
        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                  "navigator.notification.alert",
                                                                  new Object[] {
                                                                  "This function is not supported in this application.",
                                                                  null,
                                                                  AppUtilBean.getMessageFailSafe("Header.Error1"),
                                                                  AppUtilBean.getMessageFailSafe("Action.OK3") });
    }

    public void getVideo() {
        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                  "navigator.notification.alert",
                                                                  new Object[] {
                                                                  "This function is not supported in this application.",
                                                                  null,
                                                                  AppUtilBean.getMessageFailSafe("Header.Error1"),
                                                                  AppUtilBean.getMessageFailSafe("Action.OK3") });
    } // getVideo

    /**
     * Shows the not-supported alert; actionParam is ignored.
     */
    public void getFileChooser(String actionParam) {
        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                  "navigator.notification.alert",
                                                                  new Object[] {
                                                                  "This function is not supported in this application.",
                                                                  null,
                                                                  AppUtilBean.getMessageFailSafe("Header.Error1"),
                                                                  AppUtilBean.getMessageFailSafe("Action.OK3") });
    }

    public void getFileChooser() {
        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                  "navigator.notification.alert",
                                                                  new Object[] {
                                                                  "This function is not supported in this application.",
                                                                  null,
                                                                  AppUtilBean.getMessageFailSafe("Header.Error1"),
                                                                  AppUtilBean.getMessageFailSafe("Action.OK3") });
    }
    
    /**
     * Shows the same not-supported alert as the other file-chooser entries.
     */
    public void getFileChooserIOS(){
        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                  "navigator.notification.alert",
                                                                  new Object[] {
                                                                  "This function is not supported in this application.",
                                                                  null,
                                                                  AppUtilBean.getMessageFailSafe("Header.Error1"),
                                                                  AppUtilBean.getMessageFailSafe("Action.OK3") });
    }

    /**
     * Receives the path of a file picked from storage, maps its extension to the types the storage
     * code names files by, and passes it to getMediaCallback as a file-system pick. The size comes
     * from File.length, which is 0 for a missing file.
     */
    public void getFileChooserCallback(String tempFilePath) {

        if (tempFilePath != null) {
            tempFilePath.replaceAll(" ", "%20");
            File selectedFile = new File(tempFilePath);
            double size = selectedFile.length();
            String fileExtension = getFileExtension(tempFilePath);
            // Case-sensitive: jpg or gif become png, mp4 or avi become mov, mp3 or aac become wav,
            // while JPG or pdf stay as they are. The result becomes attachmentType, which
            // storeAttachmentData and getMediaFilePath use to name the copy.
            fileExtension =
                    fileExtension.matches("png|jpg|jpeg|bmp|gif") ? "png" : fileExtension.matches("mov|mp4|avi") ?
                                                                            "mov" : fileExtension.matches("mp3|aac|wav") ?
                                                                                    "wav" :
                                                                                    fileExtension;
            if (logger.isLoggable(Level.SEVERE)) {
                logger.severe("ZED : getFileChoserCallback : selectedFile: " +
                              selectedFile + " | size: " + size +
                              " | fileExtension: " +
                              fileExtension);
            }
            AdfmfJavaUtilities.setELValue("#{applicationScope.attachmentType}",
                                          fileExtension);
            getMediaCallback(tempFilePath, size, true);

        }

    }

    /**
     * Checks the size, stores the Base64 copy and navigates to the attachment page.
     * FileContentPath first holds the picked path and is then replaced by the stored one; a file
     * that is too large keeps the picked path and gets an alert instead.
     */
    public void getMediaCallback(String tempPath, Double size,
                                 boolean isSelectedFromFS) {
        // Limit in megabytes, compared with size / MEGABYTE.
        long MEDIA_LIMIT = 25; // 25 Mb

        AdfmfJavaUtilities.setELValue("#{applicationScope.FileContentPath}",
                                      tempPath);
        // Whole megabytes by integer division: 26,214,399 bytes gives 24 and is accepted,
        // 26,214,400 bytes gives 25 and is refused. A null size throws here.
        if (((size.longValue()) / MEGABYTE) < MEDIA_LIMIT) {
            String downloadPath =
                storeAttachmentData(tempPath, isSelectedFromFS);

            AdfmfJavaUtilities.setELValue("#{applicationScope.FileContentPath}",
                                          downloadPath);

            String attachmentAction =
                (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.attachmentActionType}");

            // The navigation outcome is pageFlowScope.attachmentActionType, or Create when it is
            // unset or empty.
            if (attachmentAction == null || attachmentAction.length() == 0) { // default to "Create"
                attachmentAction = "Create";
            }
            AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                      "adf.mf.api.amx.doNavigation",
                                                                      new Object[] {
                                                                      attachmentAction });
        } else {
            System.gc();


            // Here {0} is filled with 25.
            String limitValue = Long.toString(MEDIA_LIMIT);
            String message = ViewControllerBundle.getString("AttachmentLimitExceedMessage");
            message = message.replace("{0}", limitValue);
            String successOk = ViewControllerBundle.getString("OK");
            String header = ViewControllerBundle.getString("Error");

            String sizeExceededText = message;

            AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                      "createAlert",
                                                                      new Object[] {
                                                                      sizeExceededText,
                                                                      header,
                                                                      successOk });

        }
    }


    /**
     * Creates the file at filePath when it is missing; an existing file is left as it is.
     */
    public static void downloadAttachment(String filePath,
                                          String attachedDocumentId) {
        String attachment = "";
        File file = new File(filePath);

        if (!(new File(filePath).exists())) {

            if (!(new File(ATTACHMENT_DIRECTORY).exists())) {
                file.getParentFile().mkdirs();
            }
            try {
                file.createNewFile();
            } catch (IOException e) {
            }
            decodeAndStoreFile(attachment, file);

        }
    } // downloadAttachment

    /**
     * Switching the upload type drops any picked file and its preview so they aren't saved under
     * the new type.
     */
    public void uploadTypeChanged(ActionEvent actionEvent) {
        AdfmfJavaUtilities.setELValue("#{applicationScope.FileContentPath}",
                                      null);
        AdfmfJavaUtilities.setELValue("#{applicationScope.selectedImage}",
                                      null);
    }

    /**
     * Maps a MIME type to a category regardless of case: IMAGE/PNG gives image, application/wav
     * gives audio, and text/plain or null gives the empty string.
     */
    public static String getAttachmentFileTypeCategoryByContentType(String contentType) {
        if (contentType != null && contentType.length() > 0) {
            contentType = contentType.toLowerCase();
            if (contentType.startsWith("image/"))
                return ATTACHMENT_TYPE_IMAGE;
            if (contentType.startsWith("audio/") ||
                contentType.equals("application/wav"))
                return ATTACHMENT_TYPE_AUDIO;
            if (contentType.startsWith("video/"))
                return ATTACHMENT_TYPE_VIDEO;
            if (contentType.equals("application/wav"))
                return ATTACHMENT_TYPE_AUDIO;
        }
        return "";
    }

    /**
     * Knows only png, wav, mov and mpeg, in any case; other values, including null, give null
     * rather than the empty string returned by the content-type version.
     */
    public static String getAttachmentFileTypeCategoryByExtension(String extension) {
        if (extension != null && extension.length() > 0) {
            extension = extension.toLowerCase();
            if (extension.equals("png"))
                return ATTACHMENT_TYPE_IMAGE;
            if (extension.equals("wav"))
                return ATTACHMENT_TYPE_AUDIO;
            if (extension.equals("mov"))
                return ATTACHMENT_TYPE_VIDEO;
            if (extension.equals("mpeg"))
                return ATTACHMENT_TYPE_VIDEO;
        }
        return null;
    }

    /**
     * Returns the text after the last dot: report.v2.pdf gives pdf, .bashrc and noext give the
     * empty string, and null gives null because the exception is caught.
     */
    public static String getFileExtension(String fileName) {

        try {

            if (fileName.lastIndexOf(".") != -1 &&
                fileName.lastIndexOf(".") != 0)
                return fileName.substring(fileName.lastIndexOf(".") + 1);
            else
                return "";
        } catch (Exception e) {
            return null;
        }
    } // getFileExtension


    /**
     * Writes the bytes to filePath and opens the file in the device viewer. Write errors are
     * swallowed, so the viewer is still opened after a failed write.
     */
    public static void openFile(byte[] attachmentData, String filePath,
                                String title) {
        BufferedOutputStream bos = null;
        FileOutputStream fos = null;
        File newFile = null;

        try {
            newFile = new File(filePath);
            fos = new FileOutputStream(newFile);
            bos = new BufferedOutputStream(fos);
            bos.write(attachmentData);

        } catch (FileNotFoundException e) { // Handle the runtime exception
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
        } // finally
        // Open attachment in a separate window
        // Need to replace white spaces in the uri string with %20. Else converting the
        // string to URI in android is getting failed and its returning null.
        StringBuffer buffer = new StringBuffer();
        String replacedString = " ";
        String replacement = "%20";
        int index = 0;
        int previousIndex = 0;
        filePath = "file://" + filePath;

        index = filePath.indexOf(replacedString, index);
        while (index != -1) {
            buffer.append(filePath.substring(previousIndex, index)).append(replacement);
            previousIndex = index + 1;
            index =
                    filePath.indexOf(replacedString, index + replacedString.length());
        }
        buffer.append(filePath.substring(previousIndex, filePath.length()));

        DeviceManager dm =
            DeviceManagerFactory.getDeviceManager();
        // The viewer title is the part before the first __, so Report.pdf__17 gives Report.pdf; a
        // title without __ throws StringIndexOutOfBoundsException, which isn't caught here.
        dm.displayFile(buffer.toString(),
                       title.substring(0, title.indexOf("__")));

    }

    /**
     * Runs the picker named in applicationScope.attachmentOptionName by evaluating
     * #{applicationScope.AttachmentUtil.<name>()} and returns its result as the navigation
     * outcome; for getPhotofromCamera that is Create or the empty string. Afterwards the option
     * name and fromMasterOrDetail are cleared, so a repeated call returns the empty string.
     */
    public String executeAttachmentOptionCall() {
        String action = "";
        String methodName =
            (String)AdfmfJavaUtilities.getELValue("#{applicationScope.attachmentOptionName}");
        // A null, empty or blank option name returns the empty outcome and clears nothing.
        if (methodName != null && methodName.trim().length() > 0) {
            String methodExpr =
                "#{applicationScope.AttachmentUtil." + methodName + "()}";
            if ("getVideo".equals(methodName) || "getAudio".equals(methodName)) { // Media options are invoked through the media callback
                AdfmfJavaUtilities.setELValue("#{applicationScope.invokeAttachmentOptionName}",
                                              methodName);
                action = "MediaCallback";
            } else {
                // The result is cast to String, so a method returning some other type makes the
                // cast throw.
                action =
                        (String)AdfmfJavaUtilities.getELValue(methodExpr);
            }

            AdfmfJavaUtilities.setELValue("#{applicationScope.attachmentOptionName}",
                                          "");
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.fromMasterOrDetail}",
                                          "");

        }
        return action;

    } // executeAttachmentOptionCall

    /**
     * Returns at once without touching any state.
     */
    public void mediaCallbackHandler() {

        return;
    }

    /**
     * Shows the UploadProgress popup again.
     */
    public void retryUpload() {
        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                  "popupUtilsShowPopup",
                                                                  new Object[] {
                                                                  "UploadProgress" });
    }

    /**
     * Acts only when attachmentType is url. A non-empty URL that updateUrl hasn't marked as failed
     * opens the upload popup and then the save popup; otherwise the failed flag is set, the
     * message is InvalidURL for a non-empty URL and FieldRequired for an empty one, and a page
     * refresh is requested.
     */
    public void triggerUrlSave() {
        String attachmentType =
            String.valueOf(AdfmfJavaUtilities.getELValue("#{applicationScope.attachmentType}"));

        if ("url".equalsIgnoreCase(attachmentType)) {
            String url = (String)AdfmfJavaUtilities.getELValue("#{bindings.Url.inputValue}");
            String apptAttachmentFailed =
                String.valueOf(AdfmfJavaUtilities.getELValue("#{viewScope.appointmentAttachmentFailed}"));
            if (url != null && !url.isEmpty() &&
                !"true".equalsIgnoreCase(apptAttachmentFailed)) {
                AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                          "popupUtilsShowPopup",
                                                                          new Object[] {
                                                                          "attachmentUploadPopup" });
                AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                          "popupUtilsShowPopup",
                                                                          new Object[] {
                                                                          "save" });
            } else {
                AdfmfJavaUtilities.setELValue("#{viewScope.appointmentAttachmentFailed}",
                                              true);
                if (url != null && !url.isEmpty()) {
                    String invalidURLMsg =
                        ViewControllerBundle.getString("InvalidURL");
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.validationMsg}",
                                                  invalidURLMsg);
                } else {
                    String fieldRequiredMsg =
                        ViewControllerBundle.getString("FieldRequired");
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.validationMsg}",
                                                  fieldRequiredMsg);
                }

                AdfmfJavaUtilities.setELValue("#{pageFlowScope.refresh}", "Y");
            }
        }
    }

    /**
     * Shows the save popup without any checks.
     */
    public void triggerSave() {
        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                  "popupUtilsShowPopup",
                                                                  new Object[] {
                                                                  "save" });
    }

    public String getAttachmentAdd() {
        return "";
    }

    public void attachmentAdd(ActionEvent actionEvent) {
        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                  "popupUtilsShowPopup",
                                                                  new Object[] {
                                                                  "AttachmentAddPopup" });
    }

    public String getAttachmentAddShowPopupInline() {
        return "";
    }

    /**
     * Opens the add popup that sits next to the current element: list:row3:btn gives
     * list:row3:AttachmentAddPopup. An id without a colon, or with its only colon at the start,
     * shows nothing.
     */
    public void attachmentAddShowPopupInline(ActionEvent actionEvent) {
        String currElementId =
            (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.currElementId}");
        if (currElementId != null && currElementId.length() > 0) {
            String attachmentAddId = null;
            if (currElementId.indexOf(":") > 0) {
                attachmentAddId =
                        currElementId.substring(0, currElementId.lastIndexOf(":")) + ":AttachmentAddPopup";
            }

            if (attachmentAddId != null) {
                AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                          "popupUtilsShowPopup",
                                                                          new Object[] {
                                                                          attachmentAddId });
            }
        }
    }

    /**
     * Returns the path of a demo file for an extension, extracting it from the app's resources on
     * first use. jpeg gives the png demo, avi the mov demo, aac the wav demo, and any other type,
     * including upper-case ones such as JPG, the pdf demo. A null extension gives the empty
     * string; later errors are swallowed and the path is still returned.
     */
    public String getDemoModeFileURL(String fileExtension) {
        String demoFileFinalPath = "";
        try {
            fileExtension =
                    fileExtension.matches("png|jpg|jpeg|bmp|gif") ? "png" : fileExtension.matches("mov|mp4|avi") ?
                                                                            "mov" : fileExtension.matches("mp3|aac|wav") ?
                                                                                    "wav" :
                                                                                    "pdf";
            demoFileFinalPath =
                    DEMO_ATTACHMENT_DIRECTORY + DEMO_FILE_NAME + "." + fileExtension;
            if (logger.isLoggable(Level.INFO)) {
                if (logger.isLoggable(Level.INFO)) {
                    logger.info("ZED : getDemoModeFileURL demoFileFinalPath " +
                                demoFileFinalPath);
                }
            }

            // The packaged copy is made only when the demo file is missing, so later calls reuse
            // the extracted file.
            if (!new File(demoFileFinalPath).exists()) {
                File file = new File(demoFileFinalPath);
                file.getParentFile().mkdirs();
                file.createNewFile();
                String demoFileAppPath =
                    DEMO_FILE_APP_LOCATION + "Demo" + "." + fileExtension;
                // The packaged file is read through the context class loader, relative to
                // DEMO_FILE_APP_LOCATION.
                InputStream inStream =
                    Thread.currentThread().getContextClassLoader().getResourceAsStream(demoFileAppPath);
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
     * An empty subject marks the appointment attachment as failed and requests a refresh; a
     * non-empty one clears the flag.
     */
    public void updateSubject(ValueChangeEvent valueChangeEvent) {
        String newSubject = (String)valueChangeEvent.getNewValue();

        if (newSubject != null && !newSubject.isEmpty()) {
            AdfmfJavaUtilities.setELValue("#{viewScope.appointmentAttachmentFailed}",
                                          false);
        } else {
            AdfmfJavaUtilities.setELValue("#{viewScope.appointmentAttachmentFailed}",
                                          true);
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.refresh}", "Y");
        }

    }


    public String getUpdateUrl() {
        return "";
    }


    /**
     * Accepts only the schemes http, https, ftp, file and mailto. The value is lower-cased first,
     * so HTTPS passes too. A value with no scheme, such as a bare host name, has a null scheme,
     * throws, and counts as invalid. An invalid or empty value sets the failed flag, the matching
     * message and a refresh; a valid one clears flag and message.
     */
    public void updateUrl(ValueChangeEvent valueChangeEvent) {

        String newUrl = (String)valueChangeEvent.getNewValue();
        String invalidURLMsg = ViewControllerBundle.getString("InvalidURL");
        boolean urlAttachmentFailed = false;
        if (newUrl != null && !newUrl.isEmpty()) {
            try {

                URI _uri = new URI(newUrl.toLowerCase());
                if (_uri != null) {
                    if (_uri.getScheme().equalsIgnoreCase("http") ||
                        _uri.getScheme().equalsIgnoreCase("https") ||
                        _uri.getScheme().equalsIgnoreCase("ftp") ||
                        _uri.getScheme().equalsIgnoreCase("file") ||
                        _uri.getScheme().equalsIgnoreCase("mailto")) {
                        AdfmfJavaUtilities.setELValue("#{viewScope.appointmentAttachmentFailed}",
                                                      false);
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.validationMsg}",
                                                      "");
                    } else {
                        urlAttachmentFailed = true;
                    }
                } else {
                    urlAttachmentFailed = true;
                }
            } catch (Exception ex) {
                urlAttachmentFailed = true;
            }
            if (urlAttachmentFailed) {
                AdfmfJavaUtilities.setELValue("#{viewScope.appointmentAttachmentFailed}",
                                              true);
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.validationMsg}",
                                              invalidURLMsg);
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.refresh}", "Y");
            }
        } else {
            String fieldRequiredMsg =
                ViewControllerBundle.getString("FieldRequired");
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.validationMsg}",
                                          fieldRequiredMsg);
            AdfmfJavaUtilities.setELValue("#{viewScope.appointmentAttachmentFailed}",
                                          true);
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.refresh}", "Y");
        }
    }

    /**
     * For a file attachment it navigates Back only when FileName is non-empty and otherwise does
     * nothing. For a URL it applies the same check as triggerUrlSave but navigates Back instead of
     * showing popups.
     */
    public void saveAppointmentAttachment(ActionEvent actionEvent) {
        String attachmentType =
            String.valueOf(AdfmfJavaUtilities.getELValue("#{applicationScope.attachmentType}"));

        if (!"url".equalsIgnoreCase(attachmentType)) {
            String Subject =
                (String)AdfmfJavaUtilities.getELValue("#{bindings.FileName.inputValue}");
            String action = "Back";
            if (Subject != null &&
                !Subject.isEmpty()) { //navigate back if the subject is valid
                AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                          "adf.mf.api.amx.doNavigation",
                                                                          new Object[] {
                                                                          action });
            }
        } else if ("url".equalsIgnoreCase(attachmentType)) {
            String url = (String)AdfmfJavaUtilities.getELValue("#{bindings.Url.inputValue}");
            String action = "Back";
            String apptAttachmentFailed =
                String.valueOf(AdfmfJavaUtilities.getELValue("#{viewScope.appointmentAttachmentFailed}"));

            if (url != null && !url.isEmpty() &&
                !"true".equalsIgnoreCase(apptAttachmentFailed)) {
                AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                          "adf.mf.api.amx.doNavigation",
                                                                          new Object[] {
                                                                          action });
            } else {
                AdfmfJavaUtilities.setELValue("#{viewScope.appointmentAttachmentFailed}",
                                              true);
                if (url != null && !url.isEmpty()) {
                    String invalidURLMsg =
                        ViewControllerBundle.getString("InvalidURL");
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.validationMsg}",
                                                  invalidURLMsg);
                } else {
                    String fieldRequiredMsg =
                        ViewControllerBundle.getString("FieldRequired");
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.validationMsg}",
                                                  fieldRequiredMsg);
                }

                AdfmfJavaUtilities.setELValue("#{pageFlowScope.refresh}", "Y");
            }
        }
    }

    /**
     * Reads the whole file into a buffer sized by File.length in one read and returns it as a data
     * URI labelled image/jpg whatever the real type is. On any exception it prints the error and
     * returns imageURL unchanged.
     */
    private String getEncodedImage(String imageURL) {

        try {
            File file = new File(imageURL);
            FileInputStream stream = new FileInputStream(file);
            byte[] data = new byte[(int)file.length()];
            stream.read(data);
            byte[] encodedStr = Base64.getEncoder().encode(data);
            imageURL =
                    "data:image/jpg;base64," + new String(encodedStr);
        } catch (Exception e) {
            System.out.println("exception in getEncodedImage" + e);
        }

        return imageURL;
    }

    /**
     * Turns the FileContents binding into a data URI for display; a value that can't be read as a
     * file comes back unchanged.
     */
    public String getAttachmentSource() {
        String imageURL =
            (String)AdfmfJavaUtilities.getELValue("#{bindings.FileContents.inputValue}");
        try {
            return getEncodedImage(imageURL);
        } catch (Exception ex) {
            ex.printStackTrace();
            return imageURL;
        }

    }
    
    /**
     * True only on iOS with a major version of 11 or higher: 11.4 gives true, 10.3.1 gives false.
     * A major part that isn't a number throws NumberFormatException.
     */
    public boolean isRenderFilePicker(){
       String version = "";
       boolean show = false;
        
        if("iOS".equals(DeviceManagerFactory.getDeviceManager().getOs())){
            version = DeviceManagerFactory.getDeviceManager().getVersion();
            int baseVersion = Integer.parseInt(version.split("\\.")[0]);            
            if(baseVersion >= 11){
                show = true;
            }
        }
        
        return show;
    
    }

    /**
     * To get the decoded filepath
     */
    public static String getDecodedFilePath(String fileName){
        // Removes the extension text, then appends _decode, a dot and the extension, so app.log
        // gives app._decode.log, the ._decode form that zipper strips. A name without an extension
        // just gets _decode appended: noext gives noext_decode.
        String fileExtension = getFileExtension(fileName);
        try {
            if(null == fileExtension || "".equals(fileExtension)) {
                return fileName + OFFLINE_ATTACHEMENT_DECODE_TOKEN;
            } else {
                return new StringBuffer(fileName.replace(fileExtension, "")).append(OFFLINE_ATTACHEMENT_DECODE_TOKEN).append(".").append(fileExtension).toString();
            }            
        }catch(Exception e) {
            logger.severe(e.getLocalizedMessage());
        }
        return null;
        
    }
    
    /**
     * Deletes the diagnostic zips: for ExportCSV the CSV zip and its _decode twin plus the two log
     * zips, for any other type only the two log zips. Each file goes to Utility.delete; any
     * exception is logged.
     */
    public static void deleteLogTrace(String type){
        
        String exportCSVFileName = "exportCSV";
        String shareLogsFileName = "logFiles";
        List<File> zips = new ArrayList<>();
        
        try {
            if("ExportCSV".equals(type)) {
                // export CSV and share logs
                
                File csvDecodedZipFile = new File(Constants.ATTACHMENT_DIRECTORY + exportCSVFileName + OFFLINE_ATTACHEMENT_DECODE_TOKEN + ".zip");
                File csvZipFile = new File(Constants.ATTACHMENT_DIRECTORY + exportCSVFileName + ".zip");
                
                zips.add(csvDecodedZipFile);
                zips.add(csvZipFile);
                
            }
            
            File logDecodedZipFile = new File(Constants.ATTACHMENT_DIRECTORY + shareLogsFileName + OFFLINE_ATTACHEMENT_DECODE_TOKEN + ".zip");
            File logZipFile = new File(Constants.ATTACHMENT_DIRECTORY + shareLogsFileName + ".zip");
            
            zips.add(logDecodedZipFile);
            zips.add(logZipFile);
            
            zips.forEach(file -> Utility.delete(file));
            
            
        } catch(Exception ex){
            logger.severe(ex.getLocalizedMessage());
        }
        
    }
    
    /**
     * The decoded file is found by putting "_decode" before the last dot, for example "a.txt"
     * becomes "a_decode.txt" and "20240101-10.30.00.txt" becomes "20240101-10.30.00_decode.txt".
     * Its Base64 form then overwrites the file at the original name.
     */
    public static void encodeFileToString(String filepath, String attachmentDir){
        
        // Exceptions from decodedCopy happen outside the try and reach the caller; only read and
        // write errors below are logged.
        Path filePath = oracle.apps.mobile.util.Utility.decodedCopy(new File(attachmentDir+filepath)).toPath();
        
        try {
            
            // The whole decoded copy is read into memory before it is encoded.
            byte[] ba = Files.readAllBytes(filePath);
            // Write the decoded file's bytes back into the encoded file
            Files.write(Paths.get(attachmentDir+filepath), java.util.Base64.getEncoder().encode(ba));
            
        } catch (FileNotFoundException e) {
            logger.severe(e.getLocalizedMessage());
        } catch (IOException e) {
            logger.severe(e.getLocalizedMessage());
        }
    }
    
    
    /**
     * Builds one zip per map entry in the attachment directory and returns the zip names without
     * the _decode token: exportCSV.zip for the ExportCSV key and logFiles.zip for any other key,
     * in HashMap iteration order. An entry whose zipping throws IOException is logged and its name
     * left out. Two non-ExportCSV keys write the same zip and add logFiles.zip twice.
     */
    public static List<String> generateDiagnosticZips(HashMap<String, List<String>> logGenMap){
        
        // The directory has to exist before the zip streams can be opened for writing.
        if(!(new File(Constants.ATTACHMENT_DIRECTORY)).exists()) { //Check if attachment directory is available or not
            (new File(Constants.ATTACHMENT_DIRECTORY)).mkdirs();
        }
        
        List<String> zipFileNames = new ArrayList<>(2);
        
        logGenMap.forEach((opType, files) -> {
            try{
                if("ExportCSV".equals(opType)) {
                    zipper(files, Constants.ATTACHMENT_DIRECTORY + "/exportCSV"+OFFLINE_ATTACHEMENT_DECODE_TOKEN+".zip");
                    zipFileNames.add("exportCSV.zip");
                } else {
                    zipper(files, Constants.ATTACHMENT_DIRECTORY + "/logFiles"+OFFLINE_ATTACHEMENT_DECODE_TOKEN+".zip");
                    zipFileNames.add("logFiles.zip");
                }
                
            }  catch(IOException ex){
                logger.severe(ex.getLocalizedMessage());
            } 
        });
        
        return zipFileNames;
    }
    
    /**
     * Writes each source file into zipName as one entry named without ._decode. A missing source
     * is first decoded from the name without ._decode: a missing /d/app._decode.log is decoded
     * from /d/app.log and stored as entry app.log. Files are copied in 6000-byte chunks without
     * Base64, and IOException goes to the caller.
     */
    public static void zipper(List<String> srcFiles, String zipName) throws IOException {
        
        String decodedName = "." + AttachmentUtil.OFFLINE_ATTACHEMENT_DECODE_TOKEN;
        
        FileOutputStream fos = new FileOutputStream(zipName);
        ZipOutputStream zipOut = new ZipOutputStream(fos);
        
        for (String srcFile : srcFiles) {
            
            File fileToZip = new File(srcFile);
            
            if(!fileToZip.exists()){ // check if decoded file exists 
                
                File encodedFile = new File(srcFile.replace(decodedName, ""));
                
                AttachmentUtil.copyAndDecodeMediaFile(encodedFile, fileToZip); //decode file 
                
            }
            
            // Each input is closed after its entry is written; closing zipOut at the end also
            // writes the zip's central directory.
            FileInputStream fis = new FileInputStream(fileToZip);
            ZipEntry zipEntry = new ZipEntry(fileToZip.getName().replace(decodedName, ""));
            zipOut.putNextEntry(zipEntry);
            
            int bufferSize = 6 * 1000; // Encodable buffer size for video and Audio
            byte[] attachmentData = new byte[bufferSize];
            
            while (fis.available() > 0) {
                if (fis.available() >= bufferSize) {
                    fis.read(attachmentData);
                    zipOut.write(attachmentData);
                } else { // Process the remaining bytes in buffer
                    
                    byte[] lastBit = new byte[fis.available()];
                    fis.read(lastBit);
                    zipOut.write(lastBit);
                }
            } 
            fis.close();
            
        }
        zipOut.close();
        fos.close();
    }
    

}
