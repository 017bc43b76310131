/*
 * Stand-in for the rules engine host: the contract of a handler that supplies instances of entities
 * from an external system. Plain: a marker, since nothing in the build drives external entities.
 */
package com.oracle.determinations.engine;

public interface ExternalEntityHandler
{
}
