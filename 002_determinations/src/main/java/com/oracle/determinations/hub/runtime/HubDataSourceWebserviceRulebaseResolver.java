/*
 * Hub data-source rulebase resolver fixed to runtime type 2.
 */
package com.oracle.determinations.hub.runtime;

public class HubDataSourceWebserviceRulebaseResolver extends HubDataSourceRulebaseResolver
{
  public HubDataSourceWebserviceRulebaseResolver() {
    super(2);
  }

}
