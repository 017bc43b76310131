package com.oracle.determinations.connector.core.servicecloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.oracle.determinations.connector.core.servicecloud.exception.ServiceCloudConnectorError;
import com.oracle.determinations.connector.core.servicecloud.webservice.load.LoadService;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.interview.engine.data.model.InterviewEntityInstance;
import com.oracle.determinations.interview.engine.data.model.InterviewUserData;
import com.oracle.determinations.util.datetime.YearMonthDay;

import org.junit.Test;

public class LoadServiceTest
{
    @Test
    public void contactIsLoadedWithOneQueryCSVCall() throws Exception
    {
        CrmFixture fixture = new CrmFixture();
        try (SoapServer server = new SoapServer())
        {
            ConnectorContext ctx = fixture.context(server.getUrl());
            ctx.authenticateContact(ConnectorContextTest.token("42", System.currentTimeMillis(), CrmFixture.SHARED_SECRET));
            server.reply(200, SoapServer.queryCsvResponse(new String[] {"Contact",
                    "This_ID,Name_First,ContactType,CustomFields_c_birth__date", "42,Ann,2,1990-05-17"}));

            TransactionResult result = new TransactionResult();
            InterviewUserData data = LoadService.loadData(ctx, result);

            assertTrue(result.isSuccess());
            assertEquals("\"QueryCSV\"", server.actions.get(0));
            String request = server.requests.get(0);
            assertTrue(request, request.contains("SELECT ID AS This_ID, Name.First AS Name_First"));
            assertTrue(request, request.contains("FROM Contact WHERE ID = 42"));
            assertTrue(request, request.contains("<o:Username>opa_service</o:Username>"));
            assertTrue(request, request.contains("<o:Password>svc-password</o:Password>"));
            InterviewEntityInstance global = data.getGlobalInstance();
            assertEquals("Ann", global.getAttributeValue("first_name"));
            assertEquals("Partner", global.getAttributeValue("contact_type"));
            assertEquals(new YearMonthDay(1990, 5, 17), global.getAttributeValue("birth_date"));
        }
    }

    @Test
    public void soapFaultIsReportedInTheResult() throws Exception
    {
        CrmFixture fixture = new CrmFixture();
        try (SoapServer server = new SoapServer())
        {
            ConnectorContext ctx = fixture.context(server.getUrl());
            ctx.authenticateContact(ConnectorContextTest.token("42", System.currentTimeMillis(), CrmFixture.SHARED_SECRET));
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
        try (SoapServer server = new SoapServer())
        {
            TransactionResult result = new TransactionResult();
            InterviewUserData data = LoadService.loadData(new CrmFixture().context(server.getUrl()), result);

            assertTrue(result.isSuccess());
            assertTrue(server.requests.isEmpty());
            assertFalse(data.getGlobalInstance().hasAttributeValue("first_name"));
        }
    }
}
