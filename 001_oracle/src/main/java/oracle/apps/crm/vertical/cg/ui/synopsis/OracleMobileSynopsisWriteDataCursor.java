/*
 * Appends rows to a CSV file in the device cache folder, one row per call. The file is named by
 * outputCSVDataFileName, which must be set first. Each append opens the file in append mode,
 * writes, and closes it again. Errors are shown to the user and logged, never thrown.
 */
package oracle.apps.crm.vertical.cg.ui.synopsis;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;

/**
* OracleMobileSynopsisWriteDataCursor is used to append line in the existing CSV file
*/
public class OracleMobileSynopsisWriteDataCursor{
  
  private final Class LOG_CLASS = getClass();
  private String outputCSVDataFileName;

  public void setOutputCSVDataFileName(String outputCSVDataFileName)
  {
    this.outputCSVDataFileName = outputCSVDataFileName;
  }

  public String getOutputCSVDataFileName()
  {
    return outputCSVDataFileName;
  }
  
  /**
   * Joins the fields with commas and writes a line separator before the row, not after it. On a
   * Unix-style device, ["a", "b"] adds "\na,b", so the row starts on a new line even if the file
   * ends without one. Bytes use the platform default charset. A null row makes String.join throw,
   * and the generic catch reports it.
   */
  public void append(String [] row){
    final String LOG_METHOD = "append()";
    String folderPath = SynopsisUtil.getPathToCacheFolder();
    FileOutputStream fileOutputStream = null;
    try{
      String string = String.join(",", row);
      // The second argument, true, opens the file for appending. Without it each call would
      // overwrite the file.
      fileOutputStream=new FileOutputStream(folderPath+File.separator+getOutputCSVDataFileName(), true);
      fileOutputStream.write(System.lineSeparator().getBytes());
      fileOutputStream.write(string.getBytes());   
    }
    catch(FileNotFoundException e){
      SynopsisUtil.displayErrorMessage(CommonUtilBean.getMessageFailSafe("ACO_SYNOPSIS_GET_PROJECT_ERROR"));
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD,e);
    }    
    catch(Exception e){
      SynopsisUtil.displayErrorMessage(LOG_METHOD,e);
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD,e);
    }
    finally{
      SynopsisUtil.closeQuietly(fileOutputStream);
    }
  }
}
