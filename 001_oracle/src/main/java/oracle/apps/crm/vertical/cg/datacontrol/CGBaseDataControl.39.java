package oracle.apps.crm.vertical.cg.datacontrol;
import java.math.BigDecimal;
import java.math.RoundingMode;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.StringUtils;
import oracle.apps.mobile.persistence.BaseMobileDataControl;
import oracle.apps.mobile.persistence.PersistenceObject;

/**
 * Shared base for the CG mobile data controls. It holds invoice tax logic that works on
 * persistence objects keyed by field name.
 */
public class CGBaseDataControl
  extends BaseMobileDataControl
{
  /**
   * This is the runtime class, so subclasses log under their own name.
   */
  private final Class LOG_CLASS = getClass();
  
  /**
   * Works out up to ten taxes for one invoice line and adds them to the running totals on the
   * invoice header. The line fields are overwritten, but the header fields are increased by this
   * line's amounts. Calling it twice for the same line therefore counts that line twice on the
   * header. Each tax slot is worked out on its own, and no tax is ever applied on top of another.
   */
  private void addTaxForInvoiceLines(PersistenceObject mpriceBookItem, PersistenceObject priceBookPO, PersistenceObject newInvoicePO, PersistenceObject newInvoiceLinePO, BigDecimal listPrice, BigDecimal subTotalInvLine, Integer mQuantity)
  {
    String LOG_METHOD = "addTaxForInvoiceLines()";
    CommonLoggingUtils.logMethodEntry(this.LOG_CLASS, "addTaxForInvoiceLines()");
    
    BigDecimal tax1Amount = BigDecimal.ZERO;
    BigDecimal tax2Amount = BigDecimal.ZERO;
    BigDecimal tax3Amount = BigDecimal.ZERO;
    BigDecimal tax4Amount = BigDecimal.ZERO;
    BigDecimal tax5Amount = BigDecimal.ZERO;
    BigDecimal tax6Amount = BigDecimal.ZERO;
    BigDecimal tax7Amount = BigDecimal.ZERO;
    BigDecimal tax8Amount = BigDecimal.ZERO;
    BigDecimal tax9Amount = BigDecimal.ZERO;
    BigDecimal tax10Amount = BigDecimal.ZERO;
    BigDecimal quantity = BigDecimal.ONE;
    BigDecimal priceAfterTax = BigDecimal.ZERO;
    BigDecimal totalTax = BigDecimal.ZERO;
    
    String TAX_METHOD_AMOUNT = "ORA_ACO_TAX_METHOD_AMOUNT";
    String TAX_METHOD_PERCENT = "ORA_ACO_TAX_METHOD_PERCENT";
    
    String tax1Method = "";
    String tax2Method = "";
    String tax3Method = "";
    String tax4Method = "";
    String tax5Method = "";
    String tax6Method = "";
    String tax7Method = "";
    String tax8Method = "";
    String tax9Method = "";
    String tax10Method = "";
    
    BigDecimal tax1Total = BigDecimal.ZERO;
    BigDecimal tax2Total = BigDecimal.ZERO;
    BigDecimal tax3Total = BigDecimal.ZERO;
    BigDecimal tax4Total = BigDecimal.ZERO;
    BigDecimal tax5Total = BigDecimal.ZERO;
    BigDecimal tax6Total = BigDecimal.ZERO;
    BigDecimal tax7Total = BigDecimal.ZERO;
    BigDecimal tax8Total = BigDecimal.ZERO;
    BigDecimal tax9Total = BigDecimal.ZERO;
    BigDecimal tax10Total = BigDecimal.ZERO;
    
    BigDecimal finalTotal = BigDecimal.ZERO;
    BigDecimal finalTotalTax = BigDecimal.ZERO;
    try
    {
      String tax1AmountStr = "";
      String tax2AmountStr = "";
      String tax3AmountStr = "";
      String tax4AmountStr = "";
      String tax5AmountStr = "";
      String tax6AmountStr = "";
      String tax7AmountStr = "";
      String tax8AmountStr = "";
      String tax9AmountStr = "";
      String tax10AmountStr = "";
      // When there is no price book, or it is empty, every method stays "". No tax branch then
      // matches, all ten taxes remain 0, and the line total equals subTotalInvLine.
      if ((null != priceBookPO) && (!priceBookPO.isEmpty()))
      {
        tax1Method = (String)priceBookPO.get("__ORACO__Tax1Method_c");
        tax2Method = (String)priceBookPO.get("__ORACO__Tax2Method_c");
        tax3Method = (String)priceBookPO.get("__ORACO__Tax3Method_c");
        tax4Method = (String)priceBookPO.get("__ORACO__Tax4Method_c");
        tax5Method = (String)priceBookPO.get("__ORACO__Tax5Method_c");
        tax6Method = (String)priceBookPO.get("__ORACO__Tax6Method_c");
        tax7Method = (String)priceBookPO.get("__ORACO__Tax7Method_c");
        tax8Method = (String)priceBookPO.get("__ORACO__Tax8Method_c");
        tax9Method = (String)priceBookPO.get("__ORACO__Tax9Method_c");
        tax10Method = (String)priceBookPO.get("__ORACO__Tax10Method_c");
      }
      // A method missing from the price book comes back as null and is turned into "". Only the
      // two exact constants select a tax, so any other value, including "", means no tax for that
      // slot.
      if (null == tax1Method) {
        tax1Method = "";
      }
      if (null == tax2Method) {
        tax2Method = "";
      }
      if (null == tax3Method) {
        tax3Method = "";
      }
      if (null == tax4Method) {
        tax4Method = "";
      }
      if (null == tax5Method) {
        tax5Method = "";
      }
      if (null == tax6Method) {
        tax6Method = "";
      }
      if (null == tax7Method) {
        tax7Method = "";
      }
      if (null == tax8Method) {
        tax8Method = "";
      }
      if (null == tax9Method) {
        tax9Method = "";
      }
      if (null == tax10Method) {
        tax10Method = "";
      }
      // A null mQuantity throws here, before any field is written, so neither the line nor the
      // header changes. The quantity is converted from int, so it is always a whole number.
      quantity = new BigDecimal(mQuantity.intValue());
      // Percentage is checked before amount, and the two branches exclude each other. A slot
      // therefore uses exactly one source field on the price book item, or none.
      if (TAX_METHOD_PERCENT.equals(tax1Method))
      {
        // The item is read only when a slot has a method. So a null mpriceBookItem fails only if
        // some method is set. In that case the failure is caught below.
        tax1AmountStr = (String)mpriceBookItem.get("__ORACO__Tax1Percentage_c");
        // A null or empty rate counts as zero tax. A non-numeric string makes the BigDecimal
        // constructor throw, and the method then stops at the catch.
        if (StringUtils.isEmpty(tax1AmountStr)) {
          tax1AmountStr = "0";
        }
        tax1Amount = new BigDecimal(tax1AmountStr);
        // The stored percentage is multiplied in exactly as it is, with no division by 100. A
        // stored "0.08" with a list price of 25 and a quantity of 3 gives 6. A stored "8" gives
        // 600.
        tax1Amount = listPrice.multiply(quantity).multiply(tax1Amount);
      }
      else if (TAX_METHOD_AMOUNT.equals(tax1Method))
      {
        tax1AmountStr = (String)mpriceBookItem.get("__ORACO__Tax1Amount_c");
        if (StringUtils.isEmpty(tax1AmountStr)) {
          tax1AmountStr = "0";
        }
        // For the amount method, the stored value is a per-unit tax scaled by quantity. For
        // example, "1.5" with a quantity of 3 gives 4.5. The list price plays no part.
        tax1Amount = new BigDecimal(tax1AmountStr).multiply(quantity);
      }
      if (TAX_METHOD_PERCENT.equals(tax2Method))
      {
        tax2AmountStr = (String)mpriceBookItem.get("__ORACO__Tax2Percentage_c");
        if (StringUtils.isEmpty(tax2AmountStr)) {
          tax2AmountStr = "0";
        }
        tax2Amount = new BigDecimal(tax2AmountStr);
        tax2Amount = listPrice.multiply(quantity).multiply(tax2Amount);
      }
      else if (TAX_METHOD_AMOUNT.equals(tax2Method))
      {
        tax2AmountStr = (String)mpriceBookItem.get("__ORACO__Tax2Amount_c");
        if (StringUtils.isEmpty(tax2AmountStr)) {
          tax2AmountStr = "0";
        }
        tax2Amount = new BigDecimal(tax2AmountStr).multiply(quantity);
      }
      if (TAX_METHOD_PERCENT.equals(tax3Method))
      {
        tax3AmountStr = (String)mpriceBookItem.get("__ORACO__Tax3Percentage_c");
        if (StringUtils.isEmpty(tax3AmountStr)) {
          tax3AmountStr = "0";
        }
        tax3Amount = new BigDecimal(tax3AmountStr);
        tax3Amount = listPrice.multiply(quantity).multiply(tax3Amount);
      }
      else if (TAX_METHOD_AMOUNT.equals(tax3Method))
      {
        tax3AmountStr = (String)mpriceBookItem.get("__ORACO__Tax3Amount_c");
        if (StringUtils.isEmpty(tax3AmountStr)) {
          tax3AmountStr = "0";
        }
        tax3Amount = new BigDecimal(tax3AmountStr).multiply(quantity);
      }
      if (TAX_METHOD_PERCENT.equals(tax4Method))
      {
        tax4AmountStr = (String)mpriceBookItem.get("__ORACO__Tax4Percentage_c");
        if (StringUtils.isEmpty(tax4AmountStr)) {
          tax4AmountStr = "0";
        }
        tax4Amount = new BigDecimal(tax4AmountStr);
        tax4Amount = listPrice.multiply(quantity).multiply(tax4Amount);
      }
      else if (TAX_METHOD_AMOUNT.equals(tax4Method))
      {
        tax4AmountStr = (String)mpriceBookItem.get("__ORACO__Tax4Amount_c");
        if (StringUtils.isEmpty(tax4AmountStr)) {
          tax4AmountStr = "0";
        }
        tax4Amount = new BigDecimal(tax4AmountStr).multiply(quantity);
      }
      if (TAX_METHOD_PERCENT.equals(tax5Method))
      {
        tax5AmountStr = (String)mpriceBookItem.get("__ORACO__Tax5Percentage_c");
        if (StringUtils.isEmpty(tax5AmountStr)) {
          tax5AmountStr = "0";
        }
        tax5Amount = new BigDecimal(tax5AmountStr);
        tax5Amount = listPrice.multiply(quantity).multiply(tax5Amount);
      }
      else if (TAX_METHOD_AMOUNT.equals(tax5Method))
      {
        tax5AmountStr = (String)mpriceBookItem.get("__ORACO__Tax5Amount_c");
        if (StringUtils.isEmpty(tax5AmountStr)) {
          tax5AmountStr = "0";
        }
        tax5Amount = new BigDecimal(tax5AmountStr).multiply(quantity);
      }
      if (TAX_METHOD_PERCENT.equals(tax6Method))
      {
        tax6AmountStr = (String)mpriceBookItem.get("__ORACO__Tax6Percentage_c");
        if (StringUtils.isEmpty(tax6AmountStr)) {
          tax6AmountStr = "0";
        }
        tax6Amount = new BigDecimal(tax6AmountStr);
        tax6Amount = listPrice.multiply(quantity).multiply(tax6Amount);
      }
      else if (TAX_METHOD_AMOUNT.equals(tax6Method))
      {
        tax6AmountStr = (String)mpriceBookItem.get("__ORACO__Tax6Amount_c");
        if (StringUtils.isEmpty(tax6AmountStr)) {
          tax6AmountStr = "0";
        }
        tax6Amount = new BigDecimal(tax6AmountStr).multiply(quantity);
      }
      if (TAX_METHOD_PERCENT.equals(tax7Method))
      {
        tax7AmountStr = (String)mpriceBookItem.get("__ORACO__Tax7Percentage_c");
        if (StringUtils.isEmpty(tax7AmountStr)) {
          tax7AmountStr = "0";
        }
        tax7Amount = new BigDecimal(tax7AmountStr);
        tax7Amount = listPrice.multiply(quantity).multiply(tax7Amount);
      }
      else if (TAX_METHOD_AMOUNT.equals(tax7Method))
      {
        tax7AmountStr = (String)mpriceBookItem.get("__ORACO__Tax7Amount_c");
        if (StringUtils.isEmpty(tax7AmountStr)) {
          tax7AmountStr = "0";
        }
        tax7Amount = new BigDecimal(tax7AmountStr).multiply(quantity);
      }
      if (TAX_METHOD_PERCENT.equals(tax8Method))
      {
        tax8AmountStr = (String)mpriceBookItem.get("__ORACO__Tax8Percentage_c");
        if (StringUtils.isEmpty(tax8AmountStr)) {
          tax8AmountStr = "0";
        }
        tax8Amount = new BigDecimal(tax8AmountStr);
        tax8Amount = listPrice.multiply(quantity).multiply(tax8Amount);
      }
      else if (TAX_METHOD_AMOUNT.equals(tax8Method))
      {
        tax8AmountStr = (String)mpriceBookItem.get("__ORACO__Tax8Amount_c");
        if (StringUtils.isEmpty(tax8AmountStr)) {
          tax8AmountStr = "0";
        }
        tax8Amount = new BigDecimal(tax8AmountStr).multiply(quantity);
      }
      if (TAX_METHOD_PERCENT.equals(tax9Method))
      {
        tax9AmountStr = (String)mpriceBookItem.get("__ORACO__Tax9Percentage_c");
        if (StringUtils.isEmpty(tax9AmountStr)) {
          tax9AmountStr = "0";
        }
        tax9Amount = new BigDecimal(tax9AmountStr);
        tax9Amount = listPrice.multiply(quantity).multiply(tax9Amount);
      }
      else if (TAX_METHOD_AMOUNT.equals(tax9Method))
      {
        tax9AmountStr = (String)mpriceBookItem.get("__ORACO__Tax9Amount_c");
        if (StringUtils.isEmpty(tax9AmountStr)) {
          tax9AmountStr = "0";
        }
        tax9Amount = new BigDecimal(tax9AmountStr).multiply(quantity);
      }
      if (TAX_METHOD_PERCENT.equals(tax10Method))
      {
        tax10AmountStr = (String)mpriceBookItem.get("__ORACO__Tax10Percentage_c");
        if (StringUtils.isEmpty(tax10AmountStr)) {
          tax10AmountStr = "0";
        }
        tax10Amount = new BigDecimal(tax10AmountStr);
        tax10Amount = listPrice.multiply(quantity).multiply(tax10Amount);
      }
      else if (TAX_METHOD_AMOUNT.equals(tax10Method))
      {
        tax10AmountStr = (String)mpriceBookItem.get("__ORACO__Tax10Amount_c");
        if (StringUtils.isEmpty(tax10AmountStr)) {
          tax10AmountStr = "0";
        }
        tax10Amount = new BigDecimal(tax10AmountStr).multiply(quantity);
      }
      // The line total starts from subTotalInvLine, but percentage taxes are based on listPrice
      // times quantity. Any gap between the subtotal and that product does not change the tax. For
      // example, with a list price of 25, a quantity of 3, a subtotal of 60 and a rate of 0.08,
      // the tax is 6 and the total is 66.
      priceAfterTax = 
      
        subTotalInvLine.add(tax1Amount).add(tax2Amount).add(tax3Amount).add(tax4Amount).add(tax5Amount).add(tax6Amount).add(tax7Amount).add(tax8Amount).add(tax9Amount).add(tax10Amount);
      // The total tax is the sum of the ten slot amounts only, excluding the subtotal. It always
      // equals priceAfterTax minus subTotalInvLine.
      totalTax = 
        tax1Amount.add(tax2Amount).add(tax3Amount).add(tax4Amount).add(tax5Amount).add(tax6Amount).add(tax7Amount).add(tax8Amount).add(tax9Amount).add(tax10Amount);
      tax1Amount.setScale(2, RoundingMode.HALF_UP);
      tax2Amount.setScale(2, RoundingMode.HALF_UP);
      tax3Amount.setScale(2, RoundingMode.HALF_UP);
      tax4Amount.setScale(2, RoundingMode.HALF_UP);
      tax5Amount.setScale(2, RoundingMode.HALF_UP);
      tax6Amount.setScale(2, RoundingMode.HALF_UP);
      tax7Amount.setScale(2, RoundingMode.HALF_UP);
      tax8Amount.setScale(2, RoundingMode.HALF_UP);
      tax9Amount.setScale(2, RoundingMode.HALF_UP);
      tax10Amount.setScale(2, RoundingMode.HALF_UP);
      priceAfterTax.setScale(2, RoundingMode.HALF_UP);
      totalTax.setScale(2, RoundingMode.HALF_UP);
      // stripTrailingZeros followed by toPlainString writes the shortest plain decimal. For
      // example, 12.50 is stored as "12.5", and a value like 1E+2 is stored as "100" rather than
      // in exponent form. These strings are read back later as header totals, so they must stay
      // parseable by new BigDecimal.
      newInvoiceLinePO.put("__ORACO__Tax1_c", tax1Amount.stripTrailingZeros().toPlainString());
      newInvoiceLinePO.put("__ORACO__Tax2_c", tax2Amount.stripTrailingZeros().toPlainString());
      newInvoiceLinePO.put("__ORACO__Tax3_c", tax3Amount.stripTrailingZeros().toPlainString());
      newInvoiceLinePO.put("__ORACO__Tax4_c", tax4Amount.stripTrailingZeros().toPlainString());
      newInvoiceLinePO.put("__ORACO__Tax5_c", tax5Amount.stripTrailingZeros().toPlainString());
      newInvoiceLinePO.put("__ORACO__Tax6_c", tax6Amount.stripTrailingZeros().toPlainString());
      newInvoiceLinePO.put("__ORACO__Tax7_c", tax7Amount.stripTrailingZeros().toPlainString());
      newInvoiceLinePO.put("__ORACO__Tax8_c", tax8Amount.stripTrailingZeros().toPlainString());
      newInvoiceLinePO.put("__ORACO__Tax9_c", tax9Amount.stripTrailingZeros().toPlainString());
      newInvoiceLinePO.put("__ORACO__Tax10_c", tax10Amount.stripTrailingZeros().toPlainString());
      newInvoiceLinePO.put("__ORACO__Total_c", priceAfterTax.stripTrailingZeros().toPlainString());
      
      finalTotal.setScale(2, RoundingMode.HALF_UP);
      finalTotalTax.setScale(2, RoundingMode.HALF_UP);
      tax1Total.setScale(2, RoundingMode.HALF_UP);
      tax2Total.setScale(2, RoundingMode.HALF_UP);
      tax3Total.setScale(2, RoundingMode.HALF_UP);
      tax4Total.setScale(2, RoundingMode.HALF_UP);
      tax5Total.setScale(2, RoundingMode.HALF_UP);
      tax6Total.setScale(2, RoundingMode.HALF_UP);
      tax7Total.setScale(2, RoundingMode.HALF_UP);
      tax8Total.setScale(2, RoundingMode.HALF_UP);
      tax9Total.setScale(2, RoundingMode.HALF_UP);
      tax10Total.setScale(2, RoundingMode.HALF_UP);
      
      // Header tax values are read as strings in the same plain decimal form that this method
      // writes. Empty means no line has been added yet.
      String tax1TotalStr = (String)newInvoicePO.get("__ORACO__Tax1_c");
      if (StringUtils.isEmpty(tax1TotalStr)) {
        tax1TotalStr = "0";
      }
      String tax2TotalStr = (String)newInvoicePO.get("__ORACO__Tax2_c");
      if (StringUtils.isEmpty(tax2TotalStr)) {
        tax2TotalStr = "0";
      }
      String tax3TotalStr = (String)newInvoicePO.get("__ORACO__Tax3_c");
      if (StringUtils.isEmpty(tax3TotalStr)) {
        tax3TotalStr = "0";
      }
      String tax4TotalStr = (String)newInvoicePO.get("__ORACO__Tax4_c");
      if (StringUtils.isEmpty(tax4TotalStr)) {
        tax4TotalStr = "0";
      }
      String tax5TotalStr = (String)newInvoicePO.get("__ORACO__Tax5_c");
      if (StringUtils.isEmpty(tax5TotalStr)) {
        tax5TotalStr = "0";
      }
      String tax6TotalStr = (String)newInvoicePO.get("__ORACO__Tax6_c");
      if (StringUtils.isEmpty(tax6TotalStr)) {
        tax6TotalStr = "0";
      }
      String tax7TotalStr = (String)newInvoicePO.get("__ORACO__Tax7_c");
      if (StringUtils.isEmpty(tax7TotalStr)) {
        tax7TotalStr = "0";
      }
      String tax8TotalStr = (String)newInvoicePO.get("__ORACO__Tax8_c");
      if (StringUtils.isEmpty(tax8TotalStr)) {
        tax8TotalStr = "0";
      }
      String tax9TotalStr = (String)newInvoicePO.get("__ORACO__Tax9_c");
      if (StringUtils.isEmpty(tax9TotalStr)) {
        tax9TotalStr = "0";
      }
      String tax10TotalStr = (String)newInvoicePO.get("__ORACO__Tax10_c");
      if (StringUtils.isEmpty(tax10TotalStr)) {
        tax10TotalStr = "0";
      }
      // A missing header total counts as 0, so the first line sets the total to its own total
      // after tax.
      String totalAmount = (String)newInvoicePO.get("__ORACO__TotalAmount_c");
      if (StringUtils.isEmpty(totalAmount)){
    	  totalAmount = "0";
      }
      
      // Each header tax total is the value already stored on the invoice plus this line's tax for
      // the same slot. For example, if the header holds "10.5" and this line's Tax1 is 4.5, the
      // header gets "15". A missing or empty header value counts as 0, so the first line starts
      // the sum.
      tax1Total = 
        tax1Amount.add(new BigDecimal(tax1TotalStr));
      tax2Total = 
        tax2Amount.add(new BigDecimal(tax2TotalStr));
      tax3Total = 
        tax3Amount.add(new BigDecimal(tax3TotalStr));
      tax4Total = 
        tax4Amount.add(new BigDecimal(tax4TotalStr));
      tax5Total = 
        tax5Amount.add(new BigDecimal(tax5TotalStr));
      tax6Total = 
        tax6Amount.add(new BigDecimal(tax6TotalStr));
      tax7Total = 
        tax7Amount.add(new BigDecimal(tax7TotalStr));
      tax8Total = 
        tax8Amount.add(new BigDecimal(tax8TotalStr));
      tax9Total = 
        tax9Amount.add(new BigDecimal(tax9TotalStr));
      tax10Total = 
        tax10Amount.add(new BigDecimal(tax10TotalStr));
      
      // The header total grows by this line's total after tax, which is the subtotal plus all ten
      // taxes. It does not grow by the list price. The header total therefore follows whatever
      // subTotalInvLine the caller passed in.
      finalTotal = priceAfterTax.add(new BigDecimal(totalAmount));
      
      // The header's total tax grows by this line's sum of all ten slots. That sum is computed
      // above, before any of the per-slot header totals are changed.
      String finalTotalTaxStr = 
        (String)newInvoicePO.get("__ORACO__TotalTaxAmount_c");
      if (StringUtils.isEmpty(finalTotalTaxStr)) {
        finalTotalTaxStr = "0";
      }
      finalTotalTax = new BigDecimal(finalTotalTaxStr);
      
      finalTotalTax = finalTotalTax.add(totalTax);
      
      // The header fields are written only after every line field has been written. If parsing a
      // header value fails first, the exception skips these puts. The line then keeps its new tax
      // values, but the invoice header is left unchanged.
      newInvoicePO.put("__ORACO__TotalAmount_c", finalTotal.stripTrailingZeros().toPlainString());
      newInvoicePO.put("__ORACO__TotalTaxAmount_c", finalTotalTax.stripTrailingZeros().toPlainString());
      newInvoicePO.put("__ORACO__Tax1_c", tax1Total.stripTrailingZeros().toPlainString());
      newInvoicePO.put("__ORACO__Tax2_c", tax2Total.stripTrailingZeros().toPlainString());
      newInvoicePO.put("__ORACO__Tax3_c", tax3Total.stripTrailingZeros().toPlainString());
      newInvoicePO.put("__ORACO__Tax4_c", tax4Total.stripTrailingZeros().toPlainString());
      newInvoicePO.put("__ORACO__Tax5_c", tax5Total.stripTrailingZeros().toPlainString());
      newInvoicePO.put("__ORACO__Tax6_c", tax6Total.stripTrailingZeros().toPlainString());
      newInvoicePO.put("__ORACO__Tax7_c", tax7Total.stripTrailingZeros().toPlainString());
      newInvoicePO.put("__ORACO__Tax8_c", tax8Total.stripTrailingZeros().toPlainString());
      newInvoicePO.put("__ORACO__Tax9_c", tax9Total.stripTrailingZeros().toPlainString());
      newInvoicePO.put("__ORACO__Tax10_c", tax10Total.stripTrailingZeros().toPlainString());
      
  
    }
    catch (Exception e)
    {
      e.printStackTrace();
      CommonLoggingUtils.logSevere(this.LOG_CLASS, "addTaxForInvoiceLines()", "Could not add taxes to the invoice lines.");
    }
  }
}
