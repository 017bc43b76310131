// Stand-in for the old JSSE security provider class: the JDK's own TLS provider now serves, so this
// provider adds no services of its own.
package com.sun.net.ssl.internal.ssl;

/**
 * Named "SunJSSE-StandIn", whereas the JDK class went by "SunJSSE", so a lookup by that name never
 * finds it.
 */
public final class Provider extends java.security.Provider {
  private static final long serialVersionUID = 1L;

  public Provider() {
    super("SunJSSE-StandIn", "1.0", "stand-in: TLS comes from the JDK's SunJSSE provider");
  }
}
