package oracle.apps.crm.vertical.cg.datacontrol;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.StringUtils;
import oracle.apps.mobile.persistence.BaseMobileDataControl;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;

/**
 * Base data control that runs the OPA tax rule and writes its results onto the order lines and the
 * current order.
 */
public class CGBaseDataControl extends BaseMobileDataControl {
  private final Class LOG_CLASS = this.getClass();

  /**
   * Executes the tax rule on the OPA input buffer and copies the calculated taxes
   * onto the given order lines and the current order.
   */
  public void calculateTaxUsingOPA(CollectionOfPersistenceObjects orderLineCollection) {
    final String LOG_METHOD = "calculateTaxUsingOPA()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    try{
        CollectionOfPersistenceObjects inputBufferOPA =
          (CollectionOfPersistenceObjects)super.get("__ORACO__InputOPABuffer_cMaster");
        // With no buffer record there is no rule name to run, so the method only logs its entry
        // and exit.
        if (!CommonUtilBean.isEmpty(inputBufferOPA)) {
          PersistenceObject inputBufferPO = (PersistenceObject)inputBufferOPA.get(0);
          // The rule that runs comes from the buffer record, not from the caller.
          String taxRuleName = (String)inputBufferPO.get("__ORACO__TaxRule_c");
          HashMap<String, CollectionOfPersistenceObjects> objColMap =
            new HashMap<String, CollectionOfPersistenceObjects>();
          // The rule receives the buffer under its base type name, without the "Master" suffix.
          objColMap.put("__ORACO__InputOPABuffer_c", inputBufferOPA);
          try{
           /*Execute OPA Rule*/
             this.executeOPARule(taxRuleName, "__ORACO__InputOPABuffer_c", objColMap);
            // The buffer is committed after the rule runs and before its outputs are read back.
            // Early returns below leave this committed buffer in place.
            super.commitType("__ORACO__InputOPABuffer_cMaster");
            // Apply the calculated tax, factoring in promotions
            String inRecordName = (String)inputBufferPO.get("RecordName");
            // The page flow scope value picks the screen that started the calculation. A missing
            // value is treated as not coming from the order page.
            String fromSource =
              (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.fromSourceforTaxCalculation}");
            // Only a tax calculation started from the order page is applied. For any other source,
            // the rule still runs and commits, but nothing is copied and the buffer is kept.
            if ("order".equals(fromSource)) {
              CollectionOfPersistenceObjects mCurrentOrderCollection =
                (CollectionOfPersistenceObjects)super.get("__ORACO__OrderDSD_cMaster");
              if (CommonUtilBean.isEmpty(mCurrentOrderCollection)) {
                // Returns without writing taxes and without deleting the buffer. The exit log on
                // line 395 is also skipped.
                return;
              }
              PersistenceObject orderPO = (PersistenceObject)mCurrentOrderCollection.get(0);
              if (CommonUtilBean.isEmpty(orderLineCollection)) {
                // Same as above: with no order lines, the buffer is kept and the order is left
                // untouched.
                return;
              }
              String scRecordName = (String)orderPO.get("RecordName");
              // Drops the last two characters of the order's RecordName before it is compared with
              // the buffer's RecordName on line 79. For example, "ABC12" becomes "ABC". A name
              // shorter than two characters, or a null name, throws here. The inner catch logs it,
              // and no tax is applied.
              scRecordName = scRecordName.substring(0, scRecordName.length() - 2);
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
              //Scale Total Values              
              finalTotal = finalTotal.setScale(2, RoundingMode.HALF_UP);
              finalTotalTax = finalTotalTax.setScale(2, RoundingMode.HALF_UP);
              tax1Total = tax1Total.setScale(2, RoundingMode.HALF_UP);
              tax2Total = tax2Total.setScale(2, RoundingMode.HALF_UP);
              tax3Total = tax3Total.setScale(2, RoundingMode.HALF_UP);
              tax4Total = tax4Total.setScale(2, RoundingMode.HALF_UP);
              tax5Total = tax5Total.setScale(2, RoundingMode.HALF_UP);
              tax6Total = tax6Total.setScale(2, RoundingMode.HALF_UP);
              tax7Total = tax7Total.setScale(2, RoundingMode.HALF_UP);
              tax8Total = tax8Total.setScale(2, RoundingMode.HALF_UP);
              tax9Total = tax9Total.setScale(2, RoundingMode.HALF_UP);
              tax10Total = tax10Total.setScale(2, RoundingMode.HALF_UP);
              // If the buffer belongs to a different order, no line or order field is changed and
              // the buffer is not deleted.
              if (inRecordName.equals(scRecordName)) {
                  //Updating Tax Values to Order Lines For Given OPA
                  if (null != orderLineCollection && orderLineCollection.size() > 0) {
                      // An order line with no matching buffer line keeps whatever tax fields it
                      // already had. It also adds nothing to the order totals.
                      for (PersistenceObject orderLinePO : orderLineCollection) {
                        String prodId = (String)orderLinePO.get("__ORACO__Product_Id_c");
                        String promoId = (String)orderLinePO.get("__ORACO__Promotion_Id_c");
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
                        BigDecimal priceAfterTax = BigDecimal.ZERO;
                        // These values are reset for every order line, so an unmatched line never
                        // carries values from the previous one.
                        BigDecimal totalTax = BigDecimal.ZERO;                
                        BigDecimal subTotal = BigDecimal.ZERO;
                        // The list holds the rule's per-line output, read again for each order
                        // line. The cost therefore grows with the number of order lines times the
                        // number of buffer lines.
                        ArrayList<PersistenceObject> inputLineOPABufferArrayList =
                          (ArrayList)((ArrayList)(inputBufferPO.get("__ORACO__InputLineOPABufferCollection_c")));
                        for (PersistenceObject inputLineBufferPO : inputLineOPABufferArrayList) {
                          String inProdId = (String)inputLineBufferPO.get("__ORACO__InventoryItemId_c");
                          String inputLinerecordName = (String)inputLineBufferPO.get("RecordName");
                          // A line with a promotion matches only buffer lines whose RecordName
                          // equals the promotion id. A line without a promotion matches only
                          // buffer lines with an empty RecordName. A line with a promotion never
                          // matches a buffer line whose RecordName is empty.
                          if (!StringUtils.isEmpty(promoId) && !StringUtils.isEmpty(inputLinerecordName)) {
                              if (promoId.equals(inputLinerecordName) &&
                                  prodId.equals(inProdId)) {
                                String subTotalstr =
                                  (String)orderLinePO.get("__ORACO__TotalPrice_c");          
                                // A null or non-numeric TotalPrice_c throws NumberFormatException
                                // here. Lines processed before it keep their new tax values, but
                                // the order totals are not written.
                                subTotal = new BigDecimal(subTotalstr);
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
                                tax1AmountStr =
                                    (String)inputLineBufferPO.get("__ORACO__Tax1_c");
                                // An empty tax field counts as zero, so tax slots the rule leaves
                                // unset add nothing. A non-numeric value still fails at the parse
                                // below.
                                if (StringUtils.isEmpty(tax1AmountStr)) {
                                    tax1AmountStr = "0";
                                }
                                tax2AmountStr =
                                    (String)inputLineBufferPO.get("__ORACO__Tax2_c");
                                if (StringUtils.isEmpty(tax2AmountStr)) {
                                    tax2AmountStr = "0";
                                }
                                tax3AmountStr =
                                    (String)inputLineBufferPO.get("__ORACO__Tax3_c");
                                if (StringUtils.isEmpty(tax3AmountStr)) {
                                    tax3AmountStr = "0";
                                }
                                tax4AmountStr =
                                    (String)inputLineBufferPO.get("__ORACO__Tax4_c");
                                if (StringUtils.isEmpty(tax4AmountStr)) {
                                    tax4AmountStr = "0";
                                }
                                tax5AmountStr =
                                    (String)inputLineBufferPO.get("__ORACO__Tax5_c");
                                if (StringUtils.isEmpty(tax5AmountStr)) {
                                    tax5AmountStr = "0";
                                }
                                tax6AmountStr =
                                    (String)inputLineBufferPO.get("__ORACO__Tax6_c");
                                if (StringUtils.isEmpty(tax6AmountStr)) {
                                    tax6AmountStr = "0";
                                }
                                tax7AmountStr =
                                    (String)inputLineBufferPO.get("__ORACO__Tax7_c");
                                if (StringUtils.isEmpty(tax7AmountStr)) {
                                    tax7AmountStr = "0";
                                }
                                tax8AmountStr =
                                    (String)inputLineBufferPO.get("__ORACO__Tax8_c");
                                if (StringUtils.isEmpty(tax8AmountStr)) {
                                    tax8AmountStr = "0";
                                }
                                tax9AmountStr =
                                    (String)inputLineBufferPO.get("__ORACO__Tax9_c");
                                if(StringUtils.isEmpty(tax9AmountStr)) {
                                    tax9AmountStr ="0";
                                }
                                tax10AmountStr =
                                    (String)inputLineBufferPO.get("__ORACO__Tax10_c");
                                if(StringUtils.isEmpty(tax10AmountStr)){
                                    tax10AmountStr="0";
                                 }
                                tax1Amount = new BigDecimal(tax1AmountStr);
                                tax2Amount = new BigDecimal(tax2AmountStr);
                                tax3Amount = new BigDecimal(tax3AmountStr);
                                tax4Amount = new BigDecimal(tax4AmountStr);
                                tax5Amount = new BigDecimal(tax5AmountStr);
                                tax6Amount = new BigDecimal(tax6AmountStr);
                                tax7Amount = new BigDecimal(tax7AmountStr);
                                tax8Amount = new BigDecimal(tax8AmountStr);
                                tax9Amount = new BigDecimal(tax9AmountStr);
                                tax10Amount = new BigDecimal(tax10AmountStr);
                                // Both sums use the unrounded amounts parsed from the buffer.
                                // Rounding happens only afterwards.
                                priceAfterTax = subTotal.add(tax1Amount).add(tax2Amount).add(tax3Amount).add(tax4Amount).add(tax5Amount).
                                                         add(tax6Amount).add(tax7Amount).add(tax8Amount).add(tax9Amount).add(tax10Amount);
                                // totalTax is never rounded to two places. TotalTax_c can
                                // therefore disagree with the sum of the rounded Tax1..Tax10
                                // fields. For example, taxes 1.005 and 2.005 are stored as 1.01
                                // and 2.01, but TotalTax_c is 3.01.
                                totalTax = tax1Amount.add(tax2Amount).add(tax3Amount).add(tax4Amount).add(tax5Amount).
                                                         add(tax6Amount).add(tax7Amount).add(tax8Amount).add(tax9Amount).add(tax10Amount);     
                                //Scale Values
                                tax1Amount = tax1Amount.setScale(2, RoundingMode.HALF_UP);
                                tax2Amount = tax2Amount.setScale(2, RoundingMode.HALF_UP);
                                tax3Amount = tax3Amount.setScale(2, RoundingMode.HALF_UP);
                                tax4Amount = tax4Amount.setScale(2, RoundingMode.HALF_UP);
                                tax5Amount = tax5Amount.setScale(2, RoundingMode.HALF_UP);
                                tax6Amount = tax6Amount.setScale(2, RoundingMode.HALF_UP);
                                tax7Amount = tax7Amount.setScale(2, RoundingMode.HALF_UP);
                                tax8Amount = tax8Amount.setScale(2, RoundingMode.HALF_UP);
                                tax9Amount = tax9Amount.setScale(2, RoundingMode.HALF_UP);
                                tax10Amount = tax10Amount.setScale(2, RoundingMode.HALF_UP);
                                // priceAfterTax is rounded once from the unrounded sum, not built
                                // from the rounded tax fields.
                                priceAfterTax = priceAfterTax.setScale(2, RoundingMode.HALF_UP);
                                orderLinePO.put_internal("__ORACO__Tax1_c",
                                                         tax1Amount.stripTrailingZeros().toPlainString());
                                orderLinePO.put_internal("__ORACO__Tax2_c",
                                                         tax2Amount.stripTrailingZeros().toPlainString());
                                orderLinePO.put_internal("__ORACO__Tax3_c",
                                                         tax3Amount.stripTrailingZeros().toPlainString());
                                orderLinePO.put_internal("__ORACO__Tax4_c",
                                                         tax4Amount.stripTrailingZeros().toPlainString());
                                orderLinePO.put_internal("__ORACO__Tax5_c",
                                                         tax5Amount.stripTrailingZeros().toPlainString());
                                orderLinePO.put_internal("__ORACO__Tax6_c",
                                                         tax6Amount.stripTrailingZeros().toPlainString());
                                orderLinePO.put_internal("__ORACO__Tax7_c",
                                                         tax7Amount.stripTrailingZeros().toPlainString());
                                orderLinePO.put_internal("__ORACO__Tax8_c",
                                                         tax8Amount.stripTrailingZeros().toPlainString());
                                orderLinePO.put_internal("__ORACO__Tax9_c",
                                                         tax9Amount.stripTrailingZeros().toPlainString());
                                orderLinePO.put_internal("__ORACO__Tax10_c",
                                                         tax10Amount.stripTrailingZeros().toPlainString());
                                orderLinePO.put_internal("__ORACO__TotalPriceWithTax_c",
                                                         priceAfterTax.stripTrailingZeros().toPlainString());
                                orderLinePO.put_internal("__ORACO__TotalTax_c",
                                                         totalTax.stripTrailingZeros().toPlainString());
                                //Calculating Order Total Tax 
                                tax1Total = tax1Total.add(tax1Amount);
                                tax2Total = tax2Total.add(tax2Amount);
                                tax3Total = tax3Total.add(tax3Amount);
                                tax4Total = tax4Total.add(tax4Amount);
                                tax5Total = tax5Total.add(tax5Amount);
                                tax6Total = tax6Total.add(tax6Amount);
                                tax7Total = tax7Total.add(tax7Amount);
                                tax8Total = tax8Total.add(tax8Amount);
                                tax9Total = tax9Total.add(tax9Amount);
                                tax10Total = tax10Total.add(tax10Amount);
                                // finalTotalTax adds up price plus tax, not tax alone. It feeds
                                // TotalOrderAmountWithTax_c.
                                finalTotalTax = finalTotalTax.add(priceAfterTax);
                                // The line collection is put back after each matched line, so
                                // updates from earlier lines are already stored if a later line
                                // fails.
                                super.put("__ORACO__OrderLineDSD_cMaster",
                                          orderLineCollection);
                                // The first matching buffer line wins. Later buffer lines for the
                                // same product and promotion are ignored for this order line.
                                break;
                              }
                          } else if (StringUtils.isEmpty(promoId) &&//not considering promotion association
                                     StringUtils.isEmpty(inputLinerecordName) &&
                                     prodId.equals(inProdId)) {
                              String subTotalstr =
                                (String)orderLinePO.get("__ORACO__TotalPrice_c");
                              subTotal = new BigDecimal(subTotalstr);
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
                              tax1AmountStr =
                                  (String)inputLineBufferPO.get("__ORACO__Tax1_c");
                              if (StringUtils.isEmpty(tax1AmountStr)) {
                                  tax1AmountStr = "0";
                              }
                              tax2AmountStr =
                                  (String)inputLineBufferPO.get("__ORACO__Tax2_c");
                              if (StringUtils.isEmpty(tax2AmountStr)) {
                                  tax2AmountStr = "0";
                              }
                              tax3AmountStr =
                                  (String)inputLineBufferPO.get("__ORACO__Tax3_c");
                              if (StringUtils.isEmpty(tax3AmountStr)) {
                                  tax3AmountStr = "0";
                              }
                              tax4AmountStr =
                                  (String)inputLineBufferPO.get("__ORACO__Tax4_c");
                              if (StringUtils.isEmpty(tax4AmountStr)) {
                                  tax4AmountStr = "0";
                              }
                              tax5AmountStr =
                                  (String)inputLineBufferPO.get("__ORACO__Tax5_c");
                              if (StringUtils.isEmpty(tax5AmountStr)) {
                                  tax5AmountStr = "0";
                              }
                              tax6AmountStr =
                                  (String)inputLineBufferPO.get("__ORACO__Tax6_c");
                              if (StringUtils.isEmpty(tax6AmountStr)) {
                                  tax6AmountStr = "0";
                              }
                              tax7AmountStr =
                                  (String)inputLineBufferPO.get("__ORACO__Tax7_c");
                              if (StringUtils.isEmpty(tax7AmountStr)) {
                                  tax7AmountStr = "0";
                              }
                              tax8AmountStr =
                                  (String)inputLineBufferPO.get("__ORACO__Tax8_c");
                              if (StringUtils.isEmpty(tax8AmountStr)) {
                                  tax8AmountStr = "0";
                              }
                              tax9AmountStr =
                                  (String)inputLineBufferPO.get("__ORACO__Tax9_c");
                              if(StringUtils.isEmpty(tax9AmountStr)) {
                                  tax9AmountStr ="0";
                              }
                              tax10AmountStr =
                                  (String)inputLineBufferPO.get("__ORACO__Tax10_c");
                              if(StringUtils.isEmpty(tax10AmountStr)){
                                  tax10AmountStr="0";
                               }
                              tax1Amount = new BigDecimal(tax1AmountStr);
                              tax2Amount = new BigDecimal(tax2AmountStr);
                              tax3Amount = new BigDecimal(tax3AmountStr);
                              tax4Amount = new BigDecimal(tax4AmountStr);
                              tax5Amount = new BigDecimal(tax5AmountStr);
                              tax6Amount = new BigDecimal(tax6AmountStr);
                              tax7Amount = new BigDecimal(tax7AmountStr);
                              tax8Amount = new BigDecimal(tax8AmountStr);
                              tax9Amount = new BigDecimal(tax9AmountStr);
                              tax10Amount = new BigDecimal(tax10AmountStr);
                              priceAfterTax = subTotal.add(tax1Amount).add(tax2Amount).add(tax3Amount).add(tax4Amount).add(tax5Amount).
                                                       add(tax6Amount).add(tax7Amount).add(tax8Amount).add(tax9Amount).add(tax10Amount);
                              totalTax = tax1Amount.add(tax2Amount).add(tax3Amount).add(tax4Amount).add(tax5Amount).
                                                       add(tax6Amount).add(tax7Amount).add(tax8Amount).add(tax9Amount).add(tax10Amount);     
                              //Scale Values
                              tax1Amount = tax1Amount.setScale(2, RoundingMode.HALF_UP);
                              tax2Amount = tax2Amount.setScale(2, RoundingMode.HALF_UP);
                              tax3Amount = tax3Amount.setScale(2, RoundingMode.HALF_UP);
                              tax4Amount = tax4Amount.setScale(2, RoundingMode.HALF_UP);
                              tax5Amount = tax5Amount.setScale(2, RoundingMode.HALF_UP);
                              tax6Amount = tax6Amount.setScale(2, RoundingMode.HALF_UP);
                              tax7Amount = tax7Amount.setScale(2, RoundingMode.HALF_UP);
                              tax8Amount = tax8Amount.setScale(2, RoundingMode.HALF_UP);
                              tax9Amount = tax9Amount.setScale(2, RoundingMode.HALF_UP);
                              tax10Amount = tax10Amount.setScale(2, RoundingMode.HALF_UP);
                              priceAfterTax = priceAfterTax.setScale(2, RoundingMode.HALF_UP);
                              orderLinePO.put_internal("__ORACO__Tax1_c",
                                                       tax1Amount.stripTrailingZeros().toPlainString());
                              orderLinePO.put_internal("__ORACO__Tax2_c",
                                                       tax2Amount.stripTrailingZeros().toPlainString());
                              orderLinePO.put_internal("__ORACO__Tax3_c",
                                                       tax3Amount.stripTrailingZeros().toPlainString());
                              orderLinePO.put_internal("__ORACO__Tax4_c",
                                                       tax4Amount.stripTrailingZeros().toPlainString());
                              orderLinePO.put_internal("__ORACO__Tax5_c",
                                                       tax5Amount.stripTrailingZeros().toPlainString());
                              orderLinePO.put_internal("__ORACO__Tax6_c",
                                                       tax6Amount.stripTrailingZeros().toPlainString());
                              orderLinePO.put_internal("__ORACO__Tax7_c",
                                                       tax7Amount.stripTrailingZeros().toPlainString());
                              orderLinePO.put_internal("__ORACO__Tax8_c",
                                                       tax8Amount.stripTrailingZeros().toPlainString());
                              orderLinePO.put_internal("__ORACO__Tax9_c",
                                                       tax9Amount.stripTrailingZeros().toPlainString());
                              orderLinePO.put_internal("__ORACO__Tax10_c",
                                                       tax10Amount.stripTrailingZeros().toPlainString());
                              orderLinePO.put_internal("__ORACO__TotalPriceWithTax_c",
                                                       priceAfterTax.stripTrailingZeros().toPlainString());
                              orderLinePO.put_internal("__ORACO__TotalTax_c",
                                                       totalTax.stripTrailingZeros().toPlainString());
                              //Calculating Order Total Tax 
                              tax1Total = tax1Total.add(tax1Amount);
                              tax2Total = tax2Total.add(tax2Amount);
                              tax3Total = tax3Total.add(tax3Amount);
                              tax4Total = tax4Total.add(tax4Amount);
                              tax5Total = tax5Total.add(tax5Amount);
                              tax6Total = tax6Total.add(tax6Amount);
                              tax7Total = tax7Total.add(tax7Amount);
                              tax8Total = tax8Total.add(tax8Amount);
                              tax9Total = tax9Total.add(tax9Amount);
                              tax10Total = tax10Total.add(tax10Amount);
                              finalTotalTax = finalTotalTax.add(priceAfterTax);
                              super.put("__ORACO__OrderLineDSD_cMaster",
                                        orderLineCollection);
                              break;      
                          }
                        } //Input OPA Loop
                  }//Order Line Loop
                }//Order Lines check
                //Updating values to the order
                orderPO.put_internal("__ORACO__Tax1_c", tax1Total.stripTrailingZeros().toPlainString());
                orderPO.put_internal("__ORACO__Tax2_c", tax2Total.stripTrailingZeros().toPlainString());
                orderPO.put_internal("__ORACO__Tax3_c", tax3Total.stripTrailingZeros().toPlainString());
                orderPO.put_internal("__ORACO__Tax4_c", tax4Total.stripTrailingZeros().toPlainString());
                orderPO.put_internal("__ORACO__Tax5_c", tax5Total.stripTrailingZeros().toPlainString());
                orderPO.put_internal("__ORACO__Tax6_c", tax6Total.stripTrailingZeros().toPlainString());
                orderPO.put_internal("__ORACO__Tax7_c", tax7Total.stripTrailingZeros().toPlainString());
                orderPO.put_internal("__ORACO__Tax8_c", tax8Total.stripTrailingZeros().toPlainString());
                orderPO.put_internal("__ORACO__Tax9_c", tax9Total.stripTrailingZeros().toPlainString());
                orderPO.put_internal("__ORACO__Tax10_c", tax10Total.stripTrailingZeros().toPlainString());
                orderPO.put_internal("__ORACO__TotalOrderAmountWithTax_c",finalTotalTax.stripTrailingZeros().toPlainString());
                // The updated current order is written back through the detail collection.
                super.put("__ORACO__OrderDSD_cDetail", mCurrentOrderCollection);
                // The buffer record is removed only after both the lines and the order are
                // updated, so a failed run leaves it in place to run again.
                super.deleteItem("__ORACO__InputOPABuffer_cMaster",  inputBufferPO.getKey());
              } // Matching with current order
            }
          }
          catch(Exception e){
            // Catches failures from the rule, parsing or stores once a buffer exists. The exit log
            // below still runs afterwards.
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
          }
        }
      }
    catch(Exception e){
      // Catches failures from reading the buffer itself, such as a wrong type in the stored
      // collection.
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }
}
