/*
 * Holds the shared constants of the PDF report elements: the one-character type codes that
 * PdfElement subclasses pass to their base constructor, the reserved print placeholder keywords,
 * the print document's contract key, its scope expression and shape type, and two table layout
 * limits. Every member is public static final and initialised from a literal, so each is a
 * compile-time constant that Java copies into the classes that use it; after changing a value,
 * those classes must be recompiled too.
 */
package oracle.apps.crm.vertical.cg.datacontrol.reports.pdfelements;

/** Helper class to declare the defaults 
 *
 *
 */

public class PdfReportConstants {
  // defining element types
  public static final char PDF_TABLE_ELEMENT = 'T';
  /**
   * PdfAttributeElement passes 'A' to the base constructor, so getElementType reports it for
   * attribute elements; PdfTableElement does the same with 'T'.
   */
  public static final char PDF_ATTRIBUTE_ELEMENT = 'A';
  /**
   * 'E' is both the default of PdfElement.elementType and the code that
   * PdfEntityElement.getPdfChildElement checks before it casts a child to PdfEntityElement. It
   * must stay distinct from 'T' and 'A', or that check would let a table or attribute child
   * through to the cast and throw ClassCastException.
   */
  public static final char PDF_ENTITY_ELEMENT = 'E';


  // Print pdf reserved placeholder keywords
  public static final String PARTY_NAME = "__Print__PartyName";
  /**
   * Each keyword is a plain string, so code that looks a placeholder up by value matches it
   * exactly, case included.
   */
  public static final String PARTY_ID = "__Print__PartyId";
  public static final String ROUTE_NUMBER = "__Print__RouteNumber";
  public static final String INVOICE_ORDER_DATE = "__Print__OrderDate";
  public static final String  INVOICE_TOTAL_QUANTITY = "__Print__TotalQuantity";
  public static final String  INVOICE_TOTAL_AMOUNT_WITHOUT_DISCOUNT = "__Print__TotalAmountWithoutDiscount";
  public static final String  INVOICE_LINE_PROMOTION_ID ="__Print__PromotionId";
  public static final String  INVOICE_LINE_PROMOTION_NAME ="__Print__PromotionName";
  /**
   * Holds the same string as INVOICE_ORDER_DATE, so a comparison by value cannot tell these two
   * keywords apart.
   */
  public static final String  ORDER_ORDER_DATE = "__Print__OrderDate";
  public static final String  ORDER_PRODUCT_SKU = "__Print__ProductSKU";  
  public static final String  PAYMENT_ORDER_SUB_TOTAL_AMT = "__Print__OrderSubTotalAmt";
  public static final String  PAYMENT_ORDER_SUB_TOTAL_DISCOUNT = "__Print_OrderSubTotalDiscount";
  public static final String  PAYMENT_ORDER_TOTAL_QUANTITY = "__Print__OrderTotalQty";
  public static final String  PAYMENT_ORDER_TOTAL_AMOUNT = "__Print__OrderTotalAmt";
  public static final String  PAYMENT_ORDER_TOTAL_RETURN_AMOUNT = "__Print__OrderTotalReturnAmt";
  public static final String  PAYMENT_INVOICE_DATE = "__Print__InvoiceDate";
  public static final String  PAYMENT_INVOICE_TOTAL_TAX = "__Print__InvoiceTotalTax";
  public static final String  PAYMENT_INVOICE_TOTAL_QTY = "__Print__InvoiceTotalQty";
  public static final String  PAYMENT_TOTAL_CREDIT_PAYMENTS = "__Print__TotalCreditPayment";
  public static final String  PAYMENT_TOTAL_INVOICE_AMOUNT = "__Print__TotalInvoiceAmount";
  /**
   * The PAYMENT_TYPE_ keywords give one total per payment type, from cash through store credit;
   * the overall sum has its own keyword, PAYMENT_TOTAL_PAYMENTS_AMOUNT.
   */
  public static final String  PAYMENT_TYPE_TOTAL_CASH_PAYMENT = "__Print__TotalCashPayment";
  public static final String  PAYMENT_TYPE_TOTAL_CHECK_PAYMENT = "__Print__TotalCheckPayment";
  public static final String  PAYMENT_TYPE_TOTAL_CREDIT_LINE_PAYMENT = "__Print__TotalCreditLinePayment";
  public static final String  PAYMENT_TYPE_TOTAL_CREDIT_CARD_PAYMENT = "__Print__TotalCreditCardPayment";
  public static final String  PAYMENT_TYPE_TOTAL_ELEC_TRSFR_PAYMENT = "__Print__TotalETPayment";
  public static final String  PAYMENT_TYPE_TOTAL_POP_PAYMENT = "__Print__TotalPopPayment";
  public static final String  PAYMENT_TYPE_TOTAL_COUPON_PAYMENT = "__Print__TotalCouponPayment";
  public static final String  PAYMENT_TYPE_TOTAL_STORE_CR_PAYMENT = "__Print__TotalStoreCRPayment";
  public static final String  PAYMENT_TOTAL_PAYMENTS_AMOUNT = "__Print__TotalPaymentsAmt";
  public static final String  PAYMENT_TOTAL_CREDIT_BALANCE_AMOUNT = "__Print__TotalCreditBalanceAmt";
  public static final String  PAYMENT_TOTAL_AVAILABLE_BALANCE_AMOUNT = "__Print__TotalAvailableBalAmt";
  public static final String  PAYMENT_ACCOUNT_CONTAINER_OPENING_BALANCE = "__Print__OpeningBalance";
  public static final String  PAYMENT_ACCOUNT_CONTAINER_TXN_QTY = "__Print__TxnQty";
  public static final String  PAYMENT_ACCOUNT_CONTAINER_CLOSING_BALANCE = "__Print__ClosingBalance";
  public static final String  PAYMENT_STORE_CREDIT_LEGAL_ENTITY = "__Print__LegalEntityName";
  public static final String  PAYMENT_TOTAL_STORE_CREDITS = "__Print__TotalStoreCredits";
  public static final String  PAYMENT_INVOICE_LINE_PROMO_NAME = "__Print__InvoiceLinePromoName";
  public static final String  PAYMENT_INVOICE_LINE_PROMO_ID = "__Print__InvoiceLinePromoId";
  public static final String  ROUTE_SETTLEMENT_EXPENSE_TYPE = "__Print__ExpenseType";

  /**
   * Unlike the keywords above, CURRENT_DATE has no group prefix in its name.
   */
  public static final String  CURRENT_DATE = "__Print__CurrentDate";
  
  
    
  // contract key attribute of the print document
  public static final String PRINT_DOC_CONTRACT_KEY_ATTRIBUTE ="__ORACO__CGContract_Id_c";

  // scope variable holding the contractId value
  public static final String PRINT_DOC_CONTRACT_KEY_SCOPE_VARIABLE = "#{pageFlowScope.contractId}";
  
  // print document shape identifier in the contract association shape
  public static final String PRINT_DOCUMENT_DETAIL_SHAPE_TYPE = "__ORACO__PrintDocument_cDetail";

  // maximum wrap limit with regards to settings in template
  public static final int MAXIMUM_PDF_TABLE_WRAP_LIMIT = 7;

  // maximum vertical alignment position value with regards to no of sub tables defined within the table
  public static final int MAXIMUM_NESTED_TABLE_HEIRARCHY_POS_VERTICAL_ALIGNMENT = 15;
}
