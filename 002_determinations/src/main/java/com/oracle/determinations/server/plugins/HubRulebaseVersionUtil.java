/*
 * Builds and parses rulebase identifiers of the form "name:version" and turns hub rulebase records
 * into engine info objects with a fixed set of activation metadata. Parsing splits at the first
 * colon, so "a:b:3" gives the name "a" and no numeric version.
 */
package com.oracle.determinations.server.plugins;

import com.oracle.determinations.hub.model.RulebaseData;
import com.oracle.determinations.interview.engine.RulebaseIdentifier;
import com.oracle.determinations.interview.engine.RulebaseInfo;
import com.oracle.determinations.interview.engine.RulebaseInfoStream;
import com.oracle.determinations.util.collections.ArrayMap;

import java.io.ByteArrayInputStream;

public class HubRulebaseVersionUtil {
	private static final char ID_SEPARATOR = ':';

	/**
	 * Sentinel for "no readable version". Versions parsed by versionFromIdentifier are never
	 * negative, because only digits are accepted.
	 */
	public static final long NO_VERSION = -1;

	/**
	 * isNumeric
	 *
	 * returns true if part is a non-empty string of digits, and false otherwise
	 */
	private static boolean isNumeric(String part) {
		int len = part.length();
		for (int i = 0; i < len; i++ ) {
			char c = part.charAt(i);
			if (!Character.isDigit(c)) {
				return false;
			}
		}

		// An empty string is not numeric. A run of digits too long for a long still passes this
		// check, and Long.parseLong then throws NumberFormatException.
		return len > 0 ;
	}

	public static RulebaseIdentifier createIdentifier(String name, long versionId) {
		return new RulebaseIdentifier(name + HubRulebaseVersionUtil.ID_SEPARATOR + versionId);
	}

	public static long versionFromIdentifier(String identifier) {

		int index = identifier.indexOf(HubRulebaseVersionUtil.ID_SEPARATOR);

		// Uses index > 0 rather than >= 0, so a leading colon (empty name) counts as unversioned.
		// "Benefits:12" gives 12, while ":12" and "Benefits:v2" give NO_VERSION.
		if ( index > 0) {
		     String versionPart = identifier.substring( index + 1 );
		     if ( isNumeric( versionPart  ) ) {
				return Long.parseLong( versionPart );
		     }
		}

		// no separator or non numeric version
		return HubRulebaseVersionUtil.NO_VERSION;
	}

	public static String nameFromIdentifier(String identifier) {
		int index = identifier.indexOf(HubRulebaseVersionUtil.ID_SEPARATOR);
		// Same rule as versionFromIdentifier: "Benefits:12" gives "Benefits", and ":12" comes back
		// whole.
		if ( index > 0) {
			return identifier.substring( 0, index );
		}

		// no versioning
		return identifier;

	}


	public static RulebaseInfo getInfoFromData( RulebaseData rb ) {

		RulebaseIdentifier identifier = HubRulebaseVersionUtil.createIdentifier( rb.getName(), rb.getVersion());

		// The capacity of seven matches the seven metadata keys put below.
		ArrayMap<String, Object> rbMeta = new ArrayMap<>(7);
		rbMeta.put("newSessions", rb.isActivated());
		rbMeta.put("versionNum", rb.getVersion());
		rbMeta.put("forInterview", rb.isActivatedForInterview());
		rbMeta.put("forJavaScriptSessions", rb.isActivatedForJavaScriptSessions());
		rbMeta.put("forMobile", rb.isActivatedForMobile()); // for mobile
		rbMeta.put("forWebService", rb.isActivatedForWebService()); // for ws
		rbMeta.put("inCompatibilityMode", rb.isInCompatibilityMode());


		return new RulebaseInfo(
			identifier,
			rb.getName(),
			rbMeta
		);

	}

	/**
	 * A new stream is created over the record's bytes on each call, so each RulebaseInfoStream has
	 * its own read position.
	 */
	public static RulebaseInfoStream getInfoStreamFromData( RulebaseData rb ) {
		RulebaseInfo info = HubRulebaseVersionUtil.getInfoFromData(rb);
		RulebaseInfoStream ris = new RulebaseInfoStream(
			info,
			new ByteArrayInputStream(rb.getData())
		);
		return ris;
	}

}
