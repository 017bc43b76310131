/*
 * Deploys built web applications with a WebLogic WLST script. init reads arguments and takes
 * WeblogicEnv defaults for the WLST directory, domain, admin URL and admin server. exec checks the
 * required values, then writes a deployment-specific opahub_wlst.properties into the output
 * directory from the copy in the working directory. It then runs opahub_wlst_deploy.py from the
 * working directory, passing the database password on standard input instead of in the properties
 * file. Success means the script exited with 0.
 */
package com.oracle.determinations.hub.exec.customer;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exec.HubExecCommand;
import com.oracle.determinations.hub.exec.HubExecUtil;
import com.oracle.determinations.hub.exec.WeblogicEnv;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

public class DeployWebappsWLSTCommand extends HubExecCommand
{
  private static final Logger log = Logger.getLogger(DeployWebappsWLSTCommand.class);
  
  public static final String CMD = "deploy_webapps";
  /**
   * Appended to the working directory to locate the script, so the command must run from the
   * directory that holds it.
   */
  private static final String WLST_SCRIPT = "/opahub_wlst_deploy.py";

  private String deployName;
  
  private String dbUrl;
  private String dbUser;
  private String dbPassword;
  private String dbType;
  private String target;
  private String wlstDir;
  private String wlDomainDir;
  private String wlAdminUrl;
  private String deployDir;
  private String wlAdminServer;

  private WeblogicEnv weblogic;
  
  public DeployWebappsWLSTCommand(Properties properties, Map<String,String> argumentMap, Set<String> switchSet) {
    super(properties, argumentMap, switchSet);
    init();
  }
  private void init() {
    weblogic = new WeblogicEnv(isWindowsOS());
    
    wlstDir = getArgument("wlstdir");
    wlDomainDir = getArgument("wldomain");
    wlAdminUrl = getArgument("wladminurl");
    wlAdminServer = getArgument("wladmin");
    
    // Defaults apply only to missing arguments; a default can itself be null, and exec reports
    // that case.
    if (wlstDir == null) {
      wlstDir = weblogic.getDefaultWeblogicWLSTDir();
    }
    if (wlDomainDir == null) {
      wlDomainDir = weblogic.getDefaultWeblogicDomain();
    }
    if (wlAdminUrl == null) {
      wlAdminUrl = weblogic.getDefaultAdminServerURL();
    }    
    if (wlAdminServer == null) {
      wlAdminServer = weblogic.getDefaultAdminServer();
    }
    deployName = getArgument("name");
    dbUrl = getArgument("dbconn");
    dbUser = getArgument("dbuser");
    dbPassword = getArgument("dbpass");
    target = getArgument("target");
    // The database type is derived from the whole argument map, not from a single argument.
    dbType = HubExecUtil.getDBType(getArgumentMap());
    deployDir = getArgument("out");
  }

  public void setOutputDir(String outputDir)
  {
    // Sets the field directly. The constructor is the only caller of init, so this value is not
    // overwritten later.
    this.deployDir = outputDir;
  }

  @Override
  protected Logger getLog()
  {
    return log;
  }
  @Override
  public void exec() throws HubRuntimeException
  {
    log.debug("Install OPA runtime execute");
    if (deployName == null) {
      setErrorMessage("deployName must be provided");
      return;
    }
        
    // Without an output directory, the default for the deployment name is used; the properties
    // file is written there.
    if (deployDir == null) {
      deployDir = HubExecUtil.getDefaultDeploymentDir(deployName);
    }

    if (dbUrl == null) {
      setErrorMessage("database connection url must be provided");
      return;
    }
    if (dbUser == null) {
      setErrorMessage("database user name must be provided");
      return;
    }
    if (dbPassword == null) {
      setErrorMessage("database password must be provided");
      return;
    }
    if (target == null) {
      setErrorMessage("deployment target must be provided");
      return;
    }
    
    // These checks fail only when neither an argument nor a WeblogicEnv default supplied the
    // value.
    if (wlstDir == null) {
      setErrorMessage("Weblogic wlst directory must be provided");
      return;
    }
    if (wlDomainDir == null) {
      setErrorMessage("Weblogic domain directory must be provided");
      return;
    }
    if (wlAdminUrl == null) {
      setErrorMessage("Weblogic admin URL must be provided");
      return;
    }
    if (wlAdminServer == null) {
      setErrorMessage("Weblogic admin server name must be provided");
      return;
    }
    
    printlnAndLogInfo("Deploying web applications using wlst");
    
    String workingDir = System.getProperty("user.dir");
    // This runs before the script, and a failure here throws HubRuntimeException out of exec
    // instead of setting an error message.
    copyWsltProperties(workingDir, deployDir);
    String wlstFileFull = workingDir + WLST_SCRIPT;
    String propertiesFile = new File(deployDir, "opahub_wlst.properties").getAbsolutePath();
    
    // The script receives its own directory, the generated properties file and the deployment
    // directory.
    String[] wlstArgs = {"-scriptdir="+System.getProperty("user.dir"), "-propfile="+propertiesFile, "-deploydir="+deployDir};

    // the database password is passed to the script on standard input
    InputStream wlstStdIn;
    wlstStdIn = new ByteArrayInputStream(dbPassword.getBytes());
      
    // run the wlst
    try {
      // A non-zero exit code counts as failure, and any exception while running the script is
      // caught and turned into the error message.
      int exitValue = weblogic.executeWLST(wlstFileFull, wlstDir, wlDomainDir, wlstArgs, wlstStdIn);
      setSuccess(exitValue == 0);

      if (!isSuccess()) {
        setErrorMessage("wlst execution did not succeed");
      }
    } catch (Exception e) {
      log.error("Error executing deployment wlst script", e);
      setErrorMessage("wlst execution did not succeed: " + e.getMessage());
    }

  }
  
  @Override
  public void printResult()
  {
    if (isSuccess()){
      printlnAndLogInfo("Web applications deployed to "+target);
    } else {
      printlnAndLogInfo("There was some problems deploying the web applications");
      if(getErrorMessage() != null){
        printlnAndLogInfo(getErrorMessage());
      }
    }
    
    
  }
  
  /**
   * Recreates the destination file fresh. createNewFile throws when deployDir does not exist,
   * since this method does not create the directory.
   */
  private void copyWsltProperties(String sourceDir, String destinationDir) throws HubRuntimeException
  {
    File wlstProperties = new File(sourceDir, "opahub_wlst.properties");
    File destination = new File(destinationDir, "opahub_wlst.properties");
    
    if (destination.exists()){
      destination.delete();
    }
   
    try
    {
      destination.createNewFile();
      
    }
    catch(IOException e)
    {
      throw new HubRuntimeException("Error copying properties file", e);    
    }
    
    try 
    {
      try(FileReader reader = new FileReader(wlstProperties))
      {
        try(FileOutputStream out = new FileOutputStream(destination))
        {
          Properties copyProps = new Properties();
          // Template values are loaded first, and the values below override them.
          copyProps.load(reader);

          copyIfNotNull(copyProps, "admin.url", wlAdminUrl);
          copyIfNotNull(copyProps, "admin.server", wlAdminServer);
          copyIfNotNull(copyProps, "deploy.name", deployName);
          // The data source URL is derived through HubExecUtil.getSchemaURL from this command, not
          // from dbUrl directly.
          copyIfNotNull(copyProps, "ds.url", HubExecUtil.getSchemaURL(this));
          copyIfNotNull(copyProps, "ds.user", dbUser);          
          copyIfNotNull(copyProps, "ds.dbtype", dbType);
          copyIfNotNull(copyProps, "deploy.target", target);
          copyIfNotNull(copyProps, "wlst.dir", wlstDir);
          copyIfNotNull(copyProps, "domain.dir", wlDomainDir);
            
          // Properties.store writes a comment header and a timestamp line before the entries.
          copyProps.store(out, "Created by InstallOPARuntime");
        }
      }
    } 
    catch (IOException e)
    {
      throw new HubRuntimeException("Error copying properties file", e);
    }

  }

  /**
   * A null value leaves the template's entry untouched, so the template supplies the fallback.
   */
  private static void copyIfNotNull(Properties copyProps, String propName, String propValue)
  {
    if (propValue != null)
    {
      copyProps.setProperty(propName, propValue);
    }
    else
    {
      log.debug("Not copying property " + propName + " because it was null");
    }
  }
}
