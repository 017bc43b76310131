package com.oracle.determinations.util;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Maps compatibility rulebase names to their ODS endpoint names, in both the current and the older
 * encoding.
 */
public final class EndpointMap implements Serializable
{
  private static final long serialVersionUID = -4074542850477314764L;

  private final HashSet<String> rulebaseNames;
  private final HashMap<String, String> dsRulebaseNames;
  
  
  public EndpointMap(Set<String> newRulebaseNames)
  {
    // Copies the given set, so later changes to the caller's set do not alter this map; a null set
    // throws here.
    rulebaseNames = new HashSet<String>(newRulebaseNames.size());
    rulebaseNames.addAll(newRulebaseNames);
    dsRulebaseNames = new HashMap<String, String>(rulebaseNames.size());
    for (String n : rulebaseNames)
    {
      String currEncoded = EndpointNames.getRulebaseEndpointNameForDS(n), 
             prevEncoded = EndpointNames.getRulebaseEndpointNameForDS112(n);
      // Both encodings map to the current one, so a request using the older encoded name is
      // forwarded to the current endpoint. If two names share an encoding, the later put wins.
      dsRulebaseNames.put(currEncoded, currEncoded);
      dsRulebaseNames.put(prevEncoded, currEncoded);
    }
  }

  /** Returns true if the encodedName is for compatibility rulebase on ODS */
  public boolean isCompatibilityForODS(String encodedName)
  {
    return dsRulebaseNames.containsKey(encodedName);
  }
  
  /** Provided with an ODS encodedName returns the proxied rulebase name to forward to, or null if not compatibility */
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
  
  /** Returns a set of the compatibility rulebases
    * @return the set of rulebases. Do not modify the returned set */
  public Set<String> getRulebases()
  {
    // Returns the internal set itself, so changes made through it also change isCompatibility and
    // size, but not the ODS lookups.
    return rulebaseNames;
  }
}
