/*
 * Stand-in for the web platform's templating engine: Velocity 1.7, loading templates through 005's
 * TemplateResourceLoaderShim from an application resource loader. Template properties are put into the
 * Velocity context by name.
 */
package com.oracle.determinations.web.platform.templatingengine;

import com.oracle.determinations.interview.web.common.exceptions.error.TemplateParseError;
import com.oracle.determinations.interview.web.common.resources.ApplicationResourceLoader;
import com.oracle.determinations.interview.web.common.templatingengine.TemplatingEngine;
import com.oracle.determinations.interview.web.common.templatingengine.local.TemplateResourceLoaderShim;
import com.oracle.determinations.util.OPAExtendedProperties;

import java.io.StringWriter;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

public class VelocityTemplatingEngine implements TemplatingEngine
{
    private final VelocityEngine engine = new VelocityEngine();

    public VelocityTemplatingEngine(ApplicationResourceLoader loader)
    {
        engine.setProperty("resource.loader", "app");
        engine.setProperty("app.resource.loader.class", TemplateResourceLoaderShim.class.getName());
        engine.setProperty("app.resource.loader." + TemplateResourceLoaderShim.DELEGATE_PROP, loader);
        engine.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.NullLogChute");
        try
        {
            engine.init();
        }
        catch (Exception ex)
        {
            throw new IllegalStateException("Can not start Velocity", ex);
        }
    }

    private static VelocityContext toContext(OPAExtendedProperties properties)
    {
        VelocityContext ctx = new VelocityContext();
        if (properties != null)
        {
            for (Map.Entry<String, Object> e : properties.getMap().entrySet())
            {
                ctx.put(e.getKey(), e.getValue());
            }
        }
        return ctx;
    }

    public String mergeTemplate(String templateName, OPAExtendedProperties properties)
    {
        StringWriter out = new StringWriter();
        try
        {
            engine.mergeTemplate(templateName, "UTF-8", toContext(properties), out);
        }
        catch (Exception ex)
        {
            throw new TemplateParseError(templateName, ex);
        }
        return out.toString();
    }

    public String evaluate(OPAExtendedProperties context, String expression)
    {
        StringWriter out = new StringWriter();
        try
        {
            engine.evaluate(toContext(context), out, "expression", expression);
        }
        catch (Exception ex)
        {
            throw new TemplateParseError("expression", ex);
        }
        return out.toString();
    }
}
