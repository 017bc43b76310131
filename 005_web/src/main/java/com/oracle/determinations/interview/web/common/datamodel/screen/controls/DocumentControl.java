/*
 * Exposes an engine document control as a link. At construction it builds the document URI once,
 * from the document id, type, disposition, file name and entity instance name, and it also keeps
 * the type, disposition and file name for the view.
 */
package com.oracle.determinations.interview.web.common.datamodel.screen.controls;

import com.oracle.determinations.interview.engine.docgen.DocGenUtils;
import com.oracle.determinations.interview.engine.screens.DocumentInterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.interview.web.common.datamodel.screen.NativeScreen;

/**
 * Controller implementation of the document control (as it appears in screens).
 */
public class DocumentControl extends LocalEngineControl implements LinkControl {
    
    /**
     * Copies of the engine control's document settings, read once at construction.
     */
    private String outputType;
    private String disposition;
    private String fileName;

    /**
     * Built once by the session context, so getURL returns the same string for the life of this
     * object.
     */
    private final String uri;
    
    
    /**
     * Default constructor
     * @param ctrl
     * @param parent
     */
    public DocumentControl(InterviewControl ctrl, ControlContainer parent, NativeScreen screen) {
        // The casts below assume ctrl is a DocumentInterviewControl; any other type causes a
        // ClassCastException here.
        super(ctrl, parent, screen);

        uri = screen.getSessionContext().constructDocumentURI(
            ((DocumentInterviewControl)ctrl).getDocumentId(),
            ((DocumentInterviewControl)ctrl).getDocumentType(),
            ((DocumentInterviewControl)ctrl).getDocumentDisposition(),
            ((DocumentInterviewControl)ctrl).getDocumentFileName(),
            DocGenUtils.toEntityInstanceName((DocumentInterviewControl)ctrl));

        outputType = ((DocumentInterviewControl)ctrl).getDocumentType();
        disposition = ((DocumentInterviewControl)ctrl).getDocumentDisposition();
        fileName = ((DocumentInterviewControl)ctrl).getDocumentFileName();
    }

    public String getOutputType() {
        return this.outputType;
    }

    public String getDisposition() {
        return this.disposition;
    }

    public String getFileName() {
        return this.fileName;
    }

    /* @see com.oracle.determinations.interview.web.common.datamodel.screen.controls.LinkControl#getURL() */
    public String getURL() {
        return uri;
    }

    /**
     * The link is reported as enabled whatever the engine control's state.
     */
    @Override
    public boolean isEnabled() {
        return true;
    }
}
