/*
 * Stand-in for the rules engine host: decides which entities, attributes and relationships a session
 * export writes.
 */
package com.oracle.determinations.engine.xds;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Relationship;

public interface SessionExportFilter
{
    boolean accept(EntityInstance entityInstance, Attribute attribute);

    boolean accept(EntityInstance entityInstance, Relationship relationship);

    boolean accept(EntityInstance entityInstance, Entity entity);
}
