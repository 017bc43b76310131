package com.oracle.determinations.util.text;

import java.io.Serializable;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * To parse and format dates as text strings.
 * <P>
 * This formats and parses dates with a format such as <I>yyyy-MM-dd</I> or <I>dd/MM/yyyy HH:mm:ss</I>. 
 * <P>
 * The static convenience methods use the US locale.
 */
public final class DateTimeFormatter implements Serializable
{
    public static final String DEFAULT_FORMAT = "yyyy-MM-dd HH:mm:ss";
    public static final String ISO_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    public static final String ISO_GMT_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    private static final long serialVersionUID = 1104244480033181936L;

    /**
     * Fields are immutable, but a new SimpleDateFormat is built on every call because that class
     * is not thread-safe.
     */
    private final String pattern;
    
    private final TimeZone tz;
    
    private final Locale loc;
    
    /**
     * Create a new date formatter.
     * 
     * @param format The text format to use
     * @param tz The time zone to use
     * @param loc The locale to use
     */
    public DateTimeFormatter( String format, TimeZone tz, Locale loc )
    {
        this.pattern = format;
        this.tz = tz;
        this.loc = loc;
    }
    
    /**
     * Get the format.
     * 
     * @return The format.
     */
    public String getPattern()
    {
        return pattern;
    }

    /**
     * Return the time zone.
     * 
     * @return The time zone.
     */
    public TimeZone getTimeZone() {
        return tz;
    }

    /**
     * @see {@link #format(String, TimeZone, Locale, Date)}
     */
    public String format( Date date )
    {
        return format( pattern, tz, loc, date );
    }

    /**
     * @see {@link #parse(String, TimeZone, Locale, String)}
     */
    public Date parse( String value )
    {
        return parse( pattern, tz, loc, value );
    }

    /**
     * Format the specified date 
     * 
     * @param pattern The text format to use
     * @param tz The time zone to use
     * @param loc The locale to use
     * @param date The value to format
     * @return The text representation of the date
     * @throws IllegalArgumentException When the value cannot be formatted as specified this exception is thrown
     */
    public static String format( String pattern, TimeZone tz, Locale loc, Date date )
    {
        try
        {
            SimpleDateFormat f = getFormatter( pattern, tz, loc );
            return f.format( date );
        } catch( Exception ex ) {
            throw new IllegalArgumentException( "Can not format value: " + ex.getMessage() );
        }
    }

    /**
     * Parse the supplied value using the specified format.
     * 
     * @param pattern The text format to use
     * @param tz The time zone to use
     * @param loc The locale to use
     * @param value The text value of a date
     * @return The parsed value
     * @throws IllegalArgumentException When the value cannot be parsed as specified this exception is thrown
     */
    public static Date parse( String pattern, TimeZone tz, Locale loc, String value ) throws IllegalArgumentException
    {
        SimpleDateFormat f = getFormatter( pattern, tz, loc );
        ParsePosition pos = new ParsePosition( 0 );
        Object parsedValue = f.parseObject( value, pos );
        // A strict parse can fail because the local time does not exist in tz, for example inside
        // a daylight saving gap; parsing again in GMT separates that case from plain bad syntax.
        if( parsedValue == null )
        {
            // Double-check for timezone errors
            Object v = getFormatter( pattern, TimeZone.getTimeZone( "GMT" ), loc ).parseObject( value, new ParsePosition( 0 ) );
            if( v != null )
                throw new DateNotInTimeZoneException( value, tz );
            else
                throw new IllegalArgumentException( "Can not parse value '" + value + "' using expected format '" + pattern + "'." );
        }
        else if( value.substring( pos.getIndex(), value.length() ).trim().length() == 0 )
            return (Date) parsedValue;
        else
            throw new IllegalArgumentException( "Can not parse value '" + value + "' using expected format '" + pattern + "'." );
    }

    public static Date parseDefault( TimeZone tz, String value )
    {
        return parse( DEFAULT_FORMAT, tz, Locale.US, value );
    }

    public static Date parseISO( TimeZone tz, String value )
    {
        return parse( ISO_FORMAT, tz, Locale.US, value );
    }

    public static Date parseISOGMT( String value )
    {
        return parse( ISO_GMT_FORMAT, TimeZone.getTimeZone( "GMT" ), Locale.US, value );
    }

    public static String formatDefault( TimeZone tz, Date value )
    {
        return format( DEFAULT_FORMAT, tz, Locale.US, value );
    }

    public static String formatISO( TimeZone tz, Date value )
    {
        return format( ISO_FORMAT, tz, Locale.US, value );
    }

    public static String formatISOGMT( Date value )
    {
        return format( ISO_GMT_FORMAT, TimeZone.getTimeZone( "GMT" ), Locale.US, value );
    }

    private static java.text.SimpleDateFormat getFormatter( String pattern, TimeZone tz, Locale loc )
    {
        java.text.SimpleDateFormat f = new SimpleDateFormat( pattern, loc );
        // Strict parsing rejects out-of-range fields such as month 13 instead of rolling them
        // over.
        f.setLenient( false );
        f.setTimeZone( tz );
        return f;
    }

    // Parses an ISO date-time, checking any trailing time zone offset against the given time zone
    public static Date parseWithTimezone( TimeZone tz, String value )
    {
        // Keeps the first 19 characters, the length of DEFAULT_FORMAT, which is also the length of
        // an ISO date-time without fraction or zone; the rest is treated as a zone suffix.
        String normDateTime = truncateDateTime( value );

        if( normDateTime == null )
        {
            throw new IllegalArgumentException( "Can not parse value '" + value + "' using expected format '" + ISO_FORMAT + "'." );
        }

        Date dt = parseISO( tz, normDateTime );

        // The suffix after the 19 characters must be empty, "Z", or a zone of the form ±hh:mm
        // equal to tz's offset at that instant; fractional seconds are not accepted here.
        validateTimeZone( value.substring( normDateTime.length() ), tz, dt );

        return dt;
    }

    // ensure the last time value element is present for this type of date-time
    private static String truncateDateTime( String dateTimeValue )
    {
        String normDateTime = null;
        // Null, empty, negative-year values and values shorter than 19 characters give null, which
        // the caller reports as a parse failure.
        if( dateTimeValue != null && dateTimeValue.length() != 0 && dateTimeValue.charAt( 0 ) != '-' && dateTimeValue.length() >= DEFAULT_FORMAT.length() )
        {
            normDateTime = dateTimeValue.substring( 0, DEFAULT_FORMAT.length() );
        }
        return normDateTime;
    }

    // ensure that any specified time zone matches the actual time zone
    private static void validateTimeZone( String value, TimeZone tz, Date d )
    {
        // if no time zone specified, detection not possible
        if( value.length() == 0 )
        {
            return;
        }

        // get the expected time zone offset at that point in time
        int expOffset = tz.getOffset( d.getTime() );

        // if the specified time zone is Z (UTC), but the expected time zone has a fixed non-zero offset
        if( value.equals( "Z" ) && tz.getRawOffset() != 0 && !tz.useDaylightTime() )
        {
            throw new IllegalArgumentException( "The specified timezone 'Z' (UTC) does not match the expected timezone '" + getOffsetText( expOffset ) + "'" );
        }

        // get the ISO time offset from the value itself
        long actOffset = getOffset( value );

        // if the specified time zone does not match the actual time zone
        if( expOffset != actOffset )
        {
            throw new IllegalArgumentException( "The specified timezone '" + value + "' does not match the expected timezone '" + getOffsetText( expOffset ) + "'" );
        }
    }

    private static long getOffset( String isoTZ )
    {
        // get ISO time zone offset
        if( isoTZ.equals( "Z" ) || isoTZ.equals( "+00:00" ) || isoTZ.equals( "-00:00" ) )
        {
            return 0;
        }
        if( isoTZ.length() == 6 && ( isoTZ.charAt( 0 ) == '+' || isoTZ.charAt( 0 ) == '-' ) && isoTZ.charAt( 3 ) == ':' )
        {
            boolean east = false;
            int hour = -1, min = -1;
            try
            {
                east = isoTZ.charAt( 0 ) == '+';
                hour = Integer.parseInt( isoTZ.charAt( 1 ) + "" + isoTZ.charAt( 2 ) );
                min = Integer.parseInt( isoTZ.charAt( 4 ) + "" + isoTZ.charAt( 5 ) );
                if( hour > 23 || min > 59 )
                {
                    throw new IllegalArgumentException( "Invalid timezone specified: " + isoTZ );
                }
            }
            catch( NumberFormatException ex )
            {
                throw new IllegalArgumentException( "Invalid time zone specified: " + isoTZ );
            }

            // Milliseconds, for example "+05:30" gives (5*60+30)*60*1000 = 19800000.
            long offset = ( hour * 60 + min ) * 60 * 1000;
            return east ? offset : 0 - offset;
        }
        else
        {
            throw new IllegalArgumentException( "Invalid time zone specified: " + isoTZ );
        }
    }

    private static String getOffsetText( int engineOffset )
    {
        // convert engine offset to string representation
        int mins = Math.abs( engineOffset / ( 60 * 1000 ) );
        int hours = mins / 60; mins = mins % 60;
        String offset = ( engineOffset < 0 ? "-" : "+" ) + ( hours < 10 ? "0" : "" ) + hours + ":" + ( mins < 10 ? "0" : "" ) + mins;//"+00:00"
        return offset;
    }

    /**
     * The zone sign class also admits '|'; parsing still works because only the digits are read
     * and any sign other than '+' is treated as negative.
     */
    public static Pattern RFC3339_DATETIME_PATTERN = Pattern.compile( "^\\d{4}-\\d{2}-\\d{2}[Tt]\\d{2}:\\d{2}:\\d{2}(\\.[0-9]+)?([Zz]|([+|\\-]\\d{2}:\\d{2}))$" );

    /**
     * Parse a date in the RFC 3339 format.
     * 
     * Notes:
     * <OL>
     * <LI>Only dates from the year 0000 to 9999 are accepted.
     * <LI>Both upper and lower case T and Z are accepted.
     * </OL>
     * 
     * @param value
     * @return The date that was parsed.
     * @throws IllegalArgumentException When the value cannot be parsed as specified this exception is thrown
     */
    public static Date parseRFC3339DateTime( String value ) throws IllegalArgumentException
    {
        if( !RFC3339_DATETIME_PATTERN.matcher( value ).matches() )
        {
            throw new IllegalArgumentException( "Can not parse value '" + value + "' using the RFC 3339 date format." );
        }

        int year = Integer.parseInt( value.substring( 0, 4 ) );
        int month = Integer.parseInt( value.substring( 5, 7 ) );
        int day = Integer.parseInt( value.substring( 8, 10 ) );
        int hour = Integer.parseInt( value.substring( 11, 13 ) );
        int min = Integer.parseInt( value.substring( 14, 16 ) );
        int sec = Integer.parseInt( value.substring( 17, 19 ) );

        // Day 31 passes here for every month; the non-lenient calendar rejects impossible dates
        // such as February 30 when getTime is called.
        if( month < 1 || month > 12 || day < 1 || day > 31 || hour < 0 || hour > 23 || min < 0 || min > 59 || sec < 0 || sec > 59 )
        {
            throw new IllegalArgumentException( "Can not parse value '" + value + "' using the RFC 3339 date format." );
        }

        try
        {
            // Fields are set as GMT and the zone offset is then subtracted, for example
            // 10:00+02:00 becomes 08:00 GMT.
            Calendar c = new GregorianCalendar( TimeZone.getTimeZone( "GMT" ) );
            c.setLenient( false );
            c.set( year, month - 1, day, hour, min, sec );
            c.set( Calendar.MILLISECOND, 0 );

            int idx = value.length() - 1;
            char ch = value.charAt( idx );

            // Fractional seconds are matched by the pattern but ignored; milliseconds are always
            // zero.
            if( ch == 'z' || ch == 'Z' )
            {
                // UTC (aka GMT)
            }
            else
            {
                // must be [+-]hh:mm
                int minOff = Integer.parseInt( value.substring( idx - 1, idx + 1 ) );
                int hourOff = Integer.parseInt( value.substring( idx - 4, idx - 2 ) );
                boolean sign = value.charAt( idx - 5 ) == '+';
                // A positive offset means local time is ahead of UTC, so the hours and minutes are
                // subtracted.
                if( sign )
                {
                    minOff = -minOff;
                    hourOff = -hourOff;
                }

                c.add( Calendar.HOUR_OF_DAY, hourOff );
                c.add( Calendar.MINUTE, minOff );
            }

            return c.getTime();
        }
        catch( Exception ex )
        {
            throw new IllegalArgumentException( "Can not parse value '" + value + "' using the RFC 3339 date format." );
        }
    }

}
