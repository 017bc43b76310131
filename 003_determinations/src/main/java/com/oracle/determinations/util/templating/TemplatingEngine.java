/*
 * Renders templates against a caller-supplied TemplateContext, using one TemplateCache that the
 * constructor builds from the base directory and the two loading flags. Every evaluate and merge
 * call first hands that cache to the context. It then either evaluates raw template text through
 * the context, or fetches a named template from the cache and applies it. The result comes back as
 * a String, or is written to a Writer with a boolean returned by the context or template. Any
 * Exception is logged at debug level and turned into an empty string or false.
 */
package com.oracle.determinations.util.templating;

import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base class for template engines; templates are loaded through a shared template cache.
 * 
 */
public abstract class TemplatingEngine {

    //
    // Logging
    //
    private static final Logger log = LogManager.getLogger(TemplatingEngine.class);

    //
    // Member variables
    //

    private final TemplateCache m_Cache;

    //
    // Constructor
    //

    protected TemplatingEngine(String baseTemplateDir, boolean cacheTemplates, boolean loadFromClasspath) {
        m_Cache = new TemplateCache(baseTemplateDir, cacheTemplates, loadFromClasspath);
    }

    //
    // Evaluation API
    //

    public String evaluate(String templateContent, TemplateContext context) {
        try {
            // The cache is set on the context before evaluation on every path, so each call
            // modifies the context it is given.
            context.setCache(m_Cache);
            return context.evaluate(templateContent);
        } catch (Exception e) {
            log.debug("Cannot evaluate template content", e);
            return "";
        }
    }

    public boolean evaluate(String templateContent, TemplateContext context, Writer writer) {
        try {
            context.setCache(m_Cache);
            return context.evaluate(templateContent, writer);
        } catch (Exception e) {
            log.debug("Cannot evaluate template content", e);
            return false;
        }
    }

    public String merge(String templateName, TemplateContext context) {
        // Merges that name no charset fetch the template as ISO-8859-1, and mergeUtf8 is the UTF-8
        // shortcut for the Writer form.
        return merge(templateName, context, StandardCharsets.ISO_8859_1);
    }

    public String merge(String templateName, TemplateContext context, Charset charset) {
        try {
            context.setCache(m_Cache);
            Template template = m_Cache.getTemplate(templateName, charset);
            return template.apply(context).toString();
        } catch (Exception e) {
            log.debug("Cannot merge template '" + templateName + "'", e);
            return "";
        }
    }

    public boolean merge(String templateName, TemplateContext context, Writer writer) {
        return merge(templateName, context, StandardCharsets.ISO_8859_1, writer);
    }

    public boolean merge(String templateName, TemplateContext context, Charset charset, Writer writer) {
        try {
            context.setCache(m_Cache);
            Template template = m_Cache.getTemplate(templateName, charset);
            return template.apply(context, writer);
        } catch (Exception e) {
            log.debug("Cannot merge template '" + templateName + "'", e);
            return false;
        }
    }

    public boolean mergeUtf8(String templateName, TemplateContext context, Writer writer) {
        return merge(templateName, context, StandardCharsets.UTF_8, writer);
    }
}
