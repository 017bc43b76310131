/*
 * Bean for one navigation entry, holding a feature's name, id, image, custom flag, listener method
 * and group-by attribute. Instances sort by group-by attribute, which defaults to _Z_UNGROUPED.
 */
package oracle.apps.crm.mobile.ui.bean;

public class Navigator implements Comparable<Navigator> {
    private String featureName;
    private String featureId;
    private String image;
    private String groupbyAttr;
    private boolean custom;
    private String listenerMethod;


    public Navigator() {
        // defaulting group by attribute to _Z_UNGROUPED
        setGroupbyAttr("_Z_UNGROUPED");
    }

    /**
     * Plain String ordering on the group-by attribute: "Sales" sorts before "_Z_UNGROUPED" because
     * 'S' (83) is below '_' (95), while "sales" sorts after it because 's' is 115.
     */
    public int compareTo(Navigator other) {
        return this.getGroupbyAttr().compareTo(other.getGroupbyAttr());
    }

    public void setGroupbyAttr(String groupbyAttr) {
        this.groupbyAttr = groupbyAttr;
    }

    public String getGroupbyAttr() {
        return groupbyAttr;
    }

    public void setFeatureName(String featureName) {
        this.featureName = featureName;
    }

    public String getFeatureName() {
        return featureName;
    }

    public void setFeatureId(String featureId) {
        this.featureId = featureId;
    }

    public String getFeatureId() {
        return featureId;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getImage() {
        return image;
    }

    public boolean isCustom() {
        return custom;
    }

    public void setCustom(boolean custom) {
        this.custom = custom;
    }

    public String getListenerMethod() {
        return listenerMethod;
    }

    public void setListenerMethod(String listenerMethod) {
        this.listenerMethod = listenerMethod;
    }
}
