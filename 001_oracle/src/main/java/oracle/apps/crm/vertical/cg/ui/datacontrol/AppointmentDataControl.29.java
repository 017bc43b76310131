package oracle.apps.crm.vertical.cg.ui.datacontrol;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.javax.faces.model.SelectItem;
import oracle.adfmf.util.XliffResourceBundle;
import oracle.apps.crm.vertical.cg.datacontrol.CGBaseDataControl;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.ui.bean.UserSettingsBean;

public class AppointmentDataControl extends CGBaseDataControl {

	private final Class LOG_CLASS = this.getClass();
	public static final ResourceBundle resourceBundle = XliffResourceBundle.getXliffResourceBundle("oracle.apps.crm.vertical.cg.resource.ConsumerGoodsMobileGenBundle");

	@Override
	public Integer getProductSpareCount(String productId) {
		return super.getProductSpareCount(productId);
	}

	@Override
	public String fetchRouteInventoryObjects() {
		return super.fetchRouteInventoryObjects();
	}

	@Override
	public String processActivityLocation() {
		return super.processActivityLocation();
	}

	@Override
	public void processRouteInventory(Boolean setShowVanInv) {
		super.processRouteInventory(setShowVanInv);
	}

	@Override
	public void processRouteInvTrans() {
		super.processRouteInvTrans();
	}

	@Override
	public void filterRouteInventory() {
		super.filterRouteInventory();
	}

	@Override
	public void fetchRouteInvTransType() {
		super.fetchRouteInvTransType();
	}

	@Override
	public void createRouteInventory(String routeId, String productId, String productName, String uom, Integer qty, String field) {
		super.createRouteInventory(routeId, productId, productName, uom, qty, field);
	}

	@Override
	public void updateVanInventoryCount(String productId, String productName, Integer qty, String field, String transactionType, Boolean isUpdateReqQty) {
		super.updateVanInventoryCount(productId, productName, qty, field, transactionType, isUpdateReqQty);
	}

	@Override
	public void copySignatureToAttachment(PersistenceObject pOrderPO, String objectName, Boolean pSetSignatureNull) {
		super.copySignatureToAttachment(pOrderPO, objectName, pSetSignatureNull);
	}

	@Override
	public void deleteReturnOrderItem(String rowKey) {
		super.deleteReturnOrderItem(rowKey);
	}

	@Override
	public void processReturnOrders() {
		super.processReturnOrders();
	}

	@Override
	protected void createRouteInvTrans(String routeId, String productId, Integer qty, String transactionType, Integer sellableQty) {
		super.createRouteInvTrans(routeId, productId, qty, transactionType, sellableQty);
	}

	@Override
	public String createInvoiceForShipment(HashMap<String, Integer> prodIdsAndQuantity, String shipmentId) {
		return super.createInvoiceForShipment(prodIdsAndQuantity, shipmentId);
	}

	@Override
	public String createInvoiceForOrder(HashMap<String, Integer> prodIdsAndQuantity, String orderId) {
		return super.createInvoiceForOrder(prodIdsAndQuantity, orderId);
	}

	@Override
	public void createContainerClassTxnRecords(String itemId) {
		super.createContainerClassTxnRecords(itemId);
	}

	/**
	 * Builds the payment summary shown on the page. It gathers invoices with their lines, orders
	 * with their lines, and payment lines for the account, and publishes the totals as page-flow
	 * values. Missing or blank amount fields count as zero, except where noted.
	 */
	public void fetchPaymentSummary() {
		final String LOG_METHOD = "fetchPaymentSummary()";
		CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
		TypeLibrary tlib = TypeLibrary.getInstance();
		ArrayList<String> queryNames = new ArrayList<String>();
		queryNames.add("getInvoiceByInvoiceDate");
		// Each fetch asks for rows 0 through 499, so records beyond that window are not counted in
		// these totals.
		fetchObjects("__ORACO__InvoiceDSD_cMaster", queryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
		CollectionOfPersistenceObjects invoiceCollection = (CollectionOfPersistenceObjects) super.get("__ORACO__InvoiceDSD_cMaster");
		// data structure to hold all the invoice lines of all invoices
		CollectionOfPersistenceObjects invoiceLineCollection = new CollectionOfPersistenceObjects(tlib.getTypeDefinition("__ORACO__InvoiceLineDSD_cMaster"));
		int invCnt = 0;
		Integer totalQty = new Integer(0);
		BigDecimal totalAmount = new BigDecimal(0);
		BigDecimal appliedDiscountAmt = new BigDecimal(0);
		BigDecimal netAmount = new BigDecimal(0);
		BigDecimal totalTax = BigDecimal.ZERO;
		if (null != invoiceCollection) {
			for (PersistenceObject invoiceMaster : invoiceCollection) {
				invCnt++;
				String invoiceId = (String) invoiceMaster.get("Id");
				ArrayList<String> queryNames2 = new ArrayList<String>();
				queryNames2.add("default");
				// The line query reads the invoice id from this page-flow value, so it must be set
				// before each fetch. After the loop it holds the last invoice's id.
				AdfmfJavaUtilities.setELValue("#{pageFlowScope.invoiceId}", invoiceId);
				// Fetching replaces what super.get returns for this type, so each invoice's lines
				// are copied into invoiceLineCollection before the next fetch overwrites them.
				fetchObjects("__ORACO__InvoiceLineDSD_cMaster", queryNames2, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
				CollectionOfPersistenceObjects curInvLineCollection = (CollectionOfPersistenceObjects) super.get("__ORACO__InvoiceLineDSD_cMaster");

				if (null != curInvLineCollection) {
					for (PersistenceObject invLineMaster : curInvLineCollection) {
						invoiceLineCollection.add(invLineMaster);
						String qtyStr = (String) invLineMaster.get("__ORACO__Quantity_c");
						if (null == qtyStr) {
							qtyStr = "0";// default 0 quantity if null
						}
						// A non-numeric quantity string throws NumberFormatException. Unlike the
						// tax fields, an empty quantity is not defaulted, so "" also throws.
						totalQty = totalQty + new Integer(qtyStr);
						String tax1Str = (String) invLineMaster.get("__ORACO__Tax1_c");
						if (null == tax1Str || "".equals(tax1Str)) {
							tax1Str = "0.00";// default null tax amt to zero
						}
						BigDecimal tax1Amt = new BigDecimal(tax1Str);
						String tax2Str = (String) invLineMaster.get("__ORACO__Tax2_c");
						if (null == tax2Str || "".equals(tax2Str)) {
							tax2Str = "0.00";
						}
						BigDecimal tax2Amt = new BigDecimal(tax2Str);
						String tax3Str = (String) invLineMaster.get("__ORACO__Tax3_c");
						if (null == tax3Str || "".equals(tax3Str)) {
							tax3Str = "0.00";
						}
						BigDecimal tax3Amt = new BigDecimal(tax3Str);
						String tax4Str = (String) invLineMaster.get("__ORACO__Tax4_c");
						if (null == tax4Str || "".equals(tax4Str)) {
							tax4Str = "0.00";
						}
						BigDecimal tax4Amt = new BigDecimal(tax4Str);
						String tax5Str = (String) invLineMaster.get("__ORACO__Tax5_c");
						if (null == tax5Str || "".equals(tax5Str)) {
							tax5Str = "0.00";
						}
						BigDecimal tax5Amt = new BigDecimal(tax5Str);
						String tax6Str = (String) invLineMaster.get("__ORACO__Tax6_c");
						if (null == tax6Str || "".equals(tax6Str)) {
							tax6Str = "0.00";
						}
						BigDecimal tax6Amt = new BigDecimal(tax6Str);
						String tax7Str = (String) invLineMaster.get("__ORACO__Tax7_c");
						if (null == tax7Str || "".equals(tax7Str)) {
							tax7Str = "0.00";
						}
						BigDecimal tax7Amt = new BigDecimal(tax7Str);
						String tax8Str = (String) invLineMaster.get("__ORACO__Tax8_c");
						if (null == tax8Str || "".equals(tax8Str)) {
							tax8Str = "0.00";
						}
						BigDecimal tax8Amt = new BigDecimal(tax8Str);
						String tax9Str = (String) invLineMaster.get("__ORACO__Tax9_c");
						if (null == tax9Str || "".equals(tax9Str)) {
							tax9Str = "0.00";
						}
						BigDecimal tax9Amt = new BigDecimal(tax9Str);
						String tax10Str = (String) invLineMaster.get("__ORACO__Tax10_c");
						if (null == tax10Str || "".equals(tax10Str)) {
							tax10Str = "0.00";
						}
						BigDecimal tax10Amt = new BigDecimal(tax10Str);
						totalTax = totalTax.add(tax1Amt); // exception will not be thrown
						totalTax = totalTax.add(tax2Amt); // exception will not be thrown
						totalTax = totalTax.add(tax3Amt); // exception will not be thrown
						totalTax = totalTax.add(tax4Amt); // exception will not be thrown
						totalTax = totalTax.add(tax5Amt); // exception will not be thrown
						totalTax = totalTax.add(tax6Amt); // exception will not be thrown
						totalTax = totalTax.add(tax7Amt); // exception will not be thrown
						totalTax = totalTax.add(tax8Amt); // exception will not be thrown
						totalTax = totalTax.add(tax9Amt); // exception will not be thrown
						totalTax = totalTax.add(tax10Amt); // exception will not be thrown
					}
				}
				// add the current invoice's discount and total amount to the totals
				String discountStr = "";
				String totalAmtStr = "";
				BigDecimal invDiscount = BigDecimal.ZERO;
				BigDecimal invTotalAmt = BigDecimal.ZERO;
				discountStr = (String) invoiceMaster.get("__ORACO__Discount_c");
				if (null == discountStr || "".equals(discountStr)) {
					discountStr = "0.00"; // default 0.00 discount if null
				}
				invDiscount = new BigDecimal(discountStr);
				totalAmtStr = (String) invoiceMaster.get("__ORACO__TotalAmount_c");
				if (null == totalAmtStr || "".equals(totalAmtStr)) {
					totalAmtStr = "0.00"; // default 0.00 total amount if null
				}
				invTotalAmt = new BigDecimal(totalAmtStr);
				totalAmount = totalAmount.add(invTotalAmt); // exception will not be thrown
				appliedDiscountAmt = appliedDiscountAmt.add(invDiscount); // exception will not be thrown
			}
			// The per-invoice fetch results are replaced by the lines of all invoices. This only
			// happens when invoices were returned at all.
			super.put("__ORACO__InvoiceLineDSD_cMaster", invoiceLineCollection);
		}
		// Fetch the order lines of all orders.
		queryNames = new ArrayList<String>();
		queryNames.add("searchByOrderDate");
		fetchObjects("__ORACO__OrderDSD_cMaster", queryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
		CollectionOfPersistenceObjects returnOrderCollection = (CollectionOfPersistenceObjects) super.get("__ORACO__OrderDSD_cMaster");
		CollectionOfPersistenceObjects orderLineCollection = new CollectionOfPersistenceObjects(tlib.getTypeDefinition("__ORACO__OrderLineDSD_cMaster"));
		int orderCnt = 0;
		if (null != returnOrderCollection) {
			for (PersistenceObject returnOrderMaster : returnOrderCollection) {
				orderCnt++;
				String orderId = (String) returnOrderMaster.get("Id");
				ArrayList<String> queryNames2 = new ArrayList<String>();
				queryNames2.add("default");
				// The same pattern as the invoices: the order id must be set before the line
				// fetch, and lines are gathered across all orders.
				AdfmfJavaUtilities.setELValue("#{pageFlowScope.orderId}", orderId);
				fetchObjects("__ORACO__OrderLineDSD_cMaster", queryNames2, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
				CollectionOfPersistenceObjects curRetOrderLineCollection = (CollectionOfPersistenceObjects) super.get("__ORACO__OrderLineDSD_cMaster");

				if (null != curRetOrderLineCollection) {
					for (PersistenceObject retOrderLineMaster : curRetOrderLineCollection) {
						orderLineCollection.add(retOrderLineMaster);
					}
				}
			}
			super.put("__ORACO__OrderLineDSD_cMaster", orderLineCollection);
		}
		// Fetch pay lines and total amount per pay for.
		String accountId = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.parentAccountId}");
		// Prefers the page-flow parent account and falls back to the application-scope inventory
		// account. The chosen id goes into pageFlowScope.AccountId, which the payment line query
		// then uses.
		if (null == accountId) {
			String parentAccountId = (String) AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
			AdfmfJavaUtilities.setELValue("#{pageFlowScope.AccountId}", parentAccountId);
		} else {
			AdfmfJavaUtilities.setELValue("#{pageFlowScope.AccountId}", accountId);
		}
		queryNames = new ArrayList<String>();
		// In demo mode no named query is passed, so the payment lines are not narrowed by account.
		if (!isDemoMode()) {
			queryNames.add("ByAccountId");
		}
		fetchObjects("__ORACO__PaymentLineDSD_cMaster", queryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

		CollectionOfPersistenceObjects paymentLineCollection = (CollectionOfPersistenceObjects) super.get("__ORACO__PaymentLineDSD_cMaster");
		BigDecimal cashAmount = new BigDecimal(0);
		BigDecimal checkAmount = new BigDecimal(0);
		BigDecimal creditLineAmount = new BigDecimal(0);
		BigDecimal creditCardAmount = new BigDecimal(0);
		BigDecimal elecTransAmount = new BigDecimal(0);
		BigDecimal popAmount = new BigDecimal(0);
		BigDecimal couponAmount = new BigDecimal(0);
		BigDecimal storeCreditAmount = new BigDecimal(0);
		BigDecimal totalPayment = new BigDecimal(0);
		ArrayList<SelectItem> payForList = new ArrayList<SelectItem>();
		ArrayList<String> payForIdList = new ArrayList<String>();
		HashMap<String, BigDecimal> payForAmount = new HashMap<String, BigDecimal>();
		if (null != paymentLineCollection) {
			for (PersistenceObject paymentLineMaster : paymentLineCollection) {
				String payFor = (String) paymentLineMaster.get("__ORACO__PayFor_c");
				String idStr = null;
				if ("ORA_ACO_PAYMENT_LINE_FOR_INV".equals(payFor)) {
					idStr = "INV_" + (String) paymentLineMaster.get("__ORACO__PayToInvoice_c");
				}
				if ("ORA_ACO_PAYMENT_LINE_FOR_CR".equals(payFor)) {
					idStr = "CR_" + (String) paymentLineMaster.get("__ORACO__PayToCreditLine_c");
				}

				String currentAmtStr = (String) paymentLineMaster.get("__ORACO__Amount_c");
				// Only null is defaulted here. An empty amount string makes new BigDecimal throw
				// NumberFormatException.
				if (null == currentAmtStr) {
					currentAmtStr = "0";// default 0 amount if null
				}
				BigDecimal currentAmount = new BigDecimal(currentAmtStr);

				String paymentType = (String) paymentLineMaster.get("__ORACO__Type_c");
				// Lines with the same idStr are summed into one payFor entry. Invoice entries are
				// put at the front of the list and credit lines at the back, so invoices come
				// first in reverse order of first appearance. When a line is for neither kind,
				// idStr stays null, and all such lines share one null key and its amount.
				if (!payForIdList.contains(idStr)) {
					payForAmount.put(idStr, currentAmount);
					if ("ORA_ACO_PAYMENT_LINE_FOR_INV".equals(payFor)) {
						payForIdList.add(0, idStr);
					} else {
						payForIdList.add(idStr);
					}
				}

				else {
					// This relies on payForAmount already holding idStr, which the contains check
					// on payForIdList guarantees, since both are only filled together.
					BigDecimal newCurrentAmount = (currentAmount).add(payForAmount.get(idStr));
					payForAmount.put(idStr, newCurrentAmount);
				}
				totalPayment = totalPayment.add(currentAmount);
				// A switch on a String throws NullPointerException when __ORACO__Type_c is null,
				// so every payment line must carry a type. Unknown types still count toward
				// totalPayment above but fall into no per-type bucket.
				switch (paymentType) {
				case "ORA_ACO_PAYMENT_TYPE_CASH":
					cashAmount = cashAmount.add(currentAmount);
					break;
				case "ORA_ACO_PAYMENT_TYPE_CHECK":
					checkAmount = checkAmount.add(currentAmount);
					break;
				case "ORA_ACO_PAYMENT_TYPE_CRLINE":
					creditLineAmount = creditLineAmount.add(currentAmount);
					break;
				case "ORA_ACO_PAYMENT_TYPE_CRCARD":
					creditCardAmount = creditCardAmount.add(currentAmount);
					break;
				case "ORA_ACO_PAYMENT_TYPE_ET":
					elecTransAmount = elecTransAmount.add(currentAmount);
					break;
				case "ORA_ACO_PAYMENT_TYPE_POP":
					popAmount = popAmount.add(currentAmount);
					break;
				case "ORA_ACO_PAYMENT_TYPE_COUP":
					couponAmount = couponAmount.add(currentAmount);
					break;
				case "ORA_ACO_PAYMENT_TYPE_STORECR":
					storeCreditAmount = storeCreditAmount.add(currentAmount);
					break;
				default:
					break;
				}
			}
			for (String idStr : payForIdList) {
				String label = null;
				if (idStr.startsWith("INV_")) {
					// Keeps ten characters that end two before the end of the id. An id
					// "INV_ABCDEFGHIJKLMN" (18 chars) gives substring(6, 16), "CDEFGHIJKL". An id
					// under twelve characters in total makes the start index negative and throws
					// StringIndexOutOfBoundsException.
					label = resourceBundle.getString("OLabel.Invoice3") + " " + idStr.substring(idStr.length() - 12, idStr.length() - 2);
				}
				if (idStr.startsWith("CR_")) {
					label = resourceBundle.getString("OLabel.CreditLine") + " " + idStr;
				}
				SelectItem si = new SelectItem(payForAmount.get(idStr), label);
				payForList.add(si);
			}
		}

		// netAmount is the sum of the invoice totals as stored. totalAmount becomes that sum minus
		// all line taxes, for example invoice totals of 110.00 with taxes of 10.00 give a net of
		// 110.00 and a total of 100.00. Discounts are reported separately and are not subtracted.
		netAmount = totalAmount; // exception will not be thrown
		totalAmount = totalAmount.subtract(totalTax); // exception will not be thrown
		AdfmfJavaUtilities.setELValue("#{pageFlowScope.totalItems}", totalQty);
		AdfmfJavaUtilities.setELValue("#{pageFlowScope.totalAmount}", totalAmount);
		AdfmfJavaUtilities.setELValue("#{pageFlowScope.appliedDiscountAmt}", appliedDiscountAmt);
		AdfmfJavaUtilities.setELValue("#{pageFlowScope.netAmount}", netAmount);
		AdfmfJavaUtilities.setELValue("#{pageFlowScope.totalTax}", totalTax);
		AdfmfJavaUtilities.setELValue("#{pageFlowScope.cashAmount}", cashAmount);
		AdfmfJavaUtilities.setELValue("#{pageFlowScope.checkAmount}", checkAmount);
		AdfmfJavaUtilities.setELValue("#{pageFlowScope.creditLineAmount}", creditLineAmount);
		AdfmfJavaUtilities.setELValue("#{pageFlowScope.creditCardAmount}", creditCardAmount);
		AdfmfJavaUtilities.setELValue("#{pageFlowScope.elecTransAmount}", elecTransAmount);
		AdfmfJavaUtilities.setELValue("#{pageFlowScope.popAmount}", popAmount);
		AdfmfJavaUtilities.setELValue("#{pageFlowScope.couponAmount}", couponAmount);
		AdfmfJavaUtilities.setELValue("#{pageFlowScope.storeCreditAmount}", storeCreditAmount);
		AdfmfJavaUtilities.setELValue("#{pageFlowScope.paySummaryPayForList}", payForList);
		AdfmfJavaUtilities.setELValue("#{pageFlowScope.totalPayment}", totalPayment);
		String accountName = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.AccountName}");
		AdfmfJavaUtilities.setELValue("#{applicationScope.storeManager}", accountName);
		String privacyPolicy = "";
		UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();
		String userProfileOptions = (String) userSettingsBean.get("ProfileOptions");
		if (userProfileOptions != null) {
			if (userProfileOptions.contains("__ORACO__PRIVACY_POLICY")) {
				// The value runs from just after "__ORACO__PRIVACY_POLICY:" up to the next ";". If
				// that ";" is missing, endIndex is -1 and substring throws. The contains check
				// only tests the key without the colon, so a key lacking its colon also makes
				// beginIndex -1.
				int beginIndex = userProfileOptions.indexOf("__ORACO__PRIVACY_POLICY:");
				int endIndex = userProfileOptions.indexOf(";", beginIndex);
				privacyPolicy = userProfileOptions.substring(beginIndex + "__ORACO__PRIVACY_POLICY:".length(), endIndex);
				AdfmfJavaUtilities.setELValue("#{applicationScope.privacyPolicy}", privacyPolicy);
			}
		}
		CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
	}

	/**
	 * Copies the captured signature onto every payment fetched for the current account, then
	 * clears the signature and signed date from application scope.
	 */
	public void saveSignatureToPayments() {
		final String LOG_METHOD = "saveSignatureToPayments()";
		CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
		String accountId = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.parentAccountId}");
		if (null == accountId) {
			String parentAccountId = (String) AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
			AdfmfJavaUtilities.setELValue("#{pageFlowScope.AccountId}", parentAccountId);
		} else {
			AdfmfJavaUtilities.setELValue("#{pageFlowScope.AccountId}", accountId);
		}
		ArrayList<String> queryNames = new ArrayList<String>();
		if (!isDemoMode()) {
			queryNames.add("default");
		}
		fetchObjects("__ORACO__PaymentDSD_cMaster", queryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

		CollectionOfPersistenceObjects paymentCollection = (CollectionOfPersistenceObjects) super.get("__ORACO__PaymentDSD_cMaster");
		if (null != paymentCollection) {
			for (PersistenceObject paymentMaster : paymentCollection) {
				// Each payment gets the current signature. Passing FALSE leaves the signature in
				// place, so it can be copied again to every payment. It is cleared from
				// application scope only after the loop.
				copySignatureToAttachment(paymentMaster, "Payment", Boolean.FALSE);
			}
		}
		AdfmfJavaUtilities.setELValue("#{applicationScope.Signature}", null);
		AdfmfJavaUtilities.setELValue("#{applicationScope.signedDate}", null);
		CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
	}

	/**
	 * Trims the cached rows of shapedType to at most three for an infolet display. A missing or
	 * empty collection is left untouched.
	 */
	public void filterForInfolet(String shapedType) {
		final String LOG_METHOD = "filterForInfolet()";
		CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
		// Any failure is logged and swallowed, so callers never see an exception and the shaped
		// type may stay partly trimmed.
		try {
			CollectionOfPersistenceObjects currentObjRows = (CollectionOfPersistenceObjects) super.get(shapedType);
			if ((null == currentObjRows) || (currentObjRows.isEmpty())) {
				return;
			}
			CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "Initial rowCount: " + currentObjRows.size());
			int curSize = currentObjRows.size();
			// Truncates the collection to its first three rows. It always removes index 3, because
			// each removal shifts the later rows down. With 7 rows, curSize is 7 and the loop runs
			// 4 times, leaving rows 0 to 2. Collections of three rows or fewer are left as they
			// are.
			for (int i = 3; i < curSize; i++) {
				// curSize is read before the loop because size() shrinks with each removal.
				currentObjRows.remove(3);
				CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "Removing row ... " + i);
			}
			super.put(shapedType, currentObjRows);
			CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "Final rowCount: " + currentObjRows.size());
		} catch (Exception e) {
			CommonLoggingUtils.logSevere(this.getClass(), LOG_METHOD, e);
		}
		CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
	}
}
