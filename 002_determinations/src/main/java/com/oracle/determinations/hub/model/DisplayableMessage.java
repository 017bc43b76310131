package com.oracle.determinations.hub.model;

/**
 * Holds a message to be displayed to a user, possibly with placeholders for arguments that need to be formatted in.
 */
public interface DisplayableMessage {

    /**
     * @return the message to be displayed in its unformatted notation.
     */
    public String getMessageUnformatted();

    /**
     * @return the arguments that should be used to populate any placeholders in the message
     */
    public Object[] getMessageArgs();

    /**
     * @return <tt>true</tt> if the message is already localized and formatted, <tt>false</tt> otherwise
     */
    public boolean isLocalizedAndFormatted();

}
