/*
 * Holds one numbered version of a named rulebase: its content bytes, the deployment channels it is
 * activated for, a compatibility flag and the collection names it belongs to. The channel set is
 * either built from four booleans or taken from the caller. The isActivated queries and
 * getActivatedChannels all read that set. The content field is transient, so a copy made by Java
 * serialization carries no data.
 */
package com.oracle.determinations.hub.model;

import java.io.Serializable;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;

/**
 * Captures a specific version of a rulebase.
 */
public class RulebaseData implements Serializable, HubCollectionMember {

    private static final long serialVersionUID = 457247324955999740L;

    /**
     * True when the argument followed by a dot is a prefix of the fixed version string. For
     * example, "12.2" becomes "12.2.", which is a prefix, so the result is true. A null argument
     * becomes "null." and gives false.
     */
    public static boolean isRulebaseForCurrentVersion(final String rulebaseOPAVersion) {
        return "12.2.9.963".startsWith((rulebaseOPAVersion + '.'));
    }

    /**
     * Java serialization skips this field, so a deserialized instance has null here: hasData
     * returns false and getContentLength returns 0.
     */
    private final transient byte[] data;

    private final int version;

    private final String name;

    private final EnumSet<DeploymentChannel> activatedChannels;

    private final boolean compatibilityMode;

    /**
     * Volatile, so a set installed by setCollectionNames is seen by other threads. It starts empty
     * and the setter never lets it become null.
     */
    private volatile Set<String> collectionNames = Collections.emptySet();

    public RulebaseData(final String name,
            final int version,
            final byte[] data,
            final boolean isActivatedForInterview,
            final boolean isActivatedForJavaScriptSessions,
            final boolean isActivatedForWebService,
            final boolean isActivatedForMobile,
            final boolean compatibilityMode) {
        this.name = name;
        this.version = version;
        this.data = data;
        // Starts empty, and each true flag adds one channel, so with no flags set isActivated is
        // false.
        this.activatedChannels = EnumSet.noneOf(DeploymentChannel.class);

        if (isActivatedForInterview) {
            this.activatedChannels.add(DeploymentChannel.INTERVIEW);
        }
        if (isActivatedForWebService) {
            this.activatedChannels.add(DeploymentChannel.WEBSERVICE);
        }
        if (isActivatedForMobile) {
            this.activatedChannels.add(DeploymentChannel.MOBILE);
        }
        if (isActivatedForJavaScriptSessions) {
            this.activatedChannels.add(DeploymentChannel.JAVASCRIPT_SESSIONS);
        }
        this.compatibilityMode = compatibilityMode;
    }

    public RulebaseData(final String name,
                        final int version,
                        final byte[] data,
                        final EnumSet<DeploymentChannel> activatedChannels,
                        final boolean compatibilityMode) {
        this.name = name;
        this.version = version;
        this.data = data;
        // The passed set itself is stored, not a copy of it; null is rejected with
        // NullPointerException.
        this.activatedChannels = Objects.requireNonNull(activatedChannels);
        this.compatibilityMode = compatibilityMode;
    }

    public String getName() {
        return this.name;
    }

    public int getVersion() {
        return this.version;
    }

    public boolean hasData() {
        return (this.data != null);
    }

    public byte[] getData() {
        return this.data;
    }

    public int getContentLength() {
        return (this.data == null ? 0 : this.data.length);
    }

    public boolean isActivated() {
        return !this.activatedChannels.isEmpty();
    }

    public boolean isActivatedForInterview() {
        return activatedChannels.contains(DeploymentChannel.INTERVIEW);
    }

    public boolean isActivatedForJavaScriptSessions() {
        return activatedChannels.contains(DeploymentChannel.JAVASCRIPT_SESSIONS);
    }

    public boolean isActivatedForWebService() {
        return activatedChannels.contains(DeploymentChannel.WEBSERVICE);
    }

    public boolean isActivatedForMobile() {
        return activatedChannels.contains(DeploymentChannel.MOBILE);
    }

    /**
     * Returns a clone, so callers cannot change this object's channels.
     */
    public EnumSet<DeploymentChannel> getActivatedChannels() {
        return this.activatedChannels.clone();
    }

    public boolean isInCompatibilityMode() {
        return compatibilityMode;
    }

    public void setCollectionNames(final Set<String> collectionNames) {
        this.collectionNames = Objects.requireNonNull(collectionNames, "Collection names not set!");
    }

    @Override
    public Set<String> getCollectionNames() {
        // Read-only view: callers cannot add or remove names, but the view reflects the set stored
        // by the last setCollectionNames.
        return Collections.unmodifiableSet(this.collectionNames);
    }
}
