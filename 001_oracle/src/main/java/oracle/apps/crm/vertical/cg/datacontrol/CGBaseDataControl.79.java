package oracle.apps.crm.vertical.cg.datacontrol;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.mobile.persistence.BaseMobileDataControl;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;

public class CGBaseDataControl extends BaseMobileDataControl {
    private final Class LOG_CLASS = this.getClass();

    /**
     * Commit the compliancy details once details updated on UI
     *
     * @return String back to the task flow
     */
    public String commitComplianceDetail() {
        final String LOG_METHOD = "commitComplianceDetail()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {
            String complianceOld = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.compliantOldValue}");
            String complianceNew = null;
            String percentageOld = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.percentageOldValue}");
            String percentageNew = null;
            CollectionOfPersistenceObjects complianceCollection =
                (CollectionOfPersistenceObjects)super.get("__ORACO__ComplianceHistory_cDetail");
            if (!CommonUtilBean.isEmpty(complianceCollection)) {
                PersistenceObject complianceRecord = (PersistenceObject)complianceCollection.get(0);
                complianceNew = (String)complianceRecord.get("__ORACO__Compliant_c");
                percentageNew = (String)complianceRecord.get("__ORACO__BenefitAttainmentPerc_c");
                if (complianceOld != null && complianceNew != null && !complianceOld.equalsIgnoreCase(complianceNew)) {
                    // Only a real change in the compliant flag commits the compliance history and
                    // recomputes the benefit. A null on either side, or a change in letter case
                    // only, skips this whole block.
                    super.commitType("__ORACO__ComplianceHistory_cDetail");
                    String benefitId = (String)complianceRecord.get("__ORACO__Benefit_Id_c");
                    String index = (String)complianceRecord.get("__ORACO__DistributionIndex_c");
                    // These ids go into page flow scope before the fetches below run, so they are
                    // in place when the benefit and schedule queries execute.
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.benefitId}", benefitId);
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.distributionIndex}", index);
                    ArrayList<String> templateQueryNames =  new ArrayList<String>();
                    templateQueryNames.add("default");
                    // Each fetch asks for rows 0 to 499, but only the first row of each result is
                    // used below.
                    fetchObjects("__ORACO__Benefit_cDetail", templateQueryNames, 0,
                                       499, "default",
                                       TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                    CollectionOfPersistenceObjects mBenefitDetailCollection =
                        (CollectionOfPersistenceObjects)super.get("__ORACO__Benefit_cDetail");
                    ArrayList<String> distributionSchQueryNames =  new ArrayList<String>();
                    distributionSchQueryNames.add("queryByBenefitIdAndIndex");
                    fetchObjects("__ORACO__ManualAccrualSched_cDetail", distributionSchQueryNames, 0,
                                       499, "default",
                                       TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                    CollectionOfPersistenceObjects mDistributionScheduleCollection =
                        (CollectionOfPersistenceObjects)super.get("__ORACO__ManualAccrualSched_cDetail");
                    // The benefit values are changed only when both a benefit row and a
                    // distribution schedule row came back. If either is missing, the compliance
                    // commit above still stands.
                    if (!CommonUtilBean.isEmpty(mBenefitDetailCollection) &&
                        !CommonUtilBean.isEmpty(mDistributionScheduleCollection)) {
                        PersistenceObject benefitRecord = (PersistenceObject)mBenefitDetailCollection.get(0);
                        PersistenceObject distributionScheRecord = (PersistenceObject)mDistributionScheduleCollection.get(0);
                        String __ORACO__AvailableValue_c =
                            (String)benefitRecord.get("__ORACO__AvailableValue_c");
                        String __ORACO__PaidValue_c =
                            (String)benefitRecord.get("__ORACO__PaidValue_c");
                        String __ORACO__CumulativeValue_c =
                            (String)benefitRecord.get("__ORACO__CumulativeValue_c");
                        String __ORACO__Type_c = (String)benefitRecord.get("__ORACO__Type_c");
                        String __ORACO__DiscountAmount_c =
                            (String)benefitRecord.get("__ORACO__DiscountAmount_c");
                        String __ORACO__DiscountPercentage_c =
                            (String)benefitRecord.get("__ORACO__DiscountPercentage_c");
                        String __ORACO__DiscountPrice_c =
                            (String)benefitRecord.get("__ORACO__DiscountPrice_c");
                        String distributionAmount =
                            (String)distributionScheRecord.get("__ORACO__AccrualAmount_c");
                        String distributionPercentage =
                            (String)distributionScheRecord.get("__ORACO__AccrualPercentage_c");
                        String benefitAmount = (String)benefitRecord.get("__ORACO__Amount_c");
                        String discountType = (String)benefitRecord.get("__ORACO__DiscountType_c");
                        // Blank or null amounts become "0" so the BigDecimal constructors below
                        // don't throw NumberFormatException. A non-numeric value still throws and
                        // ends in the catch block.
                        __ORACO__AvailableValue_c = ((__ORACO__AvailableValue_c != null) && (!__ORACO__AvailableValue_c.isEmpty())) ? 
                            __ORACO__AvailableValue_c : "0";
                        __ORACO__PaidValue_c =
                            (__ORACO__PaidValue_c != null && !__ORACO__PaidValue_c.isEmpty()) ? __ORACO__PaidValue_c :
                            "0";
                        __ORACO__CumulativeValue_c =
                            (__ORACO__CumulativeValue_c != null && !__ORACO__CumulativeValue_c.isEmpty()) ?
                            __ORACO__CumulativeValue_c : "0";
                        distributionAmount =
                            (distributionAmount != null && !distributionAmount.isEmpty()) ? distributionAmount : "0";
                        distributionPercentage =
                            (distributionPercentage != null && !distributionPercentage.isEmpty()) ? distributionPercentage :
                            "0";
                        __ORACO__DiscountAmount_c =
                            (__ORACO__DiscountAmount_c != null && !__ORACO__DiscountAmount_c.isEmpty()) ? __ORACO__DiscountAmount_c :
                            "0";
                        __ORACO__DiscountPercentage_c =
                            (__ORACO__DiscountPercentage_c != null && !__ORACO__DiscountPercentage_c.isEmpty()) ? __ORACO__DiscountPercentage_c :
                            "0";
                        __ORACO__DiscountPrice_c =
                            (__ORACO__DiscountPrice_c != null && !__ORACO__DiscountPrice_c.isEmpty()) ? __ORACO__DiscountPrice_c :
                            "0";
                        benefitAmount =
                            (benefitAmount != null && !benefitAmount.isEmpty()) ? benefitAmount : "0";
                        BigDecimal benefitAmountDecimal = new BigDecimal(benefitAmount);
                        BigDecimal distributionAmountDecimal = new BigDecimal(distributionAmount);
                        BigDecimal availableValueDecimal = new BigDecimal(__ORACO__AvailableValue_c);
                        BigDecimal cumulativeValueDecimal = new BigDecimal(__ORACO__CumulativeValue_c);
                        BigDecimal totalDiscount = BigDecimal.ZERO;
                        if ("ORA_ACO_BENEFIT_TYPE_PD".equals(__ORACO__Type_c) ||
                            "ORA_ACO_BENEFIT_TYPE_DC".equals(__ORACO__Type_c) ||
                            "ORA_ACO_BENEFIT_TYPE_LP".equals(__ORACO__Type_c)) {
                            // Setting a record to compliant adds value to the benefit, and setting
                            // it to non-compliant takes the same kind of value away. The two
                            // branches mirror each other, so a change to one needs the same change
                            // in the other.
                            if ("true".equalsIgnoreCase(complianceNew)) {
                                // PD benefits are valued from product attainment and discount
                                // terms. DC and LP benefits use the scheduled accrual amount
                                // directly (see the else branch).
                                if (!"ORA_ACO_BENEFIT_TYPE_DC".equals(__ORACO__Type_c) &&
                                !"ORA_ACO_BENEFIT_TYPE_LP".equals(__ORACO__Type_c)) {
                                    String primaryAccountId = null;
                                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.contractId}",
                                                                  (String)benefitRecord.get("__ORACO__Contract_Id_c"));
                                    ArrayList<String> contractQueryNames =  new ArrayList<String>();
                                    contractQueryNames.add("manualcompliance_query");
                                    fetchObjects("__ORACO__CGContract_cDetail", contractQueryNames, 0,
                                                       499, "default",
                                                       TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                                    CollectionOfPersistenceObjects mContractCollection =
                                        (CollectionOfPersistenceObjects)super.get("__ORACO__CGContract_cDetail");
                                    // With no contract row, totalDiscount is never added, and the
                                    // available and cumulative values are written back unchanged.
                                    if (!CommonUtilBean.isEmpty(mContractCollection)) {
                                        PersistenceObject contractRecord = (PersistenceObject)mContractCollection.get(0);
                                        primaryAccountId =
                                                (String)contractRecord.get("__ORACO__PrimaryAccount_Id_c");
                                        // The discount fields were defaulted to "0" above, so
                                        // these constructors only fail on non-numeric text.
                                        BigDecimal discountAmountDecimal = new BigDecimal(__ORACO__DiscountAmount_c);
                                        BigDecimal discountPercentageDecimal =
                                            new BigDecimal(__ORACO__DiscountPercentage_c);
                                        BigDecimal discountPriceDecimal = new BigDecimal(__ORACO__DiscountPrice_c);
                                        ArrayList<String> benProdQueryNames =  new ArrayList<String>();
                                        benProdQueryNames.add("default");
                                        fetchObjects("__ORACO__ProductBenefit_cMaster", benProdQueryNames, 0,
                                                           499, "default",
                                                           TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                                        CollectionOfPersistenceObjects mBenProductCollection =
                                            (CollectionOfPersistenceObjects)super.get("__ORACO__ProductBenefit_cMaster");
                                        if (!CommonUtilBean.isEmpty(mBenProductCollection)) {
                                            ArrayList<String> benAttainQueryNames =  new ArrayList<String>();
                                            benAttainQueryNames.add("benefitAndIndexquery");
                                            fetchObjects("__ORACO__AttainmentTarget_cDetail", benAttainQueryNames, 0,
                                                               499, "default",
                                                               TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                                            CollectionOfPersistenceObjects mBenAttainmentCollection =
                                                (CollectionOfPersistenceObjects)super.get("__ORACO__AttainmentTarget_cDetail");
                                            if (!CommonUtilBean.isEmpty(mBenAttainmentCollection)) {
                                                // Only attainment rows whose product is in the
                                                // benefit's product list count toward the discount.
                                                // A product that is not in that list adds nothing.
                                                List<String> productList = new ArrayList<String>();
                                                for (PersistenceObject po : mBenProductCollection) {
                                                    productList.add((String)po.get("Product_Id___ORACO__Tgt_ProductTo__ORACO__ProductBenefit_c"));
                                                }
                                                // Amount discount: a fixed amount per unit times the
                                                // attained quantity. For example, an amount of 2.5
                                                // with quantities of 4 and 6 gives 2.5*4 + 2.5*6 =
                                                // 25.
                                                if ("ORA_ACO_DISCOUNT_AMOUNT".equals(discountType)) {
                                                    for (PersistenceObject po : mBenAttainmentCollection) {
                                                        String productId = (String)po.get("__ORACO__Product_Id_c");
                                                        if (productList.contains(productId)) {
                                                            String quantity = (String)po.get("__ORACO__Attainment_c");
                                                            quantity =
                                                                    (quantity != null && !quantity.isEmpty()) ? quantity :
                                                                    "0";
                                                            totalDiscount =
                                                                    totalDiscount.add(discountAmountDecimal.multiply(new BigDecimal(quantity)));
                                                        }
                                                    }
                                                } else if ("ORA_ACO_DISCOUNT_PERCENTAGE".equals(discountType)) {
                                                    // Percentage discount: list price times the
                                                    // percentage field times quantity. The percentage is
                                                    // used as stored, with no division by 100. For
                                                    // example, a list price of 10, a percentage of 0.1
                                                    // and a quantity of 5 give 5.
                                                    for (PersistenceObject po : mBenAttainmentCollection) {
                                                        String productId = (String)po.get("__ORACO__Product_Id_c");
                                                        if (productList.contains(productId)) {
                                                            // The list price is looked up per product in the
                                                            // primary account's price book. primaryAccountId can
                                                            // be null if the contract row has no primary
                                                            // account.
                                                            HashMap mListPriceAndCurrecyCode =
                                                                fetchListPriceAndCurrencyCodeFromAccountPriceBook(primaryAccountId,
                                                                                                                  productId);
                                                            String ListPrice =
                                                                (String)mListPriceAndCurrecyCode.get("ListPrice");
                                                            BigDecimal mListPrice = BigDecimal.ZERO;
                                                            // A product with no list price counts at zero, so it
                                                            // adds nothing to the discount.
                                                            if (null != (ListPrice)) {
                                                                mListPrice = new BigDecimal(ListPrice);
                                                            }
                                                            // discountAmountDecimal is overwritten for each
                                                            // product, so the contract-level amount read earlier
                                                            // is not used in this branch.
                                                            discountAmountDecimal =
                                                                    mListPrice.multiply(discountPercentageDecimal);
                                                            String quantity = (String)po.get("__ORACO__Attainment_c");
                                                            quantity =
                                                                    (quantity != null && !quantity.isEmpty()) ? quantity :
                                                                    "0";
                                                            totalDiscount =
                                                                    totalDiscount.add(discountAmountDecimal.multiply(new BigDecimal(quantity)));
                                                        }
                                                    }
                                                } else if ("ORA_ACO_DISCOUNT_PRICE".equals(discountType)) {
                                                    // Price discount: list price minus the target price,
                                                    // per unit. For example, a list price of 12 and a
                                                    // price of 9 give 3 per unit, times the quantity.
                                                    for (PersistenceObject po : mBenAttainmentCollection) {
                                                        String productId = (String)po.get("__ORACO__Product_Id_c");
                                                        if (productList.contains(productId)) {
                                                            HashMap mListPriceAndCurrecyCode =
                                                                fetchListPriceAndCurrencyCodeFromAccountPriceBook(primaryAccountId,
                                                                                                                  productId);
                                                            String ListPrice =
                                                                (String)mListPriceAndCurrecyCode.get("ListPrice");
                                                            BigDecimal mListPrice = BigDecimal.ZERO;
                                                            if (null != (ListPrice)) {
                                                                mListPrice = new BigDecimal(ListPrice);
                                                            }
                                                            discountAmountDecimal =
                                                                    mListPrice.subtract(discountPriceDecimal);
                                                            // A target price above the list price would give a
                                                            // negative per-unit discount, so it is clamped to
                                                            // zero rather than reducing the total.
                                                            if (BigDecimal.ZERO.compareTo(discountAmountDecimal) >
                                                                0) {
                                                                discountAmountDecimal = BigDecimal.ZERO;
                                                            }
                                                            String quantity = (String)po.get("__ORACO__Attainment_c");
                                                            quantity =
                                                                    (quantity != null && !quantity.isEmpty()) ? quantity :
                                                                    "0";
                                                            totalDiscount =
                                                                    totalDiscount.add(discountAmountDecimal.multiply(new BigDecimal(quantity)));
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        // The total is added to both available and cumulative
                                        // values, so the two always move by the same amount.
                                        availableValueDecimal = availableValueDecimal.add(totalDiscount);
                                        cumulativeValueDecimal = cumulativeValueDecimal.add(totalDiscount);
                                    }
                                } else {
                                    // The scheduled accrual amount is added as is. For example, an
                                    // available value of 100 with an accrual of 20 becomes 120,
                                    // and the cumulative value rises by 20 too.
                                    availableValueDecimal = availableValueDecimal.add(distributionAmountDecimal);
                                    cumulativeValueDecimal = cumulativeValueDecimal.add(distributionAmountDecimal);
                                }
                            } else {
                                if ("ORA_ACO_BENEFIT_TYPE_DC".equals(__ORACO__Type_c) ||
                                "ORA_ACO_BENEFIT_TYPE_LP".equals(__ORACO__Type_c)) {
                                    // Reverses the addition made in the compliant case for DC and
                                    // LP benefits. Either value may go negative; no floor is
                                    // applied.
                                    availableValueDecimal = availableValueDecimal.subtract(distributionAmountDecimal);
                                    cumulativeValueDecimal =
                                            cumulativeValueDecimal.subtract(distributionAmountDecimal);
                                } else {
                                    // Same contract, product and attainment lookup as the
                                    // compliant PD path above. Here the resulting total is
                                    // subtracted instead of added.
                                    String primaryAccountId = null;
                                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.contractId}",
                                                                  (String)benefitRecord.get("__ORACO__Contract_Id_c"));
                                    ArrayList<String> contractQueryNames =  new ArrayList<String>();
                                    contractQueryNames.add("manualcompliance_query");
                                    fetchObjects("__ORACO__CGContract_cDetail", contractQueryNames, 0,
                                                       499, "default",
                                                       TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                                    CollectionOfPersistenceObjects mContractCollection =
                                        (CollectionOfPersistenceObjects)super.get("__ORACO__CGContract_cDetail");
                                    if (!CommonUtilBean.isEmpty(mContractCollection)) {
                                        PersistenceObject contractRecord = (PersistenceObject)mContractCollection.get(0);
                                        primaryAccountId =
                                                (String)contractRecord.get("__ORACO__PrimaryAccount_Id_c");
                                        BigDecimal discountAmountDecimal = new BigDecimal(__ORACO__DiscountAmount_c);
                                        BigDecimal discountPercentageDecimal =
                                            new BigDecimal(__ORACO__DiscountPercentage_c);
                                        BigDecimal discountPriceDecimal = new BigDecimal(__ORACO__DiscountPrice_c);
                                        ArrayList<String> benProdQueryNames =  new ArrayList<String>();
                                        benProdQueryNames.add("default");
                                        fetchObjects("__ORACO__ProductBenefit_cMaster", benProdQueryNames, 0,
                                                           499, "default",
                                                           TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                                        CollectionOfPersistenceObjects mBenProductCollection =
                                            (CollectionOfPersistenceObjects)super.get("__ORACO__ProductBenefit_cMaster");
                                        if (!CommonUtilBean.isEmpty(mBenProductCollection)) {
                                            ArrayList<String> benAttainQueryNames =  new ArrayList<String>();
                                            benAttainQueryNames.add("benefitAndIndexquery");
                                            fetchObjects("__ORACO__AttainmentTarget_cDetail", benAttainQueryNames, 0,
                                                               499, "default",
                                                               TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                                            CollectionOfPersistenceObjects mBenAttainmentCollection =
                                                (CollectionOfPersistenceObjects)super.get("__ORACO__AttainmentTarget_cDetail");
                                            if (!CommonUtilBean.isEmpty(mBenAttainmentCollection)) {
                                                List<String> productList = new ArrayList<String>();
                                                for (PersistenceObject po : mBenProductCollection) {
                                                    productList.add((String)po.get("Product_Id___ORACO__Tgt_ProductTo__ORACO__ProductBenefit_c"));
                                                }
                                                if ("ORA_ACO_DISCOUNT_AMOUNT".equals(discountType)) {
                                                    for (PersistenceObject po : mBenAttainmentCollection) {
                                                        String productId = (String)po.get("__ORACO__Product_Id_c");
                                                        if (productList.contains(productId)) {
                                                            String quantity = (String)po.get("__ORACO__Attainment_c");
                                                            quantity =
                                                                    (quantity != null && !quantity.isEmpty()) ? quantity :
                                                                    "0";
                                                            totalDiscount =
                                                                    totalDiscount.add(discountAmountDecimal.multiply(new BigDecimal(quantity)));
                                                        }
                                                    }
                                                } else if ("ORA_ACO_DISCOUNT_PERCENTAGE".equals(discountType)) {
                                                    for (PersistenceObject po : mBenAttainmentCollection) {
                                                        String productId = (String)po.get("__ORACO__Product_Id_c");
                                                        if (productList.contains(productId)) {
                                                            HashMap mListPriceAndCurrecyCode =
                                                                fetchListPriceAndCurrencyCodeFromAccountPriceBook(primaryAccountId,
                                                                                                                  productId);
                                                            String ListPrice =
                                                                (String)mListPriceAndCurrecyCode.get("ListPrice");
                                                            BigDecimal mListPrice = BigDecimal.ZERO;
                                                            if (null != (ListPrice)) {
                                                                mListPrice = new BigDecimal(ListPrice);
                                                            }
                                                            discountAmountDecimal =
                                                                    mListPrice.multiply(discountPercentageDecimal);
                                                            String quantity = (String)po.get("__ORACO__Attainment_c");
                                                            quantity =
                                                                    (quantity != null && !quantity.isEmpty()) ? quantity :
                                                                    "0";
                                                            totalDiscount =
                                                                    totalDiscount.add(discountAmountDecimal.multiply(new BigDecimal(quantity)));
                                                        }
                                                    }
                                                } else if ("ORA_ACO_DISCOUNT_PRICE".equals(discountType)) {
                                                    for (PersistenceObject po : mBenAttainmentCollection) {
                                                        String productId = (String)po.get("__ORACO__Product_Id_c");
                                                        if (productList.contains(productId)) {
                                                            HashMap mListPriceAndCurrecyCode =
                                                                fetchListPriceAndCurrencyCodeFromAccountPriceBook(primaryAccountId,
                                                                                                                  productId);
                                                            String ListPrice =
                                                                (String)mListPriceAndCurrecyCode.get("ListPrice");
                                                            BigDecimal mListPrice = BigDecimal.ZERO;
                                                            if (null != (ListPrice)) {
                                                                mListPrice = new BigDecimal(ListPrice);
                                                            }
                                                            discountAmountDecimal =
                                                                    mListPrice.subtract(discountPriceDecimal);
                                                            if (BigDecimal.ZERO.compareTo(discountAmountDecimal) >
                                                                0) {
                                                                discountAmountDecimal = BigDecimal.ZERO;
                                                            }
                                                            String quantity = (String)po.get("__ORACO__Attainment_c");
                                                            quantity =
                                                                    (quantity != null && !quantity.isEmpty()) ? quantity :
                                                                    "0";
                                                            totalDiscount =
                                                                    totalDiscount.add(discountAmountDecimal.multiply(new BigDecimal(quantity)));
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        // Unlike the per-unit price discount, these totals are not
                                        // clamped, so available and cumulative values can drop
                                        // below zero.
                                        availableValueDecimal = availableValueDecimal.subtract(totalDiscount);
                                        cumulativeValueDecimal = cumulativeValueDecimal.subtract(totalDiscount);
                                    }
                                }
                            }
                            // Values are stored back as plain strings from String.valueOf, which
                            // uses BigDecimal.toString and can produce exponent notation for some
                            // scales.
                            benefitRecord.put("__ORACO__CumulativeValue_c", String.valueOf(cumulativeValueDecimal));
                            benefitRecord.put("__ORACO__AvailableValue_c", String.valueOf(availableValueDecimal));
                            // The benefit commit runs only after the compliance commit above, so a
                            // failure here leaves the compliance change committed but the benefit
                            // unchanged.
                            super.commitType("__ORACO__Benefit_cDetail");
                        }
                    }
                    // Refreshes the compliance master list and the properties binding so the page
                    // shows the new state. The banner flag then tells the page to show its notice.
                    providerChangeSupport.fireProviderRefresh("__ORACO__ComplianceHistory_cMaster");
                    providerChangeSupport.fireProviderRefresh("properties");
                    AdfmfJavaUtilities.flushDataChangeEvent();
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.showBanner}","Y");
                }
                // This check is independent of the compliant flag check. A single save that
                // changes both the flag and the percentage runs both blocks, one after the other.
                if (percentageOld != null && percentageNew != null &&
                    !percentageOld.equalsIgnoreCase(percentageNew)) {
                    // Same page flow scope setup and fetch sequence as the compliance block. It is
                    // repeated because either block may run alone.
                    String benefitId = (String)complianceRecord.get("__ORACO__Benefit_Id_c");
                    String index = (String)complianceRecord.get("__ORACO__DistributionIndex_c");
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.benefitId}", benefitId);
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.distributionIndex}", index);
                    ArrayList<String> templateQueryNames =  new ArrayList<String>();
                    templateQueryNames.add("default");
                    fetchObjects("__ORACO__Benefit_cDetail", templateQueryNames, 0,
                                       499, "default",
                                       TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                    CollectionOfPersistenceObjects mBenefitDetailCollection =
                        (CollectionOfPersistenceObjects)super.get("__ORACO__Benefit_cDetail");
                    ArrayList<String> distributionSchQueryNames =  new ArrayList<String>();
                    distributionSchQueryNames.add("queryByBenefitIdAndIndex");
                    fetchObjects("__ORACO__ManualAccrualSched_cDetail", distributionSchQueryNames, 0,
                                       499, "default",
                                       TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                    CollectionOfPersistenceObjects mDistributionScheduleCollection =
                        (CollectionOfPersistenceObjects)super.get("__ORACO__ManualAccrualSched_cDetail");
                    if (!CommonUtilBean.isEmpty(mBenefitDetailCollection) &&
                        !CommonUtilBean.isEmpty(mDistributionScheduleCollection)) {
                        PersistenceObject benefitRecord = (PersistenceObject)mBenefitDetailCollection.get(0);
                        PersistenceObject distributionScheRecord = (PersistenceObject)mDistributionScheduleCollection.get(0);
                        String __ORACO__Type_c = (String)benefitRecord.get("__ORACO__Type_c");
                        String __ORACO__AvailableValue_c =
                            (String)benefitRecord.get("__ORACO__AvailableValue_c");
                        String __ORACO__CumulativeValue_c =
                            (String)benefitRecord.get("__ORACO__CumulativeValue_c");
                        String distributionAmount =
                            (String)distributionScheRecord.get("__ORACO__AccrualAmount_c");
                        // Blank or null values default to "0" here as well, so the BigDecimal
                        // parsing below doesn't throw on them.
                        __ORACO__AvailableValue_c = ((__ORACO__AvailableValue_c != null) && (!__ORACO__AvailableValue_c.isEmpty())) ? 
                            __ORACO__AvailableValue_c : "0";
                        __ORACO__CumulativeValue_c =
                            (__ORACO__CumulativeValue_c != null && !__ORACO__CumulativeValue_c.isEmpty()) ?
                            __ORACO__CumulativeValue_c : "0";
                        distributionAmount =
                            (distributionAmount != null && !distributionAmount.isEmpty()) ? distributionAmount : "0";
                        BigDecimal availableValueDecimal = new BigDecimal(__ORACO__AvailableValue_c);
                        BigDecimal cumulativeValueDecimal = new BigDecimal(__ORACO__CumulativeValue_c);
                        BigDecimal distributionAmountDecimal = new BigDecimal(distributionAmount);
                        // Only DC and LP benefits are scaled by the new percentage. For example,
                        // an accrual of 200 with a percentage of 0.5 gives 100, which is added to
                        // both the available and cumulative values.
                        if ("ORA_ACO_BENEFIT_TYPE_DC".equals(__ORACO__Type_c) ||
                                "ORA_ACO_BENEFIT_TYPE_LP".equals(__ORACO__Type_c)) {
                            // percentageNew is parsed as given, so text that is not a number
                            // throws here and is handled by the catch block.
                            distributionAmountDecimal =
                                    distributionAmountDecimal.multiply(new BigDecimal(percentageNew));
                            availableValueDecimal = availableValueDecimal.add(distributionAmountDecimal);
                            cumulativeValueDecimal = cumulativeValueDecimal.add(distributionAmountDecimal);
                        }
                    }
                }
            }
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
            return "";
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        // "back" is returned whenever no exception was thrown, including when nothing changed or
        // no compliance record exists.
        return "back";
    }
}
