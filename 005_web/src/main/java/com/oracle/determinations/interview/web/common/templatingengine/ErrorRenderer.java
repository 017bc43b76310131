/*
 * Renders an HTML error page as a DisplayErrorScreenResponse from one throwable or a list of error
 * objects. The public overloads resolve the policy model named by the request URI. When it is
 * found, they use its resource manager and its locale choice; when it is not, they fall back to
 * the application's default resource manager and locale. They build path and resource properties
 * and hand them to doRender. doRender layers debug, appearance and message properties, wraps each
 * entry with a display message, takes the HTTP status from the first entry and merges "screen.vm".
 */
package com.oracle.determinations.interview.web.common.templatingengine;

import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.PolicyModelManager;
import com.oracle.determinations.interview.engine.data.error.Error;
import com.oracle.determinations.interview.engine.exceptions.RulebaseNotFoundException;
import com.oracle.determinations.interview.web.common.ApplicationContext;
import com.oracle.determinations.interview.web.common.exceptions.error.HTTPResponseError;
import com.oracle.determinations.interview.web.common.resources.MessageService;
import com.oracle.determinations.interview.web.common.resources.ResourceManager;
import com.oracle.determinations.interview.web.common.util.EncodingUtils;
import com.oracle.determinations.interview.web.v2_0.controller.responses.DisplayErrorScreenResponse;
import com.oracle.determinations.interview.web.v2_0.controller.responses.Response;
import com.oracle.determinations.interview.web.v2_0.util.URIUtils;
import com.oracle.determinations.util.ErrorWrapper;
import com.oracle.determinations.util.OPAExtendedProperties;
import com.oracle.determinations.util.URI;
import com.oracle.determinations.util.configuration.DeploymentService;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class ErrorRenderer {

    /**
     * Key under which doRender stores the list of ErrorWrapper objects for the template.
     */
    public static final String ERRORS_PROPERTY = "errors";

    /**
     * Display text for every entry that is not an engine Error, including plain throwables, whose
     * exception is still passed to the ErrorWrapper.
     */
    private static final String GENERIC_ERROR_MESSAGE = "An error has occurred";

    private final static Logger logger = LogManager.getLogger(ErrorRenderer.class);

    public static Response renderError(
            final URI requestURI,
            final ApplicationContext appContext,
            final String deploymentNamespace,
            final String contextPath,
            final Throwable ex) {
        // A one-element list means the status comes from this throwable alone: its response code
        // if it is an HTTPResponseError, otherwise 500.
        final List<Throwable> errs = new ArrayList<Throwable>(1);
        errs.add(ex);
        return renderError(requestURI, appContext, deploymentNamespace, contextPath, errs);
    }

    public static Response renderError(
            final URI requestURI,
            final ApplicationContext appContext,
            final String deploymentNamespace,
            final String contextPath,
            final List<?> errorsAndThrowables) {

        final PolicyModelManager rbService = appContext.getPolicyModelManager();
        var rb = (InterviewRulebase) null;
        // An unknown rulebase is swallowed so that an error page can still be produced; rb stays
        // null and the default branch below is used. Other exceptions from the lookup are not
        // caught.
        try {
            rb = rbService.getPolicyModel(
                    deploymentNamespace,
                    requestURI.getRulebase(),
                    DeploymentService.INTERVIEW,
                    false);
        } catch (final RulebaseNotFoundException ignore) {
            // invalid rulebase error
        }

        final String rbName;
        final ResourceManager resourceMgr;
        final String locale;
        if (rb != null) {
            rbName = rb.getName();
            resourceMgr = appContext.getResourceManager(rb);
            // The requested locale is kept only if it is non-null, non-empty and supported by the
            // model; for example, a request for an unsupported locale falls back to
            // rb.getDefaultLocale().
            if (requestURI.getLocale() != null &&
                    !requestURI.getLocale().equals("") &&
                    rb.supportsLocale(requestURI.getLocale())) {
                locale = requestURI.getLocale();
            } else {
                locale = rb.getDefaultLocale();
            }
        } else {
            // With no model, rbName stays null for the resource base URI and resource properties
            // built below.
            rbName = null;
            resourceMgr = appContext.getDefaultResourceManager();
            locale = appContext.getDefaultLocale();
        }
        final OPAExtendedProperties properties = ResourceManager.getResourceProperties(contextPath,
                URIUtils.generateStaticResourceBaseUri(contextPath),
                URIUtils.generateResourceBaseUri(contextPath, rbName, locale),
                rbName,
                locale);

        properties.addProperty("extra-css-files",
            resourceMgr.getResourceNamesByType("text/css"));

        // The properties built here reach the page only through doRender's combine of extraProps.
        return doRender(resourceMgr, locale, appContext.isEnableDebugger(), properties, errorsAndThrowables);
    }

    private static Response doRender(
            final ResourceManager mgr,
            final String locale,
            final boolean isDebugging,
            final OPAExtendedProperties extraProps,
            final List<?> errorsAndThrowable) {
        // The debug flag, the "error-content.vm" content template and the encoder are written
        // first, then the caller's properties are combined in.
        final OPAExtendedProperties properties = new OPAExtendedProperties();
        properties.addProperty("debug", isDebugging ? "true" : "false");
        properties.addProperty("screen-content-template", "error-content.vm");
        properties.addProperty("encoder", new EncodingUtils());
        properties.combine(extraProps);
        final MessageService msgService = mgr.getMessageService(locale);
        // Appearance configuration is combined only when the manager is tied to a rulebase.
        if (mgr.getRulebase() != null) {
            properties.combine(mgr.getConfiguration("appearance"));
        }
        properties.combine(msgService.getAllMessageProperties());

        /**
         * Convert errors and/or throwables to an appropriate per-error message
         * and ErrorWrapper object, and set the HTTP response code as appropriate.
         * The status code is set by the first error encountered.
         *
         */
        var statusCode = 0;
        var errorsToRender = new ArrayList<ErrorWrapper>(errorsAndThrowable.size());
        for (var i = 0; i < errorsAndThrowable.size(); ++i) {
            var err = errorsAndThrowable.get(i);
            // Entries of any other type are logged but still rendered, with the generic message
            // and a null throwable.
            if (!(err instanceof Throwable) && !(err instanceof Error)) {
                logger.error("Error object neither Error nor Throwable");
            }
            // Error here is the engine's data.error.Error, not java.lang.Error, so a
            // java.lang.Error throwable gets the generic message.
            var msg = err instanceof Error ?
                mgr.getMessageService(locale).getMessage((Error) err) :
                GENERIC_ERROR_MESSAGE;
            // Only the first entry sets the status: [HTTPResponseError 404, RuntimeException]
            // gives 404, while [RuntimeException, HTTPResponseError 404] gives 500. An empty list
            // leaves statusCode at 0.
            if (i == 0) {
                statusCode = err instanceof HTTPResponseError ?
                        ((HTTPResponseError)err).getResponseCode() : 500;
            }
            errorsToRender.add(new ErrorWrapper(err instanceof Throwable ? (Throwable)err : null, msg));
        }

        properties.addProperty(ERRORS_PROPERTY, errorsToRender);

        final TemplatingEngine engine = mgr.getTemplateEngine();
        // The assembled properties, including the wrapped errors, are merged into "screen.vm" and
        // returned as text/html with the computed status.
        final String html = engine.mergeTemplate("screen.vm", properties);

        return new DisplayErrorScreenResponse("text/html",
                html, statusCode);
    }
}
