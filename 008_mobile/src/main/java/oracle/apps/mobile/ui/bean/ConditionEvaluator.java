/*
 * Decides whether a layout condition applies to the current user. Each condition has the form
 * $Prefix{a,b,...}: the role check intersects the listed names with the user's roles, the region
 * check looks for the user's territory, and the Groovy check resolves @-prefixed names through
 * page bindings before evaluating the expression. Every method returns false instead of throwing
 * when the text cannot be parsed.
 */
package oracle.apps.mobile.ui.bean;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.mobile.exprEvaluator.expression.Expression;

/**
 *
 * Utility class to evaluate condition, Supported conditions are UserRole, Groovy and Region Expression.
 * Sample condition:
 * $Region{FR,US}
 */
public class ConditionEvaluator {

    /**
     * FragmentBean checks these prefixes to choose which evaluator a fragment attribute goes
     * through.
     */
    static final String CONDITION_USER_ROLE = "$UserRole";
    static final String CONDITION_GROOVY = "$Groovy";
    public static final String CONDITION_REGION = "$Region";

    /**
     * True when the condition and the user share at least one role, e.g. user roles Sales,Admin
     * with $UserRole{Admin,Guest} leave {Admin}, giving true.
     */
    public static boolean evaluateRole(String condition) {

        UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();
        String userRolesSet = (String)userSettingsBean.get("UserRoles");

        // A fixed two-entry default is used when UserSettingsBean holds no roles or an empty
        // string.
        String[] userRoles = {"Jordan", "Morgan"}; // add current user role
        if ((userRolesSet != null) && (userRolesSet.length() > 0)) {
            userRoles = userRolesSet.split(",");
        }
        try {
            // Text between the first '{' and the first '}' is used; with no '}' substring throws
            // and the method returns false. Names are not trimmed, so "Admin, Guest" yields "
            // Guest".
            condition =
                    condition.substring(condition.indexOf("{") + 1, condition.indexOf("}")); // current valid role
            String[] rolesLayoutIsApplicableFor = condition.split(",");
            HashSet<String> set1 = new HashSet<String>(Arrays.asList(userRoles));
            HashSet<String> set2 = new HashSet<String>(Arrays.asList(rolesLayoutIsApplicableFor));
            set1.retainAll(set2);
            if (set1.size() <= 0) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Package-private: only FragmentBean, in this package, calls it; any exception during lookup
     * or evaluation yields false.
     */
    static boolean evaluateGroovy(String condition) {

        try {
            condition = condition.substring(condition.indexOf('{') + 1, condition.indexOf('}'));
            Map variables = new HashMap();
            // Collects names that start with '@' and have at least two following characters, e.g.
            // @Status in "@Status == 'Open'" gives Status.
            Matcher matcher = Pattern.compile("(@[a-zA-z_0-9]\\w+)").matcher(condition); //find all subExpr which are variable name start with '@'
            while (matcher.find()) {
                String variableName = matcher.group(1).substring(1);
                // The name without '@' becomes #{bindings.Status.inputValue}, so its value is read
                // from the current page bindings.
                String bindingExpr = "#{bindings.".concat(variableName).concat(".inputValue}");
                variables.put(variableName, AdfmfJavaUtilities.getELValue(bindingExpr));
            }
            Expression ee = new Expression();
            // The condition text still contains the @ names and is evaluated against the map of
            // resolved binding values.
            boolean result = ee.evaluate(condition, variables); //Evaluate value based on the binding
            return result;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Territory defaults to US when unset, so $Region{us,fr} matches a user without a territory.
     */
    public static boolean evaluateRegion(String condition) {

        UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();
        String territory = (String)userSettingsBean.get("Territory");
        if ((territory == null) || (territory.length() <= 0)) {
            territory = "US";
        }
        try {
            condition =
                    condition.substring(condition.indexOf("{") + 1, condition.indexOf("}"));
            String[] regionsLayoutIsApplicableFor = condition.split(",");
            List<String> set2 = Arrays.asList(regionsLayoutIsApplicableFor);
            ListIterator<String> iterator = set2.listIterator();
            while (iterator.hasNext()) {
                // Listed regions are upper-cased in place, but the territory is not, so a stored
                // territory of fr never matches.
                iterator.set(iterator.next().toUpperCase());
            }
            if (set2 != null) {

                if (set2.contains(territory)) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

}
