/*
 * Holds one screen condition in plain fields read through getters; ControlRule fills the protected
 * fields directly. Either isConstant is set together with constResult, or an attribute control id,
 * expression type, operator, value type and operand strings describe the comparison.
 */
package com.oracle.determinations.interview.web.common.datamodel.screen.controls;

import java.util.List;

public class ControlExpression {
   protected boolean isConstant;
   protected String constResult;
   protected String exprType = null;
   protected String exprOp = null;
   protected String attrCtrlId;
   protected List<String> exprVals;
   protected byte valueType;

   /**
    * Package-private, so only classes in this package can create expressions.
    */
   ControlExpression() {
   }

   public boolean isConstant() {
      return this.isConstant;
   }

   public String getConstResult() {
      return this.constResult;
   }

   public String getExpressionType() {
      return this.exprType;
   }

   public String getAttributeControlId() {
      return this.attrCtrlId;
   }

   public String getExpressionOperator() {
      return this.exprOp;
   }

   public byte getValueType() {
      return this.valueType;
   }

   public List<String> getExpressionValues() {
      return this.exprVals;
   }
}
