/*
 * Checks the XML written for a web-service data source. DataWriter122.writeSubmitTables turns a
 * session, the map of instances already known to the data source, and attachments into tables of
 * rows marked create, update or delete. AuditReportWriter1221.writeAuditReports writes one report
 * per audit attribute. Both use GrantsFixture's rulebase and mapping, and the tests check for
 * substrings or a regular expression in the written text.
 */
package com.oracle.determinations.connector.core.webservice;

import static org.junit.Assert.assertTrue;

import com.oracle.determinations.connector.core.webservice.mapping.EntityInstanceMapping;
import com.oracle.determinations.connector.core.webservice.xml.v12_2.DataWriter122;
import com.oracle.determinations.connector.core.webservice.xml.v12_2_1.AuditReportWriter1221;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.interview.engine.InterviewAttachment;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class DataWriterTest
{
    @Test
    public void submitRequestHoldsCreatedUpdatedAndDeletedRows() throws Exception
    {
        GrantsFixture fixture = new GrantsFixture();
        Session session = new Session(fixture.rulebase, "en-US");
        EntityInstance global = session.getGlobalEntityInstance();
        fixture.applicantName.setValue(global, "Ann");
        fixture.grantAmount.setValue(global, 1500.0);
        EntityInstance kid = session.createEntityInstance(fixture.child, global);
        fixture.childName.setValue(kid, "Kid");
        global.markContainmentComplete(true, fixture.child);
        // Known instances decide each row's action. The global instance is known as A-17, so its
        // row is an update under that id. Child "old" is known but has no instance in the session,
        // so it is written as a delete. The new kid is not known, so it is created under its
        // instance name.
        EntityInstanceMapping known = new EntityInstanceMapping();
        known.markInstanceKnown(InterviewInstanceIdentifier.GLOBAL_IDENTIFIER, "A-17");
        known.markInstanceKnown(new InterviewInstanceIdentifier("child", "old"), null);
        // The attachment is tied to the kid's identifier, so it is written inside the kid's row
        // with its bytes base64-encoded.
        InterviewAttachment letter = new InterviewAttachment("letter.txt", "Dear Ann".getBytes(StandardCharsets.UTF_8), new InterviewInstanceIdentifier(kid));

        XMLStringBufferWriter xw = new XMLStringBufferWriter();
        DataWriter122.writeSubmitTables(xw, fixture.mapping.getOutputMapping(), session, known, Arrays.asList(letter));
        String xml = xw.getContents();
        // The name is an input field carrying its value, the grant is an output field written
        // empty, and the link refers to the kid's row by its instance name.
        assertTrue(xml, xml.contains("<table name=\"Applicant\"><row id=\"A-17\" action=\"update\">"
                + "<input-field name=\"Name\" field-type=\"text\"><text-val>Ann</text-val></input-field>"
                + "<output-field name=\"Grant\" field-type=\"currency\"/>"
                + "<link name=\"children\" target=\"Child\"><ref id=\"" + kid.getName() + "\"/></link></row></table>"));
        assertTrue(xml, xml.contains("<row id=\"" + kid.getName() + "\" action=\"create\"><input-field name=\"Name\" field-type=\"text\"><text-val>Kid</text-val></input-field>"
                + "<attachments><attachment name=\"\" filename=\"letter.txt\" description=\"\">RGVhciBBbm4=</attachment></attachments></row>"));
        // The delete for the vanished child comes last in the written XML.
        assertTrue(xml, xml.endsWith("<row id=\"old\" action=\"delete\"/></table>"));
    }

    @Test
    public void auditReportsCarryTheDecisionAndItsValue() throws Exception
    {
        GrantsFixture fixture = new GrantsFixture();
        Session session = new Session(fixture.rulebase, "en-US");
        fixture.grantAmount.setValue(session.getGlobalEntityInstance(), 1500.0);

        XMLStringBufferWriter xw = new XMLStringBufferWriter();
        AuditReportWriter1221.writeAuditReports(xw, fixture.mapping.getAuditAttrs(), session);

        String xml = xw.getContents();
        // node-id varies from run to run, hence \d+. The amount 1500.0 is written as 1500, both in
        // the report text and in the currency value.
        assertTrue(xml, xml.matches("<report node-id=\"\\d+\" attribute-id=\"grant_amount\" attribute-type=\"currency\" entity-id=\"global\" "
                + "instance-id=\"global\" is-user-set=\"false\" text=\"the grant amount = 1500\"><currency-val>1500</currency-val></report>"));
    }
}
