/*
 * Parses request paths and query strings into URI objects and builds encoded paths back. Path
 * segments map in turn to namespace, session, action, rulebase, locale and extra parameters, and a
 * slash inside a rulebase name must survive the round trip.
 */
package com.oracle.determinations.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class URITest {

    @Test
    public void parsesWebDeterminationsAndServerURLs() {
        // The first segment is taken as a namespace only because 'sales' is in the supplied set.
        // '+' and '%26' in the rulebase decode to a space and '&', and the bare 'flag' still
        // counts as a query parameter.
        URI uri = URI.fromWebDeterminationsURL("/sales/abc123/startsession/Benefits+%26+Tax/en-US/extra",
                "user=j%40x.com&flag", new HashSet<>(Collections.singleton("sales")));
        assertEquals("sales", uri.getNamespace());
        assertEquals("abc123", uri.getSessionContextId());
        assertEquals("startsession", uri.getAction());
        assertEquals("Benefits & Tax", uri.getRulebase());
        assertEquals("en-US", uri.getLocale());
        assertEquals("extra", uri.getAdditionalParameter(0));
        assertEquals("j@x.com", uri.getQueryParam("user"));
        assertTrue(uri.hasQueryParam("flag"));
        // A parameter with '=' but no value reads as an empty string.
        assertEquals("", URI.fromDeterminationsServerURL("/", "empty=", Collections.<String>emptySet()).getQueryParam("empty"));

        // With a null query and a bare '/' path, the action falls back to 'index'.
        assertEquals("index", URI.fromDeterminationsServerURL("/", null, Collections.<String>emptySet()).getAction());
    }

    @Test
    public void encodedPathsKeepSlashesInsideSegments() {
        Map<String, String> query = new LinkedHashMap<>();
        query.put("a b", "c&d");
        String path = URI.getEncodedURIPath(query, "startsession", "Folder/Model \u00e9");
        // The slash in the rulebase is not written as %2F but as an encoded substitute character,
        // so it stays inside one segment. The space becomes '+' and the query pair is
        // form-encoded.
        assertEquals("/startsession/Folder%C5%93Model+%C3%A9?a+b=c%26d", path);
        URI back = URI.fromWebDeterminationsURL(path.substring(0, path.indexOf('?')), path.substring(path.indexOf('?') + 1),
                Collections.<String>emptySet());
        assertEquals("Folder/Model \u00e9", back.getRulebase());
        assertEquals("c&d", back.getQueryParam("a b"));
        assertEquals(EndpointNames.getRulebaseEndpointNameForDS("Folder/Model \u00e9"), "Folder%C5%93Model+%C3%A9");
        // The DS112 variant encodes the slash as %2F and the space as %20 instead.
        assertEquals("Folder%2FModel%20%C3%A9", EndpointNames.getRulebaseEndpointNameForDS112("Folder/Model \u00e9"));
    }
}
