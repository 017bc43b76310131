/*
 * Serializable message carrying unformatted text, optional format arguments and a flag for whether
 * the text is already localized and formatted, exposed through DisplayableMessage.
 */
package com.oracle.determinations.hub.model;

import java.io.Serializable;

public
class LocalizableMessage implements DisplayableMessage, Serializable

{
  private static
  final long serialVersionUID = 1L;


  private final String messageUnformatted;
  private final Object[] messageArgs;
  private final boolean localizedAndFormatted;

  public
  LocalizableMessage(String messageUnformatted)
  {
    // Delegates with false, so a message built from one string counts as not yet localized.
    this(messageUnformatted, false);
  }

  public
  LocalizableMessage(String message, boolean localizedAndFormatted)
  {
    messageUnformatted = message;
    messageArgs = null;
    this.localizedAndFormatted = localizedAndFormatted;
  }

  /**
   * Stores the varargs array as given, without copying it, and never marks the message localized.
   * A call with one String and one boolean picks the boolean constructor instead, since varargs
   * are matched last.
   */
  public
  LocalizableMessage(String messageUnformatted, Object... messageArgs)
  {
    this.messageUnformatted = messageUnformatted;
    this.messageArgs = messageArgs;
    this.localizedAndFormatted = false;
  }

  @Override
  public
  boolean isLocalizedAndFormatted()
  {
    return localizedAndFormatted;
  }

  @Override
  public
  String getMessageUnformatted()
  {
    return messageUnformatted;
  }

  @Override
  public
  Object[] getMessageArgs()
  {
    return messageArgs;
  }
}
