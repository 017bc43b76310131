package oracle.apps.crm.vertical.cg.ui.utils.print;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.ResourceBundle;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.ui.datacontrol.AppointmentDataControl;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.DateUtils;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;

/**
 * Builds the iText tables for printed order and invoice documents, and uses the fetch methods it
 * inherits from AppointmentDataControl to look up related records.
 */
public class PrintManager extends AppointmentDataControl {

    /**
     * An instance of ResourceBundle to fetch the string constants from resource bundle
     */
    private static ResourceBundle genresourceBundle;

    /**
     * Builds the one-column order header: a title, the order number and the requested date, each
     * block set off by divider rows. When isReturn is true the title is the return-order heading
     * instead of the two order-details lines.
     */
    private PdfPTable getOrderTable(PersistenceObject orderPO, boolean isReturn) {
        PdfPTable orderTable = PrintUtils.getDefaultTable(1);
        String orderNumber = null;
        String orderDate = null;
        String orderDateFmt = "";

        orderNumber = (String)orderPO.get("RecordName");
        orderDate = (String)orderPO.get("__ORACO__RequestedDate_c");
        // The requested date is stored as yyyy-MM-dd and is shown in the user's date format. If
        // parsing fails the value becomes null, so the date row reads "null" after the label.
        try {
            orderDateFmt =
                    DateUtils.convertDateString(orderDate, "yyyy-MM-dd", CommonUtilBean.getUserDateFormat());
        } catch (ParseException pe) {
            orderDateFmt = null;
        }
        // The same left and centre cells are reused for several rows. Each row sets a new phrase
        // before addCell, so the text of one row is not carried into the next.
        PdfPCell lAlignCell = PrintUtils.getLefttAlignCell();
        PrintUtils.getRightAlignCell();
        PdfPCell cAlignCell = PrintUtils.getCenterAlignCell();

        orderTable.addCell(PrintUtils.getDividerCell(1));

        orderTable.completeRow();
        // The two branches are exclusive: an order prints the order-details heading and the
        // without-official-value line, and a return prints only the return heading.
        if (!isReturn) {
            cAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                               "Header.OrderDetails4"), PrintConstants.FONT));
            orderTable.addCell(cAlignCell);
            orderTable.completeRow();
            cAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                               "Header.WithoutOfficialValue"), PrintConstants.FONT));
            orderTable.addCell(cAlignCell);
            orderTable.completeRow();
        }
        if (isReturn) {
            cAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                               "Header.ReturnOrderDetails"), PrintConstants.FONT));
            orderTable.addCell(cAlignCell);
            orderTable.completeRow();
        }
        orderTable.addCell(PrintUtils.getDividerCell(1));

        orderTable.completeRow();
        lAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                           "OLabel.Order.ShipmentOrder") + ": " + orderNumber, PrintConstants.FONT));
        orderTable.addCell(lAlignCell);
        orderTable.completeRow();
        lAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                           "Header.OrderDate") + ": " + orderDateFmt, PrintConstants.FONT));
        orderTable.addCell(lAlignCell);

        orderTable.completeRow();

        orderTable.addCell(PrintUtils.getDividerCell(1));

        orderTable.completeRow();
        return orderTable;
    }

    /**
     * Builds the three-column line table. Lines are grouped by promotion, each group under its
     * promotion name, and the table ends with the total item count, the subtotal and the discount
     * sum. When isReturn is true the unit price is shown in place of the discounted price.
     */
    private PdfPTable getOrderLinesTable(CollectionOfPersistenceObjects listOfOrderLinesPO, boolean isReturn) {
        PdfPTable OrderLineTable = PrintUtils.getDefaultTable(3);

        PrintUtils.getHeaderCell(0);

        PdfPCell lAlignCell = PrintUtils.getLefttAlignCell();
        PdfPCell rAlignCell = PrintUtils.getRightAlignCell();
        PdfPCell productCell = PrintUtils.getLefttAlignCell();
        // The product name spans all three columns, so each line takes two rows: SKU and name
        // first, then quantity, price and line total.
        productCell.setColspan(3);
        PdfPCell cAlignCell = PrintUtils.getCenterAlignCell();

        lAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                           "OLabel.SKU.ProductStockKeepingUnit"), PrintConstants.FONT));
        OrderLineTable.addCell(lAlignCell);
        productCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                           "OLabel.Product.ProductName4"), PrintConstants.FONT));
        OrderLineTable.addCell(productCell);
        OrderLineTable.completeRow();
        lAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                           "OLabel.Quantity.CouponQuantity"), PrintConstants.FONT));
        OrderLineTable.addCell(lAlignCell);
        rAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                           "OLabel.ListPrice1"), PrintConstants.FONT));
        OrderLineTable.addCell(rAlignCell);
        rAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                           "OLabel.NetAmount"), PrintConstants.FONT));
        OrderLineTable.addCell(rAlignCell);
        OrderLineTable.completeRow();

        OrderLineTable.addCell(PrintUtils.getDividerCell(4));
        OrderLineTable.completeRow();
        String productId = null;
        String productName = null;
        String quantity = null;
        String priceStr = null;
        String totalStr = null;
        String totalDiscStr = null;
        String currencyCode = null;
        // This starts empty and is overwritten by every printed line. The totals rows therefore
        // use the symbol of the last line printed, and if no line is printed they show no symbol
        // at all.
        String oCurrencySymbol = new String();
        String sku = null;
        Integer totalQuantity = new Integer(0);
        BigDecimal price = null;
        BigDecimal total = null;
        BigDecimal totalDisc = null;
        BigDecimal sumOfTotalDisc = BigDecimal.ZERO;
        BigDecimal sumOfTotalAmt = BigDecimal.ZERO;
        HashMap<String, String> promoListMap = new HashMap<String, String>();
        // The first pass only collects the distinct promotion ids. If two lines share an id with
        // different names, the name from the first line wins.
        for (PersistenceObject OrderLinePO : listOfOrderLinesPO) {
            String promoId = (String)OrderLinePO.get("__ORACO__Promotion_Id_c");
            String promoName = (String)OrderLinePO.get("__ORACO__PromotionName_c");
            if ((null != promoId) && (!promoListMap.containsKey(promoId))) {
                promoListMap.put(promoId, promoName);
            }
        }
        // The null key groups the lines that have no promotion
        promoListMap.put(null, null);
        String curPromoName = null;
        // HashMap iteration order is not defined. The order in which promotion groups print,
        // including the group with no promotion, can therefore differ between runs and contents.
        for (String curPromoId : promoListMap.keySet()) {
            curPromoName = (String)promoListMap.get(curPromoId);
            OrderLineTable.addCell(PrintUtils.getspacerCell());
            OrderLineTable.completeRow();
            cAlignCell.setPhrase(new Paragraph(curPromoName, PrintConstants.FONT));
            // The colspan is set again on every group so that the shared centre cell always spans
            // the full row width.
            cAlignCell.setColspan(3);
            OrderLineTable.addCell(cAlignCell);
            OrderLineTable.completeRow();

            // The whole line list is scanned once per group, so a list of n lines with g groups is
            // walked g times.
            for (PersistenceObject OrderLinePO : listOfOrderLinesPO) {
                String promoId = (String)OrderLinePO.get("__ORACO__Promotion_Id_c");
                // A null group takes only lines with no promotion id, and any other group takes
                // only lines with an equal id. Each line therefore prints exactly once.
                if (curPromoId == null ? promoId != null : !curPromoId.equals(promoId))
                    continue;

                productId = (String)OrderLinePO.get("__ORACO__Product_Id_c");
                // The SKU is reset for each line so that a line with no assortment record prints
                // no SKU instead of the previous line's.
                sku = null;
                ArrayList<String> queryNamesAssortLine = new ArrayList<String>();
                queryNamesAssortLine.add("skuId");
                // The product id has to be in pageFlowScope.skuId before the fetch so that the
                // skuId query finds this line's assortment record. The result is then read back
                // under the same name through super.get.
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.skuId}", productId);
                // Only one record is fetched, from index 0, and only its SKU is used.
                fetchObjects("__ORACO__ProdAssortmentLine_cDetail", queryNamesAssortLine, 0, 1, "default",
                             TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                CollectionOfPersistenceObjects assortLinePO =
                    (CollectionOfPersistenceObjects)super.get("__ORACO__ProdAssortmentLine_cDetail");
                if ((null != assortLinePO) && (assortLinePO.size() > 0)) {
                    sku = (String)((PersistenceObject)assortLinePO.get(0)).get("__ORACO__SKU_c");
                }
                productName = (String)OrderLinePO.get("__ORACO__Product_c");
                quantity = (String)OrderLinePO.get("__ORACO__Quantity_c");
                // The price is cleared each time so that an earlier line's value cannot survive
                // when the field is missing.
                priceStr = null;
                if (!isReturn)
                    priceStr = (String)OrderLinePO.get("__ORACO__DiscountedPrice_c");
                if (isReturn)
                    priceStr = (String)OrderLinePO.get("__ORACO__UnitPrice_c");

                // Missing or empty amounts become "0.00", because the BigDecimal constructor
                // throws on null and on an empty string. The same rule applies to the total and
                // the discount below.
                if ((null == priceStr) || ("".equals(priceStr))) {
                    priceStr = "0.00";
                }
                price = new BigDecimal(priceStr);
                totalStr = (String)OrderLinePO.get("__ORACO__TotalPrice_c");
                if ((null == totalStr) || ("".equals(totalStr))) {
                    totalStr = "0.00";
                }
                total = new BigDecimal(totalStr);
                totalDiscStr = (String)OrderLinePO.get("__ORACO__TotalDiscount_c");
                if ((null == totalDiscStr) || ("".equals(totalDiscStr))) {
                    totalDiscStr = "0.00";
                }
                totalDisc = new BigDecimal(totalDiscStr);
                currencyCode = (String)OrderLinePO.get("CurrencyCode");
                oCurrencySymbol = PrintUtils.getCurrencySymbol(currencyCode);


                lAlignCell.setPhrase(new Paragraph(sku, PrintConstants.FONT));
                OrderLineTable.addCell(lAlignCell);
                productCell.setPhrase(new Paragraph(productName, PrintConstants.FONT));
                OrderLineTable.addCell(productCell);
                OrderLineTable.completeRow();
                lAlignCell.setPhrase(new Paragraph(quantity, PrintConstants.FONT));
                OrderLineTable.addCell(lAlignCell);
                rAlignCell.setPhrase(new Paragraph(oCurrencySymbol + PrintUtils.getFormattedCurrency(price),
                                                   PrintConstants.FONT));
                OrderLineTable.addCell(rAlignCell);
                rAlignCell.setPhrase(new Paragraph(oCurrencySymbol + PrintUtils.getFormattedCurrency(total),
                                                   PrintConstants.FONT));
                OrderLineTable.addCell(rAlignCell);
                OrderLineTable.completeRow();

                // The quantity is not given a default, so it must hold an integer string.
                // Integer.valueOf throws on a null or decimal value such as "2.5". With quantities
                // 2 and 3 the item total is 5.
                totalQuantity = totalQuantity + (Integer.valueOf(quantity));
                // The subtotal is the sum of the line totals, and the discount row is the sum of
                // the line discounts. For example, totals of 10.00 and 5.50 give 15.50.
                sumOfTotalAmt = sumOfTotalAmt.add(total);
                sumOfTotalDisc = sumOfTotalDisc.add(totalDisc);

            }
        }
        OrderLineTable.addCell(PrintUtils.getDividerCell(OrderLineTable.getNumberOfColumns()));
        OrderLineTable.completeRow();
        // The shared left cell is resized for the summary rows: one column for the item count,
        // then two columns for the labelled amount rows.
        lAlignCell.setColspan(1);
        lAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                           "OLabel.TotalItems1"), PrintConstants.FONT));
        OrderLineTable.addCell(lAlignCell);
        productCell.setPhrase(new Paragraph(totalQuantity.toString(), PrintConstants.FONT));
        OrderLineTable.addCell(productCell);
        OrderLineTable.completeRow();
        OrderLineTable.addCell(PrintUtils.getDividerCell(OrderLineTable.getNumberOfColumns()));
        OrderLineTable.completeRow();
        lAlignCell.setColspan(2);
        lAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                           "OLabel.Subtotal1"), PrintConstants.FONT));
        OrderLineTable.addCell(lAlignCell);
        rAlignCell.setPhrase(new Paragraph(oCurrencySymbol + PrintUtils.getFormattedCurrency(sumOfTotalAmt),
                                           PrintConstants.FONT));
        OrderLineTable.addCell(rAlignCell);
        OrderLineTable.completeRow();
        lAlignCell.setColspan(2);
        lAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                           "OLabel.Discounts"), PrintConstants.FONT));
        OrderLineTable.addCell(lAlignCell);
        rAlignCell.setPhrase(new Paragraph(oCurrencySymbol + PrintUtils.getFormattedCurrency(sumOfTotalDisc),
                                           PrintConstants.FONT));
        OrderLineTable.addCell(rAlignCell);
        OrderLineTable.completeRow();
        OrderLineTable.addCell(PrintUtils.getDividerCell(OrderLineTable.getNumberOfColumns()));
        OrderLineTable.completeRow();

        return OrderLineTable;
    }

    /**
     * Builds the invoice header with the invoice number, the order number, the shipment number and
     * the delivery date. It also loads the related order so that its requested date can be read.
     */
    private PdfPTable getInvoiceTable(PersistenceObject invoicePO, String routeType) {
        String invoiceNumber = "";
        String orderNumber = "";
        String shipmentNumber = "";
        String invoiceDate = "";
        String invoiceDateFmt = "";
        String orderDate = "";
        String orderDateFmt = "";
        String orderId = "";
        invoiceNumber = (String)invoicePO.get("RecordName");
        orderNumber = (String)invoicePO.get("__ORACO__OrderNumber_c");
        shipmentNumber = (String)invoicePO.get("__ORACO__Shipment_c");
        invoiceDate = (String)invoicePO.get("__ORACO__InvoiceDate_c");
        // The invoice date is what appears under the delivery-date label. A parse failure leaves
        // it null, and the row then reads "null".
        try {
            invoiceDateFmt =
                    DateUtils.convertDateString(invoiceDate, "yyyy-MM-dd", CommonUtilBean.getUserDateFormat());
        } catch (ParseException pe) {
            invoiceDateFmt = null;
        }
        orderId = (String)invoicePO.get("__ORACO__Order_Id_c");
        // The order id has to be in pageFlowScope.orderId before the fetch so that the
        // searchByOrderId query returns this invoice's order.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.orderId}", orderId);
        ArrayList<String> orderDSDQueryNames = new ArrayList<String>(Arrays.asList(new String[] { "searchByOrderId" }));
        fetchObjects("__ORACO__OrderDSD_cMaster", orderDSDQueryNames, 0, 1, null,
                     TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        CollectionOfPersistenceObjects currentOrders =
            (CollectionOfPersistenceObjects)super.get("__ORACO__OrderDSD_cMaster");
        // The order date is read only when the order is found. Otherwise it stays empty.
        if ((null != currentOrders) && (currentOrders.size() > 0)) {
            orderDate = (String)((PersistenceObject)currentOrders.get(0)).get("__ORACO__RequestedDate_c");
            try {
                orderDateFmt =
                        DateUtils.convertDateString(orderDate, "yyyy-MM-dd", CommonUtilBean.getUserDateFormat());
            } catch (ParseException pe) {
                orderDateFmt = null;
            }
        }
        PdfPTable invoiceTable = PrintUtils.getDefaultTable(1);
        PdfPCell headerCell = PrintUtils.getHeaderCell(0);
        headerCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                           "OLabel.ReferenceNumber.InvoiceReferenceNumber") + ": " + invoiceNumber,
                                           PrintConstants.FONT));
        invoiceTable.addCell(headerCell);
        headerCell = PrintUtils.getHeaderCell(0);
        headerCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                           "OLabel.Order.ShipmentOrder") + ": " + orderNumber,
                                           PrintConstants.FONT));
        invoiceTable.addCell(headerCell);
        // The shipment number row appears only for the modern route type. Any other route type,
        // including null, skips that row.
        if ("ORA_ACO_ROUTE_TYPE_MODERN".equals(routeType)) {
            headerCell = PrintUtils.getHeaderCell(0);
            headerCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                               "OLabel.ShipmentNumber") + ": " + shipmentNumber,
                                               PrintConstants.FONT));
            invoiceTable.addCell(headerCell);
        }
        headerCell = PrintUtils.getHeaderCell(0);
        headerCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                           "OLabel.DeliveryDate") + ": " + invoiceDateFmt,
                                           PrintConstants.FONT));
        invoiceTable.addCell(headerCell);
        invoiceTable.addCell(PrintUtils.getDividerCell(4));
        return invoiceTable;
    }

    /**
     * Builds the legal-entity block with the entity name and its tax id, followed by a spacer row.
     */
    private PdfPTable getInvoiceLETable(PersistenceObject invoicePO) {
        PdfPTable invoiceLETable = PrintUtils.getDefaultTable(1);
        PdfPCell headerCell = PrintUtils.getHeaderCell(0);
        String legalEntity = "";
        String legalEntityId = "";
        String legalEntityTaxId = "";
        legalEntity = (String)invoicePO.get("__ORACO__LegalEntity_c");
        legalEntityId = (String)invoicePO.get("__ORACO__LegalEntity_Id_c");
        // The legal entity id is placed in pageFlowScope.itemKey before the fetch so that the
        // detail query finds this invoice's entity.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.itemKey}", legalEntityId);
        ArrayList<String> queryNames = new ArrayList<String>(Arrays.asList(new String[] { "default" }));
        fetchObjects("__ORACO__LegalEntity_cDetail", queryNames, 0, 1, null,
                             TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        CollectionOfPersistenceObjects curLegalEntityPO =
            (CollectionOfPersistenceObjects)super.get("__ORACO__LegalEntity_cDetail");
        // If no legal-entity record is found, the tax id stays an empty string and prints as a
        // blank row.
        if ((null != curLegalEntityPO) && (curLegalEntityPO.size() > 0)) {
            legalEntityTaxId = (String)((PersistenceObject)curLegalEntityPO.get(0)).get("__ORACO__LegalEntityTaxID_c");
        }
        headerCell.setPhrase(new Paragraph(legalEntity, PrintConstants.FONT));
        invoiceLETable.addCell(headerCell);
        headerCell.setPhrase(new Paragraph(legalEntityTaxId, PrintConstants.FONT));
        invoiceLETable.addCell(headerCell);
        invoiceLETable.addCell(PrintUtils.getspacerCell());
        invoiceLETable.completeRow();


        return invoiceLETable;
    }

    /**
     * Builds the two-column summary with label cells on the left and right-aligned amounts. Blank
     * amount fields are treated as 0.00.
     */
    private PdfPTable getInvoiceSummaryTable(PersistenceObject invoicePO) {
        PdfPTable invoiceSumTable = PrintUtils.getDefaultTable(2);
        PdfPCell lAlignCell = PrintUtils.getHeaderCell(0);
        PdfPCell rAlignCell = PrintUtils.getHeaderCell(2);
        String discountStr = "";
        String subTotalStr = "";
        String totalAmtStr = "";
        BigDecimal discount = BigDecimal.ZERO;
        BigDecimal subTotal = BigDecimal.ZERO;
        BigDecimal totalAmt = BigDecimal.ZERO;
        discountStr = (String)invoicePO.get("__ORACO__Discount_c");
        // Missing or empty amounts are defaulted so that new BigDecimal does not throw. The same
        // rule applies to the subtotal and the total.
        if ((null == discountStr) || ("".equals(discountStr))) {
            discountStr = "0.00";
        }
        discount = new BigDecimal(discountStr);
        subTotalStr = (String)invoicePO.get("__ORACO__SubtotalAmount_c");
        if ((null == subTotalStr) || ("".equals(subTotalStr))) {
            subTotalStr = "0.00";
        }
        subTotal = new BigDecimal(subTotalStr);
        totalAmtStr = (String)invoicePO.get("__ORACO__TotalAmount_c");
        if ((null == totalAmtStr) || ("".equals(totalAmtStr))) {
            totalAmtStr = "0.00";
        }
        totalAmt = new BigDecimal(totalAmtStr);
        String currencyCode = (String)invoicePO.get("CurrencyCode");
        String oCurrencySymbol = PrintUtils.getCurrencySymbol(currencyCode);
        lAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                           "OLabel.Subtotal1"), PrintConstants.FONT));
        invoiceSumTable.addCell(lAlignCell);
        // The amount shown on the subtotal row is the invoice TotalAmount field.
        rAlignCell.setPhrase(new Paragraph(oCurrencySymbol + PrintUtils.getFormattedCurrency(totalAmt),
                                           PrintConstants.FONT));
        invoiceSumTable.addCell(rAlignCell);
        invoiceSumTable.completeRow();
        lAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                           "OLabel.Discounts"), PrintConstants.FONT));
        invoiceSumTable.addCell(lAlignCell);
        rAlignCell.setPhrase(new Paragraph(oCurrencySymbol + PrintUtils.getFormattedCurrency(discount),
                                           PrintConstants.FONT));
        invoiceSumTable.addCell(rAlignCell);
        invoiceSumTable.completeRow();
        invoiceSumTable.addCell(PrintUtils.getDividerCell(4));
        invoiceSumTable.addCell(PrintUtils.getspacerCell());
        invoiceSumTable.completeRow();
        return invoiceSumTable;
    }

}
