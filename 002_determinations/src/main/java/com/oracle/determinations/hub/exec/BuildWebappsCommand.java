/*
 * Builds the deployable web application archives for one named deployment. It copies template WAR
 * files from a templates directory into an output directory and rewrites selected entries on the
 * way. exec first settles the encryption key and checks the name, the directories and the set of
 * templates. It then runs TestEncodingKeyCommand against the existing database to confirm the key
 * and obtain the application salt, and only after that normalises the deployment name and derives
 * the datasource JNDI name. Each create method streams every entry of one template into a new zip
 * named "<deployName>-<template file name>", substituting deployment-specific text into
 * descriptor, logging and properties entries. All but the determinations-server archive then
 * append the application key when one is set.
 */
package com.oracle.determinations.hub.exec;

import com.oracle.determinations.hub.encoding.EncoderFactory;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.util.io.StreamUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;

/**
 * Command run under the name in CMD; because it is a SettableExecCommand, callers may change
 * arguments and switches after construction, and each change re-runs init so the fields follow the
 * argument map and switch set.
 */
public class BuildWebappsCommand extends HubExecCommand implements SettableExecCommand
{

    /**
     * Entry paths inside a template are matched against entry names with equalsIgnoreCase, so a
     * differently cased entry still gets rewritten.
     */
    private static final String OWD_APP_PROPERTIES_FILENAME = "WEB-INF/classes/owd/configuration/application.properties";
    public static final String CMD = "build_webapps";
    private static final String WEB_XML_FILENAME = "WEB-INF/web.xml";
    private static final String OWD_LOG4J_FILENAME = "WEB-INF/classes/log4j.xml";
    private static final String OWD_OLD_LOG4J_FILENAME = "WEB-INF/classes/configuration/log4j.xml";
    /**
     * Same path as OWD_LOG4J_FILENAME and HUB_LOG4J_FILENAME; each template kind has its own
     * constant so the three can be changed separately.
     */
    private static final String ODS_LOG4J_FILENAME = "WEB-INF/classes/log4j.xml";
    private static final String HUB_LOG4J_FILENAME = "WEB-INF/classes/log4j.xml";
    private static final String ODS_APP_PROPERTIES_FILENAME = "WEB-INF/classes/ods/config/application.properties";
    private static final Logger log = Logger.getLogger(BuildWebappsCommand.class);
    /**
     * name used to uniquely identify the deploy
     */
    private String deployName;
    /**
     * key which is used to encrypt data in the WebApp database
     */
    private String encryptionKey;
    /**
     * where should the generated webapps be written to
     */
    private String deployDir;
    /**
     * directory which contains the webapp war files from which the webapps will be created
     */
    private String templatesDir;
    /**
     * jndi name of the datasource
     */
    private String jndiName;
    /**
     * Deployment is to private cloud, create webapplication appropriate for that
     */
    private boolean privateCloud;
    /**
     * Set by init when the "non-secure-cookie" argument equals "true" ignoring case; when set,
     * updateWeblogicXML turns a true cookie-secure element into false.
     */
    private boolean nonSecureCookie;
    /**
     * Copied on every set and get so callers never share the array; exec replaces it with the salt
     * from TestEncodingKeyCommand before the archives are written, and writeApplicationKey
     * consumes it.
     */
    private byte[] appSalt;
    /**
     * With the default true, exec may generate a key when none is given; when a caller sets it to
     * false, a missing key without the no-encryption-key switch makes exec fail instead.
     */
    private boolean noEncryptionKeyGeneration = true;
    /**
     * Set only by exec after it creates a UUID key, which is not in the argument map and so must
     * be handed to the test command explicitly.
     */
    private boolean generatedEncryptionKey = false;

    /**
     * OWD war files found in templatesDir
     */
    private File[] owdWarFiles;

    /**
     * ODS war files found in templatesDir
     */
    private File[] odsWarFiles;

    /**
     * web-determinations war file in templatesDir
     */
    private File owdWebDeterminations;

    /**
     * hub war file found in template dir.
     */
    private File hubWarFile;
    /**
     * Created afresh on each exec from the same properties, arguments and switches, so the key
     * check and this build see the same settings.
     */
    private TestEncodingKeyCommand testEncodingCommand;
    /**
     * From the "no-encryption-key" switch; with it set and no key given, exec continues with a
     * blank key and no application key is written into any archive.
     */
    private boolean noEncryptionKey;

    /**
     * Both constructors call init after super so the fields reflect the arguments and switches the
     * parent parsed.
     */
    public BuildWebappsCommand(Properties p, Map<String, String> argumentMap, Set<String> switchSet)
    {
        super(p, argumentMap, switchSet);
        init();
    }

    public BuildWebappsCommand(Properties p, String[] args) throws HubRuntimeException
    {
        super(p, args);
        init();
    }

    /* (non-Javadoc)
     * @see com.oracle.determinations.hub.exec.SettableExecCommand#setArgument(java.lang.String, java.lang.String)
     */
    @Override
    public void setArgument(String name, String value)
    {
        // init re-reads every field, so any value exec filled in (a generated key, a default
        // deployDir, a normalised name) reverts to the raw argument after this call.
        getArgumentMap().put(name, value);
        init();
    }

    /* (non-Javadoc)
     * @see com.oracle.determinations.hub.exec.SettableExecCommand#setSwitch(java.lang.String, boolean)
     */
    @Override
    public void setSwitch(String name, boolean value)
    {
        // Adding or removing the switch and then calling init keeps privateCloud and
        // noEncryptionKey in step with the switch set.
        if (value)
        {
            getSwitchSet().add(name);
        }
        else
        {
            getSwitchSet().remove(name);
        }
        init();
    }

    /**
     * Goes through the "out" argument so init picks it up; getOutputDir returns deployDir, which
     * after exec may hold the default deployment directory instead.
     */
    public void setOutputDir(String outputDir)
    {
        setArgument("out", outputDir);
    }

    public String getOutputDir()
    {
        return deployDir;
    }

    /**
     * A null salt is kept as null rather than cloned.
     */
    public void setAppSalt(byte[] appSalt)
    {
        this.appSalt = appSalt == null ? null : appSalt.clone();
    }

    public byte[] getAppSalt()
    {
        return appSalt == null ? null : appSalt.clone();
    }

    /**
     * Read by exec only when no key and no no-encryption-key switch are present.
     */
    public void setNoEncryptionKeyGeneration(boolean noEncryptionKeyGeneration)
    {
        this.noEncryptionKeyGeneration = noEncryptionKeyGeneration;
    }

    public boolean isNoEncryptionKeyGeneration()
    {
        return noEncryptionKeyGeneration;
    }

    public boolean isGeneratedEncryptionKey()
    {
        return generatedEncryptionKey;
    }

    public String getEncryptionKey() {
        return encryptionKey;
    }

    public String getDeployName() {
        return deployName;
    }

    /**
     * templatesDir comes from the "templates.dir" property, not from the argument map; any
     * argument or switch that is absent leaves its field null or false.
     */
    private void init()
    {
        templatesDir = getProperties().getProperty("templates.dir");
        deployName = getArgument("name");
        privateCloud = hasSwitch("privatecloud");
        encryptionKey = getArgument("key");
        nonSecureCookie = "true".equalsIgnoreCase(getArgument("non-secure-cookie"));
        deployDir = getArgument("out");
        noEncryptionKey = hasSwitch("no-encryption-key");
    }

    @Override
    protected Logger getLog() {
        return log;
    }

    /**
     * Key handling: a blank key with the switch set proceeds keyless; blank without the switch
     * either fails (generation disabled) or gets a random UUID key; a non-blank key must pass
     * validation. Every failure sets an error message and returns before any file is written.
     */
    @Override
    public void exec()
    {
        if(HubExecUtil.isBlank(encryptionKey)) {
            if(!noEncryptionKey) {
                if (!noEncryptionKeyGeneration) {
                    setErrorMessage("No encryption key provided and '"
                            + "no-encryption-key"
                            + "' switch is not set.");
                    return;
                }
                log.debug("No encryption key provided and '"
                        + "no-encryption-key"
                        + "' switch is not set. Generating new encryption key");
                // A random UUID string, 36 characters with hyphens, becomes the key; printResult
                // shows it in the private cloud case so it can be reused on redeploy.
                encryptionKey = UUID.randomUUID().toString();
                generatedEncryptionKey = true;
            }
        } else {
            try
            {
                // Any exception from validation is turned into an error message carrying its text,
                // and exec stops before touching the file system.
                HubExecUtil.validateEncryptionKey(encryptionKey);
            } catch (Exception e)
            {
                setErrorMessage("Encryption key is not valid: " + e.getMessage());
                return;
            }
        }
        try
        {
            if(deployName == null) {
                setErrorMessage("-"
                        + "name"
                        + " parameter must be provided");
                return;
            }

            // The default output directory is derived from the deployment name as given, before it
            // is normalised further down.
            if (deployDir == null) {
                deployDir = HubExecUtil.getDefaultDeploymentDir(deployName);
            }

            // A templates directory is required except for private cloud builds, which fall back
            // to the default templates directory.
            if (templatesDir == null) {
                if (!privateCloud) {
                    setErrorMessage("-"
                            + "templates"
                            + " parameter must be provided");
                    return;
                }
                templatesDir = HubExecUtil.getDefaultTemplatesDir();
            }

            File templates = new File(templatesDir);

            // listFiles returns null when the path is not a readable directory; checkTemplatesDir
            // treats null as a missing template set.
            owdWarFiles = templates.listFiles(new OwdFilenameFilter());
            odsWarFiles = templates.listFiles(new OdsFilenameFilter());
            // A File is only a path here; checkTemplatesDir verifies these two archives can be
            // read.
            hubWarFile = new File(templatesDir + "/opa-hub.war");
            owdWebDeterminations = new File(
                    templatesDir + "/web-determinations.war");

            // Templates are checked before the output directory, so a bad templates directory
            // fails without creating an output directory.
            checkTemplatesDir();

            checkOutputDir();

            log.debug("Testing encoding key against existing database");
            // The generated key is absent from the shared argument map, so it is set on the test
            // command directly; otherwise the test command reads the key argument itself.
            testEncodingCommand = new TestEncodingKeyCommand(getProperties(), getArgumentMap(), getSwitchSet());
            if (generatedEncryptionKey)
                testEncodingCommand.setKey(encryptionKey);
            testEncodingCommand.exec();

            // A key that does not match the existing database stops the build before any archive
            // is created.
            if (!testEncodingCommand.isSuccess())
            {
                setErrorMessage("Cannot build webapplications for existing database: " + testEncodingCommand.getErrorMessage());
                return;
            }

            // The salt from the database test is the one written next to the application key in
            // each archive.
            appSalt = testEncodingCommand.getAppSalt();

            // Output archive names, context roots and URL rewrites all use this normalised name,
            // and the JNDI name is derived from it.
            deployName = HubExecUtil.normaliseAndCheckDeploymentName(deployName);

            jndiName = HubExecUtil.getHubDSJndiName(deployName);

            // In private cloud mode checkTemplatesDir guaranteed exactly one determinations-server
            // archive, so index 0 exists, and web-determinations.war is built as a full
            // web-determinations app. Otherwise both web-determinations and both
            // determinations-server templates are built and web-determinations.war becomes the
            // redirector.
            if (privateCloud)
            {
                createWebappODS(odsWarFiles[0]);
                createWebappOWD(owdWebDeterminations);
            }
            else
            {
                for (int i = 0; i < owdWarFiles.length; i++)
                {
                    createWebappOWD(owdWarFiles[i]);
                }

                for (int i = 0; i < odsWarFiles.length; i++)
                {
                    createWebappODS(odsWarFiles[i]);
                }

                createWebappOwdRedirector(owdWebDeterminations);
            }

            // The hub archive is built in both modes.
            createWebappHub(hubWarFile);

            printlnAndLogInfo("Created web applications at " + deployDir);

            // Success is set only after every archive is written; an exception from a later
            // archive leaves the earlier ones in deployDir.
            setSuccess(true);
        }
        catch (HubRuntimeException e)
        {
            log.info("An error occurred building the web applications", e);
            setErrorMessage(e.getMessage());
        }
    }

    /**
     * Throws on the first problem found, so only one error is reported per run.
     */
    private void checkTemplatesDir() throws HubRuntimeException
    {
        // check the template dir is in order
        File f = new File(templatesDir);
        if (!f.isDirectory() || !f.canRead())
        {
            throw new HubRuntimeException("specified templates directory '" + templatesDir
                    + "' must be a directory than can be read to");
        }
        else
        {
            if (!hubWarFile.canRead())
            {
                throw new HubRuntimeException("Could not find " + hubWarFile.getAbsolutePath());
            }
            // The counts must be exact; because OwdFilenameFilter also accepts names starting with
            // "owd-", an extra matching file makes the count differ and the build fails.
            if (!privateCloud && (owdWarFiles == null || owdWarFiles.length != 2))
            {
                throw new HubRuntimeException("Could not find web-determinations templates in " + templatesDir
                        + " expected 'owda.war' and 'owdb.war'");
            }
            if (!privateCloud)
            {
                if (odsWarFiles == null || odsWarFiles.length != 2)
                {
                    throw new HubRuntimeException("Could not find determinations-server templates in " + templatesDir
                            + " expected 'determinations-server.war' and 'odsp.war'");
                }
            }
            else if (odsWarFiles == null || odsWarFiles.length != 1)
            {
                throw new HubRuntimeException("Could not find determinations-server templates in " + templatesDir
                        + " expected 'determinations-server.war'");
            }
            if (!owdWebDeterminations.canRead())
            {
                throw new HubRuntimeException("Could not find " + owdWebDeterminations.getAbsolutePath());
            }
            if (!hubWarFile.canRead())
            {
                throw new HubRuntimeException("Could not find " + hubWarFile.getAbsolutePath());
            }
        }
    }

    /**
     * Creates the directory and any missing parents when absent, then requires it to be a writable
     * directory, which also rejects a path naming an existing file.
     */
    private void checkOutputDir() throws HubRuntimeException
    {
        File f = new File(deployDir);
        if (!f.exists())
        {
            boolean created = f.mkdirs();
            if (!created)
            {
                throw new HubRuntimeException("Could not create web application output directory " + f.getAbsolutePath());
            }
        }
        if (!f.isDirectory() || !f.canWrite())
        {
            throw new HubRuntimeException("Specified output directory '" + deployDir
                    + "' must be a directory than can be written to");
        }
    }

    /**
     * Copies a determinations-server template; warName drops the ".war" suffix, e.g.
     * "determinations-server.war" gives warName "determinations-server" and output
     * "<deployName>-determinations-server.war". No application key is appended to this archive.
     */
    private void createWebappODS(File odsWarFile) throws HubRuntimeException
    {
        log.debug("Creating web application " + odsWarFile.getName());
        byte[] buffer = new byte[4096];
        ZipOutputStream newWarZip = null;
        ZipFile warZip = null;
        InputStream zipIn = null;
        try
        {
            warZip = new ZipFile(odsWarFile);
            String filePart = odsWarFile.getName();
            // Thrown after the zip has been opened; the catch below wraps it in a
            // HubRuntimeException and the finally closes the zip.
            if (!filePart.endsWith(".war"))
            {
                throw new RuntimeException("owdWarFile does not end with .war");

            }
            String deployFilePart = deployName + '-' + filePart;

            String warName = filePart.substring(0, filePart.length() - 4);

            File newFile = new File(deployDir + "/" + deployFilePart);
            // Removes any archive left by a previous build under the same name before it is
            // rewritten.
            newFile.delete();
            newWarZip = new ZipOutputStream(new FileOutputStream(newFile));
            log.info("Creating web application " + newFile.getAbsolutePath());
            // copy zip file content to output file
            for (Enumeration<? extends ZipEntry> entries = warZip.entries(); entries.hasMoreElements();)
            {
                ZipEntry ze = entries.nextElement();
                zipIn = warZip.getInputStream(ze);
                String name = ze.getName();
                // Create new entry
                ZipEntry newEntry = new ZipEntry(name);
                newWarZip.putNextEntry(newEntry);
                // weblogic.xml gets a context root of "/<deployName>/<warName>" and the
                // placeholder substitutions.
                if (name.equalsIgnoreCase("WEB-INF/weblogic.xml"))
                {
                    log.debug("Found '" + name + "'. Updating with deployment specific information");
                    String weblogicXML = updateWeblogicXML(zipIn, warName, true, false, nonSecureCookie);
                    byte[] weblogicXMLBytes = weblogicXML.getBytes();
                    newWarZip.write(weblogicXMLBytes, 0, weblogicXMLBytes.length);
                }
                else if (name.equalsIgnoreCase(ODS_LOG4J_FILENAME))
                {
                    log.debug("Found '" + name + "'. Updating with deployment specific information");
                    String log4jXML = updateLog4j(zipIn, warName, false, false);
                    byte[] log4jXMLBytes = log4jXML.getBytes();
                    newWarZip.write(log4jXMLBytes, 0, log4jXMLBytes.length);

                }
                else if (name.equalsIgnoreCase(ODS_APP_PROPERTIES_FILENAME))
                {
                    log.debug("Found '" + name + "'. Updating with deployment specific information");
                    String appProperties = updateODSApplicationProperties(zipIn);
                    byte[] appPropertiesBytes = appProperties.getBytes();
                    newWarZip.write(appPropertiesBytes, 0, appPropertiesBytes.length);
                }
                else
                {
                    int partRead;
                    // Copies the entry unchanged in 4096-byte chunks; read returns -1 at the end
                    // of the entry, which ends the loop.
                    while ((partRead = zipIn.read(buffer)) > 0)
                    {
                        newWarZip.write(buffer, 0, partRead);
                    }
                }
            }
        }
        catch(Exception e) {
            // Every failure, including I/O errors and the suffix check, is reported as a
            // HubRuntimeException with the underlying exception attached.
            throw new HubRuntimeException("Could not create deployable " + deployName + "-determinations-server.war", e);
        }
        finally
        {
            StreamUtils.close(newWarZip);
            StreamUtils.close(zipIn);
            closeZipFile(warZip);
        }
    }

    /**
     * Copies the hub template; the webapp name used for its context root and log placeholders is
     * always "opa-hub", whatever the template file is called.
     */
    private void createWebappHub(File hubWarFile) throws HubRuntimeException
    {
        byte[] buffer = new byte[4096];
        ZipOutputStream newWarZip = null;
        ZipFile warZip = null;
        InputStream zipIn = null;
        try
        {
            warZip = new ZipFile(hubWarFile);
            String filePart = hubWarFile.getName();
            String deployFilePart = deployName + '-' + filePart;
            File newFile = new File(deployDir + "/" + deployFilePart);
            newFile.delete();
            newWarZip = new ZipOutputStream(new FileOutputStream(newFile));
            log.info("Creating web application " + newFile.getAbsolutePath());
            // copy zip file content to output file
            for (Enumeration<? extends ZipEntry> entries = warZip.entries(); entries.hasMoreElements();)
            {
                ZipEntry ze = entries.nextElement();
                zipIn = warZip.getInputStream(ze);
                String name = ze.getName();
                // Create new entry
                ZipEntry newEntry = new ZipEntry(name);
                newWarZip.putNextEntry(newEntry);
                if (name.equalsIgnoreCase("WEB-INF/weblogic.xml"))
                {
                    log.debug("Found '" + name + "'. Updating with deployment specific information");
                    String weblogicXML = updateWeblogicXML(zipIn, "opa-hub", true, false, nonSecureCookie);
                    byte[] weblogicXMLBytes = weblogicXML.getBytes();
                    newWarZip.write(weblogicXMLBytes, 0, weblogicXMLBytes.length);
                }
                else if (name.equalsIgnoreCase(HUB_LOG4J_FILENAME))
                {
                    log.debug("Found '" + name + "'. Updating with deployment specific information");
                    String log4jXML = updateLog4j(zipIn, "opa-hub", false, false);
                    byte[] log4jXMLBytes = log4jXML.getBytes();
                    newWarZip.write(log4jXMLBytes, 0, log4jXMLBytes.length);

                }
                else
                {
                    int partRead;
                    while ((partRead = zipIn.read(buffer)) > 0)
                    {
                        newWarZip.write(buffer, 0, partRead);
                    }
                }
            }
            // The key is appended after all template entries, as extra content in the same
            // archive; with a blank key (no-encryption-key switch) nothing is added.
            if (!HubExecUtil.isBlank(encryptionKey))
            {
                EncoderFactory.writeApplicationKey(newWarZip, encryptionKey.toCharArray(), appSalt);
            }
        }
        catch(Exception e) {
            throw new HubRuntimeException("Could not create deployable " + deployName + "-opa-hub.war", e);
        }
        finally
        {
            StreamUtils.close(newWarZip);
            StreamUtils.close(zipIn);
            closeZipFile(warZip);
        }
    }

    /**
     * Builds the web-determinations archive as a redirector: besides weblogic.xml and log4j.xml,
     * its web.xml is rewritten so the target paths carry the deployment name.
     */
    private void createWebappOwdRedirector(File redirectorWarFile) throws HubRuntimeException
    {
        byte[] buffer = new byte[4096];
        ZipOutputStream newWarZip = null;
        ZipFile warZip = null;
        InputStream zipIn = null;
        try
        {
            warZip = new ZipFile(redirectorWarFile);
            String filePart = redirectorWarFile.getName();
            String deployFilePart = deployName + '-' + filePart;
            String warName = filePart.substring(0, filePart.length() - 4);
            File newFile = new File(deployDir + "/" + deployFilePart);
            newFile.delete();
            newWarZip = new ZipOutputStream(new FileOutputStream(newFile));
            log.info("Creating web application " + newFile.getAbsolutePath());
            // copy zip file content to output file
            for (Enumeration<? extends ZipEntry> entries = warZip.entries(); entries.hasMoreElements();)
            {
                ZipEntry ze = entries.nextElement();
                zipIn = warZip.getInputStream(ze);
                String name = ze.getName();
                // Create new entry
                ZipEntry newEntry = new ZipEntry(name);
                newWarZip.putNextEntry(newEntry);
                if (name.equalsIgnoreCase("WEB-INF/weblogic.xml"))
                {
                    log.debug("Found '" + name + "'. Updating with deployment specific information");
                    String weblogicXML = updateWeblogicXML(zipIn, warName, true, false, nonSecureCookie);
                    byte[] weblogicXMLBytes = weblogicXML.getBytes();
                    newWarZip.write(weblogicXMLBytes, 0, weblogicXMLBytes.length);
                }
                else if (name.equalsIgnoreCase(OWD_LOG4J_FILENAME))
                {
                    log.debug("Found '" + name + "'. Updating with deployment specific information");
                    String log4jXML = updateLog4j(zipIn, warName, false, false);
                    byte[] log4jXMLBytes = log4jXML.getBytes();
                    newWarZip.write(log4jXMLBytes, 0, log4jXMLBytes.length);
                }
                else if (name.equalsIgnoreCase(WEB_XML_FILENAME))
                {
                    log.debug("Found '" + name + "'. Updating with deployment specific information");
                    // web.xml is rewritten with addDataSource true, so the default datasource name
                    // is replaced by the deployment JNDI name as well as the paths.
                    String webXML = updateOWDRedirectorXML(zipIn, true);
                    byte[] webXMLBytes = webXML.getBytes();
                    newWarZip.write(webXMLBytes, 0, webXMLBytes.length);
                }
                else
                {
                    int partRead;
                    while ((partRead = zipIn.read(buffer)) > 0)
                    {
                        newWarZip.write(buffer, 0, partRead);
                    }
                }
            }
            if (!HubExecUtil.isBlank(encryptionKey))
            {
                EncoderFactory.writeApplicationKey(newWarZip, encryptionKey.toCharArray(), appSalt);
            }
        }
        catch(Exception e) {
            throw new HubRuntimeException("Could not create deployable " + deployName + "-web-determinations.war", e);
        }
        finally
        {
            StreamUtils.close(newWarZip);
            StreamUtils.close(zipIn);
            closeZipFile(warZip);
        }
    }

    /**
     * Copies a web-determinations template such as owda.war or owdb.war; log4j.xml is rewritten in
     * either of its two possible locations, and application.properties gets deployment-specific
     * URLs.
     */
    private void createWebappOWD(File owdWarFile) throws HubRuntimeException
    {
        byte[] buffer = new byte[4096];
        ZipOutputStream newWarZip = null;
        ZipFile warZip = null;
        InputStream zipIn = null;
        try
        {
            warZip = new ZipFile(owdWarFile);
            String filePart = owdWarFile.getName();
            if (!filePart.endsWith(".war"))
            {
                throw new RuntimeException("owdWarFile does not end with .war");

            }
            String deployFilePart = deployName + '-' + filePart;
            String warName = filePart.substring(0, filePart.length() - 4);
            File newFile = new File(deployDir + "/" + deployFilePart);
            log.info("Creating web application " + newFile.getAbsolutePath());
            newFile.delete();
            newWarZip = new ZipOutputStream(new FileOutputStream(newFile));
            // copy zip file content to output file
            for (Enumeration<? extends ZipEntry> entries = warZip.entries(); entries.hasMoreElements();)
            {
                ZipEntry ze = entries.nextElement();
                zipIn = warZip.getInputStream(ze);
                String name = ze.getName();
                // Create new entry
                ZipEntry newEntry = new ZipEntry(name);
                newWarZip.putNextEntry(newEntry);
                if (name.equalsIgnoreCase("WEB-INF/weblogic.xml"))
                {
                    log.debug("Found '" + name + "'. Updating with deployment specific information");
                    // Called with addDataSource true, so the default datasource name in
                    // weblogic.xml is replaced by this deployment's JNDI name.
                    String weblogicXML = updateWeblogicXML(zipIn, warName, true, true, nonSecureCookie);
                    byte[] weblogicXMLBytes = weblogicXML.getBytes();
                    newWarZip.write(weblogicXMLBytes, 0, weblogicXMLBytes.length);
                }
                else if (name.equalsIgnoreCase(OWD_LOG4J_FILENAME))
                {
                    log.debug("Found '" + name + "'. Updating with deployment specific information");
                    String log4jXML = updateLog4j(zipIn, warName, false, false);
                    byte[] log4jXMLBytes = log4jXML.getBytes();
                    newWarZip.write(log4jXMLBytes, 0, log4jXMLBytes.length);
                }
                else if (name.equalsIgnoreCase(OWD_OLD_LOG4J_FILENAME))
                {
                    log.debug("Found '" + name + "'. Updating with deployment specific information");
                    String log4jXML = updateLog4j(zipIn, warName, false, false);
                    byte[] log4jXMLBytes = log4jXML.getBytes();
                    newWarZip.write(log4jXMLBytes, 0, log4jXMLBytes.length);
                }
                else if (name.equalsIgnoreCase(OWD_APP_PROPERTIES_FILENAME))
                {
                    log.debug("Found '" + name + "'. Updating with deployment specific information");
                    String appProperties = updateOWDApplicationProperties(zipIn);
                    byte[] appPropertiesBytes = appProperties.getBytes();
                    newWarZip.write(appPropertiesBytes, 0, appPropertiesBytes.length);
                }
                else
                {
                    int partRead;
                    while ((partRead = zipIn.read(buffer)) > 0)
                    {
                        newWarZip.write(buffer, 0, partRead);
                    }
                }
            }
            if (!HubExecUtil.isBlank(encryptionKey))
            {
                EncoderFactory.writeApplicationKey(newWarZip, encryptionKey.toCharArray(), appSalt);
            }
        }
        catch(Exception e) {
            throw new HubRuntimeException("Could not create deployable " + deployName + "-owd.war", e);
        }
        finally
        {
            StreamUtils.close(newWarZip);
            StreamUtils.close(zipIn);
            closeZipFile(warZip);
        }
    }

    /**
     * Replaces every occurrence of the literal prefix; with deployName "dep1",
     * "compatibility.proxy.url=/ods" becomes "compatibility.proxy.url=/dep1/ods".
     */
    private String updateODSApplicationProperties(InputStream zipIn) throws IOException,
            UnsupportedEncodingException
    {
        String appProperties = StreamUtils.toUTF8String(zipIn);
        appProperties = appProperties.replace("compatibility.proxy.url=/", "compatibility.proxy.url=/" + deployName
                + "/");
        return appProperties;
    }

    /**
     * With deployName "dep1", "<param-value>/owda" becomes "<param-value>/dep1/owda"; the "/owd"
     * prefix also covers longer names such as "/owda", and replace changes every occurrence. With
     * addDataSource, replaceFirst changes only the first match of the default datasource name.
     */
    private String updateOWDRedirectorXML(InputStream zipIn, boolean addDataSource) throws IOException,
            UnsupportedEncodingException
    {
        String appProperties = StreamUtils.toUTF8String(zipIn);
        appProperties = appProperties.replace("<param-value>/owd", "<param-value>/" + deployName + "/owd");
        appProperties = appProperties.replace("<param-value>/web-determinations", "<param-value>/" + deployName
                + "/web-determinations");

        if (addDataSource)
        {
            appProperties = appProperties.replaceFirst("opaHub.ds.opa_1", jndiName);
        }
        return appProperties;
    }

    /**
     * With deployName "dep1", "compatibility.proxy.url=/owda" becomes
     * "compatibility.proxy.url=/dep1/owda", after which the document-generation URL is rewritten
     * too.
     */
    private String updateOWDApplicationProperties(InputStream zipIn) throws IOException,
            UnsupportedEncodingException
    {
        String appProperties = StreamUtils.toUTF8String(zipIn);
        appProperties = appProperties.replace("compatibility.proxy.url=/owda", "compatibility.proxy.url=/" + deployName
                + "/owda");
        appProperties = updateDocgenReference(appProperties);
        return appProperties;
    }

    private String updateDocgenReference(String appProperties)
    {
        appProperties = appProperties.replaceFirst("http://localhost:8080/document-generation-server/", "http://localhost/"
                + deployName + "/document-generation-server/");
        return appProperties;
    }

    /**
     * The context root goes right after the opening weblogic-web-app tag, with "$1" keeping that
     * tag; with deployName "dep1" and webappName "owda" it reads "/dep1/owda". Then every "{0}"
     * becomes the deployment name and every "{1}" the webapp name.
     */
    private String updateWeblogicXML(InputStream zipIn, String webappName, boolean addDataSource, boolean addSecRole, boolean nonSecureCookie)
            throws IOException, UnsupportedEncodingException
    {
        String weblogicXML = StreamUtils.toUTF8String(zipIn);
        weblogicXML = weblogicXML.replaceFirst("(<weblogic-web-app[^>]*>)", "$1\n\n\t<context-root>/" + deployName + "/"
                + webappName + "</context-root>");
        weblogicXML = weblogicXML.replaceAll("\\{0\\}", deployName);
        weblogicXML = weblogicXML.replaceAll("\\{1\\}", webappName);
        if(nonSecureCookie) {
            // Only a cookie-secure element whose value is true, allowing surrounding whitespace,
            // is switched to false, and only the first such element.
            weblogicXML = weblogicXML.replaceFirst("<cookie-secure>\\s*true\\s*</cookie-secure>", "<cookie-secure>false</cookie-secure>");
        }
        if (addDataSource)
        {
            // replaceFirst swaps only the first occurrence of the default datasource name for the
            // deployment JNDI name.
            weblogicXML = weblogicXML.replaceFirst("opaHub.ds.opa_1", jndiName);
        }
        return weblogicXML;
    }

    /**
     * Replaces every "{0}" with the deployment name and every "{1}" with the webapp name, e.g.
     * "{0}-{1}.log" becomes "dep1-owda.log".
     */
    private String updateLog4j(InputStream zipIn, String webappName, boolean addDataSource, boolean addSecRole)
            throws IOException, UnsupportedEncodingException
    {
        String log4jXML = StreamUtils.toUTF8String(zipIn);
        log4jXML = log4jXML.replaceAll("\\{0\\}", deployName);
        log4jXML = log4jXML.replaceAll("\\{1\\}", webappName);
        return log4jXML;
    }

    /**
     * Accepts the two fixed web-determinations template names and any name starting with "owd-".
     */
    private static final class OwdFilenameFilter implements FilenameFilter
    {
        @Override
        public boolean accept(File dir, String name)
        {
            return name.startsWith("owd-") || name.equals("owdb.war") || name.equals("owda.war");
        }
    }

    /**
     * Accepts determinations-server.war and any name starting with "ods-".
     */
    private static final class OdsFilenameFilter implements FilenameFilter
    {
        @Override
        public boolean accept(File dir, String name)
        {
            return name.equals("determinations-server.war") || name.startsWith("ods-");
        }
    }

    /**
     * Logs a close failure instead of throwing, so the finally blocks can release the other
     * streams and keep the original exception.
     */
    private static void closeZipFile(ZipFile file)
    {
        if (file != null)
        {
            try
            {
                file.close();
            }
            catch (IOException e)
            {
                log.warn("error closing war file. continuing...", e);
            }
        }
    }

    /**
     * The path is normalised for display only. The key is printed only for private cloud builds
     * with a non-blank key, since it is needed again to redeploy.
     */
    @Override public void printResult()
    {
        if (isSuccess())
        {
            printlnAndLogInfo("Web applications built to dir: " + Paths.get(deployDir).normalize());

            if (!HubExecUtil.isBlank(encryptionKey) && privateCloud)
            {
                System.out.println("Encryption key: " + encryptionKey);
                System.out.println(
                        "Please take note of the Encryption key. This will be needed if you need to redeploy the web applications");
                System.out.println();
            }
        }
        else
        {
            printlnAndLogInfo("Error building web applications.");
            if (getErrorMessage() != null)
            {
                printlnAndLogInfo(getErrorMessage());
            }
        }
    }

    /**
     * Describes the requested action from the raw settings, so it can run before exec; the
     * no-encryption-key switch takes precedence over a blank key, and the cookie line reads the
     * argument directly.
     */
    @Override public void printActionSummary()
    {
        System.out.println("Action: Build web applications");
        System.out.println("Deployment Name: " + deployName);
        if(noEncryptionKey) {
            System.out.println("Encryption Key: no encryption key specified, default encryption will be used");
        } else if(HubExecUtil.isBlank(encryptionKey)) {
            System.out.println("Encryption Key: will be generated");
        } else {
            System.out.println("Encryption Key: specified");
        }
        String secureCookie = "true".equalsIgnoreCase(getArgument("non-secure-cookie")) ? "off" : "on";
        System.out.println("Secure session cookie: " + secureCookie);
    }
}
