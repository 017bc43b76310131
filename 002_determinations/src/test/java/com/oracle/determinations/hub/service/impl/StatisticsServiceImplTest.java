/*
 * Checks that interview statistics events build session and screen records for a deployed project.
 * It also checks that a saved overview chart replaces the preset it came from, and that a monthly
 * date range groups by the months it spans. Events are driven by hand: each is initialised with a
 * plugin, product details, the project name and version and an underlying interview event, then
 * processed. The plugin carries the session id from the start event to the later ones.
 */
package com.oracle.determinations.hub.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.oracle.determinations.hub.model.Deployment;
import com.oracle.determinations.hub.model.DeploymentChannel;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.SessionFunctionType;
import com.oracle.determinations.hub.model.SessionProductType;
import com.oracle.determinations.hub.model.SessionStatisticsLog;
import com.oracle.determinations.hub.model.StatisticsChart;
import com.oracle.determinations.hub.model.StatisticsData;
import com.oracle.determinations.hub.model.StatisticsPresetType;
import com.oracle.determinations.hub.runtime.instrumentation.HubDSInterviewStatisticsInstrumentationPlugin;
import com.oracle.determinations.hub.runtime.instrumentation.event.HubRenderScreenSessionStatisticsEvent;
import com.oracle.determinations.hub.runtime.instrumentation.event.HubSessionStatisticsEvent;
import com.oracle.determinations.hub.runtime.instrumentation.event.HubStartNewSessionStatisticsEvent;
import com.oracle.determinations.hub.runtime.instrumentation.event.HubSubmitScreenSessionStatisticsEvent;
import com.oracle.determinations.hub.service.StatisticsService;
import com.oracle.determinations.hub.statistics.StatisticsDateRange;
import com.oracle.determinations.hub.testsupport.HubServiceTestBase;
import com.oracle.determinations.server.instrumentation.InterviewContextRenderScreenEvent;
import com.oracle.determinations.server.instrumentation.InterviewContextStartNewSessionEvent;
import com.oracle.determinations.server.instrumentation.InterviewContextSubmitScreenEvent;
import com.oracle.determinations.util.plugins.instrumentation.InstrumentationEvent;

import java.util.Calendar;
import java.util.EnumSet;

import org.junit.Test;

public class StatisticsServiceImplTest extends HubServiceTestBase {

    /**
     * A static one-element array lets the static deploySurvey hand back the user context alongside
     * the deployment it returns. It holds a value only after deploySurvey has run.
     */
    private static final PermissionContext[] ADMIN = new PermissionContext[1];

    /**
     * Uploads a Survey archive describing two screens, s1 and s2, activates it on the interview
     * channel, and stores the deploying user in ADMIN.
     */
    private static Deployment deploySurvey() throws Exception {
        PermissionContext deployer = userContext("stats_admin", "Project Author", "Project Admin");
        ADMIN[0] = deployer;
        locator.getDeploymentService().createDeploymentVersion("Survey", "Survey", null, null,
                projectArchive("Survey", "s1", "Welcome", "next", "s2", "Thanks", "submit"), "12.2.9", null, deployer);
        Deployment deployment = locator.getDeploymentService().getDeploymentSummary("Survey", deployer);
        locator.getDeploymentService().activateDeployment(deployment.getIdentity(), EnumSet.of(DeploymentChannel.INTERVIEW), deployer);
        return deployment;
    }

    /**
     * Every event names project Survey at version 1, the version deploySurvey creates, and process
     * is called only after initialise.
     */
    private static void fire(HubSessionStatisticsEvent event, HubDSInterviewStatisticsInstrumentationPlugin plugin,
            InstrumentationEvent source) throws Exception {
        event.initialise(plugin, SessionProductType.WEB_DETERMINATIONS, "12.2.9", SessionFunctionType.INTERVIEW, "Survey", 1, source);
        event.process();
    }

    @Test
    public void interviewEventsRecordSessionsAndScreens() throws Exception {
        deploySurvey();
        HubDSInterviewStatisticsInstrumentationPlugin plugin = new HubDSInterviewStatisticsInstrumentationPlugin();
        // The start event records a session and leaves its id on the plugin, and the later events
        // reuse that id.
        fire(new HubStartNewSessionStatisticsEvent(), plugin, new InterviewContextStartNewSessionEvent());
        Long sessionId = plugin.getSessionId();
        assertNotNull(sessionId);
        // Rendering s1, submitting s1 and rendering s2 leaves two screen logs and an open session.
        // Submitting s2, the last screen, marks the session completed.
        fire(new HubRenderScreenSessionStatisticsEvent(), plugin, new InterviewContextRenderScreenEvent("s1"));
        fire(new HubSubmitScreenSessionStatisticsEvent(), plugin, new InterviewContextSubmitScreenEvent("s1"));
        fire(new HubRenderScreenSessionStatisticsEvent(), plugin, new InterviewContextRenderScreenEvent("s2"));

        StatisticsService statistics = locator.getStatisticsService();
        SessionStatisticsLog session = statistics._findSessionStatistics(sessionId);
        // The session's template lists both screens of the deployed archive.
        assertEquals(2, session.getTemplate().getScreenTemplates().size());
        assertEquals(2, session.getExistingSessionScreenLogCount());
        assertFalse(session.isCompleted());
        fire(new HubSubmitScreenSessionStatisticsEvent(), plugin, new InterviewContextSubmitScreenEvent("s2"));
        assertTrue(statistics._findSessionStatistics(sessionId).isCompleted());

        // With no chart saved for 1, the INTERVIEWS_BY_DATE_DEPL preset is returned. Its data has
        // rows because of the session recorded above.
        StatisticsChart chart = statistics.findDeploymentOverviewStatisticsChart(1, ADMIN[0]);
        assertEquals(StatisticsPresetType.INTERVIEWS_BY_DATE_DEPL, chart.getPresetType());
        StatisticsData data = statistics.getStatisticsData(chart, ADMIN[0]);
        assertFalse(data.getDataRows().isEmpty());
    }

    @Test
    public void savedChartsReplaceThePresets() throws Exception {
        StatisticsService statistics = locator.getStatisticsService();
        PermissionContext admin = userContext("chart_admin", "Project Author", "Project Admin");
        // Starts from a chart generated by the CUSTOM_DEPL preset and gives it a data type and a
        // caption before saving.
        StatisticsChart chart = StatisticsPresetType.CUSTOM_DEPL.generateChart();
        chart.setDataType(com.oracle.determinations.hub.model.StatisticsDataType.INTERVIEWS_BY_DURATION);
        chart.setCaption("Durations");
        statistics.saveDeploymentOverviewStatisticsChart(2, chart, admin);
        chart.setCaption("Durations, again");
        // Saving the same chart again for 2 updates the stored one: the caption read back is the
        // second one and the preset type stays CUSTOM_DEPL.
        statistics.saveDeploymentOverviewStatisticsChart(2, chart, admin);

        StatisticsChart stored = statistics.findDeploymentOverviewStatisticsChart(2, admin);
        assertEquals("Durations, again", stored.getCaption());
        assertEquals(StatisticsPresetType.CUSTOM_DEPL, stored.getPresetType());
        // Four charts are listed with the saved one among them, and OVERVIEW_STATS_CHART holds a
        // single row, so the second save added no row.
        assertEquals(4, statistics.findDeploymentOverviewStatisticsCharts(admin).size());
        assertEquals(1L, ((Number) db.queryValue("SELECT COUNT(*) FROM OVERVIEW_STATS_CHART")).longValue());
    }

    @Test
    public void aMonthlyRangeStartingMidMonthHasTheEndDatesMonth() throws Exception {
        Calendar from = Calendar.getInstance();
        // clear() zeroes every field, including the time of day, so only the dates set below
        // matter.
        from.clear();
        from.set(2024, Calendar.JANUARY, 15);
        Calendar to = (Calendar) from.clone();
        to.set(2024, Calendar.MARCH, 10);
        // Grouping by Calendar.MONTH, a start on the 15th of one month and an end on the 10th two
        // months later give three groups. The partial months at each end count as one group each.
        StatisticsDateRange range = new StatisticsDateRange("date", Calendar.MONTH, from.getTime(), to.getTime());
        int groups = 0;
        // The range is walked with first, hasNext and next, and each step counts as one group.
        for (range.first(); range.hasNext(); range.next()) {
            groups++;
        }
        assertEquals(3, groups);
    }
}
