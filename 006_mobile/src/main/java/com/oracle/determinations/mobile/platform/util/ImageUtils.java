/*
 * Both public methods ask the device manager for one picture at quality 50, returned as the URI of
 * a JPEG file. They differ only in the source passed. A null result from the device manager
 * becomes an empty string.
 */
package com.oracle.determinations.mobile.platform.util;

import oracle.adf.model.datacontrols.device.DeviceManagerFactory;

/**
 * Takes an image for an interview upload from the device, through the container's camera.
 */
public class ImageUtils {

  private static final int QUALITY = 50;
  /** the picture is returned as the URI of a file */
  private static final int DESTINATION_FILE_URI = 1;
  private static final int SOURCE_PHOTO_LIBRARY = 0;
  private static final int SOURCE_CAMERA = 1;
  private static final int ENCODING_JPEG = 0;

  private ImageUtils() {
  }

  /**
   * Lets the user pick an image from the device's gallery.
   *
   * @return the file URI of the image, or an empty string if the user picked none
   */
  public static String getImageFromGallery() {
    return getPicture(SOURCE_PHOTO_LIBRARY);
  }

  /**
   * Lets the user take a photo with the device's camera.
   *
   * @return the file URI of the photo, or an empty string if the user took none
   */
  public static String getImageFromCamera() {
    return getPicture(SOURCE_CAMERA);
  }

  private static String getPicture(int sourceType) {
    // a target size of 0 keeps the image's own size
    String uri = DeviceManagerFactory.getDeviceManager().getPicture(QUALITY, DESTINATION_FILE_URI, sourceType, false,
      ENCODING_JPEG, 0, 0);
    // Callers receive a string that is never null, so checking for emptiness is enough to find
    // that no image was chosen.
    return uri == null ? "" : uri;
  }

}
