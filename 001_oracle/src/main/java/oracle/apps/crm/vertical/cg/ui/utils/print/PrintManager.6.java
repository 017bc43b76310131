package oracle.apps.crm.vertical.cg.ui.utils.print;

import com.itextpdf.text.Font;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import oracle.adfmf.amx.event.ActionEvent;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.datacontrol.reports.PdfPersistenceObjectHandler;
import oracle.apps.crm.vertical.cg.datacontrol.reports.PdfReportManager;
import oracle.apps.crm.vertical.cg.datacontrol.reports.customrelations.RouteSettlementHandler;
import oracle.apps.crm.vertical.cg.ui.datacontrol.AppointmentDataControl;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.persistence.offline.cache.OfflineCache;
import oracle.apps.mobile.ui.bean.UserSettingsBean;

/**
 * Builds and shows the route settlement report as a PDF. It inherits fetchObjects, get and the
 * lookup helpers from AppointmentDataControl, so the fetched collections are read back by their
 * cMaster names.
 */
public class PrintManager extends AppointmentDataControl {
    public static final OfflineCache offlineCache;

    /** The log class */
    private final Class LOG_CLASS = this.getClass();

    private static ResourceBundle genresourceBundle;
    private static ResourceBundle attrresourceBundle;


    ArrayList<String> defaultQueryNames = new ArrayList<String>(Arrays.asList("default"));

    /**
     * Prints the settlement report from the route's print template when one is set. It falls back
     * to the built-in layout of printHardCodedSettlementReport when the route has no template id
     * or when any step of template rendering throws.
     */
    public void printSettlementReport(ActionEvent actionEvent) {
        final String LOG_METHOD = "printSettlementReport()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        String routeNumber = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.RouteId}");
        // A route id already in page flow scope wins. The downloaded route id from preferences is
        // copied in only when the page flow value is null or empty, and only if that preference is
        // itself non-empty.
        if (routeNumber == null || routeNumber.isEmpty()) {
            String downloadedRoutId = (String) AdfmfJavaUtilities.getELValue("#{preferenceScope.application.DownloadedRouteId}");
            if (null != downloadedRoutId && !"".equals(downloadedRoutId)) {
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.RouteId}", downloadedRoutId);
            }
        }
        ArrayList<String> defaultQueryNames = new ArrayList<String>(Arrays.asList("default"));
        CollectionOfPersistenceObjects collectionOfPersistenceObjects =
            PdfPersistenceObjectHandler.getInstance().getPersisteceObjects("__ORACO__Route_cMaster", defaultQueryNames);
        PersistenceObject routePO = null;
        String printTemplateId = null;
        // Only the first route record is read. An empty or missing collection leaves routePO null,
        // which routes to the built-in report below.
        if (!CommonUtilBean.isEmpty(collectionOfPersistenceObjects)) {
            routePO = (PersistenceObject) collectionOfPersistenceObjects.get(0);
        }
        if (routePO != null) {
            printTemplateId = (String) routePO.get("__ORACO__RouteSetPrintTmpl_Id_c");
        }
        // A null or empty template id means there is no template to render, so the built-in layout
        // is used instead.
        if (printTemplateId != null && !printTemplateId.isEmpty()) {
            try {
                RouteSettlementHandler routeSettlementHandler = new RouteSettlementHandler();
                byte[] resultantSignedPdf =
                    PdfReportManager.getInstance().generatePdfDocument(routeSettlementHandler, printTemplateId);
                // Signature fields are read from the rendered PDF. When there is at least one,
                // only the first field's label is passed to the handler, and the PDF is then
                // reprocessed with the signatures. With no fields, the first rendering is shown
                // unchanged.
                List<String> signRequired = PdfReportManager.getInstance().extractSignatureFields(resultantSignedPdf);
                if (!signRequired.isEmpty()) {
                    String label = signRequired.get(0);
                    routeSettlementHandler.processRouteSettlmentSpecificSignature(label);
                    resultantSignedPdf =
                            PdfReportManager.getInstance().processSignatures(resultantSignedPdf, printTemplateId);
                }
                PdfReportManager.getInstance().displayPdfDocument(resultantSignedPdf, "RouteSettlement");
            } catch (Exception e) {
                CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
                // show hardcoded report
                printHardCodedSettlementReport(null);
            }
        } else {
            // show hardcoded report
            printHardCodedSettlementReport(null);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    /**
     * Builds the settlement PDF in code from the pre-settlement summary, coupon transactions and
     * expenses, then hands four tables to PrintUtils.generateAndPrintPDF in order: header,
     * pre-settlement, payment summary and signature. Exceptions are logged and swallowed, and no
     * PDF is produced in that case. The actionEvent argument is not read, so callers pass null.
     */
    public void printHardCodedSettlementReport(ActionEvent actionEvent) {
        final String LOG_METHOD = "printHardCodedSettlementReport()";
        String routeNum = null;
        String partyName = null;
        String partyId = null;
        String currentTime = null;
        String reportNum = null;

        try {
            CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
            Font boldFont = new Font(PrintConstants.FONT);
            boldFont.setStyle(Font.BOLD);
            PdfPTable dcTable = generateDistCenterTable();
            // The divider spans every column of the header table, so it stays a full-width line
            // even if generateDistCenterTable changes its column count.
            dcTable.addCell(PrintUtils.getDividerCell(dcTable.getNumberOfColumns()));
            PdfPCell headerCell = PrintUtils.getHeaderCell(1);
            routeNum = offlineCache.getPreference("__ORACO__Route_c");

            // Retrieve pre-settlement summary
            ArrayList<String> queryNames = new ArrayList<String>();
            queryNames.add("default");
            // Only one pre-settlement summary row is requested, the range 0 to 1, because only the
            // first record is used. Coupons and expenses are requested with an upper bound of 499,
            // so rows beyond that range do not appear in the printout.
            fetchObjects("__ORACO__RoutePresettlement_cMaster", queryNames, 0, 1, "default",
                         TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));

            // Retrieve coupons collected
            fetchObjects("__ORACO__CouponTransaction_cMaster", queryNames, 0, 499, "default",
                         TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));

            // Retrieve expenses
            fetchObjects("__ORACO__Expense_cMaster", queryNames, 0, 499, "default",
                         TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));

            CollectionOfPersistenceObjects currentPreSettlementSummaryColl =
                (CollectionOfPersistenceObjects) super.get("__ORACO__RoutePresettlement_cMaster");
            // With no pre-settlement summary there is nothing to print. The method returns without
            // building a PDF, and this early return also skips the exit log at the end.
            if (CommonUtilBean.isEmpty(currentPreSettlementSummaryColl)) {
                return;
            }
            PersistenceObject preSettleSummary = (PersistenceObject) currentPreSettlementSummaryColl.get(0);
            String currencyCode = null;

            // This currency code formats every amount on the report. Coupon and expense rows are
            // formatted with it too, not with a currency of their own.
            currencyCode = (String) preSettleSummary.get("__ORACO__Currency_c");
            UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();
            partyName = (String) userSettingsBean.get("PartyName");
            partyId = (String) userSettingsBean.get("PartyId");
            currentTime = PrintUtils.getTimeInStyle(new Date(), DateFormat.SHORT);
            reportNum = (String) preSettleSummary.get("RecordName");

            // The single headerCell is reused for each header line. Its phrase has to be set right
            // before each addCell, because the order of setPhrase and addCell decides which text
            // lands in which row.
            headerCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.ReportNumber") + ": " + reportNum,
                                               PrintConstants.FONT));
            dcTable.addCell(headerCell);
            headerCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.RouteNumber") + ": " + routeNum,
                                               PrintConstants.FONT));
            dcTable.addCell(headerCell);
            headerCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.SalesRepresentativeName") +
                                               ": " + partyName, PrintConstants.FONT));
            dcTable.addCell(headerCell);
            headerCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.SalesRepresentativeID") +
                                               ": " + partyId, PrintConstants.FONT));
            dcTable.addCell(headerCell);
            headerCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(attrresourceBundle, "ColAttr.DateandTime.CallHistory.ActivityStartTime") +
                                               ": " + currentTime, PrintConstants.FONT));
            dcTable.addCell(headerCell);
            // This Settlement phrase is not added to the header table. It stays on headerCell and
            // becomes the title row of the pre-settlement table once the colspan is set to 2.
            headerCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.Settlement"), PrintConstants.FONT));

            // Pre settlement
            PdfPTable preSettleTable = PrintUtils.getDefaultTable(2);
            preSettleTable.addCell(PrintUtils.getDividerCell(2));
            // The colspan must be changed before the cell is added so the title spans both
            // columns. The payment summary later sets it to 3 on the same cell.
            headerCell.setColspan(2);
            preSettleTable.addCell(headerCell);
            // completeRow closes the title row so the divider and the field/value pairs start on a
            // fresh row.
            preSettleTable.completeRow();
            preSettleTable.addCell(PrintUtils.getDividerCell(2));
            // Each pre-settlement row is one left-aligned label and one right-aligned value.
            // Adding them in pairs keeps the two-column grid aligned, and an odd number of adds
            // would shift every later row.
            PdfPCell preSettleFieldCell = PrintUtils.getLefttAlignCell();
            PdfPCell preSettleValCell = PrintUtils.getRightAlignCell();

            // preSettleTable
            preSettleFieldCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.UnitsSold") + ": ",
                                                       PrintConstants.FONT));
            // Units sold are printed as the raw stored string. Monetary fields below go through
            // getCurrencyString with the summary's currency code instead.
            preSettleValCell.setPhrase(new Paragraph((String) preSettleSummary.get("__ORACO__UnitsSold_c"),
                                                     PrintConstants.FONT));
            preSettleTable.addCell(preSettleFieldCell);
            preSettleTable.addCell(preSettleValCell);
            preSettleFieldCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.Sales.SalesAmount") +
                                                       ": ", PrintConstants.FONT));
            preSettleValCell.setPhrase(new Paragraph(PrintUtils.getCurrencyString(currencyCode,
                                                                                  (String) preSettleSummary.get("__ORACO__Sales_c")),
                                                     PrintConstants.FONT));
            preSettleTable.addCell(preSettleFieldCell);
            preSettleTable.addCell(preSettleValCell);
            preSettleFieldCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.Discounts") + ": ",
                                                       PrintConstants.FONT));
            preSettleValCell.setPhrase(new Paragraph(PrintUtils.getCurrencyString(currencyCode,
                                                                                  (String) preSettleSummary.get("__ORACO__Discounts_c")),
                                                     PrintConstants.FONT));
            preSettleTable.addCell(preSettleFieldCell);
            preSettleTable.addCell(preSettleValCell);
            preSettleFieldCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.NetSales") + ": ",
                                                       PrintConstants.FONT));
            preSettleValCell.setPhrase(new Paragraph(PrintUtils.getCurrencyString(currencyCode,
                                                                                  (String) preSettleSummary.get("__ORACO__NetSales_c")),
                                                     PrintConstants.FONT));
            preSettleTable.addCell(preSettleFieldCell);
            preSettleTable.addCell(preSettleValCell);
            preSettleFieldCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.CreditsCollected") +
                                                       ": ", PrintConstants.FONT));
            preSettleValCell.setPhrase(new Paragraph(PrintUtils.getCurrencyString(currencyCode,
                                                                                  (String) preSettleSummary.get("__ORACO__CreditsCollected_c")),
                                                     PrintConstants.FONT));
            preSettleTable.addCell(preSettleFieldCell);
            preSettleTable.addCell(preSettleValCell);
            preSettleFieldCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.TotalDue") + ": ",
                                                       PrintConstants.FONT));
            // Total Due shows the TotalSales_c field. The Total Settled line further down reads
            // the same field.
            preSettleValCell.setPhrase(new Paragraph(PrintUtils.getCurrencyString(currencyCode,
                                                                                  (String) preSettleSummary.get("__ORACO__TotalSales_c")),
                                                     PrintConstants.FONT));
            preSettleTable.addCell(preSettleFieldCell);
            preSettleTable.addCell(preSettleValCell);

            //pay summary
            PdfPTable paySummaryTable = PrintUtils.getDefaultTable(3);
            paySummaryTable.addCell(PrintUtils.getDividerCell(3));
            headerCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.PaymentSummary"), PrintConstants.FONT));
            headerCell.setColspan(3);
            paySummaryTable.addCell(headerCell);
            paySummaryTable.completeRow();
            paySummaryTable.addCell(PrintUtils.getDividerCell(3));
            // The label cell spans 2 of the 3 columns, so one label plus one value cell fills
            // exactly one row of the payment summary table.
            PdfPCell paySummaryFieldCell = PrintUtils.getLefttAlignCell(2);
            PdfPCell paySummaryValCell = PrintUtils.getRightAlignCell();
            paySummaryFieldCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.Coupons"), PrintConstants.FONT));

            // A section heading is a lone label. completeRow fills the remaining column so the
            // next entry starts on a new row.
            paySummaryTable.addCell(paySummaryFieldCell);
            paySummaryTable.completeRow();
            paySummaryTable.addCell(PrintUtils.getspacerCell());
            paySummaryTable.completeRow();
            BigDecimal totalCouponAmt = BigDecimal.ZERO;
            totalCouponAmt.setScale(2, RoundingMode.HALF_UP);
            CollectionOfPersistenceObjects couponTransColl =
                (CollectionOfPersistenceObjects) super.get("__ORACO__CouponTransaction_cMaster");
            if (!CommonUtilBean.isEmpty(couponTransColl)) {
                // Each coupon transaction prints one row with the coupon name and its own amount.
                for (PersistenceObject couponTrans : couponTransColl) {
                    paySummaryFieldCell.setPhrase(new Paragraph((String) couponTrans.get("__ORACO__Coupon_c"),
                                                                PrintConstants.FONT));
                    // The amount string is parsed to a BigDecimal. A null amount throws
                    // NullPointerException and non-numeric text throws NumberFormatException, and
                    // either one reaches the outer catch, so no PDF is produced.
                    BigDecimal currCouponAmt =
                        new BigDecimal((String) couponTrans.get("__ORACO__Amount_c"));
                    totalCouponAmt = totalCouponAmt.add(currCouponAmt);
                    paySummaryValCell.setPhrase(new Paragraph(PrintUtils.getCurrencyString(currencyCode,
                                                                                           (String) couponTrans.get("__ORACO__Amount_c")),
                                                              PrintConstants.FONT));
                    paySummaryTable.addCell(paySummaryFieldCell);
                    paySummaryTable.addCell(paySummaryValCell);
                }
            }
            paySummaryTable.addCell(PrintUtils.getspacerCell());
            paySummaryTable.completeRow();

            // put total in BOLD
            paySummaryFieldCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                           "OLabel.CouponsTotal") + " :", boldFont));
            // The printed coupon total is the summary's TotalCoupons_c value. It is not the sum
            // accumulated in the loop above.
            paySummaryValCell.setPhrase(new Paragraph(PrintUtils.getCurrencyString(currencyCode,
                                                                                   (String) preSettleSummary.get("__ORACO__TotalCoupons_c")),
                                                      boldFont));
            paySummaryTable.addCell(paySummaryFieldCell);
            paySummaryTable.addCell(paySummaryValCell);

            paySummaryFieldCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                           "OLabel.CouponsDue.CouponsDueAmount") + ": ",
                                                        PrintConstants.FONT));
            paySummaryValCell.setPhrase(new Paragraph(PrintUtils.getCurrencyString(currencyCode,
                                                                                   (String) preSettleSummary.get("__ORACO__DueCoupons_c")),
                                                      PrintConstants.FONT));
            paySummaryTable.addCell(paySummaryFieldCell);
            paySummaryTable.addCell(paySummaryValCell);


            // Two spacer rows separate the coupon block from the cash block. Each spacer is
            // followed by completeRow so it takes a whole row.
            paySummaryTable.addCell(PrintUtils.getspacerCell());
            paySummaryTable.completeRow();
            paySummaryTable.addCell(PrintUtils.getspacerCell());
            paySummaryTable.completeRow();
            paySummaryFieldCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "Header.Cash"), PrintConstants.FONT));

            paySummaryTable.addCell(paySummaryFieldCell);
            paySummaryTable.completeRow();
            paySummaryTable.addCell(PrintUtils.getspacerCell());
            paySummaryTable.completeRow();
            paySummaryFieldCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.Bills") + ": ",
                                                        PrintConstants.FONT));
            paySummaryValCell.setPhrase(new Paragraph(PrintUtils.getCurrencyString(currencyCode,
                                                                                   (String) preSettleSummary.get("__ORACO__Bills_c")),
                                                      PrintConstants.FONT));
            paySummaryTable.addCell(paySummaryFieldCell);
            paySummaryTable.addCell(paySummaryValCell);
            paySummaryFieldCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.Coins") + ": ",
                                                        PrintConstants.FONT));
            paySummaryValCell.setPhrase(new Paragraph(PrintUtils.getCurrencyString(currencyCode,
                                                                                   (String) preSettleSummary.get("__ORACO__Coins_c")),
                                                      PrintConstants.FONT));
            paySummaryTable.addCell(paySummaryFieldCell);
            paySummaryTable.addCell(paySummaryValCell);
            // BOLD FOR ALL CASHES
            paySummaryFieldCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "Header.Cash") + ": ",
                                                        boldFont));
            paySummaryValCell.setPhrase(new Paragraph(PrintUtils.getCurrencyString(currencyCode,
                                                                                   (String) preSettleSummary.get("__ORACO__TotalCash_c")),
                                                      boldFont));
            paySummaryTable.addCell(paySummaryFieldCell);
            paySummaryTable.addCell(paySummaryValCell);
            // due cash
            paySummaryFieldCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                           "OLabel.CashDue.CashDueAmount") + ": ", boldFont));
            paySummaryValCell.setPhrase(new Paragraph(PrintUtils.getCurrencyString(currencyCode,
                                                                                   (String) preSettleSummary.get("__ORACO__DueCash_c")),
                                                      boldFont));
            paySummaryTable.addCell(paySummaryFieldCell);
            paySummaryTable.addCell(paySummaryValCell);
            // spacer
            paySummaryTable.addCell(PrintUtils.getspacerCell());
            paySummaryTable.completeRow();
            paySummaryTable.addCell(PrintUtils.getspacerCell());
            paySummaryTable.completeRow();
            paySummaryFieldCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.BankDeposits") +
                                                        ": ", PrintConstants.FONT));
            paySummaryValCell.setPhrase(new Paragraph(PrintUtils.getCurrencyString(currencyCode,
                                                                                   (String) preSettleSummary.get("__ORACO__TotalBankDeposits_c")),
                                                      PrintConstants.FONT));
            paySummaryTable.addCell(paySummaryFieldCell);
            paySummaryTable.addCell(paySummaryValCell);
            // bank deposit due
            paySummaryFieldCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                           "OLabel.BankDepositsDue.BankDepositsDueAmount") +
                                                        ": ", PrintConstants.FONT));
            paySummaryValCell.setPhrase(new Paragraph(PrintUtils.getCurrencyString(currencyCode,
                                                                                   (String) preSettleSummary.get("__ORACO__DueBankDeposits_c")),
                                                      PrintConstants.FONT));
            paySummaryTable.addCell(paySummaryFieldCell);
            paySummaryTable.addCell(paySummaryValCell);
            // proof of purchase
            paySummaryFieldCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.ProofofPurchases") +
                                                        ": ", PrintConstants.FONT));
            paySummaryValCell.setPhrase(new Paragraph(PrintUtils.getCurrencyString(currencyCode,
                                                                                   (String) preSettleSummary.get("__ORACO__TotalProofofPurchase_c")),
                                                      PrintConstants.FONT));
            paySummaryTable.addCell(paySummaryFieldCell);
            paySummaryTable.addCell(paySummaryValCell);
            // proof of purchase due
            paySummaryFieldCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                           "OLabel.ProofofPurchasesDue.ProofofPurchasesDueAmount") +
                                                        ": ", PrintConstants.FONT));
            paySummaryValCell.setPhrase(new Paragraph(PrintUtils.getCurrencyString(currencyCode,
                                                                                   (String) preSettleSummary.get("__ORACO__DuePoP_c")),
                                                      PrintConstants.FONT));
            paySummaryTable.addCell(paySummaryFieldCell);
            paySummaryTable.addCell(paySummaryValCell);
            // electronic transfers
            paySummaryFieldCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                           "OLabel.ElectronicTransfers") + ": ", PrintConstants.FONT));
            paySummaryValCell.setPhrase(new Paragraph(PrintUtils.getCurrencyString(currencyCode,
                                                                                   (String) preSettleSummary.get("__ORACO__TotalETransfer_c")),
                                                      PrintConstants.FONT));
            paySummaryTable.addCell(paySummaryFieldCell);
            paySummaryTable.addCell(paySummaryValCell);
            // electronic transfers due
            paySummaryFieldCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                           "OLabel.ElectronicTransfersDue.ElectronicTransfersDueAmount") +
                                                        ": ", PrintConstants.FONT));
            paySummaryValCell.setPhrase(new Paragraph(PrintUtils.getCurrencyString(currencyCode,
                                                                                   (String) preSettleSummary.get("__ORACO__DueETransfer_c")),
                                                      PrintConstants.FONT));
            paySummaryTable.addCell(paySummaryFieldCell);
            paySummaryTable.addCell(paySummaryValCell);
            // inventory shortages
            paySummaryFieldCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                           "OLabel.InventoryShortages") + ": ", PrintConstants.FONT));
            paySummaryValCell.setPhrase(new Paragraph(PrintUtils.getCurrencyString(currencyCode,
                                                                                   (String) preSettleSummary.get("__ORACO__TotalInvShortage_c")),
                                                      PrintConstants.FONT));
            paySummaryTable.addCell(paySummaryFieldCell);
            paySummaryTable.addCell(paySummaryValCell);
            // credit card transactions
            paySummaryFieldCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                           "OLabel.CreditCardTransactions") + ": ",
                                                        PrintConstants.FONT));
            paySummaryValCell.setPhrase(new Paragraph(PrintUtils.getCurrencyString(currencyCode,
                                                                                   (String) preSettleSummary.get("__ORACO__TotalCreditCard_c")),
                                                      PrintConstants.FONT));
            paySummaryTable.addCell(paySummaryFieldCell);
            paySummaryTable.addCell(paySummaryValCell);
            // cc due
            paySummaryFieldCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                           "OLabel.CreditCardTransactionsDue.CreditCardTransactionsDueAmoun") +
                                                        ": ", PrintConstants.FONT));
            paySummaryValCell.setPhrase(new Paragraph(PrintUtils.getCurrencyString(currencyCode,
                                                                                   (String) preSettleSummary.get("__ORACO__DueCreditCard_c")),
                                                      PrintConstants.FONT));
            paySummaryTable.addCell(paySummaryFieldCell);
            paySummaryTable.addCell(paySummaryValCell);
            paySummaryFieldCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.Checks") + ": ",
                                                        PrintConstants.FONT));
            paySummaryValCell.setPhrase(new Paragraph(PrintUtils.getCurrencyString(currencyCode,
                                                                                   (String) preSettleSummary.get("__ORACO__TotalChecks_c")),
                                                      PrintConstants.FONT));
            paySummaryTable.addCell(paySummaryFieldCell);
            paySummaryTable.addCell(paySummaryValCell);
            paySummaryFieldCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                           "OLabel.ChecksDue.ChecksDueAmount") + ": ",
                                                        PrintConstants.FONT));
            paySummaryValCell.setPhrase(new Paragraph(PrintUtils.getCurrencyString(currencyCode,
                                                                                   (String) preSettleSummary.get("__ORACO__DueChecks_c")),
                                                      PrintConstants.FONT));
            paySummaryTable.addCell(paySummaryFieldCell);
            paySummaryTable.addCell(paySummaryValCell);
            paySummaryFieldCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.Credits") + ": ",
                                                        PrintConstants.FONT));
            paySummaryValCell.setPhrase(new Paragraph(PrintUtils.getCurrencyString(currencyCode,
                                                                                   (String) preSettleSummary.get("__ORACO__TotalCreditUsage_c")),
                                                      PrintConstants.FONT));
            paySummaryTable.addCell(paySummaryFieldCell);
            paySummaryTable.addCell(paySummaryValCell);
            paySummaryFieldCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                           "OLabel.CreditsDue.CreditsDueAmount") + ": ",
                                                        PrintConstants.FONT));
            paySummaryValCell.setPhrase(new Paragraph(PrintUtils.getCurrencyString(currencyCode,
                                                                                   (String) preSettleSummary.get("__ORACO__DueCreditUsage_c")),
                                                      PrintConstants.FONT));
            paySummaryTable.addCell(paySummaryFieldCell);
            paySummaryTable.addCell(paySummaryValCell);
            paySummaryFieldCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.StoreCredits") +
                                                        ": ", PrintConstants.FONT));
            paySummaryValCell.setPhrase(new Paragraph(PrintUtils.getCurrencyString(currencyCode,
                                                                                   (String) preSettleSummary.get("__ORACO__TotalStoreCred_c")),
                                                      PrintConstants.FONT));
            paySummaryTable.addCell(paySummaryFieldCell);
            paySummaryTable.addCell(paySummaryValCell);
            paySummaryFieldCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                           "OLabel.StoreCreditsDue.StoreCreditDueAmount") +
                                                        ": ", PrintConstants.FONT));
            paySummaryValCell.setPhrase(new Paragraph(PrintUtils.getCurrencyString(currencyCode,
                                                                                   (String) preSettleSummary.get("__ORACO__DueStoreCredit_c")),
                                                      PrintConstants.FONT));
            paySummaryTable.addCell(paySummaryFieldCell);
            paySummaryTable.addCell(paySummaryValCell);
            paySummaryTable.addCell(PrintUtils.getspacerCell());
            paySummaryTable.completeRow();
            paySummaryTable.addCell(PrintUtils.getspacerCell());
            paySummaryTable.completeRow();
            paySummaryFieldCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.Expenses"), PrintConstants.FONT));

            paySummaryTable.addCell(paySummaryFieldCell);
            paySummaryTable.completeRow();
            paySummaryTable.addCell(PrintUtils.getspacerCell());
            paySummaryTable.completeRow();

            CollectionOfPersistenceObjects currentExpenses =
                (CollectionOfPersistenceObjects) super.get("__ORACO__Expense_cMaster");
            //get lookup values here
            Map<String, String> expenseTypes = fetchLookupsInHashMap("ORA_ACO_EXPENSE_TYPE");
            if (!CommonUtilBean.isEmpty(currentExpenses)) {
                for (PersistenceObject currentExpense : currentExpenses) {
                    // The label is the lookup's display name for the expense type. If the map
                    // returns null for a type, string concatenation prints it as the text "null".
                    paySummaryFieldCell.setPhrase(new Paragraph(expenseTypes.get((String) currentExpense.get("__ORACO__Type_c")) +
                                                                ": ", PrintConstants.FONT));
                    paySummaryValCell.setPhrase(new Paragraph(PrintUtils.getCurrencyString(currencyCode,
                                                                                           (String) currentExpense.get("__ORACO__Amount_c")),
                                                              PrintConstants.FONT));

                    paySummaryTable.addCell(paySummaryFieldCell);
                    paySummaryTable.addCell(paySummaryValCell);
                }

            }
            // total expense
            paySummaryFieldCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                           "OLabel.TotalExpenses") + ": ", boldFont));
            // The bold expense total comes from the summary's TotalExpenses_c field, not from
            // adding up the rows listed above.
            paySummaryValCell.setPhrase(new Paragraph(PrintUtils.getCurrencyString(currencyCode,
                                                                                   (String) preSettleSummary.get("__ORACO__TotalExpenses_c")),
                                                      boldFont));
            paySummaryTable.addCell(paySummaryFieldCell);
            paySummaryTable.addCell(paySummaryValCell);
            paySummaryTable.addCell(PrintUtils.getspacerCell());
            paySummaryTable.completeRow();
            paySummaryTable.addCell(PrintUtils.getspacerCell());
            paySummaryTable.completeRow();
            paySummaryFieldCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.TotalSettled") +
                                                        ": ", boldFont));
            // Total Settled prints the same TotalSales_c field that is shown as Total Due in the
            // pre-settlement table.
            paySummaryValCell.setPhrase(new Paragraph(PrintUtils.getCurrencyString(currencyCode,
                                                                                   (String) preSettleSummary.get("__ORACO__TotalSales_c")),
                                                      boldFont));
            paySummaryTable.addCell(paySummaryFieldCell);
            paySummaryTable.addCell(paySummaryValCell);
            // Overage
            paySummaryFieldCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.OverageAmount") +
                                                        ": ", PrintConstants.FONT));
            paySummaryValCell.setPhrase(new Paragraph(PrintUtils.getCurrencyString(currencyCode,
                                                                                   (String) preSettleSummary.get("__ORACO__Overage_c")),
                                                      PrintConstants.FONT));
            paySummaryTable.addCell(paySummaryFieldCell);
            paySummaryTable.addCell(paySummaryValCell);
            // Shortage
            paySummaryFieldCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "Shortage Amount") +
                                                        ": ", PrintConstants.FONT));
            paySummaryValCell.setPhrase(new Paragraph(PrintUtils.getCurrencyString(currencyCode,
                                                                                   (String) preSettleSummary.get("__ORACO__Shortage_c")),
                                                      PrintConstants.FONT));
            paySummaryTable.addCell(paySummaryFieldCell);
            paySummaryTable.addCell(paySummaryValCell);
            paySummaryTable.addCell(PrintUtils.getspacerCell());
            paySummaryTable.completeRow();
            paySummaryTable.addCell(PrintUtils.getspacerCell());
            paySummaryTable.completeRow();
            // A closing divider spans all columns of the payment summary table before the
            // signature section.
            paySummaryTable.addCell(PrintUtils.getDividerCell(paySummaryTable.getNumberOfColumns()));

            // end of table
            PdfPTable salesRepSign =
                generateSignatureTable((String) AdfmfJavaUtilities.getELValue("#{applicationScope.storeManager}"),
                                       PrintUtils.getMessageFailSafe(genresourceBundle, "Header.SalesRep"),
                                       (String) AdfmfJavaUtilities.getELValue("#{applicationScope.Signature}"),
                                       PrintUtils.convertStringToDate((String) AdfmfJavaUtilities.getELValue("#{applicationScope.signedDate}"),
                                                                      new SimpleDateFormat("yyyy-MM-dd")));
            // The output file is named after the report number, for example Settlement_R100.pdf
            // for RecordName R100. A null RecordName yields Settlement_null.pdf.
            PrintUtils.generateAndPrintPDF("Settlement_" + reportNum + ".pdf", dcTable, preSettleTable, paySummaryTable,
                                           salesRepSign);

        } catch (Exception e) {
            // Failures from fetching, parsing or rendering are only logged. The user gets no PDF
            // and the exception is not passed to the caller.
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }
}
