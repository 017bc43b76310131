/*
 * Represents one entity instance on a screen as a group of child controls. When its parent is a
 * containment relationship, the group gets an instance field name made from the parent id and the
 * instance name. When the parent shows add and remove actions, getControls appends a delete button
 * group. The remaining methods expose the instance name, entity id, display style and whether any
 * child has messages.
 */
package com.oracle.determinations.interview.web.common.datamodel.screen.controls;

import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.screens.EntityInstanceInterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.interview.web.common.datamodel.screen.NativeScreen;
import com.oracle.determinations.interview.web.common.util.EncodingUtils;
import com.w3c.encoding.URLUTF8Encoder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class EntityInstanceControlGroup extends LocalEngineGroupControl {
    /**
     * Instance identifier from the engine control; it supplies the instance name and entity id.
     */
    private InterviewInstanceIdentifier ctx;
    /**
     * Null unless the parent is a ContainmentRelationshipControl. For example a parent id "rel1"
     * and an instance "child3" give "ENTITY_INSTANCE_rel1^child3".
     */
    private String instFieldName = null;

    /**
     * Default constructor
     * @param ctrl
     * @param parent
     * @param screen the parent screen
     */
    public EntityInstanceControlGroup(InterviewControl ctrl, ControlContainer parent, NativeScreen screen) {
        super(ctrl, parent, screen);
        this.ctx = ((EntityInstanceInterviewControl)ctrl).getContext();

        if (parent instanceof ContainmentRelationshipControl) {
            instFieldName = "ENTITY_INSTANCE_" +
                ((ContainmentRelationshipControl)parent).getRawId() + "^" + getRawEntityInstanceName();
        }
    }

    public List<Control> getControls() {
        // The inherited list is copied so the delete group can be appended without changing the
        // underlying children.
        List<Control> ctrls = new ArrayList<Control>(super.getControls());
        if (parent instanceof ContainmentRelationshipControl &&
            ((ContainmentRelationshipControl)parent).isShowAddRemove()) {

            // An empty or missing button text falls back to the "delete-instance-text" message,
            // and to "remove" when that message is missing too.
            String deleteText = ((ContainmentRelationshipControl)parent).getDeleteButtonText();
            if (deleteText == null || deleteText.length() == 0)
                deleteText = screen.getSessionContext().getMessageService().getAllMessageProperties().getString(
                    "delete-instance-text", "remove");

            // A new button group is built on every call, so callers get a fresh delete button each
            // time. The button id is "DELETEACTION_" followed by this group's raw id.
            ButtonGroup group = new ButtonGroup(true, "", "group", "", new HashMap<String,String>(), this, screen);

            group.addControl(new ButtonControl(true, "DELETEACTION_" + super.getRawId(),
                ((ContainmentRelationshipControl)parent).getRawDeleteButtonText(), deleteText, "",
                new HashMap<String,String>(), this, screen, "owd-remove"));

            ctrls.add(group);
        }
        return Collections.unmodifiableList(ctrls);
    }

    public boolean hasChildMessages() {
        // Only the inherited children are checked, so the appended delete group never counts.
        for (Control ctrl : super.getControls()) {
            if (ctrl.getErrorMessages().size() > 0 || ctrl.getWarningMessages().size() > 0)
                return true;
        }
        return false;
    }

    /**
     * @return the entity instance name identifying the bean
     */
    public String getEntityInstanceName() {
        return EncodingUtils.htmlEncode(ctx.getInstanceName());
    }

    public String getRawEntityInstanceName() {
        return ctx.getInstanceName();
    }
    
    public String getRawEntityId() {
        return ctx.getEntityId();
    }

    /**
     * @return The preferred style of display for this group
     */
    public String getDisplayStyle() {

        String result = "landscape";
        // The "__display-style" property overrides the default and is lower-cased; for example
        // "Portrait" gives "portrait". Without the property the style is "landscape".
        if (getProperties().containsKey("__display-style"))
            result = getProperties().get("__display-style").toLowerCase();

        return result;
    }

    public String getInstanceFieldName() {
        // URL-encodes the field name when there is one, and returns null otherwise.
        return instFieldName != null ? URLUTF8Encoder.encode(instFieldName) : null;
    }
    public String getInstFieldRawName(){
        return instFieldName;
    }
}
