/*
 * Drives the route lifecycle: starting the route (check-in), finishing it (check-out) and settling
 * it, through ADF Mobile bindings, EL scopes and container JavaScript calls. Start and finish each
 * run a binding and then hand a GeoLocationThread the RouteCheckInHist shape, the key from
 * pageFlowScope.RouteCheckInId and the longitude/latitude column names to fill. Finishing first
 * blocks on incomplete visits, then either shows a confirmation popup or goes straight to
 * finishRouteConfirm. Settling uses a preference flag to decide whether the summary and related
 * records still need generating, and switches to the presettlement feature on success.
 */
package oracle.apps.crm.vertical.cg.ui.bean.__ORACO__Route_c;

import java.util.ArrayList;
import java.util.ResourceBundle;

import oracle.adfmf.amx.event.ActionEvent;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.util.XliffResourceBundle;
import oracle.apps.crm.vertical.cg.ui.utils.AppUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.mobile.persistence.offline.cache.PendingTransactionQItem;
import oracle.apps.mobile.persistence.offline.cache.PendingTransactionQItems;

public class RouteBean {
   /**
    * getClass() is taken per instance, so a subclass logs under its own class.
    */
   private final Class LOG_CLASS = getClass();
   public static final ResourceBundle resourceBundle = XliffResourceBundle.getXliffResourceBundle("oracle.apps.crm.vertical.cg.resource.ConsumerGoodsMobileGenBundle");
   
    public void populateRouteCheckInGeoLocation() {
       final String LOG_METHOD = "populateRouteCheckInGeoLocation()";
       
        
       String profileName = "__ORACO__SYNC_BEFORE_START_ROUTE";
       String profileValue = AppUtilBean.getUserProfileValue(profileName);
       // The queue check runs only when this user profile value is "Yes" in any letter case;
       // otherwise the route starts at once.
       if("Yes".equalsIgnoreCase(profileValue)){
           ArrayList<PendingTransactionQItem> ptqItemList = new ArrayList<PendingTransactionQItem>();
           ptqItemList = (new PendingTransactionQItems()).getPendingTransactions();
          
           for (PendingTransactionQItem mPendingTransactionQItem : ptqItemList) {
              String mTransactionStatus = mPendingTransactionQItem.getTransactionStatus();          
             // The first item in any of these three statuses shows the alert and returns, so the
             // route does not start. Items in other statuses are ignored.
             if(mTransactionStatus.equals("pending")|| mTransactionStatus.equals("failed") || mTransactionStatus.equals("package_pending") ){
                 CommonLoggingUtils.logInfo(LOG_CLASS,LOG_METHOD,"Cannot start route. Pending transactions queue should be empty to start route!!!");
                 AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                             "navigator.notification.alert", new Object[] { CommonUtilBean.getMessageFailSafe("ACO_SYNC_BEFORE_ROUTE_START"), null, resourceBundle.getString("Header.Warning1"),resourceBundle.getString("Action.OK3") });
                 return;
             }
             
              
             
           }
       } 
           // Reached when the profile check is off or no blocking item was found; the event-less
           // overload passes null.
           populateRouteCheckInGeoLocation(null);
        
       }
    
    public void populateRouteCheckInGeoLocation(ActionEvent actionEvent)
    {
        final String LOG_METHOD = "populateRouteCheckInGeoLocation()";         
        CommonLoggingUtils.logMethodEntry(LOG_CLASS,LOG_METHOD);
        // checkInRoute runs before RouteCheckInId is read, so the thread receives whatever key is
        // in page flow scope after the binding has executed.
        AdfmfJavaUtilities.getELValue("#{bindings.checkInRoute.execute}");
        String mShapeType = "__ORACO__RouteCheckInHist_cDetail";
        String mPrimaryKey = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.RouteCheckInId}");
        // The location is captured on a separate thread, so start() returns at once and the footer
        // switch and popup close below don't wait for it.
        Thread geoLocationThread = new Thread(
                   new GeoLocationThread(mShapeType,mPrimaryKey,"__ORACO__CheckInLongitude_c","__ORACO__CheckInLatitude_c"));
        geoLocationThread.start();      
       
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.footerCurSelectedId}", "AppointmentList");
        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                  "popupUtilsShowPopup", new Object[] { "closePopUp" });
        
        CommonLoggingUtils.logMethodExit(LOG_CLASS,LOG_METHOD);
        
    }
    
    public void finishRoute(){
        finishRoute(null);            
    }  
    
    /**
     * Both exits return "appointments", so the page outcome is the same whether finishing was
     * blocked or went ahead.
     */
    public String finishRoute(ActionEvent actionEvent){
        final String LOG_METHOD = "finishRoute()";         
        CommonLoggingUtils.logMethodEntry(LOG_CLASS,LOG_METHOD);
        
        // invoking the method checkInCompleteAppts to check for incomplete store visit.
         boolean isIncomplete = false;       
         Object retVal2 = AdfmfJavaUtilities.getELValue("#{bindings.checkInCompleteAppts.execute}");           
            // The Boolean(String) constructor is true only for "true" in any case; a null or any
            // other return counts as complete.
            isIncomplete = new Boolean((String)retVal2);           
            if(isIncomplete){
                AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                           "navigator.notification.alert", new Object[] { CommonUtilBean.getMessageFailSafe("ACO_STORE_VISIT_INCOMPLETE"), null, resourceBundle.getString("Header.Warning1"),resourceBundle.getString("Action.OK3") });
             return "appointments";
            }  
       
       //invoking the method checkApptForInProgress to check if there is any appointment in Progress.
      
       boolean inProgress = false;       
       Object retVal = AdfmfJavaUtilities.getELValue("#{bindings.checkApptForInProgress.execute}");           
          inProgress = new Boolean((String)retVal);           
          // When an appointment is in progress, only the popup is shown and check-out does not
          // happen here.
          if(inProgress)
             {
              AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                          "popupUtilsShowPopup", new Object[] { "showPopUp" });
             }  
            else
             {
              //showPopup will be visible only if there is any appointment in progress.So 
             // if it is not there then direct users to get current location for checkout.
                finishRouteConfirm(actionEvent);
             }                         
        CommonLoggingUtils.logMethodExit(LOG_CLASS,LOG_METHOD);
       return "appointments";
    }  
    
    /**
     * Mirrors the check-in path: runs checkOutRoute, then fills the check-out longitude and
     * latitude columns on the same RouteCheckInHist record in the background.
     */
    public void finishRouteConfirm(ActionEvent actionEvent)
    {  
        final String LOG_METHOD = "finishRouteConfirm()";         
        CommonLoggingUtils.logMethodEntry(LOG_CLASS,LOG_METHOD);
        AdfmfJavaUtilities.getELValue("#{bindings.checkOutRoute.execute}");
        String mShapeType = "__ORACO__RouteCheckInHist_cDetail";
        String mPrimaryKey = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.RouteCheckInId}");
        Thread geoLocationThread = new Thread(
                   new GeoLocationThread(mShapeType,mPrimaryKey,"__ORACO__CheckOutLongitude_c","__ORACO__CheckOutLatitude_c"));
        geoLocationThread.start();  
        
        CommonLoggingUtils.logMethodExit(LOG_CLASS,LOG_METHOD);
    }
    
    public void settleRoute(){
        settleRoute(null);
    }
    
    /**
     * The ActionEvent is not read, so the no-argument overload behaves the same.
     */
    public void settleRoute(ActionEvent actionEvent){
        
        final String LOG_METHOD = "settleRoute()";
        
        CommonLoggingUtils.logMethodEntry(LOG_CLASS,LOG_METHOD);
        
        String mIsGenerated = (String)AdfmfJavaUtilities.getELValue("#{preferenceScope.application.generatedRouteSettlementReport}");
        // Any non-empty value other than "NO" counts as already generated. For example, null or
        // "NO" runs the summary binding, while "YES" only marks the report committed.
        if(mIsGenerated != null && !mIsGenerated.isEmpty() && !"NO".equals(mIsGenerated)) {
            AdfmfJavaUtilities.setELValue("#{applicationScope.settlementReportCommitted}", "YES");
        }else{
        AdfmfJavaUtilities.getELValue("#{bindings.generateSummaryForRouteSettlement.execute}");
        }
        // fromSettleRoute is YES only around the fetch and raise-events bindings, and is set back
        // to NO right after, whatever the result.
        AdfmfJavaUtilities.setELValue("#{applicationScope.fromSettleRoute}", "YES");  
        AdfmfJavaUtilities.getELValue("#{bindings.fetchPreSettlementRouteMaster.execute}");         

        Object raiseEventReturn = AdfmfJavaUtilities.getELValue("#{bindings.raiseEventsRoutePresettlement.execute}");  
        // Boolean.valueOf is true only for "true", so a null return is treated as success.
        boolean hasFailed = Boolean.valueOf((String)raiseEventReturn);        
        AdfmfJavaUtilities.setELValue("#{applicationScope.fromSettleRoute}", "NO");
        
        if(!hasFailed){
            // The check is against "YES" exactly, so a value such as "Y" skips the summary above
            // but still generates the related records here and is then replaced with YES.
            if(!"YES".equals(mIsGenerated)) {
                AdfmfJavaUtilities.setELValue("#{preferenceScope.application.generatedRouteSettlementReport}", "YES");
            AdfmfJavaUtilities.getELValue("#{bindings.generatePresettlementRelatedRecords.execute}");

            }
            // The switch to the presettlement feature happens only when raising events did not
            // fail.
            AppUtilBean.resetNewFeatureAndDisableOldFeature("__ORACO__RoutePresettlement_c",AdfmfJavaUtilities.getFeatureId());
        }
        
        
        
        CommonLoggingUtils.logMethodExit(LOG_CLASS,LOG_METHOD);
        
    }
   /**
    * Runnable that fills the given longitude and latitude columns for one record through
    * AppUtilBean; it is static, so it holds no reference to a RouteBean.
    */
   static class GeoLocationThread implements Runnable{
               private String mShapeType;
               private String mPrimaryKey;
               private String longCol;
               private String latCol;
               public GeoLocationThread(String _mShapeType, String _mPrimaryKey,String _longCol, String _latCol) {
                  this.mShapeType = _mShapeType ;
                  this.mPrimaryKey = _mPrimaryKey;
                  this.longCol =  _longCol;
                  this.latCol =  _latCol;  
                  
               }
                  @Override
                  public void run() {
                      // Any exception is swallowed, so a failed location lookup leaves the columns
                      // unfilled and the caller is never told.
                      try {
                          AppUtilBean.populateCurrentGeoLocationCheckInRoute(mShapeType, mPrimaryKey,longCol,latCol); 
                  } catch (Exception e) {}
           }
       }
   }
