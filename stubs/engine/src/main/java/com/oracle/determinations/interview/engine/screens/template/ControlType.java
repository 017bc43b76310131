/*
 * Stand-in for the interview engine host: the kinds of screen control a template can declare.
 */
package com.oracle.determinations.interview.engine.screens.template;

public enum ControlType
{
    LABEL, IMAGE, INPUT, REFERENCE_RELATIONSHIP, ENTITY_COLLECT, ENTITY_GROUP, ENTITY_INSTANCE, CONTAINER,
    EXPLANATION, DOCUMENT, SIGNATURE, ATTACHMENT, CAPTCHA
}
