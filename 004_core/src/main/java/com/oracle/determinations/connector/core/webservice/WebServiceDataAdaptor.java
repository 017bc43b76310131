/*
 * Talks to the web service by building SOAP envelopes in an XMLStringBufferWriter, posting them
 * and walking the reply with XMLWalker. m_ServiceVersion picks the writer for each part of a
 * request, testing the newest version first. Two values carry over between calls:
 * m_InstanceMapping, which links session instances to service rows and is updated after every load
 * and submit, and m_CheckpointId, which saveCheckpoint sets and getCheckpoint needs. Both make up
 * the adaptor state. Every public operation reports failures in its TransactionResult rather than
 * throwing.
 */
package com.oracle.determinations.connector.core.webservice;

import com.oracle.determinations.connector.core.DataAdaptor;
import com.oracle.determinations.connector.core.data.InputData;
import com.oracle.determinations.connector.core.mapping.AdapterMapping;
import com.oracle.determinations.connector.core.servicecloud.webservice.load.ResponseParser;
import com.oracle.determinations.connector.core.webservice.exceptions.WebServiceConnectorException;
import com.oracle.determinations.connector.core.webservice.mapping.EntityInstanceMapping;
import com.oracle.determinations.connector.core.webservice.mapping.Mapping;
import com.oracle.determinations.connector.core.webservice.model.DataMapper;
import com.oracle.determinations.connector.core.webservice.model.InputDataMapper;
import com.oracle.determinations.connector.core.webservice.util.WSDLUtils;
import com.oracle.determinations.connector.core.webservice.xml.XmlConstants;
import com.oracle.determinations.connector.core.webservice.xml.v12_0.DataParser;
import com.oracle.determinations.connector.core.webservice.xml.v12_0.DataWriter;
import com.oracle.determinations.connector.core.webservice.xml.v12_1.AuditReportWriter;
import com.oracle.determinations.connector.core.webservice.xml.v12_2.DataWriter122;
import com.oracle.determinations.connector.core.webservice.xml.v12_2_1.AuditReportWriter1221;
import com.oracle.determinations.connector.core.webservice.xml.v12_2_13.DataWriter12213;
import com.oracle.determinations.connector.core.webservice.xml.v12_2_5.DataWriter1225;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.hub.encoding.EncoderHelper;
import com.oracle.determinations.hub.encoding.HubEncodingException;
import com.oracle.determinations.hub.encoding.HubIncorrectKeyEncodingException;
import com.oracle.determinations.interview.engine.InterviewAttachment;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.interview.engine.plugins.data.PersistenceContext;
import com.oracle.determinations.util.Base64;
import com.oracle.determinations.util.VersionUtils;
import com.oracle.determinations.util.configuration.RuntimeDataService;
import com.oracle.determinations.util.http.HttpClientRequestBuilder;
import com.oracle.determinations.util.http.HttpContentType;
import com.oracle.determinations.util.http.HttpMethod;
import com.oracle.determinations.util.http.HttpResponse;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;
import com.oracle.determinations.util.xml.XMLWalker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The data adaptor of the generic web-service connector: loads the input tables of the mapping from a web
 * service and submits the output tables to it, as SOAP requests in the form of the service's version:
 * <ul>
 * <li>load: {@code <load-request>} with the start parameters ({@code <parameter name value/>}) and the
 * seedable tables; the {@code <load-response>} holds {@code <tables>} of rows, which are set into the
 * session;</li>
 * <li>submit: {@code <submit-request>} with the submit tables (rows to create, update or delete), the audit
 * reports of the mapping's audit attributes and the attachments; the {@code <submit-response>} holds the
 * rows kept, with their new ids and the values of the fields loaded after submit;</li>
 * <li>checkpoints, when the mapping supports them: {@code <set-checkpoint-request>} and
 * {@code <get-checkpoint-request>} with checkpoint data and id.</li>
 * </ul>
 * The instances known to the service (and their ids there) are kept between requests in an entity instance
 * mapping, which is the state of this adaptor.
 */
public class WebServiceDataAdaptor implements DataAdaptor
{
    /**
     * Keys of the map that getDataAdaptorState builds and restoreDataAdaptorState reads.
     */
    public static final String INSTANCE_MAPPING_STATE = "instance-mapping";
    public static final String CHECKPOINT_ID_STATE = XmlConstants.CHECKPOINT_ID;

    private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String OASIS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
    /**
     * Five minutes in milliseconds, used as both the connect and the read timeout of every post.
     */
    private static final int TIMEOUT = 5 * 60 * 1000;
    private static final Logger logger = LogManager.getLogger(WebServiceDataAdaptor.class);

    private final InterviewRulebase m_Rulebase;
    private final Mapping m_Mapping;
    private final RuntimeDataService m_DataService;
    private final String m_ServiceVersion;
    private final String m_SoapActionPattern;
    private final Map<String, String> m_StartParams;
    /**
     * Replaced as a whole when a saved state is restored, and updated by applyData after each load
     * and submit.
     */
    private EntityInstanceMapping m_InstanceMapping = new EntityInstanceMapping();
    /**
     * Null until the first checkpoint is saved, or a restored state supplies one.
     */
    private String m_CheckpointId;

    /**
     * @param serviceVersion the version of the connector protocol the service speaks, e.g. "12.2.13"
     * @param soapActionPattern the pattern of the SOAP action ({0} is the method), or null for the method name
     * @param startParams the parameters the interview was started with, sent with the load request (may be null)
     */
    public WebServiceDataAdaptor(InterviewRulebase rulebase, Mapping mapping, RuntimeDataService dataService, String serviceVersion,
                                 String soapActionPattern, Map<String, String> startParams)
    {
        m_Rulebase = rulebase;
        m_Mapping = mapping;
        m_DataService = dataService;
        m_ServiceVersion = serviceVersion;
        m_SoapActionPattern = soapActionPattern;
        // A null map becomes an empty one, so the load request then carries no parameter elements.
        m_StartParams = startParams != null ? startParams : new HashMap<String, String>();
    }

    @Override
    public boolean hasCheckpoints()
    {
        return m_Mapping.getSupportsCheckpoints();
    }

    @Override
    public TransactionResult seedData(InterviewSession session)
    {
        TransactionResult result = new TransactionResult();
        AdapterMapping inputMapping = m_Mapping.getInputMapping();
        // With no input mapping, no request is sent and an empty, successful result is returned.
        if (inputMapping == null)
        {
            return result;
        }
        try
        {
            XMLStringBufferWriter xw = openEnvelope();
            xw.openElement("load-request");
            for (Map.Entry<String, String> param : m_StartParams.entrySet())
            {
                // Each start parameter becomes an element with name and value attributes, in the
                // map's iteration order.
                xw.writeElement(XmlConstants.PARAMETER, new String[] { "name", "value" }, new String[] { param.getKey(), param.getValue() }, null);
            }
            xw.openElement(XmlConstants.TABLES);
            // isVersion asks whether the service version is this one or higher, so the newer
            // version must be tested first; otherwise a 12.2.5 service would match "12.2" and get
            // the older writer.
            if (isVersion("12.2.5"))
            {
                DataWriter1225.writeSeedableTables(xw, inputMapping.getEntities(), m_Rulebase.getRulebase());
            }
            else if (isVersion("12.2"))
            {
                DataWriter122.writeSeedableTables(xw, inputMapping, m_Rulebase.getRulebase());
            }
            else
            {
                DataWriter.writeSeedableTables(xw, inputMapping);
            }
            xw.closeElement(XmlConstants.TABLES);
            xw.closeElement("load-request");
            // send posts with the "Load" method as the SOAP action and parses the tables out of
            // the load-response element.
            InputData data = send("Load", closeEnvelope(xw), "load-response");
            applyData(session, data, inputMapping, result);
        }
        catch (IOException | RuntimeException ex)
        {
            // Failures in building, sending, parsing or applying all end here as one message, and
            // any data applyData had already submitted stays in the session.
            result.addError("Failed to load data from the web service: " + ex.getMessage());
        }
        return result;
    }

    /** Loads nothing: the web-service connector has no dynamic data. */
    @Override
    public TransactionResult seedDynamicData(InterviewSession session)
    {
        return new TransactionResult();
    }

    @Override
    public TransactionResult submitData(InterviewSession session, List<InterviewAttachment> attachments)
    {
        TransactionResult result = new TransactionResult();
        AdapterMapping outputMapping = m_Mapping.getOutputMapping();
        if (outputMapping == null)
        {
            // With no output mapping, nothing is sent and the result is not marked saved.
            return result;
        }
        List<InterviewAttachment> files = attachments != null ? attachments : new ArrayList<InterviewAttachment>();
        Session ruleSession = session.getRuleSession();
        try
        {
            XMLStringBufferWriter xw = openEnvelope();
            xw.openElement("submit-request");
            xw.openElement(XmlConstants.TABLES);
            // The same newest-first order as for loading; only the oldest writer takes no
            // attachments, which the block below then writes separately.
            if (isVersion("12.2.13"))
            {
                DataWriter12213.writeSubmitTables(xw, outputMapping, ruleSession, m_InstanceMapping, files);
            }
            else if (isVersion("12.2.5"))
            {
                DataWriter1225.writeSubmitTables(xw, outputMapping, ruleSession, m_InstanceMapping, files);
            }
            else if (isVersion("12.2"))
            {
                DataWriter122.writeSubmitTables(xw, outputMapping, ruleSession, m_InstanceMapping, files);
            }
            else
            {
                DataWriter.writeSubmitTables(xw, outputMapping, ruleSession, m_InstanceMapping);
            }
            xw.closeElement(XmlConstants.TABLES);
            // Audit reports are only written when the mapping names audit attributes and the
            // service is 12.1 or later; from 12.2.1 on, the newer report writer is used.
            if (m_Mapping.getAuditAttrs().size() > 0 && isVersion("12.1"))
            {
                xw.openElement(XmlConstants.AUDIT_REPORTS);
                if (isVersion("12.2.1"))
                {
                    AuditReportWriter1221.writeAuditReports(xw, m_Mapping.getAuditAttrs(), ruleSession);
                }
                else
                {
                    AuditReportWriter.writeAuditReports(xw, m_Mapping.getAuditAttrs(), ruleSession);
                }
                xw.closeElement(XmlConstants.AUDIT_REPORTS);
            }
            if (!isVersion("12.2"))
            {
                // before 12.2 the attachments follow the tables instead of being written in their rows
                xw.openElement(XmlConstants.ATTACHMENTS);
                DataWriter.writeAttachments(xw, outputMapping, ruleSession, files);
                xw.closeElement(XmlConstants.ATTACHMENTS);
            }
            xw.closeElement("submit-request");
            InputData data = send("Submit", closeEnvelope(xw), "submit-response");
            // the instances just submitted are known to the service now; the response names them by their new ids
            m_InstanceMapping.syncInstances(ruleSession, true, null);
            applyData(session, data, outputMapping, result);
            // The result is marked saved only when applyData added no error.
            if (result.isSuccess())
            {
                result.markDataSaved();
            }
        }
        catch (IOException | RuntimeException ex)
        {
            // A failure after the service has already replied, such as in applyData, also ends
            // here, so the result is not marked saved.
            result.addError("Failed to submit data to the web service: " + ex.getMessage());
        }
        return result;
    }

    @Override
    public TransactionResult saveCheckpoint(byte[] fence)
    {
        TransactionResult result = new TransactionResult();
        try
        {
            XMLStringBufferWriter xw = openEnvelope();
            xw.openElement("set-checkpoint-request");
            // The first save sends no id, and the id the service returns is stored; later saves
            // send that id back with the new data.
            if (m_CheckpointId != null)
            {
                xw.writeElement(XmlConstants.CHECKPOINT_ID, m_CheckpointId);
            }
            // The checkpoint bytes travel as Base64 text inside the XML element.
            xw.writeElement(XmlConstants.CHECKPOINT_DATA, Base64.encodeToString(fence));
            xw.closeElement("set-checkpoint-request");
            // Try-with-resources closes the walker first, then the response.
            try (HttpResponse response = post("SetCheckpoint", closeEnvelope(xw)); XMLWalker walker = enterResponse(response, "set-checkpoint-response"))
            {
                walker.enterRequiredElement(XmlConstants.CHECKPOINT_ID);
                m_CheckpointId = walker.getString();
            }
        }
        catch (IOException | RuntimeException ex)
        {
            result.addError("Failed to save the checkpoint to the web service: " + ex.getMessage());
        }
        return result;
    }

    /**
     * Reads the checkpoint saved last (its id is part of the adaptor state).
     *
     * @param result receives the error when there is none or it can not be read
     * @return the checkpoint data, or null
     */
    public byte[] getCheckpoint(TransactionResult result)
    {
        // No request is sent without an id; this happens before any save, or after restoring a
        // state that held none.
        if (m_CheckpointId == null)
        {
            result.addError("No checkpoint has been saved for this interview");
            return null;
        }
        try
        {
            XMLStringBufferWriter xw = openEnvelope();
            xw.openElement("get-checkpoint-request");
            xw.writeElement(XmlConstants.CHECKPOINT_ID, m_CheckpointId);
            xw.closeElement("get-checkpoint-request");
            try (HttpResponse response = post("GetCheckpoint", closeEnvelope(xw)); XMLWalker walker = enterResponse(response, "get-checkpoint-response"))
            {
                walker.enterRequiredElement(XmlConstants.CHECKPOINT_DATA);
                return Base64.decode(walker.getString());
            }
        }
        catch (Exception ex)
        {
            result.addError("Failed to read the checkpoint from the web service: " + ex.getMessage());
            return null;
        }
    }

    @Override
    public Map<String, String> getDataAdaptorState(PersistenceContext persistenceContext)
    {
        Map<String, String> state = new HashMap<String, String>();
        // The instance mapping is always part of the state; the checkpoint id is only added once
        // one is known.
        state.put(INSTANCE_MAPPING_STATE, m_InstanceMapping.serialise());
        if (m_CheckpointId != null)
        {
            state.put(CHECKPOINT_ID_STATE, m_CheckpointId);
        }
        return state;
    }

    /** Puts back the state {@link #getDataAdaptorState} gave (the instances known to the service). */
    public void restoreDataAdaptorState(Map<String, String> state)
    {
        // A state without the mapping key keeps the current mapping; a restored mapping is first
        // checked against the current rulebase by cleanInvalidData.
        if (state.get(INSTANCE_MAPPING_STATE) != null)
        {
            m_InstanceMapping = EntityInstanceMapping.createFrom(state.get(INSTANCE_MAPPING_STATE));
            m_InstanceMapping.cleanInvalidData(m_Rulebase, null);
        }
        // The id is always overwritten, so a state without it clears any id held before.
        m_CheckpointId = state.get(CHECKPOINT_ID_STATE);
    }

    // ------------------------------------------------------------------ helpers

    private boolean isVersion(String version)
    {
        return VersionUtils.isVersionOrHigher(m_ServiceVersion, version);
    }

    /** Sets the rows of the data into the session and records the instances the service now knows. */
    private void applyData(InterviewSession session, InputData data, AdapterMapping mapping, TransactionResult result)
    {
        // WebServiceConnectorException is unchecked here, since applyData declares no throws, so
        // the callers' RuntimeException catch turns it into an error message.
        if (data == null)
        {
            throw new WebServiceConnectorException("The response holds no tables");
        }
        Session ruleSession = session.getRuleSession();
        DataMapper mapper = InputDataMapper.getMapper(m_ServiceVersion, data, mapping, ruleSession, m_InstanceMapping, false);
        // The mapper is chosen by service version, and the transaction it builds is submitted into
        // the session.
        result.copyAllFrom(session.submit(mapper.getTransaction()));
        // Warnings from the mapping are only logged and never fail the result.
        for (String warning : mapper.getWarnings().values())
        {
            logger.warn(warning);
        }
        // Recording the rows per entity lets later submits send the service's ids for instances it
        // already knows.
        m_InstanceMapping.syncInstances(ruleSession, true, mapper.getRowsByEntity());
    }

    private XMLStringBufferWriter openEnvelope()
    {
        // Builds the s:Envelope and s:Header, adds a WS-Security UsernameToken only when a service
        // user is configured, and leaves s:Body open with no prefix set so request elements are
        // written unqualified. Callers must finish with closeEnvelope.
        XMLStringBufferWriter xw = new XMLStringBufferWriter();
        xw.setCurrentPrefix("s");
        xw.openElement("Envelope", new String[] { "xmlns:s" }, new String[] { SOAP_NS });
        xw.openElement("Header");
        if (m_DataService.getServiceUser() != null)
        {
            xw.setCurrentPrefix("o");
            // mustUnderstand set to 1 makes the receiver process the security header or return a
            // SOAP fault.
            xw.openElement("Security", new String[] { "s:mustUnderstand", "xmlns:o" }, new String[] { "1", OASIS });
            xw.openElement("UsernameToken");
            xw.writeElement("Username", m_DataService.getServiceUser());
            // The stored password is decoded each time an envelope is built; a decode failure
            // throws WebServiceConnectorException.
            xw.writeElement("Password", decodedPassword());
            xw.closeElement("UsernameToken");
            xw.closeElement("Security");
            xw.setCurrentPrefix("s");
        }
        xw.closeElement("Header");
        xw.openElement("Body");
        xw.setCurrentPrefix(null);
        return xw;
    }

    private static String closeEnvelope(XMLStringBufferWriter xw)
    {
        // The prefix goes back to "s" so the closing tags match the opening s:Body and s:Envelope.
        xw.setCurrentPrefix("s");
        xw.closeElement("Body");
        xw.closeElement("Envelope");
        return xw.getContents();
    }

    private String decodedPassword()
    {
        try
        {
            return EncoderHelper.getDecoded(m_DataService.getServicePassword());
        }
        catch (HubEncodingException | HubIncorrectKeyEncodingException ex)
        {
            throw new WebServiceConnectorException("Could not decode service password");
        }
    }

    private HttpResponse post(String method, String body) throws IOException
    {
        // The SOAP action comes from the configured pattern and the method name, and both timeouts
        // are five minutes.
        return new HttpClientRequestBuilder()
                .withLocation(m_DataService.getUrl())
                .withMethod(HttpMethod.POST)
                .withConnectTimeout(TIMEOUT)
                .withReadTimeout(TIMEOUT)
                .withContentType(HttpContentType.XML_UTF8)
                .withSOAPAction(WSDLUtils.getTemplatedSOAPAction(m_SoapActionPattern, method))
                .withInputString(body)
                .build();
    }

    /** Checks the status of the response and enters its element in the SOAP body. */
    private static XMLWalker enterResponse(HttpResponse response, String element) throws IOException
    {
        // A 500 reply is read as a SOAP fault by ResponseParser; any other non-200 code becomes
        // the code and its message, such as "404 Not Found".
        if (response.getResponseCode() != 200)
        {
            if (response.getResponseCode() == 500)
            {
                throw new WebServiceConnectorException(ResponseParser.parseError(response.getInputStream()));
            }
            throw new WebServiceConnectorException(response.getResponseCode() + " " + response.getResponseMessage());
        }
        XMLWalker walker = new XMLWalker(response.getInputStream());
        walker.enterRequiredElement("Envelope");
        // An optional SOAP header is skipped whole, so only the Body is read.
        if (walker.enterElement("Header"))
        {
            walker.skip();
            walker.leaveElement();
        }
        walker.enterRequiredElement("Body");
        // The walker is left inside the response element, and the caller must close it.
        walker.enterRequiredElement(element);
        return walker;
    }

    private InputData send(String method, String body, String responseElement) throws IOException
    {
        try (HttpResponse response = post(method, body); XMLWalker walker = enterResponse(response, responseElement))
        {
            // Date and time values in the tables are read in the rulebase's time zone.
            return DataParser.parseTables(walker, XmlConstants.TABLES, m_Rulebase.getTimeZone());
        }
    }
}
