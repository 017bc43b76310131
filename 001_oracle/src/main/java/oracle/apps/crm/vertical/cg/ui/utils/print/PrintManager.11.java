package oracle.apps.crm.vertical.cg.ui.utils.print;

import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Objects;
import java.util.ResourceBundle;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.ui.datacontrol.AppointmentDataControl;
import oracle.apps.crm.vertical.cg.ui.utils.CommonConstants;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;

public class PrintManager extends AppointmentDataControl {
    private static ResourceBundle genresourceBundle;

    /**
     * Builds the three-column invoice line block. Each line takes two rows: SKU beside a product
     * name spanning two columns, then quantity, list price and net amount. Lines are grouped under
     * a promotion heading, and tax, item count and dividers follow at the end.
     */
    private PdfPTable getInvoiceLinesTable(CollectionOfPersistenceObjects listOfInvoiceLinesPO) {
        PdfPTable invoiceLineTable = PrintUtils.getDefaultTable(3);
        PrintUtils.getHeaderCell(0);
        PdfPCell lAlignCell = PrintUtils.getLefttAlignCell();
        PdfPCell productCell = PrintUtils.getLefttAlignCell();
        // The product name spans two columns, so SKU plus product fills all three columns of a
        // row.
        productCell.setColspan(2);
        PdfPCell rAlignCell = PrintUtils.getRightAlignCell();
        PdfPCell cAlignCell = PrintUtils.getCenterAlignCell();

        // The header rows below use the same cell layout as the data rows so the columns line up.
        lAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                         "OLabel.SKU.ProductStockKeepingUnit"), PrintConstants.FONT));
        invoiceLineTable.addCell(lAlignCell);

        productCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                          "OLabel.Product.ProductName4"), PrintConstants.FONT));
        invoiceLineTable.addCell(productCell);
        invoiceLineTable.completeRow();

        lAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                         "OLabel.Quantity.CouponQuantity"), PrintConstants.FONT));
        invoiceLineTable.addCell(lAlignCell);

        rAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                         "OLabel.ListPrice1"), PrintConstants.FONT));
        invoiceLineTable.addCell(rAlignCell);

        rAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                         "OLabel.NetAmount"), PrintConstants.FONT));
        invoiceLineTable.addCell(rAlignCell);
        invoiceLineTable.completeRow();

        // Add spacer row between header and data rows
        invoiceLineTable.addCell(PrintUtils.getDividerCell(4));
        invoiceLineTable.addCell(PrintUtils.getspacerCell());
        invoiceLineTable.completeRow();

        // Add invoice lines data
        String sku = null;
        String productName = null;
        String quantity = null;
        Integer totalQuantity = new Integer(0);
        BigDecimal price = null;
        BigDecimal tax1Amt = null;
        BigDecimal tax2Amt = null;
        BigDecimal totalTax = BigDecimal.ZERO;
        String currencyCode = null;
        // If there are no lines this stays empty, so the tax row prints with no currency symbol.
        String oCurrencySymbol = new String();

        // Maps promotion id to promotion name and decides which promotion groups are printed.
        HashMap<String, String> promoListMap = new HashMap<String, String>();
        //Default have one empty key value pair used if lines does not have
        // promotion
        promoListMap.put(null, null);
        for (PersistenceObject invoiceLinePO : listOfInvoiceLinesPO) {
            String promoId = (String)invoiceLinePO.get("PromotionId");
            String promoName = (String)invoiceLinePO.get("PromotionName");
            //Possible lines does'nt have promotion
            if (null != promoId &&
                !promoListMap.containsKey(promoId)) {
                promoListMap.put(promoId, promoName);
            }
        }
        String curPromoName = null;
        //Group by promotion
        for (String curPromoId : promoListMap.keySet()) {
            //Get promo name for current promo id
            curPromoName = promoListMap.get(curPromoId);
            // Each group starts with a heading row spanning all three columns. The null group's
            // heading uses the null name.
            cAlignCell.setPhrase(new Paragraph(curPromoName, PrintConstants.FONT));
            cAlignCell.setColspan(3);
            invoiceLineTable.addCell(cAlignCell);
            invoiceLineTable.completeRow();
            //Iterate for each item to collect items belong to this promotion
            for (PersistenceObject invoiceLinePO :
                 listOfInvoiceLinesPO) {
                String promoId = (String)invoiceLinePO.get("PromotionId");
                //Group only line belongs to the current promotion
                if (!Objects.equals(curPromoId, promoId)) {
                    continue;
                }
                sku = (String)invoiceLinePO.get("__ORACO__SKU_c");
                productName =
                        (String)invoiceLinePO.get("__ORACO__Product_c");
                quantity =
                        (String)invoiceLinePO.get("__ORACO__Quantity_c");

                String priceStr =
                    (String)invoiceLinePO.get("__ORACO__Price_c");
                // A missing or blank amount is read as 0.00. A non-numeric value still makes the
                // BigDecimal constructor throw NumberFormatException.
                if (null == priceStr || "".equals(priceStr)) {
                    priceStr = "0.00";
                }
                price = new BigDecimal(priceStr);
                String totalStr =
                    (String)invoiceLinePO.get("__ORACO__Total_c");
                if (null == totalStr || "".equals(totalStr)) {
                    totalStr = "0.00";
                }
                // The line total is parsed but not printed
                new BigDecimal(totalStr);
                String subTotalStr =
                    (String)invoiceLinePO.get("__ORACO__Subtotal_c");
                if (null == subTotalStr ||
                    "".equals(subTotalStr)) {
                    subTotalStr = "0.00";
                }
                BigDecimal subTotal = new BigDecimal(subTotalStr);

                String tax1Str =
                    (String)invoiceLinePO.get("__ORACO__Tax1_c");
                if (null == tax1Str || "".equals(tax1Str)) {
                    tax1Str = "0.00";
                }
                tax1Amt = new BigDecimal(tax1Str);
                String tax2Str =
                    (String)invoiceLinePO.get("__ORACO__Tax2_c");
                if (null == tax2Str || "".equals(tax2Str)) {
                    tax2Str = "0.00";
                }
                tax2Amt = new BigDecimal(tax2Str);

                currencyCode =
                        (String)invoiceLinePO.get("CurrencyCode");
                // The symbol is taken per line. The tax row after the loop uses the symbol of the
                // last line printed.
                oCurrencySymbol =
                        PrintUtils.getCurrencySymbol(currencyCode);

                // Column1: SKU
                lAlignCell.setPhrase(new Paragraph(sku, PrintConstants.FONT));
                invoiceLineTable.addCell(lAlignCell);
                // Column2: Product Name
                productCell.setPhrase(new Paragraph(productName,
                                                    PrintConstants.FONT));
                invoiceLineTable.addCell(productCell);
                invoiceLineTable.completeRow();

                // Column1: Quantity
                lAlignCell.setPhrase(new Paragraph(quantity,
                                                   PrintConstants.FONT));
                invoiceLineTable.addCell(lAlignCell);
                // Column2: List Price
                rAlignCell.setPhrase(new Paragraph(oCurrencySymbol +
                                                   PrintUtils.getFormattedCurrency(price),
                                                   PrintConstants.FONT));
                invoiceLineTable.addCell(rAlignCell);
                // Column3: Net Amount
                rAlignCell.setPhrase(new Paragraph(oCurrencySymbol +
                                                   PrintUtils.getFormattedCurrency(subTotal),
                                                   PrintConstants.FONT));
                invoiceLineTable.addCell(rAlignCell);
                invoiceLineTable.completeRow();

                // Integer.valueOf throws NumberFormatException if the quantity is null, blank or
                // not a whole number. Unlike the amounts, quantity has no default. For example,
                // quantities "2" and "3" give a total of 5.
                totalQuantity = totalQuantity + Integer.valueOf(quantity);
                // Both taxes of every line add into one total. For example, line taxes 1.10 + 0.40
                // and 0.50 + 0.00 give 2.00.
                totalTax = totalTax.add(tax1Amt);
                totalTax = totalTax.add(tax2Amt);
            }
        }

        //Tax
        lAlignCell.setColspan(2);
        lAlignCell.setPhrase(new Paragraph("Tax", PrintConstants.FONT));
        invoiceLineTable.addCell(lAlignCell);
        // Column2: Total Tax
        rAlignCell.setPhrase(new Paragraph(oCurrencySymbol +
                                           PrintUtils.getFormattedCurrency(totalTax),
                                           PrintConstants.FONT));
        invoiceLineTable.addCell(rAlignCell);
        invoiceLineTable.completeRow();


        // Add Divider Line at line end
        invoiceLineTable.addCell(PrintUtils.getDividerCell(invoiceLineTable.getNumberOfColumns()));
        invoiceLineTable.completeRow();

        // Show Total Items in Order
        lAlignCell.setColspan(1);
        lAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                         "OLabel.TotalItems1"),
                                           PrintConstants.FONT));
        invoiceLineTable.addCell(lAlignCell);
        // Column2: TotalQuantity
        productCell.setPhrase(new Paragraph(totalQuantity.toString(),
                                            PrintConstants.FONT));
        invoiceLineTable.addCell(productCell);
        invoiceLineTable.completeRow();

        // Add Divider Line at line end
        invoiceLineTable.addCell(PrintUtils.getDividerCell(invoiceLineTable.getNumberOfColumns()));
        invoiceLineTable.completeRow();

        return invoiceLineTable;
    }
                                                            
    /**
     * For each line with a positive discount amount, looks up its order line and copies the
     * promotion id and name onto the invoice line. The same collection is changed in place and
     * returned.
     */
    private CollectionOfPersistenceObjects populatePromotionToInvoiceLines(CollectionOfPersistenceObjects listOfInvoiceLinesPO) 
    {
        Integer totalQuan =new Integer(0);
        String ordLineId = "";
        String promoId = "";
        String promoName = "";
        ArrayList<String> orderLineIdQuery = new ArrayList<String>(Arrays.asList ("queryByLineId") );
        CollectionOfPersistenceObjects orderLines = null;
        PersistenceObject orderLine = null;
        for (int i=0; i < listOfInvoiceLinesPO.size(); i++) 
        {
            String currDisc = (String)listOfInvoiceLinesPO.get(i).get("__ORACO__DiscountAmount_c");
            // A missing or blank discount counts as zero, so that line is not looked up.
            BigDecimal disc = new BigDecimal(0);
            if (currDisc != null && !currDisc.isEmpty()) 
            {
				disc = new BigDecimal(currDisc);
            }			
			// Integer.valueOf throws on a null or non-numeric quantity. This runs for every line,
			// not only discounted ones.
			totalQuan = totalQuan + Integer.valueOf((String)listOfInvoiceLinesPO.get(i).get("__ORACO__Quantity_c"));
			if (disc.compareTo(CommonConstants.ZERO) > 0) 
			{
				ordLineId = (String)listOfInvoiceLinesPO.get(i).get("__ORACO__OrderLine_Id_c");
				// The current line's order line id goes into page flow scope just before the fetch
				// for that line.
				AdfmfJavaUtilities.setELValue(
				"#{pageFlowScope.orderLineId}", ordLineId);
				// Fetches at most one row (offset 0, count 1) using the data fetch policy of this
				// data control.
				this.fetchObjects("__ORACO__OrderLineDSD_cMaster", orderLineIdQuery, 0, 1, "default", 
															  TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));
				orderLines = (CollectionOfPersistenceObjects)super.get("__ORACO__OrderLineDSD_cMaster");
				// If no order line is found, the invoice line keeps whatever promotion fields it
				// already had.
				if (orderLines != null && orderLines.size() > 0) 
				{
					orderLine = orderLines.get(0);
					promoId = (String)orderLine.get("__ORACO__Promotion_Id_c");
					promoName = (String)orderLine.get("__ORACO__PromotionName_c");
					// A blank promotion id on the order line clears both fields, so the line lands
					// in the no-promotion group when printed.
					if (promoId != null && !promoId.isEmpty()) 
					{
						listOfInvoiceLinesPO.get(i).putXXX("PromotionId", promoId);
						listOfInvoiceLinesPO.get(i).putXXX("PromotionName", promoName);
					}
					else 
					{
						listOfInvoiceLinesPO.get(i).putXXX("PromotionId", null);
						listOfInvoiceLinesPO.get(i).putXXX("PromotionName", null);
					}
				}
			}
        }
        return listOfInvoiceLinesPO;
    }

    /**
     * Prints each credit line's amount due and their total, then the overall total due. The
     * overall total is the sum of the invoice totals plus the credit amount due.
     */
    private PdfPTable getCreditLineAmountDueTable(CollectionOfPersistenceObjects listOfCreditLinesPO,
                                                  CollectionOfPersistenceObjects listOfInvoicePO) {
        PdfPTable creditLineTable = PrintUtils.getDefaultTable(3);
        PdfPCell lAlignCell = PrintUtils.getLefttAlignCell();
        PdfPCell rAlignCell = PrintUtils.getRightAlignCell();
        // The returned cell is not used.
        PrintUtils.getCenterAlignCell();



        // Show credit lines with amount due
        creditLineTable.addCell(PrintUtils.getDividerCell(creditLineTable.getNumberOfColumns()));
        creditLineTable.completeRow();
        // A title spanning all three columns. Later rows reset the colspan on each use.
        lAlignCell.setColspan(3);
        lAlignCell.setPhrase(new Paragraph("Credit Dues", PrintConstants.FONT));
        creditLineTable.addCell(lAlignCell);
        creditLineTable.completeRow();
        // Show credit lines and amount due for each credit line
        BigDecimal totalAmountDue = new BigDecimal(0);
        String oCurrencySymbol = "";
        for (PersistenceObject creditLinePO : listOfCreditLinesPO) {
            // Column1: Credit Line Name
            String creditLineName =
                (String)creditLinePO.get("RecordName");
            // Column2: Amount Due
            String amountDueStr =
                (String)creditLinePO.get("__ORACO__AmountDue_c");
            if (null == amountDueStr || "".equals(amountDueStr)) {
                amountDueStr = "0.00";
            }
            BigDecimal amountDue = new BigDecimal(amountDueStr);
            String currencyCode =
                (String)creditLinePO.get("CurrencyCode");
            // After the loop this holds the last credit line's symbol. It is empty when there are
            // no credit lines, and it is also used for the invoice totals.
            oCurrencySymbol = PrintUtils.getCurrencySymbol(currencyCode);

            lAlignCell.setColspan(1);
            lAlignCell.setPhrase(new Paragraph(creditLineName, PrintConstants.FONT));
            creditLineTable.addCell(lAlignCell);

            rAlignCell.setColspan(1);
            rAlignCell.setPhrase(new Paragraph(oCurrencySymbol +
                                               PrintUtils.getFormattedCurrency(amountDue),
                                               PrintConstants.FONT));
            creditLineTable.addCell(rAlignCell);
            creditLineTable.completeRow();
            totalAmountDue = totalAmountDue.add(amountDue);
        }
        // Show Total Credit Due for all credit lines
        lAlignCell.setColspan(2);
        lAlignCell.setPhrase(new Paragraph("Total Credit Due",
                                           PrintConstants.FONT));
        creditLineTable.addCell(lAlignCell);

        rAlignCell.setPhrase(new Paragraph(oCurrencySymbol +
                                           PrintUtils.getFormattedCurrency(totalAmountDue),
                                           PrintConstants.FONT));
        creditLineTable.addCell(rAlignCell);
        creditLineTable.completeRow();
        creditLineTable.addCell(PrintUtils.getDividerCell(creditLineTable.getNumberOfColumns()));
        creditLineTable.completeRow();

        // Start a fresh table if no amount is due on the credit lines
        if (totalAmountDue.compareTo(BigDecimal.ZERO) <= 0) {
            creditLineTable = PrintUtils.getDefaultTable(3);
            creditLineTable.addCell(PrintUtils.getDividerCell(creditLineTable.getNumberOfColumns()));
            creditLineTable.completeRow();
        }

        // Show Order Details (Total Amount Due)
        String discount = "";
        String subTotalStr = "";
        String totalAmtStr = "";
        BigDecimal sumOfSubTotal = new BigDecimal(0);
        BigDecimal sumOfTotalAmt = new BigDecimal(0);
        // Only TotalAmount goes into the total due. The discount and subtotal values are read here
        // but not printed.
        for (PersistenceObject invoicePO : listOfInvoicePO) {
            discount =
                    (String)invoicePO.get("__ORACO__Discount_c");
            subTotalStr =
                    (String)invoicePO.get("__ORACO__SubtotalAmount_c");
            if (null == subTotalStr || "".equals(subTotalStr)) {
                subTotalStr = "0.00";
            }
            BigDecimal subTotal = new BigDecimal(subTotalStr);
            totalAmtStr =
                    (String)invoicePO.get("__ORACO__TotalAmount_c");
            if (null == totalAmtStr || "".equals(totalAmtStr)) {
                totalAmtStr = "0.00";
            }
            BigDecimal totalAmt = new BigDecimal(totalAmtStr);
            sumOfSubTotal = sumOfSubTotal.add(subTotal);
            sumOfTotalAmt = sumOfTotalAmt.add(totalAmt);
        }

        // For example, invoice totals 100.00 and 20.00 with credit due 30.00 give a total due of
        // 150.00.
        BigDecimal totalDue = sumOfTotalAmt.add(totalAmountDue);
        // Show Total Due
        lAlignCell.setColspan(2);
        lAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                         "OLabel.TotalDue"),
                                           PrintConstants.FONT));
        creditLineTable.addCell(lAlignCell);
        // Column2: TotalAmount

        rAlignCell.setPhrase(new Paragraph(oCurrencySymbol +
                                           PrintUtils.getFormattedCurrency(totalDue),
                                           PrintConstants.FONT));
        creditLineTable.addCell(rAlignCell);
        creditLineTable.completeRow();
        creditLineTable.addCell(PrintUtils.getDividerCell(creditLineTable.getNumberOfColumns()));
        creditLineTable.addCell(PrintUtils.getspacerCell());
        creditLineTable.completeRow();
        return creditLineTable;
    }

    /**
     * A single total row with a divider above it and a divider plus spacer below. The caller
     * supplies the label and the currency symbol.
     */
    private PdfPTable getTotalOrderAmountTable(BigDecimal totalOrderAmt,
                                               String label,
                                               String oCurrencySymbol) {
        PdfPTable orderAmountTable = PrintUtils.getDefaultTable(3);

        PdfPCell lAlignCell = PrintUtils.getLefttAlignCell();
        PdfPCell rAlignCell = PrintUtils.getRightAlignCell();
        PrintUtils.getCenterAlignCell();
        // Show Total Order Amount
        orderAmountTable.addCell(PrintUtils.getDividerCell(orderAmountTable.getNumberOfColumns()));
        orderAmountTable.completeRow();
        lAlignCell.setColspan(2);
        lAlignCell.setPhrase(new Paragraph(label, PrintConstants.FONT));
        orderAmountTable.addCell(lAlignCell);

        rAlignCell.setPhrase(new Paragraph(oCurrencySymbol +
                                           PrintUtils.getFormattedCurrency(totalOrderAmt),
                                           PrintConstants.FONT));
        orderAmountTable.addCell(rAlignCell);
        orderAmountTable.completeRow();
        orderAmountTable.addCell(PrintUtils.getDividerCell(orderAmountTable.getNumberOfColumns()));
        orderAmountTable.addCell(PrintUtils.getspacerCell());
        orderAmountTable.completeRow();

        return orderAmountTable;
    }

    /**
     * Prints the available balance of each non-POP credit line and their total under a credit
     * statement header.
     */
    private PdfPTable getCreditLineAvailableBalTable(CollectionOfPersistenceObjects listOfCreditLinesPO) {
        PdfPTable creditLineTable = PrintUtils.getDefaultTable(3);

        PdfPCell lAlignCell = PrintUtils.getLefttAlignCell();
        PdfPCell rAlignCell = PrintUtils.getRightAlignCell();
        PdfPCell cAlignCell = PrintUtils.getCenterAlignCell();

        cAlignCell.setColspan(3);
        cAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                         "Header.CreditStatement"),
                                           PrintConstants.FONT));
        creditLineTable.addCell(cAlignCell);
        creditLineTable.completeRow();


        // Show credit lines with available balance
        creditLineTable.addCell(PrintUtils.getDividerCell(creditLineTable.getNumberOfColumns()));
        creditLineTable.completeRow();
        lAlignCell.setColspan(3);
        lAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                         "OLabel.Credits"),
                                           PrintConstants.FONT));
        creditLineTable.addCell(lAlignCell);
        creditLineTable.completeRow();
        // Show credit lines and available balance for each credit line
        BigDecimal totalAvailBal = new BigDecimal(0);
        String oCurrencySymbol = "";
        for (PersistenceObject creditLinePO : listOfCreditLinesPO) {

            // Column1: Credit Line Name
            String creditLineName =
                (String)creditLinePO.get("RecordName");
            // Column2: Available Balance
            String availBalStr =
                (String)creditLinePO.get("__ORACO__AvailableCredit_c");
            if (null == availBalStr || "".equals(availBalStr)) {
                availBalStr = "0.00";
            }
            BigDecimal availBal = new BigDecimal(availBalStr);
            String currencyCode =
                (String)creditLinePO.get("CurrencyCode");
            // This is set before the POP check, so a POP line that comes last still supplies the
            // symbol used on the total row.
            oCurrencySymbol = PrintUtils.getCurrencySymbol(currencyCode);

            String type =
                (String)creditLinePO.get("__ORACO__Type_c");

            // A missing or blank type counts as the standard type, so those lines are printed.
            if (null == type || "".equals(type)) {

                type = "ORA_ACO_CREDIT_LINE_TYPE_STD";
            }

            // skip POP credit lines
            if (type.equals("ORA_ACO_CREDIT_LINE_TYPE_POP")) {
                continue;
            }

            lAlignCell.setColspan(1);
            lAlignCell.setPhrase(new Paragraph(creditLineName, PrintConstants.FONT));
            creditLineTable.addCell(lAlignCell);

            rAlignCell.setColspan(1);
            rAlignCell.setPhrase(new Paragraph(oCurrencySymbol +
                                               PrintUtils.getFormattedCurrency(availBal),
                                               PrintConstants.FONT));
            creditLineTable.addCell(rAlignCell);
            creditLineTable.completeRow();
            totalAvailBal = totalAvailBal.add(availBal);
        }
        // Show Total Available Balance for all credit lines
        lAlignCell.setColspan(2);
        lAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                         "OLabel.TotalCreditBalance"),
                                           PrintConstants.FONT));
        creditLineTable.addCell(lAlignCell);

        rAlignCell.setPhrase(new Paragraph(oCurrencySymbol +
                                           PrintUtils.getFormattedCurrency(totalAvailBal),
                                           PrintConstants.FONT));
        creditLineTable.addCell(rAlignCell);
        creditLineTable.completeRow();
        creditLineTable.addCell(PrintUtils.getDividerCell(creditLineTable.getNumberOfColumns()));
        creditLineTable.addCell(PrintUtils.getspacerCell());
        creditLineTable.completeRow();

        return creditLineTable;
    }


}
