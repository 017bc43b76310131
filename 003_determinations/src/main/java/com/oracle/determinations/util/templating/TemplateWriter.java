package com.oracle.determinations.util.templating;

import com.oracle.determinations.util.reflection.ClassWrapper;
import com.oracle.determinations.util.text.StringUtils;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Used to write a VTL template to a Writer, using a predefined Context.
 * 
 */
public class TemplateWriter
{
  // ---------------------------------------------------------------------------
  /**
   * Evaluate a calculation expression.
   * @param left Left portion of the calculation.
   * @param operator Operator.
   * @param right Right portion of the calculation.
   * @param context Context containing the value list to set.
   * @return Returns the result of the calculation.
   */
  private static Object        evaluateCalculation(Object           left,
                                                   char             operator,
                                                   Object           right,
                                                   TemplateContext  context)
    {
    // Convert side values from a string to an actual value
    if (left  instanceof String) left  = evaluateValue(left.toString(), context);
    // Operands arriving as strings are evaluated first; a variable name becomes its value in the
    // context, a digit string becomes an Integer, or a Double when it has a decimal point.
    if (right instanceof String) right = evaluateValue(right.toString(), context);

    switch (operator)
      {
      case '*' :
        // Only matching Integer or Double pairs are computed; mixed types, other types and any
        // other operator all fall through to null. Integer division by zero throws
        // ArithmeticException.
        if ((left instanceof Integer) && (right instanceof Integer))
          return ((Integer)left * (Integer)right);
        else if ((left instanceof Double) && (right instanceof Double))
          return ((Double)left * (Double)right);
        break;
      case '+' :
        if ((left instanceof Integer) && (right instanceof Integer))
          return ((Integer)left + (Integer)right);
        else if ((left instanceof Double) && (right instanceof Double))
          return ((Double) left + (Double) right);
        break;
      case '-' :
        if ((left instanceof Integer) && (right instanceof Integer))
          return ((Integer) left - (Integer) right);
        else if ((left instanceof Double) && (right instanceof Double))
          return ((Double) left - (Double) right);
        break;
      case '/' :
        if ((left instanceof Integer) && (right instanceof Integer))
          return ((Integer) left / (Integer) right);
        else if ((left instanceof Double) && (right instanceof Double))
          return ((Double) left / (Double) right);
        break;
      }  /* switch() */

    return (null);
    }

  // ---------------------------------------------------------------------------
  /**
   * Evaluate a given condition expression.
   * @param condition Condition to evalulate.
   * @param context Context containing any variables to use in the expressions.
   * @return Returns result of the evaluation.
   */
  private static Boolean       evaluateCondition(String          condition,
                                                 TemplateContext context)
    {
    // A null result means the condition has no logical or comparison operator, and it is then
    // evaluated as a plain value at the end.
    TemplateCondition templateCondition = splitCondition(condition);

    if (templateCondition != null)
      {
      TemplateOperator  logic         = templateCondition.getOperator();
      String            lexpression    = templateCondition.getLeftExpression();
      String            rexpression    = templateCondition.getRightExpression();
      Object            lvalue;
      Object            rvalue;

      // Return result of logic operator using recursive calls to this method
      switch (logic)
        {
        case LOGIC_AND :
          // These use Java short-circuit evaluation, so the right side is not evaluated once the
          // left side decides the result.
          return (evaluateCondition(lexpression, context) &&
                  evaluateCondition(rexpression, context));

        case LOGIC_OR  :
          return (evaluateCondition(lexpression, context) ||
                  evaluateCondition(rexpression, context));

        case LOGIC_NOT :
          return (!evaluateCondition(lexpression, context));

        default        :
          // Not a boolean logic operation, so continue
          break;
        }  /* switch() */

      // Get left value calculation value
      lvalue = evaluateValue(lexpression, context);

      // Get right value calculation value
      rvalue = evaluateValue(rexpression, context);
      
      // Sanity checks
      switch (templateCondition.getOperator())
        {
        // Null checks come before the type coercion below, so both values are known to be non-null
        // when compared. Two missing values count as equal, so >= and <= are true for them.
        case EQUAL            :
        case GREATER_THAN_EQUAL       :
        case LESS_THAN_EQUAL          :
          if ((lvalue == null) && (rvalue == null))
            return (true);
          else if ((lvalue == null) || (rvalue == null))
            return (false);
          break;

        case NOT_EQUAL  :
          if ((lvalue == null) && (rvalue == null))
            return (false);
          else if ((lvalue == null) || (rvalue == null))
            return (true);
          break;

        case GREATER_THAN             :
        case LESS_THAN                :
          if ((lvalue == null) || (rvalue == null))
            return (false);
          break;
        default        :
          // Not a comparative operation, so continue
          break;
        }
        
      // Ensure that both expressions are of the same type
      if ((lvalue instanceof String) && (!(rvalue instanceof String)))
        rvalue = rvalue.toString();
      else if ((rvalue instanceof String) && (!(lvalue instanceof String)))
        {
        lvalue = lvalue.toString();
        }

      // Evaluate expression and return result
      switch (templateCondition.getOperator())
        {
        case EQUAL            :
          return (lvalue.equals(rvalue));

        case GREATER_THAN_EQUAL       :
          // Ordered comparisons parse both sides as doubles, so a non-numeric operand throws
          // NumberFormatException.
          return (Double.parseDouble(lvalue.toString()) >=
              Double.parseDouble(rvalue.toString()));

        case LESS_THAN_EQUAL          :
          return (Double.parseDouble(lvalue.toString()) <=
                  Double.parseDouble(rvalue.toString()));

        case GREATER_THAN             :
          return (Double.parseDouble(lvalue.toString()) >
                  Double.parseDouble(rvalue.toString()));

        case LESS_THAN                :
          return (Double.parseDouble(lvalue.toString()) <
                  Double.parseDouble(rvalue.toString()));

        case NOT_EQUAL  :
          return (!lvalue.equals(rvalue));
        default        :
          // Not a comparative operation, so continue
          break;
        }  /* switch() */
      }

    // A plain value is false only when it is null or Boolean false; any other non-null value
    // counts as true.
    Object expressionValue = evaluateValue(condition, context);

    if (expressionValue == null)
      return false;
    
    if (expressionValue.getClass().equals(Boolean.class))
    {
      Boolean bObject = (Boolean)expressionValue;
      return (bObject.booleanValue());
    }

    return true;
    }

  // ---------------------------------------------------------------------------
  /**
   * Evaluate a given expression.
   * @param expression Expression to evalulate.
   * @param context Context containing any variables to use in the expression.
   * @return Returns result of the evaluation.
   */
  private static Object        evaluateOperation(String          expression,
                                                 TemplateContext context)
    {
    // Marks where the current left operand begins; it moves past each parenthesised group once
    // that group has been evaluated.
    int     start     = 0;
    int     found;
    boolean inString  = false;
    boolean inMacro   = false;
    Object  value     = null;

    for (int i = 0; i < expression.length(); i++)
      {
      char c = expression.charAt(i);
      
      if (c == '(')
        {
        // Returns the index of the matching ')' or -1; a group that is unclosed or empty, as in
        // "()", is skipped and the scan goes on.
        found = findSubExpression(expression, i);

        if (found > i + 1)
          {
          String sub = expression.substring(i + 1, found).trim();
          value = evaluateOperation(sub, context);

          i = found;
          start = i + 1;
          }
        }
      else if (!inString && !inMacro && 
               ((c == '+') || (c == '/') ||
                (c == '*') || (c == '-')))
        {
        // An operator found after a group keeps the group's value as the left operand, because the
        // text between start and i is empty.
        if (i > start)
          {
          String left = expression.substring(start, i).trim();

          // Evaluate the left operand
          if (left.length() > 0)
            value = evaluateValue(left, context);
          }

        // Evaluate sub expression on right
        int end = findOperandEnd(expression, i + 1, (c == '+') || (c == '-'));
        Object right = evaluateOperation(expression.substring(i + 1, end).trim(), context);
        // The right side runs up to the next operator that binds no tighter, so '*' and '/' come
        // before '+' and '-' and equal operators group to the left: "2*3+4" is 10, and "8-2-1"
        // is 5.
        value = evaluateCalculation(value, c, right, context);

        if (end == expression.length())
          return (value);

        i = end - 1;
        start = end;
        }
      else if (c == '"')
        inString = !inString;
      else if (c == '{')
        inMacro = true;
      else if (c == '}')
        inMacro = false;
      }  /* for() */

    // When no operator or group produced a value, the whole expression is evaluated as one value.
    if (value == null)
      value = evaluateValue(expression, context);

    return (value);
    }

  // ---------------------------------------------------------------------------
  /**
   * Evaluate a given macro.
   * @param macro         Macro to evaluate.
   * @param context       Context containing any variables to use in the evaluation.
   * @return Returns result of the evaluation.
   */
  private static Object        evaluateMacro(TemplateMacro     macro,
                                             TemplateContext   context)
    {
    ArrayList<Object> arguments = new ArrayList<Object>();

    // Evaluate any embedded macros
    for (TemplateMacro argument : macro.getArguments())
      arguments.add(evaluateMacro(argument, context));

    // No arguments is passed as null rather than as an empty array, which later makes the method
    // lookup use null parameter types.
    Object[] args = (arguments.isEmpty()) ? null : arguments.toArray();
    
    return (evaluateValue(macro.getExpression(), args, context));
    }

  // ---------------------------------------------------------------------------
  /**
   * Evaluate a given expression.
   * @param expression Expression to evaluate.
   * @param context Context containing any variables to use in the expression.
   * @return Returns result of the evaluation.
   */
  private static Object        evaluateValue(String           expression,
                                             TemplateContext  context)
    {
    return (evaluateValue(expression, null, context));
    }

  // ---------------------------------------------------------------------------
  /**
   * Evaluate a given expression.
   * @param expression The expression to evaluate.
   * @param arguments Values to pass to the expression.
   * @param context Context containing any variables to use in the expression.
   * @return Returns result of the evaluation.
   */
  private static Object        evaluateValue(String           expression,
                                             Object[]         arguments,
                                             TemplateContext  context)
    {
    Object value = null;

    // Remove brackets if on last sub-expression in calculation
    if (expression.startsWith("(") && expression.endsWith(")") &&
        (expression.indexOf("(", 1) < 0) &&
        (expression.lastIndexOf(")", expression.length() - 2) < 0))
      expression = expression.substring(1, expression.length() - 1);

    // Handle quoted strings in which sub expressions can occur
    if (expression.startsWith("\"") && expression.endsWith("\""))
      {
      // Get quoted string and remove enclosing quotes
      String result  = expression.substring(1, expression.length() - 1);

      // Find any embedded expressions
      int start;

      // Each ${...} placeholder is replaced by its value. The replace call swaps every copy of
      // that placeholder text, and a null value would throw on toString.
      while ((start = result.indexOf("${")) > -1)
        {
        int end = result.indexOf("}", start);

        // A "${" with no closing brace ends the loop and the rest of the string is kept as
        // written.
        if (end > start)
          {
          String sub      = result.substring(start, end + 1);
          String evaluate = sub;
          Object evalResult  = evaluateOperation(evaluate, context);

          result = result.replace(sub, evalResult.toString());
          }
        else
          break;
        }

      value = result;
      }
    else if (expression.startsWith("$"))
      {
      boolean isBlockExpression = false;
      String  originalExpression = expression;
      
      // If a sub expression, remove starting ${
      if (expression.startsWith("${") && expression.endsWith("}"))
        {
        isBlockExpression = true;
        expression        = expression.substring(2, expression.length() - 1);
        }
      else
        expression = expression.substring(1);
      
      // A dotted path such as "$a.b.size()" is resolved from left to right; the first part must be
      // a key in the context.
      String[] parts    = StringUtils.split(expression, ".");

      // Navigate through the dot operators to resolve the value to use
      for (String part : parts)
        if (value == null)
          // Stop if variable not found
          if (!context.containsKey(part))
            {
            // Restore the variable name if not a block expression, as it is not a variable
            if (!isBlockExpression)
              value = originalExpression;
            break;
            }
          else
            value = context.get(part);
        // Else if within brackets...
        else if (part.endsWith(")"))
          value = evaluateValueForMethod(part, value, arguments);
        // Else if referencing the size of an array
        else if ((value instanceof Object[]) && 
                  part.equals("length"))
          return (((Object[]) value).length);
        else
          {
          // Get reflection wrapper around target object
          ClassWrapper cw = new ClassWrapper(value);

          // If the part represents a field, then get the value of that field
          if (!cw.hasField(part))
            {
            // Else not a field, so assume method and add "get" to start of name and convert first letter to upper case
            String methodName = "get" + StringUtils.toTitleCase(part);
            // A null getter result ends the path, as there is nothing further to resolve.
            value = evaluateValueForMethod(methodName, value, arguments);
            if (value == null)
              break;
            }
          else
            value = cw.invokeField(value, part);
          }
      }
    // Else if a boolean
    else if (expression.equals("true"))
      value = true;
    else if (expression.equals("false"))
      value = false;
    // Else if a number value
    else if ((expression.length() > 0) && 
             (Character.isDigit(expression.charAt(0))) &&
             (Character.isDigit(expression.charAt(expression.length() - 1))))
      {
      if (expression.indexOf('.') > -1)
        value = Double.parseDouble(expression);
      else
        value = Integer.parseInt(expression);
      }

    // Return calculated value
    return (value);
    }

  // ---------------------------------------------------------------------------
  /**
   * Evaluate a given method expression.
   * @param methodName  The expression to evaluate.
   * @param target      The target object to invoke the method against.
   * @param arguments   Values to pass to the expression.
   * @return Returns result of the evaluation.
   */
  private static Object        evaluateValueForMethod(String    methodName,
                                                      Object    target,
                                                      Object[]  arguments)
    {
    ClassWrapper  cw;
    Object        value;

    // If ends with (), then strip brackets as not needed
    if (methodName.endsWith("()"))
      methodName = methodName.substring(0, methodName.length() - 2);

    // Get reflection wrapper around target object
    if (target instanceof Class)
      cw = new ClassWrapper((Class)target);
    else
      cw = new ClassWrapper(target);

    // If arguments are supplied
    Class<?>[] types = null;

    if ((arguments != null) && (arguments.length > 0))
      {
      types = new Class<?>[arguments.length];
      int argIndex = 0;

      // The parameter types come from the runtime classes of the arguments, so a null argument
      // throws here.
      for (Object argument : arguments)
        types[argIndex++] = argument.getClass();
      }

    // A "size" call on an array is answered with its length; any other missing method gives null.
    if (!cw.hasMethod(methodName, types))
      {
      // Special case for the size of an array
      if ((target instanceof Object[]) &&
          (methodName.equals("size")))
        value = (((Object[])target).length);
      else
        value = null;
      }
    else if ((target instanceof Collection) &&
             (methodName.equals("size")))
      value = ((Collection<?>)target).size();
    // Else return the result of invoking the method
    else
      value = cw.invokeMethod(target, methodName, arguments);

    // Return calculated value
    return (value);
    }

  // ---------------------------------------------------------------------------
  /**
   * Return the index of the closing parenthesis for a given expression.
   * @param expression    The expression to evaluate.
   * @param start         The index within the expression to start scanning.
   * @return Returns the found index, or -1 if not found.
   */
  private static int           findSubExpression(String  expression,
                                                 int     start)
    {
    int nested = 0;
    int end;

    for (end = start; end < expression.length(); end++)
      {
      char c = expression.charAt(end);

      // The start must point at the opening parenthesis, since nesting is counted from it. For
      // "a(b(c))" from index 1, the result is 6.
      if (c == '(')
        nested++;
      else if (c == ')')
        if (--nested == 0)
          return (end);
      }  /* for() */

    // Return value
    return (-1);
    }

  // ---------------------------------------------------------------------------
  /**
   * Return the index where the right operand of an operator ends.
   * @param expression    The expression to scan.
   * @param start         The index just after the operator.
   * @param additive      Whether the operator is '+' or '-', whose operand takes in any '*' or '/'.
   * @return Returns the index of the operator ending the operand, or the expression length.
   */
  private static int           findOperandEnd(String  expression,
                                              int     start,
                                              boolean additive)
    {
    boolean inString = false;
    boolean inMacro  = false;

    for (int end = start; end < expression.length(); end++)
      {
      char c = expression.charAt(end);

      if (c == '(')
        {
        int found = findSubExpression(expression, end);

        if (found > end + 1)
          end = found;
        }
      else if (!inString && !inMacro &&
               ((c == '+') || (c == '-') ||
                (!additive && ((c == '*') || (c == '/')))))
        return (end);
      else if (c == '"')
        inString = !inString;
      else if (c == '{')
        inMacro = true;
      else if (c == '}')
        inMacro = false;
      }  /* for() */

    return (expression.length());
    }

  // ---------------------------------------------------------------------------
  /**
   * Split a condition into its operator and operands.
   * @param condition     Condition to translate.
   * @return Returns TemplateCondition object containing operator and operands.
   */
  private static TemplateCondition       splitCondition(String         condition)
    {
    int conditionIndex;

    // Remove brackets as not needed
    if (condition.startsWith("(") && condition.endsWith(")") &&
        (findSubExpression(condition, 0) == condition.length() - 1))
      condition = condition.substring(1, condition.length() - 1).trim();

          // Check for logical AND
          conditionIndex = condition.indexOf("&&");

          if (conditionIndex > -1)
            return splitExpression(condition, conditionIndex, 2, TemplateOperator.LOGIC_AND);
          else
          {
            // Check for logical or
            conditionIndex = condition.indexOf("||");

            if (conditionIndex > -1)
              return splitExpression(condition, conditionIndex, 2, TemplateOperator.LOGIC_OR);
          else
            {
              // Check for logical not
              if (condition.startsWith("!"))
                return new TemplateCondition(TemplateOperator.LOGIC_NOT,
                    condition.substring(1).trim(), "");
              else
      {
        // Check for conditional operations
        conditionIndex = condition.indexOf(">=");

      // >= must be found before > and <= before <, or the two-character operators would be split
      // with a stray "=" left in the operand.
      if (conditionIndex > -1)
          return splitExpression(condition, conditionIndex, 2, TemplateOperator.GREATER_THAN_EQUAL);
        else
        {
          conditionIndex = condition.indexOf(">");

          if (conditionIndex > -1)
            return splitExpression(condition, conditionIndex, 1, TemplateOperator.GREATER_THAN);
        else
          {
            conditionIndex = condition.indexOf("==");

            if (conditionIndex > -1)
              return splitExpression(condition, conditionIndex, 2, TemplateOperator.EQUAL);
        else
            {
              conditionIndex = condition.indexOf("<=");

              if (conditionIndex > -1)
                return splitExpression(condition, conditionIndex, 2, TemplateOperator.LESS_THAN_EQUAL);
            else
                {
                  conditionIndex = condition.indexOf("<");

                  if (conditionIndex > -1)
                    return splitExpression(condition, conditionIndex, 1, TemplateOperator.LESS_THAN);
                else
                    {
                      conditionIndex = condition.indexOf("!=");

                      if (conditionIndex > -1)
                        return splitExpression(condition, conditionIndex, 2, TemplateOperator.NOT_EQUAL);
                    }
                  }
                }
              }
        }
      }
    }
    }
    // Return null if no split found
    return (null);
    }

  // ---------------------------------------------------------------------------
  /**
   * Split an expression into operands around a conditional token.
   * @param expression        Expression to split.
   * @param conditionIndex    Index in expression of conditional token.
   * @param conditionLength   Length of conditional token.
   * @param operator          The operator to use in the condition.
   * @return Returns TemplateCondition object containing operator and operands.
   */
  private static TemplateCondition       splitExpression(String          expression,
                                                         int             conditionIndex,
                                                         int             conditionLength,
                                                         TemplateOperator operator)
    {
    String  lexpression = expression.substring(0, conditionIndex).trim();
    String  rexpression = expression.substring(conditionIndex + conditionLength).trim();

    return (new TemplateCondition(operator, lexpression, rexpression));
    }

  // ---------------------------------------------------------------------------
  /**
   * Get existing values of the macro parameter in the current execution context,
   * and assign new parameter values for the macro.
   * @param directive     Directive containing parameter values to set for the macro.
   * @param macro         Macro to use.
   * @param context       User data to store any variables used by the template.
   * @return Returns an array of values which were defined previously before being set
   *         temporarily for the macro execution.
   */
  private static TemplateContextValue[]  storeAndSetParameterValues(TemplateDirective directive,
                                                                    TemplateDirective macro,
                                                                    TemplateContext   context)
    {
    // Array used to store parameter values which are overwritten by the macro call
    ArrayList<TemplateContextValue> storedValues  = new ArrayList<TemplateContextValue>();

    // Get the defined parameters for the macro
    String  expression        = directive.getExpression();
    String  macroExpression   = macro.getExpression();

    // If the macro has parameters...
    if (!StringUtils.isEmpty(expression) && 
        !StringUtils.isEmpty(macroExpression))
      {
      // Get parameters passed to the macro
      String[] parameters       = StringUtils.split(expression, " ");

      // Get parameters defined for the macro
      String[] macroParameters  = StringUtils.split(macroExpression, " ");

      // Set or replace values in the execution context for the macro execution
      int      parameterIndex   = 0;

      // Parameters are matched by position; macro parameters with no passed value are neither
      // saved nor set. Passed parameters are split on spaces, so a quoted value that contains a
      // space is divided.
      for (String macroParameter : macroParameters)
        {
        // If a parameter value is passed for the macro...
        if (parameterIndex < parameters.length)
          {
          // Save the the parameter value in the execution context before overwriting
          storedValues.add(context.storeValue(macroParameter));

          // Get the current parameter from the passed parameters
          String parameter = parameters[parameterIndex];

          // Get the current parameterValue
          Object parameterValue = parameter.startsWith("$") ? context.get(parameter) : parameter;

          // Add parameter to the execution context using existing overwritten substitution value, if applicable
          context.put(macroParameter, parameterValue);
          }
        // Else the macro parameter is not supplied, so it is left unchanged

        // Move to the next parameter
        parameterIndex++;
        }
      }

    // Return the stored values as an array, or null if none were stored
    return (storedValues.isEmpty() ? null : storedValues.toArray(new TemplateContextValue[0]));
    }

  // ---------------------------------------------------------------------------
  /**
   * Write text-representation of the given VTL template to the given Writer.
   * @param template      VTL Template containing text and directives to write out.
   * @param context       User data to store any variables used by the template.
   * @param writer        Writer to send text to.
   * @return Returns true on success.
   */
  public static boolean write(Template         template,
                              TemplateContext  context, 
                              Writer           writer)
                                                             throws IOException
    {
    // Go through each sub-item of the template and write out its values
    for (TemplateOperation operation : template.getOperations())
      writeOperation(operation, context, writer);

    // Return true on success
    return (true);
    }

  // ---------------------------------------------------------------------------
  /**
   * Write text-representation of the given VTL directive to the given Writer.
   * @param directive     VTL Directive containing text to write out.
   * @param context       User data to store any variables used by the template.
   * @param writer        Writer to send text to.
   */
  private static void                    writeDirective(TemplateDirective directive,
                                                        TemplateContext  context,
                                                        Writer           writer)
                                                             throws IOException
    {
    Object listObject;
    
      // Switch on the directive type in the directive
      switch (directive.getDirectiveType())
        {
          case CUSTOM_MACRO     :        
            // Get the macro for the operation
            TemplateDirective macro = context.getMacro(directive.getVariable());
            
            // If the macro exists...
            if (macro != null)
              {
              // Set parameter values used by the macro
              TemplateContextValue[] storedValues = storeAndSetParameterValues(directive, macro, context);

              // Write the operation to the output
              for (TemplateOperation operation : macro.getOperations())
                 writeOperation(operation, context, writer);

              // Restore overwritten parameter values and remove macro parameter values not previously existing
              context.restoreValues(storedValues);
              }
            // Else the macro does not exist, so treat as text
            else
              {
              // An unknown macro call is written out again as plain text, so the output keeps the
              // call as it appeared.
              writer.write("#");
              
              // Don't print out blank macros
                if (!StringUtils.isEmpty(directive.getVariable()))
                writer.write(directive.getVariable() + "(" + directive.getExpression() + ")");
              }

            // Break from switch
            break;

          case FOREACH      :
            // Get the list variable to process
            listObject = evaluateValue(directive.getExpression(), context);

            boolean isArray = listObject instanceof Object[];
            boolean isList = listObject instanceof List;
            // Only arrays and Lists are iterated; any other value, including null, writes nothing
            // and leaves the context unchanged.
            if (isArray || isList)
              {
              // Save the current value of the loop variable
              TemplateContextValue previous = context.storeValue(directive.getVariable());
              // Save the current value of the velocity count variable
              TemplateContextValue vc = context.storeValue("velocityCount");

              // Integer to pass to context defining the loop count
              int count = 1;

              if (isList)
              {
                List list = (List) listObject;
                if (list != null)
                  {
                  // For each item in the list, write the defined static content,
                  // replacing any variable references with the property values in the list items
                  for (Object listValue : list)
                    writeDirectiveForEach(listValue, count++, directive, context, writer);
                }
              }
              else if (isArray)
              {
                Object[] list = (Object[])listObject;
                if (list != null)
                  {
                  // For each item in the list, write the defined static content,
                  // replacing any variable references with the property values in the list items
                  for (Object listValue : list)
                    writeDirectiveForEach(listValue, count++, directive, context, writer);
                }
              }
            
              // Restore list index state variables
              context.restoreValue(previous);
              context.restoreValue(vc);
            }

            // Break from switch
            break;

          case IF           :
            
            // Set flag indicating to do if or else if content
            Boolean doIt = evaluateCondition(directive.getExpression(), context);

            // Do If operation consists of a sequential list directives and text on operations.
            // This could include If or ElseIf directives, which themselves include text or other If directives recursively
            for (TemplateOperation operation : directive.getOperations())
              {
              // If a directive...
              if (operation instanceof TemplateDirective)
                {
                // Get the directive
                TemplateDirective operationDirective = (TemplateDirective)operation;

                // If an ElseIf directive...
                if (operationDirective.getDirectiveType() == TemplateDirectiveType.ELSEIF)
                  // Evaluate only if the previous evaluation was not true
                  if (doIt == true)
                    {
                    // Done, so break
                    break;
                  }
                  // Else identify whether to this ElseIf content
                  else
                    doIt = evaluateCondition(operationDirective.getExpression(), context);
                // Else if an Else directive...
                else if (operation == TemplateDirective.ELSE_DIRECTIVE)
                  // Evaluate only if the previous evaluation was not true
                  if (doIt == true)
                    // Done, so break
                    break;
                  // Else, set doIt true so else content will write
                  else
                    doIt = true;
              // Else a recursive If directive, process if matches
                else if (doIt == true)
                  writeDirective(operationDirective, context, writer);
                }
              // Else if not in a directive condition and some text...
              else if (doIt == true)
                // Recursively call this method to process the content
                writeOperation(operation, context, writer);
              }  /* for() */

            break;

          case MACRO        :
            // Add macro to the context so variable replacement will occur on it
            context.addMacro(directive);
            break;

          case PARSE        :
            // Get string from the expression for the operation
            String  templateName  = evaluateValue(directive.getExpression(), context).toString();
            Template subTemplate  = context.getTemplate(templateName);

            // If the template exists...
            if (subTemplate != null)
              // Recursively write the sub-template to the output
              write(subTemplate, context, writer);

            break;

          case SET          :
            // Evaluate the macro, if applicable
            Object value;

            // A SET whose value comes from a macro is evaluated through the macro and its nested
            // arguments; otherwise the expression text is evaluated directly.
            if (directive.getExpressionMacro() == null)
              value = evaluateOperation(directive.getExpression(), context);
            else
              value = evaluateMacro(directive.getExpressionMacro(), context);

            // Add/replace the variable value in the context
            context.put(directive.getVariable(), value);

            break;

          default           :
            break;
        }  /* switch() */
    }

  // ---------------------------------------------------------------------------
  /**
   * Write one iteration of a ForEach loop to the specified Writer.
   * @param listValue The loop value to add to the context.
   * @param loopCount The loop count to add to the context.
   * @param directive The For Each directive to write out.
   * @param context   Context containing substitution values.
   * @param writer    The Writer to send text to.
   */
  private static void                    writeDirectiveForEach(Object          listValue,
                                                               int             loopCount,
                                                               TemplateDirective directive,
                                                               TemplateContext context,
                                                               Writer          writer)
                                                             throws IOException
    {
    // Add the current loop variable to the context
    context.put(directive.getVariable(), listValue);

    // Add the velocity Count variable to the context
    context.put("velocityCount", loopCount);

    // Write the defined static content,
    // replacing any variable references with the property values in the list items
    for (TemplateOperation op : directive.getOperations())
      writeOperation(op, context, writer);
    }

  // ---------------------------------------------------------------------------
  /**
   * Write either static text or a directive to the Writer.
   * @param operation The operation to replace values on, and write out.
   * @param context Context containing substitution values.
   * @param writer The Writer to send text to.
   */
  private static void                    writeOperation(TemplateOperation operation,
                                                        TemplateContext  context,
                                                        Writer           writer)
                                                             throws IOException
    {
    // If an operation...
    if (operation instanceof TemplateDirective)
      // Write the result of the operation to the output
      writeDirective((TemplateDirective)operation, context, writer);
    // Else if text...
    else if (operation instanceof TemplateText)
      // Write the text to the output
      writeText((TemplateText)operation, context, writer);
    }

  // ---------------------------------------------------------------------------
  /**
   * Write static text to the Writer, replacing any variable references with their values.
   * @param text The text to replace values on and write out.
   * @param context Context containing substitution values.
   * @param writer The Writer to send text to.
   */
  private static void                    writeText(TemplateText        text,
                                                  TemplateContext  context,
                                                  Writer           writer)
                                                             throws IOException
    {
    // Get the substitution macros to use
    TemplateMacro[] macros    = text.getMacros();
    int            macroIndex = 0;      // Macro index counter

    // For each replacement value in the text, write the text to the output,
    // then execute either the macro on replacement value as necessary
    for (String textValue : text.getSubtexts())
      if (textValue.startsWith("$"))
      {
        Object value = evaluateMacro(macros[macroIndex++], context);
        // An unresolved reference writes nothing rather than the text "null".
        String stringValue = (value == null) ? "" : value.toString();
        writer.write(stringValue);
      }
      else
        writer.write(textValue);
    }
  }
