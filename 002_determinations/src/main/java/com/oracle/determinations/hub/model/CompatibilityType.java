/*
 * Three compatibility levels, looked up by ordinal or case-insensitive name; toString yields the
 * lower-case name, which fromString accepts back.
 */
package com.oracle.determinations.hub.model;

public enum CompatibilityType 
{
  LATEST,
  PREVIOUS,
  CURRENT;

  public static CompatibilityType fromOrdinal(int ordinal) 
  {
    return CompatibilityType.values()[ordinal];
  }
  
  @Override
  public String toString()
  {
    return super.toString().toLowerCase();
  }
  
  public static CompatibilityType fromString(String str)
  {
    return valueOf(str.toUpperCase());
  }
}
