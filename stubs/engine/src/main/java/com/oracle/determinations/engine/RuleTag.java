/*
 * Stand-in for the rules engine host: a tag attached to the rule that proved a decision.
 */
package com.oracle.determinations.engine;

public class RuleTag
{
    private final String tag;

    public RuleTag(String tag)
    {
        this.tag = tag;
    }

    public String getTag()
    {
        return tag;
    }
}
