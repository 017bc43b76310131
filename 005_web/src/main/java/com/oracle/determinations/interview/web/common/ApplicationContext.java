/*
 * Read-only access point, through getters alone, to application-wide configuration, policy models,
 * resource loading, plugins, the default locale and two feature switches used by the interview web
 * layer.
 */
package com.oracle.determinations.interview.web.common;

import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.PolicyModelManager;
import com.oracle.determinations.interview.web.common.resources.ApplicationResourceLoader;
import com.oracle.determinations.interview.web.common.resources.ResourceManager;
import com.oracle.determinations.util.configuration.RuntimeConfigurationProperties;
import com.oracle.determinations.util.plugins.PluginRegistry;

public interface ApplicationContext {

	RuntimeConfigurationProperties getConfiguration();
	PolicyModelManager getPolicyModelManager();
	/**
	 * Deprecated; getDefaultResourceManager below takes no rulebase.
	 */
	@Deprecated
	ResourceManager getResourceManager(InterviewRulebase rulebase);
	ResourceManager getDefaultResourceManager();
	ApplicationResourceLoader getAppResourceLoader();
	PluginRegistry getPluginRegistry();
	String getDefaultLocale();
	boolean isEnableDebugger();
	boolean isTimeoutWarningActive();
	
}
