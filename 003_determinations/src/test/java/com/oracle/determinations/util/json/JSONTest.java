/*
 * Tests the JSON package from four sides. Text is parsed into JSONObject and JSONArray and read
 * back as typed values, and objects are built and written out. JSONStringer and JSONWriter emit
 * text as calls are made, and JSONWalker reads a stream piece by piece in the order its calls
 * visit it. Errors are covered too: wrong types, malformed text with its position, duplicate keys
 * and calls made out of order.
 */
package com.oracle.determinations.util.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class JSONTest {

    @Test
    public void parsesBuildsAndWritesDocuments() {
        // The text is given as UTF-8 bytes and the accented name must come back intact. 'big' is
        // beyond int range and is read with getLong.
        JSONObject o = new JSONObject(new ByteArrayInputStream(
                "{\"name\":\"caf\u00e9\",\"n\":3,\"big\":12345678901,\"x\":1.5,\"ok\":true,\"none\":null,\"list\":[1,\"a\",{\"b\":[]}]}"
                        .getBytes(StandardCharsets.UTF_8)));
        assertEquals("caf\u00e9", o.getString("name"));
        assertEquals(3, o.getInt("n"));
        assertEquals(12345678901L, o.getLong("big"));
        assertEquals(1.5, o.getDouble("x"), 0);
        assertTrue(o.getBoolean("ok"));
        // isNull is true both for an explicit null and for a missing key, while has tells the two
        // apart.
        assertTrue(o.isNull("none") && o.has("none") && o.isNull("missing"));
        JSONArray list = o.getJSONArray("list");
        assertEquals(3, list.length());
        assertEquals("a", list.getString(1));
        assertEquals(0, list.getJSONObject(2).getJSONArray("b").length());
        // contains matches the number 1 against the parsed element 1, and the strings by value.
        assertTrue(list.contains(1) && list.contains("a") && !list.contains("b"));
        assertEquals("dflt", o.optString("missing", "dflt"));

        // A null value drops the key instead of storing it, and append turns 'arr' into an array
        // and adds to it. The list keeps its null element.
        JSONObject built = new JSONObject().put("s", "q\"</x>\n").put("d", 2.0).put("l", Arrays.asList("x", null))
                .put("absent", (Object) null).append("arr", 1).append("arr", 2);
        // 2.0 is written as 2, the quote and newline are escaped, and '</' gets an escaped slash;
        // keys come out in insertion order.
        assertEquals("{\"s\":\"q\\\"<\\/x>\\n\",\"d\":2,\"l\":[\"x\",null],\"arr\":[1,2]}", built.toString());
        assertEquals(built.toString(), new JSONObject(built.toString()).toString());
        StringWriter w = new StringWriter();
        new JSONArray(new int[] { 1, 2 }).write(w);
        assertEquals("[1,2]", w.toString());
        // Copying with a name list keeps only the listed keys that exist, so 'nope' is skipped.
        assertEquals("{\"s\":\"q\\\"<\\/x>\\n\"}", new JSONObject(built, new String[] { "s", "nope" }).toString());
        // A null name list copies every key.
        assertEquals(built.keySet(), new JSONObject(built, null).keySet());
    }

    @Test
    public void gettersRefuseMissingOrMistypedValues() {
        JSONObject o = new JSONObject("{\"a\":\"text\",\"o\":{}}");
        // Each lambda asks for a missing key or a value of the wrong type, and each must throw
        // JSONException.
        for (Runnable r : new Runnable[] { () -> o.get("b"), () -> o.getInt("a"), () -> o.getJSONArray("o"),
                () -> o.getString("o"), () -> o.getBoolean("a") }) {
            try {
                r.run();
                fail();
            } catch (JSONException expected) {
            }
        }
    }

    @Test
    public void malformedTextReportsItsPosition() {
        try {
            new JSONObject("{\n \"a\": [1, 2\n}");
            fail();
        } catch (JSONParseException ex) {
            // The array is still open when '}' appears on the third line, so the reported position
            // points there.
            assertEquals(3, ex.getPosition().getLine());
            assertTrue(ex.getMessage(), ex.getMessage().contains("line 3"));
        }
        try {
            // A key repeated within one object is rejected.
            new JSONObject("{\"a\":1,\"a\":2}");
            fail();
        } catch (JSONException expected) {
        }
    }

    @Test
    public void writerAndStringerBuildTextInOrder() throws Exception {
        JSONStringer s = new JSONStringer();
        s.object().key("a").value(1).key("b").array().value(true).value("x").value((Object) null).endArray()
                .key("c").object().endObject();
        // toString stays null until the outermost object is closed.
        assertNull("not done yet", s.toString());
        s.endObject();
        assertEquals("{\"a\":1,\"b\":[true,\"x\",null],\"c\":{}}", s.toString());

        StringWriter out = new StringWriter();
        try (JSONWriter w = new JSONWriter(out)) {
            w.array().values(Arrays.asList(1, "two")).endArray();
        }
        assertEquals("[1,\"two\"]", out.toString());

        JSONWriter w = new JSONWriter(new StringBuilder()).object();
        // Inside an object a value needs a key first, endArray does not match the open object, and
        // two keys cannot follow each other.
        for (Runnable r : new Runnable[] { () -> w.value(1), () -> w.endArray(), () -> w.key("k").key("l") }) {
            try {
                r.run();
                fail();
            } catch (JSONException expected) {
            }
        }
    }

    @Test
    public void walkerReadsAStreamPieceByPiece() {
        // The walker moves through the object in document order, and each property must be left
        // before the next is entered.
        JSONWalker walker = new JSONWalker(new StringReader("{\"id\":7,\"name\":\"n\",\"skip\":{\"x\":[1,{\"y\":2}]},\"flag\":null,\"tags\":[\"a\",\"b\"]}"));
        walker.enterRequiredObject();
        walker.enterRequiredProperty("id");
        assertEquals(7.0, walker.getDoubleValue(), 0);
        walker.leaveProperty();
        // Given a name, enterProperty returns false when the next property is named differently,
        // and that property stays available to the next call.
        assertFalse(walker.enterProperty("other"));
        assertTrue(walker.enterProperty("name"));
        assertEquals("n", walker.getStringValue());
        walker.leaveProperty();
        // The no-argument form enters whatever property comes next and returns its name.
        // skipPropertyContent then passes over the nested object and array.
        assertEquals("skip", walker.enterProperty());
        walker.skipPropertyContent();
        walker.leaveProperty();
        walker.enterRequiredProperty("flag");
        // The value is null, so the supplied default true is returned.
        assertTrue(walker.getBooleanValue(true));
        walker.leaveProperty();
        walker.enterRequiredProperty("tags");
        walker.enterRequiredArray();
        assertEquals("a", walker.getValue());
        assertEquals("b", walker.getValue());
        walker.leaveArray();
        walker.leaveProperty();
        // A null result means the object has no more properties.
        assertNull(walker.enterProperty());
        walker.leaveObject();

        JSONWalker bad = new JSONWalker(new StringReader("{\"a\":[1}"));
        bad.enterRequiredObject();
        bad.enterRequiredProperty("a");
        try {
            // The property holds an array, so asking for an object fails with a message naming an
            // array. The array can still be entered afterwards.
            bad.enterRequiredObject();
            fail();
        } catch (JSONWalkerException expected) {
            assertTrue(expected.getMessage().contains("array"));
        }
        bad.enterRequiredArray();
        bad.getValue();
        try {
            // The array is closed by '}' instead of ']', so leaving it fails.
            bad.leaveArray();
            fail();
        } catch (JSONWalkerException expected) {
        }
    }
}
