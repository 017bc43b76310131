/*
 * Builds an ordered, iterable set of statistics groups for a named range, with one group per
 * distinct screen template. The constructor turns each template into a group keyed by its order
 * and title and stores it in a map. It then sorts the map's groups by template order and GUID.
 * first, hasNext and next walk that sorted list with a shared cursor, so first() must be called to
 * restart a pass. buildGroup makes a group for one value without adding it to the range.
 */
package com.oracle.determinations.hub.statistics;

import com.oracle.determinations.hub.model.SessionScreenTemplate;
import com.oracle.determinations.hub.model.StatisticsGroup;
import com.oracle.determinations.hub.model.StatisticsGroupType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class StatisticsScreenTemplateRange implements StatisticsRange {
    private static final Logger LOGGER =
	    Logger.getLogger(StatisticsScreenTemplateRange.class);

    /**
     * Casts each group's object value to a screen template, so it only works on groups built by
     * this class.
     */
    private class ScreenTemplateGroupComparator
	    implements Comparator<StatisticsGroup> {

	@Override
	public int compare(StatisticsGroup g1, StatisticsGroup g2) {
	    SessionScreenTemplate t1 = (SessionScreenTemplate) g1
		    .getObjectValue();
	    SessionScreenTemplate t2 = (SessionScreenTemplate) g2
		    .getObjectValue();

	    int result = t1.getOrder() - t2.getOrder();
	    if (result == 0) {
		// Equal orders fall back to GUID so ties sort the same way each time.
		result = t1.getGuid().compareTo(t2.getGuid());
	    }

	    return result;
	}
    }

    private final Map<String, StatisticsGroup> valuesByKey =
	    new HashMap<String, StatisticsGroup>();
    private final List<StatisticsGroup> valuesInOrder =
	    new ArrayList<StatisticsGroup>();
    private final String name;
    private int pos = 0;

    public StatisticsScreenTemplateRange(String name,
	    List<SessionScreenTemplate> screenTemplates) {
	this.name = name;

	for (SessionScreenTemplate screenTemplate : screenTemplates) {
	    StatisticsGroup group =
		    buildStatisticsGroupFromScreenTemplate(screenTemplate);

	    LOGGER.debug("Adding screen group: hash = " + group.getHashKey()
		    + ", name: " + screenTemplate.getTitle());

	    // A later template with the same order and title replaces the earlier group, leaving one
	    // group per key.
	    valuesByKey.put(group.getHashKey(), group);
	}

	// HashMap iteration order is unspecified, so the sort that follows sets the real order.
	valuesInOrder.addAll(valuesByKey.values());
	Collections.sort(valuesInOrder, new ScreenTemplateGroupComparator());
    }

    private StatisticsGroup buildStatisticsGroupFromScreenTemplate(
	    SessionScreenTemplate screenTemplate) {

	String hashKey = generateHashKey(screenTemplate);
	String display = generateDisplayValue(screenTemplate);

	return new StatisticsGroup(name, StatisticsGroupType.SCREEN,
		screenTemplate, display, hashKey);
    }

    private static final String
	    generateHashKey(SessionScreenTemplate template) {
	String result = null;
	if (template != null) {
	    // Order 3 with title "Intro" gives the key "[order]3[name]Intro".
	    result = "[order]" + template.getOrder() + "[name]"
		    + template.getTitle();
	}
	return result;
    }

    private static final String generateDisplayValue(
	    SessionScreenTemplate template) {
	String result = null;
	if (template != null) {
	    // The label is one-based, so order 0 with title "Intro" shows as "1: Intro".
	    result = (template.getOrder() + 1) + ": " + template.getTitle();
	}
	return result;
    }

    @Override
    public void first() {
	pos = 0;
    }

    @Override
    public boolean hasNext() {
	return pos < valuesInOrder.size();
    }

    @Override
    public StatisticsGroup next() {
	// Reads at the cursor and then advances it; calling past the end makes ArrayList.get throw, so
	// callers check hasNext first.
	return valuesInOrder.get(pos++);
    }

    @Override
    public StatisticsGroup buildGroup(Object value) {
	// A null value fails this check and is rejected the same way as a wrong type.
	if (value instanceof SessionScreenTemplate) {
	    return buildStatisticsGroupFromScreenTemplate(
		    (SessionScreenTemplate) value);
	} else {
	    throw new IllegalArgumentException(
		    "Value must be a screen template: " + value);
	}
    }
}
