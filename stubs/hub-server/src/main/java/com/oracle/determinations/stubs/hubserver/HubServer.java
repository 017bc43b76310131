// Small working replacement of the hub server, on loopback: the REST API the mobile client syncs with
// (about, auth, deployments and their rulebases, mobile assessments), the web-view login page the
// mobile app opens, and the SOAP API the admin tool uploads and downloads deployments with. Users,
// tokens, deployments, versions and rulebases are the hub database's, through the hub's own services;
// mobile assessments, which the hub has no store for, are held in memory, seeded from the data file
// the settings name.
package com.oracle.determinations.stubs.hubserver;

import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.storage.jdbc.JDBCConnectionFactory;
import com.oracle.determinations.util.json.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class HubServer {

  /** The hub's web application path; hub URLs are http://host:port/opa-hub */
  public static final String CONTEXT_PATH = "/opa-hub";

  private final HttpServer server;
  private final ExecutorService executor;
  private final ServiceLocator locator;
  private final MobileAssessments assessments = new MobileAssessments();

  /**
   * Binds the server and builds the hub services on the database the settings name. The services
   * are the process-wide ServiceLocator, so one hub server runs per process.
   */
  public HubServer(HubServerSettings settings) throws IOException {
    JDBCConnectionFactory connectionFactory = new JDBCConnectionFactory(settings.getJdbcDriver(), settings.getJdbcUrl());
    if (settings.getJdbcUser() != null) {
      connectionFactory.setUserName(settings.getJdbcUser());
      connectionFactory.setPassword(settings.getJdbcPassword());
    }
    ServiceLocator.destroy();
    locator = ServiceLocator.getInstance(connectionFactory);
    if (settings.getAssessments() != null) {
      try (InputStream in = open(settings.getAssessments())) {
        assessments.openAll(new JSONObject(in));
      }
    }

    server = HttpServer.create(new InetSocketAddress(settings.getHost(), settings.getPort()), 0);
    server.createContext(CONTEXT_PATH + "/api/", new RestApi(locator, assessments, settings.getVersion()));
    server.createContext(CONTEXT_PATH + "/soap", new SoapApi(locator));
    server.createContext(CONTEXT_PATH + MobileLoginPage.PATH, new MobileLoginPage(locator));
    executor = Executors.newFixedThreadPool(8);
    server.setExecutor(executor);
  }

  public void start() {
    server.start();
  }

  public void stop() {
    server.stop(0);
    executor.shutdownNow();
    ServiceLocator.destroy();
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  /** The hub URL clients are given, e.g. http://127.0.0.1:8080/opa-hub */
  public String getUrl() {
    return "http://" + server.getAddress().getHostString() + ":" + getPort() + CONTEXT_PATH;
  }

  /** The mobile assessments the hub hands out to the devices. */
  public MobileAssessments getMobileAssessments() {
    return assessments;
  }

  public static void main(String[] args) throws Exception {
    HubServerSettings settings = HubServerSettings.load();
    final HubServer hub = new HubServer(settings);
    hub.start();
    Runtime.getRuntime().addShutdownHook(new Thread(hub::stop));
    System.out.println("Hub server on " + hub.getUrl() + " (database " + settings.getJdbcUrl() + ")");
  }

  /** A file, else a class-path resource. */
  private static InputStream open(String name) throws IOException {
    if (new File(name).isFile()) {
      return new FileInputStream(name);
    }
    InputStream in = HubServer.class.getResourceAsStream("/" + name);
    if (in == null) {
      throw new IOException("No file or class-path resource " + name);
    }
    return in;
  }

  //
  // helpers shared by the handlers
  //

  static byte[] readBody(HttpExchange exchange) throws IOException {
    try (InputStream in = exchange.getRequestBody()) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      int n;
      while ((n = in.read(buffer)) != -1) {
        out.write(buffer, 0, n);
      }
      return out.toByteArray();
    }
  }

  static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
    if (contentType != null) {
      exchange.getResponseHeaders().set("Content-Type", contentType);
    }
    if (body == null || body.length == 0) {
      exchange.sendResponseHeaders(status, -1);
    } else {
      exchange.sendResponseHeaders(status, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    }
    exchange.close();
  }

  static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
    send(exchange, status, contentType, body == null ? null : body.getBytes(StandardCharsets.UTF_8));
  }
}
