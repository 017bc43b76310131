/*
 * Marker interface putting platform plugins under the Plugin contract, adding no methods.
 */
package com.oracle.determinations.interview.web.common.plugins;

import com.oracle.determinations.util.plugins.Plugin;

public interface PlatformPlugin extends Plugin {
}
