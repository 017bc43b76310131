/*
 * Holds one member of an enumeration with its source id, display text, optional display parent,
 * child values and optional checked and unchecked images, and writes it as a Value XML element.
 * The owning MetaDataEnumeration's field type decides how the value is turned into text by
 * valueToCanonical. That same conversion is used for the display parent and the children, each
 * with its own enumeration. Images can be given inline as base64 with a type or as a URL, and
 * inline data wins when both are set.
 */
package com.oracle.determinations.hub.model;

import com.oracle.determinations.util.text.DateTimeFormatter;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.util.datetime.TimeOfDay;
import com.oracle.determinations.util.datetime.YearMonthDay;
import com.oracle.determinations.util.xml.XMLObject;
import com.oracle.determinations.util.xml.XMLWriter;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * MetaDataEnumValue represents a single value within a given enumeration.
 */
public class MetaDataEnumValue implements XMLObject {
    /*
     * Instance variables
     */
    private final String id;
    /**
     * Holds an object matching the enumeration's field type, or Uncertain.INSTANCE;
     * valueToCanonical casts it according to that type.
     */
    private final Object value;
    private final String display;
    /**
     * Owning enumeration; its getType() picks the text form in valueToCanonical, so it must be set
     * before writeXML runs.
     */
    private MetaDataEnumeration enumeration;
    /**
     * Written as ChildVal elements in insertion order, each rendered through its own enumeration's
     * type, which may differ from this value's type.
     */
    private final List<MetaDataEnumValue> children = new ArrayList<MetaDataEnumValue>();
    /**
     * When set, it is written as the display-parent attribute using the parent's canonical value.
     */
    private MetaDataEnumValue displayParent = null;
    private String uncheckedImgBase64 = null;
    private String uncheckedImgType = null;
    private String uncheckedImgUrl = null;
    private String checkedImgBase64 = null;
    private String checkedImgType = null;
    private String checkedImgUrl = null;

    /*
     * Constructor
     */
    MetaDataEnumValue(MetaDataEnumeration enumeration, String id, Object value, String display) {
        this.id = id;
        this.value = value;
        this.enumeration = enumeration;
        this.display = display;
    }

    /*
     * Getters
     */
    public String getId() {
        return this.id;
    }

    public Object getValue() {
        return this.value;
    }

    public String getDisplay() {
        return this.display;
    }

    public MetaDataEnumeration getEnumeration() {
        return this.enumeration;
    }

    public String getUncheckedImgBase64() {
        return uncheckedImgBase64;
    }

    public String getUncheckedImgType() {
        return uncheckedImgType;
    }

    /**
     * Data and type are stored together because writeXML emits the type as the type attribute of
     * UncheckedImageData.
     */
    public void setUncheckedImgBase64(String uncheckedImgBase64, String type) {
        this.uncheckedImgBase64 = uncheckedImgBase64;
        this.uncheckedImgType = type;
    }

    public String getUncheckedImgUrl() {
        return this.uncheckedImgUrl;
    }

    public void setUncheckedImgUrl(String uncheckedImgUrl) {
        this.uncheckedImgUrl = uncheckedImgUrl;
    }

    public String getCheckedImgBase64() {
        return checkedImgBase64;
    }

    public String getCheckedImgType() {
        return checkedImgType;
    }

    public void setCheckedImgBase64(String checkedImgBase64, String type) {
        this.checkedImgBase64 = checkedImgBase64;
        this.checkedImgType = type;
    }

    public String getCheckedImgUrl() {
        return checkedImgUrl;
    }

    public void setCheckedImgUrl(String checkedImgUrl) {
        this.checkedImgUrl = checkedImgUrl;
    }

    /**
     * No duplicate check is made, so adding the same child twice writes two ChildVal elements.
     */
    public void addChildValue(MetaDataEnumValue childVal) {
        this.children.add(childVal);
    }

    public MetaDataEnumValue getDisplayParent() {
        return displayParent;
    }

    public void setDisplayParent(MetaDataEnumValue displayParent) {
        this.displayParent = displayParent;
    }

    public List<MetaDataEnumValue> getChildren() {
        return children;
    }

    /*
     * XMLObject interface
     */
    public void writeXML(XMLWriter writer) throws IOException {
        // Attribute names and values are built as parallel lists so optional attributes can be
        // left out; entry i of names pairs with entry i of vals.
        List<String> names = new ArrayList<String>();
        List<String> vals = new ArrayList<String>();
        // Identity test against the Uncertain singleton: an uncertain value gets
        // is-uncertain="true" instead of a value attribute, and valueToCanonical is never called
        // for it.
        if (this.value == Uncertain.INSTANCE) {
            names.add("is-uncertain");
            vals.add("true");
        } else {
            names.add("value");
            vals.add(this.valueToCanonical());
        }

        if (this.id != null) {
            names.add("datasource-id");
            vals.add(this.id);
        }

        if (this.display != null) {
            names.add("display");
            vals.add(this.display);
        }

        if (this.displayParent != null) {
            names.add("display-parent");
            // The parent is referenced by its canonical value rather than its id, formatted by the
            // parent's own enumeration type.
            vals.add(this.displayParent.valueToCanonical());
        }

        writer.openElement("Value", names.toArray(new String[names.size()]), vals.toArray(new String[vals.size()]));

        for (MetaDataEnumValue childVal : children) {
            writer.writeElement("ChildVal", childVal.valueToCanonical());
        }

        // add images
        if (uncheckedImgBase64 != null) {
            // Inline base64 takes precedence, so a URL set alongside it is not written.
            writer.writeElement("UncheckedImageData", new String[] { "type" }, new String[] { uncheckedImgType }, uncheckedImgBase64);
        } else if (uncheckedImgUrl != null) {
            writer.writeElement("UncheckedImageUrl", uncheckedImgUrl);
        }

        if (checkedImgBase64 != null) {
            writer.writeElement("CheckedImageData", new String[] { "type" }, new String[] { checkedImgType }, checkedImgBase64);
        } else if (checkedImgUrl != null) {
            writer.writeElement("CheckedImageUrl", checkedImgUrl);
        }

        writer.closeElement("Value");
    }

    /*
     * Private
     */
    private String valueToCanonical() {
        // The cast in each branch relies on the value's class matching the enumeration type; a
        // mismatch ends in a ClassCastException.
        switch (this.enumeration.getType()) {
            case STRING:
                return (String) value;
            case INTEGER:
            case LONG:
                return value.toString();
            case DECIMAL:
                // We need to be careful to avoid locale based formatting
                return new DecimalFormat( "0.0########################", new DecimalFormatSymbols( Locale.US ) ).format( value );
            case DATE:
                return ((YearMonthDay) value).toString();
            case DATETIME:
                // Formatted in ISO form in GMT, so the text does not depend on the server's time
                // zone.
                return DateTimeFormatter.formatISO( TimeZone.getTimeZone( "GMT" ), (Date) value ); 
            case TIMEOFDAY:
                return ((TimeOfDay) value).toString();
            case BOOLEAN:
                return ((Boolean) value).booleanValue() ? "true" : "false";
            default:
                // Any other field type cannot be an enumeration, so writing such a value fails
                // here.
                throw new IllegalArgumentException( "Enumerations do not support data type: " + enumeration.getType() );
        }
    }
}
