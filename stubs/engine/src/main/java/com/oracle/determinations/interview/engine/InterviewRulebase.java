/*
 * Stand-in for the interview engine host: a deployed policy model (a rulebase with its interview) as the
 * interview runtime holds it.
 */
package com.oracle.determinations.interview.engine;

import com.oracle.determinations.engine.Rulebase;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Collections;
import java.util.Map;
import com.oracle.determinations.engine.ModelItem;
import com.oracle.determinations.interview.engine.screens.template.ScreenTemplate;
import com.oracle.determinations.util.OPAExtendedProperties;
import com.oracle.determinations.util.io.BufferedResource;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.json.JSONTokener;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

public class InterviewRulebase
{
    private final Rulebase rulebase;
    private final String identifier;
    private final boolean ignoreStaleCheckpointData;
    private final Map<String, Object> dataSourceMetadata;

    /**
     * @param identifier the identifier of this deployment of the rulebase
     * @param ignoreStaleCheckpointData whether data of a checkpoint that no longer fits the rulebase is dropped on restore
     */
    public InterviewRulebase(Rulebase rulebase, String identifier, boolean ignoreStaleCheckpointData)
    {
        this.rulebase = rulebase;
        this.identifier = identifier;
        this.ignoreStaleCheckpointData = ignoreStaleCheckpointData;
        this.dataSourceMetadata = Collections.emptyMap();
    }

    /**
     * Loads the rulebase from its compiled data (see {@link Rulebase#getRulebase(InputStream)});
     * data that is not a compiled rulebase throws UncheckedIOException.
     *
     * @param name the name it is deployed under; the rulebase keeps the name it was compiled with
     */
    public InterviewRulebase(RulebaseIdentifier identifier, String name, InputStream data)
    {
        this(identifier, name, data, Collections.<String, Object>emptyMap());
    }

    /**
     * As above, with the metadata the rulebase's source (its resolver) supplied.
     */
    public InterviewRulebase(RulebaseIdentifier identifier, String name, InputStream data, Map<String, Object> dataSourceMetadata)
    {
        try
        {
            // read once, for the rulebase and for what the policy model declares (see PolicyModelDeclarations)
            byte[] bytes = data.readAllBytes();
            this.rulebase = Rulebase.getRulebase(new ByteArrayInputStream(bytes));
            PolicyModelDeclarations.declare(this, bytes);
        }
        catch (IOException e)
        {
            throw new UncheckedIOException("Cannot load rulebase " + identifier.id, e);
        }
        this.identifier = identifier.id;
        this.ignoreStaleCheckpointData = false;
        this.dataSourceMetadata = dataSourceMetadata;
    }

    /** The metadata the rulebase's source supplied (e.g. its version); empty when none. */
    public Map<String, Object> getDataSourceMetadata()
    {
        return dataSourceMetadata;
    }

    public Rulebase getRulebase()
    {
        return rulebase;
    }

    public String getName()
    {
        return rulebase.getName();
    }

    public String getIdentifier()
    {
        return identifier;
    }

    public boolean getIgnoreStaleCheckpointData()
    {
        return ignoreStaleCheckpointData;
    }
    /* ADDED-BY-005: members the web interview library calls */
    private static final String DEFAULT_MESSAGES = "interview/config/messages.default.properties";
    private final Map<String, ScreenTemplate> screens = new LinkedHashMap<String, ScreenTemplate>();
    private final Map<String, byte[]> resources = new LinkedHashMap<String, byte[]>();
    private final List<String> locales = new ArrayList<String>(Arrays.asList("en-US"));
    private final Date buildTime = new Date();
    private final List<ModelItem> extensionData = new ArrayList<ModelItem>();
    private boolean jsonInterview = true;
    private boolean randomAccess = true;
    private boolean disableInterviewFence;
    private boolean checkpointOnInterviewSubmit;

    /** Adds a screen at the end of the screen order. */
    public ScreenTemplate addScreen(ScreenTemplate screen)
    {
        screens.put(screen.getId(), screen);
        return screen;
    }

    public List<ScreenTemplate> getScreenTemplates()
    {
        return new ArrayList<ScreenTemplate>(screens.values());
    }

    public ScreenTemplate getScreenTemplate(String screenId)
    {
        return screens.get(screenId);
    }

    /** Adds a file to the policy model (images, styles, configuration, messages...). */
    public void addResource(String name, byte[] content)
    {
        resources.put(name, content);
    }

    public Set<String> getResourceFiles()
    {
        return resources.keySet();
    }

    /** The file of the policy model with that name, or null. */
    public BufferedResource getResourceFile(String name)
    {
        byte[] content = resources.get(name);
        return content != null ? new BufferedResource(content, name, buildTime.getTime()) : null;
    }

    /** The properties file "name.properties" of the policy model, or null. */
    public OPAExtendedProperties getConfiguration(String name)
    {
        return loadProperties(name + ".properties");
    }

    /**
     * The messages file "messages.locale.properties" of the policy model, or null. A policy model has
     * messages in the languages it supports: asked for a supported locale's language (the last locale
     * the interview's resource manager tries) with no file of the model, the interview applications'
     * default messages (005's, in their configuration folder) are its messages.
     */
    public OPAExtendedProperties getMessages(String locale)
    {
        OPAExtendedProperties messages = loadProperties("messages." + locale + ".properties");
        if (messages == null && locale.indexOf('-') < 0)
        {
            for (String supported : locales)
            {
                if (supported.equals(locale) || supported.startsWith(locale + "-"))
                {
                    InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(DEFAULT_MESSAGES);
                    return in != null ? OPAExtendedProperties.loadFrom(in) : null;
                }
            }
        }
        return messages;
    }

    private OPAExtendedProperties loadProperties(String fileName)
    {
        byte[] content = resources.get(fileName);
        if (content == null)
        {
            return null;
        }
        OPAExtendedProperties props = new OPAExtendedProperties();
        try
        {
            props.load(new ByteArrayInputStream(content), "UTF-8");
        }
        catch (IOException ex)
        {
            throw new IllegalStateException("Can not read " + fileName, ex);
        }
        return props;
    }

    /**
     * The JSON file of the policy model with that name, or null; a policy model without its own
     * appearance.json has the default appearance, an empty one.
     */
    public JSONObject getJsonConfig(String name)
    {
        byte[] content = resources.get(name);
        if (content == null && "appearance.json".equals(name))
        {
            return new JSONObject();
        }
        return content != null ? new JSONObject(new JSONTokener(new ByteArrayInputStream(content))) : null;
    }

    public List<String> getLocales()
    {
        return locales;
    }

    public void setLocales(String... supported)
    {
        locales.clear();
        locales.addAll(Arrays.asList(supported));
    }

    public boolean supportsLocale(String locale)
    {
        return locales.contains(locale);
    }

    public String getDefaultLocale()
    {
        return locales.get(0);
    }

    public Date getBuildTime()
    {
        return buildTime;
    }

    public String getVersion()
    {
        return identifier;
    }

    public String getPolicyModelingVersion()
    {
        return com.oracle.determinations.util.Version.COMPATIBLE_VERSION;
    }

    public TimeZone getTimeZone()
    {
        return rulebase.getTimeZone();
    }

    public List<ModelItem> getExtensionData()
    {
        return extensionData;
    }

    public boolean useJSONInterview()
    {
        return jsonInterview;
    }

    public void setUseJSONInterview(boolean jsonInterview)
    {
        this.jsonInterview = jsonInterview;
    }

    public boolean isRandomAccessInterview()
    {
        return randomAccess;
    }

    public void setRandomAccessInterview(boolean randomAccess)
    {
        this.randomAccess = randomAccess;
    }

    public boolean isDisableInterviewFence()
    {
        return disableInterviewFence;
    }

    public void setDisableInterviewFence(boolean disableInterviewFence)
    {
        this.disableInterviewFence = disableInterviewFence;
    }

    public boolean getCheckpointOnInterviewSubmit()
    {
        return checkpointOnInterviewSubmit;
    }

    public void setCheckpointOnInterviewSubmit(boolean checkpointOnInterviewSubmit)
    {
        this.checkpointOnInterviewSubmit = checkpointOnInterviewSubmit;
    }
    /* ADDED-BY-005-2: more members the web interview library calls */
    public String getRegion()
    {
        return rulebase.getRegion();
    }
}
