/*
 * Static helpers shared by the synopsis classes. getPathToCacheFolder gives the device folder that
 * every reader, writer and launcher builds its file paths from. Other helpers add or strip file
 * name parts, check inputs by throwing SynopsisException, show error popups through the
 * container's JavaScript alert, and close streams. copySynopsisFile ties several of these
 * together: it validates both arguments, copies a file into the cache folder, and reports any
 * failure with a popup. Failures inside the popup and close helpers are only logged, so callers
 * never see exceptions from them.
 */
package oracle.apps.crm.vertical.cg.ui.synopsis;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;

import oracle.adf.model.datacontrols.device.DeviceManager;
import oracle.adf.model.datacontrols.device.DeviceManagerFactory;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.util.Utility;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;

public class SynopsisUtil{
  private static final Class LOG_CLASS = SynopsisUtil.class;

  /**
  * Get path to cache folder path to store synopsis generated files on the device
  */
  public static String getPathToCacheFolder()
  {    
    
    DeviceManager deviceManager = DeviceManagerFactory.getDeviceManager();
    if ("UWP".equalsIgnoreCase(deviceManager.getOs())) {
      return (AdfmfJavaUtilities.getDirectoryPathRoot(1) + "\\");
    }
    else {
      return Utility.ensureTrailingForwardSlash(AdfmfJavaUtilities.getDirectoryPathRoot(2));
    }
  }

  
  /**
  * Sets File extension
  */
  protected static String appendExtension(String fileName,String extension){
    if (null != fileName && !fileName.isEmpty()) {
      fileName = fileName.concat(extension);
    }
    return fileName;
  }  
  
  
  /**
  * Removes the extension of a filename that has been previously set
  */
  protected static String removeExtenstion(String fileName){
    if(null != fileName && !fileName.isEmpty()) {
      final int index =fileName.lastIndexOf(".");
      if(index > 0) {
        fileName = fileName.substring(0, index); 
      }
    }
    return fileName;
  }
  
  /**
   * Remove any special characters from a string
   *
   */
  protected static String removeSpecialCharacters(String fileName){
    fileName = fileName.replaceAll("[^a-zA-Z0-9]", "");
    return fileName;
  }  

  
  /**
   * Validate input String that cannot be null or empty
   *
   */
  protected static void validateInputStringForNull(String input, String errorMessage) throws SynopsisException{
    if(null == input || input.isEmpty()) {
      throw new SynopsisException(errorMessage);
    }
   }
   
   /**
   * Error message displays a popup to User
   *
   */
  protected static void displayErrorMessage(String methodName,Exception errorMessage){
    final String LOG_METHOD = "displayErrorMessage"; 
    try{
      AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                "navigator.notification.alert",
                                                                new Object [] {errorMessage.getMessage(),null,"Error","OK"});
    }
    catch(Exception e){
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD,e);
    }
   }
  
    /**
    * Error message displays a popup to User
    *
    */ 
    public static void displayErrorMessage(String errorMessage){
    final String LOG_METHOD = "displayErrorMessage"; 
    try{
      AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                "navigator.notification.alert",
                                                                new Object [] {errorMessage,null,"Error","OK"});
    }
    catch(Exception e){
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD,e);
    }
  }

  
  /**
   * Quietly closing the file streams
   *
   */
  public static void closeQuietly(Closeable closeable){
    final String LOG_METHOD = "closeQuietly"; 
    try {
      if (null != closeable) {
        closeable.close();
      }
    } 
    catch (Exception e) {
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD,e);
    }
  }

  /**
   * Validate input List that cannot be null or empty
   *
   */
  protected static void validateInputListsForNull(List<String> coulmnNames)  throws SynopsisException{
    if(null == coulmnNames || coulmnNames.isEmpty()){
       throw new SynopsisException(CommonUtilBean.getMessageFailSafe("ACO_SYNOPSIS_INTEGR_API_INVOCA"));
    }
  }

 
  /**
   * Validate input String array that cannot be null or size 0
   *
   */
  protected static void validateInputStringArray(String[] stringArray)  throws SynopsisException{
    if(null == stringArray || stringArray.length == 0){
      throw new SynopsisException(CommonUtilBean.getMessageFailSafe("ACO_SYNOPSIS_INTEGRATION_INCOR"));
    }
  }

  /**
   * Validate input column array that cannot be null or size 0
   *
   */
  protected static void validateInputColumnArray(String[] stringArray)  throws SynopsisException{
    if(null == stringArray || stringArray.length == 0){
      throw new SynopsisException(CommonUtilBean.getMessageFailSafe("ACO_SYNOPSIS_INTEGR_API_INVOCA"));
    }
  }

  /**
   * Trim array begining and ending character
   *
   */
  protected static String trimArray(String arrayString){
    if(null != arrayString && !arrayString.isEmpty()) {
      arrayString = arrayString.substring(1, arrayString.length()-1);
    }
    return arrayString;
  }

  /**
   * Remove last character
   *
   */
  public static StringBuilder removeLastCharacter(StringBuilder sb){
    if (sb.length() > 0) {
      sb.setLength(sb.length() - 1);
    }
    return sb;
  }

  /**
   *Copy synopsis file from one location to other
   *@param attachmentName -> Attachment file name
   *@param attachmentFileContents -> Attachment source file path
   */
  public static void copySynopsisFile(String attachmentName, String attachmentFileContents) {
    final String LOG_METHOD = "copySynopsisFile";
    
    CommonLoggingUtils.logMethodEntry(LOG_CLASS,LOG_METHOD);
    CommonLoggingUtils.logInfo(LOG_CLASS,LOG_METHOD,"copySynopsisFile called with attachmentName:"+attachmentName+": and file path:"+attachmentFileContents);
    String folderPath = getPathToCacheFolder();
    Path sourcePath;
    File destinationFile=null;
    try{
      SynopsisUtil.validateInputStringForNull(attachmentName,
                                              CommonUtilBean.getMessageFailSafe("ACO_SYNOPSIS_INTEGRATION_ATTAC"));
      SynopsisUtil.validateInputStringForNull(attachmentFileContents,
                                              CommonUtilBean.getMessageFailSafe("ACO_SYNOPSIS_INTEGRATION_ATTAC"));
      destinationFile = new File(folderPath+File.separator+attachmentName);
      sourcePath=Paths.get(attachmentFileContents);
      // REPLACE_EXISTING lets a repeated copy of the same attachment overwrite the earlier one
      // instead of failing.
      Files.copy(sourcePath, destinationFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
      destinationFile.deleteOnExit();
      CommonLoggingUtils.logInfo(LOG_CLASS,LOG_METHOD,"File is copied from sourcePath:"+sourcePath+
                                                      ": to destination path:"+destinationFile.toPath());
    }
    catch(NoSuchFileException e){
      SynopsisUtil.displayErrorMessage(CommonUtilBean.getMessageFailSafe("ACO_SYNOPSIS_GET_PROJECT_ERROR"));
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD,e);
    }
    catch(FileNotFoundException e){
      SynopsisUtil.displayErrorMessage(CommonUtilBean.getMessageFailSafe("ACO_SYNOPSIS_GET_PROJECT_ERROR"));
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD,e);
    }
    catch(Exception e){
      SynopsisUtil.displayErrorMessage(LOG_METHOD,e);
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD,e);
    }
  }
}
