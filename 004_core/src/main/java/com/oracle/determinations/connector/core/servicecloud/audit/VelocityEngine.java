/*
 * Wraps a Velocity engine set to find templates on the classpath, keep them after the first parse,
 * read and write UTF-8 and log through java.util.logging. evaluate loads a template by name,
 * merges it with the context into the writer and turns any failure into a
 * ServiceCloudConnectorError.
 */
package com.oracle.determinations.connector.core.servicecloud.audit;

import com.oracle.determinations.connector.core.servicecloud.exception.ServiceCloudConnectorError;

import java.io.Writer;
import java.util.Properties;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.log.JdkLogChute;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

/**
 * Merges the connector's Velocity templates (such as the audit report), which are loaded from the
 * classpath by name and kept once parsed.
 */
public class VelocityEngine
{
    private final org.apache.velocity.app.VelocityEngine engine;

    public VelocityEngine()
    {
        Properties props = new Properties();
        props.setProperty(RuntimeConstants.RESOURCE_LOADER, "classpath");
        props.setProperty("classpath.resource.loader.class", ClasspathResourceLoader.class.getName());
        // With caching on, each template name is parsed once and reused on later calls.
        props.setProperty("classpath.resource.loader.cache", "true");
        props.setProperty(RuntimeConstants.INPUT_ENCODING, "UTF-8");
        props.setProperty(RuntimeConstants.OUTPUT_ENCODING, "UTF-8");
        props.setProperty(RuntimeConstants.RUNTIME_LOG_LOGSYSTEM_CLASS, JdkLogChute.class.getName());
        engine = new org.apache.velocity.app.VelocityEngine(props);
    }

    /**
     * Merges the named classpath template with the context into the writer.
     *
     * @throws ServiceCloudConnectorError when the template can not be found, parsed or merged
     */
    public void evaluate(String templateName, VelocityContext context, Writer writer)
    {
        try
        {
            Template template = engine.getTemplate(templateName, "UTF-8");
            template.merge(context, writer);
            // Flushing pushes buffered output into the writer before returning, so a caller can
            // read the result straight away.
            writer.flush();
        }
        catch (Exception ex)
        {
            // Missing templates, parse errors and write failures all become one INTERNAL_ERROR,
            // and the original exception is kept as the cause.
            throw new ServiceCloudConnectorError(ServiceCloudConnectorError.INTERNAL_ERROR, "Error merging template '" + templateName + "': " + ex.getMessage(), ex);
        }
    }
}
