package oracle.apps.crm.vertical.cg.ui.utils.print;
import com.itextpdf.text.DocumentException;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.adfmf.amx.event.ActionEvent;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.datacontrol.reports.PdfReportManager;
import oracle.apps.crm.vertical.cg.datacontrol.reports.customrelations.InvoiceFeatureHandler;
import oracle.apps.crm.vertical.cg.ui.datacontrol.AppointmentDataControl;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;

public class PrintManager extends AppointmentDataControl {
    private final Class LOG_CLASS = getClass();
    ArrayList<String> defaultQueryNames =
    new ArrayList<String>(Arrays.asList("default"));
    /**
     * Loads the organization record, renders the invoice PDF from its print template and
     * falls back to the hard-coded print path when no template is set or rendering fails.
     */
    public void printInvoice(ActionEvent actionEvent) throws DocumentException, FileNotFoundException {
    final String LOG_METHOD = "printInvoice()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    String accountId =
    (String)AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
    // The byPartyId query reads pageFlowScope.partyId, so this must be set before fetchObjects
    // runs.
    AdfmfJavaUtilities.setELValue("#{pageFlowScope.partyId}", accountId);
    // This local list shadows the field, so the query used here is byPartyId, not default.
    ArrayList<String> defaultQueryNames =
    new ArrayList<String>(Arrays.asList("byPartyId"));
    // Only the first organization of up to 500 rows (0 to 499) is used, so the query must match
    // the account by party id set just above.
    fetchObjects("OrganizationDetail", defaultQueryNames, 0, 499, "default",
    TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
    CollectionOfPersistenceObjects currentAccounts =
    (CollectionOfPersistenceObjects)super.get("OrganizationDetail");
    PersistenceObject accountPO = null;
    String printTemplateId = null;
    if (!CommonUtilBean.isEmpty(currentAccounts)) {
    accountPO = (PersistenceObject)currentAccounts.get(0);
    }
    if (accountPO != null) {
    printTemplateId =
    (String)accountPO.get("OrganizationDEO___ORACO__InvoicePrintTmpl_Id_c");
    }
    // A null or empty template id skips PDF rendering and goes straight to the hard-coded print.
    if (printTemplateId != null && !printTemplateId.isEmpty()) {
    try {
    InvoiceFeatureHandler handler = new InvoiceFeatureHandler();
    byte[] resultantPdf =
    PdfReportManager.getInstance().generatePdfDocument(handler,
    printTemplateId);
    List<String> signFields =
    PdfReportManager.getInstance().extractSignatureFields(resultantPdf);
    // Only the first signature field drives the invoice-specific signature; a template without
    // signature fields is displayed unsigned.
    if (!signFields.isEmpty()) {
    handler.processInvoiceSpecificSignature(signFields.get(0));
    resultantPdf =
    PdfReportManager.getInstance().processSignatures(resultantPdf,
    printTemplateId);
    }
    PdfReportManager.getInstance().displayPdfDocument(resultantPdf,
    "Invoice");
    } catch (Exception e) {
    CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
    // if it fails, fall back to the hard-coded print mechanism
    hardCodedPrintInvoiceDetails(null);
    }
    } else {
    hardCodedPrintInvoiceDetails(null);
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }
}
