/*
 * Converts single field values between rules-engine attribute values and Service Cloud field text,
 * in both directions. rnToOPA and opaToRN are the entry points: each first handles absent values,
 * then resolves enumerated fields through the field's enum mapping, then dispatches on the
 * attribute's numeric value type to one private helper per type. Each helper checks the Service
 * Cloud field type first, throwing TypeMismatchError when it does not fit and DataConversionError
 * when the text cannot be parsed. toRNString is a separate path keyed only on the field type. All
 * methods are static, and the logger is the only shared state.
 */
package com.oracle.determinations.connector.core.servicecloud.conversion;

import com.oracle.determinations.connector.core.servicecloud.exception.DataConversionError;
import com.oracle.determinations.connector.core.servicecloud.exception.RNLoggingUtil;
import com.oracle.determinations.connector.core.servicecloud.exception.TypeMismatchError;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.EnumMapping;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.HubField;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.RNFieldType;
import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.TemporalValue;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.util.datetime.TimeOfDay;
import com.oracle.determinations.util.datetime.YearMonthDay;
import com.oracle.determinations.util.text.DateTimeFormatter;

import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;
import java.util.TimeZone;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds methods for data type conversions from OPA to RN
 * and vice versa.
 *
 * Date-time, date and time of day values use these formats:
 * "YYYY-MM-DDTHH:MM:SSZ" (GMT)
 * "YYYY-MM-DD"
 * "HH:MM:SS"
 */
public class DataTypeConverter {
    /**
     * Used only to report RightNow values that have no enumeration mapping in rnToOPA.
     */
    private static final Logger logger = LogManager.getLogger("DataAdapterErrorLogger") ;

  /**
   * Converts a value from RightNow to OPA.
   */
  public static Object rnToOPA(HubField rnField, String rnValue, Attribute opaAttr) {
    // Null and empty text both become Uncertain.INSTANCE rather than null, so callers can tell an
    // absent value from the null returned below for an unmapped enumeration value.
    if (rnValue == null || rnValue.length() == 0)
    { // nothing to be done
      return Uncertain.INSTANCE ; // this corresponds to a null RightNow value.
    }
    if( rnField.hasEnumeration() ) {
        // The mapping is found through the field's table, using the field's enum mapping id.
        EnumMapping map = rnField.getTable().getMapping().getEnumMapping(rnField.getEnumMappingId());
        String attrEnumVal = map.toAttrEnumVal( rnValue );
        // An unmapped value is logged and returned as null instead of throwing, so the caller
        // decides how to proceed.
        if( attrEnumVal == null ) {
            logger.error(RNLoggingUtil.getLoggableErrorMessage("OPA-RN-1", "The value '" + rnValue + "' of attribute '" + opaAttr.getName() + "' has no mapping with an enumerated value.")) ;
            return null ;
        }
        // Builder Select....
        if( opaAttr.getEnumeration() != null ) {
            return attrEnumVal ;
        }
        else {// NamedIdSelect  - IdBased
            // Without an attribute enumeration, the mapped value is returned only for text
            // attributes (value type 2); any other type falls through to the switch below with the
            // raw rnValue, not the mapped one.
            if( attrEnumVal != null && opaAttr.getValueType() == 2 ) {
                return attrEnumVal ;
            }
        }
    }
    // Value types are compared as raw codes; number (4) and currency (8) share one parser.
    switch (opaAttr.getValueType()) {
      case 4: // number, FALL-THRU
      case 8: // currency
        return rnToOPANumber(rnField, rnValue, opaAttr);
      case 1: // boolean
        return rnToOPABoolean(rnField, rnValue, opaAttr);
      case 16: // date
        return rnToOPAYmd(rnField, rnValue, opaAttr);
      case 64: // date-time
        return rnToOPADateTime(rnField, rnValue, opaAttr);
      case -128 : // time of day
        return rnToOPATimeOfDay(rnField, rnValue, opaAttr) ;
      case 2: // text
        return rnToOPAText(rnField, rnValue, opaAttr);
      default:
        throw new DataConversionError(AttributeType.toString(opaAttr.getValueType()) + " is not a supported type by the Service Cloud Connector.");
    }
  }

  /**
   * Converts a value from OPA to RightNow.
   */
  public static String opaToRN(Attribute opaAttr, Object opaValue, HubField rnField) {
    // Both null and Uncertain yield null, so the caller gets no RightNow value rather than an
    // error.
    if (opaValue == null || opaValue == Uncertain.INSTANCE) {
      return null;
    }
    // Temporal values have no single-field form here and are rejected with code OPA-RN-301 before
    // any enumeration lookup.
    if (opaValue instanceof TemporalValue) {
      throw new DataConversionError("OPA-RN-301", rnField, opaValue, opaAttr);
    }

    if( rnField.hasEnumeration() ) {
        EnumMapping enumMapping = rnField.getTable().getMapping().getEnumMapping( rnField.getEnumMappingId() );
        String strVal = null ;
        String dseId = null ;
        // A Double is formatted with up to eight decimals and no trailing zeros, so 12.0 becomes
        // "12", and it is accepted only if the mapping has exactly that id.
        if( Double.class.isAssignableFrom( opaValue.getClass() ) ) {
            strVal = new DecimalFormat("#.########").format(opaValue);
            if( enumMapping.hasId(strVal) ) {
                dseId = strVal ;
            }
        }
        else {
            // Any value that is not a Double is treated as text; an empty string yields null
            // rather than an error.
            strVal = (String)opaValue ;
            if( strVal.length() == 0 ) {
                return null ;
            }
            dseId = enumMapping.toDataSourceId( strVal );
            if (opaAttr.getEnumeration() != null && opaAttr.getEnumeration().isPre122() &&  dseId == null) {
                // older enumerations may hold the numeric id itself
                try
                {
                    // The parse only validates; the original text, not the parsed double, becomes
                    // the id, so "42" stays "42" rather than "42.0". Text that is not numeric
                    // throws here.
                    Double.parseDouble( strVal );
                    dseId = strVal;
                } catch (Exception e) {
                    throw new DataConversionError("The value '" + strVal + "' for attribute '" + opaAttr.getName() + "' is not a valid NAMED_ID or NAMED_ID_HIERARCHY.");
                }
            }
        }

        // Reached when a Double has no matching id, or text has no mapping and the numeric
        // fallback did not apply.
        if( dseId == null ) {
            throw new DataConversionError("The value '" + strVal + "' for attribute '" + opaAttr.getName() + "' is not a valid NAMED_ID or NAMED_ID_HIERARCHY.");
        }
        return dseId ;
    }
    else {
        // Non-enumerated fields dispatch on the same value-type codes as rnToOPA.
        switch (opaAttr.getValueType()) {
            case 4: // number
                return opaToRNNumber(opaAttr, opaValue, rnField);
            case 8: // currency
                return opaToRNCurrency(opaAttr, opaValue, rnField);
            case 1: // boolean
                return opaToRNBoolean(opaAttr, opaValue, rnField);
            case 16: // date
                return opaToRNDate(opaAttr, opaValue, rnField);
            case 64: // date-time
                return opaToRNDateTime(opaAttr, opaValue, rnField);
            case -128: // time of day
                return opaToRNTimeOfDay(opaAttr, opaValue, rnField) ;
            case 2: // text
                return opaToRNText(opaAttr, opaValue, rnField);
            default:
                throw new DataConversionError(AttributeType.toString(opaAttr.getValueType()) + " is not a supported type by the Service Cloud Connector.");
        }
    }
  }


  /**
   * Converts by the target field type alone, with no attribute involved; each case casts the value
   * to the Java type it expects, so a value of another type throws ClassCastException.
   */
  public static String toRNString(Object val, RNFieldType.FieldType type) {
    if(val == null || val == Uncertain.INSTANCE) return null;
    switch (type) {
      case STRING:
          // Time-of-day values are stored in string fields through their own toString.
          if(val instanceof TimeOfDay) {
              return ((TimeOfDay) val).toString() ;
          }
          else { // this corresponds only to the property TEXT type.
              return (String) val;
          }
      case INTEGER:
      case LONG:
        // The double is rounded with Math.round, so 2.5 becomes "3" and -2.5 becomes "-2".
        return Long.toString(Math.round((Double) val));
      case DECIMAL:
        return val.toString();
      case DATETIME:
        return DateTimeFormatter.formatISOGMT((Date)val);
      case BOOLEAN:
        return ((Boolean) val).booleanValue() ? "true" : "false";
      case DATE:
        return ((YearMonthDay) val).toString();
      default:
        throw new IllegalArgumentException("can not convert value: " + type);
    }
  }

  /**
   * Accepts "1" or "0", or true or false in any letter case; other text is a conversion error, and
   * a field that is not boolean is a type mismatch.
   */
  private static Boolean rnToOPABoolean(HubField rnField, String rnValue, Attribute opaAttr) {
    if (rnField.getRnFieldType().getValue() == RNFieldType.FieldType.BOOLEAN) {
      if (rnValue.equals("1") || rnValue.equalsIgnoreCase("true"))
        return true;
      else if (rnValue.equals("0") || rnValue.equalsIgnoreCase("false"))
        return false;
      throw new DataConversionError(rnField, rnValue, opaAttr);
    }
    throw new TypeMismatchError(rnField, opaAttr);
  }

  private static String opaToRNBoolean(Attribute opaAttr, Object opaValue, HubField rnField) {
    if (rnField.getRnFieldType().getValue() == RNFieldType.FieldType.BOOLEAN) {
      // Anything other than Boolean.TRUE, including non-Boolean objects, is written as "false".
      return Boolean.TRUE.equals(opaValue) ? "true" : "false";
    }
    throw new TypeMismatchError(rnField, opaAttr);
  }

  /**
   * String and decimal fields parse as double; integer and long fields parse as long and then
   * widen to double. A NumberFormatException from either parse becomes a DataConversionError.
   */
  private static Double rnToOPANumber(HubField rnField, String rnValue, Attribute opaAttr) {
    try {
      Double d;
      switch (rnField.getRnFieldType().getValue()) {
        case STRING:
        case DECIMAL:
          d = Double.parseDouble(rnValue);
          break;
        case INTEGER :
        case LONG :
          // Parsing as long rejects text such as "3.0" instead of truncating it.
          return Long.valueOf(Long.parseLong( rnValue )).doubleValue() ;
        default:
          throw new TypeMismatchError(rnField, opaAttr);
      }
      return d;
    } catch (NumberFormatException ne) {
      throw new DataConversionError(rnField, rnValue, opaAttr, ne);
    }
  }

  /**
   * String and decimal fields get Double.toString, so 12.0 gives "12.0"; integer and long fields
   * get the rounded value, so 12.6 gives "13".
   */
  private static String opaToRNNumber(Attribute opaAttr, Object opaValue, HubField rnField) {
    Double value = (Double) opaValue;
    switch (rnField.getRnFieldType().getValue()) {
      case STRING:
      case DECIMAL:
        return value.toString();
      case INTEGER:
      case LONG:
        return Long.toString(Math.round(value));
      default:
        throw new TypeMismatchError(rnField, opaAttr);
    }
  }

  /**
   * Same conversion as opaToRNNumber, applied to currency attributes.
   */
  private static String opaToRNCurrency(Attribute opaAttr, Object opaValue, HubField rnField) {
    Double value = (Double) opaValue;
    switch (rnField.getRnFieldType().getValue()) {
      case STRING:
      case DECIMAL:
        return value.toString();
      case INTEGER:
      case LONG:
        return Long.toString(Math.round(value));
      default:
        throw new TypeMismatchError(rnField, opaAttr);
    }
  }

  private static YearMonthDay rnToOPAYmd(HubField rnField, String rnValue, Attribute opaAttr) {
    if (rnField.getRnFieldType().getValue() == RNFieldType.FieldType.DATE) {
      // A trailing Z is dropped first, so a value such as "YYYY-MM-DDZ" parses like "YYYY-MM-DD".
      if( rnValue.endsWith("Z") ) {
        rnValue = rnValue.substring(0,rnValue.length()-1) ;
      }
      StringTokenizer tokenizer = new StringTokenizer(rnValue, "-");
      // StringTokenizer skips empty tokens, so a doubled dash yields too few parts and fails here.
      if (tokenizer.countTokens() != 3)
        throw new DataConversionError(rnField, rnValue, opaAttr);
      String year = tokenizer.nextToken();
      String mon = tokenizer.nextToken();
      String day = tokenizer.nextToken();
      // NumberFormatException is an IllegalArgumentException, so bad numbers and any runtime error
      // from YearMonthDay are both wrapped as DataConversionError.
      try {
        int iYear = Integer.parseInt(year);
        int iMon = Integer.parseInt(mon);
        int iDay = Integer.parseInt(day);
        return new YearMonthDay(iYear, iMon, iDay);
      }
      catch (IllegalArgumentException ie) {
        throw new DataConversionError(rnField, rnValue, opaAttr, ie);
      }
      catch (RuntimeException re) {
        throw new DataConversionError(rnField, rnValue, opaAttr, re);
      }
    }
    throw new TypeMismatchError(rnField, opaAttr);
  }

  private static String opaToRNDate(Attribute opaAttr, Object opaValue, HubField rnField) {
    if (rnField.getRnFieldType().getValue() == RNFieldType.FieldType.DATE) {
      YearMonthDay ymd = (YearMonthDay) opaValue;
      return ymd.toString();
    }
    throw new TypeMismatchError(rnField, opaAttr);
  }

  private static Date rnToOPADateTime(HubField rnField, String rnValue, Attribute opaAttr) {
    if (rnField.getRnFieldType().getValue() == RNFieldType.FieldType.DATETIME) {
      // Expects "YYYY-MM-DDTHH:MM:SS" followed by Z; the first 'T' splits the date part from the
      // time part.
      int spaceIndex = rnValue.indexOf( 'T') ; //'T' separates date from time.
      if (spaceIndex == -1) throw new DataConversionError(rnField, rnValue, opaAttr);
      String dateComp = rnValue.substring(0, spaceIndex);
      String timeComp = rnValue.substring(spaceIndex + 1);

      StringTokenizer dateTok = new StringTokenizer(dateComp, "-");
      if (dateTok.countTokens() != 3) throw new DataConversionError(rnField, rnValue, opaAttr);
      String year = dateTok.nextToken();
      String mon = dateTok.nextToken();
      String day = dateTok.nextToken();
      int iYear = Integer.parseInt(year);
      // Calendar months are zero-based, so month text "03" becomes 2.
      int iMon = Integer.parseInt(mon) - 1;
      int iDay = Integer.parseInt(day);

      StringTokenizer timeTok = new StringTokenizer(timeComp, ":");
      if (timeTok.countTokens() != 3) throw new DataConversionError(rnField, rnValue, opaAttr);
      // The Z is searched for anywhere in the whole value, not only at its end.
      int zIndex = rnValue.indexOf('Z');
      if (zIndex == -1) throw new DataConversionError(rnField, rnValue, opaAttr);
      try {
        String hour = timeTok.nextToken();
        String min = timeTok.nextToken();
        String sec = timeTok.nextToken();
        int iHour = Integer.parseInt(hour);
        int iMin = Integer.parseInt(min);
        // Seconds text is cut at a '.' if present, otherwise its last character (the Z) is
        // dropped, so "05Z" and "05.123Z" both give 5 and fractions are discarded.
        int iSec = Integer.parseInt(sec.substring(0,sec.contains(".") ? sec.indexOf('.') : sec.length()-1));
        // The parsed fields are interpreted in GMT.
        Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        // A non-lenient calendar makes getTime throw IllegalArgumentException for out-of-range
        // fields such as month 13 or hour 24, which the catch below wraps; clear() also zeroes the
        // milliseconds.
        cal.setLenient(false);
        cal.clear();
        cal.set(iYear, iMon, iDay, iHour, iMin, iSec);
        return cal.getTime();
      }
      catch (IllegalArgumentException ie) {
        throw new DataConversionError(rnField, rnValue, opaAttr, ie);
      }
    }
    throw new TypeMismatchError(rnField, opaAttr);
  }

  private static String opaToRNDateTime(Attribute opaAttr, Object opaValue, HubField rnField) {
    if (rnField.getRnFieldType().getValue() == RNFieldType.FieldType.DATETIME) {
      // Fields are read back in GMT, matching the zone used when parsing RightNow values.
      Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
      cal.setTime((Date) opaValue);
      int year  = cal.get(Calendar.YEAR);
      int mon = cal.get(Calendar.MONTH) + 1;
      int day = cal.get(Calendar.DAY_OF_MONTH);
      int hour = cal.get(Calendar.HOUR_OF_DAY);
      int min = cal.get(Calendar.MINUTE);
      int sec = cal.get(Calendar.SECOND);
      // The number patterns zero-pad each field, so month 3 gives "03" and year 987 gives "0987".
      return MessageFormat.format("{0,number,0000}-{1,number,00}-{2,number,00}T{3,number,00}:{4,number,00}:{5,number,00}Z", year, mon, day, hour, min, sec);
     }
    throw new TypeMismatchError(rnField, opaAttr);
  }


  private static TimeOfDay rnToOPATimeOfDay(HubField rnField, String rnValue, Attribute opaAttr) {
    // Time of day is read only from string fields as exactly three colon-separated parts; an
    // IllegalArgumentException from a bad number or from TimeOfDay is wrapped.
    if (rnField.getRnFieldType().getValue() == RNFieldType.FieldType.STRING ) {
      StringTokenizer tokenizer = new StringTokenizer(rnValue, ":");
      if (tokenizer.countTokens() != 3)
        throw new DataConversionError(rnField, rnValue, opaAttr);
      String hour = tokenizer.nextToken();
      String min = tokenizer.nextToken();
      String sec = tokenizer.nextToken();

      try {
        int iHour = Integer.parseInt(hour);
        int iMin = Integer.parseInt(min);
        int iSec = Integer.parseInt(sec);
        return new TimeOfDay(iHour, iMin, iSec );
      }
      catch (IllegalArgumentException ie) {
        throw new DataConversionError(rnField, rnValue, opaAttr, ie);
      }
    }
    throw new TypeMismatchError(rnField, opaAttr);
  }


  private static String opaToRNTimeOfDay(Attribute opaAttr, Object opaValue, HubField rnField) {
    if (rnField.getRnFieldType().getValue() == RNFieldType.FieldType.STRING ) {
      TimeOfDay tod = (TimeOfDay) opaValue;
      // Each part is zero-padded to two digits, so 9, 5 and 0 give "09:05:00".
      return MessageFormat.format("{0,number,00}:{1,number,00}:{2,number,00}",
                                    tod.getHour(),tod.getMinute(),tod.getSecond());
    }
    throw new TypeMismatchError(rnField, opaAttr);
  }


  private static String rnToOPAText(HubField rnField, String rnValue, Attribute opaAttr) {
    // Text passes through unchanged, but only from string fields.
    if (rnField.getRnFieldType().getValue() == RNFieldType.FieldType.STRING) {
      return rnValue;
    }
    throw new TypeMismatchError(rnField, opaAttr);
  }

  private static String opaToRNText(Attribute opaAttr, Object opaValue, HubField rnField) {
    if (rnField.getRnFieldType().getValue() == RNFieldType.FieldType.STRING) {
       // Any value is written through its toString, not only String values.
       return opaValue.toString();
    }
    throw new TypeMismatchError(rnField, opaAttr);
  }



}
