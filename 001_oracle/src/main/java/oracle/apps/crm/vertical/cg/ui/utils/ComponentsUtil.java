/*
 * Backs mobile pages with helpers that link Java to the page's EL scopes, its data-control
 * bindings and container JavaScript functions. Most methods read state from pageFlowScope,
 * viewScope or applicationScope, execute a named binding through a MethodExpression, and write
 * results back to those scopes. Callers must therefore set keys such as masterListBindingKey,
 * keyAttribute and itemKey before the list-navigation methods run. The fetch, reload and map
 * methods re-locate the selected row through getRowKeyByItemKey, which scans the master iterator
 * for the row whose keyAttribute value equals pageFlowScope.itemKey. Several getters return
 * HashMaps whose get is overridden so pages can pass arguments through bracket lookups, and the
 * oldIndex field links selectedImage to pageChangeListener for film-strip paging.
 */
package oracle.apps.crm.vertical.cg.ui.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.el.ELContext;
import javax.el.MethodExpression;
import javax.el.ValueExpression;

import oracle.adf.model.datacontrols.device.DeviceManagerFactory;
import oracle.adfmf.amx.event.ActionEvent;
import oracle.adfmf.amx.event.FilmStripPageChangeEvent;
import oracle.adfmf.amx.event.ValueChangeEvent;
import oracle.adfmf.bindings.dbf.AmxIteratorBinding;
import oracle.adfmf.bindings.iterator.BasicIterator;
import oracle.adfmf.dc.bean.ConcreteJavaMapObject;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.framework.model.MafElContext;
import oracle.adfmf.javax.faces.model.SelectItem;
import oracle.adfmf.util.XliffResourceBundle;
import oracle.apps.crm.vertical.cg.ui.bean.attachment.AttachmentBean;
import oracle.apps.mobile.persistence.PersistenceObject;

public class ComponentsUtil {
    /**
     * Loaded once when the class initialises and shared by all instances; getSortOrderItems reads
     * its Ascending and Descending labels from it.
     */
    private static ResourceBundle resourceBundle =
        XliffResourceBundle.getXliffResourceBundle("oracle.apps.crm.mobile.ui.resourcebundle.ViewControllerBundle");  
 /**
  * Channel codes compared against applicationScope.outboundType, case-insensitively in CallPhone
  * and exactly in launchSmsApp, and passed as the first argument to the container's
  * launchDefaultApp function.
  */
 private static final String CHANNEL_TYPE_EMAIL = "EMAIL";
    private static final String CHANNEL_TYPE_CALL = "CALL";
    private static final String CHANNEL_TYPE_SMS = "SMS";
    private static final String CHANNEL_TYPE_TEXT = "TEXT";
    /**
     * Per-instance logging key taken from the runtime class, so a subclass logs under its own
     * name; it is passed to every CommonLoggingUtils call here.
     */
    private final Class LOG_CLASS = getClass();
    
    /**
     * Asks the container to run its showAlertPopup JavaScript function in the current feature with
     * no arguments; the action event is not read.
     */
    public void showAlertPopup (ActionEvent actionEvent) {

        AdfmfContainerUtilities.invokeContainerJavaScriptFunction (AdfmfJavaUtilities.getFeatureId () ,
                                                                   "showAlertPopup" , new Object[] { } );       
    }     
    

    /**
     * Wraps a bare expression in #{ } when it lacks the opening marker, then evaluates it through
     * the framework; the value is neither returned nor stored. For example viewScope.x becomes
     * #{viewScope.x}. Null or empty input does nothing.
     */
    public void getAsEL (String value) {
        if (value != null && value.length () > 0) {
            if (!value.startsWith ("#{")) {
                value = "#{" + value + "}";
            }
            AdfmfJavaUtilities.getELValue(value);
        }
    }
    
    /**
     * Returns the value wrapped as EL text without evaluating it. Unlike getAsEL it does not check
     * for an existing #{ prefix, so a.b gives #{a.b} and #{a.b} gives #{#{a.b}}. Null and empty
     * strings come back unchanged.
     */
    public String getAsELString (String value) {
        if (value != null) {
            if ((value.length () > 0)) {
                value = "#{" + value + "}";  
            }
        }
        return value;
    }

    /**
     * Maps null to the empty string so a page can bind the result without a null check; any other
     * value, including blank text, is returned as is.
     */
    public String getAsString(String value){
        
    if(value == null)
      return "";
    else
      return value;
  }
    
    /**
     * Shows the container popup registered under the id ParentBack, the same call getNoAction
     * makes conditionally.
     */
    public void nativeBack (ActionEvent actionEvent) {
        String BackId = "ParentBack";
        AdfmfContainerUtilities.invokeContainerJavaScriptFunction (AdfmfJavaUtilities.getFeatureId () ,
                                                                   "popupUtilsShowPopup" , new Object[] { BackId } );
    }
    
    /**
     * Always returns the empty string as its outcome, but first shows the ParentBack popup when
     * pageFlowScope.relatedFragment holds a non-empty value.
     */
    public String getNoAction(){
        String BackId = "ParentBack";
      // The cast expects a String or null; testing against the empty string first works with null
      // because "".equals(null) returns false rather than throwing.
      String relatedFragment = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.relatedFragment}");
       if(!"".equals(relatedFragment) && relatedFragment != null){
        AdfmfContainerUtilities.invokeContainerJavaScriptFunction (AdfmfJavaUtilities.getFeatureId () ,
                                                                   "popupUtilsShowPopup" , new Object[] { BackId } );          
      }return "";
  }
    
  /**
   * Constant empty outcome and no-op listeners, so a component can be bound to an action or
   * listener that has no effect.
   */
  public String getDoNothing(){return "";}
  
  public void doNothing(ActionEvent actionEvent){}

   public void doNothing(ValueChangeEvent actionEvent){}

   public void doSomething(ValueChangeEvent valueChangeEvent) {
       
       
   }
    
    /**
     * Rewinds the named iterator binding to its first row and refreshes it, then returns the
     * action argument unchanged for the caller to use as the outcome. The iterator argument must
     * name a binding that resolves to an AmxIteratorBinding under #{bindings.<name>}, because the
     * result is used without a null check.
     */
    public String resetRowAndCreate(String iterator, String action) {
        System.out.println("IG: Reached resetRowAndCreate with parameters: " + iterator + " " + action);
        ValueExpression vex =
            AdfmfJavaUtilities.getValueExpression("#{bindings." + iterator + "}", AmxIteratorBinding.class);
        AmxIteratorBinding objectIterator = (AmxIteratorBinding) vex.getValue(AdfmfJavaUtilities.getELContext());
        BasicIterator basicIterator = objectIterator.getIterator();
        // An empty iterator is left untouched; refresh(true) runs only after the index has been
        // reset to 0.
        if (basicIterator != null && basicIterator.hasNext()) {
            basicIterator.setCurrentIndex(0);
            basicIterator.refresh(true);
        }
        return action;
    }
  
    /**
     * Handles a tap on a master list row in three stages: try to open the row's attachment
     * natively, otherwise navigate by the outcome in viewScope.masterListItemAction, otherwise
     * execute the binding named in viewScope.masterListItemMethodAction. A pageFlowScope.disabled
     * value of y or Y blocks the navigation and the binding call, but not the attachment preview.
     */
    public void masterListItemAction(ActionEvent actionEvent) {

        String LOG_METHOD = "masterListItemAction()";
        CommonLoggingUtils.logMethodEntry (LOG_CLASS, LOG_METHOD);
        String action = null;
        // The value is kept only when present, so action stays null for the checks below; a
        // non-String value would fail the cast.
        Object actionEL = AdfmfJavaUtilities.getELValue("#{viewScope.masterListItemAction}");
        if (actionEL != null)
            action = (String) actionEL;
            
        String disabled = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.disabled}");
        // Read even when a navigation action exists; it is used only when the action is null or
        // blank.
        String methodAction = (String) AdfmfJavaUtilities.getELValue("#{viewScope.masterListItemMethodAction}");
        String mNavigatetoDetail = "Y";
        CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "Item Key :::" + AdfmfJavaUtilities.getELValue("#{pageFlowScope.itemKey}"));
        CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "Action ::: " + action);
        CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "listAction type :::" + AdfmfJavaUtilities.getELValue("#{pageFlowScope.actionType}"));
        
        // The preview helper returns N only when AttachmentBean.openAttachmentFileInNative
        // returned N; in every other case, including the Y default when no attachment page
        // matches, the normal navigation below runs.
        mNavigatetoDetail = openAttachmentInNativePreview();
        CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "Navigate To Detail :::"+mNavigatetoDetail);
        if("N".equals(mNavigatetoDetail)){
            CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "Opening Up Attachment in Native Preview");
            return;
        }
        else{
            CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "Navigating to Detail View with Action :: "+ action);
        }
        
        // Navigation wins over the method binding when both are set, and a blank or
        // whitespace-only action falls through to the method check. The outcome is handed to the
        // container's adf.mf.api.amx.doNavigation JavaScript function rather than returned.
        if (action != null && action.trim().length() > 0 && !"y".equalsIgnoreCase(disabled)) {
            AdfmfContainerUtilities.invokeContainerJavaScriptFunction (AdfmfJavaUtilities.getFeatureId () ,
                                                                       "adf.mf.api.amx.doNavigation" ,
                                                                       new Object[] { action } );
        } else if (methodAction != null && methodAction.trim().length() > 0 && !"y".equalsIgnoreCase(disabled)) {
            // Builds #{bindings.<methodAction>.execute}, so methodAction must name an operation
            // binding on the current page; for example ReloadList gives
            // #{bindings.ReloadList.execute}.
            MethodExpression invokeMethod =
                AdfmfJavaUtilities.getMethodExpression("#{bindings." + methodAction + ".execute}", null, new Class[] { });
            ELContext context = AdfmfJavaUtilities.getELContext();
            invokeMethod.invoke(context, null);
        }
        CommonLoggingUtils.logMethodExit (LOG_CLASS, LOG_METHOD);
    }

    /**
     * Passes the SMS channel and viewScope.personMobileNumber to the container's launchDefaultApp
     * function; nothing happens when the number is null or empty.
     */
    public void SendSMS(ActionEvent actionEvent) {
        String mLocation = (String) AdfmfJavaUtilities.getELValue("#{viewScope.personMobileNumber}");
        if (null != mLocation && !mLocation.isEmpty()) {
            AdfmfContainerUtilities.invokeContainerJavaScriptFunction (AdfmfJavaUtilities.getFeatureId () ,
                                                                       "launchDefaultApp" , new Object[] { CHANNEL_TYPE_SMS , mLocation } );
        }
    }

    //Get Contact Details - Contact Account Party Id from the outbound list
    private void getContactDetails(){
      // Read before the try block, so the cleanup at the end runs even when the lookup throws.
      Object doNotContact = AdfmfJavaUtilities.getELValue("#{viewScope.doNotContact}");
      // Any exception inside this block, including a failed cast or lookup, is swallowed and the
      // method continues to the cleanup.
      try {
          
          // String.valueOf turns a missing personId into the text "null", which the next check
          // treats as no contact.
          String contactId = String.valueOf(AdfmfJavaUtilities.getELValue("#{pageFlowScope.personId}")); 
          HashMap<String, PersistenceObject> contactDNCMap = new HashMap<String, PersistenceObject> ();
          if( !"null".equals(contactId)){
            // The cached map in applicationScope is keyed by person id; when it is absent or lacks
            // this id, the MobileDataControl method fetchContactDNCSettings is invoked with an
            // empty argument list.
            contactDNCMap = (HashMap)AdfmfJavaUtilities.getELValue("#{applicationScope.contactDNCMap}");
            if(  contactDNCMap == null || !contactDNCMap.containsKey(contactId)){
              AdfmfJavaUtilities.invokeDataControlMethod("MobileDataControl", null,   
                                               "fetchContactDNCSettings",                         
                                               new ArrayList<>(), null, null);
            }
            // When a cached entry exists, its AccountPartyId and AccountName attributes are copied
            // into pageFlowScope.
            PersistenceObject po = contactDNCMap.get(contactId);
            if (po != null){
              AdfmfJavaUtilities.setELValue("#{pageFlowScope.ContactAccountPartyId}", po.get("AccountPartyId"));
              AdfmfJavaUtilities.setELValue("#{pageFlowScope.ContactAccountName}", po.get("AccountName"));
            }
          }
      }catch(Exception e){}

      // When doNotContact is null or renders as empty text, the account fields in viewScope are
      // reset to empty strings.
      if(doNotContact == null || "".equals(doNotContact.toString())){
        //cleaning up
        AdfmfJavaUtilities.setELValue("#{viewScope.ContactAccountPartyId}","");
        AdfmfJavaUtilities.setELValue("#{viewScope.ContactAccountName}", "");
      }
    }

        /**
         * Builds the sort-direction choices: values asc and desc with labels from the resource
         * bundle, returned as an array of exactly two items.
         */
        public SelectItem[] getSortOrderItems() {
               List<SelectItem> tempOrderList = new ArrayList<SelectItem> ();
       
               tempOrderList.add (new SelectItem ("asc", resourceBundle.getString("Ascending")));
               tempOrderList.add (new SelectItem ("desc", resourceBundle.getString("Descending")));
               return tempOrderList.toArray (new SelectItem[tempOrderList.size ()]);
           }


    /**
     * Exposes getRenderValue(iterator, rowKey, renderEL) to EL, which resolves bracket lookups on
     * a map by calling get: #{bean.renderValue[a][b][c]} calls get(a) on the outer map, get(b) on
     * the map it returns and get(c) on the innermost one, which calls the three-argument method.
     * The maps hold no entries; only get is overridden, and each lookup builds fresh anonymous
     * maps that capture the earlier keys.
     */
    public Map<Object, Map<Object, Map<Object, Object>>> getRenderValue() {
        return new HashMap<Object, Map<Object, Map<Object, Object>>>() {
                @Override
                public Map<Object, Map<Object, Object>> get(final Object input1) {
                    return new HashMap<Object, Map<Object, Object>>() {
                        @Override
                        public Map<Object, Object> get(final Object input2) {
                            return new HashMap<Object, Object>() {
                                @Override
                                public Object get(final Object input3) {
                                    return getRenderValue(input1, input2, input3);
                                }
                            };
                        }
                    };
                }
            };
    }
      
    /**
     * Evaluates a row-relative visibility expression against one row of a list binding. Each row.
     * or row[ in renderEL is rewritten to point at the row held in the iterator's collection model
     * provider map under rowKey. Example: iterator OrderList, rowKey 7 and row.Status eq 'OPEN'
     * become #{bindings.OrderList.collectionModel.providerMap.get(7).Status eq 'OPEN'}.
     */
    public boolean getRenderValue(Object _iterator, Object _rowKey, Object _renderEL) {
            try {
                String renderELExpr = String.valueOf(_renderEL);
                String iterator = String.valueOf(_iterator);
                // A null row key or empty expression means show the component. A null iterator or
                // expression does not hit this test, because String.valueOf turns null into the
                // text "null".
                if (_rowKey == null || renderELExpr.isEmpty() || iterator.isEmpty()){
                    return true;
                }
                String replaceExpr =
                    "bindings." + iterator + ".collectionModel.providerMap.get(" + _rowKey + ")";
                // The substitution is plain text replacement of every occurrence, so any name in
                // the expression that contains row. or row[ is rewritten as well.
                String replacedEL =
                    renderELExpr.replace("row.", replaceExpr + ".").replace("row[", replaceExpr + "[");
                Object renderValue = AdfmfJavaUtilities.getELValue("#{" + replacedEL + "}");
                // Only a result whose text is true, ignoring case, gives true; null, false or any
                // other value gives false, while an exception during evaluation falls back to true
                // below.
                return Boolean.parseBoolean(String.valueOf(renderValue));
            } catch (Exception e) {
                e.printStackTrace();
                return true;
            }
        }
    
    /**
     * Same three-level lookup as getRenderValue, routed to getSubtabRenderValue.
     */
    public Map<Object, Map<Object, Map<Object, Object>>> getSubtabRenderValue() {
        return new HashMap<Object, Map<Object, Map<Object, Object>>>() {
                @Override
                public Map<Object, Map<Object, Object>> get(final Object input1) {
                    return new HashMap<Object, Map<Object, Object>>() {
                        @Override
                        public Map<Object, Object> get(final Object input2) {
                            return new HashMap<Object, Object>() {
                                @Override
                                public Object get(final Object input3) {
                                    return getSubtabRenderValue(input1, input2, input3);
                                }
                            };
                        }
                    };
                }
            };
    }

    /**
     * Counterpart of getRenderValue for expressions written against sub_row, with the same
     * defaults: true on a null row key, empty input or an exception, false for any result whose
     * text is not true. Example: sub_row.Name ne '' becomes
     * bindings.X.collectionModel.providerMap.get(k).Name ne '' for iterator X and key k.
     */
    public boolean getSubtabRenderValue(Object _iterator, Object _rowKey, Object _renderEL) {
        try {
            String renderELExpr = String.valueOf(_renderEL);
            String iterator = String.valueOf(_iterator);
            if (_rowKey == null || renderELExpr.isEmpty() || iterator.isEmpty()) {
                return true;
            }
            String replaceExpr = "bindings." + iterator + ".collectionModel.providerMap.get("+_rowKey+")";
            // Only sub_row. and sub_row[ are rewritten here; a plain row. reference is left
            // unchanged.
            String replacedEL = renderELExpr.replace("sub_row.", replaceExpr + ".").replace("sub_row[", replaceExpr + "[");
            Object renderValue = AdfmfJavaUtilities.getELValue("#{"+replacedEL+"}");
            return Boolean.parseBoolean(String.valueOf(renderValue));
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }
  
    /**
     * Shows the container popup registered under offlineActionDialog_button.
     */
    public void invokeOfflineActionDialog(ActionEvent actionEvent) {
        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(), 
                                                                  "popupUtilsShowPopup", 
                                                                  new Object[] { "offlineActionDialog_button" });
    }

    /**
     * Debug dump, to standard output between separator lines, of the pageFlowScope keys that the
     * list and detail flows share; an evaluation error is printed instead of thrown.
     */
    public void logPSValuse() {
        try {
        System.out.println("======================================");
        System.out.println("pageFlowScope.itemKey ::" + AdfmfJavaUtilities.getELValue("#{pageFlowScope.itemKey}"));
        System.out.println("pageFlowScope.newItemKey ::" +AdfmfJavaUtilities.getELValue("#{pageFlowScope.newItemKey}"));
        System.out.println("pageFlowScope.foreignKey ::" +AdfmfJavaUtilities.getELValue("#{pageFlowScope.foreignKey}"));
        System.out.println("pageFlowScope.row ::" + AdfmfJavaUtilities.getELValue("#{pageFlowScope.row}"));
        System.out.println("actionType ::" + AdfmfJavaUtilities.getELValue("#{pageFlowScope.actionType}"));
        System.out.println("rowKey ::" + AdfmfJavaUtilities.getELValue("#{pageFlowScope.rowKey}"));
        System.out.println("subtabRowKey ::" + AdfmfJavaUtilities.getELValue("#{pageFlowScope.subtabRowKey}"));
        
        System.out.println("pageFlowScope.parentDisplayName ::" + AdfmfJavaUtilities.getELValue("#{pageFlowScope.parentDisplayName}"));
        System.out.println("pageFlowScope.masterListItemSelectedIndex ::" + AdfmfJavaUtilities.getELValue("#{pageFlowScope.masterListItemSelectedIndex}"));
        System.out.println("defaultInParameters ::" + AdfmfJavaUtilities.getELValue("#{pageFlowScope.defaultInParameters}"));
        System.out.println("defaultInputParameters ::" + AdfmfJavaUtilities.getELValue("#{pageFlowScope.defaultInputParameters}"));
        System.out.println("createDefaultParams ::" + AdfmfJavaUtilities.getELValue("#{pageFlowScope.createDefaultParams}"));
        System.out.println("======================================");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

        /**
         * Same debug output for applicationScope.sliderPopupType only.
         */
        public void logPSValuesSliderBean() {
            try {
            System.out.println("======================================");
            System.out.println("applicationScope.sliderPopupType :: "+ AdfmfJavaUtilities.getELValue("#{applicationScope.sliderPopupType}"));
            System.out.println("======================================");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    
    /**
     * Moves the detail view to the next master row. It needs pageFlowScope.masterListBindingKey to
     * be non-empty and the list's collection model to have at least one selected row; otherwise
     * only the debug output runs. After the fetchNext binding executes, the row matching
     * pageFlowScope.itemKey is located again, stored in pageFlowScope.rowKey and applied through
     * setMasterDetailSelectedRow.
     */
    public void fetchNext(ActionEvent actionEvent) {
        try {
            System.out.println("pageFlowScope.itemKey ::" + AdfmfJavaUtilities.getELValue("#{pageFlowScope.itemKey}"));
            System.out.println("pageFlowScope.row ::" + AdfmfJavaUtilities.getELValue("#{pageFlowScope.row}"));
            System.out.println("actionType ::" + AdfmfJavaUtilities.getELValue("#{pageFlowScope.actionType}"));
            System.out.println("rowKey ::" + AdfmfJavaUtilities.getELValue("#{pageFlowScope.rowKey}"));
            System.out.println("keyAttribute ::" + AdfmfJavaUtilities.getELValue("#{pageFlowScope.keyAttribute}"));

            String masterListBindingKey =
                (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.masterListBindingKey}");
            String keyAttribute = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.keyAttribute}");

            System.out.println("masterListBindingKey ::" + masterListBindingKey);
            System.out.println("selected Row rowKey ::" +
                               AdfmfJavaUtilities.getELValue("#{bindings." + masterListBindingKey +
                                                             ".collectionModel.selectedRow}"));

            if (masterListBindingKey != null && masterListBindingKey.length() > 0) {
                // The selected-row value is cast to Object[]; a value of any other type raises
                // ClassCastException, which the outer catch prints.
                Object[] selectedRows =
                    (Object[]) AdfmfJavaUtilities.getELValue("#{bindings." + masterListBindingKey +
                                                             ".collectionModel.selectedRow}");
                if (selectedRows != null && selectedRows.length > 0) {
                    System.out.println("selecte Row " + selectedRows[0]);
                    System.out.println("row class" + selectedRows[0].getClass().getName());
                    AmxIteratorBinding ib =
                        (AmxIteratorBinding) AdfmfJavaUtilities.getELValue("#{bindings." +
                                                                           masterListBindingKey + "Iterator}");
                    if (ib != null) {
                        BasicIterator iterator = ib.getIterator();
                        System.out.println(" currnet Index" + iterator.getCurrentIndex() + "... total count ::" +
                                           iterator.getTotalRowCount());
                        int currentIndex = iterator.getCurrentIndex();
                        // When the current index equals the total row count minus one, nextSet is
                        // requested before fetchNext executes. Example: with 25 rows, index 24
                        // triggers nextSet and index 23 does not.
                        if(currentIndex == iterator.getTotalRowCount() - 1){
                            System.out.println("Last record of current set");
                            
                            iterator.nextSet();
                            
                        }
                    }
                    MethodExpression invokeMethod =
                        AdfmfJavaUtilities.getMethodExpression("#{bindings.fetchNext.execute}", null,
                                                               new Class[] { });
                    ELContext context = AdfmfJavaUtilities.getELContext();
                    invokeMethod.invoke(context, null);
                    // The scan runs after the binding call, so the stored key is that of the row
                    // whose key attribute matches pageFlowScope.itemKey after the move; when no
                    // row matches, rowKey and the selection are left as they were.
                    String rowKey = getRowKeyByItemKey(masterListBindingKey, keyAttribute);
                    if (rowKey != null) {
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.rowKey}", rowKey);
                        invokeMethod =
                            AdfmfJavaUtilities.getMethodExpression("#{bindings.setMasterDetailSelectedRow.execute}", null,
                                                                       new Class[] { });
                            invokeMethod.invoke(AdfmfJavaUtilities.getELContext(), null);
                        }

                    } 
                        }
                    }catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Previous-row counterpart of fetchNext with the same preconditions and the same relocation
     * through getRowKeyByItemKey; it executes the fetchPrev binding and has no nextSet step.
     */
    public void fetchPrev(ActionEvent actionEvent) {
            try {
                System.out.println("pageFlowScope.itemKey ::" +
                                   AdfmfJavaUtilities.getELValue("#{pageFlowScope.itemKey}"));
                System.out.println("pageFlowScope.row ::" + AdfmfJavaUtilities.getELValue("#{pageFlowScope.row}"));
                System.out.println("rowKey ::" + AdfmfJavaUtilities.getELValue("#{pageFlowScope.rowKey}"));
                System.out.println("keyAttribute ::" + AdfmfJavaUtilities.getELValue("#{pageFlowScope.keyAttribute}"));

                
                // The EL context is taken once here and reused for the fetchPrev call; the later
                // setMasterDetailSelectedRow call fetches it again.
                ELContext context = AdfmfJavaUtilities.getELContext();
                String masterListBindingKey =
                    (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.masterListBindingKey}");
                String keyAttribute = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.keyAttribute}");
                System.out.println("masterListBindingKey ::" + masterListBindingKey);
                System.out.println("selected Row rowKey ::" +
                                   AdfmfJavaUtilities.getELValue("#{bindings." + masterListBindingKey +
                                                                 ".collectionModel.selectedRow}"));

                if (masterListBindingKey != null && masterListBindingKey.length() > 0) {
                    Object[] selectedRows =
                        (Object[]) AdfmfJavaUtilities.getELValue("#{bindings." + masterListBindingKey +
                                                                 ".collectionModel.selectedRow}");
                    if (selectedRows != null && selectedRows.length > 0) {
                    System.out.println("selecte Row " + selectedRows[0]);
                        System.out.println("Selected row size " + selectedRows.length);
                    MethodExpression invokeMethod =
                        AdfmfJavaUtilities.getMethodExpression("#{bindings.fetchPrev.execute}", null,
                                                               new Class[] { });
                    invokeMethod.invoke(context, null);
                    
                    String rowKey = getRowKeyByItemKey(masterListBindingKey, keyAttribute);
                    if(rowKey != null){
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.rowKey}", rowKey);
                            invokeMethod =
                                AdfmfJavaUtilities.getMethodExpression("#{bindings.setMasterDetailSelectedRow.execute}",
                                                                       null, new Class[] { });
                            invokeMethod.invoke(AdfmfJavaUtilities.getELContext(), null);
                        }
                }

                    }
                }catch (Exception e) {
                e.printStackTrace();
            }
    }

    /**
     * Returns the key attribute of the row that next() yields from the iterator's current
     * position; null when either argument is null, the binding is absent or hasNext is false. The
     * row must be a PersistenceObject.
     */
    private String getNextRowKey(String selectedRowKey, String masterListBindingKey){
        String rowKey = null;
        if(selectedRowKey != null && masterListBindingKey != null){
            AmxIteratorBinding ib = (AmxIteratorBinding)AdfmfJavaUtilities.getELValue("#{bindings."+masterListBindingKey+"Iterator}");
            if(ib != null){
                BasicIterator iterator = ib.getIterator();
                System.out.println(" currnet Index" + iterator.getCurrentIndex());
                int currentIndex = iterator.getCurrentIndex();
                
                System.out.println("current row key ::: "+iterator.getCurrentRowKey());
                       if(iterator.hasNext()){
                         
                           PersistenceObject object = (PersistenceObject)iterator.next(); 
                           rowKey = (String)object.get("key");
                       }
            }
        }
        return rowKey;
    }
    
    /**
     * Counterpart of getNextRowKey using hasPrevious and previous(); selectedRowKey is only tested
     * for null and not otherwise read.
     */
    private String getPrevRowKey(String selectedRowKey, String masterListBindingKey){
        String rowKey = null;
        if(selectedRowKey != null && masterListBindingKey != null){
            AmxIteratorBinding ib = (AmxIteratorBinding)AdfmfJavaUtilities.getELValue("#{bindings."+masterListBindingKey+"Iterator}");
            if(ib != null){
                BasicIterator iterator = ib.getIterator();
                System.out.println(" currnet Index" + iterator.getCurrentIndex());
                int currentIndex = iterator.getCurrentIndex();
                
                System.out.println("current row key ::: "+iterator.getCurrentRowKey());
                       if(iterator.hasPrevious()){
                         
                           PersistenceObject object = (PersistenceObject)iterator.previous(); 
                           rowKey = (String)object.get("key");
                       }
            }
        }
        return rowKey;
    }
    
    /**
     * Linear scan of the master iterator for the row whose keyAttribute value equals
     * pageFlowScope.itemKey. On a match it makes that row current by index and by key and returns
     * the row's key attribute; otherwise it returns null. Rows must be PersistenceObject
     * instances.
     */
    private String getRowKeyByItemKey(String masterListBindingKey, String keyAttribute){
        String itemKey = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.itemKey}");
        System.out.println("Seleted itemKey ::: "+itemKey);
                    
        String selectedRowKey = null;
                    
        if (itemKey != null && itemKey != null){
                        AmxIteratorBinding ib =
                            (AmxIteratorBinding) AdfmfJavaUtilities.getELValue("#{bindings." + masterListBindingKey +
                                                                               "Iterator}");
                        if (ib != null) {
                            BasicIterator iterator = ib.getIterator();
                            System.out.println(" currnet Index" + iterator.getCurrentIndex());
                            int currentIndex = iterator.getCurrentIndex();
                            // The scan always starts from index 0, so the previous position is not
                            // restored; with no match, the iterator is left wherever the loop
                            // stopped.
                            iterator.setCurrentIndex(0);
             
                            PersistenceObject object = (PersistenceObject)iterator.first();
                            int index = 0;
                            // Example: rows with keyAttribute values A, B, C and itemKey B. A is
                            // compared at index 0, next() yields B at index 1, it matches, the
                            // current index becomes 1 and B's key is returned. With itemKey D,
                            // hasNext is false after C, object stays null and the loop ends.
                            do {
                               
                                if (object != null && itemKey.equals((String)object.get(keyAttribute))){
                                    selectedRowKey = (String)object.get("key");
                                        iterator.setCurrentIndex(index);
                                        iterator.setCurrentRowWithKey(selectedRowKey);
                                         break;
                                     }
                                 // Clearing object before advancing is what ends the loop: it
                                 // becomes non-null again only when hasNext allows another row.
                                 object = null;

                                if (iterator.hasNext()) {
                                    Object obj = iterator.next();
                                    object = (PersistenceObject)obj;
                                    index++;
                                    }
                                } while(object != null);
                         }
                    }
        System.out.println("Selected item rowKey ::" + selectedRowKey);
        return selectedRowKey;
    }
    
    /**
     * Pull-to-refresh handler: reloads the list through reloadList with the binding and key
     * attribute names held in pageFlowScope.
     */
    public void pullToRefresh(ActionEvent actionEvent) {
        String masterListBindingKey =
            (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.masterListBindingKey}");
        String keyAttribute = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.keyAttribute}");
        
        System.out.println("masterListBindingKey ::" + masterListBindingKey);
        System.out.println("keyAttribute ::" + keyAttribute);

        reloadList(masterListBindingKey, keyAttribute);

    }
    
    /**
     * Executes the page's reload binding, then reselects the row matching pageFlowScope.itemKey
     * and records its key in pageFlowScope.rowKey; errors are printed and do not reach the caller.
     */
    private void reloadList(String masterListBindingKey, String keyAttribute) {
        try {
            MethodExpression invokeMethod =
                AdfmfJavaUtilities.getMethodExpression("#{bindings.reload.execute}", null, new Class[] { });
            invokeMethod.invoke(AdfmfJavaUtilities.getELContext(), null);
            String rowKey = getRowKeyByItemKey(masterListBindingKey,keyAttribute);
            System.out.println("newRowKey :::" + rowKey);
            System.out.println("prevRowKey  ::" + AdfmfJavaUtilities.getELValue("#{pageFlowScope.rowKey}"));
            if (rowKey != null) {
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.rowKey}", rowKey);
                setSelectedRow(masterListBindingKey, rowKey);            
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Marks one row selected on the list's collection model as a one-element key array, then
     * executes the setCurrentRowWithKey binding; null or empty keys are ignored.
     */
    private void setSelectedRow(String masterListBindingKey, String rowKey) {
        System.out.println("rowKey ... setSelectedRow ::: " + rowKey);
        if (rowKey != null && rowKey.length() > 0) {
            String[] selectedRowKeys = { rowKey };
            AdfmfJavaUtilities.setELValue("#{bindings." + masterListBindingKey + ".collectionModel.selectedRow}", selectedRowKeys);
            MethodExpression invokeMethod =
                AdfmfJavaUtilities.getMethodExpression("#{bindings.setCurrentRowWithKey.execute}", null, new Class[] { });
            invokeMethod.invoke(AdfmfJavaUtilities.getELContext(), null); 
        }
    }

    /**
     * Reload path for search views: records the current index and the pre-reload total row count
     * under pageFlowScope.<masterTypeName>_totalRowCount, executes reloadSearch, then reselects a
     * row through selectRowInReloadList. Example: masterTypeName Account stores
     * pageFlowScope.Account_totalRowCount.
     */
    public void reloadSearch(String masterTypeName, String masterListBindingKey, String keyAttribute) {
        try {
            System.out.println("In reloadSearch :::");
            AmxIteratorBinding ib =
                (AmxIteratorBinding) AdfmfJavaUtilities.getELValue("#{bindings." + masterListBindingKey + "Iterator}");
            // Stays -1 when the iterator binding is missing; selectRowInReloadList then receives
            // the null binding as well and skips its index walk.
            int currentIndex = -1;
            if (ib != null) {
                BasicIterator iterator = ib.getIterator();
                System.out.println(" currnet Index" + iterator.getCurrentIndex());
                currentIndex = iterator.getCurrentIndex();
                AdfmfJavaUtilities.setELValue("#{pageFlowScope." + masterTypeName + "_totalRowCount}",
                                              iterator.getTotalRowCount());
                System.out.println(" total Row count" +
                                   AdfmfJavaUtilities.getELValue("#{pageFlowScope." + masterTypeName +
                                                                 "_totalRowCount}"));

            }
            MethodExpression invokeMethod =
                AdfmfJavaUtilities.getMethodExpression("#{bindings.reloadSearch.execute}", null, new Class[] { });
            invokeMethod.invoke(AdfmfJavaUtilities.getELContext(), null);
            
            selectRowInReloadList(currentIndex, masterListBindingKey, keyAttribute, ib);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reloads the master list while keeping the user's place. Search views go to reloadSearch.
     * Otherwise the index of the row matching pageFlowScope.itemKey, or the iterator's current
     * index when none matches, is captured before the reload binding runs and passed to
     * selectRowInReloadList.
     */
    public void reload(String masterTypeName, String masterListBindingKey, String keyAttribute) {
        try{
            // Only the exact text Search routes to reloadSearch, which keeps the current index
            // instead of looking up the item key.
            String viewType = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.viewType}");
            System.out.println("viewType  ::" + viewType);
            if (viewType != null && "Search".equals(viewType)) {
                reloadSearch(masterTypeName, masterListBindingKey, keyAttribute);
                return;
            }
        
            AmxIteratorBinding ib =
                (AmxIteratorBinding) AdfmfJavaUtilities.getELValue("#{bindings."+masterListBindingKey+"Iterator}");
            int currentIndex = -1;
            if(ib != null){
                BasicIterator iterator = ib.getIterator();
                System.out.println(" currnet Index"+iterator.getCurrentIndex());
                
                // This scan also makes the matching row current before the reload runs.
                String rowKey = getRowKeyByItemKey(masterListBindingKey,keyAttribute);
                if(rowKey != null){
                    try{
                        // A failure here is printed and leaves currentIndex at -1.
                        currentIndex = (int)iterator.getIndexFromKey(rowKey);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }else{
                currentIndex = iterator.getCurrentIndex();
                }
                System.out.println(" currnet Index here :::"+currentIndex);
                // The count stored is the one taken before the reload binding executes.
                AdfmfJavaUtilities.setELValue("#{pageFlowScope."+masterTypeName+"_totalRowCount}", iterator.getTotalRowCount());
                System.out.println(" total Row count"+AdfmfJavaUtilities.getELValue("#{pageFlowScope."+masterTypeName+"_totalRowCount}"));
                
            }
            MethodExpression invokeMethod =
                AdfmfJavaUtilities.getMethodExpression("#{bindings.reload.execute}", null, new Class[] { });
            invokeMethod.invoke(AdfmfJavaUtilities.getELContext(), null);
         
            
            selectRowInReloadList(currentIndex, masterListBindingKey, keyAttribute, ib);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Chooses the row to show after a list reload. The first choice is the row matching
     * pageFlowScope.itemKey; failing that, a true pageFlowScope.showCurrentItem only refetches the
     * detail; otherwise the row at currentIndex is used, or the last row when that index is out of
     * range, and its key attribute becomes the new itemKey. Apart from the showCurrentItem return,
     * it ends by executing fetchObjectDetail and, when pageFlowScope.currentRelatedObject is set,
     * fetchObjects<name>.
     */
    private void selectRowInReloadList(int currentIndex , String masterListBindingKey, String keyAttribute, AmxIteratorBinding ib ){

                // Both values are cast to Boolean, so each scope entry must be a Boolean or
                // absent.
                Boolean showCurrentItem = (Boolean) AdfmfJavaUtilities.getELValue("#{pageFlowScope.showCurrentItem}");
                Boolean offlineEnabled =
                    (Boolean) AdfmfJavaUtilities.getELValue("#{preferenceScope.application.applicationSettings.isOfflineEnabled}");

                System.out.println("showCurrentItem :::" + showCurrentItem);
                System.out.println("offlineEnabled :::" + offlineEnabled);
                //cleanup for online mode
                if (offlineEnabled != null && !offlineEnabled) {
                    // Only an explicit false for isOfflineEnabled clears the flag; a null setting
                    // leaves it as it was.
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.showCurrentItem}", false);
                }
                System.out.println("showCurrentItem after :::" +
                                   AdfmfJavaUtilities.getELValue("#{pageFlowScope.showCurrentItem}"));


                String rowKey = getRowKeyByItemKey(masterListBindingKey,keyAttribute);
                System.out.println("newRowKey :::" + rowKey);
                
                System.out.println("prevRowKey  ::"+AdfmfJavaUtilities.getELValue("#{pageFlowScope.rowKey}"));
                if(rowKey != null){
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.rowKey}", rowKey);
                setSelectedRow(masterListBindingKey, rowKey);
                }else{
        // With no matching row and showCurrentItem true, the detail binding runs and the method
        // returns early, skipping the related-object fetch at the end.
        if(showCurrentItem != null && showCurrentItem){
            MethodExpression invokeMethod = AdfmfJavaUtilities.getMethodExpression("#{bindings.fetchObjectDetail.execute}",
                                                           null, new Class[] { });
            invokeMethod.invoke(AdfmfJavaUtilities.getELContext(), null);
            return;
        }
                        
                        if(ib != null){
                            BasicIterator iterator = ib.getIterator();
                  // The walk below counts from index 0 up to currentIndex, keeping the
                  // PersistenceObject seen at each step so the row found can supply its key.
                  iterator.setCurrentIndex(0);
                              
                  boolean rowFound = false;
                            int index = 0;
                            PersistenceObject object = (PersistenceObject)iterator.first();
                            // Example: currentIndex 2 with 5 rows stops at index 2 holding the
                            // third row. currentIndex -1 or 5 with 3 rows never matches; index
                            // reaches 3, the loop ends holding the last row and the current index
                            // becomes 2. With 0 rows the body runs once, and currentIndex 0 still
                            // counts as found.
                            do{
                                
                                if(index == currentIndex ){           
                                    rowFound = true;
                   System.out.println("Index found... ");
                                    break;
                                }
                                index++;
                              if (iterator.hasNext()) {
                               object =(PersistenceObject)iterator.next();
                        
                              }
                            }while(!rowFound && index < iterator.getTotalRowCount());
                  
                            // A missed index selects index - 1, which is the last row the walk
                            // visited.
                            if(rowFound){
                                iterator.setCurrentIndex(currentIndex);
                            }else{
                                iterator.setCurrentIndex(index - 1);
                            } 


                            // object is null only when first() returned nothing, and then rowKey
                            // and itemKey are left untouched.
                            if (object != null) {
                                rowKey = (String)object.get("key");
                
                                System.out.println("newRowKey :::" + rowKey);
                                System.out.println("prevRowKey  ::" +AdfmfJavaUtilities.getELValue("#{pageFlowScope.rowKey}"));
                                
                                if(rowKey != null){
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.rowKey}", rowKey);
                        setSelectedRow(masterListBindingKey, rowKey);
                                }
                                // Rewrites itemKey to the chosen row's key attribute, so later
                                // getRowKeyByItemKey calls find this row.
                                AdfmfJavaUtilities.setELValue("#{pageFlowScope.itemKey}", object.get(keyAttribute));
                        }
                    }
                }
                
                MethodExpression invokeMethod = AdfmfJavaUtilities.getMethodExpression("#{bindings.fetchObjectDetail.execute}",
                                                                                       null, new Class[] { });
                invokeMethod.invoke(AdfmfJavaUtilities.getELContext(), null);
                String currentRelatedObject =
                    (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.currentRelatedObject}");
                // The related-object binding name is built from the scope value: Contacts gives
                // #{bindings.fetchObjectsContacts.execute}.
                if (currentRelatedObject != null && currentRelatedObject.length() > 0) {
                    MethodExpression relatedObjectMethod =
                        AdfmfJavaUtilities.getMethodExpression("#{bindings.fetchObjects" + currentRelatedObject +
                                                        ".execute}", null, new Class[] { });
                relatedObjectMethod.invoke(AdfmfJavaUtilities.getELContext(), null);

                }

        
        
    }
    
    /**
     * Same index capture as reload, but no reload binding is executed before selectRowInReloadList
     * runs.
     */
    public void selectRowInRefreshList(String masterTypeName, String masterListBindingKey, String keyAttribute){
        try {
            AmxIteratorBinding ib =
                (AmxIteratorBinding) AdfmfJavaUtilities.getELValue("#{bindings." + masterListBindingKey + "Iterator}");
            int currentIndex = -1;
            if (ib != null) {
                BasicIterator iterator = ib.getIterator();
                System.out.println(" currnet Index" + iterator.getCurrentIndex());
                
                String rowKey = getRowKeyByItemKey(masterListBindingKey,keyAttribute);
                if(rowKey != null){
                    try{
                        currentIndex = (int)iterator.getIndexFromKey(rowKey);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }else{
                currentIndex = iterator.getCurrentIndex();
                }
                System.out.println(" currnet Index here :::"+currentIndex);
                AdfmfJavaUtilities.setELValue("#{pageFlowScope."+masterTypeName+"_totalRowCount}", iterator.getTotalRowCount());
                System.out.println(" total Row count"+AdfmfJavaUtilities.getELValue("#{pageFlowScope."+masterTypeName+"_totalRowCount}"));

            }
            selectRowInReloadList(currentIndex, masterListBindingKey, keyAttribute, ib);
            // Set after selectRowInReloadList, so the flag is read there with its incoming value
            // and cleared only for later calls.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.showCurrentItem}", false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Identifier of the feature the calling page runs in, the same value every container
     * JavaScript call here uses.
     */
    public String getCurrentFeatureId() {
        return AdfmfJavaUtilities.getFeatureId();
    }

    /**
     * Returns the outcome for logging an outbound action, after setting pageFlowScope.actionType
     * to TaskCreateLogOutbound. Devices whose reported screen diagonal is above 6 take the tablet
     * rules below; all others get TaskCreateLogOutbound.
     */
    public String logOutBoundAction() {
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.actionType}", "TaskCreateLogOutbound"); 
        String selectedTabAction = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.footerCurSelectedId}");
        // On tablets, a selected footer tab other than Detail gives <tab>SubtabAction when
        // relatedTypeName or childTypeName is set, for example Contacts gives
        // ContactsSubtabAction, and the default otherwise. No tab, an empty tab or Detail uses
        // pageFlowScope.logOutboundActionParam when present.
        if(DeviceManagerFactory.getDeviceManager().getScreenDiagonalSize() > 6){
                //tablet 
                   if(null != selectedTabAction && !"".equals(selectedTabAction) && !"Detail".equalsIgnoreCase(selectedTabAction)) {
                       if(null != selectedTabAction &&
                              (null != AdfmfJavaUtilities.getELValue("#{pageFlowScope.relatedTypeName}") 
                               || null != AdfmfJavaUtilities.getELValue("#{pageFlowScope.childTypeName}"))) {
                          selectedTabAction = selectedTabAction+"SubtabAction";
                      }else {
                          selectedTabAction = "TaskCreateLogOutbound";    
                      }
                   }else{
                    // Only null falls back to the default outcome; an empty parameter is returned
                    // as is.
                    String actionParam = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.logOutboundActionParam}");
                    if(null != actionParam){
                      selectedTabAction = actionParam;
                    }else{
                      selectedTabAction = "TaskCreateLogOutbound";
                    }  
                   }
        }else{
            //phone
           selectedTabAction = "TaskCreateLogOutbound";
        }
        return selectedTabAction ;
    }
  
    /**
     * Map-view counterpart of fetchNext: with a master list binding and a selected row, it
     * executes nearbyFetchNext and stores the matching row key in both viewScope.selectedRow and
     * pageFlowScope.rowKey.
     */
    public void mapFetchNext(ActionEvent actionEvent) {
        try {
            System.out.println("pageFlowScope.itemKey ::" + AdfmfJavaUtilities.getELValue("#{pageFlowScope.itemKey}"));
            System.out.println("rowKey ::" + AdfmfJavaUtilities.getELValue("#{pageFlowScope.rowKey}"));
            System.out.println("keyAttribute ::" + AdfmfJavaUtilities.getELValue("#{pageFlowScope.keyAttribute}"));
            
            ELContext context = AdfmfJavaUtilities.getELContext();
            String masterListBindingKey =
                (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.masterListBindingKey}");
            String keyAttribute = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.keyAttribute}");
            
            System.out.println("masterListBindingKey ::"+masterListBindingKey);
            System.out.println("selected Row rowKey ::"+AdfmfJavaUtilities.getELValue("#{bindings."+masterListBindingKey+".collectionModel.selectedRow}"));
            
            if(masterListBindingKey != null && masterListBindingKey.length() > 0){
                Object[] selectedRows = (Object[])AdfmfJavaUtilities.getELValue("#{bindings."+masterListBindingKey+".collectionModel.selectedRow}");
                if(selectedRows != null && selectedRows.length > 0){
                    System.out.println("selecte Row "+selectedRows[0]);
                    System.out.println("Selected row size "+selectedRows.length);
                    
                    MethodExpression invokeMethod =
                        AdfmfJavaUtilities.getMethodExpression("#{bindings.nearbyFetchNext.execute}", null,
                                                               new Class[] {});
                    invokeMethod.invoke(context, null);
                    String mapRowKey = getRowKeyByItemKey(masterListBindingKey, keyAttribute);
                    if (mapRowKey != null) {
                        AdfmfJavaUtilities.setELValue("#{viewScope.selectedRow}", mapRowKey);
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.rowKey}", mapRowKey);
                    }
                   
                }
            }
        }catch(Exception e){
            e.printStackTrace();        
        }
    }
    
    /**
     * Previous-item counterpart of mapFetchNext using the nearbyFetchPrev binding; the same
     * preconditions and stored keys apply.
     */
    public void mapFetchPrev(ActionEvent actionEvent) {
        try {
            System.out.println("pageFlowScope.itemKey ::" + AdfmfJavaUtilities.getELValue("#{pageFlowScope.itemKey}"));
            System.out.println("pageFlowScope.row ::" + AdfmfJavaUtilities.getELValue("#{pageFlowScope.row}"));
            System.out.println("rowKey ::" + AdfmfJavaUtilities.getELValue("#{pageFlowScope.rowKey}"));
            System.out.println("keyAttribute ::" + AdfmfJavaUtilities.getELValue("#{pageFlowScope.keyAttribute}"));

            ELContext context = AdfmfJavaUtilities.getELContext();
            String masterListBindingKey =
                (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.masterListBindingKey}");
            String keyAttribute = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.keyAttribute}");
            System.out.println("masterListBindingKey ::"+masterListBindingKey);
            System.out.println("selected Row rowKey ::"+AdfmfJavaUtilities.getELValue("#{bindings."+masterListBindingKey+".collectionModel.selectedRow}"));
  
            if(masterListBindingKey != null && masterListBindingKey.length() > 0){
                Object[] selectedRows = (Object[])AdfmfJavaUtilities.getELValue("#{bindings."+masterListBindingKey+".collectionModel.selectedRow}");
                if(selectedRows != null && selectedRows.length > 0){
                    System.out.println("selecte Row "+selectedRows[0]);
                        System.out.println("Selected row size "+selectedRows.length);
                    MethodExpression invokeMethod =
                        AdfmfJavaUtilities.getMethodExpression("#{bindings.nearbyFetchPrev.execute}", null,
                                                               new Class[] {});
                    invokeMethod.invoke(context, null);

                    String mapRowKey = getRowKeyByItemKey(masterListBindingKey, keyAttribute);
                    if (mapRowKey != null) {
                        AdfmfJavaUtilities.setELValue("#{viewScope.selectedRow}", mapRowKey);
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.rowKey}", mapRowKey);
                    }
                }
            }    
        }catch(Exception e){
            e.printStackTrace();        
        }
    }

  /**
   * The four navigation helpers only call the container functions portraitShowNav,
   * portraitHideNav, landscapeShowNav and landscapeHideNav; hideNavPortraitMode takes no event, so
   * masterListItemActionTab can call it directly.
   */
  public void showNavPortraitMode(ActionEvent actionEvent)
  {
      AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),"portraitShowNav", new Object[]{});
  }
  
  public void hideNavPortraitMode()
  {
      AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),"portraitHideNav", new Object[]{});
  }  
  
  public void showNavLandscapeMode(ActionEvent actionEvent)
  {
      AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),"landscapeShowNav", new Object[]{});
  }
  
  public void hideNavLandscapeMode(ActionEvent actionEvent)
  {
      AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),"landscapeHideNav", new Object[]{});
  }
    
    /**
     * Variant of masterListItemAction that also hides the portrait navigation panel when a method
     * action applies. The values are read again after the call, so the panel is hidden even when
     * that call returned early after opening an attachment.
     */
    public void masterListItemActionTab(ActionEvent event) {
        masterListItemAction(event);
        
        String disabled = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.disabled}");
        String methodAction = (String)AdfmfJavaUtilities.getELValue("#{viewScope.masterListItemMethodAction}");
        
        if(methodAction != null && methodAction.trim().length() > 0 && !"y".equalsIgnoreCase(disabled)){
            hideNavPortraitMode();
        }
    }
    
    /**
     * Executes nearbyReload and, when pageFlowScope.itemKey is set, also refetches the detail and
     * re-locates the row, storing its key in viewScope.selectedRow and pageFlowScope.rowKey. The
     * masterTypeName argument is not read.
     */
    public void reloadNearby( String masterTypeName, String masterListBindingKey,
                      String keyAttribute) {
        try{
            System.out.println("reloadNearby --------------");
            MethodExpression invokeMethod =
                AdfmfJavaUtilities.getMethodExpression("#{bindings.nearbyReload.execute}", null,
                                                       new Class[] { });
            invokeMethod.invoke(AdfmfJavaUtilities.getELContext(), null);

            String itemKey = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.itemKey}");
            // Without an item key only the nearby list is reloaded and no row is selected.
            if(itemKey != null){
                //fetch detail
                MethodExpression invokeMethodDetail =
                    AdfmfJavaUtilities.getMethodExpression("#{bindings.fetchObjectDetail.execute}", null,
                                                           new Class[] { });
                invokeMethodDetail.invoke(AdfmfJavaUtilities.getELContext(), null);

                String mapRowKey = getRowKeyByItemKey(masterListBindingKey, keyAttribute);
                if (mapRowKey != null) {
                    AdfmfJavaUtilities.setELValue("#{viewScope.selectedRow}",mapRowKey);
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.rowKey}", mapRowKey);
                }
            }
            
            System.out.println("reloadNearby end--------------");
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns the text of whatever the container's gridItemWidth function returns; the call must
     * return a value, because toString is called on it directly.
     */
    public String getGridItemWidth() {
        Object object =  AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),"gridItemWidth", new Object[]{});
        System.out.println(object);
        return object.toString();
    }

   
    /**
     * Height counterpart of getGridItemWidth, with the same need for a returned value.
     */
    public String getGridItemHeight() {
        Object object =  AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),"gridItemHeight", new Object[]{});
        System.out.println(object);
        return object.toString();
    }
  
    /**
     * Width for the map's navigation search field: 31% of the available width in landscape (width
     * greater than height), 41% in portrait, minus 45. Example: 1000 by 800 gives 310 - 45 = 265,
     * and 800 by 1000 gives 328 - 45 = 283. The result is the EL value's text, so it may carry a
     * decimal part.
     */
    public String getMapNavSearchWidth(){
         System.out.println("========= Nav Search Width (start) =====");
         String expr = "#{(deviceScope.hardware.screen.availableWidth gt deviceScope.hardware.screen.availableHeight? deviceScope.hardware.screen.availableWidth*.31 : deviceScope.hardware.screen.availableWidth*0.41)-45}";
         Object w = AdfmfJavaUtilities.getELValue(expr);
         String ws = String.valueOf(w);
         System.out.println("Nav Search Width : " + ws);
         System.out.println("========= Nav Search Width (end) =====");
         return ws;
      }
    
    /**
     * Same formula as getMapNavSearchWidth, minus 14 instead of 45, so the message bar comes out
     * 31 units wider; 1000 by 800 gives 296.
     */
    public String getMapMessageBarWidth(){
        System.out.println("========= Nav Message Width (start) =====");
        String expr = "#{(deviceScope.hardware.screen.availableWidth gt deviceScope.hardware.screen.availableHeight? deviceScope.hardware.screen.availableWidth*.31 : deviceScope.hardware.screen.availableWidth*0.41)-14}";
        Object w = AdfmfJavaUtilities.getELValue(expr);
        String ws = String.valueOf(w);
        System.out.println("Nav Message Width : " + ws);
        System.out.println("========= Nav Message Width (end) =====");
        return ws;
     }
   
    /**
     * Film-strip position recorded by selectedImage and updated by pageChangeListener; -1 means no
     * image has been selected yet, and page changes are then only recorded, not acted on.
     */
    int oldIndex = -1;
    /**
     * Records the current index of AttachmentIterator so the next film-strip page change can tell
     * its direction; the binding must exist on the page.
     */
    public void selectedImage(ActionEvent actionEvent) {
        
        AmxIteratorBinding ib =    
        (AmxIteratorBinding) AdfmfJavaUtilities.getELValue("#{bindings.AttachmentIterator}");
        BasicIterator iterator = ib.getIterator();
        oldIndex = iterator.getCurrentIndex();
    }

    /**
     * Keeps AttachmentIterator in step with the film strip by executing NextAttachment or
     * PreviousAttachment once per page moved. Example: oldIndex 1 and page 3 runs NextAttachment
     * twice; 3 to 0 runs PreviousAttachment three times.
     */
    public void pageChangeListener(FilmStripPageChangeEvent pageChangeEvent) {
        
        try{
        
          // The page now displayed; its difference from oldIndex gives the direction and the
          // number of steps.
          int newIndex = pageChangeEvent.getDisplayedPageIndex();    
          String methodBinding = null;
          AmxIteratorBinding ib =
                (AmxIteratorBinding) AdfmfJavaUtilities.getELValue("#{bindings.AttachmentIterator}");
          BasicIterator iterator = ib.getIterator();
          
  
          if( oldIndex != -1 && oldIndex < newIndex ){
          System.out.println("+++++ Swipe right ++++");
            // hasNext and hasPrevious are checked once, before the first step, not before each
            // repeated call.
            if(iterator.hasNext()){
              methodBinding = "#{bindings.NextAttachment.execute}";
            }
          }else if(oldIndex != -1 && oldIndex > newIndex){
            System.out.println("+++++ Swipe left ++++");
            if(iterator.hasPrevious()){
              methodBinding = "#{bindings.PreviousAttachment.execute}";
            }
          }  
          if (methodBinding != null){
            MethodExpression method =
                    AdfmfJavaUtilities.getMethodExpression(methodBinding, null, new Class[] {});
            ELContext context = AdfmfJavaUtilities.getELContext();
             for(int i=0; i< Math.abs(oldIndex - newIndex); i++)
              method.invoke(context, null); 
          }                  
           
        
          // Updated even when no binding ran, so the next event compares against the page now
          // shown.
          oldIndex = newIndex; 
        }catch(Exception e){
          // The message is read and dropped, so a failure prints nothing and leaves oldIndex at
          // its previous value.
          e.getMessage();
        }        
    }
  
  /**
   * Lets EL convert a value with #{bean.asDouble[value]}: the map holds no entries and get
   * forwards to getAsDouble(Object).
   */
  public Map<Object,Double> getAsDouble () {
    return new HashMap<Object, Double>()
           { @Override
          public Double get(Object obj)
              {  
                  return getAsDouble(obj); }  
           };       
    }
  
  /**
   * Parses the value's text as a double after turning every comma into a dot and trimming, so
   * "3,5" gives 3.5 and " 12.0 " gives 12.0. Null or unparseable text, such as "1,234.5" which
   * becomes "1.234.5", gives 0.0, with the parse error printed.
   */
  public Double getAsDouble (Object obj)
  {
    if (obj != null)
    {
      try{
        Object objnew=obj.toString().replace(',','.');
        return Double.parseDouble(objnew.toString().trim());
      }
      catch(NumberFormatException nfe)
      {
        System.out.println(nfe);
      }   
    }
    return new Double(0.0);
  }  

    /**
     * Event-listener entry point that delegates to CallPhone.
     */
    public void CallTelephone(ActionEvent actionEvent) {
        CallPhone();
    }

    /**
     * Call phone number or email
     */
    public void CallPhone(){
      // Chooses the channel from applicationScope.outboundType, ignoring case: EMAIL launches the
      // default mail app and CALL the dialer, both through container functions; any other value
      // does nothing. pageFlowScope.contactPhone serves only as a fallback when the
      // person-specific viewScope value is null or empty, and any exception is printed.
      try{        
            String mPhoneOrEmail = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.contactPhone}");
            String mOutBoundType = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.outboundType}");
            if(CHANNEL_TYPE_EMAIL.equalsIgnoreCase(mOutBoundType)){
                String mPersonEmailId = (String)AdfmfJavaUtilities.getELValue("#{viewScope.personEmailId}");
                if(null == mPersonEmailId ||  mPersonEmailId.isEmpty()){
                    mPersonEmailId = mPhoneOrEmail.substring(mPhoneOrEmail.lastIndexOf(":")+1);
                }
                AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId()
                                                    ,"launchDefaultApp", new Object[] {CHANNEL_TYPE_EMAIL,mPersonEmailId});    
            }else if(CHANNEL_TYPE_CALL.equalsIgnoreCase(mOutBoundType)){
                String mPersonPhoneNumber = (String)AdfmfJavaUtilities.getELValue("#{viewScope.personPhoneNumber}");
                if(null == mPersonPhoneNumber ||  mPersonPhoneNumber.isEmpty()){
                    // Same fallback after the last slash, so a/b/123 yields 123.
                    mPersonPhoneNumber = mPhoneOrEmail.substring(mPhoneOrEmail.lastIndexOf("/")+1);
                }
                AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId()
                                                    ,"loadDialerAppBug27188021", new Object[] {mPersonPhoneNumber});
            }
        }catch(Exception e){        
          System.out.println("Issue in CallPhone " +e);          
        }
    }

  /**
   * Executes the commit binding when bindings.NoteTxt holds non-blank text and returns back as the
   * outcome; a failed commit is logged and the empty string is returned. Blank text is reset to
   * the empty string and no commit runs.
   */
  public String commitNote() {
      String LOG_METHOD = "commitNote";
      String action = "";
      String noteTxt = (String) AdfmfJavaUtilities.getELValue("#{bindings.NoteTxt.inputValue}");
      // The trim makes whitespace-only notes count as empty.
      if (null != noteTxt && noteTxt.trim().length() != 0) {
      try {
          MafElContext adfELContext = (MafElContext) AdfmfJavaUtilities.getELContext();
          MethodExpression me =
              AdfmfJavaUtilities.getMethodExpression("#{bindings.commit.execute}", Object.class, new Class[] { });
          me.invoke(adfELContext, new Object[] { });
          action = "back";
      } catch (Exception ex) {
          CommonLoggingUtils.logException (LOG_CLASS, LOG_METHOD, ex);
      }
    }else{
      AdfmfJavaUtilities.setELValue("#{bindings.NoteTxt.inputValue}", "");
    }
   return action;
  }
    
    private void launchSmsApp(){
        // getSelectedChannel uses String.valueOf, so an absent outbound type arrives as the text
        // "null" and the comparisons never see a null; matching here is case-sensitive.
        String selectedChannel = getSelectedChannel();
        // SMS and text channels go through the personSendSMS binding
        if (selectedChannel.equals(CHANNEL_TYPE_SMS) || selectedChannel.equals(CHANNEL_TYPE_TEXT)) {
            AdfmfJavaUtilities.getELValue("#{bindings.personSendSMS.execute}");

        } 
    }

    private String getSelectedChannel() {
        return String.valueOf(AdfmfJavaUtilities.getELValue("#{applicationScope.outboundType}"));
    }
      /**
       * Evaluates an optional EL expression given as text, wrapping it in #{ } unless it already
       * starts with #{ and ends with }. It then always asks the container's handleBlur function to
       * run with touchmove, even when the text is null or blank. Example: " viewScope.x " is
       * trimmed and becomes #{viewScope.x}.
       */
      public void valueChangeHandler (String vclStr) {

          if (vclStr != null) {
              vclStr = vclStr.trim ();
              if (!vclStr.isEmpty ()) {
                  if (!(vclStr.startsWith ("#{") && vclStr.endsWith ("}"))) {
                      vclStr = "#{" + vclStr + "}";
                  }
                  AdfmfJavaUtilities.getELValue (vclStr);
              }
          }
          AdfmfContainerUtilities.invokeContainerJavaScriptFunction (AdfmfJavaUtilities.getFeatureId () ,
                                                                     "handleBlur" , new Object[] { "touchmove" } );
      }

    /*
     * Handle add and remove selected item in multi choice
     * list 
     */
      public String getMultiChoiceSelectedValue(String selectedValue,String rowVal){
          // Toggles rowVal in the comma-separated selection: every entry equal to rowVal is
          // dropped, and rowVal is appended when none was present. Examples: A,B,C with B gives
          // A,C; A,B with D gives A,B,D; a null or blank selection gives rowVal alone.
          if(selectedValue != null && selectedValue.trim().length() > 0) {
              
              boolean found = false;
              // split drops trailing empty strings, so A,B, is treated as A,B; entries are
              // compared without trimming, so an entry " B" does not match B.
              String[] values = selectedValue.split(",");
              StringBuilder sb = new StringBuilder();
              for(String value:values) {
                  if(value != null && value.equals(rowVal)) {
                      found = true;
                      
                  }else {
                      if(sb.length() > 0) {
                          sb.append(",");
                      }
                      sb.append(value);
                      
                  }
              }
              
              if(!found) {
                  if(sb.length() > 0) {
                      sb.append(",");
                  }
                  sb.append(rowVal); 
              }
              selectedValue = sb.toString();
            //remove (none) from the value 
              if(selectedValue.startsWith("(none),")) {          
                  // Choosing a real value while the placeholder is first removes it: (none) with A
                  // builds (none),A and returns A. replace removes every occurrence, not only the
                  // leading one.
                  selectedValue = selectedValue.replace("(none),", "");    
              }  
              
          }else {
              selectedValue = rowVal;
              
          }

        // When the user profile value ORA_ACO_FIX_MULTISELECFCL is Y, deselecting the last value
        // yields the (none) placeholder instead of an empty string, so A with A gives (none).
        String profileValue = AppUtilBean.getUserProfileValue("ORA_ACO_FIX_MULTISELECFCL");
        CommonLoggingUtils.logInfo (LOG_CLASS, "getMultiChoiceSelectedValue", "Profile Value : "+profileValue);   
        if("Y".equals(profileValue) && "".equals(selectedValue)) {
              selectedValue="(none)";    
          }
          
          return selectedValue;
      }
      
      
       /**
        * Two-level lookup for row styling: #{bean.multiChoiceListStyle[selected][rowId]} returns
        * EMA_selectOneChoise-large-selected when rowId exactly equals one comma-separated entry of
        * selected, and the empty string otherwise; a null selection always gives the empty string.
        */
       public Map<Object, Object> getMultiChoiceListStyle()
      {
      return new HashMap<Object, Object>()
        { @Override
              public Object get(final Object selectedValues)
                  {  return new HashMap<Object, Object>()
                  {  @Override
                      public Object get(final Object rowId) 
                          { 
                              if(selectedValues != null) {
                              // Each lookup splits the selection again and both keys are cast to
                              // String; entries keep surrounding spaces, so a selection of "A, B"
                              // matches rowId " B" but not "B".
                              String[] values = ((String)selectedValues).split(",");
                              List<String> list = Arrays.asList(values);
                              if(list.indexOf((String)rowId) != -1) {
                                  return "EMA_selectOneChoise-large-selected";
                              }
                              
                              }
                              
                              return "";  }
                  };
                  } 
        };
      }
    
    /*  This method invokes the native plugin to open attachments in native preview.  */
    private String openAttachmentInNativePreview(){
    // Returns Y unless a matching attachment page opens the current row natively, in which case it
    // returns whatever AttachmentBean.openAttachmentFileInNative returns; masterListItemAction
    // stops navigating on N. applicationScope.tabletAccess equal to Y selects the tablet rules,
    // and any other value, including null, the phone rules.
    String LOG_METHOD = "openAttachmentInNativePreview()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);   
    String mNavigatetoDetail="Y"; 
    String tabletAccess = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.tabletAccess}");
    String mActiveContextId = AdfmfJavaUtilities.getActiveContextId();
    String mlistItemImageTypeSource = (String)AdfmfJavaUtilities.getELValue("#{viewScope.listItemImageTypeSource}");
    try{
    CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "Tablet Access :: "+tabletAccess);
    CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "Active Context :: "+mActiveContextId);
    if("Y".equals(tabletAccess)){
       //Invoke Open Attachment Call for Tablets in the attachment view.
       if(null != mActiveContextId && !mActiveContextId.isEmpty()){  
         Boolean openAttachmentCall=Boolean.FALSE;
         String mParentAction = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.parentAction}");
         CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "Parent Action :: "+mParentAction);
         CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "listItemImageTypeSource :: "+mlistItemImageTypeSource);
         String mIteratorName="AttachmentIterator";
         // The five listed tablet page definitions qualify only when
         // viewScope.listItemImageTypeSource is attachment, ignoring case; the organization and
         // store-visit pages below qualify by pageFlowScope.parentAction instead.
         if( ("__ORACO__PaymentDSD_cTabEditPageDef".equals(mActiveContextId) || "__ORACO__PaymentDSD_cTabDetailPageDef".equals(mActiveContextId) || "__ORACO__MerchLocation_cTabAttachmentMasterPageDef".equals(mActiveContextId)
           || "__ORACO__AccountTaskDetails_cTabAttachmentMasterPageDef".equals(mActiveContextId) || "__ORACO__Inventory_cTabEditPageDef".equals(mActiveContextId)) 
            && (null != mlistItemImageTypeSource && mlistItemImageTypeSource.equalsIgnoreCase("attachment")) ){
             openAttachmentCall = Boolean.TRUE;
           }
        
         // Organization pages qualify by parent action alone, whatever the image type.
         if("OrganizationTabMasterPageDef".equals(mActiveContextId) && "OrganizationAttachmentMaster".equals(mParentAction)){
                openAttachmentCall = Boolean.TRUE;
         }
                
         //  for this page definition, the parent action decides whether and which attachment iterator applies
         if("__ORACO__StoreVisitTasksCollection_cTabMasterPageDef".equals(mActiveContextId) && ("AccountAttachmentMaster".equals(mParentAction) || "AppointmentAttachmentMaster".equals(mParentAction) )){
                openAttachmentCall = Boolean.TRUE;  
                if("AppointmentAttachmentMaster".equals(mParentAction)){
                  mIteratorName="AttachmentsIterator";
                }
         }
            
         CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "Attachment Iterator Name :: "+mIteratorName);
         CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "Open Attachment Call :: "+openAttachmentCall);
         if(openAttachmentCall){
              // The current row is read as a ConcreteJavaMapObject, and its FileName and
              // FileContents attributes, both cast to String, are passed to AttachmentBean; a
              // missing binding or row throws and is logged below.
              AmxIteratorBinding mAmxIteratorBinding = 
                 (AmxIteratorBinding) AdfmfJavaUtilities.getELValue("#{bindings." + mIteratorName+ "}");
               ConcreteJavaMapObject mConcreteJavaMapObject = 
                              (ConcreteJavaMapObject)mAmxIteratorBinding.getCurrentRow();
              String mFileName = (String)mConcreteJavaMapObject.getAttribute("FileName");
              String mFileContents = (String)mConcreteJavaMapObject.getAttribute("FileContents");
              mNavigatetoDetail = AttachmentBean.openAttachmentFileInNative(mFileName,mFileContents);
          } 
      }
    }
    //Invoke Open Attachment Call for phone in the attachment detail view.
    else{
        //Non tablet  && contains Attachment as Active context
        if(null != mActiveContextId && !mActiveContextId.isEmpty() && 
             (mActiveContextId.contains("AttachmentMaster") || "__ORACO__PaymentDSD_cEditPageDef".equals(mActiveContextId) || "__ORACO__PaymentDSD_cDetailPageDef".equals(mActiveContextId) || "__ORACO__Inventory_cEditPageDef".equals(mActiveContextId)) && (null != mlistItemImageTypeSource && mlistItemImageTypeSource.equalsIgnoreCase("attachment")) ){
                // On phones any context id containing AttachmentMaster qualifies, as do the three
                // named payment and inventory pages, always with an attachment image type and
                // always through AttachmentIterator.
                AmxIteratorBinding mAmxIteratorBinding = 
                (AmxIteratorBinding) AdfmfJavaUtilities.getELValue("#{bindings.AttachmentIterator}");
                ConcreteJavaMapObject mConcreteJavaMapObject = 
                              (ConcreteJavaMapObject)mAmxIteratorBinding.getCurrentRow();
                String mFileName = (String)mConcreteJavaMapObject.getAttribute("FileName");
                String mFileContents = (String)mConcreteJavaMapObject.getAttribute("FileContents");            
                mNavigatetoDetail = AttachmentBean.openAttachmentFileInNative(mFileName,mFileContents);
        }
    
    }
    }catch(Exception ex){
     // A failure is logged and the method still returns the value held so far, the default Y
     // unless the AttachmentBean call had already returned.
     CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "Navigate To Detail :: "+mNavigatetoDetail);
    return mNavigatetoDetail;
  }
  
  
}
