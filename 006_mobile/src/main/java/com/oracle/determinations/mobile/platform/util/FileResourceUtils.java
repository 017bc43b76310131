/*
 * Gives the path of the directory, under the framework's data root, for the running interview's
 * unsubmitted attachments.
 */
package com.oracle.determinations.mobile.platform.util;

import java.io.File;

import oracle.adfmf.framework.api.AdfmfJavaUtilities;

/**
 * Where interview files are kept on the device.
 */
public class FileResourceUtils {

  /**
   * Directory, in the application's data directory, of images and attachments of the interview
   * now running that are not yet submitted.
   */
  private static final String TEMP_SESSION_ATTACHMENTS_DIR = "unsubmitted-attachments";

  private FileResourceUtils() {
  }

  /**
   * @return the path of the directory for the running interview's unsubmitted attachments; the
   * directory itself may not exist yet
   */
  public static String getTempSessionAttachmentsPath() {
    // The path is built again on each call, and nothing is created on disk.
    return new File(AdfmfJavaUtilities.getDirectoryPathRoot(1), TEMP_SESSION_ATTACHMENTS_DIR).getPath();
  }

}
