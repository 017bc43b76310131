/*
 * Records runtime sessions and serves usage charts for the hub. A runtime call to
 * _initialiseSessionStatistics resolves a deployment version, finds or builds that version's
 * screen template, and stores a session log against it; the returned id is later used to read and
 * update the log. Chart calls first assert permissions, then return the saved chart for a number
 * or else the preset for that number, and build chart data with a builder chosen by data type. The
 * builders get this object as their DeploymentFinder, so the lookups at the end serve them and do
 * no permission checks of their own.
 */
package com.oracle.determinations.hub.service.impl;

import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.HubServiceException;
import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.exception.StatisticsChartNotFoundException;
import com.oracle.determinations.hub.model.Deployment;
import com.oracle.determinations.hub.model.DeploymentVersion;
import com.oracle.determinations.hub.model.HubCollection;
import com.oracle.determinations.hub.model.Option;
import com.oracle.determinations.hub.model.OptionValue;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.RulebaseData;
import com.oracle.determinations.hub.model.SessionFunctionType;
import com.oracle.determinations.hub.model.SessionProductType;
import com.oracle.determinations.hub.model.SessionScreenTemplate;
import com.oracle.determinations.hub.model.SessionStatisticsAggregate;
import com.oracle.determinations.hub.model.SessionStatisticsLog;
import com.oracle.determinations.hub.model.SessionStatisticsTemplate;
import com.oracle.determinations.hub.model.StatisticsChart;
import com.oracle.determinations.hub.model.StatisticsData;
import com.oracle.determinations.hub.model.StatisticsDataType;
import com.oracle.determinations.hub.model.StatisticsPresetType;
import com.oracle.determinations.hub.model.StatisticsRulebase;
import com.oracle.determinations.hub.service.PermissionService;
import com.oracle.determinations.hub.service.SecuredOperation;
import com.oracle.determinations.hub.service.StatisticsService;
import com.oracle.determinations.hub.statistics.DeploymentFinder;
import com.oracle.determinations.hub.statistics.DeploymentSessionUsersByDateBuilder;
import com.oracle.determinations.hub.statistics.DeploymentSessionsByDurationBuilder;
import com.oracle.determinations.hub.statistics.DeploymentSessionsByInterviewLengthBuilder;
import com.oracle.determinations.hub.statistics.DeploymentSessionsByInterviewScreenDurationBuilder;
import com.oracle.determinations.hub.statistics.DeploymentSessionsByInterviewScreenStateBuilder;
import com.oracle.determinations.hub.statistics.DeploymentSessionsCreatedByDateBuilder;
import com.oracle.determinations.hub.statistics.StatisticsBuilder;
import com.oracle.determinations.hub.storage.DeploymentDAO;
import com.oracle.determinations.hub.storage.HubCollectionDAO;
import com.oracle.determinations.hub.storage.RulebaseDAO;
import com.oracle.determinations.hub.storage.SessionStatisticsDAO;
import com.oracle.determinations.hub.storage.StatisticsChartDAO;
import com.oracle.determinations.util.Version;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;


/**
 * Usage statistics: the runtimes record sessions and the screens visited in them; the hub draws
 * charts of them. Each deployment page and the overview page show numbered charts; a chart that
 * has not been saved shows its default preset (see {@link #OVERVIEW_PRESETS} and
 * {@link #DEPLOYMENT_PRESETS}).
 */
public class StatisticsServiceImpl implements StatisticsService, DeploymentFinder {

    /** Default presets of overview charts 1, 2, ... */
    static final StatisticsPresetType[] OVERVIEW_PRESETS = {
        StatisticsPresetType.INTERVIEWS_BY_DATE_DEPL,
        StatisticsPresetType.WEB_SERVICES_BY_DATE,
        StatisticsPresetType.AGENTS_BY_DATE_DEPL,
        StatisticsPresetType.INTERVIEWS_BY_DURATION
    };

    /** Default presets of deployment charts 1, 2, ... */
    static final StatisticsPresetType[] DEPLOYMENT_PRESETS = {
        StatisticsPresetType.INTERVIEWS_BY_DATE_VERS,
        StatisticsPresetType.INTERVIEWS_BY_SCREEN_STATE,
        StatisticsPresetType.INTERVIEWS_BY_SCREEN_DURATION,
        StatisticsPresetType.INTERVIEWS_BY_LENGTH
    };

    /**
     * Every chart operation asserts a SecuredOperation through this service before reading or
     * writing storage.
     */
    private final PermissionService permissionService;
    private final DeploymentDAO deploymentDAO;
    private final RulebaseDAO rulebaseDAO;
    private final SessionStatisticsDAO sessionStatisticsDAO;
    private final StatisticsChartDAO statisticsChartDAO;
    private final HubCollectionDAO hubCollectionDAO;

    /**
     * No collaborator is checked for null here, so a missing DAO fails with a NullPointerException
     * only when one of its methods is first used.
     */
    public StatisticsServiceImpl(PermissionService permissionService, DeploymentDAO deploymentDAO, RulebaseDAO rulebaseDAO,
            SessionStatisticsDAO sessionStatisticsDAO, StatisticsChartDAO statisticsChartDAO, HubCollectionDAO hubCollectionDAO) {
        this.permissionService = permissionService;
        this.deploymentDAO = deploymentDAO;
        this.rulebaseDAO = rulebaseDAO;
        this.sessionStatisticsDAO = sessionStatisticsDAO;
        this.statisticsChartDAO = statisticsChartDAO;
        this.hubCollectionDAO = hubCollectionDAO;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // Session recording (runtime)

    /**
     * Records a session of the deployment's activated version. The version's screen template is
     * made from its rulebase the first time one of its sessions is recorded. The user login is
     * kept only as a digest.
     */
    @Override
    public long _initialiseSessionStatistics(String userLogin, Integer deploymentId, SessionProductType productType,
            String sessionAddress, SessionFunctionType function, Date startDate) throws HubServiceException {
        // A null version number makes the overload below pick the activated version.
        return _initialiseSessionStatistics(userLogin, deploymentId, null, productType, sessionAddress, function, startDate);
    }

    /**
     * Records a session of the given version number of the deployment, or of its activated
     * version when the number is null.
     */
    @Override
    public long _initialiseSessionStatistics(String userLogin, Integer deploymentId, Integer deploymentVersion,
            SessionProductType productType, String sessionAddress, SessionFunctionType function, Date startDate)
            throws HubServiceException {
        try {
            // A deployment with no activated version is refused even when an explicit version
            // number is given, so no sessions are recorded for any version of it.
            Deployment deployment = deploymentDAO.findDeployment(deploymentId);
            if (deployment == null || deployment.getActivatedVersionId() == null) {
                throw new HubServiceException("Deployment " + deploymentId + " is not activated");
            }
            // E.g. a version number of 3 looks up the deployment's version numbered 3; an unknown
            // number yields null and the exception below.
            DeploymentVersion version = deploymentVersion == null ? getActivatedDeploymentVersion(deployment)
                    : getDeploymentVersionByVersionNo(deployment, deploymentVersion);
            if (version == null) {
                throw new HubServiceException("Deployment " + deploymentId + " has no version " + deploymentVersion);
            }
            // Templates are looked up by version id, so every session of one version shares the
            // template built for its first session.
            SessionStatisticsTemplate template = findOrCreateTemplate(deployment, version);
            // The running Version.VERSION_ID is stored with each log, and a null start date means
            // the time of this call.
            SessionStatisticsLog sessionLog = new SessionStatisticsLog(template, productType, Version.VERSION_ID, function,
                    startDate == null ? new Date() : startDate);
            // A null login leaves the auth id unset; otherwise only the 32-byte digest is stored,
            // never the login text.
            if (userLogin != null) {
                sessionLog.setAuthId(digest(userLogin));
            }
            // The id assigned by storage is both set on the log and returned; callers pass it back
            // to _findSessionStatistics.
            long id = sessionStatisticsDAO.createSessionStatistics(sessionLog);
            sessionLog.setId(id);
            return id;
        } catch (HubServiceException e) {
            throw e;
        } catch (HubRuntimeException e) {
            throw new HubServiceException("Could not record session statistics", e);
        }
    }

    /**
     * Returns the stored template of the version, or builds, stores and returns a new one.
     */
    private SessionStatisticsTemplate findOrCreateTemplate(Deployment deployment, DeploymentVersion version) throws HubRuntimeException {
        SessionStatisticsTemplate template = sessionStatisticsDAO.findTemplate(version.getId());
        if (template != null) {
            return template;
        }
        template = new SessionStatisticsTemplate(deployment.getIdentity(), version.getId());
        // The activated version takes the deployment's activated rulebase by name; any other
        // version takes its numbered rulebase, and only when that version can be activated.
        RulebaseData rulebase = version.getId() == deployment.getActivatedVersionId()
                ? rulebaseDAO.getActivatedRulebaseByDeploymentName(deployment.getName(), true)
                : rulebaseDAO.getRulebaseVersionIfActivatable(deployment.getName(), version.getDeploymentVersion());
        // With no rulebase or no data the template is still stored, with no screens, and later
        // sessions of that version reuse it as it is.
        if (rulebase != null && rulebase.hasData()) {
            List<SessionScreenTemplate> screens = StatisticsRulebase.parse(deployment.getName(), rulebase.getData()).getScreenTemplates();
            if (screens != null) {
                for (SessionScreenTemplate screen : screens) {
                    template.addScreenTemplate(screen);
                }
            }
        }
        // The template gets its storage id before it is returned, so the session log made from it
        // refers to the stored row.
        template.setId(sessionStatisticsDAO.createTemplate(template));
        return template;
    }

    /**
     * SHA-256 over the UTF-8 bytes, so the same login always gives the same digest; SHA-256 must
     * exist on every Java platform, so its absence is turned into an unchecked error.
     */
    private static byte[] digest(String value) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public SessionStatisticsLog _findSessionStatistics(Long sessionStatsId) throws HubServiceException {
        // A null id returns null without touching storage.
        if (sessionStatsId == null) {
            return null;
        }
        try {
            return sessionStatisticsDAO.findSessionStatistics(sessionStatsId);
        } catch (HubStorageException e) {
            // Storage failures are rethrown as HubServiceException naming the id.
            throw new HubServiceException("Could not read session statistics " + sessionStatsId, e);
        }
    }

    @Override
    public void _updateSessionStatistics(SessionStatisticsLog sessionStatistics) throws HubServiceException {
        try {
            // The log is written back as passed, keyed by the id it carries from creation.
            sessionStatisticsDAO.updateSessionStatistics(sessionStatistics);
        } catch (HubStorageException e) {
            throw new HubServiceException("Could not update session statistics " + sessionStatistics.getId(), e);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // Charts

    @Override
    public List<SessionStatisticsAggregate> getDeploymentSessionsUsageTrend(PermissionContext permissionContext)
            throws HubRuntimeException, HubPermissionException {
        // Only the general LIST permission is asserted here; which deployments contribute is
        // decided per deployment by the filter in visibleDeployments.
        permissionService.assertPermission(permissionContext, SecuredOperation.LIST_DEPLOYMENT_STATISTICS);
        List<SessionStatisticsAggregate> result = new ArrayList<SessionStatisticsAggregate>();
        // Aggregates are appended deployment by deployment in name order and never merged, so one
        // period can appear once per deployment.
        for (Deployment deployment : visibleDeployments(permissionContext)) {
            result.addAll(sessionStatisticsDAO.getDeploymentSessionsUsageTrend(deployment.getIdentity()));
        }
        return result;
    }

    @Override
    public List<StatisticsChart> findDeploymentOverviewStatisticsCharts(PermissionContext permissionContext)
            throws HubRuntimeException, HubPermissionException {
        permissionService.assertPermission(permissionContext, SecuredOperation.LIST_DEPLOYMENT_STATISTICS);
        List<StatisticsChart> result = new ArrayList<StatisticsChart>();
        // One chart per overview preset, numbers 1 to 4; each goes through the single-chart
        // lookup, which also asserts VIEW permission, so the caller needs both LIST and VIEW.
        for (int chartNumber = 1; chartNumber <= OVERVIEW_PRESETS.length; chartNumber++) {
            result.add(findDeploymentOverviewStatisticsChart(chartNumber, permissionContext));
        }
        return result;
    }

    @Override
    public StatisticsChart findDeploymentOverviewStatisticsChart(int chartId, PermissionContext permissionContext)
            throws HubRuntimeException, HubPermissionException {
        permissionService.assertPermission(permissionContext, SecuredOperation.VIEW_DEPLOYMENT_STATISTICS);
        // A chart saved under the number takes precedence over the preset.
        StatisticsChart chart = statisticsChartDAO.findOverviewChart(chartId);
        if (chart == null) {
            // E.g. chart 2 with nothing saved gives the WEB_SERVICES_BY_DATE preset split by
            // deployment; chart 0 or 5 gives null and the not-found exception.
            chart = defaultChart(OVERVIEW_PRESETS, chartId, Option.SERIES_DEPLOYMENT, null);
            if (chart == null) {
                throw new StatisticsChartNotFoundException("No overview chart " + chartId, chartId);
            }
        }
        return chart;
    }

    @Override
    public void saveDeploymentOverviewStatisticsChart(int chartId, StatisticsChart statisticsChart,
            PermissionContext permissionContext) throws HubRuntimeException, HubPermissionException {
        permissionService.assertPermission(permissionContext, SecuredOperation.UPDATE_DEPLOYMENT_STATISTICS_CHART);
        // An upsert by chart number: the stored chart is updated in place, otherwise a new one is
        // created; the number is not checked against the presets, so a chart saved as 5 can be
        // fetched by number but is never listed.
        StatisticsChart existing = statisticsChartDAO.findOverviewChart(chartId);
        if (existing == null) {
            statisticsChart.setId(statisticsChartDAO.createOverviewChart(chartId, statisticsChart));
        } else {
            statisticsChartDAO.updateOverviewChart(existing.getId(), statisticsChart);
            statisticsChart.setId(existing.getId());
        }
        // The passed chart ends up carrying its storage id and number, matching what the lookups
        // return.
        statisticsChart.setChartNumber(chartId);
    }

    /**
     * deploymentId is the deployment's name.
     */
    @Override
    public List<StatisticsChart> findDeploymentSpecificStatisticsCharts(String deploymentId, PermissionContext permissionContext)
            throws HubRuntimeException, HubPermissionException {
        permissionService.assertPermission(permissionContext, SecuredOperation.LIST_DEPLOYMENT_STATISTICS);
        List<StatisticsChart> result = new ArrayList<StatisticsChart>();
        // The same shape as the overview list with the deployment presets; each chart call looks
        // the deployment up again by name.
        for (int chartNumber = 1; chartNumber <= DEPLOYMENT_PRESETS.length; chartNumber++) {
            result.add(findDeploymentSpecificStatisticsChart(deploymentId, chartNumber, permissionContext));
        }
        return result;
    }

    @Override
    public StatisticsChart findDeploymentSpecificStatisticsChart(String deploymentId, int chartId,
            PermissionContext permissionContext) throws HubRuntimeException, HubPermissionException {
        permissionService.assertPermission(permissionContext, SecuredOperation.VIEW_DEPLOYMENT_STATISTICS);
        // Two checks: the operation in general, then the same operation on this deployment with
        // its collection names filled in; an unknown name fails with HubServiceException before
        // any chart lookup.
        Deployment deployment = visibleDeployment(deploymentId, SecuredOperation.VIEW_DEPLOYMENT_STATISTICS, permissionContext);
        // Charts are stored against the deployment's numeric identity, not its name.
        StatisticsChart chart = statisticsChartDAO.findDeploymentChart(deployment.getIdentity(), chartId);
        if (chart == null) {
            // The default chart is split by deployment version and is tied to the deployment's
            // identity.
            chart = defaultChart(DEPLOYMENT_PRESETS, chartId, Option.SERIES_DEPLOYMENT_VERSION, deployment.getIdentity());
            if (chart == null) {
                throw new StatisticsChartNotFoundException("No deployment chart " + chartId, deploymentId, chartId);
            }
        }
        return chart;
    }

    @Override
    public void saveDeploymentSpecificStatisticsChart(String deploymentId, int chartId, StatisticsChart statisticsChart,
            PermissionContext permissionContext) throws HubRuntimeException, HubPermissionException {
        permissionService.assertPermission(permissionContext, SecuredOperation.UPDATE_DEPLOYMENT_STATISTICS_CHART);
        // UPDATE is asserted on this deployment itself, so VIEW access to it is not enough to
        // save.
        Deployment deployment = visibleDeployment(deploymentId, SecuredOperation.UPDATE_DEPLOYMENT_STATISTICS_CHART, permissionContext);
        StatisticsChart existing = statisticsChartDAO.findDeploymentChart(deployment.getIdentity(), chartId);
        if (existing == null) {
            statisticsChart.setId(statisticsChartDAO.createDeploymentChart(deployment.getIdentity(), chartId, statisticsChart));
        } else {
            statisticsChartDAO.updateDeploymentChart(existing.getId(), statisticsChart);
            statisticsChart.setId(existing.getId());
        }
        statisticsChart.setChartNumber(chartId);
        // The passed chart is stamped with its storage id, number and deployment identity, the
        // same key it is stored under.
        statisticsChart.setDeploymentId(deployment.getIdentity());
    }

    /**
     * Builds the chart's data with the builder for its data type.
     */
    @Override
    public StatisticsData getStatisticsData(StatisticsChart statisticsChart, PermissionContext permissionContext)
            throws HubRuntimeException, HubPermissionException {
        permissionService.assertPermission(permissionContext, SecuredOperation.VIEW_DEPLOYMENT_STATISTICS);
        // The chart is used as passed with no storage lookup, so it need not have been saved; a
        // type without a builder fails in createBuilder.
        return createBuilder(statisticsChart).buildChartData();
    }

    /**
     * Each builder gets this service as its DeploymentFinder together with the statistics DAO and
     * the chart.
     */
    private StatisticsBuilder createBuilder(StatisticsChart chart) throws HubServiceException {
        StatisticsDataType type = chart.getDataType();
        if (type == StatisticsDataType.DEPLOYMENT_SESSIONS_BY_DATE) {
            return new DeploymentSessionsCreatedByDateBuilder(this, sessionStatisticsDAO, chart);
        } else if (type == StatisticsDataType.DEPLOYMENT_AGENTS_BY_DATE) {
            return new DeploymentSessionUsersByDateBuilder(this, sessionStatisticsDAO, chart);
        } else if (type == StatisticsDataType.INTERVIEWS_BY_DURATION) {
            return new DeploymentSessionsByDurationBuilder(this, sessionStatisticsDAO, chart);
        } else if (type == StatisticsDataType.INTERVIEWS_BY_LENGTH) {
            return new DeploymentSessionsByInterviewLengthBuilder(this, sessionStatisticsDAO, chart);
        } else if (type == StatisticsDataType.INTERVIEWS_BY_SCREEN_STATE) {
            return new DeploymentSessionsByInterviewScreenStateBuilder(this, sessionStatisticsDAO, chart);
        } else if (type == StatisticsDataType.INTERVIEWS_BY_SCREEN_DURATION) {
            return new DeploymentSessionsByInterviewScreenDurationBuilder(this, sessionStatisticsDAO, chart);
        }
        // Reached for a null or unlisted type; a null type prints as null in the message.
        throw new HubServiceException("Unsupported statistics data type: " + (type == null ? null : type.getName()));
    }

    /**
     * The preset's chart for the given number (from 1), with an empty series (all deployments,
     * or the deployment's activated version); null when the number has no preset.
     */
    private static StatisticsChart defaultChart(StatisticsPresetType[] presets, int chartNumber, Option series,
            Integer deploymentId) {
        // Numbers start at 1, so chart 1 uses presets[0] and anything outside 1 to presets.length
        // has no default.
        if (chartNumber < 1 || chartNumber > presets.length) {
            return null;
        }
        StatisticsChart chart = presets[chartNumber - 1].generateChart();
        chart.setChartNumber(chartNumber);
        // The overview passes null here, so only deployment defaults are tied to a deployment.
        chart.setDeploymentId(deploymentId);
        // The series names what to split by, deployment or deployment version, with no values
        // chosen.
        chart.setSeries(new OptionValue(series, new ArrayList<Object>()));
        return chart;
    }

    private List<Deployment> visibleDeployments(PermissionContext ctx) throws HubRuntimeException, HubPermissionException {
        List<Deployment> deployments = new ArrayList<Deployment>();
        // Every deployment is loaded in name order and given its collection names before the
        // filter sees it.
        for (Deployment deployment : deploymentDAO.getDeploymentsSortedByName()) {
            deployment.setCollectionNames(HubCollection.namesFromHubCollections(
                    hubCollectionDAO.getCollectionsByDeploymentId(deployment.getIdentity(), true)));
            deployments.add(deployment);
        }
        // The list returned by the filter, not the one built above, is what callers use.
        return permissionService.filterByPermission(ctx, SecuredOperation.LIST_DEPLOYMENT_STATISTICS, deployments);
    }

    private Deployment visibleDeployment(String name, SecuredOperation operation, PermissionContext ctx)
            throws HubRuntimeException, HubPermissionException {
        // Looked up by name; a missing deployment fails here, before any permission check on it.
        Deployment deployment = deploymentDAO.findDeployment(name);
        if (deployment == null) {
            throw new HubServiceException("Deployment '" + name + "' not found");
        }
        deployment.setCollectionNames(HubCollection.namesFromHubCollections(
                hubCollectionDAO.getCollectionsByDeploymentId(deployment.getIdentity(), true)));
        // The assert call's result is what callers use as the deployment.
        return permissionService.assertPermissionForTarget(ctx, operation, deployment);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // DeploymentFinder, for the chart builders

    @Override
    public Deployment findDeploymentByName(String deploymentName) throws HubStorageException {
        // Name lookup with no permission check; access is asserted by getStatisticsData before any
        // builder is made.
        return deploymentDAO.findDeployment(deploymentName);
    }

    @Override
    public Deployment findDeploymentById(int deploymentId) throws HubStorageException {
        return deploymentDAO.findDeployment(deploymentId);
    }

    @Override
    public DeploymentVersion getActivatedDeploymentVersion(Deployment deployment) throws HubStorageException {
        // A null deployment and one with no activated version both give null, so callers handle
        // them alike.
        if (deployment == null || deployment.getActivatedVersionId() == null) {
            return null;
        }
        return deploymentDAO.getDeploymentVersionById(deployment.getActivatedVersionId());
    }

    @Override
    public DeploymentVersion getDeploymentVersionByVersionNo(Deployment deployment, int versionNo) throws HubStorageException {
        // Looked up by the deployment's identity and the version number, not the version's storage
        // id; a null deployment gives null.
        return deployment == null ? null : deploymentDAO.getDeploymentVersionByNumber(deployment.getIdentity(), versionNo);
    }

    @Override
    public List<Integer> getDeploymentIds() throws HubStorageException {
        // Ids of all deployments in name order, with no permission filter.
        List<Integer> ids = new ArrayList<Integer>();
        for (Deployment deployment : deploymentDAO.getDeploymentsSortedByName()) {
            ids.add(deployment.getIdentity());
        }
        return ids;
    }
}
