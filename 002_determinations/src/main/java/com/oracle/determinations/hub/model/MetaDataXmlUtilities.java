/*
 * Converts model values to and from the strings stored in XML metadata, and maps each metadata
 * field type to the compatibility categories it can be used with. The static initializer fills
 * three lookup tables once, when the class loads. The string-to-cardinality table is built by
 * walking the cardinality-to-string table, so the two stay exact inverses. Every method is static
 * and only reads these tables.
 */
package com.oracle.determinations.hub.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class MetaDataXmlUtilities {

    /**
     * Each cardinality must map to a distinct string: if two shared one, the reverse map built
     * below would keep only one of them, and that string would read back as a single cardinality.
     */
    private static final HashMap<MetaDataLinkCardinality, String> cardinalityStringMap = new HashMap<MetaDataLinkCardinality, String>();
    private static final HashMap<String, MetaDataLinkCardinality> stringCardinalityMap = new HashMap<String, MetaDataLinkCardinality>();
    private static final HashMap<MetaDataFieldType, List<OPAFieldTypeCompatibility>> opaTypeCompatibilityMap = new HashMap<MetaDataFieldType, List<OPAFieldTypeCompatibility>>();
    /**
     * Shared immutable empty list returned for field types with no entry, so callers get an empty
     * list instead of null.
     */
    private static final List<OPAFieldTypeCompatibility> nullCompatibilityTypes = Collections.emptyList();

    static {
        cardinalityStringMap.put(MetaDataLinkCardinality.NONE, "none");
        cardinalityStringMap.put(MetaDataLinkCardinality.ONE_TO_ONE, "C_11");
        cardinalityStringMap.put(MetaDataLinkCardinality.ONE_TO_MANY, "C_1M");
        cardinalityStringMap.put(MetaDataLinkCardinality.MANY_TO_ONE, "C_M1");
        cardinalityStringMap.put(MetaDataLinkCardinality.MANY_TO_MANY, "C_MN");

        // Fills the reverse table from the forward one, so a new cardinality needs only a put
        // above to work in both directions.
        for (MetaDataLinkCardinality key : cardinalityStringMap.keySet()) {
            String value = cardinalityStringMap.get(key);
            stringCardinalityMap.put(value, key);
        }

        // Each field type gets a fresh list; adding to it after the put still counts because the
        // map holds the same list reference.
        List<OPAFieldTypeCompatibility> types;

        types = new ArrayList<OPAFieldTypeCompatibility>();
        opaTypeCompatibilityMap.put(MetaDataFieldType.BOOLEAN, types);
        types.add(OPAFieldTypeCompatibility.Boolean);

        types = new ArrayList<OPAFieldTypeCompatibility>();
        opaTypeCompatibilityMap.put(MetaDataFieldType.DATE, types);
        types.add(OPAFieldTypeCompatibility.Date);

        types = new ArrayList<OPAFieldTypeCompatibility>();
        opaTypeCompatibilityMap.put(MetaDataFieldType.TIMEOFDAY, types);
        types.add(OPAFieldTypeCompatibility.TimeOfDay);

        types = new ArrayList<OPAFieldTypeCompatibility>();
        opaTypeCompatibilityMap.put(MetaDataFieldType.DATETIME, types);
        types.add(OPAFieldTypeCompatibility.DateTime);

        types = new ArrayList<OPAFieldTypeCompatibility>();
        opaTypeCompatibilityMap.put(MetaDataFieldType.DECIMAL, types);
        types.add(OPAFieldTypeCompatibility.Number);
        types.add(OPAFieldTypeCompatibility.Currency);

        types = new ArrayList<OPAFieldTypeCompatibility>();
        opaTypeCompatibilityMap.put(MetaDataFieldType.INTEGER, types);
        types.add(OPAFieldTypeCompatibility.Number);
        types.add(OPAFieldTypeCompatibility.Currency);

        types = new ArrayList<OPAFieldTypeCompatibility>();
        opaTypeCompatibilityMap.put(MetaDataFieldType.LONG, types);
        types.add(OPAFieldTypeCompatibility.Number);
        types.add(OPAFieldTypeCompatibility.Currency);

        // STRING is the widest entry: Number, Currency, Text and TimeOfDay, but not Boolean, Date
        // or DateTime.
        types = new ArrayList<OPAFieldTypeCompatibility>();
        opaTypeCompatibilityMap.put(MetaDataFieldType.STRING, types);
        types.add(OPAFieldTypeCompatibility.Number);
        types.add(OPAFieldTypeCompatibility.Currency);
        types.add(OPAFieldTypeCompatibility.Text);
        types.add(OPAFieldTypeCompatibility.TimeOfDay);
    }


    public MetaDataXmlUtilities() {
    }

    public static String booleanToString(boolean b) {
        return b ? "true" : "false";
    }

    public static boolean stringToBoolean(String str) {
        // Comparison is exact and case-sensitive, so only "true" yields true; null, "TRUE" and
        // "yes" all yield false.
        return "true".equals(str);
    }

    public static String stringToXmlString(String str) {
        // Maps null to an empty string so the XML writer always has text.
        return str != null ? str : "";
    }

    public static MetaDataLinkCardinality stringToLinkCardinality(String xmlString) {
        // Returns null for null or any unmapped string; for example "C_1M" gives ONE_TO_MANY, but
        // "c_1m" gives null.
        return xmlString != null ? stringCardinalityMap.get(xmlString) : null;
    }

    public static String linkCardinalityToXmlString(MetaDataLinkCardinality cardinality) {
        // Returns null for null or for a cardinality with no entry.
        return cardinalityStringMap.get(cardinality);
    }


    public static List<OPAFieldTypeCompatibility> getCompatibleOPAFieldTypes(MetaDataFieldType fieldType) {
        // Returns the map's own list, not a copy, so callers must not modify it or later lookups
        // change. For example, DECIMAL gives [Number, Currency], and an unmapped type gives the
        // empty list.
        return opaTypeCompatibilityMap.containsKey(fieldType) ? opaTypeCompatibilityMap.get(fieldType) : nullCompatibilityTypes;
    }

}
