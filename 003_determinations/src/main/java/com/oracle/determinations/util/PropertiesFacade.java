/*
 * Looks up a single string setting by key.
 */
package com.oracle.determinations.util;

public interface PropertiesFacade
{
    public String getProperty(String key);
}
