package oracle.apps.crm.vertical.cg.ui.utils.print;

import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.ResourceBundle;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.ui.datacontrol.AppointmentDataControl;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.ui.bean.UserSettingsBean;

/**
 * Builds parts of the printed document from appointment data. Print tables are three columns wide,
 * so each full row is either one cell spanning 3, or a 2-wide label next to a 1-wide amount.
 */
public class PrintManager extends AppointmentDataControl {

    /**
     * Becomes true once any credit line payment is summarised, and nothing in this class sets it
     * back to false.
     */
    private Boolean printIOU = false;

    private static ResourceBundle genresourceBundle;

    /**
     * Returns a three-column payment summary. It shows a block for each payment type whose total
     * is above zero, then the grand total. The list is walked once to add up totals and once more
     * for each detailed group, so it must support repeated iteration.
     */
    private PdfPTable getPaymentSummaryTable(CollectionOfPersistenceObjects listOfPaymentLinesPO) {
        // Three columns. Every row below adds up to 3, or ends early with completeRow, which fills
        // the rest.
        PdfPTable paymentTable = PrintUtils.getDefaultTable(3);
        // These three cells are reused for every row. Set colspan and phrase each time before
        // adding, or the row inherits the previous row's span.
        PdfPCell lAlignCell = PrintUtils.getLefttAlignCell();
        PdfPCell rAlignCell = PrintUtils.getRightAlignCell();
        PdfPCell cAlignCell = PrintUtils.getCenterAlignCell();

        // One running total per payment type. Each starts at zero, so a type with no lines is
        // skipped by the compareTo checks below.
        BigDecimal cashAmount = new BigDecimal(0);
        BigDecimal checkAmount = new BigDecimal(0);
        BigDecimal creditLineAmount = new BigDecimal(0);
        BigDecimal creditCardAmount = new BigDecimal(0);
        BigDecimal elecTransAmount = new BigDecimal(0);
        BigDecimal popAmount = new BigDecimal(0);
        BigDecimal couponAmount = new BigDecimal(0);
        BigDecimal storeCreditAmount = new BigDecimal(0);

        // Sum of the recognised types only. A type string not listed in the switch adds to no
        // group and not to this total.
        BigDecimal totalPayment = new BigDecimal(0);

        // Ends up holding the symbol of the last line read. Group totals and the grand total print
        // with it, so mixed currencies all show one symbol.
        String oCurrencySymbol = ""; 
        BigDecimal curAmount = BigDecimal.ZERO;
        for (PersistenceObject paymentLineMaster : listOfPaymentLinesPO) {
            String currencyCode = (String) paymentLineMaster.get("CurrencyCode");
            oCurrencySymbol = PrintUtils.getCurrencySymbol(currencyCode);

            String currentAmtStr =
                (String) paymentLineMaster.get("__ORACO__Amount_c");
            // A line with no amount counts as zero instead of failing the BigDecimal parse.
            if (null == currentAmtStr)
                currentAmtStr = "0";
            BigDecimal currentAmount = new BigDecimal(currentAmtStr);
            String paymentType =
                (String) paymentLineMaster.get("__ORACO__Type_c");
            // Each case adds to its own group and to the overall total, so the grand total equals
            // the sum of the printed groups. Example: cash 10.00 + check 5.50 gives 15.50.
            switch (paymentType) {
            case "ORA_ACO_PAYMENT_TYPE_CASH":
                cashAmount = cashAmount.add(currentAmount);
                totalPayment = totalPayment.add(currentAmount);
                break;
            case "ORA_ACO_PAYMENT_TYPE_CHECK":
                checkAmount = checkAmount.add(currentAmount);
                totalPayment = totalPayment.add(currentAmount);
                break;
            case "ORA_ACO_PAYMENT_TYPE_CRLINE":
                // Marks that the document needs the credit line section.
                printIOU = true;
                creditLineAmount = creditLineAmount.add(currentAmount);
                totalPayment = totalPayment.add(currentAmount);
                break;
            case "ORA_ACO_PAYMENT_TYPE_CRCARD":
                creditCardAmount = creditCardAmount.add(currentAmount);
                totalPayment = totalPayment.add(currentAmount);
                break;
            case "ORA_ACO_PAYMENT_TYPE_ET":
                elecTransAmount = elecTransAmount.add(currentAmount);
                totalPayment = totalPayment.add(currentAmount);
                break;
            case "ORA_ACO_PAYMENT_TYPE_POP":
                popAmount = popAmount.add(currentAmount);
                totalPayment = totalPayment.add(currentAmount);
                break;
            case "ORA_ACO_PAYMENT_TYPE_COUP":
                couponAmount = couponAmount.add(currentAmount);
                totalPayment = totalPayment.add(currentAmount);
                break;
            case "ORA_ACO_PAYMENT_TYPE_STORECR":
                storeCreditAmount = storeCreditAmount.add(currentAmount);
                totalPayment = totalPayment.add(currentAmount);
                break;
            }
        }

        // The title spans all three columns, then a divider fills its own row.
        cAlignCell.setColspan(3);
        cAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                              "OLabel.PaymentSummary"),
                                           PrintConstants.FONT));
        paymentTable.addCell(cAlignCell);
        paymentTable.completeRow();

        paymentTable.addCell(PrintUtils.getDividerCell(paymentTable.getNumberOfColumns()));
        paymentTable.completeRow();

        // Proof of purchase block: header, then two rows per line, then the group total. It runs
        // only when the POP total is positive, so lines summing to zero or less are not listed.
        if (popAmount.compareTo(BigDecimal.ZERO) > 0) {
            //Write Pop group
            lAlignCell.setColspan(3);
            lAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                  "OLabel.ProofofPurchases"),
                                               PrintConstants.FONT));

            paymentTable.addCell(lAlignCell);
            paymentTable.completeRow();


            // Second pass over the same list, keeping only POP lines in their original order. The
            // currency symbol is refreshed for every line, not only matching ones.
            for (PersistenceObject paymentLineMaster : listOfPaymentLinesPO) {
                String currencyCode =
                    (String) paymentLineMaster.get("CurrencyCode");
                oCurrencySymbol = PrintUtils.getCurrencySymbol(currencyCode);

                String currentAmtStr =
                    (String) paymentLineMaster.get("__ORACO__Amount_c");
                if (null == currentAmtStr)
                    currentAmtStr = "0";

                BigDecimal currentAmount = new BigDecimal(currentAmtStr);

                String paymentType =
                    (String) paymentLineMaster.get("__ORACO__Type_c");
                if ("ORA_ACO_PAYMENT_TYPE_POP".equals(paymentType)) {
                    String popNumber =
                        (String) paymentLineMaster.get("__ORACO__ProofOfPurchaseNumber_c");
                    String poNumber =
                        (String) paymentLineMaster.get("__ORACO__PurchaseOrderNumber_c");
                    // The proof of purchase number gets a full-width row of its own.
                    lAlignCell.setColspan(3);
                    lAlignCell.setPhrase(new Paragraph(" " + popNumber,
                                                       PrintConstants.FONT));

                    paymentTable.addCell(lAlignCell);
                    paymentTable.completeRow();

                    // The purchase order number (span 1) and the amount (span 1) fill two of three
                    // columns. completeRow closes the row with the third column empty.
                    lAlignCell.setColspan(1);
                    lAlignCell.setPhrase(new Paragraph(" " + poNumber,
                                                       PrintConstants.FONT));
                    paymentTable.addCell(lAlignCell);

                    rAlignCell.setColspan(1);
                    rAlignCell.setPhrase(new Paragraph(oCurrencySymbol +
                                                       PrintUtils.getFormattedCurrency(currentAmount),
                                                       PrintConstants.FONT));
                    paymentTable.addCell(rAlignCell);
                    paymentTable.completeRow();
                }
            }
            // Label span 2 plus amount span 1 makes a full row of 3.
            lAlignCell.setColspan(2);
            lAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                  "Header.Total.OrderTotal"),
                                               PrintConstants.FONT));
            paymentTable.addCell(lAlignCell);
            rAlignCell.setColspan(1);
            rAlignCell.setPhrase(new Paragraph(oCurrencySymbol +
                                               PrintUtils.getFormattedCurrency(popAmount),
                                               PrintConstants.FONT));
            paymentTable.addCell(rAlignCell);
            paymentTable.completeRow();

            // Spacer row separates this group from the next.
            paymentTable.addCell(PrintUtils.getspacerCell());
            paymentTable.completeRow();
        }

        // Credit line block: one row per credit line with its number and amount, then the group
        // total.
        if (creditLineAmount.compareTo(BigDecimal.ZERO) > 0) {
            //Write credit Line group
            lAlignCell.setColspan(3);
            lAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                  "Header.CreditLines1"),
                                               PrintConstants.FONT));

            paymentTable.addCell(lAlignCell);
            paymentTable.completeRow();


            for (PersistenceObject paymentLineMaster : listOfPaymentLinesPO) {
                String currencyCode =
                    (String) paymentLineMaster.get("CurrencyCode");
                oCurrencySymbol = PrintUtils.getCurrencySymbol(currencyCode);

                String currentAmtStr =
                    (String) paymentLineMaster.get("__ORACO__Amount_c");
                if (null == currentAmtStr)
                    currentAmtStr = "0";

                BigDecimal currentAmount = new BigDecimal(currentAmtStr);

                String paymentType =
                    (String) paymentLineMaster.get("__ORACO__Type_c");
                if ("ORA_ACO_PAYMENT_TYPE_CRLINE".equals(paymentType)) {
                    String creditLineNumber =
                        (String) paymentLineMaster.get("__ORACO__CreditLineNumber_c");
                    // Number (1) plus amount (1) leaves one column for completeRow to fill.
                    lAlignCell.setColspan(1);
                    lAlignCell.setPhrase(new Paragraph(" " +
                                                       creditLineNumber,
                                                       PrintConstants.FONT));
                    paymentTable.addCell(lAlignCell);
                    rAlignCell.setColspan(1);
                    rAlignCell.setPhrase(new Paragraph(oCurrencySymbol +
                                                       PrintUtils.getFormattedCurrency(currentAmount),
                                                       PrintConstants.FONT));
                    paymentTable.addCell(rAlignCell);
                    paymentTable.completeRow();
                }
            }
            lAlignCell.setColspan(2);
            lAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                  "Header.Total.OrderTotal"),
                                               PrintConstants.FONT));
            paymentTable.addCell(lAlignCell);
            rAlignCell.setColspan(1);
            rAlignCell.setPhrase(new Paragraph(oCurrencySymbol +
                                               PrintUtils.getFormattedCurrency(creditLineAmount),
                                               PrintConstants.FONT));
            paymentTable.addCell(rAlignCell);
            paymentTable.completeRow();
            paymentTable.addCell(PrintUtils.getspacerCell());
            paymentTable.completeRow();
        }

        // Check block. Each check prints the bank account number on a full row, then the check
        // number and amount.
        if (checkAmount.compareTo(BigDecimal.ZERO) > 0) {

            //Write checks grouping

            lAlignCell.setColspan(3);
            lAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                  "OLabel.Checks"),
                                               PrintConstants.FONT));

            paymentTable.addCell(lAlignCell);
            paymentTable.completeRow();


            for (PersistenceObject paymentLineMaster : listOfPaymentLinesPO) {
                String currencyCode =
                    (String) paymentLineMaster.get("CurrencyCode");

                oCurrencySymbol = PrintUtils.getCurrencySymbol(currencyCode);

                String currentAmtStr =
                    (String) paymentLineMaster.get("__ORACO__Amount_c");
                if (null == currentAmtStr)
                    currentAmtStr = "0";

                BigDecimal currentAmount = new BigDecimal(currentAmtStr);

                String paymentType =
                    (String) paymentLineMaster.get("__ORACO__Type_c");
                if ("ORA_ACO_PAYMENT_TYPE_CHECK".equals(paymentType)) {
                    String checkNumber =
                        (String) paymentLineMaster.get("__ORACO__CheckNumber_c");
                    String bankAccNumber =
                        (String) paymentLineMaster.get("__ORACO__BankAccountNumber_c");
                    // Account number spans all three columns, apart from the number and amount row
                    // below.
                    lAlignCell.setColspan(3);
                    lAlignCell.setPhrase(new Paragraph(" " + bankAccNumber,
                                                       PrintConstants.FONT));

                    paymentTable.addCell(lAlignCell);
                    paymentTable.completeRow();

                    lAlignCell.setColspan(1);
                    lAlignCell.setPhrase(new Paragraph(" " + checkNumber,
                                                       PrintConstants.FONT));
                    paymentTable.addCell(lAlignCell);

                    rAlignCell.setColspan(1);
                    rAlignCell.setPhrase(new Paragraph(oCurrencySymbol +
                                                       PrintUtils.getFormattedCurrency(currentAmount),
                                                       PrintConstants.FONT));
                    paymentTable.addCell(rAlignCell);
                    paymentTable.completeRow();
                }
            }
            lAlignCell.setColspan(2);
            lAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                  "Header.Total.OrderTotal"),
                                               PrintConstants.FONT));
            paymentTable.addCell(lAlignCell);
            rAlignCell.setColspan(1);
            rAlignCell.setPhrase(new Paragraph(oCurrencySymbol +
                                               PrintUtils.getFormattedCurrency(checkAmount),
                                               PrintConstants.FONT));
            paymentTable.addCell(rAlignCell);
            paymentTable.completeRow();
            paymentTable.addCell(PrintUtils.getspacerCell());
            paymentTable.completeRow();
        }

        // Coupon block: one row per coupon name and amount, then the group total.
        if (couponAmount.compareTo(BigDecimal.ZERO) > 0) {
            //Write Coupons group
            lAlignCell.setColspan(3);
            lAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                  "Header.Coupons"),
                                               PrintConstants.FONT));

            paymentTable.addCell(lAlignCell);
            paymentTable.completeRow();


            for (PersistenceObject paymentLineMaster : listOfPaymentLinesPO) {
                String currencyCode =
                    (String) paymentLineMaster.get("CurrencyCode");
                oCurrencySymbol = PrintUtils.getCurrencySymbol(currencyCode);

                String currentAmtStr =
                    (String) paymentLineMaster.get("__ORACO__Amount_c");
                if (null == currentAmtStr)
                    currentAmtStr = "0";

                BigDecimal currentAmount = new BigDecimal(currentAmtStr);

                String paymentType =
                    (String) paymentLineMaster.get("__ORACO__Type_c");
                if ("ORA_ACO_PAYMENT_TYPE_COUP".equals(paymentType)) {
                    String couponName =
                        (String) paymentLineMaster.get("__ORACO__Coupon_c");

                    lAlignCell.setColspan(1);
                    lAlignCell.setPhrase(new Paragraph(" " + couponName,
                                                       PrintConstants.FONT));
                    paymentTable.addCell(lAlignCell);
                    rAlignCell.setColspan(1);
                    rAlignCell.setPhrase(new Paragraph(oCurrencySymbol +
                                                       PrintUtils.getFormattedCurrency(currentAmount),
                                                       PrintConstants.FONT));
                    paymentTable.addCell(rAlignCell);
                    paymentTable.completeRow();
                }
            }

            lAlignCell.setColspan(2);
            lAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                  "Header.Total.OrderTotal"),
                                               PrintConstants.FONT));
            paymentTable.addCell(lAlignCell);
            rAlignCell.setColspan(1);
            rAlignCell.setPhrase(new Paragraph(oCurrencySymbol +
                                               PrintUtils.getFormattedCurrency(couponAmount),
                                               PrintConstants.FONT));
            paymentTable.addCell(rAlignCell);
            paymentTable.completeRow();
            paymentTable.addCell(PrintUtils.getspacerCell());
            paymentTable.completeRow();
        }

        //Write cash payment row
        if (cashAmount.compareTo(BigDecimal.ZERO) > 0) {
            // Label 2 plus amount 1 is one full row.
            lAlignCell.setColspan(2);
            lAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                  "Header.Cash"),
                                               PrintConstants.FONT));
            paymentTable.addCell(lAlignCell);
            rAlignCell.setColspan(1);
            rAlignCell.setPhrase(new Paragraph(oCurrencySymbol +
                                               PrintUtils.getFormattedCurrency(cashAmount),
                                               PrintConstants.FONT));
            paymentTable.addCell(rAlignCell);
            paymentTable.completeRow();
            paymentTable.addCell(PrintUtils.getspacerCell());
            paymentTable.completeRow();
        }

        //Write CreditCard payment row
        if (creditCardAmount.compareTo(BigDecimal.ZERO) > 0) {
            lAlignCell.setColspan(2);
            lAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                  "OLabel.CreditCard"),
                                               PrintConstants.FONT));
            paymentTable.addCell(lAlignCell);
            rAlignCell.setColspan(1);
            rAlignCell.setPhrase(new Paragraph(oCurrencySymbol +
                                               PrintUtils.getFormattedCurrency(creditCardAmount),
                                               PrintConstants.FONT));
            paymentTable.addCell(rAlignCell);
            paymentTable.completeRow();
            paymentTable.addCell(PrintUtils.getspacerCell());
            paymentTable.completeRow();
        }

        //Write Electronic Transfer payment row
        if (elecTransAmount.compareTo(BigDecimal.ZERO) > 0) {
            lAlignCell.setColspan(2);
            lAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                  "OLabel.BankTransfer"),
                                               PrintConstants.FONT));
            paymentTable.addCell(lAlignCell);
            rAlignCell.setColspan(1);
            rAlignCell.setPhrase(new Paragraph(oCurrencySymbol +
                                               PrintUtils.getFormattedCurrency(elecTransAmount),
                                               PrintConstants.FONT));
            paymentTable.addCell(rAlignCell);
            paymentTable.completeRow();
            paymentTable.addCell(PrintUtils.getspacerCell());
            paymentTable.completeRow();
        }

        //Write StoreCredit payment row
        if (storeCreditAmount.compareTo(BigDecimal.ZERO) > 0) {
            lAlignCell.setColspan(2);
            lAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                  "OLabel.StoreCredits"),
                                               PrintConstants.FONT));
            paymentTable.addCell(lAlignCell);
            rAlignCell.setColspan(1);
            rAlignCell.setPhrase(new Paragraph(oCurrencySymbol +
                                               PrintUtils.getFormattedCurrency(storeCreditAmount),
                                               PrintConstants.FONT));
            paymentTable.addCell(rAlignCell);
            paymentTable.completeRow();
        }

        // The divider fills its own row, so the spacer added next starts a new row before
        // completeRow.
        paymentTable.addCell(PrintUtils.getDividerCell(paymentTable.getNumberOfColumns()));
        paymentTable.addCell(PrintUtils.getspacerCell());
        paymentTable.completeRow();

        // Grand total row across the printed groups, shown with the last line's currency symbol.
        // With an empty list it shows zero and an empty symbol.
        lAlignCell.setColspan(2);
        lAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                              "OLabel.TotalPayments"),
                                           PrintConstants.FONT));
        paymentTable.addCell(lAlignCell);
        rAlignCell.setColspan(1);
        rAlignCell.setPhrase(new Paragraph(oCurrencySymbol +
                                           PrintUtils.getFormattedCurrency(totalPayment),
                                           PrintConstants.FONT));
        paymentTable.addCell(rAlignCell);
        paymentTable.completeRow();

        // Closing divider and spacer, so a table printed after this one does not touch it.
        paymentTable.addCell(PrintUtils.getDividerCell(paymentTable.getNumberOfColumns()));
        paymentTable.addCell(PrintUtils.getspacerCell());
        paymentTable.completeRow();
        return paymentTable;
    }

    /**
     * Works out the route and distribution centre for the header, publishing the ids it finds into
     * page flow scope. Each fetch takes up to 500 records (0 to 499), and only the first record of
     * each result is used. Fields with no matching record stay as empty strings.
     */
    private DistributionCentreHeader populateDistributionCentreHeaderInformation() {
        String routeNumber = "";
        String routeType = "";
        String salesPersonName = "";
        String routeSupervisorName = "";
        String distributionCentreName = "";
        String distributionCentreAddress = "";
        String distributeCentreId = "";
        String distributionCentrePhoneNumber = "";

        ArrayList<String> queryNames = new ArrayList<String>();
        // Every fetch in this method uses the same single "default" query name.
        queryNames.add("default");

        // Use the downloaded route id when there is one, otherwise look it up from the route allocation
        String downloadedRouteId =
            (String) AdfmfJavaUtilities.getELValue("#{preferenceScope.application.DownloadedRouteId}");
        // A downloaded route id takes priority. The resource and route allocation lookups run only
        // when it is missing or empty.
        if (null != downloadedRouteId && !"".equals(downloadedRouteId)) {

            AdfmfJavaUtilities.setELValue("#{pageFlowScope.RouteId}",
                                          downloadedRouteId);
        } else {
            UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();
            Object partyId = userSettingsBean.get("PartyId");
            // Stores the user's party id in page flow scope before the resource and route
            // allocation fetches that follow.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.LoggedInUserId}",
                                          partyId);
            fetchObjects("ResourceMaster",queryNames, 0, 499,
                                     "default",
                                     TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            CollectionOfPersistenceObjects curResources =
                (CollectionOfPersistenceObjects) super.get("ResourceMaster");
            // Only the first resource record supplies the resource id. With no records, ResourceId
            // is left as it was.
            if (curResources != null && curResources.size() > 0) {
                String resoureId =
                    (String) ((PersistenceObject) curResources.get(0)).get("ResourceProfileId");
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.ResourceId}",
                                              resoureId);
            }
            fetchObjects("__ORACO__RouteAllocation_cMaster",queryNames, 0, 499,
                                     "default",
                                     TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            CollectionOfPersistenceObjects curRouteAlloc =
                (CollectionOfPersistenceObjects) super.get("__ORACO__RouteAllocation_cMaster");
            // Only the first allocation's route id is used. With no allocations, RouteId keeps
            // whatever value it already had.
            if (curRouteAlloc != null && curRouteAlloc.size() > 0) {
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.RouteId}",
                                              (String) ((PersistenceObject) curRouteAlloc.get(0)).get("__ORACO__Route_Id_c"));
            }
        }

        // Fetch the Route Number, DC Name and type for the Route Id set above.
        fetchObjects("__ORACO__Route_cMaster", queryNames, 0, 499,
                                 "default",
                                 TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        CollectionOfPersistenceObjects routePOs =
            (CollectionOfPersistenceObjects) super.get("__ORACO__Route_cMaster");
        // All route fields come from the first route record only.
        if (routePOs != null && routePOs.size() > 0) {
            routeNumber =
                    (String) ((PersistenceObject) routePOs.get(0)).get("RecordName");
            routeType =
                    (String) ((PersistenceObject) routePOs.get(0)).get("__ORACO__RouteType_c");
            distributionCentreName =
                    (String) ((PersistenceObject) routePOs.get(0)).get("__ORACO__DistributionCentre_c");
            distributeCentreId =
                    (String) ((PersistenceObject) routePOs.get(0)).get("__ORACO__DistributionCentre_Id_c");
            routeSupervisorName =
                    (String) ((PersistenceObject) routePOs.get(0)).get("__ORACO__TerritoryManager_c");
            // Stores the centre id so it is in page flow scope before the centre detail fetch
            // below.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.DistributionCentreId}",
                                          distributeCentreId);
        }

        //Fetch the DC details based on the Id fetched in the previous step.
        fetchObjects("__ORACO__DistributeCentre_cDetail", queryNames, 0, 499,
                                 "default",
                                 TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        CollectionOfPersistenceObjects distCenterColl =
            (CollectionOfPersistenceObjects) super.get("__ORACO__DistributeCentre_cDetail");
        // Reads the first record without a size check, unlike the fetches above.
        distributionCentreName =
                (String) ((PersistenceObject) distCenterColl.get(0)).get("RecordName");
        distributionCentreAddress =
                (String) ((PersistenceObject) distCenterColl.get(0)).get("__ORACO__Address_c");
        distributionCentrePhoneNumber =
                (String) ((PersistenceObject) distCenterColl.get(0)).get("__ORACO__Phone_c");

        //Fetch the logged in resource name (Sales Rep Name)
        salesPersonName =
                (String) AdfmfJavaUtilities.getELValue("#{applicationScope.userPartyName}");

        //Populate the details into a DistributionCentreHeader object to be used later for printing.
        DistributionCentreHeader dcHeader =
            new DistributionCentreHeader(routeNumber, routeType,
                                         routeSupervisorName,
                                         distributionCentreName,
                                         distributionCentreAddress,
                                         distributionCentrePhoneNumber,
                                         salesPersonName);
        return dcHeader;
    }
}
