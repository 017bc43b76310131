/*
 * Immutable, serializable memcached settings, built directly or from three optional Property
 * objects. isEnabled treats a null flag as off. isValid requires the flag to be present, and when
 * it is on, it also requires both the server list and the key prefix to contain non-whitespace
 * text.
 */
package com.oracle.determinations.hub.model;

import java.io.Serializable;

public final
class MemcachedProperties implements Serializable
{
  private static
  final long serialVersionUID = 1536884805389238645L;


  private final Boolean enabled;
  private final String serverList;
  private final String keyPrefix;


  public
  MemcachedProperties(Boolean enabled, String serverList, String keyPrefix)
  {
    this.enabled = enabled;
    this.serverList = serverList;
    this.keyPrefix = keyPrefix;
  }

  public
  boolean isEnabled()
  {
    return (enabled != null && enabled);
  }

  public
  String getServerList()
  {
    return this.serverList;
  }

  public
  String getKeyPrefix()
  {
    return this.keyPrefix;
  }

  public
  boolean isValid()
  {
    // Examples: a null flag gives false; false gives true whatever the strings hold; true with a
    // prefix of only spaces gives false, because trim leaves it empty.
    if (enabled == null)
    {
      return false;
    }
    if (!enabled)
    {
      return true;
    }
    return (serverList != null &&
            keyPrefix != null &&
            serverList.trim().length() > 0 &&
            keyPrefix.trim().length() > 0);
  }

  @Override
  public
  String toString()
  {
    return "MemcachedProperties[" +
           " enabled=" + enabled +
           " serverList=" + serverList +
           " keyPrefix=" + keyPrefix +
           "]";
  }

  public static
  MemcachedProperties getFromProperties(Property enabledProp, Property serverListProp, Property keyPrefixProp)
  {
    // A missing Property leaves its value null, which isValid then reports as not valid for the
    // flag, or as invalid strings when the flag is on.
    Boolean enabled = (enabledProp != null ? enabledProp.getBooleanValue() : null);
    String serverList = (serverListProp != null ? serverListProp.getStringValue() : null);
    String keyPrefix = (keyPrefixProp != null ? keyPrefixProp.getStringValue() : null);
    return new MemcachedProperties(enabled, serverList, keyPrefix);
  }
}
