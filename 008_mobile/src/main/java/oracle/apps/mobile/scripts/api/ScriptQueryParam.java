package oracle.apps.mobile.scripts.api;

/**
 * Representation of the line-filters defined for the execution of scripted query
 *
 */
public interface ScriptQueryParam {

  /**
   * Get the name of the attribute accessor bound as the line filter
   */
  public String getParamName();

  /**
   * Get the value the attribute is bound to
   */
  public String getParamValue();

  /**
   * Get the line filter operation
   */
  public String getParamOp();

  /**
   * Get the conjunction condition to the next line Filter
   */
  public String getParamConjunction();

}
