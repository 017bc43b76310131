package com.oracle.determinations.hub.exec;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.util.text.StringUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Command line utility 
 *
 */
public abstract class HubExecCommand {

    private final Properties properties;
    private final String[] args;    
    private Map<String, String> argumentMap = new HashMap<String, String>();
    private Set<String> switchSet = new HashSet<String>();
    private boolean windowsOS;
    private boolean success = false;
    private String errorMessage;

    // exec command
    public abstract void exec() throws HubRuntimeException;

    /**
     * Options are parsed in short form. Use the three-argument constructor for long options.
     */
    public HubExecCommand(Properties props, String[] args) {
        this(props, args, false);
    }

    public HubExecCommand(Properties props, String[] args, boolean longOptions) {
        this.properties = props;
        this.args = args;
        // The maps start empty here, so they hold only what was parsed from args.
        HubExecUtil.setArguments(argumentMap, switchSet, args, longOptions);
        setOS();
    }

    /**
     * The given map and set are copied, so later changes on either side do not affect the other.
     * getArgs returns null for commands built this way.
     */
    public HubExecCommand(Properties props, Map<String, String> argumentMap, Set<String> switchSet) {
        this.properties = props;
        this.args = null;
        this.argumentMap = new HashMap<String, String>(argumentMap.size());
        this.argumentMap.putAll(argumentMap);
        this.switchSet = new HashSet<String>(switchSet.size());
        this.switchSet.addAll(switchSet);


        setOS();
    }

    private void setOS() {
        this.windowsOS = HubExecUtil.isWindowsOS();
    }
    
    /**
     * success stays false until a subclass sets it, so an exec that never calls this reports
     * failure.
     */
    protected void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    protected void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * This returns the internal map itself, not a copy, so callers can add or change arguments.
     * The switch set getter below does the same.
     */
    public Map<String, String> getArgumentMap() {
        return argumentMap;
    }

    public Set<String> getSwitchSet() {
        return switchSet;
    }

    public Properties getProperties() {
        return properties;
    }

    public String getProperty(String key) {
        return properties.getProperty(key);
    }

    /** returns a property or the default value if property is not set
     */ 
    public String getProperty(String key,String defaultValue) {
	// A property that is set to the empty string is returned as-is, not replaced by the default.
	return properties.getProperty(key) != null ? properties.getProperty(key) : defaultValue;
    }

    public Integer getIntegerProperty(String key) {
        String property = getProperty(key);
        // An empty or missing property returns null. A non-numeric value throws
        // NumberFormatException.
        return (StringUtils.isEmpty(property) ? null : Integer.parseInt(property));
    }

    public String[] getArgs() {
        return args;
    }


    public String getArgument(String argName) {
        return argumentMap.get(argName);
    }


    // returns true if a switch is found in the switch's set
    public boolean hasSwitch(String name) {
        return this.switchSet.contains(name);
    }

    public boolean isWindowsOS() {
        return this.windowsOS;
    }

    protected abstract Logger getLog();

    // override in the subclass to give specific result messages
    public void printResult() {
        if (success) {
            System.out.println("Command executed successfully");
        } else {
            System.out.println("There were errors executing the command");
	    if (errorMessage != null) {
		System.out.println(errorMessage);
	    }
        }
    }

    public void println(String message) {
        System.out.println(message);
    }

    /**
     * When error is true the message also becomes errorMessage, which printResult shows on
     * failure. A later error message replaces an earlier one.
     */
    public void printlnAndLogInfo(String message,boolean error) {
        System.out.println(message);

        // Log message to log file, if one has been specified
        Logger log = getLog();
        // getLog may return null in a subclass, in which case the message is only printed to the
        // console.
        if (log != null) {
            log.info(message);
        }

	// set error message, for later display by error routine
	if (error) {
	    setErrorMessage(message);
	}
    }

    /** Print message and log the message using the log returned by getLog() of the subclass
     */
    public void printlnAndLogInfo(String message) {
	this.printlnAndLogInfo(message,false);
    }

    /**
     * This overload logs to the given logger and never touches errorMessage.
     */
    public void printlnAndLogInfo(String message, Logger log) {
        System.out.println(message);

        // Log message to log file, if one has been specified
        if (log != null) {
            log.info(message);
        }
    }


    // print summary for actions - override in subclass
    public void printActionSummary() {
    }


} // end of class
