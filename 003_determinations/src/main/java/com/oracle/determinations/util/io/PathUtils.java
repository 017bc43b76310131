package com.oracle.determinations.util.io;

import com.oracle.determinations.util.text.StringUtils;

import java.io.File;

/**
 * Utility methods for use with path strings.
 * 
 */
public final class PathUtils {

    // =================================================================================================================
    // Public Methods
    // =================================================================================================================

    /**
     * Combines the path1 and path2 string accounting for path separators.
     * 
     * @param path1
     *            the first part of the path
     * @param path2
     *            the second part of the path
     * @return the combined path
     */
    public static String combine(final String path1, final String path2) {
        // An empty first part returns path2 unchanged, including any leading slash.
        if (StringUtils.isEmpty(path1)) {
            return path2;
        }

        if (StringUtils.isEmpty(path2)) {
            return path1;
        }

        // Exactly one slash is removed or added at the join: "a/" + "/b" gives "a/b", but "a//" +
        // "b" keeps both slashes.
        return path1 + (path1.endsWith("/") ? "" : "/") + (path2.startsWith("/") ? path2.substring(1) : path2);
    }

    /**
     * Attempts to find a filename with a path relative to the directory passed to the method by searching up the directory
     * hierarchy.
     * 
     * <p>
     * For example, if the directory is {@code /foo/bar/car} and you are looking for a file called {@code example.properties}
     * located in {@code /foo/bar}, this method will return the full absolute path of the file:
     * {@code /foo/bar/example.properties}.
     * </p>
     * 
     * <p>
     * If you were looking for a file located in {@code /foo/example.properties}, the method would return
     * {@code /foo/example.properties}.
     * </p>
     * 
     * @return the path and filename, if found; otherwise null
     */
    public static String findRelativeFilePath(final String directory, final String filename) {
        String filePath = null;

        // Start in the current directory and work upwards up to the file system root looking for the file:
        File testDirectory = new File(directory).getAbsoluteFile();
        // The loop stops once a directory does not exist, so a missing start directory returns
        // null without searching its parents.
        while (testDirectory != null && testDirectory.exists()) {
            String testFilePath = combine(testDirectory.getAbsolutePath(), filename);
            if (new File(testFilePath).exists()) {
                filePath = testFilePath;
                break;
            }

            // getParentFile returns null at the root, ending the search; the directory is made
            // absolute first, so a relative path is also searched up to the root.
            testDirectory = testDirectory.getParentFile();
        }

        return filePath;
    }
}
