/*
 * Stand-in for the rule-execution server host: the plugin that supplies the server's live
 * settings. A provider tells the host of changes by firing DSConfigChangeEvents on the dispatcher
 * the host gives it.
 */
package com.oracle.determinations.server.plugins;

import com.oracle.determinations.util.plugins.Plugin;
import com.oracle.determinations.util.plugins.events.EventDispatcher;

public interface DSConfigProvider extends Plugin
{
    DSConfigProvider getInstance();

    void setEventDispatcher(EventDispatcher dispatcher);

    boolean isRequestValidating();

    boolean isResponseValidating();

    int getBatchRequestMaxMb();

    int getFileAttachMaxMbSingle();

    int getFileAttachMaxMbTotal();

    int getFileAttachNameMaxChars();

    String getCORSWhitelist();
}
