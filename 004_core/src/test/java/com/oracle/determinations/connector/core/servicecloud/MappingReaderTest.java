/*
 * Reads contact-mapping.xml through the CRM MappingReader and checks what it builds: the declared
 * API version, the contact identity and checkpoint flags, the Contact table with its primary key
 * and enumerated ContactType field, the identity output mapping, and the audit attributes. A
 * second test edits the resource text to show two refusals. The reader refuses a mapping for
 * another endpoint type, and it refuses the unchanged mapping against a rulebase that lacks the
 * mapped attributes.
 */
package com.oracle.determinations.connector.core.servicecloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.oracle.determinations.connector.core.mapping.EntityMapping;
import com.oracle.determinations.connector.core.servicecloud.mapping.MappingReader;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.ConnectorMapping;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.HubField;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.HubTable;
import com.oracle.determinations.connector.core.servicecloud.mapping.exceptions.InvalidMappingTypeException;
import com.oracle.determinations.connector.core.servicecloud.mapping.exceptions.MappingException;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.util.io.StreamUtils;

import java.io.InputStream;
import java.util.Arrays;

import org.junit.Test;

public class MappingReaderTest
{
    /**
     * Returns the resource as a string, so tests can alter it with String.replace before handing
     * it back to the reader as a stream.
     */
    private static String fixture() throws Exception
    {
        try (InputStream in = MappingReaderTest.class.getResourceAsStream("/contact-mapping.xml"))
        {
            return StreamUtils.toUTF8String(in);
        }
    }

    @Test
    public void connectorMappingIsReadFromThePolicyModel() throws Exception
    {
        CrmFixture fixture = new CrmFixture();
        ConnectorMapping mapping = fixture.mapping;

        // The API version is read from the raw stream on its own, without importing the whole
        // mapping.
        assertEquals("v1_4", MappingReader.getProjectApiVersion(StreamUtils.fromUTF8String(fixture())));
        assertEquals("Service Cloud", mapping.getDataSourceName());
        assertTrue(mapping.isContactIdentity());
        assertTrue(mapping.isContactContextInterview());
        assertTrue(mapping.getSupportsContactCheckpoints());
        assertNull(mapping.getOutputMapping());

        HubTable contact = mapping.getHubTable("Contact");
        assertEquals("urn:objects.ws.rightnow.com/v1_4", contact.getNamespace());
        assertEquals("ID", contact.getPrimaryKey().getName());
        HubField type = contact.getField("ContactType");
        assertTrue(type.hasEnumeration());
        // The enum mapping translates both ways: data source id "2" gives the value "Partner", and
        // the value "Customer" gives the id "1".
        assertEquals("Partner", mapping.getEnumMapping(type.getEnumMappingId()).toAttrEnumVal("2"));
        assertEquals("1", mapping.getEnumMapping(type.getEnumMappingId()).toDataSourceId("Customer"));

        // Output for this mapping goes through the identity output mapping, since getOutputMapping
        // is null above.
        EntityMapping output = mapping.getIdentityOutputMapping().getGlobalEntityMapping();
        assertEquals("CustomFields.c.eligible", output.getAttributeMapping("eligible").getFieldName());
        assertEquals("FileAttachmentContact", output.getFileAttachmentsConfig().getTypeName());
        // Audit attributes are resolved to the fixture's own Attribute objects, so the list
        // compares equal to just the eligible attribute.
        assertEquals(Arrays.asList(fixture.eligible), mapping.getAuditAttrs());
    }

    @Test
    public void mappingOfAnotherEndpointOrForAnotherRulebaseIsRefused() throws Exception
    {
        try
        {
            // Swapping the endpoint-type attribute in the text makes the mapping belong to another
            // kind of endpoint, which importMapping refuses with InvalidMappingTypeException.
            MappingReader.importMapping(StreamUtils.fromUTF8String(fixture().replace("endpoint-type=\"RightNow\"", "endpoint-type=\"WebService\"")),
                    new CrmFixture().rulebase, "v1_4");
            fail();
        }
        catch (InvalidMappingTypeException ex)
        {
            // expected
        }
        try
        {
            // A bare rulebase has no eligible attribute. The message names the audit mapping and
            // the global entity, showing that audit attributes are resolved by name during import.
            MappingReader.importMapping(StreamUtils.fromUTF8String(fixture()), new Rulebase("Other"), "v1_4");
            fail();
        }
        catch (MappingException ex)
        {
            assertEquals("Audit mapping attribute 'eligible' does not exist in entity 'global'.", ex.getMessage());
        }
    }
}
