/*
 * Stand-in for the interview engine host: an image on a screen, from a file of the policy model or a URL.
 */
package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.engine.SubstitutionUtils;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.screens.template.ControlTemplate;

/**
 * Image settings come from template properties; the link is substituted only when it and a context
 * instance both exist.
 */
public class ImageInterviewControl extends BaseInterviewControl
{
    public ImageInterviewControl(InterviewScreen screen, InterviewControlContainer parent, ControlTemplate template,
            InterviewInstanceIdentifier context)
    {
        super(screen, parent, template, context);
    }

    public String getImageFileName()
    {
        return str("imageFile", null);
    }

    public String getFileName()
    {
        return getImageFileName();
    }

    public String getImageUrl()
    {
        return str("imageUrl", null);
    }

    public int getControlHeight()
    {
        return integer("controlHeight", 0);
    }

    public HorizontalAlignment getHorizontalAlign()
    {
        return (HorizontalAlignment) prop("horizontalAlign", HorizontalAlignment.LEFT);
    }

    public String getRawLinkAddress()
    {
        return str("linkAddress", null);
    }

    public String getLinkAddress()
    {
        String raw = getRawLinkAddress();
        return raw == null || getContextInstance() == null ? raw : SubstitutionUtils.getSubstitutedText(raw, getContextInstance());
    }

    public boolean openLinkNewWindow()
    {
        return bool("openLinkNewWindow", false);
    }
}
