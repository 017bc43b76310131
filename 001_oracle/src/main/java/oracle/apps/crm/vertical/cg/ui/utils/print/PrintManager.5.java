package oracle.apps.crm.vertical.cg.ui.utils.print;

import com.itextpdf.text.Chunk;
import com.itextpdf.text.Font;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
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
import oracle.apps.crm.vertical.cg.datacontrol.reports.customrelations.InventoryReloadHandler;
import oracle.apps.crm.vertical.cg.ui.datacontrol.AppointmentDataControl;
import oracle.apps.crm.vertical.cg.ui.utils.AppUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.DateUtils;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.persistence.offline.cache.OfflineCache;
import oracle.apps.mobile.ui.bean.UserSettingsBean;

/**
 * The <code>PrintManager</code> bean is responsible for fetching the corresponding data to print and subsequently
 * generating the corresponding printable page.
 */
public class PrintManager extends AppointmentDataControl {
    private final Class LOG_CLASS = this.getClass();
    public static final OfflineCache offlineCache;
    ArrayList<String> defaultQueryNames = new ArrayList<String>(Arrays.asList(new String[] { "default" }));
    private static ResourceBundle genresourceBundle;
    private static ResourceBundle attrresourceBundle;

    /**
     * Prints the report of the containers returned on the current route.
     */
    public void printContainerReturnReport(ActionEvent actionEvent) {
        final String LOG_METHOD = "printContainerReturnReport()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        PdfPTable distCenterTable;
        PdfPTable myInvHeaderTable;

        String routeNum = null;
        String partyName1 = null;
        String currentTime = null;

        final ArrayList<String> queryNames;

        CollectionOfPersistenceObjects containersList;

        PdfPCell contNameCell;
        PdfPCell contQtyCell;
        PdfPCell contHeaderCell;

        Map<String, Integer> containerReturnReport = null;

        try {
            distCenterTable = generateDistCenterTable();
            // Add a divider below the distribution center table
            distCenterTable.addCell(PrintUtils.getDividerCell(distCenterTable.getNumberOfColumns()));

            // Build the report header
            myInvHeaderTable = PrintUtils.getDefaultTable(1);
            PdfPCell headerCell = PrintUtils.getHeaderCell(PdfPCell.ALIGN_CENTER);
            // The header cell is left aligned for the time, route, sales rep and manager rows. The
            // same cell object is reused for each row, with a new phrase set before each addCell.
            headerCell = PrintUtils.getHeaderCell(PdfPCell.ALIGN_LEFT);

            routeNum = offlineCache.getPreference("__ORACO__Route_c");
            UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();
            partyName1 = (String)userSettingsBean.get("PartyName");
            currentTime = PrintUtils.getTimeInStyle(new Date(), 3);

            headerCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(attrresourceBundle, "ColAttr.DateandTime.CallHistory.ActivityStartTime") +
                                               ": " + currentTime, PrintConstants.FONT));
            myInvHeaderTable.addCell(headerCell);

            headerCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.RouteNumber") +
                                               ": " + routeNum, PrintConstants.FONT));
            myInvHeaderTable.addCell(headerCell);

            headerCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "Header.SalesRep") +
                                               ": " + partyName1, PrintConstants.FONT));
            myInvHeaderTable.addCell(headerCell);
            headerCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.TerritoryManager.TerritoryManagerName") +
                                               ": " + (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.Manager}"), PrintConstants.FONT));

            myInvHeaderTable.addCell(headerCell);
            myInvHeaderTable.addCell(PrintUtils.getDividerCell(myInvHeaderTable.getNumberOfColumns()));

            // The container table has two columns, name and returned quantity; each row is
            // finished with completeRow so a row with fewer cells is still padded.
            PdfPTable containerReportTable = PrintUtils.getDefaultTable(2);

            containerReportTable.addCell(PrintUtils.getspacerCell());
            containerReportTable.completeRow();

            // Get Container Classes
            queryNames = new ArrayList<String>();
            queryNames.add("getAll");
            // Fetches container classes 0 to 499 with the getAll query, so at most that window of
            // classes can appear in the report. The result is read back from this data control
            // under the same key.
            fetchObjects("__ORACO__ContainerClass_cMaster", queryNames, 0, 499, "default",
                    TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            // This must follow fetchObjects, because the collection is read from the data
            // control's stored results and not returned by the fetch.
            containersList = (CollectionOfPersistenceObjects)super.get("__ORACO__ContainerClass_cMaster");

            // Container table header row
            contHeaderCell = PrintUtils.getHeaderCell(PdfPCell.ALIGN_CENTER);
            contHeaderCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "Header.Container"), PrintConstants.FONT));
            containerReportTable.addCell(contHeaderCell);
            contHeaderCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "Header.Returned"), PrintConstants.FONT));
            containerReportTable.addCell(contHeaderCell);
            containerReportTable.completeRow();

            containerReportTable.addCell(PrintUtils.getspacerCell());
            containerReportTable.completeRow();

            containerReportTable.addCell(PrintUtils.getDividerCell(2));
            containerReportTable.addCell(PrintUtils.getspacerCell());
            containerReportTable.completeRow();

            // One name cell and one quantity cell are reused for every row. This relies on addCell
            // taking the cell's content at the moment it is added, so setting a new phrase
            // afterwards only affects later rows.
            contNameCell = PrintUtils.getLefttAlignCell();
            contQtyCell = PrintUtils.getCenterAlignCell();

            // Only containers with a positive balance are listed
            for (PersistenceObject currContainer : (CollectionOfPersistenceObjects)containersList) {
                String containerClassId = (String)currContainer.get("Id");
                Integer containerReturnCount = fetchCurrentBalanceForContainerClass(containerClassId);
                // Containers with a zero or negative balance are left out of the report. A null
                // balance would throw while unboxing, and the catch block would then skip the
                // whole report.
                if (containerReturnCount <= 0) {
                    continue;
                }

                contNameCell.setPhrase(new Paragraph((String)currContainer.get("RecordName"), PrintConstants.FONT));
                contQtyCell.setPhrase(new Paragraph(containerReturnCount.toString(), PrintConstants.FONT));
                containerReportTable.addCell(contNameCell);
                containerReportTable.addCell(contQtyCell);
                containerReportTable.completeRow();
            }

            // Generate the report
            PrintUtils.generateAndPrintPDF("ContainerReport_" + new AppUtilBean().generateRecordName() + ".pdf", distCenterTable, myInvHeaderTable,
                                           containerReportTable);

        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    /**
     * Prints the inventory reload report from the route's print template, falling back to the hard-coded report.
     */
    public void printReloadReport(ActionEvent actionEvent) {

        final String LOG_METHOD = "printReloadReport()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        // Get the PO that stores the print template name
        ArrayList<String> defaultQueryNames = new ArrayList<String>(Arrays.asList(new String[] { "default" }));
        CollectionOfPersistenceObjects collectionOfPersistenceObjects =
            PdfPersistenceObjectHandler.getInstance().getPersisteceObjects("__ORACO__Route_cMaster", defaultQueryNames);
        PersistenceObject routePO = null;
        String printTemplateId = null;

        // Only the first route record is read for the template id. When the collection is empty,
        // routePO stays null and the hard-coded report is printed.
        if (!CommonUtilBean.isEmpty(collectionOfPersistenceObjects)) {
            routePO = (PersistenceObject)collectionOfPersistenceObjects.get(0);
        }
        if (routePO != null) {
            printTemplateId = (String)routePO.get("__ORACO__InvReloadPrintTmpl_Id_c");
        }

        // A template id that is null or empty both mean no template is configured; either one goes
        // straight to the hard-coded report without fetching route inventory.
        if (printTemplateId != null && !printTemplateId.isEmpty()) {
            try {
                fetchRouteInventoryObjects();
                InventoryReloadHandler handler = new InventoryReloadHandler();
                byte[] resultantPdf = PdfReportManager.getInstance().generatePdfDocument(handler, printTemplateId);
                List<String> signFields = PdfReportManager.getInstance().extractSignatureFields(resultantPdf);
                if (!signFields.isEmpty()) {
                    // The size checks sit inside the non-empty check, so a template with no
                    // signature fields is displayed as generated. The first field is processed
                    // before the second, and each processSignatures call works on the PDF produced
                    // by the previous step, so the second signature is applied on top of the
                    // first.
                    if (signFields.size() >= 1) {
                        handler.processInventoryReLoadSpecificSignature(signFields.get(0), "first");
                        resultantPdf = PdfReportManager.getInstance().processSignatures(resultantPdf, printTemplateId);
                    }

                    if (signFields.size() >= 2) {
                        handler.processInventoryReLoadSpecificSignature(signFields.get(1), "second");
                        resultantPdf = PdfReportManager.getInstance().processSignatures(resultantPdf, printTemplateId);
                    }
                }
                PdfReportManager.getInstance().displayPdfDocument(resultantPdf, "Inventory_Reload");
            } catch (Exception e) {
                CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
                // Any exception from the template path, including from fetching inventory or from
                // signature processing, falls back to the hard-coded report, so the user still
                // gets a printout. The exception is logged first so the template failure stays
                // visible.
                hardCodedPrintReloadReport(null);
            }
        } else {
            // Print the default one
            hardCodedPrintReloadReport(null);
        }

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);

    }

    /**
     * This is a hard-coded version of the PrintReport above. It is used whenever no print template id is set
     * or the template based report fails.
     */
    public void hardCodedPrintReloadReport(ActionEvent actionEvent) {
        final String LOG_METHOD = "hardCodedPrintReloadReport()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        PdfPTable distCenterTable;
        PdfPTable myInvHeaderTable;


        String routeNum = null;
        String partyName = null;
        String currentTime = null;

        int sellableCount = 0;

        try {
            distCenterTable = generateDistCenterTable();
            // Add a divider below the distribution center table
            distCenterTable.addCell(PrintUtils.getDividerCell(distCenterTable.getNumberOfColumns()));

            // Build the report header
            myInvHeaderTable = PrintUtils.getDefaultTable(1);
            PdfPCell headerCell = PrintUtils.getHeaderCell(PdfPCell.ALIGN_CENTER);
            headerCell = PrintUtils.getHeaderCell(PdfPCell.ALIGN_LEFT);

            routeNum = offlineCache.getPreference("__ORACO__Route_c");
            UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();
            partyName = (String)userSettingsBean.get("PartyName");
            currentTime = PrintUtils.getTimeInStyle(new Date(), 3);

            headerCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(attrresourceBundle, "ColAttr.DateandTime.CallHistory.ActivityStartTime") +
                                               ": " + currentTime, PrintConstants.FONT));
            myInvHeaderTable.addCell(headerCell);

            headerCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.RouteNumber") +
                                               ": " + routeNum, PrintConstants.FONT));
            myInvHeaderTable.addCell(headerCell);

            headerCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "Header.SalesRep") +
                                               ": " + partyName, PrintConstants.FONT));
            myInvHeaderTable.addCell(headerCell);

            headerCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.TerritoryManager.TerritoryManagerName") +
                                               ": " + (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.Manager}"), PrintConstants.FONT));
            myInvHeaderTable.addCell(headerCell);

            myInvHeaderTable.addCell(PrintUtils.getspacerCell());
            myInvHeaderTable.completeRow();

            // Add divider and required table headers

            myInvHeaderTable.addCell(PrintUtils.getDividerCell(myInvHeaderTable.getNumberOfColumns()));

            // Get the route inventory information from the database tables
            fetchRouteInventoryObjects();
            PrintUtils.getLefttAlignCell();
            CollectionOfPersistenceObjects curRouteInventory = (CollectionOfPersistenceObjects)super.get("__ORACO__RouteInventory_cMaster");
            Font prodFont = new Font(PrintConstants.FONT);
            prodFont.setStyle(Font.BOLD);

            myInvHeaderTable.addCell(PrintUtils.getspacerCell());
            myInvHeaderTable.completeRow();


            // From here on the shared header cell is centered, so both section headings use this
            // alignment, while the earlier header rows stay left aligned.
            headerCell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
            headerCell.setPhrase(new Paragraph("***** " + PrintUtils.getMessageFailSafe(genresourceBundle, "Header.SellableInventory") + " *****", prodFont));
            myInvHeaderTable.addCell(headerCell);

            myInvHeaderTable.completeRow();

            myInvHeaderTable.addCell(PrintUtils.getspacerCell());
            myInvHeaderTable.completeRow();

            myInvHeaderTable.addCell(PrintUtils.getDividerCell(myInvHeaderTable.getNumberOfColumns()));

            myInvHeaderTable.addCell(PrintUtils.getspacerCell());
            myInvHeaderTable.completeRow();


            // First go through Sellable inventory and collect the sellable ones.
            for (PersistenceObject routeInvLine : (CollectionOfPersistenceObjects)curRouteInventory) {
                // Anything other than the exact string "false", ignoring case, counts as sellable,
                // including a null or missing SellableProd. The non-sellable loop below uses the
                // opposite test, so every line lands in exactly one section.
                if (!"false".equalsIgnoreCase((String)routeInvLine.get("SellableProd"))) {
                    sellableCount = sellableCount +1;
                    //Add them to the table
                    addProdRowsInvReload(myInvHeaderTable,routeInvLine,prodFont,true);
                }
            }

            // The non-sellable section, with its own heading and divider, is added only when at
            // least one line was not counted as sellable. For example, with 10 lines of which 7
            // are sellable, 7 < 10 and the section lists the other 3. When every line is sellable,
            // the section is left out.
            if (sellableCount < curRouteInventory.size()) {
                myInvHeaderTable.addCell(PrintUtils.getspacerCell());
                myInvHeaderTable.completeRow();


                headerCell.setPhrase(new Paragraph("***** " + PrintUtils.getMessageFailSafe(genresourceBundle, "Header.NonSellableInventory") + " *****", prodFont));
                myInvHeaderTable.addCell(headerCell);

                myInvHeaderTable.completeRow();
                myInvHeaderTable.addCell(PrintUtils.getspacerCell());
                myInvHeaderTable.completeRow();


                myInvHeaderTable.addCell(PrintUtils.getDividerCell(myInvHeaderTable.getNumberOfColumns()));

                myInvHeaderTable.addCell(PrintUtils.getspacerCell());
                myInvHeaderTable.completeRow();

                for (PersistenceObject routeInvLine : (CollectionOfPersistenceObjects)curRouteInventory) {
                    if ("false".equalsIgnoreCase((String)routeInvLine.get("SellableProd"))) {
                        //Add them to the table
                        addProdRowsInvReload(myInvHeaderTable,routeInvLine,prodFont,false);
                    }
                }

            }

            // Signature tables of the sales rep and the territory manager
            String partyName1 = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.PartyName}");

            String SalesRepName1 = PrintUtils.getMessageFailSafe(genresourceBundle, "Header.SalesRep");

            String signatureBase641 = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.SignatureSalesRep}");
            // The sales rep's signed date is stored as a string in the yyyy-MM-dd form and is
            // parsed back into a Date for the signature table.
            SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat("yyyy-MM-dd");
            Date signedDate1 = PrintUtils.convertStringToDate((String)AdfmfJavaUtilities.getELValue("#{applicationScope.signedDateSalesRep}"), simpleDateFormat1);
            PdfPTable SalesRepSign = generateSignatureTable(partyName1, SalesRepName1, signatureBase641, signedDate1);


            String managerName = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.Manager}");

            String rolVal = PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.TerritoryManager.TerritoryManagerName");
            String signatureBase64 = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.SignatureTM}");
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            Date signedDate = DateUtils.convertStringToDate((String)AdfmfJavaUtilities.getELValue("#{applicationScope.signedDateTM}"), simpleDateFormat);
            PdfPTable TerrManSign = generateSignatureTable(managerName, rolVal, signatureBase64, signedDate);

            // Generate the report
            PrintUtils.generateAndPrintPDF("ReloadReport_" + new AppUtilBean().generateRecordName() + ".pdf", distCenterTable, myInvHeaderTable,
                                           SalesRepSign, TerrManSign);
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    /**
     * Appends one block of labeled cells for a route inventory line, followed by a divider.
     * Sellable lines show required, current, actual, adjustment, load, unload and new inventory
     * quantities. Non-sellable lines show only initial, actual and adjustment counts. Any
     * exception is logged and swallowed, so a failing line can leave a partly written block while
     * the report continues.
     */
    private void addProdRowsInvReload(PdfPTable myInvHeaderTable,PersistenceObject routeInvLine,Font prodFont,Boolean sellableProd) {
        final String LOG_METHOD = "addProdRowsInvReload()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {
            Phrase prodPhrase = new Phrase();
            // A single left-aligned cell is reused for every label, and each phrase is added to
            // the table before the next one is built.
            PdfPCell currentProdCell = PrintUtils.getLefttAlignCell();

            prodPhrase = new Phrase();
            prodPhrase.add(new Chunk(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.Product.ProductName4"), prodFont));
            prodPhrase.add(new Chunk(": " + (String)routeInvLine.get("__ORACO__Product_c"), PrintConstants.FONT));
            currentProdCell.setPhrase(prodPhrase);
            myInvHeaderTable.addCell(currentProdCell);
           
            if (sellableProd) {
                prodPhrase = new Phrase();
                prodPhrase.add(new Chunk(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.Required.RequiredInventory"), prodFont));
                prodPhrase.add(new Chunk(": " + (String)routeInvLine.get("RequiredQty"), PrintConstants.FONT));
                currentProdCell.setPhrase(prodPhrase);
                myInvHeaderTable.addCell(currentProdCell);
                
                prodPhrase = new Phrase();
                prodPhrase.add(new Chunk(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.CurrentInventory"), prodFont));
                prodPhrase.add(new Chunk(": " + (String)routeInvLine.get("CurrentInventoryCount"), PrintConstants.FONT));
                currentProdCell.setPhrase(prodPhrase);
                myInvHeaderTable.addCell(currentProdCell);
                
                prodPhrase = new Phrase();
                prodPhrase.add(new Chunk(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.ActualCount"), prodFont));
                prodPhrase.add(new Chunk(": " + (String)routeInvLine.get("ActualCount"), PrintConstants.FONT));
                currentProdCell.setPhrase(prodPhrase);
                myInvHeaderTable.addCell(currentProdCell);
                
                prodPhrase = new Phrase();
                prodPhrase.add(new Chunk(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.Adjustment2"), prodFont));
                prodPhrase.add(new Chunk(": " + (String)routeInvLine.get("Reload_AdjustmentQty"), PrintConstants.FONT));
                currentProdCell.setPhrase(prodPhrase);
                myInvHeaderTable.addCell(currentProdCell);

                prodPhrase = new Phrase();
                prodPhrase.add(new Chunk(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.Load"), prodFont));
                prodPhrase.add(new Chunk(": " + (String)routeInvLine.get("Reload_LoadQty"), PrintConstants.FONT));
                currentProdCell.setPhrase(prodPhrase);
                myInvHeaderTable.addCell(currentProdCell);
                
                prodPhrase = new Phrase();
                prodPhrase.add(new Chunk(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.Unload"), prodFont));
                prodPhrase.add(new Chunk(": " + (String)routeInvLine.get("Reload_TotalUnloadQty"), PrintConstants.FONT));
                currentProdCell.setPhrase(prodPhrase);
                myInvHeaderTable.addCell(currentProdCell);
                
                prodPhrase = new Phrase();
                prodPhrase.add(new Chunk(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.NewInventory"), prodFont));
                prodPhrase.add(new Chunk(": " + (String)routeInvLine.get("Reload_NewInventoryQty"), PrintConstants.FONT));
                currentProdCell.setPhrase(prodPhrase);
                myInvHeaderTable.addCell(currentProdCell);

            }else {
                prodPhrase = new Phrase();
                prodPhrase.add(new Chunk(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.InitialCount"), prodFont));
                prodPhrase.add(new Chunk(": " + (String)routeInvLine.get("InitialCount"), PrintConstants.FONT));
                currentProdCell.setPhrase(prodPhrase);
                myInvHeaderTable.addCell(currentProdCell);
                
                prodPhrase = new Phrase();
                prodPhrase.add(new Chunk(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.ActualCount"), prodFont));
                prodPhrase.add(new Chunk(": " + (String)routeInvLine.get("ActualCount"), PrintConstants.FONT));
                currentProdCell.setPhrase(prodPhrase);
                myInvHeaderTable.addCell(currentProdCell);
                
                prodPhrase = new Phrase();
                prodPhrase.add(new Chunk(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.Adjustment2"), prodFont));
                prodPhrase.add(new Chunk(": " + (String)routeInvLine.get("AdjustmentCount"), PrintConstants.FONT));
                currentProdCell.setPhrase(prodPhrase);
                myInvHeaderTable.addCell(currentProdCell);
                
            }
            // The divider spans the table's full column count and closes off this product's block.
            myInvHeaderTable.addCell(PrintUtils.getDividerCell(myInvHeaderTable.getNumberOfColumns()));

        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

}
