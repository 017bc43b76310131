/*
 * Runs the cloud tool's build_webapps and build_ear commands in process against one database,
 * created in BeforeClass. The archives are then opened with ZipFile, and entry reads a member as
 * text. Each test checks that the deployment name, data source and settings were written into the
 * descriptors, and that a key file was added.
 */
package com.oracle.determinations.hub.exec;

import static com.oracle.determinations.hub.exec.HubExecTestDeployment.entry;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.oracle.determinations.hub.exec.cloud.BuildEarCommand;

import java.io.File;
import java.util.Properties;
import java.util.zip.ZipFile;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * build_webapps and build_ear of the cloud tool HubExecCmdLine, run as its main joins them on the
 * template archives the build makes in target/templates, for a deployment on MariaDB.
 */
public class HubExecCmdLineBuildTest {

    private static final HubExecTestDeployment hub = new HubExecTestDeployment("clibld");
    private static Properties props;

    @BeforeClass
    public static void install() throws Exception {
        props = HubExecTestDeployment.properties();
        HubExecTestDeployment.exec(new InstallDatabaseCommand(props, hub.args("install_database", "-createdb")));
    }

    @AfterClass
    public static void drop() throws Exception {
        hub.close();
    }

    @Test
    public void buildWebappsRewritesEachTemplateForTheDeploymentAndRejectsAShortKey() throws Exception {
        // The output folder is named after the deployment, so the two tests and the other classes
        // write to separate folders.
        File out = new File("target/exec-test/" + hub.name + "-wars");
        BuildWebappsCommand build = new BuildWebappsCommand(props, hub.args("build_webapps", "-out=" + out, "-key=buildkey123", "-non-secure-cookie=true"));
        HubExecTestDeployment.exec(build);
        assertTrue(build.getErrorMessage(), build.isSuccess());
        // Exactly six wars carry the deployment prefix; other files in the folder are not counted.
        assertEquals(6, out.list((d, n) -> n.startsWith(hub.name + "-") && n.endsWith(".war")).length);

        try (ZipFile owd = new ZipFile(new File(out, hub.name + "-owda.war"))) {
            String weblogic = entry(owd, "WEB-INF/weblogic.xml");
            assertTrue(weblogic, weblogic.contains("<context-root>/" + hub.name + "/owda</context-root>"));
            assertTrue(weblogic.contains("<jndi-name>opaHub.ds." + hub.name + "</jndi-name>"));
            // -non-secure-cookie=true is written as cookie-secure false.
            assertTrue(weblogic.contains("<cookie-secure>false</cookie-secure>"));
            // The proxy URL is rewritten to the deployment's path, for example /clibld/owda.
            assertTrue(entry(owd, "WEB-INF/classes/owd/configuration/application.properties").contains("compatibility.proxy.url=/" + hub.name + "/owda"));
            assertTrue(entry(owd, "WEB-INF/classes/log4j.xml").contains("logs/" + hub.name + "/owda.log"));
            // The key file's presence is checked; its contents are not.
            assertNotNull(owd.getEntry("WEB-INF/classes/com/oracle/determinations/hub/encoding/application.key"));
        }
        try (ZipFile redirector = new ZipFile(new File(out, hub.name + "-web-determinations.war"))) {
            assertTrue(entry(redirector, "WEB-INF/web.xml").contains("<param-value>/" + hub.name + "/owdb</param-value>"));
        }
        // The build stores an app_salt in CONFIG_PROPERTY for the key it was given.
        assertTrue("the app salt is stored for the key", hub.query("SELECT config_property_str_value FROM CONFIG_PROPERTY WHERE config_property_name='app_salt'") != null);

        // "short" has five characters, under the eight the command requires, so it fails with that
        // message.
        BuildWebappsCommand shortKey = new BuildWebappsCommand(props, hub.args("build_webapps", "-out=" + out, "-key=short"));
        HubExecTestDeployment.exec(shortKey);
        assertFalse(shortKey.isSuccess());
        assertTrue(shortKey.getErrorMessage().contains("at least 8 characters"));
    }

    @Test
    public void buildEarRewritesTheEnterpriseApplicationAndThePatchLibraries() throws Exception {
        File out = new File("target/exec-test/" + hub.name + "-ear");
        // -demo and -patch are passed together, and the patch library war is checked below.
        BuildEarCommand build = new BuildEarCommand(props, hub.args("build_ear", "-out=" + out, "-key=buildkey123", "-demo", "-patch"));
        HubExecTestDeployment.exec(build);
        assertTrue(build.getErrorMessage(), build.isSuccess());

        try (ZipFile ear = new ZipFile(new File(out, hub.name + "-opa.ear"))) {
            assertTrue(entry(ear, "META-INF/application.xml").contains("<context-root>/" + hub.name + "/opa-hub</context-root>"));
            // The check passes if any param-value in the hub's web.xml is true.
            assertTrue(entry(ear, "opa-hub/WEB-INF/web.xml").contains("<param-value>true</param-value>"));
            String weblogic = entry(ear, "determinations-server/WEB-INF/weblogic.xml");
            // The determinations server refers to the patch library by name and version.
            assertTrue(weblogic, weblogic.contains("<library-name>opa-library-patch</library-name>"));
            assertTrue(weblogic.contains("<implementation-version>12.2.9</implementation-version>"));
            assertTrue(entry(ear, "determinations-server/WEB-INF/classes/ods/config/application.properties")
                    .contains("compatibility.proxy.url=/" + hub.name + "/ods-previous"));
            assertTrue(entry(ear, "web-determinations/WEB-INF/web.xml").contains("opaHub.ds." + hub.name));
            assertNotNull(ear.getEntry("owdb/WEB-INF/classes/com/oracle/determinations/hub/encoding/application.key"));
        }
        // The patch library is written as its own war beside the EAR, and its manifest names the
        // extension.
        try (ZipFile library = new ZipFile(new File(out, "opa-library-patch.war"))) {
            assertTrue(entry(library, "META-INF/MANIFEST.MF").contains("Extension-Name: opa-library-patch"));
        }
    }
}
