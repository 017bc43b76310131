/*
 * Builds the same three lookup tables as AttachmentUtil, entry for entry, in its own static
 * fields, so a change to one class leaves the other as it was. The static block runs once, on
 * first use of the class, and fills the export-format, extension-to-MIME and MIME-to-extension
 * maps in that order. The tables are public and mutable and are shared by every caller in the
 * process. The platform check at the end makes class loading depend on the application-scope
 * platform value.
 */
package oracle.apps.crm.mobile.ui.bean.analytics;

import java.util.HashMap;

import oracle.adfmf.framework.api.AdfmfJavaUtilities;

/**
 * Utility class to define various Attachment constants.
 */
public class BIAttachmentMimeTypeUtils {

    /**
     * Keys are full MIME types and values are extensions without a dot. HashMap lookups are exact,
     * so "IMAGE/PNG" would not find "png".
     */
    public static HashMap<String, String> mimeTypeMap;
    /**
     * Keys carry the leading dot, e.g. ".pdf" → "application/pdf", so a bare "pdf" lookup returns
     * null.
     */
    public static HashMap<String, String> EXTERNAL_MIME_TYPES;
    /**
     * Created at its declaration, which runs before the static block below, so the block's puts
     * find a map. It maps a format name such as "powerpoint2007" to the file extension "pptx".
     */
    public static HashMap<String, String> analyticsExportTypeMap = new HashMap<String, String> ();

    static {

        analyticsExportTypeMap.put("pdf", "pdf");
        analyticsExportTypeMap.put("excel2007", "xlsx");
        analyticsExportTypeMap.put("powerpoint2007", "pptx");
        analyticsExportTypeMap.put("csv", "csv");

        EXTERNAL_MIME_TYPES = new HashMap<String, String>();
        EXTERNAL_MIME_TYPES.put(".pdf", "application/pdf");
        EXTERNAL_MIME_TYPES.put(".doc", "application/msword");
        EXTERNAL_MIME_TYPES.put(".docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        EXTERNAL_MIME_TYPES.put(".xls", "application/vnd.ms-excel");
        EXTERNAL_MIME_TYPES.put(".xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        EXTERNAL_MIME_TYPES.put(".wav", "audio/x-wav");
        EXTERNAL_MIME_TYPES.put(".mp3", "audio/mpeg3");
        EXTERNAL_MIME_TYPES.put(".gif", "image/gif");
        EXTERNAL_MIME_TYPES.put(".jpg", "image/jpeg");
        EXTERNAL_MIME_TYPES.put(".jpeg", "image/jpeg");
        EXTERNAL_MIME_TYPES.put(".png", "image/png");
        EXTERNAL_MIME_TYPES.put(".txt", "text/plain");
        EXTERNAL_MIME_TYPES.put(".mpg", "video/*");
        EXTERNAL_MIME_TYPES.put(".mpeg", "video/*");
        EXTERNAL_MIME_TYPES.put(".mpe", "video/*");
        EXTERNAL_MIME_TYPES.put(".mp4", "video/*");
        EXTERNAL_MIME_TYPES.put(".avi", "video/*");
        EXTERNAL_MIME_TYPES.put(".flv", "video/*");
        EXTERNAL_MIME_TYPES.put(".ppt", "application/vnd.ms-powerpoint");
        EXTERNAL_MIME_TYPES.put(".pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation");
        EXTERNAL_MIME_TYPES.put(".apk", "application/vnd.android.package-archive");
        EXTERNAL_MIME_TYPES.put(".swf", "application/x-shockwave-flash");
        EXTERNAL_MIME_TYPES.put(".zip", "application/zip");
        EXTERNAL_MIME_TYPES.put(".rar", "application/x-rar-compressed");

        mimeTypeMap = new HashMap<String, String>();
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
        mimeTypeMap.put("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "xlsx");
        mimeTypeMap.put("application/vnd.ms-powerpoint", "ppt");
        mimeTypeMap.put("application/vnd.openxmlformats-officedocument.presentationml.presentation", "pptx");
        mimeTypeMap.put("text/plain", "txt");
        mimeTypeMap.put("text/html", "html");
        mimeTypeMap.put("application/json", "json");
        mimeTypeMap.put("video/mp4", "mp4");
        mimeTypeMap.put("video/mp3", "mp3");

        // A null platform value would make toString throw inside the static initializer and leave
        // the class unusable, so the value must be set before first use.
        String platform =
            AdfmfJavaUtilities.getELValue("#{applicationScope.platform}").toString();
        // Case is ignored in the comparison. Android maps "video/quicktime" to "mpeg", and every
        // other platform maps it to "mov".
        if (platform.equalsIgnoreCase("android"))
            mimeTypeMap.put("video/quicktime", "mpeg");
        else
            mimeTypeMap.put("video/quicktime", "mov");

    }
}
