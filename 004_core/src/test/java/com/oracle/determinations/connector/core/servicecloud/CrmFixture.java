/*
 * Builds one contact interview setup shared by the CRM tests: a rulebase with four global
 * attributes, an interview rulebase over it, and a connector mapping imported from the
 * contact-mapping.xml resource against that rulebase. The attributes are field initialisers, so
 * they exist before the constructor body imports the mapping. This matters because the import
 * resolves mapped attribute names against the rulebase, and MappingReaderTest shows a missing
 * audit attribute is refused. context(url) then wraps the shared mapping in a connector context
 * whose data service reports the given URL and encoded credentials, so each test can aim it at its
 * own loopback server.
 */
package com.oracle.determinations.connector.core.servicecloud;

import com.oracle.determinations.connector.core.servicecloud.audit.VelocityEngine;
import com.oracle.determinations.connector.core.servicecloud.mapping.MappingReader;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.ConnectorMapping;
import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.hub.encoding.EncoderFactory;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.util.configuration.RuntimeDataService;

import java.io.InputStream;

/**
 * A contact interview over the mapping in contact-mapping.xml: its rulebase, mapping and a connector
 * context whose data service points at a given URL.
 */
final class CrmFixture
{
    /**
     * Tests sign contact tokens with SHARED_SECRET. context returns its encoded form from
     * getRNSharedSecret. The legacy secret goes out only through getSharedSecret.
     */
    static final String SHARED_SECRET = "s3cret-shared";
    static final String LEGACY_SHARED_SECRET = "older-s3cret";

    final Rulebase rulebase = new Rulebase("Benefits");
    final Entity global = rulebase.getGlobalEntity();
    final Attribute firstName = new Attribute(global, "first_name", AttributeType.TEXT, "the first name");
    final Attribute contactType = new Attribute(global, "contact_type", AttributeType.TEXT, "the contact type");
    final Attribute birthDate = new Attribute(global, "birth_date", AttributeType.DATE, "the birth date");
    final Attribute eligible = new Attribute(global, "eligible", AttributeType.BOOLEAN, "the person is eligible");
    final InterviewRulebase interviewRulebase = new InterviewRulebase(rulebase, "Benefits-7", true);
    final ConnectorMapping mapping;

    CrmFixture() throws Exception
    {
        try (InputStream in = CrmFixture.class.getResourceAsStream("/contact-mapping.xml"))
        {
            // The version passed here is the one the resource declares, as MappingReaderTest reads
            // back from the raw file.
            mapping = MappingReader.importMapping(in, rulebase, "v1_4");
        }
    }

    ConnectorContext context(String url) throws Exception
    {
        // Each credential is encoded with the PBE encoder before the data service returns it, so
        // the data service hands out only encoded forms of the password and both secrets.
        final String password = EncoderFactory.getDecodingEncoderPBE().encodeToString("svc-password");
        final String secret = EncoderFactory.getDecodingEncoderPBE().encodeToString(SHARED_SECRET);
        final String legacySecret = EncoderFactory.getDecodingEncoderPBE().encodeToString(LEGACY_SHARED_SECRET);
        RuntimeDataService dataService = new RuntimeDataService()
        {
            public String getUrl() { return url; }
            public String getServiceUser() { return "opa_service"; }
            public String getServicePassword() { return password; }
            public String getSharedSecret() { return legacySecret; }
            public String getRNSharedSecret() { return secret; }
        };
        // Every context from one fixture shares the same mapping and interview rulebase, but gets
        // its own VelocityEngine and data service.
        return new ConnectorContext(mapping, interviewRulebase, new VelocityEngine(), "v1_4", true, 100, false, dataService);
    }
}
