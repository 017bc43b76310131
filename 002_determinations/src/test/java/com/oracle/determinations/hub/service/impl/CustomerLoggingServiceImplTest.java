/*
 * Checks that an entry added through the logging service can be counted by any user but listed
 * only by administrators.
 */
package com.oracle.determinations.hub.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.model.CustomerLogEntry;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.service.CustomerLoggingService;
import com.oracle.determinations.hub.testsupport.HubServiceTestBase;

import java.util.List;

import org.junit.Test;

public class CustomerLoggingServiceImplTest extends HubServiceTestBase {

    @Test
    public void entriesAreKeptForAdministrators() throws Exception {
        CustomerLoggingService logging = locator.getCustomerLoggingService();
        // A message with an embedded line break is still stored as a single entry, giving a count
        // of 1.
        logging._addEntry("RightNow", "OPA-RN-4", "Metadata download failed\nretry later", "hub");
        PermissionContext author = userContext("log_author", "Project Author");

        // A Project Author may read the count, but getAllLogEntries for the same context throws
        // HubPermissionException, while SYSTEM gets the one entry.
        assertEquals(1, logging.getLogEntryCount(author));
        List<CustomerLogEntry> entries = logging.getAllLogEntries(SYSTEM);
        assertEquals(1, entries.size());
        try {
            logging.getAllLogEntries(author);
            fail("only administrators list the log");
        } catch (HubPermissionException expected) {
        }
    }
}
