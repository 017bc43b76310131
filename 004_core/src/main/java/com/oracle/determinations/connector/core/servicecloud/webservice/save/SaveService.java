/*
 * Saves an interview's data to Service Cloud through SOAP batch requests. saveData adds an audit
 * report to the attachments, builds a SaveModel and may run a QueryCSV duplicate-email check. It
 * then writes one batch request and fills a SentMessages record that the SoapParser reads, so each
 * response item can be matched to the request that produced it. After the main batch succeeds,
 * deletable rows are removed in further batch requests and the checkpoint may be deleted. Any
 * failure in saveData goes to SoapUtilities.handleException with the TransactionResult.
 */
package com.oracle.determinations.connector.core.servicecloud.webservice.save;

import com.oracle.determinations.connector.core.servicecloud.ConnectorContext;
import com.oracle.determinations.connector.core.servicecloud.audit.AuditReportGenerator;
import com.oracle.determinations.connector.core.servicecloud.exception.ContactSaveError;
import com.oracle.determinations.connector.core.servicecloud.exception.ServiceCloudConnectorError;
import com.oracle.determinations.connector.core.servicecloud.webservice.SoapUtilities;
import com.oracle.determinations.connector.core.servicecloud.webservice.checkpoint.CheckpointService;
import com.oracle.determinations.connector.core.servicecloud.webservice.load.ResponseParser;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.interview.engine.InterviewAttachment;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.interview.engine.data.model.InterviewUserData;
import com.oracle.determinations.util.http.HttpResponse;

import java.io.IOException;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SaveService
{
  private static Logger logger = LogManager.getLogger(SaveService.class);

  public static InterviewUserData saveData(ConnectorContext context, InterviewSession iSession, List<InterviewAttachment> fileAttachments, TransactionResult result)
  {
    // Add audit report as attachment
    Session   sessionData = iSession.getRuleSession();
    // The report is added to fileAttachments before the SaveModel is built, so the model receives
    // a list that already holds it.
    AuditReportGenerator.addAuditReportToAttachments(context, sessionData, fileAttachments, null);

    // Initialize the model in order to create RNObjects
    SaveModel   model      = new SaveModel(context, iSession, fileAttachments);
    InterviewUserData retval = null;

    try
    {

      // Runs before the batch is written, so a rejected email throws here and nothing is created;
      // the exception reaches the catch below.
      checkForEmailDuplication(model);

      // One SentMessages instance is filled by writeSoap and then read by the parser to know how
      // many response items to expect and what each holds, so writeSoap must run before parse.
      SentMessages sentMessages = new SentMessages();
      String       soapRequest  = SoapWriter.writeSoap(context, model, sentMessages);
      SoapParser   parser       = new SoapParser(context, sentMessages);


      retval = sendBatchSaveRequest(context, model, parser, soapRequest);
    }
    catch (Exception e)
    {
      SoapUtilities.handleException("Failed to save data to Service Cloud: ", logger, iSession.getRulebase().getIdentifier(), result, e);
    }
    // Callers never receive null: on failure they get an empty InterviewUserData, and the error is
    // recorded in result.
    return retval != null ? retval : new InterviewUserData();
  }

  /**
   * Deletions and checkpoint cleanup run only after the main batch returns 200 and parses without
   * error; any earlier failure throws and skips them.
   */
  public static InterviewUserData sendBatchSaveRequest(ConnectorContext context, SaveModel model, SoapParser parser, String soapRequest) throws IOException
  {
    try (HttpResponse connection = SoapUtilities.openConnAndWriteSoap(model.getContext(),"Batch", soapRequest);)
    {
      if (connection.getResponseCode() != 200)
      {
        // A 500 carries a SOAP fault whose message is parsed out (OPA-RN-109); any other non-200
        // status reports the code and reason phrase as OPA-RN-110, e.g. "503" followed by the
        // server's phrase.
        if (connection.getResponseCode() == 500)
        {
          throw new ServiceCloudConnectorError("OPA-RN-109", ResponseParser.parseError(connection.getInputStream()));
        }
        else
        {
          throw new ServiceCloudConnectorError("OPA-RN-110", connection.getResponseCode() + " " + connection.getResponseMessage());
        }
      }
      // parse collects errors rather than throwing them, so hasError must be checked before the
      // data is trusted.
      InterviewUserData data = parser.parse(connection.getInputStream());
      if (parser.hasError())
      {

        String error = parser.getError();

        // If it is due to invalid / duplicate email
        if(ServiceCloudConnectorError.isErrorDueToConstraints(error))
        {
          throw new ServiceCloudConnectorError("OPA-RN-112", error);
        }
        else if (model.hasEmailMapped() && (  error.contains("Cannot save/create: Contact: (null)")
            || error.contains("UNKNOWN_EXCEPTION Cannot save/create: Contact: Unknown") || error.contains("Cannot save/update: Contact")
            || error.contains("Pattern does not match")))
        {
          throw new ContactSaveError(error);
        }
        // Some other error
        else
          throw new ServiceCloudConnectorError("OPA-RN-109", error);
      }

      // Delete rows from Service Cloud
      if(model.getDeletableObjects() != null)
      {
        // A fresh SentMessages is used because delete responses are not parsed; only their status
        // code is checked.
        List<String> deleteRequests = SoapWriter.writeDeleteRowsSoapRequests(context, model, new SentMessages());
        for(String deleteRequest : deleteRequests)
        {
          try (HttpResponse deleteConn = SoapUtilities.openConnAndWriteSoap(model.getContext(), "Batch", deleteRequest))
          {
            // Every non-200 status here, not only 500, is read as a fault body.
            if (deleteConn.getResponseCode() != 200)
            {
              throw new ServiceCloudConnectorError("OPA-RN-109",ResponseParser.parseError(deleteConn.getInputStream()));
            }
          }
        }
      }

      // The checkpoint is removed only after the save and all deletions succeeded, and only when
      // the mapping enables it.
      if(model.getContext().getConnectorMapping().isDeleteCheckpointAfterSubmit())
      {
        CheckpointService.deleteExistingCheckpoint(model.getContext());
      }

      return data;
    }
  }

  /**
   * Sends no request when duplicate emails are allowed or no email is mapped. The writer records
   * the queried email sets, and the parser needs those sets to read the CSV reply.
   */
  public static void checkForEmailDuplication(SaveModel model) throws IOException, ContactSaveError
  {
    if(!model.getContext().getAllowDuplicateEmails() && model.hasEmailMapped())
    {
      EmailDuplicateWriter writer = new EmailDuplicateWriter(model);
      EmailDuplicateParser parser = new EmailDuplicateParser(model);
      String queryCSVRequest = writer.writeEmailDuplicationCheck();

      try(HttpResponse connection = SoapUtilities.openConnAndWriteSoap(model.getContext(),"QueryCSV", queryCSVRequest))
      {
        if (connection.getResponseCode() != 200)
        {
          if (connection.getResponseCode() == 500)
          {
            throw new ServiceCloudConnectorError("OPA-RN-109", "Faild to save data to Service Cloud. " + ResponseParser.parseError(connection.getInputStream()));
          }
          else
          {
            throw new ServiceCloudConnectorError("OPA-RN-110", connection.getResponseCode() + " " + connection.getResponseMessage());
          }
        }

        parser.parseEmailDuplicationResponse(connection.getInputStream(), writer.getQueriedEmailsSets());
        if (parser.hasError())
        {
          String error = parser.getError();
          // If it is due to invalid / duplicate email
          if(error.contains("INVALID_REQUEST"))
          {
            throw new ServiceCloudConnectorError("OPA-RN-112", error);
          }
          // Some other error
          else
            throw new ServiceCloudConnectorError("OPA-RN-109", error);
        }
      }
    }
  }


}
