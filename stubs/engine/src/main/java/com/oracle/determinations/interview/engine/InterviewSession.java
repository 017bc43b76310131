/*
 * Stand-in for the interview engine host: an interview in progress, wrapping its rules session.
 */
package com.oracle.determinations.interview.engine;

import com.oracle.determinations.engine.Session;
import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.UploadFile;
import com.oracle.determinations.engine.UploadGroup;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.interview.engine.data.error.AttributeValidationError;
import com.oracle.determinations.interview.engine.data.error.EntityError;
import com.oracle.determinations.interview.engine.data.error.RelationshipError;
import com.oracle.determinations.interview.engine.data.model.InterviewEntityInstance;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.data.model.InterviewUserData;
import com.oracle.determinations.interview.engine.screenflow.screenorder.local.InterviewRelevanceData;
import com.oracle.determinations.interview.engine.screens.EntityCollectInterviewControl;
import com.oracle.determinations.interview.engine.screens.EntityInstanceInterviewControl;
import com.oracle.determinations.interview.engine.screens.InputInterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewScreen;
import com.oracle.determinations.interview.engine.screens.ReferenceRelationshipInterviewControl;
import com.oracle.determinations.interview.engine.screens.ScreenService;
import com.oracle.determinations.interview.engine.screens.SignatureInterviewControl;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class InterviewSession
{
    private final InterviewRulebase rulebase;
    private final Session ruleSession;

    public InterviewSession(InterviewRulebase rulebase, String language)
    {
        this.rulebase = rulebase;
        this.ruleSession = new Session(rulebase.getRulebase(), language);
    }

    public InterviewRulebase getRulebase()
    {
        return rulebase;
    }

    public Session getRuleSession()
    {
        return ruleSession;
    }
    /* ADDED-BY-005: members the web interview library calls */
    private final ScreenService screenService = new ScreenService(this);
    private final LinkedList<Object> transactions = new LinkedList<Object>();
    private String locale;

    public String getLocale()
    {
        return locale != null ? locale : ruleSession.getLanguage();
    }

    public void setLocale(String locale)
    {
        this.locale = locale;
    }

    public ScreenService getScreenService()
    {
        return screenService;
    }

    /** The goal a new interview starts with. */
    public InterviewGoal getDefaultGoal()
    {
        return new InterviewGoal(this, "default", null);
    }

    /** The goal after the given one's screen was submitted: the same goal, at its next screen to answer. */
    public InterviewGoal next(InterviewGoal goal)
    {
        return new InterviewGoal(this, goal.getId(), null);
    }

    public boolean isRandomAccessInterview()
    {
        return rulebase.isRandomAccessInterview();
    }

    public boolean useJSONInterview()
    {
        return rulebase.useJSONInterview();
    }

    public InterviewRelevanceData generateRelevanceData()
    {
        return new InterviewRelevanceData();
    }

    /** Starts a transaction; transactions nest. */
    public void beginTransaction()
    {
        transactions.push(ruleSession.saveState());
    }

    public void commitTransaction()
    {
        transactions.pop();
    }

    /** Puts the session data back as it was when the transaction began (nothing happens when none is open). */
    public void rollbackTransaction()
    {
        if (!transactions.isEmpty())
        {
            ruleSession.restoreState(transactions.pop());
        }
    }

    /** Sets the data of a transaction (such as seed data) into the session. */
    public TransactionResult submit(InterviewUserData data)
    {
        TransactionResult result = new TransactionResult();
        applyUserData(data, result);
        return result;
    }

    /**
     * Sets the data posted for a screen into the session; with {@link DataContractOptions#ENFORCE_ALL} a
     * visible mandatory input left without a value (none, uncertain or an empty text) is an error.
     */
    public TransactionResult setDynamicScreenData(InterviewScreen screen, InterviewUserData data, DataContractOptions options)
    {
        TransactionResult result = new TransactionResult();
        applyUserData(data, result);
        if (options == DataContractOptions.ENFORCE_ALL && result.isSuccess())
        {
            checkMandatory(screenService.getScreen(screen.getId()), result);
        }
        return result;
    }

    /** Sets the values held by the controls of a screen into the session, then checks its mandatory inputs. */
    public TransactionResult submit(InterviewScreen screen)
    {
        TransactionResult result = new TransactionResult();
        for (EntityCollectInterviewControl collect : screen.getEntityCollects().values())
        {
            EntityInstance parent = collect.getContext().findEntityInstance(this);
            Entity target = collect.getRelationship().getTargetEntity();
            for (String name : collect.getDeletedInstances())
            {
                EntityInstance inst = target.getEntityInstance(ruleSession, name);
                if (inst != null)
                {
                    ruleSession.deleteEntityInstance(inst);
                }
            }
            for (EntityInstanceInterviewControl instCtrl : collect.getInstances())
            {
                if (instCtrl.getContext().findEntityInstance(this) == null && parent != null)
                {
                    ruleSession.createEntityInstance(target, parent).setName(instCtrl.getContext().getInstanceName());
                }
            }
            if (parent != null)
            {
                parent.markContainmentComplete(true, target);
            }
        }
        for (InterviewControl ctrl : screen.getAllControls())
        {
            if (ctrl instanceof InputInterviewControl && ((InputInterviewControl)ctrl).hasValueSet())
            {
                InputInterviewControl input = (InputInterviewControl)ctrl;
                EntityInstance inst = ctrl.getContext().findEntityInstance(this);
                setAttribute(inst, input.getAttribute(), input.getValue(), ctrl.getContext(), result);
            }
            else if (ctrl instanceof ReferenceRelationshipInterviewControl && ((ReferenceRelationshipInterviewControl)ctrl).getTargets() != null)
            {
                ReferenceRelationshipInterviewControl relCtrl = (ReferenceRelationshipInterviewControl)ctrl;
                setRelationship(ctrl.getContext().findEntityInstance(this), relCtrl.getRelationship(), relCtrl.getTargets(), ctrl.getContext(), result);
            }
        }
        if (result.isSuccess())
        {
            checkMandatory(screenService.getScreen(screen.getId()), result);
        }
        return result;
    }

    private void checkMandatory(InterviewScreen screen, TransactionResult result)
    {
        for (InterviewControl ctrl : screen.getAllControls())
        {
            if (ctrl instanceof InputInterviewControl && ctrl.isVisible() && ((InputInterviewControl)ctrl).isMandatory())
            {
                InputInterviewControl input = (InputInterviewControl)ctrl;
                Object value = input.getValue();
                if (value == null || value == Uncertain.INSTANCE || "".equals(value))
                {
                    result.addError(new AttributeValidationError("A value is required", "MandatoryValueError",
                            input.getAttribute().getName(), ctrl.getContext(), value));
                }
            }
            else if (ctrl instanceof SignatureInterviewControl && ((SignatureInterviewControl)ctrl).isMandatory()
                    && ((SignatureInterviewControl)ctrl).getSignature() == null)
            {
                result.addError(new EntityError("A signature is required", ctrl.getContext().getEntityId(), ctrl.getContext().getInstanceName()));
            }
        }
    }

    private void applyUserData(InterviewUserData data, TransactionResult result)
    {
        Map<String, List<InterviewEntityInstance>> byEntity = data.getAllInstancesByEntity();
        // instances first, parents before children (entities are declared parent first)
        for (Entity entity : rulebase.getRulebase().getEntities())
        {
            List<InterviewEntityInstance> list = byEntity.get(entity.getName());
            if (list == null || entity.isGlobal())
            {
                continue;
            }
            for (InterviewEntityInstance iInst : list)
            {
                if (iInst.getIdentifier().findEntityInstance(this) == null)
                {
                    InterviewInstanceIdentifier parentId = iInst.getParentIdentifier() != null ? iInst.getParentIdentifier()
                            : InterviewInstanceIdentifier.GLOBAL_IDENTIFIER;
                    EntityInstance parent = parentId.findEntityInstance(this);
                    if (parent == null || parent.getEntity() != entity.getParentEntity())
                    {
                        result.addError(new EntityError("No containing instance for " + iInst.getIdentifier(), entity.getName(), iInst.getInstanceName()));
                        continue;
                    }
                    ruleSession.createEntityInstance(entity, parent).setName(iInst.getInstanceName());
                }
            }
        }
        // containments marked complete lose the instances the data does not name
        for (Entity entity : rulebase.getRulebase().getEntities())
        {
            for (EntityInstance parent : entity.getEntityInstances(ruleSession))
            {
                InterviewInstanceIdentifier parentId = new InterviewInstanceIdentifier(parent);
                for (Entity child : entity.getChildEntities())
                {
                    if (data.isContainmentComplete(parentId, child.getName()))
                    {
                        for (EntityInstance childInst : parent.getChildren(child))
                        {
                            if (data.findInstance(child.getName(), childInst.getName()) == null)
                            {
                                ruleSession.deleteEntityInstance(childInst);
                            }
                        }
                        parent.markContainmentComplete(true, child);
                    }
                }
            }
        }
        for (List<InterviewEntityInstance> list : byEntity.values())
        {
            for (InterviewEntityInstance iInst : list)
            {
                EntityInstance inst = iInst.getIdentifier().findEntityInstance(this);
                if (inst == null)
                {
                    continue;
                }
                for (Map.Entry<String, Object> value : iInst.getAttributeValues().entrySet())
                {
                    setAttribute(inst, inst.getEntity().getAttribute(value.getKey()), value.getValue(), iInst.getIdentifier(), result);
                }
                for (Map.Entry<String, List<String>> rel : iInst.getRelationshipsById().entrySet())
                {
                    setRelationship(inst, inst.getEntity().getRelationship(rel.getKey()), rel.getValue(), iInst.getIdentifier(), result);
                }
                for (Map.Entry<String, List<UploadFile>> files : iInst.getUploads().entrySet())
                {
                    inst.setUploads(uploadGroup(inst.getEntity(), files.getKey()), files.getValue());
                }
            }
        }
    }

    private static UploadGroup uploadGroup(Entity entity, String name)
    {
        for (UploadGroup group : entity.getUploadGroups())
        {
            if (group.getName().equals(name))
            {
                return group;
            }
        }
        return new UploadGroup(entity, name, null);
    }

    private void setAttribute(EntityInstance inst, Attribute attr, Object value, InterviewInstanceIdentifier ident, TransactionResult result)
    {
        if (attr == null || inst == null)
        {
            result.addError(new AttributeValidationError("No such attribute in " + ident, "UnknownAttributeError",
                    attr != null ? attr.getName() : null, ident, value));
            return;
        }
        try
        {
            attr.setUserValue(inst, value);
        }
        catch (ClassCastException ex)
        {
            result.addError(new AttributeValidationError(ex.getMessage(), "InvalidValueError", attr.getName(), ident, value));
        }
    }

    private void setRelationship(EntityInstance inst, Relationship rel, List<String> targetNames, InterviewInstanceIdentifier ident, TransactionResult result)
    {
        if (rel == null || inst == null)
        {
            result.addError(new RelationshipError("No such relationship in " + ident, null, ident));
            return;
        }
        List<EntityInstance> targets = new ArrayList<EntityInstance>();
        for (String name : targetNames)
        {
            EntityInstance target = rel.getTargetEntity().getEntityInstance(ruleSession, name);
            if (target == null)
            {
                result.addError(new RelationshipError("No target instance " + name, rel.getName(), ident));
                return;
            }
            targets.add(target);
        }
        rel.setInstance(inst, targets);
    }
    /* ADDED-BY-005-2: more members the web interview library calls */
    public TimeZone getTimeZone()
    {
        return rulebase.getTimeZone();
    }
}
