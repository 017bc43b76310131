/*
 * Settings are fixed in the constructor and exposed only through getters, since there are no
 * setters. The strings are stored as given, so null or multi-character separators pass through
 * unchanged.
 */
package oracle.apps.mobile.ui.bean;

/**
 * Settings of a number format: pattern, separators and whether the fraction is cut off.
 */
public class NumberFormatterParams {
  private String pattern;
  private String groupingSeparator;
  private String decimalSeparator;
  /**
   * Only carried here; applying it to a number is left to the code that reads these parameters.
   */
  private boolean truncateFraction;

  public NumberFormatterParams(String pattern, String groupingSeparator, String decimalSeparator,
                               boolean truncateFraction) {
    this.pattern = pattern;
    this.groupingSeparator = groupingSeparator;
    this.decimalSeparator = decimalSeparator;
    this.truncateFraction = truncateFraction;
  }

  public String getPattern() {
    return pattern;
  }

  public String getGroupingSeparator() {
    return groupingSeparator;
  }

  public String getDecimalSeparator() {
    return decimalSeparator;
  }

  public boolean isTruncateFraction() {
    return truncateFraction;
  }
}
