/*
 * Checks the web-service MappingReader on webservice-mapping.xml. It covers the data source name,
 * checkpoint support, the update output scenario, and the absent query mapping. It also checks the
 * input mapping's children link and child age attribute, the output mapping where the grant amount
 * is returned after submit, and the audit attributes. A second test shows that the reader refuses
 * the file when the accepted types exclude WebService, with a message listing the accepted types.
 */
package com.oracle.determinations.connector.core.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.oracle.determinations.connector.core.mapping.AdapterMapping;
import com.oracle.determinations.connector.core.mapping.MappingType;
import com.oracle.determinations.connector.core.webservice.exceptions.InvalidMappingTypeException;
import com.oracle.determinations.connector.core.webservice.mapping.Mapping;
import com.oracle.determinations.connector.core.webservice.mapping.MappingReader;

import java.util.Arrays;

import org.junit.Test;

public class MappingReaderTest
{
    @Test
    public void webServiceMappingIsReadFromThePolicyModel() throws Exception
    {
        GrantsFixture fixture = new GrantsFixture();
        Mapping mapping = fixture.mapping;

        assertEquals("Grants service", mapping.getDataSourceName());
        assertTrue(mapping.getSupportsCheckpoints());
        assertEquals(Mapping.OutputScenario.UPDATE, mapping.getOutputScenario());
        assertNull(mapping.getQueryMapping());
        AdapterMapping input = mapping.getInputMapping();
        assertEquals(MappingType.INPUT, input.getType());
        assertEquals("child", input.getEntity("global").getLinkMapping("children").getTargetEntityMapping().getEntityId());
        // The attribute mapping resolves against the given rulebase to the fixture's own child_age
        // attribute.
        assertEquals(fixture.childAge, input.getEntity("child").getAttributeMapping("child_age").getAttributeForMapping(fixture.rulebase));
        // grant_amount has no ordinary output attribute mapping, yet it is the first after-submit
        // attribute, under the field name Grant.
        assertTrue(mapping.getOutputMapping().getEntity("global").getAttributeMapping("grant_amount") == null);
        assertEquals("Grant", mapping.getOutputMapping().getEntity("global").getAfterSubmitAttributes().get(0).getFieldName());
        assertEquals(Arrays.asList(fixture.grantAmount), mapping.getAuditAttrs());
    }

    @Test
    public void mappingForAnotherKindOfEndpointIsRefused() throws Exception
    {
        try
        {
            MappingReader.importMapping(GrantsFixture.class.getResourceAsStream("/webservice-mapping.xml"), new GrantsFixture().rulebase,
                    new String[] {"RightNow", "Excel"});
            fail();
        }
        catch (InvalidMappingTypeException ex)
        {
            // The accepted types are joined with a comma, and the double space is part of the
            // message text.
            assertEquals("Invalid Mapping. Expected compatible with  'RightNow,Excel' but was 'WebService'.", ex.getMessage());
        }
    }
}
