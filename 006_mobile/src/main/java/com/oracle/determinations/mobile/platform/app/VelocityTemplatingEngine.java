/*
 * Renders interview templates with a private Velocity engine. The engine is configured once in the
 * constructor to read templates through TemplateResourceLoaderShim, which receives the
 * application's resource loader as a property. mergeTemplate renders a named template and evaluate
 * renders inline template text; both use the map of the given properties as the context and return
 * the output as a string.
 */
package com.oracle.determinations.mobile.platform.app;

import com.oracle.determinations.interview.web.common.resources.ApplicationResourceLoader;
import com.oracle.determinations.interview.web.common.templatingengine.TemplatingEngine;
import com.oracle.determinations.interview.web.common.templatingengine.local.TemplateResourceLoaderShim;
import com.oracle.determinations.util.OPAExtendedProperties;

import java.io.StringWriter;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;

/**
 * The templating engine of the interview pages on the device: Velocity, reading its templates
 * through the application's resource loader.
 */
public class VelocityTemplatingEngine implements TemplatingEngine {

  private static final String LOADER_NAME = "application";

  private final VelocityEngine velocity = new VelocityEngine();

  public VelocityTemplatingEngine(ApplicationResourceLoader resourceLoader) {
    // A single loader name ties the next three property keys to the loader registered here.
    velocity.setProperty(RuntimeConstants.RESOURCE_LOADER, LOADER_NAME);
    velocity.setProperty(LOADER_NAME + ".resource.loader.class", TemplateResourceLoaderShim.class.getName());
    velocity.setProperty(LOADER_NAME + ".resource.loader." + TemplateResourceLoaderShim.DELEGATE_PROP, resourceLoader);
    // Velocity's own template cache is switched on only when the resource loader caches. Otherwise
    // every merge reads the template again through the loader.
    velocity.setProperty(LOADER_NAME + ".resource.loader.cache", Boolean.toString(resourceLoader.isCaching()));
    velocity.setProperty(RuntimeConstants.INPUT_ENCODING, "UTF-8");
    // NullLogChute drops all of Velocity's log output.
    velocity.setProperty(RuntimeConstants.RUNTIME_LOG_LOGSYSTEM_CLASS, "org.apache.velocity.runtime.log.NullLogChute");
    // Velocity reads its properties during init, so every setProperty call has to come before this
    // line.
    velocity.init();
  }

  public String mergeTemplate(final String templateName, final OPAExtendedProperties properties) {
    StringWriter out = new StringWriter();
    // Both the template and the output are handled as UTF-8, matching the input encoding set
    // above.
    velocity.mergeTemplate(templateName, "UTF-8", new VelocityContext(properties.getMap()), out);
    return out.toString();
  }

  public String evaluate(final OPAExtendedProperties context, final String expression) {
    StringWriter out = new StringWriter();
    // "evaluate" is the name Velocity uses for this inline template in its error messages.
    velocity.evaluate(new VelocityContext(context.getMap()), out, "evaluate", expression);
    return out.toString();
  }

}
