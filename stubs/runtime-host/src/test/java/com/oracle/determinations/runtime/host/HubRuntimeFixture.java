package com.oracle.determinations.runtime.host;

import com.oracle.determinations.hub.exec.HubExecCmdLine;
import com.oracle.determinations.hub.exec.HubExecUtil;
import com.oracle.determinations.hub.model.AuthenticationToken;
import com.oracle.determinations.hub.model.CompatibilityType;
import com.oracle.determinations.hub.model.DeploymentChannel;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.service.DeploymentService;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.storage.jdbc.JDBCConnectionFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A hub database of its own (made with 002's shipped scripts on the MariaDB server the system
 * properties hub.test.jdbc.* name), policy models deployed into it through the hub's deployment
 * service, the runtime started on it on 127.0.0.1 with a free port, and an HTTP client that keeps
 * its cookies.
 */
final class HubRuntimeFixture implements AutoCloseable
{
    static final String API_USER = "apiclient";
    static final String API_PASSWORD = "Passw0rd!x";

    private final String serverUrl = System.getProperty("hub.test.jdbc.url", "jdbc:mariadb://127.0.0.1:3306/");
    private final String user = System.getProperty("hub.test.jdbc.user", "opahub");
    private final String password = System.getProperty("hub.test.jdbc.password", "opahub");
    private final String sqlDir = System.getProperty("hub.sql.dir", "../../002_determinations/sql");
    /** The hub's deployment name, as 002's tools take it; its database is this name with "_opa". */
    final String deployName = "rthost_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    private final String name = deployName + "_opa";
    private final JDBCConnectionFactory connections;
    private RuntimeHost host;
    private boolean deployerCreated;
    final HttpClient http = client();

    HubRuntimeFixture() throws Exception
    {
        try (Connection c = DriverManager.getConnection(serverUrl, user, password); Statement s = c.createStatement())
        {
            s.execute("CREATE DATABASE " + name);
        }
        connections = new JDBCConnectionFactory("org.mariadb.jdbc.Driver", serverUrl + name);
        connections.setUserName(user);
        connections.setPassword(password);
        runScript("opahub_create_tables_mysql.sql");
        runScript("opahub_seed_data.sql");
    }

    private void runScript(String script) throws Exception
    {
        try (Connection c = connections.getConnection(); InputStream in = new FileInputStream(new File(sqlDir, script)))
        {
            HubExecUtil.executeSQLStream(c, in);
        }
    }

    static HttpClient client()
    {
        return HttpClient.newBuilder().cookieHandler(new CookieManager()).followRedirects(HttpClient.Redirect.NEVER).build();
    }

    /** Sets a hub config property (an Integer or a String value), adding it when the seed has none. */
    void setProperty(String property, Object value) throws Exception
    {
        boolean isInt = value instanceof Integer;
        try (Connection c = connections.getConnection())
        {
            PreparedStatement update = c.prepareStatement("UPDATE CONFIG_PROPERTY SET config_property_type = ?, config_property_int_value = ?, "
                    + "config_property_str_value = ? WHERE config_property_name = ?");
            update.setInt(1, isInt ? 1 : 0);
            update.setObject(2, isInt ? value : null);
            update.setObject(3, isInt ? null : value);
            update.setString(4, property);
            if (update.executeUpdate() == 0)
            {
                PreparedStatement insert = c.prepareStatement("INSERT INTO CONFIG_PROPERTY (config_property_type, config_property_int_value, "
                        + "config_property_str_value, config_property_name, config_property_public) VALUES (?, ?, ?, ?, 0)");
                insert.setInt(1, isInt ? 1 : 0);
                insert.setObject(2, isInt ? value : null);
                insert.setObject(3, isInt ? null : value);
                insert.setString(4, property);
                insert.executeUpdate();
            }
        }
    }

    /**
     * Runs a command of 002's HubExecCmdLine on this hub's database as the README runs it: from
     * 002_determinations (the folder of the hub's sql/), with its opahub_exec.properties and class path.
     */
    void hubExec(String command, String... args) throws Exception
    {
        String server = serverUrl.substring(serverUrl.indexOf("://") + 3).replaceAll("/.*", "");
        List<String> line = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Dlog4j.configuration=file:opahub_exec_log4j.properties", "-cp", "target/classes" + File.pathSeparator + "target/lib/*",
                HubExecCmdLine.class.getName(), command, "-name=" + deployName, "-dbconn=" + server, "-dbuser=" + user, "-dbpass=" + password));
        line.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(line).directory(new File(sqlDir).getAbsoluteFile().getParentFile()).redirectErrorStream(true).start();
        p.getOutputStream().close();
        String printed = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0)
        {
            throw new IllegalStateException(command + " failed: " + printed);
        }
    }

    /** The first column of the first row of the query, or null. */
    Object query(String sql, Object... params) throws Exception
    {
        try (Connection c = connections.getConnection(); PreparedStatement s = c.prepareStatement(sql))
        {
            for (int i = 0; i < params.length; i++)
            {
                s.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = s.executeQuery())
            {
                return rs.next() ? rs.getObject(1) : null;
            }
        }
    }

    /** Runs one statement with parameters. */
    void execute(String sql, Object... params) throws Exception
    {
        try (Connection c = connections.getConnection(); PreparedStatement s = c.prepareStatement(sql))
        {
            for (int i = 0; i < params.length; i++)
            {
                s.setObject(i + 1, params[i]);
            }
            s.executeUpdate();
        }
    }

    /** The hub's services on this database (before the runtime starts). */
    ServiceLocator services()
    {
        return ServiceLocator.getInstance(connections);
    }

    /**
     * Deploys a project whose compiled rulebase holds the rulebase.xml, the screens of rulebase.exs
     * (id/title/action triples) and the given extra files, activated for interviews and web
     * services; a compatibility deployment is marked for the previous version.
     */
    void deploy(String rulebaseName, String rulebaseXml, boolean compatibility, String... files) throws Exception
    {
        ServiceLocator locator = ServiceLocator.getInstance(connections);
        PermissionContext system = PermissionContext.getInternalSystemPermissionContext();
        if (!deployerCreated)
        {
            createUser("deployer", "Project Author", "Project Admin");
            deployerCreated = true;
        }
        PermissionContext deployer = new PermissionContext(AuthenticationToken.makeTokenForUser(
                locator.getUserService().getUserAndRecordLogin("deployer")), null);
        StringBuilder exs = new StringBuilder("<interactive-components><screen-set>");
        for (String screen : screenIds(rulebaseXml))
        {
            exs.append("<screen id=\"").append(screen).append("\" title=\"").append(screen).append("\" action=\"next\"/>");
        }
        exs.append("</screen-set></interactive-components>");
        String[] entries = new String[files.length + 4];
        entries[0] = "rulebase.xml";
        entries[1] = rulebaseXml;
        entries[2] = "rulebase.exs";
        entries[3] = exs.toString();
        System.arraycopy(files, 0, entries, 4, files.length);
        byte[] project = zip("project.xprj", "<project/>".getBytes(StandardCharsets.UTF_8), "output/" + rulebaseName + ".zip", zip(entries));
        DeploymentService deployments = locator.getDeploymentService();
        deployments.createDeploymentVersion(rulebaseName, rulebaseName, null, null, project, "12.2.9", null, deployer);
        deployments.activateDeployment(deployments.getDeploymentSummary(rulebaseName, deployer).getIdentity(),
                EnumSet.of(DeploymentChannel.INTERVIEW, DeploymentChannel.WEBSERVICE), deployer);
        if (compatibility)
        {
            deployments.setDeploymentCompatibilityMode(rulebaseName, CompatibilityType.PREVIOUS, system);
        }
    }

    private static List<String> screenIds(String rulebaseXml)
    {
        List<String> ids = new java.util.ArrayList<String>();
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("<screen id=\"([^\"]+)\"").matcher(rulebaseXml);
        while (m.find())
        {
            ids.add(m.group(1));
        }
        return ids;
    }

    /** Creates a hub user with the given roles in the default collection. */
    void createUser(String userName, String... roles) throws Exception
    {
        Map<String, List<String>> collections = new HashMap<String, List<String>>();
        collections.put("Default Collection", Arrays.asList(roles));
        ServiceLocator.getInstance(connections).getUserService().createUser(userName, collections, userName, null, API_PASSWORD, false,
                false, PermissionContext.getInternalSystemPermissionContext());
    }

    private static byte[] zip(String... namesAndContents) throws Exception
    {
        Object[] entries = new Object[namesAndContents.length];
        for (int i = 0; i < namesAndContents.length; i++)
        {
            entries[i] = i % 2 == 0 ? namesAndContents[i] : namesAndContents[i].getBytes(StandardCharsets.UTF_8);
        }
        return zip(entries);
    }

    private static byte[] zip(Object... namesAndContents) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out))
        {
            for (int i = 0; i < namesAndContents.length; i += 2)
            {
                zip.putNextEntry(new ZipEntry((String) namesAndContents[i]));
                zip.write((byte[]) namesAndContents[i + 1]);
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    /** Starts the runtime on the database; the hub's services are then reached through its JNDI data source. */
    void start() throws Exception
    {
        ServiceLocator.destroy();
        host = RuntimeHost.start("127.0.0.1", 0, serverUrl + name, user, password);
    }

    /** The settings that point the runtime's main at this database. */
    List<String> runtimeSettings()
    {
        return Arrays.asList("-Dhub.jdbc.url=" + serverUrl + name, "-Dhub.jdbc.user=" + user, "-Dhub.jdbc.password=" + password);
    }

    String url(String path)
    {
        return "http://127.0.0.1:" + host.getPort() + path;
    }

    HttpResponse<String> get(String path) throws Exception
    {
        return http.send(HttpRequest.newBuilder(URI.create(url(path))).GET().build(), HttpResponse.BodyHandlers.ofString());
    }

    HttpResponse<byte[]> getBytes(String path) throws Exception
    {
        return http.send(HttpRequest.newBuilder(URI.create(url(path))).GET().build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    HttpResponse<String> post(String path, String contentType, String body, String... headers) throws Exception
    {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url(path))).header("Content-Type", contentType)
                .POST(HttpRequest.BodyPublishers.ofString(body));
        for (int i = 0; i < headers.length; i += 2)
        {
            request.header(headers[i], headers[i + 1]);
        }
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** Polls the condition for up to the given seconds (the hub monitor checks the database every 7 s). */
    static boolean waitFor(int seconds, java.util.concurrent.Callable<Boolean> condition) throws Exception
    {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end)
        {
            if (Boolean.TRUE.equals(condition.call()))
            {
                return true;
            }
            Thread.sleep(250);
        }
        return Boolean.TRUE.equals(condition.call());
    }

    /** Stops the runtime (its web apps' listeners shut the hub runtime down). */
    void stop() throws Exception
    {
        host.stop();
        host = null;
    }

    @Override
    public void close() throws Exception
    {
        try
        {
            if (host != null)
            {
                host.stop();
            }
        }
        finally
        {
            ServiceLocator.destroy();
            try (Connection c = DriverManager.getConnection(serverUrl, user, password); Statement s = c.createStatement())
            {
                s.execute("DROP DATABASE IF EXISTS " + name);
            }
        }
    }
}
