/*
 * Binds each variable under its key with '@' put in front, so key Status becomes @Status. It then
 * has GroovyExprEvaluator evaluate the expression against those bindings. A null map evaluates
 * with no bindings at all.
 */
package oracle.apps.mobile.exprEvaluator.expression;

import java.util.HashMap;
import java.util.Map;

import oracle.apps.mobile.exprEvaluator.groovy.GroovyExprEvaluator;

/**
 * Evaluates a condition such as {@code @Status=='OPEN'&&(@Amount>100)} against variables whose names
 * are given without the '@'.
 */
public class Expression {
  public boolean evaluate(String expression, Map variables) {
    Map<String, Object> binds = new HashMap<String, Object>();
    if (variables != null) {
      for (Object entry : variables.entrySet()) {
        Map.Entry variable = (Map.Entry) entry;
        binds.put("@" + variable.getKey(), variable.getValue());
      }
    }
    return GroovyExprEvaluator.eval(expression, binds);
  }
}
