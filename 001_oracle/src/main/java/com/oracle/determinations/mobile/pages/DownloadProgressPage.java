/*
 * Runs a hub sync for a progress screen. doSync resets progress to zero and passes this page as
 * the listener to the integration bean held in application scope. Progress callbacks store the
 * percentage, fire a change event and flush it so the screen redraws during the sync. finished
 * records the sync time and marks the hub as logged in with no pending updates. error records the
 * time and shows the message on screen.
 */
package com.oracle.determinations.mobile.pages;

import com.oracle.determinations.mobile.event.SyncProgressListener;
import com.oracle.determinations.mobile.platform.app.IntegrationBean;
import com.oracle.determinations.mobile.platform.util.Log;

import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.java.beans.PropertyChangeListener;
import oracle.adfmf.java.beans.PropertyChangeSupport;
import oracle.adfmf.java.beans.ProviderChangeListener;
import oracle.adfmf.java.beans.ProviderChangeSupport;

/**
 * <p>Page Object that runs a hub sync and feeds the sync
 * progress back to the UI.</p>
 */
public class DownloadProgressPage implements SyncProgressListener {
    /**
     * Last reported percentage; reset to 0 at the start of each doSync.
     */
    private int syncProgress;

    public DownloadProgressPage() {
    }

    public void doSync() {
        // Short pause before the sync starts
        try { Thread.sleep(500); } catch (InterruptedException ex) { Log.severe(this, ex); }
        setSyncProgress(0);
        // The bean is taken from application scope rather than created here, so it must already be
        // registered there.
        IntegrationBean integrationBean = (IntegrationBean) AdfmfJavaUtilities.getELValue("#{applicationScope.integrationBean}");
        integrationBean.executeHubSync(this);
    }

    public void setSyncProgress(int syncProgress) {
        int oldProgress = this.syncProgress;
        this.syncProgress = syncProgress;
        // The old value is passed so that bound listeners receive the change from the previous
        // percentage.
        propertyChangeSupport.firePropertyChange("syncProgress", oldProgress, this.syncProgress);
        // Pushes the queued change to the UI right away, since progress arrives while the sync is
        // still running.
        AdfmfJavaUtilities.flushDataChangeEvent();
    }

    public int getSyncProgress() {
        return syncProgress;
    }

    @Override
    public void progress(int percent) {
        setSyncProgress(percent);
    }

    /**
     * Status messages and the start notice are ignored; only percentages reach the screen.
     */
    @Override
    public void status(String message) {
        
    }

    @Override
    public void started() {
        
    }

    @Override
    public void finished() {
        try { Thread.sleep(500); } catch (InterruptedException ex) { Log.severe(this, ex); }
        IntegrationBean integrationBean = (IntegrationBean) AdfmfJavaUtilities.getELValue("#{applicationScope.integrationBean}");
        // A completed sync records the time, clears the updates-available flag and marks the hub
        // as logged in.
        integrationBean.setHubLastSynced(System.currentTimeMillis());
        integrationBean.setHubUpdatesAvailable(false);
        integrationBean.setLoggedIntoHub(true);
    }

    @Override
    public void error(String errorMessage) {
        try { Thread.sleep(500); } catch (InterruptedException ex) { Log.severe(this, ex); }
        IntegrationBean integrationBean = (IntegrationBean) AdfmfJavaUtilities.getELValue("#{applicationScope.integrationBean}");
        // The sync time is recorded even on failure, but the update and login flags are left as
        // they were.
        integrationBean.setHubLastSynced(System.currentTimeMillis());
        // Shows the message as an ERROR-severity message through the container's JavaScript
        // addMessage function for the current feature.
        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                "adf.mf.api.amx.addMessage",
                new Object[] { "ERROR", errorMessage });
    }
    
    protected transient PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);
    protected transient ProviderChangeSupport providerChangeSupport = new ProviderChangeSupport(this);


    public void addPropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport.removePropertyChangeListener(listener);
    }

    public void addProviderChangeListener(ProviderChangeListener listener) {
        providerChangeSupport.addProviderChangeListener(listener);
    }

    public void removeProviderChangeListener(ProviderChangeListener listener) {
        providerChangeSupport.removeProviderChangeListener(listener);
    }
}
