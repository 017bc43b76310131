/*
 * Validation failure that wraps a DisplayableMessage and serves it both for display and as a coded
 * message under InputValidationError. The stored unformatted pattern is the base exception
 * message, while getMessage formats it with the arguments on every call. Argument names come from
 * the caller or, when none are given, form an array sized to the argument list.
 */
package com.oracle.determinations.hub.exception;

import com.oracle.determinations.hub.model.CodedMessage;
import com.oracle.determinations.hub.model.DisplayableMessage;

import java.text.MessageFormat;

public class InputValidationException extends HubRuntimeException implements DisplayableMessageException, CodedMessage {
    private static final long serialVersionUID = 1L;
    private final String[] paramNames;
    private final DisplayableMessage displayableMessage;
    public InputValidationException(DisplayableMessage displayableMessage) {
        super(displayableMessage.getMessageUnformatted());
        this.displayableMessage = displayableMessage;
        Object[] args = displayableMessage.getMessageArgs();
        if(args != null) {
            // Without caller names each slot is null: two args give {null, null}, and null args
            // give an empty array. A null displayableMessage throws NullPointerException earlier,
            // at the super call.
            this.paramNames = new String[args.length];
        } else {
            this.paramNames = new String[0];
        }
    }
    public InputValidationException(DisplayableMessage displayableMessage, String[] paramNames) {
        super(displayableMessage.getMessageUnformatted());
        this.displayableMessage = displayableMessage;
        this.paramNames = paramNames;
    }
    @Override
    public DisplayableMessage getDisplayableMessage() {
        return this.displayableMessage;
    }
    @Override
    public String getMessageCode() {
        return "InputValidationError";
    }
    @Override
    public String[] getArgumentNames() {
        return paramNames;
    }
    public String getMessageUnformatted() {
        return this.displayableMessage.getMessageUnformatted();
    }
    public Object[] getMessageArgs() {
        return this.displayableMessage.getMessageArgs();
    }
    public String getMessage() {
        // For pattern Too long: {0} and args {"name"} this returns Too long: name.
        return MessageFormat.format(this.displayableMessage.getMessageUnformatted(), this.displayableMessage.getMessageArgs());
    }

}
