/*
 * Exposes an engine explanation control as a group. It passes on the control's rule tags and
 * whether to show them, and gives the view HTML and URL encoding helpers. The constructor rejects
 * any other engine control type, and the getters' casts rely on that.
 */
package com.oracle.determinations.interview.web.common.datamodel.screen.controls;

import com.oracle.determinations.engine.RuleTag;
import com.oracle.determinations.interview.engine.screens.ExplanationInterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.interview.web.common.datamodel.screen.NativeScreen;
import com.oracle.determinations.interview.web.common.exceptions.ScreenModelException;
import com.oracle.determinations.interview.web.common.util.EncodingUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

/**
 * @see com.oracle.determinations.interview.web.common.datamodel.screen.controls.GroupControl
 */
public class ExplanationControl extends LocalEngineGroupControl implements GroupControl {
    /**
     * Default constructor
     * @param ctrl
     * @param parent
     * @param screen
     */
    public ExplanationControl(InterviewControl ctrl, ControlContainer parent, NativeScreen screen) {
        super(ctrl, parent, screen);

        if (!(ctrl instanceof ExplanationInterviewControl))
            throw new ScreenModelException("Expected control of type ExplanationInterviewControl");
    }

    /**
     * True whenever a list is returned, even an empty one; only null counts as no tags.
     */
    public boolean hasRuleTags() {
        return getRuleTags() != null;
    }

    public List<RuleTag> getRuleTags() {
        ExplanationInterviewControl ctrl = (ExplanationInterviewControl)super.getInterviewControl();
        return ctrl.getRuleTags();
    }
    
    public boolean getShowRuleTags() {
        ExplanationInterviewControl ctrl = (ExplanationInterviewControl)super.getInterviewControl();
        return ctrl.getShowRuleTags();
    }

    public String htmlEncode(String text) {
        return EncodingUtils.htmlEncode(text);
    }


    /**
     * Encodes text as UTF-8 form data, so a space becomes "+". If the encoding is reported as
     * unsupported, it falls back to HTML encoding.
     */
    public String urlEncode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        }
        catch (UnsupportedEncodingException ex) {
            return htmlEncode(text);
        }
    }
}
