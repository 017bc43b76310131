/*
 * Stand-in for the interview engine host: a rulebase's information with the stream of its
 * compiled data.
 */
package com.oracle.determinations.interview.engine;

import java.io.InputStream;

public class RulebaseInfoStream
{
    private final RulebaseInfo info;
    private final InputStream stream;

    public RulebaseInfoStream(RulebaseInfo info, InputStream stream)
    {
        this.info = info;
        this.stream = stream;
    }

    public RulebaseInfo getInfo()
    {
        return info;
    }

    public InputStream getStream()
    {
        return stream;
    }
}
