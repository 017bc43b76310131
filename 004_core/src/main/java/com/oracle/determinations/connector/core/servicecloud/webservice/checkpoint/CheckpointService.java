package com.oracle.determinations.connector.core.servicecloud.webservice.checkpoint;

import com.oracle.determinations.connector.core.servicecloud.ConnectorContext;
import com.oracle.determinations.connector.core.servicecloud.exception.RetryAfterTimeError;
import com.oracle.determinations.connector.core.servicecloud.exception.ServiceCloudConnectorError;
import com.oracle.determinations.connector.core.servicecloud.webservice.SoapUtilities;
import com.oracle.determinations.connector.core.servicecloud.webservice.load.ResponseParser;
import com.oracle.determinations.interview.engine.InterviewAttachment;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.util.Base64;
import com.oracle.determinations.util.http.HttpResponse;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Provides services for the uploading, updating, and deleting of Checkpoint objects in a Service Cloud.
 */
public class CheckpointService {

    /**
     * Two retries means up to three attempts in total per call.
     */
    private static final int RETRIES = 2;
    private static final int RETRY_SLEEP_MS = 2000;
    private static final Logger logger = LogManager.getLogger(CheckpointService.class);
    private static final Logger asyncServiceLogger = LogManager.getLogger(AsynchronousCheckpointService.class);

    public final static String CHECKPOINT_FILENAME = "checkpoint.dat";

    /**
     * Bounds for a server Retry-After: a value of 0 waits 1 s, a value of 30 waits 8 s.
     */
    private static final int MIN_WAIT_SECS = 1;
    private static final int MAX_WAIT_SECS = 8;

    /**
     * Retrieve the Checkpoint attachment from the current Service Cloud. Retrieves the Checkpoint attachment as byte
     * array and returns it. Returning NULL indicates checkpoint enabled but one could not be found in service cloud.
     *
     * @param context Connector Context to retrieve Checkpoint from
     * @param result The result of retrieving the Checkpoint
     */
    public static byte[] getCheckpoint(ConnectorContext context, TransactionResult result) {

        byte[] checkpointData = null;
        boolean success = false;

        CheckpointIdentifier existingCheckpointId = getExistingCheckpointId(context, result);
        // A null id with a successful result means the query found no checkpoint, which is an
        // error for a get; a failed result means the error is already recorded.
        if (existingCheckpointId == null) {
            if (result.isSuccess()) {
                throw new ServiceCloudConnectorError("OPA-RN-117",
                        "Failed to get Checkpoint from Service Cloud.");
            }
            return null; // checkpoint lookup failed; the error is already recorded in result
        }

        String soapRequest = SoapWriter.writeGetCheckpointSoap(context, existingCheckpointId);

        // Loop ends after the first success or after attempts with remainingRetries 2, 1 and 0.
        for (int remainingRetries = RETRIES; remainingRetries >= 0 && !success; remainingRetries--) {
            try  {

                try (HttpResponse connection = SoapUtilities.openConnAndWriteSoap(context, "GetFileData", soapRequest)) {

                    GetCheckpointSoapParser parser = new GetCheckpointSoapParser(context);

                    int responseCode = connection.getResponseCode();
                    switch (responseCode) {
                        case 200: // successful response
                            String base64data = parser.parse(connection.getInputStream());
                            if (parser.hasError()) {
                                String error = parser.getError();
                                // An INVALID_REQUEST reply is mapped to a separate error code from
                                // other SOAP faults.
                                if (error.contains("INVALID_REQUEST")) {
                                    throw new ServiceCloudConnectorError("OPA-RN-112", error);
                                }
                                throw new ServiceCloudConnectorError("OPA-RN-109", error);
                            } else {
                                checkpointData = Base64.decode(base64data);
                            }
                            success = true;
                            break;
                        case 500:
                            throw new ServiceCloudConnectorError("OPA-RN-109",
                                    ResponseParser.parseError(connection.getInputStream()));
                        case 503:
                            retryValueFromHeaders(connection); // throws exception with wait or unavailable message
                            // Unreachable in practice, since retryValueFromHeaders always throws.
                            break; // outer loop will retry after throwing/catching RetryAfterTimeError exception
                        default: // unexpected
                            throw new ServiceCloudConnectorError("OPA-RN-110",
                                    responseCode + " " + connection.getResponseMessage());
                    }
                }
            } catch (RetryAfterTimeError e) {
                if (remainingRetries == 0) {
                    SoapUtilities.handleException("Failed to get Checkpoint from Service Cloud: ", logger,
                            context.getRulebaseIdentifier(), result, e);
                } else {
                    try {
                        // A 503 on the last attempt is recorded in result; earlier ones wait and retry.
                        Thread.sleep(Math.min(Math.max(MIN_WAIT_SECS, e.getTryAfterSeconds()), MAX_WAIT_SECS) * 1000);
                    } catch (InterruptedException retryEx) { /* */ }
                }
            } catch (Exception e) {
                // Only the final failure is recorded in result; earlier ones are logged at debug
                // level and retried.
                if (remainingRetries == 0) {
                    SoapUtilities.handleException("Failed to get Checkpoint from Service Cloud: ", logger,
                            context.getRulebaseIdentifier(), result, e);
                } else {
                    SoapUtilities.handleDebugLevelException("Failed to get Checkpoint from Service Cloud but will retry " +
                            remainingRetries + " more times: ", logger, context, e);
                    try {
                        Thread.sleep(RETRY_SLEEP_MS); //sleep for two seconds between retries
                    } catch (InterruptedException ex) { /*no-op*/ }
                }
            }
        }

        // Null when the attempts ran out; the caller must check result as well.
        return checkpointData;
    }

    /**
     * Never returns normally: a 503 with a usable Retry-After value becomes a retryable error,
     * otherwise a hard error.
     */
    private static void retryValueFromHeaders(HttpResponse connection)
            throws RetryAfterTimeError, ServiceCloudConnectorError, IOException {

        int retryAfterSecs = SoapUtilities.findRetryValueFromHeaders(connection);
        // Zero is a valid wait, and is later clamped up to MIN_WAIT_SECS; negative means no usable
        // header.
        if (retryAfterSecs >= 0) {
            throw new RetryAfterTimeError("503 " + connection.getResponseMessage(), retryAfterSecs);
        }
        throw new ServiceCloudConnectorError("OPA-RN-110", "503 " + connection.getResponseMessage());
    }

    /**
     * Save the Checkpoint attachment from a Session API snapshot to a Service Cloud, whether new or existing.
     *
     * @param context Connector Context to save Checkpoint
     * @param sessionSnapshot Session snapshot as byte array
     */
    public static TransactionResult setCheckpoint(ConnectorContext context, byte[] sessionSnapshot) {
        // Agent sessions without a preseed id have no record to attach a checkpoint to, so nothing
        // is saved.
        if (context.isAgentConnection() && ! context.hasPreseedId()) {
            return new TransactionResult(); // successful no-op
        }
        if (context.getAsynchronousCheckpoints()) {
            AsynchronousCheckpointService.setCheckpoint(context, sessionSnapshot);
        }
        else {
            return actuallySetCheckpoint(context, sessionSnapshot, false);
        }
        // In asynchronous mode success is reported at once; the real outcome is only logged by the
        // worker thread.
        return new TransactionResult();
    }

    /**
     * Implementation called both by setCheckpoint() and AsyncCheckpointOperation.
     *
     * @param context session connector context
     * @param sessionSnapshot session
     * @param wasAsynchronous was asynchronous
     */
    public static TransactionResult actuallySetCheckpoint(ConnectorContext context, byte[] sessionSnapshot, boolean wasAsynchronous) {

        TransactionResult result = new TransactionResult();
        CheckpointIdentifier existingCheckpointId = getExistingCheckpointId(context, result);
        // A missing checkpoint leaves a null id with success, which tells the request writer to
        // create rather than update.
        if (!result.isSuccess()) {
            return result; // unable to determine if a Checkpoint exists, leave it and move on
        }

        InterviewAttachment checkpoint = new InterviewAttachment(CHECKPOINT_FILENAME, sessionSnapshot);
        boolean success = false;

        for (int remainingRetries = RETRIES; remainingRetries >= 0 && !success; remainingRetries--) {
            try {
                String soapRequest = SoapWriter.writeSetCheckpointSoap(context, checkpoint, existingCheckpointId);
                try (HttpResponse connection = SoapUtilities.openConnAndWriteSoap(context, "Batch", soapRequest)) {

                    SetCheckpointSoapParser parser = new SetCheckpointSoapParser(context);

                    int responseCode = connection.getResponseCode();
                    switch (responseCode) {
                        case 200: // successful response
                            parser.parse(connection.getInputStream());
                            if (parser.hasError()) {
                                String error = parser.getError();
                                if (ServiceCloudConnectorError.isErrorDueToConstraints(error)) {
                                    throw new ServiceCloudConnectorError("OPA-RN-112", error);
                                }
                                throw new ServiceCloudConnectorError("OPA-RN-109", error);
                            }
                            success = true;
                            break;
                        case 500:
                            throw new ServiceCloudConnectorError("OPA-RN-109",
                                    ResponseParser.parseError(connection.getInputStream()));
                        case 503:
                            retryValueFromHeaders(connection); // throws exception with wait or unavailable message
                            break; // outer loop will retry after throwing/catching RetryAfterTimeError exception
                        default:
                            throw new ServiceCloudConnectorError("OPA-RN-110",
                                    responseCode + " " + connection.getResponseMessage());
                    }
                }
            } catch (RetryAfterTimeError e) {
                if (remainingRetries == 0) {
                    SoapUtilities.handleException(wasAsynchronous ? "Failed to asynchronously save Checkpoint to Service Cloud: "
                            : "Failed to save Checkpoint to Service Cloud: ", wasAsynchronous ? asyncServiceLogger : logger,
                            context.getRulebaseIdentifier(), result, e);
                } else {
                    try {
                        Thread.sleep(Math.min(Math.max(MIN_WAIT_SECS, e.getTryAfterSeconds()), MAX_WAIT_SECS) * 1000);
                    } catch (InterruptedException retryEx) { /* */ }
                }
            } catch (Exception e) {
                // Only the final failure is recorded in result; earlier ones are logged at debug
                // level and retried after a pause.
                if (remainingRetries > 0) {
                    SoapUtilities.handleDebugLevelException("Failed to save Checkpoint to Service Cloud but will retry " +
                            remainingRetries + " more times: ", wasAsynchronous ? asyncServiceLogger : logger, context, e);
                    try {
                        Thread.sleep(RETRY_SLEEP_MS); //sleep for two seconds between retries
                    } catch (InterruptedException ex) { /*no-op*/ }
                } else if (! wasAsynchronous) {
                    SoapUtilities.handleException("Failed to save Checkpoint to Service Cloud: ", logger,
                            context.getRulebaseIdentifier(), result, e);
                } else {
                    SoapUtilities.handleException("Failed to asynchronously save Checkpoint to Service Cloud: ", asyncServiceLogger,
                            context.getRulebaseIdentifier(), result, e);
                }
            }
        }
        return result;
    }

    /**
     * Either field may be null; only the parser that builds it decides which are set.
     */
    public static class CheckpointIdentifier {
        public final Long objectId;
        public final Long fileId;
        public CheckpointIdentifier(Long objectId, Long fileId) {
            this.objectId = objectId;
            this.fileId = fileId;
        }
    }

    /**
     * Queries for the ReferenceNumber and Attachment IDs of the Checkpoint attachment for this session on the
     * Service Cloud
     *
     * @param context Connector Context to save Checkpoint
     * @param result The result of querying the Checkpoint object for existence
     */
    public static CheckpointIdentifier getExistingCheckpointId(ConnectorContext context, TransactionResult result) {
        // Null here carries a successful result, the same as a lookup that found nothing.
        if (context.isAgentConnection() && ! context.hasPreseedId()) {
            return null; // successful no-op but no checkpoint found either
        }
        String soapRequest = SoapWriter.writeCheckpointObjIdQuery(context);
        for(int remainingRetries = RETRIES; remainingRetries >= 0; remainingRetries--) {
            try {
                try (HttpResponse connection = SoapUtilities.openConnAndWriteSoap(context, "QueryCSV", soapRequest)) {
                    int responseCode = connection.getResponseCode();
                    switch (responseCode) {
                        case 200: // successful response
                            // The parser's value is returned directly and may itself be null when
                            // no checkpoint exists.
                            return QueryCheckpointsSoapParser.parseResponse(context, connection.getInputStream());
                        case 500:
                            throw new ServiceCloudConnectorError("OPA-RN-109",
                                    ResponseParser.parseError(connection.getInputStream()));
                        case 503:
                            retryValueFromHeaders(connection); // throws exception with wait or unavailable message
                            break; // outer loop will retry after throwing/catching RetryAfterTimeError exception
                        default:
                            throw new ServiceCloudConnectorError("OPA-RN-110",
                                    responseCode + " " + connection.getResponseMessage());
                    }
                }
            } catch (RetryAfterTimeError retryAfterError) {
                if (remainingRetries == 0) {
                    SoapUtilities.handleException("Failed to get Checkpoint ID from Service Cloud. ", logger,
                            context.getRulebaseIdentifier(), result, retryAfterError);
                    // Break leaves result holding the error and falls to the null return, which
                    // callers tell apart from "not found" by result.isSuccess().
                    break;
                } else {
                    SoapUtilities.handleDebugLevelException("Failed to get Checkpoint ID from Service Cloud but will retry " +
                            remainingRetries + " more times: ", logger, context, retryAfterError);
                    try {
                        Thread.sleep(Math.min(Math.max(MIN_WAIT_SECS, retryAfterError.getTryAfterSeconds()), MAX_WAIT_SECS) * 1000);
                    } catch (InterruptedException retryEx) { /* */ }
                }
            } catch (Exception e) {
                if (remainingRetries == 0) {
                    SoapUtilities.handleException("Failed to get Checkpoint ID from Service Cloud. ", logger,
                            context.getRulebaseIdentifier(), result, e);
                    break;
                } else {
                    SoapUtilities.handleDebugLevelException("Failed to get Checkpoint ID from Service Cloud but will retry " +
                            remainingRetries + " more times: ", logger, context, e);
                    try {
                        Thread.sleep(RETRY_SLEEP_MS); //sleep for two seconds between retries
                    } catch(InterruptedException ex) { /* */ }
                }
            }
        }
        return null;
    }

    /**
     * Deletes Checkpoint from the Service Cloud, if it exists.
     *
     * @param context Connector Context to save Checkpoint
     */
    public static TransactionResult deleteExistingCheckpoint(ConnectorContext context) {
        // Same no-op rule as setCheckpoint, so callers never queue work for sessions that cannot
        // hold a checkpoint.
        if (context.isAgentConnection() && ! context.hasPreseedId()) {
            return new TransactionResult(); // successful no-op
        }
        if (context.getAsynchronousCheckpoints()) {
            AsynchronousCheckpointService.deleteCheckpoint(context);
            return new TransactionResult();
        } else {
            return actuallyDeleteCheckpoint(context, false);
        }
    }

    /**
     * Implementation called both by deleteExistingCheckpoint() and AsyncCheckpointOperation.
     *
     * @param context session connector context
     * @param wasAsynchronous was asynchronous
     */
    public static TransactionResult actuallyDeleteCheckpoint(ConnectorContext context, boolean wasAsynchronous) {
        TransactionResult result = new TransactionResult();

        CheckpointIdentifier existingCheckpointId = getExistingCheckpointId(context, result);
        // Covers both "none exists" (success) and "lookup failed" (error already in result);
        // either way no delete is sent.
        if (existingCheckpointId == null) {
            return result; // no Checkpoint found or unable to determine if one exists, leave it and move on
        }

        boolean success = false;
        for (int remainingRetries = RETRIES; remainingRetries >= 0 && !success; remainingRetries--) {
            try {
                String soapRequest = SoapWriter.writeDeleteCheckpointSoap(context, existingCheckpointId);
                try (HttpResponse connection = SoapUtilities.openConnAndWriteSoap(context, "Batch", soapRequest)) {

                    // Delete uses the same Batch reply format as set, so the set parser reads its
                    // response.
                    SetCheckpointSoapParser parser = new SetCheckpointSoapParser(context);

                    int responseCode = connection.getResponseCode();
                    switch (responseCode) {
                        case 200: // successful response
                            parser.parse(connection.getInputStream());
                            if (parser.hasError()) {
                                String error = parser.getError();
                                if (error.contains("INVALID_REQUEST")) {
                                    throw new ServiceCloudConnectorError("OPA-RN-112", error);
                                }
                                throw new ServiceCloudConnectorError("OPA-RN-109", error);
                            }
                            success = true;
                            break;
                        case 500:
                            throw new ServiceCloudConnectorError("OPA-RN-109",
                                    ResponseParser.parseError(connection.getInputStream()));
                        case 503:
                            retryValueFromHeaders(connection); // throws exception with wait or unavailable message
                            break; // outer loop will retry after throwing/catching RetryAfterTimeError exception
                        default:
                            throw new ServiceCloudConnectorError("OPA-RN-110",
                                    responseCode + " " + connection.getResponseMessage());
                    }
                }
            } catch (RetryAfterTimeError retryAfterError) {
                if (remainingRetries == 0) {
                    // These messages name the id lookup although the failing call is the delete
                    // request.
                    SoapUtilities.handleException("Failed to get Checkpoint ID from Service Cloud. ", logger,
                            context.getRulebaseIdentifier(), result, retryAfterError);
                    break;
                } else {
                    SoapUtilities.handleDebugLevelException("Failed to get Checkpoint ID from Service Cloud but will retry " +
                            remainingRetries + " more times: ", logger, context, retryAfterError);
                    try {
                        Thread.sleep(Math.min(Math.max(MIN_WAIT_SECS, retryAfterError.getTryAfterSeconds()), MAX_WAIT_SECS) * 1000);
                    } catch (InterruptedException retryEx) { /* */ }
                }
            } catch (Exception e) {
                // Only the final failure is recorded in result; earlier ones are logged at debug
                // level and retried after a pause.
                if (remainingRetries > 0) {
                    SoapUtilities.handleDebugLevelException("Failed to delete existing Service Cloud Checkpoint but will retry " +
                            remainingRetries + " more times: ", wasAsynchronous ? asyncServiceLogger : logger, context, e);
                    try {
                        Thread.sleep(RETRY_SLEEP_MS); //sleep for two seconds between retries
                    } catch (InterruptedException ex) { /*no-op*/ }
                } else if (! wasAsynchronous) {
                    SoapUtilities.handleException("Failed to delete existing Service Cloud Checkpoint: ", logger,
                            context.getRulebaseIdentifier(), result, e);
                } else {
                    SoapUtilities.handleException("Failed to asynchronously delete existing Service Cloud Checkpoint: ",
                            asyncServiceLogger, context.getRulebaseIdentifier(), result, e);
                }
            }
        }
        return result;
    }
}
