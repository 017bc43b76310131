/*
 * Handles a screen render for a session that a start event has already recorded. It loads the
 * session's statistics and finds the screen in the session template. It then either marks the last
 * visit as a repost, or closes that visit and appends a new one with the next sequence number, and
 * saves the session. lastScreen and touch are shared with the submit event, so both events agree
 * on which visit is current and how the duration is kept.
 */
package com.oracle.determinations.hub.runtime.instrumentation.event;

import com.oracle.determinations.hub.exception.HubServiceException;
import com.oracle.determinations.hub.model.SessionScreenLog;
import com.oracle.determinations.hub.model.SessionScreenTemplate;
import com.oracle.determinations.hub.model.SessionScreenTransitionType;
import com.oracle.determinations.hub.model.SessionStatisticsLog;
import com.oracle.determinations.server.instrumentation.InterviewContextRenderScreenEvent;

import org.apache.log4j.Logger;

/**
 * An interview screen was shown: adds a screen visit to the session's statistics. A screen shown
 * again straight after itself (a re-post of the same screen) is not counted as a new visit.
 */
public class HubRenderScreenSessionStatisticsEvent extends HubSessionStatisticsEvent {

    private static final Logger LOGGER = Logger.getLogger(HubRenderScreenSessionStatisticsEvent.class);

    @Override
    public void process() throws HubServiceException {
        final Long sessionId = getPlugin().getSessionId();
        // No id means no session row was recorded for this plugin, so nothing is written.
        if (sessionId == null) {
            return;
        }
        final SessionStatisticsLog session = getStatisticsService()._findSessionStatistics(sessionId);
        if (session == null) {
            return;
        }
        // The cast holds only when this event was built from an InterviewContextRenderScreenEvent;
        // any other instrumentation event fails here with ClassCastException.
        final String screenId = ((InterviewContextRenderScreenEvent) getInstrumentationEvent()).getScreenId();
        final SessionScreenTemplate screen = session.getTemplate().getScreenTemplateByScreenGuid(screenId);
        if (screen == null) {
            LOGGER.debug("Screen '" + screenId + "' is not in the session template; not recorded");
            return;
        }

        final SessionScreenLog last = lastScreen(session);
        if (last != null && screenId.equals(last.getGuid()) && !last.hasExitDate()) {
            // the same screen shown again before it was left
            last.setEntryTransition(SessionScreenTransitionType.REPOST);
            // A visit still on the new list is saved with that list. Only an already stored visit
            // goes on the updated list, so no visit appears on both.
            if (!session.getNewSessionScreenLogs().contains(last)) {
                session.addUpdatedSessionScreenLog(last);
            }
        } else {
            if (last != null && !last.hasExitDate()) {
                // the previous screen was left without a submit
                last.setExitDate(getEventDate());
                last.setExitTransition(SessionScreenTransitionType.GET);
                if (!session.getNewSessionScreenLogs().contains(last)) {
                    session.addUpdatedSessionScreenLog(last);
                }
            }
            // Sequence numbers continue from every visit so far: with 4 stored and 2 new visits,
            // the next visit gets 7.
            final int sequence = session.getExistingSessionScreenLogCount() + session.getNewSessionScreenLogs().size() + 1;
            final SessionScreenLog visit = new SessionScreenLog(screen.getGuid(), screen.getOrder(), screen.getAction(), sequence);
            visit.setEntryDate(getEventDate());
            // Only the session's first visit enters by GET; every later visit counts as reached by
            // POST.
            visit.setEntryTransition(last == null ? SessionScreenTransitionType.GET : SessionScreenTransitionType.POST);
            visit.setAuthId(session.getAuthId());
            session.addNewSessionScreenLog(visit);
        }
        touch(session, getEventDate());
        getStatisticsService()._updateSessionStatistics(session);
    }

    /**
     * The screen visited last: the latest new visit, else the latest stored one.
     */
    static SessionScreenLog lastScreen(final SessionStatisticsLog session) {
        if (!session.getNewSessionScreenLogs().isEmpty()) {
            return session.getNewSessionScreenLogs().get(session.getNewSessionScreenLogs().size() - 1);
        }
        return session.getLastExistingSessionScreenLog();
    }

    /**
     * Moves the session's last-modified time and duration on to the given time.
     */
    static void touch(final SessionStatisticsLog session, final java.util.Date when) {
        session.setLastModififedDate(when);
        // Duration is in milliseconds since creation, and stays at 0 or more if the event time is
        // earlier than the created date.
        session.setDuration(Math.max(0L, when.getTime() - session.getCreatedDate().getTime()));
    }
}
