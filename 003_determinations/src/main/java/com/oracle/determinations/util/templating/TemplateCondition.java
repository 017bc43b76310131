/*
 * Immutable comparison of a left and a right expression string under a TemplateOperator; the
 * constructor takes the operator first.
 */
package com.oracle.determinations.util.templating;

public class TemplateCondition 
{

	private final String mLeftExpression;
	private final TemplateOperator mOperator;
	private final String mRightExpression;
	
	TemplateCondition(TemplateOperator comparisonType, String expLeft, String expRight)
	{
		mLeftExpression = expLeft;
		mOperator = comparisonType;
		mRightExpression = expRight;
	}
	
	String getLeftExpression() { return mLeftExpression; }
	TemplateOperator getOperator() { return mOperator; }
	String getRightExpression() { return mRightExpression; }
	
}
