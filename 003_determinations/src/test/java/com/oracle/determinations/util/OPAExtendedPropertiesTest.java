/*
 * Loads a properties text and checks how values are parsed: unicode escapes, repeated keys that
 * collect values, comma lists, line continuations, escaped commas, typed getters and blank values.
 * It then saves and reloads to confirm the map survives the round trip.
 */
package com.oracle.determinations.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class OPAExtendedPropertiesTest {

    @Test
    public void readsMultiValuesContinuationsAndEscapesAndSavesThem() {
        // The doubled backslashes mean the loader sees a literal backslash-u escape, a backslash
        // before a newline and a backslash before a comma.
        String text = "# comment\n"
                + "name = Policy \\u00e9\n"
                + "list = a, b\n"
                + "list = c\n"
                + "long = one \\\n  two\n"
                + "escaped = x\\,y\n"
                + "flag = true\n"
                + "count = 12\n"
                + "empty =\n";
        OPAExtendedProperties p = OPAExtendedProperties.loadFrom(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
        assertEquals("Policy \u00e9", p.getString("name"));
        // The two 'list' lines add to one key, and the comma in the first one splits it into two
        // values.
        assertArrayEquals(new String[] { "a", "b", "c" }, p.getStringArray("list"));
        // The continuation drops the newline and the next line's leading spaces, joining 'one '
        // and 'two'.
        assertEquals("one two", p.getString("long"));
        assertEquals("x,y", p.getString("escaped"));
        assertTrue(p.getBoolean("flag"));
        assertEquals(12, p.getInt("count"));
        // A key with nothing after '=' is not stored at all.
        assertFalse(p.containsKey("empty"));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        p.saveTo(out);
        OPAExtendedProperties again = OPAExtendedProperties.loadFrom(new ByteArrayInputStream(out.toByteArray()));
        assertEquals(p.getMap(), again.getMap());
    }
}
