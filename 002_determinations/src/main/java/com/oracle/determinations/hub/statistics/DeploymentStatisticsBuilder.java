/*
 * Base class for deployment statistics builders. It resolves the requested series once and hands a
 * subclass a normalized form of it. buildChartData reads the series option and its JSON list, and
 * turns the list into either deployments or deployment-version series. It then works out the id
 * list and the series range, and calls the abstract buildStatisticsData with them. An empty
 * deployment selection becomes a single "All Deployments" entry, while an empty version selection
 * falls back to the active version of the builder's own deployment. Subclasses can also read the
 * available deployment ids through the shared finder.
 */
package com.oracle.determinations.hub.statistics;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.Deployment;
import com.oracle.determinations.hub.model.LocalizableMessage;
import com.oracle.determinations.hub.model.Option;
import com.oracle.determinations.hub.model.OptionValue;
import com.oracle.determinations.hub.model.StatisticsChart;
import com.oracle.determinations.hub.model.StatisticsData;
import com.oracle.determinations.hub.model.StatisticsGroupType;
import com.oracle.determinations.util.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public abstract class DeploymentStatisticsBuilder extends StatisticsBuilder {

    private static final Logger LOGGER = Logger.getLogger(DeploymentStatisticsBuilder.class);

    private static final String JSON_KEY_DEPLOYMENT_NAME = "deploymentName";

    private static final LocalizableMessage CATEGORY_ALL_DEPLOYMENTS = new LocalizableMessage("All Deployments");
    private static final LocalizableMessage CATEGORY_ALL_VERSIONS = new LocalizableMessage("All Deployment Versions");

    private final DeploymentFinder deploymentFinder;

    public DeploymentStatisticsBuilder(DeploymentFinder deploymentFinder, StatisticsChart chart) {
        super(chart);
        this.deploymentFinder = deploymentFinder;
    }

    @Override
    public StatisticsData buildChartData() throws HubRuntimeException {
        OptionValue series = getSeries();
        Option option = series.getOption();
        // The value is cast unchecked to a list of JSON objects before the option is checked, for
        // both supported options alike.
        @SuppressWarnings("unchecked")
        List<JSONObject> value = (List<JSONObject>) series.getValue();

        // For deployment series, the ids are deployment identities in the order the names
        // resolved; the list is empty when no name resolved.
        if (option == Option.SERIES_DEPLOYMENT) {
            LOGGER.debug("Building deployment-specific chart data");
            List<Deployment> deployments = getDeploymentList(value);
            List<Integer> seriesValues = getDeploymentIds(deployments);
            StatisticsRange seriesRange = getDeploymentRange("series", deployments);
            return buildStatisticsData(Option.SERIES_DEPLOYMENT, seriesValues, seriesRange);
        }
        else if (option == Option.SERIES_DEPLOYMENT_VERSION) {
            LOGGER.debug("Building version-specific chart data");
            List<DeploymentVersionStatisticsSeries> seriesList = getDeploymentVersionSeries(value);
            List<Integer> seriesValues = getDeploymentVersionIds(seriesList);
            StatisticsRange seriesRange = getDeploymentVersionRange("series", seriesList);
            return buildStatisticsData(Option.SERIES_DEPLOYMENT_VERSION, seriesValues, seriesRange);
        }
        else {
            String message = "Unsupported series option for deployment statistics builder: " + option.getName();
            LOGGER.error(message);
            throw new HubRuntimeException(message);
        }
    }

    /**
     * Implementations receive one of the two supported options, the matching ids, and a range
     * whose entries label the series; the deployment id list may be empty.
     */
    protected abstract StatisticsData buildStatisticsData(Option seriesOption, List<Integer> seriesValues,
            StatisticsRange seriesRange) throws HubRuntimeException;

    /**
     * Removes duplicate version ids while keeping first-seen order, using a linear contains check.
     * For example, version 7 requested both by number and as the active version yields [7]. A null
     * id from an unresolved version is kept at most once.
     */
    private static final List<Integer> getDeploymentVersionIds(
            List<DeploymentVersionStatisticsSeries> seriesList) {
        List<Integer> result = new ArrayList<Integer>();

        for (DeploymentVersionStatisticsSeries series : seriesList) {
            Integer versionId = series.getDeploymentVersionId();
            if (!result.contains(versionId))
                result.add(versionId);
        }

        return result;
    }

    /**
     * Duplicates are not removed here, so a deployment named twice contributes its identity twice.
     */
    private static final List<Integer> getDeploymentIds(List<Deployment> deployments) {
        List<Integer> result = new ArrayList<Integer>();

        for (Deployment deployment : deployments)
            result.add(deployment.getIdentity());

        return result;
    }

    /**
     * An empty list becomes a one-entry map range with a null key labelled "All Deployment
     * Versions".
     */
    private static final StatisticsRange getDeploymentVersionRange(String name,
            List<DeploymentVersionStatisticsSeries> seriesList) {
        return seriesList.isEmpty() ?
                new StatisticsMapRange(name, StatisticsGroupType.LOCALIZABLE_MESSAGE,
                        new Object[] { null }, new Object[] { CATEGORY_ALL_VERSIONS }) :
                new StatisticsDeploymentVersionRange(name, seriesList);
    }

    /**
     * An empty list becomes one series with a null key labelled "All Deployments"; otherwise each
     * resolved deployment is its own series.
     */
    private static final StatisticsRange getDeploymentRange(String name, List<Deployment> deployments) {
        if (deployments.isEmpty())
            return new StatisticsMapRange(name, StatisticsGroupType.LOCALIZABLE_MESSAGE,
                    new Object[] { null },
                    new Object[] { CATEGORY_ALL_DEPLOYMENTS });
        else
            return new StatisticsDeploymentRange(name, deployments);
    }

    /**
     * Each entry's "deploymentName" is looked up by name, and names that resolve to null are
     * dropped without error.
     */
    private List<Deployment> getDeploymentList(List<JSONObject> seriesList) throws HubStorageException {
        List<Deployment> result = new ArrayList<Deployment>();

        for (JSONObject next : seriesList) {
            Deployment deployment = deploymentFinder.findDeploymentByName(
                    next.getString(JSON_KEY_DEPLOYMENT_NAME));
            if (deployment != null)
                result.add(deployment);
        }

        return result;
    }

    /**
     * Same resolution as in the interview-screen builder: factory results are kept, and an empty
     * result falls back to a dynamic ACTIVE series for the deployment found by getDeploymentId().
     */
    private List<DeploymentVersionStatisticsSeries> getDeploymentVersionSeries(
            List<JSONObject> jsonSeriesList) throws HubRuntimeException {

        List<DeploymentVersionStatisticsSeries> result = new ArrayList<DeploymentVersionStatisticsSeries>();

        for (JSONObject jsonSeries : jsonSeriesList) {
            DeploymentVersionStatisticsSeries series =
                    DeploymentVersionStatisticsSeries.getDeploymentVersionStatisticsSeries(deploymentFinder, jsonSeries);
            if (series != null)
                result.add(series);
        }

        if (result.size() == 0) {
            LOGGER.debug("No deployment versions specified. Defaulting to active deployment");

            Deployment defaultDeployment = deploymentFinder.findDeploymentById(getDeploymentId());
            DeploymentVersionStatisticsSeries series =
                    DeploymentVersionStatisticsSeries.getDynamicDeploymentVersionStatisticsSeries(
                            deploymentFinder, defaultDeployment.getName(), DynamicDeploymentVersionStatisticsSeries.State.ACTIVE);

            if (series != null)
                result.add(series);
        }

        return result;
    }

    /**
     * Queries the finder on every call; no result is cached.
     */
    protected List<Integer> getAvailableDeploymentIds() throws HubStorageException {
        return deploymentFinder.getDeploymentIds();
    }
}
