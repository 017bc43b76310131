/*
 * Runs customer JavaScript hooks for a type's events. Set-up writes, under the active directory, a
 * configuration with scripts enabled, a jar holding cxlib.js, a scripts configuration mapping the
 * BEFOREDELETE event of accounts to a script file, and that script Base64-encoded inside the file.
 * It then resets and initializes CXScriptEngineManager so the engine reads these files. The tests
 * run the before-delete script and read its failure outcome, load a script whose region is written
 * without braces, and hand a script outcome with an uncommittable new object to
 * ScriptUtil.handleScriptOutcome. That last call must fail the event while both rows stay in the
 * collection.
 */
package oracle.apps.mobile.scripts;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import oracle.apps.mobile.MobileFixture;
import oracle.apps.mobile.persistence.BaseMobileDataControl;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.scripts.api.EventOutcome;
import oracle.apps.mobile.scripts.events.DefaultEventOutcome;
import oracle.apps.mobile.scripts.exception.EventOutcomeFailException;
import oracle.apps.mobile.scripts.util.CXEventContextImpl;
import oracle.apps.mobile.scripts.util.ScriptUtil;
import oracle.apps.mobile.util.ADFMobileLogger;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Customer JavaScript hooks: the app's scripts run on the engine for a type's events. */
public class ScriptsTest {
    /**
     * The script reads the object through oracle_cxm_po, builds a failure outcome carrying an
     * error message that names the object, and returns it through oracleCxmOutcome.
     */
    private static final String SCRIPT =
        "var Outcome = Java.type('oracle.apps.mobile.scripts.events.DefaultEventOutcome');\n" +
        "var Message = Java.type('oracle.apps.mobile.scripts.api.Message');\n" +
        "var outcome = new Outcome();\n" +
        "outcome.setResultAction('OUTCOME_TYPE_FAILURE');\n" +
        "var message = new Message(Message.Type.ERROR);\n" +
        "message.setMessage('Cannot delete ' + oracle_cxm_po.get('Name'));\n" +
        "outcome.addMessage({backingMessage: message});\n" +
        "var oracleCxmOutcome = {outcome: outcome};\n";

    /**
     * Binds the BEFOREDELETE event of accounts to the script at "/scripts/accountDelete.xml",
     * active, with region "{global}".
     */
    private static final String CONFIG =
        "<scriptsConfig><resource restresourcename=\"accounts\" id=\"accounts\">" +
        "<event type=\"BEFOREDELETE\"><script active=\"true\" region=\"{global}\">" +
        "<location><content>/scripts/accountDelete.xml</content></location></script></event>" +
        "</resource></scriptsConfig>";

    @Before
    public void setUp() throws Exception {
        MobileFixture.reset();
        MobileFixture.writeActive("/.adf/META-INF/applicationConfiguration.xml",
                                  "<applicationConfiguration><settings id=\"s\" enableScripts=\"true\"/></applicationConfiguration>");
        // The jar goes to a fixed path under the active directory and holds a minimal cxlib.js at
        // the package path of ScriptUtil.
        File jar = new File(oracle.adfmf.util.Utility.getStorageLocations().getActiveDirectory() +
                            "/FARs/ApplicationController/lib/MobileApplicationController.jar");
        jar.getParentFile().mkdirs();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new ZipEntry("oracle/apps/mobile/scripts/util/cxlib.js"));
            out.write("var cxlib = { version: 1 };".getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        MobileFixture.writeActive("/.adf/META-INF/scriptsConfig.xml", CONFIG);
        // The script is stored Base64-encoded inside a nested content element.
        MobileFixture.writeActive("/scripts/accountDelete.xml",
                                  "<content><content>" + Base64.getEncoder().encodeToString(SCRIPT.getBytes(StandardCharsets.UTF_8)) +
                                  "</content></content>");
        // Reset comes before init, so the engine is built from the files written above and not
        // from an earlier test's state.
        CXScriptEngineManager.reset();
        CXScriptEngineManager.init();
    }

    @After
    public void tearDown() {
        // Resetting after each test keeps the engine out of later tests.
        CXScriptEngineManager.reset();
    }

    @Test
    public void runsTheBeforeDeleteScriptOfAType() throws Exception {
        PersistenceObject po =
            new PersistenceObject(TypeLibrary.getInstance().getTypeDefinition("accounts"),
                                  new JSONObject().put("Name", "Acme"), false);
        List<EventOutcome> outcomes =
            CXScriptEngineManager.INSTANCE.executeBeforeDeleteEventForObject(new BaseMobileDataControl(), po, "accounts",
                                                                             new CXEventContextImpl());
        assertNotNull(outcomes);
        assertEquals(EventOutcome.OUTCOME_QUALIFIER_FAILURE, outcomes.get(0).getResultAction());
        // The message text gets a "." and a newline appended when read back from the outcome.
        assertEquals("Cannot delete Acme.\n", ScriptUtil.getMsgesFromScriptOutcome(outcomes.get(0)));
    }

    @Test
    public void aScriptWhoseRegionHasNoBracesIsLoaded() throws Exception {
        MobileFixture.writeActive("/.adf/META-INF/scriptsConfig.xml", CONFIG.replace("{global}", "global"));
        // The configuration manager is reset so that it reads the rewritten file.
        CXScriptConfigurationManager.reset();
        assertTrue(CXScriptConfigurationManager.getInstance().hasBeforeDeleteEventForType("accounts"));
    }

    @Test
    public void aFailedCommitOfAScriptsModifiedObjectFailsTheEventAndKeepsTheRows() throws Exception {
        // Maps the edit operation of accounts to the accounts type.
        MobileFixture.writeActive("/.adf/META-INF/featureTypeMap.properties", "accounts.OPERATION_EDIT=accounts\n");
        BaseMobileDataControl dc = new BaseMobileDataControl();
        dc.createEmptyCollection("accounts");
        CollectionOfPersistenceObjects rows = (CollectionOfPersistenceObjects)dc.get("accounts");
        rows.add(new PersistenceObject(TypeLibrary.getInstance().getTypeDefinition("accounts"), new JSONObject().put("Name", "Acme"), true));
        // a new account from the script, which the server refuses to create
        PersistenceObject followUp =
            new PersistenceObject(TypeLibrary.getInstance().getTypeDefinition("accounts"), new JSONObject().put("Name", "Follow-up"), true);
        // As a new object it has to be created on the server, and the fixture has no route for
        // "/salesApi/accounts", so the create gets a 404.
        followUp.setNewObject(true);
        DefaultEventOutcome outcome = new DefaultEventOutcome();
        outcome.getModifiedObjects().add(followUp);
        CXEventContextImpl ctxt = new CXEventContextImpl();
        ctxt.setOperation("OPERATION_EDIT");
        try {
            ScriptUtil.handleScriptOutcome(dc, "accounts", "PartyId", ctxt, outcome, ADFMobileLogger.createLogger(ScriptsTest.class), false);
            fail("the event reported success");
        } catch (EventOutcomeFailException e) {
            // The existing row stays first and the script's new object is appended second, even
            // though its commit failed.
            assertEquals("Acme Follow-up", rows.get(0).get("Name") + " " + rows.get(1).get("Name"));
        }
    }
}
