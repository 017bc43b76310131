/*
 * Sets up JUnit class-level fixtures that give each test class its own hub database and a
 * ServiceLocator built on that database's connection factory, and tear both down after the class.
 * The static fields are shared by every test in a class and replaced for the next class. Tests
 * call the helpers: userContext makes a logged-in user, and zip and projectArchive build
 * deployment archives in memory.
 */
package com.oracle.determinations.hub.testsupport;

import com.oracle.determinations.hub.model.AuthenticationToken;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.User;
import com.oracle.determinations.hub.service.ServiceLocator;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * Gives each test class a fresh hub database and the service locator built on it, as the hub
 * builds it for a data source.
 */
public abstract class HubServiceTestBase {

    /**
     * This is set by createDatabase and stays null if the database could not be made.
     */
    protected static HubTestDatabase db;
    protected static ServiceLocator locator;
    /**
     * This is the internal system permission context, used as the acting context when the helpers
     * create users.
     */
    protected static final PermissionContext SYSTEM = PermissionContext.getInternalSystemPermissionContext();

    @BeforeClass
    public static void createDatabase() throws Exception {
        // Clears any locator that an earlier test class left behind before getInstance is asked
        // for one on this class's database.
        ServiceLocator.destroy();
        db = new HubTestDatabase();
        locator = ServiceLocator.getInstance(db.getConnectionFactory());
    }

    @AfterClass
    public static void dropDatabase() throws Exception {
        ServiceLocator.destroy();
        // db is null when the constructor of HubTestDatabase failed, for example when the server
        // is unreachable, and @AfterClass still runs in that case.
        if (db != null) {
            db.close();
        }
    }

    /**
     * Creates a hub user holding the given roles in the default collection and returns the
     * permission context the user would have after logging in.
     */
    protected static PermissionContext userContext(String userName, String... roles) throws Exception {
        Map<String, List<String>> collections = new HashMap<String, List<String>>();
        collections.put("Default Collection", Arrays.asList(roles));
        // Every user is created with the same fixed password, which tests pass back when they
        // authenticate.
        locator.getUserService().createUser(userName, collections, userName, null, "Passw0rd!x", false, false, SYSTEM);
        User user = locator.getUserService().getUserAndRecordLogin(userName);
        // The token is made from the user record after a recorded login, so it matches what a real
        // login produces.
        return new PermissionContext(AuthenticationToken.makeTokenForUser(user), null);
    }

    /** A zip archive holding the given name/content pairs. */
    protected static byte[] zip(String... namesAndContents) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the ZipOutputStream writes the zip's central directory, so toByteArray must only
        // be called after this block ends.
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            // Arguments are read as name/content pairs; for example zip("a.txt", "x", "b.txt",
            // "y") gives two entries. An odd count throws on the last name.
            for (int i = 0; i < namesAndContents.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndContents[i]));
                zip.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    /**
     * A project archive for a deployment: project files and the compiled rulebase, whose
     * rulebase.exs lists the given screens as id/title/action triples.
     */
    protected static byte[] projectArchive(String rulebaseName, String... screens) throws Exception {
        StringBuilder exs = new StringBuilder("<interactive-components><screen-set>");
        // Screens come as id/title/action triples. The values are put into the attributes as
        // given, so callers pass text that needs no XML escaping.
        for (int i = 0; i < screens.length; i += 3) {
            exs.append("<screen id=\"").append(screens[i]).append("\" title=\"").append(screens[i + 1])
                    .append("\" action=\"").append(screens[i + 2]).append("\"/>");
        }
        exs.append("</screen-set></interactive-components>");
        // The compiled rulebase is a zip of its own, and it is stored as the entry
        // output/<rulebaseName>.zip inside the project zip.
        byte[] rulebase = zip("rulebase.xml", "<rulebase name=\"" + rulebaseName + "\"/>", "rulebase.exs", exs.toString());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("project.xprj"));
            zip.write("<project/>".getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
            zip.putNextEntry(new ZipEntry("output/" + rulebaseName + ".zip"));
            zip.write(rulebase);
            zip.closeEntry();
        }
        return out.toByteArray();
    }
}
