package oracle.apps.crm.vertical.cg.ui.utils.print;

import com.itextpdf.text.Font;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

import oracle.adfmf.amx.event.ActionEvent;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.datacontrol.reports.PdfPersistenceObjectHandler;
import oracle.apps.crm.vertical.cg.datacontrol.reports.PdfReportManager;
import oracle.apps.crm.vertical.cg.datacontrol.reports.customrelations.InventoryLoadHandler;
import oracle.apps.crm.vertical.cg.ui.datacontrol.AppointmentDataControl;
import oracle.apps.crm.vertical.cg.ui.utils.AppUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.DateUtils;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.offline.cache.OfflineCache;
import oracle.apps.mobile.ui.bean.UserSettingsBean;

/**
 * Builds printable PDF reports (inventory load, distribution centre header, invoice lines) on top
 * of the appointment data control, whose get() supplies the fetched persistence collections.
 */
public class PrintManager extends AppointmentDataControl {
    public static final OfflineCache offlineCache;
    private final Class LOG_CLASS = getClass();
    private static ResourceBundle genresourceBundle;
    private static ResourceBundle attrresourceBundle;
    /**
     * This field is shadowed by a local list of the same name in printMyInventory.
     */
    ArrayList<String> defaultQueryNames = new ArrayList<String>(Arrays.asList("default"));


    /**
     * Each invoice line prints as three rows. The first holds SKU (2 columns), product (3) and
     * total; the second holds "quantity @ price" under an empty 2-column lead; the third is a
     * spacer. Currency amounts are prefixed with the symbol for the line's own CurrencyCode.
     */
    private void addinvoiceLineRows(PdfPTable invoiceLineTable, PersistenceObject invoiceLine) {

        String oCurrencyCode = (String) invoiceLine.get("CurrencyCode");

        String oCurrencySymbol = PrintUtils.getCurrencySymbol(oCurrencyCode);

        StringBuffer lineDesc = new StringBuffer();

        PdfPCell rAlignCell = PrintUtils.getRightAlignCell();
        PdfPCell invoiceLineDescCell = PrintUtils.getDescriptionCell(3);
        PdfPCell productCell = PrintUtils.getLefttAlignCell();
        productCell.setColspan(3);
        PdfPCell lAlignCell = PrintUtils.getLefttAlignCell();
        lAlignCell.setColspan(2);
        lAlignCell.setPhrase(new Paragraph((String) invoiceLine.get("__ORACO__SKU_c"), PrintConstants.FONT));
        invoiceLineTable.addCell(lAlignCell);

        productCell.setPhrase(new Paragraph((String) invoiceLine.get("__ORACO__Product_c"), PrintConstants.FONT));
        invoiceLineTable.addCell(productCell);


        rAlignCell.setPhrase(new Paragraph(oCurrencySymbol + PrintUtils.getFormattedCurrency((String) invoiceLine.get("__ORACO__Total_c")), PrintConstants.FONT));
        invoiceLineTable.addCell(rAlignCell);

        // completeRow pads any columns left unfilled, so the next row starts at column one
        // whatever the table width.
        invoiceLineTable.completeRow();

        // Quantity @ price

        invoiceLineTable.addCell(PrintUtils.getLefttAlignCell(2));

        lineDesc.append((String) invoiceLine.get("__ORACO__Quantity_c"));

        lineDesc.append(" @ ");
        lineDesc.append(oCurrencySymbol + PrintUtils.getFormattedCurrency((String) invoiceLine.get("__ORACO__Price_c")));
        invoiceLineDescCell.setPhrase(new Paragraph(lineDesc.toString(), PrintConstants.FONT));

        invoiceLineTable.addCell(invoiceLineDescCell);
        invoiceLineTable.completeRow();
        invoiceLineTable.addCell(PrintUtils.getspacerCell());
        invoiceLineTable.completeRow();
    }

    public PdfPTable generateDistCenterTable() {

        String LOG_METHOD = "generateDistCenterTable()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        PdfPTable dcTable = null;
        CollectionOfPersistenceObjects distCenterColl = null;
        PersistenceObject distCenter = null;
        String dcName = null;
        String dcAddress = null;
        String dcPhone = null;

        try {

            getRouteId();
            fetchDistributeCentreObjects();
            distCenterColl =
                    (CollectionOfPersistenceObjects)super.get("__ORACO__DistributeCentre_cDetail");

            // When the collection is empty, distCenter stays null and the get() calls below throw.
            // The catch logs it and the method returns null, which callers that use the table
            // straight away must expect.
            if (!CommonUtilBean.isEmpty(distCenterColl)) {
                distCenter =
                        (PersistenceObject)distCenterColl.get(0);
            }

            dcName = (String)distCenter.get("RecordName");
            dcAddress = (String)distCenter.get("__ORACO__Address_c");
            dcPhone = (String)distCenter.get("__ORACO__Phone_c");
            dcTable =
                    PrintUtils.getDefaultTable(1);

            // One cell object is reused for name, address and phone. addCell is called after each
            // setPhrase, so each row keeps the phrase that was set just before it.
            PdfPCell headerCell = PrintUtils.getHeaderCell(1);

            headerCell.setPhrase(new Paragraph(dcName, PrintConstants.FONT));
            dcTable.addCell(headerCell);

            headerCell.setPhrase(new Paragraph(dcAddress, PrintConstants.FONT));
            dcTable.addCell(headerCell);

            headerCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                             "Header.Phone1") +
                                               ": " + dcPhone, PrintConstants.FONT));
            dcTable.addCell(headerCell);


        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return dcTable;
    }

    public void printMyInventory(ActionEvent actionEvent) {

        String LOG_METHOD = "printMyInventory()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        ArrayList<String> defaultQueryNames = new ArrayList<String>(Arrays.asList("default"));
        CollectionOfPersistenceObjects collectionOfPersistenceObjects =
            PdfPersistenceObjectHandler.getInstance().getPersisteceObjects("__ORACO__Route_cMaster",
                                                                           defaultQueryNames);
        PersistenceObject routePO = null;
        String printTemplateId = null;
        if (!CommonUtilBean.isEmpty(collectionOfPersistenceObjects)) {
            routePO = (PersistenceObject)collectionOfPersistenceObjects.get(0);
        }

        // A missing route record or an empty template id both lead to the built-in layout rather
        // than the template-driven PDF.
        if (routePO != null) {
            printTemplateId = (String)routePO.get("__ORACO__InvLoadPrintTmpl_Id_c");
        }

        if (printTemplateId != null && !printTemplateId.isEmpty()) {
            try {
                // Route inventory is fetched before the handler builds the document, so generation
                // works from current data.
                fetchRouteInventoryObjects();

                InventoryLoadHandler handler = new InventoryLoadHandler();
                byte[] resultantPdf =
                    PdfReportManager.getInstance().generatePdfDocument(handler, printTemplateId);
                List<String> signFields =
                    PdfReportManager.getInstance().extractSignatureFields(resultantPdf);

                // Each signature field is handled by telling the handler which slot it fills
                // ("first" or "second") and then re-running processSignatures on the current
                // bytes. The result replaces resultantPdf, so the second pass works on a document
                // that already carries the first signature. Fields beyond the second are not
                // processed.
                if (!signFields.isEmpty()) {
                    // Process first signature field
                    if (signFields.size() >= 1) {
                        handler.processInventoryLoadSpecificSignature(signFields.get(0),
                                                                      "first");
                        resultantPdf =
                                PdfReportManager.getInstance().processSignatures(resultantPdf, printTemplateId);
                    }
                    // Process second signature field
                    if (signFields.size() >= 2) {
                        handler.processInventoryLoadSpecificSignature(signFields.get(1),
                                                                      "second");
                        resultantPdf =
                                PdfReportManager.getInstance().processSignatures(resultantPdf, printTemplateId);
                    }
                }
                PdfReportManager.getInstance().displayPdfDocument(resultantPdf,
                                                                  "Inventory_Load");
            } catch (Exception e) {
                CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
                hardCodedPrintMyInventoryDetails(null);
            }
        } else {
            hardCodedPrintMyInventoryDetails(null);
        }

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    public void hardCodedPrintMyInventoryDetails(ActionEvent actionEvent) {

        String LOG_METHOD = "hardCodedPrintMyInventoryDetails()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        CollectionOfPersistenceObjects curRouteInventory = null;
        String routeNum = null;
        String partyName = null;
        String currentTime = null;
        int sellableCount = 0;

        try {
            // Relies on generateDistCenterTable returning a table. A null here throws, and the
            // outer catch aborts the whole report with only a log entry.
            PdfPTable dcTable = generateDistCenterTable();
            dcTable.addCell(PrintUtils.getDividerCell(dcTable.getNumberOfColumns()));
            
            PdfPTable myInvHeaderTable = PrintUtils.getDefaultTable(1);
            PdfPCell headerCell = PrintUtils.getHeaderCell(1);
            // This replaces the cell created on the line above. Every header row below is
            // therefore built with getHeaderCell(0).
            headerCell = PrintUtils.getHeaderCell(0);

            routeNum = offlineCache.getPreference("__ORACO__Route_c");
            UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();
            partyName = (String)userSettingsBean.get("PartyName");
            currentTime = PrintUtils.getTimeInStyle(new Date(), 3);
            headerCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(attrresourceBundle,
                                                                             "ColAttr.DateandTime.CallHistory.ActivityStartTime")+": "+currentTime, PrintConstants.FONT));

            myInvHeaderTable.addCell(headerCell);
            headerCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                             "OLabel.RouteNumber") + ": " +
                                               routeNum, PrintConstants.FONT));
            myInvHeaderTable.addCell(headerCell);
            headerCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                             "Header.SalesRep") + ": " +
                                               partyName, PrintConstants.FONT));
            myInvHeaderTable.addCell(headerCell);
            headerCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                             "OLabel.TerritoryManager.TerritoryManagerName") +
                                               ": " +
                                               (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.Manager}"), PrintConstants.FONT));
            myInvHeaderTable.addCell(headerCell);
            myInvHeaderTable.addCell(PrintUtils.getDividerCell(myInvHeaderTable.getNumberOfColumns()));

            PdfPTable myInvProdTable = PrintUtils.getDefaultTable(5);
            Font prodFont = new Font(PrintConstants.FONT);
            Font headerFont = new Font(PrintConstants.FONT);
            headerFont.setStyle(Font.BOLD);
            PdfPCell prodHeaderCell = PrintUtils.getHeaderCell(1);
            prodHeaderCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(attrresourceBundle,
                                                                                 "ColAttr.Product.ProductName.INVENTORY.PRODUCTC"),
                                                   headerFont));
            myInvProdTable.addCell(prodHeaderCell);
            prodHeaderCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                                 "OLabel.Required.RequiredInventory"),
                                                   headerFont));
            myInvProdTable.addCell(prodHeaderCell);
            prodHeaderCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                                 "OLabel.InitialCount"),
                                                   headerFont));
            myInvProdTable.addCell(prodHeaderCell);
            prodHeaderCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                                 "OLabel.ActualCount"),
                                                   headerFont));
            myInvProdTable.addCell(prodHeaderCell);

            prodHeaderCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                                 "OLabel.Adjustment2"),
                                                   headerFont));
            myInvProdTable.addCell(prodHeaderCell);
            myInvProdTable.completeRow();
            myInvProdTable.addCell(PrintUtils.getDividerCell(myInvProdTable.getNumberOfColumns()));

            fetchRouteInventoryObjects();
            curRouteInventory =
                    (CollectionOfPersistenceObjects)super.get("__ORACO__RouteInventory_cMaster");
            myInvProdTable.addCell(PrintUtils.getspacerCell());
            myInvProdTable.completeRow();


            // The section banner must span all five product columns to fill a row on its own. This
            // colspan stays on prodHeaderCell, so the non-sellable banner later inherits it.
            prodHeaderCell.setColspan(myInvProdTable.getNumberOfColumns());
            prodHeaderCell.setPhrase(new Paragraph("***** " + PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                                            "Header.SellableInventory") +
                                                   " *****", headerFont));
            myInvProdTable.addCell(prodHeaderCell);

            myInvProdTable.completeRow();

            myInvProdTable.addCell(PrintUtils.getspacerCell());
            myInvProdTable.completeRow();

            myInvProdTable.addCell(PrintUtils.getDividerCell(myInvProdTable.getNumberOfColumns()));

            myInvProdTable.addCell(PrintUtils.getspacerCell());
            myInvProdTable.completeRow();

            // curRouteInventory is read straight from the data control after the fetch. A null
            // collection throws here and ends the report through the outer catch.
            for (Object inventory : curRouteInventory) {
                PersistenceObject routeInvLine = (PersistenceObject)inventory;
                // The comparison ignores case and runs on the constant, so a null SellableProd
                // does not throw and counts as sellable.
                if(!"false".equalsIgnoreCase((String)routeInvLine.get("SellableProd"))) {
                    sellableCount++;
                    addProdRowsMyInv(myInvProdTable, routeInvLine, prodFont);
                }
            }
            // sellableCount only counts lines whose SellableProd is not "false", so a shortfall
            // against the collection size means at least one line is flagged "false". Lines with a
            // null or any other SellableProd value count as sellable and go in the first section,
            // which keeps the two loops disjoint: each line is printed exactly once. Example: 7
            // lines, 2 of them "false", gives sellableCount 5 < 7, so a second section with those
            // 2 lines follows.
            if(sellableCount<curRouteInventory.size()){ // Non-sellable products found: list them in their own section
                
                myInvProdTable.addCell(PrintUtils.getDividerCell(myInvProdTable.getNumberOfColumns()));
                myInvProdTable.addCell(PrintUtils.getspacerCell());
                myInvProdTable.completeRow();                
                prodHeaderCell.setPhrase(new Paragraph("***** " + PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                                             "Header.NonSellableInventory") +
                                                       " *****", headerFont));
                myInvProdTable.addCell(prodHeaderCell);
                myInvProdTable.completeRow();
                myInvProdTable.addCell(PrintUtils.getspacerCell());
                myInvProdTable.completeRow();
                myInvProdTable.addCell(PrintUtils.getDividerCell(myInvProdTable.getNumberOfColumns()));
                myInvProdTable.addCell(PrintUtils.getspacerCell());
                myInvProdTable.completeRow();
                for (Object inventory : curRouteInventory) {
                    PersistenceObject routeInvLine = (PersistenceObject)inventory;
                    if("false".equalsIgnoreCase((String)routeInvLine.get("SellableProd"))) {
                        addProdRowsMyInv(myInvProdTable, routeInvLine, prodFont);
                    }
                }
            }

            myInvProdTable.addCell(PrintUtils.getDividerCell(myInvProdTable.getNumberOfColumns()));

            PdfPTable salesRepSign = generateSignatureTable((String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.PartyName}"),
                                                            PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                                          "Header.SalesRep"),
                                                            (String)AdfmfJavaUtilities.getELValue("#{applicationScope.SignatureSalesRep}"),
                                                            PrintUtils.convertStringToDate((String)AdfmfJavaUtilities.getELValue("#{applicationScope.signedDateSalesRep}"),
                                                                                           new SimpleDateFormat("yyyy-MM-dd")));
            PdfPTable terrManSign = generateSignatureTable((String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.Manager}"),
                                                           PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                                                   "OLabel.TerritoryManager.TerritoryManagerName"),
                                                           (String)AdfmfJavaUtilities.getELValue("#{applicationScope.SignatureTM}"),
                                                           DateUtils.convertStringToDate((String)AdfmfJavaUtilities.getELValue("#{applicationScope.signedDateTM}"),
                                                                                         new SimpleDateFormat("yyyy-MM-dd")));
            // The file name is "MyInv_" plus a generated record name plus ".pdf". Tables are
            // passed in the order they appear in the document: distribution centre, header,
            // products, then the two signature blocks.
            PrintUtils.generateAndPrintPDF(new StringBuilder("MyInv_").append(new AppUtilBean().generateRecordName()).append(".pdf").toString(),
                                           dcTable, myInvHeaderTable, myInvProdTable, salesRepSign,
                                           terrManSign);

        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }


        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    /**
     * Adds one inventory line as five cells in header order: product, required, initial, actual
     * and adjustment. It is followed by two spacer rows. An error is logged and the row may be
     * left partly written.
     */
    private void addProdRowsMyInv(PdfPTable myInvProdTable, PersistenceObject routeInvLine, Font prodFont) {

        String LOG_METHOD = "addProdRowsMyInv()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        try {
            PdfPCell productCell = PrintUtils.getLefttAlignCell();
            // One centred cell is reused for all four count columns. Each value is set just before
            // its own addCell.
            PdfPCell numbersCell = PrintUtils.getCenterAlignCell();
            productCell.setPhrase(new Paragraph((String)routeInvLine.get("__ORACO__Product_c"),
                                                prodFont));
            myInvProdTable.addCell(productCell);
            numbersCell.setPhrase(new Paragraph((String)routeInvLine.get("RequiredQty"), prodFont));
            myInvProdTable.addCell(numbersCell);
            numbersCell.setPhrase(new Paragraph((String)routeInvLine.get("InitialCount"), prodFont));
            myInvProdTable.addCell(numbersCell);
            numbersCell.setPhrase(new Paragraph((String)routeInvLine.get("ActualCount"), prodFont));
            myInvProdTable.addCell(numbersCell);
            numbersCell.setPhrase(new Paragraph((String)routeInvLine.get("AdjustmentCount"),
                                                prodFont));
            myInvProdTable.addCell(numbersCell);
            myInvProdTable.completeRow();
            myInvProdTable.addCell(PrintUtils.getspacerCell());
            myInvProdTable.completeRow();
            myInvProdTable.addCell(PrintUtils.getspacerCell());
            myInvProdTable.completeRow();
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    /**
     * Overload for callers without an event; it passes a fresh ActionEvent to the event-taking
     * variant.
     */
    public void printContainerReturnReport() {
        printContainerReturnReport(new ActionEvent());
    }
}
