package com.oracle.determinations.interview.web.common.plugins.instrumentation;

import com.oracle.determinations.interview.web.common.plugins.PlatformSessionPlugin;
import com.oracle.determinations.util.plugins.instrumentation.InstrumentationPlugin;

/**
 * <p>Session plugin used to instrument the session context.</p>
 **/
public interface SessionContextInstrumentationPlugin
  extends PlatformSessionPlugin, InstrumentationPlugin {	
	
}
