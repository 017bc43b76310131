/*
 * Re-encodes the encoded data held in a Hub database so that it moves from an old encoder to a new
 * one. The constructors read the arguments, and exec validates them and loads the application salt
 * from the app_salt config property. If a new key is given and no salt is stored, exec creates and
 * saves one first. It then builds a password-based or default encoder for each side and hands both
 * to updateUserKey. The result is kept in updateResult for printResult, so printResult only makes
 * sense after exec has run.
 */
package com.oracle.determinations.hub.exec;

import com.oracle.determinations.hub.encoding.DecodingEncoder;
import com.oracle.determinations.hub.encoding.EncoderFactory;
import com.oracle.determinations.hub.encoding.HubEncodingException;
import com.oracle.determinations.hub.encoding.HubIncorrectKeyEncodingException;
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

/**
 * Manage updating of encoding key for Hub DataLibrary
 * repositories and connections.
 * 
 * If a new Encoding key is provided through the -key
 * parameter then the encoded data is re-encoded with the new key,
 * otherwise with the default key.
 * 
 * If an existing custom key is provided with -oldkey then it is
 * used to decode the existing data, otherwise the default key is used.
 *
 */
public class UpdateEncodingKeyCommand extends HubExecCommand{
	
	public static final String CMD = "update_encodingkey";
	private static final Logger log = Logger.getLogger(UpdateEncodingKeyCommand.class);

	private String deployName;
	private String connectionURL;
	private String newKey;
	private String oldKey;
	/**
	 * Passed straight to updateUserKey; printResult treats a result of 1 as "all encoded data was
	 * cleared", which its message ties to this switch.
	 */
	private boolean forceUpdate;
	
	/**
	 * Decoded salt used by both password-based encoders. It is null until exec finds a stored
	 * app_salt value or creates one, and it stays null when there is no stored salt and no new
	 * key.
	 */
	private byte[] appSalt;

	/**
	 * Result code from updateUserKey. Only 0 and 1 count as success, and printResult picks its
	 * message from this value.
	 */
	private int	updateResult;

	public UpdateEncodingKeyCommand(Properties properties, String[] args) {
		super(properties, args);
		init();
	}
	
	public UpdateEncodingKeyCommand(Properties properties, Map<String,String> argumentMap, Set<String> switchSet) {
		super(properties, argumentMap, switchSet);
		init();
	}
	
	/**
	 * Runs once from each constructor. Any of these values may be null when the argument was not
	 * supplied; exec checks dbconn and name itself.
	 */
	private void init(){
		deployName = getArgument("name");
		connectionURL = getArgument("dbconn");
		oldKey = getArgument("oldkey");
		newKey = getArgument("key");
		forceUpdate = hasSwitch("force-encryption-key");

	}

	/**
	 * Hands out a clone so a caller cannot change the salt the encoders were built with. It
	 * returns null before exec or when no salt exists.
	 */
	public byte[] getAppSalt(){
		return appSalt==null?null:appSalt.clone();
	}

	@Override
	protected Logger getLog() {
		return log;
	}

	@Override
	public void exec() {
		log.debug("UpdateEncodingKeyCommand exec called");

		// Both required-argument checks record an error message and return before any database
		// work is done.
		if (connectionURL == null) {
			setErrorMessage("Database connection must specified");
			return;
		}
		if (deployName == null) {
			setErrorMessage("Deployment name must specified");
			return;
		}

		try {
			// Any exception from here to the update call, including one from name normalisation or
			// the connection setup, ends in one of the catch blocks below and becomes an error
			// message rather than propagating.
			deployName = HubExecUtil.normaliseAndCheckDeploymentName(deployName);
			JDBCConnectionFactory factory = HubExecUtil.getConnectionFactory(this);
			JDBCStrategy strategy = StorageLocator.createJDBCStrategy(factory);
			DataServiceDAO dataServiceDAO = strategy.getDataServiceDAO();
			ConfigPropertyDAO configDAO = strategy.getConfigPropertyDAO();

			// get application salt
			Property appSaltProperty = configDAO.getProperty("app_salt", false);

			// The stored salt is used only when the property exists and has a non-null string
			// value; otherwise appSalt stays null.
			if( appSaltProperty!=null && appSaltProperty.getStringValue()!=null ) {
				appSalt = EncoderFactory.getDecodedApplicationSalt(appSaltProperty.getStringValue());
				log.debug("application salt found");
			}
			// A password-based encoder needs a salt. The new salt is saved before it is used, so a
			// later run with -oldkey reads back the same salt that the data was encoded with.
			if(newKey!=null && appSalt==null){
				// creating new custom key, need to create application salt
				String newAppSalt = EncoderFactory.getEncodedApplicationSalt();
				configDAO.insertStringProperty("app_salt", newAppSalt, false);
				appSalt = EncoderFactory.getDecodedApplicationSalt(newAppSalt);
			}

			DecodingEncoder newEncoder;
			DecodingEncoder oldEncoder;
			// Example: with -key only, the new encoder is PBE(key, salt) and the old one is the
			// default. With both -key and -oldkey, both sides are PBE encoders sharing the one
			// salt.
			if(newKey!=null){
				newEncoder =  EncoderFactory.getDecodingEncoderPBE(newKey.toCharArray(), appSalt);
				log.debug("Using new encoder key provided");
			}  else{
				newEncoder = EncoderFactory.getDefaultDecodingEncoder();
				log.debug("Using default encoder as new encoder as no new encoder key provided");
			}
			// An -oldkey given without any salt (no stored salt and no -key) falls back to the
			// default encoder, because a PBE encoder cannot be built without a salt.
			if(oldKey==null || appSalt == null) {
				oldEncoder = EncoderFactory.getDefaultDecodingEncoder();
				log.debug("Using default encoder as old encoder as no old encoder key provided");
			}
			else {
				oldEncoder = EncoderFactory.getDecodingEncoderPBE(oldKey.toCharArray(), appSalt);
				log.debug("Using old encoder key provided");
			}

			// the third encoder is always the default encoder
			updateResult = dataServiceDAO
				.updateUserKey(oldEncoder, newEncoder, EncoderFactory.getDefaultDecodingEncoder(), forceUpdate);
			// Codes 0 and 1 are both success; printResult tells them apart for the user.
			if (updateResult == 0)
				setSuccess(true);
			else if (updateResult == 1)
				setSuccess(true);
			else {
				setSuccess(false);
				setErrorMessage("Unexpected result from updateUserKey " + updateResult);
			}
		} catch (HubEncodingException e) {
			log.error("Error getting encoders", e);
			setErrorMessage("Error getting encoders");
		} catch (HubIncorrectKeyEncodingException exp) {
			log.error("Test Failed: Decryption key is not correct for the database", exp);
			setErrorMessage("Decryption key is not correct for the database");
		} catch (Exception e) {
			log.error("Error updating encryption key ", e);
			setErrorMessage("Error updating encryption key ");
		}
	}

	/**
	 * A successful result always carries 0 or 1 here, because exec sets failure for any other
	 * code.
	 */
	@Override
	public void printResult() {
		if (isSuccess()) {
			if (updateResult == 0)
				printlnAndLogInfo("Encoding key updated");
			else if (updateResult == 1)
				printlnAndLogInfo("WARNING: All Encoded data was cleared because '-force-encryption-key' was set");
		} else
			printlnAndLogInfo("Error updating encoded data: " + getErrorMessage());

	}
}
