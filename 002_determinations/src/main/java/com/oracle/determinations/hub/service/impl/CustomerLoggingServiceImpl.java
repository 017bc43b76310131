/*
 * Lets hub users list and count customer log entries, each after a permission check, and lets the
 * hub add entries through _addEntry without one. All storage goes through the log entry DAO that
 * is given to the constructor.
 */
package com.oracle.determinations.hub.service.impl;

import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.model.CustomerLogEntry;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.service.CustomerLoggingService;
import com.oracle.determinations.hub.service.PermissionService;
import com.oracle.determinations.hub.service.SecuredOperation;
import com.oracle.determinations.hub.storage.LogEntryDAO;

import java.util.List;

/**
 * The customer log: entries the runtime records (e.g. data adapter errors) for hub users to read.
 * Entries are kept by {@link LogEntryDAO}: type (category), code (summary), message and origin
 * (detail).
 */
public class CustomerLoggingServiceImpl implements CustomerLoggingService
{
   private final LogEntryDAO logEntryDAO;

   private final PermissionService permissionService;

   public CustomerLoggingServiceImpl(LogEntryDAO logEntryDAO, PermissionService permissionService)
   {
      this.logEntryDAO = logEntryDAO;
      this.permissionService = permissionService;
   }

   @Override
   public List<CustomerLogEntry> getAllLogEntries(PermissionContext permissionContext)
      throws HubPermissionException, HubRuntimeException
   {
      permissionService.assertPermission(permissionContext, SecuredOperation.LIST_ALL_LOG_ENTRIES);
      // Returns the DAO's list as it is, with no paging or filtering here.
      return logEntryDAO.getAllLogEntries();
   }

   @Override
   public int getLogEntryCount(PermissionContext permissionContext)
      throws HubPermissionException, HubRuntimeException
   {
      permissionService.assertPermission(permissionContext, SecuredOperation.GET_LOG_ENTRY_COUNT);
      return logEntryDAO.getLogEntryCount();
   }

   @Override
   public void _addEntry(String category, String summary, String message, String detail)
      throws HubRuntimeException
   {
      // A null message is stored as an empty string. Category, summary and detail are passed on as
      // given, and no permission is checked.
      logEntryDAO.addEntry(category, summary, message == null ? "" : message, detail);
   }
}
