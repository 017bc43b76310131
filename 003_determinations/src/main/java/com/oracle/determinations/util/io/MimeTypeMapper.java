package com.oracle.determinations.util.io;

import java.util.HashMap;

/**
 * Facilitates mapping of file extensions to MIME types when setting the HTTP content type in a response.
 * 
 */
public final class MimeTypeMapper {

    // =================================================================================================================
    // Class members
    // =================================================================================================================

    /** HashMap containing file extension to MIME type mappings. */
    private static final HashMap<String, String> extToMimeType;

    // =================================================================================================================
    // Static Initializer
    // =================================================================================================================

    static {
        // Initialize the ext to MIME hashmap
        extToMimeType = new HashMap<String, String>();

        // Add the file types
        extToMimeType.put("css", "text/css");
        // Lookup keys are lowercase extensions without the dot; getMIMEFromExt lowercases its
        // argument, so new keys must be lowercase to ever match.
        extToMimeType.put("csv", "text/csv");
        extToMimeType.put("htm", "text/html");
        extToMimeType.put("html", "text/html");
        extToMimeType.put("js", "text/javascript");
        extToMimeType.put("json", "application/json");
        extToMimeType.put("properties", "text/plain");
        extToMimeType.put("txt", "text/plain");
        extToMimeType.put("xml", "text/xml");

        extToMimeType.put("bmp", "image/bmp");
        extToMimeType.put("dwg", "image/vnd.dwg");
        // Several extensions share one MIME type here; the map is only read after this static
        // block, so sharing is harmless.
        extToMimeType.put("dxf", "image/vnd.dwg");
        extToMimeType.put("gif", "image/gif");
        extToMimeType.put("ico", "image/vnd.microsoft.icon");
        extToMimeType.put("jpeg", "image/jpeg");
        extToMimeType.put("jpg", "image/jpeg");
        extToMimeType.put("pgm", "image/x-portable-graymap");
        extToMimeType.put("png", "image/png");
        extToMimeType.put("psd", "image/x-photoshop");
        extToMimeType.put("svg", "image/svg+xml");
        extToMimeType.put("svf", "image/vnd.dwg");
        extToMimeType.put("tif", "image/tiff");
        extToMimeType.put("tiff", "image/tiff");

        extToMimeType.put("aac", "audio/aac");
        extToMimeType.put("flac", "audio/flac");
        extToMimeType.put("oga", "audio/ogg");
        extToMimeType.put("ogg", "audio/ogg");
        extToMimeType.put("mid", "audio/midi");
        extToMimeType.put("midi", "audio/midi");
        extToMimeType.put("mp3", "audio/mpeg");
        extToMimeType.put("wav", "audio/wav");
        extToMimeType.put("wma", "audio/x-ms-wma");

        extToMimeType.put("asf", "video/x-ms-asf");
        extToMimeType.put("avi", "video/x-msvideo");
        // m4a is mapped to a video type, the same as m4v and mp4.
        extToMimeType.put("m4a", "video/mp4");
        extToMimeType.put("m4v", "video/mp4");
        extToMimeType.put("mkv", "video/x-matroska");
        extToMimeType.put("mov", "video/quicktime");
        extToMimeType.put("mp4", "video/mp4");
        extToMimeType.put("mpeg", "video/mpeg");
        extToMimeType.put("mpg", "video/mpeg");
        extToMimeType.put("ogv", "video/ogg");
        extToMimeType.put("qt", "video/quicktime");
        extToMimeType.put("webm", "video/webm");
        extToMimeType.put("wmv", "video/x-ms-wmv");

        extToMimeType.put("7z", "application/x-7z-compressed");
        extToMimeType.put("doc", "application/msword");
        // The newer Office extensions map to the same types as their older counterparts here.
        extToMimeType.put("docx", "application/msword");
        extToMimeType.put("pdf", "application/pdf");
        extToMimeType.put("pps", "application/vnd.ms-powerpoint");
        extToMimeType.put("ppt", "application/vnd.ms-powerpoint");
        extToMimeType.put("rar", "application/rar");
        extToMimeType.put("rtf", "application/rtf");
        extToMimeType.put("xls", "application/vnd.ms-excel");
        extToMimeType.put("xlsx", "application/vnd.ms-excel");
        extToMimeType.put("zip", "application/zip");
    }

    // =================================================================================================================
    // Constructors
    // =================================================================================================================

    /**
     * Private constructor to thwart instantiation of the class containing static utility methods.
     */
    private MimeTypeMapper() {
    }

    // =================================================================================================================
    // Public Methods
    // =================================================================================================================

    /**
     * Returns a valid MIME type for the extension passed into the method.
     * 
     * @param extension
     *            file extension of current file
     * @return MIME type of current file
     * @exception IllegalArgumentException
     *                thrown when the extension parameter is null or empty
     */
    public static String getMIMEFromExt(final String extension) {
        // Null or empty input throws an exception, while an unknown extension falls back to the
        // generic binary type below.
        if (extension == null || extension.equals("")) {
            throw new IllegalArgumentException("Expected valid file extension.");
        }

        // Lowercasing uses the default locale, so in some locales it can produce characters that
        // match no key.
        final String mimeType = extToMimeType.get(extension.toLowerCase());

        if (mimeType != null) {
            return mimeType;
        } else {
            return "application/octet-stream";
        }
    }

    /**
     * Returns a valid MIME type for given file based on file extension. If file type cannot be determined, returns default
     * MIME type.
     * 
     * @param file
     *            name of current file
     * @return MIME type of current file
     * @exception NullPointerException
     *                thrown when the file parameter is null
     */
    public static String getMIMETypeFromFile(final String file) {
        String extension;

        final int idx = file.lastIndexOf('.');

        // A name with no dot or with a trailing dot gets the generic type, so the empty-extension
        // exception in getMIMEFromExt is never reached from here.
        if (idx == -1 || idx == file.length() - 1) {
            return "application/octet-stream";
        } else {
            // Only text after the last dot is used, so "archive.tar.gz" yields "gz".
            extension = file.substring(idx + 1).toLowerCase();
        }

        // A slash after the last dot means the dot was in a directory name, e.g. "dir.d/file".
        if (extension.indexOf('/') > -1) {
            // extension with a slash is invalid
            return "application/octet-stream";
        }

        return getMIMEFromExt(extension);
    }
}
