/*
 * Routes deep links: initializeRouting stores a link of the form object?q=terms, and route acts on
 * it. The results are read from the Host call record and from applicationScope, which reset clears
 * before each case.
 */
package oracle.apps.mobile.model;

import oracle.adfmf.framework.model.MafElContext;
import oracle.adfmf.host.Host;
import oracle.apps.mobile.MobileFixture;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Deep links through the custom URL scheme. */
public class UrlSchemeRouterTest {
    @Before
    public void setUp() {
        MobileFixture.reset();
    }

    @Test
    public void opensTheFeatureWithTheQueryOfTheLink() {
        // Each term's ":" becomes " = ", "++" separates terms and becomes " ; ", and %20 decodes
        // to a space. So "Name:Big%20Deal++SalesStage:Won" becomes "Name = Big Deal ; SalesStage =
        // Won".
        UrlSchemeRouter.initializeRouting("Opportunity?q=Name:Big%20Deal++SalesStage:Won");
        new UrlSchemeRouter().route();
        assertTrue(Host.getRecord().contains("resetFeature(Opportunity, false)"));
        assertEquals("?q=Name = Big Deal ; SalesStage = Won", MafElContext.getScope("applicationScope").get("urlRouterQueryParams"));
        assertEquals("Opportunity", MafElContext.getScope("applicationScope").get("urlSchemeId"));
    }

    @Test
    public void decodesTheLastTermOfTheQuery() {
        // With a single term there is no "++" after it, so the decoding must also reach the last
        // term.
        UrlSchemeRouter.initializeRouting("Opportunity?q=Name:Big%20Deal");
        new UrlSchemeRouter().route();
        assertEquals("?q=Name = Big Deal", MafElContext.getScope("applicationScope").get("urlRouterQueryParams"));
    }

    @Test
    public void sendsUnknownObjectsToTheSpringboard() {
        // Invoice isn't one of the objects the router opens, so it falls back to the springboard.
        UrlSchemeRouter.initializeRouting("Invoice?q=Name:x");
        new UrlSchemeRouter().route();
        assertTrue(Host.getRecord().contains("gotoFeature(Springboard)"));
    }
}
