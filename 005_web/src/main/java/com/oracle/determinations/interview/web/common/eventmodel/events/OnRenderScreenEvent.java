package com.oracle.determinations.interview.web.common.eventmodel.events;

import com.oracle.determinations.util.URI;

/*
 * An event after the screen rendering has completed.
 * The HTML content can be modified while the request
 * is being processed after the execution of the plugin
 */
public final class OnRenderScreenEvent implements PlatformEvent {

    /**
     * Starts as the rendered markup and is replaced wholesale by setScreenHTML, so later readers
     * see the latest handler's version.
     */
    private String screenHTML;
    /**
     * Fixed at construction; there is no setter.
     */
    private URI requestUri;

    public OnRenderScreenEvent(String screenHTML, URI requestUri) {
        this.screenHTML = screenHTML;
        this.requestUri = requestUri;
    }

    /**
     * @return the screenHTML
     */
    public String getScreenHTML() {
        return screenHTML;
    }

    /**
     * @param screenHTML The modified or same screenHTML
     */
    public void setScreenHTML(String screenHTML) {
        this.screenHTML = screenHTML;
    }

    /**
     * @return the requestUri
     */
    public URI getRequestUri() {
        return requestUri;
    }
}
