/*
 * Tests the object-rule XML round trip on a single promotion record. promotion builds a one-row
 * collection keyed by the table name, with four string attributes. The first test writes the rule
 * input XML from that record, under a data definition that gives field types and a time zone. The
 * second test feeds back an answer that carries an error message and checks that the record is
 * left unchanged.
 */
package oracle.apps.crm.vertical.cg.ui.opaRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.host.Host;
import oracle.apps.mobile.persistence.Attribute;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.adfbc.AdfBCTypeDefinition;

import org.junit.Test;

/** The rule documents of an object rule: the input written from a record, the outcome read back. */
public class OPARuleXmlTest {

    /**
     * The same key names the record collection in the map and the tables in both XML documents.
     */
    private static final String TABLE = "__ORACO__Promotion_c";

    private static HashMap<String, CollectionOfPersistenceObjects> promotion(String name) {
        AdfBCTypeDefinition def = new AdfBCTypeDefinition(TABLE);
        def.setPrimaryKey("Id");
        for (String attribute : new String[] { "Id", "Name", "StartDate", "Amount" }) {
            def.setAttribute(attribute, new Attribute(attribute, "string", 0, false, true, "true", true, attribute,
                                                      null, null, null, null, true, false, null, false));
        }
        PersistenceObject po = new PersistenceObject(def);
        po.put_internal("Id", "((12))");
        po.put_internal("Name", name);
        // A UTC instant, 13:30Z; the Europe/Paris zone of the definition turns it into 14:30 local
        // time in the input XML.
        po.put_internal("StartDate", "2020-03-05T13:30:00.000Z");
        // Empty, so the first test expects the writer to leave this field out entirely.
        po.put_internal("Amount", "");
        CollectionOfPersistenceObjects records = new CollectionOfPersistenceObjects();
        records.add(po);
        HashMap<String, CollectionOfPersistenceObjects> objColMap = new HashMap<>();
        objColMap.put(TABLE, records);
        return objColMap;
    }

    @Test
    public void inputDataCarriesTypedValuesInThePolicyModelTimeZone() {
        String definition = "<data-definition timezone=\"Europe/Paris\"><table name=\"" + TABLE + "\">"
            + "<field name=\"Name\" field-type=\"text\"/><field name=\"StartDate\" field-type=\"datetime\"/>"
            + "<field name=\"Amount\" field-type=\"currency\"/></table></data-definition>";

        // The name holds <, > and &, which must come out unchanged inside a CDATA section.
        String xml = new OPARuleInputDataWriter(TABLE, promotion("Buy 2 <get> 1 & more"), null, definition).getInputDataXml();

        assertTrue(xml, xml.startsWith("<mob:seed-data"));
        assertTrue(xml, xml.contains("<row id=\"1200000000000000000000\">"));
        assertTrue(xml, xml.contains("<field name=\"Name\"><text-val><![CDATA[Buy 2 <get> 1 & more]]></text-val></field>"));
        assertTrue(xml, xml.contains("<field name=\"StartDate\"><datetime-val>2020-03-05T14:30:00</datetime-val></field>"));
        assertFalse("empty values are left out", xml.contains("Amount"));
        assertTrue(xml, xml.endsWith("</table></mob:seed-data>"));
        // Writing the input also records the definition's time zone, which can then be read back
        // here.
        assertEquals("Europe/Paris", OPARuleIntegrationUtil.getPolicyModelTimezone());
    }

    @Test
    public void errorMessageOfTheOutcomeStopsTheUpdate() {
        HashMap<String, CollectionOfPersistenceObjects> objColMap = promotion("Spring");
        String answer = "<answer><table name=\"" + TABLE + "\"><row id=\"global\" action=\"update\">"
            + "<input-field name=\"Name\" field-type=\"text\"><text-val>Summer</text-val></input-field></row></table>"
            + "<table name=\"" + TABLE + "/__ORACO__Message_c\"><row id=\"m1\">"
            + "<input-field name=\"__ORACO__MessageType_c\"><text-val>ORA_ACO_MESSAGE_TYPE_ERROR</text-val></input-field>"
            + "<input-field name=\"__ORACO__MessageText_c\"><text-val>Discount too high</text-val></input-field>"
            + "</row></table></answer>";
        // Clears the recorded host calls, so the alert check below sees only the calls made by
        // this run.
        Host.clearRecord();

        // The answer asks to rename the record to Summer but also holds an error-type message in
        // the child message table.
        new OPARuleOutcomeHandler(TABLE, objColMap, null, answer, false);

        // The error sets the opaError flag, shows its text in an alert, and leaves Name as Spring
        // instead of applying the update.
        assertEquals("Y", AdfmfJavaUtilities.getELValue("#{pageFlowScope.opaError}"));
        assertTrue(Host.getRecord().toString(), Host.getRecord().toString().contains("navigator.notification.alert, [Discount too high"));
        assertEquals("Spring", objColMap.get(TABLE).get(0).get("Name"));
    }
}
