/*
 * Stand-in for the interview engine host: what a resolver tells the engine about a rulebase: its
 * identifier, name and metadata.
 */
package com.oracle.determinations.interview.engine;

import java.util.Map;

public class RulebaseInfo
{
    private final RulebaseIdentifier canonicalIdentifier;
    private final String name;
    private final Map<String, Object> metadata;

    public RulebaseInfo(RulebaseIdentifier canonicalIdentifier, String name, Map<String, Object> metadata)
    {
        this.canonicalIdentifier = canonicalIdentifier;
        this.name = name;
        this.metadata = metadata;
    }

    public RulebaseIdentifier getCanonicalIdentifier()
    {
        return canonicalIdentifier;
    }

    public String getName()
    {
        return name;
    }

    public Map<String, Object> getMetadata()
    {
        return metadata;
    }
}
