package com.oracle.determinations.hub.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The aggregation type that will be applied to a model's root attribute.
 *
 */
public final class AggregationType {

    /**
     * The constructor is private, so these are the only instances and comparing them with == is
     * reliable.
     */
    public static final AggregationType SUM = new AggregationType("sum");
    public static final AggregationType COUNT = new AggregationType("count");
    public static final AggregationType AVERAGE = new AggregationType("average");

    private final String name;

    private AggregationType(String strName) {
        this.name = strName;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Gets a list of AggregationType constants valid for the given attribute
     * type.
     * <p>
     * Note that the list is not in any particular order.
     * 
     * @param attributeType
     *            attribute type constant from class Attribute
     * @return a list of AggregationType
     */
    public static List<AggregationType> getAggregationTypes(byte attributeType) {
    	
        // A new list is built on each call, so callers may change it.
        List<AggregationType> result = new ArrayList<AggregationType>();
        
        // Attribute type codes 4, 8 and 12 get SUM and AVERAGE. Every other code, unknown ones
        // included, gets only COUNT, so the two groups never mix.
        switch (attributeType) {
        case 4:
        case 8:
        case 12:
            result.add(SUM);
            result.add(AVERAGE);
            break;
        default:
            result.add(COUNT);
        }
        
        return result;
    }

}
