/*
 * Reports a project that could not be found, exposing its name as the single argument ProjectName
 * under the code ProjectNotFound.
 */
package com.oracle.determinations.hub.exception;

import com.oracle.determinations.hub.model.CodedMessage;

public class ProjectNotFoundException extends HubRuntimeException implements CodedMessage {

	private static final long serialVersionUID = 1L;
	
	private final String projectName;

    public ProjectNotFoundException(String projectName)
    {
        // This form sets no message, so getMessage returns null and the project name, kept even
        // when null, is the only detail.
        super();
        this.projectName = projectName;
    }
    public ProjectNotFoundException(String message, String projectName)
    {
        super(message);
        this.projectName = projectName;
    }
    public ProjectNotFoundException(String message, Throwable cause, String projectName)
    {
        super(message, cause);
        this.projectName = projectName;
    }
    public String getProjectName() {
    	return this.projectName;
    }
	public String getMessageCode() {
		return "ProjectNotFound";
	}
	public String[] getArgumentNames() {
		return new String[] {"ProjectName"};
	}
	public Object[] getMessageArgs() {
		return new Object[] {projectName};
	}
}
