/*
 * Hands a web-view login reply to the application-scoped integration bean, pairing it with the hub
 * URL that IntegrationBean.getHubURL returns, so the reply is applied to that hub.
 */
package com.oracle.determinations.mobile.pages;

import com.oracle.determinations.mobile.platform.app.IntegrationBean;
import com.oracle.determinations.util.json.JSONObject;

import oracle.adfmf.framework.api.AdfmfJavaUtilities;

/**
 * Application-scoped bean (#{applicationScope.assessmentsPage}) that takes the web-view login a sync
 * asks for when the hub no longer accepts the stored tokens: the login goes to the hub already set up.
 */
public class AssessmentsPage {

  public AssessmentsPage() {
    super();
  }

  /**
   * Called back by the web view with the JSON login reply; stores the new tokens and syncs again.
   */
  public void processSuccessfulLogin(String jsonResponseValues) {
    // The bean is looked up through EL on every call rather than held in a field; if that scope
    // entry is unset, the next line throws NullPointerException.
    IntegrationBean integrationBean = (IntegrationBean) AdfmfJavaUtilities.getELValue("#{applicationScope.integrationBean}");
    integrationBean.processSuccessfulLogin(IntegrationBean.getHubURL(), new JSONObject(jsonResponseValues));
  }
}
