package oracle.apps.crm.vertical.cg.datacontrol;

import java.math.BigDecimal;
import java.math.RoundingMode;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.StringUtils;
import oracle.apps.mobile.persistence.BaseMobileDataControl;
import oracle.apps.mobile.persistence.PersistenceObject;

public class CGBaseDataControl extends BaseMobileDataControl {

    /**
     * Uses the runtime class, so log entries name the concrete subclass rather than this base
     * class.
     */
    private final Class LOG_CLASS = this.getClass();

    /**
     * Adds the tax amounts of an order line to the tax totals of its order header.
     */
    private void addTaxForOrderHeader(PersistenceObject orderPO, PersistenceObject orderLinePO) {
        // Treats the header tax fields and the amount with tax as running totals and adds this
        // line's values to them. Calling it twice for the same line counts that line twice.
        final String LOG_METHOD = "addTaxForOrderHeader()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {

            BigDecimal priceAfterTax = BigDecimal.ZERO;
            BigDecimal totalTax = BigDecimal.ZERO;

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


            // A null or empty line tax is read as zero. Any other non-numeric text makes the
            // BigDecimal constructor throw, which the catch below handles.
            String tax1 = (String) orderLinePO.get("__ORACO__Tax1_c");
            if (StringUtils.isEmpty(tax1)) {
                tax1 = "0";
            }

            String tax2 = (String) orderLinePO.get("__ORACO__Tax2_c");
            if (StringUtils.isEmpty(tax2)) {
                tax2 = "0";
            }

            String tax3 = (String) orderLinePO.get("__ORACO__Tax3_c");
            if (StringUtils.isEmpty(tax3)) {
                tax3 = "0";
            }

            String tax4 = (String) orderLinePO.get("__ORACO__Tax4_c");
            if (StringUtils.isEmpty(tax4)) {
                tax4 = "0";
            }

            String tax5 = (String) orderLinePO.get("__ORACO__Tax5_c");
            if (StringUtils.isEmpty(tax5)) {
                tax5 = "0";
            }

            String tax6 = (String) orderLinePO.get("__ORACO__Tax6_c");
            if (StringUtils.isEmpty(tax6)) {
                tax6 = "0";
            }

            String tax7 = (String) orderLinePO.get("__ORACO__Tax7_c");
            if (StringUtils.isEmpty(tax7)) {
                tax7 = "0";
            }

            String tax8 = (String) orderLinePO.get("__ORACO__Tax8_c");
            if (StringUtils.isEmpty(tax8)) {
                tax8 = "0";
            }

            String tax9 = (String) orderLinePO.get("__ORACO__Tax9_c");
            if (StringUtils.isEmpty(tax9)) {
                tax9 = "0";
            }

            String tax10 = (String) orderLinePO.get("__ORACO__Tax10_c");
            if (StringUtils.isEmpty(tax10)) {
                tax10 = "0";
            }

            // All line values are parsed before any header field is written. A parse error
            // therefore aborts the method with the header still unchanged.
            tax1Amount = new BigDecimal(tax1);
            tax2Amount = new BigDecimal(tax2);
            tax3Amount = new BigDecimal(tax3);
            tax4Amount = new BigDecimal(tax4);
            tax5Amount = new BigDecimal(tax5);
            tax6Amount = new BigDecimal(tax6);
            tax7Amount = new BigDecimal(tax7);
            tax8Amount = new BigDecimal(tax8);
            tax9Amount = new BigDecimal(tax9);
            tax10Amount = new BigDecimal(tax10);


            // When the line has no price with tax, zero is added, so the header's amount with tax
            // stays the same.
            String priceAfterTaxStr = (String) orderLinePO.get("__ORACO__TotalPriceWithTax_c");
            if (!StringUtils.isEmpty(priceAfterTaxStr)) {
                priceAfterTax = new BigDecimal(priceAfterTaxStr);
            }

            String totalTaxStr = (String) orderLinePO.get("__ORACO__TotalTax_c");
            if (!StringUtils.isEmpty(totalTaxStr)) {
                totalTax = new BigDecimal(totalTaxStr);
            }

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

            // The header fields use the same names as the line fields. Here they hold the sums
            // gathered so far for the order, and empty means no line has been added yet.
            String tax1TotalStr = (String) orderPO.get("__ORACO__Tax1_c");
            if (StringUtils.isEmpty(tax1TotalStr)) {
                tax1TotalStr = "0";
            }

            String tax2TotalStr = (String) orderPO.get("__ORACO__Tax2_c");
            if (StringUtils.isEmpty(tax2TotalStr)) {
                tax2TotalStr = "0";
            }

            String tax3TotalStr = (String) orderPO.get("__ORACO__Tax3_c");
            if (StringUtils.isEmpty(tax3TotalStr)) {
                tax3TotalStr = "0";
            }

            String tax4TotalStr = (String) orderPO.get("__ORACO__Tax4_c");
            if (StringUtils.isEmpty(tax4TotalStr)) {
                tax4TotalStr = "0";
            }

            String tax5TotalStr = (String) orderPO.get("__ORACO__Tax5_c");
            if (StringUtils.isEmpty(tax5TotalStr)) {
                tax5TotalStr = "0";
            }

            String tax6TotalStr = (String) orderPO.get("__ORACO__Tax6_c");
            if (StringUtils.isEmpty(tax6TotalStr)) {
                tax6TotalStr = "0";
            }

            String tax7TotalStr = (String) orderPO.get("__ORACO__Tax7_c");
            if (StringUtils.isEmpty(tax7TotalStr)) {
                tax7TotalStr = "0";
            }

            String tax8TotalStr = (String) orderPO.get("__ORACO__Tax8_c");
            if (StringUtils.isEmpty(tax8TotalStr)) {
                tax8TotalStr = "0";
            }

            String tax9TotalStr = (String) orderPO.get("__ORACO__Tax9_c");
            if (StringUtils.isEmpty(tax9TotalStr)) {
                tax9TotalStr = "0";
            }

            String tax10TotalStr = (String) orderPO.get("__ORACO__Tax10_c");
            if (StringUtils.isEmpty(tax10TotalStr)) {
                tax10TotalStr = "0";
            }

            String totalAmount = null;

            totalAmount = (String) orderPO.get("__ORACO__OrderAmount_c");
            if (StringUtils.isEmpty(totalAmount)) {
                totalAmount = "0";
            }

            // The header's amount with tax is the value that this line's price with tax is added
            // to.
            String finalTotalTaxStr = (String) orderPO.get("__ORACO__TotalOrderAmountWithTax_c");
            if (StringUtils.isEmpty(finalTotalTaxStr)) {
                finalTotalTaxStr = "0";
            }

            finalTotalTax = new BigDecimal(finalTotalTaxStr);

            // Each header tax slot gets its matching line slot added to it, e.g. line 1.25 plus
            // header 3.50 gives 4.75. Slots are never mixed with each other.
            tax1Total = tax1Amount.add(new BigDecimal(tax1TotalStr));
            tax2Total = tax2Amount.add(new BigDecimal(tax2TotalStr));
            tax3Total = tax3Amount.add(new BigDecimal(tax3TotalStr));
            tax4Total = tax4Amount.add(new BigDecimal(tax4TotalStr));
            tax5Total = tax5Amount.add(new BigDecimal(tax5TotalStr));
            tax6Total = tax6Amount.add(new BigDecimal(tax6TotalStr));
            tax7Total = tax7Amount.add(new BigDecimal(tax7TotalStr));
            tax8Total = tax8Amount.add(new BigDecimal(tax8TotalStr));
            tax9Total = tax9Amount.add(new BigDecimal(tax9TotalStr));
            tax10Total = tax10Amount.add(new BigDecimal(tax10TotalStr));

            finalTotal = priceAfterTax.add(new BigDecimal(totalAmount));
            // Adds this line's price with tax to the order's running amount with tax, e.g. header
            // 100.00 plus line 21.50 gives 121.50.
            finalTotalTax = finalTotalTax.add(priceAfterTax);

            // stripTrailingZeros drops surplus zeros, so 4.750 is stored as "4.75". toPlainString
            // keeps whole numbers from turning into exponent form, so 120 is stored as "120" and
            // not "1.2E+2".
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

            orderPO.put_internal("__ORACO__TotalOrderAmountWithTax_c",
                                 finalTotalTax.stripTrailingZeros().toPlainString());
        }
        catch (Exception e) {
            e.printStackTrace();
            CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD,
                                         "Could not create invoice. Please check stack trace.");
        }
    }
}
