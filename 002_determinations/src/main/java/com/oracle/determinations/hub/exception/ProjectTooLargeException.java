/*
 * Reports a project whose size passes a limit, under the code ProjectTooLargeError with the
 * arguments ProjectSize and ProjectLimit in that order. The two ints are autoboxed into Integer
 * arguments and are also available through getters.
 */
package com.oracle.determinations.hub.exception;

import com.oracle.determinations.hub.model.CodedMessage;

public class ProjectTooLargeException extends HubRuntimeException implements CodedMessage {
	private static final long serialVersionUID = 1L;
	private final int projectSize;
	private final int projectLimit;

    public ProjectTooLargeException(int projectSize, int projectLimit)
    {
        // No message is set here, so getMessage returns null and the size and limit carry the
        // detail.
        super();
        this.projectSize = projectSize;
        this.projectLimit = projectLimit;
    }
    
    public ProjectTooLargeException(String message, int projectSize, int projectLimit)
    {
        super(message);
        this.projectSize = projectSize;
        this.projectLimit = projectLimit;
    }
    public ProjectTooLargeException(String message, Throwable cause, int projectSize, int projectLimit)
    {
        super(message, cause);
        this.projectSize = projectSize;
        this.projectLimit = projectLimit;
    }
	public String getMessageCode() {
		return "ProjectTooLargeError";
	}
	public String[] getArgumentNames() {
		return new String[] {"ProjectSize", "ProjectLimit"};
	}
	public Object[] getMessageArgs() {
		// A size of 12 with limit 10 yields the arguments {12, 10}, matching the order of the
		// names.
		return new Object[] {projectSize, projectLimit};
	}
	
	public int getProjectSize() {
		return projectSize;
	}
	
	public int getProjectLimit() {
		return projectLimit;
	}
}
