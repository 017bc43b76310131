/*
 * Builds the filter part of a REST request URL from query-by-example parameters and an optional
 * named finder with its own parameters. Callers fill the lists through addQueryParam, then
 * addFinder and addFinderParam (or through the setters). calculateQueryString then turns the lists
 * into text such as q=...&finder=..., and calculateQBEQuerySet returns the same QBE parameters as
 * a map. Each raw value passes through calculateValue, which uses a caller-supplied replacement or
 * else evaluates EL, expands [$sysdate]-style tokens and URL-encodes. calculateOperatorAndValue
 * then renders the operator with the value. Output syntax follows
 * Utility.getCurrentRestFrameworkVersion(): version 1 joins terms with ';' and merges repeats of a
 * field, while later versions use +AND+/+OR+ and quote values.
 */
package oracle.apps.mobile.persistence.adfbc;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.mobile.persistence.Attribute;
import oracle.apps.mobile.persistence.TypeDefinition;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.scripts.api.ScriptQuery;
import oracle.apps.mobile.util.ADFMobileLogger;
import oracle.apps.mobile.util.Utility;

public class AdfBCQuery implements ScriptQuery {
  private static ADFMobileLogger logger = ADFMobileLogger.createLogger(AdfBCQuery.class);

  /**
   * Null until the first addQueryParam or setQbeParams. While null, no q= clause is written, and
   * the finder clause gets no leading '&' unless the caller says QBE text came first.
   */
  ArrayList<AdfBCQueryParam> qbeParams = null;
  /**
   * Null means no finder clause is written. addFinder also replaces finderParams with an empty
   * list, dropping earlier finder parameters.
   */
  String finderName = null;
  ArrayList<AdfBCQueryParam> finderParams = null;
  private static final long MS_IN_A_DAY = 86400000;
  private static final String DATE_FORMAT = "yyyy-MM-dd";
  private static final String DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ssXXX";

  /**
   * The conjunction is read only for framework version 2 and above; any value other than "or",
   * null included, joins with +AND+.
   */
  public void addQueryParam(String name, String value, String op, String conjunction) {
    AdfBCQueryParam param = new AdfBCQueryParam(name, value, op, conjunction);
    if (qbeParams == null)
      qbeParams = new ArrayList<>();
    qbeParams.add(param);
  }

  public void addFinder(String name) {
    this.finderName = name;
    this.finderParams = new ArrayList<>();
  }

  /**
   * Appends to the list created by addFinder or given to setFinderParams, so one of those must be
   * called first.
   */
  public void addFinderParam(String name, String value, String op) {
    AdfBCQueryParam param = new AdfBCQueryParam(name, value, op);
    finderParams.add(param);

  }

  /**
   * hasAlreadyAddedQBE means the URL already holds a q= clause, so the prefix is skipped and even
   * the first term gets a separator. Example in version 1 with Status equals Open, Amt gt 5 and
   * Status notEquals X: the result is q=Status=Open+AND+!=X;Amt>5. The third entry was merged into
   * the first and is skipped. The attribute types in def make boolean fields send Y/N.
   */
  public String calculateQueryString(boolean hasAlreadyAddedQBE, Map<String, String> queryValues,
                                     AdfBCTypeDefinition def) {
    int i = 0;
    StringBuffer sb = new StringBuffer();
    HashMap<String, String> _fieldsAlreadyAdded = new HashMap<String, String>();
    if (qbeParams != null) {
      if (!hasAlreadyAddedQBE)
        sb.append("q=");
      for (i = 0; i < qbeParams.size(); i++) {
        AdfBCQueryParam param = qbeParams.get(i);
        String paramName = param.getParamName();
        if (!_fieldsAlreadyAdded.containsKey(paramName)) {

          // The first term is always written. In version 1 a skipped duplicate writes nothing, so
          // no stray separator appears.
          if (i > 0 || hasAlreadyAddedQBE)
            if (Utility.getCurrentRestFrameworkVersion() < 2)
              sb.append(";");
            else
              if ("or".equalsIgnoreCase(param.getParamConjunction()))
                sb.append("+OR+");
              else
                sb.append("+AND+");
          // Version 2+ wraps BETWEEN in parentheses, which keeps its own +AND+ grouped apart from
          // the +AND+/+OR+ that join terms.
          boolean addParens =
            Utility.getCurrentRestFrameworkVersion() > 1 && "between".equalsIgnoreCase(param.getParamOp());
          if (addParens)
            sb.append("(");
          sb.append(paramName);
          // Falls back to the base type's definition when def lacks the attribute. If neither
          // knows it, the value gets no Y/N conversion.
          Attribute paramAttribute = def.getAttribute(paramName);
          if (paramAttribute == null) {
            TypeDefinition tdef = TypeLibrary.getInstance().getTypeDefinition(def.getBaseTypeName());
            if (tdef != null)
              paramAttribute = tdef.getAttribute(paramName);
          }
          sb.append(calculateOperatorAndValue(param.getParamOp(),
                                              calculateValue(param.getParamValue(), queryValues,
                                                             (paramAttribute != null && "boolean".equalsIgnoreCase(paramAttribute.getType()))),
                                              true));
          if (addParens)
            sb.append(")");

          if (Utility.getCurrentRestFrameworkVersion() == 1) {
            // go through rest of query params to see if they are for same param. This only works
            // for versions below 2. Version 2 treats each param uniquely
            for (int j = (i + 1); j < qbeParams.size(); j++) {
              AdfBCQueryParam theParam = qbeParams.get(j);
              String theParamName = theParam.getParamName();
              if (paramName.equalsIgnoreCase(theParamName)) {
                // add the AND and the rest of the op and value to this

                sb.append("+");
                sb.append("AND");
                sb.append("+");
                // Merged terms never get Y/N boolean conversion, unlike the first occurrence of
                // the field.
                sb.append(calculateOperatorAndValue(theParam.getParamOp(),
                                                    calculateValue(theParam.getParamValue(), queryValues, false),
                                                    true));

              }
            }
            // Later iterations skip this name because all its terms were merged above.
            _fieldsAlreadyAdded.put(paramName, "processed");
          }
        }
      }
    }

    // The finder clause follows the QBE text after '&'. Its parameters are written unquoted, with
    // ';' before the first and ',' between the rest, e.g. finder=ByDept;DeptId=10,Name=X.
    if (finderName != null) {
      if (qbeParams != null || hasAlreadyAddedQBE)
        sb.append("&");
      sb.append("finder=" + finderName);
      for (i = 0; i < finderParams.size(); i++) {
        if (i == 0)
          sb.append(";");
        if (i > 0)
          sb.append(",");
        AdfBCQueryParam param = finderParams.get(i);
        sb.append(param.getParamName());
        sb.append(calculateOperatorAndValue(param.getParamOp(),
                                            calculateValue(param.getParamValue(), queryValues, false),
                                            false));
      }
    }
    return sb.toString();
  }

  /**
   * Returns name -> [operator, value, conjunction] in insertion order, with the operator
   * defaulting to equals. A repeated name overwrites the earlier array but keeps its first
   * position. Values never get Y/N conversion here.
   */
  public Map calculateQBEQuerySet(Map<String, String> queryValues) {
    int i = 0;
    LinkedHashMap<String, String[]> querySet = new LinkedHashMap<String, String[]>();

    if (qbeParams != null) {
      for (i = 0; i < qbeParams.size(); i++) {
        AdfBCQueryParam param = qbeParams.get(i);
        String[] paramSet = new String[3];
        paramSet[0] =
            param.getParamOp() != null && param.getParamOp().length() > 0 ? param.getParamOp() : "equals";
        String paramValue = calculateValue(param.getParamValue(), queryValues, false);
        paramSet[1] = paramValue;
        paramSet[2] = param.getParamConjunction();
        // A value holding +OR+ becomes an in-list: A+OR+B gives operator in and value 'A','B'.
        // URLEncoder turns '+' into %2B, so this only happens for values taken unencoded from
        // queryValues.
        if (paramValue != null && paramValue.contains("+OR+")) {
          paramSet[0] = "in";
          paramValue = paramValue.replace("+OR+", ",");
          String[] paramValues = paramValue.split(",");
          for (int index = 0; index < paramValues.length; index++) {
            if (index > 0)
              paramValue = paramValue + ",";
            else {
              paramValue = "";
            }
            paramValue = paramValue + "'" + paramValues[index] + "'";
          }

          paramSet[1] = paramValue;
        }
        querySet.put(param.getParamName(), paramSet);
      }
    }
    return querySet;

  }

  /**
   * Maps an operator keyword to its symbol; unknown or null keywords give "=". It has no forms for
   * startsWith, contains, is, isnot or between, which calculateOperatorAndValue handles.
   */
  protected String calculateOperator(String operator) {
    if ("equals".equalsIgnoreCase(operator)) {
      return "=";
    } else if ("notEquals".equalsIgnoreCase(operator)) {
      return "!=";
    } else if ("like".equalsIgnoreCase(operator)) {
      return "+LIKE+";
    } else if ("gt".equalsIgnoreCase(operator)) {
      return ">";
    } else if ("lt".equalsIgnoreCase(operator)) {
      return "<";
    } else if ("gte".equalsIgnoreCase(operator)) {
      return ">=";
    } else if ("lte".equalsIgnoreCase(operator)) {
      return "<=";
    } else {
      return "=";
    }
  }

  /**
   * A key found in queryValues short-circuits everything: its mapped value is returned with only
   * [OR] turned into OR, without URL encoding or Y/N conversion. Any other input goes through EL,
   * [$...] tokens, the [OR] replacement, then UTF-8 URL encoding (a space becomes '+', ':' becomes
   * %3A). For boolean attributes it then maps true/false to Y/N.
   */
  protected String calculateValue(String input, Map<String, String> queryValues,
                                  boolean doBooleanReplace) {
    if (queryValues != null && queryValues.containsKey(input)) {
      String queryValue = queryValues.get(input);
      if (queryValue != null && queryValue.contains("[OR]"))
        queryValue = queryValue.replace("[OR]", "OR");
      return queryValue;
    }


    String retval = input;
    if (input.contains("#{")) {
      retval = calculateEL(input);
    }
    // Tested on the original input, so tokens produced by EL evaluation stay unexpanded.
    if (input.contains("[$")) {
      retval = calculateReplacementValue(retval);
    }
    if (retval != null && retval.contains("[OR]"))
      retval = retval.replace("[OR]", "OR");
    // If encoding fails, the unencoded value is kept.
    try {
      retval = URLEncoder.encode(retval, "UTF-8");
    } catch (Exception e) {
      // no-op
    }
    // Runs after encoding, which leaves true and false unchanged, so the comparison still matches.
    if (doBooleanReplace) {
      if ("true".equalsIgnoreCase(retval))
        retval = "Y";
      else if ("false".equalsIgnoreCase(retval))
        retval = "N";
    }
    return retval;
  }

  /**
   * Quotes are added only when addValueQuotes is set and the framework version is above 1. Null or
   * unrecognised operators fall to the final '=' branch. Version 2 examples for ab: startsWith
   * gives +LIKE+'ab*', contains gives +LIKE+'*ab*'.
   */
  protected String calculateOperatorAndValue(String operator, String value,
                                             boolean addValueQuotes) {
    if ("equals".equalsIgnoreCase(operator)) {
      // In version 2+, an equals value like A+OR+B becomes +IN+('A','B'), quoted whatever
      // addValueQuotes says.
      if (value != null && value.contains("+OR+") && Utility.getCurrentRestFrameworkVersion() > 1) {
        String[] values = value.split("\\+OR\\+");
        StringBuilder sb = new StringBuilder();
        sb.append("+IN+(");
        for (int i = 0; i < values.length; i++) {
          if (i > 0)
            sb.append(",");
          sb.append("'");
          sb.append(values[i]);
          sb.append("'");
        }
        sb.append(")");
        return sb.toString();
      }
      if (addValueQuotes && Utility.getCurrentRestFrameworkVersion() > 1)
        return "='" + value + "'";
      else
        return "=" + value;
    } else if ("like".equalsIgnoreCase(operator)) {
      if (addValueQuotes && Utility.getCurrentRestFrameworkVersion() > 1)
        return "+LIKE+'" + value + "'";
      else
        return "+LIKE+" + value;
    } else if ("startsWith".equalsIgnoreCase(operator)) {
      if (addValueQuotes && Utility.getCurrentRestFrameworkVersion() > 1)
        return "+LIKE+" + "'" + value + "*" + "'";
      else
        return "+LIKE+" + value + "*";
    } else if ("contains".equalsIgnoreCase(operator)) {
      if (addValueQuotes && Utility.getCurrentRestFrameworkVersion() > 1)
        return "+LIKE+" + "'*" + value + "*" + "'";
      else
        return "+LIKE+" + "*" + value + "*";
    } else if ("notEquals".equalsIgnoreCase(operator)) {
      if (addValueQuotes && Utility.getCurrentRestFrameworkVersion() > 1)
        return "!=" + "'" + value + "'";
      else
        return "!=" + value;
    } else if ("gt".equalsIgnoreCase(operator)) {
      if (addValueQuotes && Utility.getCurrentRestFrameworkVersion() > 1)
        return ">" + "'" + value + "'";
      else
        return ">" + value;
    } else if ("lt".equalsIgnoreCase(operator)) {
      if (addValueQuotes && Utility.getCurrentRestFrameworkVersion() > 1)
        return "<" + "'" + value + "'";
      else
        return "<" + value;
    } else if ("gte".equalsIgnoreCase(operator)) {
      if (addValueQuotes && Utility.getCurrentRestFrameworkVersion() > 1)
        return ">=" + "'" + value + "'";
      else
        return ">=" + value;
    } else if ("lte".equalsIgnoreCase(operator)) {
      if (addValueQuotes && Utility.getCurrentRestFrameworkVersion() > 1)
        return "<=" + "'" + value + "'";
      else
        return "<=" + value;
    } else if ("is".equalsIgnoreCase(operator)) {
      if (addValueQuotes && Utility.getCurrentRestFrameworkVersion() > 1)
        return "+IS+" + "'" + value + "'";
      else
        return "+IS+" + value;
    } else if ("isnot".equalsIgnoreCase(operator)) {
      if (addValueQuotes && Utility.getCurrentRestFrameworkVersion() > 1)
        return "+IS+NOT+" + "'" + value + "'";
      else
        return "+IS+NOT+" + value;
    } else if ("between".equalsIgnoreCase(operator) &&
               Utility.getCurrentRestFrameworkVersion() > 1) {

      // An encoded value holds "::" as %3A%3A, while a value taken from queryValues keeps "::".
      // For example, "1::5" gives +BETWEEN+'1'+AND+'5'. Any other split returns an empty clause
      // and leaves the field name dangling.
      String[] values = value.split("%3A%3A|::"); // split value on ::
      StringBuilder sb = new StringBuilder();

      if (values == null || values.length != 2) {
        logger.severe("BETWEEN operator has invalid value " + value);
        return "";
      } else {
        sb.append("+BETWEEN+");
        sb.append("'");
        sb.append(values[0]);
        sb.append("'");
        sb.append("+AND+");
        sb.append("'");
        sb.append(values[1]);
        sb.append("'");
      }

      return sb.toString();

    } else {
      // between in version 1 also lands here and renders as a plain equality.
      if (addValueQuotes && Utility.getCurrentRestFrameworkVersion() > 1)
        return "=" + "'" + value + "'";
      else
        return "=" + value;
    }
  }

  /**
   * Resolves an EL expression through the framework; a null result returns the expression text
   * itself.
   */
  public String calculateEL(String input) {
    String retVal = (String)AdfmfJavaUtilities.getELValue(input);
    if (retVal != null)
      return retVal;
    else
      return input;
  }

  /**
   * Copies text outside [$...] tokens unchanged and replaces each closed token with
   * _calculateReplacementValue's result. For "from [$sysdate-1] on", reaching '$' holds "from [$".
   * So "from " is flushed and the token restarts as "[$", and the ']' then completes [$sysdate-1]
   * for resolution.
   */
  protected String calculateReplacementValue(String input) {
    StringBuilder result = new StringBuilder();
    StringBuilder tempValue = new StringBuilder();
    boolean inCalculatableValue = false;
    int inputLength = input.length();

    char prevchar = ' ', c = ' ';
    for (int i = 0; i < inputLength; i++) {
      prevchar = c;
      c = input.charAt(i);
      tempValue.append(c);
      if (c == ']' && inCalculatableValue) {
        result.append(_calculateReplacementValue(tempValue.toString()));
        tempValue = new StringBuilder();
        inCalculatableValue = false;
      }
      if (c == '$' && prevchar == '[') {
        inCalculatableValue = true;
        if (tempValue.length() > 2)
          result.append(tempValue.substring(0, tempValue.length() - 2));
        tempValue = new StringBuilder("[$");
      }
    }
    // An unclosed token such as "[$sysdate" is copied verbatim.
    if (tempValue.length() > 0)
      result.append(tempValue.toString());
    return result.toString();
  }


  /**
   * The trimmed token must match [$command args] with a lowercase command. A non-matching token,
   * an unknown command or any exception (such as a day count beyond int range) returns the input
   * unchanged.
   */
  private String _calculateReplacementValue(String input) {
    try {
      if (input == null)
        return input;

      input = input.trim();

      if (input.length() <= 0)
        return input;

      Pattern commandPattern = Pattern.compile("^\\[\\$(?<command>[a-z]+)(?<arguments>.*)\\]$");
      Matcher commandMatcher = commandPattern.matcher(input);
      if (!commandMatcher.matches())
        return input;

      String command = commandMatcher.group("command");
      String arguments = commandMatcher.group("arguments");

      switch (command) {
      // sysdate gives today's date as yyyy-MM-dd. Arguments must be a signed day count with an
      // optional D, so [$sysdate+7D] is a week ahead and [$sysdate7] is left as is.
      case "sysdate":
        Calendar calendar = Calendar.getInstance();
        if (arguments.length() == 0) {
          // Default implementation - Current Date

          return new SimpleDateFormat(DATE_FORMAT).format(new Date(calendar.getTimeInMillis()));

        } else {

          // Current Date with arguments
          Pattern argsPattern = Pattern.compile("^(?<days>[+-][0-9]+)D?$");
          Matcher argsMatcher = argsPattern.matcher(arguments);
          if (argsMatcher.matches()) {
            // Process the number of days
            calendar.add(Calendar.DAY_OF_YEAR, Integer.parseInt(argsMatcher.group("days")));
            return new SimpleDateFormat(DATE_FORMAT).format(new Date(calendar.getTimeInMillis()));
          } else {
            return input;
          }
        }
      // sysdatetime adds the signed day count. When an hour-minute-second part follows D, it sets
      // rather than adds the time of day: [$sysdatetime+1D8H30M0S] is tomorrow at 08:30:00,
      // formatted with a zone offset.
      case "sysdatetime":
        calendar = Calendar.getInstance();
        if (arguments.length() == 0) {
          // Default implementation - Current Date and time

          return new SimpleDateFormat(DATE_TIME_FORMAT).format(new Date(calendar.getTimeInMillis()));

        } else {

          // Current Date with arguments
          Pattern argsPattern =
            Pattern.compile("^(?<days>[+-][0-9]+)(D((?<hours>[+-]?[0-9]+)H(?<minutes>[+-]?[0-9]+)M(?<seconds>[+-]?[0-9]+)S)?)?$");
          Matcher argsMatcher = argsPattern.matcher(arguments);
          if (argsMatcher.matches()) {
            // Process the number of days
            calendar.add(Calendar.DAY_OF_YEAR, Integer.parseInt(argsMatcher.group("days")));

            // The pattern requires minutes and seconds whenever hours are present, so all three
            // groups are non-null here.
            if (argsMatcher.group("hours") != null) {
              // Set the time of day from the H/M/S part if present
              calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(argsMatcher.group("hours")));
              calendar.set(Calendar.MINUTE, Integer.parseInt(argsMatcher.group("minutes")));
              calendar.set(Calendar.SECOND, Integer.parseInt(argsMatcher.group("seconds")));
            }
            return new SimpleDateFormat(DATE_TIME_FORMAT).format(new Date(calendar.getTimeInMillis()));

          } else {
            return input;
          }
        }
      default:
        return input;
      }
    } catch (Exception e) {
      return input;
    }
  }

  public void setQbeParams(ArrayList<AdfBCQueryParam> qbeParams) {
    this.qbeParams = qbeParams;
  }

  @Override
  public ArrayList<AdfBCQueryParam> getQbeParams() {
    return qbeParams;
  }

  public void setFinderName(String finderName) {
    this.finderName = finderName;
  }

  public String getFinderName() {
    return finderName;
  }

  public void setFinderParams(ArrayList<AdfBCQueryParam> finderParams) {
    this.finderParams = finderParams;
  }

  public ArrayList<AdfBCQueryParam> getFinderParams() {
    return finderParams;
  }

  /**
   * Lists the QBE set built without queryValues, so values show after EL, token expansion and
   * encoding but without caller substitution. Each entry prints as [name op, value, conjunction,
   * ].
   */
  @Override
  public String toString() {
    StringBuilder retStr = new StringBuilder();
    Map map = calculateQBEQuerySet(null);
    for (Object key: map.keySet()) {
      StringBuilder strParams = new StringBuilder();
      for (String param: (String[])map.get(key)) {
        strParams.append(param + ", ");
      }
      retStr.append("[" + key.toString() + " " + strParams.toString() + "]\n");
    }
    return retStr.toString();
  }
}
