/*
 * Stand-in for the application server that hosts the runtime web apps: an embedded Tomcat 9 on one
 * address and port, with the determinations server (/determinations-server), the web interview
 * platform (/web-determinations) and the previous-version server that compatibility-mode rule bases
 * are proxied to (/compat-server). Each web app is set up from its WEB-INF (web.xml and plug-in
 * registration) packaged under webapps/ on the class path, and gets the hub database as the JNDI
 * data source java:comp/env/hubDS.
 *
 * main() settings (system properties): runtime.address (default 127.0.0.1), runtime.port (default
 * 8080, 0 for a free port), hub.jdbc.url (default jdbc:mariadb://127.0.0.1:3306/opahub_opa),
 * hub.jdbc.user and hub.jdbc.password (default opahub). It runs until the JVM is ended (Ctrl-C,
 * SIGTERM), which stops the web apps first.
 */
package com.oracle.determinations.runtime.host;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.ContextResource;
import org.apache.tomcat.util.scan.StandardJarScanner;

public final class RuntimeHost
{
    /** The web apps, by context path; their files are under webapps/<name>/ on the class path. */
    public static final String[] WEBAPPS = {"determinations-server", "web-determinations", "compat-server"};
    private static final String[] WEBAPP_FILES = {"WEB-INF/web.xml", "WEB-INF/plugins.txt"};

    private final Tomcat tomcat = new Tomcat();
    private final File baseDir;

    private RuntimeHost(File baseDir)
    {
        this.baseDir = baseDir;
    }

    /**
     * Starts the web apps on the address and port (0 for a free one) with the hub database at the
     * JDBC URL.
     */
    public static RuntimeHost start(String address, int port, String jdbcUrl, String user, String password)
            throws IOException, LifecycleException
    {
        RuntimeHost host = new RuntimeHost(Files.createTempDirectory("opa-runtime").toFile());
        Tomcat tomcat = host.tomcat;
        tomcat.setBaseDir(host.baseDir.getAbsolutePath());
        tomcat.setPort(port);
        tomcat.getConnector().setProperty("address", address);
        tomcat.setAddDefaultWebXmlToWebapp(false);
        tomcat.getServer().setParentClassLoader(RuntimeHost.class.getClassLoader());
        tomcat.enableNaming();
        for (String name : WEBAPPS)
        {
            Context context = tomcat.addWebapp("/" + name, host.extract(name).getAbsolutePath());
            StandardJarScanner scanner = new StandardJarScanner();
            scanner.setScanClassPath(false);
            scanner.setScanManifest(false);
            context.setJarScanner(scanner);
            ContextResource hubDS = new ContextResource();
            hubDS.setName("hubDS");
            hubDS.setType("org.mariadb.jdbc.MariaDbDataSource");
            hubDS.setProperty("factory", "org.apache.naming.factory.BeanFactory");
            hubDS.setProperty("url", jdbcUrl);
            hubDS.setProperty("user", user);
            hubDS.setProperty("password", password);
            context.getNamingResources().addResource(hubDS);
        }
        tomcat.start();
        for (org.apache.catalina.Container child : tomcat.getHost().findChildren())
        {
            if (!child.getState().isAvailable())
            {
                host.stop();
                throw new LifecycleException("Web app " + child.getName() + " did not start");
            }
        }
        return host;
    }

    /** Copies the web app's files from the class path into a folder of its own. */
    private File extract(String name) throws IOException
    {
        File docBase = new File(baseDir, "webapps/" + name);
        for (String file : WEBAPP_FILES)
        {
            try (InputStream in = RuntimeHost.class.getResourceAsStream("/webapps/" + name + "/" + file))
            {
                if (in != null)
                {
                    File target = new File(docBase, file);
                    target.getParentFile().mkdirs();
                    Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        return docBase;
    }

    /** The port the web apps are served on. */
    public int getPort()
    {
        return tomcat.getConnector().getLocalPort();
    }

    public void stop() throws LifecycleException
    {
        tomcat.stop();
        tomcat.destroy();
    }

    public static void main(String[] args) throws Exception
    {
        String address = System.getProperty("runtime.address", "127.0.0.1");
        RuntimeHost host = start(address, Integer.getInteger("runtime.port", 8080),
                System.getProperty("hub.jdbc.url", "jdbc:mariadb://127.0.0.1:3306/opahub_opa"),
                System.getProperty("hub.jdbc.user", "opahub"), System.getProperty("hub.jdbc.password", "opahub"));
        for (String name : WEBAPPS)
        {
            System.out.println("http://" + address + ":" + host.getPort() + "/" + name);
        }
        // Ctrl-C or SIGTERM stops Tomcat first, so that the web apps' listeners run
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try
            {
                host.stop();
            }
            catch (LifecycleException ex)
            {
                ex.printStackTrace();
            }
        }, "RuntimeHostShutdown"));
        host.tomcat.getServer().await();
    }
}
