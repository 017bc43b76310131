package com.oracle.determinations.interview.web.common.datamodel.screen.controls;

import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.screens.ConstantExpression;
import com.oracle.determinations.interview.engine.screens.ControlState;
import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.interview.util.RuleSessionUtils;
import com.oracle.determinations.interview.web.common.datamodel.screen.NativeScreen;
import com.oracle.determinations.interview.web.common.util.EncodingUtils;
import com.oracle.determinations.interview.web.v2_0.util.CustomRenderHTMLUtils;
import com.oracle.determinations.util.reflection.ClassUtils;
import com.w3c.encoding.URLUTF8Encoder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Abstract class implementation of the Control interface.  This class uses the
 * underlying Interview Engine to retrieve current control values.
 */
public abstract class LocalEngineControl
    implements Control
{

    /**
     * Static, so disabling custom rendering affects every control in the JVM, not just one screen.
     */
    private static boolean customRenderDisabled;
    
    ControlContainer parent;

    NativeScreen screen;

    InterviewControl iCtrl;

    ArrayList<String> errors = new ArrayList<String>();

    ArrayList<String> warnings = new ArrayList<String>();

    String htmlText;
    
    private final String encodedId;
    
    boolean isEnableDebugger;

    /**
     * Standard constructor.
     *
     * @param ctrl   The Interview Engine control.
     * @param parent The parent of this control, not always the same as the control's parent in
     *               the underlying engine as some engine containers have no control of the
     *               layout of their child controls.
     * @param screen The screen that the control belongs to.
     */
    protected LocalEngineControl(InterviewControl ctrl,
                                 ControlContainer parent,
                                 NativeScreen screen)
    {
        this.parent = parent;
        this.screen = screen;
        this.iCtrl = ctrl;
        // The screen's counter is appended so two rendered copies of one engine control get
        // distinct element ids.
        this.encodedId = EncodingUtils.elementIdEncode(this.iCtrl.getId() + screen.getNextControlCount());
        // A caption set by the user can hold substitutions, which are filled in from the control's
        // substitution context before encoding.
        if (!ctrl.isUserSetCaption())
            this.htmlText = EncodingUtils.htmlEncode(ctrl.getText());
        else
        {
            EntityInstance subCtx = RuleSessionUtils.getSubstitutionContext(ctrl);
            htmlText =
                EncodingUtils.getHTMLSubstitutedCaption(ctrl.getRawText(),
                                                        subCtx);
        }

    }

    /**
     * Get the InterviewControl which this instance represents.
     *
     * @return InterviewControl instance - will never be null.
     */
    public InterviewControl getInterviewControl()
    {
        return iCtrl;
    }

    public InterviewInstanceIdentifier getInstance()
    {
        return iCtrl.getContext();
    }

    public String getId()
    {
        // URL-encoded for use in links, while getRawId gives the unencoded id used as the form
        // parameter key.
        return URLUTF8Encoder.encode(iCtrl.getId());
    }

    public String getRawId()
    {
        return iCtrl.getId();
    }
    
    public String getEncodedID() 
    {
        return this.encodedId;
    }

    public String getText()
    {
        return htmlText;
    }

    public String getRawText()
    {
        return iCtrl.getText();
    }

    public String getProperty(String key, String defaultValue)
    {
        return iCtrl.getProperties().containsKey(key) ? iCtrl.getProperties().get(key) :
            defaultValue;
    }

    public Map<String, String> getProperties()
    {
        return iCtrl.getProperties();
    }

    public ControlContainer getParent()
    {
        return this.parent;
    }

    public NativeScreen getScreen()
    {
        return screen;
    }

    /**
     * Checks only this control's own state. controlOrParentHidden also takes parents into account.
     */
    public boolean isVisible()
    {
        return iCtrl.getControlState() != ControlState.HIDDEN;
    }

    /**
     * Check if this control or any of its parents are hidden.
     *
     * @return boolean
     */
    public boolean controlOrParentHidden()
    {
        return !iCtrl.isVisible();
    }

    /**
     * Check if this control or any of its parents are always hidden.
     *
     * @return boolean
     */
    public boolean isAlwaysHidden()
    {
        // Checks the ancestor chain first, so a container that is always hidden hides all its
        // descendants.
        if (parent instanceof Control && ((Control)parent).isAlwaysHidden())
            return true;
        else
        {
            // Return true is there is a ConstantExpression with a boolean condition (True()) as
            // the default hide rule.
            return iCtrl.getControlStateRule().getHideIfExpression() instanceof ConstantExpression &&
                   ((ConstantExpression)iCtrl.getControlStateRule().getHideIfExpression()).evaluate();
        }
    }

    public List<String> getErrorMessages()
    {
        // Read-only views. Messages can be added only through addErrorMessage and
        // addWarningMessage.
        return Collections.unmodifiableList(this.errors);
    }

    public boolean isInvalid()
    {
        return errors.size() > 0;
    }

    public List<String> getWarningMessages()
    {
        return Collections.unmodifiableList(this.warnings);
    }

    public String getTextStyle()
    {
        return iCtrl.getTextStyle();
    }

    /**
     * Add an error message to this control instance.
     *
     * @param error String instance - not to be null.
     */
    public void addErrorMessage(String error)
    {
        errors.add(error);
    }

    public void addWarningMessage(String warning)
    {
        warnings.add(warning);
    }

    public ControlState getControlState()
    {
        return iCtrl.getControlState();
    }

    public String getControlType()
    {
        return ClassUtils.getShortClassName(this.getClass());
    }

    /**
     * Check if a specific property is set.
     *
     * @param id String instance.
     *
     * @return boolean instance.
     */
    public boolean hasProperty(String id)
    {
        return getProperties().containsKey(id);
    }
    
    public boolean hasCustomRender() 
    {
        if (iCtrl.getRawCustomRenderURL() != null && iCtrl.getRawCustomRenderURL().length() > 0)
        {
            return true;
        }
        return false;
    }
    
    public static void disableCustomControlRender()
    {
        customRenderDisabled = true;
    }
    public String getCustomRenderHTML() 
    {
        if (customRenderDisabled)
        {
            return "";
        }
        else
        {
            return CustomRenderHTMLUtils.getCustomRenderHTML(this);
        }
    }

    public String getOuterStyle()
    {
        return "control-item";
    }

    /**
     * In a horizontal layout, the outer width is the control width plus 50px, so a width of 200
     * gives "250px". Without a set width it falls back to 300px.
     */
    public String getOuterWidth()
    {
        if (getParent() instanceof ContainerControl &&
            ((ContainerControl)getParent()).isHorizontalLayout())
            if (iCtrl.getControlWidth() > 0)
                return (iCtrl.getControlWidth() + 50) + "px";
            else
                return "300px";
        else
            return "100%";
    }

    /**
     * When no width is set, the inner width falls back to 250px, which is the 300px outer fallback
     * minus the same 50px margin.
     */
    public String getInnerWidth()
    {
        if (this.iCtrl.getControlWidth() > 0)
            return this.iCtrl.getControlWidth() + "px";
        else
            return "250px";
    }
    public boolean getIsEnableDebugger()
    {
        return isEnableDebugger;
    }
    public void setIsEnableDebugger(boolean isEnableDebugger)
    {
        this.isEnableDebugger = isEnableDebugger;
    }
}
