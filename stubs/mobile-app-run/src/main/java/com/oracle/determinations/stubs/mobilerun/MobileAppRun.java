// Stands in for installing and starting the mobile CRM app on a device, for a run on this machine: it can
// start the replacement CRM REST server on loopback and point every named connection at it (a container
// settings file), with the vision replacement of the business-card scan on HTTPS (its certificate trusted),
// then hands over to the container stand-in's launcher, which starts the app from its descriptor and runs EL
// commands. Its own options are read with the app framework's command-line parser.
package com.oracle.determinations.stubs.mobilerun;

import com.oracle.determinations.stubs.bisoap.BiSoapServer;
import com.oracle.determinations.stubs.config.ConfigServer;
import com.oracle.determinations.stubs.crmrest.CrmRestServer;
import com.oracle.determinations.stubs.vision.VisionServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.net.ssl.HttpsURLConnection;

import oracle.adfmf.host.launcher.Launcher;

import oracle.apps.mobile.cli.CommandLineArguments;
import oracle.apps.mobile.cli.Option;
import oracle.apps.mobile.cli.exception.AdfException;

public class MobileAppRun {
  /** The connections the app names; each points at the replacement server. */
  public static final String[] CONNECTIONS = {
    "salesApi", "crmCommonApi", "serviceApi", "SavedSearch", "IncentiveCompensation", "Elastic"
  };
  /** The connections that are not REST resource APIs; each points at a path of the replacement server. */
  public static final String[][] OTHER_CONNECTIONS = {
    { "init", "init" }, { "ADFMFSecuredConfigServer", "config" },
    { "BIAnalytics", "analytics" }, { "BIMobileAppDesigner", "mobileapp" }, { "BIPresentationServer", "analytics-ws" }
  };

  /** The REST release the replacement server serves (its data's latestVersion); the app reads it from the URLs. */
  public static final String REST_VERSION = "11.13.18.05";

  private final CrmRestServer server;
  private final VisionServer vision;
  private final Launcher launcher;

  private MobileAppRun(CrmRestServer server, VisionServer vision, Launcher launcher) {
    this.server = server;
    this.vision = vision;
    this.launcher = launcher;
  }

  /**
   * Writes the container settings of a run: the storage root and, when a server runs, every named
   * connection (and the Elastic one) pointed at it, and the vision connection at the vision replacement when one runs.
   */
  public static File writeSettings(File root, CrmRestServer server) throws IOException {
    return writeSettings(root, server, null);
  }

  private static File writeSettings(File root, CrmRestServer server, VisionServer vision) throws IOException {
    File settings = new File(root, "container.properties");
    try (PrintWriter out = new PrintWriter(settings, "UTF-8")) {
      out.println("storage.root=" + root.getAbsolutePath().replace('\\', '/'));
      if (server != null) {
        for (String connection : CONNECTIONS) {
          String api = connection.equals("SavedSearch") ? "salesApi" :
                       connection.equals("IncentiveCompensation") ? "incentiveCompensationApi" :
                       connection.equals("Elastic") ? "searchApi" : connection;
          String url = server.getBaseUrl(api);
          // the search API stays at latest: the app takes a search URL holding "/latest" for a whole one
          out.println("connection." + connection + "=" + (api.equals("searchApi") ? url : url.replace("/latest", "/" + REST_VERSION)));
        }
        String serverRoot = "http://127.0.0.1:" + server.getPort() + "/";
        for (String[] connection : OTHER_CONNECTIONS) {
          out.println("connection." + connection[0] + "=" + serverRoot + connection[1]);
        }
        out.println("preference.application.port=" + server.getPort());
        // the consumer-goods app checks the server it syncs with (and its BI host) at these ports
        out.println("preference.application.loginsetting.port=" + server.getPort());
        out.println("preference.application.loginsetting.biport=" + server.getPort());
      }
      if (vision != null) {
        out.println("connection.CloudVision=" + vision.getUrl());
      }
    }
    return settings;
  }

  /**
   * Starts the app: with {@code server} true the replacement server runs on 127.0.0.1 (port 0: a free
   * one); {@code settings} is a container settings file (null: one is written into the storage root).
   */
  public static MobileAppRun start(boolean withServer, int port, File root, File settings, String descriptor)
    throws Exception {
    CrmRestServer server = withServer ? CrmRestServer.withShippedData().start("127.0.0.1", port) : null;
    if (server != null) {
      // The CRM host fronts its BI analytics services on its own port (/analytics, /analytics-ws, /mobile).
      BiSoapServer.withShippedData().mount(server.getHttpServer());
      // and its configuration service (customization versions and sandboxes) under /crmCommon and /config
      ConfigServer.withShippedData().mount(server.getHttpServer());
    }
    // the vision service of the business-card scan, over HTTPS with a certificate the device trusts
    VisionServer vision = withServer ? new VisionServer().start(0) : null;
    if (vision != null) {
      HttpsURLConnection.setDefaultSSLSocketFactory(VisionServer.trustingContext().getSocketFactory());
    }
    if (root == null) {
      root = Files.createTempDirectory("mobile-app").toFile();
    }
    root.mkdirs();
    if (settings == null) {
      settings = writeSettings(root, server, vision);
    }
    try {
      return new MobileAppRun(server, vision, Launcher.start(descriptor, settings.getPath()));
    } catch (Exception e) {
      if (server != null) {
        server.stop();
        vision.stop();
      }
      throw e;
    }
  }

  public CrmRestServer getServer() {
    return server;
  }

  public Launcher getLauncher() {
    return launcher;
  }

  /** Runs one EL command (see Launcher) and returns its printed result. */
  public String execute(String command) {
    return launcher.execute(command);
  }

  public void stop() throws Exception {
    try {
      launcher.stop();
    } finally {
      if (server != null) {
        server.stop();
        vision.stop();
      }
    }
  }

  private static Option[] options() {
    return new Option[] {
      new Option("s", "server", null, "start the replacement CRM REST server on 127.0.0.1 and point the connections at it"),
      new Option("p", "port", "port", "port of the replacement server (0: a free port)", 0, 1, "0"),
      new Option("r", "root", "folder", "storage root of the app (default: a new temporary folder)"),
      new Option("c", "settings", "file", "container settings file (default: written into the storage root)"),
      new Option("d", "descriptor", "resource", "app descriptor, a file or class-path resource", 0, 1,
                 Launcher.DEFAULT_DESCRIPTOR),
      new Option("f", "script", "file", "file of EL commands (default: standard input)"),
      new Option("h", "help", null, "this help")
    };
  }

  /**
   * A run from its command line: starts the app, runs the script's commands (or those of {@code commands}),
   * prints each result to {@code out}, stops; returns the exit status (2: wrong options).
   */
  public static int run(String[] args, Reader commands, PrintStream out, PrintStream err) throws Exception {
    CommandLineArguments arguments = new CommandLineArguments(options());
    boolean valid;
    try {
      valid = arguments.parse(args, false);
    } catch (AdfException e) {
      // an option that takes a value came last
      err.println(e);
      err.println(arguments.usage("MobileAppRun", "starts the mobile CRM app and runs EL commands", args));
      return 2;
    }
    if (!valid || "True".equals(arguments.getOption("help").getArg())) {
      AdfException[] errors = arguments.getValidationErrors();
      for (int i = 0; errors != null && i < errors.length; i++) {
        err.println(errors[i]);
      }
      err.println(arguments.usage("MobileAppRun", "starts the mobile CRM app and runs EL commands", args));
      return valid ? 0 : 2;
    }
    String root = arguments.getOption("root").getArg();
    String settings = arguments.getOption("settings").getArg();
    String script = arguments.getOption("script").getArg();
    MobileAppRun run = start("True".equals(arguments.getOption("server").getArg()),
                             Integer.parseInt(arguments.getOption("port").getArg()),
                             root == null ? null : new File(root), settings == null ? null : new File(settings),
                             arguments.getOption("descriptor").getArg());
    if (run.getServer() != null) {
      out.println("CRM REST server on " + run.getServer().getBaseUrl("salesApi"));
    }
    out.println("app started; commands: get, set, invoke, action, feature, page, openurl, network, stop");
    try (Reader in = script == null ? commands :
                     new InputStreamReader(new FileInputStream(script), StandardCharsets.UTF_8)) {
      run.getLauncher().run(in, out);
    } finally {
      run.stop();
    }
    return 0;
  }

  public static void main(String[] args) throws Exception {
    System.exit(run(args, new InputStreamReader(System.in, StandardCharsets.UTF_8), System.out, System.err));
  }
}
