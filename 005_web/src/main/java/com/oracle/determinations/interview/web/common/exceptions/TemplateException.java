/*
 * Unchecked exception that pairs a message, and optionally a cause, with the name of the template
 * that failed, which handlers read through getTemplateName.
 */
package com.oracle.determinations.interview.web.common.exceptions;

/**
 * Base of the template failures; unchecked, and keeps the name of the template concerned.
 */
@SuppressWarnings("serial")
public class TemplateException extends RuntimeException {

    /**
     * Fixed at construction; neither constructor checks it, so it may be null.
     */
    private final String templateName;

    public TemplateException(String templateName, String message) {
        super(message);
        this.templateName = templateName;
    }

    public TemplateException(String templateName, String message, Throwable cause) {
        super(message, cause);
        this.templateName = templateName;
    }

    public String getTemplateName() {
        return templateName;
    }

}
