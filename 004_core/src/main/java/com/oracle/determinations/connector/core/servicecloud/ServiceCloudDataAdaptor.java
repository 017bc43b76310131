/*
 * Connects an interview to the SOAP services through one ConnectorContext that every method
 * shares; the context holds the mapping, the authenticated user, the preseed record id, the query
 * cache and the parameter cache. The constructor authenticates the user and refuses one the
 * mapping does not allow, so it runs before anything else. seedData resolves the contact, then
 * loads input data and submits it to the session. seedDynamicData fills the global children of
 * parameterless query entities through queryEntities and the cache. submitData saves through
 * SaveService and submits the values that come back.
 */
package com.oracle.determinations.connector.core.servicecloud;

import com.oracle.determinations.connector.core.DataAdaptor;
import com.oracle.determinations.connector.core.data.InputData;
import com.oracle.determinations.connector.core.data.QueryCache;
import com.oracle.determinations.connector.core.mapping.AdapterMapping;
import com.oracle.determinations.connector.core.mapping.EntityMapping;
import com.oracle.determinations.connector.core.mapping.ExpressionAll;
import com.oracle.determinations.connector.core.mapping.OptimisedQuery;
import com.oracle.determinations.connector.core.mapping.QueryExpression;
import com.oracle.determinations.connector.core.servicecloud.exception.MissingAgentAuthenticationError;
import com.oracle.determinations.connector.core.servicecloud.exception.MissingContactAuthenticationError;
import com.oracle.determinations.connector.core.servicecloud.exception.MissingUserAuthenticationError;
import com.oracle.determinations.connector.core.servicecloud.exception.ServiceCloudConnectorError;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.ConnectorMapping;
import com.oracle.determinations.connector.core.servicecloud.webservice.checkpoint.CheckpointService;
import com.oracle.determinations.connector.core.servicecloud.webservice.load.ContactLookupService;
import com.oracle.determinations.connector.core.servicecloud.webservice.load.LoadService;
import com.oracle.determinations.connector.core.servicecloud.webservice.load.QueryService;
import com.oracle.determinations.connector.core.servicecloud.webservice.save.SaveService;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.ExternalEntitySet;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.interview.engine.InterviewAttachment;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.interview.engine.data.model.InterviewUserData;
import com.oracle.determinations.interview.engine.plugins.data.PersistenceContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The data adaptor of the CRM SOAP connector: plugs the connector's SOAP services into an interview.
 * The user of the interview is authenticated from the start parameters: a contact token
 * ({@link ConnectorContext#USER_TOKEN_URL_PARAM}, user;timestamp;hash), an agent login
 * ({@link ConnectorContext#SSO_USER_TOKEN}) or none (anonymous); {@link ConnectorContext#PRESEED_ID} names
 * the record the interview starts from.
 * <ul>
 * <li>{@link #seedData} looks up the contact of an agent's record, then loads the identity and input data;</li>
 * <li>{@link #seedDynamicData} loads the instances of the entities of the query mapping whose table query
 * needs no parameters ({@link #queryEntities} runs a table query with parameters);</li>
 * <li>{@link #submitData} saves the identity and output data (with the audit report and attachments) and
 * sets the values loaded after submit;</li>
 * <li>{@link #saveCheckpoint} and {@link #getCheckpoint} store and read the interview checkpoint as a file
 * attachment of a checkpoint object.</li>
 * </ul>
 */
public class ServiceCloudDataAdaptor implements DataAdaptor
{
    /**
     * Shared by every method; the constructor and restoreDataAdaptorState change its user and
     * record settings.
     */
    private final ConnectorContext m_Context;

    /**
     * @param context the connector context of the interview (mapping, rulebase, data service)
     * @param startParams the parameters the interview was started with (may be null)
     * @throws ServiceCloudConnectorError when the user can not be authenticated or may not start the interview
     */
    public ServiceCloudDataAdaptor(ConnectorContext context, Map<String, String> startParams)
    {
        m_Context = context;
        // With no start parameters none of the three settings is made, so whatever the context
        // already holds decides the check below.
        if (startParams != null)
        {
            // Map.get gives null for a missing key, so authenticateContact and setAgentLogin may
            // receive null.
            m_Context.authenticateContact(startParams.get(ConnectorContext.USER_TOKEN_URL_PARAM));
            m_Context.setAgentLogin(startParams.get(ConnectorContext.SSO_USER_TOKEN));
            // Only a present id is set, so a missing parameter never overwrites the preseed id
            // with null.
            if (startParams.get(ConnectorContext.PRESEED_ID) != null)
            {
                m_Context.setPreseedId(startParams.get(ConnectorContext.PRESEED_ID));
            }
        }
        ConnectorMapping mapping = m_Context.getConnectorMapping();
        // The checks run in order: a contact-context interview reports a missing contact;
        // otherwise a mapping open to account users reports a missing agent; otherwise a generic
        // error. For example, an anonymous start of a mapping that is not contact-context but
        // allows account users throws MissingAgentAuthenticationError.
        if (m_Context.isAnonymousConnection() && !mapping.isAllowedForAnonymousUser())
        {
            if (mapping.isContactContextInterview())
            {
                throw new MissingContactAuthenticationError("A Contact must be authenticated to start " + m_Context.getPolicyModelName());
            }
            if (mapping.isAllowedForAccountUser())
            {
                throw new MissingAgentAuthenticationError("An Agent must be authenticated to start " + m_Context.getPolicyModelName());
            }
            throw new MissingUserAuthenticationError("An authenticated user is required to start " + m_Context.getPolicyModelName());
        }
    }

    public ConnectorContext getConnectorContext()
    {
        return m_Context;
    }

    @Override
    public boolean hasCheckpoints()
    {
        return m_Context.supportsCheckpointsForCurrentUser();
    }

    @Override
    public TransactionResult saveCheckpoint(byte[] fence)
    {
        return CheckpointService.setCheckpoint(m_Context, fence);
    }

    /**
     * Reads the checkpoint saved for this interview.
     *
     * @param result receives the error when there is no checkpoint or it can not be read
     * @return the checkpoint data, or null
     */
    public byte[] getCheckpoint(TransactionResult result)
    {
        try
        {
            // Only ServiceCloudConnectorError is turned into an error in the result with a null
            // return; any other runtime exception still propagates to the caller.
            return CheckpointService.getCheckpoint(m_Context, result);
        }
        catch (ServiceCloudConnectorError ex)
        {
            result.addError(ex);
            return null;
        }
    }

    @Override
    public Map<String, String> getDataAdaptorState(PersistenceContext persistenceContext)
    {
        return m_Context.getPersistedState(persistenceContext);
    }

    /**
     * Puts back the state {@link #getDataAdaptorState} gave (the IDs of the loaded records); the user this
     * adaptor authenticated, which that state leaves out, is kept.
     *
     * @param lostDataEntities entities whose data is dropped, such as after a change of the policy model (may be null)
     */
    public void restoreDataAdaptorState(Map<String, String> state, Set<Entity> lostDataEntities, PersistenceContext persistenceContext)
    {
        // The copy is taken before restoring and keeps only the entries the persisted state leaves
        // out, such as authentication. Example: a cache of {token: T, record: R} with persisted
        // keys {record} keeps {token: T}; restoreState then writes record from the saved state,
        // and putAll puts token back.
        Map<String, String> authentication = new HashMap<String, String>(m_Context.getParamCache());
        authentication.keySet().removeAll(m_Context.getPersistedState(persistenceContext).keySet());
        m_Context.restoreState(m_Context.getRulebase(), lostDataEntities, state, persistenceContext);
        // putAll overwrites any same key that restoreState wrote, so the current user always wins
        // over the restored state.
        m_Context.getParamCache().putAll(authentication);
    }

    @Override
    public TransactionResult seedData(InterviewSession session)
    {
        TransactionResult result = new TransactionResult();
        ConnectorMapping mapping = m_Context.getConnectorMapping();
        // A required input mapping needs the record to start from; without a preseed id, the
        // MISSING_INITID error is returned and nothing is loaded. With no input mapping, or an
        // optional one, loading goes ahead without an id.
        if (mapping.getInputMapping() != null && !mapping.getInputMapping().isOptional() && !m_Context.hasPreseedId())
        {
            result.addError(new ServiceCloudConnectorError(ServiceCloudConnectorError.MISSING_INITID,
                "The record to start from (" + ConnectorContext.PRESEED_ID + ") is missing: " + m_Context.getContextSummary()));
            return result;
        }
        // The lookup reports its errors into result, and loading only runs if none were added.
        ContactLookupService.lookupContactId(m_Context, result);
        if (result.isSuccess())
        {
            InterviewUserData data = LoadService.loadData(m_Context, result);
            // A null load means there is nothing to submit; the session's own submit result is
            // merged into this one.
            if (data != null && result.isSuccess())
            {
                result.copyAllFrom(session.submit(data));
            }
        }
        return result;
    }

    @Override
    public TransactionResult seedDynamicData(InterviewSession session)
    {
        TransactionResult result = new TransactionResult();
        AdapterMapping queryMapping = m_Context.getConnectorMapping().getQueryMapping();
        // Without a query mapping there is nothing to load, and an empty, successful result is
        // returned.
        if (queryMapping == null)
        {
            return result;
        }
        try
        {
            Session ruleSession = session.getRuleSession();
            EntityInstance global = ruleSession.getGlobalEntityInstance();
            for (EntityMapping entMap : queryMapping.getEntities())
            {
                Entity entity = entMap.getEntityForMapping(ruleSession.getRulebase());
                // Only entities whose table query is the ExpressionAll instance itself (an
                // identity test) and whose parent is the global entity are loaded here.
                if (entMap.getTableQuery() != ExpressionAll.INSTANCE || entity.getParentEntity() != global.getEntity())
                {
                    continue; // needs parameters, or comes with the instances of its parent
                }
                // The empty parameter array is also the key under which the cache keeps these
                // rows.
                ExternalEntitySet found = queryEntities(entMap, new Object[0]);
                // A null set of identifying values is treated as no rows.
                String[] ids = found.getIdentifyingValues() != null ? found.getIdentifyingValues() : new String[0];
                // The identifying values of children already in the session are collected so a
                // repeated load does not create duplicate instances.
                Set<String> known = new HashSet<String>();
                for (EntityInstance inst : global.getChildren(entity))
                {
                    known.add((String) entity.getIdentifyingAttribute().getValue(inst));
                }
                // The list starts with the existing children so they are populated again; only new
                // ids are appended. Example: the existing child A plus found ids {A, B} creates B
                // and populates [A, B].
                List<EntityInstance> instances = new ArrayList<EntityInstance>(global.getChildren(entity));
                for (String id : ids)
                {
                    if (!known.contains(id))
                    {
                        EntityInstance inst = ruleSession.createEntityInstance(entity, global);
                        // Both the name and the identifying attribute get the id, since
                        // populateQueryInstances matches instances to rows by that attribute.
                        inst.setName(id);
                        entity.getIdentifyingAttribute().setValue(inst, id);
                        instances.add(inst);
                    }
                }
                populateQueryInstances(instances.toArray(new EntityInstance[instances.size()]));
                // A null completeness counts as incomplete, because Boolean.TRUE.equals(null) is
                // false.
                global.markContainmentComplete(Boolean.TRUE.equals(found.getCompleteness()), entity);
            }
        }
        catch (ServiceCloudConnectorError ex)
        {
            // The first error stops the loop; entities handled before it keep the instances
            // already created. Connector errors are added as they are, and other runtime
            // exceptions are wrapped as INTERNAL_ERROR.
            result.addError(ex);
        }
        catch (RuntimeException ex)
        {
            result.addError(new ServiceCloudConnectorError(ServiceCloudConnectorError.INTERNAL_ERROR, "Failed to load dynamic data: " + ex.getMessage(), ex));
        }
        return result;
    }

    /**
     * Runs the table query of a mapped entity with the parameter values (once per entity and values: the
     * rows stay in the connector's query cache).
     *
     * @return the IDs of the rows found, and whether the set is complete
     */
    public ExternalEntitySet queryEntities(EntityMapping entMap, Object[] params)
    {
        QueryCache cache = m_Context.getQueryCache();
        // A cache hit for the same entity mapping and parameter values returns without calling the
        // service.
        ExternalEntitySet cached = cache.getCacheResults(entMap, params);
        if (cached != null)
        {
            return cached;
        }
        OptimisedQuery query = QueryExpression.optimisedQuery(entMap.getTableQuery(), params);
        // When the optimised query has no expression, no service call is made and an empty
        // InputData is cached with the query's completeness; otherwise the batched service runs
        // one query and its single result is taken.
        InputData data = (query.getExpr() == null) ? new InputData()
            : QueryService.executeBatchedQueries(m_Context, entMap, Collections.singletonList(query), Collections.singletonList(params)).get(0);
        cache.cacheQuery(entMap, params, data, query.getCompleteness());
        // The result is read back from the cache, so a fresh query and a cache hit return the same
        // form.
        return cache.getCacheResults(entMap, params);
    }

    /**
     * Sets the values of instances of queried entities (named by their identifying attribute) from the rows
     * {@link #queryEntities} found.
     */
    public void populateQueryInstances(EntityInstance[] instances)
    {
        // The instances must already carry their identifying value, which is how the cache finds
        // their rows.
        m_Context.getQueryCache().populateQueryInstances(instances, m_Context.getConnectorMapping().getQueryMapping());
    }

    @Override
    public TransactionResult submitData(InterviewSession session, List<InterviewAttachment> attachments)
    {
        TransactionResult result = new TransactionResult();
        ConnectorMapping mapping = m_Context.getConnectorMapping();
        // Either the output mapping or the identity output mapping is enough; the error is only
        // added when both are null.
        if (mapping.getOutputMapping() == null && mapping.getIdentityOutputMapping() == null)
        {
            result.addError(new ServiceCloudConnectorError(ServiceCloudConnectorError.MISSING_OUTPUT_MAPPING,
                "Nothing is mapped to be saved: " + m_Context.getContextSummary()));
            return result;
        }
        // A fresh list, never null, is passed to SaveService even when no attachments are given.
        List<InterviewAttachment> files = new ArrayList<InterviewAttachment>();
        if (attachments != null)
        {
            files.addAll(attachments);
        }
        InterviewUserData loadedAfterSubmit = SaveService.saveData(m_Context, session, files, result);
        // The values loaded after saving are submitted into the session, and the result marked
        // saved, only if saveData reported no error.
        if (result.isSuccess())
        {
            result.copyAllFrom(session.submit(loadedAfterSubmit));
            result.markDataSaved();
        }
        return result;
    }
}
