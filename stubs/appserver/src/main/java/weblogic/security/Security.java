/*
 * Stand-in for the application server's security API: the subject of the current caller.
 * Plain: the current subject is the one the JAAS access-control context carries (Subject.doAs).
 */
package weblogic.security;

import java.security.AccessController;

import javax.security.auth.Subject;

public final class Security
{
    private Security()
    {
    }

    /**
     * The subject the current code runs as, or null when it runs as no one.
     */
    @SuppressWarnings("removal")
    public static Subject getCurrentSubject()
    {
        return Subject.getSubject(AccessController.getContext());
    }
}
