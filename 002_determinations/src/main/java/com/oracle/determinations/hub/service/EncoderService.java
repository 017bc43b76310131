package com.oracle.determinations.hub.service;

import com.oracle.determinations.hub.encoding.DecodingEncoder;
import com.oracle.determinations.hub.encoding.EncoderFactory;
import com.oracle.determinations.hub.encoding.HubEncodingException;
import com.oracle.determinations.hub.encoding.HubIncorrectKeyEncodingException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.util.Base64;

/**
 * Provides interface with encoding
 */
public final class EncoderService {

	/**
	 * Retrieve an encoder/decoder instance for use with the encoding of things like passwords.
	 * @return
	 * @throws HubRuntimeException
	 */
	public DecodingEncoder getEncoder() throws HubRuntimeException {
		// Wraps the checked encoding failure in HubRuntimeException so that callers only deal with
		// the Hub runtime exception type.
		try {
			// Supplies the PBE encoder, which is kept separate from the default encoder used for
			// general values.
			return EncoderFactory.getDecodingEncoderPBE();
		} catch (HubEncodingException ex) {
			// The original HubEncodingException is kept as the cause so the underlying failure
			// stays visible.
			throw new HubRuntimeException("Encoding exception loading data service encoder", ex);
		}
	}

	/**
	 * Generate Cross-Site Request Forgery token.
	 * @param token the Hub session token string
	 * @return the encoded string value
	 */
	public String generateCSRFToken(String token) throws HubEncodingException 
	{
		// The token is encoded with the standard encoder and then Base64-encoded, so the result is
		// text that can be placed in a form or header. verifyCSRFToken must use the same standard
		// encoder.
		return Base64.encodeToString(EncoderFactory.getStandardEncoder()
				.encodeToBytes(token));
	}

	/**
	 * Verify a Cross-Site Request Forgery token.
	 * @param token the un-encoded token
	 * @param encodedToken the encoded token produced by generateCSRFToken 
	 * @return TRUE if token is validated.
	 */
	public boolean verifyCSRFToken(String token, String encodedToken)
			throws HubEncodingException, HubIncorrectKeyEncodingException
	{
		// Argument order matters here: the encoded value comes first and the plain token second. A
		// key mismatch surfaces as HubIncorrectKeyEncodingException rather than a false return.
		return EncoderFactory.getStandardEncoder().compare(
				encodedToken, token);
	}

	/**
	 * Provides access to the default DecodingEncoder used for all general encoding (non-passwords).
	 * 
	 * @return
	 */
	public DecodingEncoder getDefaultEncoder() throws HubEncodingException {
		// This is the encoder passed to IDCSConnection by IdentityManagementService.
		return EncoderFactory.getDefaultDecodingEncoder();
	}
}
