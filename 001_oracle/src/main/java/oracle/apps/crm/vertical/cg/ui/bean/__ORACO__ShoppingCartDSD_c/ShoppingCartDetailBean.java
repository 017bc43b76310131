/*
 * Backs the shopping cart detail page. It resets and dates the application-scope signature values,
 * using the same keys as the shipment bean. It builds a confirmation alert for deleting a
 * promotion (combo) cart item by filling view-scope alert fields, and stores the chosen cart
 * filter. It also switches the user to the store-visit tasks feature and exposes a nonzero tax
 * check to EL through a map view.
 */
package oracle.apps.crm.vertical.cg.ui.bean.__ORACO__ShoppingCartDSD_c;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import oracle.adfmf.amx.event.ActionEvent;
import oracle.adfmf.amx.event.ValueChangeEvent;
import oracle.adfmf.bindings.dbf.AmxIteratorBinding;
import oracle.adfmf.dc.bean.ConcreteJavaMapObject;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.ui.utils.AppUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.DateTimeUtil;
import oracle.apps.mobile.persistence.PersistenceObject;

public class ShoppingCartDetailBean {
    
    private final Class LOG_CLASS = getClass();
    
    public ShoppingCartDetailBean() {
       super();
     }
    
    /**
     * Run before a new signature capture so that no earlier store manager, signature or date is
     * carried over.
     */
    public void processSignatureParams() 
    {
      AdfmfJavaUtilities.setELValue("#{applicationScope.storeManager}",null);    
      AdfmfJavaUtilities.setELValue("#{applicationScope.Signature}",null );
      AdfmfJavaUtilities.setELValue("#{applicationScope.signedDate}",null);
    }

   /**
    * Sets signedDate only when a signature exists. The date is today at minimum time. A
    * ParseException prints its trace and leaves signedDate null.
    */
   public void processSignatureDateParams()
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
     * Makes the tapped item the current row, reads its promotion name and product count, and
     * configures an alert. The delete binding is only named as text in alertActionListener, so
     * this method deletes nothing itself. Exit is logged even when an exception was caught.
     */
    public void deleteComboShoppingCartItems(ActionEvent actionEvent) 
    {
        final String LOG_METHOD = "deleteComboShoppingCartItems()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {
            // Has to run first, so that the iterator's current row read on the next lines is the
            // item the user acted on.
            AdfmfJavaUtilities.getELValue("#{bindings.setCurrentRowWithKey.execute}");
            AmxIteratorBinding mAmxIteratorBinding = (AmxIteratorBinding)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__ShoppingCartItemCollection_cIterator}");
            ConcreteJavaMapObject mShoppingCartItemCurrentRow = (ConcreteJavaMapObject)mAmxIteratorBinding.getCurrentRow();
            PersistenceObject mShoppingCartItemPO = (PersistenceObject)mShoppingCartItemCurrentRow.getInstance();
            String mPromotionName = (String)mShoppingCartItemPO.get("__ORACO__Promotion1_c");
            String mProductCount = (String)mShoppingCartItemPO.get("TotalNumberOfProducts");
            // Each placeholder is replaced only when both the message and its value are non-null.
            // With the name "Summer" and the count "3", the message shows those strings. A null
            // value leaves its placeholder text in place.
            String mErrorMessage = CommonUtilBean.getMessageFailSafe("ACO_DELETE_PROMOTION");
            
            if(null != mErrorMessage)
            {
                if(null != mPromotionName)
                {
                    mErrorMessage = mErrorMessage.replace("{PROMOTION_NAME}", mPromotionName);
                }
                if(null != mProductCount)
                {
                    mErrorMessage = mErrorMessage.replace("{PRODUCTS_NUM}", mProductCount);
                }
            }
            
            AdfmfJavaUtilities.setELValue("#{viewScope.alertTitle}", CommonUtilBean.getMessageFailSafe("Header.Warning1"));
            AdfmfJavaUtilities.setELValue("#{viewScope.alertContent}", mErrorMessage);
            // The empty no-action listener and the "reloadBack" action are also passed to the
            // popup only through view scope.
            AdfmfJavaUtilities.setELValue("#{viewScope.alertContentType}","warning");
            AdfmfJavaUtilities.setELValue("#{viewScope.alertActionListener}","bindings.deleteComboShoppingCartItemFromCollection.execute");
            AdfmfJavaUtilities.setELValue("#{viewScope.alertNoActionListener}","");
            AdfmfJavaUtilities.setELValue("#{viewScope.alertAction}","reloadBack");
            AdfmfContainerUtilities.invokeContainerJavaScriptFunction (AdfmfJavaUtilities.getFeatureId(), "showAlertPopup", new Object[] { });
        } catch (Exception ex) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    public void shoppingCartFilterValueChange(ValueChangeEvent valueChangeEvent) {
        Object newVal = valueChangeEvent.getNewValue();
        String mNewFilterValue = (String)newVal;
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.ShoppingCartFilterName}",mNewFilterValue );
    }
    
    public void navigateToStoreVisitFeature(ActionEvent actionEvent) {
        // Hands control to the store-visit tasks feature and disables the feature that is
        // currently running.
        AppUtilBean.resetNewFeatureAndDisableOldFeature("__ORACO__StoreVisitTasksCollection_c", AdfmfJavaUtilities.getFeatureId());
    }
 
    // Map view of getTaxCodeValue(Object) for use from EL expressions
    public Map<Object, Object> getTaxCodeValue() {
      // The map stores nothing. Only get is overridden, so an EL lookup such as taxCodeValue[x]
      // calls the static check, while size and containsKey behave as for an empty map.
      return new HashMap<Object, Object>() {
        @Override
        public Object get(Object input) {
          return getTaxCodeValue(input);
        }
      };
    }
    
    /**
     * A null value gives false. Otherwise toString() is parsed as a BigDecimal and compared with
     * compareTo, which ignores scale, so "0.00" gives false while "-5" and "0.01" give true. Text
     * that is not a number throws NumberFormatException.
     */
    public static boolean getTaxCodeValue(Object taxValue) { 
      if(taxValue!=null)
        {      BigDecimal taxVal = new BigDecimal(taxValue.toString());
            int compareResult = taxVal.compareTo(BigDecimal.ZERO);
          if(compareResult != 0) 
            {
                return true;
            }
        }
      return false;

    }
}
