/*
 * Stand-in for the application server's subject helpers.
 * Plain: a subject with no principals is anonymous; its user name is the name of its first principal.
 */
package weblogic.security;

import java.security.Principal;
import java.util.Iterator;

import javax.security.auth.Subject;

public final class SubjectUtils
{
    private SubjectUtils()
    {
    }

    public static boolean isUserAnonymous(Subject subject)
    {
        return subject == null || subject.getPrincipals().isEmpty();
    }

    /**
     * The name of the subject's first principal, or null for an anonymous subject.
     */
    public static String getUsername(Subject subject)
    {
        if (isUserAnonymous(subject))
        {
            return null;
        }
        Iterator<Principal> principals = subject.getPrincipals().iterator();
        return principals.next().getName();
    }
}
