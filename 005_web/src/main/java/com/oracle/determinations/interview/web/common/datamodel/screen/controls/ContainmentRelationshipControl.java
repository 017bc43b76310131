/*
 * Presents the child controls for one entity relationship of a context instance as a web screen
 * group. The constructor copies the relationship name, display settings and button captions from
 * the engine's entity-collect control. It builds the HTML captions by substituting values from the
 * context instance, which it resolves through the screen's interview session. getControls returns
 * a fresh list each call and places an add-button group at the top or the bottom. Static helpers
 * walk the control tree to find errors, warnings and columns that are hidden in every instance.
 */
package com.oracle.determinations.interview.web.common.datamodel.screen.controls;

import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.RelationshipType;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.screens.EntityCollectInterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.interview.web.common.datamodel.screen.NativeScreen;
import com.oracle.determinations.interview.web.common.util.EncodingUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ContainmentRelationshipControl extends LocalEngineGroupControl {
   /**
    * Identifies the context entity instance that owns the relationship; it supplies the entity id
    * and instance name, and it resolves the instance used for caption substitution.
    */
   private InterviewInstanceIdentifier ctx;
   private String rawRelId;
   private String displayStyle;
   private String buttonPosition;
   /**
    * Raw captions are kept next to their HTML-substituted forms, and both are exposed through
    * separate getters.
    */
   private String rawAddButtonText;
   private String rawDeleteButtonText;
   private String htmlAddButtonText;
   private String htmlDeleteButtonText;
   /**
    * Decided once at construction and used only to limit the add button.
    */
   private boolean isOneToOne;
   private boolean showAddRemove = true;
   private int defaultInstances = 0;

   public ContainmentRelationshipControl(InterviewControl ctrl, ControlContainer parent, NativeScreen screen) {
      super(ctrl, parent, screen);
      // The cast needs an EntityCollectInterviewControl, which is the engine type ControlFactory
      // maps to this class.
      EntityCollectInterviewControl containmentCtrl = (EntityCollectInterviewControl)ctrl;
      this.ctx = containmentCtrl.getContext();
      this.rawRelId = containmentCtrl.getRelationship().getName();
      this.displayStyle = containmentCtrl.getDisplayStyle();
      this.buttonPosition = containmentCtrl.getButtonPosition();
      Relationship rel = containmentCtrl.getRelationship();
      this.isOneToOne = rel.getRelationshipType().equals(RelationshipType.ONE_TO_ONE);
      this.showAddRemove = containmentCtrl.showAddRemoveButtons();
      this.rawAddButtonText = containmentCtrl.getRawAddInstanceButtonText();
      this.rawDeleteButtonText = containmentCtrl.getRawRemoveInstanceButtonText();
      // Captions may refer to values of the context instance, so that instance is looked up in the
      // current interview session before substitution.
      EntityInstance subContext = this.ctx.findEntityInstance(this.screen.getInterviewSession());
      this.htmlAddButtonText = EncodingUtils.getHTMLSubstitutedCaption(this.rawAddButtonText, subContext);
      this.htmlDeleteButtonText = EncodingUtils.getHTMLSubstitutedCaption(this.rawDeleteButtonText, subContext);
      this.defaultInstances = containmentCtrl.getBlankInstancesCount();
   }

   public Object getFirstControl() {
      // Returns null, not an exception, when the child list is null or empty.
      return this.controls != null && this.controls.size() != 0 ? this.controls.get(0) : null;
   }

   public boolean hasFirstControl() {
      return this.controls != null && this.controls.size() != 0;
   }

   public List<Control> getInstanceControls() {
      // Gives only the instance children, without the add-button group that getControls adds.
      return Collections.unmodifiableList(this.controls);
   }

   public boolean hasAddButtonGroup() {
      return this.showAddRemove;
   }

   /**
    * Builds a new group on every call, so the add button's enabled state always reflects the
    * children present at that moment; returns null when add/remove buttons are switched off.
    */
   public ButtonGroup getAddButtonGroup() {
      if (!this.hasAddButtonGroup()) {
         return null;
      } else {
         ButtonGroup group = new ButtonGroup(true, "buttons", "", (String)null, new HashMap<>(), this, this.screen);
         if (this.isButtonsRight()) {
            group.setRightAligned(true);
         }

         // The button id is the raw id with a prefix, so a raw id of "rel1" gives
         // "ADDACTION_rel1".
         ButtonControl AddButton = new ButtonControl(true, "ADDACTION_" + this.getRawId(), this.rawAddButtonText, this.htmlAddButtonText, this.getTextStyle(), new HashMap<>(), this, this.screen, "owd-add");
         boolean addEnabled = true;
         // a one-to-one relationship allows at most one instance
         if (this.isOneToOne) {
            // Only EntityInstanceControlGroup children are counted, so other kinds of child never
            // disable the add button.
            int instanceCount = 0;

            for(int i = 0; i < this.controls.size(); ++i) {
               Object oCtrl = this.controls.get(i);
               if (oCtrl instanceof EntityInstanceControlGroup) {
                  ++instanceCount;
               }
            }

            if (instanceCount > 0) {
               addEnabled = false;
            }
         }

         AddButton.setEnabled(addEnabled);
         group.addControl(AddButton);
         return group;
      }
   }

   @Override
   public List<Control> getControls() {
      // Copies the list so that inserting the button group leaves this.controls unchanged.
      List<Control> ctrls = new ArrayList<>(this.controls);
      ButtonGroup group = this.getAddButtonGroup();
      if (group != null) {
         // With a position of "TR" the group goes first in the list and is right-aligned; any
         // first character other than 'T' appends it at the end.
         if (this.isButtonsTop()) {
            ctrls.add(0, group);
         } else {
            ctrls.add(group);
         }
      }

      return Collections.unmodifiableList(ctrls);
   }

   public String getDisplayStyle() {
      // A null style falls back to "portrait", and other values are lower-cased, so "Tabular"
      // gives "tabular".
      return this.displayStyle == null ? "portrait" : this.displayStyle.toLowerCase();
   }

   public String getRawEntityId() {
      return this.ctx.getEntityId();
   }

   public String getRawEntityInstanceName() {
      return this.ctx.getInstanceName();
   }

   public String getRawRelationshipId() {
      return this.rawRelId;
   }

   public boolean isShowAddRemove() {
      return this.showAddRemove;
   }

   // first character of the button position is the vertical placement
   public boolean isButtonsTop() {
      // Needs a non-null position of at least one character, or this call throws.
      return this.buttonPosition.charAt(0) == 'T';
   }

   // second character of the button position is the horizontal placement
   public boolean isButtonsRight() {
      // Needs at least two characters, so a one-letter position throws here.
      return this.buttonPosition.charAt(1) == 'R';
   }

   public boolean colAlwaysHidden(int controlIdx) {
      return isColAlwaysHidden(this, controlIdx);
   }

   /**
    * Returns true only if the control at idx is always hidden in every instance group, and also
    * returns true when there are no instances. Every child is cast to EntityInstanceControlGroup.
    * An index below zero, or one past the end of any instance's control list, throws
    * IllegalArgumentException. For example, with three instances and idx 2, a column that is
    * hidden in the first two instances but not in the third gives false.
    */
   static boolean isColAlwaysHidden(LocalEngineGroupControl entityInstanceContainer, int idx) {
      if (idx < 0) {
         throw new IllegalArgumentException("control index must be greater than 0");
      } else {
         for(int i = 0; i < entityInstanceContainer.controls.size(); ++i) {
            EntityInstanceControlGroup entInstCtrl = (EntityInstanceControlGroup)entityInstanceContainer.controls.get(i);
            List<Control> controls = entInstCtrl.getControls();
            if (idx >= controls.size()) {
               throw new IllegalArgumentException("control index must be less than " + controls.size());
            }

            Control ctrl = controls.get(idx);
            if (!ctrl.isAlwaysHidden()) {
               return false;
            }
         }

         return true;
      }
   }

   public String getRawAddButtonText() {
      return this.rawAddButtonText;
   }

   public String getRawDeleteButtonText() {
      return this.rawDeleteButtonText;
   }

   public String getAddButtonText() {
      return this.htmlAddButtonText;
   }

   public String getDeleteButtonText() {
      return this.htmlDeleteButtonText;
   }

   public int getBlankInstancesCount() {
      return this.defaultInstances;
   }

   public boolean errorsInInstances() {
      return errorsInControl(this);
   }

   /**
    * Returns true if the control itself has errors; otherwise it recurses into the children of any
    * ControlContainer. For this class those children include the add-button group. Once a child
    * reports an error, the short-circuiting || skips recursion into the remaining children. A leaf
    * with no messages gives false.
    */
   static boolean errorsInControl(Control control) {
      if (control.getErrorMessages().size() > 0) {
         return true;
      } else {
         boolean childErrors;
         if (control instanceof ControlContainer) {
            childErrors = false;

            Iterator<Control> controlIter = ((ControlContainer)control).getControls().iterator();
            while (controlIter.hasNext()) {
               Control childControl = controlIter.next();
               childErrors = childErrors || errorsInControl(childControl);
            }

            return childErrors;
         } else {
            childErrors = false;
            return childErrors;
         }
      }
   }

   public boolean warningsInInstances() {
      return warningsInControl(this);
   }

   /**
    * Mirrors errorsInControl for warning messages, with the same recursion and short-circuit
    * behaviour.
    */
   static boolean warningsInControl(Control control) {
      if (control.getWarningMessages().size() > 0) {
         return true;
      } else {
         boolean childWarnings;
         if (control instanceof ControlContainer) {
            childWarnings = false;

            Iterator<Control> controlIter = ((ControlContainer)control).getControls().iterator();
            while (controlIter.hasNext()) {
               Control childControl = controlIter.next();
               childWarnings = childWarnings || warningsInControl(childControl);
            }

            return childWarnings;
         } else {
            childWarnings = false;
            return childWarnings;
         }
      }
   }

   /**
    * Tells callers that this control is a container of entity instance groups.
    */
   public boolean isInstanceGroupControl() {
      return true;
   }
}
