/*
 * Stand-in for the interview engine host: a link to a document generated from the session data.
 */
package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.screens.template.ControlTemplate;

public class DocumentInterviewControl extends BaseInterviewControl
{
    public DocumentInterviewControl(InterviewScreen screen, InterviewControlContainer parent, ControlTemplate template,
            InterviewInstanceIdentifier context)
    {
        super(screen, parent, template, context);
    }

    public String getDocumentId()
    {
        return str("documentId", getId());
    }

    public String getDocumentFileName()
    {
        return str("documentFileName", getId());
    }

    public String getDocumentType()
    {
        return str("documentType", "pdf");
    }

    public String getDocumentDisposition()
    {
        return str("documentDisposition", "attachment");
    }

    public String getMimeType()
    {
        return str("mimeType", "application/pdf");
    }
}
