/*
 * Turns a saved search into either the query part of a REST URL or an ordered map of attribute
 * name to operator and value. A saved search is an optional finder with its parameters plus a list
 * of query-by-example attributes. calculateSavedSearchQueryString builds the URL form: each value
 * passes through calculateValue and then calculateOperatorAndValue, which renders the operator.
 * calculateValue resolves EL, replaces [$...] tokens, rewrites [OR], URL-encodes the value and can
 * turn booleans into Y/N. The output syntax depends on Utility.getCurrentRestFrameworkVersion():
 * version 1 leaves values unquoted and joins terms with ';', while later versions quote values and
 * join terms with '+AND+'. calculateSavedSearchQuerySet reuses calculateValue to build the map
 * form.
 */
package oracle.apps.mobile.persistence.savedSearch;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.mobile.persistence.Attribute;
import oracle.apps.mobile.persistence.TypeDefinition;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.persistence.adfbc.AdfBCTypeDefinition;
import oracle.apps.mobile.util.ADFMobileLogger;
import oracle.apps.mobile.util.Utility;

/**
 * A mutable bean whose two attribute lists are held by reference, and the getters return those
 * same list objects, so a caller that edits a returned list changes this search.
 */
public class SavedSearch {
  
  /**
   * Used only to report a BETWEEN value that does not split into exactly two parts.
   */
  private static ADFMobileLogger logger = ADFMobileLogger.createLogger(SavedSearch.class);

    private String name;
    private String displayLabel;
    private boolean defaultSearch;
    private boolean autoExecute;
    private String resourceName;
    private boolean active;
    private List<SavedSearchAttribute> searchAttributes = new ArrayList<SavedSearchAttribute>(); // qbe
    private List<SavedSearchAttribute> finderAttributes = new ArrayList<SavedSearchAttribute>(); // finder parameters
    private String id;
    /**
     * When non-null, the query string starts with a finder clause and finderAttributes are read;
     * when null, finderAttributes are ignored entirely.
     */
    private String finderName;

    /**
     * 86,400,000 milliseconds, the step used for each day of a [$sysdate+n] or [$sysdate-n]
     * offset.
     */
    private static final long MS_IN_A_DAY = 1000 * 60 * 60 * 24;

    /**
     * Pattern for resolved [$sysdate] tokens, so they become a year-month-day string with no time
     * part.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd";
    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ssXXX";

    public SavedSearch() {
    }

    /**
     * Copies name, label, finder, resource and active; id, defaultSearch and autoExecute keep
     * their defaults (null, false, false). Both attribute lists are shared with the source rather
     * than copied, so edits to one search's lists show in the other.
     */
    public SavedSearch(SavedSearch ss) {
        this.name = ss.name;
        this.displayLabel = ss.displayLabel;
        this.finderName = ss.getFinderName();
        this.resourceName = ss.getResourceName();
        this.searchAttributes = ss.getSearchAttributes();
        this.finderAttributes = ss.getFinderAttributes();
        this.active = ss.getActive();
    }

    /*
     * Build up the portion of the query string inserted into the URL in order to execute to this 
     * SavedSearch
     * 
     * @return a String to be inserted into the query portion of the REST URL
     */
    public String calculateSavedSearchQueryString(boolean hasAlreadyAddedQBE, AdfBCTypeDefinition def) {
        // Example under version 2, with finder ByStatus, finder attribute Status=Open and QBE
        // terms Status equals Open and Name contains ab:
        // finder=ByStatus;Status=Open&q=Status='Open'+AND+Name+LIKE+'*ab*'. Under version 1 the
        // part after q= reads Status=Open;Name+LIKE+*ab* instead.
        StringBuffer sb = new StringBuffer();

        // finderAttributes must be non-null here because it is iterated directly. Finder
        // parameters are passed addValueQuotes false, so they render as bare name=value, except
        // that an encoded +OR+ list under version 2+ still becomes +IN+(...).
        if (finderName != null) {
            sb.append("finder=" + finderName);

            List finderAttributesList = new ArrayList();

            for (SavedSearchAttribute savedSearchAttribute : finderAttributes) {
                String value = savedSearchAttribute.getValue();

                if (value != null) {

                    String operator = savedSearchAttribute.getOperator();

                    // A non-null finderAttribute overrides the attribute name as the parameter key
                    // sent to the finder.
                    String finderAttributeName =
                        savedSearchAttribute.getFinderAttribute() != null ? savedSearchAttribute.getFinderAttribute() :
                        savedSearchAttribute.getName();

                    finderAttributesList.add(finderAttributeName +
                                             calculateOperatorAndValue("equals", calculateValue(value, false, def), false));
                }
            }

            // The ';' after the finder name is written only when at least one parameter had a
            // value, so a finder with none yields just finder=Name.
            if (finderAttributesList.size() > 0) {
                sb.append(";");
            }
            
            sb.append(Utility.join((String[]) finderAttributesList.toArray(new
                                                                                                                    String[finderAttributesList.size()]),
                                   ","));
            
            // The '&' is written whenever QBE attributes exist, before it is known whether any of
            // them has a value.
            if (searchAttributes.size() > 0) {
                sb.append("&");
            }
        }
        
        if (searchAttributes.size() > 0) {
            // hasAlreadyAddedQBE lets a caller that has already written q= into the URL append
            // these terms without a second prefix.
            if (!hasAlreadyAddedQBE) {
                sb.append("q=");
            }
            
            List searchVariablesList = new ArrayList();

            // Holds names already merged under version 1 so their later duplicates are skipped;
            // under version 2+ nothing is put here and every attribute yields its own term.
            HashMap<String, String> _fieldsAlreadyAdded = new HashMap();
            for (int i = 0; i < searchAttributes.size(); i++) {
                SavedSearchAttribute savedSearchAttribute = searchAttributes.get(i);
                String paramName = savedSearchAttribute.getName();
                
                if (_fieldsAlreadyAdded.containsKey(paramName)) continue;
                
                String value = savedSearchAttribute.getValue();

                // Attributes with a null value, and EffectiveDate in any letter case, produce no
                // term.
                if (value != null && !"EffectiveDate".equalsIgnoreCase(paramName)) {
                    String operator = savedSearchAttribute.getOperator();
                    
                    // def must be non-null here because getAttribute is called on it directly. A
                    // name unknown to def is looked up on the base type registered in TypeLibrary.
                    // Only a type of "boolean" turns on the true/false to Y/N conversion; if
                    // neither definition knows the name, no conversion is done.
                    Attribute paramAttribute = def.getAttribute(paramName);
                    if ( paramAttribute == null ) {
                        TypeDefinition tdef =
                            TypeLibrary.getInstance().getTypeDefinition(def.getBaseTypeName());
                        if ( tdef != null ) {
                            paramAttribute = tdef.getAttribute( paramName );
                        }
                    }
                    
                    String calculatedOperatorAndValue =
                        calculateOperatorAndValue(operator,
                                                  calculateValue(value, 
                                                                 (paramAttribute != null)? "boolean".equalsIgnoreCase(paramAttribute.getType()): false, 
                                                                 def), 
                                                                 true);

                    // Version 1 folds every later attribute with the same name (compared ignoring
                    // case) and a non-null value into this term, converting those later values
                    // without boolean replacement. For example, Amount gt 10 followed by Amount lt
                    // 20 gives Amount>10+AND+<20.
                    if ( Utility.getCurrentRestFrameworkVersion() == 1 ) {
                        /* 
                         * Take care of the case where the same attribute is searched multiple times
                         */
                        for (int j=i+1; j<searchAttributes.size(); j++) {
                            SavedSearchAttribute theSavedSearchAttribute = searchAttributes.get(j);
                            String theParamName = theSavedSearchAttribute.getName();
                            String theValue = theSavedSearchAttribute.getValue();
                            
                            if (paramName.equalsIgnoreCase(theParamName) && theValue != null) {
                                StringBuilder theSB = new StringBuilder();
                                theSB.append("+");
                                theSB.append("AND");
                                theSB.append("+");
                                theSB.append(calculateOperatorAndValue(theSavedSearchAttribute.getOperator(),
                                                                       calculateValue(theValue, false, def),
                                                                       true));
                                
                                calculatedOperatorAndValue += theSB.toString();
                            }
                        }
                        
                        _fieldsAlreadyAdded.put(paramName, "processed");
                    }

                    // Under version 2+ a BETWEEN term is wrapped in parentheses, keeping its inner
                    // +AND+ grouped apart from the +AND+ that joins terms.
                    if ("between".equalsIgnoreCase(operator) && Utility.getCurrentRestFrameworkVersion() > 1) {
                        /*
                          Wrap the between clause in parentheses:
                          (fromDt+BETWEEN+'2000-01-01'+AND+'2016-06-06')
                        */
                        searchVariablesList.add( "(" + 
                            savedSearchAttribute.getName() + calculatedOperatorAndValue + ")");
                    } else {
                        /*
                         normal case
                        */
                        searchVariablesList.add(savedSearchAttribute.getName() + calculatedOperatorAndValue);
                    }
                }
            }

            if ( Utility.getCurrentRestFrameworkVersion() < 2 ) {
                /*
                 * Rejoin the params using ';' as the separator
                 */
                sb.append(Utility.join((String[]) searchVariablesList.toArray(new String[searchVariablesList.size()]),
                                       ";"));
            } else {
                /*
                 * Rejoin the params using '+AND+' as the separator
                 */
                sb.append(Utility.join((String[]) searchVariablesList.toArray(new String[searchVariablesList.size()]),
                                       "+AND+"));

            }
        }

        // Returns an empty string when there is no finder and the search attribute list is empty.
        return sb.toString();
    }

    /**
     * convert values as needed. Supports: 
     * predefined operators
     * sysdate and variants
     * EL
     * boolean encoded values of 'true' and 'false'
     *
     * @param input - the input value
     * @param doBooleanReplace - whether boolean values should be changed or not
     * @param adfbcTypeDef - The AdfBCTypeDefinition of the Screen Hard Coded Values
     * @return the calculated value 
     */
    protected String calculateValue(String input, boolean doBooleanReplace, AdfBCTypeDefinition adfbcTypeDef) {
        // input must be non-null because contains is called on it first. The steps run in a fixed
        // order: EL, then [$...] tokens, then [OR], then encoding. As a result, text produced by
        // EL can itself hold tokens, and everything substituted gets URL-encoded.
        String retval = input;

        if (input.contains("#{")) {
            retval = calculateEL(input);
        }

        if (retval.contains("[$")) {
          retval = calculateReplacementValue(retval, adfbcTypeDef);
        }

        if (retval != null) {
            if (retval.contains("[OR]")) {
                // For example, a [OR] b becomes a OR b, which encoding turns into a+OR+b;
                // calculateOperatorAndValue later splits on that +OR+ to build an IN list.
                retval = retval.replace("[OR]", "OR");
            }
        }
        try {
            // Encoding also turns ':' into %3A, which is why the BETWEEN branch splits on %3A%3A.
            // If encoding throws, the value is kept unencoded.
            retval = URLEncoder.encode(retval, "UTF-8");
        } catch (Exception ex) {
        }
        ;
        
        /* 
         * Convert 'true' and 'false' to 'Y' and 'N'. This assumes the value is already a String value
         */
        if (doBooleanReplace) {
          // This comparison runs on the encoded string, and true and false pass through encoding
          // unchanged, so they still match here.
          if ("true".equalsIgnoreCase(retval)) {
            retval = "Y";
          }
          else if ("false".equalsIgnoreCase(retval)) {
            retval = "N";            
          }
        }

        return retval;
    }

    /**
     * convert a value according to a 'user friendly' operator
     *                               
     * @param operator  - an operator
     * @param value     - a value
     * @param addValueQuotes - if needed quote the value
     *
     * @return string representation of the operator and value
     */
    protected String calculateOperatorAndValue(String operator, String value, boolean addValueQuotes) {
        // With addValueQuotes true and a version above 1, the value is wrapped in single quotes;
        // otherwise it is appended bare. Operator names match ignoring case, and a null or unknown
        // operator falls through to the plain '=' form at the end.
        if ("equals".equalsIgnoreCase(operator)) {
            if ( value != null && 
                 value.contains("+OR+") &&
                 Utility.getCurrentRestFrameworkVersion() > 1) {  
                /* 
                 * Here we convert the OR clause into the IN syntax.. so
                 *     +IN+('x','y','z')
                 */
                String[] values = (value.split("\\+OR\\+"));
                StringBuilder sb = new StringBuilder();
                sb.append("+IN+(");
                
                for(int i = 0; i < values.length; i++) {
                    if ( i > 0 ) {
                        sb.append(",");
                    }
                    sb.append("'"); sb.append(values[i]); sb.append("'");
                }
                sb.append(")");

                return sb.toString();
            } 
            else if ( addValueQuotes && 
                      Utility.getCurrentRestFrameworkVersion() > 1) {
                return "='" + value + "'";
            }
            return "=" + value;
        } else if ("like".equalsIgnoreCase(operator)) {
            if ( addValueQuotes && 
                 Utility.getCurrentRestFrameworkVersion() > 1) {
                  return "+LIKE+'" + value + "'";
            }
            return "+LIKE+" + value;
        } else if ("startsWith".equalsIgnoreCase(operator)) {
            if ( addValueQuotes && 
                 Utility.getCurrentRestFrameworkVersion() > 1) {            
                // startsWith puts the '*' wildcard after the value; contains below puts one on
                // both sides.
                return "+LIKE+'" + value + "*'";
            }
            return "+LIKE+" + value + "*";
        } else if ("contains".equalsIgnoreCase(operator)) {
            if ( addValueQuotes && 
                 Utility.getCurrentRestFrameworkVersion() > 1) {
                return "+LIKE+'*" + value + "*'";
            }
            return "+LIKE+*" + value + "*";
        } else if ("notEquals".equalsIgnoreCase(operator)) {
            if ( addValueQuotes && 
                 Utility.getCurrentRestFrameworkVersion() > 1) {
                return "!='" + value + "'";
            }
            return "!=" + value;
        } else if ("gt".equalsIgnoreCase(operator)) {
            if ( addValueQuotes && 
                 Utility.getCurrentRestFrameworkVersion() > 1) {
                return ">'" + value + "'";
            }
            return ">" + value;
        } else if ("lt".equalsIgnoreCase(operator)) {
            if ( addValueQuotes && 
                 Utility.getCurrentRestFrameworkVersion() > 1) {
                return "<'" + value + "'";
            }
            return "<" + value;
        } else if ("gte".equalsIgnoreCase(operator)) {
            if ( addValueQuotes && 
                 Utility.getCurrentRestFrameworkVersion() > 1) {            
                return ">='" + value + "'";
            }
            return ">=" + value;
        } else if ("lte".equalsIgnoreCase(operator)) {
            if ( addValueQuotes && 
                 Utility.getCurrentRestFrameworkVersion() > 1) {
                return "<='" + value + "'";
            }
            return "<=" + value;
        } else if ("is".equalsIgnoreCase(operator)) {
            if ( addValueQuotes && 
                 Utility.getCurrentRestFrameworkVersion() > 1) { 
            return "+IS+'" + value + "'";
            }
            return "+IS+" + value;
        } else if ("isnot".equalsIgnoreCase(operator)) {
            if ( addValueQuotes && 
                 Utility.getCurrentRestFrameworkVersion() > 1) {
                return "+IS+NOT+'" + value + "'";
            }
            return "+IS+NOT+" + value;
        } else if ("between".equalsIgnoreCase(operator) && Utility.getCurrentRestFrameworkVersion() > 1) {
            /*
              The caller wraps the result in parentheses together with the paramName
              +BETWEEN+'2000-01-01'+AND+'2016-06-06'
            */
            String[] values = (value.split("%3A%3A"));
            StringBuilder sb = new StringBuilder();
            
            if ( values == null || values.length != 2 ) {
                logger.severe("BETWEEN operator has invalid value "+value);
                return "";
            }
            
            sb.append("+BETWEEN+");
            sb.append("'"); sb.append(values[0]); sb.append("'");
            sb.append("+AND+");
            sb.append("'"); sb.append(values[1]); sb.append("'");

            return sb.toString();
        } else if (addValueQuotes && 
                   Utility.getCurrentRestFrameworkVersion() > 1) {
            return ("=" + "'" + value + "'");
        }
        return "=" + value;
    }

    /**
     * convert value that has EL in it
     * 
     * @param input An input that has expression language (EL) expressions
     * @return the input string after all EL (if any) has been resolved
     */
    public String calculateEL(String input) {
        // Returns the resolved EL value as a String, or the original input when the expression
        // resolves to null.
        String retVal = (String) AdfmfJavaUtilities.getELValue(input);

        if (retVal != null) {
            return retVal;
        }
        return input;
    }

    /**
     * see if a value needs to be replaced
     * 
     * @param input - a String with the value to possibly replace
     * @return - a calculated value
     */
    protected String calculateReplacementValue(String input, AdfBCTypeDefinition adfbcTypeDef) {

        // Makes a single pass, copying literal text to result and gathering each [$...] token in
        // tempValue until its closing ']'. For example, from [$sysdate-7] on gives from, then the
        // resolved date, then on. A ']' outside a token stays as text, and an unclosed token is
        // copied as-is by the final flush.
        StringBuilder result = new StringBuilder();
        StringBuilder tempValue = new StringBuilder();
        boolean inCalculatableValue = false;

        int inputLength = input.length();

        char prevchar = ' ';
        char c = ' ';

        for (int i = 0; i < inputLength; i++) {
            prevchar = c;
            c = input.charAt(i);
            tempValue.append(c);

            if (c == ']' && inCalculatableValue) {
                result.append(_calculateReplacementValue(tempValue.toString(), adfbcTypeDef));
                tempValue = new StringBuilder();

                inCalculatableValue = false;
            }

            if (c == '$' && prevchar == '[') {
                inCalculatableValue = true;
                // tempValue already ends with '[' and '$', so everything before those two
                // characters is literal text. A second [$ inside an open token likewise flushes
                // the partial token as plain text.
                if (tempValue.length() > 2) {
                    result.append(tempValue.substring(0, tempValue.length() - 2));
                }
                tempValue = new StringBuilder("[$");
            }
        }

        if (tempValue.length() > 0) {
            result.append(tempValue.toString());
        }

        return result.toString();
    }

    /**
     * private method to do the actual work of dealing with potential replacement values.
     * Format must be [$.. other values.. ]. 
     * 1. [$sysdate]  == returns the current date
     *    You can also add or remove days to the sysdate value:
     * 2. [$sysdate+7] == returns today + 7 days
     * 3. [$sysdate-7] == returns today - 7 days
     * 4. [$definition.attribute.x.property] == returns the named property of the attribute, if defined
     * 
     * @param input - the input string
     * @param adfbcTypeDef - The AdfBCTypeDefinition of the Screen Hard Coded Values
     * 
     * @return calculated value
     */
    private String _calculateReplacementValue(String input, AdfBCTypeDefinition adfbcTypeDef) {
        try {
            // [$sysdate is 9 characters long, so plusMinus is whatever lies between it and the
            // closing ']': empty for [$sysdate] and +7 for [$sysdate+7].
            if (input.startsWith("[$sysdate") && input.endsWith("]")) {
              String plusMinus = input.substring(9, input.length()-1);

              Date sysdate = new Date();
              Calendar calendar = Calendar.getInstance();
              
              // An offset needs a sign plus at least one more character, so a bare + or - is
              // ignored. A non-numeric count throws, and the catch below returns the token
              // unchanged.
              if ( plusMinus != null && plusMinus.length() > 1) {
                  if ( plusMinus.startsWith("+") ) {
                      String s = plusMinus.substring(1);
                      int days = new Integer(s).intValue();
                      // The shift is days whole days, so "[$sysdate+7]" moves 7 days ahead of
                      // now. The arithmetic is long because MS_IN_A_DAY is long, so large offsets
                      // do not wrap as int.
                      sysdate.setTime(sysdate.getTime()+(days * MS_IN_A_DAY));
                  }
                  if ( plusMinus.startsWith("-") ) {
                      String s = plusMinus.substring(1);
                      int days = new Integer(s).intValue();
                      // Likewise "[$sysdate-7]" moves 7 days back.
                      sysdate.setTime(sysdate.getTime()-(days * MS_IN_A_DAY));
                  }
                  
                  // The clock fields are reset after shifting; the returned string uses only year,
                  // month and day.
                  calendar.setTime(sysdate);
                  calendar.set(Calendar.HOUR, 0);
                  calendar.set(Calendar.MINUTE, 0);
                  calendar.set(Calendar.SECOND, 0);
                  calendar.set(Calendar.MILLISECOND, 0);
                  sysdate.setTime(calendar.getTimeInMillis());
              }

              // Formats with the default time zone of SimpleDateFormat, yielding the shifted or
              // current date as yyyy-MM-dd.
              DateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
              return dateFormat.format(sysdate);
            } else if (input.startsWith("[$definition.") && input.endsWith("]") && adfbcTypeDef != null) {
                // Properties come from the base type registered in TypeLibrary, not from
                // adfbcTypeDef itself. If that type is not an AdfBCTypeDefinition, the cast throws
                // and the catch returns the input.
                AdfBCTypeDefinition adfbcDef = (AdfBCTypeDefinition)TypeLibrary.getInstance().getTypeDefinition(adfbcTypeDef.getBaseTypeName());

                // [$definition. is 13 characters long; the rest up to ']' must split on '.' into
                // exactly three parts. The first names the attribute and the third the property,
                // so [$definition.Status.x.label] reads property label of Status; the middle part
                // is not read.
                String attribute = input.substring(13, input.length()-1);
                if (attribute != null && adfbcDef != null) {
                    String[] property = attribute.split("\\.");
                    if (property != null && property.length == 3) {
                        String attributeName = property[0];
                        String propertyName = property[2];
                        
                        if (adfbcDef.getAttribute(attributeName) != null
                            && adfbcDef.getAttribute(attributeName).getProperties() != null
                            && adfbcDef.getAttribute(attributeName).getProperties().has(propertyName)) {
                            String propertyValue = adfbcDef.getAttribute(attributeName).getProperties().getString(propertyName);
                            return propertyValue;
                        }
                    }
                }
            }

            // Unrecognised tokens, missing attributes or properties, and a null adfbcTypeDef all
            // return the token text unchanged, which calculateValue then URL-encodes as-is.
            return input;
        } catch (Exception ex) {
            return input;
        }
    }

    /**
     * calculate a function form of the SavedSearch's query value
     * 
     * @param adfbcTypeDef - The AdfBCTypeDefinition of the Screen Hard Coded Values
     *        
     * @return a map of attribute name to {operator, value, "AND"}
     */
    public Map calculateSavedSearchQuerySet(AdfBCTypeDefinition adfbcTypeDef) {
        // LinkedHashMap keeps entries in list order. A repeated name overwrites the earlier
        // entry's array but keeps the position of its first insertion.
        Map<String,String[]> querySet = new LinkedHashMap<String, String[]>();

        if (searchAttributes != null && searchAttributes.size() > 0) {
            for (int i = 0; i < searchAttributes.size(); i++) {

                SavedSearchAttribute savedSearchAttribute = searchAttributes.get(i);
                String savedSearchAttributeName = savedSearchAttribute.getName();
                
                if ((savedSearchAttribute != null && savedSearchAttribute.getValue() != null) &&
                    !"EffectiveDate".equalsIgnoreCase(savedSearchAttributeName)) {
                    
                    String[] paramSet = new String[3];
                  
                    // A null or empty operator defaults to equals. Values are resolved as in the
                    // URL form, but true/false are not converted to Y/N, and the join word is
                    // always AND.
                    paramSet[0] = (savedSearchAttribute.getOperator() != null &&
                      savedSearchAttribute.getOperator().length() > 0) ? savedSearchAttribute.getOperator() : "equals";

                    String paramValue = calculateValue(savedSearchAttribute.getValue(), false, adfbcTypeDef);
                    paramSet[1] = paramValue;

                    paramSet[2] = "AND";
                    querySet.put(savedSearchAttributeName, paramSet);
                }
            }
        }
        
        return querySet;
    }

    /** Get and Set methods calls **/
      public void setName(String name) {
          this.name = name;
      }

      public String getName() {
          return name;
      }

      public void setDisplayLabel(String displayLabel) {
          this.displayLabel = displayLabel;
      }

      public String getDisplayLabel() {
          return displayLabel;
      }

      public void setDefaultSearch(boolean defaultSearch) {
          this.defaultSearch = defaultSearch;
      }

      public boolean isDefaultSearch() {
          return defaultSearch;
      }

      public void setAutoExecute(boolean autoExecute) {
          this.autoExecute = autoExecute;
      }

      public boolean isAutoExecute() {
          return autoExecute;
      }

      public void setResourceName(String resourceName) {
          this.resourceName = resourceName;
      }

      public String getResourceName() {
          return resourceName;
      }

      /**
       * Replaces the list outright. calculateSavedSearchQueryString calls size() on it without a
       * null check, while calculateSavedSearchQuerySet treats null as empty.
       */
      public void setSearchAttributes(List searchAttributes) {
          this.searchAttributes = searchAttributes;
      }

      /**
       * Returns the live list held in the field, not a copy.
       */
      public List getSearchAttributes() {
          return searchAttributes;
      }

      public void setId(String id) {
          this.id = id;
      }

      public String getId() {
          return id;
      }

      public void setFinderName(String finderName) {
          this.finderName = finderName;
      }

      public String getFinderName() {
          return finderName;
      }

      /**
       * Read only when finderName is non-null, and then it must be non-null itself.
       */
      public void setFinderAttributes(List<SavedSearchAttribute> finderAttributes) {
          this.finderAttributes = finderAttributes;
      }

      public List<SavedSearchAttribute> getFinderAttributes() {
          return finderAttributes;
      }

      public void setActive(boolean active) {
          this.active = active;
      }

      /**
       * The copy constructor reads the active flag through this getter.
       */
      public boolean getActive() {
          return active;
      }

}
