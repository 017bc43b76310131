/*
 * Tests how SavedSearch builds a query string from a finder with its attributes and a list of
 * conditions, including sysdate tokens shifted by a number of days. It also tests how
 * SavedSearchBean picks a default search per shaped type, where a default the user marks survives
 * a reload and beats the role default from the definition file. The bean is a singleton, so each
 * load test resets it before loading and again in finally.
 */
package oracle.apps.mobile.persistence.savedSearch;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import oracle.apps.mobile.MobileFixture;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.persistence.adfbc.AdfBCTypeDefinition;
import oracle.apps.mobile.ui.bean.SavedSearchBean;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Saved searches: the query string of a search, and the user's default search per type. */
public class SavedSearchTest {
    @Before
    public void setUp() {
        MobileFixture.reset();
    }

    /**
     * Builds a search condition from an attribute name, an operator name and a value.
     */
    private static SavedSearchAttribute attribute(String name, String operator, String value) {
        SavedSearchAttribute attribute = new SavedSearchAttribute();
        attribute.setName(name);
        attribute.setOperator(operator);
        attribute.setValue(value);
        return attribute;
    }

    @Test
    public void buildsTheFinderAndConditionsOfASearch() {
        AdfBCTypeDefinition def = (AdfBCTypeDefinition) TypeLibrary.getInstance().getTypeDefinition("accounts");
        SavedSearch search = new SavedSearch();
        search.setFinderName("MyAccounts");
        List<SavedSearchAttribute> finder = new ArrayList<SavedSearchAttribute>();
        SavedSearchAttribute owner = attribute("Owner", "equals", "jordan");
        // The finder parameter uses this finder attribute name, so the query contains "OwnerName"
        // and not "Owner".
        owner.setFinderAttribute("OwnerName");
        finder.add(owner);
        search.setFinderAttributes(finder);
        List<SavedSearchAttribute> conditions = new ArrayList<SavedSearchAttribute>();
        conditions.add(attribute("Name", "equals", "Acme"));
        conditions.add(attribute("Name", "startsWith", "Ac"));
        search.setSearchAttributes(conditions);
        // The finder becomes "finder=MyAccounts;OwnerName=jordan", the conditions follow after
        // "&q=" joined by "+AND+", equals gives Name='Acme', and startsWith gives Name+LIKE+'Ac*'.
        assertEquals("finder=MyAccounts;OwnerName=jordan&q=Name='Acme'+AND+Name+LIKE+'Ac*'",
                     search.calculateSavedSearchQueryString(false, def));
    }

    @Test
    public void shiftsSysdateByTheDaysGiven() {
        AdfBCTypeDefinition def = (AdfBCTypeDefinition) TypeLibrary.getInstance().getTypeDefinition("accounts");
        SavedSearch search = new SavedSearch();
        List<SavedSearchAttribute> conditions = new ArrayList<SavedSearchAttribute>();
        // "[$sysdate+7]" is replaced by today's date plus 7 days and "[$sysdate-7]" by today minus
        // 7, both in LocalDate text form, such as 2000-01-08 when today is 2000-01-01.
        conditions.add(attribute("Name", "equals", "[$sysdate+7]"));
        conditions.add(attribute("Name", "equals", "[$sysdate-7]"));
        search.setSearchAttributes(conditions);
        assertEquals("q=Name='" + LocalDate.now().plusDays(7) + "'+AND+Name='" + LocalDate.now().minusDays(7) + "'",
                     search.calculateSavedSearchQueryString(false, def));
    }

    @Test
    public void keepsTheUsersDefaultOverTheRoleDefaultOnLoad() throws Exception {
        // "Mine" is made the role default through defaultForRoles, while "Austin" has no role
        // default.
        MobileFixture.writeActive("/.adf/META-INF/savedSearchDef.xml", "<savedSearchDefinitions>"
            + "<shapedType name=\"RoleDefaultAccounts\" resource=\"accounts\">"
            + "<savedSearch name=\"Mine\" updatable=\"true\" defaultForRoles=\"$DefaultForRoles{Jordan}\"/>"
            + "<savedSearch name=\"Austin\" updatable=\"true\"/></shapedType></savedSearchDefinitions>");
        // The property is set only for this test and cleared again in finally.
        System.setProperty("mobile.app.version", "11.13.20.1");
        try {
            SavedSearchBean.reset();
            SavedSearchBean.getInstance().loadSavedSearches();
            assertEquals("Mine", SavedSearchBean.getInstance().getDefaultSavedSearch("RoleDefaultAccounts"));
            // After the reset and reload, the user's mark on "Austin" must take over from the role
            // default "Mine".
            SavedSearchBean.getInstance().markSavedSearchAsDefault("RoleDefaultAccounts", "Austin");
            SavedSearchBean.reset();
            SavedSearchBean.getInstance().loadSavedSearches();
            assertEquals("Austin", SavedSearchBean.getInstance().getDefaultSavedSearch("RoleDefaultAccounts"));
        } finally {
            System.clearProperty("mobile.app.version");
            // Resetting here keeps the singleton's state out of later tests.
            SavedSearchBean.reset();
        }
    }
}
