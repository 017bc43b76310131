package oracle.apps.crm.vertical.cg.ui.utils.print;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Font;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;

import java.io.FileNotFoundException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import oracle.adfmf.amx.event.ActionEvent;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.ui.datacontrol.AppointmentDataControl;
import oracle.apps.crm.vertical.cg.ui.utils.AppUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.persistence.offline.cache.OfflineCache;
import oracle.apps.mobile.ui.bean.UserSettingsBean;

public class PrintManager extends AppointmentDataControl {

    public static final OfflineCache offlineCache = OfflineCache.getInstance();
    private static ResourceBundle genresourceBundle;

    private final Class LOG_CLASS = getClass();

    ArrayList<String> defaultQueryNames = new ArrayList<String>(Arrays.asList("default"));

    public void printAndSettleRoute(ActionEvent actionEvent) {
        // The route is settled first, and only then is the settlement report printed.
        settleRoute();
        printSettlementReport(actionEvent);
    }
    
    public void printDeliveryPickList(ActionEvent actionEvent) {
        printDeliveryPickList();
    }
    
    public void printDeliveryPickList() {
        
        final String LOG_METHOD = "printDeliveryPickList()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        CollectionOfPersistenceObjects currentAccounts=null;
        CollectionOfPersistenceObjects curRoute=null;
        CollectionOfPersistenceObjects primaryAddressColl=null;
        PersistenceObject accountPO = null;
        PersistenceObject routePO = null;
        PersistenceObject primaryAddressPO = null;
        String organizationName = null;
        // This defaults to "" so the header shows an empty name when no route is found.
        // organizationName and formattedAddress stay null when their records are missing.
        String territoryMgr = "";
        String formattedAddress=null;
        // Any failure in gathering data or building tables is logged, and no PDF is produced. The
        // method exit is still logged after the catch.
        try {
            // getting route details
            PdfPTable dcTable = generateDistCenterTable();
            fetchObjects("__ORACO__Route_cMaster", defaultQueryNames,0, 499, "default",TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            curRoute=(CollectionOfPersistenceObjects)super.get("__ORACO__Route_cMaster");
            if (!CommonUtilBean.isEmpty(curRoute))
            {
               // Only the first route record is used.
               routePO = (PersistenceObject)curRoute.get(0);
               territoryMgr = (String)routePO.get("__ORACO__TerritoryManager_c");
            }
            UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();
            String partyName = (String)userSettingsBean.get("PartyName");

            String accountId=(String)AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
            // partyId is set before the OrganizationDetail fetch below, keeping the order in which
            // the account id is put in place first.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.partyId}", accountId);
            
            // getting organization detail
            fetchObjects("OrganizationDetail", defaultQueryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            currentAccounts=(CollectionOfPersistenceObjects)super.get("OrganizationDetail");
            if(!CommonUtilBean.isEmpty(currentAccounts))
            {
                // Only the first organization record and its first primary address are printed.
                accountPO=(PersistenceObject)currentAccounts.get(0);
                organizationName = (String)accountPO.get("PartyUniqueName");
                primaryAddressColl=(CollectionOfPersistenceObjects)accountPO.get("PrimaryAddress");
                if(!CommonUtilBean.isEmpty(primaryAddressColl))
                {
                    primaryAddressPO=(PersistenceObject)primaryAddressColl.get(0);
                    formattedAddress=(String)primaryAddressPO.get("FormattedAddress");
                }
               CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, formattedAddress);
            }
            
            //--------------------------Header table-----------------------------
                    //Header table construction
                    PdfPTable deliveryPicklistHeaderTable = PrintUtils.getDefaultTable(1);
                    // One cell object is reused: its phrase is replaced before each addCell.
                    PdfPCell headerCell = PrintUtils.getHeaderCell(1);
                    //Table column number is 1
                    deliveryPicklistHeaderTable.addCell(PrintUtils.getDividerCell(deliveryPicklistHeaderTable.getNumberOfColumns()));
                    headerCell.setPhrase(new Paragraph(organizationName,PrintConstants.FONT));
                    deliveryPicklistHeaderTable.addCell(headerCell);
                    headerCell.setPhrase(new Paragraph(formattedAddress,PrintConstants.FONT));
                    deliveryPicklistHeaderTable.addCell(headerCell);
                    deliveryPicklistHeaderTable.addCell(PrintUtils.getDividerCell(deliveryPicklistHeaderTable.getNumberOfColumns()));
                    // The organization rows use header cell 1. The route, sales rep and territory
                    // rows switch to header cell 0.
                    headerCell   =   PrintUtils.getHeaderCell(0);
                    String routeNum=offlineCache.getPreference("__ORACO__Route_c");
                    headerCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,"OLabel.RouteNumber")+": "+routeNum,PrintConstants.FONT));
                    deliveryPicklistHeaderTable.addCell(headerCell);
                    headerCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,"Header.SalesRep")+": "+partyName,PrintConstants.FONT));
                    deliveryPicklistHeaderTable.addCell(headerCell);
            headerCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,"OLabel.TerritoryManager.TerritoryManagerName")+": " + territoryMgr,PrintConstants.FONT));
            deliveryPicklistHeaderTable.addCell(headerCell);
                    deliveryPicklistHeaderTable.addCell(PrintUtils.getDividerCell(deliveryPicklistHeaderTable.getNumberOfColumns()));
            //------------ShipmentList---------------------------
                    PdfPTable shipmentListTable = PrintUtils.getDefaultTable(6);
                    
                    //fetching the shipment details
                    fetchAllShipmentsForAccount();
                    CollectionOfPersistenceObjects shipmentCollection=(CollectionOfPersistenceObjects)super.get("__ORACO__ShipmentDSD_cMaster");
                    CollectionOfPersistenceObjects shipmentLineCollection=(CollectionOfPersistenceObjects)super.get("__ORACO__ShipmentLineDSD_cMaster");
                   
                    CollectionOfPersistenceObjects orderCollection = (CollectionOfPersistenceObjects)super.get("__ORACO__OrderDSD_cMaster");
                    CollectionOfPersistenceObjects orderLineCollection = (CollectionOfPersistenceObjects)super.get("__ORACO__OrderLineDSD_cMaster");
                    Map<DeliveryPickListTuple,List<PersistenceObject>> printPickListMap = 
                                preProcessShipmentsPickList(shipmentCollection,shipmentLineCollection,orderCollection,orderLineCollection);
                    
                    PdfPCell shipHeaderCell = PrintUtils.getHeaderCell(0);
                    shipHeaderCell.setColspan(shipmentListTable.getNumberOfColumns());
                    // Each line fills one 6-column row: 5 columns for the product and 1 for the
                    // quantity. Changing either span shifts every following cell.
                    PdfPCell shipLineLeftCell = PrintUtils.getLefttAlignCell(5);
                    PdfPCell shipLineRightCell = PrintUtils.getLefttAlignCell(1);
                    Set<DeliveryPickListTuple> printPickListKeys = printPickListMap.keySet();
                    //Sorting the shipment keys
                    Set<DeliveryPickListTuple> printPickListKeysSorted = 
                        printPickListKeys.stream().collect(Collectors.toCollection(TreeSet::new));
                    Font boldFont = new Font(PrintConstants.FONT);
                    boldFont.setStyle(Font.BOLD);
                    for(DeliveryPickListTuple currTuple : printPickListKeysSorted){
                        // The header is the third tuple value followed by the second. For tuples
                        // built in preProcessShipmentsPickList the third value is "" and the
                        // second is the shipment RecordName.
                        String shipHeader = (String)currTuple.getThird()+currTuple.getSecond();
                        shipHeaderCell.setPhrase(new Paragraph(shipHeader,boldFont));
                        // The header spans all 6 columns, so it fills its row by itself. The
                        // spacer and completeRow then add a padded row before the lines.
                        shipmentListTable.addCell(shipHeaderCell);//also complete row
                        shipmentListTable.addCell(PrintUtils.getspacerCell());
                        shipmentListTable.completeRow();
                        List<PersistenceObject> shipLines = printPickListMap.get(currTuple);
                        for(PersistenceObject currShipLine : shipLines){
                            shipLineLeftCell.setPhrase(new Paragraph((String)currShipLine.get("__ORACO__Product_c"),PrintConstants.FONT));
                            shipLineRightCell.setPhrase(new Paragraph((String)currShipLine.get("__ORACO__Quantity_c"),PrintConstants.FONT));
                            shipmentListTable.addCell(shipLineLeftCell);
                            shipmentListTable.addCell(shipLineRightCell);
                            
                        }
                        shipmentListTable.addCell(PrintUtils.getDividerCell(shipmentListTable.getNumberOfColumns()));
                    }
             //----------------Amount Table------------------------------------------------------------------------------
                     String currencyCode=(String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.CurrencyCodeValue}");
                     String currencySymbol=PrintUtils.getCurrencySymbol(currencyCode);
                     PdfPTable pickListAmtTable = PrintUtils.getDefaultTable(6);
                     // The label takes 4 columns and the value 2, which fills one 6-column row.
                     // completeRow after each pair keeps the rows aligned.
                     PdfPCell amtLabelCell = PrintUtils.getRightAlignCell(4);
                     PdfPCell amtValueCell = PrintUtils.getLefttAlignCell(2);
                     
                     amtLabelCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,"OLabel.TotalItems1"),PrintConstants.FONT));
                     amtValueCell.setPhrase(new Paragraph(": " + AdfmfJavaUtilities.getELValue("#{pageFlowScope.TotalProductQuantity}"),PrintConstants.FONT));
                     pickListAmtTable.addCell(amtLabelCell);
                     pickListAmtTable.addCell(amtValueCell);
                     pickListAmtTable.completeRow();
                     
                     amtLabelCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,"OLabel.TotalAmount.ShoppingCartTotalAmount"),PrintConstants.FONT));
                     // A null amount in pageFlowScope fails here at toPlainString. The outer catch
                     // then skips the whole PDF.
                     amtValueCell.setPhrase(new Paragraph(": " +currencySymbol+PrintUtils.getFormattedCurrency(((BigDecimal) AdfmfJavaUtilities.getELValue("#{pageFlowScope.TotalProductAmount}"))
                                                                                        .toPlainString()),PrintConstants.FONT));
                     pickListAmtTable.addCell(amtLabelCell);
                     pickListAmtTable.addCell(amtValueCell);
                     pickListAmtTable.completeRow();
                          
                     amtLabelCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,"OLabel.AppliedDiscount"),PrintConstants.FONT));
                     amtValueCell.setPhrase(new Paragraph(": " +currencySymbol+PrintUtils.getFormattedCurrency(((BigDecimal) AdfmfJavaUtilities.getELValue("#{pageFlowScope.TotalProductDiscount}"))
                                                                                      .toPlainString()),PrintConstants.FONT));
                     pickListAmtTable.addCell(amtLabelCell);
                     pickListAmtTable.addCell(amtValueCell);
                     pickListAmtTable.completeRow();
                   
                     amtLabelCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,"OLabel.NetAmount"),PrintConstants.FONT));
                     amtValueCell.setPhrase(new Paragraph(": " +currencySymbol+PrintUtils.getFormattedCurrency(((BigDecimal) AdfmfJavaUtilities.getELValue("#{pageFlowScope.TotalProductDiscountAmount}"))
                                                                                       .toPlainString()),PrintConstants.FONT));
                     pickListAmtTable.addCell(amtLabelCell);
                     pickListAmtTable.addCell(amtValueCell);
                     pickListAmtTable.completeRow();            
                     
            // The generated record name is added to the file name to vary it between prints.
            String fileName = "PickList_"+new AppUtilBean().generateRecordName()+".pdf";
            PrintUtils.generateAndPrintPDF(fileName,
                                            dcTable,
                                             deliveryPicklistHeaderTable,
                                             shipmentListTable,
                                             pickListAmtTable);
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }
    
    private Map<DeliveryPickListTuple, List<PersistenceObject>> preProcessShipmentsPickList(
                                                                                            CollectionOfPersistenceObjects... allCollectionsList){
        final String LOG_METHOD =  "preProcessShipmentsPickList()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        // Returned as built so far. It is empty when there are no shipments, and it may be partly
        // filled if an exception stops the loops.
        Map<DeliveryPickListTuple, List<PersistenceObject>> printPickListMap = new HashMap<DeliveryPickListTuple, List<PersistenceObject>>();
        try{
        // The varargs are read by position: shipments, shipment lines, orders, order lines. The
        // caller must pass them in this order.
        CollectionOfPersistenceObjects shipmentCollection = allCollectionsList[0];
        CollectionOfPersistenceObjects shipmentLineCollection = allCollectionsList[1];
        CollectionOfPersistenceObjects orderCollection = allCollectionsList[2];
        CollectionOfPersistenceObjects orderLineCollection = allCollectionsList[3];
        List<PersistenceObject> currShipLines = null;
        String key = null;
        if(!CommonUtilBean.isEmpty(shipmentCollection)){
            for(PersistenceObject shipmentPO : shipmentCollection){
                // Shipments with status "Updated" get no map entry, so neither they nor their
                // lines appear on the pick list.
                if("Updated".equals(shipmentPO.get("ShipmentStatus")))
                continue;
               // Every key starts with an empty list, so a shipment with no lines still prints its
               // header and divider.
               DeliveryPickListTuple deliveryPickListTuple = new DeliveryPickListTuple((String)shipmentPO.get("Id"),
                                                                                   (String)shipmentPO.get("RecordName"),"");
                printPickListMap.put(deliveryPickListTuple, new ArrayList<PersistenceObject>());
            }
            
        }
        if(!CommonUtilBean.isEmpty(shipmentLineCollection)){
            for(PersistenceObject shipmentLinePO : shipmentLineCollection){
                 key = (String)shipmentLinePO.get("__ORACO__Shipment_Id_c");
                 // A line is kept only if its shipment id finds a list created above. Lines of
                 // skipped "Updated" shipments or of unknown shipments get null here and are
                 // dropped.
                 currShipLines = printPickListMap.get(new DeliveryPickListTuple(key,null,null));
                 if(currShipLines == null)
                continue;
                 currShipLines.add(shipmentLinePO);
            }
            
        }
        
        }catch(Exception e){
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return printPickListMap;
    }

    public void printPaymentDetails() throws DocumentException, FileNotFoundException {
        
        // This overload passes a null event to printPaymentDetails.
        printPaymentDetails(null);
    }
    
}
