/*
 * Backs an order screen in a mobile app with helpers for binding expressions: picking lists,
 * filter and signature state kept in application scope, and turning selected inventory rows into
 * new order lines. The two add-inventory methods read the rows that other code stores in
 * applicationScope.listOfMultipleRows, build one new line per row and insert it at the head of the
 * given collection. Several getters return anonymous HashMaps whose get method is overridden, so
 * an expression can pass a key and get a computed value back. Most methods log entry and exit and
 * catch their own exceptions.
 */
package oracle.apps.crm.vertical.cg.ui.bean.__ORACO__OrderDSD_c;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.el.ELContext;
import javax.el.MethodExpression;

import oracle.adfmf.amx.event.ValueChangeEvent;
import oracle.adfmf.bindings.dbf.AmxIteratorBinding;
import oracle.adfmf.dc.bean.ConcreteJavaMapObject;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.javax.faces.model.SelectItem;
import oracle.adfmf.util.XliffResourceBundle;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.DateTimeUtil;
import oracle.apps.crm.vertical.cg.ui.utils.StringUtils;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.ui.bean.UserSettingsBean;
import oracle.apps.mobile.util.Utility;

import org.json.JSONObject;

public class __ORACO__OrderDSD_cBean {
 /**
  * Class object passed to each CommonLoggingUtils call so that log entries are tagged with this
  * bean.
  */
 private final Class LOG_CLASS = getClass(); 
  /**
   * Bundle that createInvoice reads its warning header and OK button labels from.
   */
  public static final ResourceBundle resourceBundle = XliffResourceBundle.getXliffResourceBundle("oracle.apps.crm.vertical.cg.resource.ConsumerGoodsMobileGenBundle");    
 
    public __ORACO__OrderDSD_cBean() {
    }
    
   
     /**
      * Builds a fresh array of three fixed code and label pairs on each call. The "NONE" code with
      * label "(none)" is the pair that addInventoryToReturnOrder writes into each new return line.
      * The try only adds constants, so the catch branch is not expected to run.
      */
     public SelectItem[] getConditionList() {
         String LOG_METHOD = "getConditionList()";

         CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

         List <SelectItem> conditionList = new ArrayList <SelectItem> (3);
       
         try {
             conditionList.add(new SelectItem("NONE", "(none)"));
             conditionList.add(new SelectItem("SELLABLE", "Sellable"));
             conditionList.add(new SelectItem("UNSELLABLE", "Unsellable"));
         }

         catch (Exception e) {
             CommonLoggingUtils.logException(getClass(), LOG_METHOD, e);
         }

         CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
         
         return conditionList.toArray(new SelectItem[conditionList.size()]);
        }

   
    /**
     * Returns "NONE" whatever row key is passed, so every row starts with no condition selected.
     */
    public String getSelectedCondition(String rowKey) {
      
      return "NONE" ;
    } 

    /**
     * The anonymous map ignores its own contents and sends each lookup to
     * getSelectedCondition(String). An expression indexing this map with a row key therefore gets
     * "NONE", and a key that is not a String throws ClassCastException.
     */
    public Map <Object, Object> getSelectedCondition() {
        return new HashMap <Object, Object> () {
               public Object get(Object key) {
                    return getSelectedCondition((String)key);
               }
        };
    }  
   
    /**
     * Records the chosen filter in applicationScope.OrderFilterValue only when the new value is
     * one of the two known names. Any other value leaves the previous filter in place. The
     * filterOrders binding is executed in every case, after the scope value is set, so it sees the
     * updated filter.
     */
    public void filterOrders(ValueChangeEvent vce) {
     if(vce.getNewValue().equals("Recent_Orders"))
         AdfmfJavaUtilities.setELValue("#{applicationScope.OrderFilterValue}","Recent_Orders");
       else if(vce.getNewValue().equals("Orders_Pending_Delivery"))
         AdfmfJavaUtilities.setELValue("#{applicationScope.OrderFilterValue}","Orders_Pending_Delivery");
       //call filterOrders operation
      MethodExpression  method = AdfmfJavaUtilities.getMethodExpression("#{bindings.filterOrders.execute}", null, new Class[0]); ELContext context = AdfmfJavaUtilities.getELContext(); method.invoke(context, (Object[])null );
        
    }
    
    
    /**
     * Clears the store manager, signature and signed date held in application scope so that a new
     * signing starts from empty values.
     */
    public void processParams() {
      
      AdfmfJavaUtilities.setELValue("#{applicationScope.storeManager}", null);
      AdfmfJavaUtilities.setELValue("#{applicationScope.Signature}", null);
      AdfmfJavaUtilities.setELValue("#{applicationScope.signedDate}", null);
      
    }
    
    /**
     * Sets the signed date only when a signature is present. The date is today with its time moved
     * to the minimum, formatted by DateTimeUtil. If formatting throws ParseException, the string
     * stays null and signedDate is written as null.
     */
    public void processSignDateParams(){
      String signature = (String) AdfmfJavaUtilities.getELValue("#{applicationScope.Signature}");
      if(null != signature){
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
     * Copies the current comments field into pageFlowScope.oldComment, keeping the value as it was
     * when this was called.
     */
    public void populateOldCommentVal() {

      String mOldComments = (String)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__Comments_c.inputValue}");
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.oldComment}", mOldComments);
    }
    
      /**
       * Each entry in bindings is expected to be a map holding an "inputValue" entry. If the key
       * is missing, the lookup is null and the NullPointerException is caught. A value that is not
       * a HashMap causes a ClassCastException that is also caught. In both cases the method logs
       * and returns null, so the order line receives null for that field.
       */
      private Object getValue(HashMap <Object, Object> bindings, String key){
      try{    
        

        HashMap <Object, Object> object = (HashMap)bindings.get(key);
            return object.get("inputValue");
      } catch(Exception e){
        CommonLoggingUtils.logException(LOG_CLASS,"getValue(bindings,key)",e);
        return null;
      }

    }
    
        /**
         * Turns every selected inventory row into a new return order line and returns the same
         * collection it was given, now extended.
         */
        public CollectionOfPersistenceObjects addInventoryToReturnOrder(CollectionOfPersistenceObjects returnOrderCollection) {

          String LOG_METHOD = "addInventoryToReturnOrder(CollectionOfPersistenceObjects)";

          CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

          try {
        
            List listOfSelectedInventory =
              (List)AdfmfJavaUtilities.getELValue("#{applicationScope.listOfMultipleRows}");
        
            // With no selection stored in application scope, the collection is returned unchanged.
            if (listOfSelectedInventory != null) {
          
              Iterator listOfSelectedInventoryIterator =
                listOfSelectedInventory.iterator();
          
              while (listOfSelectedInventoryIterator.hasNext()) {
    
                // This try is per row, so a row whose cast or field lookup fails is logged and
                // skipped while the remaining rows are still added.
                try {
                  HashMap <Object, Object> inventory =
                    (HashMap)listOfSelectedInventoryIterator.next();
    
                  HashMap <Object, Object> bindings =
                    (HashMap)inventory.get("bindings");
                     
                  // The line starts from an empty JSON object and is flagged as new, so every
                  // field comes from the puts below.
                  JSONObject empty = Utility.readJsonFromString("{}");

                    TypeLibrary tlib = TypeLibrary.getInstance();
                    PersistenceObject newOrderLine = new PersistenceObject(tlib.getTypeDefinition("__ORACO__OrderLineDSD_cReturn"),
                                                                         empty, Boolean.valueOf(true));
                    newOrderLine.setNewObject(true);
                
                    // The account id is read again for every row, so all lines built in one call
                    // share whatever applicationScope.inventoryAccountId holds.
                    String accountId = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
                                        
                    newOrderLine.put("__ORACO__Account_Id_c", accountId);
                    newOrderLine.put("__ORACO__Product_Id_c",
                                     getValue(bindings, "__ORACO__SKU_Id_c"));
                    newOrderLine.put("__ORACO__Product_c",
                                     getValue(bindings, "__ORACO__ProductName_c"));
                    newOrderLine.put("__ORACO__UOM_c",
                                     getValue(bindings, "__ORACO__UOMValue_c"));
                    // The list price is copied into the total, discounted and unit prices. That
                    // keeps the three consistent with the fixed quantity of 1 set below, before
                    // any discount.
                    newOrderLine.put("__ORACO__TotalPrice_c",
                                     getValue(bindings, "ListPrice"));
                    newOrderLine.put("__ORACO__DiscountedPrice_c",
                                     getValue(bindings, "ListPrice"));
                    newOrderLine.put("__ORACO__UnitPrice_c",
                                     getValue(bindings, "ListPrice"));
                    newOrderLine.put("__ORACO__LegalEntity_Id_c",
                                     getValue(bindings, "__ORACO__LegalEntity_Id_c"));
                  
                    // Fixed values for the line number, sequence and status fields, identical for
                    // every line added.
                    newOrderLine.put("__ORACO__OrderLineLN_c","1");
                    newOrderLine.put("__ORACO__OrderLineRN_c","1");
                    newOrderLine.put("__ORACO__OrderLineSS_c","TN1000");
                    newOrderLine.put("__ORACO__OrderLineSSN_c","1");
                    newOrderLine.put("__ORACO__Quantity_c",1);
                    
                    // The display meaning and the stored condition code are set as a pair,
                    // matching the NONE entry in getConditionList. conditionChange later updates
                    // both fields together.
                    newOrderLine.put("itemConditionVal","(none)");
                    newOrderLine.put("__ORACO__ProductCondition_c", "NONE");
                                                                                                                                          
                    // Each line is inserted at index 0, so the lines end up in reverse selection
                    // order. If rows A, B and C are selected, the collection begins C, B, A.
                    returnOrderCollection.add(0, newOrderLine);
                   
                } 
                catch (Exception e) {
                  CommonLoggingUtils.logException(LOG_CLASS,
                                                  "addInventoryToReturnOrder(CollectionOfPersistenceObjects)",
                                                  e);
                }
              }
            }
        } 
        catch (Exception e) {
          CommonLoggingUtils.logException(LOG_CLASS,
                                          "addInventoryToReturnOrder(CollectionOfPersistenceObjects)",
                                          e);
          // On an outer failure, such as listOfMultipleRows holding something that is not a List,
          // the collection is returned with whatever lines were already added. The finally block
          // still logs the exit.
          return returnOrderCollection;
        } 
        finally{
          CommonLoggingUtils.logMethodExit(LOG_CLASS,LOG_METHOD);
        }

          return returnOrderCollection;
      }
    
    
    
    public void getNothing() {
     
    }

    public void nothing(ValueChangeEvent valueChangeEvent) {
     
    }
    
    
    public void getConditionChange() {
     
    }
  
  
 /**
  * Works on the row the order line iterator currently points at, so that row must be current when
  * the value changes. The method unwraps the PersistenceObject behind the row and writes both the
  * condition code and its display meaning.
  */
 public void conditionChange(ValueChangeEvent valueChangeEvent) 
 {
        try {
          AmxIteratorBinding ib = (AmxIteratorBinding)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__OrderLineDSD_cIterator}");
          ConcreteJavaMapObject object = (ConcreteJavaMapObject)ib.getCurrentRow();
          PersistenceObject po = (PersistenceObject)object.getInstance();         
          po.putXXX("__ORACO__ProductCondition_c", valueChangeEvent.getNewValue());
         
          //set the itemCondition as the Lookup Meaning
          po.putXXX("itemConditionVal",getMeaningFromCode(valueChangeEvent.getNewValue().toString()));
          // The property change is fired by hand with an old value of "", so listeners showing
          // itemConditionVal are notified even though putXXX was used for the write.
          po.propertyChangeSupport.firePropertyChange("itemConditionVal", "",po.get("itemConditionVal")); 
        } 
        catch (Exception e) {
         // Any failure, such as a missing iterator or lookup list, is only printed. In that case
         // the row may already have its new code but an old meaning.
         e.printStackTrace();

        }
  
     }
    
    
    public void setNothing() {
     
    }
    
    /**
     * Same matching as getMeaningFromCode, but against the fixed list from getConditionList. A
     * code that matches no entry gives "".
     */
    private String getMeaningFromCode1(String code){     
     SelectItem[] conditionList =  getConditionList();
     
     for(SelectItem item:conditionList){
        if(item.getValue().equals(code)) 
          return item.getLabel();                      
      }
      return "";
    }
    
     /**
      * Expects pageFlowScope.OrderConditionLookupCodes to hold SelectItem entries. It returns the
      * label of the first entry whose value equals the code, or "" when none matches.
      */
     private String getMeaningFromCode(String code){ 
      List <SelectItem> conditionList =  (List)AdfmfJavaUtilities.getELValue("#{pageFlowScope.OrderConditionLookupCodes}");
     
     for(SelectItem item:conditionList){
       
        if(item.getValue().equals(code)) 
          return item.getLabel();                 
      }
      return "";
    }
    
    
    
     /**
      * Retreives user specific profile option ORACO_USE_SALES_PRODUCT set value.
      * @return true when profile is set as Y else false.
      */
     public boolean isOracoUserSalesProductSet() {
       // The profile string is read as name:value pairs ended by semicolons. For
       // "A:N;ORACO_USE_SALES_PRODUCT:y;", the value between the colon and the next ";" is "y".
       // Upper-cased, it becomes "Y", and the method returns true.
       String LOG_METHOD = "isOracoUserSalesProductSet()";
       CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD );
       try {
         UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();
         String userProfileOptions =
           (String)userSettingsBean.get("ProfileOptions");
         if (userProfileOptions != null &&
             userProfileOptions.contains("ORACO_USE_SALES_PRODUCT")) {
           int beginIndex =
             userProfileOptions.indexOf("ORACO_USE_SALES_PRODUCT:") +
             "ORACO_USE_SALES_PRODUCT:".length();
           // If no ";" follows the value, endIndex is -1 and substring throws. The exception is
           // caught, and the method falls through to return false.
           int endIndex = userProfileOptions.indexOf(";", beginIndex);
           String defaultString =
             userProfileOptions.substring(beginIndex, endIndex);
           defaultString = defaultString.toUpperCase();
           if ("Y".equals(defaultString)) {
             CommonLoggingUtils.logFinest(LOG_CLASS, LOG_METHOD , " ORACO_USE_SALES_PRODUCT Profile Value is Y ");             
             return true;
           }
         }
       } catch (Exception e) {
         CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD , e);         
       }
        // Reached when the option is absent, not Y, or could not be parsed, so false covers all
        // three cases.
        CommonLoggingUtils.logFinest(LOG_CLASS, LOG_METHOD , " ORACO_USE_SALES_PRODUCT Profile Value is N ");
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD );
       return false;
     } 


     /**
      * Returns the smaller of the ordered quantity and the spare quantity. For example, an order
      * of 5 with 3 spare gives 3. If either binding is null, unboxing throws, the exception is
      * caught and the result stays 0.
      */
     public Long getMaxDeliverQuantity() {

       String LOG_METHOD = "getMaxDeliverQuantity()";

       CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

       Integer maxQuantity = 0;

       try {         
              Integer orderQuantity = (Integer)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__Quantity_c.inputValue}");
              Integer spare = (Integer)AdfmfJavaUtilities.getELValue("#{bindings.spare.inputValue}");
              
              maxQuantity = Math.min(orderQuantity, spare);
             
       }
       catch (Exception e) {
           CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
       }

      CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
       return maxQuantity.longValue();
     }

    /**
     * Stores the chosen return reason in page flow scope, where it is kept independently of the
     * row being edited.
     */
    public void orderReasonValChange(ValueChangeEvent valueChangeEvent) {
      Object mNewVal = valueChangeEvent.getNewValue();      
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.OrderReturnReasonValue}", mNewVal);

    }
    /* Remove everything from the last "-" on to get the derived order number */
   
    public Map <Object, Object> getDerivedOrderNumber() {
      // Map wrapper so that an expression indexed by a record name receives the derived order
      // number.
      return new HashMap <Object, Object> () {
          public Object get(Object key)  {
               return getDerivedOrderNumber(key);
          }
      };
    }  
    
    /**
     * Cuts the name at its last hyphen. For example, "ORD-1001-2" gives "ORD-1001", and "ORD1001",
     * which has no hyphen, is returned unchanged. Null is passed through as null. A key that is
     * not a String throws ClassCastException.
     */
    public static Object getDerivedOrderNumber(Object recordName)  {   
      if (recordName == null)  {
         return recordName;
      }
      String sRecordName = (String) recordName;
      int index = sRecordName.lastIndexOf("-");
      if (index >= 0)  {
         sRecordName = sRecordName.substring(0, index);
      }
      return sRecordName;

    }
    
    /**
     * Same row-by-row build as addInventoryToReturnOrder, but it creates lines of the master line
     * type for an existing order. It adds the order id from page flow scope, sets a discount of
     * "0" and sets no condition fields.
     */
    public CollectionOfPersistenceObjects addInventoryToOrderEdit(CollectionOfPersistenceObjects pOrderLineEditCollection) {

      String LOG_METHOD = "addInventoryToOrderEdit(CollectionOfPersistenceObjects)";

      CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

      try {
    
        List listOfSelectedInventory =
          (List)AdfmfJavaUtilities.getELValue("#{applicationScope.listOfMultipleRows}");
    
        // Without a stored selection, the collection is returned as it was given.
        if (listOfSelectedInventory != null) {
      
          Iterator listOfSelectedInventoryIterator =
            listOfSelectedInventory.iterator();
      
          while (listOfSelectedInventoryIterator.hasNext()) {

            // Failures are handled per row, as in the return-order version, so a bad row is
            // skipped and the rest are still added.
            try {
              HashMap <Object, Object> inventory =
                (HashMap)listOfSelectedInventoryIterator.next();

              HashMap <Object, Object> bindings =
                (HashMap)inventory.get("bindings");
                 
              JSONObject empty = Utility.readJsonFromString("{}");

                TypeLibrary tlib = TypeLibrary.getInstance();
                PersistenceObject newOrderLine = new PersistenceObject(tlib.getTypeDefinition("__ORACO__OrderLineDSD_cMaster"),
                                                                     empty, Boolean.valueOf(true));
                newOrderLine.setNewObject(true);
            
                String accountId = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
                                    
                newOrderLine.put("__ORACO__Account_Id_c", accountId);
                // Each new line is tied to the order being edited through pageFlowScope.orderId,
                // which must be set before this is called.
                String orderId = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.orderId}");
                newOrderLine.put("__ORACO__Order_Id_c", orderId);
                newOrderLine.put("__ORACO__Product_Id_c",
                                 getValue(bindings, "__ORACO__SKU_Id_c"));
                newOrderLine.put("__ORACO__Product_c",
                                 getValue(bindings, "__ORACO__ProductName_c"));
                newOrderLine.put("__ORACO__UOM_c",
                                 getValue(bindings, "__ORACO__UOMValue_c"));
                newOrderLine.put("__ORACO__UnitPrice_c",
                                 getValue(bindings, "ListPrice"));
                newOrderLine.put("__ORACO__Quantity_c", 1);
                newOrderLine.put("__ORACO__TotalPrice_c",
                                 getValue(bindings, "ListPrice"));
                newOrderLine.put("__ORACO__DiscountedPrice_c",
                                 getValue(bindings, "ListPrice"));
                
                newOrderLine.put("__ORACO__Discount_c", "0");
                newOrderLine.put("__ORACO__OrderLineLN_c","1");
                newOrderLine.put("__ORACO__OrderLineRN_c","1");
                newOrderLine.put("__ORACO__OrderLineSS_c","TN1000");
                newOrderLine.put("__ORACO__OrderLineSSN_c","1");
                                                                                                                                      
                // Inserted at the head, so the newest lines come first in reverse selection order.
                pOrderLineEditCollection.add(0, newOrderLine);
               
            } catch (Exception e) {
                  CommonLoggingUtils.logException(LOG_CLASS,
                                                  "addInventoryToOrderEdit(CollectionOfPersistenceObjects)",
                                                  e);
                }
              }
            }
          } catch (Exception e) {
              CommonLoggingUtils.logException(LOG_CLASS,
                                              "addInventoryToOrderEdit(CollectionOfPersistenceObjects)",
                                              e);
             
            } finally {
              
              CommonLoggingUtils.logMethodExit(LOG_CLASS,
                                               "addInventoryToOrderEdit(CollectionOfPersistenceObjects)");
            }


            return pOrderLineEditCollection;
        }

        /**
         * Collects the product id of every line in the collection into a map keyed and valued by
         * that id. It then publishes the map as applicationScope.existingItemsList. Duplicate ids
         * collapse to one entry, and an empty collection publishes an empty map.
         */
        public void processSelectedProducts(CollectionOfPersistenceObjects pOrderLineCollection) {

          final String LOG_METHOD = "getCurrentCartIDs()";

          CommonLoggingUtils.logMethodEntry(this.getClass(), LOG_METHOD);
    
          try {
                        
            HashMap <String,String> existingMap = new HashMap <String,String>();
            PersistenceObject orderLine = null;
            for(int i =0; i < pOrderLineCollection.size();i++)
            {
              // If any element is not a PersistenceObject, the loop stops and the exception is
              // logged, and the scope value is not written on that call.
              orderLine = (PersistenceObject)pOrderLineCollection.get(i);
              String cartProductId = (String)orderLine.get("__ORACO__Product_Id_c");
                  
              CommonLoggingUtils.logFinest(this.getClass(), LOG_METHOD, " orderItemId is : "+ cartProductId);
              
              existingMap.put(cartProductId,cartProductId);
            }         
                        
            AdfmfJavaUtilities.setELValue("#{applicationScope.existingItemsList}", existingMap);                    
                                   
          }
          catch (Exception e) {
            CommonLoggingUtils.logException(this.getClass(), LOG_METHOD, e);
          }
    
          CommonLoggingUtils.logMethodExit(this.getClass(), LOG_METHOD);
         
        }
    
        /**
         * The alert text must be placed in view scope before the container's JavaScript popup
         * function runs, because the popup shows whatever alertContent holds.
         */
        public void showContainerErrorMessage(String errorMessage) {
         
          AdfmfJavaUtilities.setELValue("#{viewScope.alertContent}", errorMessage);
            AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(), "showAlertPopup2", new Object[] {});
        }
    
               
       
         public String createInvoice() {
         
           String LOG_METHOD = "createInvoice()";
         
           CommonLoggingUtils.logMethodEntry(LOG_CLASS,LOG_METHOD);
           // The product ids for containers are prepared first, because creating the invoice runs
           // after this step.
           MethodExpression methodPreSubmit = AdfmfJavaUtilities.getMethodExpression("#{bindings.getProdIdsForContainers.execute}", null, new Class[0]); 
           ELContext contextPreSubmit = AdfmfJavaUtilities.getELContext(); 
           methodPreSubmit.invoke(contextPreSubmit, (Object[])null );
          // The invoice operation is evaluated as a value expression, and its result is read as
          // the string "true" or "false".
          String retVal = (String)AdfmfJavaUtilities.getELValue("#{bindings.createInvoiceForOrder.execute}");
      
           
           // A "false" result in any letter case shows a native alert and returns an empty
           // outcome, so the page does not move on to the invoice.
           if(retVal.equalsIgnoreCase("false"))
           {
             CommonLoggingUtils.logSevere(LOG_CLASS,LOG_METHOD,"Error!!! Order could not be created");
            
             AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                       "navigator.notification.alert",new Object[] {                                                                                               
                                                                                                                    CommonUtilBean.getMessageFailSafe("ACO_INVOICE_ORDER"),
                                                                                                                    null,
                                                                                                                    resourceBundle.getString("Header.Warning1"), 
                                                                                                                    resourceBundle.getString("Action.OK3")
                                                                         });                                                                                                  
            return "";
           }
    // execute createContainerClassTxnRecords operation 
      MethodExpression method = AdfmfJavaUtilities.getMethodExpression("#{bindings.createContainerClassTxnRecords.execute}", null, new Class[0]); ELContext context = AdfmfJavaUtilities.getELContext(); method.invoke(context, (Object[])null );
           // The container transaction records are created only after the invoice succeeds. The
           // method then returns the outcome that navigates to the invoice.
           return "gotoInvoice";
         }

        /**
         * Sets a page flow flag that turns on store credit issuing for the rest of the flow.
         */
        public void enableStoreCreditIssue() {
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.storeCreditEnabled}", Boolean.TRUE);
        }

    /**
     * Map wrapper so EL can check whether a tax code value is non-zero.
     */    
    public Map <Object, Object> getTaxCodeValue() {
          // Map wrapper so that an expression can pass a tax value as the key and receive whether
          // it is non-zero.
          return new HashMap <Object, Object> () {
                 public Object get(Object key) {
                      return getTaxCodeValue(key);
                 }
          };
    }

    /**
    * @description  method to identifying the TaxCode value is '0' or not.  
    * @param taxValue
    * @return  boolean
    */
    public static boolean getTaxCodeValue(Object taxValue)  {   
      // Null or an empty string counts as zero and gives false. Otherwise the text is parsed as a
      // BigDecimal and compared numerically, so "0.00" gives false and "5" gives true. Text that
      // is not a number throws NumberFormatException.
      if (taxValue != null)  {
           String taxValueStr = taxValue.toString();
           if (!StringUtils.isEmpty(taxValueStr))  {
                BigDecimal taxVal = new BigDecimal(taxValueStr);
                if(taxVal.compareTo(BigDecimal.ZERO) != 0) {
                  return true;
                }
           }
      }
       return false;

    }

}
