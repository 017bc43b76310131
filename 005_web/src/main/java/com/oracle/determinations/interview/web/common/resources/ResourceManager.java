/*
 * Serves configuration, static resources and message services for one interview. It checks the
 * rulebase's own files first and falls back to the application-wide loader, or uses only that
 * loader when built without a rulebase. Text resources of the rulebase that contain ${ are noted
 * at construction and are evaluated by the templating engine on each request instead of being
 * returned as stored.
 */
package com.oracle.determinations.interview.web.common.resources;

import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.web.common.exceptions.error.MissingResourceError;
import com.oracle.determinations.interview.web.common.templatingengine.TemplatingEngine;
import com.oracle.determinations.util.OPAExtendedProperties;
import com.oracle.determinations.util.io.BufferedResource;
import com.oracle.determinations.util.io.StreamUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

public final class ResourceManager {

  private final ApplicationResourceLoader appResourceLoader;
  private final InterviewRulebase rb;
  private final TemplatingEngine templateEngine;

  /**
   * Names of rulebase resources to evaluate as templates; filled only by the rulebase constructor,
   * so it stays empty when rb is null.
   */
  private final HashSet<String> templated = new HashSet<String>();

  public ResourceManager(final ApplicationResourceLoader appResourceLoader, final TemplatingEngine templateEngine, final InterviewRulebase rb) {
    this.appResourceLoader = appResourceLoader;
    this.templateEngine = templateEngine;
    this.rb = rb;

    final Iterator<String> itr = rb.getResourceFiles().iterator();
    while (itr.hasNext()) {
      final String name = itr.next();
      final BufferedResource bin = rb.getResourceFile(name);
      // Any text/ mime type qualifies, e.g. text/html or text/css, and the content is decoded to a
      // string before the ${ search.
      if (bin.getMimeType().startsWith("text/")) {
        final String template = StreamUtils.toUTF8String(bin.getContent());
        if (template.indexOf("${") > -1) {
          templated.add(name);
        }
      }
    }
  }

  public ResourceManager(final ApplicationResourceLoader appResourceLoader, final TemplatingEngine templateEngine) {
    this.appResourceLoader = appResourceLoader;
    this.templateEngine = templateEngine;
    this.rb = null;
  }

  /**
   * Matches the mime type exactly and appends the content hash in hex as a query string, e.g. a
   * hash of 255 turns style.css into style.css?id=ff.
   */
  public ArrayList<String> getResourceNamesByType(final String mimeType) {
    final ArrayList<String> results = new ArrayList<String>();
    if (rb != null) {
      final Iterator<String> itr = rb.getResourceFiles().iterator();
      while (itr.hasNext()) {
        final String f = itr.next();
        final BufferedResource bin = rb.getResourceFile(f);
        if (bin.getMimeType().equals(mimeType)) {
          results.add(f + "?id=" + Long.toHexString(bin.getContentHash()));
        }
      }
    }
    return results;
  }

  /**
   * A null from the rulebase falls through to the loader, whose own errors propagate.
   */
  public OPAExtendedProperties getConfiguration(final String configName) {
    OPAExtendedProperties props = null;
    if (rb != null) {
      props = rb.getConfiguration(configName);
    }
    if (props == null) {
      props = appResourceLoader.getConfiguration(configName);
    }
    return props;
  }

  public boolean isResourceTemplated(final String resourcePath) {
    return templated.contains(resourcePath);
  }

  /**
   * Builds the base template context; the rulebase and locale entries are added only when
   * non-null.
   */
  public static OPAExtendedProperties getResourceProperties(final String contextPath, final String staticResourceRoot, final String resourcesRoot, final String rbName, final String locale) {
    final OPAExtendedProperties props = new OPAExtendedProperties();
    props.addProperty("context-root-path", contextPath);
    props.addProperty("resources-root", resourcesRoot);
    props.addProperty("static-resources-root", staticResourceRoot);
    if (rbName != null) {
      props.addProperty("rulebase", rbName);
    }
    if (locale != null) {
      props.addProperty("locale", locale);
    }
    return props;
  }

  public BufferedResource getResource(final OPAExtendedProperties templateContext, final String resourcePath) {
    // Only reachable with a rulebase, since templated stays empty without one; the evaluated copy
    // gets a last-modified value of -1.
    if (templated.contains(resourcePath)) {
      final BufferedResource resourceFile = rb.getResourceFile(resourcePath);
      final String template = StreamUtils.toUTF8String(resourceFile.getContent());
      final String content = templateEngine.evaluate(templateContext, template);
      try {
        return new BufferedResource(content.getBytes("utf-8"), resourceFile.getFileName(), -1L);
      } catch (final Exception ex) {
        throw new RuntimeException(ex);
      }
    }

    BufferedResource bin = null;
    if (rb != null) {
      bin = rb.getResourceFile(resourcePath);
    }
    if (bin == null) {
      bin = appResourceLoader.getResource(resourcePath);
    }
    return bin;
  }

  /**
   * With a rulebase, walks from the given locale to its parents, e.g. en-US then en, and takes the
   * first message set found; if none matches, or locale is null, MissingResourceError is thrown.
   * Without a rulebase the loader's messages.default configuration is used.
   */
  public MessageService getMessageService(final String locale) {
    OPAExtendedProperties messageProps = null;
    if (rb != null) {
      String searchLoc = locale;
      while (searchLoc != null) {
        messageProps = rb.getMessages(searchLoc);
        if (messageProps != null) {
          break;
        }
        searchLoc = getParentLocale(searchLoc);
      }
    } else {
      messageProps = appResourceLoader.getConfiguration("messages.default");
    }

    if (messageProps != null) {
      return new MessageService(locale, templateEngine, messageProps);
    }

    throw new MissingResourceError("messages" + locale + ".properties");
  }

  public TemplatingEngine getTemplateEngine() {
    return templateEngine;
  }

  public InterviewRulebase getRulebase() {
    return rb;
  }

  public ApplicationResourceLoader getAppResourceLoader() {
    return appResourceLoader;
  }

  /**
   * Returns the part of the locale before its first '-', e.g. 'en' for 'en-US',
   * or null if the locale has no '-'.
   *
   * @param locale the locale to find the parent of
   */
  public static String getParentLocale(final String locale) {
    String parentLocale = null;
    // The check is > 0, so a locale that starts with '-' also gives null.
    if (locale.indexOf('-') > 0){
      parentLocale = locale.substring(0, locale.indexOf('-'));
    }
    return parentLocale;
  }

}
