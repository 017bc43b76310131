/*
 * Orders persistence objects by one named property, using natural ordering when both values are
 * Comparable and treating the pair as equal otherwise.
 */
package oracle.apps.crm.vertical.cg.ui.utils;

import java.util.Comparator;

import oracle.apps.mobile.persistence.PersistenceObject;

public class PersistenceObjectComparator implements Comparator<PersistenceObject> {

    public PersistenceObjectComparator(String comparablePropertyName) {
        this.comparablePropertyName = comparablePropertyName;
    }

    String comparablePropertyName;

    @Override
    public int compare(PersistenceObject o1, PersistenceObject o2) {
        Object value1 = o1.get(comparablePropertyName);
        Object value2 = o2.get(comparablePropertyName);
        // A null or non-Comparable value on either side compares equal to anything. Values of
        // different Comparable types, such as Integer and String, can throw ClassCastException.
        if (null != value1 && null != value2 && value1 instanceof Comparable && value2 instanceof Comparable) {
            return ((Comparable)value1).compareTo((Comparable)value2);
        }
        return 0;
    }

}
