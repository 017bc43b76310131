/*
 * Wraps an engine input control for a native screen. At construction it takes a snapshot of the
 * control's context, attribute, current value and default value. For list-style inputs it also
 * builds ListItem options keyed by their formatted value. Display getters return HTML-encoded
 * forms of the formatted strings, and show the default when no value is set and the control is
 * editable. Submitted form parameters, keyed by the control's raw id, come back in two ways:
 * populateValue updates this wrapper for redisplay, while mapValues writes the parsed value into
 * the matching control of a given InterviewScreen. toObjectValue is the parser both of them share.
 */
package com.oracle.determinations.interview.web.common.datamodel.screen.controls;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Formatter;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.engine.xds.AttributeValueXmlUtils;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.screens.ConstantExpression;
import com.oracle.determinations.interview.engine.screens.ControlState;
import com.oracle.determinations.interview.engine.screens.InputInterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewScreen;
import com.oracle.determinations.interview.engine.screens.ListOption;
import com.oracle.determinations.interview.web.common.datamodel.screen.NativeScreen;
import com.oracle.determinations.interview.web.common.exceptions.error.ControlValueFormatError;
import com.oracle.determinations.interview.web.common.exceptions.error.CurrencyValueFormatError;
import com.oracle.determinations.interview.web.common.exceptions.error.DateTimeValueFormatError;
import com.oracle.determinations.interview.web.common.exceptions.error.DateValueFormatError;
import com.oracle.determinations.interview.web.common.exceptions.error.NumberValueFormatError;
import com.oracle.determinations.interview.web.common.exceptions.error.TimeValueFormatError;
import com.oracle.determinations.interview.web.common.util.EncodingUtils;
import com.oracle.determinations.interview.web.v2_0.exceptions.WebInterviewException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class LocalEngineAttributeInputControl
    extends LocalEngineControl
    implements AttributeInputControl
{

    InterviewInstanceIdentifier ctx;

    Attribute attr;

    /**
     * Null when the engine control has no option list. Otherwise it is built in the constructor or
     * replaced by setListItems, and a blank item may be inserted at index 0.
     */
    List<ListItem> listOptions = null;

    /**
     * Kept in step with listOptions. If two options share a formatted value, both stay in the list
     * but only the later one stays in this map.
     */
    Map<String, ListItem> valToListItem = null; // Map of formattedValue to ListItem instance.

    /**
     * Raw engine value; null means no value is set, which makes the display getters fall back to
     * the default. After populateValue it holds the unparsed string if parsing threw.
     */
    Object val = null;

    /**
     * Display text for val: the option's display text for list controls, the formatter output
     * otherwise, or the raw submitted string after populateValue.
     */
    String formattedVal = null;

    Object defaultVal = null;

    String formattedDefaultVal = null;

    Formatter formatter;

    /**
     * The key actually submitted for the current value: the option's formatted value for list
     * controls, or the same text as formattedVal for free-entry controls.
     */
    String formattedActualValue = null;

    /**
     * Raw submitted key of the selected option. Only populateValue sets it, for selection inputs;
     * it stays empty until then and becomes null when the key matched no option.
     */
    String listOptVal = "";

    final InputInterviewControl inCtrl;

    /**
     * Standard constructor.
     *
     * @param ctrl The Interview Engine control.
     */
    protected LocalEngineAttributeInputControl(InterviewControl ctrl,
                                               ControlContainer parent,
                                               NativeScreen screen)
    {
        super(ctrl, parent, screen);
        // The cast requires every control passed here to be an InputInterviewControl; any other
        // type throws ClassCastException.
        this.inCtrl = (InputInterviewControl)ctrl;
        this.ctx = this.inCtrl.getContext();
        this.defaultVal = this.inCtrl.getDefaultValue();
        this.val = this.inCtrl.getValue();
        this.attr = this.inCtrl.getAttribute();
        this.formatter = screen.getSessionContext().getFormatter();

        // With a dynamic option filter every option is taken, not only the currently filtered
        // ones; otherwise only the current options are used.
        List<ListOption> opts = inCtrl.getOptionFilter() != null
            && inCtrl.getOptionFilter().isDynamic() ? inCtrl.getAllListOptions() :
            inCtrl.getCurrentListOptions();

        if (opts != null)
        {
            this.listOptions =
                new ArrayList<ListItem>(inCtrl.getCurrentListOptions().size());
            this.valToListItem =
                new HashMap<String, ListItem>(this.listOptions.size());

            // Records whether some option already acts as the blank choice, so the extra blank
            // item after the loop is not added twice.
            boolean uncertainFound = false;

            for (ListOption option : opts)
            {
                Object optionValue = option.getValue();

                // Each tree level adds four non-breaking spaces, so an option at node depth 2 gets
                // eight before its text. Radio button lists stay flat.
                String indent = "";

                // We do not indent if the list is a radio button list.
                if(!inCtrl.getInputType().equals("Radiobutton"))
                {
                    for (int i = 0; i < option.getNodeDepth(); i++)
                        indent += "\u00a0\u00a0\u00a0\u00a0";
                }

                String optionDisplayText = indent + option.getDisplayText();
                // The formatted value becomes the option's map key and the value the page submits.
                // It is empty for Uncertain, a fixed marker string for empty-string options, and
                // otherwise the XML string form of the value in the rulebase's time zone.
                String formattedValue = null;

                // Uncertain is matched by identity with the shared instance. A radio list drops
                // this option when its optional-if rule is a constant expression and the default
                // state is not OPTIONAL; in every other case it gets an empty key and counts as
                // the blank choice.
                if (optionValue == Uncertain.INSTANCE)
                {
                    // In list this is the blank option, in radio it could also be used as the
                    // selectable choice for Uncertain.
                    if ((inCtrl.getInputType().equals("Radiobutton")
                        && inCtrl.getControlStateRule().getOptionalIfExpression() instanceof ConstantExpression
                        && inCtrl.getControlStateRule().getDefaultState() != ControlState.OPTIONAL))
                        continue;

                    formattedValue = "";

                    uncertainFound = true;
                }
                // If value is an Empty String this represents the blank value which is defaulted to the value as Boolean
                // types do not have a blank value.
                else if (optionValue.equals(""))
                {
                    // An empty-string option counts as the blank choice only when the attribute
                    // has no enumeration and its value type is 2. Its marker key keeps it apart
                    // from the Uncertain option's empty key.
                    uncertainFound = uncertainFound ||
                        attr.hasEnumeration() == false && attr.getValueType() == 2;
                    formattedValue = "<!@?opa-blank?@!>";
                }
                else
                    formattedValue =
                        AttributeValueXmlUtils.toXmlString(optionValue,
                                                           attr.getValueType(),
                                                           attr.getEntity().getRulebase().getTimeZone());

                // Picks the display text for the current value. When no value is set, the
                // Uncertain option counts as selected. If several options match, the last one
                // wins.
                if (optionValue.equals(this.val) || (this.val == null &&
                                                     optionValue == Uncertain.INSTANCE))
                {
                    formattedVal = optionDisplayText;
                    formattedActualValue = formattedValue;
                }
                // The default is chosen the same way. The Uncertain fallback applies only while
                // val is null and no earlier option has already been taken as the default.
                if (optionValue.equals(this.defaultVal) ||
                    (this.val == null && this.formattedDefaultVal == null &&
                     optionValue == Uncertain.INSTANCE))
                {
                    formattedDefaultVal = optionDisplayText;
                }
                // The display text is stored both raw and HTML-encoded, and visibility is copied
                // from the engine option.
                ListItem item =
                    new ListItem(optionValue, formattedValue, optionDisplayText,
                                 EncodingUtils.htmlEncode(optionDisplayText),
                                 option.isVisible());
                listOptions.add(item);
                valToListItem.put(formattedValue, item);

            }

            // For list boxes and drop down lists we add the blank option to allow the 
            // user to clear their selection.  This is not required for radio buttons as
            // there is no default selection so the blank option is not applicable.

            if (!uncertainFound && !inCtrl.getInputType().equals("Radiobutton"))
            {
                // Non-radio lists without a blank choice get one at the front. It carries an
                // empty-string value for value type 2 and Uncertain otherwise, and is registered
                // under its formatted value so a submitted blank maps back to it.
                ListItem item = null;
                if (inCtrl.getValueType() == 2)
                    item = new ListItem("", "", "", "", true);
                else
                    item = new ListItem(Uncertain.INSTANCE, "", "", "",
                                        true);
                listOptions.add(0, item);
                valToListItem.put(item.getRawFormattedValue(), item);
            }
        }
        else
        {
            // Free-entry controls have no option list, so the value and default are formatted
            // directly. Uncertain shows as an empty string, and null leaves the text null, which
            // the getters turn into "".
            if (val == Uncertain.INSTANCE)
                formattedVal = "";
            else if (val != null)
                formattedVal =
                    formatter.format(inCtrl.getValueType(), val, attr, null);

            formattedActualValue = formattedVal;

            if (defaultVal == Uncertain.INSTANCE)
                formattedDefaultVal = "";
            else if (defaultVal != null)
                formattedDefaultVal = formatter.format(inCtrl.getValueType(),
                                                       defaultVal, attr, null);
        }
    }


    /**
     * HTML-encoded for output; returns "" when nothing was selected or formatted.
     */
    public String getActualValue()
    {
        return formattedActualValue != null ?
               EncodingUtils.htmlEncode(formattedActualValue) : "";
    }

    public String getRawFormattedActualValue()
    {
        return formattedActualValue != null ? formattedActualValue : "";
    }

    public String getRawEntityId()
    {
        return this.ctx.getEntityId();
    }

    public String getRawEntityInstanceName()
    {
        return this.ctx.getInstanceName();
    }

    public String getRawAttributeId()
    {
        return this.attr.getName();
    }

    public Attribute getAttr()
    {
        return this.attr;
    }

    public String getHintText()
    {
        return EncodingUtils.htmlEncode(getRawHintText());
    }

    public String getRawHintText()
    {
        return inCtrl.getHintText();
    }

    /**
     * Calls length() on the engine's hint text, so that text must not be null.
     */
    public boolean showHintText()
    {
        return getRawHintText().length() > 0;
    }

    public List<ListItem> getListOptions()
    {
        return listOptions;
    }

    public String getInputType()
    {
        return inCtrl.getInputType();
    }

    /**
     * Only these four input type names count as selections. For them, toObjectValue looks the
     * submitted value up in the option map instead of parsing it.
     */
    public boolean isSelectionInput()
    {
        return inCtrl.getInputType() != null &&
            (inCtrl.getInputType().equals("Dropdown") ||
             inCtrl.getInputType().equals("Listbox") ||
             inCtrl.getInputType().equals("Radiobutton") ||
             inCtrl.getInputType().equals("searching-combo"));
    }

    /**
     * Utility method to retrieve an object with the correct type for this control instance from a formatted String
     * value.
     *
     * @param stringValue - a formatted String representation of an object value as displayed by the control.
     *
     * @return Object instance - null if the value cannot be parsed.
     */
    protected Object toObjectValue(String stringValue)
    {
        // Selection inputs map the submitted key back to the option's raw value, giving null for
        // an unknown key. Other inputs give null for null and Uncertain for "". Anything else goes
        // to the formatter's parse, whose exceptions the callers catch.
        if (isSelectionInput())
            return valToListItem.containsKey(stringValue) ?
                   valToListItem.get(stringValue).getRawValue() : null;
        else if (stringValue == null)
            return null;
        else if (stringValue.length() == 0)
            return Uncertain.INSTANCE;
        else
            return formatter.parse(attr.getValueType(), stringValue, attr);
    }

    /**
     * When no value is set and the control is editable, the default is shown instead. A read-only
     * control always shows its own value, even when that value is empty.
     */
    public String getDisplayValue()
    {
        return this.val == null && !this.isReadOnly() ? getDefaultValue() :
               getValue();
    }

    public Object getRawDisplayValue()
    {
        return this.val == null && !this.isReadOnly() ? getRawDefaultValue() :
               getRawValue();
    }

    public String getDefaultValue()
    {
        return this.formattedDefaultVal != null ?
               EncodingUtils.htmlEncode(this.formattedDefaultVal) : "";
    }

    public Object getRawDefaultValue()
    {
        return this.defaultVal;
    }

    public String getValue()
    {
        return this.formattedVal != null ?
               EncodingUtils.htmlEncode(this.formattedVal) : "";
    }

    public Object getRawValue()
    {
        return this.val;
    }

    public boolean isReadOnly()
    {
        return this.inCtrl.isReadOnly();
    }

    public boolean isMandatory()
    {
        return this.inCtrl.isMandatory();
    }

    /**
     * Updates only this wrapper, not the engine, so the page can be redrawn with what the user
     * entered. A parse failure keeps the raw string as the value instead of throwing, and
     * formattedVal always becomes the submitted string. Missing parameters change nothing.
     */
    public void populateValue(Map<String, String> inputParams)
    {
        if (inputParams.containsKey(super.getRawId()))
        {
            String rawVal = inputParams.get(super.getRawId());
            try
            {
                this.val = toObjectValue(rawVal);
                // Records the submitted key only when it matched an option.
                if (isSelectionInput())
                    listOptVal = this.val != null ? rawVal : null;
            }
            catch (Exception ex)
            {
                this.val = rawVal;
            }

            this.formattedVal = rawVal;
        }
    }

    /**
     * Writes into the control of iScreen that has the same raw id, not into the control this
     * wrapper was built from. If there is no such control, getMatchingInputControl throws
     * WebInterviewException.
     */
    public void mapValues(InterviewScreen iScreen,
                          Map<String, String> inputParams)
    {
        // If the input field was not set, then it has not been rendered to the screen or have not been changed.
        if (inputParams.containsKey(this.getRawId()))
        {
            InputInterviewControl ctrlInst =
                getMatchingInputControl(getRawId(), iScreen);
            String rawVal = inputParams.get(this.getRawId());
            try
            {
                // Any exception from parsing or from setValue becomes a format error chosen by
                // this object's type, with the first matching check winning. For example, a failed
                // parse on a NumberInputControl throws NumberValueFormatError, and types without a
                // specific error get ControlValueFormatError.
                Object value = toObjectValue(rawVal);
                ctrlInst.setValue(value);
            }
            catch (Exception ex)
            {
                if (this instanceof DateInputControl)
                    throw new DateValueFormatError((DateInputControl)this,
                                                   rawVal, this.formatter);
                else if (this instanceof DateTimeInputControl)
                    throw new DateTimeValueFormatError((DateTimeInputControl)this,
                                                       rawVal,
                                                       this.formatter);
                else if (this instanceof TimeOfDayInputControl)
                    throw new TimeValueFormatError((TimeOfDayInputControl)this,
                                                   rawVal, this.formatter);
                else if (this instanceof CurrencyInputControl)
                    throw new CurrencyValueFormatError((CurrencyInputControl)this,
                                                       rawVal,
                                                       this.formatter);
                else if (this instanceof NumberInputControl)
                    throw new NumberValueFormatError((NumberInputControl)this,
                                                     rawVal, this.formatter);
                else
                    throw new ControlValueFormatError(this, rawVal);
            }
        }
    }

    /**
     * Set the list items of the control.
     *
     * @param opts List<ListItem> instance containing all selection options.
     */
    void setListItems(List<ListItem> opts)
    {
        // Replaces the constructor's options and rebuilds the lookup map. The formatted value and
        // default strings are not recomputed, and the list is kept by reference, so later changes
        // to it show through getListOptions.
        listOptions = opts;
        valToListItem =
                new HashMap<String, ListItem>(listOptions.size());

        for (ListItem item : listOptions)
        {
            this.valToListItem.put(item.getRawFormattedValue(), item);
        }
    }

    static InputInterviewControl getMatchingInputControl(String id,
                                                         InterviewScreen iScreen)
    {
        // The cast requires the control found under this id to be an input control.
        InputInterviewControl ctrlInst =
            (InputInterviewControl)iScreen.findControl(id);

        if (ctrlInst == null)
            throw new WebInterviewException("Could not find matching control instance for control: " +
                                            id);

        return ctrlInst;

    }

    public String getRawCommentaryTarget()
    {
        return "attribute/" + getRawAttributeId();
    }

    /**
     * Compares against the displayed value, so the default counts as selected when no value is
     * set. An unset or Uncertain value matches the empty-string code for non-enumerated attributes
     * of value type 2, as the constructor's blank item does, and matches Uncertain otherwise.
     */
    public boolean isSelectedCodeValue(Object codeValue)
    {
        Object val = getRawDisplayValue();
        if (val == null || val == Uncertain.INSTANCE)
            return !attr.hasEnumeration() && attr.getValueType() == 2 ?
                codeValue.equals("") : Uncertain.INSTANCE.equals(codeValue);
        else
            return val.equals(codeValue);
    }

    public String getSelectedCodeValue()
    {
        return listOptVal;
    }


    public final boolean isAttributeInput()
    {
        return true;
    }

    /**
     * Removing the entry makes later populateValue and mapValues calls skip this control.
     */
    public void purgeValue(Map<String, String> params)
    {
        params.remove(this.getRawId());
    }

    /**
     * Get the output style for the control tag.
     * @return String containing the CSS style.
     */
    public String getOuterStyle()
    {
        // Adds a class per input type. For example, "Dropdown" gives "control-item
        // opm-control-item-dropdown".
        return super.getOuterStyle() + " opm-control-item-" + getInputType().toLowerCase();
    }
}
