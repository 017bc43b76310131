package oracle.apps.crm.vertical.cg.tablet.ui.datacontrol;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.datacontrol.CGBaseDataControl;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;

public class CGTabletDataControl extends CGBaseDataControl
{
  private final Class LOG_CLASS = this.getClass();



  /***
   *  Populate Container Ids for the container picker
   */
  @Override
  public void ppltCntnrIdsFrCntnrPckrFrmCntnrTxn()
  {
      final String LOG_METHOD = "ppltCntnrIdsFrCntnrPckrFrmCntnrTxn()";
      CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
      super.ppltCntnrIdsFrCntnrPckrFrmCntnrTxn();
      CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }

  /**
   * Create Container Class Transaction
   */
  @Override
  public void crtCntnrTxnFrmCntnrPrdctPckr()
  {
      final String LOG_METHOD = "crtCntnrTxnFrmCntnrPrdctPckr()";
      CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

      super.crtCntnrTxnFrmCntnrPrdctPckr();

      providerChangeSupport.fireProviderRefresh("__ORACO__ContainerClassTxn_cMaster");
      AdfmfJavaUtilities.flushDataChangeEvent();
      CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
   }

  /**
   * Remove deleted Container Transaction from the Return Container tab
   */
  @Override
  public void deleteContainerClassTxnInReturnContainer(String pRowKey)
    {
        final String LOG_METHOD = "deleteContainerClassTxnInReturnContainer()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        super.deleteContainerClassTxnInReturnContainer(pRowKey);
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }


  /**
   *  Restore return quantity in the Return Container tab
   */
  @Override
  public void restoreQuantityValueInReturnContainer(String pRowKey)
    {
        final String LOG_METHOD = "restoreQuantityValueInReturnContainer()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        super.restoreQuantityValueInReturnContainer(pRowKey);
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

  /**
   * Check return quantity against loaned quantity in the Return Container tab
   */
  @Override
  public String checkRtrnQntyWithLoanQntyInRtrnCntnr(String pContainerId, String pQuantity)
  {
      final String LOG_METHOD = "checkRtrnQntyWithLoanQntyInRtrnCntnr()";
      CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
      String mCheckLoanedBal = super.checkRtrnQntyWithLoanQntyInRtrnCntnr(pContainerId, pQuantity);

      return mCheckLoanedBal;
  }

  /**
    * Commit Container Class Transactions added to Return Container tab
   */
    @Override
    public void commitCntnrClssTrnsctnInRtrnCntnr()
    {
        final String LOG_METHOD = "commitCntnrClssTrnsctnInRtrnCntnr()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        super.commitCntnrClssTrnsctnInRtrnCntnr();
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }


  /**
   * Populate Container Class Transaction for the Return Containers tab from
   * returned products
   */
    @Override
    public void populateContainerTransactionForReturnProducts(
            String pAccountId,
            HashMap<String, String> pProductQuantityHashMap)
    {
        final String LOG_METHOD = "populateContainerTransactionForReturnProducts()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        super.populateContainerTransactionForReturnProducts(pAccountId, pProductQuantityHashMap);
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

  /**
   * Create Container Class Transaction for a product
   */
  @Override
  public Boolean createContainerClassTxn(HashMap<String, String> transactionParams)
    {
            Boolean mCreateContainerTransactionSuccessful = super.createContainerClassTxn(transactionParams);
        return mCreateContainerTransactionSuccessful;
    }

  /**
   * Fetch merchandising locations of the inventory account and publish their row count
   */
    public void fetchObjectsMerchLocation()
    {
        final String LOG_METHOD =  "fetchObjectsMerchLocation()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        CommonLoggingUtils.logSevere(LOG_CLASS, "fetchObjectsMerchLocation", "Entering ...");
        String accountId = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.parentId}", accountId);
        CommonLoggingUtils.logSevere(LOG_CLASS, "fetchObjectsMerchLocation", "parentId: " + accountId );
        ArrayList<String> queryNames = new ArrayList<String>();
        if (!isDemoMode())
        {
            queryNames.add("default");
        }

        String shapeTypeName = "__ORACO__MerchLocation_cMaster";
        fetchObjects(shapeTypeName, queryNames, 0, 499, "default",
                         TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        
        CollectionOfPersistenceObjects existingDataCollection = (CollectionOfPersistenceObjects) super.get(shapeTypeName);
        if (existingDataCollection != null)
        {
          AdfmfJavaUtilities.setELValue("#{pageFlowScope." + shapeTypeName+ "_totalRowCount}", 
              existingDataCollection.size());
          AdfmfJavaUtilities.setELValue("#{pageFlowScope." + shapeTypeName + "}", existingDataCollection.size()); 
        }
        
        providerChangeSupport.fireProviderRefresh(shapeTypeName);

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        CommonLoggingUtils.logSevere(LOG_CLASS, "fetchObjectsMerchLocation", "_totalRowCount:"
            + (existingDataCollection != null ? existingDataCollection.size() : 0));
        CommonLoggingUtils.logSevere(LOG_CLASS, "fetchObjectsMerchLocation", "Leaving ...");
    }

    public String fetchMerchAttachment()
    {
        final String LOG_METHOD =  "fetchMerchAttachment()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        
        ArrayList<String> queryNames = new ArrayList<String>();
        queryNames.add("default");
        
        fetchObjects("__ORACO__MerchLocation_cDetail", queryNames, -1, 1, "default",
          TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
          
          AdfmfJavaUtilities.setELValue("#{pageFlowScope.AttachmentCallerSource}", "MERCH_LOCATION");
          populateEnablePhotoAccessInAttachment();

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return "";
    }

    public void commitMerchLocationDetail()
    {
        final String LOG_METHOD =  "fetchMerchAttachment()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        try
        {
            super.commitType("__ORACO__MerchLocation_cDetail", false);
        }
        catch (Exception ex)
        {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
        }

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }
    
    @Override
    public Integer getProductSpareCount(String productId)
    {
      return super.getProductSpareCount(productId);
    }


    @Override
    public String fetchRouteInventoryObjects()
    {
      return super.fetchRouteInventoryObjects();
    }
    
    @Override
    public void processRouteInventory(Boolean setShowVanInv)
    {
      super.processRouteInventory(setShowVanInv);
    }
    @Override
    public void processRouteInvTrans()
    {
       super.processRouteInvTrans();
    }
    @Override
    public void filterRouteInventory()
    {
        super.filterRouteInventory();
    }
    @Override
    public void fetchRouteInvTransType()
    {
        super.fetchRouteInvTransType();
    }
    @Override
    public void createRouteInventory(String routeId, String productId, String productName, String uom, Integer qty, String field)
    {
        super.createRouteInventory(routeId, productId, productName, uom, qty, field);
    }
    @Override
    public void updateVanInventoryCount(String productId, String productName, Integer qty, String field, String transactionType, Boolean isUpdateReqQty)
    {
        super.updateVanInventoryCount(productId, productName, qty, field, transactionType, isUpdateReqQty);
    }
    @Override
    public void copySignatureToAttachment(PersistenceObject pOrderPO, String objectName, Boolean pSetSignatureNull)
    {
       super.copySignatureToAttachment(pOrderPO, objectName, pSetSignatureNull);
    }
    @Override
    public void deleteReturnOrderItem(String rowKey)
    {
        super.deleteReturnOrderItem(rowKey);
    }
    @Override
    public void processReturnOrders()
    {
       super.processReturnOrders();
    }
    
    @Override
    public String fetchOrderDetail()
    {
      final String LOG_METHOD = "fetchOrderDetail()";
      CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

      setDetailLayout("__ORACO__OrderDSD_cDetail");
      updateChildTypeTotalRowCount("__ORACO__OrderDSD_cDetail", getChildTypes("__ORACO__OrderDSD_cDetail"));
      
      CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
      return super.fetchOrderDetail();
    }
    
    @Override
    public String fetchOrderDetail(String pIsQueryById)
    {
        final String LOG_METHOD = "fetchOrderDetail()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        
        setDetailLayout("__ORACO__OrderDSD_cDetail");
        updateChildTypeTotalRowCount("__ORACO__OrderDSD_cDetail", getChildTypes("__ORACO__OrderDSD_cDetail"));
        
          CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
          return super.fetchOrderDetail(pIsQueryById);
    }
    
    @Override
    public void copySignatureToOrderAttachment(PersistenceObject pOrderPO)
    {
        super.copySignatureToOrderAttachment(pOrderPO);
    }
    
    @Override
    protected void createRouteInvTrans(String routeId, String productId, Integer qty, String transactionType, Integer sellableQty)
    {
      super.createRouteInvTrans(routeId, productId, qty, transactionType, sellableQty);
    }

    @Override
    public void populateRowCountForReturnContainers()
    {
      super.populateRowCountForReturnContainers();
    }

    @Override
    public void submitReturnProductContainer()
    {
        final String LOG_METHOD = "submitReturnProductContainer()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        
        super.submitReturnProductContainer();
        
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }
    
    public void checkCreditLinesAmoutDue()
    {
        final String LOG_METHOD = "checkCreditLinesAmoutDue()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        
        String shapeTypeName = "__ORACO__CreditLineDSD_cMaster";
        ArrayList<String> queryNames1 = new ArrayList<String>();
        if (!isDemoMode())
        {
          queryNames1.add("default");
        }
        fetchObjects(shapeTypeName, queryNames1, 0, 499, "default", 
          TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
          
        CollectionOfPersistenceObjects creditLineCollection = (CollectionOfPersistenceObjects) super.get(shapeTypeName);
        
        PersistenceObject creditLine = null;
        BigDecimal totalCLineAmountDue = new BigDecimal(0);
        for (int i = 0; i< creditLineCollection.size(); i++)
        {
          creditLine = (PersistenceObject)creditLineCollection.get(i);
          String amountDue = (String)creditLine.get("__ORACO__AmountDue_c");
          if (null ==  amountDue || "".equals(amountDue))
          {
            amountDue = "0";
          }
          BigDecimal amtDue = new BigDecimal(amountDue);
          totalCLineAmountDue = totalCLineAmountDue.add(amtDue);
        }
        
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.totalCLineAmountDue}", totalCLineAmountDue.intValue());
        
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }
    
    public String saveConditionDetail()
    {
      final String LOG_METHOD = "saveConditionDetail()";
      CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
      
      String RecordName = (String)AdfmfJavaUtilities.getELValue("#{bindings.RecordName.inputValue}");
      String __ORACO__Type_c = (String)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__Type_c.inputValue}");
      String __ORACO__StoreLevelCompliance_c = (String)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__StoreLevelCompliance_c.inputValue}");
      String __ORACO__CompliantStorePercentage_c = (String)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__CompliantStorePercentage_c.inputValue}");
      boolean isStoreLevelCompliant = false;
      boolean showErrorMessage = false;
      BigDecimal compliantStorePercentage = null;
      
      if(isNullorEmptyString(RecordName) || isNullorEmptyString(__ORACO__Type_c))
      {
        return "";
      }
      else 
      {
        try
        {
          String createCode = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.isCreate}");
          if(!"Y".equals(createCode) && !validateConditionWithGuardRails())
          {
            AdfmfJavaUtilities.setELValue("#{viewScope.alertTitle}", CommonUtilBean.getMessageFailSafe("Header.Error1"));
            AdfmfJavaUtilities.setELValue("#{viewScope.alertContent}", "Condition entered is not with in Guard rails");
            AdfmfJavaUtilities.setELValue("#{viewScope.alertContentType}", "error");
            AdfmfJavaUtilities.setELValue("#{viewScope.alertActionListener}", "");
            AdfmfJavaUtilities.setELValue("#{viewScope.alertNoActionListener}", "");
            AdfmfJavaUtilities.setELValue("#{viewScope.alertAction}", "");
            AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                        "showDialogsPopup",
                        new Object[] {});
            return "";
          }
            
          try{
            if(!isNullorEmptyString(__ORACO__StoreLevelCompliance_c))
            {
              isStoreLevelCompliant = Boolean.parseBoolean(__ORACO__StoreLevelCompliance_c);
            }
             if(isStoreLevelCompliant)
             {
               if(!isNullorEmptyString(__ORACO__CompliantStorePercentage_c))
               {
                 compliantStorePercentage = new BigDecimal(__ORACO__CompliantStorePercentage_c);
                 compliantStorePercentage = compliantStorePercentage.setScale(0, RoundingMode.HALF_UP);
                 if(compliantStorePercentage.compareTo(BigDecimal.ZERO) < 0 || compliantStorePercentage.compareTo(new BigDecimal(100)) > 0)
                 {
                   AdfmfJavaUtilities.setELValue("#{viewScope.alertTitle}", CommonUtilBean.getMessageFailSafe("Header.Error1"));
                   AdfmfJavaUtilities.setELValue("#{viewScope.alertContent}", "Enter a valid Compliant Store Percentage");
                   AdfmfJavaUtilities.setELValue("#{viewScope.alertContentType}", "error");
                   AdfmfJavaUtilities.setELValue("#{viewScope.alertActionListener}", "");
                   AdfmfJavaUtilities.setELValue("#{viewScope.alertNoActionListener}", "");
                   AdfmfJavaUtilities.setELValue("#{viewScope.alertAction}", "");
                   AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                               "showDialogsPopup",
                               new Object[] {});
                   showErrorMessage = true;
                 }
               }else
               {
                 showErrorMessage = true;
               }
             }else
             {
               AdfmfJavaUtilities.setELValue("#{bindings.__ORACO__CompliantStorePercentage_c.inputValue}", null);
             }
            
            CollectionOfPersistenceObjects conditionDetailCollection = (CollectionOfPersistenceObjects) super.get(
                    "__ORACO__Condition_cDetail");
            if (!CommonUtilBean.isEmpty(conditionDetailCollection))
            {
                PersistenceObject mConditionDetailPO =
                    (PersistenceObject)conditionDetailCollection.get(0);
                String __ORACO__TargetOperation_c = (String)mConditionDetailPO.get("__ORACO__TargetOperation_c");
                
                // TargetOperation & TargetValue is conditional
                // Cases when TargetOperation and TargetValue both are NULL
                // Cases when TargetOperation is NULL & Targetvalue is Entered
                if (isNullorEmptyString(__ORACO__TargetOperation_c) || 
                    "NULL".equals(__ORACO__TargetOperation_c))
                {
                    mConditionDetailPO.put("__ORACO__TargetOperation_c", null);
                    mConditionDetailPO.put("__ORACO__TargetValue_c", null);
                }
                //Cases : TargetOperation is Entered & TargetValue is NULL, flag an error and return
                else
                {
                    String __ORACO__TargetValue_c = (String)mConditionDetailPO.get("__ORACO__TargetValue_c");
                    if (isNullorEmptyString(__ORACO__TargetValue_c))
                    {
                        showErrorMessage = true;
                    }
                }
            }
          }catch(NumberFormatException e)
          {
            showErrorMessage = true;
          }
          
          if(showErrorMessage)
          {
            return "";
          }
          
          if(isStoreLevelCompliant)
          {
           compliantStorePercentage = compliantStorePercentage.multiply(new BigDecimal("0.01"));
           AdfmfJavaUtilities.setELValue("#{bindings.__ORACO__CompliantStorePercentage_c.inputValue}", compliantStorePercentage.toString());
          }
          
          super.commitType("__ORACO__Condition_cDetail");
        CollectionOfPersistenceObjects mConditionDetailCollection =
            (CollectionOfPersistenceObjects)super.get("__ORACO__Condition_cDetail");
        if (!CommonUtilBean.isEmpty(mConditionDetailCollection)) {
          PersistenceObject mConditionDetailPO = (PersistenceObject)mConditionDetailCollection.get(0);
          String mConditionId = (String)mConditionDetailPO.get("Id");

          AdfmfJavaUtilities.setELValue("#{pageFlowScope.conditionId}", mConditionId);
         }
          providerChangeSupport.fireProviderRefresh("__ORACO__Condition_cMaster");
          providerChangeSupport.fireProviderRefresh("properties");
          AdfmfJavaUtilities.flushDataChangeEvent();
          AdfmfJavaUtilities.setELValue("#{pageFlowScope.showBanner}", "Y");
        }
        catch (Exception e)
        {
          CommonLoggingUtils.logException(LOG_CLASS, "saveConditionDetail()", e);        
          return "";
        }
        
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        }
      return "Save";
    }
    
    public String saveBenefitSettlementDetail()
    {
        final String LOG_METHOD =  "saveBenefitSettlementDetail()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        String __ORACO__ResolutionType_c = (String)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__ResolutionType_c.inputValue}");
        if(isNullorEmptyString(__ORACO__ResolutionType_c))
        {
            return "";
        }else
        {

        try
        {
            super.commitType("__ORACO__Resolution_cDetail");
            CollectionOfPersistenceObjects mSettlementDetailCollection = (CollectionOfPersistenceObjects) super.get(
                    "__ORACO__Resolution_cDetail");
            if (!CommonUtilBean.isEmpty(mSettlementDetailCollection))
            {
                PersistenceObject mSettlementDetailPO =
                    (PersistenceObject)mSettlementDetailCollection.get(0);
                String mSettlementId = (String)mSettlementDetailPO.get("Id");
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.Id}", mSettlementId);
            }
            providerChangeSupport.fireProviderRefresh("__ORACO__Condition_cMaster");
            providerChangeSupport.fireProviderRefresh("properties");
            AdfmfJavaUtilities.flushDataChangeEvent();
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.showBanner}", "Y");
        }
        catch(Exception e)
        {
           CommonLoggingUtils.logException(LOG_CLASS, "saveBenefitSettlementDetail()", e);        
          return "";
        }
      
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
      return "Save";
      }
    }
}
