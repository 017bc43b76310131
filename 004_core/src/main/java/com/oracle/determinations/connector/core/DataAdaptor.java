package com.oracle.determinations.connector.core;

import com.oracle.determinations.engine.ExternalEntityHandler;
import com.oracle.determinations.interview.engine.InterviewAttachment;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.interview.engine.plugins.data.PersistenceContext;

import java.util.List;
import java.util.Map;

/**
 * An interface that should be implemented for allowing the connector to plug into the Oracle Policy Automation runtime. Additional functionality for interacting with
 * the Interview Runtime is defined in {@link ExternalEntityHandler}
 */
public interface DataAdaptor extends ExternalEntityHandler
{
    /**
     * Returns whether checkpointing is enabled for this interview or not.
     *
     * @return Returns whether checkpointing is enabled for this interview or not.
     */
    public boolean hasCheckpoints();

    /**
     * This method is called when a checkpoint is saved. Data adaptors that do not need it can simply return null.
     *
     * @param fence
     *        the checkpoint fence from runtime.
     * @return implementation specific data to be persisted for the checkpoint.
     */
    public TransactionResult saveCheckpoint(byte[] fence);

    /**
     * Any state created while running the current interview session shall be stored in a PersistenceContext and returned by this method as a map of name/value pair.
     * Calling data adaptors that do not need to persist data can return null without error. All generated data is of type String.
     *
     * @param persistenceContext a reference to a persistence context object containing the state of the data adaptor, map or null if none.
     * @return A list map of name/value pairs to be persisted External data adaptor state.
     */
    Map<String, String> getDataAdaptorState(PersistenceContext persistenceContext);

    /**
     * Give the external system a chance to extract data before the first asks are computed. This data may provide values for any input the rule determinations build
     * contains. <br>
     * <i>Note:</i> the rulebase itself is not exposed at this time
     *
     * @param session the currently active determination engine session.
     * @return the outcome of the operation.
     */
    public TransactionResult seedData(final InterviewSession session);

    /**
     * Give the external system a chance to extract data before asks are computed. This data may provide values for any dynamic input that has just been revealed. <br>
     * <i>Note:</i> the rulebase itself is not exposed at this time
     *
     * @param session the currently active determination engine session.
     * @return the outcome of the operation.
     */
    public TransactionResult seedDynamicData(final InterviewSession session);

    /**
     * Push the data state (all values) for the given session to the destination data repository defined by the calling data adaptor.
     *
     * @param session
     *        the interview session containing the customer data
     * @param attachments
     *        the list of active interview attachments
     * @return the result or error from the external system.
     */
    public TransactionResult submitData(final InterviewSession session, final List<InterviewAttachment> attachments);
}
