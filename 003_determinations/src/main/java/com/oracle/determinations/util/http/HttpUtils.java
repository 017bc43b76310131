/*
 * Parses HTTP header values for content negotiation and also produces SHA-256 entity tags and
 * standard status phrases. Accept, Accept-Encoding and Accept-Language values are split on commas
 * into MimeQ, EncodingQ and LocaleQ entries. Each entry is built by a factory that runs the shared
 * parseParameters and parseQValue state machines to pull out parameters and a quality weight.
 * selectQValue then scores every option against a target through componentsMatched, keeps the
 * highest scorer and multiplies its q by the target's q. Nothing mutable is held between calls;
 * the only static field is a compiled pattern.
 */
package com.oracle.determinations.util.http;

import com.oracle.determinations.util.Hex;
import com.oracle.determinations.util.collections.ArrayMap;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * A class for common HTTP object methods
 */
public final class HttpUtils
{
    /**
     * Splits list headers on a comma plus any whitespace after it, so "gzip, br" yields "gzip" and
     * "br"; whitespace before a comma stays attached to the preceding item.
     */
    private static final Pattern ACCEPT_SPLIT = Pattern.compile(",\\s*");

    private HttpUtils()
    {
    }

    /**
     * Splits on commas, trims each token, drops a leading W/ weak marker and then one pair of
     * surrounding quotes, so W/"abc", "def" becomes [abc, def]; an empty input yields a single
     * empty token.
     */
    public static List<String> tokenizeETag(String etagValue)
    {
        String[] values = etagValue.split(",");
        List<String> tokens = new ArrayList<>(values.length);
        for (String val : values)
        {
            val = val.trim();
            if (val.startsWith("W/"))
            {
                val = val.substring(2);
            }
            // The length check keeps a lone quote character from being treated as both the opening
            // and the closing quote.
            if (val.length() > 1 && val.startsWith("\"") && val.endsWith("\""))
            {
                val = val.substring(1, val.length() - 1);
            }
            tokens.add(val);
        }
        return tokens;
    }

    /**
     * Wraps the array without copying, so the tag covers every byte of buf.
     */
    public static String createETagFromByteArray(final byte[] buf)
    {
        return createETagFromByteBuffer(ByteBuffer.wrap(buf));
    }

    /**
     * Hashes the bytes between the buffer's position and limit with SHA-256 and renders the digest
     * through Hex.bytesToHex; the result carries no surrounding quotes.
     */
    public static String createETagFromByteBuffer(final ByteBuffer buf)
    {
        String eTagValue;
        try
        {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // update consumes the buffer it is given, so hashing a duplicate leaves the caller's
            // position untouched and the same buffer can be hashed again or sent afterwards.
            md.update(buf.duplicate());
            eTagValue = Hex.bytesToHex(md.digest());
        }
        catch (NoSuchAlgorithmException e)
        {
            // A runtime without SHA-256 yields null rather than an exception, so callers must
            // handle a missing tag.
            eTagValue = null;
        }

        return eTagValue;
    }

    /**
     * Maps a numeric status code to its standard reason phrase, covering the 1xx to 5xx codes
     * listed below.
     */
    public static String getStatusDescription(int statusCode)
    {
        String statusDesc;

        switch (statusCode)
        {
        case 100:
            statusDesc = "Continue";
            break;
        case 101:
            statusDesc = "Switching Protocols";
            break;
        case 200:
            statusDesc = "OK";
            break;
        case 201:
            statusDesc = "Created";
            break;
        case 202:
            statusDesc = "Accepted";
            break;
        case 203:
            statusDesc = "Non-Authoritative Information";
            break;
        case 204:
            statusDesc = "No Content";
            break;
        case 205:
            statusDesc = "Reset Content";
            break;
        case 206:
            statusDesc = "Partial Content";
            break;
        case 300:
            statusDesc = "Multiple Choices";
            break;
        case 301:
            statusDesc = "Moved Permanently";
            break;
        case 302:
            statusDesc = "Found";
            break;
        case 303:
            statusDesc = "See Other";
            break;
        case 304:
            statusDesc = "Not Modified";
            break;
        case 305:
            statusDesc = "Use Proxy";
            break;
        case 306:
            statusDesc = "Switch Proxy";
            break;
        case 307:
            statusDesc = "Temporary Redirect";
            break;
        case 400:
            statusDesc = "Bad Request";
            break;
        case 401:
            statusDesc = "Unauthorized";
            break;
        case 402:
            statusDesc = "Payment Required";
            break;
        case 403:
            statusDesc = "Forbidden";
            break;
        case 404:
            statusDesc = "Not Found";
            break;
        case 405:
            statusDesc = "Method Not Allowed";
            break;
        case 406:
            statusDesc = "Not Acceptable";
            break;
        case 407:
            statusDesc = "Proxy Authentication Required";
            break;
        case 408:
            statusDesc = "Request Timeout";
            break;
        case 409:
            statusDesc = "Conflict";
            break;
        case 410:
            statusDesc = "Gone";
            break;
        case 411:
            statusDesc = "Length Required";
            break;
        case 412:
            statusDesc = "Precondition Failed";
            break;
        case 413:
            statusDesc = "Request Entity Too Large";
            break;
        case 414:
            statusDesc = "Request URI Too Long";
            break;
        case 415:
            statusDesc = "Unsupported Media Type";
            break;
        case 416:
            statusDesc = "Requested Range Not Satisfiable";
            break;
        case 417:
            statusDesc = "Expectation Failed";
            break;
        case 500:
            statusDesc = "Internal Server Error";
            break;
        case 501:
            statusDesc = "Not Implemented";
            break;
        case 502:
            statusDesc = "Bad Gateway";
            break;
        case 503:
            statusDesc = "Service Unavailable";
            break;
        case 504:
            statusDesc = "Gateway Timeout";
            break;
        case 505:
            statusDesc = "HTTP Version Not Supported";
            break;
        // Any code not listed, including negative or unknown codes, yields an empty string rather
        // than null.
        default:
            statusDesc = "";
        }

        return statusDesc;
    }

    /**
     * Each comma-separated item becomes an EncodingQ whose q defaults to 1.0 when absent or
     * malformed.
     */
    public static List<EncodingQ> tokenizeAcceptEncoding(String acceptEncoding)
    {
        String[] results = ACCEPT_SPLIT.split(acceptEncoding);
        List<EncodingQ> parts = new ArrayList<>(results.length);
        for (String item : results)
        {
            parts.add(EncodingQ.makeEncodingQ(item));
        }
        return parts;
    }

    /**
     * Each comma-separated media range becomes a MimeQ that keeps its non-q parameters for
     * matching.
     */
    public static List<MimeQ> tokenizeAcceptHeader(String acceptValue)
    {
        String[] results = ACCEPT_SPLIT.split(acceptValue);
        List<MimeQ> parts = new ArrayList<>(results.length);
        for (String item : results)
        {
            parts.add(MimeQ.makeMimeQ(item));
        }
        return parts;
    }

    /**
     * Each comma-separated language range becomes a LocaleQ; parameters other than q are
     * discarded.
     */
    public static List<LocaleQ> tokenizeAcceptLanguage(String acceptValue)
    {
        String[] results = ACCEPT_SPLIT.split(acceptValue);
        List<LocaleQ> parts = new ArrayList<>(results.length);
        for (String item : results)
        {
            parts.add(LocaleQ.makeLocaleQ(item));
        }
        return parts;
    }

    /**
     * Find the matched quality Q for the target mime type and a list of available
     * mime type/q tuples
     *
     * @param targetMime target mime type
     * @param options list of user/ system priorities
     * @return the best matched q
     */
    public static float selectBestQ(String targetMime, List<MimeQ> options)
    {
        // The target string is parsed like a header item, so a q or parameters written in it take
        // part in the match.
        QValueResult result = selectQValue(MimeQ.makeMimeQ(targetMime), options);
        return result.getMatchQ();
    }

    /**
     * Selects the best approximate q value from the given list of options
     *
     * @param targetValue value to match
     * @param options list of available options
     * @param <T> matched q value type
     * @return the best approximate option
     */
    public static <T extends QValueMatcher> QValueResult selectQValue(final T targetValue,
                                                                      List<T> options)
    {
        // Starting the best score at zero means options scoring zero never count as matches; a
        // null targetValue fails at the next line, and a null options list fails when the loop
        // starts.
        int mostSpecificComponents = 0;
        T mostSpecificMatch = null;
        Objects.requireNonNull(targetValue);

        for (T option : options)
        {
            int candidateComponents = option.componentsMatched(targetValue);
            // Strictly greater keeps the earliest option when scores tie, so list order breaks
            // ties.
            if (candidateComponents > mostSpecificComponents)
            {
                mostSpecificComponents = candidateComponents;
                mostSpecificMatch = option;
            }
        }

        if (mostSpecificMatch != null)
        {
            float matchQ = mostSpecificMatch.getMatchQ() * targetValue.getMatchQ();
            return new QValueResult(targetValue.getValue(), targetValue.getParameters(),
                    mostSpecificComponents, matchQ);
        }

        // With no option scoring above zero, the result carries only the target's value and
        // parameters, without a component count or q.
        return new QValueResult(targetValue.getValue(), targetValue.getParameters());
    }

    /**
     * States of the q-value recogniser: the leading digit, the decimal point after 0 or 1, and the
     * digits that may follow.
     */
    private enum QState
    {
        Init,
        Zero,
        One,
        ZeroDecimal,
        OneDecimal,
        TrailingDigits,
        TrailingZeros
    }

    /**
     * Accepts 0, 0.d…, 1 and 1.0… and returns NaN for anything else. Only the first six characters
     * are examined and parsed, so "0.12345" yields 0.1234. Returning NaN lets callers reject bad
     * input with a single range check, because NaN fails both comparisons.
     */
    private static float parseQValue(String rawValue)
    {
        // 0.nnn and 1.000 max
        int len = rawValue.length() > 6 ? 6 : rawValue.length();
        QState state = QState.Init;
        for (int pos = 0; pos < len; ++pos)
        {
            final char c = rawValue.charAt(pos);
            switch (state)
            {
            case Init:
                if (c == '0')
                {
                    state = QState.Zero;
                }
                else if (c == '1')
                {
                    state = QState.One;
                }
                else
                {
                    return Float.NaN;
                }
                break;

            case Zero:
                if (c == '.')
                {
                    state = QState.ZeroDecimal;
                }
                else
                {
                    return Float.NaN;
                }
                break;

            case One:
                if (c == '.')
                {
                    state = QState.OneDecimal;
                }
                else
                {
                    return Float.NaN;
                }
                break;

            case ZeroDecimal:
            // After "0." any decimal digit may follow, which keeps the value within 0 to 0.9999.
            case TrailingDigits:
                if (c >= '0' && c <= '9')
                {
                    state = QState.TrailingDigits;
                }
                else
                {
                    return Float.NaN;
                }
                break;

            case OneDecimal:
            // After "1." only zeros are allowed, so "1.5" is rejected and the value can never
            // exceed 1.
            case TrailingZeros:
                if (c == '0')
                {
                    state = QState.TrailingZeros;
                }
                else
                {
                    return Float.NaN;
                }
                break;
            }
        }

        // Ending here means the input was empty or stopped right after a decimal point, as in "0."
        // or "1.", which Float.parseFloat would otherwise accept.
        if (state == QState.Init || state == QState.ZeroDecimal || state == QState.OneDecimal)
        {
            return Float.NaN;
        }
        // Parsing the same truncated prefix that was validated ensures that characters past the
        // sixth never reach parseFloat.
        return Float.parseFloat(rawValue.substring(0, len));
    }

    /**
     * Removes each backslash and keeps the character after it, so a\"b becomes a"b and a doubled
     * backslash becomes one; a trailing lone backslash is dropped.
     */
    private static String decodeQuotedPairs(String original)
    {
        int idx = original.indexOf('\\');
        if (idx < 0)
        {
            return original;
        }

        // At least one backslash is removed, so the result is at least one character shorter than
        // the input.
        StringBuilder builder = new StringBuilder(original.length() - 1);
        int prev = 0;

        while (idx >= 0)
        {
            builder.append(original.substring(prev, idx));
            prev = idx + 1;
            // The search resumes one past the escaped character, so an escaped backslash is kept
            // instead of being read as a new escape.
            idx = original.indexOf('\\', prev + 1);
        }
        // Copies the text after the last escape; this is skipped when the backslash was the final
        // character.
        if (prev < original.length())
        {
            builder.append(original.substring(prev));
        }
        return builder.toString();
    }

    /**
     * States of the parameter scanner: skipping spaces before a name, reading the name, skipping
     * spaces after '=', reading a bare or quoted value, handling an escape inside quotes, and
     * ignoring text after a closing quote until the next ';'.
     */
    private enum ParamState
    {
        Init,
        Name,
        Separator,
        Value,
        QuotedValue,
        QuotedPair,
        Delimiter
    }

    /**
     * Scans the text after the first ';' into lowercase name to value pairs. For example,
     * "text/html; level=1; charset=\"utf-8\"" yields {level=1, charset=utf-8}. A name that never
     * reaches '=', or an '=' with nothing after it, produces no entry.
     */
    private static Map<String, String> parseParameters(String value)
    {
        int len = value.length();
        ParamState state = ParamState.Init;
        int idx = value.indexOf(';');
        if (idx < 0)
        {
            // Without a ';' an immutable empty map is returned, so only callers that have already
            // found a ';' may modify the result.
            return Collections.emptyMap();
        }

        ArrayMap<String, String> parameters = new ArrayMap<>();
        String paramName = null;
        String paramVal = null;

        for (int i = idx + 1; i < len; ++i)
        {
            final char c = value.charAt(i);
            switch (state)
            {
            case Init:
                // Spaces before a name are skipped; the first other character marks the start of
                // the name and clears any values from the previous parameter.
                if (c == ' ')
                {
                    continue;
                }
                idx = i;
                paramName = null;
                paramVal = null;
                state = ParamState.Name;
                break;

            case Name:
                if (c == '=')
                {
                    // Names are lowercased so that lookups such as "q" and the parameter
                    // comparisons in MimeQ ignore the header's casing.
                    paramName = value.substring(idx, i).toLowerCase();
                    state = ParamState.Separator;
                }
                break;

            case Separator:
                // An opening quote starts a quoted value just after the quote; otherwise the value
                // starts at the first non-space character.
                if (c == '\"')
                {
                    idx = i + 1;
                    state = ParamState.QuotedValue;
                }
                else if (c == ' ')
                {
                    continue;
                }
                else
                {
                    idx = i;
                    state = ParamState.Value;
                }
                break;

            case Value:
                // A bare value ends at the next ';' and is stored trimmed.
                if (c == ';')
                {
                    paramVal = value.substring(idx, i);
                    parameters.put(paramName, paramVal.trim());
                    state = ParamState.Init;
                }
                break;

            case QuotedValue:
                if (c == '\"')
                {
                    paramVal = value.substring(idx, i);
                    // Quoted values keep inner spaces and semicolons and are only unescaped, not
                    // trimmed.
                    parameters.put(paramName, decodeQuotedPairs(paramVal));
                    state = ParamState.Delimiter;
                }
                else if (c == '\\')
                {
                    // The escaped character is consumed without inspection in QuotedPair, so \"
                    // does not close the value.
                    state = ParamState.QuotedPair;
                }
                break;

            case QuotedPair:
                state = ParamState.QuotedValue;
                break;

            // Text between a closing quote and the next ';' is ignored.
            case Delimiter:
                if (c == ';')
                {
                    state = ParamState.Init;
                }
                break;
            }
        }

        // A value still open at the end of the input is stored here: a bare value trimmed, and an
        // unterminated quoted value unescaped from just after its quote to the end.
        if (state == ParamState.Value)
        {
            paramVal = value.substring(idx).trim();
            parameters.put(paramName, paramVal);
        }
        else if (state == ParamState.QuotedValue || state == ParamState.QuotedPair)
        {
            // When the opening quote was the last character, idx equals len and the value is
            // empty.
            if (idx < len)
            {
                paramVal = value.substring(idx);
            }
            else
            {
                paramVal = "";
            }
            parameters.put(paramName, decodeQuotedPairs(paramVal));
        }

        // Parameter maps are kept for the lifetime of the parsed entry, so spare capacity is
        // released.
        parameters.trimToSize();
        return parameters;
    }

    /**
     * One media range from an Accept header: a lowercase type, a q weight and its non-q
     * parameters, which are unmodifiable once built.
     */
    public static final class MimeQ implements QValueMatcher<MimeQ>
    {
        private final String mimeType;
        private final float qVal;
        private final Map<String, String> parameters;

        private MimeQ(String mimeType)
        {
            this.mimeType = mimeType;
            this.qVal = 1.0f;
            this.parameters = Collections.emptyMap();
        }

        private MimeQ(String mimeType, float qVal, Map<String, String> parameters)
        {
            this.mimeType = mimeType;
            this.qVal = qVal;
            // An empty map is swapped for the shared empty map; otherwise the caller's map is
            // wrapped read-only.
            this.parameters = parameters.isEmpty()
                              ? Collections.emptyMap()
                              : Collections.unmodifiableMap(parameters);
        }

        /**
         * @inheritDoc
         */
        @Override
        public int componentsMatched(final MimeQ targetValue)
        {
            int paramCount = parameters.size();
            for (Map.Entry<String, String> entry : parameters.entrySet())
            {
                // Every parameter on this range must appear in the target with an identical value;
                // extra target parameters are allowed, and a missing or different value rules the
                // range out entirely.
                if (!targetValue.parameters.containsKey(entry.getKey()) ||
                    !targetValue.parameters.get(entry.getKey()).equals(entry.getValue()))
                {
                    return 0;
                }
            }

            if ("*/*".equals(mimeType))
            {
                return 1 + paramCount;
            }

            if (mimeType.endsWith("/*") &&
                makeSuperType(targetValue.mimeType).equalsIgnoreCase(
                        makeSuperType(mimeType)))
            {
                return 2 + paramCount;
            }

            if (mimeType.equalsIgnoreCase(targetValue.mimeType))
            {
                return 3 + paramCount;
            }

            return 0;
        }

        /**
         * @inheritDoc
         */
        @Override
        public Map<String, String> getParameters()
        {
            return parameters;
        }

        /**
         * @inheritDoc
         */
        @Override
        public float getMatchQ()
        {
            return qVal;
        }

        /**
         * @inheritDoc
         */
        @Override
        public String getValue()
        {
            return mimeType;
        }

        /**
         * Returns the text before the last '/', or an empty string when there is no '/' or it is
         * the first character.
         */
        private String makeSuperType(String mimeType)
        {
            int idx = mimeType.lastIndexOf('/');
            if (idx > 0)
            {
                return mimeType.substring(0, idx);
            }
            return "";
        }

        /**
         * Splits the type from its parameters at the first ';' and lowercases the type. A valid q
         * is removed from the parameters so that it never counts as a matched component. A missing
         * or out-of-range q falls back to 1.0 and keeps the other parameters.
         */
        public static MimeQ makeMimeQ(String entry)
        {
            int idx = entry.indexOf(';');
            // An entry that starts with ';' (index 0) is not split and becomes a type with no
            // parameters.
            if (idx > 0)
            {
                String type = entry.substring(0, idx).toLowerCase();

                Map<String, String> params = parseParameters(entry);
                if (params.containsKey("q"))
                {
                    String qVal = params.remove("q");
                    float qv = parseQValue(qVal);
                    if (qv >= 0.0f && qv <= 1.0f)
                    {
                        return new MimeQ(type, qv, params);
                    }
                }
                return new MimeQ(type, 1.0f, params);
            }
            String type = entry.toLowerCase();

            return new MimeQ(type);
        }
    }

    /**
     * One language range from an Accept-Language header with its q weight; parameters other than q
     * are not kept.
     */
    public static final class LocaleQ implements QValueMatcher<LocaleQ>
    {
        private final String locale;
        private final float qVal;

        private LocaleQ(String locale)
        {
            this.locale = locale;
            this.qVal = 1.0f;
        }

        private LocaleQ(String locale, float qVal)
        {
            this.locale = locale;
            this.qVal = qVal;
        }

        /**
         * @inheritDoc
         */
        @Override
        public int componentsMatched(final LocaleQ targetValue)
        {
            // Scores the option with this range against targetValue: 1 for "*", 2 when this range
            // is a prefix of the target followed by '-', and 3 for an equal tag, comparing
            // case-insensitively. For example, en against en-US scores 2, while en-US against en
            // scores 0.
            if ("*".equals(locale))
            {
                return 1;
            }

            int len = locale.length();
            if (len < targetValue.locale.length() && targetValue.locale.charAt(len) == '-')
            {
                if (targetValue.locale.substring(0, len).equalsIgnoreCase(locale))
                {
                    return 2;
                }
            }
            else if (targetValue.locale.equalsIgnoreCase(locale))
            {
                return 3;
            }

            return 0;
        }

        /**
         * @inheritDoc
         */
        @Override
        public Map<String, String> getParameters()
        {
            return Collections.emptyMap();
        }

        /**
         * @inheritDoc
         */
        @Override
        public float getMatchQ()
        {
            return qVal;
        }

        /**
         * @inheritDoc
         */
        @Override
        public String getValue()
        {
            return locale;
        }

        /**
         * The text before the first ';' becomes the locale unchanged. A q within 0 to 1 is
         * applied; any other or missing q gives 1.0, and the remaining parameters are dropped.
         */
        public static LocaleQ makeLocaleQ(String entry)
        {
            String locale;

            int idx = entry.indexOf(';');
            if (idx > 0)
            {
                locale = entry.substring(0, idx);
                Map<String, String> parameters = parseParameters(entry);
                if (parameters.containsKey("q"))
                {
                    String qVal = parameters.remove("q");
                    float qv = parseQValue(qVal);
                    if (qv >= 0.0f && qv <= 1.0f)
                    {
                        return new LocaleQ(locale, qv);
                    }
                }
            }
            else
            {
                locale = entry;
            }

            return new LocaleQ(locale);
        }
    }

    /**
     * One coding from an Accept-Encoding header with its q weight; parameters other than q are not
     * kept.
     */
    public static final class EncodingQ implements QValueMatcher<EncodingQ>
    {
        private final String encoding;
        private final float qVal;

        private EncodingQ(String encoding)
        {
            this.encoding = encoding;
            this.qVal = 1.0f;
        }

        private EncodingQ(String locale, float qVal)
        {
            this.encoding = locale;
            this.qVal = qVal;
        }

        /**
         * @inheritDoc
         */
        @Override
        public int componentsMatched(final EncodingQ targetValue)
        {
            // Scores 1 for "*" and 2 for a case-insensitive name match, so an explicit coding
            // always outranks the wildcard in selectQValue.
            if ("*".equals(encoding))
            {
                return 1;
            }

            if (targetValue.encoding.equalsIgnoreCase(encoding))
            {
                return 2;
            }

            return 0;
        }

        /**
         * @inheritDoc
         */
        @Override
        public String getValue()
        {
            return encoding;
        }

        /**
         * @inheritDoc
         */
        @Override
        public float getMatchQ()
        {
            return qVal;
        }

        /**
         * @inheritDoc
         */
        @Override
        public Map<String, String> getParameters()
        {
            return Collections.emptyMap();
        }

        /**
         * Takes the text before the first ';' as the coding and applies a valid q; a missing or
         * out-of-range q leaves 1.0, and other parameters are discarded.
         */
        public static EncodingQ makeEncodingQ(String entry)
        {
            String encoding;

            int idx = entry.indexOf(';');
            if (idx > 0)
            {
                encoding = entry.substring(0, idx);
                Map<String, String> parameters = parseParameters(entry);
                if (parameters.containsKey("q"))
                {
                    String qVal = parameters.remove("q");
                    float qv = parseQValue(qVal);
                    if (qv >= 0.0f && qv <= 1.0f)
                    {
                        return new EncodingQ(encoding, qv);
                    }
                }
            }
            else
            {
                encoding = entry;
            }

            return new EncodingQ(encoding);
        }
    }
}
