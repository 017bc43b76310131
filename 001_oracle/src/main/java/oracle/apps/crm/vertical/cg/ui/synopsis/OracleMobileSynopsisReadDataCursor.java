/*
 * Reads rows from a CSV file in the device cache folder. The rows are loaded in memory, with the
 * header already removed, and are handed out one at a time as arrays of fields split on commas.
 * hasNext and next walk the in-memory list with a single position counter. getHeaders works apart
 * from the list: it reopens the file named by csvName and reads its first line. Both csvData and
 * csvName are expected to be set before use, as OracleMobileSynopsisMetadata.getData does.
 */
package oracle.apps.crm.vertical.cg.ui.synopsis;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;

/**
* OracleMobileSynopsisReadDataCursor class is used to read loaded data
* and iterate through loaded data.
*/
public class OracleMobileSynopsisReadDataCursor implements Iterator<String[]>{
  private final Class LOG_CLASS = getClass();
  private List<String> csvData;
  private String csvName;
  /**
   * Index of the next row to return. Nothing resets it, so a cursor can be walked only once.
   */
  private int position = 0;

  public List<String> getCsvData()
  {
    return csvData;
  }
 
  public void setCsvData(List<String> csvData)
  {
    this.csvData = csvData;
  }

  public void setCsvName(String csvName)
  {
    this.csvName = csvName;
  }

  public String getCsvName()
  {
    return csvName;
  }
  
  /**
  * Returns true if the iteration has more elements.
  *
  */
  @Override
  public boolean hasNext() {
    // A null or empty list counts as zero rows, so a cursor whose file failed to load reports no
    // elements instead of throwing.
    int rowCount = 0;
    if(csvData != null && !csvData.isEmpty()){
      rowCount = csvData.size();
    }
    return position < rowCount;
  }
  
  /**
  * Returns the next element in the iteration.
  *
  */
  @Override
  public String[] next() {
    // A limit of -1 keeps trailing empty fields, so "a,,b," becomes ["a", "", "b", ""]. Calling
    // next past the last row makes List.get throw IndexOutOfBoundsException.
    return csvData.get(position++).split(",", -1);
  }
  
  
  /**
  * Get data headers
  *
  */
 public String[] getHeaders(){
  final String LOG_METHOD = "getHeaders()";
  CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
  String line = null;
  List<String> csvHeader = null;
  String[] headerArray = null;
  String folderPath = SynopsisUtil.getPathToCacheFolder();
  BufferedReader bufferedReader = null;
  try{
    bufferedReader = new BufferedReader(new FileReader(folderPath+File.separator+getCsvName()));
    if((line = bufferedReader.readLine()) != null) {
      csvHeader = new ArrayList<String>();
      csvHeader.addAll(Arrays.asList(line.split(",", -1)));
      CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "csvHeader is:"+csvHeader);   
      // Returning from inside try still runs the finally block, so the reader is closed. The exit
      // log below is reached only on the null paths.
      return csvHeader.toArray(new String[csvHeader.size()]);
    }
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
  CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  // Never assigned, so this return always yields null.
  return headerArray;
 }
}
