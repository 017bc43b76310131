/*
 * Checks LoadService.loadData against a loopback SoapServer. When a contact is authenticated and
 * the server answers with a SOAP fault, the load returns null and records an OPA-RN-109 error
 * carrying the fault string. When no contact is authenticated, the load succeeds, yields instance
 * data without the mapped first name, and sends no request at all.
 */
package com.oracle.determinations.connector.core.servicecloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.oracle.determinations.connector.core.servicecloud.exception.ServiceCloudConnectorError;
import com.oracle.determinations.connector.core.servicecloud.webservice.load.LoadService;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.interview.engine.data.model.InterviewUserData;

import org.junit.Test;

public class LoadServiceTest
{
    @Test
    public void soapFaultIsReportedInTheResult() throws Exception
    {
        CrmFixture fixture = new CrmFixture();
        try (SoapServer server = new SoapServer())
        {
            ConnectorContext ctx = fixture.context(server.getUrl());
            // The token is signed with the same secret the fixture puts in the data service and is
            // stamped with the current time, so the context accepts it and has a contact to load.
            ctx.authenticateContact(ConnectorContextTest.token("42", System.currentTimeMillis(), CrmFixture.SHARED_SECRET));
            // An HTTP 500 whose body is a SOAP Fault; its faultstring becomes the error message
            // asserted below.
            server.reply(500, SoapServer.fault("Access Denied"));

            TransactionResult result = new TransactionResult();
            assertNull(LoadService.loadData(ctx, result));

            assertFalse(result.isSuccess());
            ServiceCloudConnectorError err = (ServiceCloudConnectorError)result.getErrors().get(0);
            assertEquals("OPA-RN-109", err.getErrorCode());
            assertEquals("Access Denied", err.getMessage());
        }
    }

    @Test
    public void anonymousInterviewLoadsNothing() throws Exception
    {
        // authenticateContact is never called here and no reply is queued. Any request would get
        // the server's 404 fallback.
        try (SoapServer server = new SoapServer())
        {
            TransactionResult result = new TransactionResult();
            InterviewUserData data = LoadService.loadData(new CrmFixture().context(server.getUrl()), result);

            assertTrue(result.isSuccess());
            // The empty request log shows that loadData never called the server for an anonymous
            // interview.
            assertTrue(server.requests.isEmpty());
            assertFalse(data.getGlobalInstance().hasAttributeValue("first_name"));
        }
    }
}
