/*
 * String constants that serve as lookup keys for the data control's error and status messages.
 * Because this is an interface, every field is implicitly public, static and final, and any class
 * implementing it can use the names without qualification.
 */
package oracle.apps.mobile.ui.resourcebundle;

/**
 * Keys of the data control error strings.
 *
 */
public interface DataControlBundleKey {

  /**
   * Each value is the lookup key text itself, not the message. Renaming a constant leaves lookups
   * unchanged, while changing a value needs the matching entry in the message source to change
   * with it.
   */
  public static final String SERVER_UNREACHABLE = "ServerUnreachable";
  public static final String CHANGES_NOT_SAVED = "ChangesCouldNotBeSaved";
  public static final String OBJECT_NOT_SHARED = "ObjectNotInOSN";
  public static final String NOT_JOINED_CONVERSATION = "NotJoinedConversations";
  public static final String REESTABLISHED_NETWORK = "ReestablishedNetwork";
  public static final String LOST_NETWORK = "LostNetwork";
  public static final String LOV_OPTION_NONE_SELECTED = "NoneSelected";
  public static final String ASYNC_FAILED = "AsyncFailed";
  public static final String ERROR = "Error";
  public static final String OPTIONS_ASYNCFAILED = "OptionAsyncFailed";
  public static final String INVALID_CARD = "InvalidBusinessCard";

  public static final String INVALID_APIKEY = "InvalidApiKey";
  
  public static final String OCR_ERROR = "OCRServerError";
  public static final String SCAN_ERROR = "ScanError";
  
  public static final String CONNECTION_ERROR = "ConnectionError";
  
  public static final String CONNECTION_FAILED = "ConnectionFailed";
  public static final String OPTIONS_CONNECTION_FAILED = "OptionsConnectionFailed";
}
