package oracle.apps.crm.vertical.cg.ui.utils.print;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Font;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;

import java.io.FileNotFoundException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import oracle.adfmf.amx.event.ActionEvent;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.datacontrol.reports.PdfReportManager;
import oracle.apps.crm.vertical.cg.datacontrol.reports.customrelations.PaymentFeatureHandler;
import oracle.apps.crm.vertical.cg.ui.datacontrol.AppointmentDataControl;
import oracle.apps.crm.vertical.cg.ui.utils.CommonConstants;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;

public class PrintManager extends AppointmentDataControl {

  private static ResourceBundle genresourceBundle;
  private final Class LOG_CLASS = getClass();
  ArrayList<String> defaultQueryNames = new ArrayList<String>(Arrays.asList("default"));

  /**
   * Method to retrieve the needed information and generate a PDF document to print the payment details
   *
   * @param actionEvent
   * @throws DocumentException
   * @throws FileNotFoundException
   */
  public void printPaymentDetails(ActionEvent actionEvent) throws DocumentException, FileNotFoundException {
    PdfPTable[] pdfTables = null;
    List<PdfPTable> listOfPDFTables = new ArrayList<PdfPTable>();
    BigDecimal totalCash = BigDecimal.ZERO;
    BigDecimal totalProofOfPurchase = BigDecimal.ZERO;
    BigDecimal totalElectronicTransfer = BigDecimal.ZERO;
    BigDecimal totalCreditCardTransaction = BigDecimal.ZERO;
    BigDecimal totalChecks = BigDecimal.ZERO;
    BigDecimal totalCredits = BigDecimal.ZERO;
    BigDecimal totalStoreCredits = BigDecimal.ZERO;
    BigDecimal totalCoupons = BigDecimal.ZERO;
    Map<String, BigDecimal> couponsMap = new HashMap<String, BigDecimal>();

    BigDecimal finalCashAmt = BigDecimal.ZERO;
    BigDecimal finalProofOfPurchaseAmt = BigDecimal.ZERO;
    BigDecimal finalElectronicTransferAmt = BigDecimal.ZERO;
    BigDecimal finalCreditCardTransactionAmt = BigDecimal.ZERO;
    BigDecimal finalChecksAmt = BigDecimal.ZERO;
    BigDecimal finalCreditsAmt = BigDecimal.ZERO;
    BigDecimal finalStoreCreditsAmt = BigDecimal.ZERO;
    BigDecimal finalCouponAmt = BigDecimal.ZERO;

    try {
      DistributionCentreHeader dcHeader = populateDistributionCentreHeaderInformation();
      PaymentInformation paymentInformation = populatePaymentInformation();
      Map<LegalEntity, List<Invoice>> legalEntityToInvoiceMap =
        populateLegalEntityToInvoiceMap(paymentInformation.getLegalEntities());
      Map<LegalEntity, List<CreditLine>> legalEntityToCreditLineMap =
        populateLegalEntityToCreditLineMap(paymentInformation.getLegalEntities());

      Font boldFont = new Font(PrintConstants.FONT);
      boldFont.setStyle(Font.BOLD);

      // Add the distribution center header PDF table
      listOfPDFTables.add(getDCHeaderPDFTable(dcHeader));

      // Add the payment header PDF table
      listOfPDFTables.add(getPaymentHeaderPDFTable(dcHeader, paymentInformation));

      // Traverse through key-value pair
      Iterator entries = legalEntityToInvoiceMap.entrySet().iterator();

      // Generate the printable PDF table for each of the legal entity and invoice information
      while (entries.hasNext()) {
        Map.Entry entry = (Map.Entry)entries.next();
        LegalEntity leHeader = (LegalEntity)entry.getKey();

        listOfPDFTables.add(getLegalEntityHeaderTable(leHeader));

        List<Invoice> invoiceList = (List<Invoice>)entry.getValue();

        //Re-initializing the total paid amounts
        totalCash = BigDecimal.ZERO;
        // Each legal entity gets its own summary, so every per-entity total restarts at zero here;
        // the running grand totals are carried separately in the final*Amt variables.
        totalProofOfPurchase = BigDecimal.ZERO;
        totalElectronicTransfer = BigDecimal.ZERO;
        totalCreditCardTransaction = BigDecimal.ZERO;
        totalChecks = BigDecimal.ZERO;
        totalCredits = BigDecimal.ZERO;
        totalStoreCredits = BigDecimal.ZERO;
        totalCoupons = BigDecimal.ZERO;
        // A fresh map per legal entity keeps one entity's coupon names out of the next entity's
        // summary table.
        couponsMap = new HashMap<String, BigDecimal>();

        /**
         * Traverse through the list and calculate the individual paid reported in the Cumulative Payment Summary Table
         * Individual paid amount for each mode of cash tender.
         */
        for (Invoice invoice : invoiceList) {
          listOfPDFTables.add(getInvoiceInformationToPDFTable(invoice));

          listOfPDFTables.add(getInvoiceLineInformationToPDFTable(invoice.getInvoiceLines()));

          // Every invoice amount getter is added unchecked, so each one must return a non-null
          // BigDecimal, zero when that tender was not used.
          totalCash = totalCash.add(invoice.getCashAmount());
          totalProofOfPurchase = totalProofOfPurchase.add(invoice.getProofOfPurchaseAmount());
          totalElectronicTransfer = totalElectronicTransfer.add(invoice.getElectronicPaymentAmount());
          totalCreditCardTransaction = totalCreditCardTransaction.add(invoice.getCreditCardAmount());
          totalChecks = totalChecks.add(invoice.getCheckAmount());
          totalCredits = totalCredits.add(invoice.getCreditLineAmount());
          totalStoreCredits = totalStoreCredits.add(invoice.getStoreCreditAmount());
          if (invoice.getCouponsMap().size() > 0) {
            Iterator invoiceCoupons = invoice.getCouponsMap().entrySet().iterator();
            while (invoiceCoupons.hasNext()) {
              Map.Entry couponEntry = (Map.Entry)invoiceCoupons.next();
              String couponName = (String)couponEntry.getKey();
              BigDecimal couponAmount = (BigDecimal)couponEntry.getValue();
              totalCoupons = totalCoupons.add(couponAmount);
              // Only the last amount seen for a coupon name is kept in this map, rounded to two
              // places, for example 1.005 becomes 1.01. totalCoupons, by contrast, sums every
              // coupon at full precision, so the map and the total can differ.
              couponsMap.put(couponName, couponAmount.setScale(2, BigDecimal.ROUND_HALF_UP));
            }
          }
        }

        PaymentSummary paymentSummary =
          new PaymentSummary(totalCash, totalProofOfPurchase, totalElectronicTransfer, totalCreditCardTransaction,
                             totalChecks, totalCredits, totalStoreCredits, couponsMap,
                             paymentInformation.getCurrencyCode());
        
        listOfPDFTables.add(getPaymentSummaryPDFTable(paymentSummary, false));
        // The grand totals are built only after the entity summary is added, so each entity's
        // figures are counted exactly once.
        finalCashAmt = finalCashAmt.add(totalCash);
        finalProofOfPurchaseAmt = finalProofOfPurchaseAmt.add(totalProofOfPurchase);
        finalElectronicTransferAmt = finalElectronicTransferAmt.add(totalElectronicTransfer);
        finalCreditCardTransactionAmt = finalCreditCardTransactionAmt.add(totalCreditCardTransaction);
        finalChecksAmt = finalChecksAmt.add(totalChecks);
        finalCreditsAmt = finalCreditsAmt.add(totalCredits);
        finalStoreCreditsAmt = finalStoreCreditsAmt.add(totalStoreCredits);
        finalCouponAmt = finalCouponAmt.add(totalCoupons);
      }

      String currencyCode = null;
      String currencySymbol = null;
      entries = legalEntityToCreditLineMap.entrySet().iterator();
      while (entries.hasNext()) {
        Map.Entry entry = (Map.Entry)entries.next();

        LegalEntity leHeader = (LegalEntity)entry.getKey();
        List<CreditLine> values = (List<CreditLine>)entry.getValue();
        // Credit lines carry only cash, electronic, check and store credit amounts. The other
        // totals are left as they are and are not passed to this summary.
        totalCash = BigDecimal.ZERO;
        totalElectronicTransfer = BigDecimal.ZERO;
        totalChecks = BigDecimal.ZERO;
        totalStoreCredits = BigDecimal.ZERO;
        listOfPDFTables.add(getLegalEntityHeaderTable(leHeader));
        for (CreditLine creditLine : values) {
          listOfPDFTables.add(getCreditLineToPDFTable(creditLine, paymentInformation.getCurrencyCode()));
          totalCash = totalCash.add(creditLine.getCashAmount());
          totalElectronicTransfer = totalElectronicTransfer.add(creditLine.getElectronicPaymentAmount());
          totalChecks = totalChecks.add(creditLine.getCheckAmount());
          totalStoreCredits = totalStoreCredits.add(creditLine.getStoreCreditAmount());
        }
        PaymentSummary paymentSummary =
          new PaymentSummary(totalCash, totalElectronicTransfer, totalChecks, totalStoreCredits,
                             paymentInformation.getCurrencyCode());
        listOfPDFTables.add(getPaymentSummaryPDFTable(paymentSummary, false));
        // Credit line totals go into the same grand totals as the invoices, so the final summary
        // covers both maps.
        finalCashAmt = finalCashAmt.add(totalCash);         
        finalElectronicTransferAmt = finalElectronicTransferAmt.add(totalElectronicTransfer);
        finalChecksAmt = finalChecksAmt.add(totalChecks);
        finalStoreCreditsAmt = finalStoreCreditsAmt.add(totalStoreCredits);
      }
      
      // This is the only summary built with the aggregate coupon total rather than a per-name map,
      // and it is the only one rendered with the final flag set to true.
      PaymentSummary paymentSummary =
        new PaymentSummary(finalCashAmt, finalProofOfPurchaseAmt, finalElectronicTransferAmt,
                           finalCreditCardTransactionAmt, finalChecksAmt, finalCreditsAmt, finalStoreCreditsAmt,
                           finalCouponAmt, paymentInformation.getCurrencyCode());

      listOfPDFTables.add(getPaymentSummaryPDFTable(paymentSummary, true));
      
      // The flag is a string in page flow scope. printHardCodedPaymentSummaryReport sets it to
      // "true" before printing and resets it to "false" afterwards, so only that path adds the
      // returned products section.
      String isSummaryPrint = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.isSummaryPaymentPrint}");
      if ("true".equals(isSummaryPrint)) {
        TypeLibrary tlib = TypeLibrary.getInstance();
        ArrayList<String> queryNames = new ArrayList<String>();
        queryNames.add("searchByOrderDate");
        // Only the first 500 rows, 0 to 499, of each fetch are read, so any further orders or
        // lines do not appear on the report.
        fetchObjects("__ORACO__OrderDSD_cMaster", queryNames, 0, 499, "default",
                     TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        CollectionOfPersistenceObjects returnOrderCollection =
          (CollectionOfPersistenceObjects)super.get("__ORACO__OrderDSD_cMaster");
        CollectionOfPersistenceObjects retOrderLineCollection =
          new CollectionOfPersistenceObjects(tlib.getTypeDefinition("__ORACO__OrderLineDSD_cMaster"));
        int orderCnt = 0;
        if (!CommonUtilBean.isEmpty(returnOrderCollection)) {
          for (PersistenceObject returnOrderMaster : returnOrderCollection) {
            orderCnt++;
            String orderId = (String)returnOrderMaster.get("Id");
            ArrayList<String> queryNames2 = new ArrayList<String>();
            queryNames2.add("default");
            // The line fetch is scoped through pageFlowScope.orderId, so this must be set before
            // each fetch. Each fetch also replaces the stored line collection, which is why the
            // lines are copied into retOrderLineCollection as they are read.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.orderId}", orderId);
            fetchObjects("__ORACO__OrderLineDSD_cMaster", queryNames2, 0, 499, "default",
                         TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            CollectionOfPersistenceObjects curRetOrderLineCollection =
              (CollectionOfPersistenceObjects)super.get("__ORACO__OrderLineDSD_cMaster");
            if (null != curRetOrderLineCollection) {
              for (PersistenceObject retOrderLineMaster : curRetOrderLineCollection) {
                retOrderLineCollection.add(retOrderLineMaster);
              }
            }
          }
          // currencyCode is taken from the first order, but the symbol printed comes from the
          // payment's currency code.
          currencyCode = (String)((PersistenceObject)returnOrderCollection.get(0)).get("CurrencyCode");
          currencySymbol = PrintUtils.getCurrencySymbol(paymentInformation.getCurrencyCode());
          // The merged lines from all orders replace the last single-order result held under this
          // key.
          super.put("__ORACO__OrderLineDSD_cMaster", retOrderLineCollection);
        }
        // Three columns, with the product cell spanning two and the total in the third, so each
        // product row fills exactly one table row.
        PdfPTable orderLineTable = PrintUtils.getDefaultTable(3);
        PdfPCell rAlignCell = PrintUtils.getRightAlignCell();
        PdfPCell orderLineDescCell = PrintUtils.getDescriptionCell(4);
        PdfPCell productCell = PrintUtils.getLefttAlignCell();
        productCell.setColspan(2);

        if (!CommonUtilBean.isEmpty(retOrderLineCollection)) {
          PdfPCell headerCell = PrintUtils.getHeaderCell(1);
          headerCell.setColspan(orderLineTable.getNumberOfColumns());
          headerCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "Products Returned"),
                                             PrintConstants.FONT));
          orderLineTable.addCell(PrintUtils.getDividerCell(orderLineTable.getNumberOfColumns()));
          orderLineTable.addCell(headerCell);
          orderLineTable.completeRow();
          orderLineTable.addCell(PrintUtils.getDividerCell(orderLineTable.getNumberOfColumns()));
          orderLineTable.addCell(PrintUtils.getspacerCell());
          orderLineTable.completeRow();
          productCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                            "OLabel.Product.ProductName4"),
                                              PrintConstants.FONT));
          orderLineTable.addCell(productCell);
          rAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "Header.Total.OrderTotal"),
                                             PrintConstants.FONT));
          orderLineTable.addCell(rAlignCell);
          orderLineTable.completeRow();
          orderLineTable.addCell(PrintUtils.getDividerCell(orderLineTable.getNumberOfColumns()));
        }
        // When there are no returned lines, this loop does nothing and only the trailing divider
        // is added. When there were no orders at all, currencySymbol stays null and would print as
        // "null" before each price.
        for (PersistenceObject currentOrderLine : retOrderLineCollection) {
          //insert table row for product name and order price
          productCell.setPhrase(new Paragraph((String)currentOrderLine.get("__ORACO__Product_c"),
                                              PrintConstants.FONT));
          orderLineTable.addCell(productCell);
          rAlignCell.setPhrase(new Paragraph(currencySymbol +
                                             (String)currentOrderLine.get("__ORACO__TotalPrice_c"),
                                             PrintConstants.FONT));
          orderLineTable.addCell(rAlignCell);
          orderLineTable.completeRow();
          //end of the table row
          //begin order line description row
          StringBuilder orderLineDesc = new StringBuilder();
          orderLineDesc.append(currentOrderLine.get("__ORACO__Quantity_c") + " ");
          orderLineDesc.append(currentOrderLine.get("__ORACO__UOM_c"));
          orderLineDesc.append(" @ ");
          String discount = (String)currentOrderLine.get("__ORACO__Discount_c");
          if (discount != null && !discount.equals("0")) {
            // The stored discount is a fraction. For example, "0.155" becomes 15.50 after
            // multiplying by 100 and rounding, then 15.5 after trailing zeros are stripped, and
            // prints as "15.5% ".
            BigDecimal realDiscount = CommonConstants.BD_100.multiply(new BigDecimal(discount));
            realDiscount = realDiscount.setScale(2, RoundingMode.HALF_UP).stripTrailingZeros();
            orderLineDesc.append(realDiscount.toPlainString() + "% ");
            orderLineDesc.append(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.Off.DiscountOff") + " ");
          }
          orderLineDesc.append(currencySymbol +
                               PrintUtils.getFormattedCurrency((String)currentOrderLine.get("__ORACO__UnitPrice_c")));
          orderLineDescCell.setPhrase(new Paragraph(orderLineDesc.toString(), PrintConstants.FONT));
          orderLineTable.addCell(orderLineDescCell);
          orderLineTable.completeRow();
          //insert spacer row
          orderLineTable.addCell(PrintUtils.getspacerCell());
          orderLineTable.completeRow();
        }
        //insert a divider row
        orderLineTable.addCell(PrintUtils.getDividerCell(4));
        listOfPDFTables.add(orderLineTable);
      }


      // Add privacy policy section to the PDF
      listOfPDFTables.add(getPrivacyPolicyPDFTable());

      // Add Signature
      listOfPDFTables.add(getSignatureTable(paymentInformation.getPaymentRecordNumber()));

      // The list order fixes the page order: DC header, payment header, the invoice blocks and
      // credit blocks for each entity, the grand summary, returned products, privacy policy, then
      // the signature.
      pdfTables = listOfPDFTables.toArray(new PdfPTable[0]);

      // The file name depends only on the payment record number, so printing the same payment
      // again produces the same name.
      String fileName = "Payment_" + paymentInformation.getPaymentRecordNumber() + ".pdf";

      // Generates and displays the PDF
      PrintUtils.generateAndPrintPDF(fileName, pdfTables);
      pdfTables = null;
    } catch (Exception e) {
      // Any failure is only printed to the stack trace and no PDF is produced, so callers never
      // see an exception from this method.
      e.printStackTrace();
      pdfTables = null;
    } finally {
      pdfTables = null;
    }
  }

  /**
   * Print Cumulative Payment Summary Report.
   */
  public void printPaymentSummary() {
    // Lets the summary be printed without a UI event; the event argument is never read.
    printPaymentSummary(null);
  }
  
  /**
   * Print Cumulative Payment Summary Report.
   * @param actionEvent
   */
  public void printPaymentSummary(ActionEvent actionEvent) {
    String LOG_METHOD = "printPaymentSummary()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    
    //fetch Account
    String accountId = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
    // The OrganizationDetail "byPartyId" query is scoped through pageFlowScope.partyId, so this
    // must be set before the fetch.
    AdfmfJavaUtilities.setELValue("#{pageFlowScope.partyId}", accountId);
    ArrayList<String> defaultQueryNames = new ArrayList<String>(Arrays.asList("byPartyId"));
    fetchObjects("OrganizationDetail", defaultQueryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
    CollectionOfPersistenceObjects currentAccounts = (CollectionOfPersistenceObjects)super.get("OrganizationDetail");
    PersistenceObject accountPO = null;
    String printTemplateId = null;
    if (!CommonUtilBean.isEmpty(currentAccounts)) {
      // Only the first matching organization is used, and its template id decides which report is
      // printed.
      accountPO = (PersistenceObject)currentAccounts.get(0);
    }
    //get printTemplateId
    if (accountPO != null) {
      printTemplateId = (String)accountPO.get("OrganizationDEO___ORACO__PaymentPrintTmpl_Id_c");
    }
    //print with the template if there is one, otherwise fall back to the hard-coded report
    if (printTemplateId != null && !printTemplateId.isEmpty()) {
      try {
        PaymentFeatureHandler handler = new PaymentFeatureHandler();
        byte[] resultantPdf = null;
        //generate PDF source based on the template
        resultantPdf = PdfReportManager.getInstance().generatePdfDocument(handler, printTemplateId);
        //perform signature
        List<String> signFields = PdfReportManager.getInstance().extractSignatureFields(resultantPdf);
        // Only the first signature field is handed to the payment handler before the signatures
        // are applied.
        if (signFields != null && !signFields.isEmpty()) {
          handler.processPaymentSpecificSignature(signFields.get(0));
          resultantPdf = PdfReportManager.getInstance().processSignatures(resultantPdf, printTemplateId);
        }
        PdfReportManager.getInstance().displayPdfDocument(resultantPdf, "Payment_Summary");
      }
      catch (Exception e) {
        // Any failure while generating, signing or displaying from the template falls back to the
        // built-in report, so the user still gets a printout.
        CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        printHardCodedPaymentSummaryReport(null);
      }
    } else {
      printHardCodedPaymentSummaryReport(null);
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }
  
  /**
   * Call Print Payment Report method with the summary print flag set.
   * @param actionEvent
   */
  public void printHardCodedPaymentSummaryReport(ActionEvent actionEvent) {
    String LOG_METHOD = "printHardCodedPaymentSummaryReport()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    try {
      // This flag makes the payment report include the returned products section.
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.isSummaryPaymentPrint}", "true");
      printPaymentReceipt(null);
    } catch (Exception e) {
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
    } finally {
      // The flag is reset in finally so that later ordinary payment prints do not include returned
      // products, even if printing throws.
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.isSummaryPaymentPrint}", "false");
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }

}
