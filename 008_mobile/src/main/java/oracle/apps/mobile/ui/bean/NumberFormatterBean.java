/*
 * Formats a numeric string with the pattern and separators in the params, and returns the input
 * unchanged when it will not parse.
 */
package oracle.apps.mobile.ui.bean;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class NumberFormatterBean {

  public String formatNumber(String number, NumberFormatterParams params) {
    
    String formattedNumber = "";
    DecimalFormatSymbols dfSymbols = new DecimalFormatSymbols(Locale.getDefault());
    // Only the first character of each separator is used; an empty separator string makes charAt
    // throw.
    dfSymbols.setGroupingSeparator(params.getGroupingSeparator().charAt(0));
    dfSymbols.setDecimalSeparator(params.getDecimalSeparator().charAt(0));
    DecimalFormat df = new DecimalFormat(params.getPattern(), dfSymbols);
    
    if(params.isTruncateFraction()) {
      df.setMaximumFractionDigits(0); // disable fraction digit printing
      // Digits after the point are cut off, not rounded: "1234.99" becomes "1234", and with
      // pattern "#,##0" formats as "1,234".
      if(number.contains(".")){
        number = number.substring(0, number.indexOf("."));
      }
      try {
        long numValue = Long.parseLong(number);
        formattedNumber = df.format(numValue);
      } catch(NumberFormatException nfex){
        // The returned value here is the already cut text, so "abc.5" comes back as "abc".
        return number;
      } 
      
    } else {
      try {
        // "1234.5" with pattern "#,##0.00" gives "1,234.50".
        double numValue = Double.parseDouble(number);
        formattedNumber = df.format(numValue);
      } catch(NumberFormatException nfex){
        return number;
      }
    }
    
    return formattedNumber;
  }
}
