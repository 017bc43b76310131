/*
 * Stand-in for the web platform's application context: the deployed policy models, the application's
 * resources (a classpath loader over 005's packaged resources by default), the Velocity engine, the
 * plug-in registry and the settings the web interview library asks for.
 */
package com.oracle.determinations.web.platform.controller.local;

import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.PolicyModelManager;
import com.oracle.determinations.interview.web.common.ApplicationContext;
import com.oracle.determinations.interview.web.common.resources.ApplicationResourceLoader;
import com.oracle.determinations.interview.web.common.resources.ClasspathResourceLoader;
import com.oracle.determinations.interview.web.common.resources.ResourceManager;
import com.oracle.determinations.interview.web.common.templatingengine.TemplatingEngine;
import com.oracle.determinations.util.configuration.RuntimeConfigurationProperties;
import com.oracle.determinations.util.plugins.PluginRegistry;
import com.oracle.determinations.web.platform.templatingengine.VelocityTemplatingEngine;

public class LocalApplicationContext implements ApplicationContext
{
    /** Where 005_web packages its application resources, templates and configuration. */
    public static final String RESOURCES_PATH = "interview/resources";
    public static final String TEMPLATES_PATH = "interview/templates";
    public static final String CONFIG_PATH = "interview/config";

    private final PolicyModelManager policyModelManager;
    private final ApplicationResourceLoader resourceLoader;
    private final TemplatingEngine templatingEngine;
    private final PluginRegistry pluginRegistry;
    private boolean enableDebugger;

    public LocalApplicationContext(PolicyModelManager policyModelManager, PluginRegistry pluginRegistry)
    {
        this(policyModelManager, pluginRegistry, new ClasspathResourceLoader(RESOURCES_PATH, TEMPLATES_PATH, CONFIG_PATH));
    }

    public LocalApplicationContext(PolicyModelManager policyModelManager, PluginRegistry pluginRegistry,
            ApplicationResourceLoader resourceLoader)
    {
        this.policyModelManager = policyModelManager;
        this.pluginRegistry = pluginRegistry;
        this.resourceLoader = resourceLoader;
        this.templatingEngine = new VelocityTemplatingEngine(resourceLoader);
    }

    /**
     * Each call builds a new object with fixed values in this stub: 10 MB per attachment, 50 MB in
     * all, 255-character names and Connect API version v1.3. The platform instead takes these
     * settings from its runtime configuration.
     */
    public RuntimeConfigurationProperties getConfiguration()
    {
        return new RuntimeConfigurationProperties()
        {
            public int getAttachmentMaxMBSingle()
            {
                return 10;
            }

            public int getAttachmentMaxMBTotal()
            {
                return 50;
            }

            public int getAttachmentNameMaxChars()
            {
                return 255;
            }

            public boolean getOSvCAllowDuplicateEmails()
            {
                return false;
            }

            public boolean getOSvCAsynchronousCheckpoints()
            {
                return false;
            }

            public String getOSvCConnectAPIVersion()
            {
                return "v1.3";
            }
        };
    }

    public PolicyModelManager getPolicyModelManager()
    {
        return policyModelManager;
    }

    public ResourceManager getResourceManager(InterviewRulebase rulebase)
    {
        return rulebase != null ? new ResourceManager(resourceLoader, templatingEngine, rulebase) : getDefaultResourceManager();
    }

    public ResourceManager getDefaultResourceManager()
    {
        return new ResourceManager(resourceLoader, templatingEngine);
    }

    public ApplicationResourceLoader getAppResourceLoader()
    {
        return resourceLoader;
    }

    public PluginRegistry getPluginRegistry()
    {
        return pluginRegistry;
    }

    public String getDefaultLocale()
    {
        return "en-US";
    }

    public boolean isEnableDebugger()
    {
        return enableDebugger;
    }

    public void setEnableDebugger(boolean enableDebugger)
    {
        this.enableDebugger = enableDebugger;
    }

    public boolean isTimeoutWarningActive()
    {
        return false;
    }
}
