/*
 * Evaluates condition strings against a map of named values. In these strings @Name refers to a
 * map key, text is single-quoted, and comparisons combine with && and ||, optionally in
 * parentheses.
 */
package oracle.apps.mobile.exprEvaluator;

import java.util.HashMap;
import java.util.Map;

import oracle.apps.mobile.exprEvaluator.expression.Expression;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Condition expressions over named values. */
public class ExpressionTest {
    @Test
    public void evaluatesComparisonsJoinedByAndOr() {
        Map<String, Object> values = new HashMap<String, Object>();
        values.put("Status", "OPEN");
        values.put("Amount", Integer.valueOf(150));
        Expression expression = new Expression();
        // Status is "OPEN" and 150 > 100, so both sides hold and the result is true.
        assertTrue(expression.evaluate("@Status=='OPEN'&&(@Amount>100)", values));
        // Status isn't "WON" and 150 < 100 fails, so both sides are false.
        assertFalse(expression.evaluate("@Status=='WON'||(@Amount<100)", values));
    }

    @Test
    public void evaluatesThreeGroupsAndAOneCharacterOperandAtTheEnd() {
        Map<String, Object> values = new HashMap<String, Object>();
        values.put("Status", "OPEN");
        values.put("Amount", Integer.valueOf(150));
        Expression expression = new Expression();
        assertTrue(expression.evaluate("(@Amount>100)&&(@Status=='OPEN')&&(@Amount<200)", values));
        // The right operand "1" is a single character at the very end of the string; 150 > 1 is
        // true.
        assertTrue(expression.evaluate("@Amount>1", values));
    }
}
