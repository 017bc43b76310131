/*
 * Stand-in for the interview engine host: a signature pad; the signature is an upload of the context
 * instance in the control's upload group.
 */
package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.UploadFile;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.screens.template.ControlTemplate;

import java.util.ArrayList;
import java.util.List;

public class SignatureInterviewControl extends UploadInterviewControl
{
    public SignatureInterviewControl(InterviewScreen screen, InterviewControlContainer parent, ControlTemplate template,
            InterviewInstanceIdentifier context)
    {
        super(screen, parent, template, context);
    }

    public UploadFile getSignature()
    {
        List<UploadFile> files = getExistingAttachments();
        return files.isEmpty() ? null : files.get(0);
    }

    public void setSignature(String fileName, byte[] data)
    {
        List<UploadFile> files = new ArrayList<UploadFile>();
        files.add(new UploadFile(data, fileName));
        storeFiles(files);
    }

    public String getClearButtonRawText()
    {
        return str("clearButtonText", "Clear");
    }

    public void removeSignature()
    {
        storeFiles(new ArrayList<UploadFile>());
    }
}
