/*
 * Runs the customer command-line tool from the customer directory against a real database, and
 * checks what each command leaves behind: exit codes and printed text, database rows, the built
 * archives and the domain configuration that the deploy scripts write. One shared deployment, hub,
 * gets its database in install before any test and is closed in drop after all of them. Tests that
 * deploy create their own deployments in try-with-resources, so each is closed even when an
 * assertion fails. Every archive, domain and working folder goes under target/exec-test/<hub
 * name>, which all the tests share. Most commands go through run with no typed input; the wizard
 * test passes its answers to runMain instead.
 */
package com.oracle.determinations.hub.exec;

import static com.oracle.determinations.hub.exec.HubExecTestDeployment.entry;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.oracle.determinations.hub.exec.customer.BuildInstallAndRedeployCommand;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The customer tool HubExecCmdLineCustomer run as the README runs it, from
 * 002_determinations/privatecloud with its shipped opahub_exec.properties, on MariaDB; its deploy
 * commands drive the app server's scripting tool stand-in
 * (stubs/appserver/wlst) through the shipped opahub_wlst_*.py scripts.
 */
public class HubExecCmdLineCustomerTest {

    /**
     * The tool is started by this class name through runMain, so each command goes through the
     * tool's main method with the given arguments.
     */
    private static final String MAIN = HubExecCmdLineCustomer.class.getName();
    /**
     * Every run starts in this directory, so the tool reads the properties found there; the
     * undeployment test also copies opahub_wlst.properties from it.
     */
    private static final File DIR = HubExecTestDeployment.CUSTOMER_DIR;
    /**
     * The shared deployment; args builds a command line for it from an action and extra switches,
     * and its name is used in the folder names below.
     */
    private static final HubExecTestDeployment hub = new HubExecTestDeployment("cust");
    /**
     * Set in install before any test runs; every test that writes files puts them under this
     * folder.
     */
    private static File out;

    @BeforeClass
    public static void install() throws Exception {
        // mkdirs leaves an existing folder as it is, so a rerun reuses the same output tree and
        // later copies must tolerate files that are already there.
        out = new File(HubExecTestDeployment.MODULE, "target/exec-test/" + hub.name);
        out.mkdirs();
        // Creates the shared database and sets the admin password in one call; false with empty
        // input is the same non-interactive mode that run uses.
        HubExecTestDeployment.Run run = HubExecTestDeployment.runMain(DIR, false, "", MAIN,
                hub.args("install_database", "-createdb", "-doresetpassword", "-resetpass=Admin12345"));
        // The tool's output is the assertion message, so a failed install shows what the tool
        // printed.
        assertEquals(run.output, 0, run.exit);
    }

    @AfterClass
    public static void drop() throws Exception {
        hub.close();
    }

    /**
     * Each call starts in DIR, without the interactive flag and with no input on stdin.
     */
    private static HubExecTestDeployment.Run run(String... args) throws Exception {
        return HubExecTestDeployment.runMain(DIR, false, "", MAIN, args);
    }

    /**
     * Reads the config/domain.json that the deploy scripts write, as UTF-8 text, so the tests
     * search it with contains rather than parse it.
     */
    private static String domain(File domain) throws Exception {
        return new String(Files.readAllBytes(new File(domain, "config/domain.json").toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void installRedeployAndUndeployGoThroughTheAppServersScriptingTool() throws Exception {
        // site is closed at the end of the block whether or not an assertion fails.
        try (HubExecTestDeployment site = new HubExecTestDeployment("site")) {
            File domain = new File(out, "domain");
            domain.mkdirs();
            // The canonical path makes the switch absolute, so it still points at the scripting
            // tool when the tool runs from DIR.
            String wlst = new File(HubExecTestDeployment.MODULE, "../stubs/appserver/wlst").getCanonicalPath();
            // The three switches are reused by install, redeploy and undeploy: -out is the output
            // folder for this deployment, -wlstdir the scripting tool and -wldomain the domain
            // folder.
            String[] appServer = {"-out=" + new File(out, site.name), "-wlstdir=" + wlst, "-wldomain=" + domain};

            // no -key: install generates one and prints it once
            HubExecTestDeployment.Run install = run(site.args("install", "-resetpass=Admin12345", "-target=AdminServer", "-keep-deployed-webapps",
                    appServer[0], appServer[1], appServer[2]));
            assertEquals(install.output, 0, install.exit);
            assertTrue(install.output.contains("Application " + site.name + "-opa deployed to AdminServer"));
            // The first find captures the generated key and the second must fail, so the key is
            // printed exactly once; a second print would fail the test.
            Matcher key = Pattern.compile("Encryption key: (\\S+)").matcher(install.output);
            assertTrue(install.output, key.find());
            String generated = key.group(1);
            assertFalse(install.output, key.find());
            String deployed = domain(domain);
            // The domain must record the application by its quoted name <name>-opa, with an ACTIVE
            // state.
            assertTrue(deployed, deployed.contains("\"" + site.name + "-opa\"") && deployed.contains("\"ACTIVE\""));
            // The data source points at a database named <name>_opa on the host that dbconn
            // reports.
            assertTrue(deployed.contains("\"url\": \"jdbc:mariadb://" + HubExecTestDeployment.dbconn() + "/" + site.name + "_opa\""));
            // A freshly installed hub database holds five roles; any other count means the install
            // did not complete its database step.
            assertEquals(5L, ((Number) site.query("SELECT COUNT(*) FROM ROLE")).longValue());

            // the private-cloud EAR: the hub, web-determinations as the web interview app and the determinations server
            try (ZipFile ear = new ZipFile(new File(out, site.name + "/" + site.name + "-opa.ear"))) {
                // application.xml lists the modules: the web interview sits under
                // /<name>/web-determinations, and no module name contains owd.
                String modules = entry(ear, "META-INF/application.xml");
                assertTrue(modules, modules.contains("<context-root>/" + site.name + "/web-determinations</context-root>"));
                assertFalse(modules, modules.contains("owd"));
                // The leading greedy .* makes the group start at the last <param-value> in the
                // hub's web.xml, so this checks that this element alone reads false.
                assertEquals("<param-value>false</param-value>", entry(ear, "opa-hub/WEB-INF/web.xml").replaceAll("(?s).*(<param-value>.*</param-value>).*", "$1"));
                // The interview app finds its data source under opaHub.ds.<name>, the same name
                // that the redeploy message reports.
                assertTrue(entry(ear, "web-determinations/WEB-INF/weblogic.xml").contains("<jndi-name>opaHub.ds." + site.name + "</jndi-name>"));
                assertNotNull(ear.getEntry("web-determinations/WEB-INF/classes/owd/configuration/application.properties"));
                assertNull("no redirector", ear.getEntry("web-determinations/WEB-INF/web.xml"));
                // Each of the three web applications must carry its own copy of the key file in
                // its classes folder.
                for (String webapp : new String[] {"opa-hub", "web-determinations", "determinations-server"}) {
                    assertNotNull(webapp, ear.getEntry(webapp + "/WEB-INF/classes/com/oracle/determinations/hub/encoding/application.key"));
                }
            }

            // no -key: redeploy does not make a new one
            HubExecTestDeployment.Run keyless = run(site.args("redeploy", "-datasource", appServer[0]));
            // A redeploy without -key fails with exit code 1 instead of making a new key, which
            // would not match the data that install already encoded.
            assertEquals(keyless.output, 1, keyless.exit);
            assertTrue(keyless.output.contains("No encryption key provided and 'no-encryption-key' switch is not set."));

            // The same redeploy succeeds with the key that install printed; -datasource limits it
            // to the data source.
            HubExecTestDeployment.Run redeploy = run(site.args("redeploy", "-key=" + generated, "-datasource", appServer[0]));
            assertEquals(redeploy.output, 0, redeploy.exit);
            assertTrue(redeploy.output.contains("Data source opaHub.ds." + site.name + " redeployed"));

            // Undeploy needs only the name and the output folder; afterwards domain.json no longer
            // mentions the deployment at all.
            HubExecTestDeployment.Run undeploy = run("undeploy", "-name=" + site.name, appServer[0]);
            assertEquals(undeploy.output, 0, undeploy.exit);
            assertFalse(domain(domain).contains(site.name));
        }
    }

    @Test
    public void installKeepsTheWebApplicationsOfAnotherDeploymentWhoseNameStartsWithItsName() throws Exception {
        // longer is built from site.name, and both deployments write their archives to the same
        // shared folder.
        try (HubExecTestDeployment site = new HubExecTestDeployment("pre"); HubExecTestDeployment longer = new HubExecTestDeployment(site.name)) {
            File shared = new File(out, site.name);
            File domain = new File(shared, "domain");
            domain.mkdirs();
            String wlst = new File(HubExecTestDeployment.MODULE, "../stubs/appserver/wlst").getCanonicalPath();
            // The longer deployment gets its database and its web archives first, so its files are
            // already in the shared folder when site installs.
            assertEquals(0, run(longer.args("install_database", "-createdb", "-doresetpassword", "-resetpass=Admin12345")).exit);
            assertEquals(0, run(longer.args("build_webapps", "-key=custkey1234", "-out=" + shared)).exit);

            // This install names no -keep-deployed-webapps switch; it writes into the folder that
            // already holds longer's archives.
            HubExecTestDeployment.Run install = run(site.args("install", "-resetpass=Admin12345", "-key=custkey1234", "-target=AdminServer",
                    "-out=" + shared, "-wlstdir=" + wlst, "-wldomain=" + domain));
            assertEquals(install.output, 0, install.exit);
            // longer's hub archive must still exist after site's install.
            assertTrue(new File(shared, longer.name + "-opa-hub.war").isFile());
        }
    }

    @Test
    public void undeploymentQuestionsTakeTheDeploymentFolderOfANameGivenOnTheCommandLine() throws Exception {
        File cwd = new File(out, "undeploy-ui/cwd");
        cwd.mkdirs();
        // user.dir is switched to cwd while the default deployment folder is computed, and it is
        // restored in finally so that later tests see the original value.
        String userDir = System.getProperty("user.dir");
        System.setProperty("user.dir", cwd.getPath());
        try {
            File deployDir = new File(HubExecUtil.getDefaultDeploymentDir(hub.name));
            deployDir.mkdirs();
            // REPLACE_EXISTING lets a rerun copy over a file left by an earlier run instead of
            // failing because the target exists.
            Files.copy(new File(DIR, "opahub_wlst.properties").toPath(), new File(deployDir, "opahub_wlst.properties").toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            // Only the name argument is given, so the console UI has to fill in the output folder
            // itself.
            HashMap<String, String> args = new HashMap<>();
            args.put("name", hub.name);
            BuildInstallAndRedeployCommand cmd = new BuildInstallAndRedeployCommand(HubExecTestDeployment.properties(DIR), args, new HashSet<>());
            new HubExecConsoleUI().collectUndeploymentParams(cmd);
            // collectUndeploymentParams must set out to the default deployment folder for the name
            // given on the command line.
            assertEquals(deployDir.getPath(), cmd.getArgument("out"));
        } finally {
            System.setProperty("user.dir", userDir);
        }
    }

    @Test
    public void buildWebappsMakesThePrivateCloudWebApplications() throws Exception {
        File wars = new File(out, "wars");
        HubExecTestDeployment.Run run = run(hub.args("build_webapps", "-key=custkey1234", "-out=" + wars));
        assertEquals(run.output, 0, run.exit);
        // A key given with -key is echoed back exactly as typed.
        assertTrue(run.output.contains("Encryption key: custkey1234"));
        // build_webapps writes three archives, each named <name>-<webapp>.war.
        for (String war : new String[] {"opa-hub", "web-determinations", "determinations-server"}) {
            assertTrue(war, new File(wars, hub.name + "-" + war + ".war").isFile());
        }
        try (ZipFile interview = new ZipFile(new File(wars, hub.name + "-web-determinations.war"))) {
            // The interview's application.properties points at
            // /<name>/document-generation-server/.
            assertTrue(entry(interview, "WEB-INF/classes/owd/configuration/application.properties").contains("/" + hub.name + "/document-generation-server/"));
            assertNull("no redirector", interview.getEntry("WEB-INF/web.xml"));
        }
    }

    @Test
    public void installDatabaseWithAWrongPasswordExitsWithOne() throws Exception {
        HubExecTestDeployment other = new HubExecTestDeployment("custbad");
        // The wrong -dbpass must stop the command before anything is created.
        HubExecTestDeployment.Run run = run(other.args("install_database", "-createdb", "-dbpass=not-the-password"));
        assertEquals(1, run.exit);
        assertTrue(run.output, run.output.contains("Access denied"));
        // After the failed run, no database exists for this deployment.
        assertFalse(other.databaseExists());
    }

    @Test
    public void consoleWizardCreatesTheDatabaseAndBuildsTheEarFromTheAnswersTyped() throws Exception {
        try (HubExecTestDeployment wizard = new HubExecTestDeployment("wiz")) {
            // action 2 (create the hub database), then <enter> at the confirmation
            HubExecTestDeployment.Run run = HubExecTestDeployment.runMain(DIR, true, "2\n\n", MAIN,
                    wizard.args("-dbtype=mysql", "-createdb", "-resetpass=Wizard123"));
            assertEquals(run.output, 0, run.exit);
            assertTrue(run.output.contains("Action: Create Database"));
            assertTrue(run.output.contains("Database was successfully created for " + wizard.name));
            assertEquals(5L, ((Number) wizard.query("SELECT COUNT(*) FROM ROLE")).longValue());

            // action 3 (build the EAR only), <enter> at the key, the cookie and the confirmation: the generated key is shown
            HubExecTestDeployment.Run build = HubExecTestDeployment.runMain(DIR, true, "3\n\n\n\n", MAIN,
                    wizard.args("-dbtype=mysql", "-out=" + new File(out, wizard.name)));
            assertEquals(build.output, 0, build.exit);
            // The summary announces a generated key, and the printed key must be 36 hex digits and
            // hyphens followed by whitespace, the form of a UUID string.
            assertTrue(build.output, build.output.contains("Encryption Key: will be generated")
                    && Pattern.compile("Encryption key: [0-9a-f-]{36}\\s").matcher(build.output).find());
        }
    }
}
