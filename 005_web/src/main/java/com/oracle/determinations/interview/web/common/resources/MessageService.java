/*
 * Turns errors, warnings and plain keys into text for one locale, using a fixed property set and a
 * templating engine. Errors and warnings are matched first by their message code, then by a key
 * for their class and each superclass in turn, and the matched template is evaluated with all
 * message properties plus the object itself. Errors with no match fall back to a generic template,
 * while unmatched warnings and keys raise NoSuchMessageError.
 */
package com.oracle.determinations.interview.web.common.resources;

import com.oracle.determinations.interview.engine.data.error.CodedMessage;
import com.oracle.determinations.interview.engine.data.error.LocalisedError;
import com.oracle.determinations.interview.engine.data.error.RuleEventWarning;
import com.oracle.determinations.interview.engine.data.error.Warning;
import com.oracle.determinations.interview.web.common.exceptions.error.NoSuchMessageError;
import com.oracle.determinations.interview.web.common.templatingengine.TemplatingEngine;
import com.oracle.determinations.util.OPAExtendedProperties;
import com.oracle.determinations.util.reflection.ClassUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class MessageService {

  private static final String GENERIC_ERROR_MESSAGE_KEY = "GenericErrorMessage";
  private static final String MESSAGE_PROP = "message";

  private final String locale;
  private final TemplatingEngine templatingEngine;
  private final OPAExtendedProperties messageProps;

  private static final Logger log = LogManager.getLogger(MessageService.class);

  public MessageService(final String locale, final TemplatingEngine templatingEngine, final OPAExtendedProperties messageProps) {
    this.locale = locale;
    this.templatingEngine = templatingEngine;
    this.messageProps = messageProps;
  }

  public String getLocale() {
    return this.locale;
  }

  /**
   * LocalisedError instances already carry their final text and skip the property lookup.
   */
  public String getMessage(final com.oracle.determinations.interview.engine.data.error.Error error) {
    if (error instanceof LocalisedError)
      return error.getMessage();

    final String msg = findMessage(error);

    if (msg == null) {
      log.info("Message key '" + getKeyForClass(error.getClass()) + "' in locale '" + locale + "'. Returning generic error message");
      // An unmatched error raises NoSuchMessageError here only when the generic template is
      // missing too.
      return getGenericErrorMessage(error);
    }

    // findMessage has already evaluated the template, so its output is returned as it is.
    return msg;
  }

  /**
   * RuleEventWarning text is returned as is; other warnings are matched by findMessage, and the
   * resulting text is evaluated again with the warning bound as w.
   */
  public String getMessage(final Warning warning) {
    if (warning instanceof RuleEventWarning)
      return warning.getMessage();

    final String msg = findMessage(warning);

    if (msg != null) {
      final OPAExtendedProperties context = new OPAExtendedProperties();
      context.addProperty("w", warning);
      return templatingEngine.evaluate(context, msg);
    }
    throw new NoSuchMessageError(getKeyForClass(warning.getClass()), locale);
  }

  /**
   * Evaluates the GenericErrorMessage template with every message property in scope and the error
   * bound as message.
   */
  public String getGenericErrorMessage(final com.oracle.determinations.interview.engine.data.error.Error error) {
    final OPAExtendedProperties msgProps = getAllMessageProperties();
    final String template = msgProps.getString(GENERIC_ERROR_MESSAGE_KEY);
    if (template != null) {
      final OPAExtendedProperties ctx = new OPAExtendedProperties();
      ctx.combine(msgProps);
      ctx.addProperty(MESSAGE_PROP, error);
      return templatingEngine.evaluate(ctx, template);
    }

    throw new NoSuchMessageError(GENERIC_ERROR_MESSAGE_KEY, locale);
  }

  /**
   * Returns evaluated text or null; a non-null code is tried first, and a code with no template
   * falls through to the class walk.
   */
  private String findMessage(final Object obj) {
    final OPAExtendedProperties msgProps = getAllMessageProperties();
    String template = null;
    if ((obj instanceof CodedMessage)) {
      final String code = ((CodedMessage)obj).getMessageCode();
      if (code != null) {
        template = msgProps.getString(code);
      }
    }

    if (template != null) {
      final OPAExtendedProperties ctx = new OPAExtendedProperties();
      ctx.combine(msgProps);
      ctx.addProperty("e", obj);
      return templatingEngine.evaluate(ctx, template);
    }

    Class<?> c = obj.getClass();

    // Checks the key for the object's own class first, then each superclass, stopping before
    // Object, so a more specific class's template shadows the templates of its parents.
    while ((c != null) && (!c.equals(java.lang.Object.class))) {
      template = msgProps.getString(getKeyForClass(c));
      if (template != null) {
        final OPAExtendedProperties ctx = new OPAExtendedProperties();
        ctx.combine(msgProps);
        ctx.addProperty("e", obj);
        return templatingEngine.evaluate(ctx, template);
      }
      c = c.getSuperclass();
    }

    return null;
  }

  /**
   * Returns the raw property text without template evaluation.
   */
  public String getMessage(final String key) {
    final String msg = messageProps.getString(key);

    if (msg == null) {
      throw new NoSuchMessageError(key, locale);
    }
    return msg;
  }

  /**
   * Returns the stored property set itself, the same set that findMessage and
   * getGenericErrorMessage copy into each template context.
   */
  public OPAExtendedProperties getAllMessageProperties() {
    return messageProps;
  }


  private String getKeyForClass(final Class<?> cls) {
    return ClassUtils.getShortClassName(cls);
  }
}
