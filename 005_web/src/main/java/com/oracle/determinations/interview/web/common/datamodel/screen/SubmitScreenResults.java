/*
 * Holds the outcome of submitting a screen: the submitted engine screen, whether the next screen
 * should be shown, the goal involved, and the engine errors and warnings. Values are set once in
 * the constructor and only read afterwards.
 */
package com.oracle.determinations.interview.web.common.datamodel.screen;

import com.oracle.determinations.interview.engine.InterviewGoal;
import com.oracle.determinations.interview.engine.data.error.Warning;
import com.oracle.determinations.interview.engine.screens.InterviewScreen;

import java.util.ArrayList;
import java.util.List;

public class SubmitScreenResults {
        
    private boolean displayNextScreen;
    
    private InterviewGoal screenGoal;
    
    private List<com.oracle.determinations.interview.engine.data.error.Error> errors = new ArrayList<com.oracle.determinations.interview.engine.data.error.Error>();
    
    private List<Warning> warnings = new ArrayList<Warning>();
    
    private InterviewScreen submittedScreen;
    
    public SubmitScreenResults(InterviewScreen screen, boolean displayNextScreen, InterviewGoal screenGoal, 
            List<com.oracle.determinations.interview.engine.data.error.Error> errors, List<Warning> warnings) {
        this.displayNextScreen = displayNextScreen;
        this.screenGoal = screenGoal;
        // The lists passed in replace the empty ones from the field initialisers, so a null
        // argument leaves the field null. The getters return these same list objects, not copies.
        this.errors = errors;
        this.warnings = warnings;
        this.submittedScreen  = screen;
    }
    
    public boolean isDisplayNextScreen() {
       return this.displayNextScreen;
    }
    
    public InterviewGoal getScreenGoal() {
      return this.screenGoal;
    }
    
    public List<com.oracle.determinations.interview.engine.data.error.Error> getErrors() {
        return this.errors;
    }
    
    public List<Warning> getWarnings() {
       return this.warnings; 
    }
    
    public InterviewScreen getSubmittedScreen() {
        return this.submittedScreen;
    }
}
