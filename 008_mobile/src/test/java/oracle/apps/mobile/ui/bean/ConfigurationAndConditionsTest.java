/*
 * Tests that offline settings are read into the data fetch policy and that `$Groovy{...}`
 * conditions are evaluated against binding values. They also check that such a condition picks a
 * fragment's type. `MobileFixture.reset` runs before each test through JUnit's `@Before`.
 */
package oracle.apps.mobile.ui.bean;

import java.util.HashMap;
import java.util.Map;

import oracle.adfmf.framework.model.MafElContext;
import oracle.apps.mobile.MobileFixture;
import oracle.apps.mobile.util.Utility;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Application configuration, navigation and page conditions over bindings, model statistics. */
public class ConfigurationAndConditionsTest {
    @Before
    public void setUp() {
        MobileFixture.reset();
    }

    @Test
    public void readsOfflineSettingsIntoTheFetchPolicy() throws Exception {
        // The second `configureOffline` call shows that the policy and flags follow the new
        // settings: "remote" gives "REMOTE_IF_ONLINE", and an empty mode gives "BOTH".
        MobileFixture.configureOffline(true, true, "remote");
        assertEquals("REMOTE_IF_ONLINE", Utility.getDataFetchPolicy());
        assertTrue(Utility.isOfflineEnabled());
        assertTrue(Utility.isUsageTrackingEnabled());
        MobileFixture.configureOffline(false, false, "");
        assertEquals("BOTH", Utility.getDataFetchPolicy());
        assertFalse(Utility.isOfflineEnabled());
    }

    @Test
    public void evaluatesGroovyConditionsOnBindingValues() {
        Map<String, Object> amount = new HashMap<String, Object>();
        amount.put("inputValue", Integer.valueOf(150));
        // `@Amount` in a condition reads the "inputValue" entry of the `Amount` map in the
        // bindings scope. With 150 stored, `@Amount>100` holds and `@Amount<100` does not.
        MafElContext.getScope("bindings").put("Amount", amount);
        assertTrue(ConditionEvaluator.evaluateGroovy("$Groovy{@Amount>100}"));
        assertFalse(ConditionEvaluator.evaluateGroovy("$Groovy{@Amount<100}"));
    }

    @Test
    public void givesTheTypeOfAFragmentWithAGroovyCondition() throws Exception {
        MobileFixture.writeActive("/.adf/META-INF/pageFragments.xml", "<pages><page id=\"Deals\" superSetType=\"DealMaster\">"
            + "<fragment fragment=\"LargeDeals.amx\" type=\"LargeDealMaster\" condition=\"$Groovy{@Amount>100}\"/></page></pages>");
        // The expected result is the fragment's type, not the page's `superSetType` "DealMaster".
        // The reset inside `finally` runs even when the assertion fails.
        FragmentBean.reset();
        try {
            assertEquals("LargeDealMaster", new FragmentBean().getType("Deals"));
        } finally {
            FragmentBean.reset();
        }
    }
}
