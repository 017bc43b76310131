package com.oracle.determinations.hub.model;

import java.util.Date;

/**
 * A single customer log entry. {@link #getId() id} and {@link #getTimestamp() timestamp} should
 * not be {@code null} for log entries returned by the Hub. However when a log entry is being
 * constructed to be added to the log store they will be filled in automatically and therefore can
 * be {@code null}.
 */
public class CustomerLogEntry
{
  /**
   * All fields are final and no checks are made, so id and timestamp stay null when the entry is
   * built before it is stored.
   */
  private final Integer id;
  private final Date timestamp;
  private final String entryType;
  private final String code;
  private final String message;
  private final String origin;

  /**
   * Each argument is stored exactly as given. Any of them may be null.
   */
  public CustomerLogEntry(Integer id, Date timestamp, String entryType, String code, String message, String origin)
  {
    this.id = id;
    this.timestamp = timestamp;
    this.entryType = entryType;
    this.code = code;
    this.message = message;
    this.origin = origin;
  }
  
  /**
   * ID assigned to this entry if it has been persisted in a db, {@code null} otherwise.
   * @return the ID assigned to this entry;
   */
  public Integer getId()
  {
    return id;
  }
  
  /**
   * Time this entry was logged;
   * @return the time logged.
   */
  public Date getTimestamp()
  {
    return timestamp;
  }
  
  /**
   * The type of the entry.
   * @return the entry type;
   */
  public String getEntryType()
  {
    return entryType;
  }
  
  /**
   * A code identifying this entry. It can be used to lookup a resource bundle message
   * in some context, etc.
   * @return the code.
   */
  public String getCode()
  {
    return code;
  }
  
  /**
   * The actual message for this entry.
   * @return the message.
   */
  public String getMessage()
  {
    return message;
  }
  
  /**
   * The origin for this entry identified by containing user and package.
   * @return the origin.
   */
  public String getOrigin()
  {
    return origin;
  }

  @Override
  public String toString()
  {
    // Null fields appear as the text "null"; strings are wrapped in single quotes and id and
    // timestamp are not.
    StringBuilder sb = new StringBuilder("CustomerLogEntry { ");
    sb.append("id = ").append(id).append(", ");
    sb.append("timestamp = ").append(timestamp).append(", ");
    sb.append("entryType = '").append(entryType).append("', ");
    sb.append("code = '").append(code).append("', ");
    sb.append("message = '").append(message).append("', ");
    sb.append("origin = '").append(origin).append("' }");
    return sb.toString();
  }
  
}
