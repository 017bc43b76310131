/*
 * Wraps one HubFeatureSet for feature-set listeners; the reference is fixed at construction and
 * getFeatureSet returns it unchanged.
 */
package com.oracle.determinations.hub.runtime.monitor.event;

import com.oracle.determinations.hub.model.HubFeatureSet;

/**
 * A event carrying the current Hub feature set.
 */
public class HubRuntimeFeatureSetChangeEvent {

    private final HubFeatureSet featureSet;

    public HubRuntimeFeatureSetChangeEvent(HubFeatureSet featureSet) {
        this.featureSet = featureSet;
    }

    public HubFeatureSet getFeatureSet() {
        return featureSet;
    }

}
