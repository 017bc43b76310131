/*
 * Stand-in for the interview engine host: the identifier of a rulebase (name, possibly with a
 * version), as rulebase resolvers hand it to the engine.
 */
package com.oracle.determinations.interview.engine;

public class RulebaseIdentifier
{
    public final String id;

    public RulebaseIdentifier(String id)
    {
        this.id = id;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof RulebaseIdentifier && ((RulebaseIdentifier) o).id.equals(id);
    }

    @Override
    public int hashCode()
    {
        return id.hashCode();
    }

    @Override
    public String toString()
    {
        return id;
    }
}
