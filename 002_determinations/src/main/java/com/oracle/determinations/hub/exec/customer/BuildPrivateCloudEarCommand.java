/*
 * Builds a per-deployment copy of a template ear. exec checks the name, the templates directory
 * and the output directory, settles the encryption key and tests it against the existing database
 * through TestEncodingKeyCommand. createEar then streams every entry of templatesDir/opa.ear into
 * "<name>-opa.ear": descriptor and log4j.xml entries are rewritten with deployment details, and
 * all other entries are copied byte for byte. init refreshes the fields from the shared argument
 * map and switch set, and each setter runs it again. exec later overwrites deployDir, deployName
 * and encryptionKey, and printResult reports the values exec left behind.
 */
package com.oracle.determinations.hub.exec.customer;

import com.oracle.determinations.hub.encoding.EncoderFactory;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exec.HubExecCommand;
import com.oracle.determinations.hub.exec.HubExecUtil;
import com.oracle.determinations.hub.exec.SettableExecCommand;
import com.oracle.determinations.hub.exec.TestEncodingKeyCommand;
import com.oracle.determinations.util.io.StreamUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;

/**
 * Creates an ear file for individual tenants
 */
public class BuildPrivateCloudEarCommand extends HubExecCommand
    implements SettableExecCommand  {


  public static final String CMD = "build_privatecloud_ear"; //$NON-NLS-1$
  private static final String LOG4J_FILENAME = "WEB-INF/classes/log4j.xml"; //$NON-NLS-1$
  private static final Logger log = Logger.getLogger(BuildPrivateCloudEarCommand.class);
  private String deployName;
  private String encryptionKey;
  private String deployDir;
  private String templatesDir;
  private String jndiName;
  /**
   * True only when the "non-secure-cookie" argument equals "true", ignoring case; it turns the
   * first cookie-secure true element in the rewritten descriptors to false.
   */
  private boolean nonSecureCookie;
  /**
   * Salt returned by the key test; it is written with the key into each application key file.
   */
  private byte[] appSalt;
  /**
   * Template ear inside templatesDir; exec sets it before checkTemplatesDir, which tests that it
   * can be read.
   */
  private File earFile;
  private TestEncodingKeyCommand testEncodingCommand;
  private boolean noEncryptionKey;
  /**
   * Set only through its setter; init never resets it, so it survives later setArgument or
   * setSwitch calls.
   */
  private boolean noEncryptionKeyGeneration;
  /**
   * Becomes true when exec generates a random key; nothing here resets it.
   */
  private boolean generatedEncryptionKey;
  
  
  public BuildPrivateCloudEarCommand(Properties properties, Map<String,String> argumentMap, Set<String> switchSet) {
    super(properties, argumentMap, switchSet);
    init();
  }
  public BuildPrivateCloudEarCommand(Properties properties, String args[]) throws HubRuntimeException {
    super(properties, args);
    init();
  }
  
  /**
   * With true, a blank key without the no-encryption-key switch makes exec fail instead of
   * generating a UUID.
   */
  public void setNoEncryptionKeyGeneration(boolean noEncryptionKeyGeneration) {
    this.noEncryptionKeyGeneration = noEncryptionKeyGeneration;
  }
  
  public boolean isGeneratedEncryptionKey()
  {
    return generatedEncryptionKey;
  }

  @Override
  public void setArgument(String name, String value) {
    // The map is shared with the base command and later handed to TestEncodingKeyCommand.
    // Re-running init re-reads every field, so a key or output directory that exec derived is
    // replaced by the argument values again.
    getArgumentMap().put(name, value);
    init();
  }
  @Override
  public void setSwitch(String name, boolean value) {
    // Adding or removing the switch changes the shared set, and init then recomputes
    // noEncryptionKey from it.
    if (value) {
      getSwitchSet().add(name);
    } else {
      getSwitchSet().remove(name);
    }
    init();
  }

  public void setOutputDir(String outputDir) {
    // Routed through the "out" argument so init picks it up. getOutputDir returns the default
    // directory only after exec has filled it in.
    this.setArgument("out", outputDir);
  }
  public String getOutputDir() {
    return deployDir;
  }

  public String getDeployName() {
    return deployName;
  }

  public String getEncryptionKey() {
    return encryptionKey;
  }

  /**
   * templatesDir comes from the properties entry templates.dir and everything else from arguments.
   * Missing entries leave nulls, and exec checks for those.
   */
  private void init() {
    templatesDir  = getProperties().getProperty("templates.dir");
    
    deployName    = getArgument("name");
    encryptionKey = getArgument("key");
    nonSecureCookie = "true".equalsIgnoreCase(getArgument("non-secure-cookie"));
    
    deployDir = getArgument("out");
    noEncryptionKey = hasSwitch("no-encryption-key");
  }

  @Override
  protected Logger getLog() {
    return log;
  }
  
  @Override
  public void exec() {
    try {
      
      if (deployName == null) {
        setErrorMessage("-name parameter must be provided");
        return;
      }
      
      // A missing output directory falls back to the default for this deployment name, before the
      // directory is checked or created.
      if (deployDir == null) {
        deployDir = HubExecUtil.getDefaultDeploymentDir(deployName);
      }
            
      if (templatesDir == null) {
        setErrorMessage("-templates parameter must be provided");
        return;
      }
  
      // Must be assigned before checkTemplatesDir, which throws if this file cannot be read.
      earFile = new File(templatesDir, "opa.ear");
      
      checkTemplatesDir();
      checkOutputDir();

      // Key handling: a blank key with the no-encryption-key switch leaves the key blank, and no
      // application key files are written. A blank key without the switch gets a random UUID,
      // unless setNoEncryptionKeyGeneration(true) was called, in which case it fails. A
      // supplied key must pass validation.
      if (HubExecUtil.isBlank(encryptionKey)) {
        if (!noEncryptionKey) {
          if (noEncryptionKeyGeneration) {
            setErrorMessage("No encryption key provided and 'no-encryption-key' switch is not set.");  //$NON-NLS-1$
            return;
          } else {
            log.debug("No encryption key provided and 'no-encryption-key' switch is not set. Generating new encryption key");
            encryptionKey = UUID.randomUUID().toString();
            generatedEncryptionKey = true;
          }
        }
      } else {
        try {
          HubExecUtil.validateEncryptionKey(encryptionKey);
        } catch (Exception e) {
          setErrorMessage("Encryption key is not valid: " + e.getMessage());
          return;
        }
      }
      
      log.debug("Testing encoding key against existing database");
      // The test command gets the same properties, arguments and switches, so it sees the same key
      // argument and settings.
      testEncodingCommand = new TestEncodingKeyCommand(getProperties(), getArgumentMap(), getSwitchSet());
      // The argument map holds no key when it was generated, so the test command is given it.
      if (generatedEncryptionKey)
        testEncodingCommand.setKey(encryptionKey);
      testEncodingCommand.exec();
      if (!testEncodingCommand.isSuccess()) {
        setErrorMessage("Cannot build webapplications for existing database: " + testEncodingCommand.getErrorMessage());
        return;
      }
      // The salt is kept for createEar, which writes it into the application key files.
      appSalt = testEncodingCommand.getAppSalt();
      
      // The name is normalised only after the key test. createEar uses this normalised form for
      // the ear file name, the placeholders and the data source JNDI name.
      deployName = HubExecUtil.normaliseAndCheckDeploymentName(deployName);
      jndiName = HubExecUtil.getHubDSJndiName(deployName);
      
      createEar();
      
      printlnAndLogInfo("Created web applications at " + deployDir); //$NON-NLS-1$
      setSuccess(true);
    } catch (HubRuntimeException e) {
      // Failures thrown by the directory checks or by createEar become the error message; other
      // runtime exceptions leave exec.
      log.info("An error occurred building the web applications", e); //$NON-NLS-1$
      setErrorMessage(e.getMessage());
    }
  }
  
  private void checkTemplatesDir() throws HubRuntimeException {
    File f = new File(templatesDir);
    // The templates directory must exist as a directory and be readable; otherwise building stops
    // before the output directory is touched.
    if (!f.isDirectory() || !f.canRead()) {
      throw new HubRuntimeException("specified templates directory '" + templatesDir + "' must be a directory than can be read to"); //$NON-NLS-1$

    }
    if (!earFile.canRead()) {
      throw new HubRuntimeException("Could not find " + earFile.getAbsolutePath());
    }
  }

  private void checkOutputDir() throws HubRuntimeException {
    File f = new File(deployDir);
    if (!f.exists()) {
      // Missing parent directories are created as well; if creation fails, the build stops.
      boolean created = f.mkdirs();
      if (!created) throw new HubRuntimeException("Could not create web application output directory " + f.getAbsolutePath());
    }
    if (!f.isDirectory() || !f.canWrite()) {
      throw new HubRuntimeException("Specified output directory '" + deployDir + "' must be a directory than can be written to"); //$NON-NLS-1$ //$NON-NLS-2$
    }
  }  
  
  private void createEar() throws HubRuntimeException {

    // Used only for the entries that are copied unchanged.
    byte[] buffer = new byte[4096];

    ZipOutputStream newEarZip = null;
    ZipFile warZip = null;
    InputStream zipIn = null;
    try {
      // open the template ear
      warZip = new ZipFile(earFile);
      
      String filePart = earFile.getName();
      String deployFilePart = deployName + '-' + filePart;
      // For example, deployName tenant1 gives deployDir/tenant1-opa.ear. Any existing file there
      // is deleted first, so each run writes a fresh ear.
      File newFile = new File(deployDir + "/" + deployFilePart); //$NON-NLS-1$
      newFile.delete();
      newEarZip = new ZipOutputStream(new FileOutputStream(newFile));
      
      // Holds the first path segment of each entry in the order first seen, with no duplicates;
      // key files are written per name afterwards.
      List<String> webappNames = new ArrayList<String>();

      // copy each entry of the template ear to the new ear
      log.info("Creating web application " + newFile.getAbsolutePath());  //$NON-NLS-1$
      Enumeration<? extends ZipEntry> entries = warZip.entries();
      while (entries.hasMoreElements()) {
        ZipEntry entry = entries.nextElement();
        zipIn = warZip.getInputStream(entry);

        // create and write new zip entry
        String name = entry.getName();
        String webappName = null;
        
        // Requires a slash after at least one character, so "opa-hub/WEB-INF/weblogic.xml" gives
        // "opa-hub", while root entries give null.
        if (name.indexOf("/") > 0) { //$NON-NLS-1$
          webappName = name.substring(0, name.indexOf("/")); //$NON-NLS-1$
        }
        
        // Only the entry name is carried over, not the template entry's other metadata.
        newEarZip.putNextEntry(new ZipEntry(name));

        // The checks run in this order and only the first match applies. application.xml must be
        // the exact name, ignoring case, while the other three are suffix matches at any depth.
        if (name.equalsIgnoreCase("META-INF/application.xml")) { //$NON-NLS-1$
          String appXML = updateApplicationXML(deployName, zipIn);
          byte[] appXMLBytes = appXML.getBytes();
          newEarZip.write(appXMLBytes, 0, appXMLBytes.length);
          
        } else if (name.endsWith("META-INF/weblogic-application.xml")) { //$NON-NLS-1$
          String weblogicAppXML = updateWeblogicApplicationXML(deployName, zipIn, nonSecureCookie);
          byte[] weblogicAppXMLBytes = weblogicAppXML.getBytes();
          newEarZip.write(weblogicAppXMLBytes, 0, weblogicAppXMLBytes.length); 

        } else if (name.endsWith("WEB-INF/weblogic.xml")) { //$NON-NLS-1$
          // Every weblogic.xml gets the data source JNDI substitution (addDataSource true), and
          // addSecRole is false.
          String weblogicXML = updateWeblogicXML(deployName, jndiName, zipIn, webappName, true, false, nonSecureCookie);
          byte[] weblogicXMLBytes = weblogicXML.getBytes();
          newEarZip.write(weblogicXMLBytes, 0, weblogicXMLBytes.length);
          
        } else if (name.endsWith("WEB-INF/classes/log4j.xml")) { //$NON-NLS-1$
          log.debug("Found '" + name + "'. Updating with deployment specific information"); //$NON-NLS-1$ //$NON-NLS-2$
          String log4jXML = updateLog4j(deployName, zipIn, webappName);
          byte[] log4jXMLBytes = log4jXML.getBytes();
          newEarZip.write(log4jXMLBytes, 0, log4jXMLBytes.length);
          
        } else {
          int partRead;
          // Copies in 4096-byte chunks until read returns 0 or -1.
          while ((partRead = zipIn.read(buffer)) > 0) {
            newEarZip.write(buffer, 0, partRead);
          }
        }
        
        if (webappName != null && !webappNames.contains(webappName)) {
          webappNames.add(webappName);
        }
      }
      
      // Key files go only to opa-hub, web-determinations and determinations-server, and only with
      // a non-blank key. They are appended after all template entries, so a blank key under the
      // no-encryption-key switch adds none.
      for (String webappName : webappNames) {
        if (!HubExecUtil.isBlank(encryptionKey) && (webappName.equals("opa-hub") || webappName.equals("web-determinations") || webappName.equals("determinations-server"))) {
          EncoderFactory.writeApplicationKey(webappName, newEarZip, encryptionKey.toCharArray(), appSalt);
        }
      }
      
    } catch (Exception e) {
      // Any failure, including I/O and rewrite errors, is wrapped here, and the message names the
      // expected ear file.
      throw new HubRuntimeException("Could not create deployable " + deployName + "-opa.ear", e);
    } finally {
      // The ear stream is closed first so that the zip's central directory is written before the
      // template is released.
      StreamUtils.close(newEarZip);
      StreamUtils.close(zipIn);
      closeZipFile(warZip);
    }
  }

  public static String updateHubWebXML(String deployName, boolean enableGSE, InputStream zipIn) throws IOException, UnsupportedEncodingException {
    String webXml = StreamUtils.toUTF8String(zipIn);
    // Swaps each literal opa.hub.enableGSE parameter value for the flag; with false the element
    // becomes <param-value>false</param-value>.
    return webXml.replace("<param-value>opa.hub.enableGSE</param-value>", "<param-value>"+enableGSE+"</param-value>");
  }

  public static String updateApplicationXML(String deployName, InputStream zipIn) throws IOException, UnsupportedEncodingException {
    String appXML = StreamUtils.toUTF8String(zipIn);
    // Each literal {0} becomes the deployment name; with tenant1, the text "{0}-app" becomes
    // "tenant1-app".
    appXML = appXML.replaceAll("\\{0\\}", deployName);
    return appXML;
  }
  public static String updateWeblogicApplicationXML(String deployName, InputStream zipIn, boolean nonSecureCookie) throws IOException, UnsupportedEncodingException {
    String weblogicXML = StreamUtils.toUTF8String(zipIn);
    if (nonSecureCookie) {
      // Only the first cookie-secure element holding true is changed, and whitespace around true
      // is allowed.
      weblogicXML = weblogicXML.replaceFirst("<cookie-secure>\\s*true\\s*</cookie-secure>", "<cookie-secure>false</cookie-secure>");
    }
    return weblogicXML;
  }

  public static String updateWeblogicXML(String deployName, String jndiName, InputStream zipIn, String webappName, boolean addDataSource, boolean addSecRole, boolean nonSecureCookie) throws IOException, UnsupportedEncodingException {
    String weblogicXML = StreamUtils.toUTF8String(zipIn);
    // Inserts a context root right after the opening weblogic-web-app tag, keeping its attributes.
    // For tenant1 and opa-hub it is /tenant1/opa-hub.
    weblogicXML = weblogicXML.replaceFirst("(<weblogic-web-app[^>]*>)", "$1\n\n\t<context-root>/" + deployName + "/" + webappName + "</context-root>");
    weblogicXML = weblogicXML.replaceAll("\\{0\\}", deployName);
    weblogicXML = weblogicXML.replaceAll("\\{1\\}", webappName);
    if (nonSecureCookie) {
      weblogicXML = weblogicXML.replaceFirst("<cookie-secure>\\s*true\\s*</cookie-secure>", "<cookie-secure>false</cookie-secure>");
    }
    if (addDataSource) {
      // Only the first occurrence of the template data source name is replaced by the deployment's
      // JNDI name.
      weblogicXML = weblogicXML.replaceFirst("opaHub.ds.opa_1", jndiName);
    }
    return weblogicXML;
  }
  
  public static String updateLog4j(String deployName, InputStream zipIn, String webappName) throws IOException, UnsupportedEncodingException {
    String log4jXML = StreamUtils.toUTF8String(zipIn);
    // {0} becomes the deployment name and {1} the web application segment, so each webapp's
    // logging is set per deployment.
    log4jXML = log4jXML.replaceAll("\\{0\\}", deployName);
    log4jXML = log4jXML.replaceAll("\\{1\\}", webappName);
    return log4jXML;
  }
  
  private static void closeZipFile(ZipFile file) {
    if (file != null) {
      try {
        // A close failure is logged and not thrown, so it cannot replace the build's own result or
        // exception.
        file.close();
      } catch (IOException e) {
        log.warn("error closing war file. continuing...", e); //$NON-NLS-1$
      }
    }
  }
  
  @Override
  public void printResult() 
  {
    if (isSuccess()) {
      // The normalised path removes "." and ".." segments from the printed directory.
      printlnAndLogInfo("Web applications built to dir: " + Paths.get(deployDir).normalize());
      // The key goes to the console only, never to the log. Install shows it through this result.
      if (!HubExecUtil.isBlank(encryptionKey)) {
        System.out.println("Encryption key: " + encryptionKey);
        System.out.println("Please take note of the Encryption key. This will be needed if you need to redeploy the web applications");
        System.out.println();
      }
    } else {
      printlnAndLogInfo("Error building web applications."); //$NON-NLS-1$
      if (getErrorMessage() != null) {
        printlnAndLogInfo(getErrorMessage());
      }
    }
  }
  
  @Override
  public void printActionSummary() {
    System.out.println("Action: Build web applications");
    System.out.println("Deployment Name: " + deployName);
    if (noEncryptionKey) {
      // This can run before exec, so a blank key is reported as "will be generated" even when
      // setNoEncryptionKeyGeneration would make exec fail.
      System.out.println("Encryption Key: no encryption key specified, default encryption will be used");
    } else if (HubExecUtil.isBlank(encryptionKey)) {
      System.out.println("Encryption Key: will be generated");      
    } else {
      System.out.println("Encryption Key: specified");
    }
    // Recomputed from the argument rather than the field, with the same case-insensitive "true"
    // test as init.
    String secureCookie = "true".equalsIgnoreCase(getArgument("non-secure-cookie")) ? "off" : "on";
    System.out.println("Secure session cookie: " + secureCookie);    
  }
  
}
