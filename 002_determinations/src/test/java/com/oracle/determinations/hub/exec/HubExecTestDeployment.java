/*
 * Gives each test deployment a random name and builds tool argument lists that point at the test
 * database server. It runs tool commands either in this JVM, capturing System.out, or as child
 * java processes. Queries and the existence check open a fresh JDBC connection on every call:
 * query() to the deployment's <name>_opa database, and databaseExists() and close() to the server
 * itself. The database only exists once a test has run an install command with these arguments;
 * close() drops it, so it can be used in try-with-resources even when nothing was installed.
 */
package com.oracle.determinations.hub.exec;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

/**
 * One hub deployment of a test class for the command-line tools: its name, the arguments that
 * point the tools at the test database server (hub.test.jdbc.url, hub.test.jdbc.user,
 * hub.test.jdbc.password; defaults jdbc:mariadb://127.0.0.1:3306/, opahub, opahub), the shipped
 * opahub_exec.properties, and the tools' programs run as the README runs them. Closing it drops
 * the deployment's database.
 */
final class HubExecTestDeployment implements AutoCloseable {

    /**
     * The JVM's working folder, assumed to be the module folder: the shipped properties, the log4j
     * file and target/ are all found relative to it.
     */
    static final File MODULE = new File(System.getProperty("user.dir"));
    static final File CUSTOMER_DIR = new File(MODULE, "privatecloud");
    /**
     * A host:port list in the form AddrUtil.getAddresses parses.
     */
    static final String MEMCACHED = System.getProperty("hub.test.memcached", "127.0.0.1:11211");

    /**
     * Must end with "/": query() appends <name>_opa to it to reach the deployment's database, and
     * dbconn() cuts the host and port out of it.
     */
    private static final String SERVER_URL = System.getProperty("hub.test.jdbc.url", "jdbc:mariadb://127.0.0.1:3306/");
    private static final String USER = System.getProperty("hub.test.jdbc.user", "opahub");
    private static final String PASSWORD = System.getProperty("hub.test.jdbc.password", "opahub");

    final String name;

    HubExecTestDeployment(String prefix) {
        // The first 10 hex digits of a UUID without dashes, so "clidb" becomes e.g.
        // clidb3f9a0c1b2d; the name holds only letters and digits, which lets close() put it into
        // SQL unquoted.
        name = prefix + UUID.randomUUID().toString().replace("-", "").substring(0, 10);
    }

    /** The server and port part of the test server's URL, as the tools' -dbconn takes it. */
    static String dbconn() {
        String rest = SERVER_URL.substring(SERVER_URL.indexOf("://") + 3);
        return rest.contains("/") ? rest.substring(0, rest.indexOf('/')) : rest;
    }

    /**
     * A command line: the command (with its sub-command, as in "dataservice insert"), this
     * deployment's database arguments, then the rest (which may replace one of them).
     */
    String[] args(String command, String... more) {
        // Splitting on spaces turns "dataservice insert" into two leading words, which do not
        // start with "-" and so are never removed below.
        List<String> all = new ArrayList<>(Arrays.asList(command.split(" ")));
        all.addAll(Arrays.asList("-name=" + name, "-dbconn=" + dbconn(), "-dbuser=" + USER, "-dbpass=" + PASSWORD));
        for (String arg : more) {
            // For "-dbuser=x" the key is "-dbuser="; a bare flag such as "-createdb" is its own
            // key.
            String key = arg.contains("=") ? arg.substring(0, arg.indexOf('=') + 1) : arg;
            // Only key=value arguments replace an earlier one with the same key, including an
            // earlier one from more, so the last value wins; bare flags are never removed, so
            // repeating one adds it twice.
            all.removeIf(a -> a.startsWith("-") && a.startsWith(key) && key.endsWith("="));
            all.add(arg);
        }
        return all.toArray(new String[0]);
    }

    /** The shipped opahub_exec.properties of a tool's working folder. */
    static Properties properties(File dir) throws Exception {
        Properties p = new Properties();
        // The file name comes from HubExecCmdLine, so this reads the same file the tool reads from
        // its working folder.
        try (InputStream in = new FileInputStream(new File(dir, HubExecCmdLine.HUB_EXEC_PROP_FILE))) {
            p.load(in);
        }
        return p;
    }

    static Properties properties() throws Exception {
        return properties(MODULE);
    }

    /**
     * Runs a statement with its parameters on this deployment's database; returns the first column
     * of the first row of a query.
     */
    Object query(String sql, Object... params) throws Exception {
        try (Connection c = DriverManager.getConnection(SERVER_URL + name + "_opa", USER, PASSWORD);
                PreparedStatement s = c.prepareStatement(sql)) {
            // JDBC parameters are numbered from 1, hence i + 1.
            for (int i = 0; i < params.length; i++) {
                s.setObject(i + 1, params[i]);
            }
            // execute() returns false for UPDATE, INSERT and DELETE, so these always return null;
            // a query with no rows also returns null, which the tests use to detect a missing
            // table or a null column.
            if (!s.execute()) {
                return null;
            }
            try (ResultSet rs = s.getResultSet()) {
                return rs.next() ? rs.getObject(1) : null;
            }
        }
    }

    boolean databaseExists() throws Exception {
        // Connects to the server without a database, since the deployment's database may already
        // be gone.
        try (Connection c = DriverManager.getConnection(SERVER_URL, USER, PASSWORD);
                PreparedStatement s = c.prepareStatement("SHOW DATABASES LIKE ?")) {
            s.setString(1, name + "_opa");
            try (ResultSet rs = s.executeQuery()) {
                return rs.next();
            }
        }
    }

    /** Runs a command of the tools in this JVM and returns what it printed. */
    static String exec(HubExecCommand command) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Swapping System.out affects the whole JVM, so anything else printing during the command
        // also lands in the captured text.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            command.exec();
            // The result is printed after exec, so the returned text holds both the command's
            // progress messages and its result.
            command.printResult();
        } finally {
            // Restored in finally, so a command that throws does not leave later output captured.
            System.setOut(out);
        }
        return printed.toString("UTF-8");
    }

    /** The text of an archive entry, which must be there. */
    static String entry(ZipFile zip, String name) throws Exception {
        // Checked first, so a missing entry fails with its name rather than a
        // NullPointerException.
        if (zip.getEntry(name) == null) {
            throw new AssertionError("no " + name + " in " + zip.getName());
        }
        return new String(zip.getInputStream(zip.getEntry(name)).readAllBytes(), StandardCharsets.UTF_8);
    }

    /** What a tool's program printed and its exit status. */
    static final class Run {
        final int exit;
        final String output;

        Run(int exit, String output) {
            this.exit = exit;
            this.output = output;
        }
    }

    /**
     * Runs a tool's program as the README does: java -Dlog4j.configuration=file:opahub_exec_log4j.properties
     * -cp 'target/classes:target/lib/*' in the given working folder, with the given standard input.
     * With a terminal, the program runs under script(1), which gives it the console its prompts read.
     */
    static Run runMain(File dir, boolean terminal, String stdin, String mainClass, String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Dlog4j.configuration=" + new File(MODULE, "opahub_exec_log4j.properties").toURI(),
                "-cp", new File(MODULE, "target/classes") + File.pathSeparator + new File(MODULE, "target/lib") + File.separator + "*",
                mainClass));
        command.addAll(Arrays.asList(args));
        // script needs one shell command line, so each part is single-quoted, and any quote inside
        // it becomes '\'' (close quote, escaped quote, reopen quote).
        if (terminal) {
            StringBuilder line = new StringBuilder();
            for (String part : command) {
                line.append('\'').append(part.replace("'", "'\\''")).append("' ");
            }
            // -q suppresses script's own messages, -e returns the child's exit status, -c gives
            // the command, and the typescript goes to /dev/null.
            command = Arrays.asList("script", "-qec", line.toString(), "/dev/null");
        }
        // Error output is merged in, so Run.output holds everything the program wrote, in order.
        Process p = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        // Closing the stream after writing gives the program end-of-input, so a program reading
        // stdin until it ends stops waiting.
        try (OutputStream in = p.getOutputStream()) {
            in.write(stdin.getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Reading all output before waiting keeps a full pipe from blocking the child; this read
        // ends only when the child closes its output.
        p.getInputStream().transferTo(printed);
        if (!p.waitFor(120, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            throw new AssertionError("timed out: " + command);
        }
        return new Run(p.exitValue(), printed.toString("UTF-8"));
    }

    @Override
    public void close() throws Exception {
        try (Connection c = DriverManager.getConnection(SERVER_URL, USER, PASSWORD); Statement s = c.createStatement()) {
            // IF EXISTS lets close() succeed for deployments that were never installed or were
            // already dropped.
            s.execute("DROP DATABASE IF EXISTS " + name + "_opa");
        }
    }

}
