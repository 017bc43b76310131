/*
 * Stand-in for the rules engine host: the cardinality of a relationship (compared by identity).
 */
package com.oracle.determinations.engine;

public final class RelationshipType
{
    public static final RelationshipType ONE_TO_ONE = new RelationshipType("one-to-one");
    public static final RelationshipType ONE_TO_MANY = new RelationshipType("one-to-many");
    public static final RelationshipType MANY_TO_ONE = new RelationshipType("many-to-one");
    public static final RelationshipType MANY_TO_MANY = new RelationshipType("many-to-many");

    private final String name;

    private RelationshipType(String name)
    {
        this.name = name;
    }

    @Override
    public String toString()
    {
        return name;
    }
    /* ADDED-BY-005: members the web interview library calls */
    public String getName()
    {
        return name;
    }

    /** Whether a source instance has at most one target. */
    public boolean isSingleTarget()
    {
        return this == ONE_TO_ONE || this == MANY_TO_ONE;
    }
}
