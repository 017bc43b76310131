/*
 * Platform plugin whose getInstance builds a session-bound instance from registration arguments.
 */
package com.oracle.determinations.interview.web.common.plugins;

public interface PlatformSessionPlugin extends PlatformPlugin {

  public PlatformSessionPlugin getInstance(final PlatformSessionRegisterArgs args);

}
