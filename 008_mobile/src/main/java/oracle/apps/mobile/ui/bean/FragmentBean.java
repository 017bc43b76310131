/*
 * Picks which page fragment to show for the active page. On first construction it reads
 * pageFragments.xml from the app's active directory into a static map, shared by all instances,
 * from page id to a Page holding its fragments in document order. Each getter runs the same
 * selection for a page id: skip inactive fragments, then those whose role, Groovy or region
 * condition fails, and return an attribute of the first one left. recalculateFragment repeats the
 * selection for the active page and fires a "fragment" property change from the last returned
 * value to the new one. reset() drops the shared map so the next construction reads the file
 * again.
 */
package oracle.apps.mobile.ui.bean;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import oracle.adfmf.amx.event.ValueChangeEvent;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.java.beans.PropertyChangeListener;
import oracle.adfmf.java.beans.PropertyChangeSupport;
import oracle.adfmf.util.Utility;
import oracle.apps.mobile.util.ADFMobileLogger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FragmentBean {
    private static ADFMobileLogger logger = ADFMobileLogger.createLogger(FragmentBean.class);
    /**
     * Listeners registered here receive the "fragment" change fired by recalculateFragment.
     */
    private PropertyChangeSupport _propertyChangeSupport =
        new PropertyChangeSupport(this);
    /**
     * Per-instance memory of the last getFragment result, null when nothing matched;
     * recalculateFragment uses it as the old value.
     */
    private String lastFragmentReturned = null;

    /**
     * Only the first construction after reset reads the file; later instances reuse the shared
     * map.
     */
    public FragmentBean() {
        loadPageFragmentNames();
    }

    /**
     * Null means not yet loaded; once assigned it is never refilled until reset clears it.
     */
    private static Map pageFragmentMap = null;

    /**
     * Adds a listener for the "fragment" property change.
     */
    public void addPropertyChangeListener(PropertyChangeListener l) {
        _propertyChangeSupport.addPropertyChangeListener(l);
    }

    /**
     * Removes a listener added through addPropertyChangeListener.
     */
    public void removePropertyChangeListener(PropertyChangeListener l) {
        _propertyChangeSupport.removePropertyChangeListener(l);
    }

    private void loadPageFragmentNames() {
        //get the xml file

        if (pageFragmentMap != null) {
            //We have already loaded the contents..
            return;
        }

        // The map is assigned before parsing, so a failed parse leaves it empty or partly filled
        // and no retry happens until reset.
        pageFragmentMap = new HashMap();

        try {
            // With no file the stream is null, DocumentBuilder.parse throws
            // IllegalArgumentException, and the outer catch leaves the map empty.
            InputStream in =
                Utility.getResourceAsStreamFromDisk(Utility.getStorageLocations().getActiveDirectory() +
                                                    "/.adf/META-INF/pageFragments.xml");
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            try {
                // Turns off resolution of external general and parameter entities; a parser that
                // rejects these features keeps its defaults and parsing still goes ahead.
                dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException e) {
                // parser does not support these features
            }
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(in);
            //optional, but recommended
            doc.getDocumentElement().normalize();
            // Matches page elements at any depth in the document, in document order.
            NodeList nList = doc.getElementsByTagName("page");
            for (int temp = 0; temp < nList.getLength(); temp++) {
                Node nNode = nList.item(temp);
                if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                    Element eElement = (Element)nNode;
                    Page page = new Page();
                    // getAttribute returns an empty string, not null, for a missing attribute, so
                    // every stored value is non-null.
                    page.setId(eElement.getAttribute("id"));
                    page.setPageType(eElement.getAttribute("pageType"));
                    page.setSuperSetType(eElement.getAttribute("superSetType"));
                    // Finds fragment descendants at any depth inside this page element.
                    NodeList fragmentList =
                        eElement.getElementsByTagName("fragment");
                    ArrayList fragments = new ArrayList();
                    for (int fragmentIndex = 0;
                         fragmentIndex < fragmentList.getLength();
                         fragmentIndex++) {
                        Node fragmentNode =
                            fragmentList.item(fragmentIndex);
                        if (fragmentNode.getNodeType() == Node.ELEMENT_NODE) {
                            Element fragmentElement =
                                (Element)fragmentNode;
                            Fragment fragment = new Fragment();
                            fragment.setRelated(fragmentElement.getAttribute("related"));
                            fragment.setActions(fragmentElement.getAttribute("actions"));
                            fragment.setFragment(fragmentElement.getAttribute("fragment"));
                            fragment.setType(fragmentElement.getAttribute("type"));
                            fragment.setCondition(fragmentElement.getAttribute("condition".intern()));
                            fragment.setRole(fragmentElement.getAttribute("roles".intern()));
                            fragment.setId(fragmentElement.getAttribute("id".intern()));
                            fragment.setActive(fragmentElement.getAttribute("active".intern()));
                            fragment.setRegion(fragmentElement.getAttribute("region".intern()));

                            // Document order is kept, and it is the priority order _getFragment
                            // walks.
                            fragments.add(fragment);
                        }
                    }
                    page.setFragments(fragments);
                    // Pages are keyed by id; a later page with the same id replaces the earlier
                    // one.
                    pageFragmentMap.put(page.getId(), page);
                }
            }
        } catch (Exception e) {
            // just eat this up. The user will not get fragment.
        }
    }

    /**
     * Uses full selection, including Groovy conditions, as do the other getters except getType.
     */
    public String getCondition(String aci) {
        Fragment _fragment = _getFragment(aci, true);
        if (_fragment != null) {
            return _fragment.getCondition();
        }
        return null;
    }

    public String getRole(String aci) {
        Fragment _fragment = _getFragment(aci, true);
        if (_fragment != null) {
            return _fragment.getRole();
        }
        return null;
    }
    
    public String getRegion(String aci) {
          Fragment _fragment = _getFragment(aci, true);
          if (_fragment != null) {
              return _fragment.getRegion();
          }
          return null;
      }
    public String getActive(String aci) {
        Fragment _fragment = _getFragment(aci, true);
        if (_fragment != null) {
            return _fragment.getActive();
        }
        return null;
    }

    /**
     * Selection here skips Groovy evaluation, so the type comes from the first fragment passing
     * the active, role and region checks. An empty or missing type falls back to the page's
     * superSetType, e.g. a page with superSetType Opty and a fragment with no type returns Opty.
     */
    public String getType(String aci) {
        Fragment _fragment = _getFragment(aci, false);

        if (_fragment != null &&
            _fragment.getType() != null &&
            _fragment.getType().length() > 0) {
            return _fragment.getType();
        }

        //We don't have 'type' set on fragment level
        //Take it from superSetType set on page
        try {
            // An unknown page id makes get return null; the cast call then throws and yields
            // TYPE_NOT_FOUND. A page without the attribute returns an empty string, not
            // TYPE_NOT_FOUND.
            String type =
                ((Page)pageFragmentMap.get(aci)).getSuperSetType();
            if (type != null) {
                return type;
            } else {
                return "TYPE_NOT_FOUND";
            }
        } catch (Exception e) {
            return "TYPE_NOT_FOUND";
        }
    }

    public String getType() {
        // The page id comes from the framework's active context id.
        String aci = AdfmfJavaUtilities.getActiveContextId();
        return getType(aci);
    }

    /**
     * Gives PAGE_TYPE_NOT_FOUND only for an unknown page id; a page without pageType gives an
     * empty string.
     */
    public String getPageType(String aci) {
        try {
            String pageType =
                ((Page)pageFragmentMap.get(aci)).getPageType();
            if (pageType != null) {
                return pageType;
            } else {
                return "PAGE_TYPE_NOT_FOUND";
            }
        } catch (Exception e) {
            return "PAGE_TYPE_NOT_FOUND";
        }
    }

    public String getPageType() {
        String aci = AdfmfJavaUtilities.getActiveContextId();
        return getPageType(aci);
    }

    /**
     * Records the result, including null when no fragment matches, so recalculateFragment has the
     * right old value.
     */
    public String getFragment(String aci) {
        Fragment _fragment = _getFragment(aci, true);
        if (_fragment != null) {
            String fragment = _fragment.getFragment();
            lastFragmentReturned = fragment;
            return fragment;
        }
        lastFragmentReturned = null;
        return null;
    }

    public String getFragment() {
        String aci = AdfmfJavaUtilities.getActiveContextId();
        return getFragment(aci);
    }


    public String getRelatedFragment(String aci) {
        Fragment _fragment = _getFragment(aci, true);

        if (_fragment != null) {
            return _fragment.getRelated();
        }
        return null;
    }


    public String getActionsFragment(String aci) {
        Fragment _fragment = _getFragment(aci, true);
        if (_fragment != null) {
            return _fragment.getActions();
        }
        return null;
    }


    public String getActionsFragment() {
        String aci = AdfmfJavaUtilities.getActiveContextId();
        return getActionsFragment(aci);
    }


    public String getRelatedFragment() {
        String aci = AdfmfJavaUtilities.getActiveContextId();
        return getRelatedFragment(aci);
    }

    /**
     * Value-change entry point; the event itself is not read.
     */
    public void recalculateFragment(ValueChangeEvent valueChangeEvent) {
        recalculateFragment();
    }

    /**
     * Returns an empty string whatever the state.
     */
    public String getRecalculateFragment() {
        return "";
    }

    /**
     * The old value must be captured before getFragment overwrites lastFragmentReturned; the
     * pending data change events are then flushed so the new fragment reaches the page.
     */
    public void recalculateFragment() {
        String oldValue = lastFragmentReturned;
        String newFragmentValue = getFragment();
        _propertyChangeSupport.firePropertyChange("fragment",
                                                  oldValue,
                                                  newFragmentValue);
        AdfmfJavaUtilities.flushDataChangeEvent();
    }

    /**
     * Walks the page's fragments in order and returns the first one that passes every check, or
     * null when none does. For example, with A active n, B roles $UserRole{Admin} for a user
     * without Admin, and C with no conditions, C is returned. An unknown page id makes page null,
     * and the exception is caught as null.
     */
    private Fragment _getFragment(String aci, boolean evaluateGroovy) {
        Page page = (Page)pageFragmentMap.get(aci);
        try {
            ArrayList<Fragment> fragments = page.getFragments();
            for (int fragmentIndex = 0; fragmentIndex < fragments.size();
                 fragmentIndex++) {
                Fragment fragment = fragments.get(fragmentIndex);
                String condition = fragment.getCondition();
                String role = fragment.getRole();
                String region = fragment.getRegion();
                
                //exclude inactive fragment and not evaluate expression for inactive fragment
                if ("n".equalsIgnoreCase(fragment.getActive()) ) {
                      continue;
                }
                // the first fragment whose role, groovy (when evaluated) and region conditions all hold is returned
                if (role != null && !role.isEmpty() && role.startsWith(ConditionEvaluator.CONDITION_USER_ROLE)
                    && !ConditionEvaluator.evaluateRole(role)) {
                    continue;
                }
                // Groovy conditions are checked only when evaluateGroovy is true, so getType
                // ignores them.
                if (condition != null &&
                    !condition.isEmpty() &&
                    condition.startsWith(ConditionEvaluator.CONDITION_GROOVY) &&
                    evaluateGroovy && !ConditionEvaluator.evaluateGroovy(condition)) {
                    continue;
                }
                // Region values not starting with $Region do not filter the fragment.
                if (region != null &&
                    !region.isEmpty() &&
                    region.startsWith(ConditionEvaluator.CONDITION_REGION) &&
                    !ConditionEvaluator.evaluateRegion(region)) {
                    continue;
                }
                return fragment;
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The next FragmentBean construction reloads pageFragments.xml.
     */
    public static void reset() {
        pageFragmentMap = null;
    }

    /**
     * Attributes of one page element, filled once during loading and only read afterwards.
     */
    private class Page {
        String pageType;
         String id;
         String superSetType;
         /**
          * Fragments in document order, as built by loadPageFragmentNames.
          */
         ArrayList<Fragment> fragments;

        public Page() {
            super();
        }

        public void setPageType(String pageType) {
            this.pageType = pageType;
        }

        public String getPageType() {
            return pageType;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }

        public void setSuperSetType(String superSetType) {
            this.superSetType = superSetType;
        }

        public String getSuperSetType() {
            return superSetType;
        }

        public void setFragments(ArrayList<Fragment> fragments) {
            this.fragments = fragments;
        }

        public ArrayList<Fragment> getFragments() {
            return fragments;
        }
    }

    /**
     * Attribute values of one fragment element, stored as read; a missing attribute is an empty
     * string.
     */
    private class Fragment {
            String related;
             String fragment;
             String type;
             /**
              * Holds $Groovy{...} text when the condition is to be evaluated.
              */
             String condition;
             /**
              * Holds $UserRole{...} text when a role filter applies.
              */
             String role;
             String id;
             /**
              * The value n, in any case, makes _getFragment skip this fragment.
              */
             String active;
             /**
              * Holds $Region{...} text when a region filter applies.
              */
             String region;
             String actions;

        public Fragment() {
            super();
        }
        public void setRelated(String related) {
            this.related=related;
        }

        public String getRelated() {

            return related;
        }

        public void setActions(String actions) {
            this.actions=actions;
        }

        public String getActions() {

            return actions;
        }

        public void setFragment(String fragment) {
            this.fragment=fragment;
            }

        public String getFragment() {

            return fragment;
        }

        public void setType(String type) {
            this.type=type;
            }

        public String getType() {
            return type;
        }

        public void setCondition(String condition) {
            this.condition=condition;
            }

        public String getCondition() {

            return condition;
        }
        public void setRole(String role) {
              this.role=role;
              }

          public String getRole() {
              return role;
          }

        public void setId(String id) {
              this.id=id;
              }

          public String getId() {
              return id;
          }

        public void setActive(String active) {
              this.active=active;
              }

          public String getActive() {
              return active;
          }
        private void setRegion(String region) {
            this.region=region;
        }

        private String getRegion() {
            return region;
        }
        }
    }
