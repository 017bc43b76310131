/*
 * Tests how CheckpointService reads and saves a contact's checkpoint through a local SoapServer
 * that returns canned replies in sequence. Each call first queries for the checkpoint's object and
 * file ids, then fetches or replaces the file. A reply saying the service is unavailable, or a 500
 * fault, makes the call try again. The test then counts the requests that reached the server.
 */
package com.oracle.determinations.connector.core.servicecloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.oracle.determinations.connector.core.servicecloud.webservice.checkpoint.CheckpointService;
import com.oracle.determinations.interview.engine.data.TransactionResult;

import java.util.Base64;

import org.junit.Test;

public class CheckpointServiceTest
{
    /**
     * A canned query reply naming checkpoint object 7 and file 9, which the later file requests
     * must refer to.
     */
    private static final String CHECKPOINT_7_9 = SoapServer.queryCsvResponse(new String[] {"OPA.ContactCheckpoint", "ObjectID,FileID", "7,9"});

    /**
     * Builds a context authenticated as contact 42, using a fresh token signed with the shared
     * secret, so that checkpoint calls run for that contact.
     */
    private static ConnectorContext contactContext(SoapServer server) throws Exception
    {
        ConnectorContext ctx = new CrmFixture().context(server.getUrl());
        ctx.authenticateContact(ConnectorContextTest.token("42", System.currentTimeMillis(), CrmFixture.SHARED_SECRET));
        return ctx;
    }

    @Test
    public void checkpointIsReadBackAfterTheServiceAsksToRetry() throws Exception
    {
        byte[] snapshot = {1, 2, 3, 4, 5};
        try (SoapServer server = new SoapServer())
        {
            // The first reply reports the service as unavailable, then the id query and the file
            // data follow. The read therefore takes three requests.
            server.replyUnavailable("0").reply(200, CHECKPOINT_7_9).reply(200, SoapServer.envelope(
                    "<n0:GetFileDataResponse xmlns:n0=\"urn:messages.ws.rightnow.com/v1_4\"><n0:FileData>"
                    + Base64.getEncoder().encodeToString(snapshot) + "</n0:FileData></n0:GetFileDataResponse>"));

            TransactionResult result = new TransactionResult();
            byte[] data = CheckpointService.getCheckpoint(contactContext(server), result);

            assertTrue(result.isSuccess());
            assertArrayEquals(snapshot, data);
            assertEquals(3, server.requests.size());
            assertEquals("\"GetFileData\"", server.actions.get(2));
            String get = server.requests.get(2);
            // The file fetch must name both the object id 7 and the file id 9 returned by the
            // query.
            assertTrue(get, get.contains("id=\"7\"") && get.contains("id=\"9\""));
        }
    }

    @Test
    public void checkpointSavedOnASecondTryIsReportedAsSaved() throws Exception
    {
        try (SoapServer server = new SoapServer())
        {
            // The second request gets a 500 fault and the retry receives a batch reply. The save
            // still counts as a success after three requests.
            server.reply(200, CHECKPOINT_7_9).reply(500, SoapServer.fault("Database busy")).reply(200, SoapServer.envelope(
                    "<n0:BatchResponse xmlns:n0=\"urn:messages.ws.rightnow.com/v1_4\"><n0:BatchResponseItem><n0:DestroyResponseMsg/>"
                    + "</n0:BatchResponseItem></n0:BatchResponse>"));

            TransactionResult result = CheckpointService.actuallySetCheckpoint(contactContext(server), new byte[] {1, 2, 3}, false);

            assertTrue(result.isSuccess());
            assertEquals(3, server.requests.size());
        }
    }
}
