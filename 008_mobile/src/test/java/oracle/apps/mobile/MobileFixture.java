/*
 * Builds, once per JVM in its static initializer, the shared environment the tests run against: a
 * temporary storage root, three named connections pointing at one loopback HTTP server, and a type
 * library descriptor that declares the "accounts" type. The server records every request line and
 * non-empty body into REQUESTS and BODIES. It then replies from ROUTES when a test registered the
 * exact path, with a built describe for the accounts resource, or otherwise with a 404. The
 * handler runs on the server's threads rather than the test thread, so the shared collections are
 * synchronized wrappers. Tests call reset before each case so that recorded traffic, routes and
 * app state don't leak between cases.
 */
package oracle.apps.mobile;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.adfmf.framework.model.MafElContext;
import oracle.adfmf.host.Host;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.ui.bean.ApplicationConfiguration;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shared set-up of the tests: one storage root in a temporary folder for the run (the offline
 * database connection is process-wide), the app's descriptor files, and a loopback REST server with
 * the describe of an "accounts" resource and the further replies a test routes.
 */
public final class MobileFixture {
    /**
     * Assigned once in the static block and removed with all its contents by the shutdown hook.
     */
    public static final File ROOT;
    public static final HttpServer SERVER;
    public static final String BASE;
    /** Request lines the server received ("METHOD path?query"). */
    public static final List<String> REQUESTS = Collections.synchronizedList(new ArrayList<String>());
    /** Bodies the server received, by path. */
    public static final Map<String, String> BODIES = Collections.synchronizedMap(new LinkedHashMap<String, String>());
    /** Further replies by path (any method): JSON text. */
    public static final Map<String, String> ROUTES = Collections.synchronizedMap(new LinkedHashMap<String, String>());

    static {
        try {
            ROOT = Files.createTempDirectory("mobile008").toFile();
            // Tests write files under this root, and the hook removes the whole tree at JVM exit
            // so they don't outlive the run.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> delete(ROOT)));
            // Set before the descriptor write below, which places its file under the app's active
            // directory.
            Host.setStorageRoot(ROOT.getPath());
            SERVER = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            BASE = "http://127.0.0.1:" + SERVER.getAddress().getPort() + "/salesApi";
            // A single root context sends every path to handle, including paths outside
            // "/salesApi".
            SERVER.createContext("/", MobileFixture::handle);
            SERVER.start();
            Host.setConnection("salesApi", BASE);
            Host.setConnection("SavedSearch", BASE);
            // Elastic shares the same server, so its requests arrive under
            // "/salesApi/elastic/...", which is the path that ElasticSearchTest routes.
            Host.setConnection("Elastic", BASE + "/elastic");
            // Binds the "accounts" type to the salesApi connection, so its describe is requested
            // from this server.
            writeActive("/.adf/META-INF/TypeLibrary.xml",
                        "<types><type id=\"accounts\" resourceName=\"accounts\" connectionName=\"salesApi\"/></types>");
        } catch (IOException e) {
            // A static initializer can't throw a checked exception; wrapped like this, the class
            // fails to load and every test that uses it errors.
            throw new ExceptionInInitializerError(e);
        }
    }

    private MobileFixture() {
    }

    /**
     * Deletes depth first, because File.delete fails on a directory that still has children.
     * listFiles returns null for a plain file, which ends the recursion, and the result of delete
     * is ignored.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /** Back to a clean app state: scopes, record, configuration, type library, server requests and routes. */
    public static void reset() {
        // Only in-memory state and recorded traffic are cleared; the server keeps running, and
        // files that tests wrote under ROOT stay on disk until overwritten.
        MafElContext.clearScopes();
        Host.clearRecord();
        // Connectivity is restored here because a test can switch the network off.
        Host.setNetworkConnected(true);
        ApplicationConfiguration.reset();
        TypeLibrary.removeInstance();
        REQUESTS.clear();
        BODIES.clear();
        ROUTES.clear();
    }

    /** Writes a file under the app's active directory. */
    public static void writeActive(String path, String content) throws IOException {
        // The path is appended as plain text, so it must begin with "/". Missing folders are
        // created, and an existing file is replaced.
        File file = new File(oracle.adfmf.util.Utility.getStorageLocations().getActiveDirectory() + path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    /** The application configuration with offline settings (offline storage on, writes as given). */
    public static void configureOffline(boolean enabled, boolean writeEnabled, String dataFetchPolicy)
        throws IOException {
        // Values are inserted unescaped, so they must be plain attribute text; trackUsage is
        // always written as true.
        writeActive("/.adf/META-INF/applicationConfiguration.xml",
                    "<applicationConfiguration><offlineSettings id=\"o\" enabled=\"" + enabled + "\" writeEnabled=\"" +
                    writeEnabled + "\" dataFetchPolicy=\"" + dataFetchPolicy +
                    "\"/><settings id=\"s\" trackUsage=\"true\"/></applicationConfiguration>");
        // Reset comes after the write, so the configuration is read again from this file.
        ApplicationConfiguration.reset();
    }

    /**
     * The accounts resource has an integer PartyId, a queryable string Name, and a PrimaryKey
     * finder on PartyId, which TypeLibraryTest expects as its primary key. Its collection offers
     * get and create, and its item href with "{id}" offers get, update and delete.
     */
    private static JSONObject describe() {
        JSONObject getAction = new JSONObject().put("name", "get").put("method", "GET")
            .put("responseType", new JSONArray().put("application/json"));
        JSONObject create = new JSONObject().put("name", "create").put("method", "POST")
            .put("requestType", new JSONArray().put("application/vnd.oracle.adf.resourceitem+json"))
            .put("responseType", new JSONArray().put("application/json"));
        JSONObject update = new JSONObject().put("name", "update").put("method", "PATCH")
            .put("requestType", new JSONArray().put("application/vnd.oracle.adf.resourceitem+json"))
            .put("responseType", new JSONArray().put("application/json"));
        JSONObject delete = new JSONObject().put("name", "delete").put("method", "DELETE");
        JSONObject accounts = new JSONObject()
            .put("title", "Account")
            .put("attributes", new JSONArray().put(new JSONObject().put("name", "PartyId").put("type", "integer"))
                 .put(new JSONObject().put("name", "Name").put("type", "string").put("queryable", true)))
            .put("collection", new JSONObject()
                 .put("links", new JSONArray().put(new JSONObject().put("rel", "self").put("name", "accounts")
                                                    .put("href", BASE + "/accounts").put("kind", "collection")))
                 .put("finders", new JSONArray().put(new JSONObject().put("name", "PrimaryKey")
                                                      .put("attributes", new JSONArray().put(new JSONObject().put("name", "PartyId")))))
                 .put("actions", new JSONArray().put(getAction).put(create)))
            .put("item", new JSONObject()
                 .put("links", new JSONArray().put(new JSONObject().put("rel", "self").put("name", "accounts")
                                                    .put("href", BASE + "/accounts/{id}").put("kind", "item")))
                 .put("actions", new JSONArray().put(getAction).put(update).put(delete)))
            .put("links", new JSONArray());
        // The contacts copy is made by text replacement: "/accounts" in each href becomes
        // "/contacts", and the quoted name "accounts" becomes "contacts". The title "Account"
        // doesn't match either pattern, so it stays "Account".
        JSONObject contacts = new JSONObject(accounts.toString().replace("/accounts", "/contacts").replace("\"accounts\"", "\"contacts\""));
        return new JSONObject().put("Resources", new JSONObject().put("accounts", accounts).put("contacts", contacts));
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        // The override header wins, so a POST sent with X-HTTP-Method-Override: PATCH is recorded
        // as "PATCH /salesApi/...".
        String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        if (override != null) {
            method = override;
        }
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        // The raw query is kept still percent-encoded, appended after "?", and left out when
        // absent.
        REQUESTS.add(method + " " + path + (query == null ? "" : "?" + query));
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        // Empty bodies aren't stored, so a later GET can't erase an earlier body at the same path;
        // the last non-empty body per path is the one kept.
        if (body.length() > 0) {
            BODIES.put(path, body);
        }
        String prefix = "/salesApi";
        // Paths that don't start with "/salesApi" are kept whole.
        String resource = path.startsWith(prefix) ? path.substring(prefix.length()) : path;
        int status = 200;
        Object reply;
        // Routes are matched on the full path and checked first, so a test can also override the
        // describe. The route text is parsed as a JSONObject, so it must be a JSON object and not
        // an array.
        if (ROUTES.containsKey(path)) {
            reply = new JSONObject(ROUTES.get(path));
        } else if (resource.equals("/accounts/describe")) {
            reply = describe();
        } else {
            reply = new JSONObject().put("title", "unknown " + path);
            status = 404;
        }
        byte[] bytes = reply == null ? new byte[0] : reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        // A length of -1 tells HttpExchange that no body follows; otherwise the exact byte count
        // is sent.
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        // Closing the body stream in try-with-resources completes the exchange.
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
