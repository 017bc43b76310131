package com.oracle.determinations.interview.web.common.exceptions.error;

import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.interview.web.common.exceptions.TemplateException;

import java.io.Serializable;

/**
 * Indicates that a template could not be parsed.
 */
public class TemplateParseError extends TemplateException implements WebInterviewError, Serializable
{
    private static final long serialVersionUID = -5927630580996018516L;

    /**
     * Constructs an instance representing the invalid template file.
     * 
     * @param templateName template file name
     */
    public TemplateParseError(String templateName)
    {
        // The template name is kept separately by the superclass and also spliced into the message
        // for logs.
        super(templateName, "Error parsing template: " + templateName);
    }

    /**
     * Constructs an instance representing the invalid template file and root cause of the failure.
     * 
     * @param templateName template file name
     * @param cause causal exception
     */
    public TemplateParseError(String templateName, Throwable cause)
    {
        // Keeps the parser's exception as the cause so the original failure location survives.
        super(templateName, "Error parsing template: " + templateName, cause);
    }

    @Override
    public boolean isRelated(InterviewControl ctrl)
    {
        // A template parse failure is not tied to any control and is never shown against a field.
        return false;
    }
}
