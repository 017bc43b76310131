/*
 * Backs the shipment screens of a mobile app by reading and writing EL values in page-flow,
 * application and view scope and by running page bindings through EL method expressions. Choosing
 * a shipment stores the choice and reruns the shipment filter. Invoice creation runs a fixed chain
 * of bindings and returns a navigation outcome. The two toggle handlers flip an expand flag on the
 * matching list row and fire a property change. Static helpers keep a running container balance
 * per shipment in the offline cache's preference store under the key "Ship_Cont_Bal_" plus the id,
 * and the returnable-container check reads those same keys.
 */
package oracle.apps.crm.vertical.cg.ui.bean.__ORACO__ShipmentDSD_c;

import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

import javax.el.ELContext;
import javax.el.MethodExpression;

import oracle.adfmf.amx.event.ValueChangeEvent;
import oracle.adfmf.bindings.dbf.AmxIteratorBinding;
import oracle.adfmf.bindings.iterator.BasicIterator;
import oracle.adfmf.dc.bean.ConcreteJavaMapObject;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.java.beans.PropertyChangeSupport;
import oracle.adfmf.util.XliffResourceBundle;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.DateTimeUtil;
import oracle.apps.crm.vertical.cg.ui.utils.StringUtils;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.offline.cache.OfflineCache;

public class __ORACO__ShipmentDSD_cBean
{
  
  /**
   * Passed to every logging call so entries name this bean's class.
   */
  private final Class LOG_CLASS = getClass();
  private PropertyChangeSupport _propertyChangeSupport =
    new PropertyChangeSupport(this);
  
  /**
   * Shared by all instances; createInvoice reads the warning title and OK button label from it.
   */
  public final static ResourceBundle resourceBundle =
    XliffResourceBundle.getXliffResourceBundle("oracle.apps.crm.vertical.cg.resource.ConsumerGoodsMobileGenBundle");
    
  
  public __ORACO__ShipmentDSD_cBean()
  {
    super();
  }
  
  /**
   * Only the new value is used. A null new value changes nothing. Otherwise the selection is
   * stored before filterShipments runs, and the refresh flag is set to "Y" only after the filter
   * has run.
   */
  public void shipmentStatusChange(ValueChangeEvent vce)
  {
    String oldVal =(String) vce.getOldValue();
    String newVal =(String) vce.getNewValue(); 
    
    if (null != newVal) {
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.selectedShipment}", newVal);
      // Refresh Shipments
      MethodExpression  method =  AdfmfJavaUtilities.getMethodExpression("#{bindings.filterShipments.execute}", null, new Class[] {});
      ELContext context = AdfmfJavaUtilities.getELContext();
      method.invoke(context, null);
      // Set refresh flag
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.refresh}", "Y");
    }
  }
  
  /**
   * Must be called before the user edits the field, because it snapshots whatever the comments
   * binding holds at that moment.
   */
  public void populateOldCommentVal()
  {
    //Store the old comments value to be later used in validating the comment editing
      String mOldComments = (String) AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__Comments_c.inputValue}");  
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.oldComment}", mOldComments);
    
  }
  
  /**
   * Resets the three application-scope signature values (store manager, signature image, signed
   * date) to null, so a new capture starts empty and processSignDateParams has no stale signature
   * to see.
   */
  public void processParams()
  {
    Date todayDate = DateTimeUtil.setMinTime(new Date());
    String todayDateString = null;
    try {
      todayDateString = DateTimeUtil.datetimeToString(todayDate);
    } catch (ParseException e) {
      e.printStackTrace();
    } 
    AdfmfJavaUtilities.setELValue("#{applicationScope.storeManager}", null);
    AdfmfJavaUtilities.setELValue("#{applicationScope.Signature}", null);
    AdfmfJavaUtilities.setELValue("#{applicationScope.signedDate}", null);
    
  }

  /**
   * Stamps signedDate only once a signature exists in application scope. The date is today with
   * its time set to the minimum by DateTimeUtil. If formatting throws ParseException, the trace is
   * printed and signedDate is set to null.
   */
  public void processSignDateParams()
  {
    String signature = (String) AdfmfJavaUtilities.getELValue("#{applicationScope.Signature}");
    if (null != signature) {
      Date todayDate = DateTimeUtil.setMinTime(new Date());
      String todayDateString = null;
      try {
        todayDateString = DateTimeUtil.datetimeToString(todayDate);
      } catch (ParseException e) {
        e.printStackTrace();
      } 
      AdfmfJavaUtilities.setELValue("#{applicationScope.signedDate}", todayDateString);
    }
  }
  
  /**
   * The message reaches the popup only through viewScope.alertContent, because the JavaScript call
   * passes no arguments.
   */
  public void showContainerErrorMessage(String errorMessage)
  {

    AdfmfJavaUtilities.setELValue("#{viewScope.alertContent}", errorMessage);
    AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(), "showAlertPopup", new Object[]{ });

  }
  
  /**
   * The order matters: product ids for containers are gathered first, then the invoice is created.
   * The container transaction records and the status change run only if the invoice step did not
   * report "false". Failure returns an empty outcome, which keeps the user on the page, while
   * success returns "gotoInvoice".
   */
  public String createInvoice()
  {
    final String LOG_METHOD = "createInvoice()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    
    MethodExpression  methodTempValToContainersAttribute =  AdfmfJavaUtilities.getMethodExpression ("#{bindings.getProdIdsForContainers.execute}", null, new Class[] {});
    ELContext contextTempValToContainersAttribute = AdfmfJavaUtilities.getELContext();
    methodTempValToContainersAttribute.invoke(contextTempValToContainersAttribute, null);
           
    // Reading the execute expression runs the binding, and its result is cast to String. "false"
    // in any letter case marks failure.
    String retVal = (String)AdfmfJavaUtilities.getELValue("#{bindings.createInvoiceForShipment.execute}"); 
    
    if ( retVal.equalsIgnoreCase("false") ) {
      CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "Error!!! Order could not be created");
      
          // The arguments follow Cordova's notification.alert order: message, callback (none
          // here), title, and button label.
          AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                        "navigator.notification.alert",
                                                                        new Object[]{CommonUtilBean.getMessageFailSafe("ACO_INVOICE_SHIPMENT"),
                                                                        null, resourceBundle.getString("Header.Warning1"), resourceBundle.getString("Action.OK3")});
          
      return "";
    } 
    
    //Create Return Container Related Transactions 
    MethodExpression  method =  AdfmfJavaUtilities.getMethodExpression("#{bindings.createContainerClassTxnRecords.execute}", null, new Class[] {});
    ELContext context = AdfmfJavaUtilities.getELContext();
    method.invoke(context, null);
    
    //CHange the shipment status
    MethodExpression  methodChangeShipmentStatus =  AdfmfJavaUtilities.getMethodExpression("#{bindings.changeShipmentStatus.execute}", null, new Class[] {});
    ELContext contextFilterEngagements = AdfmfJavaUtilities.getELContext();
    methodChangeShipmentStatus.invoke(contextFilterEngagements, null);
    
    return "gotoInvoice";
  }
  
  /**
   * Searches the shipment iterator for the row whose "Id" equals itemKey.toString(), then negates
   * its "isExpand" flag. A String flag is parsed first, so "TRUE" becomes true and any other text
   * becomes false, which then flips to true. A null key or an unmatched id leaves every row
   * unchanged. The search leaves the iterator's current row on the match, or past the last row
   * when nothing matches. Any exception, for example a null flag failing the Boolean cast, is
   * logged and swallowed.
   */
  public void isExpanded(Object itemKey)
  {
    final String LOG_METHOD = "isExpanded()";
      try {
        PersistenceObject po = null;
        if (null != itemKey) { 
          AmxIteratorBinding ib =
            (AmxIteratorBinding)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__ShipmentDSD_cIterator}");
          BasicIterator iter = ib.getIterator();
          // Rewinds to the first row so that every row is checked. The loop moves on with next()
          // after each miss and is bounded by the total row count.
          iter.first();
          for (int i = 0; i < iter.getTotalRowCount(); i++) {
            ConcreteJavaMapObject object = 
              (ConcreteJavaMapObject)ib.getCurrentRow();
            PersistenceObject po1 = 
              (PersistenceObject)object.getInstance();
            if (po1.get("Id").equals(itemKey.toString())) {
              po = po1;
              break;
            }
            ib.getIterator().next();
          }
          
        }
        if (null != po) {
          Object oldIsExpanded = po.get("isExpand");

          if(oldIsExpanded instanceof String){
            oldIsExpanded = Boolean.parseBoolean((String)oldIsExpanded);
            }
            
            Boolean newIsExpanded = !((Boolean)oldIsExpanded);
            // The stored value and the fired event carry the same Boolean, so listeners see old
            // and new values that match what was written.
            po.putXXX("isExpand", newIsExpanded);
          // Fire property change event
            po.propertyChangeSupport.firePropertyChange("isExpand", oldIsExpanded, newIsExpanded);
            }
        }
          catch (Exception e) {
          CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
  }
  
  /**
   * Works the same way as isExpanded, but searches the order iterator and toggles "isOrderExpand".
   */
  public void isOrderExpanded(Object itemKey)
  {
    final String LOG_METHOD = "isOrderExpanded()";
      try {
        PersistenceObject po = null;
        if (null != itemKey) { 
          AmxIteratorBinding ib =
            (AmxIteratorBinding)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__OrderDSD_cIterator}");
          BasicIterator iter = ib.getIterator();
          iter.first();
          for (int i = 0; i < iter.getTotalRowCount(); i++) {
            ConcreteJavaMapObject object = 
              (ConcreteJavaMapObject)ib.getCurrentRow();
            PersistenceObject po1 = 
              (PersistenceObject)object.getInstance();
            if (po1.get("Id").equals(itemKey.toString())) {
              po = po1;
              break;
            }
            ib.getIterator().next();
          }
          
        }
        if (null != po) {
          Object oldIsExpanded = po.get("isOrderExpand");

          if(oldIsExpanded instanceof String){
            oldIsExpanded = Boolean.parseBoolean((String)oldIsExpanded);
            }
            
            Boolean newIsExpanded = !((Boolean)oldIsExpanded);
            po.putXXX("isOrderExpand", newIsExpanded);
          // Fire property change event
            po.propertyChangeSupport.firePropertyChange("isOrderExpand", oldIsExpanded, newIsExpanded);
            }
        }
          catch (Exception e) {
          CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
    }
    
   
       /**
        * Asks the container to run showContainerAlertPopup1 with no arguments. A failure is logged
        * and not rethrown.
        */
       public void showEditWarning()
       {
         final String LOG_METHOD = "showEditWarning()";
           try {
               
                 AdfmfContainerUtilities.invokeContainerJavaScriptFunction (AdfmfJavaUtilities.getFeatureId(),
                                "showContainerAlertPopup1", new Object[] {  });
             

           } catch (Exception e) {
             CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
           }
   
       }
 
        // Updates Shipment Container Balance
        public static void updateShipmentContBal(String shipmentId, Integer balance) {
          // Adds balance, which may be negative, to the stored value. A missing or blank
          // preference counts as 0. For example, a stored "3" with a balance of -2 saves "1". A
          // stored value that is not an integer throws NumberFormatException.
          Integer currBalanceInt = Integer.valueOf("0");
          Integer newBalanceInt = Integer.valueOf("0");
          OfflineCache offlineCache = new OfflineCache();       
          String currBalance =
          offlineCache.getPreference("Ship_Cont_Bal_" + shipmentId);
          if (!StringUtils.isEmptyTrim(currBalance))
            currBalanceInt = Integer.valueOf(currBalance);
          newBalanceInt = currBalanceInt + balance;
          // Saves Newly updated Shipment Balance
          offlineCache.addPreference("Ship_Cont_Bal_" + shipmentId, newBalanceInt.toString());          
        }
      
        //Determines if the given shipment Ids, order Ids have any returnable containers.
        public static boolean containsReturnableContainers(List<String> shipmentIds,
          List<String> orderIds) {
          // Returns true at the first balance strictly above 0. Blank, zero and negative balances
          // are skipped, and two empty lists give false. Shipment ids are checked before order
          // ids, and order ids are looked up under the same "Ship_Cont_Bal_" prefix.
          OfflineCache offlineCache = new OfflineCache();
          for (String currShipment : shipmentIds) {
            String currBalance = offlineCache.getPreference("Ship_Cont_Bal_" + currShipment);
            if (!StringUtils.isEmptyTrim(currBalance) && Integer.valueOf(currBalance) > 0)
              return true;
          }
      
          for (String currOrderId : orderIds) {
            String currBalance =
            offlineCache.getPreference("Ship_Cont_Bal_" + currOrderId);
            if (!StringUtils.isEmptyTrim(currBalance) && Integer.valueOf(currBalance) > 0)
              return true;
          }
          return false;
        }
        
     /**
      * Copies the new value as is, null included, into page-flow scope.
      */
     public void shipmentCancelReasonValChange(ValueChangeEvent valueChangeEvent) {
      Object mNewVal = valueChangeEvent.getNewValue();
                  
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.ShipmentCancelReasonValue}",mNewVal );
     }
  
  }
