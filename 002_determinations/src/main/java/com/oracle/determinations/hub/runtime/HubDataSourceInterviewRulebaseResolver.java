/*
 * Hub data-source rulebase resolver fixed to runtime type 1.
 */
package com.oracle.determinations.hub.runtime;

public class HubDataSourceInterviewRulebaseResolver extends HubDataSourceRulebaseResolver
{
  public HubDataSourceInterviewRulebaseResolver() {
    super(1);
  }

}
