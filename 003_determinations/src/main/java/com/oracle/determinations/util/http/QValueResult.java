/*
 * Holds one ranked outcome of a quality-value match: a target, its parameters, the quality q and a
 * count of matched components. Results order by q first and component count second, so an
 * ascending sort puts the best match last. The parameters are copied on construction and handed
 * out read-only. toString renders a header-like "target;key=value;q=...;match=n" form and quotes
 * parameter values that contain blanks, tabs, quotes or backslashes.
 */
package com.oracle.determinations.util.http;

import com.oracle.determinations.util.collections.ArrayMap;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

public final class QValueResult implements Comparable<QValueResult> {
    private final String target;
    private final Map<String, String> parameters;
    private final int components;
    private final float matchQ;

    public QValueResult(String target, Map<String, String> parameters) {
        this.target = Objects.requireNonNull(target);
        // always keep a private copy of the parameters
        this.parameters = parameters.isEmpty()? Collections.emptyMap() : new ArrayMap<>(parameters);
        // This form records no match, with components and q both zero, so it sorts below any
        // result with a positive q.
        this.components = 0;
        this.matchQ = 0f;
    }

    public QValueResult(String target, Map<String, String> parameters, int components, float matchQ) {
        this.target = Objects.requireNonNull(target);
        // always keep a private copy of the parameters
        this.parameters = parameters.isEmpty()? Collections.emptyMap() : new ArrayMap<>(parameters);
        this.components = components;
        this.matchQ = matchQ;
    }

    /**
     * Returns the number of matched components of the value bit.
     *
     * @return a number &gt;= 0. the actual value has no meaning other then the fact that the number is larger,
     *          the more components of the value bit matched
     */
    public int getComponents() {
        return components;
    }

    /**
     * Returns the value's quality parameter.
     *
     * @return a number between [0,1]
     */
    public float getMatchQ() {
        return matchQ;
    }

    /**
     * The target wildcard string. This can contain wildcard characters ('*').
     *
     * @return the wildcard string
     */
    public String getTarget() {
        return target;
    }

    public Map<String, String> getParameters() {
        // Wrapping on each call keeps callers from changing the stored copy.
        return parameters.isEmpty()? Collections.emptyMap() : Collections.unmodifiableMap(parameters);
    }

    @Override
    public int compareTo(QValueResult o) {
        // A null argument ranks below every result.
        if (o == null) {
            return 1;
        }
        // q dominates the ordering: q 0.8 with 1 component beats q 0.5 with 3 components. Only
        // equal q values fall back to the component count.
        if (this.matchQ != o.matchQ) {
            return Float.compare(this.matchQ, o.matchQ);
        }
        return Integer.compare(this.components, o.components);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof QValueResult)) return false;

        QValueResult that = (QValueResult) o;

        return components == that.components
                && Float.compare(that.matchQ, matchQ) == 0
                && Objects.equals(target, that.target)
                && Objects.equals(that.parameters, parameters);
    }

    @Override
    public int hashCode() {
        int result = Objects.hashCode(target);
        result = 31 * result + components;
        // Both +0.0f and -0.0f compare equal to +0.0f here, so both hash to 0.
        result = 31 * result + (matchQ != +0.0f ? Float.floatToIntBits(matchQ) : 0);
        result = 31 * result + Objects.hashCode(parameters);
        return result;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(target);
        if (!parameters.isEmpty()) {
            for (Map.Entry<String,String> e : parameters.entrySet()) {
                sb.append(';')
                    .append(e.getKey())
                    .append('=')
                    .append(encodeValue(e.getValue()));
            }
        }
        // q is left out only when it is exactly 1. For example, target "text/html" with q 0.5 and
        // 2 components prints "text/html;q=0.500;match=2".
        if (matchQ != 1.0f) {
            sb.append(";q=").append(encodeQVal(matchQ));
        }
        // The match count is always appended, even when it is zero.
        sb.append(";match=").append(components);
        return sb.toString();
    }

    private static String encodeQVal(float val) {
        // Formats to three decimals with the default locale, so the decimal separator follows that
        // locale.
        return String.format("%1.3f", val);
    }

    private static String encodeValue(String val) {
        int len = val.length();
        boolean encode = false;
        for (int i = 0; i < len; i++) {
            // Only space, tab, double quote and backslash trigger quoting.
            if (" \t\"\\".indexOf(val.charAt(i)) >= 0) {
                encode = true;
                break;
            }
        }
        if (!encode) {
            return val;
        }

        // The two extra slots hold the surrounding quotes; escape characters can still grow the
        // builder. For example, a"b becomes "a\"b".
        StringBuilder builder = new StringBuilder(len + 2);
        builder.append('"');
        for (int i = 0; i < len; i++) {
            char c = val.charAt(i);
            if (c == '"' || c == '\\') {
                builder.append('\\');
            }
            builder.append(c);
        }
        builder.append('"');

        return builder.toString();
    }
}
