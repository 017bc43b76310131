/*
 * Drives one synopsis project stored in the device cache folder: it reads the project's JSON
 * metadata and launches a created synopsis file. getMetadata turns the identifier into an
 * OracleMobileSynopsisMetadata holding "<identifier>.json", whose getData then leads on to the CSV
 * read cursor. launch opens the created file from the cache folder. directLaunch does the same for
 * any caller-given folder and file. Every method catches its own errors, shows an error popup and
 * logs; none of them throws.
 */
package oracle.apps.crm.vertical.cg.ui.synopsis;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;

import oracle.apps.crm.vertical.cg.ui.bean.analytics.AnalyticsDashboardBean;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;

public class OracleMobileSynopsisProject{
  private final Class LOG_CLASS = getClass();


  /**
   * File name relative to the cache folder. launch checks for it and opens it.
   */
  private String createdSynopsisFileName;  
  private String synopsisIdentifier;

  public void setCreatedSynopsisFileName(String createdSynopsisFileName)
  {
    this.createdSynopsisFileName = createdSynopsisFileName;
  }

  public String getCreatedSynopsisFileName()
  {
    return createdSynopsisFileName;
  }
  
  public void setSynopsisIdentifier(String synopsisIdentifier)
  {
    this.synopsisIdentifier = synopsisIdentifier;
  }

  public String getSynopsisIdentifier()
  {
    return synopsisIdentifier;
  }
  
  /**
   * Reads "<identifier>.json" line by line and rejoins the lines with the system line separator.
   * The text therefore ends with one separator after the last line, whatever line endings the file
   * had.
   */
  public OracleMobileSynopsisMetadata getMetadata(){  
    final String LOG_METHOD = "getMetadata()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    String line;
    String folderPath = SynopsisUtil.getPathToCacheFolder();
    OracleMobileSynopsisMetadata oracleMobileSynopsisMetadataFile = new OracleMobileSynopsisMetadata();
    BufferedReader bufferedReader = null;    
    try{      
      String jsonFileName = getSynopsisIdentifier();
      // The identifier is passed on before ".json" is appended. This lets the metadata object
      // later build "<identifier>.csv" from the bare identifier.
      oracleMobileSynopsisMetadataFile.setSynopsisIdentifier(jsonFileName);
      jsonFileName = SynopsisUtil.appendExtension(jsonFileName,".json");
      bufferedReader = new BufferedReader(new FileReader(folderPath+File.separator+jsonFileName));
      StringBuilder sb = new StringBuilder();
      line = bufferedReader.readLine();
      while (line != null) {
          sb.append(line);
          sb.append(System.lineSeparator());
          line = bufferedReader.readLine();
      }
      // Set only after a full read. On failure the returned object still carries the identifier,
      // but its metadata text is null.
      oracleMobileSynopsisMetadataFile.setMetaData(sb.toString());
    }    
    catch(FileNotFoundException e){
      SynopsisUtil.displayErrorMessage(CommonUtilBean.getMessageFailSafe("ACO_SYNOPSIS_GET_PROJECT_ERROR"));
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD,e);
    }
    catch(Exception e){
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD,e);
      SynopsisUtil.displayErrorMessage(LOG_METHOD,e);
    }
    finally{
      SynopsisUtil.closeQuietly(bufferedReader);      
    }   
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    return oracleMobileSynopsisMetadataFile;
  }
  
  /**
   * Launch created synopsis project
   *
   */
  public boolean launch() {
    final String LOG_METHOD = "launch()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, 
      "SynopsisUtil.getPathToCacheFolder():"+SynopsisUtil.getPathToCacheFolder()+  
      "getCreatedSynopsisFileName():"+getCreatedSynopsisFileName());
    try{
      File checkFile = new File(SynopsisUtil.getPathToCacheFolder()+File.separator+getCreatedSynopsisFileName());
      // The existence check comes first so that a missing file gives the same launch error as a
      // failed launch, not some other exception from launchFile.
      if(checkFile.exists()) {
        AnalyticsDashboardBean.launchFile(SynopsisUtil.getPathToCacheFolder(), getCreatedSynopsisFileName());
        
      } else {        
        CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, 
          "Inside else condition could not find file in cache path");
       // Thrown into this method's own catch block. A missing file and a launch failure therefore
       // both end in the same message and the same false result.
       throw new SynopsisException(CommonUtilBean.getMessageFailSafe("ACO_SYNOPS_TABLE_LAUNCH_ERROR"));
      }              
    }    
    catch(Exception e){
      SynopsisUtil.displayErrorMessage(CommonUtilBean.getMessageFailSafe("ACO_SYNOPS_TABLE_LAUNCH_ERROR"));
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD,e);
      return false;
    }

    // Skipped on failure, because the catch block returns before reaching it.
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    return true;
  }  
  
  
  /**
   * Same check-then-launch as launch, but with a caller-supplied folder and file name. It gives no
   * result: failures are only shown to the user and logged, and the exit log below runs in both
   * cases.
   */
  public void directLaunch(final String filePath, final String fileName) 
  {
    final String LOG_METHOD = "directLaunch()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, 
      "filePath:"+filePath+
      "fileName"+fileName);
    try{
      File checkFile = new File(filePath+File.separator+fileName);
      if(checkFile.exists()) {
        AnalyticsDashboardBean.launchFile(filePath, fileName);
        
      } else {        
        CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, 
          "Inside else condition could not find file in cache path");
       throw new SynopsisException(CommonUtilBean.getMessageFailSafe("ACO_SYNOPS_TABLE_LAUNCH_ERROR"));
      }              
    }    
    catch(Exception e){
      SynopsisUtil.displayErrorMessage(CommonUtilBean.getMessageFailSafe("ACO_SYNOPS_TABLE_LAUNCH_ERROR"));
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD,e);
    }

    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }
}
