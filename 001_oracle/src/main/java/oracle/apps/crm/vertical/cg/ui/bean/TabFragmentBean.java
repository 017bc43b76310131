package oracle.apps.crm.vertical.cg.ui.bean;

import java.util.HashMap;
import java.util.Map;

import oracle.apps.mobile.ui.bean.FragmentBean;

/**
 *Exposes maps that resolve a task-flow id to the matching pageDef fragment, for use from EL in the tab fragments.
 *
 */
public class TabFragmentBean extends FragmentBean {

    /**Returns a map whose lookup by task-flow id yields the fragment for the "PageDef" of that id.
     *
     * @return This method returns the Map Object with desired amx:task-flow-call related pageDef relative path.
     */
    public Map <Object, Object> getTabFragment() {
        // Only get is overridden, so EL lookups like map[id] resolve lazily, while size,
        // containsKey and iteration see an empty map.
        Map map =
            new HashMap() {
                @Override
                public Object get(Object id) {
                    // The id is cast to String, so a non-string key throws ClassCastException;
                    // "PageDef" is appended, e.g. "Account" becomes "AccountPageDef".
                    return TabFragmentBean.this.getFragment((String)id + "PageDef");
                }
            };

        return map;
    }
    
    /**
     * This method returns the related PageDef object for a particular Related Category of amx:task-flow-call
     * @return This method returns the Map Object with desired amx:task-flow-call related pageDef fragment relative path.
     */
    public Map <Object, Object> getTabRelatedFragment() {
        Map map =
            new HashMap() {
                @Override
                public Object get(Object id) {
                    return TabFragmentBean.this.getRelatedFragment((String)id + "PageDef");
                }
            };

        return map;
    }

    /**
     * This method returns the related PageDef object for a particular Actions Category of amx:task-flow-call
     * @return This method returns the Map Object with desired amx:task-flow-call related pageDef fragment relative path.
     */
    public Map <Object, Object> getTabActionsFragment() {
        Map map =
            new HashMap() {
                @Override
                public Object get(Object id) {
                    // Each lookup prints the id and resolved layout to standard output.
                    System.out.println("=================================");
                    System.out.println("getTabFragment ::: "+id);
                    System.out.println("=================================");
                    String layout = TabFragmentBean.this.getActionsFragment((String)id + "PageDef");
                    System.out.println(" layout ::"+layout);
                    System.out.println("=================================");
                    return layout;
                }
            };

        return map;
    }
}
