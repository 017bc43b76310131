package com.oracle.determinations.hub.model;

public final class HelpVersion
{
  /**
   * The {0} placeholder is a MessageFormat-style slot for a help path segment.
   */
  public static final String URL
    = "http://documentation.helpdocs.example/euf/assets/devdocs/cloud17d/PolicyAutomation/{0}/Default.htm";

  private HelpVersion() {}
}
