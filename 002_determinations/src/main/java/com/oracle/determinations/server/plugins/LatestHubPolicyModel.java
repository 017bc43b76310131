/*
 * A cache entry for one rulebase's latest deployed version, holding its "name:version" identifier,
 * engine info built from the hub record, the record's compatibility flag, and the
 * epoch-millisecond time until which the entry is valid.
 */
package com.oracle.determinations.server.plugins;

import com.oracle.determinations.hub.model.RulebaseData;
import com.oracle.determinations.interview.engine.RulebaseIdentifier;
import com.oracle.determinations.interview.engine.RulebaseInfo;

public class LatestHubPolicyModel {
	public RulebaseIdentifier id;
	public RulebaseInfo info;
	public boolean compatibility;
	public long validUntil;

	LatestHubPolicyModel(RulebaseIdentifier identifier, RulebaseData data, long validUntil) {
		id = identifier;
		compatibility = data.isInCompatibilityMode();
		info = HubRulebaseVersionUtil.getInfoFromData(data);

		this.validUntil = validUntil;
	}

}
