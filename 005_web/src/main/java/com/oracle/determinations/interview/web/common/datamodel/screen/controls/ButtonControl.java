/*
 * Button control whose visibility sets its state to ENABLED or HIDDEN and whose CSS class follows
 * its enabled flag. It returns the HTML text passed in, not the raw text.
 */
package com.oracle.determinations.interview.web.common.datamodel.screen.controls;

import com.oracle.determinations.interview.engine.screens.ControlState;
import com.oracle.determinations.interview.web.common.datamodel.screen.NativeScreen;
import com.oracle.determinations.interview.web.common.util.EncodingUtils;

import java.util.Map;

public class ButtonControl extends  LocalControl implements Control {
    
    protected String cssClass = "submit";
    protected boolean enabled;
    
    public ButtonControl(boolean visible, String rawId, String rawText, String htmlText, String textStyle, Map<String, String> properties, 
            ControlContainer parent, NativeScreen screen, String cssClass) {
        super(visible ? ControlState.ENABLED : ControlState.HIDDEN, rawId, rawText, textStyle, properties, parent, screen);
        this.cssClass = cssClass;
        this.enabled = true;
        this.htmlText = htmlText;
    }

    @Override
    public String getEncodedID() {
        return EncodingUtils.elementIdEncode(rawId);
    }

    /**
     * A disabled button always gets "disabled". An enabled one gets cssClass when that is
     * non-empty, otherwise "button"; the screen's submit button therefore gets "owd-submit".
     */
    public String getButtonClass() {
        String result = "button";
        if (!enabled) {
            result = "disabled";
        } else if (cssClass != null && !cssClass.equals("")) {
            result = cssClass;
        }        
        return result;
    }
    
    public boolean isEnabled() {
        return this.enabled;
    }
    
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    
    @Override
    public String getText() {
        return this.htmlText;
    }

}
