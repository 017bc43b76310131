/*
 * Lists the channels a deployment can be activated on. Each carries a lowercase-style wire name,
 * used by toString and fromString, and a LocalizableMessage label for display.
 */
package com.oracle.determinations.hub.model;

public enum DeploymentChannel {
    INTERVIEW("interview", new LocalizableMessage("interview")),
    WEBSERVICE("webservice", new LocalizableMessage("web service")),
    MOBILE("mobile", new LocalizableMessage("mobile")),
    JAVASCRIPT_SESSIONS("javaScriptSessions", new LocalizableMessage("javascript"));

    /**
     * Wire name returned by toString and matched by fromString. It differs from the constant name,
     * for example JAVASCRIPT_SESSIONS versus javaScriptSessions.
     */
    private final String channelName;
    private final LocalizableMessage friendlyName;

    private DeploymentChannel(String channelName, LocalizableMessage friendlyName) {
        this.channelName = channelName;
        this.friendlyName = friendlyName;
    }

    public LocalizableMessage getFriendlyName() {
        return friendlyName;
    }

    @Override
    public String toString() {
        return channelName;
    }

    /**
     * Matches against channelName exactly and case-sensitively, not against the enum name. For
     * example, "javaScriptSessions" returns JAVASCRIPT_SESSIONS, while "JAVASCRIPT_SESSIONS"
     * throws IllegalArgumentException. A null name throws NullPointerException from equals.
     */
    public static DeploymentChannel fromString(String name) {
        for (DeploymentChannel channel : values()) {
            if (name.equals(channel.channelName)) {
                return channel;
            }
        }
        throw new IllegalArgumentException("Name " + name + " is not a deployment channel");
    }
}
