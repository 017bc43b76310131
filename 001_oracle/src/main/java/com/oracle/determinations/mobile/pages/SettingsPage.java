package com.oracle.determinations.mobile.pages;

import com.oracle.determinations.mobile.platform.app.IntegrationBean;
import com.oracle.determinations.mobile.platform.app.Utils;
import com.oracle.determinations.mobile.platform.util.Log;
import com.oracle.determinations.util.json.JSONObject;

import java.sql.SQLException;

import oracle.adfmf.amx.event.ActionEvent;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.framework.exception.AdfException;
import oracle.adfmf.java.beans.PropertyChangeListener;
import oracle.adfmf.java.beans.PropertyChangeSupport;
import oracle.adfmf.java.beans.ProviderChangeListener;
import oracle.adfmf.java.beans.ProviderChangeSupport;

/**
 * Page bean that lets the user change the hub URL or log in again. A login whose user or hub
 * differs is held back until the user confirms it.
 */
public class SettingsPage {

  private IntegrationBean integrationBean;

  /**
   * Field for controlling the change of a hub. A newly entered hub url is held here to validate and process the change in hub server
   */
  private String newHubUrl;

  /**
   * Field for controlling the change of a hub, this holds the login response from the new hub server. If we have logged into a new hub
   * and either the new hub or user is different then it is saved here and the user is displayed a message to allow to cancel or commit
   * this new data.
   */
  private JSONObject newUserLoginResponseValues;

  public SettingsPage() {
    super();

    // Resolves the single application-scoped IntegrationBean once. Every handler below relies on
    // this reference being non-null.
    integrationBean = (IntegrationBean) AdfmfJavaUtilities.getELValue("#{applicationScope.integrationBean}");
  }


  /**
   * Starts a login against the hub URL entered on the page. When newHubUrl is empty,
   * launchExternalLogin throws an AdfException before opening any webview.
   */
  public void handleSettingsEdit(ActionEvent event) {
    if (Utils.isNetworkConnectivityAvailable()) {

      // The callback EL points back at this page, so the reply reaches handleReLoginSuccess and
      // not the default handler on IntegrationBean.
      integrationBean.launchExternalLogin(newHubUrl, "#{applicationScope.settingsPage.handleReLoginSuccess}");

    } else {
      throw new AdfException("Please connect to mobile data or wifi to log in.", AdfException.ERROR);
    }
  }


  /**
   * Logs in again to the hub URL already stored in preferences, with the same page callback.
   */
  public void handleLogin(ActionEvent event) {

    integrationBean.launchExternalLogin(integrationBean.getHubURL(), "#{applicationScope.settingsPage.handleReLoginSuccess}");

  }

  public void handleLogout(ActionEvent event) {

    integrationBean.logoutFromHub();

  }


  /**
   * Called with the JSON login reply from the external webview. When the hub is already
   * initialized and the user or hub has changed, committing is postponed so the existing data is
   * not cleared without confirmation.
   */
  public void handleReLoginSuccess(String jsonResponseValues) {

    JSONObject jsonObjectResponseValues = new JSONObject(jsonResponseValues);

    // Read before any changes, so the stored URL can be compared with newHubUrl.
    String savedHubUrl = integrationBean.getHubURL();

    if (this.integrationBean.isHubInitialized()) {

      try {
        String savedUsername = integrationBean.getUsername();
        String loggedInUsername = jsonObjectResponseValues.getString(IntegrationBean.LOGIN_SUCCESS_USERNAME);

        // Check if either the username or hub url has changed
        if ((savedUsername != null && !loggedInUsername.equals(savedUsername)) || (newHubUrl != null && !newHubUrl.equals(savedHubUrl))) {

          // If we have an existing user that is different than the newly logged in one
          // Or if we have an existing hub url

          // Save the response values so they can be used during the confirm process
          newUserLoginResponseValues = jsonObjectResponseValues;

          // Launch a popup to ask for confirmation as this action will erase any existing user's data
          AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(), 
            "application.tapElement", new Object[] { "confirm_new_user_relogin_popup_launcher" });
          
        } else {
          
          // If we have a new hub url use that, otherwise use the existing one
          if (newHubUrl == null) {
            integrationBean.processSuccessfulLogin(savedHubUrl, jsonObjectResponseValues);
          } else {
            integrationBean.processSuccessfulLogin(newHubUrl, jsonObjectResponseValues);
          }
        }

      } catch (SQLException ex) {

        Log.severe(this, ex);

      }

    } else {

      // On first setup there is no stored data to protect, so the login is committed at once, to
      // the hub URL the user entered (or the stored one when none was entered).
      integrationBean.processSuccessfulLogin(newHubUrl == null ? savedHubUrl : newHubUrl, jsonObjectResponseValues);

    }

  }


  /**
   * Called by the confirm button of the popup. newHubUrl can still be null here, and
   * processSuccessfulLogin calls equals on it, so the change-of-user path without a new URL needs
   * a non-null hub URL.
   */
  public void handleNewUserReLoginConfirmation(ActionEvent evt) {
    // We have been passed a login response from hitting the hub url
    // Process the new settings
    integrationBean.processSuccessfulLogin(newHubUrl == null ? integrationBean.getHubURL() : newHubUrl, newUserLoginResponseValues);

    // Clear the hold of the login response values
    newUserLoginResponseValues = null;
  }

  /**
   * Throws away the held response. Neither the tokens nor the stored user are touched.
   */
  public void handleNewUserReLoginCancel(ActionEvent eve) {
    // Clear the hold of the login response values
    newUserLoginResponseValues = null;
  }

  public String getNewHubUrl() {
    return newHubUrl;
  }

  /**
   * Stores the cleaned form of the URL, so the equals checks against the saved URL compare
   * normalised values. The change event and flush refresh the bound UI field.
   */
  public void setNewHubUrl(String newHubUrl) {
    String oldValue = this.newHubUrl;
    this.newHubUrl = Utils.cleanHubUrl(newHubUrl);
    propertyChangeSupport.firePropertyChange("newHubUrl", oldValue, this.newHubUrl);
        AdfmfJavaUtilities.flushDataChangeEvent();
    
  }


  /*
   * The fields and methods below are used for Providers
   */

  protected transient PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

  protected transient ProviderChangeSupport providerChangeSupport = new ProviderChangeSupport(this);

  public void addPropertyChangeListener(PropertyChangeListener l) {
    propertyChangeSupport.addPropertyChangeListener(l);
  }

  public void removePropertyChangeListener(PropertyChangeListener l) {
    propertyChangeSupport.removePropertyChangeListener(l);
  }

  public void addProviderChangeListener(ProviderChangeListener l) {
    providerChangeSupport.addProviderChangeListener(l);
  }

  public void removeProviderChangeListener(ProviderChangeListener l) {
    providerChangeSupport.removeProviderChangeListener(l);
  }
}
