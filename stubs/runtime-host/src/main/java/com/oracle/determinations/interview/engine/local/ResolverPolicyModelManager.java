/*
 * Stand-in for the interview engine host: the deployed policy models as the engine finds them
 * through its rulebase resolver plug-ins. A name is resolved to an identifier (name:version) by the
 * first resolver that has it, and the compiled data that resolver gives is loaded once per
 * identifier, so a newly deployed version is picked up by its new identifier.
 */
package com.oracle.determinations.interview.engine.local;

import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.PolicyModelManager;
import com.oracle.determinations.interview.engine.RulebaseIdentifier;
import com.oracle.determinations.interview.engine.RulebaseInfoStream;
import com.oracle.determinations.interview.engine.exceptions.RulebaseNotFoundException;
import com.oracle.determinations.interview.engine.plugins.rulebaseresolver.RulebaseResolverPlugin;
import com.oracle.determinations.util.configuration.DeploymentService;
import com.oracle.determinations.util.io.StreamUtils;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ResolverPolicyModelManager extends PolicyModelManager
{
    private final List<RulebaseResolverPlugin> resolvers;
    private final Map<RulebaseIdentifier, InterviewRulebase> loaded = new ConcurrentHashMap<RulebaseIdentifier, InterviewRulebase>();

    public ResolverPolicyModelManager(List<RulebaseResolverPlugin> resolvers)
    {
        this.resolvers = new ArrayList<RulebaseResolverPlugin>(resolvers);
    }

    public List<RulebaseResolverPlugin> getResolvers()
    {
        return resolvers;
    }

    @Override
    public InterviewRulebase getPolicyModel(String namespace, String name, DeploymentService channel, boolean forInterview)
    {
        String fullName = namespace != null && namespace.length() > 0 ? namespace + "/" + name : name;
        for (RulebaseResolverPlugin resolver : resolvers)
        {
            RulebaseIdentifier id = new RulebaseIdentifier(fullName);
            if (!resolver.hasRulebase(id))
            {
                continue;
            }
            RulebaseIdentifier canonical = resolver.getIdentifier(fullName);
            InterviewRulebase rulebase = loaded.get(canonical);
            if (rulebase == null)
            {
                RulebaseInfoStream data = resolver.findRulebase(canonical);
                if (data == null)
                {
                    continue;
                }
                rulebase = new InterviewRulebase(canonical, data.getInfo().getName(),
                        new ByteArrayInputStream(StreamUtils.readAll(data.getStream())), data.getInfo().getMetadata());
                loaded.put(canonical, rulebase);
            }
            return rulebase;
        }
        throw new RulebaseNotFoundException(name);
    }

    /** Tells the resolvers the host is shutting down. */
    public void destroy()
    {
        for (RulebaseResolverPlugin resolver : resolvers)
        {
            resolver.destroy();
        }
        loaded.clear();
    }
}
