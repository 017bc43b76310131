/*
 * Signals that activating a deployment would pass the activation limit. The exception acts itself
 * as a DisplayableMessage, delegating its pattern and arguments to a LocalizableMessage built from
 * the limit, and as a CodedMessage under TooManyActiveDeployments. The same static argument-name
 * array is returned on every call.
 */
package com.oracle.determinations.hub.exception;

import com.oracle.determinations.hub.model.CodedMessage;
import com.oracle.determinations.hub.model.DisplayableMessage;
import com.oracle.determinations.hub.model.LocalizableMessage;

public class MaximumActivactionsExceededException extends Exception implements DisplayableMessage, CodedMessage {
	private static final long serialVersionUID = 3042819185998484851L;
	private final static String[] ARG_NAMES = new String[] {"MaximumActiveDeployments"};
	private final static String MESSAGE_CODE = "TooManyActiveDeployments";
	LocalizableMessage displayableMessage;
	public LocalizableMessage getDisplayableMessage() {
		return displayableMessage;
	}
	private final int maximumActiveDeployments;
	public int getMaximumActiveDeployments() {
		return maximumActiveDeployments;
	}
	public MaximumActivactionsExceededException(int maximumActiveDeployments) {
		super("You cannot have more than " + maximumActiveDeployments + " activations");
		// For a limit of 5 the plain message is You cannot have more than 5 activations, while the
		// display pattern keeps {0} and gets the argument as the string 5.
		this.displayableMessage = new LocalizableMessage("This deployment will exceed the limit of {0} activations. Please deactivate some interview or web service deployments before activating this Deployment.", new Object[] {Integer.toString(maximumActiveDeployments)});
		this.maximumActiveDeployments = maximumActiveDeployments;
	}
	@Override
	public String getMessageUnformatted() {
		return this.displayableMessage.getMessageUnformatted();
	}
	@Override
	public Object[] getMessageArgs() {
		return this.displayableMessage.getMessageArgs();
	}
	@Override
	public boolean isLocalizedAndFormatted() {
		return false;
	}
	@Override
	public String getMessageCode() {
		return MESSAGE_CODE;
	}
	@Override
	public String[] getArgumentNames() {
		return ARG_NAMES;
	}

}
