/*
 * Data for one step of a progress bar: label, type, enabled and selected flags, three link style
 * strings, an action and an order. All fields are plain getters and setters, with no validation or
 * change events.
 */
package oracle.apps.crm.mobile.ui.bean.common;

public class ProgressBarStep {
    private String text;
    private String type;
    /**
     * The getter is isIsEnabled, so under bean naming the property is "isEnabled", not "enabled".
     */
    private boolean isEnabled;
    private String linkStyle;
    private String linkBgStyle;
    private String linkBorderStyle;
    private String action;
    /**
     * Exposed through setIsSelected and isIsSelected, so the bean property is "isSelected" even
     * though the field is named selected.
     */
    private boolean selected;
    /**
     * Defaults to 0; nothing in this class sorts by it or checks it.
     */
    private int order;

    public ProgressBarStep() {
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setIsEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    public boolean isIsEnabled() {
        return isEnabled;
    }

    public void setLinkStyle(String linkStyle) {
        this.linkStyle = linkStyle;
    }

    public String getLinkStyle() {
        return linkStyle;
    }

    public void setLinkBgStyle(String linkBgStyle) {
        this.linkBgStyle = linkBgStyle;
    }

    public String getLinkBgStyle() {
        return linkBgStyle;
    }

    public void setLinkBorderStyle(String linkBorderStyle) {
        this.linkBorderStyle = linkBorderStyle;
    }

    public String getLinkBorderStyle() {
        return linkBorderStyle;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getAction() {
        return action;
    }

    public void setIsSelected(boolean isSelected) {
        selected = isSelected;
    }

    public boolean isIsSelected() {
        return selected;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public int getOrder() {
        return order;
    }
    
    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
