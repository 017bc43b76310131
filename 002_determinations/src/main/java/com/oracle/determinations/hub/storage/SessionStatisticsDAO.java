/*
 * Declares the storage operations for session statistics: a per-deployment template, individual
 * session log records that are created and later updated, and a family of aggregate queries that
 * return lists of SessionStatisticsAggregate. Most aggregate queries share one filter shape, made
 * of deployment ids, a set of answer-visibility options, a start and end Date and a list of cbIds,
 * and they differ in what they group by. Every operation reports storage failures as
 * HubStorageException, so callers handle a single checked exception type.
 */
package com.oracle.determinations.hub.storage;

import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.Option;
import com.oracle.determinations.hub.model.SessionStatisticsAggregate;
import com.oracle.determinations.hub.model.SessionStatisticsLog;
import com.oracle.determinations.hub.model.SessionStatisticsTemplate;

import java.util.Date;
import java.util.List;
import java.util.Set;

public interface SessionStatisticsDAO
{
    public SessionStatisticsTemplate findTemplate(
        final int deploymentId)
    throws HubStorageException;

    public int createTemplate(
        final SessionStatisticsTemplate template)
    throws HubStorageException;

    /**
     * Looks up a log record by a long key, the same type that createSessionStatistics returns,
     * while templates are keyed by an int deployment id.
     */
    public SessionStatisticsLog findSessionStatistics(
        final long id)
    throws HubStorageException;

    public long createSessionStatistics(
        final SessionStatisticsLog stats)
    throws HubStorageException;

    /**
     * Takes only the SessionStatisticsLog, so the record to change has to be identified from the
     * object itself.
     */
    public void updateSessionStatistics(
        final SessionStatisticsLog stats)
    throws HubStorageException;

    public Date findEarliestSessionStatisticsDate()
    throws HubStorageException;

    /**
     * Takes only a deployment id, without the date range or visibility filters that the other
     * aggregate queries accept.
     */
    public List<SessionStatisticsAggregate> getDeploymentSessionsUsageTrend(
        final int deploymentId)
    throws HubStorageException;

    public List<SessionStatisticsAggregate> aggregateSessionsByDate(
        final Option dateInterval,
        final List<Integer> deploymentIds,
        final Option sessionType,
        final Set<Option> answerVisibilities,
        final Date start,
        final Date end,
        final List<Integer> cbIds)
    throws HubStorageException;

    /**
     * Legacy-data variant of the by-date aggregation, with no dateInterval option and no cbIds
     * list, so the caller cannot choose the grouping interval here.
     */
    public List<SessionStatisticsAggregate> aggregateSessionsByDateFromLegacyData(
        final List<Integer> deploymentIds,
        final Option sessionType,
        final Set<Option> answerVisibilities,
        final Date start,
        final Date end)
    throws HubStorageException;

    public List<SessionStatisticsAggregate> aggregateSessionsByDuration(
        final Option unit,
        final List<Integer> deploymentIds,
        final Option sessionType,
        final Set<Option> answerVisibilities,
        final Date start,
        final Date end,
        final List<Integer> cbIds)
    throws HubStorageException;

    /**
     * The interview-based aggregations take no sessionType option, unlike the session date and
     * duration queries above.
     */
    public List<SessionStatisticsAggregate> aggregateSessionsByInterviewLength(
        final Option unit,
        final List<Integer> deploymentIds,
        final Set<Option> answerVisibilities,
        final Date start,
        final Date end,
        final List<Integer> cbIds)
    throws HubStorageException;

    public List<SessionStatisticsAggregate> aggregateSessionsByInterviewScreenState(
        final Option unit,
        final List<Integer> deploymentIds,
        final Set<Option> answerVisibilities,
        final Date start,
        final Date end,
        final List<Integer> cbIds)
    throws HubStorageException;

    public List<SessionStatisticsAggregate> aggregateSessionsByInterviewScreenDuration(
        final Option unit,
        final List<Integer> deploymentIds,
        final Set<Option> answerVisibilities,
        final Date start,
        final Date end,
        final List<Integer> cbIds)
    throws HubStorageException;

    public List<SessionStatisticsAggregate> aggregateUsersByDate(
        final Option unit,
        final List<Integer> deploymentIds,
        final Option type,
        final Set<Option> answerVisibilities,
        final Date start,
        final Date end,
        final List<Integer> cbIds)
    throws HubStorageException;

    /**
     * Legacy counterpart of aggregateUsersByDate, again without the unit option and the cbIds
     * list.
     */
    public List<SessionStatisticsAggregate> aggregateLegacyDataUsersByDate(
        final List<Integer> deploymentIds,
        final Option type,
        final Set<Option> answerVisibilities,
        final Date start,
        final Date end)
    throws HubStorageException;
}
