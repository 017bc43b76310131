package oracle.apps.crm.vertical.cg.ui.datacontrol;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ResourceBundle;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.util.XliffResourceBundle;
import oracle.apps.crm.vertical.cg.datacontrol.CGBaseDataControl;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.persistence.offline.cache.OfflineCache;
import oracle.apps.mobile.util.Utility;

import org.json.JSONObject;

@SuppressWarnings("oracle.jdeveloper.java.insufficient-catch-block")
/**
 * <b> Class Name :: AppointmentDataControl</b>
 * </p>
 * <b>PURPOSE :: </b>
 * <p>
 * Class is Consumer Goods data control class where you will be getting specific
 * methods developed related to Consumer Goods.
 * 
 */
public class AppointmentDataControl extends CGBaseDataControl {
  private final Class LOG_CLASS = this.getClass();

  /**
   * Get resource bundle for internationalization resources.
   */
  public static final ResourceBundle resourceBundle =
    XliffResourceBundle.getXliffResourceBundle("oracle.apps.crm.vertical.cg.resource.ConsumerGoodsMobileGenBundle");

  public void setPaymentLinePayTypeCreditLine(String payLineId,
                                              String accountId) {
    String LOG_METHOD = "setPaymentLinePayTypeCreditLine()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS,
                                      "setPaymentLinePayTypeCreditLine()");
    PersistenceObject creditLinePO = null;


    creditLinePO =
        (PersistenceObject)AdfmfJavaUtilities.getELValue("#{applicationScope.selectedCreditLinePO}");
    AdfmfJavaUtilities.setELValue("#{applicationScope.selectedCreditLinePO}",
                                  null);

    AdfmfJavaUtilities.setELValue("#{applicationScope.scrollToSubheader}",
                                  "yes");


    // The selection in application scope is consumed above before this check, so a second call
    // without a new selection returns here.
    if (null == creditLinePO)
      return;

    String creditLineId = (String)creditLinePO.get("Id");

    String NumOfNotesAllowedStr =
      (String)creditLinePO.get("__ORACO__NoOfNotesAllowed_c");
    if (null == NumOfNotesAllowedStr || "".equals(NumOfNotesAllowedStr)) {
      NumOfNotesAllowedStr = "0";
    }
    // Empty or missing counts become zero. Any other text that is not a number throws
    // NumberFormatException here, before the try block, so it is not caught in this method.
    Integer numOfNotesAllowed = new Integer(NumOfNotesAllowedStr);

    String NotesInUseStr =
      (String)creditLinePO.get("__ORACO__NotesInUse_c");
    if (null == NotesInUseStr || "".equals(NotesInUseStr)) {
      NotesInUseStr = "0";
    }
    Integer notesInUse = new Integer(NotesInUseStr);

    String creditNoteValidationMsg = null;

    creditNoteValidationMsg =
        validateCreditNotes(creditLineId, numOfNotesAllowed, notesInUse);

    // A non-null message from validateCreditNotes stops the assignment and is shown as a native
    // alert.
    if (null != creditNoteValidationMsg) {
      AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                "navigator.notification.alert",
                                                                new Object[] {
                                                                "\n" +
                                                                creditNoteValidationMsg,
                                                                null,
                                                                resourceBundle.getString("Header.Warning1"),
                                                                resourceBundle.getString("Action.OK3") });
      return;
    }


    // Running credit for this credit line is rebuilt from the other payment lines that already
    // point at it: the stored server query result first, then the in-memory page collection. A
    // line present in both is counted twice.
    try {
      boolean creditLineAlreadyUsed = false;
      String prevCreditLimitAmtUsedStr = null;
      BigDecimal prevCreditLimitAmtUsed = new BigDecimal(0);
      BigDecimal totalPrevCreditAmtUsed = new BigDecimal(0);
      Integer totalPrevNotesUsed = new Integer(0);

      // Check whether the selected credit line is already used by another payment line
      TypeLibrary tlib = TypeLibrary.getInstance();
      ArrayList<String> queryNames = new ArrayList<String>();
      // In demo mode no named query is added, so the fetch is not limited to the account set in
      // page flow scope.
      if (!isDemoMode()) {
        queryNames.add("ByAccountId");
      }

      // The ByAccountId query reads the account from this page flow value, so it must be set
      // before the fetch.
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.AccountId}",
                                    accountId);

      CollectionOfPersistenceObjects currentPaymentLineCollection =
        (CollectionOfPersistenceObjects)tlib.getPersistenceObjects("__ORACO__PaymentLineDSD_cMaster",
                                                                   queryNames,
                                                                   0, 499,
                                                                   "default",
                                                                   null,
                                                                   TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
      PersistenceObject currentPaymentLine = null;
      if (null == currentPaymentLineCollection)
        return;

      // Only credit-line payment lines whose transient JSON names this credit line count. The line
      // being edited (payLineId) is skipped here, but the in-memory loop below does not skip it.
      for (int j = 0; j < currentPaymentLineCollection.size(); j++) {

        PersistenceObject curRow =
          (PersistenceObject)currentPaymentLineCollection.get(j);
        String curPayType =
          (String)curRow.get("__ORACO__Type_c");
        String curCreditLineId = null;
        String curPayLineId = (String)curRow.get("Id");
        if (null == curPayType ||
            !"ORA_ACO_PAYMENT_TYPE_CRLINE".equals(curPayType))
          continue;

        if (curPayLineId.equals(payLineId))
          continue;
        String curTransientData =
          (String)((PersistenceObject)currentPaymentLineCollection.get(j)).getTransientData();
        JSONObject mTransientJson = new JSONObject();
        // A line with no transient data carries no credit line id and is ignored, not treated as a
        // match.
        if (null == curTransientData || !(curTransientData.length() > 0)) {
          continue;
        }
        mTransientJson =
            Utility.readJsonFromString(curTransientData);
        // getString throws when the key is absent; the exception is swallowed so that such a line
        // counts as no match.
        try {
          curCreditLineId =
              mTransientJson.getString("Trans_PayTypeCreditLineId");
        } catch (Exception e) {
        }

        if (null != curCreditLineId &&
            curCreditLineId.equals(creditLineId)) {
          creditLineAlreadyUsed = true;


          prevCreditLimitAmtUsedStr =
              (String)((PersistenceObject)currentPaymentLineCollection.get(j)).get("__ORACO__Amount_c");
          // A missing amount adds zero, but an empty string reaches new BigDecimal and throws,
          // which aborts the whole method through the outer catch.
          if (null == prevCreditLimitAmtUsedStr)
            prevCreditLimitAmtUsedStr = "0";

          prevCreditLimitAmtUsed =
              new BigDecimal(prevCreditLimitAmtUsedStr);
          totalPrevCreditAmtUsed =
              totalPrevCreditAmtUsed.add(prevCreditLimitAmtUsed);
          totalPrevNotesUsed++;
        }

        // Reset so that the id from one row cannot leak into the next row's comparison.
        curCreditLineId = null;
      }


      // Second pass over the collection bound to the page, which holds unsaved lines the fetch
      // above cannot see. The loop after the availability check writes into this collection, not
      // into the fetched one.
      currentPaymentLineCollection =
          (CollectionOfPersistenceObjects)super.get("__ORACO__PaymentLineDSD_cMaster");
      currentPaymentLine = null;
      if (null == currentPaymentLineCollection)
        return;

      for (int j = 0; j < currentPaymentLineCollection.size(); j++) {

        PersistenceObject curRow =
          (PersistenceObject)currentPaymentLineCollection.get(j);
        String curPayType =
          (String)curRow.get("__ORACO__Type_c");
        String curCreditLineId = null;

        if (null == curPayType ||
            !"ORA_ACO_PAYMENT_TYPE_CRLINE".equals(curPayType))
          continue;

        String curTransientData =
          (String)((PersistenceObject)currentPaymentLineCollection.get(j)).getTransientData();
        JSONObject mTransientJson = new JSONObject();
        if (null == curTransientData || !(curTransientData.length() > 0)) {
          continue;
        }
        mTransientJson =
            Utility.readJsonFromString(curTransientData);
        try {
          curCreditLineId =
              mTransientJson.getString("Trans_PayTypeCreditLineId");
        } catch (Exception e) {
        }

        if (null != curCreditLineId &&
            curCreditLineId.equals(creditLineId)) {
          creditLineAlreadyUsed = true;


          prevCreditLimitAmtUsedStr =
              (String)((PersistenceObject)currentPaymentLineCollection.get(j)).get("__ORACO__Amount_c");
          if (null == prevCreditLimitAmtUsedStr)
            prevCreditLimitAmtUsedStr = "0";

          prevCreditLimitAmtUsed =
              new BigDecimal(prevCreditLimitAmtUsedStr);
          totalPrevCreditAmtUsed =
              totalPrevCreditAmtUsed.add(prevCreditLimitAmtUsed);
          totalPrevNotesUsed++;
        }
        curCreditLineId = null;
      }


      OfflineCache offCache = new OfflineCache();
      Integer notesAvailable = new Integer(0);
      BigDecimal creditAvailableAmt = new BigDecimal(0);
      // Check if this is the first PayLine that got this credit line or is it an additional PayLine
      if (creditLineAlreadyUsed) {
        String creditAvailableAmtStr =
          offCache.getPreference(creditLineId + "_AmtAvail");
        // A missing cache entry gives zero availability, so the check below rejects the selection.
        if (null == creditAvailableAmtStr)
          creditAvailableAmtStr = "0";
        creditAvailableAmt = new BigDecimal(creditAvailableAmtStr);

        String notesAvailableStr =
          offCache.getPreference(creditLineId + "_NotesAvail");
        if (null == notesAvailableStr)
          notesAvailableStr = "0";
        notesAvailable = new Integer(notesAvailableStr);

        creditAvailableAmt = creditAvailableAmt.subtract(totalPrevCreditAmtUsed);
        notesAvailable -=
            totalPrevNotesUsed.intValue();
      } else {
        String origCreditAvailableAmtStr =
          (String)creditLinePO.get("__ORACO__AvailableCredit_c");
        if (null == origCreditAvailableAmtStr)
          origCreditAvailableAmtStr = "0";

        creditAvailableAmt = new BigDecimal(origCreditAvailableAmtStr);
        // Notes left are notes allowed minus notes in use. Example: 5 allowed and 2 in use leaves
        // 3.
        notesAvailable =
            numOfNotesAllowed.intValue() - notesInUse.intValue();

        offCache.addPreference(creditLineId + "_AmtAvail",
                               creditAvailableAmt.toString());
        offCache.addPreference(creditLineId + "_NotesAvail",
                               notesAvailable.toString());
      }


      String errorMsg = null;

      // Only exactly zero is rejected. Negative notes, for example from the double counting above,
      // pass this check.
      if (notesAvailable == 0) {
        errorMsg =
            resourceBundle.getString("ACO_SELECTED_CREDIT_USED");
      }
      // This check runs after the notes check, so when both fail the user sees only the credit
      // amount message.
      if (creditAvailableAmt.compareTo(BigDecimal.ZERO) <= 0) {
        errorMsg =
            resourceBundle.getString("ACO_AMT_CANTBE_GREATER_CREDIT");
      }


      if (null != errorMsg) {
        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                  "navigator.notification.alert",
                                                                  new Object[] {
                                                                  "\n" +
                                                                  errorMsg,
                                                                  null,
                                                                  resourceBundle.getString("Header.Warning1"),
                                                                  resourceBundle.getString("Action.OK3") });
        return;
      }

      // Only the first line whose Id equals payLineId is updated; the break stops the loop after
      // it.
      for (int i = 0; i < currentPaymentLineCollection.size(); i++) {
        currentPaymentLine =
            (PersistenceObject)currentPaymentLineCollection.get(i);
        if (null != currentPaymentLine &&
            null != currentPaymentLine.get("Id") &&
            payLineId.equals((String)currentPaymentLine.get("Id"))) {
          ((PersistenceObject)currentPaymentLineCollection.get(i)).put("__ORACO__CreditLineNumber_c",
                                                                       creditLinePO.get("RecordName"));


          ((PersistenceObject)currentPaymentLineCollection.get(i)).putXXX("Trans_CreditAvailable",
                                                                          creditAvailableAmt);

          ((PersistenceObject)currentPaymentLineCollection.get(i)).putXXX("Trans_CreditNoteAvailable",
                                                                          notesAvailable);

          // The earlier credit line id is read only for lines that already exist. For new lines it
          // stays null, so no previous id is recorded.
          Boolean isNewObject =
            ((PersistenceObject)currentPaymentLineCollection.get(i)).isNewObject();
          String prevCreditLineId = null;
          String mTransientData =
            (String)((PersistenceObject)currentPaymentLineCollection.get(i)).getTransientData();
          JSONObject mTransientJson = new JSONObject();

          if (null != mTransientData &&
              mTransientData.length() > 0) {
            mTransientJson =
                Utility.readJsonFromString(mTransientData);

            // Old copies of these keys are removed before they are written again below, so the
            // JSON never keeps stale values.
            mTransientJson.remove("Trans_CreditAvailable");
            mTransientJson.remove("Trans_CreditNoteAvailable");

            if (!isNewObject) {
              try {
                prevCreditLineId =
                    mTransientJson.getString("Trans_PayTypeCreditLineId");
              } catch (Exception e) {
                // A missing key means no previous selection.
                prevCreditLineId = null;
              }
            }

            mTransientJson.remove("Trans_PayTypeCreditLineId");
          }

          // Credit line now selected on this payment line
          mTransientJson.put("Trans_PayTypeCreditLineId", creditLineId);

          // Original credit available on the credit line
          mTransientJson.put("Trans_CreditAvailable",
                                                    creditLinePO.get("__ORACO__AvailableCredit_c"));

          // Original credit notes available on the credit line
          mTransientJson.put("Trans_CreditNoteAvailable",
                                                    (numOfNotesAllowed -
                                                     notesInUse));

          // Remember the previously selected credit line when the selection changed
          if (null != prevCreditLineId &&
              !prevCreditLineId.equals(creditLineId)) {
            mTransientJson.put("Trans_PrevPayTypeCreditLineId",
                                                      prevCreditLineId);
          }

          ((PersistenceObject)currentPaymentLineCollection.get(i)).putXXX("Trans_CurPayTypeCreditLineId",
                                                                          creditLineId); 

          ((PersistenceObject)currentPaymentLineCollection.get(i)).put("__transientData",
                                                                       mTransientJson.toString());
          break;
        }
      }

      // The changed collection is stored back so that the bound page reflects the new credit line
      // fields.
      super.put("__ORACO__PaymentLineDSD_cMaster",
                                     currentPaymentLineCollection);

    } catch (Exception e) {
      // Every failure, including a bad number format, is only logged; the user gets no alert.
      CommonLoggingUtils.logException(LOG_CLASS,
                                      "setPaymentLinePayTypeCreditLine()", e);
    }
  }


  /**
     * @methodName calculatePaymentLineTotal
     * @description iterates over All Payment Lines and calculates the total of all the Payment Line Amount Values
     *
     */
  public void calculatePaymentLineTotal() {
    String LOG_METHOD = "calculatePaymentLineTotal()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS,
                                      "calculatePaymentLineTotal()");
    try {

      CollectionOfPersistenceObjects currentPaymentLineCollection =
        (CollectionOfPersistenceObjects)super.get("__ORACO__PaymentLineDSD_cMaster");
      PersistenceObject currentPaymentLine = null;
      if (null == currentPaymentLineCollection)
        return;

      BigDecimal paymentTotal = new BigDecimal(0);

      for (int i = 0; i < currentPaymentLineCollection.size(); i++) {
        currentPaymentLine =
            (PersistenceObject)currentPaymentLineCollection.get(i);
        String curPayLineAmtStr =
          (String)currentPaymentLine.get("__ORACO__Amount_c");

        if (null == curPayLineAmtStr || "".equals(curPayLineAmtStr)) {
          curPayLineAmtStr = "0";
        }
        BigDecimal curPayLineAmount = new BigDecimal(curPayLineAmtStr);

        paymentTotal = paymentTotal.add(curPayLineAmount);
      }

      // The sum is written to the page binding, not to any payment line.
      AdfmfJavaUtilities.setELValue("#{bindings.__ORACO__Amount_c.inputValue}",
                                    paymentTotal);
    } catch (Exception e) {
      CommonLoggingUtils.logException(LOG_CLASS, "calculatePaymentLineTotal()",
                                      e);
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, "calculatePaymentLineTotal()");

  }

  /**
   * Applies an amount to both a credit note and its credit line and commits both. A positive
   * amount reduces the note balance, raises the available credit, and lowers the amount used and
   * the amount due. A negative amount does the reverse.
   */
  private void decrementWithCreditLineCreditNote(String creditLineId,
                                                 String creditNoteId,
                                                 BigDecimal amount,
                                                 Boolean updateNotesInUse) {
    String LOG_METHOD = "paymentLineWithCreditLineCreditNote()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS,
                                      "paymentLineWithCreditLineCreditNote()");
    try {
      // The search queries read these page flow values, so each one must be set before its fetch.
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.creditLineId}",
                                    creditLineId);
      ArrayList<String> queryNames1 =
        new ArrayList<String>(Arrays.asList("searchByCreditLineId"));
      String start = "0";
      String end = "499";
      this.fetchObjects("__ORACO__CreditLineDSD_cMaster",
                                         queryNames1, Integer.parseInt(start),
                                         Integer.parseInt(end), "default",
                                         TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

      CollectionOfPersistenceObjects creditLineCollection =
        (CollectionOfPersistenceObjects)super.get("__ORACO__CreditLineDSD_cMaster");

      AdfmfJavaUtilities.setELValue("#{pageFlowScope.creditNoteId}",
                                    creditNoteId);
      ArrayList<String> queryNames2 =
        new ArrayList<String>(Arrays.asList("searchByCreditNoteId"));
      this.fetchObjects("__ORACO__CreditNoteDSD_cMaster",
                                         queryNames2, Integer.parseInt(start),
                                         Integer.parseInt(end), "default",
                                         TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
      CollectionOfPersistenceObjects creditNoteCollection =
        (CollectionOfPersistenceObjects)super.get("__ORACO__CreditNoteDSD_cMaster");

      // Only null collections are guarded. An empty collection makes get(0) throw, and the outer
      // catch only logs it.
      if (null == creditLineCollection || null == creditNoteCollection) {
        return;
      }
      PersistenceObject creditLine =
        (PersistenceObject)creditLineCollection.get(0);
      PersistenceObject creditNote =
        (PersistenceObject)creditNoteCollection.get(0);

      String creditNoteBalance = null;
      BigDecimal finalBalance = null;
      BigDecimal finalAvailableCredit = null, finalAmountUsed = null,
                 finalAmountDue = null;

      String notesInUse = null;
      int finalNotesInUse = 0;
      String availableCreditAmount = null, amountUsed = null, amountDue =
        null;
      creditNoteBalance =
          (String)creditNote.get("__ORACO__Balance_c");
      // A null or blank balance throws here, and nothing is changed.
      BigDecimal creditNoteBal = new BigDecimal(creditNoteBalance);
      finalBalance =
          creditNoteBal.subtract(amount);
      // When the balance reaches exactly zero, one fewer note is in use. Only a result of exactly
      // zero counts; going below zero does not decrement.
      if (finalBalance.compareTo(BigDecimal.ZERO) == 0 &&
          updateNotesInUse.equals(Boolean.TRUE)) {
        // we have used the last of the amount in the credit note
        notesInUse =
            (String)creditLine.get("__ORACO__NotesInUse_c");
        finalNotesInUse = Integer.parseInt(notesInUse);
        finalNotesInUse--;
        creditLine.put("__ORACO__NotesInUse_c",
                                          finalNotesInUse);

      }
      // A note that was at zero and gets a balance back through a negative amount counts as in use
      // again. Example: balance 0, amount -50, final 50, notes in use up by one.
      if (creditNoteBal.compareTo(BigDecimal.ZERO) == 0 &&
          finalBalance.compareTo(BigDecimal.ZERO) > 0 &&
          amount.compareTo(BigDecimal.ZERO) < 0) {
        // a fully used credit note gets a balance again
        notesInUse =
            (String)creditLine.get("__ORACO__NotesInUse_c");
        finalNotesInUse = Integer.parseInt(notesInUse);
        finalNotesInUse++;
        creditLine.put("__ORACO__NotesInUse_c",
                                          finalNotesInUse);
      }
      availableCreditAmount =
          (String)creditLine.get("__ORACO__AvailableCredit_c");
      if (null == availableCreditAmount ||
          "".equals(availableCreditAmount)) {
        availableCreditAmount = "0";
      }
      BigDecimal availableCrdAmt =
        new BigDecimal(availableCreditAmount);
      finalAvailableCredit = (BigDecimal)availableCrdAmt.add(amount);
      amountUsed =
          (String)creditLine.get("__ORACO__AmountUsed_c");
      // Amount used and amount due have no blank default, unlike available credit, so a blank
      // value throws.
      BigDecimal amtUsd = new BigDecimal(amountUsed);
      finalAmountUsed = (BigDecimal)amtUsd.subtract(amount);
      amountDue =
          (String)creditLine.get("__ORACO__AmountDue_c");
      BigDecimal amtDue = new BigDecimal(amountDue);
      finalAmountDue = (BigDecimal)amtDue.subtract(amount);


      creditNote.put("__ORACO__Balance_c",
                                        finalBalance);
      creditLine.put("__ORACO__AvailableCredit_c",
                                        finalAvailableCredit);
      creditLine.put("__ORACO__AmountUsed_c",
                                        finalAmountUsed);
      creditLine.put("__ORACO__AmountDue_c",
                                        finalAmountDue);


      // The note is committed before the line. If the line commit throws, the note change is
      // already committed.
      super.commitType("__ORACO__CreditNoteDSD_cMaster");
      super.commitType("__ORACO__CreditLineDSD_cMaster");
    } catch (Exception e) {
      CommonLoggingUtils.logException(LOG_CLASS,
                                      "paymentLineWithCreditLineCreditNote()",
                                      e);
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS,
                                     "paymentLineWithCreditLineCreditNote()");
  }

  /**
   * Draws an amount from a credit line: available credit goes down and amount due goes up.
   * Example: 1000 available and 200 due, with amount 150, gives 850 and 350. A negative amount
   * reverses this.
   */
  private void incrementWithCreditLine(String creditLineId,
                                       BigDecimal amount,
                                       Boolean updateNotesInUse) {
    String LOG_METHOD = "paymentLineWithCreditLine()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS,
                                      "paymentLineWithCreditLine()");
    try {
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.creditLineId}",
                                    creditLineId);
      ArrayList<String> queryNames1 =
        new ArrayList<String>(Arrays.asList("searchByCreditLineId"));
      String start = "0";
      String end = "499";
      this.fetchObjects("__ORACO__CreditLineDSD_cMaster",
                                         queryNames1, Integer.parseInt(start),
                                         Integer.parseInt(end), "default",
                                         TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

      CollectionOfPersistenceObjects creditLineCollection =
        (CollectionOfPersistenceObjects)super.get("__ORACO__CreditLineDSD_cMaster");


      // Only a null collection is guarded. An empty result throws at get(0), and the outer catch
      // logs it.
      if (null == creditLineCollection) {
        return;
      }
      PersistenceObject creditLine =
        (PersistenceObject)creditLineCollection.get(0);

      String availableCreditAmount = null;
      String notesInUse = null;
      String amountDue = null;
      int finalNotesInUse = 0;
      BigDecimal finalBalance = null, finalAmountDue = null;

      String amountStr = amount.toString();
      availableCreditAmount =
          (String)creditLine.get("__ORACO__AvailableCredit_c");

      // Available credit is not defaulted here, so a null or blank value throws.
      BigDecimal availableCrdAmt =
        new BigDecimal(availableCreditAmount);
      finalBalance = availableCrdAmt.subtract(amount);
      if (updateNotesInUse.equals(Boolean.TRUE)) {
        notesInUse =
            (String)creditLine.get("__ORACO__NotesInUse_c");
        finalNotesInUse = Integer.parseInt(notesInUse);
        // The sign is read from the text form of the amount. A negative amount releases one note
        // and any other amount, zero included, takes one.
        if (amountStr.startsWith("-")) {

          finalNotesInUse--;
        } else {
          finalNotesInUse++;
        }
        creditLine.put("__ORACO__NotesInUse_c",
                                          finalNotesInUse);
      }
      amountDue =
          (String)creditLine.get("__ORACO__AmountDue_c");
      BigDecimal amtDue = new BigDecimal(amountDue);
      finalAmountDue = amtDue.add(amount);

      creditLine.put("__ORACO__AvailableCredit_c",
                                        finalBalance);

      creditLine.put("__ORACO__AmountDue_c",
                                        finalAmountDue);


      super.commitType("__ORACO__CreditLineDSD_cMaster");
    } catch (Exception e) {
      CommonLoggingUtils.logException(LOG_CLASS,
                                      "paymentLineWithCreditLine()", e);
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS,
                                     "paymentLineWithCreditLine()");
  }

}
