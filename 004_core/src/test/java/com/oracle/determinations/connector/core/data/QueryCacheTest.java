/*
 * Tests how a mapped table query is optimised against its parameters, and how cached query results
 * fill in entity instances. The mapping reader parses a Claim query whose rows link to Item rows.
 * QueryExpression.optimisedQuery reduces the query once the parameters are known. QueryCache
 * stores results per entity mapping and parameter array. populateQueryInstances then copies the
 * cached fields onto matching instances and rebuilds their contained children from the row links.
 */
package com.oracle.determinations.connector.core.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.oracle.determinations.connector.core.mapping.AdapterMapping;
import com.oracle.determinations.connector.core.mapping.EntityMapping;
import com.oracle.determinations.connector.core.mapping.ExpressionComparator;
import com.oracle.determinations.connector.core.mapping.OptimisedQuery;
import com.oracle.determinations.connector.core.mapping.QueryExpression;
import com.oracle.determinations.connector.core.mapping.RulebaseMappingReader;
import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.ExternalEntitySet;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.util.xml.XMLWalker;

import java.util.Map;

import org.junit.Test;

public class QueryCacheTest
{
    /**
     * The claim query is limited to 10 rows and is the AND of "Status equals parameter 0" and
     * parameter 1 on its own. The items relationship links Claim rows to Item rows.
     */
    private static final String QUERY_MAPPING = "<adapter-mappings><mapping type=\"Query\">"
            + "<entity-mapping ent-id=\"claim\" table-name=\"Claim\">"
            + "<query limit=\"10\"><and><equals><field name=\"Status\"/><param index=\"0\"/></equals><param index=\"1\"/></and></query>"
            + "<attribute-mappings><attribute-mapping attr-id=\"amount\" field-name=\"Amount\"/></attribute-mappings>"
            + "<relationship-mappings><relationship-mapping rel-id=\"the_items\" link-name=\"items\" target-ent-id=\"item\" target-table-name=\"Item\"/></relationship-mappings>"
            + "</entity-mapping>"
            + "<entity-mapping ent-id=\"item\" table-name=\"Item\"><attribute-mappings><attribute-mapping attr-id=\"item_name\" field-name=\"Name\"/></attribute-mappings></entity-mapping>"
            + "</mapping></adapter-mappings>";

    private final Rulebase rulebase = new Rulebase("Claims");
    private final Entity claim = new Entity(rulebase.getGlobalEntity(), "claim", "the_claims");
    private final Entity item = new Entity(claim, "item", "the_items");
    private final Attribute claimId = new Attribute(claim, "claim_id", AttributeType.TEXT, "the claim id");
    private final Attribute amount = new Attribute(claim, "amount", AttributeType.NUMBER, "the claim amount");
    private final Attribute itemName = new Attribute(item, "item_name", AttributeType.TEXT, "the item name");
    /**
     * The mapping string has exactly one mapping element, so index 0 is the Query mapping.
     */
    private final AdapterMapping mapping = RulebaseMappingReader.parseAdapterMapping(new XMLWalker(QUERY_MAPPING)).get(0);
    private final EntityMapping claims = mapping.getEntity("claim");

    @Test
    public void queriesAreReducedToThePartsTheirParametersDecide()
    {
        QueryExpression query = claims.getTableQuery();
        assertEquals(10, claims.getQueryLimit());

        // With Status "open" and parameter 1 TRUE, the AND keeps only the Status comparison and
        // the result is known to be complete.
        OptimisedQuery known = QueryExpression.optimisedQuery(query, new Object[] {"open", Boolean.TRUE});
        assertEquals(Boolean.TRUE, known.getCompleteness());
        assertEquals("Status", ((ExpressionComparator)known.getExpr()).getFieldName());

        // With parameter 1 FALSE the AND can never hold, so no expression is left to run.
        assertNull(QueryExpression.optimisedQuery(query, new Object[] {"open", Boolean.FALSE}).getExpr());
        // An uncertain Status makes the completeness uncertain.
        assertSame(Uncertain.INSTANCE, QueryExpression.optimisedQuery(query, new Object[] {Uncertain.INSTANCE, Boolean.TRUE}).getCompleteness());
        // An unknown (null) Status makes the completeness unknown as well.
        assertNull(QueryExpression.optimisedQuery(query, new Object[] {null, Boolean.TRUE}).getCompleteness());
    }

    @Test
    public void cachedQueryResultsPopulateTheInstancesTheEngineCreates()
    {
        // Marking claim as inferred and identified by claim_id lets cached rows be matched to
        // instances through their claim_id value.
        claim.setInferred(true);
        claim.setIdentifyingAttribute(claimId);
        InputData result = new InputData();
        // The row id contains a space, showing that ids are used verbatim both in identifying
        // values and in child names.
        Row r1 = result.addTable("Claim").addNewRow("r 1", null);
        r1.addNewField("Amount", 12.5);
        // The claim row links to item row i1 only, so i1 is the only child expected after
        // population.
        r1.addNewLink("items", "Item").addRef("i1");
        Table items = result.addTable("Item");
        items.addNewRow("i1", null).addNewField("Name", "glasses");
        // a row the claim no longer links to
        items.addNewRow("i2", null).addNewField("Name", "lens");
        Object[] params = {"open", Boolean.TRUE};

        QueryCache cache = new QueryCache();
        // The result is cached under these exact parameters, with completeness TRUE.
        cache.cacheQuery(claims, params, result, Boolean.TRUE);

        ExternalEntitySet found = cache.getCacheResults(claims, params);
        assertArrayEquals(new String[] {"r 1"}, found.getIdentifyingValues());
        // A different Status value misses the cache and yields null.
        assertNull(cache.getCacheResults(claims, new Object[] {"closed", Boolean.TRUE}));

        Session session = new Session(rulebase, "en-US");
        EntityInstance inst = session.createEntityInstance(claim, session.getGlobalEntityInstance());
        claimId.setValue(inst, "r 1");
        // This child exists before population but has no link from the cached row. The later check
        // of one child named i1 shows that it is replaced.
        session.createEntityInstance(item, inst).setName("i2@item/claim[r 1]");
        // The returned map ties each populated instance's identifier to the row id it was filled
        // from.
        Map<InterviewInstanceIdentifier, String> rows = cache.populateQueryInstances(new EntityInstance[] {inst}, mapping);

        assertEquals("r 1", rows.get(new InterviewInstanceIdentifier(inst)));
        assertEquals(12.5, amount.getValue(inst));
        // Containment is marked complete because the query result was cached as complete.
        assertTrue(inst.isContainmentComplete(item));
        assertEquals(1, inst.getChildren(item).size());
        EntityInstance child = inst.getChildren(item).get(0);
        // The child name is built as row id, "@", entity id, then the parent entity and parent row
        // id in brackets, e.g. "i1@item/claim[r 1]".
        assertEquals("i1@item/claim[r 1]", child.getName());
        assertEquals("glasses", itemName.getValue(child));
    }
}
