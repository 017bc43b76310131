// Part of the small working replacement of the CRM REST server: the row filter of the "q" query parameter
// (clauses such as Name='Acme', Revenue>=10, Name LIKE 'Ac*', Status IN ('A','B'), Amount BETWEEN 1 AND 9,
// Owner IS NULL, joined with AND, OR or ";" and grouped with parentheses).
package com.oracle.determinations.stubs.crmrest;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONObject;

/** A condition on one row, parsed from the text of a "q" parameter (already URL-decoded). */
public abstract class RowFilter {
  /** Whether the row satisfies the condition. */
  public abstract boolean matches(JSONObject row);

  /** Parses a q expression; an empty text matches every row. */
  public static RowFilter parse(String text) {
    if (text == null || text.trim().isEmpty()) {
      return ALL;
    }
    Parser parser = new Parser(text);
    RowFilter filter = parser.orExpression();
    parser.skipSpaces();
    if (!parser.atEnd()) {
      throw new IllegalArgumentException("unexpected text at " + parser.position + " in q=" + text);
    }
    return filter;
  }

  /** Matches every row. */
  public static final RowFilter ALL = new RowFilter() {
    @Override
    public boolean matches(JSONObject row) {
      return true;
    }
  };

  /** A condition that an attribute equals a value (finder bind variables, custom action parameters). */
  public static RowFilter equalTo(final String attribute, final String value) {
    return new Comparison(attribute, "=", java.util.Collections.singletonList(value));
  }

  /** Both conditions. */
  public static RowFilter and(final RowFilter left, final RowFilter right) {
    return new RowFilter() {
      @Override
      public boolean matches(JSONObject row) {
        return left.matches(row) && right.matches(row);
      }
    };
  }

  private static RowFilter or(final RowFilter left, final RowFilter right) {
    return new RowFilter() {
      @Override
      public boolean matches(JSONObject row) {
        return left.matches(row) || right.matches(row);
      }
    };
  }

  /** Compares two values: as numbers when both are numbers, else as text. */
  static int compare(Object rowValue, String value) {
    String text = text(rowValue);
    try {
      // Values are compared as numbers whenever both texts parse as decimals, else as text,
      // whatever type the attribute declares: row value "10" against "9" gives 10 > 9, but "A10"
      // against "A9" gives "A10" < "A9". The real server compares by the attribute's type.
      return new BigDecimal(text).compareTo(new BigDecimal(value));
    } catch (NumberFormatException e) {
      return text.compareTo(value);
    }
  }

  /** The text of a row value; booleans read as Y/N as the app sends them. */
  static String text(Object rowValue) {
    if (rowValue instanceof Boolean) {
      return ((Boolean) rowValue) ? "Y" : "N";
    }
    return rowValue == null || rowValue == JSONObject.NULL ? null : rowValue.toString();
  }

  /** One clause: attribute, operator and its values. */
  static class Comparison extends RowFilter {
    private final String attribute;
    private final String operator;
    private final List<String> values;

    Comparison(String attribute, String operator, List<String> values) {
      this.attribute = attribute;
      this.operator = operator;
      this.values = values;
    }

    private boolean equal(Object rowValue, String value) {
      String text = text(rowValue);
      if (text == null) {
        return value == null;
      }
      if (rowValue instanceof Boolean && ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value))) {
        return rowValue.toString().equalsIgnoreCase(value);
      }
      return value != null && compare(rowValue, value) == 0;
    }

    @Override
    public boolean matches(JSONObject row) {
      Object rowValue = row.opt(attribute);
      String value = values.isEmpty() ? null : values.get(0);
      switch (operator) {
        case "=":
          return equal(rowValue, value);
        case "!=":
        case "<>":
          return !equal(rowValue, value);
        case "IS":
          return value == null ? text(rowValue) == null : equal(rowValue, value);
        case "IS NOT":
          return value == null ? text(rowValue) != null : !equal(rowValue, value);
        case "IN":
          for (String candidate : values) {
            if (equal(rowValue, candidate)) {
              return true;
            }
          }
          return false;
        case "LIKE":
          return text(rowValue) != null && like(text(rowValue), value);
        case "NOT LIKE":
          return text(rowValue) == null || !like(text(rowValue), value);
        case "BETWEEN":
          return text(rowValue) != null && compare(rowValue, values.get(0)) >= 0 &&
                 compare(rowValue, values.get(1)) <= 0;
        default:
          if (text(rowValue) == null || value == null) {
            return false;
          }
          int order = compare(rowValue, value);
          switch (operator) {
            case ">":
              return order > 0;
            case "<":
              return order < 0;
            case ">=":
              return order >= 0;
            default:
              return order <= 0;
          }
      }
    }

    /** LIKE with * or % for any text and _ for one character, ignoring case. */
    private static boolean like(String text, String pattern) {
      StringBuilder regex = new StringBuilder();
      for (char c : pattern.toCharArray()) {
        if (c == '*' || c == '%') {
          regex.append(".*");
        } else if (c == '_') {
          regex.append('.');
        } else {
          regex.append(Pattern.quote(String.valueOf(c)));
        }
      }
      // LIKE here ignores case, so 'ac*' matches "Acme", whereas LIKE on the real server is
      // case-sensitive.
      return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(text).matches();
    }
  }

  /** Recursive-descent parser: or := and (OR and)*; and := term ((AND | ;) term)*; term := ( or ) | clause. */
  static class Parser {
    private final String text;
    private int position;

    Parser(String text) {
      this.text = text;
    }

    boolean atEnd() {
      return position >= text.length();
    }

    void skipSpaces() {
      while (!atEnd() && Character.isWhitespace(text.charAt(position))) {
        position++;
      }
    }

    private boolean keyword(String word) {
      skipSpaces();
      int end = position + word.length();
      if (end <= text.length() && text.substring(position, end).equalsIgnoreCase(word) &&
          (end == text.length() || !Character.isLetterOrDigit(text.charAt(end)))) {
        position = end;
        return true;
      }
      return false;
    }

    private boolean symbol(char c) {
      skipSpaces();
      if (!atEnd() && text.charAt(position) == c) {
        position++;
        return true;
      }
      return false;
    }

    RowFilter orExpression() {
      RowFilter filter = andExpression();
      while (keyword("OR")) {
        filter = or(filter, andExpression());
      }
      return filter;
    }

    private RowFilter andExpression() {
      RowFilter filter = term();
      while (keyword("AND") || symbol(';')) {
        filter = and(filter, term());
      }
      return filter;
    }

    private RowFilter term() {
      if (symbol('(')) {
        RowFilter inner = orExpression();
        if (!symbol(')')) {
          throw new IllegalArgumentException("missing ) at " + position + " in q=" + text);
        }
        return inner;
      }
      String attribute = name();
      String operator = operator();
      List<String> values = new ArrayList<String>();
      if (operator.equals("IN")) {
        if (!symbol('(')) {
          throw new IllegalArgumentException("IN needs a list at " + position + " in q=" + text);
        }
        do {
          values.add(value());
        } while (symbol(','));
        symbol(')');
      } else if (operator.equals("BETWEEN")) {
        values.add(value());
        if (!keyword("AND")) {
          throw new IllegalArgumentException("BETWEEN needs AND at " + position + " in q=" + text);
        }
        values.add(value());
      } else if (operator.startsWith("IS")) {
        if (keyword("NULL")) {
          values.add(null);
        } else {
          String value = value();
          values.add("null".equalsIgnoreCase(value) ? null : value);
        }
      } else {
        values.add(value());
      }
      return new Comparison(attribute, operator, values);
    }

    private String name() {
      skipSpaces();
      int start = position;
      while (!atEnd() && (Character.isLetterOrDigit(text.charAt(position)) || text.charAt(position) == '_' ||
                          text.charAt(position) == '.')) {
        position++;
      }
      if (start == position) {
        throw new IllegalArgumentException("attribute name expected at " + position + " in q=" + text);
      }
      return text.substring(start, position);
    }

    private String operator() {
      skipSpaces();
      for (String op : new String[] { ">=", "<=", "!=", "<>", "=", ">", "<" }) {
        if (text.startsWith(op, position)) {
          position += op.length();
          return op;
        }
      }
      if (keyword("LIKE")) {
        return "LIKE";
      }
      if (keyword("IN")) {
        return "IN";
      }
      if (keyword("BETWEEN")) {
        return "BETWEEN";
      }
      if (keyword("NOT")) {
        if (keyword("LIKE")) {
          return "NOT LIKE";
        }
      }
      if (keyword("IS")) {
        return keyword("NOT") ? "IS NOT" : "IS";
      }
      throw new IllegalArgumentException("operator expected at " + position + " in q=" + text);
    }

    /** A quoted value ('it''s' or "x"), or plain text up to a space, ';', ',' or ')'. */
    private String value() {
      skipSpaces();
      if (atEnd()) {
        throw new IllegalArgumentException("value expected at the end of q=" + text);
      }
      if (!atEnd() && (text.charAt(position) == '\'' || text.charAt(position) == '"')) {
        char quote = text.charAt(position++);
        StringBuilder sb = new StringBuilder();
        while (!atEnd()) {
          char c = text.charAt(position++);
          if (c == quote) {
            if (!atEnd() && text.charAt(position) == quote) {
              sb.append(quote);
              position++;
            } else {
              return sb.toString();
            }
          } else {
            sb.append(c);
          }
        }
        throw new IllegalArgumentException("unclosed quote in q=" + text);
      }
      int start = position;
      while (!atEnd() && !Character.isWhitespace(text.charAt(position)) && ";,)".indexOf(text.charAt(position)) < 0) {
        position++;
      }
      return text.substring(start, position);
    }
  }
}
