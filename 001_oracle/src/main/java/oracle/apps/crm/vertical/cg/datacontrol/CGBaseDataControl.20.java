package oracle.apps.crm.vertical.cg.datacontrol;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.StringUtils;
import oracle.apps.mobile.persistence.BaseMobileDataControl;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;

/**
 * Data control for the consumer goods screens. It runs an OPA tax rule over the input buffer and
 * copies the per-line tax results onto shopping cart, order or invoice records, then rolls them up
 * into header totals.
 */
public class CGBaseDataControl extends BaseMobileDataControl {

    // Variable/Field Declarations
    private final Class LOG_CLASS = this.getClass();

    /**
     * Calculates tax using OPA configured tax rule 
     */
    public void calculateTaxUsingOPA(){
    
    final String LOG_METHOD = "calculateTaxUsingOPA()";    
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    
    try{
        
        CollectionOfPersistenceObjects inputBufferOPA =
          (CollectionOfPersistenceObjects)super.get("__ORACO__InputOPABuffer_cMaster");
        // Uses the buffer already held by the data control when there is one, and fetches it only
        // when absent.
        if (null == inputBufferOPA){
            ArrayList<String> queryNames = new ArrayList<String>();

            // In demo mode no query name is passed, so the fetch runs with an empty query list.
            if(!isDemoMode())
            queryNames.add("default");

            // Fetches at most the first 500 buffer records, indexes 0 to 499. The fetch source
            // follows the current data fetch policy.
            fetchObjects("__ORACO__InputOPABuffer_cMaster", queryNames, 0, 499, "default",
                                         TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            inputBufferOPA  = (CollectionOfPersistenceObjects)super.get("__ORACO__InputOPABuffer_cMaster");

        }
        // Only the first buffer record is used. An empty or failed fetch skips all work without an
        // error.
        if(!CommonUtilBean.isEmpty(inputBufferOPA)){
            PersistenceObject inputBufferPO = (PersistenceObject)inputBufferOPA.get(0);
            // Without a rule name no rule runs and nothing is committed or changed.
            String taxRuleName = (String)inputBufferPO.get("__ORACO__TaxRule_c");
            if(StringUtils.isEmpty(taxRuleName))
            return;
            // The rule receives the buffer under its type name without the Master suffix.
            HashMap<String,CollectionOfPersistenceObjects> objColMap = new HashMap<String,CollectionOfPersistenceObjects>();
            objColMap.put("__ORACO__InputOPABuffer_c",inputBufferOPA);
            // The rule fills the tax slots on the buffer lines that the code below reads, so it
            // must run before any of them are read.
            executeOPARule(taxRuleName,"__ORACO__InputOPABuffer_c",objColMap);
            // Commits what the rule wrote to the buffer before the values are copied onto the
            // target records.
            super.commitType("__ORACO__InputOPABuffer_cMaster");
            
            // Read after the rule runs. It is compared with the target header's RecordName to
            // decide whether results apply.
            String inRecordName = (String)inputBufferPO.get("RecordName");
            
            // The page flow value picks the target: "shoppingCart", "order" or "invoice". Any
            // other value, or null, leaves the target records untouched, even though the rule
            // already ran and was committed.
            String fromSource = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.fromSourceforTaxCalculation}");
            if("shoppingCart".equals(fromSource)){
                // A missing cart detail collection throws on the next line. The exception is
                // logged by the outer catch.
                CollectionOfPersistenceObjects mShoppingCartDSDCollection = (CollectionOfPersistenceObjects)super.get("__ORACO__ShoppingCartDSD_cDetail");
                // Only the first cart detail record is treated as the cart header.
                PersistenceObject mShoppingCartDSDPO = (PersistenceObject)mShoppingCartDSDCollection.get(0);
                
                String scRecordName = (String)mShoppingCartDSDPO.get("RecordName");
                
                // Header totals start at zero. A cart where no item matches therefore gets "0" in
                // every header tax field and in the grand total.
                BigDecimal tax1Total      = new BigDecimal (BigDecimal.ZERO.intValue());
                BigDecimal tax2Total      = new BigDecimal (BigDecimal.ZERO.intValue());
                BigDecimal tax3Total      = new BigDecimal (BigDecimal.ZERO.intValue());
                BigDecimal tax4Total      = new BigDecimal (BigDecimal.ZERO.intValue());
                BigDecimal tax5Total      = new BigDecimal (BigDecimal.ZERO.intValue());
                BigDecimal tax6Total      = new BigDecimal (BigDecimal.ZERO.intValue());
                BigDecimal tax7Total      = new BigDecimal (BigDecimal.ZERO.intValue());
                BigDecimal tax8Total      = new BigDecimal (BigDecimal.ZERO.intValue());
                BigDecimal tax9Total      = new BigDecimal (BigDecimal.ZERO.intValue());
                BigDecimal tax10Total     = new BigDecimal (BigDecimal.ZERO.intValue());
                BigDecimal finalTotal     = new BigDecimal (BigDecimal.ZERO.intValue());
                BigDecimal finalTotalTax  = new BigDecimal (BigDecimal.ZERO.intValue());
                  
                finalTotal.setScale(2, RoundingMode.HALF_UP);
                finalTotalTax.setScale( 2 , RoundingMode.HALF_UP) ;
                tax1Total.setScale( 2 , RoundingMode.HALF_UP );
                tax2Total.setScale( 2 , RoundingMode.HALF_UP) ;
                tax3Total.setScale( 2 , RoundingMode.HALF_UP) ;
                tax4Total.setScale( 2 , RoundingMode.HALF_UP) ;
                tax5Total.setScale( 2 , RoundingMode.HALF_UP) ;
                tax6Total.setScale( 2 , RoundingMode.HALF_UP) ;
                tax7Total.setScale( 2 , RoundingMode.HALF_UP) ;
                tax8Total.setScale( 2 , RoundingMode.HALF_UP) ;
                tax9Total.setScale( 2 , RoundingMode.HALF_UP) ;
                tax10Total.setScale( 2 , RoundingMode.HALF_UP) ;
                  
                // Results are applied only when the buffer belongs to the current cart header,
                // matched by RecordName. On a mismatch nothing is written and the buffer record is
                // left in place.
                if(inRecordName.equals(scRecordName) ){
                    // Items are read from the header's child collection. A null or empty
                    // collection leaves all header totals at zero.
                    ArrayList<PersistenceObject> mShoppingCartItemCollection = (ArrayList<PersistenceObject>)mShoppingCartDSDPO.get("__ORACO__ShoppingCartItemCollection_c");
                    
                    if(null != mShoppingCartItemCollection && mShoppingCartItemCollection.size()>0){
                        for ( PersistenceObject mShoppingCartItemPO: mShoppingCartItemCollection){
                            String prodId  = (String)mShoppingCartItemPO.get("__ORACO__Product_Id_c");
                            String promoId = (String)mShoppingCartItemPO.get("__ORACO__Promotion1_Id_c");
                          
                            // Per-item amounts start again at zero for each item. An item with no
                            // matching buffer line keeps its existing tax fields and adds nothing
                            // to the totals.
                            BigDecimal tax1Amount      = new BigDecimal (BigDecimal.ZERO.intValue());
                            BigDecimal tax2Amount      = new BigDecimal (BigDecimal.ZERO.intValue());
                            BigDecimal tax3Amount      = new BigDecimal (BigDecimal.ZERO.intValue());
                            BigDecimal tax4Amount      = new BigDecimal (BigDecimal.ZERO.intValue());
                            BigDecimal tax5Amount      = new BigDecimal (BigDecimal.ZERO.intValue());
                            BigDecimal tax6Amount      = new BigDecimal (BigDecimal.ZERO.intValue());
                            BigDecimal tax7Amount      = new BigDecimal (BigDecimal.ZERO.intValue());
                            BigDecimal tax8Amount      = new BigDecimal (BigDecimal.ZERO.intValue());
                            BigDecimal tax9Amount      = new BigDecimal (BigDecimal.ZERO.intValue());
                            BigDecimal tax10Amount     = new BigDecimal (BigDecimal.ZERO.intValue());
                            BigDecimal priceAfterTax   = new BigDecimal (BigDecimal.ZERO.intValue());
                            BigDecimal totalTax        = new BigDecimal (BigDecimal.ZERO.intValue());
                            BigDecimal subTotal        = new BigDecimal (BigDecimal.ZERO.intValue()); 
                          
                            // The buffer lines are read again for every cart item, and every item
                            // scans all of them. A null collection here throws and is caught by
                            // the outer handler.
                            ArrayList<PersistenceObject> inputLineOPABufferArrayList = (ArrayList<PersistenceObject>)inputBufferPO.get("__ORACO__InputLineOPABufferCollection_c");
                            for( PersistenceObject inputLineBufferPO : inputLineOPABufferArrayList){
                                String inProdId              =(String)inputLineBufferPO.get("__ORACO__InventoryItemId_c");
                                String inputLinerecordName   =(String)inputLineBufferPO.get("RecordName");
                                // A line with a promotion matches only a buffer line that also has
                                // a non-empty RecordName. That RecordName must equal the promotion
                                // id, and the product ids must match. A line with a promotion
                                // never matches a buffer line without one, and the reverse also
                                // holds.
                                if(!StringUtils.isEmpty(promoId) && !StringUtils.isEmpty(inputLinerecordName)){
                                    if(promoId.equals(inputLinerecordName) && prodId.equals(inProdId)){
                                        String subTotalstr  = (String)mShoppingCartItemPO.get("__ORACO__TotalPrice_c");
                                        // Throws NumberFormatException if the item's total price
                                        // is null, empty or not numeric. The outer catch logs it,
                                        // and no header totals or refreshes are written for this
                                        // run.
                                        subTotal = new BigDecimal(subTotalstr);
                                     
                                        String tax1AmountStr ="";
                                        String tax2AmountStr ="";
                                        String tax3AmountStr ="";
                                        String tax4AmountStr ="";
                                        String tax5AmountStr ="";
                                        String tax6AmountStr ="";
                                        String tax7AmountStr ="";
                                        String tax8AmountStr ="";
                                        String tax9AmountStr ="";
                                        String tax10AmountStr ="";
                                                                          
                                        // Tax values are read as strings from the buffer line. A
                                        // missing or blank slot counts as zero, so rules that fill
                                        // only some of the ten slots still add up.
                                        tax1AmountStr =  (String)inputLineBufferPO.get("__ORACO__Tax1_c");
                                        if(StringUtils.isEmpty(tax1AmountStr))
                                            tax1AmountStr ="0";
                                        tax2AmountStr =  (String)inputLineBufferPO.get("__ORACO__Tax2_c");
                                        if(StringUtils.isEmpty(tax2AmountStr))
                                            tax2AmountStr ="0";
                                        tax3AmountStr =  (String)inputLineBufferPO.get("__ORACO__Tax3_c");
                                        if(StringUtils.isEmpty(tax3AmountStr))
                                            tax3AmountStr ="0";   
                                        tax4AmountStr =  (String)inputLineBufferPO.get("__ORACO__Tax4_c");
                                        if(StringUtils.isEmpty(tax4AmountStr))
                                            tax4AmountStr ="0"; 
                                        tax5AmountStr =  (String)inputLineBufferPO.get("__ORACO__Tax5_c");
                                        if(StringUtils.isEmpty(tax5AmountStr))
                                            tax5AmountStr ="0"; 
                                        tax6AmountStr =  (String)inputLineBufferPO.get("__ORACO__Tax6_c");
                                        if(StringUtils.isEmpty(tax6AmountStr))
                                            tax6AmountStr ="0"; 
                                        tax7AmountStr =  (String)inputLineBufferPO.get("__ORACO__Tax7_c");
                                        if(StringUtils.isEmpty(tax7AmountStr))
                                            tax7AmountStr ="0"; 
                                        tax8AmountStr =  (String)inputLineBufferPO.get("__ORACO__Tax8_c");
                                        if(StringUtils.isEmpty(tax8AmountStr))
                                            tax8AmountStr ="0"; 
                                        tax9AmountStr =  (String)inputLineBufferPO.get("__ORACO__Tax9_c");
                                        if(StringUtils.isEmpty(tax9AmountStr))
                                            tax9AmountStr ="0"; 
                                        tax10AmountStr =  (String)inputLineBufferPO.get("__ORACO__Tax10_c");
                                        if(StringUtils.isEmpty(tax10AmountStr))
                                            tax10AmountStr ="0"; 
                                        
                                        // Blank tax slots were already set to "0" above. A
                                        // non-numeric value still throws and ends the method
                                        // through the outer catch.
                                        tax1Amount   = new BigDecimal(tax1AmountStr);
                                        tax2Amount   = new BigDecimal(tax2AmountStr);
                                        tax3Amount   = new BigDecimal(tax3AmountStr);
                                        tax4Amount   = new BigDecimal(tax4AmountStr);
                                        tax5Amount   = new BigDecimal(tax5AmountStr);
                                        tax6Amount   = new BigDecimal(tax6AmountStr);
                                        tax7Amount   = new BigDecimal(tax7AmountStr);
                                        tax8Amount   = new BigDecimal(tax8AmountStr);
                                        tax9Amount   = new BigDecimal(tax9AmountStr);
                                        tax10Amount  = new BigDecimal(tax10AmountStr);
                                        
                                        // Line total is the stored price plus all ten tax slots.
                                        // For example, a price of 100 with Tax1 5 and Tax2 2.5
                                        // gives 107.5.
                                        priceAfterTax  = subTotal.add(tax1Amount).add(tax2Amount).add(tax3Amount).add(tax4Amount).add(tax5Amount)
                                                                 .add(tax6Amount).add(tax7Amount).add(tax8Amount).add(tax9Amount).add(tax10Amount);
                                        
                                        // Tax only, without the price. With the same numbers this
                                        // gives 7.5.
                                        totalTax       = tax1Amount.add(tax2Amount).add(tax3Amount).add(tax4Amount).add(tax5Amount)
                                                           .add(tax6Amount).add(tax7Amount).add(tax8Amount).add(tax9Amount).add(tax10Amount);
                                                           
                                        tax1Amount.setScale(2, RoundingMode.HALF_UP) ;
                                        tax2Amount.setScale(2, RoundingMode.HALF_UP) ;
                                        tax3Amount.setScale(2, RoundingMode.HALF_UP) ;
                                        tax4Amount.setScale(2, RoundingMode.HALF_UP) ;
                                        tax5Amount.setScale(2, RoundingMode.HALF_UP) ;
                                        tax6Amount.setScale(2, RoundingMode.HALF_UP) ;
                                        tax7Amount.setScale(2, RoundingMode.HALF_UP) ;
                                        tax8Amount.setScale(2, RoundingMode.HALF_UP) ;
                                        tax9Amount.setScale(2, RoundingMode.HALF_UP) ;
                                        tax10Amount.setScale(2, RoundingMode.HALF_UP) ;
                                        priceAfterTax.setScale(2, RoundingMode.HALF_UP) ;
                                       
                                        // stripTrailingZeros then toPlainString keeps the stored
                                        // text short and free of exponents. For example, 7.50 is
                                        // stored as "7.5" and 100.00 as "100", never "1E+2".
                                        mShoppingCartItemPO.put("__ORACO__Tax1_c",tax1Amount.stripTrailingZeros().toPlainString());
                                        mShoppingCartItemPO.put("__ORACO__Tax2_c",tax2Amount.stripTrailingZeros().toPlainString());
                                        mShoppingCartItemPO.put("__ORACO__Tax3_c",tax3Amount.stripTrailingZeros().toPlainString());
                                        mShoppingCartItemPO.put("__ORACO__Tax4_c",tax4Amount.stripTrailingZeros().toPlainString());
                                        mShoppingCartItemPO.put("__ORACO__Tax5_c",tax5Amount.stripTrailingZeros().toPlainString());
                                        mShoppingCartItemPO.put("__ORACO__Tax6_c",tax6Amount.stripTrailingZeros().toPlainString());
                                        mShoppingCartItemPO.put("__ORACO__Tax7_c",tax7Amount.stripTrailingZeros().toPlainString());
                                        mShoppingCartItemPO.put("__ORACO__Tax8_c",tax8Amount.stripTrailingZeros().toPlainString());
                                        mShoppingCartItemPO.put("__ORACO__Tax9_c",tax9Amount.stripTrailingZeros().toPlainString());
                                        mShoppingCartItemPO.put("__ORACO__Tax10_c",tax10Amount.stripTrailingZeros().toPlainString());
                                        mShoppingCartItemPO.put("__ORACO__TotalPriceWithTax_c",priceAfterTax.stripTrailingZeros().toPlainString());
                                        mShoppingCartItemPO.put("__ORACO__TotalTax_c",totalTax.stripTrailingZeros().toPlainString());
                                     
                                        tax1Total       = tax1Total.add(tax1Amount);
                                        tax2Total       = tax2Total.add(tax2Amount);
                                        tax3Total       = tax3Total.add(tax3Amount);
                                        tax4Total       = tax4Total.add(tax4Amount);
                                        tax5Total       = tax5Total.add(tax5Amount);
                                        tax6Total       = tax6Total.add(tax6Amount);
                                        tax7Total       = tax7Total.add(tax7Amount);
                                        tax8Total       = tax8Total.add(tax8Amount);
                                        tax9Total       = tax9Total.add(tax9Amount);
                                        tax10Total      = tax10Total.add(tax10Amount);
                                        // Despite its name, this accumulates each line's price
                                        // after tax, so the header value is the grand total
                                        // including tax. Lines 100 + 7.5 and 50 + 2.5 give 160.
                                        finalTotalTax   = finalTotalTax.add(priceAfterTax);
                                        // Stop at the first buffer line that matches. If the
                                        // buffer holds two matching lines for the same item, only
                                        // the first one's taxes are applied.
                                        break;
                                    }
                                }else if (StringUtils.isEmpty(promoId) && StringUtils.isEmpty(inputLinerecordName)){
                                    if(prodId.equals(inProdId)){
                                        String subTotalstr  = (String)mShoppingCartItemPO.get("__ORACO__TotalPrice_c");
                                        subTotal = new  BigDecimal(subTotalstr);
                                     
                                        String tax1AmountStr ="";
                                        String tax2AmountStr ="";
                                        String tax3AmountStr ="";
                                        String tax4AmountStr ="";
                                        String tax5AmountStr ="";
                                        String tax6AmountStr ="";
                                        String tax7AmountStr ="";
                                        String tax8AmountStr ="";
                                        String tax9AmountStr ="";
                                        String tax10AmountStr ="";
                                                                          
                                        tax1AmountStr =  (String)inputLineBufferPO.get("__ORACO__Tax1_c");
                                        if(StringUtils.isEmpty(tax1AmountStr))
                                            tax1AmountStr ="0";
                                        tax2AmountStr =  (String)inputLineBufferPO.get("__ORACO__Tax2_c");
                                        if(StringUtils.isEmpty(tax2AmountStr))
                                            tax2AmountStr ="0";
                                        tax3AmountStr =  (String)inputLineBufferPO.get("__ORACO__Tax3_c");
                                        if(StringUtils.isEmpty(tax3AmountStr))
                                            tax3AmountStr ="0";   
                                        tax4AmountStr =  (String)inputLineBufferPO.get("__ORACO__Tax4_c");
                                        if(StringUtils.isEmpty(tax4AmountStr))
                                            tax4AmountStr ="0"; 
                                        tax5AmountStr =  (String)inputLineBufferPO.get("__ORACO__Tax5_c");
                                        if(StringUtils.isEmpty(tax5AmountStr))
                                            tax5AmountStr ="0"; 
                                        tax6AmountStr =  (String)inputLineBufferPO.get("__ORACO__Tax6_c");
                                        if(StringUtils.isEmpty(tax6AmountStr))
                                            tax6AmountStr ="0"; 
                                        tax7AmountStr =  (String)inputLineBufferPO.get("__ORACO__Tax7_c");
                                        if(StringUtils.isEmpty(tax7AmountStr))
                                            tax7AmountStr ="0"; 
                                        tax8AmountStr =  (String)inputLineBufferPO.get("__ORACO__Tax8_c");
                                        if(StringUtils.isEmpty(tax8AmountStr))
                                            tax8AmountStr ="0"; 
                                        tax9AmountStr =  (String)inputLineBufferPO.get("__ORACO__Tax9_c");
                                        if(StringUtils.isEmpty(tax9AmountStr))
                                            tax9AmountStr ="0"; 
                                        tax10AmountStr =  (String)inputLineBufferPO.get("__ORACO__Tax10_c");
                                        if(StringUtils.isEmpty(tax10AmountStr))
                                            tax10AmountStr ="0"; 
                                        
                                        tax1Amount   = new BigDecimal(tax1AmountStr);
                                        tax2Amount   = new BigDecimal(tax2AmountStr);
                                        tax3Amount   = new BigDecimal(tax3AmountStr);
                                        tax4Amount   = new BigDecimal(tax4AmountStr);
                                        tax5Amount   = new BigDecimal(tax5AmountStr);
                                        tax6Amount   = new BigDecimal(tax6AmountStr);
                                        tax7Amount   = new BigDecimal(tax7AmountStr);
                                        tax8Amount   = new BigDecimal(tax8AmountStr);
                                        tax9Amount   = new BigDecimal(tax9AmountStr);
                                        tax10Amount  = new BigDecimal(tax10AmountStr);
                                        
                                        priceAfterTax  = subTotal.add(tax1Amount).add(tax2Amount).add(tax3Amount).add(tax4Amount).add(tax5Amount)
                                                                 .add(tax6Amount).add(tax7Amount).add(tax8Amount).add(tax9Amount).add(tax10Amount);
                                        
                                        totalTax       = tax1Amount.add(tax2Amount).add(tax3Amount).add(tax4Amount).add(tax5Amount)
                                                           .add(tax6Amount).add(tax7Amount).add(tax8Amount).add(tax9Amount).add(tax10Amount);
                                                           
                                        tax1Amount.setScale(2, RoundingMode.HALF_UP) ;
                                        tax2Amount.setScale(2, RoundingMode.HALF_UP) ;
                                        tax3Amount.setScale(2, RoundingMode.HALF_UP) ;
                                        tax4Amount.setScale(2, RoundingMode.HALF_UP) ;
                                        tax5Amount.setScale(2, RoundingMode.HALF_UP) ;
                                        tax6Amount.setScale(2, RoundingMode.HALF_UP) ;
                                        tax7Amount.setScale(2, RoundingMode.HALF_UP) ;
                                        tax8Amount.setScale(2, RoundingMode.HALF_UP) ;
                                        tax9Amount.setScale(2, RoundingMode.HALF_UP) ;
                                        tax10Amount.setScale(2, RoundingMode.HALF_UP) ;
                                        priceAfterTax.setScale(2, RoundingMode.HALF_UP) ;
                                       
                                        mShoppingCartItemPO.put("__ORACO__Tax1_c",tax1Amount.stripTrailingZeros().toPlainString());
                                        mShoppingCartItemPO.put("__ORACO__Tax2_c",tax2Amount.stripTrailingZeros().toPlainString());
                                        mShoppingCartItemPO.put("__ORACO__Tax3_c",tax3Amount.stripTrailingZeros().toPlainString());
                                        mShoppingCartItemPO.put("__ORACO__Tax4_c",tax4Amount.stripTrailingZeros().toPlainString());
                                        mShoppingCartItemPO.put("__ORACO__Tax5_c",tax5Amount.stripTrailingZeros().toPlainString());
                                        mShoppingCartItemPO.put("__ORACO__Tax6_c",tax6Amount.stripTrailingZeros().toPlainString());
                                        mShoppingCartItemPO.put("__ORACO__Tax7_c",tax7Amount.stripTrailingZeros().toPlainString());
                                        mShoppingCartItemPO.put("__ORACO__Tax8_c",tax8Amount.stripTrailingZeros().toPlainString());
                                        mShoppingCartItemPO.put("__ORACO__Tax9_c",tax9Amount.stripTrailingZeros().toPlainString());
                                        mShoppingCartItemPO.put("__ORACO__Tax10_c",tax10Amount.stripTrailingZeros().toPlainString());
                                        mShoppingCartItemPO.put("__ORACO__TotalPriceWithTax_c",priceAfterTax.stripTrailingZeros().toPlainString());
                                        mShoppingCartItemPO.put("__ORACO__TotalTax_c",totalTax.stripTrailingZeros().toPlainString());
                                     
                                        tax1Total       = tax1Total.add(tax1Amount);
                                        tax2Total       = tax2Total.add(tax2Amount);
                                        tax3Total       = tax3Total.add(tax3Amount);
                                        tax4Total       = tax4Total.add(tax4Amount);
                                        tax5Total       = tax5Total.add(tax5Amount);
                                        tax6Total       = tax6Total.add(tax6Amount);
                                        tax7Total       = tax7Total.add(tax7Amount);
                                        tax8Total       = tax8Total.add(tax8Amount);
                                        tax9Total       = tax9Total.add(tax9Amount);
                                        tax10Total      = tax10Total.add(tax10Amount);
                                        finalTotalTax   = finalTotalTax.add(priceAfterTax);
                                        // Stop at the first match, so each cart item takes its
                                        // taxes from at most one buffer line.
                                        break;
                                    }
                                }                               
                            }                         
                        }
                    }
                    
                    // Header fields are written after all items are processed, so they always
                    // reflect the sum over matched items only.
                    mShoppingCartDSDPO.put("__ORACO__Tax1_c", tax1Total.stripTrailingZeros().toPlainString());
                    mShoppingCartDSDPO.put("__ORACO__Tax2_c", tax2Total.stripTrailingZeros().toPlainString());
                    mShoppingCartDSDPO.put("__ORACO__Tax3_c", tax3Total.stripTrailingZeros().toPlainString());
                    mShoppingCartDSDPO.put("__ORACO__Tax4_c", tax4Total.stripTrailingZeros().toPlainString());
                    mShoppingCartDSDPO.put("__ORACO__Tax5_c", tax5Total.stripTrailingZeros().toPlainString());
                    mShoppingCartDSDPO.put("__ORACO__Tax6_c", tax6Total.stripTrailingZeros().toPlainString());
                    mShoppingCartDSDPO.put("__ORACO__Tax7_c", tax7Total.stripTrailingZeros().toPlainString());
                    mShoppingCartDSDPO.put("__ORACO__Tax8_c", tax8Total.stripTrailingZeros().toPlainString());
                    mShoppingCartDSDPO.put("__ORACO__Tax9_c", tax9Total.stripTrailingZeros().toPlainString());
                    mShoppingCartDSDPO.put("__ORACO__Tax10_c", tax10Total.stripTrailingZeros().toPlainString());
                    mShoppingCartDSDPO.put("__ORACO__TotalAmountWithTax_c", finalTotalTax.stripTrailingZeros().toPlainString());
                    // The collection is put back so the data control sees the changed header
                    // before it is committed.
                    super.put("__ORACO__ShoppingCartDSD_cDetail",mShoppingCartDSDCollection);
                    // Commits the cart detail, passing false as the second argument. Only the cart
                    // path commits its target here.
                    super.commitType("__ORACO__ShoppingCartDSD_cDetail", false);
                    
                    String tabletAccess =
                      (String)AdfmfJavaUtilities.getELValue("#{applicationScope.tabletAccess}");
                    
                    // On tablets, fetch the master again after committing the detail update.
                    if("Y".equals(tabletAccess))
                    fetchShoppingCartDSDMaster();
                    
                    // Refreshes the header type first, then the item collection, so both views
                    // show the new tax values.
                    refreshShapeTypeAndFlushChangesForTablet("__ORACO__ShoppingCartDSD_cDetail");
                    refreshShapeTypeAndFlushChangesForTablet("__ORACO__ShoppingCartItemCollection_c");
                  
                    // Removes the buffer record once its results are applied. The next call finds
                    // no buffer and fetches a fresh one.
                    super.deleteItem("__ORACO__InputOPABuffer_cMaster", inputBufferPO.getKey());
                }
            }else if("order".equals(fromSource)){
				// Prefers the order detail collection and falls back to the order master when the
				// detail is empty.
				CollectionOfPersistenceObjects mCurrentOrderCollection = (CollectionOfPersistenceObjects)super.get("__ORACO__OrderDSD_cDetail");
                if (CommonUtilBean.isEmpty(mCurrentOrderCollection))
                    mCurrentOrderCollection = (CollectionOfPersistenceObjects)super.get("__ORACO__OrderDSD_cMaster");

                // With no order record at all the method returns. The rule results stay committed
                // in the buffer, and the buffer is not deleted.
                if (CommonUtilBean.isEmpty(mCurrentOrderCollection))
                    return; 
                PersistenceObject orderPO = (PersistenceObject)mCurrentOrderCollection.get(0);
				// Order lines always come from the order line master, whichever order collection
				// was chosen above.
				CollectionOfPersistenceObjects orderLineCollection = (CollectionOfPersistenceObjects)super.get("__ORACO__OrderLineDSD_cMaster");
				// With no order lines the method returns early, leaving the buffer record in place
				// and skipping the exit log.
				if (CommonUtilBean.isEmpty(orderLineCollection))
                    return;
				    String scRecordName = (String)orderPO.get("RecordName");
					
					BigDecimal tax1Total      = new BigDecimal (BigDecimal.ZERO.intValue());
					BigDecimal tax2Total      = new BigDecimal (BigDecimal.ZERO.intValue());
					BigDecimal tax3Total      = new BigDecimal (BigDecimal.ZERO.intValue());
					BigDecimal tax4Total      = new BigDecimal (BigDecimal.ZERO.intValue());
					BigDecimal tax5Total      = new BigDecimal (BigDecimal.ZERO.intValue());
					BigDecimal tax6Total      = new BigDecimal (BigDecimal.ZERO.intValue());
					BigDecimal tax7Total      = new BigDecimal (BigDecimal.ZERO.intValue());
					BigDecimal tax8Total      = new BigDecimal (BigDecimal.ZERO.intValue());
					BigDecimal tax9Total      = new BigDecimal (BigDecimal.ZERO.intValue());
					BigDecimal tax10Total     = new BigDecimal (BigDecimal.ZERO.intValue());
					BigDecimal finalTotal     = new BigDecimal (BigDecimal.ZERO.intValue());
					BigDecimal finalTotalTax  = new BigDecimal (BigDecimal.ZERO.intValue());
                  
					finalTotal.setScale(2, RoundingMode.HALF_UP);
					finalTotalTax.setScale( 2 , RoundingMode.HALF_UP) ;
					tax1Total.setScale( 2 , RoundingMode.HALF_UP );
					tax2Total.setScale( 2 , RoundingMode.HALF_UP) ;
					tax3Total.setScale( 2 , RoundingMode.HALF_UP) ;
					tax4Total.setScale( 2 , RoundingMode.HALF_UP) ;
					tax5Total.setScale( 2 , RoundingMode.HALF_UP) ;
					tax6Total.setScale( 2 , RoundingMode.HALF_UP) ;
					tax7Total.setScale( 2 , RoundingMode.HALF_UP) ;
					tax8Total.setScale( 2 , RoundingMode.HALF_UP) ;
					tax9Total.setScale( 2 , RoundingMode.HALF_UP) ;
					tax10Total.setScale( 2 , RoundingMode.HALF_UP) ;
	                  
                // Same header check as the cart path. On a mismatch neither the lines nor the
                // header change, and the buffer remains.
                if(inRecordName.equals(scRecordName) ){
                    
                    if(null != orderLineCollection && orderLineCollection.size()>0){
                        for ( PersistenceObject orderLinePO: orderLineCollection){
                            String prodId  = (String)orderLinePO.get("__ORACO__Product_Id_c");
                            // Order lines use the promotion id field, where cart items use the
                            // Promotion1 field.
                            String promoId = (String)orderLinePO.get("__ORACO__Promotion_Id_c");
                          
                            BigDecimal tax1Amount      = new BigDecimal (BigDecimal.ZERO.intValue());
                            BigDecimal tax2Amount      = new BigDecimal (BigDecimal.ZERO.intValue());
                            BigDecimal tax3Amount      = new BigDecimal (BigDecimal.ZERO.intValue());
                            BigDecimal tax4Amount      = new BigDecimal (BigDecimal.ZERO.intValue());
                            BigDecimal tax5Amount      = new BigDecimal (BigDecimal.ZERO.intValue());
                            BigDecimal tax6Amount      = new BigDecimal (BigDecimal.ZERO.intValue());
                            BigDecimal tax7Amount      = new BigDecimal (BigDecimal.ZERO.intValue());
                            BigDecimal tax8Amount      = new BigDecimal (BigDecimal.ZERO.intValue());
                            BigDecimal tax9Amount      = new BigDecimal (BigDecimal.ZERO.intValue());
                            BigDecimal tax10Amount     = new BigDecimal (BigDecimal.ZERO.intValue());
                            BigDecimal priceAfterTax   = new BigDecimal (BigDecimal.ZERO.intValue());
                            BigDecimal totalTax        = new BigDecimal (BigDecimal.ZERO.intValue());
                            BigDecimal subTotal        = new BigDecimal (BigDecimal.ZERO.intValue()); 
                          
                            ArrayList<PersistenceObject> inputLineOPABufferArrayList = (ArrayList<PersistenceObject>)inputBufferPO.get("__ORACO__InputLineOPABufferCollection_c");
                            for( PersistenceObject inputLineBufferPO : inputLineOPABufferArrayList){
                                String inProdId              =(String)inputLineBufferPO.get("__ORACO__InventoryItemId_c");
                                String inputLinerecordName   =(String)inputLineBufferPO.get("RecordName");
                                if(!StringUtils.isEmpty(promoId) && !StringUtils.isEmpty(inputLinerecordName)){
                                    if(promoId.equals(inputLinerecordName) && prodId.equals(inProdId)){
                                        // Throws if the line's total price is not numeric. The
                                        // outer catch logs it, and the order header is not
                                        // updated.
                                        String subTotalstr  = (String)orderLinePO.get("__ORACO__TotalPrice_c");
                                        subTotal = new BigDecimal(subTotalstr);
                                     
                                        String tax1AmountStr ="";
                                        String tax2AmountStr ="";
                                        String tax3AmountStr ="";
                                        String tax4AmountStr ="";
                                        String tax5AmountStr ="";
                                        String tax6AmountStr ="";
                                        String tax7AmountStr ="";
                                        String tax8AmountStr ="";
                                        String tax9AmountStr ="";
                                        String tax10AmountStr ="";
                                                                          
                                        tax1AmountStr =  (String)inputLineBufferPO.get("__ORACO__Tax1_c");
                                        if(StringUtils.isEmpty(tax1AmountStr))
                                            tax1AmountStr ="0";
                                        tax2AmountStr =  (String)inputLineBufferPO.get("__ORACO__Tax2_c");
                                        if(StringUtils.isEmpty(tax2AmountStr))
                                            tax2AmountStr ="0";
                                        tax3AmountStr =  (String)inputLineBufferPO.get("__ORACO__Tax3_c");
                                        if(StringUtils.isEmpty(tax3AmountStr))
                                            tax3AmountStr ="0";   
                                        tax4AmountStr =  (String)inputLineBufferPO.get("__ORACO__Tax4_c");
                                        if(StringUtils.isEmpty(tax4AmountStr))
                                            tax4AmountStr ="0"; 
                                        tax5AmountStr =  (String)inputLineBufferPO.get("__ORACO__Tax5_c");
                                        if(StringUtils.isEmpty(tax5AmountStr))
                                            tax5AmountStr ="0"; 
                                        tax6AmountStr =  (String)inputLineBufferPO.get("__ORACO__Tax6_c");
                                        if(StringUtils.isEmpty(tax6AmountStr))
                                            tax6AmountStr ="0"; 
                                        tax7AmountStr =  (String)inputLineBufferPO.get("__ORACO__Tax7_c");
                                        if(StringUtils.isEmpty(tax7AmountStr))
                                            tax7AmountStr ="0"; 
                                        tax8AmountStr =  (String)inputLineBufferPO.get("__ORACO__Tax8_c");
                                        if(StringUtils.isEmpty(tax8AmountStr))
                                            tax8AmountStr ="0"; 
                                        tax9AmountStr =  (String)inputLineBufferPO.get("__ORACO__Tax9_c");
                                        if(StringUtils.isEmpty(tax9AmountStr))
                                            tax9AmountStr ="0"; 
                                        tax10AmountStr =  (String)inputLineBufferPO.get("__ORACO__Tax10_c");
                                        if(StringUtils.isEmpty(tax10AmountStr))
                                            tax10AmountStr ="0"; 
                                        
                                        tax1Amount   = new BigDecimal(tax1AmountStr);
                                        tax2Amount   = new BigDecimal(tax2AmountStr);
                                        tax3Amount   = new BigDecimal(tax3AmountStr);
                                        tax4Amount   = new BigDecimal(tax4AmountStr);
                                        tax5Amount   = new BigDecimal(tax5AmountStr);
                                        tax6Amount   = new BigDecimal(tax6AmountStr);
                                        tax7Amount   = new BigDecimal(tax7AmountStr);
                                        tax8Amount   = new BigDecimal(tax8AmountStr);
                                        tax9Amount   = new BigDecimal(tax9AmountStr);
                                        tax10Amount  = new BigDecimal(tax10AmountStr);
                                        
                                        // Same arithmetic as the cart path. A price of 20 with
                                        // Tax3 1.2 gives 21.2, and the line's total tax is 1.2.
                                        priceAfterTax  = subTotal.add(tax1Amount).add(tax2Amount).add(tax3Amount).add(tax4Amount).add(tax5Amount)
                                                                 .add(tax6Amount).add(tax7Amount).add(tax8Amount).add(tax9Amount).add(tax10Amount);
                                        
                                        totalTax       = tax1Amount.add(tax2Amount).add(tax3Amount).add(tax4Amount).add(tax5Amount)
                                                           .add(tax6Amount).add(tax7Amount).add(tax8Amount).add(tax9Amount).add(tax10Amount);
                                                           
                                        tax1Amount.setScale(2, RoundingMode.HALF_UP) ;
                                        tax2Amount.setScale(2, RoundingMode.HALF_UP) ;
                                        tax3Amount.setScale(2, RoundingMode.HALF_UP) ;
                                        tax4Amount.setScale(2, RoundingMode.HALF_UP) ;
                                        tax5Amount.setScale(2, RoundingMode.HALF_UP) ;
                                        tax6Amount.setScale(2, RoundingMode.HALF_UP) ;
                                        tax7Amount.setScale(2, RoundingMode.HALF_UP) ;
                                        tax8Amount.setScale(2, RoundingMode.HALF_UP) ;
                                        tax9Amount.setScale(2, RoundingMode.HALF_UP) ;
                                        tax10Amount.setScale(2, RoundingMode.HALF_UP) ;
                                        priceAfterTax.setScale(2, RoundingMode.HALF_UP) ;
                                       
                                        // Stored in the same short plain form as the cart values,
                                        // for example "1.2".
                                        orderLinePO.put("__ORACO__Tax1_c",tax1Amount.stripTrailingZeros().toPlainString());
                                        orderLinePO.put("__ORACO__Tax2_c",tax2Amount.stripTrailingZeros().toPlainString());
                                        orderLinePO.put("__ORACO__Tax3_c",tax3Amount.stripTrailingZeros().toPlainString());
                                        orderLinePO.put("__ORACO__Tax4_c",tax4Amount.stripTrailingZeros().toPlainString());
                                        orderLinePO.put("__ORACO__Tax5_c",tax5Amount.stripTrailingZeros().toPlainString());
                                        orderLinePO.put("__ORACO__Tax6_c",tax6Amount.stripTrailingZeros().toPlainString());
                                        orderLinePO.put("__ORACO__Tax7_c",tax7Amount.stripTrailingZeros().toPlainString());
                                        orderLinePO.put("__ORACO__Tax8_c",tax8Amount.stripTrailingZeros().toPlainString());
                                        orderLinePO.put("__ORACO__Tax9_c",tax9Amount.stripTrailingZeros().toPlainString());
                                        orderLinePO.put("__ORACO__Tax10_c",tax10Amount.stripTrailingZeros().toPlainString());
                                        orderLinePO.put("__ORACO__TotalPriceWithTax_c",priceAfterTax.stripTrailingZeros().toPlainString());
                                        orderLinePO.put("__ORACO__TotalTax_c",totalTax.stripTrailingZeros().toPlainString());
                                     
                                        tax1Total       = tax1Total.add(tax1Amount);
                                        tax2Total       = tax2Total.add(tax2Amount);
                                        tax3Total       = tax3Total.add(tax3Amount);
                                        tax4Total       = tax4Total.add(tax4Amount);
                                        tax5Total       = tax5Total.add(tax5Amount);
                                        tax6Total       = tax6Total.add(tax6Amount);
                                        tax7Total       = tax7Total.add(tax7Amount);
                                        tax8Total       = tax8Total.add(tax8Amount);
                                        tax9Total       = tax9Total.add(tax9Amount);
                                        tax10Total      = tax10Total.add(tax10Amount);
                                        // Order header grand total is the running sum of line
                                        // prices after tax.
                                        finalTotalTax   = finalTotalTax.add(priceAfterTax);
										// The line collection is put back after each matched line,
										// so the data control holds the updated lines even if a
										// later line fails.
										super.put("__ORACO__OrderLineDSD_cMaster",orderLineCollection);
                                        // First matching buffer line wins for this order line.
                                        break;
                                    }
                                }else if (StringUtils.isEmpty(promoId) && StringUtils.isEmpty(inputLinerecordName)){
                                    // Non-promotion lines match on product id only, and only
                                    // against buffer lines with an empty RecordName.
                                    if(prodId.equals(inProdId)){
                                        String subTotalstr  = (String)orderLinePO.get("__ORACO__TotalPrice_c");
                                        subTotal = new  BigDecimal(subTotalstr);
                                     
                                        String tax1AmountStr ="";
                                        String tax2AmountStr ="";
                                        String tax3AmountStr ="";
                                        String tax4AmountStr ="";
                                        String tax5AmountStr ="";
                                        String tax6AmountStr ="";
                                        String tax7AmountStr ="";
                                        String tax8AmountStr ="";
                                        String tax9AmountStr ="";
                                        String tax10AmountStr ="";
                                                                          
                                        tax1AmountStr =  (String)inputLineBufferPO.get("__ORACO__Tax1_c");
                                        if(StringUtils.isEmpty(tax1AmountStr))
                                            tax1AmountStr ="0";
                                        tax2AmountStr =  (String)inputLineBufferPO.get("__ORACO__Tax2_c");
                                        if(StringUtils.isEmpty(tax2AmountStr))
                                            tax2AmountStr ="0";
                                        tax3AmountStr =  (String)inputLineBufferPO.get("__ORACO__Tax3_c");
                                        if(StringUtils.isEmpty(tax3AmountStr))
                                            tax3AmountStr ="0";   
                                        tax4AmountStr =  (String)inputLineBufferPO.get("__ORACO__Tax4_c");
                                        if(StringUtils.isEmpty(tax4AmountStr))
                                            tax4AmountStr ="0"; 
                                        tax5AmountStr =  (String)inputLineBufferPO.get("__ORACO__Tax5_c");
                                        if(StringUtils.isEmpty(tax5AmountStr))
                                            tax5AmountStr ="0"; 
                                        tax6AmountStr =  (String)inputLineBufferPO.get("__ORACO__Tax6_c");
                                        if(StringUtils.isEmpty(tax6AmountStr))
                                            tax6AmountStr ="0"; 
                                        tax7AmountStr =  (String)inputLineBufferPO.get("__ORACO__Tax7_c");
                                        if(StringUtils.isEmpty(tax7AmountStr))
                                            tax7AmountStr ="0"; 
                                        tax8AmountStr =  (String)inputLineBufferPO.get("__ORACO__Tax8_c");
                                        if(StringUtils.isEmpty(tax8AmountStr))
                                            tax8AmountStr ="0"; 
                                        tax9AmountStr =  (String)inputLineBufferPO.get("__ORACO__Tax9_c");
                                        if(StringUtils.isEmpty(tax9AmountStr))
                                            tax9AmountStr ="0"; 
                                        tax10AmountStr =  (String)inputLineBufferPO.get("__ORACO__Tax10_c");
                                        if(StringUtils.isEmpty(tax10AmountStr))
                                            tax10AmountStr ="0"; 
                                        
                                        tax1Amount   = new BigDecimal(tax1AmountStr);
                                        tax2Amount   = new BigDecimal(tax2AmountStr);
                                        tax3Amount   = new BigDecimal(tax3AmountStr);
                                        tax4Amount   = new BigDecimal(tax4AmountStr);
                                        tax5Amount   = new BigDecimal(tax5AmountStr);
                                        tax6Amount   = new BigDecimal(tax6AmountStr);
                                        tax7Amount   = new BigDecimal(tax7AmountStr);
                                        tax8Amount   = new BigDecimal(tax8AmountStr);
                                        tax9Amount   = new BigDecimal(tax9AmountStr);
                                        tax10Amount  = new BigDecimal(tax10AmountStr);
                                        
                                        priceAfterTax  = subTotal.add(tax1Amount).add(tax2Amount).add(tax3Amount).add(tax4Amount).add(tax5Amount)
                                                                 .add(tax6Amount).add(tax7Amount).add(tax8Amount).add(tax9Amount).add(tax10Amount);
                                        
                                        totalTax       = tax1Amount.add(tax2Amount).add(tax3Amount).add(tax4Amount).add(tax5Amount)
                                                           .add(tax6Amount).add(tax7Amount).add(tax8Amount).add(tax9Amount).add(tax10Amount);
                                                           
                                        tax1Amount.setScale(2, RoundingMode.HALF_UP) ;
                                        tax2Amount.setScale(2, RoundingMode.HALF_UP) ;
                                        tax3Amount.setScale(2, RoundingMode.HALF_UP) ;
                                        tax4Amount.setScale(2, RoundingMode.HALF_UP) ;
                                        tax5Amount.setScale(2, RoundingMode.HALF_UP) ;
                                        tax6Amount.setScale(2, RoundingMode.HALF_UP) ;
                                        tax7Amount.setScale(2, RoundingMode.HALF_UP) ;
                                        tax8Amount.setScale(2, RoundingMode.HALF_UP) ;
                                        tax9Amount.setScale(2, RoundingMode.HALF_UP) ;
                                        tax10Amount.setScale(2, RoundingMode.HALF_UP) ;
                                        priceAfterTax.setScale(2, RoundingMode.HALF_UP) ;
                                                                          
                                        orderLinePO.put("__ORACO__Tax1_c",tax1Amount.stripTrailingZeros().toPlainString());
                                        orderLinePO.put("__ORACO__Tax2_c",tax2Amount.stripTrailingZeros().toPlainString());
                                        orderLinePO.put("__ORACO__Tax3_c",tax3Amount.stripTrailingZeros().toPlainString());
                                        orderLinePO.put("__ORACO__Tax4_c",tax4Amount.stripTrailingZeros().toPlainString());
                                        orderLinePO.put("__ORACO__Tax5_c",tax5Amount.stripTrailingZeros().toPlainString());
                                        orderLinePO.put("__ORACO__Tax6_c",tax6Amount.stripTrailingZeros().toPlainString());
                                        orderLinePO.put("__ORACO__Tax7_c",tax7Amount.stripTrailingZeros().toPlainString());
                                        orderLinePO.put("__ORACO__Tax8_c",tax8Amount.stripTrailingZeros().toPlainString());
                                        orderLinePO.put("__ORACO__Tax9_c",tax9Amount.stripTrailingZeros().toPlainString());
                                        orderLinePO.put("__ORACO__Tax10_c",tax10Amount.stripTrailingZeros().toPlainString());
                                        orderLinePO.put("__ORACO__TotalPriceWithTax_c",priceAfterTax.stripTrailingZeros().toPlainString());
                                        orderLinePO.put("__ORACO__TotalTax_c",totalTax.stripTrailingZeros().toPlainString());
                                     
                                        tax1Total       = tax1Total.add(tax1Amount);
                                        tax2Total       = tax2Total.add(tax2Amount);
                                        tax3Total       = tax3Total.add(tax3Amount);
                                        tax4Total       = tax4Total.add(tax4Amount);
                                        tax5Total       = tax5Total.add(tax5Amount);
                                        tax6Total       = tax6Total.add(tax6Amount);
                                        tax7Total       = tax7Total.add(tax7Amount);
                                        tax8Total       = tax8Total.add(tax8Amount);
                                        tax9Total       = tax9Total.add(tax9Amount);
                                        tax10Total      = tax10Total.add(tax10Amount);
                                        finalTotalTax   = finalTotalTax.add(priceAfterTax);
										// Same as the promotion branch: store the lines after each
										// match.
										super.put("__ORACO__OrderLineDSD_cMaster",orderLineCollection);
                                        break;
                                    }
                                }                               
                            }                         
                        }
                    }
                    
                    // Totals cover only the matched lines. An order with no matches gets "0"
                    // everywhere.
                    orderPO.put("__ORACO__Tax1_c", tax1Total.stripTrailingZeros().toPlainString());
                    orderPO.put("__ORACO__Tax2_c", tax2Total.stripTrailingZeros().toPlainString());
                    orderPO.put("__ORACO__Tax3_c", tax3Total.stripTrailingZeros().toPlainString());
                    orderPO.put("__ORACO__Tax4_c", tax4Total.stripTrailingZeros().toPlainString());
                    orderPO.put("__ORACO__Tax5_c", tax5Total.stripTrailingZeros().toPlainString());
                    orderPO.put("__ORACO__Tax6_c", tax6Total.stripTrailingZeros().toPlainString());
                    orderPO.put("__ORACO__Tax7_c", tax7Total.stripTrailingZeros().toPlainString());
                    orderPO.put("__ORACO__Tax8_c", tax8Total.stripTrailingZeros().toPlainString());
                    orderPO.put("__ORACO__Tax9_c", tax9Total.stripTrailingZeros().toPlainString());
                    orderPO.put("__ORACO__Tax10_c", tax10Total.stripTrailingZeros().toPlainString());
                    // The order grand total goes to its own field, not the cart field name.
                    orderPO.put("__ORACO__TotalOrderAmountWithTax_c", finalTotalTax.stripTrailingZeros().toPlainString());
                    // Always written back to the detail type, even when the header came from the
                    // master fallback.
                    super.put("__ORACO__OrderDSD_cDetail",mCurrentOrderCollection);
                    // The order path puts and refreshes but does not commit the header or lines
                    // here.
                    refreshShapeTypeAndFlushChangesForTablet("__ORACO__OrderDSD_cDetail");
                    refreshShapeTypeAndFlushChangesForTablet("__ORACO__OrderLineDSD_cMaster");
                    // Deleting the buffer marks the results as consumed. This is reached only when
                    // the RecordName check passed.
                    super.deleteItem("__ORACO__InputOPABuffer_cMaster", inputBufferPO.getKey());
                }
            }else if("invoice".equals(fromSource)){
				// Invoices have no detail fallback and use only the invoice master.
				CollectionOfPersistenceObjects minvoiceCollection = (CollectionOfPersistenceObjects)super.get("__ORACO__InvoiceDSD_cMaster");
                if (CommonUtilBean.isEmpty(minvoiceCollection))
                    return; 
				PersistenceObject invoicePO = (PersistenceObject)minvoiceCollection.get(0);
				CollectionOfPersistenceObjects invoiceLineCollection = (CollectionOfPersistenceObjects)super.get("__ORACO__InvoiceLineDSD_cMaster");
				// An invoice without lines returns early in the same way.
				if (CommonUtilBean.isEmpty(invoiceLineCollection))
                  return;
				    String scRecordName = (String)invoicePO.get("RecordName");
					
					BigDecimal tax1Total      = new BigDecimal (BigDecimal.ZERO.intValue());
					BigDecimal tax2Total      = new BigDecimal (BigDecimal.ZERO.intValue());
					BigDecimal tax3Total      = new BigDecimal (BigDecimal.ZERO.intValue());
					BigDecimal tax4Total      = new BigDecimal (BigDecimal.ZERO.intValue());
					BigDecimal tax5Total      = new BigDecimal (BigDecimal.ZERO.intValue());
					BigDecimal tax6Total      = new BigDecimal (BigDecimal.ZERO.intValue());
					BigDecimal tax7Total      = new BigDecimal (BigDecimal.ZERO.intValue());
					BigDecimal tax8Total      = new BigDecimal (BigDecimal.ZERO.intValue());
					BigDecimal tax9Total      = new BigDecimal (BigDecimal.ZERO.intValue());
					BigDecimal tax10Total     = new BigDecimal (BigDecimal.ZERO.intValue());
					BigDecimal finalTotal     = new BigDecimal (BigDecimal.ZERO.intValue());
					BigDecimal finalTotalTax  = new BigDecimal (BigDecimal.ZERO.intValue());
                  
					finalTotal.setScale(2, RoundingMode.HALF_UP);
					finalTotalTax.setScale( 2 , RoundingMode.HALF_UP) ;
					tax1Total.setScale( 2 , RoundingMode.HALF_UP );
					tax2Total.setScale( 2 , RoundingMode.HALF_UP) ;
					tax3Total.setScale( 2 , RoundingMode.HALF_UP) ;
					tax4Total.setScale( 2 , RoundingMode.HALF_UP) ;
					tax5Total.setScale( 2 , RoundingMode.HALF_UP) ;
					tax6Total.setScale( 2 , RoundingMode.HALF_UP) ;
					tax7Total.setScale( 2 , RoundingMode.HALF_UP) ;
					tax8Total.setScale( 2 , RoundingMode.HALF_UP) ;
					tax9Total.setScale( 2 , RoundingMode.HALF_UP) ;
					tax10Total.setScale( 2 , RoundingMode.HALF_UP) ;
	                  
                // Same header RecordName check as the other targets.
                if(inRecordName.equals(scRecordName) ){
                    
                    if(null != invoiceLineCollection && invoiceLineCollection.size()>0){
                        for ( PersistenceObject invoiceLinePO: invoiceLineCollection){
                            String prodId  = (String)invoiceLinePO.get("__ORACO__Product_Id_c");
                            // Invoice lines have no promotion field of their own. The promotion
                            // comes from the linked order line, when there is one.
                            String orderLineId = (String)invoiceLinePO.get("__ORACO__OrderLine_Id_c");
							String promoId = null;
							CollectionOfPersistenceObjects orderLines = null;
                            PersistenceObject orderLinePO = null;
                            // With no linked order line, promoId stays null. Only buffer lines
                            // with an empty RecordName can then match, on product id.
                            if(!StringUtils.isEmpty(orderLineId)){
                                 ArrayList<String> orderLineIdQuery =
                                    new ArrayList<String>(Arrays.asList("queryByLineId"));
                                // The query reads the line id from page flow scope, so it must be
                                // set before the fetch.
                                AdfmfJavaUtilities.setELValue("#{pageFlowScope.orderLineId}",
                                                              orderLineId);
                                // Fetches only one order line, index 0 to 1, by its id. This
                                // replaces the order line master collection held by this data
                                // control.
                                fetchObjects("__ORACO__OrderLineDSD_cMaster", orderLineIdQuery, 0, 1, "default",
                                             TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
								orderLines = (CollectionOfPersistenceObjects)super.get("__ORACO__OrderLineDSD_cMaster");
                                // Throws if the fetch returned nothing. The outer catch logs it,
                                // and the invoice header is not updated.
                                orderLinePO = (PersistenceObject)orderLines.get(0);
								// The promotion used for matching is read from the fetched order
								// line.
								promoId = (String)orderLinePO.get("__ORACO__Promotion_Id_c");
                            }
						  
                            BigDecimal tax1Amount      = new BigDecimal (BigDecimal.ZERO.intValue());
                            BigDecimal tax2Amount      = new BigDecimal (BigDecimal.ZERO.intValue());
                            BigDecimal tax3Amount      = new BigDecimal (BigDecimal.ZERO.intValue());
                            BigDecimal tax4Amount      = new BigDecimal (BigDecimal.ZERO.intValue());
                            BigDecimal tax5Amount      = new BigDecimal (BigDecimal.ZERO.intValue());
                            BigDecimal tax6Amount      = new BigDecimal (BigDecimal.ZERO.intValue());
                            BigDecimal tax7Amount      = new BigDecimal (BigDecimal.ZERO.intValue());
                            BigDecimal tax8Amount      = new BigDecimal (BigDecimal.ZERO.intValue());
                            BigDecimal tax9Amount      = new BigDecimal (BigDecimal.ZERO.intValue());
                            BigDecimal tax10Amount     = new BigDecimal (BigDecimal.ZERO.intValue());
                            BigDecimal priceAfterTax   = new BigDecimal (BigDecimal.ZERO.intValue());
                            BigDecimal totalTax        = new BigDecimal (BigDecimal.ZERO.intValue());
                            BigDecimal subTotal        = new BigDecimal (BigDecimal.ZERO.intValue()); 
                          
                            // Buffer lines are scanned again for every invoice line.
                            ArrayList<PersistenceObject> inputLineOPABufferArrayList = (ArrayList<PersistenceObject>)inputBufferPO.get("__ORACO__InputLineOPABufferCollection_c");
                            for( PersistenceObject inputLineBufferPO : inputLineOPABufferArrayList){
                                String inProdId              =(String)inputLineBufferPO.get("__ORACO__InventoryItemId_c");
                                String inputLinerecordName   =(String)inputLineBufferPO.get("RecordName");
                                if(!StringUtils.isEmpty(promoId) && !StringUtils.isEmpty(inputLinerecordName)){
                                    if(promoId.equals(inputLinerecordName) && prodId.equals(inProdId)){
                                        // Invoices take the line amount from the subtotal field,
                                        // where cart items and order lines use the total price
                                        // field.
                                        String subTotalstr  = (String)invoiceLinePO.get("__ORACO__Subtotal_c");
                                        subTotal = new BigDecimal(subTotalstr);
                                     
                                        String tax1AmountStr ="";
                                        String tax2AmountStr ="";
                                        String tax3AmountStr ="";
                                        String tax4AmountStr ="";
                                        String tax5AmountStr ="";
                                        String tax6AmountStr ="";
                                        String tax7AmountStr ="";
                                        String tax8AmountStr ="";
                                        String tax9AmountStr ="";
                                        String tax10AmountStr ="";
                                                                          
                                        tax1AmountStr =  (String)inputLineBufferPO.get("__ORACO__Tax1_c");
                                        if(StringUtils.isEmpty(tax1AmountStr))
                                            tax1AmountStr ="0";
                                        tax2AmountStr =  (String)inputLineBufferPO.get("__ORACO__Tax2_c");
                                        if(StringUtils.isEmpty(tax2AmountStr))
                                            tax2AmountStr ="0";
                                        tax3AmountStr =  (String)inputLineBufferPO.get("__ORACO__Tax3_c");
                                        if(StringUtils.isEmpty(tax3AmountStr))
                                            tax3AmountStr ="0";   
                                        tax4AmountStr =  (String)inputLineBufferPO.get("__ORACO__Tax4_c");
                                        if(StringUtils.isEmpty(tax4AmountStr))
                                            tax4AmountStr ="0"; 
                                        tax5AmountStr =  (String)inputLineBufferPO.get("__ORACO__Tax5_c");
                                        if(StringUtils.isEmpty(tax5AmountStr))
                                            tax5AmountStr ="0"; 
                                        tax6AmountStr =  (String)inputLineBufferPO.get("__ORACO__Tax6_c");
                                        if(StringUtils.isEmpty(tax6AmountStr))
                                            tax6AmountStr ="0"; 
                                        tax7AmountStr =  (String)inputLineBufferPO.get("__ORACO__Tax7_c");
                                        if(StringUtils.isEmpty(tax7AmountStr))
                                            tax7AmountStr ="0"; 
                                        tax8AmountStr =  (String)inputLineBufferPO.get("__ORACO__Tax8_c");
                                        if(StringUtils.isEmpty(tax8AmountStr))
                                            tax8AmountStr ="0"; 
                                        tax9AmountStr =  (String)inputLineBufferPO.get("__ORACO__Tax9_c");
                                        if(StringUtils.isEmpty(tax9AmountStr))
                                            tax9AmountStr ="0"; 
                                        tax10AmountStr =  (String)inputLineBufferPO.get("__ORACO__Tax10_c");
                                        if(StringUtils.isEmpty(tax10AmountStr))
                                            tax10AmountStr ="0"; 
                                        
                                        tax1Amount   = new BigDecimal(tax1AmountStr);
                                        tax2Amount   = new BigDecimal(tax2AmountStr);
                                        tax3Amount   = new BigDecimal(tax3AmountStr);
                                        tax4Amount   = new BigDecimal(tax4AmountStr);
                                        tax5Amount   = new BigDecimal(tax5AmountStr);
                                        tax6Amount   = new BigDecimal(tax6AmountStr);
                                        tax7Amount   = new BigDecimal(tax7AmountStr);
                                        tax8Amount   = new BigDecimal(tax8AmountStr);
                                        tax9Amount   = new BigDecimal(tax9AmountStr);
                                        tax10Amount  = new BigDecimal(tax10AmountStr);
                                        
                                        // Line total is the subtotal plus all ten taxes. A
                                        // subtotal of 40 with Tax1 4 gives 44.
                                        priceAfterTax  = subTotal.add(tax1Amount).add(tax2Amount).add(tax3Amount).add(tax4Amount).add(tax5Amount)
                                                                 .add(tax6Amount).add(tax7Amount).add(tax8Amount).add(tax9Amount).add(tax10Amount);
                                        
                                        // The tax-only sum, 4 in the same example, goes to the
                                        // invoice's total tax amount field.
                                        totalTax       = tax1Amount.add(tax2Amount).add(tax3Amount).add(tax4Amount).add(tax5Amount)
                                                           .add(tax6Amount).add(tax7Amount).add(tax8Amount).add(tax9Amount).add(tax10Amount);
                                                           
                                        tax1Amount.setScale(2, RoundingMode.HALF_UP) ;
                                        tax2Amount.setScale(2, RoundingMode.HALF_UP) ;
                                        tax3Amount.setScale(2, RoundingMode.HALF_UP) ;
                                        tax4Amount.setScale(2, RoundingMode.HALF_UP) ;
                                        tax5Amount.setScale(2, RoundingMode.HALF_UP) ;
                                        tax6Amount.setScale(2, RoundingMode.HALF_UP) ;
                                        tax7Amount.setScale(2, RoundingMode.HALF_UP) ;
                                        tax8Amount.setScale(2, RoundingMode.HALF_UP) ;
                                        tax9Amount.setScale(2, RoundingMode.HALF_UP) ;
                                        tax10Amount.setScale(2, RoundingMode.HALF_UP) ;
                                        priceAfterTax.setScale(2, RoundingMode.HALF_UP) ;
                                       
                                        invoiceLinePO.put("__ORACO__Tax1_c",tax1Amount.stripTrailingZeros().toPlainString());
                                        invoiceLinePO.put("__ORACO__Tax2_c",tax2Amount.stripTrailingZeros().toPlainString());
                                        invoiceLinePO.put("__ORACO__Tax3_c",tax3Amount.stripTrailingZeros().toPlainString());
                                        invoiceLinePO.put("__ORACO__Tax4_c",tax4Amount.stripTrailingZeros().toPlainString());
                                        invoiceLinePO.put("__ORACO__Tax5_c",tax5Amount.stripTrailingZeros().toPlainString());
                                        invoiceLinePO.put("__ORACO__Tax6_c",tax6Amount.stripTrailingZeros().toPlainString());
                                        invoiceLinePO.put("__ORACO__Tax7_c",tax7Amount.stripTrailingZeros().toPlainString());
                                        invoiceLinePO.put("__ORACO__Tax8_c",tax8Amount.stripTrailingZeros().toPlainString());
                                        invoiceLinePO.put("__ORACO__Tax9_c",tax9Amount.stripTrailingZeros().toPlainString());
                                        invoiceLinePO.put("__ORACO__Tax10_c",tax10Amount.stripTrailingZeros().toPlainString());
                                        // Invoice lines store the after-tax amount in the total
                                        // field, under names that differ from the order and cart
                                        // fields.
                                        invoiceLinePO.put("__ORACO__Total_c",priceAfterTax.stripTrailingZeros().toPlainString());
                                        invoiceLinePO.put("__ORACO__TotalTaxAmount_c",totalTax.stripTrailingZeros().toPlainString());
                                     
                                        tax1Total       = tax1Total.add(tax1Amount);
                                        tax2Total       = tax2Total.add(tax2Amount);
                                        tax3Total       = tax3Total.add(tax3Amount);
                                        tax4Total       = tax4Total.add(tax4Amount);
                                        tax5Total       = tax5Total.add(tax5Amount);
                                        tax6Total       = tax6Total.add(tax6Amount);
                                        tax7Total       = tax7Total.add(tax7Amount);
                                        tax8Total       = tax8Total.add(tax8Amount);
                                        tax9Total       = tax9Total.add(tax9Amount);
                                        tax10Total      = tax10Total.add(tax10Amount);
                                        // Invoice header total is the sum of line totals including
                                        // tax.
                                        finalTotalTax   = finalTotalTax.add(priceAfterTax);
										// Lines are put back after each match, as in the order
										// path.
										super.put("__ORACO__InvoiceLineDSD_cMaster",invoiceLineCollection);
                                        // First matching buffer line wins.
                                        break;
                                    }
                                }else if (StringUtils.isEmpty(promoId) && StringUtils.isEmpty(inputLinerecordName)){
                                    // Non-promotion match on product id only.
                                    if(prodId.equals(inProdId)){
                                        // Non-numeric subtotal text throws and ends the run
                                        // through the outer catch.
                                        String subTotalstr  = (String)invoiceLinePO.get("__ORACO__Subtotal_c");
                                        subTotal = new  BigDecimal(subTotalstr);
                                     
                                        String tax1AmountStr ="";
                                        String tax2AmountStr ="";
                                        String tax3AmountStr ="";
                                        String tax4AmountStr ="";
                                        String tax5AmountStr ="";
                                        String tax6AmountStr ="";
                                        String tax7AmountStr ="";
                                        String tax8AmountStr ="";
                                        String tax9AmountStr ="";
                                        String tax10AmountStr ="";
                                                                          
                                        tax1AmountStr =  (String)inputLineBufferPO.get("__ORACO__Tax1_c");
                                        if(StringUtils.isEmpty(tax1AmountStr))
                                            tax1AmountStr ="0";
                                        tax2AmountStr =  (String)inputLineBufferPO.get("__ORACO__Tax2_c");
                                        if(StringUtils.isEmpty(tax2AmountStr))
                                            tax2AmountStr ="0";
                                        tax3AmountStr =  (String)inputLineBufferPO.get("__ORACO__Tax3_c");
                                        if(StringUtils.isEmpty(tax3AmountStr))
                                            tax3AmountStr ="0";   
                                        tax4AmountStr =  (String)inputLineBufferPO.get("__ORACO__Tax4_c");
                                        if(StringUtils.isEmpty(tax4AmountStr))
                                            tax4AmountStr ="0"; 
                                        tax5AmountStr =  (String)inputLineBufferPO.get("__ORACO__Tax5_c");
                                        if(StringUtils.isEmpty(tax5AmountStr))
                                            tax5AmountStr ="0"; 
                                        tax6AmountStr =  (String)inputLineBufferPO.get("__ORACO__Tax6_c");
                                        if(StringUtils.isEmpty(tax6AmountStr))
                                            tax6AmountStr ="0"; 
                                        tax7AmountStr =  (String)inputLineBufferPO.get("__ORACO__Tax7_c");
                                        if(StringUtils.isEmpty(tax7AmountStr))
                                            tax7AmountStr ="0"; 
                                        tax8AmountStr =  (String)inputLineBufferPO.get("__ORACO__Tax8_c");
                                        if(StringUtils.isEmpty(tax8AmountStr))
                                            tax8AmountStr ="0"; 
                                        tax9AmountStr =  (String)inputLineBufferPO.get("__ORACO__Tax9_c");
                                        if(StringUtils.isEmpty(tax9AmountStr))
                                            tax9AmountStr ="0"; 
                                        tax10AmountStr =  (String)inputLineBufferPO.get("__ORACO__Tax10_c");
                                        if(StringUtils.isEmpty(tax10AmountStr))
                                            tax10AmountStr ="0"; 
                                        
                                        tax1Amount   = new BigDecimal(tax1AmountStr);
                                        tax2Amount   = new BigDecimal(tax2AmountStr);
                                        tax3Amount   = new BigDecimal(tax3AmountStr);
                                        tax4Amount   = new BigDecimal(tax4AmountStr);
                                        tax5Amount   = new BigDecimal(tax5AmountStr);
                                        tax6Amount   = new BigDecimal(tax6AmountStr);
                                        tax7Amount   = new BigDecimal(tax7AmountStr);
                                        tax8Amount   = new BigDecimal(tax8AmountStr);
                                        tax9Amount   = new BigDecimal(tax9AmountStr);
                                        tax10Amount  = new BigDecimal(tax10AmountStr);
                                        
                                        priceAfterTax  = subTotal.add(tax1Amount).add(tax2Amount).add(tax3Amount).add(tax4Amount).add(tax5Amount)
                                                                 .add(tax6Amount).add(tax7Amount).add(tax8Amount).add(tax9Amount).add(tax10Amount);
                                        
                                        totalTax       = tax1Amount.add(tax2Amount).add(tax3Amount).add(tax4Amount).add(tax5Amount)
                                                           .add(tax6Amount).add(tax7Amount).add(tax8Amount).add(tax9Amount).add(tax10Amount);
                                                           
                                        tax1Amount.setScale(2, RoundingMode.HALF_UP) ;
                                        tax2Amount.setScale(2, RoundingMode.HALF_UP) ;
                                        tax3Amount.setScale(2, RoundingMode.HALF_UP) ;
                                        tax4Amount.setScale(2, RoundingMode.HALF_UP) ;
                                        tax5Amount.setScale(2, RoundingMode.HALF_UP) ;
                                        tax6Amount.setScale(2, RoundingMode.HALF_UP) ;
                                        tax7Amount.setScale(2, RoundingMode.HALF_UP) ;
                                        tax8Amount.setScale(2, RoundingMode.HALF_UP) ;
                                        tax9Amount.setScale(2, RoundingMode.HALF_UP) ;
                                        tax10Amount.setScale(2, RoundingMode.HALF_UP) ;
                                        priceAfterTax.setScale(2, RoundingMode.HALF_UP) ;
                                       
                                        invoiceLinePO.put("__ORACO__Tax1_c",tax1Amount.stripTrailingZeros().toPlainString());
                                        invoiceLinePO.put("__ORACO__Tax2_c",tax2Amount.stripTrailingZeros().toPlainString());
                                        invoiceLinePO.put("__ORACO__Tax3_c",tax3Amount.stripTrailingZeros().toPlainString());
                                        invoiceLinePO.put("__ORACO__Tax4_c",tax4Amount.stripTrailingZeros().toPlainString());
                                        invoiceLinePO.put("__ORACO__Tax5_c",tax5Amount.stripTrailingZeros().toPlainString());
                                        invoiceLinePO.put("__ORACO__Tax6_c",tax6Amount.stripTrailingZeros().toPlainString());
                                        invoiceLinePO.put("__ORACO__Tax7_c",tax7Amount.stripTrailingZeros().toPlainString());
                                        invoiceLinePO.put("__ORACO__Tax8_c",tax8Amount.stripTrailingZeros().toPlainString());
                                        invoiceLinePO.put("__ORACO__Tax9_c",tax9Amount.stripTrailingZeros().toPlainString());
                                        invoiceLinePO.put("__ORACO__Tax10_c",tax10Amount.stripTrailingZeros().toPlainString());
                                        invoiceLinePO.put("__ORACO__Total_c",priceAfterTax.stripTrailingZeros().toPlainString());
                                        invoiceLinePO.put("__ORACO__TotalTaxAmount_c",totalTax.stripTrailingZeros().toPlainString());
                                     
                                        tax1Total       = tax1Total.add(tax1Amount);
                                        tax2Total       = tax2Total.add(tax2Amount);
                                        tax3Total       = tax3Total.add(tax3Amount);
                                        tax4Total       = tax4Total.add(tax4Amount);
                                        tax5Total       = tax5Total.add(tax5Amount);
                                        tax6Total       = tax6Total.add(tax6Amount);
                                        tax7Total       = tax7Total.add(tax7Amount);
                                        tax8Total       = tax8Total.add(tax8Amount);
                                        tax9Total       = tax9Total.add(tax9Amount);
                                        tax10Total      = tax10Total.add(tax10Amount);
                                        finalTotalTax   = finalTotalTax.add(priceAfterTax);
										// Store the updated invoice lines after this match.
										super.put("__ORACO__InvoiceLineDSD_cMaster",invoiceLineCollection);
                                        break;
                                    }
                                }                               
                            }                         
                        }
                    }
					
					// Header totals cover matched lines only. An invoice with no matches gets "0".
					invoicePO.put("__ORACO__Tax1_c", tax1Total.stripTrailingZeros().toPlainString());
                    invoicePO.put("__ORACO__Tax2_c", tax2Total.stripTrailingZeros().toPlainString());
                    invoicePO.put("__ORACO__Tax3_c", tax3Total.stripTrailingZeros().toPlainString());
                    invoicePO.put("__ORACO__Tax4_c", tax4Total.stripTrailingZeros().toPlainString());
                    invoicePO.put("__ORACO__Tax5_c", tax5Total.stripTrailingZeros().toPlainString());
                    invoicePO.put("__ORACO__Tax6_c", tax6Total.stripTrailingZeros().toPlainString());
                    invoicePO.put("__ORACO__Tax7_c", tax7Total.stripTrailingZeros().toPlainString());
                    invoicePO.put("__ORACO__Tax8_c", tax8Total.stripTrailingZeros().toPlainString());
                    invoicePO.put("__ORACO__Tax9_c", tax9Total.stripTrailingZeros().toPlainString());
                    invoicePO.put("__ORACO__Tax10_c", tax10Total.stripTrailingZeros().toPlainString());
                    // The invoice grand total is stored in the total amount field.
                    invoicePO.put("__ORACO__TotalAmount_c", finalTotalTax.stripTrailingZeros().toPlainString());
                    // Writes the header back to the invoice master. As in the order path, nothing
                    // is committed here.
                    super.put("__ORACO__InvoiceDSD_cMaster",minvoiceCollection);
                    // Refresh the header, then the lines, so both views pick up the values.
                    refreshShapeTypeAndFlushChangesForTablet("__ORACO__InvoiceDSD_cMaster");
                    refreshShapeTypeAndFlushChangesForTablet("__ORACO__InvoiceLineDSD_cMaster");
                    // Consume the buffer so the next calculation starts from a fresh fetch.
                    super.deleteItem("__ORACO__InputOPABuffer_cMaster", inputBufferPO.getKey());
                }
            
            }            
        }
        
    }catch(Exception e){    
    // Any exception in the steps above is logged and swallowed, so callers never see a failure.
    // Changes already put or committed before the failure stay in place.
    CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);}
    // Reached after normal completion or a caught exception, but not after the early returns
    // inside the try.
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
	
  }
  
}
