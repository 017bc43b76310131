/*
 * Stand-in for the rules engine host: a named item of the model (an attribute or a relationship)
 * owned by an entity.
 */
package com.oracle.determinations.engine;

public interface ModelItem
{
    String getName();

    Entity getEntity();
}
