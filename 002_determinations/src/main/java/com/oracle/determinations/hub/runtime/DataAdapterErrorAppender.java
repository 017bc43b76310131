/*
 * A log4j appender that writes each logging event as an entry in the customer logging service,
 * tagged "RightNow" and the configured origin. A leading "CODE:" prefix matching codePattern is
 * split off as the error code; otherwise a default code is used. Any attached throwable's stack
 * trace is appended to the text.
 */
package com.oracle.determinations.hub.runtime;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.service.ServiceLocator;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

public class DataAdapterErrorAppender extends AppenderSkeleton {
    /**
     * Passed with every entry; it defaults to empty text, and setOrigin stores whatever it is
     * given.
     */
    private String m_Origin = "";
    
    /** Log a message if this class fails to log to the database */
    private static final Logger loggerFailureLogger = Logger.getLogger(DataAdapterErrorAppender.class);
    /**
     * Accepts 2–4 uppercase letters, a dash, 1–4 word characters, a dash, then 1–4 digits, so
     * "OPA-ERR-001" matches.
     */
    private static final Pattern codePattern = Pattern.compile("^[A-Z]{2,4}-\\w{1,4}-\\d{1,4}");
    /**
     * One matcher is shared and reset for each event instead of creating one per message.
     */
    private static final Matcher codeMatcher = codePattern.matcher("");
    
    public DataAdapterErrorAppender() {}
    
    public DataAdapterErrorAppender(boolean isActive) {
        super(isActive);
    }
    
    public String getOrigin() {
        return m_Origin;
    }
    
    public void setOrigin(String origin) {
        m_Origin = origin;
    }
    
    protected void append(LoggingEvent loggingEvent) {
        // The message is rendered to a String; a null message is stored as empty text.
        String message = loggingEvent.getRenderedMessage();
        if( message == null ) {
            message = "";
        }
        // Example: "ABC-12-7: disk full" gives code "ABC-12-7" and message " disk full", keeping
        // the leading space. "Note: x" does not match, so the default code is used and the whole
        // text is kept.
        String errorCode = "OPA-ERR-001";
        int idx = message.indexOf(':');
        if( idx >= 0 ) {
            String possibleCode = message.substring(0, idx);
            codeMatcher.reset(possibleCode);
            if( codeMatcher.matches() ) {
                errorCode = possibleCode;
                message = message.substring( idx + 1 );
            }
        }
        if( loggingEvent.getThrowableInformation() != null ) {
            Throwable exception = loggingEvent.getThrowableInformation().getThrowable();
            StringWriter errors = new StringWriter();
            exception.printStackTrace(new PrintWriter(errors));
            String stackTrace = errors.toString();
            message += "\n" + stackTrace;
        }
            
        // Only HubRuntimeException is caught and reported to the class logger; other exceptions
        // from the service propagate out of append.
        try {
            ServiceLocator.getInstance().getCustomerLoggingService()._addEntry(
                "RightNow", errorCode, message, m_Origin);
        } catch (HubRuntimeException e) {
            loggerFailureLogger.error("Error logging to database", e);
        }
    }
    
    public void close() {
    }
    
    /**
     * No layout is used, because the text is taken straight from the rendered message.
     */
    public boolean requiresLayout() {
        return false;
    }
    
}
