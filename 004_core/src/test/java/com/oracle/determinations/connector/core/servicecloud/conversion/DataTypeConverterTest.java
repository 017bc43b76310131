/*
 * Checks DataTypeConverter in both directions. rnToOPA turns a field's text into an attribute
 * value, and opaToRN turns an attribute value back into field text. Fields are built on a blank
 * ConnectorMapping and HubTable held by the test instance, and attributes on the global entity of
 * a new rulebase, so each test adds only what it needs, such as an enum mapping. The cases cover
 * date, datetime, integer, boolean and time-of-day text, empty and uncertain values, enumerated
 * fields, and values that cannot be converted, each of which must raise one exact error class.
 */
package com.oracle.determinations.connector.core.servicecloud.conversion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.oracle.determinations.connector.core.servicecloud.exception.DataConversionError;
import com.oracle.determinations.connector.core.servicecloud.exception.TypeMismatchError;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.ConnectorMapping;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.EnumMapping;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.HubField;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.HubTable;
import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.AttributeEnumeration;
import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.engine.TemporalValue;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.util.datetime.TimeOfDay;
import com.oracle.determinations.util.datetime.YearMonthDay;

import java.util.Date;

import org.junit.Test;

public class DataTypeConverterTest
{
    private final ConnectorMapping mapping = new ConnectorMapping();
    private final HubTable table = new HubTable(mapping);
    private final Entity global = new Rulebase("Types").getGlobalEntity();

    /**
     * Uses the same string for the field type and the type name, then calls finaliseField once the
     * name and both types are set.
     */
    private HubField field(String name, String rnType)
    {
        HubField field = new HubField(table);
        field.setName(name);
        field.setRnFieldType(rnType);
        field.setTypeName(rnType);
        field.finaliseField();
        return field;
    }

    private Attribute attr(byte type)
    {
        // The name comes from the current attribute count (a0, a1, …), so every call adds a
        // distinctly named attribute to the same entity.
        return new Attribute(global, "a" + global.getAttributes().size(), type, "the value");
    }

    @Test
    public void valuesConvertBothWaysBetweenFieldAndAttributeTypes()
    {
        HubField date = field("Birthday", "date");
        Attribute dateAttr = attr(AttributeType.DATE);
        // The trailing Z on the date text is accepted when reading, and the written text is the
        // plain date.
        assertEquals(new YearMonthDay(2020, 3, 1), DataTypeConverter.rnToOPA(date, "2020-03-01Z", dateAttr));
        assertEquals("2020-03-01", DataTypeConverter.opaToRN(dateAttr, new YearMonthDay(2020, 3, 1), date));

        HubField dateTime = field("CreatedTime", "datetime");
        Attribute dateTimeAttr = attr(AttributeType.DATETIME);
        Date created = (Date)DataTypeConverter.rnToOPA(dateTime, "2021-12-31T23:59:58.250Z", dateTimeAttr);
        // 2022-01-01T00:00:00Z is 1640995200 seconds since the epoch, so two seconds earlier is
        // 1640995198. The .250 fraction is dropped, which leaves the milliseconds ending in 000
        // and the written text without a fraction.
        assertEquals(1640995198000L, created.getTime());
        assertEquals("2021-12-31T23:59:58Z", DataTypeConverter.opaToRN(dateTimeAttr, created, dateTime));

        HubField count = field("Count", "integer");
        Attribute number = attr(AttributeType.NUMBER);
        // Integer text is read as the double 12.0. Writing 7.6 to an integer field gives "8", so
        // the value is rounded to the nearest whole number rather than cut off.
        assertEquals(12.0, DataTypeConverter.rnToOPA(count, "12", number));
        assertEquals("8", DataTypeConverter.opaToRN(number, 7.6, count));

        HubField flag = field("Flag", "boolean");
        Attribute bool = attr(AttributeType.BOOLEAN);
        // "1" reads as true, while false is written as the word "false".
        assertEquals(Boolean.TRUE, DataTypeConverter.rnToOPA(flag, "1", bool));
        assertEquals("false", DataTypeConverter.opaToRN(bool, Boolean.FALSE, flag));

        HubField text = field("Time", "string");
        Attribute time = attr(AttributeType.TIMEOFDAY);
        // A string field can back a time-of-day attribute; the text is read and written as
        // hh:mm:ss.
        assertEquals(new TimeOfDay(9, 5, 0), DataTypeConverter.rnToOPA(text, "09:05:00", time));
        assertEquals("09:05:00", DataTypeConverter.opaToRN(time, new TimeOfDay(9, 5, 0), text));

        // Empty text reads as the shared Uncertain instance (checked by identity), and an
        // uncertain value writes as null.
        assertSame(Uncertain.INSTANCE, DataTypeConverter.rnToOPA(text, "", attr(AttributeType.TEXT)));
        assertNull(DataTypeConverter.opaToRN(bool, Uncertain.INSTANCE, flag));
    }

    @Test
    public void enumeratedFieldsTranslateBetweenValueAndDataSourceId()
    {
        // The enum mapping "TYPE" pairs the value Customer with id "1". The field refers to it by
        // that id, so it is added to the shared mapping before the field is used.
        EnumMapping em = new EnumMapping("TYPE");
        em.add("Customer", "1");
        mapping.addEnumMapping(em);
        HubField type = field("ContactType", "string");
        type.setEnumMappingId("TYPE");
        Attribute text = attr(AttributeType.TEXT);
        text.setEnumeration(new AttributeEnumeration("contact types", false));

        assertEquals("Customer", DataTypeConverter.rnToOPA(type, "1", text));
        // An id with no mapped value reads as null, while a value with no id throws
        // DataConversionError when written.
        assertNull(DataTypeConverter.rnToOPA(type, "99", text));
        assertEquals("1", DataTypeConverter.opaToRN(text, "Customer", type));
        try
        {
            DataTypeConverter.opaToRN(text, "Partner", type);
            fail();
        }
        catch (DataConversionError ex)
        {
            // no data source id for the value
        }
    }

    @Test
    public void valuesThatDoNotFitAreRefused()
    {
        HubField flag = field("Flag", "boolean");
        // "yes" is not accepted boolean text, and "3.5" is not integer text; both give
        // DataConversionError. A string field read into a boolean attribute gives
        // TypeMismatchError instead. A TemporalValue cannot be written to a boolean field.
        expectConversionError(() -> DataTypeConverter.rnToOPA(flag, "yes", attr(AttributeType.BOOLEAN)), DataConversionError.class);
        expectConversionError(() -> DataTypeConverter.rnToOPA(field("Count", "integer"), "3.5", attr(AttributeType.NUMBER)), DataConversionError.class);
        expectConversionError(() -> DataTypeConverter.rnToOPA(field("Name", "string"), "true", attr(AttributeType.BOOLEAN)), TypeMismatchError.class);
        expectConversionError(() -> DataTypeConverter.opaToRN(attr(AttributeType.BOOLEAN), new TemporalValue(Boolean.TRUE), flag), DataConversionError.class);
    }

    /**
     * The exact class is compared, so a subclass of the expected error fails. The AssertionError
     * thrown by fail() is not a RuntimeException, so it escapes the catch and fails the test.
     */
    private static void expectConversionError(Runnable conversion, Class<? extends RuntimeException> expected)
    {
        try
        {
            conversion.run();
            fail("expected " + expected.getSimpleName());
        }
        catch (RuntimeException ex)
        {
            assertSame(expected, ex.getClass());
        }
    }
}
