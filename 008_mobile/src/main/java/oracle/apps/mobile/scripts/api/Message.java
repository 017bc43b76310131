package oracle.apps.mobile.scripts.api;

import java.io.InvalidObjectException;

/**
 * A custom message raised by the script function
 * 
 *
 */
public class Message {
    
  /**
   * Severity of a message; a message is created with one and may change it later.
   */
  public enum Type {
    ERROR,
    SUCCESS,
    INFO
  }
  
  private Type type;
  
  /**
   * Intended to be used for the String constant from the resource bundle
   */
  private String resourceBundleKey;
  
  /**
   * String value of the message
   */
  private String message;

  /**
   * Parameterized Constructor so that Message objects are always
   * initialised with a Type object
   * @param type
   */
  public Message(Type type) {
    this.type = type;
  }
  
  /**
   * Set the type of message being defined
   * @param type
   */
  public void setType(Type type) {
    this.type = type;
  }

  /**
   * @return message type
   */
  public Type getType() {
    return type;
  }
  
  /**
   * setter method for the resource bundle key for the string constant
   * @param resourceBundleKey
   */
  public void setResourceBundleKey(String resourceBundleKey) {
    this.resourceBundleKey = resourceBundleKey;
  }
  
  /**
   * @return resource bundle key for the string constant
   */
  public String getResourceBundleKey() {
    return this.resourceBundleKey;
  }
  
  /**
   * Set the String message
   * @param message
   * @throws InvalidObjectException if the message is null or empty
   */
  public void setMessage(String message) throws InvalidObjectException {
    // Rejects null and empty text, so a stored message is never empty; until set it stays null.
    if (message == null || message.isEmpty())
        throw new InvalidObjectException("Message string is null or empty");
    else 
        this.message = message;
  }
  
  /**
   * Get the message value from the object
   * @return value of String message
   */
  public String getMessage() {
    return this.message;
  }

}
