/*
 * Static helpers that read and write values through EL expressions resolved in the framework's
 * current EL context.
 */
package oracle.apps.mobile.ui.bean;

import javax.el.ELContext;
import javax.el.ValueExpression;

import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.mobile.util.ADFMobileLogger;

public class ScopeEvaluator {
    private static ADFMobileLogger logger =
        ADFMobileLogger.createLogger(ScopeEvaluator.class);

    /**
     * A NullPointerException while evaluating is swallowed, and a null result is returned as an
     * empty string, so callers never receive null.
     */
    public static Object getVEValue(String expression) {
        ValueExpression ve1 =
            AdfmfJavaUtilities.getValueExpression(expression, String.class);
        ELContext context = AdfmfJavaUtilities.getELContext();
        Object val = null;
        try { val= ve1.getValue(context);} 
        catch (NullPointerException e ) {
            // ignore nullpointer exception on get value if ve is not defined
        }
        return val != null ? val : "";
            
    }

    /**
     * Builds the expression with String as the expected type before assigning the value.
     */
    public static void setELExpressionStringValue(String elexp, String value) {
        ValueExpression veGaugeValue = null;
        veGaugeValue =
                AdfmfJavaUtilities.getValueExpression(elexp, String.class);
        ELContext context = AdfmfJavaUtilities.getELContext();
        veGaugeValue.setValue(context, value);
    }

    /**
     * Same as the String setter but builds the expression with Object as the expected type, so
     * non-string values can be assigned.
     */
    public static void setELExpressionObjectValue(String elexp, Object value) {
        ValueExpression veGaugeValue = null;
        veGaugeValue =
                AdfmfJavaUtilities.getValueExpression(elexp, Object.class);
        ELContext context = AdfmfJavaUtilities.getELContext();
        veGaugeValue.setValue(context, value);
    }

}
