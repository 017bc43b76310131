package oracle.apps.crm.vertical.cg.tablet.ui.datacontrol;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import oracle.adfmf.bindings.dbf.AmxIteratorBinding;
import oracle.adfmf.bindings.iterator.BasicIterator;
import oracle.adfmf.dc.bean.ConcreteJavaMapObject;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.datacontrol.CGBaseDataControl;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.ui.bean.FragmentBean;
import oracle.apps.mobile.ui.bean.UserSettingsBean;
import oracle.apps.mobile.util.Utility;

import org.json.JSONObject;

/**
 * Tablet data control for the payment screen: loads a payment, its lines and the store credit
 * balances, and keeps the shown store credit balance in step across lines.
 */
public class CGTabletDataControl extends CGBaseDataControl {

  private final Class LOG_CLASS = this.getClass();

  /**
   * Builds a map from legal entity id to store credit amount and caches it in applicationScope. A
   * credit with no legal entity is keyed "0", so two such credits overwrite each other, the later
   * one winning. Returns null when nothing was fetched or the fetch threw, and that null is also
   * written to applicationScope.
   */
  private HashMap<String, String> fetchStoreCreditBalances() {
    HashMap<String, String> storeCreditBalances = null;
    try {
      ArrayList<String> queryNames1 = new ArrayList();
      queryNames1.add("default");

      // Reads at most 20 store credit rows; balances past that are not in the map.
      super.fetchObjects("__ORACO__StoreCredit_cMaster", queryNames1, 0, 20,
                         "default", TypeLibrary.DATA_FETCH_SOURCE.BOTH);
      CollectionOfPersistenceObjects storeCredit =
        (CollectionOfPersistenceObjects)super.get("__ORACO__StoreCredit_cMaster");
      if (storeCredit != null && !storeCredit.isEmpty()) {
        storeCreditBalances = new HashMap();
        for (PersistenceObject storeCreditPO : storeCredit) {
          String storeCreditBal =
            (String)storeCreditPO.get("__ORACO__Amount_c");
          String storeCreditAssocLE =
            (String)storeCreditPO.get("__ORACO__LegalEntity_Id_c");
          if (storeCreditAssocLE == null || storeCreditAssocLE.isEmpty())
            storeCreditAssocLE = "0";
          storeCreditBalances.put(storeCreditAssocLE, storeCreditBal);
        }
      }
    } catch (Exception ex) {
      ex.getMessage();
    }


    AdfmfJavaUtilities.setELValue("#{applicationScope.storeCreditBalances}",
                                  storeCreditBalances);
    return storeCreditBalances;

  }

  /**
   * Prepares the payment edit page for the given payment and returns the key of the first row of
   * the payment detail collection. Any throwable is passed through rethrow$.
   */
  public String getPaymentRowKey(String paymentId) {
    try {
      String LOG_METHOD = "getPaymentRowKey()";
      CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

      FragmentBean mFragmentBean =
        new FragmentBean();
      String pageFragmentName =
        mFragmentBean.getFragment("__ORACO__PaymentLineDSD_cEditPageDef");
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.PaymentLineDSDEditLayout}",
                                    pageFragmentName);
      fetchPaymentType();
      fetchPayFor();
      fetchCoupon();
      fetchBankAccountForCheckPayment();

      String storeCreditBalance = "0";
      HashMap<String, String> storeCreditBalances = null;

      // The cached map is reused across calls; it is rebuilt only when the applicationScope entry
      // is null.
      try {
        storeCreditBalances =
            (HashMap)AdfmfJavaUtilities.getELValue("#{applicationScope.storeCreditBalances}");
      } catch (Exception e) {
        e.getMessage();
      }

      if (storeCreditBalances == null)
        storeCreditBalances = fetchStoreCreditBalances();

      UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();
      Object PartyName = userSettingsBean.get("PartyName");
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.PartyName}", PartyName);

      PersistenceObject curPaymentPO = null;
      ArrayList<String> queryNames = new ArrayList();
      // In demo mode the query list stays empty, so the fetches below run with no named query.
      if (!isDemoMode()) {
        queryNames.add("default");
      }

      AdfmfJavaUtilities.setELValue("#{pageFlowScope.PaymentId}", paymentId);
      fetchObjects("__ORACO__PaymentDSD_cDetail", queryNames, 0, 499, "default",
                   TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
      
      fetchObjects("__ORACO__PaymentLineDSD_cMaster", queryNames, 0, 499, "default",
      		TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

      CollectionOfPersistenceObjects paymentPOS =
        (CollectionOfPersistenceObjects)super.get("__ORACO__PaymentDSD_cDetail");
      // Assumes the detail fetch returned at least one row; an empty result throws here.
      curPaymentPO = paymentPOS.get(0);
      
      String mTransientData = (String)paymentPOS.get(0).getTransientData();
      if(null != mTransientData){
      	JSONObject mTransientJson = Utility.readJsonFromString(mTransientData);	
      	String amountDue = (String)mTransientJson.get("Trans_AmountDue");
      	paymentPOS.get(0).putXXX("Trans_AmountDue", amountDue);
          super.put("__ORACO__PaymentDSD_cDetail", paymentPOS);
      }

      CollectionOfPersistenceObjects currentPaymentLineCollection =
        (CollectionOfPersistenceObjects)super.get("__ORACO__PaymentLineDSD_cMaster");

      PersistenceObject currentPaymentLine = null;
      // storeCreditBalance carries over between iterations: a non store credit line gets the value
      // set by the most recent store credit line before it, or "0" if there was none.
      for (int i = 0; i < currentPaymentLineCollection.size(); i++) {
        String payType =
          (String)currentPaymentLineCollection.get(i).get("__ORACO__Type_c");
        // Reset the payment line validation messages.
        ((currentPaymentLineCollection.get(i))).putXXX("amountValidationFail",
                                                       false);
        ((currentPaymentLineCollection.get(i))).putXXX("amountValidationMsg",
                                                       null);
        ((currentPaymentLineCollection.get(i))).putXXX("qtyValidationFail",
                                                       false);
        ((currentPaymentLineCollection.get(i))).putXXX("qtyValidationMsg", null);

        // Populate the store credit balance.
        ((currentPaymentLineCollection.get(i))).putXXX("storeCreditBalance",
                                                       storeCreditBalance);
        String legalEntityId =
          (String)((currentPaymentLineCollection.get(i))).get("__ORACO__LegalEntity_Id_c");
        
        String mTransientDataPayLine = (String)(currentPaymentLineCollection.get(i)).getTransientData();      
        JSONObject mTransientJsonPayLine = new JSONObject();
        // Credit line figures are read from the transient JSON only for credit line payments that
        // carry non-empty transient data.
        if(null != mTransientDataPayLine && mTransientDataPayLine.length() >0 && null!= payType && payType.equals("ORA_ACO_PAYMENT_TYPE_CRLINE")){
      	  mTransientJsonPayLine = Utility.readJsonFromString(mTransientDataPayLine);	   
      	  (currentPaymentLineCollection.get(i)).putXXX("Trans_CreditAvailable", mTransientJsonPayLine.getString("Trans_CreditAvailable"));
      	  (currentPaymentLineCollection.get(i)).putXXX("Trans_CreditNoteAvailable", (mTransientJsonPayLine.getInt("Trans_CreditNoteAvailable")));
        }
        
        // payType is not null-checked here, so a line without a type throws.
        if (payType.equals("ORA_ACO_PAYMENT_TYPE_STORECR")) {
          if (legalEntityId == null || legalEntityId.isEmpty()) {
            // Lines with no legal entity use the "0" key, matching how fetchStoreCreditBalances
            // keys credits without one. If that map is null, this throws.
            storeCreditBalance = storeCreditBalances.get("0");
          } else {
            storeCreditBalance = storeCreditBalances.get(legalEntityId);
          }
          if (storeCreditBalance == null || storeCreditBalance.isEmpty())
            storeCreditBalance = "0";
          (currentPaymentLineCollection.get(i)).putXXX("storeCreditBalance",
                                                       storeCreditBalance);
          (currentPaymentLineCollection.get(i)).putXXX("oldAmount",
                                                       ((currentPaymentLineCollection.get(i)).get("__ORACO__Amount_c")));
        }
      }

      super.put("__ORACO__PaymentLineDSD_cMaster", currentPaymentLineCollection);
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.paymentLineRowCount}",
                                    currentPaymentLineCollection.size());
      CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
      // This fetch runs after the exit log, so the exit entry does not mark the true end of the
      // method.
      fetchObjects("CurrenciesSelectOneListOfValues", queryNames, 0, 499, "default",
                   TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
      return curPaymentPO.getKey();
    } catch (Throwable undeclared$) {
      throw rethrow$(undeclared$);
    }
  }

  /**
   * Sets CurrencyCode on every loaded payment line, then refreshes both payment providers and
   * flushes so the screen shows the new code.
   */
  public void updatePaymentLineCurrencyCode(String currencyCode) {
    String LOG_METHOD = "updatePaymentLineCurrencyCode()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    CollectionOfPersistenceObjects curPaymentLines =
      (CollectionOfPersistenceObjects)super.get("__ORACO__PaymentLineDSD_cMaster");
    if (null != curPaymentLines) {
      for (int i = 0; i < curPaymentLines.size(); i++) {
        curPaymentLines.get(i).put("CurrencyCode", currencyCode);
      }
    }
    super.put("__ORACO__PaymentLineDSD_cMaster", curPaymentLines);
    providerChangeSupport.fireProviderRefresh("__ORACO__PaymentDSD_cDetail");
    providerChangeSupport.fireProviderRefresh("__ORACO__PaymentLineDSD_cMaster");
    AdfmfJavaUtilities.flushDataChangeEvent();
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }
  
  /**
   * Gives the line's current amount back to the cached balance of its legal entity, then pushes
   * the new balance to the other store credit lines. Example: balance "50.00" and line amount
   * "20.00" gives "70.00". A null, empty or "0" amount leaves everything unchanged. Any failure,
   * such as a missing map or a non-numeric amount, is swallowed and nothing further runs.
   */
  private void restoreStoreCreditBalance(PersistenceObject curPaymentLinePO,
                                         boolean isCreate) {
    try {
      HashMap<String, String> storeCreditBalances =
        (HashMap)AdfmfJavaUtilities.getELValue("#{applicationScope.storeCreditBalances}");
      String oldAmount =
        (String)curPaymentLinePO.get("__ORACO__Amount_c");
      if (oldAmount != null && !oldAmount.isEmpty() &&
          !oldAmount.equals("0")) {
        BigDecimal restoreDiff = new BigDecimal(oldAmount);

        String legalEntityId =
          (String)curPaymentLinePO.get("__ORACO__LegalEntity_Id_c");
        if (legalEntityId == null || legalEntityId.isEmpty())
          legalEntityId = "0";
        // Throws if the map has no entry for this legal entity; the catch below then skips the
        // store update.
        BigDecimal oldBalance =
          new BigDecimal(storeCreditBalances.get(legalEntityId));
        BigDecimal newBalance = oldBalance.add(restoreDiff);
        storeCreditBalances.put(legalEntityId, newBalance.toString());
        AdfmfJavaUtilities.setELValue("#{applicationScope.storeCreditBalances}",
                                      storeCreditBalances);
        updateStoreCreditBalanceAcrossPaymentLines(curPaymentLinePO);
        // On create the restored balance stays only in applicationScope; on update it is written
        // back to the local store credit rows and committed.
        if (!isCreate) { //Update the store credit balance only on update
          ArrayList<String> queryNames1 = new ArrayList();
          queryNames1.add("default");
          super.fetchObjects("__ORACO__StoreCredit_cMaster", queryNames1, 0, 20,
                             "default", TypeLibrary.DATA_FETCH_SOURCE.BOTH);
          CollectionOfPersistenceObjects storeCreditPOS =
            (CollectionOfPersistenceObjects)super.get("__ORACO__StoreCredit_cMaster");

          // Only the first store credit row whose legal entity matches is updated.
          for (int index = 0; index < storeCreditPOS.size(); index++) {
            String scLegalEntityId =
              (String)((PersistenceObject)storeCreditPOS.get(index)).get("__ORACO__LegalEntity_Id_c");

            if (scLegalEntityId == null || scLegalEntityId.isEmpty())
              scLegalEntityId = "0";

            if (legalEntityId == null || legalEntityId.isEmpty())
              legalEntityId = "0";

            if ((legalEntityId != null && legalEntityId.equals(scLegalEntityId)) ||
                (legalEntityId == null && scLegalEntityId.equals("0"))) {

              String newBalanceAmount =
                storeCreditBalances.get(scLegalEntityId);
              ((PersistenceObject)storeCreditPOS.get(index)).put("__ORACO__Amount_c",
                                                                 newBalanceAmount);
              break;
            }
          }
          super.put("__ORACO__StoreCredit_cMaster", storeCreditPOS);
          super.commitType("__ORACO__StoreCredit_cMaster");
        }
      }
    } catch (Exception e) {
      e.getMessage();
    }
  }

  /**
   * Walks every row of the payment line iterator and, for store credit lines in the same legal
   * entity as the given line, sets storeCreditBalance from the cached map and fires a change event
   * so the bound UI redraws.
   */
  public void updateStoreCreditBalanceAcrossPaymentLines(PersistenceObject curPaymentLinePO) {

    try {

      HashMap<String, String> storeCreditBalances =
          (HashMap)AdfmfJavaUtilities.getELValue("#{applicationScope.storeCreditBalances}");

      AmxIteratorBinding ib =
          (AmxIteratorBinding)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__PaymentLineDSD_cIterator}");
      String curPaymentLineLE =
        (String)curPaymentLinePO.get("__ORACO__LegalEntity_Id_c");
      if (curPaymentLineLE == null || curPaymentLineLE.isEmpty())
        curPaymentLineLE = "0";
      BasicIterator iter = ib.getIterator();
      iter.first();
      // Loops by total row count and advances with next(), so each row is read once from the first
      // row on.
      for (int i = 0; i < iter.getTotalRowCount(); i++) {
        ConcreteJavaMapObject cjmo =
          (ConcreteJavaMapObject)ib.getCurrentRow();
        PersistenceObject po =
          (PersistenceObject)cjmo.getInstance();
        String paymentType =
          (String)po.get("__ORACO__Type_c");
        if (paymentType != null &&
            paymentType.equals("ORA_ACO_PAYMENT_TYPE_STORECR")) {
          String paymentLineLE =
            (String)po.get("__ORACO__LegalEntity_Id_c");
          String oldStoreCreditBalance = (String)po.get("storeCreditBalance");
          if (paymentLineLE == null || paymentLineLE.isEmpty())
            paymentLineLE = "0";
          if (paymentLineLE.equals(curPaymentLineLE)) {
            String newStoreCreditBalance =
              storeCreditBalances.get(paymentLineLE);
            po.putXXX("storeCreditBalance", newStoreCreditBalance);

            po.propertyChangeSupport.firePropertyChange("storeCreditBalance",
                                                        oldStoreCreditBalance, newStoreCreditBalance);
          }
        }
        iter.next();
      }
      // Moving the iterator during the walk changes the current row; this puts it back on the line
      // being edited.
      iter.setCurrentRowWithKey(curPaymentLinePO.getKey());
    } catch (Exception e) {
      e.getMessage();
    }
  }

}
