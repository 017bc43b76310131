/*
 * Stand-in for the rules engine host: the value of an attribute that is known to be uncertain.
 */
package com.oracle.determinations.engine;

import java.io.Serializable;

public final class Uncertain implements Serializable
{
    private static final long serialVersionUID = 1L;

    public static final Uncertain INSTANCE = new Uncertain();

    private Uncertain()
    {
    }

    private Object readResolve()
    {
        return INSTANCE;
    }

    @Override
    public String toString()
    {
        return "uncertain";
    }
}
