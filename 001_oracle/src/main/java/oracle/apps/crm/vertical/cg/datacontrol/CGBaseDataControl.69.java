package oracle.apps.crm.vertical.cg.datacontrol;

import java.util.ArrayList;
import java.util.ResourceBundle;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.util.XliffResourceBundle;
import oracle.apps.crm.vertical.cg.datacontrol.reports.PdfReportManager;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.ScriptingUtil;
import oracle.apps.mobile.persistence.BaseMobileDataControl;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;

/**
 * Base data control for consumer goods contracts that loads the current contract detail and drives
 * its print template and signature flow through PdfReportManager.
 */
public class CGBaseDataControl extends BaseMobileDataControl {

  private final Class LOG_CLASS                   = this.getClass();

  public static final ResourceBundle       resourceBundle =
    XliffResourceBundle.getXliffResourceBundle("oracle.apps.crm.vertical.cg.resource.ConsumerGoodsMobileGenBundle");
  
  /**
   * This method performs the below functions: Fetches the contents of the contract. If a print
   * template has been defined for the contract, checks whether signature capture is needed.
   * If it is, the signature LOV values are extracted from the attached PDF (or from the template
   * when no PDF is attached) and the page flow flag contractSignReq is set to 'Y'; otherwise the
   * LOV values are cleared, the flag is set to 'N' and the user is told there is nothing to sign.
   */
  public void signContract() throws Exception {
    final String LOG_METHOD = "signContract()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

    ArrayList<String> contractDtlQueryNames = new ArrayList<String> ();
    contractDtlQueryNames.add("default");

    try {
      // Fetches up to 500 detail rows (indexes 0 to 499) with the current fetch policy, but only
      // the first row is used below.
      fetchObjects("__ORACO__CGContract_cDetail", contractDtlQueryNames, 0, 499, "default",
                   TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

      CollectionOfPersistenceObjects mcontractDetailCollection =
        (CollectionOfPersistenceObjects)super.get("__ORACO__CGContract_cDetail");

      // With no contract detail the method returns quietly, with no alert and no change to
      // contractSignReq.
      if (CommonUtilBean.isEmpty(mcontractDetailCollection)) {
        return;
      }

      PersistenceObject mContractDetailPO = (PersistenceObject)mcontractDetailCollection.get(0);

      String printTemplateId =
        (String)mContractDetailPO.get("__ORACO__PrintTemplate_Id_c");

      // A null or empty print template id means there is nothing to check for signatures, so the
      // template load failure alert is shown instead.
      if (null != printTemplateId && !printTemplateId.isEmpty()) {
        boolean signatureCapturedNeeded =
          PdfReportManager.getInstance().isPrintDocumentSignatureCaptureNeeded(mContractDetailPO,
                                                                               "#{pageFlowScope.contractId}");

        if (signatureCapturedNeeded) {
          byte[] resultantPdf =
            PdfReportManager.getInstance().getPdfDocumentFromAttachment(mContractDetailPO,
                                                                        "#{pageFlowScope.contractId}");

          // An attached PDF takes priority; the signature LOV is read from the template only when
          // the contract has no attachment.
          if (null == resultantPdf) {
            PdfReportManager.getInstance().extractAndSetSignatureLov(printTemplateId);
          } else {
            PdfReportManager.getInstance().extractAndSetSignatureLov(resultantPdf);
          }

          // The flag is stored as a char, 'Y' or 'N', not as a String, so page expressions
          // comparing it must match that type.
          AdfmfJavaUtilities.setELValue("#{pageFlowScope.contractSignReq}", 'Y');
        } else {
          // Clears the signature LOV values when no signature is needed.
          PdfReportManager.getInstance().setSignatureLovValues(null);

          AdfmfJavaUtilities.setELValue("#{pageFlowScope.contractSignReq}", 'N');

          ScriptingUtil.showAlert(resourceBundle.getString("ACO_PRINT_DOC_NOTHING_TO_SIGN"));
        }
      } else {
        ScriptingUtil.showAlert(resourceBundle.getString("ACO_PRINT_TMPLT_LOAD_FAIL"));
      }
    } catch (Exception e) {
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);

      // Showing the alert is wrapped in its own try so a failure there is only logged; the method
      // does not rethrow despite its throws clause.
      try {
        ScriptingUtil.showAlert(resourceBundle.getString("ACO_PRINT_TMPLT_LOAD_FAIL"));
      } catch (Exception exp) {
        CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, exp);
      }
    }

    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }

  /**
   * 
   * This method performs the below steps: Get the contract details, get the attached PDF if
   * any, apply the captured signatures to it and save the resulting PDF as the contract
   * attachment.
   */
  public void saveContractSignature() throws Exception {
    final String LOG_METHOD = "saveContractSignature()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

    ArrayList<String> contractDtlQueryNames = new ArrayList<String> ();
    contractDtlQueryNames.add("default");

    try {
      fetchObjects("__ORACO__CGContract_cDetail", contractDtlQueryNames, 0, 499, "default",
                   TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

      CollectionOfPersistenceObjects mcontractDetailCollection =
        (CollectionOfPersistenceObjects)super.get("__ORACO__CGContract_cDetail");

      if (CommonUtilBean.isEmpty(mcontractDetailCollection)) {
        return;
      }

      PersistenceObject mContractDetailPO = (PersistenceObject)mcontractDetailCollection.get(0);

      String printTemplateId =
        (String)mContractDetailPO.get("__ORACO__PrintTemplate_Id_c");

      // The attachment may be null here; processSignatures is then given a null PDF together with
      // the template id, which may itself be null.
      byte[] resultantPdf =
        PdfReportManager.getInstance().getPdfDocumentFromAttachment(mContractDetailPO,
                                                                    "#{pageFlowScope.contractId}");

      resultantPdf = PdfReportManager.getInstance().processSignatures(resultantPdf, printTemplateId);

      // The attachment is overwritten only when signature processing returns a document; a null
      // result leaves it unchanged and shows no alert.
      if (null != resultantPdf) {
        /* update the contract attachment */
        PdfReportManager.getInstance().savePdfDocumentToAttachment(mContractDetailPO,
                                                                   "#{pageFlowScope.contractId}",
                                                                   "__ORACO__CGContract_Id_c",
                                                                   resultantPdf);
      }
    } catch (Exception e) {
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);

      try {
        ScriptingUtil.showAlert(resourceBundle.getString("ACO_PRINT_TMPLT_LOAD_FAIL"));
      } catch (Exception exp) {
        CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, exp);
      }
    }

    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }

  /**
   * Returns the first child in the named child list whose childKey value contains queryParam as a
   * substring, or null when cPO is null or no child matches. For example, a queryParam of "12"
   * matches both "12" and "A123".
   */
  protected PersistenceObject fetchChildObject(PersistenceObject cPO, String childName,
                                               String queryParam, String childKey) {
    final String LOG_METHOD = "fetchChildObject()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

    PersistenceObject childObject = null;

    if (null != cPO) {
      ArrayList<PersistenceObject> childObjects =
        (ArrayList<PersistenceObject>)cPO.get(childName);

      for (int i = 0; i < childObjects.size(); i++) {
        childObject = childObjects.get(i);

        String child = (String)childObject.get(childKey);

        // Children whose key value is null are skipped rather than matched.
        if (child != null && child.contains(queryParam)) {
          return childObject;
        }
      }
    }

    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    return null;
  }

  /**
   * 
   * This method fetches the contract details and its print template, takes the PDF attached to
   * the contract or, when none is attached, generates it from the print template, and displays
   * the resulting contract document.
   */
  public void processContractPrintTemplate() {
    final String LOG_METHOD = "processContractPrintTemplate()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

    // Used only in the log message below.
    String entityId = "__ORACO__CGContract_c";

    ArrayList<String> contractDtlQueryNames = new ArrayList<String> ();
    contractDtlQueryNames.add("default");

    try {
      fetchObjects("__ORACO__CGContract_cDetail", contractDtlQueryNames, 0, 499,
                   "default",
                   TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

      CollectionOfPersistenceObjects mcontractDetailCollection =
        (CollectionOfPersistenceObjects)super.get("__ORACO__CGContract_cDetail");

      if (CommonUtilBean.isEmpty(mcontractDetailCollection)) {
        return;
      }

      PersistenceObject mContractDetailPO = (PersistenceObject)mcontractDetailCollection.get(0);

      String printTemplateId =
        (String)mContractDetailPO.get("__ORACO__PrintTemplate_Id_c");

      String contractId = (String)mContractDetailPO.get("Id");

      CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD,
                                 "Contract print requested received for the Contract Entity id : " +
                                 entityId + ", Contract Id : " + contractId +
                                 ", Print Template id : " + printTemplateId);

      // Both the contract id and the print template id must be non-empty; otherwise nothing is
      // generated and the missing template alert is shown.
      if (contractId != null && !contractId.isEmpty() &&
          printTemplateId != null && !printTemplateId.isEmpty()) {
        byte[] resultantPdf =
          PdfReportManager.getInstance().getPdfDocumentFromAttachment(mContractDetailPO,
                                                                      "#{pageFlowScope.contractId}");

        // With no attached PDF the document is generated from the print template, so a previously
        // signed attachment is always shown in preference to a fresh one.
        if (null == resultantPdf) {
          resultantPdf = PdfReportManager.getInstance().generatePdfDocument(printTemplateId);
        }

        PdfReportManager.getInstance().displayPdfDocument(resultantPdf, "contract");
      } else {
        CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD,
                                     "Failed to process the contract print request Since the mandatory parameters are not valid");

        ScriptingUtil.showAlert(resourceBundle.getString("ACO_PRINT_WITHOUT_TEMPLATE_ERR"));
      }
    } catch (Exception exc) {
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, exc);

      // Unlike the signing methods, this alert is not wrapped in its own try, so an unchecked
      // exception raised while showing it propagates to the caller and the exit is not logged.
      ScriptingUtil.showAlert(resourceBundle.getString("ACO_PRINT_GENERATE_DOC_ERR"));
    }

    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }
}
