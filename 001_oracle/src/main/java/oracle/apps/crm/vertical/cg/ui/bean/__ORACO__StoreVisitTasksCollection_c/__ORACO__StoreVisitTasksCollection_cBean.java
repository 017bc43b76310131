/*
 * Handles the store visit task screens: checking a visit or a task out, finishing a route, opening
 * the feature for a chosen visit task, and moving order, check-in and parent context between EL
 * scopes. Nearly all state lives in applicationScope, pageFlowScope and viewScope values, read and
 * written through AdfmfJavaUtilities, so the methods cooperate by leaving values for each other.
 * For example, navigateToCheckInFromDetail stores the chekIn* ids that SetParentAction later
 * copies into the page flow, and checkoutStoreVisit sets the BackAction that backAction returns.
 * The checkout methods save through AppointmentDataControl or the commit binding, then pass
 * location capture to GeoLocationThread on another thread. gotoFeatureOption1 is the shared path
 * for opening a task feature, reached directly or through the cart, promotion and status-change
 * handlers.
 */
package oracle.apps.crm.vertical.cg.ui.bean.__ORACO__StoreVisitTasksCollection_c;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.el.ELContext;
import javax.el.MethodExpression;

import oracle.adfmf.amx.event.ActionEvent;
import oracle.adfmf.amx.event.ValueChangeEvent;
import oracle.adfmf.bindings.dbf.AmxIteratorBinding;
import oracle.adfmf.dc.bean.ConcreteJavaMapObject;
import oracle.adfmf.framework.FeatureContext;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.framework.exception.AdfException;
import oracle.apps.crm.vertical.cg.ThreadPoolExecutor;
import oracle.apps.crm.vertical.cg.datacontrol.CGBaseDataControl;
import oracle.apps.crm.vertical.cg.ui.datacontrol.AppointmentDataControl;
import oracle.apps.crm.vertical.cg.ui.utils.AppUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.CommonConstants;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.DateTimeUtil;
import oracle.apps.mobile.persistence.TypeDefinition;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.persistence.adfbc.AdfBCQuery;
import oracle.apps.mobile.persistence.adfbc.AdfBCQueryParam;
import oracle.apps.mobile.persistence.adfbc.AdfBCTypeDefinition;
import oracle.apps.mobile.ui.bean.UserSettingsBean;
import oracle.apps.mobile.util.Utility;

/******************************************************************************************************************************************

                                  This is the place for the development of methods according to the 
                                  requirements for the specif Feature. This is used as Java Affordance
                                  for the Feature.
                                   
******************************************************************************************************************************************/

public class __ORACO__StoreVisitTasksCollection_cBean
{
  /**
   * Runtime class of this bean, passed as the source class to the logging calls that take
   * LOG_CLASS.
   */
  private final Class LOG_CLASS = getClass();

  /**
   * Completes the current activity from its detail page. It writes the checkout time, the
   * completed status and the visit duration onto the iterator's current row, commits, and queues
   * checkout location capture. It then either shows the finish-route popup or sets BackAction to
   * Back. The event argument is not read.
   */
  public void checkoutStoreVisit(ActionEvent actionEvent)
  {
    final String LOG_METHOD = "checkoutStoreVisit()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

    String mShapeType = "ActivityDetail";
    // Activity id that keys the ActivityDetail record for the background location capture below.
    String mPrimaryKey = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.currentActivityId}");
    // The same string is stored as the checkout time and used as the end of the duration, so the
    // two always agree.
    String mCheckoutTime = DateTimeUtil.getCurrentDate();

    AmxIteratorBinding ib =
      (AmxIteratorBinding)AdfmfJavaUtilities.getELValue("#{bindings.ActivityIterator}");

    // Row currently selected in ActivityIterator; the attribute changes below edit it in place and
    // are saved only by the commit that follows.
    ConcreteJavaMapObject object =
      (ConcreteJavaMapObject)ib.getCurrentRow();
    object.setAttribute("__ORACO__CheckOutTime_c",mCheckoutTime);
    object.setAttribute("__ORACO__VisitStatusFCL_c", "ORA_ACO_VISIT_STATUS_COMPLETED");
    // The check-in time is read from the same row and is passed with the checkout time and the
    // pattern below to the duration calculation.
    String mCheckinTime = (String)object.getAttribute("__ORACO__CheckInTime_c");
    // Pattern with a date, a literal T, the time and an offset such as +05:30 (XXX), handed to
    // getDiffInMinutes along with both times.
    DateFormat mDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
    // String.valueOf turns the numeric result into text because the attribute is set as a string;
    // a result of 45 is stored as 45.
    String visitDurationString = String.valueOf(DateTimeUtil.getDiffInMinutes(mCheckinTime, mCheckoutTime, mDateTimeFormat));
    object.setAttribute("__ORACO__VisitDuration_c",visitDurationString);
        
    // Runs the page's commit binding with no arguments, so the checkout time, status and duration
    // set above are saved before the refresh flag and the all-checked-out check.
    MethodExpression method =
      AdfmfJavaUtilities.getMethodExpression("#{bindings.commit.execute}",
                                             null, new Class[] { });
    ELContext context = AdfmfJavaUtilities.getELContext();
    method.invoke(context, null);
    
    // Marks the page flow for refresh; checkOutFromTask sets the same flag after its own checkout.
    AdfmfJavaUtilities.setELValue("#{pageFlowScope.refresh}", "Y");
        
    // Capture the checkout location in the background; any failure is only logged.
    try 
    {
      // Handed to the shared ThreadPoolExecutor rather than run inline; the coordinates go to the
      // checkout longitude and latitude columns of this activity's ActivityDetail record.
      Thread geoLocationThread = new Thread(new GeoLocationThread(mShapeType, mPrimaryKey, "__ORACO__CheckOutLongitude_c", "__ORACO__CheckOutLatitude_c"));
      ThreadPoolExecutor threadPool = ThreadPoolExecutor.getInstance();
      threadPool.executeThread(geoLocationThread);
    } 
    catch(Exception e) 
    {
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
    }
    
    // Now check if all the activities are checked out, show popup to finish route
    boolean allCheckout = false;
    // Executing the binding through getELValue returns its result, which is cast to String on the
    // next line.
    Object retVal = AdfmfJavaUtilities.getELValue("#{bindings.checkAllApptsCheckedOut.execute}");
    // new Boolean(String) is true only for the text true in any letter case; null or any other
    // text counts as not all checked out.
    allCheckout = new Boolean((String)retVal);
    
    if (allCheckout)
    {
      // An empty BackAction goes with the finish-route popup; backAction() returns whichever value
      // is set here.
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.BackAction}", "");
      AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(), "popupUtilsShowPopup", new Object[] {"showPopUp"});
    }
    else
    {      
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.BackAction}", "Back");
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }

  /**
   * Checks out from the task screen. It may first divert to signature capture. Otherwise it checks
   * out through AppointmentDataControl and may change the activity status. Unless a before-save
   * failure was flagged, it then refreshes, captures the location, clears the order and task
   * context, and either offers to finish the route or returns to the Activity feature. The event
   * argument is not read, which lets getCheckOutFromTask pass null.
   */
  public void checkOutFromTask(ActionEvent actionEvent)
  {
    final String LOG_METHOD = "checkOutFromTask()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    
    // On Android, ask the container to populate the current coordinates
    if(CommonConstants.DEVICE_OS.toUpperCase().contains("ANDROID"))
    {
      // Called before the signature check, so it runs even when the method then diverts to the
      // signature page.
      AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(), "populateCoordinatesCordova", new Object[]{});
    }
    
    // Any value other than Y, including null, counts as no signature captured yet.
    String mSignaturePanelCheckout = 
      (String)AdfmfJavaUtilities.getELValue("#{viewScope.SignaturePanelCheckout}");
    
    // Also, check whether customer wants to capture signature at checkout
    AppointmentDataControl appDC = new AppointmentDataControl();
    // The profile value must be exactly Y, in that case, to require a signature.
    String mProfileValue = appDC.retreiveEnableSignatureAtCheckoutProfile();

    // If no signature was captured yet and the profile enables it, navigate to signature page
    if (!"Y".equals(mSignaturePanelCheckout) && "Y".equals(mProfileValue))
    {
      CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "Navigating to capture signature upon checkout.");
      // Navigation goes through the container's JavaScript. The return means no checkout is done
      // on this call, so checkout must be triggered again after the signature step.
      AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(), "adf.mf.api.amx.doNavigation", new Object[]{"storeVisitCheckoutSignature"});
      return;
    }
    
    else
    {
      CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "Invoking AppDC.checkOutFromTask() ...");
      // The data-level checkout runs before the status-change profile and the failure flag are
      // checked.
      appDC.checkOutFromTask();
      
      // Check how to handle activity status change
      String profileName = "__ORACO__ACTIVITY_STATUS_CHANGE";
      // getUserProfileValue upper-cases the stored value, so y or Y both enable the status change;
      // an absent profile returns an empty string and skips it.
      String profileValue = getUserProfileValue(profileName);
      if ("Y".equals(profileValue))
      {
        appDC.activityStatusChange();
      }
      
      String beforeSaveFailure = 
        (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.beforeSaveFailureActivity}");
      // Proceeds when no flag is set or the flag is anything other than Y in any case. A Y flag
      // skips the refresh, the location capture, the context clearing and the route check.
      if(null == beforeSaveFailure || (!beforeSaveFailure.equalsIgnoreCase("Y")))
      {
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.refresh}", "Y");
        
        CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "Invoking GeoLocationThread for checkout ...");
        String mShapeType = "ActivityDetail";
        // Unlike checkoutStoreVisit, the activity key here comes from applicationScope.activityId.
        String mPrimaryKey = (String) AdfmfJavaUtilities.getELValue("#{applicationScope.activityId}");
        try 
        {
          Thread geoLocationThread = new Thread(new GeoLocationThread(mShapeType, mPrimaryKey, "__ORACO__CheckOutLongitude_c", "__ORACO__CheckOutLatitude_c"));
          ThreadPoolExecutor threadPool = ThreadPoolExecutor.getInstance();
          threadPool.executeThread(geoLocationThread);
        } 
        catch(Exception e) 
        {
          CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        
        // Clear the order and task context of the visit
        AdfmfJavaUtilities.setELValue("#{applicationScope.OrderFilterValue}", null); 
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.parentAction}", null); 
        AdfmfJavaUtilities.setELValue("#{applicationScope.taskSelectedId}", null); 
        
        // Now check if all the activities are checked out, show popup to finish route
        CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "Checking allCheckout ...");
        boolean allCheckout = false;
        // Called directly on the data control instead of through a binding; the result is cast to
        // String and parsed in the same way as in checkoutStoreVisit.
        Object retVal = appDC.checkAllApptsCheckedOut();
        allCheckout = new Boolean((String)retVal);
        
        if (allCheckout)
        {
          CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "allCheckout is TRUE ..." + allCheckout);
          CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "Invoking finishRoute popup ...");
          AdfmfJavaUtilities.setELValue("#{pageFlowScope.BackAction}", "");
          AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(), "popupUtilsShowPopup", new Object[] {"showPopUp"});
        }
        else
        {      
          CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "allCheckout is FALSE ..." + allCheckout);
          // While appointments remain open, the user is returned to the Activity feature instead
          // of being shown the popup.
          AppUtilBean.resetNewFeatureAndDisableOldFeature("Activity", AdfmfJavaUtilities.getFeatureId());
        }
      }
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }
  
  /**
   * No-argument entry point for callers that have no event; it passes null, which checkOutFromTask
   * never reads.
   */
  public void getCheckOutFromTask()
  {
    checkOutFromTask(null);
  }
  
  /**
   * Validates the visit and checks out through the base data control.
   * @param actionEvent
   */
  public void validateAndCheckOut(ActionEvent actionEvent)
  {
    final String LOG_METHOD = "validateAndCheckOut()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    try
    {
      CGBaseDataControl baseDataControl = new CGBaseDataControl();
      // Any exception is printed to standard error and not rethrown, so the exit log below is
      // written whether or not validation succeeded.
      baseDataControl.validateAndCheckOut();
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }
  
  /**
   * Confirms the finish-route popup. It checks the route out through AppointmentDataControl and
   * captures checkout coordinates on the route check-in history record keyed by
   * pageFlowScope.RouteCheckInId. It then returns to the Activity feature. The event is not read.
   */
  public void finishRouteConfirm(ActionEvent actionEvent)
  {
    final String LOG_METHOD = "finishRouteConfirm()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

    CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "Invoking AppDC.checkOutRoute ...");
    AppointmentDataControl appDC = new AppointmentDataControl();
    appDC.checkOutRoute();
    
    String mShapeType = "__ORACO__RouteCheckInHist_cDetail";
    String mPrimaryKey = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.RouteCheckInId}");
    
    Thread geoLocationThread = new Thread(new GeoLocationThread(mShapeType, mPrimaryKey, "__ORACO__CheckOutLongitude_c", "__ORACO__CheckOutLatitude_c"));
    // Started as its own thread rather than through ThreadPoolExecutor, unlike the other checkout
    // paths; start returns at once, so the feature reset below does not wait for it.
    geoLocationThread.start();
    
    AppUtilBean.resetNewFeatureAndDisableOldFeature("Activity", AdfmfJavaUtilities.getFeatureId());
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }

  /**
   * The same Activity feature reset used after checkout and back navigation, exposed as an action
   * listener.
   */
  public void resetActivityFeature(ActionEvent actionEvent)
  {
    AppUtilBean.resetNewFeatureAndDisableOldFeature("Activity", AdfmfJavaUtilities.getFeatureId());
  }

  /**
   * Prepares the page flow for a submitted order's detail. It copies the banner's order id into
   * submittedOrderId, using a fixed id in demo mode, marks the parent action as SubmittedOrder and
   * clears the banner. It returns an empty string.
   */
  public String getValuesForOrderDetail()
  {
    final String LOG_METHOD = "getValuesForOrderDetail()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

    // Read before clearOrderBannerFields below nulls orderIdForBanner, so the order id is still
    // available.
    String orderId = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.orderIdForBanner}");
    if(!Utility.isDemoMode())
    {
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.submittedOrderId}", orderId);
    }
    else
    {
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.submittedOrderId}", "300100090276519");
    }

    AdfmfJavaUtilities.setELValue("#{pageFlowScope.parentAction}", "SubmittedOrder");

    clearOrderBannerFields();

    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    return "";
  }

  /**
   * Prepares the account order list. It marks both the parent action and the footer selection as
   * AccountOrders and clears the banner. With tablet access it also loads the order master through
   * the fetchOrderMaster binding. It returns an empty string.
   */
  public String getValuesForOrderList()
  {
    final String LOG_METHOD = "getValuesForOrderList()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

    AdfmfJavaUtilities.setELValue("#{pageFlowScope.parentAction}", "AccountOrders");
    AdfmfJavaUtilities.setELValue("#{pageFlowScope.footerCurSelectedId}", "AccountOrders");

    clearOrderBannerFields();

    String mTabletAccess =
      (String)AdfmfJavaUtilities.getELValue("#{applicationScope.tabletAccess}");

    // Only an exact Y triggers the fetch; null or any other value skips it.
    if ("Y".equals(mTabletAccess))
    {
      AdfmfJavaUtilities.getELValue("#{bindings.fetchOrderMaster.execute}");
    }

    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    return "";
  }

  /**
   * On leaving the task collection, clears the banner, the order filter, the navigation markers,
   * the selected task and all three chekIn* values that navigateToCheckInFromDetail set. It then
   * resets to the Activity feature.
   */
  public void beforeBackNavigation(ActionEvent actionEvent)
  {
    final String LOG_METHOD = "beforeBackNavigation()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

    clearOrderBannerFields();

    AdfmfJavaUtilities.setELValue("#{applicationScope.OrderFilterValue}", null);
    AdfmfJavaUtilities.setELValue("#{pageFlowScope.parentAction}", null);
    AdfmfJavaUtilities.setELValue("#{pageFlowScope.footerCurSelectedId}", null);
    AdfmfJavaUtilities.setELValue("#{applicationScope.taskSelectedId}", null);
    AdfmfJavaUtilities.setELValue("#{applicationScope.chekInAccountId}", null);
    AdfmfJavaUtilities.setELValue("#{applicationScope.chekInAccountName}", null);
    AdfmfJavaUtilities.setELValue("#{applicationScope.chekInActivityId}", null);

    AppUtilBean.resetNewFeatureAndDisableOldFeature("Activity", AdfmfJavaUtilities.getFeatureId());
        
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }

  /**
   * Nulls the three application-scoped banner values. A caller that needs the banner's order id
   * must read it first, as getValuesForOrderDetail does.
   */
  public void clearOrderBannerFields()
  {
    final String LOG_METHOD = "clearOrderBannerFields()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

    AdfmfJavaUtilities.setELValue("#{applicationScope.orderIdForBanner}", null);
    AdfmfJavaUtilities.setELValue("#{applicationScope.orderBannerMessage}", null);
    AdfmfJavaUtilities.setELValue("#{applicationScope.orderShowBanner}", null);

    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }

  /**
   * Clears the same filter, navigation and selected-task values as beforeBackNavigation, but keeps
   * the banner, the chekIn* values and the current feature.
   */
  public void clearOrderFilterValue()
  {
    final String LOG_METHOD = "clearOrderFilterValue()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

    AdfmfJavaUtilities.setELValue("#{applicationScope.OrderFilterValue}", null);
    AdfmfJavaUtilities.setELValue("#{pageFlowScope.parentAction}", null);
    AdfmfJavaUtilities.setELValue("#{pageFlowScope.footerCurSelectedId}", null);
    AdfmfJavaUtilities.setELValue("#{applicationScope.taskSelectedId}", null);

    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }

  /**
   * Opens the check-in task collection from an activity detail. It copies the bound activity id,
   * account id and account name into the applicationScope chekIn* values that SetParentAction
   * later moves into the page flow. A visit that has not started returns without any change.
   */
  public void navigateToCheckInFromDetail()
  {
    final String LOG_METHOD = "navigateToCheckInFromDetail()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    // If status is Not Started don't go to CheckIn
    String visitStatus = 
        (String)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__VisitStatusFCL_c.inputValue}");
    // The comparison tolerates null, so a null status still continues to check-in.
    if("ORA_ACO_VISIT_STATUS_NSTARTED".equals(visitStatus))
    {
      return;
    }
    String activityId = (String)AdfmfJavaUtilities.getELValue("#{bindings.ActivityId.inputValue}");
    String accountId = (String)AdfmfJavaUtilities.getELValue("#{bindings.AccountId.inputValue}");
    String accountName =
      (String)AdfmfJavaUtilities.getELValue("#{bindings.AccountName.inputValue}");
    AdfmfJavaUtilities.setELValue("#{applicationScope.chekInActivityId}", activityId);
    AdfmfJavaUtilities.setELValue("#{applicationScope.chekInAccountId}", accountId);
    AdfmfJavaUtilities.setELValue("#{applicationScope.chekInAccountName}", accountName);
    
    // Passes null because gotoCheckInFeature does not read its event.
    this.gotoCheckInFeature(null);

    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }
  
  /**
   * When the recent-order section is marked show, in any letter case, reloads check-in details
   * through the fetchCheckinDetail binding; any other value, including null, does nothing.
   */
  public void orderInfoletAction(ActionEvent actionEvent)
  {
    final String LOG_METHOD = "orderInfoletAction()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    String orderExp = 
      (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.recentOrderExpanded}");
    CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "orderExp: " + orderExp);
    if(null != orderExp && "show".equalsIgnoreCase(orderExp))
    {
      CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "Executing fetchCheckinDetail method ...");
      AdfmfJavaUtilities.getELValue("#{bindings.fetchCheckinDetail.execute}");
    }
    
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }
        
/**
 * Looks up one option in the ProfileOptions string held by UserSettingsBean, read as name:value
 * pairs that each end in a semicolon. It returns the value upper-cased. It returns an empty string
 * when the name or the options string is null, or when the options do not contain the name.
 */
public String getUserProfileValue(String profileName) {
    UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();
    String userProfileOptions = (String) userSettingsBean.get("ProfileOptions");
    System.out.println(userProfileOptions);
    if(profileName == null || userProfileOptions == null || !userProfileOptions.contains(profileName)) return "";
    
    // Value follows "<profileName>:" and ends at the next ";"
    int beginIndex = userProfileOptions.indexOf(profileName + ":") + profileName.length() + 1;
    int endIndex = userProfileOptions.indexOf(";", beginIndex);
    String defaultString = userProfileOptions.substring(beginIndex, endIndex);
    defaultString = defaultString.toUpperCase();
    return defaultString;
}

  /**
   * Opens the feature for the task in pageFlowScope.TaskId and TaskCode, and returns early when
   * that task is already selected. Standard task codes map to a feature through
   * STORE_VISIT_TASK_CODE_MAP. Any other code is a custom task, whose parent object, parent id and
   * parent-id attribute are published in applicationScope. Leaving an order-capture task triggers
   * an implicit cart save. A failed feature reset restores the previous selection and alerts the
   * user.
   */
  public void gotoFeatureOption1(ActionEvent actionEvent) 
  {
    final String LOG_METHOD = "gotoFeatureOption1()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

    String mFeatureId = null;
    Boolean implicitSaveOnShoppingCart = false;
    Boolean customStoreVisitTask = false;

    
    String mTaskId = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.TaskId}");
    CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "mTaskId :: " + mTaskId);
    
    String mTaskCode = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.TaskCode}");
    CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "mTaskCode :: " + mTaskCode);

    String selectedTaskId = (String) AdfmfJavaUtilities.getELValue("#{applicationScope.taskSelectedId}");
    CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "selectedTaskId :: " + selectedTaskId);
    
    String selectedTaskCode = (String) AdfmfJavaUtilities.getELValue("#{applicationScope.taskSelectedCode}");
    CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "selectedTaskCode :: " + selectedTaskCode);
    
    // Without a selected task id, drop the selected task code as well.
    if(null == selectedTaskId)
    {
      selectedTaskCode = null;
    }
    CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "selectedTaskCode :: " + selectedTaskCode);
    
    // Task ids are compared ignoring case; a null on either side never matches, so the feature is
    // opened.
    if(null != selectedTaskId && mTaskId != null && selectedTaskId.equalsIgnoreCase(mTaskId))
    {
      CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "selectedTaskId and mTaskId are same ... exiting method.");
      return;
    }
    // This flag is used for Order Task to implicity save
    // the existing shopping cart
    if(null != selectedTaskId && "STD_ORA_ORDER_CAPTURE".equals(selectedTaskCode))
    {
      implicitSaveOnShoppingCart = Boolean.TRUE;
    }
    
    // A known code selects a built-in feature and clears CheckInTask here; CheckInTask is set
    // again just before the reset below.
    if (CommonConstants.STORE_VISIT_TASK_CODE_MAP.containsKey(mTaskCode)) 
    {
      mFeatureId = CommonConstants.STORE_VISIT_TASK_CODE_MAP.get(mTaskCode);
      AdfmfJavaUtilities.setELValue("#{applicationScope.CheckInTask}", Boolean.FALSE);
      customStoreVisitTask = Boolean.FALSE;
      // A mapping to __ORACO__ShipmentDSD_c becomes BulkShipmentDelivery when the
      // __ORACO__EXPRESS_DELIVERY profile is Y, and otherwise stays as it is.
      if("__ORACO__ShipmentDSD_c".equals(mFeatureId))
      {
        //find out if express delivery feature is enabled
        String profileName = "__ORACO__EXPRESS_DELIVERY";
        String profileValue = getUserProfileValue(profileName);
        if ("Y".equals(profileValue))
        {
          mFeatureId = "BulkShipmentDelivery";
        }
        else
        {
          mFeatureId = "__ORACO__ShipmentDSD_c";
        }                  
      }
    } 
    else 
    {
      
      // For a custom task, relatedObject stays empty and parentId and parentIdAttribute stay null
      // unless the code starts with Organization or Activity.
      String relatedObject="";
      String parentId=null;
      String parentIdAttribute = null;
      if(mTaskCode.startsWith("Organization"))
      {
        relatedObject="Organization";
        parentId = (String) AdfmfJavaUtilities.getELValue("#{applicationScope.chekInAccountId}");
      }
      if(mTaskCode.startsWith("Activity"))
      {
        relatedObject="Activity";
        parentId = (String) AdfmfJavaUtilities.getELValue("#{applicationScope.chekInActivityId}");
      }
      // To find out what attribute id must be set we need to find out related object id
      // from current task code. Say if TaskCode is Organization Field_Testing_TASK,
      // parent Object would be organization and we need to subtract Field_Testing_TASK to store Id
      // in appropriate appl scoped variable.
      if(mTaskCode.startsWith("Organization") || mTaskCode.startsWith("Activity"))
      {
        // String.replace removes every occurrence of each word, not only the prefix.
        // OrganizationField_Testing_TASK becomes Field_Testing_TASK, and that stripped code is
        // also the feature id used below.
        mTaskCode = mTaskCode.replace("Organization","");
        mTaskCode = mTaskCode.replace("Activity","");
        
        // Find out which attribute corresponds to parentId
        TypeLibrary typeLib = TypeLibrary.getInstance();
        if(null != typeLib)
        {  
          // The task's type is looked up as the stripped code plus Master, for example
          // Field_Testing_TASKMaster.
          TypeDefinition typeDef =  typeLib.getTypeDefinition(mTaskCode + "Master");
          if(null != typeDef)
          {
            AdfBCTypeDefinition adfbcDef = (AdfBCTypeDefinition)typeDef;
            Map<String,AdfBCQuery> queryMap = adfbcDef.getQueryMap();
            if(null != queryMap)
            {
               // The query named after the parent object, Organization or Activity, holds the
               // filter parameters. A missing type, query map, query or parameter list leaves
               // parentIdAttribute null.
               AdfBCQuery query = queryMap.get(relatedObject);
               if(null != query)
               {
                 ArrayList<AdfBCQueryParam> qbeParams = query.getQbeParams();
                 if(null != qbeParams)
                 {
                   // Only the first QBE parameter is read; its name is taken as the attribute that
                   // carries the parent id, so the list must hold at least one entry.
                   parentIdAttribute = qbeParams.get(0).getParamName();
                 }  
               }
            }
          }
        }
      }
      
      // Written even when null, so values left by an earlier custom task are overwritten.
      AdfmfJavaUtilities.setELValue("#{applicationScope.parentId}", parentId);
      AdfmfJavaUtilities.setELValue("#{applicationScope.parentObject}", relatedObject);
      AdfmfJavaUtilities.setELValue("#{applicationScope.parentIdAttribute}", parentIdAttribute);
      CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "applicationScope.parentId :: " + parentId);
      CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "applicationScope.parentObject :: " + relatedObject);
      CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "parentIdAttribute :: " + parentIdAttribute);
      CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "mTaskCode for Custom Task :: " + mTaskCode);
      customStoreVisitTask = Boolean.TRUE;
      // For a custom task the feature id is the task code itself, with any Organization or
      // Activity word removed.
      mFeatureId = mTaskCode;  
    }

    // In demo  mode need to append "Demo_" to feature name
    // to load the correspoding feature
    String demoMode = 
      (String) AdfmfJavaUtilities.getELValue("#{preferenceScope.application.isInDemoMode}");
    // Checked after the mapping, so the prefix applies to the final id; BulkShipmentDelivery
    // becomes Demo_BulkShipmentDelivery. Only the exact text true enables it.
    if(null != demoMode && demoMode.equals("true"))
    {
      mFeatureId = "Demo_"+mFeatureId;
    }     
    
    CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "Go To Feature :: " + mFeatureId);
    clearOrderBannerFields();

    try 
    {
      // Runs before callerFeature and CheckInTask are set and before the feature reset; an
      // exception from the save skips the reset and goes to the handlers below.
      if(implicitSaveOnShoppingCart)
      {
        AdfmfJavaUtilities.getELValue("#{bindings.implicitSaveOnShoppingCart.execute}");
      }
      // Marks this collection as the caller; launcherButtonAction and statusChangeListener clear
      // this value.
      AdfmfJavaUtilities.setELValue("#{applicationScope.callerFeature}", "__ORACO__StoreVisitTasksCollection_c");
      if(customStoreVisitTask)
      {
        AdfmfJavaUtilities.setELValue("#{applicationScope.CheckInTask}", Boolean.TRUE);
      }
      else
      {
        AdfmfJavaUtilities.setELValue("#{applicationScope.CheckInTask}", Boolean.FALSE);
      }
      // For a custom task, the code passed here is the stripped code, the same as the feature id.
      AppUtilBean.resetFeature(mFeatureId, true, mTaskId, mTaskCode);
    } 
    catch(AdfException ex)
    {
      // AdfException is caught before the general handler. Both handlers clear CheckInTask,
      // restore the task id and code that were selected on entry, and show the same alert. They
      // differ only in how they get the feature id for the alert.
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);  
      AdfmfJavaUtilities.setELValue("#{applicationScope.CheckInTask}", Boolean.FALSE);
      AdfmfJavaUtilities.setELValue("#{applicationScope.taskSelectedId}", selectedTaskId);
      AdfmfJavaUtilities.setELValue("#{applicationScope.taskSelectedCode}", selectedTaskCode);
      AdfmfContainerUtilities.invokeContainerJavaScriptFunction(FeatureContext.getCurrentFeatureId(), 
        "navigator.notification.alert", new Object[]{"Store visit task associated to this appointment is not valid. Please fix this associated task, and try again.",
      null, "", CommonUtilBean.getMessage("Action.OK3")});
    }
    catch(Exception ex)
    {
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);  
      AdfmfJavaUtilities.setELValue("#{applicationScope.CheckInTask}", Boolean.FALSE);
      AdfmfJavaUtilities.setELValue("#{applicationScope.taskSelectedId}", selectedTaskId);
      AdfmfJavaUtilities.setELValue("#{applicationScope.taskSelectedCode}", selectedTaskCode);
      AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(), 
        "navigator.notification.alert",new Object[]{"Store visit task associated to this appointment is not valid. Please fix this associated task, and try again.",
      null, "", CommonUtilBean.getMessage("Action.OK3")});
    }

    // Runs after success or a caught failure and collapses the recent-order and visit-history
    // sections; the early return for an already-selected task skips it.
    AdfmfJavaUtilities.setELValue("#{pageFlowScope.recentOrderExpanded}", null);
    AdfmfJavaUtilities.setELValue("#{pageFlowScope.visitHistExpanded}", null);
    
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }
  
  /**
   * Starts the task collection fresh from the launcher by clearing callerFeature and CheckInTask
   * before resetting to the __ORACO__StoreVisitTasksCollection_c feature.
   */
  public void launcherButtonAction(ActionEvent actionEvent)
  {
    final String LOG_METHOD = "launcherButtonAction()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    
    AdfmfJavaUtilities.setELValue("#{applicationScope.callerFeature}", null);
    AdfmfJavaUtilities.setELValue("#{applicationScope.CheckInTask}", Boolean.FALSE);
    AppUtilBean.resetNewFeatureAndDisableOldFeature("__ORACO__StoreVisitTasksCollection_c", AdfmfJavaUtilities.getFeatureId());
    
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }
  
  /**
   * Resets to the same feature as launcherButtonAction, but leaves callerFeature and CheckInTask
   * as they are.
   */
  public void gotoCheckInFeature(ActionEvent actionEvent)
  {
    final String LOG_METHOD = "gotoCheckInFeature()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    
    AppUtilBean.resetNewFeatureAndDisableOldFeature("__ORACO__StoreVisitTasksCollection_c", AdfmfJavaUtilities.getFeatureId());
    
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }  

  /**
   * Opens the order capture task by loading the cart task id and the STD_ORA_ORDER_CAPTURE code
   * into the page-flow values that gotoFeatureOption1 reads; the event it builds is not read
   * there.
   */
  public void gotoCartFeature() 
  {
    final String LOG_METHOD = "gotoCartFeature()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

    CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "In gotoCartFeature() method ...");
    // Set Task ids and codes for cart feature
    String cartTaskId = (String) AdfmfJavaUtilities.getELValue("#{applicationScope.cartTaskId}");
    AdfmfJavaUtilities.setELValue("#{pageFlowScope.TaskId}", cartTaskId);
    AdfmfJavaUtilities.setELValue("#{pageFlowScope.TaskCode}", "STD_ORA_ORDER_CAPTURE");
    
    // Goto feature
    this.gotoFeatureOption1(new ActionEvent());
    
    CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "Out gotoCartFeature() method ...");
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }
  
  /**
   * Action-listener form of gotoCartFeature; the event is not passed on.
   */
  public void gotoShoppingCartFeature(ActionEvent actionEvent) 
  {
    final String LOG_METHOD = "gotoShoppingCartFeature()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    this.gotoCartFeature();
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }
                  
  /**
   * Works like gotoCartFeature for the promotion task, using applicationScope.promoTaskId and
   * STD_ORA_PROMO_PRESENT.
   */
  public void gotoPromotionFeature() 
  {
    final String LOG_METHOD = "gotoPromotionFeature()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

    CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "In gotoPromotionFeature() method ...");
    // Set Task ids and codes for promotion feature
    String promoTaskId = 
      (String) AdfmfJavaUtilities.getELValue("#{applicationScope.promoTaskId}");
    AdfmfJavaUtilities.setELValue("#{pageFlowScope.TaskId}", promoTaskId);
    AdfmfJavaUtilities.setELValue("#{pageFlowScope.TaskCode}", "STD_ORA_PROMO_PRESENT");
    
    // Goto feature
    this.gotoFeatureOption1(new ActionEvent());
    
    CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "Out gotoPromotionFeature() method ...");
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }
  
  /**
   * Records a task status change and commits completed tasks for the activity through
   * AppointmentDataControl, with no reason. When the current task is complete, no task is in
   * progress and a next TaskCode is in the page flow, it clears callerFeature and opens that task
   * through gotoFeatureOption1.
   */
  public void statusChangeListener(ActionEvent actionEvent)
  {
    CommonLoggingUtils.logSevere(this.getClass(), "statusChangeListener", "Inside statusChangeListener method ... setting applicationScope.taskStatusChanged=TRUE");
    AdfmfJavaUtilities.setELValue("#{applicationScope.taskStatusChanged}", "TRUE");
    CommonLoggingUtils.logSevere(this.getClass(), "statusChangeListener", "Invoking commitCompletedTasks method ...");
    
    String taskProgress = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.taskProgress}");
    if(null == taskProgress)
    {
      // A missing progress flag counts as FALSE, which allows moving on to the next task.
      taskProgress = "FALSE";
    }
    CommonLoggingUtils.logSevere(this.getClass(), "statusChangeListener", "taskProgress: " + taskProgress);
    
    // Update task status : pageFlowScope.taskId, pageFlowScope.taskCode
    String taskId = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.taskId}");
    String taskCode = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.taskCode}");
    String taskActivityId = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.taskActivityId}");
    AppointmentDataControl appDC = new AppointmentDataControl();
    // A null reason is passed here, unlike taskReasonValueChange, which sends the chosen reason.
    appDC.commitCompletedTasks(taskActivityId, taskId, null);
   
    Boolean curTaskCompleted = (Boolean) AdfmfJavaUtilities.getELValue("#{pageFlowScope.curTaskCompleted}");
    CommonLoggingUtils.logSevere(this.getClass(), "statusChangeListener", "curTaskCompleted: " + curTaskCompleted);
    
    // Read with capital letters, so this is the TaskCode that gotoFeatureOption1 uses, a different
    // key from the lower-case taskCode read above.
    String nextTaskCode = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.TaskCode}");
    if(null != nextTaskCode && curTaskCompleted && "FALSE".equals(taskProgress))
    {
      CommonLoggingUtils.logSevere(this.getClass(), "statusChangeListener", "Invoking gotoFeatureOption1 method ... nextTaskCode: "  + nextTaskCode);
      AdfmfJavaUtilities.setELValue("#{applicationScope.callerFeature}", null);
      gotoFeatureOption1(null);
    }
  }
  
  /**
   * Handles a reason pick whose value is TaskId:Reason. It splits the value at the first colon and
   * commits completed tasks for applicationScope.activityId with that task id and reason. For
   * 1001:Damaged the task id is 1001 and the reason is Damaged, and a reason with further colons
   * keeps them. The value must contain a colon, and a null value commits nothing.
   */
  public void taskReasonValueChange(ValueChangeEvent valueChange)
  {
    CommonLoggingUtils.logSevere(this.getClass(), "taskReasonValueChange", "Entering taskReasonValueChange method ...");
    
    String taskReason = (String) valueChange.getNewValue(); // value is: TaskId:Reason
    
    System.out.println("Xxxxxxxxx raw taskReason: " + taskReason);
    
    String taskId = null;
    if(null != taskReason)
    {
      taskId = taskReason.substring(0, taskReason.indexOf(":"));  
      taskReason = taskReason.substring(taskReason.indexOf(":")+1, taskReason.length());  
      
      System.out.println("Xxxxxxxxx taskCode: " + taskId);
      System.out.println("Xxxxxxxxx taskReason: " + taskReason);
      
      String taskActivityId = (String) AdfmfJavaUtilities.getELValue("#{applicationScope.activityId}");
      AppointmentDataControl appDC = new AppointmentDataControl();
      appDC.commitCompletedTasks(taskActivityId, taskId, taskReason);
    }
    
    CommonLoggingUtils.logSevere(this.getClass(), "taskProgStatusChange", "Exiting taskReasonValueChange method ...");
  }
  
  /**
   * Moves applicationScope.parentAction into the page flow and then clears it, so a later call
   * finds null. It copies the check-in activity and account values into the page-flow keys for the
   * activity, party and parent account, and marks the flow as nested from MASTER.
   */
  public void SetParentAction()
  {
    String appScopeParentAction = 
      (String) AdfmfJavaUtilities.getELValue("#{applicationScope.parentAction}");   
      
    // The application scoped parentAction holds the feature navigated from;
    // move it to the pageFlowScope.
    AdfmfJavaUtilities.setELValue("#{pageFlowScope.parentAction}", appScopeParentAction);   
    AdfmfJavaUtilities.setELValue("#{applicationScope.parentAction}", null);  
    
    String activityId =
      (String) AdfmfJavaUtilities.getELValue("#{applicationScope.chekInActivityId}");
    String accountId = 
        (String) AdfmfJavaUtilities.getELValue("#{applicationScope.chekInAccountId}");
    String accountName = 
        (String) AdfmfJavaUtilities.getELValue("#{applicationScope.chekInAccountName}");
        
    // Assigning the values for activity id and party Id to the required pageflow scope variables.
    AdfmfJavaUtilities.setELValue("#{pageFlowScope.currentActivityId}", activityId);
    AdfmfJavaUtilities.setELValue("#{pageFlowScope.activityId}", activityId);
    AdfmfJavaUtilities.setELValue("#{pageFlowScope.parentActivityId}", activityId);
    AdfmfJavaUtilities.setELValue("#{pageFlowScope.partyId}", accountId);
    AdfmfJavaUtilities.setELValue("#{pageFlowScope.AccountId}", accountId);
    AdfmfJavaUtilities.setELValue("#{pageFlowScope.parentAccountId}", accountId);
    AdfmfJavaUtilities.setELValue("#{pageFlowScope.parentAccountName}", accountName);
    AdfmfJavaUtilities.setELValue("#{pageFlowScope.DisplayName}", accountName);
    AdfmfJavaUtilities.setELValue("#{pageFlowScope.NestedFromParent}", "MASTER");
  }
  
  /**
   * Returns the BackAction set by checkoutStoreVisit: empty when the finish-route popup was shown,
   * Back otherwise, or null if nothing set it in this page flow.
   */
  public String backAction()
  {
    String backAction = 
      (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.BackAction}");
    return backAction;
  }
  // Builds "key@value;key@value" defaults for creating an appointment from the current activity
  public void prepareDefaultValuesForCreateAppointment()
  {
    final String LOG_METHOD = "prepareDefaultValuesForCreateAppointment()";
    try{
      String mDefautParameter = null;
      // Only attributes that are neither null nor empty are added. A HashMap keeps no fixed order,
      // so the pairs may appear in any order in the result.
      HashMap<String,String> mDefaultParamsForCreateAppt = new HashMap<String,String>();
      AmxIteratorBinding ib =(AmxIteratorBinding)AdfmfJavaUtilities.getELValue("#{bindings.ActivityIterator}");
      ConcreteJavaMapObject object = (ConcreteJavaMapObject)ib.getCurrentRow();
      
      String mAccountName = (String)object.getAttribute("AccountName");
      if(null != mAccountName && !mAccountName.isEmpty())
      mDefaultParamsForCreateAppt.put("AccountName",mAccountName);
      
      String mAccountId = (String)object.getAttribute("AccountId");
      if(null != mAccountId && !mAccountId.isEmpty())
      mDefaultParamsForCreateAppt.put("AccountId",mAccountId);
      
      String mPrimaryContactName = (String)object.getAttribute("PrimaryContactName");
      if(null != mPrimaryContactName && !mPrimaryContactName.isEmpty())
      mDefaultParamsForCreateAppt.put("PrimaryContactName",mPrimaryContactName);
      
      String mPrimaryContactId = (String)object.getAttribute("PrimaryContactId");
      if(null != mPrimaryContactId && !mPrimaryContactId.isEmpty())
      mDefaultParamsForCreateAppt.put("PrimaryContactId",mPrimaryContactId);
      
      String mActivityStartDate = (String)object.getAttribute("ActivityStartDate");
      if(null != mActivityStartDate && !mActivityStartDate.isEmpty())
      mDefaultParamsForCreateAppt.put("ActivityStartDate",mActivityStartDate);
      
      String mActivityEndDate = (String)object.getAttribute("ActivityEndDate");
      if(null != mActivityEndDate && !mActivityEndDate.isEmpty())
      mDefaultParamsForCreateAppt.put("ActivityEndDate",mActivityEndDate);
      
      String mSubject = (String)object.getAttribute("Subject");
      if(null != mSubject && !mSubject.isEmpty())
      mDefaultParamsForCreateAppt.put("Subject",mSubject);
      
      String mLocation = (String)object.getAttribute("Location");
      if(null != mLocation && !mLocation.isEmpty())
      mDefaultParamsForCreateAppt.put("Location",mLocation);
      
      if(null != mDefaultParamsForCreateAppt && mDefaultParamsForCreateAppt.size()>0 )
      for (Map.Entry<String,String> entry : mDefaultParamsForCreateAppt.entrySet()) 
      {
      String mKey = entry.getKey();
      String mValue = entry.getValue();
      // The first pair starts the string and each later pair follows a semicolon. AccountId 100
      // and Subject Visit give AccountId@100;Subject@Visit, or the reverse order. With no usable
      // attributes the value stays null.
      if(null != mDefautParameter)
      mDefautParameter = mDefautParameter+";"+ mKey +"@"+mValue;
      else
      mDefautParameter = mKey+"@"+mValue;
      }
      // Null is stored when the current row had no usable attributes.
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.defaultParamsForCreateAppt}",mDefautParameter);
      } 
    catch(Exception e) 
    {
      // Any exception is logged and not rethrown; if it happens before the set above, the
      // page-flow value is left as it was.
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
    }
  }
  
  /**
   * Captures a retry count for the activity through AppointmentDataControl, first asking the
   * container for coordinates on Android, as checkOutFromTask does. The event is not read.
   */
  public void retryCountCapture(ActionEvent actionEvent)
  {
    final String LOG_METHOD = "retryCountCapture()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    
    // On Android, ask the container to populate the current coordinates
    if(CommonConstants.DEVICE_OS.toUpperCase().contains("ANDROID"))
    {
      AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(), "populateCoordinatesCordova", new Object[]{});
    }
    
    AppointmentDataControl appDC = new AppointmentDataControl();
    appDC.captureActivityRetryCount();
    }
  
    /**
     * No-argument form that passes null.
     */
    public void getRetryCountCapture()
    {
      retryCountCapture(null);
    }

  /**
   * Runnable that holds the record type, the record key and the target longitude and latitude
   * column names. When run, it writes the current device location there through
   * AppUtilBean.populateCurrentGeoLocation. It is static, so it keeps no reference to the bean.
   */
  static class GeoLocationThread implements Runnable
  {
    private String mShapeType;
    private String mPrimaryKey;
    private String longCol;
    private String latCol;
    
    public GeoLocationThread(String _mShapeType, String _mPrimaryKey, String _longCol, String _latCol) 
    {
      mShapeType = _mShapeType;
      mPrimaryKey = _mPrimaryKey;
      longCol = _longCol;
      latCol = _latCol;
    }

    @Override
    public void run() 
    {
      // Exceptions are caught so that none escapes the thread that runs this.
      try
      {
        AppUtilBean.populateCurrentGeoLocation(mShapeType, mPrimaryKey, longCol, latCol);
      } 
      catch(Exception e)  {}
    }
  }
  
}
