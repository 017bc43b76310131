package oracle.apps.crm.vertical.cg.ui.utils.print;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import oracle.apps.crm.vertical.cg.ui.bean.__ORACO__OrderDSD_c.__ORACO__OrderDSD_cBean;
import oracle.apps.crm.vertical.cg.ui.datacontrol.AppointmentDataControl;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.DateUtils;

/**
 * Holds the value classes a print layout is built from: invoices with their lines, legal entities,
 * payment summaries and credit lines. Amounts are kept as BigDecimal, and each amount field starts
 * at zero rather than null.
 */
public class PrintManager extends AppointmentDataControl {
    class InvoiceLine {
        private String _id;
        private String _productName;
        private String _quantity;
        private String _price;
        private String _currencyCode;
        private String _total;

        public InvoiceLine(String id, String productName, String quantity,
                           String price, String currencyCode, String total) {
            super();
            _id = id;
            _productName = productName;
            _quantity = quantity;
            _price = price;
            _currencyCode = currencyCode;
            _total = total;
        }

        @Override
        public String toString() {
            // The currency code is not included in this debug text.
            return "ID :" + _id + "    Product : " + _productName +
                "    Quantity : " + _quantity + "    Price : " + _price +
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

    class Invoice {
        private String _invoiceNumber;
        private String _invoiceDate;
        private String _orderNumber;
        /**
         * The constructor replaces this list, so if null is passed in, toString will throw.
         */
        private List<InvoiceLine> _invoiceLines = new ArrayList<InvoiceLine>();
        private Map<String, BigDecimal> _couponsMap =
            new HashMap<String, BigDecimal>();
        private BigDecimal _cashAmount = BigDecimal.ZERO;
        private BigDecimal _proofOfPurchaseAmount = BigDecimal.ZERO;
        private BigDecimal _electronicPaymentAmount = BigDecimal.ZERO;
        private BigDecimal _creditCardAmount = BigDecimal.ZERO;
        private BigDecimal _checkAmount = BigDecimal.ZERO;
        private BigDecimal _creditLineAmount = BigDecimal.ZERO;
        private BigDecimal _storeCreditAmount = BigDecimal.ZERO;
        private int _totalQuantity = 0;
        private String _currencyCode; 

        public Invoice(String invoiceNumber, String invoiceDate,
                       String orderNumber, List<InvoiceLine> invoiceLines,
                       int totalQuantity,String currencyCode) {
            super();
            _invoiceNumber = invoiceNumber;
            _invoiceDate = invoiceDate;
            _orderNumber = orderNumber;
            _invoiceLines = invoiceLines;
            _totalQuantity = totalQuantity;
            _currencyCode = currencyCode;
        }

        @Override
        public int hashCode() {
            // hashCode stays identity based while equals compares invoice numbers, so two Invoice
            // objects with the same number can still sit as separate entries in a HashSet or
            // HashMap.
            return super.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            // Two invoices are equal when their invoice numbers match, so _invoiceNumber must not
            // be null on the receiving object or this throws a NullPointerException.
            if (obj != null && obj instanceof Invoice)
                return this._invoiceNumber.equals(((Invoice)obj)._invoiceNumber);
            return false;
        }


        void setCashAmount(BigDecimal _cashAmount) {
            this._cashAmount = _cashAmount;
        }

        BigDecimal getCashAmount() {
            return _cashAmount;
        }

        void setProofOfPurchaseAmount(BigDecimal _proofOfPurchaseAmount) {
            this._proofOfPurchaseAmount = _proofOfPurchaseAmount;
        }

        BigDecimal getProofOfPurchaseAmount() {
            return _proofOfPurchaseAmount;
        }

        void setElectronicPaymentAmount(BigDecimal _electronicPaymentAmount) {
            this._electronicPaymentAmount = _electronicPaymentAmount;
        }

        BigDecimal getElectronicPaymentAmount() {
            return _electronicPaymentAmount;
        }

        void setCreditCardAmount(BigDecimal _creditCardAmount) {
            this._creditCardAmount = _creditCardAmount;
        }

        BigDecimal getCreditCardAmount() {
            return _creditCardAmount;
        }

        void setCheckAmount(BigDecimal _checkAmount) {
            this._checkAmount = _checkAmount;
        }

        BigDecimal getCheckAmount() {
            return _checkAmount;
        }

        void setCreditLineAmount(BigDecimal _creditLineAmount) {
            this._creditLineAmount = _creditLineAmount;
        }

        BigDecimal getCreditLineAmount() {
            return _creditLineAmount;
        }

        void setStoreCreditAmount(BigDecimal _storeCreditAmount) {
            this._storeCreditAmount = _storeCreditAmount;
        }

        BigDecimal getStoreCreditAmount() {
            return _storeCreditAmount;
        }

        /**
         * Adds amountStr to the bucket chosen by paymentType. Payment types other than the seven
         * listed are ignored, yet the method still returns true, so the result does not tell
         * whether anything was recorded.
         */
        boolean updatePaymentAmount(String paymentType, String amountStr) {
            // new BigDecimal throws NumberFormatException for non-numeric text and
            // NullPointerException for null, and this happens before any bucket changes. A
            // paymentType of null fails at the first equals call.
            BigDecimal amount = new BigDecimal(amountStr);

            if (paymentType.equals("ORA_ACO_PAYMENT_TYPE_CASH")) {
                setCashAmount(getCashAmount().add(amount));
            } else if (paymentType.equals("ORA_ACO_PAYMENT_TYPE_CHECK")) {
                setCheckAmount(getCheckAmount().add(amount));
            } else if (paymentType.equals("ORA_ACO_PAYMENT_TYPE_POP")) {
                setProofOfPurchaseAmount(getProofOfPurchaseAmount().add(amount));
            } else if (paymentType.equals("ORA_ACO_PAYMENT_TYPE_ET")) {
                setElectronicPaymentAmount(getElectronicPaymentAmount().add(amount));
            } else if (paymentType.equals("ORA_ACO_PAYMENT_TYPE_CRLINE")) {
                setCreditLineAmount(getCreditLineAmount().add(amount));
            } else if (paymentType.equals("ORA_ACO_PAYMENT_TYPE_CRCARD")) {
                setCreditCardAmount(getCreditCardAmount().add(amount));
            } else if (paymentType.equals("ORA_ACO_PAYMENT_TYPE_STORECR")) {
                setStoreCreditAmount(getStoreCreditAmount().add(amount));
            }

            return true;
        }

        /**
         * Coupon payments are totalled per coupon name, apart from the payment-type buckets. For
         * example, paying 2.50 and then 1.25 against the same coupon leaves 3.75 under that name.
         */
        private void updatePaymentAmount(String paymentType,
                                            String amountStr,
                                            String couponName) {
            BigDecimal amount = new BigDecimal(amountStr);
            
            // A null couponName is a valid HashMap key, so null names are summed together under a
            // single entry.
            if (_couponsMap.containsKey(couponName)) {
                _couponsMap.put(couponName,
                                _couponsMap.get(couponName).add(amount));
            } else {
                _couponsMap.put(couponName, amount);
            }
        }


        void setTotalQuantity(int _totalQuantity) {
            this._totalQuantity = _totalQuantity;
        }

        int getTotalQuantity() {
            return _totalQuantity;
        }

        @Override
        public String toString() {
            String header =
                "Invoice Number : " + _invoiceNumber + "\nInvoice Date : " +
                _invoiceDate + "\nOrder Numbr : " + _orderNumber + "\n";
            String details = "";
            for (InvoiceLine invoiceLine : _invoiceLines) {
                details = details + invoiceLine.toString();
                details = details + "\n";
            }
            return header + details;
        }

        String getInvoiceNumber() {
            return _invoiceNumber;
        }

        /**
         * The stored date is expected as yyyy-MM-dd and is shown in the user's date format. If it
         * cannot be parsed, the raw stored text is returned so printing continues.
         */
        String getInvoiceDate() {
            try {
            String invoiceDate =
                DateUtils.convertDateString(_invoiceDate, "yyyy-MM-dd",
                                            CommonUtilBean.getUserDateFormat());
            return invoiceDate;
            } catch (ParseException pe) {
                return _invoiceDate;
            }
        }

        String getOrderNumber() {
            // The printed order number comes from the order bean's derivation of _orderNumber, not
            // the raw value.
            return (String) __ORACO__OrderDSD_cBean.getDerivedOrderNumber(_orderNumber);
        }

        /**
         * Returns the live list given to the constructor. Changes made through it also change the
         * invoice.
         */
        List<InvoiceLine> getInvoiceLines() {
            return _invoiceLines;
        }

        Map<String, BigDecimal> getCouponsMap() {
            return _couponsMap;
        }

        String getCurrencyCode() {
            return _currencyCode;
        }
    }

    class LegalEntity {
        private String _legalEntityId;
        private String _legaLEntityName;
        private String _legalEntityTaxId;
        private String _legalEntityAddress;

        LegalEntity(String legalEntityId, String legaLEntityName,
                    String legalEntityTaxId, String legalEntityAddress) {
            super();
            _legalEntityId = legalEntityId;
            _legaLEntityName = legaLEntityName;
            _legalEntityTaxId = legalEntityTaxId;
            _legalEntityAddress = legalEntityAddress;
        }

        @Override
        public String toString() {
            return "Legal Entity ID : " + _legalEntityId +
                "\nLegal Entity Name : " + _legaLEntityName +
                "\nLegal Entity Tax : " + _legalEntityTaxId +
                "\nLegal Entity Address : " + _legalEntityAddress + "\n";
        }

        String getLegalEntityId() {
            return _legalEntityId;
        }

        String getLegaLEntityName() {
            return _legaLEntityName;
        }

        String getLegalEntityTaxId() {
            return _legalEntityTaxId;
        }

        String getLegalEntityAddress() {
            return _legalEntityAddress;
        }
    }

    /**
     * Per-currency totals for each payment method. Amount getters round to 2 decimals half up, for
     * example 10.005 becomes 10.01 and 10.004 becomes 10.00.
     */
    class PaymentSummary {
        private BigDecimal _totalCash = BigDecimal.ZERO;
        private BigDecimal _totalProofOfPurchase = BigDecimal.ZERO;
        private BigDecimal _totalElectronicTransfer = BigDecimal.ZERO;
        private BigDecimal _totalCreditCardTransaction = BigDecimal.ZERO;
        private BigDecimal _totalChecks = BigDecimal.ZERO;
        private BigDecimal _totalCredits = BigDecimal.ZERO;
        private BigDecimal _storeCredits = BigDecimal.ZERO;
        private BigDecimal _totalCouponAmt = BigDecimal.ZERO;
        private Map<String, BigDecimal> _couponsMap =
            new HashMap<String, BigDecimal>();
        private String _currencyCode; 

        PaymentSummary(BigDecimal _totalCash,
                       BigDecimal _totalProofOfPurchase,
                       BigDecimal _totalElectronicTransfer,
                       BigDecimal _totalCreditCardTransaction,
                       BigDecimal _totalChecks, BigDecimal _totalCredits,
                       BigDecimal _totalStoreCredits,
                       Map<String, BigDecimal> _couponsMap,String _currencyCode) {
            super();
            this._totalCash = _totalCash;
            this._totalProofOfPurchase = _totalProofOfPurchase;
            this._totalElectronicTransfer = _totalElectronicTransfer;
            this._totalCreditCardTransaction = _totalCreditCardTransaction;
            this._totalChecks = _totalChecks;
            this._totalCredits = _totalCredits;
            this._storeCredits = _totalStoreCredits;
            // The caller's map is kept as given, not copied. A null map is accepted and reads as
            // no coupons used.
            this._couponsMap = _couponsMap;
            this._currencyCode = _currencyCode;
        }

        /**
         * Proof of purchase, credit card, credit line and coupon amount keep their zero defaults
         * here. The coupon map stays empty, so isCouponsUsed is false.
         */
        PaymentSummary(BigDecimal _totalCash,
                       BigDecimal _totalElectronicTransfer,
                       BigDecimal _totalChecks,
                       BigDecimal _totalStoreCredits,String _currencyCode) {
            super();
            this._totalCash = _totalCash;
            this._totalElectronicTransfer = _totalElectronicTransfer;
            this._totalChecks = _totalChecks;
            this._currencyCode = _currencyCode;
            this._storeCredits = _totalStoreCredits;
        }

        /**
         * This constructor takes a single coupon total in place of a per-coupon map. The map is
         * left empty, so isCouponAmtAvail, not isCouponsUsed, tells whether coupons apply.
         */
        PaymentSummary(BigDecimal _totalCash,
                              BigDecimal _totalProofOfPurchase,
                              BigDecimal _totalElectronicTransfer,
                              BigDecimal _totalCreditCardTransaction,
                              BigDecimal _totalChecks,
                              BigDecimal _totalCredits,
                              BigDecimal _totalStoreCredits,
                              BigDecimal _totalCouponAmt,String _currencyCode) {
            super();
            this._totalCash = _totalCash;
            this._totalProofOfPurchase = _totalProofOfPurchase;
            this._totalElectronicTransfer = _totalElectronicTransfer;
            this._totalCreditCardTransaction = _totalCreditCardTransaction;
            this._totalChecks = _totalChecks;
            this._totalCredits = _totalCredits;
            this._storeCredits = _totalStoreCredits;
            this._totalCouponAmt = _totalCouponAmt;
            this._currencyCode = _currencyCode;
        }
        void setTotalCash(BigDecimal _totalCash) {
            this._totalCash = _totalCash;
        }

        BigDecimal getTotalCash() {
            return _totalCash.setScale(2,BigDecimal.ROUND_HALF_UP);
        }

        void setTotalProofOfPurchase(BigDecimal _totalProofOfPurchase) {
            this._totalProofOfPurchase = _totalProofOfPurchase;
        }

        BigDecimal getTotalProofOfPurchase() {
            return _totalProofOfPurchase.setScale(2,BigDecimal.ROUND_HALF_UP);
        }

        void setTotalElectronicTransfer(BigDecimal _totalElectronicTransfer) {
            this._totalElectronicTransfer = _totalElectronicTransfer;
        }

        BigDecimal getTotalElectronicTransfer() {
            return _totalElectronicTransfer.setScale(2,BigDecimal.ROUND_HALF_UP);
        }

        void setTotalCreditCardTransaction(BigDecimal _totalCreditCardTransaction) {
            this._totalCreditCardTransaction = _totalCreditCardTransaction;
        }

        BigDecimal getTotalCreditCardTransaction() {
            return _totalCreditCardTransaction.setScale(2,BigDecimal.ROUND_HALF_UP);
        }

        void setTotalChecks(BigDecimal _totalChecks) {
            this._totalChecks = _totalChecks;
        }

        BigDecimal getTotalChecks() {
            return _totalChecks.setScale(2,BigDecimal.ROUND_HALF_UP);
        }

        BigDecimal getTotalCouponAmt() {
            return _totalCouponAmt.setScale(2,BigDecimal.ROUND_HALF_UP);
        }

        void setTotalCredits(BigDecimal _totalCredits) {
            this._totalCredits = _totalCredits;
        }

        BigDecimal getTotalCredits() {
            return _totalCredits.setScale(2,BigDecimal.ROUND_HALF_UP);
        }

        void setStoreCredits(BigDecimal _storeCredits) {
            this._storeCredits = _storeCredits;
        }

        /**
         * Store credits are returned unrounded, unlike the other totals.
         */
        BigDecimal getStoreCredits() {
            return _storeCredits;
        }

        void setCouponsMap(Map<String, BigDecimal> _couponsMap) {
            this._couponsMap = _couponsMap;
        }

        Map<String, BigDecimal> getCouponsMap() {
            return _couponsMap;
        }

        String getCurrencyCode() {
            return _currencyCode;
        }

        /**
         * Null and empty maps both count as no coupons.
         */
        boolean isCouponsUsed() {
            return (_couponsMap != null && _couponsMap.size() > 0);
        }

        boolean isCouponAmtAvail() {
            return (_totalCouponAmt.compareTo(BigDecimal.ZERO) > 0);
        }

        /**
         * The "used" checks only count strictly positive totals, so zero or negative totals hide
         * that payment method. Each check throws if its total was set to null.
         */
        boolean isCashUsed() {
            return (_totalCash.compareTo(BigDecimal.ZERO) > 0);
        }

        boolean isProofOfPurchaseUsed() {
            return (_totalProofOfPurchase.compareTo(BigDecimal.ZERO) > 0);
        }

        boolean isElectronicTransferUsed() {
            return (_totalElectronicTransfer.compareTo(BigDecimal.ZERO) > 0);
        }

        boolean isCreditCardUsed() {
            return (_totalCreditCardTransaction.compareTo(BigDecimal.ZERO) >
                    0);
        }

        boolean isChecksUsed() {
            return (_totalChecks.compareTo(BigDecimal.ZERO) > 0);
        }

        boolean isCreditsUsed() {
            return (_totalCredits.compareTo(BigDecimal.ZERO) > 0);
        }

        boolean isStoreCreditsUsed() {
            return (_storeCredits.compareTo(BigDecimal.ZERO) > 0);
        }

    }

    /**
     * Collects payments made against one credit line. Only cash, check, electronic transfer and
     * store credit are recorded by type, and every amount is also summed per credit note.
     */
    private class CreditLine {
        private String _creditLineNumber;
        private Map<String, BigDecimal> _creditNotesMap =
            new HashMap<String, BigDecimal>();
        //_creditNotesMap stores the credit note name vs the payment amount
        private BigDecimal _cashAmount = BigDecimal.ZERO;
        private BigDecimal _electronicPaymentAmount = BigDecimal.ZERO;
        private BigDecimal _checkAmount = BigDecimal.ZERO;
        private BigDecimal _storeCreditAmount = BigDecimal.ZERO;

        private CreditLine(String creditLineNumber) {
            super();
            _creditLineNumber = creditLineNumber;
        }

        private String getCreditLineNumber() {
            return _creditLineNumber;
        }

        private Map<String, BigDecimal> getCreditNotesMap() {
            return _creditNotesMap;
        }

        private void setCashAmount(BigDecimal _cashAmount) {
            this._cashAmount = _cashAmount;
        }

        private BigDecimal getCashAmount() {
            return _cashAmount;
        }

        private void setElectronicPaymentAmount(BigDecimal _electronicPaymentAmount) {
            this._electronicPaymentAmount = _electronicPaymentAmount;
        }

        private BigDecimal getElectronicPaymentAmount() {
            return _electronicPaymentAmount;
        }

        private void setCheckAmount(BigDecimal _checkAmount) {
            this._checkAmount = _checkAmount;
        }

        private BigDecimal getCheckAmount() {
            return _checkAmount;
        }

        private void setStoreCreditAmount(BigDecimal _storeCreditAmount) {
            this._storeCreditAmount = _storeCreditAmount;
        }

        private BigDecimal getStoreCreditAmount() {
            return _storeCreditAmount;
        }

        /**
         * The credit note total is updated even when paymentType matches none of the four buckets,
         * so the note totals can be larger than the sum of the type buckets.
         */
        private boolean updatePaymentAmount(String paymentType,
                                            String amountStr,
                                            String creditNote) {
            BigDecimal amount = new BigDecimal(amountStr);

            if (paymentType.equals("ORA_ACO_PAYMENT_TYPE_CASH")) {
                setCashAmount(getCashAmount().add(amount));
            } else if (paymentType.equals("ORA_ACO_PAYMENT_TYPE_CHECK")) {
                setCheckAmount(getCheckAmount().add(amount));
            }  else if (paymentType.equals("ORA_ACO_PAYMENT_TYPE_ET")) {
                setElectronicPaymentAmount(getElectronicPaymentAmount().add(amount));
            } else if (paymentType.equals("ORA_ACO_PAYMENT_TYPE_STORECR")) {
                setStoreCreditAmount(getStoreCreditAmount().add(amount));
            }

            // Same per-key summing as the invoice coupons, for example 5 and then 3 against note A
            // gives 8. A null note name is totalled as its own entry.
            if (_creditNotesMap.containsKey(creditNote)) {
                _creditNotesMap.put(creditNote,
                                _creditNotesMap.get(creditNote).add(amount));
            } else {
                _creditNotesMap.put(creditNote, amount);
            }
            
            return true;
        }
    }
}
