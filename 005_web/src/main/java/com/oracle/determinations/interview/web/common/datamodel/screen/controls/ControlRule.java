/*
 * Converts an engine ControlStateRule into a web-side snapshot: the target control's id, its
 * current and default state, and its hide, optional and read-only conditions as ControlExpression
 * objects. build resolves web controls through the map it is given, keyed by engine control id, so
 * that map must hold the rule's control and every attribute control its expressions name. Each
 * expression is either a constant evaluated to "true" or "false", or a comparison on one attribute
 * input control with its operands rendered as strings.
 */
package com.oracle.determinations.interview.web.common.datamodel.screen.controls;

import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.engine.xds.AttributeValueXmlUtils;
import com.oracle.determinations.interview.engine.screens.ClientEvalExpression;
import com.oracle.determinations.interview.engine.screens.ConstantExpression;
import com.oracle.determinations.interview.engine.screens.ControlState;
import com.oracle.determinations.interview.engine.screens.ControlStateRule;
import com.oracle.determinations.interview.engine.screens.StateExpression;

import java.util.ArrayList;
import java.util.HashMap;

public class ControlRule {
   private String ctrlId;
   private ControlExpression hideIfExpression;
   private ControlExpression optionalIfExpression;
   private ControlExpression readOnlyIfExpression;
   private ControlState currentState;
   private ControlState defaultState;

   public String getControlId() {
      return this.ctrlId;
   }

   public ControlState getCurrentState() {
      return this.currentState;
   }

   public ControlState getDefaultState() {
      return this.defaultState;
   }

   public ControlExpression getHideIfExpression() {
      return this.hideIfExpression;
   }

   public ControlExpression getOptionalIfExpression() {
      return this.optionalIfExpression;
   }

   public ControlExpression getReadOnlyIfExpression() {
      return this.readOnlyIfExpression;
   }

   public static ControlRule build(ControlStateRule rule, HashMap<String, Control> ctrlsById) {
      ControlRule ctrlRule = new ControlRule();
      // The mapped control must be a LocalEngineControl, and a missing id leaves ctrl null so the
      // next line throws.
      LocalEngineControl ctrl = (LocalEngineControl)ctrlsById.get(rule.getControl().getId());
      ctrlRule.ctrlId = ctrl.getId();
      // The current state comes from the engine control, while the default state comes from the
      // rule.
      ctrlRule.currentState = ctrl.getInterviewControl().getControlState();
      ctrlRule.defaultState = rule.getDefaultState();
      ctrlRule.hideIfExpression = createExpr(rule.getHideIfExpression(), ctrlsById);
      ctrlRule.readOnlyIfExpression = createExpr(rule.getReadOnlyIfExpression(), ctrlsById);
      ctrlRule.optionalIfExpression = createExpr(rule.getOptionalIfExpression(), ctrlsById);
      return ctrlRule;
   }

   private static ControlExpression createExpr(StateExpression expr, HashMap<String, Control> ctrlById) {
      ControlExpression ctrlExpr = new ControlExpression();
      // Any expression that is not a ConstantExpression is cast to ClientEvalExpression.
      if (expr instanceof ConstantExpression) {
         ctrlExpr.isConstant = true;
         // A constant is evaluated now and stored as a string, so nothing is left to evaluate
         // later.
         ctrlExpr.constResult = expr.evaluate() ? "true" : "false";
      } else {
         ClientEvalExpression boolExpr = (ClientEvalExpression)expr;
         ctrlExpr.isConstant = false;
         // The control named by the expression must map to a LocalEngineAttributeInputControl.
         LocalEngineAttributeInputControl attrCtrl = (LocalEngineAttributeInputControl)ctrlById.get(boolExpr.getAttributeInputControl().getId());
         ctrlExpr.attrCtrlId = attrCtrl.getId();
         ctrlExpr.exprType = boolExpr.getExpression().getExprType().toString();
         ctrlExpr.exprOp = boolExpr.getExpression().getOp().toString();
         // The attribute's value type is stored for the expression and is also used below to
         // format each operand.
         ctrlExpr.valueType = attrCtrl.getAttr().getValueType();
         ctrlExpr.exprVals = new ArrayList<>();

         // Operands keep their order. Null stays null, Uncertain becomes the empty string, an
         // empty string becomes the marker below, and any other value becomes text.
         for(Object o : boolExpr.getExpression().getValues()) {
            if (o == null) {
               ctrlExpr.exprVals.add(null);
            } else if (o == Uncertain.INSTANCE) {
               ctrlExpr.exprVals.add("");
            } else if (o.equals("")) {
               // marker for an explicitly blank value, distinct from uncertain
               ctrlExpr.exprVals.add("<!@?opa-blank?@!>");
            } else {
               // Formats the value as XML text according to the attribute's value type and its
               // rulebase's time zone.
               ctrlExpr.exprVals.add(AttributeValueXmlUtils.toXmlString(o, attrCtrl.getAttr().getValueType(), attrCtrl.getAttr().getEntity().getRulebase().getTimeZone()));
            }
         }
      }

      return ctrlExpr;
   }
}
