/*
 * Holds a user-facing message with its arguments and a type, copied out of any DisplayableMessage
 * when it is built. getMessage fills in the arguments on demand, and the DisplayableMessage
 * getters hand back the stored parts unchanged.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.model.DisplayableMessage;

import java.io.Serializable;
import java.text.MessageFormat;

/**
 * A message shown to the user on the next page or in a JSON reply: a displayable text and its
 * type (information, warning or error). Serializable because it is kept in the HTTP session.
 */
public class WebMessage implements DisplayableMessage, Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Message types.
     */
    public static final int TYPE_INFO = 0;

    public static final int TYPE_WARNING = 1;

    public static final int TYPE_ERROR = 2;

    private final String messageUnformatted;

    private final Object[] messageArgs;

    /**
     * When true, the stored text is shown as it is and the arguments are never applied.
     */
    private final boolean localizedAndFormatted;

    private final int type;

    /**
     * The type is not checked, so values other than the three constants are kept, and isError is
     * false for them.
     */
    public WebMessage(final DisplayableMessage message, final int type)
    {
        this.messageUnformatted = message.getMessageUnformatted();
        this.messageArgs = message.getMessageArgs();
        this.localizedAndFormatted = message.isLocalizedAndFormatted();
        this.type = type;
    }

    public int getType()
    {
        return this.type;
    }

    public boolean isError()
    {
        return this.type == TYPE_ERROR;
    }

    /**
     * The text with its arguments filled in, untranslated.
     */
    public String getMessage()
    {
        // With "Saved {0}" and args {"plan"} the result is "Saved plan"; MessageFormat also treats
        // single quotes as quoting, so "can't {0}" loses its apostrophe.
        if (this.localizedAndFormatted || this.messageArgs == null || this.messageArgs.length == 0)
        {
            return this.messageUnformatted;
        }
        return MessageFormat.format(this.messageUnformatted, this.messageArgs);
    }

    @Override
    public String getMessageUnformatted()
    {
        return this.messageUnformatted;
    }

    @Override
    public Object[] getMessageArgs()
    {
        return this.messageArgs;
    }

    @Override
    public boolean isLocalizedAndFormatted()
    {
        return this.localizedAndFormatted;
    }

    @Override
    public String toString()
    {
        // Uses the formatted text, so the arguments appear filled in.
        return "WebMessage { type = " + this.type + ", message = '" + getMessage() + "' }";
    }
}
