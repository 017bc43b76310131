/*
 * Stand-in for the rules engine host: the sentence forms an attribute text can be given in.
 */
package com.oracle.determinations.engine;

public enum SentenceForm
{
    TEXT
}
