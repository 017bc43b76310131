package oracle.apps.crm.vertical.cg.datacontrol;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.DateTimeUtil;
import oracle.apps.crm.vertical.cg.ui.utils.StringUtils;
import oracle.apps.mobile.persistence.BaseMobileDataControl;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.persistence.offline.cache.OfflineCache;
import oracle.apps.mobile.ui.bean.FragmentBean;
import oracle.apps.mobile.ui.bean.UserSettingsBean;

public class CGBaseDataControl extends BaseMobileDataControl
{
  private final Class LOG_CLASS = this.getClass();
  
  /**
   * This method tells if the user can finish/close their route. The user can only finish/close their route if all visits have been checked out or marked as not serviced. 
   * @return "TRUE" if any appointment is still open, otherwise "FALSE"
   */
  public String checkInCompleteAppts()
  {
      String LOG_METHOD = "checkInCompleteAppts()";
      CommonLoggingUtils.logMethodEntry(this.LOG_CLASS, LOG_METHOD);
      String retVal = "FALSE";
      ArrayList<String> queryNames = new ArrayList<String>();
      queryNames.add("default");
    
      // Using the activities collection
      this.fetchObjects("ActivityMaster", queryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
      
      CollectionOfPersistenceObjects currentAppointments = 
          (CollectionOfPersistenceObjects)super.get("ActivityMaster");
     
      PersistenceObject currentAppt = null;
        
      for (int i = 0; i < currentAppointments.size(); i++) {
        String visitStatus = (String)((PersistenceObject)currentAppointments.get(i)).get("__ORACO__VisitStatusFCL_c");
        if(!("ORA_ACO_VISIT_STATUS_NSERVICED".equals(visitStatus)) && !("ORA_ACO_VISIT_STATUS_COMPLETED".equals(visitStatus)))
        { 
          //Cannot navigate to finish route page
          CommonLoggingUtils.logSevere(this.LOG_CLASS, LOG_METHOD, "Cannot finish the route. One or more appointments are not checked out or no service reason was not provided ");
          // The result is the text "TRUE" or "FALSE", not a boolean, and an empty appointment list
          // gives "FALSE".
          retVal = "TRUE";
          break;
        }
      }
    
    return retVal;
  }
  
  public String fetchInvoiceDetail()
  {
      String LOG_METHOD = "fetchInvoiceDetail()";
      CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

      // If a new payment record has been created then display success feedback
      String showBanner = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.showBanner}");
      // The "c" marker is overwritten with "true", so a later call in the same page flow shows the
      // banner and schedules its dismissal only once.
      if(null!=showBanner && showBanner.equals("c")){
        // Set banner text
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.showBanner}","true");
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.bannerMessage}", CommonUtilBean.getMessage("ACO_PAYMENT_CREATED"));
        // Program auto-dismissal of banner
        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(), "autoDismissAfterTimeOut", new Object[] { });
      }

      Integer invoiceLineCount = null;
      PersistenceObject currentInvoice = null;
      PersistenceObject currentAccount = null;
      
      String shipmentID ="";  
      String curShipmentID = null;
      
      ArrayList<String> invoiceDetailQueryNames = new ArrayList<String>();
      invoiceDetailQueryNames.add("default");

      String invoiceDetailShape = "__ORACO__InvoiceDSD_cDetail";
      fetchObjects(invoiceDetailShape, invoiceDetailQueryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
      
      CollectionOfPersistenceObjects invoiceCollection = (CollectionOfPersistenceObjects)super.get("__ORACO__InvoiceDSD_cDetail");
      // If no invoice detail is found yet, look up the invoice of the current shipment
      if(null==invoiceCollection || invoiceCollection.isEmpty()){
        //Get the current shipment Id
        shipmentID = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.shipmentId}");     
        
        // Populate Party Id by reference to inventory org
        String parentAccountId = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
        // The inventory account id is placed in partyId before the master fetch that follows.
        // Later, partyId is replaced by the invoice's account id when the account name has to be
        // looked up.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.partyId}", parentAccountId);

        // Fetch current invoice object
        ArrayList<String> invoiceMasterQueryNames = new ArrayList<String>();
        invoiceMasterQueryNames.add("default");
        String invoiceMasterShape = "__ORACO__InvoiceDSD_cMaster";
        fetchObjects(invoiceMasterShape, invoiceMasterQueryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        invoiceCollection = (CollectionOfPersistenceObjects)super.get("__ORACO__InvoiceDSD_cMaster");
        
        for (int i = 0; i < invoiceCollection.size(); i++) {
          currentInvoice = (PersistenceObject)invoiceCollection.get(i);
          curShipmentID = (String)currentInvoice.get("__ORACO__Shipment_Id_c");
          
          // Only the first matching master invoice is used. The loop stops there.
          if (shipmentID.equals(curShipmentID)){
            // Set the variable to the invoice ID
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.invoiceId}", currentInvoice.get("Id"));
            break;
          }
        }
        
        // Fetch current invoice details object
        fetchObjects(invoiceDetailShape, invoiceDetailQueryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        invoiceCollection = (CollectionOfPersistenceObjects)super.get("__ORACO__InvoiceDSD_cDetail");
      }
 
      // Get the complete set of invoice lines.
      ArrayList<String> invoiceLineQueryNames = new ArrayList<String>();
      invoiceLineQueryNames.add("default");
      
      String invoiceLineShape = "__ORACO__InvoiceLineDSD_cMaster";
      fetchObjects(invoiceLineShape, invoiceLineQueryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
      
      CollectionOfPersistenceObjects invoiceLineCollection = (CollectionOfPersistenceObjects)super.get("__ORACO__InvoiceLineDSD_cMaster");

      // Set the invoice line count.
      // If not null then ensure discounts and taxes are calculated
      if(null!=invoiceLineCollection && !invoiceLineCollection.isEmpty()){
        // The line count is stored application-wide, and only when at least one line exists. With
        // no lines, the previous value is left in place.
        invoiceLineCount = new Integer(invoiceLineCollection.size());
        AdfmfJavaUtilities.setELValue("#{applicationScope.invoiceLineCount}", invoiceLineCount);
        
        // Define variables to hold values
        BigDecimal tax1Total = BigDecimal.ZERO;
        BigDecimal tax2Total = BigDecimal.ZERO;
        BigDecimal tax3Total = BigDecimal.ZERO;
        BigDecimal tax4Total= BigDecimal.ZERO;
        BigDecimal tax5Total= BigDecimal.ZERO;
        BigDecimal tax6Total = BigDecimal.ZERO;
        BigDecimal tax7Total = BigDecimal.ZERO;
        BigDecimal tax8Total= BigDecimal.ZERO;
        BigDecimal tax9Total= BigDecimal.ZERO;
        BigDecimal tax10Total = BigDecimal.ZERO;
        BigDecimal listPrice = BigDecimal.ZERO;
        BigDecimal sellingPrice = BigDecimal.ZERO;
        BigDecimal priceDiff = BigDecimal.ZERO;
        BigDecimal discount = BigDecimal.ZERO;
        BigDecimal discPercent = BigDecimal.ZERO;

        // Calculate discount promotions
        PersistenceObject curInvoiceLine = null;
        String tax1Str = "";
        String tax2Str = "";
        String tax3Str = "";
        String tax4Str= "";
        String tax5Str = "";
        String tax6Str = "";
        String tax7Str = "";
        String tax8Str = "";
        String tax9Str = "";
        String tax10Str = "";
        
        // Iterate over and calculate invoice line total levels of each line tax
        for (int i = 0; i < invoiceLineCollection.size(); i++) {
          // extract data
          curInvoiceLine = (PersistenceObject)invoiceLineCollection.get(i);
          tax1Str = (String)curInvoiceLine.get("__ORACO__Tax1_c");
          tax2Str = (String)curInvoiceLine.get("__ORACO__Tax2_c");
          tax3Str = (String)curInvoiceLine.get("__ORACO__Tax3_c");
          tax4Str = (String)curInvoiceLine.get("__ORACO__Tax4_c");
          tax5Str = (String)curInvoiceLine.get("__ORACO__Tax5_c");
          tax6Str = (String)curInvoiceLine.get("__ORACO__Tax6_c");
          tax7Str = (String)curInvoiceLine.get("__ORACO__Tax7_c");
          tax8Str = (String)curInvoiceLine.get("__ORACO__Tax8_c");
          tax9Str = (String)curInvoiceLine.get("__ORACO__Tax9_c");
          tax10Str = (String)curInvoiceLine.get("__ORACO__Tax10_c");
          // List and selling prices are required on every line. A null or non-numeric value stops
          // the calculation.
          listPrice = new BigDecimal((String)curInvoiceLine.get("__ORACO__ListPrice_c"));
          sellingPrice = new BigDecimal((String)curInvoiceLine.get("__ORACO__Price_c"));
          
          // Calculate discount
          if(!listPrice.equals(BigDecimal.ZERO))priceDiff = sellingPrice.divide(listPrice,2,RoundingMode.HALF_UP).stripTrailingZeros();
          discount = BigDecimal.ONE.subtract(priceDiff);          
          discPercent = discount.multiply(BigDecimal.valueOf(100));
          // The percentage is rounded to two places before trailing zeros are stripped. So 12.5
          // stays "12.5" and 30.00 becomes "30".
          discPercent = discPercent.setScale(2, RoundingMode.HALF_UP).stripTrailingZeros(); 
          curInvoiceLine.putXXX("__ORACO__Promotion_c", discPercent.toPlainString());
         
          // Calculate taxes
          // add the tax rate to the overall tax level total
          if(null!=tax1Str && !tax1Str.isEmpty()){
            BigDecimal tax1 = new BigDecimal(tax1Str);
            tax1Total = tax1Total.add(tax1);
          }
          if(null!=tax2Str && !tax2Str.isEmpty()){
            BigDecimal tax2 = new BigDecimal(tax2Str);
            tax2Total = tax2Total.add(tax2);
          }
          if(null!=tax3Str && !tax3Str.isEmpty()){
            BigDecimal tax3 = new BigDecimal(tax3Str);
            tax3Total = tax3Total.add(tax3);
          }
          if(null!=tax4Str && !tax4Str.isEmpty()){
            BigDecimal tax4 = new BigDecimal(tax4Str);
            tax4Total = tax4Total.add(tax4);
          }
          if(null!=tax5Str && !tax5Str.isEmpty()){
            BigDecimal tax5 = new BigDecimal(tax5Str);
            tax5Total = tax5Total.add(tax5);
          }
          if(null!=tax6Str && !tax6Str.isEmpty()){
            BigDecimal tax6 = new BigDecimal(tax6Str);
            tax6Total = tax6Total.add(tax6);
          }
          if(null!=tax7Str && !tax7Str.isEmpty()){
            BigDecimal tax7 = new BigDecimal(tax7Str);
            tax7Total = tax7Total.add(tax7);
          }
          if(null!=tax8Str && !tax8Str.isEmpty()){
            BigDecimal tax8 = new BigDecimal(tax8Str);
            tax8Total = tax8Total.add(tax8);
          }
          if(null!=tax9Str && !tax9Str.isEmpty()){
            BigDecimal tax9 = new BigDecimal(tax9Str);
            tax9Total = tax9Total.add(tax9);
          }
          if(null!=tax10Str && !tax10Str.isEmpty()){
            BigDecimal tax10 = new BigDecimal(tax10Str);
            tax10Total = tax10Total.add(tax10);
          }

        }
        
        
        // Set invoice tax totals
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.tax1Total}", tax1Total.toString());
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.tax2Total}", tax2Total.toString());
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.tax3Total}", tax3Total.toString());
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.tax4Total}", tax4Total.toString());
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.tax5Total}", tax5Total.toString());
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.tax6Total}", tax6Total.toString());
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.tax7Total}", tax7Total.toString());
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.tax8Total}", tax8Total.toString());
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.tax9Total}", tax9Total.toString());
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.tax10Total}", tax10Total.toString());

      }

      // Set privacy policy message
      UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();
      String privacyPolicy = "";
      
      String userProfileOptions = (String)userSettingsBean.get("ProfileOptions");
      if (userProfileOptions != null && userProfileOptions.contains("__ORACO__PRIVACY_POLICY")){
        // The policy is read from a ";"-separated options string. For example,
        // "X:1;__ORACO__PRIVACY_POLICY:Text;Y:2;" yields "Text". The policy entry has to be
        // followed by a ";" for the end index to be found.
        int beginIndex = userProfileOptions.indexOf("__ORACO__PRIVACY_POLICY:");
        int endIndex = userProfileOptions.indexOf(";", beginIndex);
        privacyPolicy = userProfileOptions.substring((beginIndex+"__ORACO__PRIVACY_POLICY:".length()),endIndex);
        AdfmfJavaUtilities.setELValue("#{applicationScope.privacyPolicy}", privacyPolicy);
      }
      
      // Set sales rep name
      Object PartyName = userSettingsBean.get("PartyName");
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.PartyName}", PartyName); 
  
      ArrayList<String> queryNames = new ArrayList<String>();
      queryNames.add("default");
    
      // With no invoice found, the method returns null without logging its exit or choosing a page
      // fragment.
      if(null!=invoiceCollection && !invoiceCollection.isEmpty()){
        // Update invoice with sales rep, date, etc
        PersistenceObject curInvoice = (PersistenceObject)invoiceCollection.get(0);
        curInvoice.putXXX("SalesRep", PartyName);
        curInvoice.putXXX("DeliveryDate", DateTimeUtil.dateToString(new Date()));
          
        // Get and set customer name
        String accountName = (String)curInvoice.get("__ORACO__Account_c");
        // A blank or whitespace-only account name is replaced by the OrganizationName of the first
        // OrganizationDetail row. That row is fetched after partyId is pointed at the invoice's
        // account id.
        if(StringUtils.isEmptyTrim(accountName)){
          String accountId = (String)curInvoice.get("__ORACO__Account_Id_c");
          ArrayList<String> accQueryNames = new ArrayList<String>();
          // In demo mode the account fetch is made with an empty list of query names.
          if (!isDemoMode())
          {
            accQueryNames.add("default");    
          }
          AdfmfJavaUtilities.setELValue("#{pageFlowScope.partyId}", accountId);
          fetchObjects("OrganizationDetail", accQueryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
          
          CollectionOfPersistenceObjects accountCollection = (CollectionOfPersistenceObjects)super.get("OrganizationDetail");
          currentAccount = (PersistenceObject)accountCollection.get(0);
          accountName = (String)currentAccount.get("OrganizationName");
        }
        // Set amount due
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.amountDue}", curInvoice.get("__ORACO__TotalAmount_c"));
        
        // Set related account
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.accountId}", curInvoice.get("__ORACO__Account_Id_c"));
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.accountName}", accountName);
        
        // Set tax description and tax %
        String tax1Code = (String)curInvoice.get("__ORACO__Tax1Code_c");
        // Each non-empty tax code on the invoice is resolved through fetchTaxCodeValues under its
        // own key, "tax1Code" through "tax10Code". Empty codes are skipped.
        if(!StringUtils.isEmpty(tax1Code)){
          fetchTaxCodeValues(tax1Code,"tax1Code");
        }
        String tax2Code = (String)curInvoice.get("__ORACO__Tax2Code_c");
        if(!StringUtils.isEmpty(tax2Code)){
          fetchTaxCodeValues(tax2Code,"tax2Code");
        }
        String tax3Code = (String)curInvoice.get("__ORACO__Tax3Code_c");
        if(!StringUtils.isEmpty(tax3Code)){
          fetchTaxCodeValues(tax3Code,"tax3Code");
        }
        String tax4Code = (String)curInvoice.get("__ORACO__Tax4Code_c");
        if(!StringUtils.isEmpty(tax4Code)){
          fetchTaxCodeValues(tax4Code,"tax4Code");
        }
        String tax5Code = (String)curInvoice.get("__ORACO__Tax5Code_c");
        if(!StringUtils.isEmpty(tax5Code)){
          fetchTaxCodeValues(tax5Code,"tax5Code");
        }
        String tax6Code = (String)curInvoice.get("__ORACO__Tax6Code_c");
        if(!StringUtils.isEmpty(tax6Code)){
          fetchTaxCodeValues(tax6Code,"tax6Code");
        }
        String tax7Code = (String)curInvoice.get("__ORACO__Tax7Code_c");
        if(!StringUtils.isEmpty(tax7Code)){
          fetchTaxCodeValues(tax7Code,"tax7Code");
        }
        String tax8Code = (String)curInvoice.get("__ORACO__Tax8Code_c");
        if(!StringUtils.isEmpty(tax8Code)){
          fetchTaxCodeValues(tax8Code,"tax8Code");
        }
        String tax9Code = (String)curInvoice.get("__ORACO__Tax9Code_c");
        if(!StringUtils.isEmpty(tax9Code)){
          fetchTaxCodeValues(tax9Code,"tax9Code");
        }
        String tax10Code = (String)curInvoice.get("__ORACO__Tax10Code_c");
        if(!StringUtils.isEmpty(tax10Code)){
          fetchTaxCodeValues(tax10Code,"tax10Code");
        }
        
        OfflineCache offCache = new OfflineCache();
        //Get the route id from the offline cache
        String routeId = offCache.getPreference("__ORACO__Route_Id_c");
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.RouteId}", routeId);
        
        fetchObjects("__ORACO__Route_cMaster", queryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
       
        CollectionOfPersistenceObjects curRoute = 
          (CollectionOfPersistenceObjects)super.get("__ORACO__Route_cMaster");
   
        // Distribution centre and territory manager are taken from the first route row only. The
        // distribution centre detail is fetched only when a route row exists.
        if(curRoute !=null && curRoute.size()>0)
        {
          String distributeCentreId = (String)((PersistenceObject)curRoute.get(0)).get("__ORACO__DistributionCentre_Id_c");
          AdfmfJavaUtilities.setELValue("#{pageFlowScope.DistributionCentreId}", distributeCentreId);

          String terrManager = (String)((PersistenceObject)curRoute.get(0)).get("__ORACO__TerritoryManager_c");
          AdfmfJavaUtilities.setELValue("#{pageFlowScope.Manager}", terrManager);
        
          fetchObjects("__ORACO__DistributeCentre_cDetail", queryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy())); 
        }
        
        //Check for Signature and set the flag for Tap to Sign Table
        String signature = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.Signature}");
        // The Tap to Sign flag is only ever switched off here, when no signature is stored.
        // Otherwise it keeps whatever value it already had.
        if(null==signature)
        {
          AdfmfJavaUtilities.setELValue("#{pageFlowScope.renderTaptoSign}", "false");
        }
        
        // Both the invoice detail and the invoice lines are committed here, including the
        // Promotion values computed above. A failure is only logged, so the fragment is still
        // returned.
        try
        {
          super.commitType("__ORACO__InvoiceDSD_cDetail"); 
          super.commitType("__ORACO__InvoiceLineDSD_cMaster");
        }
        catch(Exception e)
        {
          CommonLoggingUtils.logException(LOG_CLASS, "fetchInvoiceDetail()", e); 
        }
      }
      else
      {
        return null;        
      }
     
      CommonLoggingUtils.logMethodExit(LOG_CLASS, "fetchInvoiceDetail()");
      FragmentBean mFragmentBean = new FragmentBean();
      // The returned value names the page fragment that the caller navigates to.
      String pageFragmentName = mFragmentBean.getFragment("__ORACO__InvoiceLineDSD_cMasterPageDef");
      return pageFragmentName;
    }

  /**
   * Updates the shoppingCart preview.
   */
  public void fetchShoppingCartDSDPreview()
  {
      String LOG_METHOD = "fetchShoppingCartDSDPreview()";
      CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
      // The master is fetched first so that the refresh events below expose the updated cart.
      fetchShoppingCartDSDMaster();

      providerChangeSupport.fireProviderRefresh("__ORACO__ShoppingCartDSD_cDetail");
      providerChangeSupport.fireProviderRefresh("__ORACO__ShoppingCartItemCollection_c");
      // The data change event is flushed so the refreshed providers reach the page.
      AdfmfJavaUtilities.flushDataChangeEvent();
      
      CommonLoggingUtils.logMethodExit(LOG_CLASS, "fetchShoppingCartDSDPreview()");
      
  }


}
