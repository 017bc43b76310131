/*
 * Processes a screen submit. It loads the session and checks that the submitted screen is the
 * visit recorded last. It then stamps that visit's submit and exit times with a POST exit, marks
 * the session completed for a submit or stop screen, and saves. It relies on the render event
 * having opened the visit and reuses that event's lastScreen and touch helpers.
 */
package com.oracle.determinations.hub.runtime.instrumentation.event;

import com.oracle.determinations.hub.exception.HubServiceException;
import com.oracle.determinations.hub.model.SessionScreenActionType;
import com.oracle.determinations.hub.model.SessionScreenLog;
import com.oracle.determinations.hub.model.SessionScreenTransitionType;
import com.oracle.determinations.hub.model.SessionStatisticsLog;
import com.oracle.determinations.server.instrumentation.InterviewContextSubmitScreenEvent;

/**
 * An interview screen was submitted: closes the screen's visit in the session's statistics. The
 * session counts as completed when the submitted screen is a submit or stop screen.
 */
public class HubSubmitScreenSessionStatisticsEvent extends HubSessionStatisticsEvent {

    @Override
    public void process() throws HubServiceException {
        final Long sessionId = getPlugin().getSessionId();
        if (sessionId == null) {
            return;
        }
        final SessionStatisticsLog session = getStatisticsService()._findSessionStatistics(sessionId);
        if (session == null) {
            return;
        }
        // The same cast rule as in the render event applies: the event must come from an
        // InterviewContextSubmitScreenEvent.
        final String screenId = ((InterviewContextSubmitScreenEvent) getInstrumentationEvent()).getScreenId();
        final SessionScreenLog last = HubRenderScreenSessionStatisticsEvent.lastScreen(session);
        // Only the latest visit can be closed. A submit for any other screen changes nothing, not
        // even the modified time.
        if (last == null || !last.getGuid().equals(screenId)) {
            // a submit of a screen whose visit was not recorded
            return;
        }
        last.setSubmitDate(getEventDate());
        // Submit and exit share one time. Because the visit is closed here, the next render finds
        // it exited and does not close it again with a GET.
        last.setExitDate(getEventDate());
        last.setExitTransition(SessionScreenTransitionType.POST);
        if (!session.getNewSessionScreenLogs().contains(last)) {
            session.addUpdatedSessionScreenLog(last);
        }
        if (last.getAction() == SessionScreenActionType.SUBMIT || last.getAction() == SessionScreenActionType.STOP) {
            // Completion is only ever set here, never cleared.
            session.setCompleted(true);
        }
        HubRenderScreenSessionStatisticsEvent.touch(session, getEventDate());
        getStatisticsService()._updateSessionStatistics(session);
    }
}
