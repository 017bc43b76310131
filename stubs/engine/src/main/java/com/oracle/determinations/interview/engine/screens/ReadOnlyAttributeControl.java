/*
 * Stand-in for the interview engine host: a control that shows an attribute value it does not collect.
 */
package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.interview.engine.screens.template.WhatIfType;

public interface ReadOnlyAttributeControl
{
    WhatIfType getWhatIfExpressionType();
}
