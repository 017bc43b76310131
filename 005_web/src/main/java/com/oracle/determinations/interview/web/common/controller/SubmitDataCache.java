/*
 * Holds, in serializable form, the errors, warnings, last submitted values and new attachments
 * from one submission of a screen, identified by screenId. The constructor copies each top-level
 * collection, so later changes to the caller's own lists and maps do not reach the cache.
 */
package com.oracle.determinations.interview.web.common.controller;

import com.oracle.determinations.interview.engine.data.error.Warning;
import com.oracle.determinations.interview.web.common.datamodel.screen.controls.WebInterviewFileUpload;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SubmitDataCache implements Serializable {

	private static final long serialVersionUID = -3723632112845406276L;
	
    private final List<com.oracle.determinations.interview.engine.data.error.Error> errors;
    private final List<Warning> warnings;
    
    private final Map<String,String> lastSubmittedValues;
    private final Map<String,List<WebInterviewFileUpload>> newAttachments;
    
    private final String screenId;

    /**
     * errors and warnings must be non-null, since the ArrayList copy constructor throws
     * NullPointerException on null; the two maps may be null and then stay null. Map copies are
     * shallow, so attachment lists are still shared with the caller.
     */
    public SubmitDataCache(List<com.oracle.determinations.interview.engine.data.error.Error> errors, List<Warning> warnings, Map<String,String> lastSubmittedValues, Map<String,List<WebInterviewFileUpload>> newAttachments, String screenId) {
        this.errors = new ArrayList<com.oracle.determinations.interview.engine.data.error.Error>(errors);
        this.warnings = new ArrayList<Warning>(warnings);
        if (lastSubmittedValues == null) {
        	this.lastSubmittedValues = null;
        } else {
        	this.lastSubmittedValues = new HashMap<String,String>(lastSubmittedValues);
        }
        if (newAttachments == null) {
        	this.newAttachments = null;
        } else {
        	this.newAttachments = new HashMap<String,List<WebInterviewFileUpload>>(newAttachments);
        }
        this.screenId = screenId;
    }
    
    /**
     * @return the errors
     */
    public List<com.oracle.determinations.interview.engine.data.error.Error> getErrors() {
        // Getters return the internal copies, not fresh ones, so changes made by callers alter the
        // cache.
        return errors;
    }

    /**
     * @return the warnings
     */
    public List<Warning> getWarnings() {
        return warnings;
    }

    /**
     * @return the lastSubmittedValues
     */
    public Map<String, String> getLastSubmittedValues() {
        // May be null, as may the result of getNewAttachments.
        return lastSubmittedValues;
    }

    /**
     * @return the newAttachments
     */
    public Map<String, List<WebInterviewFileUpload>> getNewAttachments() {
        return newAttachments;
    }

    public String getScreenId() {
		return screenId;
	}
	
    
}
