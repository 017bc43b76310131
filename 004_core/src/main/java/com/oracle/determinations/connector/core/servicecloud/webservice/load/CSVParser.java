package com.oracle.determinations.connector.core.servicecloud.webservice.load;

import com.oracle.determinations.connector.core.servicecloud.exception.ServiceCloudConnectorError;

import java.util.Map;
import java.util.LinkedList;
import java.util.List;

/**
 * Utility class that handles parsing of CSV data in returned rows.
 */
public class CSVParser {


  /**
   * Parse tabular data in CSV format and produce a list of tokens.
   * 
   * @param input - the input CSV string to be parsed
   * @return a List of columns
   */
  public static List<String> parseCSV(String input) {
    // An empty input yields a single null token rather than an empty list, so an empty row still
    // counts as one column and a blank This_ID value reads as null.
    List<String> tokens = new LinkedList<String>();
    if(input.length() == 0) {
      tokens.add(null);
      return tokens;
    }
    
    // The buffer is replaced rather than cleared after each token, so strings already added to the
    // list keep their content.
    StringBuffer token = new StringBuffer();
    boolean makingQuotedToken = false;
    
    for(int charIndex=0; charIndex < input.length(); charIndex++) {
      char c = input.charAt(charIndex);
      
      switch(c) {
      case '"':  // ASCII 34
        if(makingQuotedToken) {
          // A closing quote at the very end of input needs no action because the trailing token is
          // added after the loop.
          if(charIndex == input.length() - 1) {
            // finished input with " - we'll fall out of the method anyway
          } else {
            if(input.charAt(charIndex + 1) == ',') {
              // Finished a token
              tokens.add(token.toString());
              token = new StringBuffer(); // Create a new string buffer
              makingQuotedToken = false;
              // Skipping the comma here stops the comma case from ending the same token a second
              // time with an empty string.
              charIndex++; // Swallow comma
            } else if(input.charAt(charIndex + 1) == '"') {
              // quoted quote - append to token
              token.append(c);
              // A doubled quote inside a quoted token becomes one literal quote; for example
              // "a""b" parses to a"b.
              charIndex++; // Swallow quote
            }
          }
        } else {
          // found a new quote
          makingQuotedToken = true;
        }
        break;
      case ',':
        if(makingQuotedToken) {
          // Comma but we're not ending the token quite yet
          token.append(c);
        } else {
          // We aren't in a quoted token and we found a comma, so end the token
          tokens.add(token.toString());
          token = new StringBuffer(); // Create a new string buffer
        }
        break;
      default:
        token.append(c);
        break;
      }
    }
    
    // The final token is always added, so "a,b," gives three tokens with the last one empty.
    tokens.add(token.toString()); // Add the last token

    return tokens;
  }

  /**
   * Parse names of columns and data rows and store them in the column data map.
   * 
   * @return true if the row has a non-empty This_ID value, or if there is no This_ID column
   */
  public static boolean parseRowColumnData(String columnNames, String rowData, Map<String, String> namesToValues) {
    List<String> names = parseCSV(columnNames);
    List<String> values = parseCSV(rowData);
    
    // Names and values must line up one to one; a quoted comma that is not closed would merge
    // columns and trip this check.
    if(names.size() != values.size()) {
      throw new ServiceCloudConnectorError("OPA-RN-108", "Number of columns returned does not match number of data values");
    }

    boolean dataExists = false;
    boolean idColumnExists = false;

    for(int i=0; i < names.size(); i++) {
      // Duplicate column names overwrite earlier entries, so the last value wins in the map.
      namesToValues.put(names.get(i), values.get(i));

      if (names.get(i).equals("This_ID")) {
        idColumnExists = true;
        if (values.get(i) != null && !values.get(i).equals("")) {
          dataExists = true;
        }
      }
    }

    // Rows with no This_ID column are always kept; rows with one are kept only when its value is
    // non-empty.
    return dataExists || !idColumnExists;
  }
}
