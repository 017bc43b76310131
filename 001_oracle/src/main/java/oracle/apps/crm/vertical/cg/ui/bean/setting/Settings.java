/*
 * Backs the settings screen with lookups and navigation against the application's EL scopes: it
 * builds sandbox choices from the configuration service, reports whether a configuration change or
 * unsent offline transactions exist, gives a network-status label, and switches features through
 * AppUtilBean. The flag getters recompute on each call and store the result in public fields, so
 * the fields hold whatever the last getter call found. Several methods write EL values
 * (activeVersion, showSave, networkStatus, callerFeature) that pages and other features read.
 */
package oracle.apps.crm.vertical.cg.ui.bean.setting;

import java.util.ArrayList;
import java.util.Date;

import oracle.adfmf.amx.event.ActionEvent;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.java.beans.PropertyChangeSupport;
import oracle.adfmf.javax.faces.model.SelectItem;
import oracle.apps.crm.vertical.cg.connection.ConfigServiceProxy;
import oracle.apps.crm.vertical.cg.ui.utils.AppUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.LoginPageUtils;
import oracle.apps.mobile.persistence.offline.cache.PendingTransactionQItem;
import oracle.apps.mobile.persistence.offline.cache.PendingTransactionQItems;
import oracle.apps.mobile.util.Utility;

public class Settings {

    /**
     * Holds the list from the last getAvailableSandboxes call that got a non-null answer from the
     * service; a null answer leaves the previous list in place.
     */
    public ArrayList<SelectItem> availableSandboxes;
    /**
     * Keeps its previous value when the customize check is on and the last-login check fails,
     * since the getter then skips the service call.
     */
    public boolean isThereAnyNewConfigurationChange;
    public boolean isThereAnyPendingDataChanges;
    private PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);
    private final Class LOG_CLASS = getClass();

    public void setAvailableSandboxes(ArrayList<SelectItem> availableSandboxes) {
        this.availableSandboxes = availableSandboxes;
    }

    /**
     * Asks the configuration service for the active version and the sandbox names and turns each
     * name into a SelectItem whose label and value are both that name. Entries equal to the text
     * "null" are skipped. showSave starts as FALSE and turns TRUE once any real sandbox is added,
     * so three entries "A", "null", "B" give two items and showSave TRUE. When the service returns
     * null, an empty list is returned.
     */
    public ArrayList<SelectItem> getAvailableSandboxes() {
        String LOG_METHOD = "getAvailableSandboxes()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        ConfigServiceProxy csProxy = new ConfigServiceProxy();

        String activeVersion =  csProxy.getActiveVersion()   ;
        // Publishes the active version in application scope before the sandbox query, so it is set
        // even when no sandboxes come back.
        AdfmfJavaUtilities.setELValue("#{applicationScope.activeVersion}", activeVersion);
        
        CommonLoggingUtils.logFine(LOG_CLASS, LOG_METHOD, "ActiveVersion : " + activeVersion);
        CommonLoggingUtils.logFine(LOG_CLASS, LOG_METHOD, "Started : " + new Date());
        String[] sandBoxes = csProxy.getAvailableSandBoxes();
        CommonLoggingUtils.logFine(LOG_CLASS, LOG_METHOD, "Ended : " + new Date());
        ArrayList<SelectItem> sandBoxList = new ArrayList<SelectItem>();
        CommonLoggingUtils.logFine(LOG_CLASS, LOG_METHOD, "SandBoxList : " + sandBoxList);
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.showSave}", "FALSE");
        
        if(sandBoxes !=  null) {
            for(int i=0 ; i<sandBoxes.length; i++) {
                SelectItem item = new SelectItem();
                CommonLoggingUtils.logFine(LOG_CLASS, LOG_METHOD, "sandBoxes[i] : " + sandBoxes[i]);
                if(!sandBoxes[i].equals("null")){
                    item.setLabel(sandBoxes[i]);
                    item.setValue(sandBoxes[i]);
                    sandBoxList.add(item);
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.showSave}", "TRUE");
                }
            }
            // The field is only replaced when the service answered; the returned list is the same
            // object.
            availableSandboxes = sandBoxList;
            CommonLoggingUtils.logFine(LOG_CLASS, LOG_METHOD, "Got Available Sandboxes");
        }
        else {
            CommonLoggingUtils.logFine(LOG_CLASS, LOG_METHOD, "No Available Sandboxes");
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return sandBoxList;
    }

    public boolean isInDemoMode() {
        return Utility.isDemoMode();
    }
    
    /**
     * When the user profile option is "Y", the service is only asked if the last-login-time check
     * passes; otherwise the field keeps its prior value. When the option is anything else, the
     * service is always asked. Any exception in this logic, including a null profile value, falls
     * back to asking the service unconditionally.
     */
    public boolean getIsThereAnyNewConfigurationChange() {
        String LOG_METHOD = "getIsThereAnyNewConfigurationChange()"; 
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        LoginPageUtils mLoginPageUtils = new LoginPageUtils();
        try {
            String customChangeCheck = AppUtilBean.getUserProfileValue("__ORACO__USE_CUSTOMIZE_CHECK");
            if (customChangeCheck.equals("Y")) {
               if (mLoginPageUtils.lastLoginTimeCheck()) {
                   isThereAnyNewConfigurationChange = new ConfigServiceProxy().isThereAnyNewConfigurationChange();
               }
            }
            else {
                isThereAnyNewConfigurationChange = new ConfigServiceProxy().isThereAnyNewConfigurationChange();
            }
        }
        catch (Exception e) {
            isThereAnyNewConfigurationChange = new ConfigServiceProxy().isThereAnyNewConfigurationChange();
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "isThereAnyNewConfigurationChange :: " + isThereAnyNewConfigurationChange);        

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return isThereAnyNewConfigurationChange;
    }

    public void routeToFeatureInitialize() {
        String LOG_METHOD = "routeToFeatureInitialize()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        routeToFeature("Initialize");
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    public void routeToFeature(String featureId) {
        String LOG_METHOD = "routeToFeature()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        AppUtilBean.resetNewFeatureAndDisableOldFeature(featureId, AdfmfJavaUtilities.getFeatureId()); 
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    /**
     * An empty stored status means no status is known yet, so it refreshes the connection state.
     * The untranslated text goes into application scope and the translated label is returned. A
     * non-empty stored status is returned as is.
     */
    public String getOfflineNotification(){
        String NetworkStatus;
        if(Utility.getStatus().equalsIgnoreCase("")){
            Utility.ConnectionStatus currentStatus=Utility.updateConnectionStatus();
            if(currentStatus == Utility.ConnectionStatus.ON_LINE)
            {AdfmfJavaUtilities.setELValue("#{applicationScope.networkStatus}", Utility.ConnectionStatus.ON_LINE.getText());
            NetworkStatus= Utility.ConnectionStatus.ON_LINE.TranslatedStatus("on_line");
            }
            else{
                AdfmfJavaUtilities.setELValue("#{applicationScope.networkStatus}", Utility.ConnectionStatus.OFF_LINE.getText());
                NetworkStatus=  Utility.ConnectionStatus.OFF_LINE.TranslatedStatus("off_line");
            }
            return NetworkStatus;
        }
        else 
            return Utility.getStatus() ;
    } 
    
    /**
     * Reads the caller feature before clearing it, then clears the check-in task flag and selected
     * task id so the next visit starts fresh. A caller of CHECKIN_CUSTOM_TAB is routed to the
     * store visit tasks feature instead of itself; any other value, including null, is passed
     * straight through as the target feature.
     */
    public void routeToFeatureAndClearCaller(ActionEvent actionEvent) {
        String LOG_METHOD = "routeToFeatureAndClearCaller()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        String callerFeature = (String) AdfmfJavaUtilities.getELValue("#{applicationScope.callerFeature}");
        AdfmfJavaUtilities.setELValue("#{applicationScope.callerFeature}", null);
        AdfmfJavaUtilities.setELValue("#{applicationScope.CheckInTask}", Boolean.FALSE);
        AdfmfJavaUtilities.setELValue("#{applicationScope.taskSelectedId}", null);
        
        if(null != callerFeature && "CHECKIN_CUSTOM_TAB".equals(callerFeature)) {
            AppUtilBean.resetNewFeatureAndDisableOldFeature("__ORACO__StoreVisitTasksCollection_c", AdfmfJavaUtilities.getFeatureId());
        }
        else {
            AppUtilBean.resetNewFeatureAndDisableOldFeature(callerFeature, AdfmfJavaUtilities.getFeatureId());
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }
    
    /**
     * Resets the flag on every call, then scans the offline pending-transaction queue and stops at
     * the first item whose status is "pending" or "package_pending". A null or empty queue leaves
     * the result false.
     */
    public boolean getIsThereAnyPendingDataChanges() {
        String LOG_METHOD = "getIsThereAnyPendingDataChanges()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        isThereAnyPendingDataChanges=false;
        ArrayList<PendingTransactionQItem> ptqItemList = new ArrayList<PendingTransactionQItem>();
        ptqItemList = new PendingTransactionQItems().getPendingTransactions();
        if(null != ptqItemList) {
           for(PendingTransactionQItem ptqItem : ptqItemList) {
                String transStatus = ptqItem.getTransactionStatus();
                if(("pending".equals(transStatus))   ||  ("package_pending".equals(transStatus))) {
                   isThereAnyPendingDataChanges = true;
                   CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "Pending Changes Found.");
                   break;   
                }
            }
        }
           
        
        CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "getIsThereAnyPendingDataChanges :: " + isThereAnyPendingDataChanges);
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return isThereAnyPendingDataChanges;
    }
}
