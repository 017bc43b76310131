package com.oracle.determinations.hub.service;

import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.model.CustomerLogEntry;
import com.oracle.determinations.hub.model.PermissionContext;

import java.util.List;

/**
 * Service interface for manipulating the CustomerLogEntry records in the runtime's short logging database.
 */
public interface CustomerLoggingService
{
   //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
   // Public Methods

   /**
    * Retrieves all log entries.
    *
    * @param permissionContext the HubPermissionContext to use for visibility permissions checks
    *
    * @return the list of log entries
    */
   public List<CustomerLogEntry> getAllLogEntries(PermissionContext permissionContext)
      throws HubPermissionException, HubRuntimeException;


   /**
    * Retrieves the number of log entries currently in the database.
    *
    * @param permissionContext the HubPermissionContext to use for visibility permissions checks
    */
   public int getLogEntryCount(PermissionContext permissionContext)
      throws HubPermissionException, HubRuntimeException;


   /*
    * Logging and Maintenance
    */

   /**
    * Adds a customer log entry.
    */
   public void _addEntry(String category, String summary, String message, String detail)
      throws HubRuntimeException;
}
