package oracle.apps.mobile.scripts.api;

import java.util.List;

/**
 * Definition of a scripted query and its line filters.
 */
public interface ScriptQuery {
    
  /**
   * Get the collection of Line filters asscociated for the query
   */
  public List getQbeParams();

}
