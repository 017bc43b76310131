/*
 * Stand-in for the interview engine host: how an instance identifier names its instance.
 */
package com.oracle.determinations.interview.engine.data.model;

public enum InstanceIdentifierType
{
    InstanceName, IdentifyingAttribute, IdentifyingRelationship
}
