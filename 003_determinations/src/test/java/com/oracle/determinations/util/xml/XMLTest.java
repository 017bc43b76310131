/*
 * Writes a small document with XMLStringBufferWriter, holding an attribute and text that need
 * escaping, Base64 bytes and an empty element, then walks it with XMLWalker and checks that every
 * value comes back unchanged and that optional lookups report absence instead of throwing.
 */
package com.oracle.determinations.util.xml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class XMLTest {

    @Test
    public void writtenDocumentIsReadBack() throws Exception {
        XMLStringBufferWriter w = new XMLStringBufferWriter();
        w.openElement("order", new String[] { "id" }, new String[] { "a&\"b" });
        w.writeElement("note", "1 < 2 & 3");
        w.openElement("data");
        // Including 0 and -1 covers both the lowest and highest byte patterns.
        w.writeBase64Bytes(new byte[] { 0, -1, 42 });
        w.closeElement("data");
        w.writeElement("empty");
        w.closeElement("order");
        String xml = w.getContents();

        XMLWalker r = new XMLWalker(xml);
        r.enterRequiredElement("order");
        assertEquals("a&\"b", r.getAttribute("id"));
        assertNull(r.getAttribute("missing", null));
        // A name that does not match the next child gives false and leaves the walker in place, so
        // "note" can still be entered next.
        assertFalse(r.enterElement("other"));
        r.enterRequiredElement("note");
        assertEquals("1 < 2 & 3", r.getString());
        r.leaveElement();
        r.enterRequiredElement("data");
        assertArrayEquals(new byte[] { 0, -1, 42 }, r.getBase64Bytes());
        r.leaveElement();
        assertEquals("empty", r.enterElement());
        r.leaveElement();
        // No child is left in "order", so enterElement() gives null before the final leave.
        assertTrue(r.enterElement() == null);
        r.leaveElement();
        r.close();
    }
}
