/*
 * Stand-in for the interview engine host: the engine's rulebase service, as older resolvers were
 * initialised with.
 */
package com.oracle.determinations.interview.engine;

public interface RulebaseService
{
    RulebaseInfoStream findRulebase(RulebaseIdentifier identifier);
}
