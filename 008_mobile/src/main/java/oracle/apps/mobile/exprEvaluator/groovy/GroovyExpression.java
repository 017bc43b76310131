/*
 * Supplies the lexer and operator table behind GroovyExprEvaluator. tokenize walks the text with
 * nextTokenPosition, which skips spaces and emits @keys or bare words, quoted strings, and the
 * parenthesis and operator symbols in KEY_TOKENS. Each Operator pairs its symbol with a lambda
 * that takes the left operand as a bound object and the right as raw text, which getValue turns
 * into a Boolean, Integer or string before comparing.
 */
package oracle.apps.mobile.exprEvaluator.groovy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import oracle.apps.mobile.util.ADFMobileLogger;

/**
 * ADF Mobile Fram Interpreter supporting class.
 */
public class GroovyExpression {
    private static ADFMobileLogger logger = ADFMobileLogger.createLogger(GroovyExpression.class);

    //Constant
    static final char KEY_TAG = '@';
    /**
     * Character-code bounds for the ASCII ranges that isAlphaNumeric accepts.
     */
    static final int INT_0 = 48;
    static final int INT_9 = 57;

    static final int INT_A = 65;
    static final int INT_Z = 90;

    static final int INT_a = 97;
    static final int INT_z = 122;

    static final int INT_DASH = 45;
    static final int INT_UNDERSCORE = 95;

    /**
     * Lambdas cast the left operand directly, so >=, <=, > and < need an Integer there and && and
     * || a Boolean. EQ and NEQ use equals, so a bound "a" matches the token 'a' once getValue
     * strips its quotes.
     */
    public enum Operator {
        AND("&&", (a, v) -> (Boolean) a && (Boolean) getValue(v)), 
        OR("||", (a, v) -> (Boolean) a || (Boolean) getValue(v)), 
        GE(">=", (a, v) -> (Integer) a >= (Integer) getValue(v)), 
        LE("<=", (a, v) -> (Integer) a <= (Integer) getValue(v)), 
        GT(">", (a, v) -> (Integer) a > (Integer) getValue(v)), 
        LT("<", (a, v) -> (Integer) a < (Integer) getValue(v)), 
        EQ("==", (a, v) -> getValue(v).equals(a)), 
        NEQ("!=", (a, v) -> !getValue(v).equals(a));

        private String _symbol;
        private transient IConditionOperation _evaluator = null;
        Operator(String symbol, IConditionOperation evaluator) {
            this._symbol = symbol;
            this._evaluator = evaluator;
        }

        /**
         * Exact-text linear search; returns null when nothing matches, for example a single =.
         */
        public static Operator forSymbol(String symbol) {
            for (Operator op : Operator.values()) {
                if (op._symbol.equals(symbol)) {
                    return op;
                }
            }
            return null;
        }

        /**
         * Any exception from the lambda becomes false, such as a ClassCastException when a string
         * meets >, or a NullPointerException when getValue returned null; this holds for != as
         * well.
         */
        public boolean eval(Object op1, String value) {
            try {
                return _evaluator.eval(op1, value);
            } catch (Exception ex) {
                return false;
            }
        }

        public String getSymbol() {
            return _symbol;
        }
    }

    /**
     * Text containing a quote loses all its quotes and stays a string; otherwise true, false and
     * null match case-insensitively after trimming, with null kept as the string "null" so it
     * equals what bindData stores for unbound keys. Anything else must parse as an int, and a
     * failed parse gives null.
     */
    public static Object getValue(String value) {
        try {
            if (value == null) {
                return null;
            } else if (value.contains("'")) {
                return value.replaceAll("'", "");
            }
            if ("true".equals(value.toLowerCase().trim())) {
                return Boolean.TRUE;
            } else if ("false".equals(value.toLowerCase().trim())) {
                return Boolean.FALSE;
            } else if ("null".equals(value.toLowerCase().trim())) {
                return "null";
            } else {
                return Integer.parseInt(value);
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Each nextTokenPosition call returns a position past its input, so the loop always ends.
     */
    public static List<String> tokenize(String expression) {
        if (expression == null || expression.isEmpty()) {
            return new ArrayList<String>(0);
        }
        final int length = expression.length();
        ArrayList<String> retList = new ArrayList<String>();
        int currentPosition = 0;
        while (currentPosition < length) {
            currentPosition = nextTokenPosition(expression, currentPosition, retList);
        }
        return retList;
    }

    /**
     * Adds at most one token and returns where scanning resumes. Keys and bare words such as
     * numbers are tried first, then quoted strings, then KEY_TOKENS in array order; any other
     * character, such as a lone = or !, is skipped without a token.
     */
    static int nextTokenPosition(final String expression, int toffset, List<String> tokenList) {
        while (expression.startsWith(" ", toffset)) {
            toffset++;
        }
        // only trailing spaces were left
        if (toffset >= expression.length()) {
            return toffset;
        }
        final String str = expression.substring(toffset);
        if (expression.startsWith(KEY_TAG + "", toffset) || isAlphaNumeric(str.charAt(0))) {
            return addOperandToTokenList(expression, toffset, tokenList);
        }
        if (expression.startsWith("'", toffset)) {
            return addStringValueToTokenList(expression, toffset, tokenList);
        }
        for (String key : KEY_TOKENS) {
            if (expression.startsWith(key, toffset)) {
                tokenList.add(expression.substring(toffset, toffset + key.length()));
                return toffset + key.length();
            }
        }
        return ++toffset;
    }

    public static int endOfKeyword(String str, int startIndex) {
        if (str == null || startIndex >= str.length()) {
            return -1;
        }
        int i = startIndex;
        final int strLength = str.length();
        char c;
        for (; i < strLength; i++) {
            c = str.charAt(i);
            if (!isAlphaNumeric(c)) {
                break;
            }
        }
        return i;
    }

    /**
     * Dash and underscore count as word characters, so "a-b" or "-1" read as one token.
     */
    static boolean isAlphaNumeric(char c) {
        if ((c >= INT_0 && c <= INT_9) || (c >= INT_A && c <= INT_Z) || (c >= INT_a && c <= INT_z) || (c == INT_DASH) ||
            (c == INT_UNDERSCORE)) {
            return true;
        }
        return false;
    }


    /**
     * Math.max covers endOfKeyword returning -1 when the first character is the last one, so a
     * trailing "@" or "x" still becomes a one-character token and the position advances.
     */
    private static int addOperandToTokenList(String str, int startIndex, List<String> tokenList) {
        int end = Math.max(endOfKeyword(str, startIndex + 1), startIndex + 1);
        tokenList.add(str.substring(startIndex, end));
        return end;
    }

    /**
     * Copies from the opening quote through the next INT_OPERAND_OBJ character, delimiters
     * included. With no closing character the rest of the text is consumed and no token is added.
     */
    private static int addStringValueToTokenList(String str, int startIndex, List<String> tokenList) {
        int i = startIndex + 1;
        final int length = str.length();
        for (; i < length; i++) {
            if (str.charAt(i) == INT_OPERAND_OBJ) {
                tokenList.add(str.substring(startIndex, ++i));
                return i;
            }
        }
        return i;
    }

    /**
     * op1 is the bound left-hand object and op2 the right-hand token text; thrown exceptions are
     * absorbed by Operator.eval.
     */
    public interface IConditionOperation {
        Boolean eval(Object op1, String op2) throws Exception;
    }

    /**
     * Matching stops at the first prefix found, so >= and <= must stay ahead of > and <, or ">=1"
     * would split into >, a dropped =, and 1.
     */
    final static String[] KEY_TOKENS =
    {"(", ")", GroovyExpression.Operator.AND.getSymbol(), GroovyExpression.Operator.OR.getSymbol(),
     GroovyExpression.Operator.GE.getSymbol(), GroovyExpression.Operator.LE.getSymbol(),
     GroovyExpression.Operator.GT.getSymbol(), GroovyExpression.Operator.LT.getSymbol(),
     GroovyExpression.Operator.EQ.getSymbol(), GroovyExpression.Operator.NEQ.getSymbol()};


    /**
     * Runs sample conditions through GroovyExprEvaluator.eval, clearing the shared bind map
     * between cases and passing each result with its expected value to debugOutput.
     */
    public static void main(String[] args) {
        GroovyExpression groovyExpression = new GroovyExpression();
        HashMap<String, Object> bind = new HashMap<String, Object>();
        boolean result;
        String expression;
        try {
            expression = "@Key=='a'&&(@Key2>1)";
            bind.put("@Key", "a");
            bind.put("@Key2", new Integer(1));
            result = GroovyExprEvaluator.eval(expression, bind);
            debugOutput(expression, false, result);
            bind.clear();

            expression = "@Key=='a'&&(@Key2>=1&&(@Key3<3))";
            bind.put("@Key", "a");
            bind.put("@Key2", new Integer(1));
            bind.put("@Key3", new Integer(1));
            result = GroovyExprEvaluator.eval(expression, bind);
            debugOutput(expression, true, result);
            bind.clear();

            expression = "@Key1=='abc'";
            bind.put("@Key1", "abc");
            result = GroovyExprEvaluator.eval(expression, bind);
            debugOutput(expression, true, result);
            bind.clear();

            expression = "@Key1 == null";
            bind.put("@Key1", null);
            result = GroovyExprEvaluator.eval(expression, bind);
            debugOutput(expression, true, result);
            bind.clear();

            expression = "@Key1 != null";
            bind.put("@Key1", null);
            result = GroovyExprEvaluator.eval(expression, bind);
            debugOutput(expression, false, result);
            bind.clear();

            expression = "@Key1 == 123";
            bind.put("@Key1", new Integer(123));
            result = GroovyExprEvaluator.eval(expression, bind);
            debugOutput(expression, true, result);
            bind.clear();

            expression = "@Key1 > 123";
            bind.put("@Key1", new Integer(123));
            result = GroovyExprEvaluator.eval(expression, bind);
            debugOutput(expression, false, result);
            bind.clear();

            expression = "@Key1 == 'abc' && (@Key2 == null)";
            bind.put("@Key1", "abc");
            bind.put("@Key2", null);
            result = GroovyExprEvaluator.eval(expression, bind);
            debugOutput(expression, true, result);
            bind.clear();

            expression = "@Key1 == 'abc' && (@Key2 != null)";
            bind.put("@Key1", "abc");
            bind.put("@Key2", null);
            result = GroovyExprEvaluator.eval(expression, bind);
            debugOutput(expression, false, result);
            bind.clear();

            expression = "@Key1 == 'abc' || (@Key2 == null)";
            bind.put("@Key1", "abc");
            bind.put("@Key2", null);
            result = GroovyExprEvaluator.eval(expression, bind);
            debugOutput(expression, true, result);
            bind.clear();

            expression = "@Key1 == 'abc' || (@Key2 != null)";
            bind.put("@Key1", "abc");
            bind.put("@Key2", null);
            result = GroovyExprEvaluator.eval(expression, bind);
            debugOutput(expression, true, result);
            bind.clear();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void debugOutput(String testMsg, boolean expectedValue, boolean testResult) {
    }

    static final char INT_OPERAND_OBJ = 39;
}
