/*
 * Holds the shared constants for the logging products, subjects, verbs, batch size objects and
 * header names. It also provides prefix tests that classify a subject string, and a helper that
 * gives each HTTP session one stable ACS session id. Subjects are built by putting a prefix in
 * front of a base name, and the is...Subject tests depend on those same prefixes.
 */
package com.oracle.determinations.server.runtime.logging;

import java.util.UUID;

import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class ACSUtils
{
  /* Logger instance */
  private static final Logger LOGGER = Logger.getLogger(ACSUtils.class);

  private ACSUtils()
  {
    // Prevent class instantiation
  }

  /* ACS Logger config */
  private static final String SUBJECT_PREFIX_AGENT        = "agent-";
  private static final String SUBJECT_PREFIX_OPA_USER     = "opa-user-";
  private static final String SUBJECT_PREFIX_EMPLOYEE     = "employee-";

  /**
   * Logged against the product space
   */
  public static final String PRODUCT_WEB_DETERMINATIONS = "web-determinations";
  public static final String PRODUCT_DETERMINATIONS_SERVER = "determinations-server";

  /*
   * Logging subjects and verbs for the web-determinations product.
   */
  public static final String SUBJECT_INTERVIEW              = "interview";
  /**
   * Composed subjects join a prefix and a base, giving for example "agent-interview" and
   * "employee-interview"; the prefix tests below classify subjects built this way.
   */
  public static final String SUBJECT_AGENT_INTERVIEW        = SUBJECT_PREFIX_AGENT + SUBJECT_INTERVIEW; /* agent */
  public static final String SUBJECT_OPA_USER_INTERVIEW     = SUBJECT_PREFIX_OPA_USER + SUBJECT_INTERVIEW;
  public static final String SUBJECT_EMPLOYEE_INTERVIEW     = SUBJECT_PREFIX_EMPLOYEE + SUBJECT_INTERVIEW; /* employee */

  public static final String VERB_STARTSESSION      = "startsession";
  public static final String VERB_JS_SESSION        = "remotesession";
  public static final String VERB_INVESTIGATE       = "investigate";
  public static final String VERB_DOCUMENT          = "document";

  /*
   * Logging subjects and verbs for the determinations-server product.
   */
  public static final String SUBJECT_PAGE                 = "page";
  /**
   * The page subjects reuse the same prefixes, so isACSAgentSubject is true for both "agent-page"
   * and "agent-interview".
   */
  public static final String SUBJECT_AGENT_PAGE           = SUBJECT_PREFIX_AGENT + SUBJECT_PAGE;
  public static final String SUBJECT_OPA_USER_PAGE        = SUBJECT_PREFIX_OPA_USER + SUBJECT_PAGE;
  public static final String SUBJECT_EMPLOYEE_PAGE        = SUBJECT_PREFIX_EMPLOYEE + SUBJECT_PAGE;

  public static final String VERB_VIEW                    = "view";

  public static final String SUBJECT_WEB_SERVICE          = "web-service";

  public static final String VERB_ANSWER                  = "answer";

  public static final String VERB_ASSESS                  = "assess";
  public static final String SUBJECT_ASSESSMENT_API       = "assessment-api";

  /*
   * Batch requests and their size objects
   */
  public static final String VERB_BATCH                     = "batch";
  public static final String OBJECT_TEN_THOUSAND            = "TenThousand";
  public static final String OBJECT_ONE_THOUSAND            = "OneThousand";
  public static final String OBJECT_ONE_HUNDRED             = "OneHundred";
  public static final String OBJECT_TEN                     = "Ten";
  public static final String OBJECT_ONE                     = "One";

  /*
   * The properties for which a value will be stored for each request
   */
  public static final String HEADER_FORWARDED_FOR = "X-Forwarded-For";
  public static final String HEADER_USER_AGENT    = "User-Agent";
  public static final String HEADER_REFERRER      = "Referrer";

  /**
   * Determine if the specified subject identifies an authenticated 'agent'
   * interview.
   */
  public static boolean isACSAgentSubject(String subject)
  {
    // A null subject gives false. For example, "agent-page" gives true, while "interview" and
    // "opa-user-interview" give false.
    return subject != null && subject.startsWith(SUBJECT_PREFIX_AGENT);
  }

  /**
   * Determine if the specified subject identifies an authenticated 'OPA user'
   * interview.
   */
  public static boolean isACSOpaUserSubject(String subject)
  {
    // Matches any subject that starts with the opa-user prefix, whether it is a page or an
    // interview subject.
    return subject != null && subject.startsWith(SUBJECT_PREFIX_OPA_USER);
  }

  /**
   * Determine if the specified subject identifies an authenticated 'employee'
   * interview.
   */
  public static boolean isACSEmployeeSubject(String subject)
  {
    return subject != null && subject.startsWith(SUBJECT_PREFIX_EMPLOYEE);
  }

  /**
   * Returns the ACS session id stored against the HTTP session, generating
   * and storing one if none is present yet.
   */
  public static String getACSSessionId(HttpSession httpSession)
  {
    // The attribute name matches the key that the event handler also uses for its session context
    // attributes.
    String sessionId = (String)httpSession.getAttribute("opa.ACS-Session-ID");
    if (sessionId==null || sessionId.trim().length()<1)
    {
      /*
       * Not stored. Generate a new 'hash' of the current HTTP session ID.
       */
      sessionId =
          UUID.nameUUIDFromBytes(httpSession.getId().getBytes()).toString().replace("-", "");
      // The id is a name-based UUID built from the HTTP session id bytes in the platform default
      // charset, with the hyphens removed, giving 32 hex characters. The same HTTP session id
      // always yields the same value, and storing it avoids computing it again on every request.
      httpSession.setAttribute("opa.ACS-Session-ID", sessionId);
      if (LOGGER.isDebugEnabled())
      {
        LOGGER.debug("New ACS session id generated and stored against HTTP session: " + sessionId);
      }
    }
    return sessionId;
  }
}
