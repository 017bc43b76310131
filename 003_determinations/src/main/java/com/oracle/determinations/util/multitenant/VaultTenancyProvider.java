/*
 * Reads per-tenant records from Vault over its HTTP API: application keys, JDBC settings and
 * service versions. It can also list tenants. Each read first gets a token from getVaultToken,
 * which reuses a cached token until its expiry or logs in with the Kubernetes service-account
 * token. getTenantRecord builds the GET path from namespace, tenant and record name, and
 * getCachedObject memoizes non-null results per tenant in one of three maps. The records become
 * SecretKeySpec keys, lazy JDBC connection factories and TenantServices objects.
 */
package com.oracle.determinations.util.multitenant;

import com.oracle.determinations.hub.encoding.ApplicationKeyProvider;
import com.oracle.determinations.util.Base64;
import com.oracle.determinations.util.InvalidBase64DataException;
import com.oracle.determinations.util.http.HttpClientRequestBuilder;
import com.oracle.determinations.util.http.HttpContentType;
import com.oracle.determinations.util.http.HttpMethod;
import com.oracle.determinations.util.http.HttpResponse;
import com.oracle.determinations.util.io.StreamUtils;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.security.SSLUtils;
import com.w3c.encoding.URLUTF8Encoder;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VaultTenancyProvider implements ApplicationKeyProvider {

    private final static Logger log = LogManager.getLogger(VaultTenancyProvider.class);

    private final String vaultScheme;
    private final String vaultHost;
    private final String vaultNamespace;
    /**
     * Set only by the no-argument constructor when the scheme is https; while it is null,
     * getVaultToken never logs in.
     */
    private String serviceToken;
    private String vaultToken;
    /**
     * Epoch milliseconds; Long.MAX_VALUE from the explicit-token constructor means the given token
     * is never refreshed.
     */
    private long vaultTokenExpiry;

    /**
     * One hour, 3,600,000 ms, counted from login; the lease in the login response is not read.
     */
    private static final long VAULT_TOKEN_TTL_MS = 60 * 60 * 1000;

    /**
     * Keyed by tenant name, one map per record type. Entries are never evicted, and absent records
     * are not stored, so they are fetched again on every call.
     */
    private HashMap<String, JSONObject> keyDetails = new HashMap<String, JSONObject>();
    private HashMap<String, JSONObject> dbDetails = new HashMap<String, JSONObject>();
    private HashMap<String, JSONObject> versionDetails = new HashMap<String, JSONObject>();
    /**
     * Static and built once at class load; it stays null if the CA file cannot be read, which
     * disables login and makes https record reads throw.
     */
    static KeyStore trustStore;

    static {
        try {
            HashMap<String, String> certs = new HashMap();
            certs.put("vault", new String(StreamUtils.readAll("/tmp/vaultca/ca.crt")));
            trustStore = SSLUtils.createTrustStore(certs);
        } catch (Exception ex) {
            log.warn("No trust store for vault");
        }
    }

    /**
     * vault.scheme must be set as a system property, since the equals call below would throw
     * NullPointerException on null.
     */
    public VaultTenancyProvider() {
        vaultScheme = System.getProperty("vault.scheme");
        vaultHost = System.getProperty("vault.server");
        vaultNamespace = System.getProperty("vault.namespace");
        serviceToken = null;
        if (vaultScheme.equals("https")) {
            try {
                // Read only for https; over plain http the service token stays null, so requests
                // go out without a token header.
                serviceToken = new String(StreamUtils.readAll("/var/run/secrets/kubernetes.io/serviceaccount/token"),
                        StandardCharsets.UTF_8);
            } catch (Exception ex) {
                log.error("No service token found");
            }
        }
    }

    /**
     * Leaves serviceToken null, so no login happens; requests carry the given access token, if any,
     * as the X-Vault-Token header.
     */
    public VaultTenancyProvider(String vaultScheme, String vaultHost, String vaultNamespace, String vaultAccessToken) throws Exception {
        this.vaultScheme = vaultScheme;
        this.vaultHost = vaultHost;
        this.vaultNamespace = vaultNamespace;
        serviceToken = null;
        vaultToken = vaultAccessToken;
        vaultTokenExpiry = Long.MAX_VALUE;
    }

    /**
     * True when the tenant's keys record can be read; as a side effect the record is cached for
     * getApplicationKey.
     */
    public boolean hasTenant(String name) {
        return null != getKeysForTenant(name);
    }

    private String getVaultToken() {
        // Example: login at time T sets expiry T+3,600,000; a call at T+3,599,999 reuses the
        // token, and one at T+3,600,000 logs in again.
        if (vaultToken != null && System.currentTimeMillis() < vaultTokenExpiry) {
            return vaultToken;
        }
        // Returns null instead of throwing, so callers proceed without the X-Vault-Token header.
        if (serviceToken == null || trustStore == null) {
            log.warn("Skipping vault authentication as either trust store or service token is missing");
            return null;
        }
        String location = vaultScheme + "://" + vaultHost + "/v1/auth/kubernetes/login";
        JSONObject payload = new JSONObject();
        payload.put("jwt", serviceToken);
        payload.put("role", "opa_opageneric");
        log.info("Logging into vault at " + location);

        try {
            HttpClientRequestBuilder builder = new HttpClientRequestBuilder()
                    .withMethod(HttpMethod.POST)
                    .withLocation(location)
                    .withTrustStore(trustStore)
                    .withInput(new ByteArrayInputStream(payload.toString().getBytes(StandardCharsets.UTF_8)))
                    .withContentType(HttpContentType.JSON);

            HttpResponse response = builder.build();

            int responseCode = response.getResponseCode();
            log.info("Vault login response code " + responseCode);

            if (responseCode < 200 || responseCode >= 300) {
                System.out.println(new String(StreamUtils.readAll(response.getInputStream())));
                throw new RuntimeException("Error while logging into vault (http error " + responseCode + ")");
            }

            // The token is taken from auth.client_token; a missing member throws, and the catch
            // below wraps it.
            JSONObject data = new JSONObject(response.getInputStream());
            vaultToken = data.getJSONObject("auth").getString("client_token");
            vaultTokenExpiry = System.currentTimeMillis() + VAULT_TOKEN_TTL_MS;
            return vaultToken;

        } catch (Exception ex) {
            // Every failure, including the non-2xx exception above, leaves as a RuntimeException,
            // so that one arrives wrapped twice.
            throw new RuntimeException(ex);
        }
    }

    /**
     * The path is /v1/secret/<namespace>/<tenant>/<record>, with tenant and record URL-encoded and
     * the namespace used as given. A non-2xx status returns null, which callers treat as an absent
     * record. Transport or parse errors throw.
     */
    private JSONObject getTenantRecord(String tenant, String record) {
        String vaultAccessToken = getVaultToken();

        try {
            HttpClientRequestBuilder builder = new HttpClientRequestBuilder()
                    .withMethod(HttpMethod.GET)
                    .withLocation(vaultScheme + "://" + vaultHost + "/v1/secret/"
                            + vaultNamespace + "/" + URLUTF8Encoder.encode(tenant) + "/" + URLUTF8Encoder.encode(record));

            if (vaultAccessToken != null) {
                builder.withHeader("X-Vault-Token", vaultAccessToken);
            }

            // For https reads the trust store is required here, whereas getTenants goes ahead
            // without one.
            if (vaultScheme.equals("https")) {
                if (trustStore == null) {
                    throw new RuntimeException("Trust store missing for vault access");
                }
                builder.withTrustStore(trustStore);
            }

            HttpResponse response = builder.build();

            int responseCode = response.getResponseCode();

            if (responseCode < 200 || responseCode >= 300) {
                return null;
            }

            JSONObject payload = new JSONObject(response.getInputStream());
            return payload.getJSONObject("data");

        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }

    }

    /**
     * Generalised loading of objects from Vault.
     *
     * @param cache Cached objects by tenant name.
     * @param tenantName The tenant to load the object for.
     * @param objectName The object name in the vault.
     * @return The cached JSONObject.
     */
    private JSONObject getCachedObject(HashMap<String, JSONObject> cache, String tenantName, String objectName) {
        // The lock covers only the map access, not the HTTP fetch, so two threads missing at once
        // both fetch and the later put wins with an equal record.
        synchronized (cache) {
            if (cache.containsKey(tenantName)) {
                return cache.get(tenantName);
            }
        }

        JSONObject details = getTenantRecord(tenantName, objectName);

        if (details != null) {
            synchronized (cache) {
                cache.put(tenantName, details);
            }
        }
        return details;

    }

    private JSONObject getKeysForTenant(String tenantName) {
        return getCachedObject(keyDetails, tenantName, "keys");
    }

    private JSONObject getVersionsForTenant(String tenantName) {
        return getCachedObject(versionDetails, tenantName, "versions");
    }

    /**
     * Returns null when the tenant has no jdbc record. Otherwise each call() opens a new
     * connection from the record's "jdbc" string and wraps an SQLException in RuntimeException.
     */
    public Callable<Connection> getConnectionForTenant(String tenantName) {
        JSONObject details = getCachedObject(dbDetails, tenantName, "jdbc");
        if (details == null) {
            return null;
        }
        String jdbcString = details.getString("jdbc");
        return new Callable<Connection>() {

            public Connection call() throws Exception {
                try {
                    return DriverManager.getConnection(jdbcString);
                } catch (SQLException ex) {
                    throw new RuntimeException(ex);
                }
            }

        };
    }

    public TenantServices getTenantServices(String tenantName) {
        JSONObject versions = getVersionsForTenant(tenantName);
        // The tenant must have a versions record with a "version" member; an absent record leaves
        // versions null and this line throws NullPointerException.
        String baseVersion = versions.getString("version");
        return new TenantServices(baseVersion, versions);
    }

    /**
     * List tenants for this provider
     *
     * @return A list of discovered tenants.
     */
    public java.util.List<String> getTenants() {
        String vaultAccessToken = getVaultToken();

        try {
            // Issues a LIST on the namespace folder itself, the trailing slash included. Unlike
            // record reads, any non-2xx status here throws.
            String location = vaultScheme + "://" + vaultHost + "/v1/secret/" + vaultNamespace + "/";
            HttpClientRequestBuilder builder = new HttpClientRequestBuilder()
                    .withMethod(HttpMethod.LIST)
                    .withLocation(location);

            if (vaultAccessToken != null) {
                builder.withHeader("X-Vault-Token", vaultAccessToken);
            }

            if (vaultScheme.equals("https") && trustStore != null) {
                builder.withTrustStore(trustStore);
            }

            HttpResponse response = builder.build();

            int responseCode = response.getResponseCode();

            if (responseCode < 200 || responseCode >= 300) {
                throw new RuntimeException("Error while listing tenants (http error " + responseCode + ")");
            }

            JSONObject payload = new JSONObject(response.getInputStream());

            JSONArray keys = payload.getJSONObject("data").getJSONArray("keys");

            List<String> tenants = new ArrayList<>();

            for (int idx = 0; idx < keys.length(); idx++) {
                String key = keys.getString(idx);
                // Only folder entries, which end in "/", count as tenants, with the slash
                // stripped: "t1/" gives "t1", while a plain "keys" entry is skipped.
                if (key.endsWith("/")) {
                    tenants.add(key.substring(0, key.length() - 1));
                }

            }
            return tenants;

        } catch (Exception ex) {
            throw new RuntimeException("Error while listing tenants", ex);
        }

    }

    /**
     * Returns null when the tenant has no keys record. The named entry must exist, or
     * getJSONObject throws. The key bytes are Base64-decoded from "enc" and paired with the
     * algorithm in "alg", and bad Base64 becomes a RuntimeException.
     */
    public SecretKey getApplicationKey(Tenant tenant, String name) {
        JSONObject details = getKeysForTenant(tenant.getName());
        if (details == null) {
            return null;
        }
        try {
            JSONObject keyspec = details.getJSONObject(name);
            return new SecretKeySpec(Base64.decode(keyspec.getString("enc")),
                    keyspec.getString("alg"));

        } catch (InvalidBase64DataException ex) {
            throw new RuntimeException("Error retrieving keys", ex);
        }

    }

}
