/*
 * Turns a filter string such as "Status=A;Type!=B" into one predicate over persistence objects.
 * Each part separated by semicolons becomes an equality or inequality test on one attribute, and
 * all the tests are joined with AND.
 */
package oracle.apps.crm.vertical.cg.datacontrol.reports.expression;

import java.util.function.Predicate;

import oracle.apps.mobile.persistence.PersistenceObject;

public class ExpressionBuilder {
  /**
   * One shared instance is created eagerly. It holds no state, so callers share it through
   * getInstance.
   */
  private static ExpressionBuilder expBuilder = new ExpressionBuilder();

  public static ExpressionBuilder getInstance() {
    return expBuilder;
  }

  public Predicate<PersistenceObject> getExpression(String expression) {
    String[] expressions = expression.split(";");
    Predicate<PersistenceObject> result = null;
    Predicate<PersistenceObject> tempResult;
    // Parts are combined left to right with and(). For example, "A=1;B!=2" accepts an object only
    // when A equals "1" and B is not "2". An empty input gives a single empty part, which yields
    // null.
    for (String expToken : expressions) {
      tempResult = getPredicate(expToken);
      if (result == null) {
        result = tempResult;
      }
      else {
        result = result.and(tempResult);
      }
    }
    return result;
  }

  private Predicate<PersistenceObject> getPredicate(String expression) {
    Predicate<PersistenceObject> predicate = null;
    // "!=" is tested first because it contains "="; splitting on "=" would leave "!" at the end of
    // the column name. A part with neither operator yields null.
    if (expression.indexOf("!=") != -1) {
      String[] tokens = expression.split("!=", -1);
      // A part like Col= keeps an empty second token after the split, so it compares against
      // the empty string. Spaces around the column name or value are kept.
      predicate = getNotEqPredicate(tokens[0], tokens[1]);
    }
    else if (expression.indexOf("=") != -1) {
      String[] tokens = expression.split("=", -1);
      predicate = getEqPredicate(tokens[0], tokens[1]);
    }
    return predicate;
  }

  private Predicate<PersistenceObject> getEqPredicate(String column, String value) {
    Predicate<PersistenceObject> predicate = (po) -> {
      // The expected value is a String, so an attribute holding any other type, or null, never
      // matches.
      return value.equals(po.get(column));
    };
    return predicate;
  }


  private Predicate<PersistenceObject> getNotEqPredicate(String column, String value) {
    Predicate<PersistenceObject> predicate = (po) -> {
      // An attribute that is null or of another type always passes this test.
      return !value.equals(po.get(column));
    };
    return predicate;
  }
}
