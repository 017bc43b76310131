package com.oracle.determinations.hub.model;

/**
 * Defines the interface contract for a localizable coded message that will be logged and
 * and can be used as a response to a REST service call.
 */
public interface CodedMessage
{

  /**
   * The string passed back in the HTTP Response header.
   * @return the code to be passed back in the response header if this
   * message is displayed as the response to a REST service call.
   */
  public String getMessageCode();

  /**
   * 
   * An array to assign key names for message localization. Names must precede the
   * corresponding argument in {@link #getMessageArgs()}.
   * 
   * @return An array of argument names, or <code>null</code> if none exist.
   */
  public String[] getArgumentNames();

  /**
   * An array of objects that will be applied, in order, to the corresponding option
   * at the same index in {@link #getArgumentNames()}.
   * 
   * @return An array of message arguments or <code>null</code> if none exist.
   */
  public Object[] getMessageArgs();
  
}
