/*
 * Lists the identity-management modes, each with a fixed integer index, and maps an index back to
 * its mode.
 */
package com.oracle.determinations.hub.model;

public
enum IdentityManagement {
    INTERNAL(0),
    EXTERNAL_APP_SERVER(1),
    EXTERNAL_IDCS(2);

    public final int index;

    IdentityManagement(int index) {
        this.index = index;
    }

    public
    static IdentityManagement getIdentityManagement(int index)
    {
        // Only 0, 1 and 2 are accepted, matching the declared indexes. Any other value throws
        // IllegalArgumentException, so a new constant also needs a new case here.
        switch(index)
        {
            case 0:
            {
                return IdentityManagement.INTERNAL;
            }
            case 1:
            {
                return IdentityManagement.EXTERNAL_APP_SERVER;
            }
            case 2:
            {
                return IdentityManagement.EXTERNAL_IDCS;
            }
            default:
            {
                throw new IllegalArgumentException("int " + index + " is not a valid IdentityManagement");
            }
        }
    }

}
