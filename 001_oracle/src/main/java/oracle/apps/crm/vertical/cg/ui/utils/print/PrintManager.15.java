package oracle.apps.crm.vertical.cg.ui.utils.print;

import com.itextpdf.text.Element;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.ui.datacontrol.AppointmentDataControl;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.util.Utility;

import org.json.JSONObject;

public class PrintManager extends AppointmentDataControl {
    private static ResourceBundle genresourceBundle;

    private final Class LOG_CLASS = this.getClass();

	/**
	 * Holds one invoice line's values as the strings read from storage; the total is stored as
	 * given and not computed from quantity and price.
	 */
	class InvoiceLine {
		private String _id;
		private String _productName;
		private String _quantity;
		private String _price;
		private String _currencyCode;
		private String _total;

		public InvoiceLine(String id, String productName, String quantity, String price, String currencyCode, String total) {
			_id = id;
			_productName = productName;
			_quantity = quantity;
			_price = price;
			_currencyCode = currencyCode;
			_total = total;
		}

		public String toString() {
			return "ID :" + _id +
					"    Product : " + _productName +
					"    Quantity : " + _quantity +
					"    Price : " + _price +
					"    Total : " + _total;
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

    private PaymentInformation populatePaymentInformation() {
        String paymentRecordNumber = "";
        String paymentDate = "";
        String accountId = "";
        String accountName = "";
        String accountAddress = "";
        String accountTaxId = "";

        String accountMobileInfo1 = "";
        String accountMobileInfo2 = "";
        String accountMobileInfo3 = "";
        String accountProdAssortId = "";
        String accountCustomerId = "";
        String accountTaxpayerName = "";
        String accountStoreType = "";

		String accountAddressLine1 = "";
		String accountAddressLine2 = "";
		String accountAddressLine3 = "";
		String accountAddressAttr3 = "";
		String accountCountry = "";
		String accountState = "";
		String accountCity = "";
		String accountPostalCode = "";
		String accountAddressNumber = "";

        String currencyCode = "";
        List<String> legalEntities = new ArrayList<String>();
        String currAccountId;

        ArrayList<String> queryNames = new ArrayList<String>();
        String isSummaryPrint = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.isSummaryPaymentPrint}");
        currAccountId = (String) AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");

        if("true".equals(isSummaryPrint)) {
            // The ByAccountId query reads the account id from page flow scope, so it must be set
            // before the fetches below.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.AccountId}", currAccountId);
            CommonLoggingUtils.logSevere(LOG_CLASS, "populatePaymentInformation()", "Print Payment Summary Flow");
            queryNames.add("ByAccountId");
        } else {
            queryNames.add("default");
        }

        // Both the payment detail and the payment lines are fetched with the same query name, so
        // in the summary flow they are filtered by the account id set into page flow scope above,
        // and otherwise by the default query; at most 500 rows (0 to 499) are read.
        fetchObjects("__ORACO__PaymentDSD_cDetail", queryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        fetchObjects("__ORACO__PaymentLineDSD_cMaster", queryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

        CollectionOfPersistenceObjects listOfPaymentDetailPO = (CollectionOfPersistenceObjects)super.get("__ORACO__PaymentDSD_cDetail");
        // Only the first payment detail record is used; the loop breaks after one pass, and on an
        // empty collection the fields keep their empty-string defaults.
        for (Iterator iterator = listOfPaymentDetailPO.iterator(); iterator.hasNext();) {
            PersistenceObject paymentDetailPO = (PersistenceObject)iterator.next();
            paymentRecordNumber = (String)paymentDetailPO.get("RecordName");
            paymentDate = (String)paymentDetailPO.get("__ORACO__PaymentDate_c");
            currencyCode = (String)paymentDetailPO.get("__ORACO__Currency_c");
            accountId = (String)paymentDetailPO.get("__ORACO__Account_Id_c");
            break;
        }

        // The account details are always taken from the inventory account
        accountId = (String) AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
        // The byPartyId query reads partyId from page flow scope, so it is set before fetching
        // OrganizationDetail.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.partyId}", accountId);

        queryNames.clear();
        queryNames.add("byPartyId");
        fetchObjects("OrganizationDetail", queryNames, 0, 1, null, TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        CollectionOfPersistenceObjects accountDetailPOs = (CollectionOfPersistenceObjects)super.get("OrganizationDetail");
        // At most one organization is fetched (rows 0 to 1); if several come back, the last one's
        // values win.
        for (PersistenceObject accountDetailPO : accountDetailPOs) {
            accountName = (String)accountDetailPO.get("PartyUniqueName");
            accountTaxId = (String)accountDetailPO.get("TaxpayerIdentificationNumber");
            accountMobileInfo1 = (String)accountDetailPO.get("OrganizationDEO___ORACO__MobilePrintoutInformation1_c");
            accountMobileInfo2 = (String)accountDetailPO.get("OrganizationDEO___ORACO__MobilePrintoutInformation2_c");
            accountMobileInfo3 = (String)accountDetailPO.get("OrganizationDEO___ORACO__MobilePrintoutInformation3_c");
            accountProdAssortId = (String)accountDetailPO.get("OrganizationDEO___ORACO__ProductAssortment_Id_c");
            accountCustomerId = (String)accountDetailPO.get("OrganizationDEO___ORACO__CustomerID_c");
            accountTaxpayerName = (String)accountDetailPO.get("OrganizationDEO___ORACO__TaxpayerName_c");
            accountStoreType = (String)accountDetailPO.get("OrganizationDEO___ORACO__StoreType_c_lov");


            // Each address field takes the first entry of PrimaryAddress; when PrimaryAddress is
            // null the field becomes an empty string, but an empty collection would fail on
            // get(0).
            accountAddress = (String) (accountDetailPO.get("PrimaryAddress") != null ? ((PersistenceObject)((CollectionOfPersistenceObjects)accountDetailPO.get("PrimaryAddress")).get(0)).get("FormattedAddress"):"");
            accountAddressLine1 = (String)(accountDetailPO.get("PrimaryAddress") != null ? ((PersistenceObject)((CollectionOfPersistenceObjects)accountDetailPO.get("PrimaryAddress")).get(0)).get("AddressLine1"):"");
            accountAddressLine2 = (String)(accountDetailPO.get("PrimaryAddress") != null ? ((PersistenceObject)((CollectionOfPersistenceObjects)accountDetailPO.get("PrimaryAddress")).get(0)).get("AddressLine2"):"");
            accountAddressLine3 = (String)(accountDetailPO.get("PrimaryAddress") != null ? ((PersistenceObject)((CollectionOfPersistenceObjects)accountDetailPO.get("PrimaryAddress")).get(0)).get("AddressLine3"):"");
            accountAddressAttr3 = (String)(accountDetailPO.get("PrimaryAddress") != null ? ((PersistenceObject)((CollectionOfPersistenceObjects)accountDetailPO.get("PrimaryAddress")).get(0)).get("AddressElementAttribute3"):"");
            accountCountry = (String)(accountDetailPO.get("PrimaryAddress") != null ? ((PersistenceObject)((CollectionOfPersistenceObjects)accountDetailPO.get("PrimaryAddress")).get(0)).get("Country"):"");
            accountState = (String)(accountDetailPO.get("PrimaryAddress") != null ? ((PersistenceObject)((CollectionOfPersistenceObjects)accountDetailPO.get("PrimaryAddress")).get(0)).get("State"):"");
            accountCity = (String)(accountDetailPO.get("PrimaryAddress") != null ? ((PersistenceObject)((CollectionOfPersistenceObjects)accountDetailPO.get("PrimaryAddress")).get(0)).get("City"):"");
            accountPostalCode = (String)(accountDetailPO.get("PrimaryAddress") != null ? ((PersistenceObject)((CollectionOfPersistenceObjects)accountDetailPO.get("PrimaryAddress")).get(0)).get("PostalCode"):"");
            accountAddressNumber = (String)(accountDetailPO.get("PrimaryAddress") != null ? ((PersistenceObject)((CollectionOfPersistenceObjects)accountDetailPO.get("PrimaryAddress")).get(0)).get("AddressNumber"):"");
        }

        CollectionOfPersistenceObjects listOfPaymentLinesPO = (CollectionOfPersistenceObjects)super.get("__ORACO__PaymentLineDSD_cMaster");
        for (PersistenceObject paymentLinesPO : listOfPaymentLinesPO) {
            String legalEntityId = (String)paymentLinesPO.get("__ORACO__LegalEntity_Id_c");
            // Builds the distinct list of legal entity ids in first-seen order; every line with a
            // null or empty id collapses into the single sentinel "-1000", added at most once.
            if(legalEntityId != null && !legalEntityId.equals("") && !legalEntities.contains(legalEntityId)) {
                legalEntities.add(legalEntityId);
            }
            else if((legalEntityId == null || legalEntityId.equals("") )&& !legalEntities.contains("-1000")) {
                legalEntities.add("-1000");
            }
        }

        return new PaymentInformation(paymentRecordNumber, paymentDate, accountName, accountAddress, accountTaxId,
                                        accountMobileInfo1, accountMobileInfo2, accountMobileInfo3, accountProdAssortId, accountCustomerId, accountTaxpayerName, accountStoreType,
										accountAddressLine1, accountAddressLine2, accountAddressLine3, accountAddressAttr3, accountCountry, accountState, accountCity, accountPostalCode, accountAddressNumber,
                                        currencyCode, legalEntities);
    }

    /**
     * Groups invoice payment lines by legal entity, one Invoice per distinct invoice id within
     * each entity. Entities with no invoice payment lines are left out of the map. Any throwable
     * is passed to rethrow$.
     */
    private Map<LegalEntity, List<Invoice>> populateLegalEntityToInvoiceMap(List<String> legalEntities) {
        try {
            Map<LegalEntity, List<Invoice>> legalEntityToInvoiceMap = new HashMap<LegalEntity, List<Invoice>>();
            CollectionOfPersistenceObjects listOfPaymentLinesPO = (CollectionOfPersistenceObjects) super.get("__ORACO__PaymentLineDSD_cMaster");

            for (String legalEntityId : legalEntities) {
                LegalEntity legalEntity = getLegalEntityDetails(legalEntityId);

                Map<String, Invoice> invoices = new HashMap<String, Invoice>();
                List<String> invoiceIds = new ArrayList<String>();
                for (PersistenceObject paymentLinesPO : listOfPaymentLinesPO) {
                    // A line with no legal entity id is grouped under the sentinel "-1000",
                    // matching the bucket populatePaymentInformation adds for such lines; changing
                    // one without the other leaves those lines unprinted.
                    String paymentLinelegalEntityId = (paymentLinesPO.get("__ORACO__LegalEntity_Id_c") != null && !((String)paymentLinesPO.get("__ORACO__LegalEntity_Id_c")).equals("")) ? (String)paymentLinesPO.get("__ORACO__LegalEntity_Id_c"):"-1000";
                    // Only lines paid against an invoice are printed; lines with any other PayFor
                    // value are skipped.
                    boolean isInvoicePayment = "ORA_ACO_PAYMENT_LINE_FOR_INV".equals((String)paymentLinesPO.get("__ORACO__PayFor_c"));

                    if(paymentLinelegalEntityId != null && paymentLinelegalEntityId.equalsIgnoreCase(legalEntityId) && isInvoicePayment) {
                        // The invoice id lives in the line's transient JSON under Trans_InvoiceId,
                        // not in a persisted field.
                        String mTransientData = (String)(paymentLinesPO.getTransientData());
                        JSONObject mTransientJson = Utility.readJsonFromString(mTransientData);
                        String invoiceId =  (String) mTransientJson.get("Trans_InvoiceId");

                        // A repeat invoice id adds this line's amount to the existing Invoice
                        // rather than fetching the invoice again.
                        if(invoiceIds.contains(invoiceId)) {
                            String paymentType = (String)paymentLinesPO.get("__ORACO__Type_c");
                            String amount = (String)paymentLinesPO.get("__ORACO__Amount_c");

                            Invoice updatedInvoice = invoices.get(invoiceId);
                            // Coupon payments also carry the coupon name, so they use the
                            // three-argument update.
                            if(paymentType.equals("ORA_ACO_PAYMENT_TYPE_COUP")){
                                String couponName = (String)paymentLinesPO.get("__ORACO__Coupon_c");
                                updatedInvoice.updatePaymentAmount(paymentType, amount, couponName);
                            }else{
                                updatedInvoice.updatePaymentAmount(paymentType, amount);
                            }
                            invoices.put(invoiceId, updatedInvoice);
                        }else {
                            Invoice invoice = createInvoice(invoiceId);

                            String paymentType = (String)paymentLinesPO.get("__ORACO__Type_c");
                            String amount = (String)paymentLinesPO.get("__ORACO__Amount_c");

                            if(paymentType.equals("ORA_ACO_PAYMENT_TYPE_COUP")){
                                String couponName = (String)paymentLinesPO.get("__ORACO__Coupon_c");
                                invoice.updatePaymentAmount(paymentType, amount, couponName);
                            }else{
                                invoice.updatePaymentAmount(paymentType, amount);
                            }

                            invoiceIds.add(invoiceId);
                            invoices.put(invoiceId, invoice);
                        }
                    }
                }
                // The map is keyed by LegalEntity objects, so distinct entities must produce
                // distinct keys for their invoices to stay separate.
                if(invoices.values().size() > 0) {
                    legalEntityToInvoiceMap.put(legalEntity, new ArrayList<Invoice>(invoices.values()));
                }
                // The collections are cleared after their values were copied into a new list, so
                // the stored list is unaffected.
                invoiceIds.clear();
                invoices.clear();
            }

            return legalEntityToInvoiceMap;
        } catch (Throwable t) {
            throw rethrow$(t);
        }
    }

    /**
     * The sentinel "-1000" gets an entity with empty name, tax id and address and no fetch.
     */
    private LegalEntity getLegalEntityDetails(String legalEntityId) {
        String legaLEntityName = "";
        String legalEntityTaxId = "";
        String legalEntityAddress = "";

        if(legalEntityId.equals("-1000")) {
            return new LegalEntity(legalEntityId, legaLEntityName, legalEntityTaxId, legalEntityAddress);
        }

        ArrayList<String> queryNames = new ArrayList<String>();
        queryNames.add("default");

        // The default LegalEntity detail query reads the id from itemKey in page flow scope, so it
        // is set first.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.itemKey}", legalEntityId);

        fetchObjects("__ORACO__LegalEntity_cDetail", queryNames, 0, 1, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

        CollectionOfPersistenceObjects listOfLegalEntityPO = (CollectionOfPersistenceObjects) super.get("__ORACO__LegalEntity_cDetail");

        // If no record is found the fields stay empty; with several, the last one wins.
        for (PersistenceObject legalEntityPO : listOfLegalEntityPO) {
            legaLEntityName = (String) legalEntityPO.get("RecordName");
            legalEntityTaxId = (String) legalEntityPO.get("__ORACO__LegalEntityTaxID_c");
            legalEntityAddress = (String) legalEntityPO.get("__ORACO__LegalEntityAddress_c");
        }

        return new LegalEntity(legalEntityId, legaLEntityName, legalEntityTaxId, legalEntityAddress);
    }

    /**
     * Loads one invoice header and its lines. The header query reads invoiceId from page flow
     * scope, which is set before both fetches.
     */
    private Invoice createInvoice(String invoiceId) {
		String invoiceNumber = "";
		String invoiceDate = "";
		String orderNumber = "";
		List<InvoiceLine> invoiceLines = new ArrayList<InvoiceLine>();
        String invoiceCurrency="";
        int totalQuantity = 0;

        ArrayList<String> queryNames = new ArrayList<String>();

        queryNames.add("invoiceIdQuery");
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.invoiceId}", invoiceId);

        fetchObjects("__ORACO__InvoiceDSD_cMaster", queryNames, 0, 1, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

        queryNames.clear();
        queryNames.add("default");

        // The line query runs with the default query name, so which lines it returns depends on
        // that query's binding rather than on invoiceId directly; up to 500 rows are read.
        fetchObjects("__ORACO__InvoiceLineDSD_cMaster", queryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));


        CollectionOfPersistenceObjects listOfInvoicePO = (CollectionOfPersistenceObjects)super.get("__ORACO__InvoiceDSD_cMaster");
        CollectionOfPersistenceObjects listOfInvoiceLinesPO = (CollectionOfPersistenceObjects)super.get("__ORACO__InvoiceLineDSD_cMaster");
		
		for (PersistenceObject invoicePO : listOfInvoicePO) {
			invoiceNumber = (String)invoicePO.get("RecordName");
			invoiceDate = (String)invoicePO.get("__ORACO__InvoiceDate_c");
			orderNumber = (String)invoicePO.get("__ORACO__OrderNumber_c");
			invoiceCurrency = (String)invoicePO.get("CurrencyCode");
		}

		for (PersistenceObject invoiceLinePO : listOfInvoiceLinesPO) {
			String id =  (String)invoiceLinePO.get("__ORACO__SKU_c");
			String productName = (String)invoiceLinePO.get("__ORACO__Product_c");
			String quantity = (String)invoiceLinePO.get("__ORACO__Quantity_c");
			String price = (String)invoiceLinePO.get("__ORACO__Price_c");
			String total = (String)invoiceLinePO.get("__ORACO__Total_c");
			String currencyCode = (String)invoiceLinePO.get("CurrencyCode");
            // Quantities must be whole-number strings; a null, empty or decimal value makes
            // Integer.valueOf throw. For example, lines of "3" and "2" give a total of 5.
            totalQuantity += Integer.valueOf(quantity);

			invoiceLines.add(new InvoiceLine(id, productName, quantity, price, currencyCode, total));
		}
		
		return new Invoice(invoiceNumber, invoiceDate, orderNumber, invoiceLines, totalQuantity, invoiceCurrency);
	}

    /**
     * Name, address and phone number are each added as one full-width row, followed by a divider
     * spanning the table's column count.
     */
    private PdfPTable getDCHeaderPDFTable(DistributionCentreHeader dcHeader) {
        PdfPTable dcHeaderTable = PrintUtils.getDefaultTable(1);

        PdfPCell headerCell = PrintUtils.getHeaderCell(1);
        headerCell.setPhrase(new Paragraph(dcHeader.getDistributionCentreName(), PrintConstants.FONT));
        dcHeaderTable.addCell(headerCell);

        headerCell.setPhrase(new Paragraph(dcHeader.getDistributionCentreAddress(), PrintConstants.FONT));
        dcHeaderTable.addCell(headerCell);

        headerCell.setPhrase(new Paragraph(dcHeader.getDistributionCentrePhoneNumber(), PrintConstants.FONT));
        dcHeaderTable.addCell(headerCell);

        dcHeaderTable.addCell(PrintUtils.getDividerCell(dcHeaderTable.getNumberOfColumns()));

        return dcHeaderTable;
    }

    // Creates and returns the table containing all the (for payment) header information
    // Structure of the table: Transaction date, DC Route Number, Salesperson Name, Territory Manager Name, AccountName, Address, Divider, Spacer.
    private PdfPTable getPaymentHeaderPDFTable(DistributionCentreHeader dcHeader, PaymentInformation paymentInformation) {
        PdfPTable paymentHeaderTable = PrintUtils.getDefaultTable(1);
        String currentTime;
        PdfPCell headerCell = PrintUtils.getHeaderCell(Element.ALIGN_LEFT);

        // The printed date is the time of printing, not the payment date.
        currentTime = PrintUtils.getTimeInStyle(new Date(), DateFormat.SHORT);
        headerCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.Date19") + ": " + currentTime, PrintConstants.FONT));
        paymentHeaderTable.addCell(headerCell);

        headerCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.RouteNumber") + ": "  + dcHeader.getRouteNumber(), PrintConstants.FONT));
        paymentHeaderTable.addCell(headerCell);

        headerCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "Header.SalesRep") + ": "  + dcHeader.getSalesPersonName(), PrintConstants.FONT));
        paymentHeaderTable.addCell(headerCell);

        headerCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.TerritoryManager.TerritoryManagerName") + ": "  + dcHeader.getTerritoryManagerName(), PrintConstants.FONT));
        paymentHeaderTable.addCell(headerCell);

        headerCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "Header.Account3") + ": " + paymentInformation.getAccount(), PrintConstants.FONT));
        paymentHeaderTable.addCell(headerCell);

        headerCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.Address.LegalEntityAddress") + ": " + paymentInformation.getAccountAddress(), PrintConstants.FONT));
        paymentHeaderTable.addCell(headerCell);

        // The divider is given a span of 4 even though the table has one column.
        paymentHeaderTable.addCell(PrintUtils.getDividerCell(4));
        paymentHeaderTable.addCell(PrintUtils.getspacerCell());

        return paymentHeaderTable;
    }

    private PdfPTable getLegalEntityHeaderTable(LegalEntity leHeader) {
        PdfPTable modifiedPDFTable = PrintUtils.getDefaultTable(1);

        PdfPCell headerCell = PrintUtils.getHeaderCell(1);
        // The "-1000" entity prints no name, tax id or address rows, only the divider and spacer.
        if(!leHeader.getLegalEntityId().equals("-1000")) {
            headerCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.LegalEntity6") + ": " + leHeader.getLegaLEntityName(), PrintConstants.FONT));
            modifiedPDFTable.addCell(headerCell);

            headerCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.TaxID1") + ": " + leHeader.getLegalEntityTaxId(), PrintConstants.FONT));
            modifiedPDFTable.addCell(headerCell);

            headerCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.Address.LegalEntityAddress") + ": " + leHeader.getLegalEntityAddress(), PrintConstants.FONT));
            modifiedPDFTable.addCell(headerCell);
        }

        modifiedPDFTable.addCell(PrintUtils.getDividerCell(4));
        modifiedPDFTable.addCell(PrintUtils.getspacerCell());

        return modifiedPDFTable;
    }

}
