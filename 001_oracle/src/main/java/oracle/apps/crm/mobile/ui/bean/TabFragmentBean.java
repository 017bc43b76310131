/*
 * Exposes three maps to page expressions that turn a tab id into a fragment lookup. Each lookup
 * appends "PageDef" to the id and asks the inherited FragmentBean lookup for the main, related or
 * actions fragment. Every getter returns a fresh, empty HashMap that overrides only get, so
 * nothing is stored and the map's other methods see no entries.
 */
package oracle.apps.crm.mobile.ui.bean;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import oracle.apps.mobile.ui.bean.FragmentBean;
import oracle.apps.mobile.util.ADFMobileLogger;

public class TabFragmentBean extends FragmentBean {
    private static ADFMobileLogger logger =
        ADFMobileLogger.createLogger(TabFragmentBean.class);
    public TabFragmentBean() {
        super();
    }

    public Map<Object, Object> getTabFragment() {

        // Example: map["Account"] calls getFragment("AccountPageDef") and returns its result; a
        // null key becomes "nullPageDef" through string concatenation.
        return new HashMap<Object, Object>() {
            public Object get(Object id) {
                if (logger.isLoggable(Level.INFO))
                    logger.info("getTabFragment ::: " + id);
                String layout = getFragment((String)id + "PageDef");
            if(logger.isLoggable(Level.INFO))
                    logger.info(" layout ::" + layout);
                return layout;
            }
        };
    }

    public Map<Object, Object> getTabRelatedFragment() {

        // Same mapping as getTabFragment, but delegating to getRelatedFragment.
        return new HashMap<Object, Object>() {
            public Object get(Object id) {

                if (logger.isLoggable(Level.INFO))
                    logger.info("getTabRelatedFragment ::: " + id);
                String layout = getRelatedFragment((String)id + "PageDef");
                if (logger.isLoggable(Level.INFO))
                    logger.info(" layout ::" + layout);
                return layout;
            }
        };
    }
    
    public Map<Object, Object> getTabActionsFragment() {

        // Same mapping again, delegating to getActionsFragment.
        return new HashMap<Object, Object>() {
            public Object get(Object id) {
                if (logger.isLoggable(Level.INFO))
                    logger.info("getTabFragment ::: " + id);
                String layout = getActionsFragment((String)id + "PageDef");
                if (logger.isLoggable(Level.INFO))
                    logger.info(" layout ::" + layout);
                return layout;
            }
        };
    }
    
}
