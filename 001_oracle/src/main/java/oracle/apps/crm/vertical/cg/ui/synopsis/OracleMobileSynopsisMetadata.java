/*
 * Carries a synopsis identifier and its JSON metadata text, and turns the identifier into a read
 * cursor over the matching CSV file in the device cache folder. getData reads the whole file into
 * memory and drops its first line as the header. The identifier must be set before getData is
 * called, because the file name is built from it. On failure the user sees a popup and still gets
 * a cursor, but that cursor has no rows.
 */
package oracle.apps.crm.vertical.cg.ui.synopsis;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;

public class OracleMobileSynopsisMetadata {
  /**
   * Runtime class of this instance, passed to every logging call.
   */
  private final Class LOG_CLASS = getClass();
  String metaData;
  String synopsisIdentifier;

  public void setMetaData(String metaData){    
    this.metaData = metaData;
  }
  
  public String getMetaData(){   
    return metaData;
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
   * Builds the cursor from "<identifier>.csv" and fills it with every line except the first.
   * Errors are reported to the user and logged here, never rethrown.
   */
  public OracleMobileSynopsisReadDataCursor getData(){
    final String LOG_METHOD = "getData()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    String line = null;
    OracleMobileSynopsisReadDataCursor oracleMobileSynopsisReadCursor = new OracleMobileSynopsisReadDataCursor();
    List<String> csvListBuilder = new ArrayList<String>();
    String folderPath = SynopsisUtil.getPathToCacheFolder();    
    BufferedReader bufferedReader = null;
    try{      
      // If the identifier is null or empty, appendExtension returns it unchanged and no ".csv" is
      // added.
      final String csvFileName = SynopsisUtil.appendExtension(getSynopsisIdentifier(), ".csv");
      // The name is stored before the file is opened. That way, even if reading fails, the cursor
      // keeps the name that its getHeaders uses to reopen the file.
      oracleMobileSynopsisReadCursor.setCsvName(csvFileName);
      bufferedReader = new BufferedReader(new FileReader(folderPath+File.separator+csvFileName));
      while ((line = bufferedReader.readLine()) != null) {
          csvListBuilder.add(line);
          CommonLoggingUtils.logFinest(LOG_CLASS, LOG_METHOD,"csv data:"+line);
      }
      csvListBuilder = removeHeader(csvListBuilder);
      // Reached only when the whole file was read. On any exception csvData stays null, and the
      // cursor's hasNext then returns false.
      oracleMobileSynopsisReadCursor.setCsvData(csvListBuilder);      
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
      SynopsisUtil.closeQuietly(bufferedReader);
    }
    return oracleMobileSynopsisReadCursor;
  }
  
  /**
   * Remove header from the csv file
   *
   */
  private List<String> removeHeader(List<String> csvListBuilder){
    // Drops only the first line, and only if there is one. For example, a file with a header and
    // two data lines leaves two rows, and an empty file leaves an empty list.
    if(null != csvListBuilder && !csvListBuilder.isEmpty()){
      csvListBuilder.remove(0);
    }
    return csvListBuilder;
  }
}
