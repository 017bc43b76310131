package com.oracle.determinations.hub.model;

import java.util.Comparator;
import java.util.Date;

/**
 * Sorts deployment versions by snapshot date from most recent to least recent.
 */
public class DeploymentVersionCreateDateComparator implements Comparator<DeploymentVersion> {

    @Override
    public int compare(DeploymentVersion o1, DeploymentVersion o2) {
        Date d1 = o1.getSnapshotDate();
        Date d2 = o2.getSnapshotDate();
        // note that the order of d2 and d1 are exactly as such so that most
        // recent goes first in the list and oldest goes last (reverse order)
        return d2.compareTo(d1);
    }
}
