/*
 * Keeps a copy of a set of rulebase names and a lookup from encoded data-service endpoint names to
 * the current encoding. For each name, the constructor maps the current encoding to itself and the
 * older encoding to the current one. Lookups therefore accept either form and always return the
 * current one.
 */
package com.oracle.determinations.hub.model;

import com.oracle.determinations.util.EndpointNames;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class EndpointMap implements Serializable
{
  private static final long serialVersionUID = -4074542850477314764L;

  private final HashSet<String> rulebaseNames;
  private final HashMap<String,String> dsRulebaseNames;


  public EndpointMap(Set<String> newRulebaseNames)
  {
    // Copies the argument, so later changes to the caller's set do not reach this map. A null
    // argument throws NullPointerException at the size() call.
    rulebaseNames = new HashSet<String>(newRulebaseNames.size());
    rulebaseNames.addAll(newRulebaseNames);

    dsRulebaseNames = new HashMap<String,String>(rulebaseNames.size());
    for(String n : rulebaseNames)
    {
      String currEncoded = EndpointNames.getRulebaseEndpointNameForDS(n);
      String prevEncoded = EndpointNames.getRulebaseEndpointNameForDS112(n);
      dsRulebaseNames.put(currEncoded, currEncoded);
      dsRulebaseNames.put(prevEncoded, currEncoded);
    }
  }

  public boolean isCompatibilityForODS(String encodedName)
  {
    return dsRulebaseNames.containsKey(encodedName);
  }

  public String getProxiedRulebaseURLForODS(String encodedName)
  {
    return dsRulebaseNames.get(encodedName);
  }

  public boolean isCompatibility(String rulebaseName)
  {
    return rulebaseNames.contains(rulebaseName);
  }

  public int size()
  {
    return rulebaseNames.size();
  }

  public Set<String> getRulebases()
  {
    // Returns the internal set itself, not a copy, so a caller's changes to it change this map's
    // state.
    return rulebaseNames;
  }

}
