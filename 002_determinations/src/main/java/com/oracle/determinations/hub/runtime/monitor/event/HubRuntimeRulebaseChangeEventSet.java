package com.oracle.determinations.hub.runtime.monitor.event;

import com.oracle.determinations.hub.model.RulebaseData;

import java.util.Map;

/**
 * A event describing the state of {@link RulebaseData} data stored in the database.
 *
 */
public class HubRuntimeRulebaseChangeEventSet {

    /**
     * The rulebases being changed
     */
    private final Map<String, RulebaseData> activeRulebases;

    /**
     * The map is kept as is, not copied, so it is shared with whoever built it.
     */
    public HubRuntimeRulebaseChangeEventSet(Map<String, RulebaseData> activeRulebases) {
        // A null map is rejected, but an empty map, meaning no active rulebases, is allowed.
        if (activeRulebases == null)
            throw new IllegalArgumentException("activeRulebases should not be null");

        this.activeRulebases = activeRulebases;
    }

    public Map<String, RulebaseData> getActiveRulebases() {
        return activeRulebases;
    }

}
