/*
 * Checks how SaveService.saveData turns failures answered by the CRM endpoint into connector
 * errors. Each case saves for an authenticated contact whose session has a first name and
 * eligibility set. The save goes to a fresh loopback server that holds one queued reply, and the
 * test then checks the error code and message recorded in the TransactionResult.
 */
package com.oracle.determinations.connector.core.servicecloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.oracle.determinations.connector.core.servicecloud.exception.ServiceCloudConnectorError;
import com.oracle.determinations.connector.core.servicecloud.webservice.save.SaveService;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.interview.engine.InterviewAttachment;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.TransactionResult;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SaveServiceTest
{
    /**
     * Builds an HTTP-200 batch response whose only item is a RequestErrorFault. The save still
     * fails even though the transport reports success.
     */
    private static String requestErrorFault(String code, String message)
    {
        return SoapServer.envelope("<n0:BatchResponse xmlns:n0=\"urn:messages.ws.rightnow.com/v1_4\"><n0:BatchResponseItem><n0:RequestErrorFault>"
                + "<n0:exceptionCode>" + code + "</n0:exceptionCode><n0:exceptionMessage>" + message + "</n0:exceptionMessage>"
                + "</n0:RequestErrorFault></n0:BatchResponseItem></n0:BatchResponse>");
    }

    /**
     * A new fixture, context and session on every call, so no state carries from one case to the
     * next. The two values set on the global instance give the save something to send, and the
     * attachments list is passed through as given.
     */
    private static TransactionResult save(SoapServer server, List<InterviewAttachment> attachments) throws Exception
    {
        CrmFixture fixture = new CrmFixture();
        ConnectorContext ctx = fixture.context(server.getUrl());
        ctx.authenticateContact(ConnectorContextTest.token("42", System.currentTimeMillis(), CrmFixture.SHARED_SECRET));
        InterviewSession session = new InterviewSession(fixture.interviewRulebase, "en-US");
        EntityInstance global = session.getRuleSession().getGlobalEntityInstance();
        fixture.firstName.setValue(global, "Ann");
        fixture.eligible.setValue(global, Boolean.TRUE);

        TransactionResult result = new TransactionResult();
        SaveService.saveData(ctx, session, attachments, result);
        return result;
    }

    @Test
    public void failuresReportedByServiceCloudAreMappedToConnectorErrors() throws Exception
    {
        // Each row holds the HTTP status, the response body, the expected error code and the
        // expected message. INVALID_REQUEST maps to OPA-RN-112, and another fault code such as
        // UNKNOWN_EXCEPTION maps to OPA-RN-109, with the message as code, space, text and a
        // trailing semicolon. A 500 SOAP Fault gives OPA-RN-109 with the faultstring. A 502 with
        // an empty body gives OPA-RN-110 with the status line "502 Bad Gateway".
        String[][] cases = {
            {"200", requestErrorFault("INVALID_REQUEST", "Invalid field value"), "OPA-RN-112", "INVALID_REQUEST Invalid field value;"},
            {"200", requestErrorFault("UNKNOWN_EXCEPTION", "Database busy"), "OPA-RN-109", "UNKNOWN_EXCEPTION Database busy;"},
            {"500", SoapServer.fault("Access Denied"), "OPA-RN-109", "Access Denied"},
            {"502", "", "OPA-RN-110", "502 Bad Gateway"},
        };
        for (String[] c : cases)
        {
            // One server per case, so its queue holds only that case's reply.
            try (SoapServer server = new SoapServer())
            {
                server.reply(Integer.parseInt(c[0]), c[1]);

                TransactionResult result = save(server, new ArrayList<InterviewAttachment>());

                assertFalse(result.isSuccess());
                ServiceCloudConnectorError err = (ServiceCloudConnectorError)result.getErrors().get(0);
                // The expected message doubles as the assertion message, naming the case that
                // failed.
                assertEquals(c[3], c[2], err.getErrorCode());
                assertEquals(c[3], err.getMessage());
            }
        }
    }
}
