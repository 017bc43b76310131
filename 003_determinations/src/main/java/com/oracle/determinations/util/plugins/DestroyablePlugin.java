/*
 * Marks a plugin that exposes a destroy method for releasing itself.
 */
package com.oracle.determinations.util.plugins;

public interface DestroyablePlugin {
    public void destroy();
}
