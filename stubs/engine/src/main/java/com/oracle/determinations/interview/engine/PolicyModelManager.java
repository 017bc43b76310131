/*
 * Stand-in for the interview engine host: the deployed policy models, found by name.
 */
package com.oracle.determinations.interview.engine;

import com.oracle.determinations.interview.engine.exceptions.RulebaseNotFoundException;
import com.oracle.determinations.util.configuration.DeploymentService;

import java.util.LinkedHashMap;
import java.util.Map;

public class PolicyModelManager
{
    private final Map<String, InterviewRulebase> policyModels = new LinkedHashMap<String, InterviewRulebase>();

    public void addPolicyModel(InterviewRulebase rulebase)
    {
        policyModels.put(rulebase.getName(), rulebase);
    }

    /**
     * Finds a deployed policy model; the namespace, if given, prefixes the name with a '/'.
     *
     * @throws RulebaseNotFoundException when no such model is deployed
     */
    public InterviewRulebase getPolicyModel(String namespace, String name, DeploymentService channel, boolean forInterview)
    {
        InterviewRulebase rb = policyModels.get(namespace != null && namespace.length() > 0 ? namespace + "/" + name : name);
        if (rb == null)
        {
            throw new RulebaseNotFoundException(name);
        }
        return rb;
    }
}
