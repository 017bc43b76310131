/*
 * Rendering contract; both renderers call only mergeTemplate, with "screen.vm" and their assembled
 * properties, to obtain HTML.
 */
package com.oracle.determinations.interview.web.common.templatingengine;

import com.oracle.determinations.util.OPAExtendedProperties;

public interface TemplatingEngine {
    public String mergeTemplate(final String templateName, final OPAExtendedProperties properties);
    public String evaluate(final OPAExtendedProperties context,
                                 final String expression);
}
