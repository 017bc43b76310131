/*
 * Tests an encryption key against a deployment's stored data and exposes the encoder and salt it
 * settled on. init turns arguments into fields, and setKey can replace the new key before exec.
 * exec validates dbconn and name and loads or creates the application salt from the app_salt
 * config property. It then builds a new-key encoder and an old-key encoder and passes both, with a
 * default encoder, to the data service DAO's key test. Callers read getEncoder and getAppSalt
 * afterwards.
 */
package com.oracle.determinations.hub.exec;

import com.oracle.determinations.hub.encoding.DecodingEncoder;
import com.oracle.determinations.hub.encoding.EncoderFactory;
import com.oracle.determinations.hub.encoding.HubEncodingException;
import com.oracle.determinations.hub.encoding.HubIncorrectKeyEncodingException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.model.Property;
import com.oracle.determinations.hub.storage.ConfigPropertyDAO;
import com.oracle.determinations.hub.storage.DataServiceDAO;
import com.oracle.determinations.hub.storage.StorageLocator;
import com.oracle.determinations.hub.storage.jdbc.JDBCConnectionFactory;
import com.oracle.determinations.hub.storage.jdbc.JDBCStrategy;

import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

public class TestEncodingKeyCommand extends HubExecCommand {

    //command line args

	public static final String CMD = "test_encodingkey";

	private static final Logger log = Logger.getLogger(TestEncodingKeyCommand.class);

    private String deployName;

    private String connectionURL;

    private String newKey;

    private String oldKey;

    /**
     * Decoded application salt; it stays null when no app_salt property exists and no new key was
     * given.
     */
    private byte[] appSalt;

    /**
     * Set by the force-encryption-key switch. exec then stops after salt handling, reporting
     * success with newEncoder left null.
     */
    private boolean noTest;

    private DecodingEncoder newEncoder;

    public TestEncodingKeyCommand(final Properties p, String[] argArray) throws HubRuntimeException {
        super(p, argArray);
        this.init();
    }

    public TestEncodingKeyCommand(final Properties p, Map<String, String> argumentMap, Set<String> switchSet) {
        super(p, argumentMap, switchSet);
        this.init();
    }

    private void init()
    {
        this.deployName = getArgument("name");
        this.connectionURL = getArgument("dbconn");
        this.oldKey = getArgument("oldkey");
        this.newKey = getArgument("key");
        this.noTest = hasSwitch("force-encryption-key");
    }

    public void setKey(String newKey)
    {
        this.newKey = newKey;
    }

    /**
     * Null until exec passes the force-encryption-key check. It stays set even if the key test
     * afterwards fails.
     */
    public DecodingEncoder getEncoder()
    {
        return this.newEncoder;
    }

    public byte[] getAppSalt()
    {
        // Returns a clone, so changes made by the caller do not reach the salt held here; returns
        // null when no salt was loaded.
        return this.appSalt == null ? null : this.appSalt.clone();
    }

    @Override
    protected Logger getLog() { return log; }

    @Override
    public void exec()
    {
        log.debug("TestEncodingKeyCommand exec called with deployName="+deployName+", connectionURL=" + this.connectionURL);

        // Only null is rejected at this point, and dbconn is checked before name.
        if (this.connectionURL == null)
        {
            this.setErrorMessage("Database connection must specified");
            return;
        }

        if (this.deployName == null)
        {
            this.setErrorMessage("Deployment name must specified");
            return;
        }

        try
        {
            // The normalised name replaces the field, so later log messages use it.
            this.deployName = HubExecUtil.normaliseAndCheckDeploymentName(this.deployName);

            JDBCConnectionFactory factory = HubExecUtil.getConnectionFactory(this);

            JDBCStrategy strategy = StorageLocator.createJDBCStrategy(factory);

            DataServiceDAO dataServiceDAO = strategy.getDataServiceDAO();
            ConfigPropertyDAO configDAO = strategy.getConfigPropertyDAO();

            this.appSalt = null;

            Property appSaltProperty  = configDAO.getProperty("app_salt", false);
            // An existing salt always wins. A fresh salt is generated and stored only when none
            // exists and a new key was supplied, so with neither, appSalt stays null.
            if (appSaltProperty != null) {
            	this.appSalt = EncoderFactory.getDecodedApplicationSalt(appSaltProperty.getStringValue());
            } else if (this.newKey != null){
            	String newAppSalt = EncoderFactory.getEncodedApplicationSalt();
            	configDAO.insertStringProperty("app_salt", newAppSalt, false);
            	this.appSalt = EncoderFactory.getDecodedApplicationSalt(newAppSalt);

            }
           if (noTest)
            {
            	log.info("No test performed because of switch force-encryption-key");
            	this.setSuccess(true);
            	return;
            }

            // With no new key the default encoder is used; with one, a PBE encoder is derived from
            // the key characters and the salt.
            this.newEncoder = (this.newKey != null ?
            		EncoderFactory.getDecodingEncoderPBE(this.newKey.toCharArray(), this.appSalt) : EncoderFactory.getDefaultDecodingEncoder());
            // The old key also needs a salt. For example, oldkey given with no app_salt and no key
            // leaves appSalt null, so the default encoder is used here.
            DecodingEncoder oldEncoder = (this.oldKey != null && this.appSalt != null ?
            		EncoderFactory.getDecodingEncoderPBE(this.oldKey.toCharArray(), this.appSalt) : EncoderFactory.getDefaultDecodingEncoder());

            // The default encoder is passed as the third argument. A
            // HubIncorrectKeyEncodingException from this test is turned by the catch below into a
            // fixed key-mismatch message.
            dataServiceDAO.testUserKey(oldEncoder, this.newEncoder, EncoderFactory.getDefaultDecodingEncoder());

            this.setSuccess(true);

        } catch (HubEncodingException e) {
        	// The error messages set in these catches never include the exception text, which goes
        	// only to the log.
        	log.error("Error getting encoders", e);
        	this.setErrorMessage("Error getting encoders");

        } catch (HubIncorrectKeyEncodingException e) {
            log.error("Test Failed: Decryption key is not correct for the database for " + this.deployName, e);
            this.setErrorMessage("Decryption key is not correct for the database");
        } catch (Exception e) {
            // Any other exception, such as a storage failure, ends with a generic error message.
            log.error("Error testing encryption key "  , e);
            this.setErrorMessage("Error testing encryption key " );
        }
    }
}
