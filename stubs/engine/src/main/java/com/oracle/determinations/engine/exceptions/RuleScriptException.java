/*
 * Stand-in for the rules engine host: a rule script failed; names the script source and line.
 */
package com.oracle.determinations.engine.exceptions;

public class RuleScriptException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public final String source;
    public final int line;

    public RuleScriptException(String message, String source, int line)
    {
        super(message);
        this.source = source;
        this.line = line;
    }

    public String getSource()
    {
        return source;
    }

    public int getLine()
    {
        return line;
    }
}
