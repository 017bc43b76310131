/*
 * Single predicate that decides, by entry name alone, whether a zip entry is accepted.
 */
package com.oracle.determinations.hub.model;

public interface ZipEntryFilter {
  public boolean accept(String entryName);
}
