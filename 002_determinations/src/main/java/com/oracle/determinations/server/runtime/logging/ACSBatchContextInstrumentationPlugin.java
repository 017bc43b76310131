/*
 * Turns the end of a batch session into action-log records. getInstance creates a new instance
 * bound to the batch context from the registration args and to the action logger obtained from
 * ActionCaptureServiceActionLogger.getInstance(). log reacts to session events only while that
 * logger is enabled. On a finalised or terminated session it builds one record from the HTTP
 * request and the rulebase name, then logs it repeatedly according to the number of cases read,
 * split into decimal units.
 */
package com.oracle.determinations.server.runtime.logging;

import com.oracle.determinations.hub.model.LogRecord;
import com.oracle.determinations.hub.runtime.logging.ActionCaptureServiceActionLogger;
import com.oracle.determinations.hub.runtime.logging.ActionLogger;
import com.oracle.determinations.server.instrumentation.BatchContextInstrumentationEvent;
import com.oracle.determinations.server.instrumentation.BatchContextSessionFinalisedEvent;
import com.oracle.determinations.server.instrumentation.BatchContextSessionInitialisedEvent;
import com.oracle.determinations.server.instrumentation.BatchContextSessionTerminatedEvent;
import com.oracle.determinations.server.plugins.instrumentation.BatchContextInstrumentationPlugin;
import com.oracle.determinations.server.plugins.instrumentation.BatchContextInstrumentationRegisterArgs;
import com.oracle.determinations.server.rest.batch.BatchContext;
import com.oracle.determinations.util.plugins.instrumentation.InstrumentationEvent;
import com.oracle.determinations.web.rest.RESTRequest;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class ACSBatchContextInstrumentationPlugin implements BatchContextInstrumentationPlugin {

	private static final Logger LOGGER = Logger.getLogger(ACSBatchContextInstrumentationPlugin.class);

	/**
	 * Both fields start null and are set only by initialise, which must run before log or
	 * getRulebaseName.
	 */
	private BatchContext batchContext = null;
	private ActionLogger actionLogger = null;

	protected void initialise( BatchContext batchContext, ActionLogger actionLogger) {

		this.batchContext = batchContext;
		this.actionLogger = actionLogger;
	}

	/**
	 * Acts as a factory: the receiving instance is not used, and each call returns a new,
	 * initialised plugin. Any failure is logged and rethrown as RuntimeException with the cause
	 * attached.
	 */
	public BatchContextInstrumentationPlugin getInstance( BatchContextInstrumentationRegisterArgs args ) {

		try {

			ACSBatchContextInstrumentationPlugin instance = new ACSBatchContextInstrumentationPlugin();
			instance.initialise( args.getBatchContext(), ActionCaptureServiceActionLogger.getInstance() );

			return instance;
		} catch ( Exception ex ) {

			LOGGER.error("Could not initialise '"+ACSBatchContextInstrumentationPlugin.class.getSimpleName()+"': "+ex.getMessage());
			throw new RuntimeException("Could not initialise '"+ACSBatchContextInstrumentationPlugin.class.getSimpleName()+"'", ex );
		}
	}

	protected String getACSSessionId( RESTRequest request ) {

		// getSession() with no argument creates a servlet session if the request has none.
		return ACSUtils.getACSSessionId( request.getHttpRequest().getSession() );
	}

	protected String getRulebaseName() {
		return batchContext.getInterviewRulebase().getName();
	}

	/**
	 * The first four constructor values are fixed literals. The X-Forwarded-For, User-Agent and
	 * Referer values are null when the header is absent.
	 */
	protected LogRecord buildLogRecord( RESTRequest request ) {

		LogRecord logRecord = new LogRecord(
			"determinations-server",
			"12.2.9.963",
			"assessment-api",
			"batch"
		);

		logRecord.setDeploymentName( getRulebaseName() );

		logRecord.setSessionId( getACSSessionId( request ) );

		HttpServletRequest httpRequest = request.getHttpRequest();
		logRecord.setIpSender( httpRequest.getRemoteAddr() );
		logRecord.setIpForwardedFor( httpRequest.getHeader( "X-Forwarded-For" ) );
		logRecord.setUserAgent( httpRequest.getHeader( "User-Agent" ) );
		logRecord.setReferrer( httpRequest.getHeader( "Referer" ) );
		logRecord.setUrl( httpRequest.getRequestURL().toString() );

		return logRecord;

	}

	public void log( Object sender, InstrumentationEvent event ) {

		if ( actionLogger.isEnabled() ) {
			if ( event instanceof BatchContextSessionInitialisedEvent ) {

				// Nothing is logged for initialisation; only the session id lookup runs, and its
				// result is discarded.
				getACSSessionId( ((BatchContextSessionInitialisedEvent) event).getRequest() );

			} else if (
				event instanceof BatchContextSessionFinalisedEvent ||
				event instanceof BatchContextSessionTerminatedEvent ) {


				try {

					// Both accepted event types are read through this common type to get the
					// request and the batch session.
					BatchContextInstrumentationEvent sessionEvent = (BatchContextInstrumentationEvent) event;

					LogRecord logRecord = buildLogRecord( sessionEvent.getRequest() );

					// Example: 2,305 cases gives two "OneThousand", three "OneHundred" and five
					// "One" actions, ten calls in all; a count of zero or below logs nothing. The
					// same LogRecord is reused, and only its object value changes between calls.
					int caseCount = sessionEvent.getBatchSession().getCasesRead();

					// log one action per unit of each power of ten in the case count
					while ( caseCount >= 10000 ) { logRecord.setObjectValue( "TenThousand" ); actionLogger.logAction( logRecord ); caseCount -= 10000; } // 10000
					while ( caseCount >= 1000 ) { logRecord.setObjectValue( "OneThousand" ); actionLogger.logAction( logRecord ); caseCount -= 1000; }  // 1000
					while ( caseCount >= 100 ) { logRecord.setObjectValue( "OneHundred" ); actionLogger.logAction( logRecord ); caseCount -= 100; } // 100
					while ( caseCount >= 10 ) { logRecord.setObjectValue( "Ten" ); actionLogger.logAction( logRecord ); caseCount -= 10; } // 10
					while ( caseCount >= 1 ) { logRecord.setObjectValue( "One" ); actionLogger.logAction( logRecord ); caseCount -= 1; } // 1

				} catch ( Exception ex ) {

					// Any failure while building or logging is rethrown wrapped, so it reaches the
					// code that raised the event.
					LOGGER.error("Failed to log server-side action: "+ex.getMessage());
					throw new RuntimeException("Failed to log server-side action", ex );

				}

			}
		}


	}

}
