package oracle.apps.crm.vertical.cg.ui.utils.print;

import com.itextpdf.text.Element;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.regex.Pattern;
import oracle.apps.crm.vertical.cg.ui.datacontrol.AppointmentDataControl;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.DateUtils;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.util.Constants;

/**
 * Builds PDF tables for invoices, invoice lines, payment summaries and signature blocks.
 */
public class PrintManager extends AppointmentDataControl {

    /**
     * Holds one invoice line as display strings. The line-items table parses quantity as an int
     * and total as a BigDecimal, so both must hold plain numeric text or the build fails with
     * NumberFormatException.
     */
    class InvoiceLine {
        private String _id;
        private String _productName;
        private String _quantity;
        private String _price;
        private String _currencyCode;
        private String _total;
        public InvoiceLine(String id, String productName, String quantity,
                           String price, String currencyCode, String total) {
            _id = id;
            _productName = productName;
            _quantity = quantity;
            _price = price;
            _currencyCode = currencyCode;
            _total = total;
        }
        /**
         * Debug text only; the currency code is left out and nothing in this class prints it into
         * the PDF.
         */
        public String toString() {
            return "ID :" + _id + "    Product : " + _productName + "    Quantity : " +
                   _quantity + "    Price : " + _price + "    Total : " +
                   _total;
        }
        String getProductName() {
            return _productName;
        }
        String getQuantity() {
            return _quantity;
        }
        String getPrice() {
            return _price;
        }
        String getTotal() {
            return _total;
        }
        String getId() {
            return _id;
        }
        String getCurrencyCode() {
            return _currencyCode;
        }
    }

    private static ResourceBundle genresourceBundle;
    ArrayList<String> defaultQueryNames = new ArrayList<String>(Arrays.asList(new String[] { "default" }));


    /**
     * Builds a one-column header block with three label rows (invoice number, date, order number),
     * then a divider and a spacer that separate it from the line items.
     */
    private PdfPTable getInvoiceInformationToPDFTable(Invoice invoice) {

        PdfPTable modifiedPDFTable = PrintUtils.getDefaultTable(1);
        // One cell is reused for all three rows. Each addCell captures the phrase set at that
        // moment, so the cell must be re-phrased before every add.
        PdfPCell headerCell = PrintUtils.getHeaderCell(0);
        headerCell.setHorizontalAlignment(Element.ALIGN_LEFT);
        headerCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.InvoiceNumber") + ":" +
                                           " " + invoice.getInvoiceNumber(), PrintConstants.FONT));
        modifiedPDFTable.addCell(headerCell);
        headerCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.Date19") + ":" +
                                           " " + invoice.getInvoiceDate(), PrintConstants.FONT));
        modifiedPDFTable.addCell(headerCell);
        headerCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.Order.ShipmentOrder") + ":" +
                                           " " + invoice.getOrderNumber(), PrintConstants.FONT));
        modifiedPDFTable.addCell(headerCell);
        modifiedPDFTable.addCell(PrintUtils.getDividerCell(4));
        modifiedPDFTable.addCell(PrintUtils.getspacerCell());
        return modifiedPDFTable;
    }

    /**
     * Builds the six-column line-item table. Each header and item row splits the columns 2 (id) +
     * 3 (product) + 1 (total) = 6, and the cells below carry those spans. Changing a span without
     * changing the column count breaks the row layout.
     */
    private PdfPTable getInvoiceLineInformationToPDFTable(List<InvoiceLine> invoiceLines) {

        // Running totals for the footer row. Quantity is summed as int and money as BigDecimal, so
        // the sum of line totals is exact before the final rounding.
        int totalQuantity = 0;
        BigDecimal totalPrice = BigDecimal.ZERO;
        // Stays empty when the list is empty. The footer then shows a quantity of 0 and a total
        // with no currency symbol.
        String oCurrencySymbol = "";
        PdfPTable modifiedPDFTable = PrintUtils.getDefaultTable(6);
        PdfPCell rAlignCell = PrintUtils.getRightAlignCell();
        PdfPCell productCell = PrintUtils.getLefttAlignCell();
        productCell.setColspan(3);
        PdfPCell lAlignCell = PrintUtils.getLefttAlignCell();
        lAlignCell.setColspan(2);

        lAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.SKU.ProductStockKeepingUnit"),
                                           PrintConstants.FONT));
        modifiedPDFTable.addCell(lAlignCell);
        productCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.Product.ProductName4"),
                                            PrintConstants.FONT));
        modifiedPDFTable.addCell(productCell);
        rAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "Header.Total.OrderTotal"),
                                           PrintConstants.FONT));
        modifiedPDFTable.addCell(rAlignCell);
        modifiedPDFTable.completeRow();

        // Each line yields three rows: id/product/total, then "quantity @ price" under the product
        // column, then a spacer row.
        for (InvoiceLine invoiceLine : invoiceLines) {
            StringBuffer lineDesc = new StringBuffer();
            // The symbol is taken per line. The footer uses whichever line came last, so mixed
            // currencies in one list are totalled under the last line's symbol.
            oCurrencySymbol = PrintUtils.getCurrencySymbol(invoiceLine.getCurrencyCode());
            PdfPCell invoiceLineDescCell = PrintUtils.getDescriptionCell(3);
            lAlignCell.setPhrase(new Paragraph(invoiceLine.getId(), PrintConstants.FONT));
            modifiedPDFTable.addCell(lAlignCell);
            productCell.setPhrase(new Paragraph(invoiceLine.getProductName(), PrintConstants.FONT));
            modifiedPDFTable.addCell(productCell);
            rAlignCell.setPhrase(new Paragraph(oCurrencySymbol +
                                               PrintUtils.getFormattedCurrency(invoiceLine.getTotal()),
                                               PrintConstants.FONT));
            modifiedPDFTable.addCell(rAlignCell);
            modifiedPDFTable.completeRow();
            // A blank two-column cell pushes the description under the product column: 2 blank + 3
            // description = 5 columns, and completeRow fills the sixth.
            modifiedPDFTable.addCell(PrintUtils.getLefttAlignCell(2));
            // Reads as, for example, "3 @ $2.50".
            lineDesc.append(invoiceLine.getQuantity());
            lineDesc.append(" @ ");
            lineDesc.append(oCurrencySymbol +
                            PrintUtils.getFormattedCurrency(invoiceLine.getPrice()));
            invoiceLineDescCell.setPhrase(new Paragraph(lineDesc.toString(),
                                                        PrintConstants.FONT));
            modifiedPDFTable.addCell(invoiceLineDescCell);
            modifiedPDFTable.completeRow();
            modifiedPDFTable.addCell(PrintUtils.getspacerCell());
            modifiedPDFTable.completeRow();
            // Only these two accumulations depend on the strings being numeric. The rows for this
            // line are already in the table when a parse fails here.
            totalQuantity += Integer.valueOf(invoiceLine.getQuantity()).intValue();
            totalPrice = totalPrice.add(new BigDecimal(invoiceLine.getTotal()));
        }

        // Footer reuses the header cells and spans: the label in the id columns, the summed
        // quantity under product, and the grand total on the right.
        lAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "Header.Total.OrderTotal"),
                                           PrintConstants.FONT));
        productCell.setPhrase(new Paragraph(totalQuantity + "", PrintConstants.FONT));
        rAlignCell.setPhrase(new Paragraph(oCurrencySymbol +
                                           PrintUtils.getFormattedCurrency(totalPrice.setScale(2,
                                                                                               BigDecimal.ROUND_HALF_UP)),
                                           PrintConstants.FONT));
        modifiedPDFTable.addCell(lAlignCell);
        modifiedPDFTable.addCell(productCell);
        modifiedPDFTable.addCell(rAlignCell);
        modifiedPDFTable.completeRow();
        modifiedPDFTable.addCell(PrintUtils.getDividerCell(6));
        return modifiedPDFTable;
    }

    /**
     * Returns summary of payment in pdf table format.
     * @param paymentSummary
     * @param isCumulativeSummary identifies if summary to print from cumulative payments or from individual payment
     * @return payment summary
     * @see PaymentSummary
     */
    private PdfPTable getPaymentSummaryPDFTable(PaymentSummary paymentSummary,
                                                boolean isCumulativeSummary) {

        // Sum of every payment row added below. It is printed as the final total, so each section
        // that adds a row must also add its amount here, and the reverse.
        BigDecimal totalPaid = BigDecimal.ZERO;
        String oCurrencySymbol =
            PrintUtils.getCurrencySymbol(paymentSummary.getCurrencyCode());
        PdfPTable modifiedPDFTable = PrintUtils.getDefaultTable(6);
        PdfPCell rAlignCell = PrintUtils.getRightAlignCell();
        // Payment rows split the six columns as 4 for the label and 2 for the amount.
        rAlignCell.setColspan(2);
        PdfPCell middleCell = PrintUtils.getLefttAlignCell();
        // The title spans the full table width, whatever column count getDefaultTable gives.
        middleCell.setColspan(modifiedPDFTable.getNumberOfColumns());
        PdfPCell lAlignCell = PrintUtils.getLefttAlignCell();
        lAlignCell.setColspan(4);

        // The cumulative title is looked up by a plain-text key, while the single-payment title
        // uses an "OLabel." key.
        if (isCumulativeSummary)
            middleCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                 "Total Payment Summary"),
                                               PrintConstants.FONT));
        else
            middleCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                 "OLabel.PaymentSummary"),
                                               PrintConstants.FONT));

        modifiedPDFTable.addCell(middleCell);
        modifiedPDFTable.completeRow();
        modifiedPDFTable.addCell(PrintUtils.getDividerCell(6));

        // Coupons are listed one row per map entry, key as label and value as amount, followed by
        // a coupons subtotal. Values are read through toString(), so each must be numeric text or
        // BigDecimal creation throws.
        if (paymentSummary.isCouponsUsed()) {
            BigDecimal totalCouponAmount = BigDecimal.ZERO;
            lAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                 "Header.Coupons") +
                                               ":", PrintConstants.FONT));
            modifiedPDFTable.addCell(lAlignCell);
            modifiedPDFTable.completeRow();

            // Rows follow the map's iteration order.
            Iterator entries =
                paymentSummary.getCouponsMap().entrySet().iterator();
            while (entries.hasNext()) {
                Map.Entry entry = (Map.Entry)entries.next();
                lAlignCell.setPhrase(new Paragraph("" + entry.getKey(), PrintConstants.FONT));
                rAlignCell.setPhrase(new Paragraph(oCurrencySymbol +
                                                   PrintUtils.getFormattedCurrency(entry.getValue().toString()),
                                                   PrintConstants.FONT));
                modifiedPDFTable.addCell(lAlignCell);
                modifiedPDFTable.addCell(rAlignCell);
                modifiedPDFTable.completeRow();
                totalCouponAmount =
                        totalCouponAmount.add(new BigDecimal(entry.getValue().toString()));
            }

            lAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                 "OLabel.CouponsTotal"),
                                               PrintConstants.FONT));
            rAlignCell.setPhrase(new Paragraph(oCurrencySymbol +
                                               PrintUtils.getFormattedCurrency(totalCouponAmount.toString()),
                                               PrintConstants.FONT));
            modifiedPDFTable.addCell(lAlignCell);
            modifiedPDFTable.addCell(rAlignCell);
            modifiedPDFTable.completeRow();
            // Only the subtotal is added to the total paid; the single entries were summed into it
            // above.
            totalPaid = totalPaid.add(totalCouponAmount);
        }


        // In cumulative mode this row and every method row below always print, even for zero
        // amounts. Otherwise a row prints only when its flag is set.
        if (paymentSummary.isCouponAmtAvail() || isCumulativeSummary) {
            lAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                 "OLabel.Total.OrderTotal"),
                                               PrintConstants.FONT));
            modifiedPDFTable.addCell(lAlignCell);
            rAlignCell.setPhrase(new Paragraph(oCurrencySymbol +
                                               PrintUtils.getFormattedCurrency(paymentSummary.getTotalCouponAmt()),
                                               PrintConstants.FONT));
            modifiedPDFTable.addCell(rAlignCell);
            modifiedPDFTable.completeRow();
            // This amount is added on top of the coupon subtotal above when both sections print.
            totalPaid =
                    totalPaid.add(paymentSummary.getTotalCouponAmt());
        }

        if (paymentSummary.isCashUsed() || isCumulativeSummary) {
            lAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                 "OLabel.Bills"),
                                               PrintConstants.FONT));
            modifiedPDFTable.addCell(lAlignCell);
            rAlignCell.setPhrase(new Paragraph(oCurrencySymbol +
                                               PrintUtils.getFormattedCurrency(paymentSummary.getTotalCash()),
                                               PrintConstants.FONT));
            modifiedPDFTable.addCell(rAlignCell);
            modifiedPDFTable.completeRow();
            totalPaid =
                    totalPaid.add(paymentSummary.getTotalCash());
        }

        if (paymentSummary.isProofOfPurchaseUsed() || isCumulativeSummary) {
            lAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                 "OLabel.ProofofPurchases"),
                                               PrintConstants.FONT));
            modifiedPDFTable.addCell(lAlignCell);
            rAlignCell.setPhrase(new Paragraph(oCurrencySymbol +
                                               PrintUtils.getFormattedCurrency(paymentSummary.getTotalProofOfPurchase()),
                                               PrintConstants.FONT));
            modifiedPDFTable.addCell(rAlignCell);
            modifiedPDFTable.completeRow();
            totalPaid =
                    totalPaid.add(paymentSummary.getTotalProofOfPurchase());
        }

        if (paymentSummary.isElectronicTransferUsed() ||
            isCumulativeSummary) {
            lAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                 "OLabel.ElectronicTransfers"),
                                               PrintConstants.FONT));
            modifiedPDFTable.addCell(lAlignCell);
            rAlignCell.setPhrase(new Paragraph(oCurrencySymbol +
                                               PrintUtils.getFormattedCurrency(paymentSummary.getTotalElectronicTransfer()),
                                               PrintConstants.FONT));
            modifiedPDFTable.addCell(rAlignCell);
            modifiedPDFTable.completeRow();
            totalPaid =
                    totalPaid.add(paymentSummary.getTotalElectronicTransfer());
        }

        if (paymentSummary.isCreditCardUsed() || isCumulativeSummary) {
            lAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                 "OLabel.CreditCardTransactions"),
                                               PrintConstants.FONT));
            modifiedPDFTable.addCell(lAlignCell);
            rAlignCell.setPhrase(new Paragraph(oCurrencySymbol +
                                               PrintUtils.getFormattedCurrency(paymentSummary.getTotalCreditCardTransaction()),
                                               PrintConstants.FONT));
            modifiedPDFTable.addCell(rAlignCell);
            modifiedPDFTable.completeRow();
            totalPaid =
                    totalPaid.add(paymentSummary.getTotalCreditCardTransaction());
        }

        if (paymentSummary.isChecksUsed() || isCumulativeSummary) {
            lAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                 "OLabel.Checks"),
                                               PrintConstants.FONT));
            modifiedPDFTable.addCell(lAlignCell);
            rAlignCell.setPhrase(new Paragraph(oCurrencySymbol +
                                               PrintUtils.getFormattedCurrency(paymentSummary.getTotalChecks()),
                                               PrintConstants.FONT));
            modifiedPDFTable.addCell(rAlignCell);
            modifiedPDFTable.completeRow();
            totalPaid =
                    totalPaid.add(paymentSummary.getTotalChecks());
        }

        if (paymentSummary.isCreditsUsed() || isCumulativeSummary) {
            lAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                 "OLabel.Credits"),
                                               PrintConstants.FONT));
            modifiedPDFTable.addCell(lAlignCell);
            rAlignCell.setPhrase(new Paragraph(oCurrencySymbol +
                                               PrintUtils.getFormattedCurrency(paymentSummary.getTotalCredits()),
                                               PrintConstants.FONT));
            modifiedPDFTable.addCell(rAlignCell);
            modifiedPDFTable.completeRow();
            totalPaid =
                    totalPaid.add(paymentSummary.getTotalCredits());
        }

        if (paymentSummary.isStoreCreditsUsed() || isCumulativeSummary) {
            lAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                 "OLabel.AppliedStoreCredit"),
                                               PrintConstants.FONT));
            modifiedPDFTable.addCell(lAlignCell);
            rAlignCell.setPhrase(new Paragraph(oCurrencySymbol +
                                               PrintUtils.getFormattedCurrency(paymentSummary.getStoreCredits()),
                                               PrintConstants.FONT));
            modifiedPDFTable.addCell(rAlignCell);
            modifiedPDFTable.completeRow();
            totalPaid =
                    totalPaid.add(paymentSummary.getStoreCredits());
        }

        // The grand total is the sum of the rows printed above, not a value read from the summary.
        modifiedPDFTable.addCell(PrintUtils.getspacerCell());
        modifiedPDFTable.completeRow();
        lAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                 "OLabel.Total.OrderTotal"),
                                           PrintConstants.FONT));
        modifiedPDFTable.addCell(lAlignCell);
        // Passed as a BigDecimal, unlike the string overloads used for the coupon rows.
        rAlignCell.setPhrase(new Paragraph(oCurrencySymbol +
                                           PrintUtils.getFormattedCurrency(totalPaid),
                                           PrintConstants.FONT));
        modifiedPDFTable.addCell(rAlignCell);
        modifiedPDFTable.completeRow();
        modifiedPDFTable.addCell(PrintUtils.getDividerCell(6));
        return modifiedPDFTable;
    }

    /**
     * Genereates signature pdf table.
     * @param paymentRecordNumber attached payment record number.
     * @return signature pdf table.
     */
    private PdfPTable getSignatureTable(String paymentRecordNumber) {
        // Loads up to rows 0 to 499 of the route master with the current fetch policy. Only the
        // first route is used, so an empty result fails at get(0).
        fetchObjects("__ORACO__Route_cMaster", defaultQueryNames, 0, 499,
                     "default",
                     TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

        CollectionOfPersistenceObjects curRouteInventory =
            (CollectionOfPersistenceObjects)super.get("__ORACO__Route_cMaster");
        PersistenceObject routePO =
            (PersistenceObject)curRouteInventory.get(0);
        // The signature attachment is matched by title against the payment record number. A null
        // result is handed on unchanged.
        PersistenceObject attachmentPO =
            fetchChildObject(routePO, "Attachment", paymentRecordNumber,
                             "Title");

        // Layout and the null case are left to generateSignatureTable.
        PdfPTable signTable = this.generateSignatureTable(attachmentPO);
        return signTable;
    }

    /**
     * Genereates signature pdf table.
     * @param paymentRecordNumber attached payment record number.
     * @return signature pdf table.
     */
    private PdfPTable getPaymentSignatureTable(String paymentRecordNumber) {
        // Same route and attachment lookup as getSignatureTable, but this method lays out the
        // table itself.
        fetchObjects("__ORACO__Route_cMaster", defaultQueryNames, 0, 499,
                     "default",
                     TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

        CollectionOfPersistenceObjects curRouteInventory =
            (CollectionOfPersistenceObjects)super.get("__ORACO__Route_cMaster");
        PersistenceObject routePO =
            (PersistenceObject)curRouteInventory.get(0);
        PersistenceObject attachmentPO =
            fetchChildObject(routePO, "Attachment", paymentRecordNumber,
                             "Title");

        PdfPTable signTable = null;
        // Signature PDF Table
        signTable = new PdfPTable(1);
        signTable.setTotalWidth(144f);
        signTable.getDefaultCell().setBorderWidth(0);
        signTable.setWidthPercentage(90f);
        PdfPCell lAlignCell = PrintUtils.getLefttAlignCell();
        lAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                             "Header.SignatureorAcceptanceStamp"),
                                           PrintConstants.FONT));
        signTable.addCell(lAlignCell);
        signTable.completeRow();

        // With no attachment, 20 empty rows keep room on the page for a hand signature or stamp.
        if (attachmentPO == null) {
            for (int i = 0; i < 20; i++) {
                signTable.addCell(PrintUtils.getspacerCell());
                signTable.completeRow();
            }
        } else {

            Image image = null;
            try {
                PdfPCell signCell = new PdfPCell();
                signCell.setHorizontalAlignment(Element.ALIGN_LEFT);
                signCell.setBorderWidth(0);
                signCell.setUseAscender(true);
                signCell.setUseDescender(true);
                signCell.setPadding(0);


                String manager =
                    PrintUtils.getManagerFromAttachDesc((String)attachmentPO.get("Description"));
                String signDate =
                    PrintUtils.getDateFromAttachTitle((String)attachmentPO.get("Title"));
                String signBase64 = (String)attachmentPO.get("FileContents");
                // FileContents is split on the literal "$$"; the quoting keeps "$" from acting as
                // a regex anchor. The second segment is taken as a file name under the attachment
                // directory, so the value needs at least one "$$" or the index fails and the outer
                // catch leaves the signature rows out.
                String[] payloadSegments =
                    signBase64.split(Pattern.quote("$$"));

                // The file holds base64 text, not image bytes, and is decoded before it is read as
                // an image.
                byte[] encoded =
                    Files.readAllBytes(Paths.get(Constants.ATTACHMENT_DIRECTORY +
                                                 payloadSegments[1]));
                // A decode or image failure is caught here and leaves image null, so the manager
                // and date rows are still added.
                try {
                    byte[] decoded = Base64.getDecoder().decode(encoded);
                    image = Image.getInstance(decoded);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                signCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                   "OLabel.StoreManager") +
                                                 ": " + manager,
                                                 PrintConstants.FONT));
                signTable.addCell(signCell);
                signTable.completeRow();

                // The title date is expected as yyyy-MM-dd and is shown in the user's date format.
                signDate =
                        DateUtils.convertDateString(signDate, "yyyy-MM-dd", CommonUtilBean.getUserDateFormat());
                signCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                   "OLabel.SignedDate") +
                                                 ": " + signDate,
                                                 PrintConstants.FONT));
                signTable.addCell(signCell);
                // The spacer goes into the next cell of the one-column table and ends the row on
                // its own; completeRow then has nothing to pad.
                signTable.addCell(PrintUtils.getspacerCell());
                signTable.completeRow();
                // Clearing the phrase and adding an element switches the reused cell to element
                // content, so the image replaces the text instead of sitting beside it.
                signCell.setPhrase(null);
                signCell.addElement(image);
                signTable.addCell(signCell);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return signTable;
    }

}
