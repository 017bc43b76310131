package com.oracle.determinations.util.text;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParsePosition;
import java.util.Locale;

/**
 * To parse number values that are Java-style "Double" values.
 * <P>
 * This formats and parses number values that are <I>Double</I> and ensures that the
 * precision of a "Double" value is not exceeded.
 * <P>
 * In the default mode values are rounded to 15 significant figures before formatting.
 * <P>
 * During a parse operation the number of decimal places is <I>not</I> restricted.
 */
public final class DoublePrecisionFormatter {

    public static final DoublePrecisionFormatter CANONICAL_ROUNDED;
    public static final DoublePrecisionFormatter CANONICAL_EXACT;
    static {
        DecimalFormatSymbols fs = new DecimalFormatSymbols(Locale.US);
        // Both constants use US symbols with at least one and at most 25 fraction digits; they
        // differ only in whether the value is rounded and the pattern clamped.
        CANONICAL_ROUNDED = new DoublePrecisionFormatter("0.0########################", fs, true, PrecisionMode.Round);
        CANONICAL_EXACT = new DoublePrecisionFormatter("0.0########################", fs, true, PrecisionMode.Exact);
    }

    //
    // Member variables
    //

    private final String pattern;

    private final DecimalFormatSymbols symbols;

    private final boolean useGroupingSeparators;

    private final PrecisionMode precisionMode;

    //
    // Constants
    //

    /**
     * Controls how the pattern passed into this class is treated.
     */
    private static enum PrecisionMode {
        /**
         * Round the value to 15 significant figures and clamp the pattern to the available precision.
         */
        Round,

        /**
         * The passed pattern is used as-is.
         */
        Exact
    }

    /**
     * ln(10), for convenience.
     */
    private static final double ln10 = Math.log(10);

    /**
     * Upper bound for integer values.
     */
    private static final double MAX_INTEGER = 1.0E11;

    //
    // Constructors
    //

    /**
     * Create a new decimal formatter using the specified format to control syntax formatting and parsing.
     *
     * @param pattern The number format
     * @param symbols The locale to use for parsing/formatting
     */
    public DoublePrecisionFormatter( String pattern, DecimalFormatSymbols symbols )
    {
        this( pattern, symbols, true, PrecisionMode.Round);
    }

    /**
     * Create a new decimal formatter using the specified format to control syntax formatting and parsing.
     *
     * @param pattern The number format
     * @param symbols The locale to use for parsing/formatting
     * @param useGroupingSeparators  Whether to use the grouping (a.k.a. "thousands") separators when parsing
     */
    public DoublePrecisionFormatter( String pattern, DecimalFormatSymbols symbols, boolean useGroupingSeparators )
    {
        this( pattern, symbols, useGroupingSeparators, PrecisionMode.Round);
    }

    /**
     * Internal form that can override other aspects of the standard behavior.
     */
    private DoublePrecisionFormatter( String pattern, DecimalFormatSymbols symbols, boolean useGroupingSeparators, PrecisionMode precisionMode )
    {
        this.pattern = pattern;
        this.symbols = symbols;
        this.useGroupingSeparators = useGroupingSeparators;
        this.precisionMode = precisionMode;
    }

    //
    // Pattern accessor
    //

    /**
     * Get the format.
     * 
     * @return The format.
     */
    public String getPattern() {
        return pattern;
    }

    //
    // Formatting and parsing
    //

    /**
     * Format the specified value using the pattern of this formatter. 
     * 
     * @param value The value to format.
     * @return The formatted string.
     * @throws IllegalArgumentException When the value cannot be formatted as specified this exception is thrown
     */
    public String format( Double value )
    {
        try {
            BigDecimal bd_value;
            String pattern;
            // A null value throws a NullPointerException on unboxing, which is reported as an
            // IllegalArgumentException below.
            if (precisionMode == PrecisionMode.Round) {
                // round to 15 significant figures (HALF_UP, the MathContext default)
                bd_value = new BigDecimal(value, new MathContext(15));

                // (Re)clamp the output pattern according to the given value.
                pattern = clampPattern(value);
            } else {
                // use the exact decimal form given by the double's string representation
                bd_value = BigDecimal.valueOf(value);
                pattern = this.pattern;
            }

            // A new DecimalFormat per call keeps this object safe to share, since DecimalFormat is
            // not thread-safe.
            DecimalFormat f = new DecimalFormat(pattern, symbols);
            // set rounding mode to HALF_UP
            f.setRoundingMode(RoundingMode.HALF_UP);

            // format the value, changing any decimals according to the pattern
            return f.format(bd_value);
        } catch( Exception ex ) {
            throw new IllegalArgumentException( "can not format value: " + ex.getMessage() );
        }
    }

    /**
     * Parse the double value from the string.
     * 
     * @param value The value to parse.
     * @return The value as a double.
     * @throws IllegalArgumentException When the value cannot be formated as specified this exception is thrown
     */
    public Double parse( String value )
    {
        return DoublePrecisionFormatter.parse( pattern, symbols, value, useGroupingSeparators );
    }

    /**
     * Parse the specified value under the default locale.
     * 
     * @param pattern The decimal format.
     * @param value The value to parse.
     * @return The value as a double.
     */
    public static Double parse( String pattern, String value )
    {
        // Uses the JVM default locale's symbols, unlike the instance form.
        return DoublePrecisionFormatter.parse( pattern, new DecimalFormatSymbols(), value, true );
    }

    /**
     *
     * Parse the specified value under the specified format
     * 
     * @param pattern The decimal format.
     * @param symbols The symbols to parse with.
     * @param value The value to parse.
     * @param useGroupingSeparators Whether grouping separators are accepted.
     * @return The value as a double.
     */
    public static Double parse( String pattern, DecimalFormatSymbols symbols, String value, boolean useGroupingSeparators )
    {
        try {
            DecimalFormat f = new DecimalFormat( pattern, symbols );
            // With grouping turned off, a grouping character stops the parse and the leftover text
            // makes it fail, for example "1,000".
            f.setGroupingUsed( useGroupingSeparators );
            ParsePosition pos = new ParsePosition( 0 );
            Object parsedValue = f.parseObject( value, pos );
            // Only whitespace may follow the number.
            if( parsedValue != null && value.substring( pos.getIndex(), value.length() ).trim().length() == 0 )
                return ((Number) parsedValue).doubleValue();
            else
                throw new Exception();
        } catch( Exception ex ) {
            throw new IllegalArgumentException( "can not parse value '" + value + "'. Expected format:" + pattern ); 
        }
    }

    /**
     *
     * Clamp the pattern so that the formatted value does not show more
     * significant figures than a double can hold.
     */
    private String clampPattern( double value )
    {
        int exponent;

        // Zero would give log(0) = -infinity, so it keeps the pattern unchanged.
        if( value == 0 ) {
            // the value of a number has no bearing when its zero.
            return pattern;
        }

        // count the fractional digits requested by the pattern, compare them with the
        // digits available for the value's magnitude and remove trailing hashes
        // until the pattern fits.

        final int dotidx = pattern.indexOf( '.' );
        if( dotidx < 0 ) {
            // no fractional part to clamp
            return pattern;
        }

        int desiredFigs = 0;
        for( int idx = dotidx + 1; idx < pattern.length(); idx++ ) {
            char ch = pattern.charAt( idx );
            if( ch == '0' || ch == '#' ) {
                desiredFigs++;
            }
        }

        // Exponent is the power of ten of the leading digit, for example 1234.5 gives 3 and 0.05
        // gives -2.
        if (value < 0)
            exponent = (int) Math.floor( Math.log( -value ) / ln10 );
        else
            exponent = (int) Math.floor( Math.log( value ) / ln10 );

        // Available fraction digits are 14 minus the exponent, for example 11 for 1234.5 and 14 for
        // values between 1 and 10, so that 15 significant figures can be shown.
        int availableFigs = 14 - exponent;
        if( desiredFigs <= availableFigs) {
            // we don't need to clamp this pattern
            return pattern;
        }

        String clampedPattern = pattern;
        boolean anyRemoved = false;
        int lastRemovedIndex = -1;

        while( desiredFigs > availableFigs ) {
            // find the last hash in the string
            int idx = clampedPattern.lastIndexOf( '#' );
            // Only '#' after the decimal point is removed; '0' digits, which the pattern requires,
            // are kept even if this leaves the pattern longer than desired.
            if( idx <= dotidx ) {
                // we've got no more digits safe to remove
                break;
            }

            // remove it
            clampedPattern = clampedPattern.substring( 0, idx ) + clampedPattern.substring( idx + 1 );
            desiredFigs--;
            lastRemovedIndex = idx;
            anyRemoved = true;
        }

        // If the last removal was the first position after the dot, no fraction digits remain, so
        // the dot is dropped too, for example "0.##" clamped to no digits becomes "0".
        if( anyRemoved && lastRemovedIndex == dotidx + 1 ) {
            // the decimal portion of the fractional part is now empty, so we
            // should remove the dot
            clampedPattern = clampedPattern.substring( 0, dotidx ) + clampedPattern.substring( dotidx + 1 );
        }

        return clampedPattern;
    }
}
