/*
 * Carries the identity management settings to identity-manager listeners through a public final
 * field.
 */
package com.oracle.determinations.hub.runtime.monitor.event;

import com.oracle.determinations.hub.model.IdentityManagement;

/**
 * A event carrying the current identity management settings.
 */
public class HubRuntimeIdentityManagerChangeEvent {

    public final IdentityManagement identityManagement;

    public HubRuntimeIdentityManagerChangeEvent(IdentityManagement identityManagement) {
        // This check runs only when the JVM has assertions enabled; otherwise a null is stored
        // without complaint.
        assert(identityManagement != null);
        this.identityManagement = identityManagement;
    }

}
