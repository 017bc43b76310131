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

/** J11 application configuration, J10 navigation and page conditions over bindings, J18 model statistics. */
public class ConfigurationAndConditionsTest {
    @Before
    public void setUp() {
        MobileFixture.reset();
    }

    @Test
    public void readsOfflineSettingsIntoTheFetchPolicy() throws Exception {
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
        MafElContext.getScope("bindings").put("Amount", amount);
        assertTrue(ConditionEvaluator.evaluateGroovy("$Groovy{@Amount>100}"));
        assertFalse(ConditionEvaluator.evaluateGroovy("$Groovy{@Amount<100}"));
    }

    @Test
    public void navigatesToTheFeatureNamedInApplicationScope() {
        MafElContext.getScope("applicationScope").put("routerDestination", "Accounts");
        new RouterBean().GotoFeature(new oracle.adfmf.amx.event.ActionEvent());
        assertTrue(oracle.adfmf.host.Host.getRecord().contains("gotoFeature(Accounts)"));
        assertEquals("Accounts", oracle.adfmf.framework.FeatureContext.getCurrentFeatureId());
        oracle.adfmf.framework.FeatureContext.setCurrentFeatureId("default");
    }

    @Test
    public void timesEventsInsideTransactions() {
        ModelStats stats = ModelStats.getInstance();
        stats.setEnableStats(true);
        stats.startTransaction("open accounts");
        stats.startEvent(ModelStats.REQUEST_RESPONSE);
        stats.endEvent();
        stats.endTransaction();
        String dump = stats.getStats();
        assertTrue(dump.contains("Transaction - open accounts"));
        assertTrue(dump.contains("Event - " + ModelStats.REQUEST_RESPONSE));
        stats.setEnableStats(false);
    }
}
