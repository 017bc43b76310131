/*
 * Stand-in for the interview engine host: an error whose message is already in the user's language.
 */
package com.oracle.determinations.interview.engine.data.error;

public interface LocalisedError extends Error
{
}
