/*
 * Maps the hub's user roles between three forms: stored role names, display texts and single-bit
 * flags packed into an int mask. SORT_ORDER ties the names to the bits: a role's index in that
 * array is both its bit position and its rank in the order nameComparator gives. That index drives
 * bitsForRole, bitsForRoleSet, roleSetForBits and getSortOrder, so the array must stay in step
 * with the *_BITS constants. The display-text methods are plain switches that do not use the
 * array. A Role instance only carries an id and a name.
 */
package com.oracle.determinations.hub.model;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Collection;
import java.util.Comparator;
import java.util.SortedSet;
import java.util.TreeSet;

public class Role
{
    /**
     * Role: Hub Administrator
     */
    public static final String ROLE_HUB_ADMIN                   = "Hub Admin";

    /**
     * Role: Project Administrator
     */
    public static final String ROLE_DEPLOYMENT_ADMIN            = "Project Admin";

    /**
     * Role: Project Author
     */
    public static final String ROLE_PROJECT_AUTHOR              = "Project Author";

    /**
     * Role: Determinations API
     */
    public static final String ROLE_WEB_SERVICE_API             = "Web Service API";

    /**
     * Role: Mobile User
     */
    public static final String ROLE_MOBILE_USER                 = "Mobile User";

    /**
     * Text for: Hub Administrator
     */
    public static final String TEXT_HUB_ADMIN                   = "Hub Administrator";

    /**
     * Text for: Project Administrator
     */
    public static final String TEXT_DEPLOYMENT_ADMIN            = "Deploy Admin";

    /**
     * Text for: Project Author
     */
    public static final String TEXT_PROJECT_AUTHOR              = "Policy Author";

    /**
     * Text for: Determinations API
     */
    public static final String TEXT_WEB_SERVICE_API             = "Determinations API";

    /**
     * Text for: Mobile User
     */
    public static final String TEXT_MOBILE_USER                 = "Mobile User";

    /**
     * Alternate name for: Project Author
     */
    public static final String ROLE_PROJECT_AUTHOR_ALT_NAME     = "Policy Author";

    /**
     * Alternate name for: Project Administrator
     */
    public static final String ROLE_DEPLOYMENT_ADMIN_ALT_NAME_1 = "Deployment Admin";

    /**
     * Alternate name for: Project Administrator
     */
    public static final String ROLE_DEPLOYMENT_ADMIN_ALT_NAME_2  = "Deploy Admin";

    /**
     * Maps a stored role name to its display text. Two roles show a label that differs from their
     * name: "Project Admin" becomes "Deploy Admin" and "Project Author" becomes "Policy Author".
     * An unknown name yields the empty string, and a null name throws NullPointerException because
     * a switch on a String dereferences it.
     */
    public static String getDisplayText(final String role)
    {
        String result;
        switch (role)
        {
            case ROLE_HUB_ADMIN:
            {
                result = TEXT_HUB_ADMIN;
                break;
            }
            case ROLE_DEPLOYMENT_ADMIN:
            {
                result = TEXT_DEPLOYMENT_ADMIN;
                break;
            }
            case ROLE_PROJECT_AUTHOR:
            {
                result = TEXT_PROJECT_AUTHOR;
                break;
            }
            case ROLE_WEB_SERVICE_API:
            {
                result = TEXT_WEB_SERVICE_API;
                break;
            }
            case ROLE_MOBILE_USER:
            {
                result = TEXT_MOBILE_USER;
                break;
            }
            default:
            {
                result = "";
            }
        }

        return result;
    }

    /**
     * Same mapping, keyed by one bit flag. Only a value equal to a single constant matches, so a
     * combined mask such as 3 (author plus admin) falls to the default and gives the empty string.
     */
    public static String getDisplayText(final int roleBit)
    {
        String result;
        switch (roleBit)
        {
            case PROJECT_AUTHOR_BITS:
            {
                result = TEXT_PROJECT_AUTHOR;
                break;
            }
            case DEPLOYMENT_ADMIN_BITS:
            {
                result = TEXT_DEPLOYMENT_ADMIN;
                break;
            }
            case HUB_ADMIN_BITS:
            {
                result = TEXT_HUB_ADMIN;
                break;
            }
            case WEB_SERVICE_API_BITS:
            {
                result = TEXT_WEB_SERVICE_API;
                break;
            }
            case MOBILE_USER_BITS:
            {
                result = TEXT_MOBILE_USER;
                break;
            }
            default:
            {
                result = "";
            }
        }

        return result;
    }

    /**
     * Inverse of getDisplayText(String). TEXT_DEPLOYMENT_ADMIN and TEXT_PROJECT_AUTHOR hold the
     * same strings as ROLE_DEPLOYMENT_ADMIN_ALT_NAME_2 and ROLE_PROJECT_AUTHOR_ALT_NAME, so those
     * alternate names also resolve here. Unknown text gives null rather than the empty string, and
     * null text throws NullPointerException.
     */
    public static String getRoleFromDisplayText(final String text)
    {
        String result;
        switch (text)
        {
            case TEXT_HUB_ADMIN:
            {
                result = ROLE_HUB_ADMIN;
                break;
            }
            case TEXT_DEPLOYMENT_ADMIN:
            {
                result = ROLE_DEPLOYMENT_ADMIN;
                break;
            }
            case TEXT_PROJECT_AUTHOR:
            {
                result = ROLE_PROJECT_AUTHOR;
                break;
            }
            case TEXT_WEB_SERVICE_API:
            {
                result = ROLE_WEB_SERVICE_API;
                break;
            }
            case TEXT_MOBILE_USER:
            {
                result = ROLE_MOBILE_USER;
                break;
            }
            default:
            {
                result = null;
            }
        }

        return result;
    }

    /**
     * Canonical role order, where each role's index is its bit position. For example, "Hub Admin"
     * sits at index 2 and maps to 1 << 2 = 4, which equals HUB_ADMIN_BITS. Reordering or inserting
     * entries changes both the sort order and every bit value derived from this array.
     */
    private static final String[] SORT_ORDER = new String[] {
                                                                ROLE_PROJECT_AUTHOR, // policy author
                                                                ROLE_DEPLOYMENT_ADMIN, // project admin
                                                                ROLE_HUB_ADMIN, // Hub Admin
                                                                ROLE_WEB_SERVICE_API, // Determinations API
                                                                ROLE_MOBILE_USER, // Mobile User
    };

    public static final int     PROJECT_AUTHOR_BITS              = 1 << 0;

    public static final int     DEPLOYMENT_ADMIN_BITS            = 1 << 1;

    public static final int     HUB_ADMIN_BITS                   = 1 << 2;

    public static final int     WEB_SERVICE_API_BITS             = 1 << 3;

    public static final int     MOBILE_USER_BITS                 = 1 << 4;

    public static final int     NO_BITS                          = 0;

    /**
     * All five role bits: 1 + 2 + 4 + 8 + 16 = 31.
     */
    public static final int     ANY_BITS                         = (PROJECT_AUTHOR_BITS | DEPLOYMENT_ADMIN_BITS | HUB_ADMIN_BITS
                                                                             | WEB_SERVICE_API_BITS | MOBILE_USER_BITS);

    /**
     * Every role bit except HUB_ADMIN_BITS: 31 - 4 = 27.
     */
    public static final int     NO_HUB_ADMIN_BITS                = (PROJECT_AUTHOR_BITS | DEPLOYMENT_ADMIN_BITS | WEB_SERVICE_API_BITS | MOBILE_USER_BITS);

    /**
     * 1 | 2 = 3.
     */
    public static final int     PROJECT_AUTHOR_OR_ADMIN_BITS     = (PROJECT_AUTHOR_BITS | DEPLOYMENT_ADMIN_BITS);

    /**
     * 1 | 2 | 16 = 19.
     */
    public static final int     MOBILE_USER_OR_PROJECT_AUTHOR_OR_ADMIN_BITS = (PROJECT_AUTHOR_BITS | DEPLOYMENT_ADMIN_BITS | MOBILE_USER_BITS);

    /**
     * 2 | 16 = 18.
     */
    public static final int     MOBILE_USER_OR_PROJECT_ADMIN_BITS = (DEPLOYMENT_ADMIN_BITS | MOBILE_USER_BITS);

    /**
     * 8 | 2 = 10.
     */
    public static final int     WEB_SERVICE_API_OR_DEPLOYMENT_ADMIN_BITS = (WEB_SERVICE_API_BITS | DEPLOYMENT_ADMIN_BITS);

    private final int           id;

    private final String        roleName;

    public Role(final int id, final String roleName)
    {
        this.id = id;
        this.roleName = roleName;
    }

    public int getId()
    {
        return this.id;
    }

    public String getRoleName()
    {
        return this.roleName;
    }

    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder("Role { id = ");
        sb.append(this.id).append(", roleName = '").append(this.roleName).append("' }");
        return sb.toString();
    }

    /**
     * Returns the role's index in SORT_ORDER, matched ignoring case, or -1 when it is not found;
     * for example, "hub admin" gives 2. A null name throws NullPointerException because
     * equalsIgnoreCase is called on it.
     */
    public static int getSortOrder(final String roleName)
    {
        int result = -1;
        for (int i = 0; i < SORT_ORDER.length; i++)
        {
            if (roleName.equalsIgnoreCase(SORT_ORDER[i]))
            {
                result = i;
                break;
            }
        }
        return result;
    }

    /**
     * Returns the single bit for a role, taken from its SORT_ORDER index; for example, "Web
     * Service API" at index 3 gives 8. Unlike getSortOrder, the match is case-sensitive, and an
     * unknown or null name gives 0.
     */
    public static int bitsForRole(final String roleName)
    {
        for (int i = 0; i < SORT_ORDER.length; i++)
        {
            if (SORT_ORDER[i].equals(roleName))
            {
                return 1 << i;
            }
        }

        // role not found
        return 0;
    }

    /**
     * ORs together the bits of each SORT_ORDER role that the collection's own contains reports, so
     * names outside SORT_ORDER are ignored. For example, {"Project Author", "Hub Admin"} gives 1 |
     * 4 = 5, and an empty collection gives 0.
     */
    public static int bitsForRoleSet(final Collection<String> roleNames)
    {
        int bits = 0;
        for (int i = 0; i < SORT_ORDER.length; i++)
        {
            if (roleNames.contains(SORT_ORDER[i]))
            {
                bits |= (1 << i);
            }
        }

        return bits;
    }

    /**
     * Expands a mask into role names ordered by nameComparator; bits above the five role bits are
     * ignored. For example, bits 6 gives ["Project Admin", "Hub Admin"].
     */
    public static SortedSet<String> roleSetForBits(final int bits)
    {
        final TreeSet<String> roleNames = new TreeSet<>(nameComparator());
        for (int i = 0; i < SORT_ORDER.length; i++)
        {
            final int index = 1 << i;
            if ((bits & index) != 0) // if role is in roleBits
            {
                roleNames.add(SORT_ORDER[i]);
            }
        }
        return roleNames;
    }

    /**
     * True when the mask has the named role's bit. An unknown name maps to 0, so the AND is 0 and
     * the result is false.
     */
    public static boolean roleBitsContainsRole(final int roleBits, final String roleName)
    {
        final int index = bitsForRole(roleName);
        return (roleBits & index) != 0;
    }

    /**
     * Here index is a mask, and every bit of it must be present. For example, roleBits 5 with
     * index 3 gives 5 & 3 = 1, not 3, so the result is false; an index of 0 always gives true.
     */
    public static boolean roleBitsContainsRole(final int roleBits, final int index)
    {
        return (roleBits & index) == index;
    }

    public static Comparator<String> nameComparator() {
        return RoleNameComparator.INSTANCE;
    }

    private final static class RoleNameComparator implements Comparator<String>, Serializable {
        private static final Comparator<String> INSTANCE = new RoleNameComparator();
        private static final long serialVersionUID = 1L;

        /**
         * Known names compare by the difference of their SORT_ORDER indexes, and two unknown names
         * fall back to String.compareTo. When only one name is unknown, its -1 index puts it
         * first: an unknown name against "Hub Admin" gives -1 - 2 = -3. Matching ignores case, so
         * "hub admin" and "Hub Admin" compare equal and a TreeSet keeps only one of them.
         */
        @Override
        public int compare(String n1, String n2) {
            final int n1Int = getSortOrder(n1);
            final int n2Int = getSortOrder(n2);

            if ((n1Int < 0) && (n2Int < 0)) {
                return n1.compareTo(n2);
            }

            return (n1Int - n2Int);
        }

        /**
         * Returns the shared instance on deserialization, so nameComparator stays a single object.
         */
        private Object readResolve() throws ObjectStreamException {
            return INSTANCE;
        }
    }
}
