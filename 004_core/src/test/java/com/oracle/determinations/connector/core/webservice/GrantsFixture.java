/*
 * Builds a "Grants" rulebase whose global entity holds applicant attributes and contains a child
 * entity through the the_children relationship. It then imports webservice-mapping.xml against
 * that rulebase, accepting only the WebService endpoint type. The entities and attributes are
 * field initialisers, so they exist before the constructor imports the mapping, and tests compare
 * mapped attributes with these fields.
 */
package com.oracle.determinations.connector.core.webservice;

import com.oracle.determinations.connector.core.webservice.mapping.Mapping;
import com.oracle.determinations.connector.core.webservice.mapping.MappingReader;
import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.Rulebase;

import java.io.InputStream;

/** A rulebase with an applicant (global) and the applicant's children, and the web service mapping of webservice-mapping.xml. */
final class GrantsFixture
{
    final Rulebase rulebase = new Rulebase("Grants");
    final Entity global = rulebase.getGlobalEntity();
    /**
     * The relationship name the_children is what ResponseMappingTest uses to find the children of
     * the global instance.
     */
    final Entity child = new Entity(global, "child", "the_children");
    final Attribute applicantName = new Attribute(global, "applicant_name", AttributeType.TEXT, "the applicant's name");
    final Attribute grantAmount = new Attribute(global, "grant_amount", AttributeType.CURRENCY, "the grant amount");
    final Attribute childName = new Attribute(child, "child_name", AttributeType.TEXT, "the child's name");
    final Attribute childAge = new Attribute(child, "child_age", AttributeType.NUMBER, "the child's age");
    final Mapping mapping;

    GrantsFixture() throws Exception
    {
        try (InputStream in = GrantsFixture.class.getResourceAsStream("/webservice-mapping.xml"))
        {
            // The array lists the endpoint types to accept. MappingReaderTest shows that a list
            // without WebService is refused.
            mapping = MappingReader.importMapping(in, rulebase, new String[] {"WebService"});
        }
    }
}
