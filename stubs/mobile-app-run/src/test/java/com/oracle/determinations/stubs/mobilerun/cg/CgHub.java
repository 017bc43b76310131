package com.oracle.determinations.stubs.mobilerun.cg;

import com.oracle.determinations.hub.exec.DeployProjectCommand;
import com.oracle.determinations.hub.exec.HubExecUtil;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.stubs.hubserver.HubServer;
import com.oracle.determinations.stubs.hubserver.HubServerSettings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The hub the app's policy models (surveys, rules) come from: the hub server replacement on a hub
 * database of its own (made on the MariaDB server that hub.test.jdbc.* name), with a mobile user and
 * the survey's policy model deployed (a test deploys the others it needs).
 */
public final class CgHub {
  static final String SERVER_URL = System.getProperty("hub.test.jdbc.url", "jdbc:mariadb://127.0.0.1:3306/");
  static final String DB_USER = System.getProperty("hub.test.jdbc.user", "opahub");
  static final String DB_PASSWORD = System.getProperty("hub.test.jdbc.password", "opahub");
  public static final String PASSWORD = "Passw0rd!x";
  /** The policy model of the account's store visit survey template. */
  public static final String MODEL = "Store Visit";

  private final String database = "cgsurvey_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
  private final Properties settings = new Properties();
  private HubServer hub;

  /** The hub with the survey's policy model asking whether the shelves are stocked. */
  CgHub() throws Exception {
    this("<attribute name=\"shelves_stocked\" type=\"boolean\" text=\"the shelves are stocked\"/>"
      + "<screen id=\"s1\" title=\"Shelves\"><control type=\"input\" id=\"c1\" attribute=\"shelves_stocked\" text=\"Shelves stocked?\"/>"
      + "</screen>");
  }

  /** The hub with the survey's policy model of the declarations given. */
  public CgHub(String surveyDeclarations) throws Exception {
    this(surveyDeclarations, null);
  }

  /** As above, reporting the hub version given (null: the shipped setting's). */
  public CgHub(String surveyDeclarations, String hubVersion) throws Exception {
    try (Connection c = DriverManager.getConnection(SERVER_URL, DB_USER, DB_PASSWORD); Statement s = c.createStatement()) {
      s.execute("CREATE DATABASE " + database);
    }
    String sqlDir = System.getProperty("hub.sql.dir", "../../002_determinations/sql");
    try (Connection c = DriverManager.getConnection(SERVER_URL + database, DB_USER, DB_PASSWORD)) {
      for (String script : new String[] { "opahub_create_tables_mysql.sql", "opahub_seed_data.sql" }) {
        try (InputStream in = new FileInputStream(new File(sqlDir, script))) {
          HubExecUtil.executeSQLStream(c, in);
        }
      }
    }
    // the replacement's shipped settings, on a free port and the database of its own
    try (InputStream in = HubServer.class.getResourceAsStream("/hub-server.properties")) {
      settings.load(in);
    }
    settings.setProperty(HubServerSettings.PORT, "0");
    if (hubVersion != null) {
      settings.setProperty(HubServerSettings.VERSION, hubVersion);
    }
    settings.setProperty(HubServerSettings.JDBC_URL, SERVER_URL + database);
    settings.setProperty(HubServerSettings.JDBC_USER, DB_USER);
    settings.setProperty(HubServerSettings.JDBC_PASSWORD, DB_PASSWORD);
    hub = new HubServer(new HubServerSettings(settings));
    hub.start();
    for (String[] user : new String[][] { { "deployer", "Project Author", "Project Admin" }, { "mobile", "Mobile User" } }) {
      Map<String, List<String>> collections =
        Collections.singletonMap("Default Collection", Arrays.asList(user).subList(1, user.length));
      ServiceLocator.getInstance().getUserService().createUser(user[0], new HashMap<String, List<String>>(collections),
        user[0], null, PASSWORD, false, false, PermissionContext.getInternalSystemPermissionContext());
    }
    deploy(MODEL, surveyDeclarations);
  }

  /** Deploys and activates a project whose compiled policy model's rulebase.xml holds the declarations given. */
  void deploy(String model, String declarations) throws Exception {
    DeployProjectCommand upload = new DeployProjectCommand(new Properties(), new String[] { "-huburl=" + hub.getUrl(),
      "-hubuser=deployer", "-hubpass=" + PASSWORD, "-deployname=" + model, "-deployzip=" + project(model, declarations).getPath(),
      "-message=" + model, "-activate", "-confirmCreate" });
    upload.exec();
    if (!upload.isSuccess()) {
      throw new IllegalStateException(upload.getErrorMessage());
    }
  }

  /** Has the app's survey service sign in as the mobile user and sync, until the model given is on the device. */
  static void syncToTheApp(String model) throws Exception {
    CgApp.run("set #{preferenceScope.application.loginsetting.opaUsername} = mobile");
    CgApp.run("set #{preferenceScope.application.loginsetting.opaPassword} = " + PASSWORD);
    CgApp.run("invoke #{SurveyService.cacheOPASurveys()}");
    String synced = "invoke #{applicationScope.integrationBean.persistenceService.getPolicyModelIds().contains('" + model + "')}";
    long end = System.currentTimeMillis() + 30000;
    while (!CgApp.run(synced).equals("true") && System.currentTimeMillis() < end) {
      Thread.sleep(100);
    }
  }

  /** Stops the hub server and starts it again on its port and database, seeded from the mobile assessments data file given. */
  public void restart(File assessments) throws Exception {
    settings.setProperty(HubServerSettings.PORT, String.valueOf(hub.getPort()));
    settings.setProperty(HubServerSettings.ASSESSMENTS, assessments.getPath());
    hub.stop();
    hub = new HubServer(new HubServerSettings(settings));
    hub.start();
  }

  public String getUrl() {
    return hub.getUrl();
  }

  public HubServer getServer() {
    return hub;
  }

  public void stop() throws Exception {
    hub.stop();
    try (Connection c = DriverManager.getConnection(SERVER_URL, DB_USER, DB_PASSWORD); Statement s = c.createStatement()) {
      s.execute("DROP DATABASE IF EXISTS " + database);
    }
  }

  /** A project of one compiled policy model. */
  private static File project(String model, String declarations) throws Exception {
    ByteArrayOutputStream rulebase = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(rulebase)) {
      zip.putNextEntry(new ZipEntry("rulebase.xml"));
      zip.write(("<rulebase name=\"" + model + "\">" + declarations + "</rulebase>").getBytes(StandardCharsets.UTF_8));
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(out)) {
      zip.putNextEntry(new ZipEntry(model + ".xprj"));
      zip.write("<project product-version=\"12.2.17.346\"/>".getBytes(StandardCharsets.UTF_8));
      zip.putNextEntry(new ZipEntry("output/" + model + ".zip"));
      zip.write(rulebase.toByteArray());
    }
    File file = File.createTempFile("cg-project", ".zip");
    file.deleteOnExit();
    Files.write(file.toPath(), out.toByteArray());
    return file;
  }
}
