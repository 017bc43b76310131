/*
 * Comparison and logical operators a TemplateCondition can hold, plus INVALID.
 */
package com.oracle.determinations.util.templating;

public enum TemplateOperator 
{
	INVALID,
	GREATER_THAN,
	GREATER_THAN_EQUAL,
	EQUAL,
	LESS_THAN,
	LESS_THAN_EQUAL,
	LOGIC_AND,
	LOGIC_OR,
	LOGIC_NOT,
	NOT_EQUAL;
}
