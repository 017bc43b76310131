/*
 * Generates XACML files by filling placeholders in two templates read from the xacmlTemplates
 * directory. It writes one file per web application, for the current and then the previous name,
 * plus one role file for the deployment. init captures the arguments and properties once, at
 * construction. exec then checks the templates and the output directory before writing anything.
 * The site name comes from the cxSiteName argument, or else from the database's data service, and
 * every generated file shares that value. Each template is read whole, has its placeholders
 * replaced, and is written to the output directory.
 */
package com.oracle.determinations.hub.exec.cloud;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exec.HubExecCommand;
import com.oracle.determinations.hub.exec.HubExecUtil;
import com.oracle.determinations.hub.model.DataService;
import com.oracle.determinations.hub.model.DataServiceType;
import com.oracle.determinations.hub.storage.DataServiceDAO;
import com.oracle.determinations.hub.storage.StorageLocator;
import com.oracle.determinations.hub.storage.jdbc.ConnectionFactory;
import com.oracle.determinations.util.io.StreamUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Hub command selected by the word update_xacml, and driven through exec like the other
 * HubExecCommand subclasses.
 */
public class UpdateXACMLCommand extends HubExecCommand
{
    private static final Logger log = Logger.getLogger(UpdateXACMLCommand.class);

    /**
     * When the command is built from a raw argument array, this must be the first element.
     */
    public static final String CMD = "update_xacml";

    private String deployName;
    private String cxSiteName;
    private String templateDir;
    private String outDir;

    private String dbUser;
    private String dbPassword;
    private String connectionURL;

    /**
     * Web application names from the properties. The current and previous names each produce an
     * output file named after them, and the redirector name is only logged.
     */
    String owdRedirectorName;
    String owdCurrentName;
    String owdPreviousName;

    public UpdateXACMLCommand(Properties p, Map<String, String> argumentMap, Set<String> switchSet)
    {
        super(p, argumentMap, switchSet);

        init();
    }

    /**
     * args must be non-empty and start with CMD, or construction fails before init runs.
     */
    public UpdateXACMLCommand(Properties p, String[] args) throws HubRuntimeException
    {
        super(p, args);

        if (!CMD.equals(args[0]))
        {
            throw new HubRuntimeException("expected " + CMD + " as first argument");
        }

        init();
    }


    /**
     * Values are captured once, so arguments changed after construction have no effect. exec
     * checks outDir and the three database settings for null before using them.
     */
    private void init()
    {
        this.outDir = getArgument("out");
        this.deployName = getArgument("name");
        this.templateDir = getArgument("xacmlTemplates");

        this.cxSiteName = getArgument("cxSiteName");

        this.dbUser = getArgument("dbuser");
        this.dbPassword = getArgument("dbpass");
        this.connectionURL = getArgument("dbconn");

        owdRedirectorName = getProperty("owd.redirector.name");
        owdCurrentName = getProperty("owd.current.name");
        owdPreviousName = getProperty("owd.previous.name");
        log.debug("owdRedirectorName=" + owdRedirectorName
                  + " owdCurrentName=" + owdCurrentName
                  + " owdPreviousName=" + owdPreviousName);
    }



    @Override
    protected Logger getLog()
    {
        return log;
    }

    
    @Override
    public void exec() throws HubRuntimeException
    {
        String updatedXACML;
        log.debug("outDir=" + this.outDir
                  + " deployName=" + this.deployName
                  + " templates=" + this.templateDir
                  + " cxSiteName=" + this.cxSiteName);

        // Only outDir is checked here. If templateDir is null, new File(null, child) resolves the
        // template against the working directory.
        if (outDir == null)
        {
            setErrorMessage("outDir must be provided");
            return;
        }

        File xacmlFile = new File(templateDir, "xacml.dat");

        if (xacmlFile.isFile() &&
            xacmlFile.exists() &&
            xacmlFile.canRead())
        {
            File xacmlAppFile = new File(templateDir, "xacml_role.dat");

            if (xacmlAppFile.isFile() &&
                xacmlAppFile.exists() &&
                xacmlAppFile.canRead())
            {
                File outDirectory = new File(outDir);

                // Every template and output check happens before any database access or file
                // writing, so a bad path fails without side effects.
                if (outDirectory.canWrite())
                {
                    // A supplied cxSiteName takes precedence, and the database credentials are
                    // required only when it is absent.
                    if (cxSiteName == null)
                    {
                        if (dbUser == null)
                        {
                            setErrorMessage("Cannot check for Data Service. " + "dbUser not provided");
                            return;
                        }

                        if (dbPassword == null)
                        {
                            setErrorMessage("Cannot check for Data Service. " + "dbPassword not provided");
                            return;
                        }

                        if (connectionURL == null)
                        {
                            setErrorMessage("Cannot check for Data Service." + " connectionURL not provided");
                            return;
                        }

                        cxSiteName = getCxSiteNameFromDatabase();
                    }

                    // The order is fixed: current first, then previous. A missing property gives
                    // the literal text null in that output file name.
                    String[] webAppNames = new String[] {owdCurrentName, owdPreviousName};
                    File outFileHandle;

                    // If no site name was found, none of the three files is written.
                    if (cxSiteName != null)
                    {
                        for (int i = 0; i < webAppNames.length; i++)
                        {
                            outFileHandle = new File(outDir, "xacml-" + webAppNames[i] + ".dat");

                            try
                            {
                                log.debug("Writing xacml file " + outFileHandle.getAbsolutePath());
                                updatedXACML = getUpdatedXACML(xacmlFile, deployName,
                                                               webAppNames[i],
                                                               cxSiteName);
                                writeUpdatedXACML(updatedXACML, outFileHandle);
                            }
                            catch (Exception e)
                            {
                                log.error("Could not create XACML file. ", e);
                                setErrorMessage("Could not create XACML file.");
                                return;
                            }
                        }
                        // The role file is named after the deployment, for example
                        // xacml_role-hub1.dat. It passes a null webapp name, so only APPNAME and
                        // CXSITENAME are replaced in it.
                        outFileHandle = new File(outDir, "xacml_role-" + deployName + ".dat");

                        try
                        {
                            log.debug("Writing xacml file " + outFileHandle.getAbsolutePath());

                            updatedXACML = getUpdatedXACML(xacmlAppFile, deployName, null, cxSiteName);
                            writeUpdatedXACML(updatedXACML, outFileHandle);
                        }
                        catch (Exception e)
                        {
                            log.error("Could not create XACML file. ", e);
                            setErrorMessage("Could not create XACML file.");
                            return;
                        }
                    }

                    setSuccess(true);
                }
                else
                {
                    setErrorMessage("specified output directory '" + outDir +
                                    "' must be a directory that can be written to");
                }
            }
            else
            {
                setErrorMessage("specified template file '" + xacmlAppFile.getAbsolutePath() + "' must be a file that can be read from");
            }
        }
        else
        {
            setErrorMessage("specified template file '" + xacmlFile.getAbsolutePath() + "' must be a file that can be read from");
        }
    }


    /**
     * Builds a JDBC-backed DAO from this command's connection settings and looks up the data
     * service of type RIGHT_NOW. It returns that service's site name, or null after printing a
     * notice when none is defined.
     */
    private String getCxSiteNameFromDatabase() throws HubRuntimeException
    {
        ConnectionFactory connectionFactory = HubExecUtil.getConnectionFactory(this);

        DataServiceDAO dataServiceDAO = StorageLocator.createJDBCStrategy(connectionFactory).getDataServiceDAO();
        DataService ds = dataServiceDAO.getByType(DataServiceType.RIGHT_NOW);

        if (ds != null)
        {
            return ds.getCxSiteName();
        }
        else
        {
            System.out.println("No dataservice defined.");
            return null;
        }
    }


    /**
     * Example: deployName hub1 with webappName det gives APPNAME hub1-opa, CP hub1/det and IDCP
     * hub1@Udet. With a null webappName, CP and IDCP are not computed and any such placeholders
     * stay in the text.
     */
    private static String getUpdatedXACML(File xacmlTemplate, String deployName,
                                          String webappName, String cxSiteName)
        throws IOException
    {
        InputStreamReader isr = null;
        FileInputStream fis = null;
        BufferedReader br = null;
        String line;
        String contextPath = null;
        String idContextPath = null;

        String applicationName = deployName + "-opa";
        
        if (webappName != null)
        {
            contextPath = deployName + "/" + webappName;
            idContextPath = deployName + "@U" + webappName;
    
            log.debug("Replacing IDCP='" + idContextPath +
                      "' CP='" + contextPath + "'");
        }

        log.info("Replacing APPNAME='" + applicationName +
                 "' CXSITENAME='" + cxSiteName + "'");

        try
        {
            fis = new FileInputStream(xacmlTemplate);
            isr = new InputStreamReader(fis,"UTF-8");
            br = new BufferedReader(isr);
            StringBuilder sb = new StringBuilder();

            // readLine strips line terminators, and each line gets the platform separator back.
            // The result therefore uses platform line endings and always ends with a separator,
            // even if the template did not.
            while ((line = br.readLine()) != null)
            {
                sb.append(line);

                sb.append(System.getProperty("line.separator"));
            }

            String updatedString = sb.toString();
            
            // String.replace substitutes every literal occurrence with no regex handling.
            // cxSiteName must be non-null here or replace throws NullPointerException, which exec
            // ensures.
            updatedString = updatedString.replace("{APPNAME}", applicationName)
                                         .replace("{CXSITENAME}", cxSiteName);
            
            // context path placeholders only apply to per-webapp templates
            if (webappName != null)
            {
                updatedString = updatedString.replace("{IDCP}", idContextPath)
                                             .replace("{CP}", contextPath);
            }
            
            return updatedString;
        }
        finally
        {
            // Runs on success and on failure, closing the readers in the reverse order they were
            // opened.
            StreamUtils.close(br);
            StreamUtils.close(isr);
            StreamUtils.close(fis);
        }
    }

    /**
     * FileWriter creates the file or truncates an existing one, so rerunning the command
     * overwrites earlier output.
     */
    private static void writeUpdatedXACML(String updatedXACML,
                                          File outFileHandle)
        throws IOException
    {
        FileWriter fw = null;
        try
        {
            fw = new FileWriter(outFileHandle);
            fw.write(updatedXACML);
            fw.flush();
        }
        finally
        {
            StreamUtils.close(fw);
        }
    }
}
