/*
 * Wraps one full-size sliding window for the LoginProgress feature and tracks whether it is shown.
 * The constructor creates the window once, and showWindow, hideWindow and toggleWindow drive it
 * through AdfmfSlidingWindowUtilities. Each setter notifies registered listeners with the old and
 * new value. A null window id means creation failed, and the next show retries it.
 */
package oracle.apps.crm.mobile.ui.bean;

import oracle.adfmf.framework.api.AdfmfSlidingWindowOptions;
import oracle.adfmf.framework.api.AdfmfSlidingWindowUtilities;
import oracle.adfmf.java.beans.PropertyChangeListener;
import oracle.adfmf.java.beans.PropertyChangeSupport;

public class LoginProgress {
    private static final String featureId = "LoginProgress";
    private AdfmfSlidingWindowOptions windowOptions;
    private String windowId;
    /**
     * TRUE after a successful show, FALSE after construction or a successful hide; toggleWindow
     * branches on it.
     */
    private Boolean windowToggleFlag;
    private PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

    public LoginProgress() {
        initializeLoginProgress();
    }

    /**
     * Options are set before the window is created, and the flag starts FALSE so the first
     * toggleWindow call shows the window.
     */
    private void initializeLoginProgress() {
        AdfmfSlidingWindowOptions windowOptions = new AdfmfSlidingWindowOptions();
        windowOptions.setSize("100%");
        this.setWindowOptions(windowOptions);
        this.setWindowId(createWindow(featureId));
        this.setWindowToggleFlag(Boolean.FALSE);
    }

    /**
     * Returns null instead of throwing when the platform call fails, so callers treat a null id as
     * not yet created.
     */
    public static String createWindow(String featureId) {
        try {
          return AdfmfSlidingWindowUtilities.create(featureId);
        } catch (Exception e) {
          e.printStackTrace();
          return null;
        }
        
    }

    public void showWindow() {
        try {
          // Retries creation when the constructor got a null id.
          if (this.getWindowId() == null) {
            this.setWindowId(createWindow(featureId));
          }
          
          AdfmfSlidingWindowUtilities.show(this.getWindowId(), this.getWindowOptions());
          // Set only after show returns; if show throws, the flag keeps its previous value.
          this.setWindowToggleFlag(Boolean.TRUE);
        } catch (Exception e) {
          e.printStackTrace();
        }
    }

    public void hideWindow() {
        try {
          // With no window id there is nothing to hide, so the flag stays unchanged.
          if (this.getWindowId() != null) {
            AdfmfSlidingWindowUtilities.hide(this.getWindowId());
            this.setWindowToggleFlag(Boolean.FALSE);
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
    }
    
    public void toggleWindow() {
        // A null flag fails this check and takes the hide branch; flag FALSE shows, flag TRUE
        // hides.
        if (Boolean.FALSE.equals(this.getWindowToggleFlag())) {
            this.showWindow();
        } else {
            this.hideWindow();
        }
    }

    public void setWindowOptions(AdfmfSlidingWindowOptions windowOptions) {
        AdfmfSlidingWindowOptions oldWindowOptions = this.windowOptions;
        this.windowOptions = windowOptions;
        propertyChangeSupport.firePropertyChange("windowOptions", oldWindowOptions, windowOptions);
    }

    public AdfmfSlidingWindowOptions getWindowOptions() {
        return windowOptions;
    }

    public void setWindowId(String windowId) {
        String oldWindowId = this.windowId;
        this.windowId = windowId;
        propertyChangeSupport.firePropertyChange("windowId", oldWindowId, windowId);
    }

    public String getWindowId() {
        return windowId;
    }

    public void setWindowToggleFlag(Boolean windowToggleFlag) {
        Boolean oldWindowToggleFlag = this.windowToggleFlag;
        this.windowToggleFlag = windowToggleFlag;
        propertyChangeSupport.firePropertyChange("windowToggleFlag", oldWindowToggleFlag, windowToggleFlag);
    }

    public Boolean getWindowToggleFlag() {
        return windowToggleFlag;
    }

    /**
     * Listeners added here receive the events fired by the three setters.
     */
    public void addPropertyChangeListener(PropertyChangeListener l){
       this.propertyChangeSupport.addPropertyChangeListener(l);  
    }
    
    public void removePropertyChangeListener(PropertyChangeListener l){
       this.propertyChangeSupport.removePropertyChangeListener(l);  
    }
}
