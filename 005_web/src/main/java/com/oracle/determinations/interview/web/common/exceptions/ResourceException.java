/*
 * Unchecked exception that pairs a message, and optionally a cause, with the name of the file that
 * failed, which handlers read through getFileName.
 */
package com.oracle.determinations.interview.web.common.exceptions;

/**
 * Base of the resource failures (missing or unloadable files); unchecked, and keeps the name of
 * the file concerned.
 */
@SuppressWarnings("serial")
public class ResourceException extends RuntimeException {

    /**
     * Fixed at construction; neither constructor checks it, so it may be null.
     */
    private final String fileName;

    public ResourceException(String fileName, String message) {
        super(message);
        this.fileName = fileName;
    }

    public ResourceException(String fileName, String message, Throwable cause) {
        super(message, cause);
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

}
