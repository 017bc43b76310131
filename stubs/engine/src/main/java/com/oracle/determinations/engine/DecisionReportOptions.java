/*
 * Stand-in for the rules engine host: what a decision report includes.
 */
package com.oracle.determinations.engine;

public final class DecisionReportOptions
{
    /** Only the nodes relevant to the decision. */
    public static final DecisionReportOptions RELEVANT = new DecisionReportOptions(false, false);

    private final boolean invisible;
    private final boolean silent;

    private DecisionReportOptions(boolean invisible, boolean silent)
    {
        this.invisible = invisible;
        this.silent = silent;
    }

    /** Options that also include (or leave out) attributes marked invisible. */
    public DecisionReportOptions withInvisible(boolean include)
    {
        return new DecisionReportOptions(include, silent);
    }

    /** Options that also include (or leave out) attributes marked silent. */
    public DecisionReportOptions withSilent(boolean include)
    {
        return new DecisionReportOptions(invisible, include);
    }
}
