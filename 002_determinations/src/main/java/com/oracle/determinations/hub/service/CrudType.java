package com.oracle.determinations.hub.service;

/**
 * Enumerates the CRUD operation types.
 */
public enum CrudType
{
   CREATE,
   READ,
   UPDATE,
   DELETE,
   LIST,
   DUMMY;


   /**
    * Only LIST is treated as a bulk operation; DUMMY and the single-record types are not.
    */
   public boolean isBulkOperation()
   {
      return this == LIST;
   }
}
