package com.oracle.determinations.util.http;

import java.util.Map;

/**
 * Defines an object as matched for the QValueHelper.
 *
 */
public interface QValueMatcher<T extends QValueMatcher> {

    /**
     * Get the target that this value represents.
     *
     * @return target of the value
     */
    String getValue();

    /**
     * Get the requested match quality parameter [0,1]. This is usually the q parameter of the value
     *
     * @return match quality specified by the object
     */
    float getMatchQ();

    /**
     * Returns the other parameters of the value.
     *
     * @return parameters of the object
     */
    Map<String, String> getParameters();

    /**
     * Compares the supplied object and return the number of components
     * matched in the object.
     *
     * The matching is defined by the object and gives a hint to the QValueHelper.
     *
     * @param other object to check
     *
     * @return number of components matched
     */
    int componentsMatched(T other);

}
