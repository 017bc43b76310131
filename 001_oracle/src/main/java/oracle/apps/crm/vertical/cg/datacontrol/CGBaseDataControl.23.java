package oracle.apps.crm.vertical.cg.datacontrol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.ui.bean.__ORACO__ShipmentDSD_c.__ORACO__ShipmentDSD_cBean;
import oracle.apps.crm.vertical.cg.ui.bean.containerProdQty.ContainerProdQtyBean;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.StringUtils;
import oracle.apps.mobile.persistence.BaseMobileDataControl;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeDefinition;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.persistence.adfbc.AdfBCTypeDefinition;
import oracle.apps.mobile.persistence.offline.cache.OfflineCache;
import oracle.apps.mobile.util.Utility;

import org.json.JSONObject;

public class CGBaseDataControl extends BaseMobileDataControl {

  private final Class LOG_CLASS = this.getClass();

  /**
   * Resolves the container products needed for the products of a shipment.
   * <p>
   * From the main product ID along with the quantity; gets the product ID of the
   * container required along with the quantity, and stores the result and the
   * shipment ID in page flow scope.
   *
   * @param prodIdsAndQuantity
   * @param legalEntityId
   * @param shipmentId
   */
  public void getProdIdsForContainers(HashMap<String, Integer> prodIdsAndQuantity,
                                      String legalEntityId,
                                      String shipmentId) {

    final String LOG_METHOD = "getProdIdsForContainers()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    HashMap<String, Integer> containersToBuy = new HashMap<String, Integer>();
    try {
      PersistenceObject curAccount = null;
      String accountId =
          (String)AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
      ArrayList<String> queryNames = new ArrayList<String>();
      queryNames.add("default");
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.AccountFewerId}",
                                    accountId);
      fetchObjects("OrganizationFewerDetail", queryNames, 0,
                   499, "default",
                   TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
      CollectionOfPersistenceObjects accountCollection =
        (CollectionOfPersistenceObjects)super.get("OrganizationFewerDetail");
      if (null != accountCollection && !accountCollection.isEmpty()) {
        curAccount = (PersistenceObject)accountCollection.get(0);
      }
      // If no OrganizationFewerDetail row comes back, curAccount stays null, this line throws, and
      // no result is written to page flow scope.
      String prodAssortmentId =
        (String)curAccount.get("OrganizationDEO___ORACO__ProductAssortment_Id_c");

      String fromAssortmentLineId = null;
      String toAssortmentLineId = null;
      String prodId = null;
      Integer quantity = null;
      PersistenceObject assortmentLineRelPO = null;
      // Each step of the lookup chain below is passed through page flow scope values that the
      // named queries read, so each set must come before its fetch. A product is skipped when any
      // link in the chain is missing.
      for (Map.Entry<String, Integer> entry : prodIdsAndQuantity.entrySet()) {
        prodId = entry.getKey();
        quantity = entry.getValue();
        fromAssortmentLineId =
            retrieveAssortmentLineId(prodId, legalEntityId, prodAssortmentId);
        ArrayList<String> queryNames2 = new ArrayList<String>();
        queryNames2.add("QueryByFromAssortmentLine");

        AdfmfJavaUtilities.setELValue("#{pageFlowScope.FromAssortmentLineId}",
                                      fromAssortmentLineId);
        fetchObjects("__ORACO__AssortmentLineRel_cMaster",
                     queryNames2, 0, 499, "default",
                     TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        CollectionOfPersistenceObjects assortmentLineRel =
          (CollectionOfPersistenceObjects)super.get("__ORACO__AssortmentLineRel_cMaster");
        if (CommonUtilBean.isEmpty(assortmentLineRel)) {
          continue;
        }
        assortmentLineRelPO =
            (PersistenceObject)assortmentLineRel.get(0);
        toAssortmentLineId =
            (String)assortmentLineRelPO.get("__ORACO__ToAssortmentLine_Id_c");

        ArrayList<String> queryNames3 = new ArrayList<String>();
        queryNames3.add("default");
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.itemKey}",
                                      toAssortmentLineId);
        fetchObjects("__ORACO__ProdAssortmentLine_cDetail", queryNames3,
                     0, 499, "default",
                     TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        CollectionOfPersistenceObjects assortmentLineCollection =
          (CollectionOfPersistenceObjects)super.get("__ORACO__ProdAssortmentLine_cDetail");
        if (CommonUtilBean.isEmpty(assortmentLineCollection)) {
          continue;
        }
        PersistenceObject assortmentLinePO =
          (PersistenceObject)assortmentLineCollection.get(0);
        String productID =
          (String)assortmentLinePO.get("__ORACO__SKU_Id_c");
        PersistenceObject productPO = null;
        String curInvItemId = null;
        ArrayList<String> queryNames4 = new ArrayList<String>();
        queryNames4.add("default");
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.InventoryItemId}",
                                      productID);
        fetchObjects("productsMaster", queryNames4, 0, 1,
                     "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        CollectionOfPersistenceObjects productCollection =
          (CollectionOfPersistenceObjects)super.get("productsMaster");
        if (CommonUtilBean.isEmpty(productCollection)) {
          continue;
        }
        productPO = (PersistenceObject)productCollection.get(0);
        curInvItemId =
            (String)productPO.get("InventoryItemId");

        if (null != curInvItemId && !curInvItemId.isEmpty()) {
          // Quantities for products that map to the same container item are added together; with 3
          // of one product and 4 of another sharing a container, the result holds 7 for it.
          if (containersToBuy.containsKey(curInvItemId)) {
            Integer value = containersToBuy.get(curInvItemId);
              value = value + (new Integer(quantity)).intValue();
            containersToBuy.put(curInvItemId, value);
          } else {
            containersToBuy.put(curInvItemId, new Integer(quantity));
          }
        }
      }
      // Any exception in the loop leaves both page flow values unset and is logged instead of
      // being thrown.
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.containerIdsAndQuant}",
                                    containersToBuy);
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.itemID}",
                                    shipmentId);
    }catch(Exception e){
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }

  /**
   * Checks whether shipment is eligible for shipping based on containers available for a shipment.
   *
   * <p>
   * Checks whether a shipment is eligible for shipping by checking the containers available and if there
   * are not enough containers to provide for the entire shipment returns a map of containers to buy.
   * Runs with empty cumulative and return maps.
   * @param prodIdsAndQuantity
   * @param legalEntityId
   * @param shipmentId
   * @return
   */
  protected HashMap checkShipmentEligibleForShipping(HashMap<String, String> prodIdsAndQuantity,
                                                     String legalEntityId,
                                                     String shipmentId) {
    // Both maps start empty, so the final balance comes from the stored current balance alone.
    HashMap<String, Integer> cumulativeQuantities =
      new HashMap<String, Integer>();
    HashMap<String, Integer> allContReturnsMap =
      new HashMap<String, Integer>();
    return checkShipmentEligibleForShipping(prodIdsAndQuantity,
                                            legalEntityId,
                                            shipmentId,
                                            cumulativeQuantities,
                                            allContReturnsMap);
  }

  /**
   * Checks whether shipment is eligible for shipping based on containers available for a shipment.
   *
   * <p>
   * Checks whether a shipment is eligible for shipping by checking the containers available and if there
   * are not enough containers to provide for the entire shipment returns a map of containers to buy.
   * Containers that can be loaned are stored in the offline cache under the shipment ID.
   * @param prodIdsAndQuantity
   * @param legalEntityId
   * @param shipmentId
   * @param cumulativeQuantities - quantities per container class added to the current balance.
   * For a new check, this map may be empty.
   * @param allContReturnsMap - quantities per container class subtracted from the current balance.
   * For a new shipment, this map should be empty.
   * @return
   */
  protected HashMap checkShipmentEligibleForShipping(HashMap<String, String> prodIdsAndQuantity,
                                                     String legalEntityId,
                                                     String shipmentId,
                                                     HashMap<String, Integer> cumulativeQuantities,
                                                     HashMap<String, Integer> allContReturnsMap) {
      final String LOG_METHOD = "checkShipmentEligibleForShipping()";
      CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
      HashMap<String, ContainerProdQtyBean> requiredContainers =
              new HashMap<String, ContainerProdQtyBean>();
      try {
          OfflineCache offCache = new OfflineCache();
          //Add the container balance preference newly as 0.
          offCache.addPreference("Ship_Cont_Bal_" + shipmentId, "0");
          String prodId = null;
          String quantity = null;
          HashMap<String, Integer> containersToLoan =
              new HashMap<String, Integer>();
          for (Map.Entry<String, String> entry : prodIdsAndQuantity.entrySet()) {
              prodId = entry.getKey();
              quantity = entry.getValue();
              PersistenceObject productPO = null;
              String curInvItemId = null; // This is the inventory product Id.
              String curContainerClassId = null;
              ArrayList<String> queryNames5 = new ArrayList<String>();

              queryNames5.add("default");
              AdfmfJavaUtilities.setELValue("#{pageFlowScope.InventoryItemId}",
                                            prodId);
              fetchObjects("productsMaster", queryNames5, 0, 1,
                           "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
              CollectionOfPersistenceObjects productCollection =
                (CollectionOfPersistenceObjects)super.get("productsMaster");
              if (CommonUtilBean.isEmpty(productCollection)) {
                continue;
              }
              productPO = (PersistenceObject)productCollection.get(0);
              curInvItemId =
                  (String)productPO.get("InventoryItemId");
              curContainerClassId =
                  (String)productPO.get("__ORACO__ContainerClass_Id_c");
              if (null != curContainerClassId &&
                  !curContainerClassId.isEmpty()) {
                  ContainerProdQtyBean prodbean;
                  HashMap<String, Integer> contRelatedProds = new HashMap<String, Integer>();
                  // Products that share a container class are added up in a single bean, whose
                  // product ID remains that of the first product seen for the class.
                  if (requiredContainers.containsKey(curContainerClassId)) {
                      prodbean = requiredContainers.get(curContainerClassId);
                      // The quantity strings must be integers; otherwise parseInt throws and the
                      // rest of the check is skipped.
                      prodbean.updateQuantity(Integer.parseInt(quantity));
                  } else {
                      prodbean =
                              new ContainerProdQtyBean(curInvItemId, (new Integer(quantity)).intValue());
                      requiredContainers.put(curContainerClassId, prodbean);
                  }
              }
          }
          // The cumulative map is updated before the balances are evaluated, so the
          // cumulativeQuantities lookup below already includes this shipment's own required
          // quantities.
          updateCumulativeBalMap(cumulativeQuantities, requiredContainers);
          //Remove those keys from requiredContainers map the balances for which are good.
          Iterator it = requiredContainers.entrySet().iterator();
          while (it.hasNext()) {
              Map.Entry item = (Map.Entry) it.next();
              Integer curBalance = null;
              Integer reqQuantity = null;
              Integer maxLimit = null;
              Integer finalBalance = null;
              Integer quantToPurchase = null;
              Integer quantToLoan = null;

              String reqContainer = (String) item.getKey();
              String accountId =
                  (String)AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
              AdfmfJavaUtilities.setELValue("#{pageFlowScope.ContainerClassId}",
                                            reqContainer);
              AdfmfJavaUtilities.setELValue("#{pageFlowScope.AccountContainerClassId}",
                                            accountId);
              ArrayList<String> queryNames6 = new ArrayList<String>();
              queryNames6.add("QueryByAccountContainer");
              fetchObjects("__ORACO__AccContainerClass_cMaster",
                           queryNames6, 0, 499, "default",
                           TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
              CollectionOfPersistenceObjects accContainerClassCollection =
                  (CollectionOfPersistenceObjects)super.get("__ORACO__AccContainerClass_cMaster");
              PersistenceObject accContainerClassPO = null;
              if (!CommonUtilBean.isEmpty(accContainerClassCollection)) {
                  ContainerProdQtyBean prodbean = requiredContainers.get(reqContainer);
                  reqQuantity = prodbean.getQuantity();
                  accContainerClassPO =
                          (PersistenceObject)accContainerClassCollection.get(0);
                  // The maximum is stored as a string and must be a whole number, otherwise the
                  // constructor throws.
                  maxLimit =
                          new Integer((String)accContainerClassPO.get("__ORACO__MaximumAllowed_c"));
                  //The current balance is read from the transient data of the account container class.
                  String mTransientData = (String)accContainerClassPO.getTransientData();

                  if(null != mTransientData) {
                      curBalance = new Integer(readJSONOfContainerBalanceTransient(mTransientData));
                      __ORACO__ShipmentDSD_cBean.updateShipmentContBal(shipmentId, curBalance);
                  }
                  //Check what has been allocated till now.
                  Integer prevPurchaseQty = allContReturnsMap.get(reqContainer);
                  if(prevPurchaseQty == null) {
                      prevPurchaseQty = 0;
                  }
                  Integer cumulativeBal = cumulativeQuantities.get(reqContainer);
                  if(cumulativeBal == null) {
                      cumulativeBal = 0;
                  }
                  // The final balance is the account's current balance plus what earlier checks in
                  // this run added, minus what has already been returned; with balance 10,
                  // cumulative 5, returned 3 and max 15, the result is 12, which is within the
                  // limit. curBalance stays null when the account container class has no transient
                  // data, and the unboxing then throws into the catch below.
                  finalBalance = curBalance + cumulativeBal - prevPurchaseQty;
                  // A balance at or below the maximum means the whole required quantity can be
                  // loaned, so the container is dropped from the purchase map and recorded for
                  // loaning instead.
                  if( finalBalance.compareTo(maxLimit) <= 0) {
                      //So that this is later on considered for loaning.
                      containersToLoan.put(reqContainer, reqQuantity);
                      //If the current balance is within the max limit then simply remove the key,
                      //Else update the value with the excess of containers required.
                      it.remove();
                      continue;
                  }
                  // Anything above the maximum must be bought; with final balance 20, max 15 and 8
                  // required, 5 are bought and 3 are loaned.
                  quantToPurchase = finalBalance - maxLimit;
                  quantToLoan =
                          reqQuantity.intValue() - quantToPurchase.intValue();
                  if (quantToLoan.intValue() > 0) {
                      containersToLoan.put(reqContainer, quantToLoan);
                  }
                  // The purchase is capped at the quantity this shipment needs, because the excess
                  // comes from an earlier balance and not from this shipment; with final balance
                  // 30, max 15 and 8 required, 15 would be bought without the cap, so it is cut to
                  // 8 and nothing is loaned.
                  if (quantToPurchase.compareTo(reqQuantity) > 0) {
                      CommonLoggingUtils.logSevere(LOG_CLASS, "checkShipmentEligibleForShipping()",
                              "Current balance" + " for container with Container ID " +
                                      reqContainer + "is greater than max limit! Max limit:" +
                                      maxLimit + "Current balance :" + curBalance);
                      quantToPurchase = reqQuantity;
                  }
                  prodbean.setQuantity(quantToPurchase);
                  requiredContainers.put(reqContainer, prodbean);
              } else {
                  //No account container class found for this container class.
                  it.remove();
              }
          }//end of while
          if (null != containersToLoan && !containersToLoan.isEmpty()) {
              // The loanable quantities are stored as the map's toString form under the bare
              // shipment ID, and only when at least one container can be loaned, so an existing
              // entry is left as it was when nothing is loanable.
              offCache.addPreference(shipmentId, containersToLoan.toString());
          }
      } catch (Exception e) {
        CommonLoggingUtils.logException(LOG_CLASS, "checkShipmentEligibleForShipping()", e);
      }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    // Only containers with excess remain in the map, each holding the quantity to purchase; if an
    // exception is thrown, whatever was built up to that point is returned.
    return requiredContainers;
  }

  /**
   * Instantiate the PriceBookheader object along with PriceBook Items for every account
   * and will be stored the in CollectionOfPersistenceObjects with the priceBookId and
   * Shoppingcartitems as Key-Value pair in the deviceStorage
   *
   */

  protected void fetchPriceBookItemsForAccount() {
    try {
      final String LOG_METHOD = "fetchPriceBookItemsForAccount()";
      CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
      OfflineCache mOfflineCache = new OfflineCache();
      ArrayList<String> queryNames = new ArrayList<String>();
      fetchObjects("OrganizationDetail", queryNames, 0, 499, "default",
                   TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
      CollectionOfPersistenceObjects mAllAccountRecords =
        (CollectionOfPersistenceObjects)super.get("OrganizationDetail");
      if (!CommonUtilBean.isEmpty(mAllAccountRecords)) {
        for (PersistenceObject accountPO : mAllAccountRecords) {
          JSONObject priceBookForAccountJSON = new JSONObject();
          JSONObject priceBookJSON = new JSONObject();

          String priceBookId =
              (String)accountPO.get("OrganizationDEO___ORACO__PriceBook_Id_c");
          AdfmfJavaUtilities.setELValue("#{pageFlowScope.priceBookId}",
                                        priceBookId);
          CollectionOfPersistenceObjects priceBookCollection = null;
          PersistenceObject priceBookPO = null;
          if (priceBookId != null && !priceBookId.isEmpty()) {
            String mPriceBookKeyValue =
              mOfflineCache.getPreference("PriceBookDetails_" +
                                          priceBookId);
            // A price book is fetched only when it has not yet been cached, so an entry already on
            // the device is never refreshed here.
            if(StringUtils.isEmpty(mPriceBookKeyValue)){
              ArrayList<String> queryNames4 = new ArrayList<String>();
              // In demo mode no named query is applied, so the first header returned is used
              // whatever the price book ID is.
              if (!isDemoMode())
                queryNames4.add("searchByPriceBookId");
              fetchObjects("priceBookHeadersMaster",
                           queryNames4, 0, 499,
                           "default",
                           TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
              priceBookCollection =
                  (CollectionOfPersistenceObjects)super.get("priceBookHeadersMaster");
              if (!CommonUtilBean.isEmpty(priceBookCollection)) {
                priceBookPO =
                    (PersistenceObject)priceBookCollection.get(0);
                ArrayList<PersistenceObject> priceBookItemCollection =
                  (ArrayList<PersistenceObject>)priceBookPO.get("PriceBookItem");
                if (null != priceBookItemCollection &&
                    priceBookItemCollection.size() > 0) {
                  for (PersistenceObject priceBookItemPO :
                       priceBookItemCollection) {
                    String shoppingCartItemId =
                      (String)priceBookItemPO.get("InvItemId");
                    // When a price book holds duplicate item IDs, the first one wins.
                    if (!priceBookJSON.has(shoppingCartItemId)) {
                      priceBookJSON.put(shoppingCartItemId,
                                                priceBookItemPO);
                    }
                  }
                }
              }
              CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "priceBookHashMAp: " +
                              priceBookJSON);
              // The cached value wraps the items under the price book ID, so readers must look up
              // the price book ID first and then the item ID.
              priceBookForAccountJSON.put(priceBookId, priceBookJSON);
              if (priceBookForAccountJSON != null) {
                mOfflineCache.addPreference("PriceBookDetails_" +
                                            priceBookId,
                                            priceBookForAccountJSON.toString());
              } else {
                mOfflineCache.addPreference("PriceBookDetails_" +
                                            priceBookId, null);
              }
              CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "priceBookForAccountJSON: " +
                              priceBookForAccountJSON);
            }
          }
        }
      }
    } catch (Throwable undeclared$) {
      // Any throwable, checked ones included, is passed on to the caller unchanged, not logged.
      throw rethrow$(undeclared$);
    }
  }

  /**
   *
   * Fetch the PriceBookItem filtered by the shoppingCartItemId's for an account from DeviceStorage
   *
   * @param accountPO
   * @param shoppingCartItemId
   * @return public PersistenceObject
   */
  public PersistenceObject fetchPriceBookItem(PersistenceObject accountPO,
                                              String shoppingCartItemId) {
    final String LOG_METHOD = "fetchPriceBookItem()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

    PersistenceObject priceBookItemPO = null;
    String priceBookItemStr = null;
    if (null != accountPO && !accountPO.isEmpty()) {
      String priceBookId =
        (String)accountPO.get("OrganizationDEO___ORACO__PriceBook_Id_c");

      OfflineCache mOfflineCache = new OfflineCache();
      String mPriceBookKeyValue =
        mOfflineCache.getPreference("PriceBookDetails_" +
                                    priceBookId);


      TypeLibrary tlib = TypeLibrary.getInstance();
      TypeDefinition parent = null;
      AdfBCTypeDefinition adfbcDef;
      Map<String, AdfBCTypeDefinition> childTypes;
      AdfBCTypeDefinition childType;

      try {
        // Only the device cache is read here; if the price book was never cached, or the item is
        // absent, null is returned without any fetch.
        if (null != mPriceBookKeyValue && !mPriceBookKeyValue.isEmpty()) {
          JSONObject mPriceBookJSONObject =
            Utility.readJsonFromString(mPriceBookKeyValue);
          if (null != mPriceBookJSONObject) {
            if (mPriceBookJSONObject.has(priceBookId)) {
              JSONObject mPriceBookItemListJSONObject =
                (JSONObject)mPriceBookJSONObject.getJSONObject(priceBookId);
              if (null != mPriceBookItemListJSONObject) {
                if (mPriceBookItemListJSONObject.has(shoppingCartItemId)) {
                  JSONObject priceBookItemJSONObject =
                    (JSONObject)mPriceBookItemListJSONObject.getJSONObject(shoppingCartItemId);
                  if (priceBookItemJSONObject instanceof JSONObject) {
                    // The cached JSON is turned back into a PersistenceObject using the
                    // PriceBookItem child type of the price book header definition.
                    parent =
                        tlib.getTypeDefinition("priceBookHeadersMaster");
                    adfbcDef = (AdfBCTypeDefinition)parent;
                    childTypes = adfbcDef.getChildTypes();
                    childType =
                        childTypes.get("PriceBookItem");
                    priceBookItemPO =
                        new PersistenceObject(childType, priceBookItemJSONObject,
                                              true);
                  }
                }
              }
            }
          }

        }
      } catch (Exception ex) {
        CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
      }
    }

    return priceBookItemPO;
  }

  /**
   *
   * Fetches all PriceBookItems for an account in a PO and
   * return a hashmap which holds productId and PriceBookItem
   * for the account
   *
   * @param accountPO
   * @return HashMap
   */

  protected HashMap fetchPriceBookItemsForAccount(PersistenceObject accountPO) {

      final String LOG_METHOD = "fetchPriceBookItemsForAccount()";
      CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
      HashMap<String, PersistenceObject> priceBookHashMap =
          new HashMap<String, PersistenceObject>();
      if (null != accountPO && !accountPO.isEmpty()) {
          String priceBookId =
              (String)accountPO.get("OrganizationDEO___ORACO__PriceBook_Id_c");
          AdfmfJavaUtilities.setELValue("#{pageFlowScope.priceBookId}",
                                        priceBookId);

          CollectionOfPersistenceObjects priceBookCollection = null;
          PersistenceObject priceBookPO = null;

          // A null price book ID throws here, since only emptiness is checked.
          if (!priceBookId.isEmpty()) {
              ArrayList<String> queryNames4 = new ArrayList<String>();
              if (!isDemoMode())
                  queryNames4.add("searchByPriceBookId");
              fetchObjects("priceBookHeadersMaster",
                           queryNames4, 0, 499,
                           "default",
                           TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
              priceBookCollection =
                  (CollectionOfPersistenceObjects)super.get("priceBookHeadersMaster");

          }
          if (!CommonUtilBean.isEmpty(priceBookCollection)) {
              priceBookPO = (PersistenceObject)priceBookCollection.get(0);
              ArrayList<PersistenceObject> priceBookItemCollection =
                  (ArrayList<PersistenceObject>)priceBookPO.get("PriceBookItem");
              if (null != priceBookItemCollection &&
                  priceBookItemCollection.size() > 0) {
                  for (PersistenceObject priceBookItemPO :
                  priceBookItemCollection) {
                      String productId =
                          (String)priceBookItemPO.get("InvItemId");
                      // When a price book holds duplicate item IDs, the first one wins; a null or
                      // empty account yields an empty map.
                      if (!priceBookHashMap.containsKey(productId)) {
                          priceBookHashMap.put(productId, priceBookItemPO);
                      }
                  }

              }
          }

          CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "priceBookHashMAp: " +
                          priceBookHashMap);
          return priceBookHashMap;
      }

      return priceBookHashMap;
  }

}
