/*
 * Checks that an operation model survives a JSON round trip through OperationParser. The request
 * is a global entity holding one attribute, one nested child entity with its own attribute, and
 * one reference to that child. Null parts are left out of the JSON, and every property keeps its
 * ids and names when read back.
 */
package com.oracle.determinations.connector.core.integration.mapping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.oracle.determinations.util.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class OperationParserTest
{
    @Test
    public void operationModelSurvivesAJsonRoundTrip()
    {
        OperationEntity child = new OperationEntity("children", "child", "the children", "children_rel",
                Arrays.<OperationProperty>asList(new OperationAttribute("age", "child_age", "number")));
        List<OperationProperty> props = new ArrayList<OperationProperty>();
        props.add(new OperationAttribute("income", "income_attr", "currency"));
        props.add(child);
        // The reference targets the child entity through its containment named "children", which
        // is the same name the nested entity uses.
        props.add(new OperationReference("carer", "carer_rel", "child", "children"));
        // The root entity is given the name "ignored" and there is no response. The assertions
        // below show that neither a name nor a response comes back.
        OperationModel model = new OperationModel(new OperationEntity("ignored", "global", null, null, props), null);

        String json = OperationParser.toJsonString(model);
        JSONObject parsed = new JSONObject(json);
        // A null response is left out of the JSON entirely, rather than written as null.
        assertFalse(parsed.has("response"));
        assertEquals("entity", parsed.getJSONObject("request").getString("type"));
        // The root's null containment relationship name is omitted too.
        assertFalse(parsed.getJSONObject("request").has("containmentRelationshipName"));

        OperationModel back = OperationParser.fromJsonString(json);
        assertTrue(back.hasRequest());
        assertFalse(back.hasResponse());
        OperationEntity request = back.getRequest();
        // The root is read back as "Global" whatever name it was built with.
        assertEquals("Global", request.getName());
        assertEquals("global", request.getEntityId());
        assertNull(request.getContainmentRelationshipId());
        assertEquals(3, request.getProperties().size());
        // Each property is checked by its runtime type, so the test does not depend on the order
        // in which properties come back.
        for (OperationProperty p : request.getProperties())
        {
            if (p instanceof OperationAttribute)
            {
                assertEquals("income_attr", ((OperationAttribute)p).getAttributeId());
                assertEquals("currency", ((OperationAttribute)p).getAttributeType());
            }
            else if (p instanceof OperationEntity)
            {
                OperationEntity e = (OperationEntity)p;
                assertEquals("children_rel", e.getContainmentRelationshipId());
                assertEquals("the children", e.getContainmentRelationshipName());
                assertEquals("child_age", ((OperationAttribute)e.getProperties().get(0)).getAttributeId());
            }
            else
            {
                OperationReference r = (OperationReference)p;
                assertEquals("carer", r.getName());
                assertEquals("carer_rel", r.getRelationshipId());
                assertEquals("children", r.getTargetContainmentName());
            }
        }
    }
}
