/*
 * Stand-in for the interview engine host: the plugin the engine asks for rulebases: which exist,
 * their identifiers and information, and their compiled data. The host calls initialise() once
 * before any lookup and destroy() at the end.
 */
package com.oracle.determinations.interview.engine.plugins.rulebaseresolver;

import com.oracle.determinations.interview.engine.RulebaseIdentifier;
import com.oracle.determinations.interview.engine.RulebaseInfo;
import com.oracle.determinations.interview.engine.RulebaseInfoStream;
import com.oracle.determinations.interview.engine.RulebaseService;
import com.oracle.determinations.interview.engine.exceptions.RulebaseLoadingException;
import com.oracle.determinations.interview.engine.plugins.InterviewEngineRegisterArgs;
import com.oracle.determinations.util.plugins.Plugin;

public interface RulebaseResolverPlugin extends Plugin
{
    RulebaseResolverPlugin getInstance(InterviewEngineRegisterArgs args);

    void initialise();

    @Deprecated
    void initialise(RulebaseService rulebaseService);

    boolean hasRulebase(RulebaseIdentifier identifier);

    boolean isDeployedRulebase(RulebaseIdentifier identifier);

    RulebaseIdentifier getIdentifier(String name) throws RulebaseLoadingException;

    RulebaseInfo getRulebaseInfo(String name);

    RulebaseInfoStream[] getRulebases() throws RulebaseLoadingException;

    RulebaseInfo[] getRulebaseInfos() throws RulebaseLoadingException;

    RulebaseInfoStream findRulebase(RulebaseIdentifier identifier);

    @Deprecated
    RulebaseInfoStream findRulebase(String identifier);

    void destroy();
}
