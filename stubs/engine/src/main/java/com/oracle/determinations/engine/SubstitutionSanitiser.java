// Stand-in for the rules engine host: plain, only the members the project calls.
package com.oracle.determinations.engine;

/**
 * Stand-in for the rules engine's hook that cleans substituted values before they are put into
 * text.
 */
public interface SubstitutionSanitiser {
    String sanitise(String rawValue);
}
