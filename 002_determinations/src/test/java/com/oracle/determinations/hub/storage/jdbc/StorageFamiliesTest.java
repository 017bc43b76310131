/*
 * Exercises the hub's JDBC storage layer and its shipped SQL scripts directly, without going
 * through a service: data services, SSL certificates, user login, and the upgrade and drop
 * scripts. Every test uses the one database that HubServiceTestBase creates for the whole class.
 * The tests run in no fixed order. So any test that changes the schema has to leave it recreated
 * and seeded, and counts such as the number of data services rely on no other test leaving rows
 * behind.
 */
package com.oracle.determinations.hub.storage.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.oracle.determinations.hub.model.DataService;
import com.oracle.determinations.hub.model.DataServiceType;
import com.oracle.determinations.hub.model.SSLCertificateMetadata;
import com.oracle.determinations.hub.model.WSSecurityUseType;
import com.oracle.determinations.hub.model.WebDataServiceVersion;
import com.oracle.determinations.hub.storage.DataServiceDAO;
import com.oracle.determinations.hub.storage.SSLPublicCertificateDAO;
import com.oracle.determinations.hub.testsupport.HubServiceTestBase;

import java.util.Date;

import org.junit.Test;

/**
 * The storage families no service test above goes through, and the shipped scripts themselves.
 */
public class StorageFamiliesTest extends HubServiceTestBase {

    @Test
    public void dataServicesAreStoredByName() throws Exception {
        // Each test asks the database for a new JDBC strategy and takes only the DAO it needs from
        // it.
        DataServiceDAO dataServices = db.createStrategy().getDataServiceDAO();
        DataService ds = new DataService("Claims", DataServiceType.WEB_SERVICE, WebDataServiceVersion.VERSION_12_2_9, "svc",
                "http://127.0.0.1:1/claims", null, null, null, WSSecurityUseType.NONE, false, DataService.STATUS_ENABLED);
        // The id returned by create is the only handle this test uses to read the row back and to
        // delete it.
        int id = dataServices.create(ds);
        DataService stored = dataServices.getById(id);
        assertEquals("Claims", stored.getName());
        assertTrue(stored.isWebServiceType());
        assertEquals(WebDataServiceVersion.VERSION_12_2_9, stored.getVersion());
        // This expects exactly one row, so it holds only while the seeded schema contains no data
        // services of its own.
        assertEquals(1, dataServices.getAll().size());
        dataServices.deleteService(id);
        // Deletion is checked through a different lookup (by name) than the one used for the
        // insert.
        assertNull(dataServices.getByName("Claims"));
    }

    @Test
    public void certificatesAreFoundByAliasAndFingerprint() throws Exception {
        SSLPublicCertificateDAO certificates = db.createStrategy().getSSLPublicCertificateDAO();
        SSLCertificateMetadata metadata = new SSLCertificateMetadata();
        metadata.setAlias("partner");
        metadata.setSha256Fingerprint("AB:CD");
        metadata.setSha1Fingerprint("EF");
        metadata.setIssuer("CN=issuer");
        metadata.setSubject("CN=partner");
        metadata.setValidFrom(new Date(0));
        metadata.setValidTo(new Date());
        certificates.addCertificate("MIIBase64", metadata);
        // addCertificate writes the new id back into the metadata object passed in; the later
        // lookups depend on that.
        assertNotNull(metadata.getCertificateId());
        assertEquals("CN=partner", certificates.getCertificateMetadataByAlias("partner").getSubject());
        assertEquals(metadata.getCertificateId(), certificates.getCertificateMetadataBySHA256("AB:CD").getCertificateId());
        // Reading by id gives back the certificate text exactly as it was stored, not the
        // metadata.
        assertEquals("MIIBase64", certificates.getCertificateById(metadata.getCertificateId()));
    }

    @Test
    public void usersLogInWithTheirStoredPassword() throws Exception {
        // userContext creates the user with the fixed password that the next line logs in with.
        userContext("dao_user", "Project Author");
        assertEquals("dao_user", locator.getUserService().authenticateAndGetClient("dao_user", "Passw0rd!x").getIdentifier());
        assertTrue(locator.getUserService().getUserAndRecordLogin("dao_user").getPermissions().hasRole("Project Author"));
    }

    @Test
    public void shippedScriptsUpgradeInPlaceAndDropEverything() throws Exception {
        // The upgrade scripts are applied in this order on top of a schema that was already
        // created and seeded, so they must tolerate running on a current schema.
        db.runScript("sql/upgrade/mysql_12.2.8_to_12.2.9_common.sql");
        db.runScript("sql/upgrade/12.2.8_to_12.2.9.sql");
        db.runScript("sql/upgrade/mysql_compatibility_mode.sql");
        assertEquals("12.2.9", db.createStrategy().getConfigPropertyDAO().getHubSchemaVersion());
        // The exact row count pins the result of the upgrade scripts; any change to those scripts
        // that adds or removes properties changes this number.
        assertEquals(61L, ((Number) db.queryValue("SELECT COUNT(*) FROM CONFIG_PROPERTY")).longValue());

        String schema = db.getName();
        // The count of tables is scoped to this class's schema by its name, so other databases on
        // the server are not counted.
        assertTrue(((Number) db.queryValue("SELECT COUNT(*) FROM information_schema.TABLES WHERE TABLE_SCHEMA = ?", schema)).intValue() > 20);
        db.runScript("sql/opahub_drop_tables.sql");
        assertEquals(0, ((Number) db.queryValue("SELECT COUNT(*) FROM information_schema.TABLES WHERE TABLE_SCHEMA = ?", schema)).intValue());
        // The tables are created and seeded again so that the other tests in this class and the
        // drop script in close() still find a complete schema.
        db.runScript("sql/opahub_create_tables_mysql.sql");
        db.runScript("sql/opahub_seed_data.sql");
    }
}
