/*
 * Immutable registration arguments that hand a session's SessionContext to getInstance of session
 * plugins; the context is stored as given, with no null check.
 */
package com.oracle.determinations.interview.web.common.plugins;

import com.oracle.determinations.interview.web.v2_0.controller.SessionContext;
import com.oracle.determinations.util.plugins.RegisterArgs;

public final class PlatformSessionRegisterArgs implements RegisterArgs {

  private final SessionContext ctx;

  public PlatformSessionRegisterArgs(final SessionContext ctx) {
    this.ctx = ctx;
  }

  public SessionContext getContext() {
    return ctx;
  }

}
