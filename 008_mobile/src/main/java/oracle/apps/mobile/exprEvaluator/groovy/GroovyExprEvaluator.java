/*
 * Evaluates a boolean condition over @-prefixed keys against a map of values. The public eval
 * tokenizes the text with GroovyExpression, bindData swaps each key token for its bound object,
 * and parse reduces that list recursively to one Boolean; exceptions along the way turn into
 * false. extractGroovyKeys lists the keys a condition mentions, @ included, matching the key form
 * bindData looks up.
 */
package oracle.apps.mobile.exprEvaluator.groovy;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.apps.mobile.util.ADFMobileLogger;

public class GroovyExprEvaluator {
    private static ADFMobileLogger logger = ADFMobileLogger.createLogger(GroovyExprEvaluator.class);

    public GroovyExprEvaluator() {
        super();
    }

    public static boolean eval(String expression, Map<String, Object> binds) {
        return eval(GroovyExpression.tokenize(expression), binds);
    }

    /**
     * Cuts from each KEY_TAG to the first character endOfKeyword rejects; setting i to that end
     * lets the loop increment step past the terminator. Null input gives an empty list.
     */
    public static List<String> extractGroovyKeys(String strExpression) {
        List<String> retList = new ArrayList<String>();
        if (strExpression == null) {
            return retList;
        }
        int keywordStartIndex = -1;
        int keywordEndIndex;
        for (int i = 0; i < strExpression.length(); i++) {
            if (strExpression.charAt(i) == GroovyExpression.KEY_TAG) {
                keywordStartIndex = i;
                keywordEndIndex = GroovyExpression.endOfKeyword(strExpression, keywordStartIndex + 1);
                retList.add(strExpression.substring(keywordStartIndex, keywordEndIndex));
                i = keywordEndIndex;
            }
        }
        return retList;
    }

    /**
     * Null tokens or a null map give false, and any exception from binding or parsing is printed
     * and also returns false instead of propagating.
     */
    private static boolean eval(List<String> expression, Map<String, Object> bind) {
        try {
            if (expression == null || bind == null) {
                return false;
            }
            List expList = bindData(expression, bind);
            return parse(expList);
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }

    }

    /**
     * Literal and operator tokens stay strings, while a key token is looked up by its full text, @
     * included, and replaced by the bound object itself, so an Integer stays an Integer for the
     * comparison operators.
     */
    private static List bindData(List<String> expression, Map<String, Object> bind) {
        final int size = expression.size();
        List retList = new ArrayList(size);
        for (int i = 0; i < size; i++) {
            String item = expression.get(i);
            if (item.charAt(0) != GroovyExpression.KEY_TAG) {
                retList.add(item);
            } else if (bind.get(item) != null) {
                bind.get(item).toString();
                retList.add(bind.get(item));
            } else {
                // unbound or null keys are compared as the literal null
                retList.add("null");
            }
        }
        return retList;
    }


    private static Boolean parse(List expression) {
        final int size = expression.size();
        //base case
        if (size < 3) {
            // A lone Boolean is the final answer; an empty list or one or two leftover items count
            // as false.
            if (size == 1 && (expression.get(0) instanceof Boolean)) {
                return (Boolean)expression.get(0);
            }
            return Boolean.FALSE;
        }
        //base case
        if (size == 3) {
            // An unknown symbol makes forSymbol return null; the NullPointerException on the next
            // call is caught by the outer eval, giving false.
            GroovyExpression.Operator operator = GroovyExpression.Operator.forSymbol((String)expression.get(1));
            if (size == 3) {
                // The right operand goes in as text, so a Boolean spliced in earlier is read back
                // through getValue as "true" or "false".
                return operator.eval(expression.get(0), expression.get(2).toString());
            }
        }
        int rightParan = -1;
        int leftParan = -1;
        //最初の)を探す
        for (int i = 0; i < size; i++) {
            if (")".equals(expression.get(i).toString())) {
                rightParan = i;
                break;
            }
        }
        if (rightParan > 0) {
            //後ろを起点として前の(を探す
            for (int i = rightParan; i > -1; i--) {
                if ("(".equals(expression.get(i).toString())) {
                    leftParan = i;
                    break;
                }
            }
            //)に対する(が無ければfalseとして立ち返る
            if (leftParan < 0) {
                return Boolean.FALSE;
            }
            //括弧の中を評価する
            Boolean subValue = parse(expression.subList(leftParan + 1, rightParan));
            List subList = new ArrayList();
            subList.addAll(expression.subList(0, leftParan));
            subList.add(subValue);
            subList.addAll(expression.subList(rightParan + 1, size));
            //置き換えた結果をもう一回評価する
            return parse(subList);
        }
        //括弧なし：先頭の三項を評価して残りと続ける
        GroovyExpression.Operator operator = GroovyExpression.Operator.forSymbol((String)expression.get(1));
        Boolean subValue = operator.eval(expression.get(0), expression.get(2).toString());
        List subList = new ArrayList();
        subList.add(subValue);
        subList.addAll(expression.subList(3, size));
        return parse(subList);
    }
}
