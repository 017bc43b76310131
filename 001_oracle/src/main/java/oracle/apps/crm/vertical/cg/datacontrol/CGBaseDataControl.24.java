package oracle.apps.crm.vertical.cg.datacontrol;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.javax.faces.model.SelectItem;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.StringUtils;
import oracle.apps.mobile.persistence.BaseMobileDataControl;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.ui.bean.FragmentBean;

public class CGBaseDataControl extends BaseMobileDataControl {
    private final Class LOG_CLASS = this.getClass();

    /**
     * Prepares the return order collections, lookups and totals.
     * @return "Detail" for express order delivery, otherwise the return edit page fragment name
     */
    public String fetchReturnOrderObjects()
    {
        Integer returnOrderSize = 0;
        
        // This must run before the return line collection is read below, so that the collection
        // exists on first entry.
        processReturnOrders();
        
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.OrderReturnLookupCodes}", 
                              fetchLookupDataFromLocalDB("ORA_ACO_RETURN_REASON"));
        
        // Clears the expanded state so the page opens without carrying over the previous one.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.expanded}", null);
        
        CollectionOfPersistenceObjects cop = (CollectionOfPersistenceObjects)super.get("__ORACO__OrderLineDSD_cReturn");
        // An absent or empty line collection leaves the published size at 0.
        if(!CommonUtilBean.isEmpty(cop)){
        returnOrderSize = cop.size();
        }
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.returnOrderSize}", returnOrderSize);
        
        ArrayList<SelectItem> conditionList = fetchLookupDataFromLocalDB("ORA_ACO_PRODUCT_CONDITION");
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.OrderConditionLookupCodes}", 
                              conditionList);
        
        String key = (String)AdfmfJavaUtilities.getELValue("#{bindings.key.inputValue}");
        // Passing no child key means no line is recalculated. Only the stored line totals are
        // summed into totalOrderAmount.
        calculateOrderReturnAmount(key, null);
        
        String value = "Detail";
        String mSourceCaller = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.ContSourceCaller}");
        
        // The express order delivery caller is sent to the "Detail" outcome, not to the return
        // edit fragment.
        if("EXPRESS_ORDER_DELIVERY".equals(mSourceCaller)){
          return value;  
        }else {
            FragmentBean mFragmentBean = new FragmentBean();
            String pageFragmentName = mFragmentBean.getFragment("__ORACO__OrderLineDSD_cReturnEditPageDef");
            return pageFragmentName;
        }
    }
    

    /**
     * Creates the return order and return order line collections when they do not exist yet.
     */
    protected void processReturnOrders()
    {
        CommonLoggingUtils.logMethodEntry(this.getClass(), "processReturnOrders()");
        CollectionOfPersistenceObjects returnOrderLine = null;
        CollectionOfPersistenceObjects returnOrder = null;

        long startTime = System.currentTimeMillis();
        CommonLoggingUtils.logSevere(this.getClass(), "processReturnOrders() --- start", startTime);
        try{

            returnOrderLine = (CollectionOfPersistenceObjects)super.get("__ORACO__OrderLineDSD_cReturn");
            returnOrder = (CollectionOfPersistenceObjects)super.get("__ORACO__OrderDSD_cReturn");


            // A newly created order collection gets exactly one new object, the return order
            // header. An existing collection is left as is.
            if(returnOrder == null ){
                createEmptyCollection("__ORACO__OrderDSD_cReturn");
                addNewObject("__ORACO__OrderDSD_cReturn");
            }

            // The line collection, unlike the order collection, starts empty. Lines are added
            // elsewhere.
            if(returnOrderLine == null ){
                createEmptyCollection("__ORACO__OrderLineDSD_cReturn");
            }
        }catch (Exception e){
            CommonLoggingUtils.logSevere(this.getClass(), "processReturnOrders()", e);
        }
        CommonLoggingUtils.logSevere(this.getClass(), "processReturnOrders() --- end", (startTime - System.currentTimeMillis()));
        CommonLoggingUtils.logMethodExit(this.getClass(), "processReturnOrders()");
    }

    /**
     * Recalculates the line total of the changed return line and the total of all return lines.
     * @param pRowKey
     * @param pChildRowKey key of the return line whose quantity changed
     */
    public void calculateOrderReturnAmount(String pRowKey, String pChildRowKey)
    {
        // Recalculates only the line whose key equals pChildRowKey. All other lines are summed
        // from their stored totals, and the sum is published to pageFlowScope.totalOrderAmount.
        String LOG_METHOD = "calculateOrderReturnAmount()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        try
        {
            BigDecimal mAllTotal = BigDecimal.ZERO; 
            CollectionOfPersistenceObjects mEditOrderLineCollection =
                (CollectionOfPersistenceObjects)super.get("__ORACO__OrderLineDSD_cReturn");
            if (null != mEditOrderLineCollection && !mEditOrderLineCollection.isEmpty() &&
                mEditOrderLineCollection.size() > 0)
            {
                for (PersistenceObject mEditOrderLinePO: mEditOrderLineCollection)
                {
                    // When pChildRowKey is null, as when called from fetchReturnOrderObjects, no
                    // key matches and every line contributes its stored total unchanged.
                    if (mEditOrderLinePO.getKey().equals(pChildRowKey))
                    {
                        String mQuantity = (String)mEditOrderLinePO.get("__ORACO__Quantity_c");
                        // If the changed line's quantity is invalid, its total is neither
                        // recalculated nor added, so the sum leaves that line out until a valid
                        // quantity is entered.
                        if (validateShoppingCartQuantity(mQuantity))
                        {
                            BigDecimal mListPrice =
                                new BigDecimal((String)mEditOrderLinePO.get("__ORACO__UnitPrice_c"));
                            // For example, a unit price of 2.50 and a quantity of 4 store a line
                            // total of 10.00, and that is added to the running sum.
                            BigDecimal mTotalPrice =
                                mListPrice.multiply(new BigDecimal(mQuantity));
                            mEditOrderLinePO.put("__ORACO__TotalPrice_c",
                                                 mTotalPrice);
                            mAllTotal = mAllTotal.add(mTotalPrice);
                        }
                    }
                    else
                    {
                        BigDecimal mTotalPrice =
                            new BigDecimal((String)mEditOrderLinePO.get("__ORACO__TotalPrice_c"));
                        mAllTotal = mAllTotal.add(mTotalPrice);
                    }

                }
            }
            // This is reached only when nothing above throws. On any exception, such as a price
            // that cannot be parsed, totalOrderAmount keeps its previous value.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.totalOrderAmount}", mAllTotal);
        }
        catch (Exception e)
        {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    /**
     * @param pQuantity
     * @return mValidationQuantityFlag
     */
    protected boolean validateShoppingCartQuantity(String pQuantity)
    {
        String LOG_METHOD = "validateShoppingCartQuantity()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        Boolean mValidationQuantityFlag = true;
        boolean mNonIntegerQuantity = false;

        try
        {
            // A value with only digits that does not fit in an int, such as "99999999999", lands
            // in this catch and is rejected below through mNonIntegerQuantity, while the flag
            // stays true so the remaining checks still run.
            int mQuantityInt = Integer.parseInt(pQuantity);
            if (mQuantityInt < 1)
            {
                mValidationQuantityFlag = false;
            }
        }
        catch (NumberFormatException ex)
        {
            mNonIntegerQuantity = true;
        }
        if (mValidationQuantityFlag)
        {
            // Any character other than 0-9 fails the quantity, so "-3", "+3", "1.5" and " 7" are
            // all rejected here, before the Double and "." checks are reached. Only plain digit
            // strings with an int value of at least 1 pass, so "12" is valid and "0" is not.
            Pattern mPatternQuantity = Pattern.compile("[^0-9]");
            Matcher mMatcherQuantity = mPatternQuantity.matcher(pQuantity);
            boolean mMatcherQuantityBooleanValue = mMatcherQuantity.find();
            if (StringUtils.isEmpty(pQuantity))
            {
                mValidationQuantityFlag = false;
            }
            else if (mMatcherQuantityBooleanValue)
            {
                mValidationQuantityFlag = false;
            }
            else if (Double.valueOf(pQuantity) < 0)
            {
                mValidationQuantityFlag = false;
            }
            else if (pQuantity.contains(".") || mNonIntegerQuantity)
            {
                mValidationQuantityFlag = false;
            }
        }
        CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD,
                                   "mValidationQuantity :: " + mValidationQuantityFlag);
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);

        return mValidationQuantityFlag;
    }

    /**
     * @return the return edit page fragment name
     */
    public String fetchOrderDetail()
    {
        String LOG_METHOD = "fetchOrderDetail()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        // Objects are fetched before the fragment name is resolved.
        super.fetchObjects();
        FragmentBean mFragmentBean = new FragmentBean();
        String pageFragmentName = mFragmentBean.getFragment("__ORACO__OrderLineDSD_cReturnEditPageDef");
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return pageFragmentName;
    }

    /**
     * @param pIsQueryById
     * @return pageFragmentName
     */
    public String fetchOrderDetail(String pIsQueryById)
    {
        String LOG_METHOD = "fetchOrderDetail()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        FragmentBean mFragmentBean = new FragmentBean();

        String pageFragmentName = mFragmentBean.getFragment("__ORACO__OrderLineDSD_cMasterPageDef");
        // The query flag is passed on unchanged. "Y" and "ORDER_DETAIL" separate this path from
        // the edit path, which passes "N" and "ORDER_EDIT".
        processCurrentOrderForEditCancel(pIsQueryById, "Y","ORDER_DETAIL");

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return pageFragmentName;
    }

    /**
     * @param pIsQueryById
     * @return the order edit page fragment name
     */
    public String fetchOrderEdit(String pIsQueryById)
    {
        String LOG_METHOD = "fetchOrderEdit()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        // Records which API opened the edit page before the objects are fetched and the order is
        // processed.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.orderEditCallerApi}",
                                      "fetchOrderEdit");
        super.fetchObjects();

        FragmentBean mFragmentBean = new FragmentBean();
        String pageFragmentName = mFragmentBean.getFragment("__ORACO__OrderLineDSD_cEditPageDef");

        processCurrentOrderForEditCancel(pIsQueryById, "N","ORDER_EDIT");

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);

        return pageFragmentName;
    }

    /**
     * @return the order edit page fragment name
     */
    public String fetchOrderEdit()
    {
        String LOG_METHOD = "fetchOrderEdit()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        // The overload below sets the same caller value again, so this ends up with the same
        // result as calling it directly.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.orderEditCallerApi}",
                                      "fetchOrderEdit");
        // The query flag comes from pageFlowScope.IsQueryById and is passed on as is, including
        // null.
        String mQueryById = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.IsQueryById}");
        String pageFragmentName = fetchOrderEdit(mQueryById);
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return pageFragmentName; 
    }}
