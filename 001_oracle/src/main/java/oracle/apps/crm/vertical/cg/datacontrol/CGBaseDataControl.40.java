package oracle.apps.crm.vertical.cg.datacontrol;

import java.math.BigDecimal;
import java.math.RoundingMode;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.StringUtils;
import oracle.apps.mobile.persistence.BaseMobileDataControl;
import oracle.apps.mobile.persistence.PersistenceObject;

/**
 * Base data control for the vertical, holding shared logic for pricing and taxes on the header and
 * its lines.
 */
public class CGBaseDataControl extends BaseMobileDataControl {
    /**
     * This is taken from the runtime class, so log entries name the subclass that actually ran.
     */
    private final Class LOG_CLASS = this.getClass();

    //Generic method to add the taxes for the header and the related lines
    private void addTaxForHeaderAndLines(PersistenceObject mpriceBookItem, PersistenceObject priceBookPO,
                                PersistenceObject headerPO, PersistenceObject linePO, java.math.BigDecimal listPrice,
                                    java.math.BigDecimal subTotalInvLine, String fromSource, Integer mQuantity) {
        String LOG_METHOD = "addTaxForHeaderAndLines()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        java.math.BigDecimal tax1Amount = java.math.BigDecimal.ZERO;
        java.math.BigDecimal tax2Amount = java.math.BigDecimal.ZERO;
        java.math.BigDecimal tax3Amount = java.math.BigDecimal.ZERO;
        java.math.BigDecimal tax4Amount = java.math.BigDecimal.ZERO;
        java.math.BigDecimal tax5Amount = java.math.BigDecimal.ZERO;
        java.math.BigDecimal tax6Amount = java.math.BigDecimal.ZERO;
        java.math.BigDecimal tax7Amount = java.math.BigDecimal.ZERO;
        java.math.BigDecimal tax8Amount = java.math.BigDecimal.ZERO;
        java.math.BigDecimal tax9Amount = java.math.BigDecimal.ZERO;
        java.math.BigDecimal tax10Amount = java.math.BigDecimal.ZERO;
        java.math.BigDecimal quantity = java.math.BigDecimal.ONE;
        java.math.BigDecimal priceAfterTax = java.math.BigDecimal.ZERO;
        java.math.BigDecimal totalTax = java.math.BigDecimal.ZERO;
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
        java.math.BigDecimal tax1Total = java.math.BigDecimal.ZERO;
        java.math.BigDecimal tax2Total = java.math.BigDecimal.ZERO;
        java.math.BigDecimal tax3Total = java.math.BigDecimal.ZERO;
        java.math.BigDecimal tax4Total = java.math.BigDecimal.ZERO;
        java.math.BigDecimal tax5Total = java.math.BigDecimal.ZERO;
        java.math.BigDecimal tax6Total = java.math.BigDecimal.ZERO;
        java.math.BigDecimal tax7Total = java.math.BigDecimal.ZERO;
        java.math.BigDecimal tax8Total = java.math.BigDecimal.ZERO;
        java.math.BigDecimal tax9Total = java.math.BigDecimal.ZERO;
        java.math.BigDecimal tax10Total = java.math.BigDecimal.ZERO;
        java.math.BigDecimal finalTotal = java.math.BigDecimal.ZERO;
        java.math.BigDecimal finalTotalTax = java.math.BigDecimal.ZERO;
        try {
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
            // The tax methods come from the price book, while the rates come from the price book
            // item. With no price book, all ten methods stay empty and every tax is zero.
            if(null != priceBookPO && !priceBookPO.isEmpty()) {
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
            // The method strings are normalised to empty so the equality checks below treat an
            // unset method the same as no tax.
            if(null == tax1Method) {
                tax1Method = "";
            }
            if(null == tax2Method) {
                tax2Method = "";
            }
            if(null == tax3Method) {
                tax3Method = "";
            }
            if(null == tax4Method) {
                tax4Method = "";
            }
            if(null == tax5Method) {
                tax5Method = "";
            }
            if(null == tax6Method) {
                tax6Method = "";
            }
            if(null == tax7Method) {
                tax7Method = "";
            }
            if(null == tax8Method) {
                tax8Method = "";
            }
            if(null == tax9Method) {
                tax9Method = "";
            }
            if(null == tax10Method) {
                tax10Method = "";
            }
            // A null mQuantity throws here, before any field is written, so nothing is stored on
            // the line or the header. Only the int part is used, so quantity is always a whole
            // number.
            quantity = new java.math.BigDecimal(mQuantity.intValue());
            // A percentage is multiplied straight by the line subtotal with no division by 100. A
            // stored value of 0.05 on a subtotal of 100 gives 5, while a stored value of 5 gives
            // 500.
            if ("ORA_ACO_TAX_METHOD_PERCENT".equals(tax1Method)) {
                // mpriceBookItem is only read when some slot uses a known method. If it is null,
                // that read throws and the whole update is skipped.
                tax1AmountStr = (String)mpriceBookItem.get("__ORACO__Tax1Percentage_c");
                // A missing or empty value on the price book item counts as zero tax for that
                // slot. A non-numeric string throws NumberFormatException, which the catch below
                // swallows.
                if(StringUtils.isEmpty(tax1AmountStr)) {
                    tax1AmountStr = "0";
                }
                tax1Amount = new java.math.BigDecimal(tax1AmountStr);
                tax1Amount = subTotalInvLine.multiply(tax1Amount);
            } else if("ORA_ACO_TAX_METHOD_AMOUNT".equals(tax1Method)) {
                tax1AmountStr = (String)mpriceBookItem.get("__ORACO__Tax1Amount_c");
                if(StringUtils.isEmpty(tax1AmountStr)) {
                    tax1AmountStr = "0";
                }
                tax1Amount = new java.math.BigDecimal(tax1AmountStr);
                tax1Amount = tax1Amount.multiply(quantity);
            }
            if ("ORA_ACO_TAX_METHOD_PERCENT".equals(tax2Method)) {
                tax2AmountStr = (String)mpriceBookItem.get("__ORACO__Tax2Percentage_c");
                if(StringUtils.isEmpty(tax2AmountStr)) {
                    tax2AmountStr = "0";
                }
                tax2Amount = new java.math.BigDecimal(tax2AmountStr);
                tax2Amount = subTotalInvLine.multiply(tax2Amount);
            } else if("ORA_ACO_TAX_METHOD_AMOUNT".equals(tax2Method)) {
                tax2AmountStr = (String)mpriceBookItem.get("__ORACO__Tax2Amount_c");
                if(StringUtils.isEmpty(tax2AmountStr)) {
                    tax2AmountStr = "0";
                }
                tax2Amount = new java.math.BigDecimal(tax2AmountStr);
                tax2Amount = tax2Amount.multiply(quantity);
            }
            if ("ORA_ACO_TAX_METHOD_PERCENT".equals(tax3Method)) {
                tax3AmountStr = (String)mpriceBookItem.get("__ORACO__Tax3Percentage_c");
                if(StringUtils.isEmpty(tax3AmountStr)) {
                    tax3AmountStr = "0";
                }
                tax3Amount = new java.math.BigDecimal(tax3AmountStr);
                tax3Amount = subTotalInvLine.multiply(tax3Amount);
            } else if("ORA_ACO_TAX_METHOD_AMOUNT".equals(tax3Method)) {
                tax3AmountStr = (String)mpriceBookItem.get("__ORACO__Tax3Amount_c");
                if(StringUtils.isEmpty(tax3AmountStr)) {
                    tax3AmountStr = "0";
                }
                tax3Amount = new java.math.BigDecimal(tax3AmountStr);
                tax3Amount = tax3Amount.multiply(quantity);
            }
            if ("ORA_ACO_TAX_METHOD_PERCENT".equals(tax4Method)) {
                tax4AmountStr = (String)mpriceBookItem.get("__ORACO__Tax4Percentage_c");
                if(StringUtils.isEmpty(tax4AmountStr)) {
                    tax4AmountStr = "0";
                }
                tax4Amount = new java.math.BigDecimal(tax4AmountStr);
                tax4Amount = subTotalInvLine.multiply(tax4Amount);
            } else if("ORA_ACO_TAX_METHOD_AMOUNT".equals(tax4Method)) {
                tax4AmountStr = (String)mpriceBookItem.get("__ORACO__Tax4Amount_c");
                if(StringUtils.isEmpty(tax4AmountStr)) {
                    tax4AmountStr = "0";
                }
                tax4Amount = new java.math.BigDecimal(tax4AmountStr);
                tax4Amount = tax4Amount.multiply(quantity);
            }
            if ("ORA_ACO_TAX_METHOD_PERCENT".equals(tax5Method)) {
                tax5AmountStr = (String)mpriceBookItem.get("__ORACO__Tax5Percentage_c");
                if(StringUtils.isEmpty(tax5AmountStr)) {
                    tax5AmountStr = "0";
                }
                tax5Amount = new java.math.BigDecimal(tax5AmountStr);
                tax5Amount = subTotalInvLine.multiply(tax5Amount);
            } else if("ORA_ACO_TAX_METHOD_AMOUNT".equals(tax5Method)) {
                tax5AmountStr = (String)mpriceBookItem.get("__ORACO__Tax5Amount_c");
                if(StringUtils.isEmpty(tax5AmountStr)) {
                    tax5AmountStr = "0";
                }
                tax5Amount = new java.math.BigDecimal(tax5AmountStr);
                tax5Amount = tax5Amount.multiply(quantity);
            }
            if ("ORA_ACO_TAX_METHOD_PERCENT".equals(tax6Method)) {
                tax6AmountStr = (String)mpriceBookItem.get("__ORACO__Tax6Percentage_c");
                if(StringUtils.isEmpty(tax6AmountStr)) {
                    tax6AmountStr = "0";
                }
                tax6Amount = new java.math.BigDecimal(tax6AmountStr);
                tax6Amount = subTotalInvLine.multiply(tax6Amount);
            } else if("ORA_ACO_TAX_METHOD_AMOUNT".equals(tax6Method)) {
                tax6AmountStr = (String)mpriceBookItem.get("__ORACO__Tax6Amount_c");
                if(StringUtils.isEmpty(tax6AmountStr)) {
                    tax6AmountStr = "0";
                }
                tax6Amount = new java.math.BigDecimal(tax6AmountStr);
                tax6Amount = tax6Amount.multiply(quantity);
            }
            if ("ORA_ACO_TAX_METHOD_PERCENT".equals(tax7Method)) {
                tax7AmountStr = (String)mpriceBookItem.get("__ORACO__Tax7Percentage_c");
                if(StringUtils.isEmpty(tax7AmountStr)) {
                    tax7AmountStr = "0";
                }
                tax7Amount = new java.math.BigDecimal(tax7AmountStr);
                tax7Amount = subTotalInvLine.multiply(tax7Amount);
            } else if("ORA_ACO_TAX_METHOD_AMOUNT".equals(tax7Method)) {
                tax7AmountStr = (String)mpriceBookItem.get("__ORACO__Tax7Amount_c");
                if(StringUtils.isEmpty(tax7AmountStr)) {
                    tax7AmountStr = "0";
                }
                tax7Amount = new java.math.BigDecimal(tax7AmountStr);
                tax7Amount = tax7Amount.multiply(quantity);
            }
            if ("ORA_ACO_TAX_METHOD_PERCENT".equals(tax8Method)) {
                tax8AmountStr = (String)mpriceBookItem.get("__ORACO__Tax8Percentage_c");
                if(StringUtils.isEmpty(tax8AmountStr)) {
                    tax8AmountStr = "0";
                }
                tax8Amount = new java.math.BigDecimal(tax8AmountStr);
                tax8Amount = subTotalInvLine.multiply(tax8Amount);
            } else if("ORA_ACO_TAX_METHOD_AMOUNT".equals(tax8Method)) {
                tax8AmountStr = (String)mpriceBookItem.get("__ORACO__Tax8Amount_c");
                if(StringUtils.isEmpty(tax8AmountStr)) {
                    tax8AmountStr = "0";
                }
                tax8Amount = new java.math.BigDecimal(tax8AmountStr);
                tax8Amount = tax8Amount.multiply(quantity);
            }
            if ("ORA_ACO_TAX_METHOD_PERCENT".equals(tax9Method)) {
                tax9AmountStr = (String)mpriceBookItem.get("__ORACO__Tax9Percentage_c");
                if(StringUtils.isEmpty(tax9AmountStr)) {
                    tax9AmountStr = "0";
                }
                tax9Amount = new java.math.BigDecimal(tax9AmountStr);
                tax9Amount = subTotalInvLine.multiply(tax9Amount);
            } else if("ORA_ACO_TAX_METHOD_AMOUNT".equals(tax9Method)) {
                tax9AmountStr = (String)mpriceBookItem.get("__ORACO__Tax9Amount_c");
                if(StringUtils.isEmpty(tax9AmountStr)) {
                    tax9AmountStr = "0";
                }
                tax9Amount = new java.math.BigDecimal(tax9AmountStr);
                tax9Amount = tax9Amount.multiply(quantity);
            }
            if ("ORA_ACO_TAX_METHOD_PERCENT".equals(tax10Method)) {
                tax10AmountStr = (String)mpriceBookItem.get("__ORACO__Tax10Percentage_c");
                if(StringUtils.isEmpty(tax10AmountStr)) {
                    tax10AmountStr = "0";
                }
                tax10Amount = new java.math.BigDecimal(tax10AmountStr);
                tax10Amount = subTotalInvLine.multiply(tax10Amount);
            } else if("ORA_ACO_TAX_METHOD_AMOUNT".equals(tax10Method)) {
                tax10AmountStr = (String)mpriceBookItem.get("__ORACO__Tax10Amount_c");
                if(StringUtils.isEmpty(tax10AmountStr)) {
                    tax10AmountStr = "0";
                }
                tax10Amount = new java.math.BigDecimal(tax10AmountStr);
                tax10Amount = tax10Amount.multiply(quantity);
            }
            // The line total is the subtotal plus all ten tax amounts; a slot whose method is
            // blank, missing or unrecognised adds zero. Example: subtotal 100, Tax1 percentage
            // 0.05 gives 5, Tax2 amount 2 at quantity 3 gives 6, so priceAfterTax is 111.
            priceAfterTax = subTotalInvLine.add(tax1Amount).add(tax2Amount).add(tax3Amount).add(tax4Amount).add(tax5Amount)
                                .add(tax6Amount).add(tax7Amount).add(tax8Amount).add(tax9Amount).add(tax10Amount);
            // totalTax is the same sum without the subtotal. It is written only for shoppingCart
            // and order; invoice lines get just the total.
            totalTax = tax1Amount.add(tax2Amount).add(tax3Amount).add(tax4Amount).add(tax5Amount)
                                    .add(tax6Amount).add(tax7Amount).add(tax8Amount).add(tax9Amount).add(tax10Amount);
            //Value put on line.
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
            // Values are stored as plain strings without trailing zeros, so 5.00 is stored as "5"
            // and the exponent form "5E+1" never appears.
            linePO.put("__ORACO__Tax1_c", tax1Amount.stripTrailingZeros().toPlainString());
            linePO.put("__ORACO__Tax2_c", tax2Amount.stripTrailingZeros().toPlainString());
            linePO.put("__ORACO__Tax3_c", tax3Amount.stripTrailingZeros().toPlainString());
            linePO.put("__ORACO__Tax4_c", tax4Amount.stripTrailingZeros().toPlainString());
            linePO.put("__ORACO__Tax5_c", tax5Amount.stripTrailingZeros().toPlainString());
            linePO.put("__ORACO__Tax6_c", tax6Amount.stripTrailingZeros().toPlainString());
            linePO.put("__ORACO__Tax7_c", tax7Amount.stripTrailingZeros().toPlainString());
            linePO.put("__ORACO__Tax8_c", tax8Amount.stripTrailingZeros().toPlainString());
            linePO.put("__ORACO__Tax9_c", tax9Amount.stripTrailingZeros().toPlainString());
            linePO.put("__ORACO__Tax10_c", tax10Amount.stripTrailingZeros().toPlainString());
            // Any fromSource other than these three strings leaves the line total fields
            // untouched, but the ten tax fields are still written.
            if("invoice".equals(fromSource)) {
                linePO.put("__ORACO__Total_c", priceAfterTax.stripTrailingZeros().toPlainString());
            } else if("shoppingCart".equals(fromSource)) {
                linePO.put("__ORACO__TotalPriceWithTax_c", priceAfterTax.stripTrailingZeros().toPlainString());
                linePO.put("__ORACO__TotalTax_c", totalTax.stripTrailingZeros().toPlainString());
            } else if("order".equals(fromSource)) {
                linePO.put("__ORACO__TotalPriceWithTax_c", priceAfterTax.stripTrailingZeros().toPlainString());
                linePO.put("__ORACO__TotalTax_c", totalTax.stripTrailingZeros().toPlainString());
            }
            //Setting value for the header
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
            // The header's existing per-slot totals are read back as strings. An empty value
            // starts the running total from zero.
            String tax1TotalStr = (String)headerPO.get("__ORACO__Tax1_c");
            if(StringUtils.isEmpty(tax1TotalStr)) {
                tax1TotalStr = "0";
            }
            String tax2TotalStr = (String)headerPO.get("__ORACO__Tax2_c");
            if(StringUtils.isEmpty(tax2TotalStr)) {
                tax2TotalStr = "0";
            }
            String tax3TotalStr = (String)headerPO.get("__ORACO__Tax3_c");
            if(StringUtils.isEmpty(tax3TotalStr)) {
                tax3TotalStr = "0";
            }
            String tax4TotalStr = (String)headerPO.get("__ORACO__Tax4_c");
            if(StringUtils.isEmpty(tax4TotalStr)) {
                tax4TotalStr = "0";
            }
            String tax5TotalStr = (String)headerPO.get("__ORACO__Tax5_c");
            if(StringUtils.isEmpty(tax5TotalStr)) {
                tax5TotalStr = "0";
            }
            String tax6TotalStr = (String)headerPO.get("__ORACO__Tax6_c");
            if(StringUtils.isEmpty(tax6TotalStr)) {
                tax6TotalStr = "0";
            }
            String tax7TotalStr = (String)headerPO.get("__ORACO__Tax7_c");
            if(StringUtils.isEmpty(tax7TotalStr)) {
                tax7TotalStr = "0";
            }
            String tax8TotalStr = (String)headerPO.get("__ORACO__Tax8_c");
            if(StringUtils.isEmpty(tax8TotalStr)) {
                tax8TotalStr = "0";
            }
            String tax9TotalStr = (String)headerPO.get("__ORACO__Tax9_c");
            if(StringUtils.isEmpty(tax9TotalStr)) {
                tax9TotalStr = "0";
            }
            String tax10TotalStr = (String)headerPO.get("__ORACO__Tax10_c");
            if(StringUtils.isEmpty(tax10TotalStr)) {
                tax10TotalStr = "0";
            }
            // If fromSource matches none of the three values, totalAmount stays null and the
            // BigDecimal constructor below throws. The header is then left unchanged, although the
            // line tax fields have already been written.
            String totalAmount = null;
            if("invoice".equals(fromSource)) {
                totalAmount = (String)headerPO.get("__ORACO__TotalAmount_c");
                if(StringUtils.isEmpty(totalAmount)) {
                    totalAmount = "0";
                }
            } else if("shoppingCart".equals(fromSource)) {
                totalAmount = (String)headerPO.get("__ORACO__TotalAmountWithTax_c");
                if(StringUtils.isEmpty(totalAmount)) {
                    totalAmount = "0";
                }
            } else if("order".equals(fromSource)) {
                totalAmount = (String)headerPO.get("__ORACO__TotalOrderAmountWithTax_c");
                if(StringUtils.isEmpty(totalAmount)) {
                    totalAmount = "0";
                }
            }
            finalTotalTax = new java.math.BigDecimal(totalAmount);
            // Each header tax slot accumulates the matching line tax. Example: a stored header
            // Tax1 of "12.5" plus a line Tax1 of 5 is stored back as "17.5".
            tax1Total = tax1Amount.add(new java.math.BigDecimal(tax1TotalStr));
            tax2Total = tax2Amount.add(new java.math.BigDecimal(tax2TotalStr));
            tax3Total = tax3Amount.add(new java.math.BigDecimal(tax3TotalStr));
            tax4Total = tax4Amount.add(new java.math.BigDecimal(tax4TotalStr));
            tax5Total = tax5Amount.add(new java.math.BigDecimal(tax5TotalStr));
            tax6Total = tax6Amount.add(new java.math.BigDecimal(tax6TotalStr));
            tax7Total = tax7Amount.add(new java.math.BigDecimal(tax7TotalStr));
            tax8Total = tax8Amount.add(new java.math.BigDecimal(tax8TotalStr));
            tax9Total = tax9Amount.add(new java.math.BigDecimal(tax9TotalStr));
            tax10Total = tax10Amount.add(new java.math.BigDecimal(tax10TotalStr));
            // The header total is a running sum: this line's price after tax is added to whatever
            // total the header already holds. Calling this twice for the same line counts that
            // line twice.
            finalTotal = priceAfterTax.add(new java.math.BigDecimal(totalAmount));
            // This starts from the same stored total as finalTotal, so finalTotal and
            // finalTotalTax always hold the same value. Which one is stored depends only on
            // fromSource.
            finalTotalTax = finalTotalTax.add(priceAfterTax);

            // Each source keeps its header total in a different field. The field written here must
            // be the same one read above, or the running sum restarts.
            if("invoice".equals(fromSource)) {
                headerPO.put("__ORACO__TotalAmount_c", finalTotal.stripTrailingZeros().toPlainString());
            } else if("shoppingCart".equals(fromSource)) {
                headerPO.put("__ORACO__TotalAmountWithTax_c", finalTotalTax.stripTrailingZeros().toPlainString());
            } else if("order".equals(fromSource)) {
                headerPO.put("__ORACO__TotalOrderAmountWithTax_c", finalTotalTax.stripTrailingZeros().toPlainString());
            }
            // The header tax slots are written for every source, after the total.
            headerPO.put("__ORACO__Tax1_c", tax1Total.stripTrailingZeros().toPlainString());
            headerPO.put("__ORACO__Tax2_c", tax2Total.stripTrailingZeros().toPlainString());
            headerPO.put("__ORACO__Tax3_c", tax3Total.stripTrailingZeros().toPlainString());
            headerPO.put("__ORACO__Tax4_c", tax4Total.stripTrailingZeros().toPlainString());
            headerPO.put("__ORACO__Tax5_c", tax5Total.stripTrailingZeros().toPlainString());
            headerPO.put("__ORACO__Tax6_c", tax6Total.stripTrailingZeros().toPlainString());
            headerPO.put("__ORACO__Tax7_c", tax7Total.stripTrailingZeros().toPlainString());
            headerPO.put("__ORACO__Tax8_c", tax8Total.stripTrailingZeros().toPlainString());
            headerPO.put("__ORACO__Tax9_c", tax9Total.stripTrailingZeros().toPlainString());
            headerPO.put("__ORACO__Tax10_c", tax10Total.stripTrailingZeros().toPlainString());
        } catch(Exception e) {
            e.printStackTrace();
            CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "Could not add taxes to the header and lines.");
        }
    }


}
