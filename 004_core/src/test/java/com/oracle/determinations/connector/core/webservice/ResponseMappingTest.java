/*
 * Parses a load response into InputData with DataParser and checks how InputDataMapper maps it
 * against GrantsFixture's mapping. getMapper builds an interview transaction for a given service
 * version, and createSession builds an engine session directly from the same data. LOAD_RESPONSE
 * holds one Applicant row linked to two Child rows, one of which has an uncertain age. The last
 * test edits this response to show that unmapped tables, rows that no parent links to, and wrongly
 * typed values are refused, and that an empty save response fails against the output mapping.
 */
package com.oracle.determinations.connector.core.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.oracle.determinations.connector.core.data.InputData;
import com.oracle.determinations.connector.core.webservice.exceptions.InvalidDataException;
import com.oracle.determinations.connector.core.webservice.mapping.EntityInstanceMapping;
import com.oracle.determinations.connector.core.webservice.model.DataMapper;
import com.oracle.determinations.connector.core.webservice.model.InputDataMapper;
import com.oracle.determinations.connector.core.webservice.xml.v12_0.DataParser;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.interview.engine.data.model.InterviewEntityInstance;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.data.model.InterviewUserData;
import com.oracle.determinations.util.xml.XMLWalker;

import java.util.List;
import java.util.TimeZone;

import org.junit.Test;

public class ResponseMappingTest
{
    /**
     * Applicant A-17 links to children c1 and c2 through the "children" link. c1 is aged 7, while
     * c2's age is uncertain.
     */
    private static final String LOAD_RESPONSE = "<load-response><tables>"
            + "<table name=\"Applicant\"><row id=\"A-17\"><field name=\"Name\"><text-val>Ann</text-val></field>"
            + "<link name=\"children\" target=\"Child\"><ref id=\"c1\"/><ref id=\"c2\"/></link></row></table>"
            + "<table name=\"Child\"><row id=\"c1\"><field name=\"Name\"><text-val>Kim</text-val></field><field name=\"Age\"><number-val>7</number-val></field></row>"
            + "<row id=\"c2\"><field name=\"Name\"><text-val>Lee</text-val></field><field name=\"Age\"><uncertain-val/></field></row></table>"
            + "</tables></load-response>";

    /**
     * The walker must enter the load-response root before the tables element is parsed, and values
     * with times are read in GMT.
     */
    private static InputData parse(String xml)
    {
        XMLWalker xr = new XMLWalker(xml);
        xr.enterRequiredElement("load-response");
        return DataParser.parseTables(xr, "tables", TimeZone.getTimeZone("GMT"));
    }

    @Test
    public void returnedTablesBecomeTheInstancesOfTheTransaction() throws Exception
    {
        GrantsFixture fixture = new GrantsFixture();
        // Both versions must map the same response the same way. The version is the assertion
        // message, naming the one that failed.
        for (String version : new String[] {"12.2.5", "12.2.1"})
        {
            Session session = new Session(fixture.rulebase, "en-US");
            DataMapper mapper = InputDataMapper.getMapper(version, parse(LOAD_RESPONSE), fixture.mapping.getInputMapping(), session,
                    new EntityInstanceMapping(), false);

            InterviewUserData data = mapper.getTransaction();
            assertEquals(version, "Ann", data.getGlobalInstance().getAttributeValue("applicant_name"));
            InterviewEntityInstance kim = data.findInstance("child", "c1");
            assertEquals(version, "Kim", kim.getAttributeValue("child_name"));
            // number-val 7 becomes the double 7.0.
            assertEquals(version, 7.0, kim.getAttributeValue("child_age"));
            assertTrue(version, data.findInstance("child", "c2").isAttributeUncertain("child_age"));
            assertEquals(version, 2, data.getInstancesForEntity("child").size());
            // After mapping, containment of the child entity under the global instance is reported
            // complete.
            assertTrue(version, data.isContainmentComplete(InterviewInstanceIdentifier.GLOBAL_IDENTIFIER, "child"));
        }
    }

    @Test
    public void returnedTablesCanMakeANewSession() throws Exception
    {
        GrantsFixture fixture = new GrantsFixture();

        // createSession takes the rulebase and locale, not an existing session, and returns the
        // session it builds.
        Session session = InputDataMapper.createSession(parse(LOAD_RESPONSE), fixture.mapping.getInputMapping(), fixture.rulebase, "en-US");

        assertEquals("Ann", fixture.applicantName.getValue(session.getGlobalEntityInstance()));
        List<EntityInstance> children = session.getEntityInstances(fixture.child);
        assertEquals(2, children.size());
        for (EntityInstance child : children)
        {
            // Only c1 has a known age (7.0); c2's age is uncertain.
            assertTrue(child.getName(), child.getName().equals("c1") ? fixture.childAge.getValue(child).equals(7.0) : fixture.childAge.isUncertain(child));
        }
        // Both created children are targets of the the_children relationship from the global
        // instance.
        assertEquals(2, fixture.global.getRelationship("the_children").getAllTargets(session.getGlobalEntityInstance()).size());
    }

    @Test
    public void dataThatDoesNotFitTheMappingIsRefused() throws Exception
    {
        GrantsFixture fixture = new GrantsFixture();
        // Each case holds an edited response and its expected message. A null message marks the
        // case that passes getMapper and must fail only in createSession.
        String[][] cases = {
            {LOAD_RESPONSE.replace("</tables>", "<table name=\"Pet\"/></tables>"), "No mapping exists for table 'Pet'."},
            {LOAD_RESPONSE.replace("<ref id=\"c2\"/>", ""), "No parent link reference specified for row 'c2' in table 'Child'."},
            {LOAD_RESPONSE.replace("<number-val>7</number-val>", "<text-val>seven</text-val>"), null},
        };
        for (String[] c : cases)
        {
            try
            {
                DataMapper mapper = InputDataMapper.getMapper("12.2.5", parse(c[0]), fixture.mapping.getInputMapping(),
                        new Session(fixture.rulebase, "en-US"), new EntityInstanceMapping(), false);
                // For a case with a message, getting a mapper back means the refusal never
                // happened. The AssertionError from fail() is not caught by the
                // InvalidDataException handler below.
                if (c[1] != null)
                    fail(c[1]);
                // a value of the wrong type passes into the transaction, and is refused when a session is made from it
                assertEquals("seven", mapper.getTransaction().findInstance("child", "c1").getAttributeValue("child_age"));
                InputDataMapper.createSession(parse(c[0]), fixture.mapping.getInputMapping(), fixture.rulebase, "en-US");
                fail("wrong value type accepted");
            }
            catch (InvalidDataException ex)
            {
                if (c[1] != null)
                    assertEquals(c[1], ex.getMessage());
                else
                    assertTrue(ex.getMessage(), ex.getMessage().endsWith("must be unknown-val, uncertain-val or number-val"));
            }
        }
        try
        {
            // the mapper for services before 12.2.5 refuses the unlinked row as well
            InputDataMapper.getMapper("12.2.1", parse(cases[1][0]), fixture.mapping.getInputMapping(),
                    new Session(fixture.rulebase, "en-US"), new EntityInstanceMapping(), false);
            fail(cases[1][1]);
        }
        catch (InvalidDataException ex)
        {
            assertEquals(cases[1][1], ex.getMessage());
        }
        try
        {
            // a save answered with no tables at all fails, as the output mapping is not optional
            InputDataMapper.getMapper("12.2.5", parse("<load-response><tables></tables></load-response>"), fixture.mapping.getOutputMapping(),
                    new Session(fixture.rulebase, "en-US"), new EntityInstanceMapping(), false);
            fail("empty save response accepted");
        }
        catch (InvalidDataException ex)
        {
            // The message names the Applicant table, which the output mapping binds to the global
            // entity.
            assertEquals("The table 'Applicant' bound to the global entity could not be found in the response.", ex.getMessage());
        }
        // A load-response with no tables element parses to null rather than to empty data.
        assertNull(parse("<load-response/>"));
    }
}
