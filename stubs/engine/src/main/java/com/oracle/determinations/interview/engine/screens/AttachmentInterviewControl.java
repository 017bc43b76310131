/*
 * Stand-in for the interview engine host: a file upload control.
 */
package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.engine.UploadFile;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.screens.template.ControlTemplate;

import java.util.List;

public class AttachmentInterviewControl extends UploadInterviewControl
{
    public AttachmentInterviewControl(InterviewScreen screen, InterviewControlContainer parent, ControlTemplate template,
            InterviewInstanceIdentifier context)
    {
        super(screen, parent, template, context);
    }

    public boolean getAllowDownload()
    {
        return bool("allowDownload", true);
    }

    @SuppressWarnings("unchecked")
    public List<String> getExtWhitelist()
    {
        return (List<String>) prop("extWhitelist", null);
    }

    public int getMaxFiles()
    {
        return integer("maxFiles", 0);
    }

    public int totalAttachments()
    {
        return getExistingAttachments().size();
    }

    public void addAttachment(String fileName, byte[] data)
    {
        List<UploadFile> files = getExistingAttachments();
        files.add(new UploadFile(data, fileName));
        storeFiles(files);
    }

    public void removeAttachment(String attachmentId)
    {
        List<UploadFile> files = getExistingAttachments();
        for (UploadFile f : files)
        {
            if (f.getId().equals(attachmentId))
            {
                files.remove(f);
                break;
            }
        }
        storeFiles(files);
    }
}
