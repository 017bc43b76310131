// Part of the small working replacement of the hub server: its settings (listen address and port, the
// hub database, the hub version it reports, the mobile assessments it starts with), read from the shipped hub-server.properties, or a file named by hub.server.config,
// with system properties of the same names taking precedence.
package com.oracle.determinations.stubs.hubserver;

import com.oracle.determinations.util.Version;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class HubServerSettings {

  public static final String CONFIG = "hub.server.config";
  public static final String HOST = "hub.server.host";
  public static final String PORT = "hub.server.port";
  public static final String JDBC_DRIVER = "hub.server.jdbc.driver";
  public static final String JDBC_URL = "hub.server.jdbc.url";
  public static final String JDBC_USER = "hub.server.jdbc.user";
  public static final String JDBC_PASSWORD = "hub.server.jdbc.password";
  public static final String VERSION = "hub.server.version";
  public static final String ASSESSMENTS = "hub.server.assessments";

  private static final String[] KEYS = {HOST, PORT, JDBC_DRIVER, JDBC_URL, JDBC_USER, JDBC_PASSWORD, VERSION, ASSESSMENTS};

  private final Properties properties;

  public HubServerSettings(Properties properties) {
    this.properties = properties;
  }

  /**
   * The shipped settings, or those of the file the hub.server.config system property names, each
   * overridden by a system property of the same name.
   */
  public static HubServerSettings load() throws IOException {
    Properties properties = new Properties();
    String file = System.getProperty(CONFIG);
    try (InputStream in = file != null ? new FileInputStream(file)
        : HubServerSettings.class.getResourceAsStream("/hub-server.properties")) {
      if (in == null) {
        throw new IOException("hub-server.properties is not on the class path");
      }
      properties.load(in);
    }
    for (String key : KEYS) {
      String value = System.getProperty(key);
      if (value != null) {
        properties.setProperty(key, value);
      }
    }
    return new HubServerSettings(properties);
  }

  public String getHost() {
    return properties.getProperty(HOST, "127.0.0.1");
  }

  /** 0 picks a free port. */
  public int getPort() {
    return Integer.parseInt(properties.getProperty(PORT, "8080").trim());
  }

  public String getJdbcDriver() {
    return properties.getProperty(JDBC_DRIVER, "org.mariadb.jdbc.Driver");
  }

  public String getJdbcUrl() {
    return properties.getProperty(JDBC_URL);
  }

  public String getJdbcUser() {
    return properties.getProperty(JDBC_USER);
  }

  public String getJdbcPassword() {
    return properties.getProperty(JDBC_PASSWORD);
  }

  /** The hub version the mobile app's version check is answered with; by default this build's. */
  public String getVersion() {
    return properties.getProperty(VERSION, Version.COMPATIBLE_VERSION).trim();
  }

  /** The data file (a file, else a class-path resource) the mobile assessments are seeded from, or null. */
  public String getAssessments() {
    return properties.getProperty(ASSESSMENTS);
  }
}
