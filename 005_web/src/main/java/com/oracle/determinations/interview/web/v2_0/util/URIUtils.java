/*
 * Builds the URL paths used by the web interview layer from static methods with no shared state.
 * Most methods join a context path with a path from URI.getEncodedURIPath. The path starts with an
 * endpoint segment, then the rulebase name and locale, then any endpoint-specific segments. The
 * SessionContext overloads take the virtual context path, rulebase name and locale from the
 * context and its interview session, so that session must already be present.
 */
package com.oracle.determinations.interview.web.v2_0.util;

import com.oracle.determinations.engine.Version;
import com.oracle.determinations.interview.engine.InterviewGoal;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.web.v2_0.controller.SessionContext;
import com.oracle.determinations.util.URI;
import com.oracle.determinations.util.feature.FeatureFlags;

import java.util.ArrayList;

public class URIUtils
{
    public static String generateStaticResourceBaseUri(SessionContext sessionContext)
    {
        return sessionContext.getStaticResourcesRoot();
    }

    /**
     * With the KUBERNETES flag on, the compatible engine version is added as a further segment, so
     * "/app" becomes "/app/staticresource/" followed by the version. With the flag off it stays
     * "/app/staticresource". This string is plain concatenation and is not encoded.
     */
    public static String generateStaticResourceBaseUri(String contextPath)
    {
        if (FeatureFlags.KUBERNETES)
        {
            return contextPath + "/staticresource/" + Version.COMPATIBLE_VERSION;
        }
        else
        {
            return contextPath + "/staticresource";
        }
    }

    public static String generateResourceBaseUri(String contextPath, String rulebase, String locale)
    {
        return contextPath + URI.getEncodedURIPath("resource", rulebase, locale);
    }

    /**
     * Builds the same resource path as the three-argument overload, but uses the session's virtual
     * context path in place of a caller-supplied one.
     */
    public static String generateResourceBaseUri(SessionContext sessionContext)
    {
        return sessionContext.getVirtualContextPath() +
            URI.getEncodedURIPath("resource", sessionContext.getInterviewSession().getRulebase().getName(), sessionContext.getInterviewSession().getLocale());
    }

    /**
     * filePath is appended after a slash exactly as given and does not pass through
     * getEncodedURIPath.
     */
    public static String generateResourceUri(SessionContext sessionContext, String filePath)
    {
        return generateResourceBaseUri(sessionContext) + "/" + filePath;
    }

    public static String generateJSONInvestigateUri(SessionContext sessionContext, InterviewGoal goal)
    {
        return sessionContext.getVirtualContextPath() +
            URI.getEncodedURIPath("JSONInvestigate", sessionContext.getInterviewSession().getRulebase().getName(), sessionContext.getInterviewSession().getLocale(), goal.getGoalState());
    }

    public static String generateJSONChatInvestigateUri(SessionContext sessionContext)
    {
        return sessionContext.getVirtualContextPath() +
            URI.getEncodedURIPath("JSONChatInvestigate", sessionContext.getInterviewSession().getRulebase().getName(), sessionContext.getInterviewSession().getLocale());
    }


    /**
     * The optional items come before "startsession". For a URI with the secure parameter,
     * namespace "ns", rulebase "rb" and locale "en", the items are secure, ns, startsession, rb,
     * en. An empty namespace drops its item, and five items is the most possible.
     */
    public static String generateStartSessionUri(URI uri, String contextPath)
    {
        ArrayList<String> pathItems = new ArrayList<String>(5);
        if (uri.hasSecureParam())
        {
            pathItems.add("secure");
        }
        // getNamespace() must not return null here, because its length is read directly.
        if (uri.getNamespace().length()>0)
        {
            pathItems.add(uri.getNamespace());
        }
        pathItems.add("startsession");
        pathItems.add(uri.getRulebase());
        pathItems.add(uri.getLocale());

        return contextPath + URI.getEncodedURIPath(pathItems.toArray(new String[]{}));
    }

    public static String generateStartSessionUri(String contextPath, String rulebase, String locale)
    {
        return contextPath + URI.getEncodedURIPath("startsession", rulebase, locale);
    }

    public static String generateResumeSessionUri(String contextPath, String rulebase, String locale)
    {
        return contextPath + URI.getEncodedURIPath("resumesession", rulebase, locale);
    }

    public static String generateScreenHtmlUri(SessionContext sessionContext, InterviewGoal goal)
    {
        return sessionContext.getVirtualContextPath() +
            URI.getEncodedURIPath("investigate", sessionContext.getInterviewSession().getRulebase().getName(), sessionContext.getInterviewSession().getLocale(), goal.getGoalState());
    }


    public static String generateCaptchaUri(SessionContext context, String captchaType, String randomNumber)
    {
        // The file-name segment is the current time in milliseconds. It ends in ".png" only when
        // captchaType equals "image", and in ".wav" for any other type. A null captchaType throws.
        String captchaContent = ""+System.currentTimeMillis();
        if (captchaType.equals("image"))
        {
            captchaContent +=".png";
        }
        else
        {
            captchaContent += ".wav";
        }
        return context.getVirtualContextPath() +
            URI.getEncodedURIPath("captcha", context.getInterviewSession().getRulebase().getName(), context.getInterviewSession().getLocale(), captchaType, randomNumber, captchaContent);

    }

    public static String generateDocumentUri(SessionContext context, String documentEntId, String documentFormat,
                                             String imageFormat, String documentFileName, String printTitle)
    {

        String uri = context.getVirtualContextPath() +
            URI.getEncodedURIPath("document", context.getInterviewSession().getRulebase().getName(), context.getInterviewSession().getLocale(), documentEntId, documentFormat, imageFormat);

        // The file name is sanitized and encoded as a segment of its own, and any "+" in that
        // encoded segment is rewritten as "%20". The print-title segment is appended after it
        // without that rewrite.
        return uri + URI.getEncodedURIPath(toFileName(documentFileName)).replace("+", "%20") + URI.getEncodedURIPath(printTitle);
    }

    public static String generateInvestigateURI(SessionContext context, String goal, String defaultScreen)
    {
        return generateInvestigateURI(context.getVirtualContextPath(), context.getInterviewSession().getRulebase().getName(), context.getInterviewSession().getLocale(), goal, defaultScreen);
    }

    public static String generateInvestigateURI(String contextPath, String rulebase, String locale, String goal, String defaultScreen)
    {
        String investigateUri = null;
        // When defaultScreen is null the path ends at the goal, so the screen segment is left out
        // instead of passed as null.
        if (defaultScreen!=null)
        {
            investigateUri = URI.getEncodedURIPath("investigate",rulebase, locale, goal, defaultScreen);
        }
        else
        {
            investigateUri = URI.getEncodedURIPath("investigate",rulebase, locale, goal);
        }
        return contextPath+investigateUri;
    }

    private static String toFileName(String name)
    {
        // Backslash, slash, pipe, colon, question mark, asterisk, double quote, angle brackets and
        // control characters each become an underscore. For example, "a/b:c?.pdf" becomes
        // "a_b_c_.pdf". A null name throws.
        String escapedName = name.replaceAll("\\\\|/|\\||:|\\?|\\*|\"|<|>|\\p{Cntrl}", "_");

        // Semicolon, percent and dollar signs are also replaced by an underscore.
        return escapedName.replace(';', '_').replace('%', '_').replace('$', '_');
    }

    public static String generateAttachmentUri(SessionContext context, InterviewInstanceIdentifier iid, String entityMDTId, String attachmentId)
    {
        // Besides rulebase and locale, the path carries the instance identifier's entity id and
        // instance name, then the entity id and attachment id, in that order.
        return context.getVirtualContextPath() +
            URI.getEncodedURIPath("attachment", context.getInterviewSession().getRulebase().getName(), context.getInterviewSession().getLocale(), iid.getEntityId(), iid.getInstanceName(), entityMDTId, attachmentId);
    }
}
