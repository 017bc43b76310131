/*
 * Stand-in for the interview engine host: the common part of the controls that store files in an upload
 * group of their context instance.
 */
package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.UploadFile;
import com.oracle.determinations.engine.UploadGroup;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.screens.template.ControlTemplate;

import java.util.ArrayList;
import java.util.List;

public abstract class UploadInterviewControl extends BaseInterviewControl
{
    protected UploadInterviewControl(InterviewScreen screen, InterviewControlContainer parent, ControlTemplate template,
            InterviewInstanceIdentifier context)
    {
        super(screen, parent, template, context);
    }

    public String getUploadGroupName()
    {
        return str("uploadGroup", getId());
    }

    public boolean isReadOnly()
    {
        return getControlState() == ControlState.READ_ONLY || bool("readOnly", false);
    }

    public boolean isMandatory()
    {
        return bool("mandatory", false);
    }

    protected UploadGroup getUploadGroup()
    {
        EntityInstance inst = getContextInstance();
        for (UploadGroup group : inst.getEntity().getUploadGroups())
        {
            if (group.getName().equals(getUploadGroupName()))
            {
                return group;
            }
        }
        return new UploadGroup(inst.getEntity(), getUploadGroupName(), null);
    }

    public List<UploadFile> getExistingAttachments()
    {
        EntityInstance inst = getContextInstance();
        return inst == null ? new ArrayList<UploadFile>() : inst.getUploads(getUploadGroup());
    }

    protected void storeFiles(List<UploadFile> files)
    {
        getContextInstance().setUploads(getUploadGroup(), files);
    }
}
