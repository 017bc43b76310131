package oracle.apps.crm.vertical.cg.datacontrol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.mobile.model.restApiSupport.RestApiUtils;
import oracle.apps.crm.vertical.cg.ui.bean.containerProdQty.ContainerProdQtyBean;
import oracle.apps.crm.vertical.cg.ui.utils.AppUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.DateTimeUtil;
import oracle.apps.crm.vertical.cg.ui.utils.StringUtils;
import oracle.apps.mobile.persistence.BaseMobileDataControl;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.ui.bean.UserSettingsBean;
import oracle.apps.mobile.util.Utility;

import org.json.JSONObject;

public class CGBaseDataControl extends BaseMobileDataControl {
  private final Class LOG_CLASS = getClass();
  private AppUtilBean appUtilBean = new AppUtilBean();



  /**
   * Turns the shopping cart type map held in transient data into a HashMap. Returns an empty map
   * for null or empty input, never null.
   */
  public HashMap<String,String> HashMapOfShoppingCartTransient(String pShoppingCartTypeMap)
  {
    /* Transform Shopping Cart Type Map stored in Transient Data to Hash Map */
    HashMap<String,String> mShoppingCartTypeHashMap =new HashMap<String,String>();
    if( null != pShoppingCartTypeMap && !pShoppingCartTypeMap.isEmpty() )
    {
      // Drops the first and last characters, which hold the enclosing braces of a map's toString
      // form. For "{A=1, B=2}" the inner text is "A=1, B=2".
      String mShoppingCartTypeMap=pShoppingCartTypeMap.substring(1, pShoppingCartTypeMap.length()-1);
      // Splitting on "," and then "=" means a key or value that contains either character cannot
      // round-trip. Such a pair gives more than two parts and is skipped by the length check.
      String [] mShoppingCartTypePairs=mShoppingCartTypeMap.split(",");
      for( String mShoppingCartTypePair:mShoppingCartTypePairs )
      {
        String [] mShoppingCartTypeKeyValue=mShoppingCartTypePair.split("=");
        // Pairs with an empty side or with extra "=" signs are dropped rather than failing the
        // whole map. A duplicate key keeps the value seen last.
        if( null != mShoppingCartTypeKeyValue && mShoppingCartTypeKeyValue.length == 2  )
        {
          mShoppingCartTypeHashMap.put(mShoppingCartTypeKeyValue[0].trim(),mShoppingCartTypeKeyValue[1].trim());
        }
      }
    }

    return mShoppingCartTypeHashMap;
  }


  /**
   * Stores pTrasientPayload as transient data on the cart header found for pShoppingCartId,
   * commits it, and refreshes the application-scope cart count. Any exception is logged and
   * swallowed, so callers cannot tell whether the commit happened.
   */
  public void updateTrasientDataForShoppingCartDSD(String pShoppingCartId, String pTrasientPayload )
  {
    final String LOG_METHOD = "updateTrasientDataForShoppingCartDSD()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS,"updateTrasientDataForShoppingCartDSD()");
    try
    {
      // The query "queryByShoppingCart" reads its id from this page-flow value, so it must be set
      // before fetchObjects.
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.ShoppingCartDSDId}", pShoppingCartId);

      ArrayList <String> queryNames=new ArrayList<String>();
      queryNames.add("queryByShoppingCart");
      fetchObjects("__ORACO__ShoppingCartDSD_cDetail", queryNames, 0,1, "default",
          TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

      CollectionOfPersistenceObjects mShoppingCartDSDCollection=(CollectionOfPersistenceObjects) super.get("__ORACO__ShoppingCartDSD_cDetail");

      if(!CommonUtilBean.isEmpty(mShoppingCartDSDCollection))
      {
        PersistenceObject mShoppingCartDSDPO=(PersistenceObject)mShoppingCartDSDCollection.get(0);
        // The item list is read before the header is changed and committed; the count below uses
        // this earlier reference.
        ArrayList<PersistenceObject> mShoppingCartItemCollection=(ArrayList<PersistenceObject>)mShoppingCartDSDPO.get("__ORACO__ShoppingCartItemCollection_c");
        mShoppingCartDSDPO.put("__transientData", JSONOfShoppingCartTransient(pTrasientPayload));
        super.put("__ORACO__ShoppingCartDSD_cDetail", mShoppingCartDSDCollection);
        super.commitType("__ORACO__ShoppingCartDSD_cDetail", false);

        if(null!=mShoppingCartItemCollection && mShoppingCartItemCollection.size()>0)
        {
          // The count is stored as an Integer here but as the String "0" in the other branches, so
          // readers of ShoppingCartCount see either type.
          AdfmfJavaUtilities.setELValue("#{applicationScope.ShoppingCartCount}",mShoppingCartItemCollection.size());
        }
        else
        {
          AdfmfJavaUtilities.setELValue("#{applicationScope.ShoppingCartCount}","0");
        }
      }
      else
      {
        AdfmfJavaUtilities.setELValue("#{applicationScope.ShoppingCartCount}","0");
      }

    }
    catch(Exception ex)
    {
      CommonLoggingUtils.logException(LOG_CLASS,"updateTrasientDataForShoppingCartDSD()",ex);
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS,"updateTrasientDataForShoppingCartDSD()");
  }


  /**
   * updates the HashMap(passed in as parameter) with the count (quantity) of the containers
   * in reqContainers, per container class
   *
   * @param allContReturnsMap to be updated with container returns
   * @param reqContainers containers per container class with their quantities
   */
  protected void updateAllContReturnsMap(HashMap<String, Integer> allContReturnsMap,
                                         HashMap<String, ContainerProdQtyBean> reqContainers) {

    updateReqQuantities(allContReturnsMap, reqContainers);
  }


  /**
   * updates the HashMap(passed in as parameter) with the count (quantity) of all container balances
   * cumulated across
   *
   */
  protected void updateCumulativeBalMap(HashMap<String, Integer> cumulativeQuantities,
                                         HashMap<String, ContainerProdQtyBean> reqContainers) {

    updateReqQuantities(cumulativeQuantities, reqContainers);
  }


  /**
   * Adds each container class quantity in reqContainers to the running total in cumulativeMap,
   * creating the entry when absent. For a map {C1=3} and a request {C1:2, C2:5}, the result is
   * {C1=5, C2=5}.
   */
  protected void updateReqQuantities(HashMap<String, Integer> cumulativeMap,
                                         HashMap<String, ContainerProdQtyBean> reqContainers) {

    final String LOG_METHOD = "updateReqQuantities()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, "updateReqQuantities()");
    try {
        // A null bean or a null reqContainers throws and is logged. Entries already added stay in
        // cumulativeMap, so an update can be partly applied.
        for(Map.Entry<String, ContainerProdQtyBean> entry : reqContainers.entrySet())
        {
          String contClassId = entry.getKey();
          int quantity = 0;
          ContainerProdQtyBean prodBean = entry.getValue();
          quantity += prodBean.getQuantity();

          Integer currClassQty =  cumulativeMap.get(contClassId);

          cumulativeMap.put(contClassId, currClassQty != null ? (quantity + currClassQty) : quantity);
        }
    }
    catch (Exception e)
    {
      CommonLoggingUtils.logException(LOG_CLASS, "updateReqQuantities()", e);
    }

    CommonLoggingUtils.logMethodExit(LOG_CLASS, "updateReqQuantities()");
  }


  /**
   * Returns the first OrganizationDetail row for the inventory account held in application scope,
   * or null when none is found.
   */
  protected PersistenceObject fetchAccountDetail()
  {
    final String LOG_METHOD = "fetchProdAssortmentLineLovs()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS,"fetchProdAssortmentLineLovs()");

    String accountId = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");

    ArrayList<String> queryNames=new ArrayList<String>();
    queryNames.add("byPartyId");

    // The "byPartyId" query takes its party id from this page-flow value.
    AdfmfJavaUtilities.setELValue("#{pageFlowScope.partyId}", accountId);

    fetchObjects("OrganizationDetail",
                 queryNames,
                 0,
                 500 - 1,
                 "default",
                 TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

    CollectionOfPersistenceObjects accountCollection=(CollectionOfPersistenceObjects) super.get("OrganizationDetail");

    if((null != accountCollection) && ! accountCollection.isEmpty())
    {
      return (PersistenceObject)accountCollection.get(0);
    }

    return null;

  }


  /**
   * True when at least one product assortment line matches the product, the assortment and the
   * route category. The queries "skuId" and "category" read these three page-flow values, so they
   * are set first.
   */
  protected boolean matchingAsstLineForCateogry(String pProductId,
                                                String pProductAssortmentId, String routeCategory)
  {
    String assortmentLineId = null;

    ArrayList<String> queryNames=new ArrayList<String>();
    AdfmfJavaUtilities.setELValue("#{pageFlowScope.productAssortmentId}", pProductAssortmentId);
    AdfmfJavaUtilities.setELValue("#{pageFlowScope.skuId}", pProductId);
    AdfmfJavaUtilities.setELValue("#{pageFlowScope.routeCategory}", routeCategory);
    queryNames.add("skuId");
    queryNames.add("category");

    fetchObjects("__ORACO__ProdAssortmentLine_cDetail",
                 queryNames,
                 0,
                 500-1,
                 "default",
                 TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

    CollectionOfPersistenceObjects mProductAssortmentLineCollection=(CollectionOfPersistenceObjects) super.get("__ORACO__ProdAssortmentLine_cDetail");

    if(null!=mProductAssortmentLineCollection && !mProductAssortmentLineCollection.isEmpty())
    {
        return true;
    }

    return false;
  }


  /* Filters the products in a Product Group to those with an assortment line for the current route category */
  protected void filterProductGroupProducts(CollectionOfPersistenceObjects productGroups)
  {
    // fetchAccountDetail may return null, and this dereference would then throw before the route
    // category check.
    PersistenceObject accountPO = fetchAccountDetail();
    String prodAssortmentId = (String) accountPO.
                                            get("OrganizationDEO___ORACO__ProductAssortment_Id_c");
    String routeCategory = AppUtilBean.getCurrentRouteCategory();
    /* If no route category then don't filter out products */
    if(StringUtils.isEmpty(routeCategory))
    {
        return;
    }
    // An explicit iterator is used so that rows can be removed while iterating over productGroups.
    // This runs one fetch per product.
    Iterator productGroupsIter = productGroups.iterator();
    while(productGroupsIter.hasNext())
    {
       PersistenceObject productGroupPdt= (PersistenceObject) productGroupsIter.next();
       String productId=(String)productGroupPdt.get("Product_Id___ORACO__Tgt_ProductTo__ORACO__ProductGroupPdt_c");

       if (! matchingAsstLineForCateogry(productId, prodAssortmentId, routeCategory))
       {
           productGroupsIter.remove();
       }
    }
  }


  /**
   * Builds a new, uncommitted container return transaction for the first account container class
   * row that matches. Returns null when no row matches. "Loaned" on the new object is the current
   * balance minus the quantity being returned.
   */
  public  PersistenceObject autoPopulateReturnContainerClassTxn(String pAccountId, String pContainerClassId, HashMap <String,String> pAdditionalParams)
  {
    PersistenceObject mCurrentContainerClassTxnPO=null;

    ArrayList<String> mQueryNames=new ArrayList<String>();
    mQueryNames.add("QueryByAccountContainer");

    AdfmfJavaUtilities.setELValue("#{pageFlowScope.AccountContainerClassId}", pAccountId);
    AdfmfJavaUtilities.setELValue("#{pageFlowScope.ContainerClassId}", pContainerClassId);

    fetchObjects("__ORACO__AccContainerClass_cMaster",
                 mQueryNames,
                 0,
                 500-1,
                 "default",
                 TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));


    CollectionOfPersistenceObjects mAccountContainerClassCollection=(CollectionOfPersistenceObjects) super.get("__ORACO__AccContainerClass_cMaster");

    if(!CommonUtilBean.isEmpty(mAccountContainerClassCollection))
    {
      PersistenceObject mAccountContainerClassPO=(PersistenceObject)mAccountContainerClassCollection.get(0);
      String mCurrentBalance="0";
      String mTransientData=(String)mAccountContainerClassPO.getTransientData();
      // Without transient balance data, the balance counts as "0".
      if(null!=mTransientData)
      {
        mCurrentBalance=readJSONOfContainerBalanceTransient(mTransientData);
      }
      // Written onto the account row and read back below, so the account row object also carries
      // these display values.
      mAccountContainerClassPO.putXXX("Loaned", mCurrentBalance);

      mAccountContainerClassPO.putXXX("MaxAllowedString",CommonUtilBean.getMessageFailSafe("OLabel.MaximumAllowed.MaximumAllowedContainers"));
      mAccountContainerClassPO.putXXX("LoanedString",CommonUtilBean.getMessageFailSafe("OLabel.Loaned.LoanedContainers"));

      String mContainerClassId=(String)mAccountContainerClassPO.get("__ORACO__ContainerClass_Id_c");
      String mContainerClassName=(String)mAccountContainerClassPO.get("RecordName");
      String mAccountId=(String)mAccountContainerClassPO.get("__ORACO__Account_Id_c");
      String mTransactionDate=DateTimeUtil.getCurrentDate();

      int mContainerClassTxnSSN = AppUtilBean.generateSourceSystemNumber();
      String mContainerClassTxnSS = AppUtilBean.getSourceSystem();

      // The record name comes from the same source system number stored on the transaction, which
      // ties the two together.
      String mRecordName=AppUtilBean.generateRecordName(mContainerClassTxnSSN, 1);
      String mMaxAllowed=(String)mAccountContainerClassPO.get("__ORACO__MaximumAllowed_c");
      String mMaxAllowedString=(String)mAccountContainerClassPO.get("MaxAllowedString");
      String mLoaned=(String)mAccountContainerClassPO.get("Loaned");
      String mLoanedString=(String)mAccountContainerClassPO.get("LoanedString");

      TypeLibrary tlib = TypeLibrary.getInstance();
      JSONObject empty = Utility.readJsonFromString("{}");
      mCurrentContainerClassTxnPO = new PersistenceObject(tlib.getTypeDefinition("__ORACO__ContainerClassTxn_cMaster") , empty, true);

      /* set the flag to mark as a new PersistenceObject */
      mCurrentContainerClassTxnPO.setNewObject(true);

      /* Set Container Class */
      mCurrentContainerClassTxnPO.putXXX("__ORACO__ContainerClass_Id_c",mContainerClassId);
      mCurrentContainerClassTxnPO.putXXX("__ORACO__ContainerClass_c",mContainerClassName);
      mCurrentContainerClassTxnPO.putXXX("__ORACO__Account_Id_c",mAccountId);
      mCurrentContainerClassTxnPO.putXXX("__ORACO__ContainerClassTxnSSN_c",mContainerClassTxnSSN );
      mCurrentContainerClassTxnPO.putXXX("__ORACO__ContainerClassTxnSS_c",mContainerClassTxnSS);
      mCurrentContainerClassTxnPO.putXXX("RecordName",mRecordName);
      mCurrentContainerClassTxnPO.putXXX("__ORACO__Quantity_c",pAdditionalParams.get("__ORACO__Quantity_c"));
      mCurrentContainerClassTxnPO.putXXX("__ORACO__TransactionType_c","ORA_ACO_CONTAINER_RETURN");
      mCurrentContainerClassTxnPO.putXXX("__ORACO__TransactionDate_c",mTransactionDate);
      mCurrentContainerClassTxnPO.putXXX("__ORACO__ProcessStatus_c","ORA_ACO_PROCESS_STATUS_READY");
      mCurrentContainerClassTxnPO.putXXX("__ORACO__Route_Id_c",pAdditionalParams.get("__ORACO__Route_Id_c"));
      mCurrentContainerClassTxnPO.putXXX("__ORACO__Route_c",pAdditionalParams.get("__ORACO__Route_c"));
      mCurrentContainerClassTxnPO.putXXX("__ORACO__Resource_Id_c",pAdditionalParams.get("__ORACO__Resource_Id_c"));
      mCurrentContainerClassTxnPO.putXXX("MaxAllowed",mMaxAllowed);
      mCurrentContainerClassTxnPO.putXXX("MaxAllowedString",mMaxAllowedString);
      mCurrentContainerClassTxnPO.putXXX("OriginalLoaned",mLoaned);
      mCurrentContainerClassTxnPO.putXXX("LoanedString",mLoanedString);

      // The quantity must be present and numeric; a missing value throws a NullPointerException
      // and non-digits throw a NumberFormatException. For a balance of "10" and a quantity of "3",
      // Loaned becomes "7", and it may go negative.
      Integer mNewQuantity=Integer.parseInt(pAdditionalParams.get("__ORACO__Quantity_c").toString());
      Integer mOriginalLoanedInteger=Integer.parseInt(mLoaned);
      Integer mLoanedInteger=(Integer) mOriginalLoanedInteger-mNewQuantity;
      mCurrentContainerClassTxnPO.putXXX("Loaned",mLoanedInteger.toString());
    }

    return mCurrentContainerClassTxnPO;
  }

/* Method to get User Profile option value from Option name passed in */
  protected String getUserProfileValue(String profileName)
  {
    UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();
    String userProfileOptions = (String) userSettingsBean.get("ProfileOptions");
    if (profileName != null && userProfileOptions != null &&
        userProfileOptions.contains(profileName))
    {
      // Finds the first "name:" entry and reads up to the next ";". For "A:x;B:yes;" and
      // profileName "B", beginIndex is 6 and endIndex is 9, giving "YES" after upper-casing. The
      // contains check matches the bare name, so a name that occurs only without a trailing colon
      // gives indexOf of -1 and a beginIndex that points into the wrong text.
      int beginIndex = userProfileOptions.indexOf(profileName + ":") + profileName.length() + 1;
      // If no ";" follows the value, endIndex is -1 and substring throws
      // StringIndexOutOfBoundsException; nothing here catches it.
      int endIndex = userProfileOptions.indexOf(";", beginIndex);
      String defaultString = userProfileOptions.substring(beginIndex, endIndex);
      // make the return String upper case
      defaultString = defaultString.toUpperCase();
      return defaultString;
    }

    return "";
  }
  
  /**
   * Returns a map that holds "__ORACO__UOMCode_c" only when the account and a matching assortment
   * line are found; otherwise the map is empty.
   */
  protected HashMap <String,String> fetchProductUOMCodeFromAssortmentLine(String pAccountId, String pProductId)
  {
  HashMap <String,String> mProductUOMCodeHashMap=new HashMap<String,String>();

  ArrayList<String> mQueryByAccountIdNames=new ArrayList<String>();
  // This is a query name passed to fetchObjects, which reads AccountFewerId from page-flow scope.
  mQueryByAccountIdNames.add("default");

  /* Retrieve the Account to get its Product assortment */
  AdfmfJavaUtilities.setELValue("#{pageFlowScope.AccountFewerId}", pAccountId);
  fetchObjects("OrganizationFewerDetail",
               mQueryByAccountIdNames,
               0,
               1,
               "default",
               TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

  CollectionOfPersistenceObjects mAccountCollection=(CollectionOfPersistenceObjects) super.get("OrganizationFewerDetail");
  /* There should be only one Account, so get the first Account */
  if(!CommonUtilBean.isEmpty(mAccountCollection))
  {
    PersistenceObject mAccountPO=(PersistenceObject)mAccountCollection.get(0);
    String mProdAssortmentId=(String)mAccountPO.get("OrganizationDEO___ORACO__ProductAssortment_Id_c");

    /* Retrieve the Product Assortment Line for the Product */
    ArrayList<String> mQueryNames=new ArrayList<String>();
    mQueryNames.add("skuId");
    AdfmfJavaUtilities.setELValue("#{pageFlowScope.skuId}", pProductId);
    AdfmfJavaUtilities.setELValue("#{pageFlowScope.productAssortmentId}", mProdAssortmentId);

    fetchObjects("__ORACO__ProdAssortmentLine_cDetail",
                 mQueryNames,
                 0,
                 1,
                 "default",
                 TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

    CollectionOfPersistenceObjects mProductAssortmentLineCollection=(CollectionOfPersistenceObjects) super.get("__ORACO__ProdAssortmentLine_cDetail");

    if(!CommonUtilBean.isEmpty(mProductAssortmentLineCollection))
    {
        PersistenceObject mProductAssortmentLinePO=(PersistenceObject)mProductAssortmentLineCollection.get(0);
        mProductUOMCodeHashMap.put("__ORACO__UOMCode_c", (String)mProductAssortmentLinePO.get("__ORACO__UOMCode_c"));
    }

  } /* End of Account */

    return mProductUOMCodeHashMap;

  }
  
  /**
   * Always true when the REST API is older than R13. Otherwise both codes must be non-empty and
   * equal.
   */
  protected Boolean validateProductUOMAngaistPricebookUOM(String pProductUOMCode, String mPriceBookUOMCode){
    Boolean mValidation = Boolean.TRUE;
    if(!RestApiUtils.isRestApiLessThanR13()){
      if(null!=pProductUOMCode && !pProductUOMCode.isEmpty() && null!=mPriceBookUOMCode && !mPriceBookUOMCode.isEmpty() &&
         pProductUOMCode.equals(mPriceBookUOMCode)){
        mValidation = Boolean.TRUE;
      }else{
        mValidation = Boolean.FALSE;
      }
    }
    return mValidation;
  }

  /**
   * With a legal entity, the search uses the "skuIdandLegalEntity" query. Returns the Id of the
   * first line found, or null.
   */
  protected String retrieveAssortmentLineId(String pProductId,
                                            String legalEntityId,
                                            String pProductAssortmentId) {
    String assortmentLineId = null;

    ArrayList<String> queryNames = new ArrayList<String>();
    AdfmfJavaUtilities.setELValue("#{pageFlowScope.productAssortmentId}", pProductAssortmentId);
    AdfmfJavaUtilities.setELValue("#{pageFlowScope.skuId}", pProductId);
    if (null != legalEntityId) {
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.legalEntityId}", legalEntityId);
      queryNames.add("skuIdandLegalEntity");
    } else {
      queryNames.add("skuId");
    }

    fetchObjects("__ORACO__ProdAssortmentLine_cDetail",
                 queryNames, 0, 500 - 1, "default",
                 TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

    CollectionOfPersistenceObjects mProductAssortmentLineCollection =
      (CollectionOfPersistenceObjects)super.get("__ORACO__ProdAssortmentLine_cDetail");

    if (null != mProductAssortmentLineCollection && !mProductAssortmentLineCollection.isEmpty()) {
      PersistenceObject mProductAssortmentLinePO =
        (PersistenceObject)mProductAssortmentLineCollection.get(0);
      assortmentLineId = (String)mProductAssortmentLinePO.get("Id");
    }

    return assortmentLineId;
  }

  /* Retrieves the SKU for the selected Product in the current
   * product Assortment */
  protected String getSKUFromProdAssortment(String productId, String curProdAssortmentId)
  {
    ArrayList<String> queryNames2=new ArrayList<String>();
    // In demo mode no query name is passed, so the fetch is not narrowed by SKU, and the first
    // line returned may belong to another product.
    if(!isDemoMode())
    {
      queryNames2.add("skuId");
    }
    AdfmfJavaUtilities.setELValue("#{pageFlowScope.skuId}", productId);
    AdfmfJavaUtilities.setELValue("#{pageFlowScope.productAssortmentId}", curProdAssortmentId);

    fetchObjects("__ORACO__ProdAssortmentLine_cDetail",
                 queryNames2,
                 0,
                 500-1,
                 "default",
                 TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

    CollectionOfPersistenceObjects prodAssortmentLineCollection=(CollectionOfPersistenceObjects) super.get("__ORACO__ProdAssortmentLine_cDetail");
    String sku = null;

    if(!CommonUtilBean.isEmpty(prodAssortmentLineCollection))
    {
      PersistenceObject prodAssortmentLinePO=(PersistenceObject)prodAssortmentLineCollection.get(0);
      sku = (String)prodAssortmentLinePO.get("__ORACO__SKU_Id_c");
    }
    return sku;
  }


}
