/*
 * Contract for types that can report a set of collection names.
 */
package com.oracle.determinations.hub.model;

import java.util.Set;

public
interface HubCollectionMember
{
  Set<String> getCollectionNames();
}
