package oracle.apps.crm.vertical.cg.datacontrol;

import java.util.ArrayList;
import java.util.Arrays;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.StringUtils;
import oracle.apps.mobile.persistence.BaseMobileDataControl;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.util.Utility;

import org.json.JSONObject;

/**
 * Base data control for the consumer goods screens. It holds shared helpers that read and write
 * collections kept in the mobile persistence cache under their type names.
 */
public class CGBaseDataControl extends BaseMobileDataControl{
    
    /**
     * Uses the runtime class, so subclasses log under their own name.
     */
    private final Class LOG_CLASS = getClass();
    
    /**
     * Builds a new input OPA buffer record from the price book's tax settings and adds
     * one child line per invoice line that has a matching price book item.
     */
    public void populateInputOPABufferforInv(PersistenceObject priceBookPO,
                                             PersistenceObject curAccount,
                                             CollectionOfPersistenceObjects invoiceLineCollection, String recordName)
    {
        final String LOG_METHOD = "populateInputOPABufferforInv()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS,LOG_METHOD );

        try 
        {            
            PersistenceObject inputOPABufferPO = null;
            PersistenceObject invoiceLinePO = null;
            String invoiceLineProdId = null;
            PersistenceObject mpriceBookItem = null;    
            CollectionOfPersistenceObjects orderLines = null;
            ArrayList orderLineIdQuery = null;
            PersistenceObject orderLinePO = null;
            
            // A missing or empty price book ends the method before anything is fetched or created,
            // so no buffer record is added.
            if(null == priceBookPO || priceBookPO.isEmpty()) 
            {
                CommonLoggingUtils.logSevere(LOG_CLASS,LOG_METHOD,"*********** Pricebook PO is empty *********** for Account " );  
                    return;
                }
               
            // The cached "__ORACO__InputOPABuffer_c" entry is checked first. Only when it is null
            // is the Master collection fetched, so an existing cached collection is reused and
            // added to instead of being reloaded.
            CollectionOfPersistenceObjects inputBufferOPA = 
                (CollectionOfPersistenceObjects) super.get("__ORACO__InputOPABuffer_c");
            
            if(null == inputBufferOPA)
            {
                ArrayList<String> queryNames = new ArrayList<String>();
                // In demo mode no query name is passed, so the fetch runs without the "default"
                // query.
                if(!isDemoMode())
                    queryNames.add("default");
                // Loads rows 0 through 499 of the Master collection, using the fetch policy
                // configured for this data control.
                fetchObjects("__ORACO__InputOPABuffer_cMaster", queryNames, 0, 
                             499 
                             , "default",TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy())
                             );
                
                inputBufferOPA = 
                        (CollectionOfPersistenceObjects) super.get("__ORACO__InputOPABuffer_cMaster");

                
        }
                            
            // If the fetch produced no collection either, nothing is built and the method only
            // logs its exit.
            if (inputBufferOPA != null)
            {
                JSONObject empty = Utility.readJsonFromString("{}");
                TypeLibrary tlib = TypeLibrary.getInstance();
                
                //Create a new input OPA buffer PO
                inputOPABufferPO = new PersistenceObject(tlib.getTypeDefinition("__ORACO__InputOPABuffer_cMaster"), empty, Boolean.TRUE);
                inputOPABufferPO.setNewObject(true);
                inputOPABufferPO.putXXX("RecordName", recordName);
                // The header carries the price book's ten tax code/method pairs and its tax rule.
                // A field missing from the price book is written as null.
                inputOPABufferPO.putXXX("__ORACO__Tax1Code_c", (String)priceBookPO.get("__ORACO__Tax1Code_c"));
                inputOPABufferPO.putXXX("__ORACO__Tax1Method_c", (String)priceBookPO.get("__ORACO__Tax1Method_c"));                 
                inputOPABufferPO.putXXX("__ORACO__Tax2Code_c", (String)priceBookPO.get("__ORACO__Tax2Code_c"));
                inputOPABufferPO.putXXX("__ORACO__Tax2Method_c", (String)priceBookPO.get("__ORACO__Tax2Method_c"));
                 inputOPABufferPO.putXXX("__ORACO__Tax3Code_c", (String)priceBookPO.get("__ORACO__Tax3Code_c"));
                inputOPABufferPO.putXXX("__ORACO__Tax3Method_c", (String)priceBookPO.get("__ORACO__Tax3Method_c"));            
                inputOPABufferPO.putXXX("__ORACO__Tax4Code_c", (String)priceBookPO.get("__ORACO__Tax4Code_c"));
                 inputOPABufferPO.putXXX("__ORACO__Tax4Method_c", (String)priceBookPO.get("__ORACO__Tax4Method_c"));
                 inputOPABufferPO.putXXX("__ORACO__Tax5Code_c", (String)priceBookPO.get("__ORACO__Tax5Code_c"));
                inputOPABufferPO.putXXX("__ORACO__Tax5Method_c", (String)priceBookPO.get("__ORACO__Tax5Method_c"));            
                inputOPABufferPO.putXXX("__ORACO__Tax6Code_c", (String)priceBookPO.get("__ORACO__Tax6Code_c"));
                inputOPABufferPO.putXXX("__ORACO__Tax6Method_c", (String)priceBookPO.get("__ORACO__Tax6Method_c"));            
                inputOPABufferPO.putXXX("__ORACO__Tax7Code_c", (String)priceBookPO.get("__ORACO__Tax7Code_c"));
                inputOPABufferPO.putXXX("__ORACO__Tax7Method_c", (String)priceBookPO.get("__ORACO__Tax7Method_c"));            
                 inputOPABufferPO.putXXX("__ORACO__Tax8Code_c", (String)priceBookPO.get("__ORACO__Tax8Code_c"));
                inputOPABufferPO.putXXX("__ORACO__Tax8Method_c", (String)priceBookPO.get("__ORACO__Tax8Method_c"));            
                inputOPABufferPO.putXXX("__ORACO__Tax9Code_c", (String)priceBookPO.get("__ORACO__Tax9Code_c"));
                inputOPABufferPO.putXXX("__ORACO__Tax9Method_c", (String)priceBookPO.get("__ORACO__Tax9Method_c"));
                inputOPABufferPO.putXXX("__ORACO__Tax10Code_c", (String)priceBookPO.get("__ORACO__Tax10Code_c"));
                inputOPABufferPO.putXXX("__ORACO__Tax10Method_c", (String)priceBookPO.get("__ORACO__Tax10Method_c"));
                inputOPABufferPO.putXXX("__ORACO__TaxRule_c", (String)priceBookPO.get("__ORACO__TaxRule_c"));
               
                // A null or empty line collection still produces a header-only buffer record with
                // no child lines.
                if (!CommonUtilBean.isEmpty(invoiceLineCollection)) 
                {                    
                    for(PersistenceObject temPersObj : invoiceLineCollection)
                    {
                        invoiceLinePO = temPersObj;
                        invoiceLineProdId = (String)invoiceLinePO.get("__ORACO__Product_Id_c");
                        String orderLineId = (String)invoiceLinePO.get("__ORACO__OrderLine_Id_c");
                        // Stays null when the invoice line has no order line id, and then no
                        // RecordName is set on the child row.
                        String invoiceLinePromoId = null;
                        if(!StringUtils.isEmpty(orderLineId))
                        {
                            orderLineIdQuery = new ArrayList<String>(Arrays.asList(new String[]
                                                                                   {"queryByLineId"}
                            ));
                            // This must be set before the fetch below, because the "queryByLineId"
                            // query takes its line id from pageFlowScope. The value is left set
                            // after this method returns.
                            AdfmfJavaUtilities.setELValue("#{pageFlowScope.orderLineId}", orderLineId);
                            // Fetches at most one row, from offset 0 with a limit of 1. Only the
                            // first order line's promotion id is used.
                            fetchObjects("__ORACO__OrderLineDSD_cMaster", orderLineIdQuery, 0, 1, "default",TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                            orderLines =
                                    (CollectionOfPersistenceObjects) super.get("__ORACO__OrderLineDSD_cMaster");
                            orderLinePO = (PersistenceObject)orderLines.get(0);
                            invoiceLinePromoId = (String)orderLinePO.get("__ORACO__Promotion_Id_c");
                        }
                        // Lines whose product has no price book item for this account are skipped,
                        // so the child count can be lower than the invoice line count.
                        mpriceBookItem = fetchPriceBookItem(curAccount,invoiceLineProdId);
                        if(null == mpriceBookItem || mpriceBookItem.isEmpty())
                            continue;
                        PersistenceObject mNewInputLineOPARow = null;
                        // All fields below are written to the child at index 0. That is the row
                        // just added only if addNewChildRow inserts at the head of the list.
                        inputOPABufferPO.addNewChildRow("__ORACO__InputLineOPABufferCollection_c");
                        ArrayList inputLineOPABufferArrayList = (ArrayList) inputOPABufferPO.get("__ORACO__InputLineOPABufferCollection_c");
                        if(null != inputLineOPABufferArrayList)
                        {
                            mNewInputLineOPARow = (PersistenceObject) inputLineOPABufferArrayList.get(0);
                            String tax1Units = (String) mpriceBookItem.get("__ORACO__Tax1Units_c");
                            // An empty or missing unit count defaults to "1". For example, a
                            // Tax3Units_c of "" becomes "1", while "4" is kept as is.
                            if(StringUtils.isEmpty(tax1Units)) tax1Units = "1";
                            String tax2Units = (String) mpriceBookItem.get("__ORACO__Tax2Units_c");
                            if(StringUtils.isEmpty(tax2Units)) tax2Units = "1";
                            String tax3Units = (String) mpriceBookItem.get("__ORACO__Tax3Units_c");
                            if(StringUtils.isEmpty(tax3Units)) tax3Units = "1";
                            String tax4Units = (String) mpriceBookItem.get("__ORACO__Tax4Units_c");
                            if(StringUtils.isEmpty(tax4Units)) tax4Units = "1";
                            String tax5Units = (String) mpriceBookItem.get("__ORACO__Tax5Units_c");
                            if(StringUtils.isEmpty(tax5Units)) tax5Units = "1";
                            String tax6Units = (String) mpriceBookItem.get("__ORACO__Tax6Units_c");
                            if(StringUtils.isEmpty(tax6Units)) tax6Units = "1";
                            String tax7Units = (String) mpriceBookItem.get("__ORACO__Tax7Units_c");
                            if(StringUtils.isEmpty(tax7Units)) tax7Units = "1";
                            String tax8Units = (String) mpriceBookItem.get("__ORACO__Tax8Units_c");
                            if(StringUtils.isEmpty(tax8Units)) tax8Units = "1";
                            String tax9Units = (String) mpriceBookItem.get("__ORACO__Tax9Units_c");
                            if(StringUtils.isEmpty(tax9Units)) tax9Units = "1";
                            String tax10Units = (String) mpriceBookItem.get("__ORACO__Tax10Units_c");
                            if(StringUtils.isEmpty(tax10Units)) tax10Units = "1";
                            
                            // The child row's RecordName carries the promotion id from the order
                            // line, and is set only when one was found.
                            if(!StringUtils.isEmpty(invoiceLinePromoId))
                                mNewInputLineOPARow.putXXX("RecordName", invoiceLinePromoId);
                            // Each tax slot gets units, amount and percentage from the price book
                            // item. Amount and percentage are copied without conversion and may be
                            // null.
                            mNewInputLineOPARow.putXXX("__ORACO__Tax1Units_c"
                                                       , tax1Units);
                            mNewInputLineOPARow.putXXX("__ORACO__Tax1Amount_c"
                                                       , mpriceBookItem.get("__ORACO__Tax1Amount_c"));
                            mNewInputLineOPARow.putXXX("__ORACO__Tax1Percentage_c"
                                                       , mpriceBookItem.get("__ORACO__Tax1Percentage_c"));
                            mNewInputLineOPARow.putXXX("__ORACO__Tax2Units_c"
                                                       , tax2Units);
                            mNewInputLineOPARow.putXXX("__ORACO__Tax2Amount_c"
                                                       , mpriceBookItem.get("__ORACO__Tax2Amount_c"));
                            mNewInputLineOPARow.putXXX("__ORACO__Tax2Percentage_c"
                                                       , mpriceBookItem.get("__ORACO__Tax2Percentage_c"));
                            mNewInputLineOPARow.putXXX("__ORACO__Tax3Units_c"
                                                       , tax3Units);
                            mNewInputLineOPARow.putXXX("__ORACO__Tax3Amount_c"
                                                       , mpriceBookItem.get("__ORACO__Tax3Amount_c"));
                            mNewInputLineOPARow.putXXX("__ORACO__Tax3Percentage_c"
                                                       , mpriceBookItem.get("__ORACO__Tax3Percentage_c"));
                            mNewInputLineOPARow.putXXX("__ORACO__Tax4Units_c"
                                                       , tax4Units);
                            mNewInputLineOPARow.putXXX("__ORACO__Tax4Amount_c"
                                                       , mpriceBookItem.get("__ORACO__Tax4Amount_c"));
                            mNewInputLineOPARow.putXXX("__ORACO__Tax4Percentage_c"
                                                       , mpriceBookItem.get("__ORACO__Tax4Percentage_c"));
                            mNewInputLineOPARow.putXXX("__ORACO__Tax5Units_c"
                                                       , tax5Units);
                            mNewInputLineOPARow.putXXX("__ORACO__Tax5Amount_c"
                                                       , mpriceBookItem.get("__ORACO__Tax5Amount_c"));
                            mNewInputLineOPARow.putXXX("__ORACO__Tax5Percentage_c"
                                                       , mpriceBookItem.get("__ORACO__Tax5Percentage_c"));
                            mNewInputLineOPARow.putXXX("__ORACO__Tax6Units_c"
                                                       , tax6Units);
                            mNewInputLineOPARow.putXXX("__ORACO__Tax6Amount_c"
                                                       , mpriceBookItem.get("__ORACO__Tax6Amount_c"));
                            mNewInputLineOPARow.putXXX("__ORACO__Tax6Percentage_c"
                                                       , mpriceBookItem.get("__ORACO__Tax6Percentage_c"));
                            mNewInputLineOPARow.putXXX("__ORACO__Tax7Units_c"
                                                       , tax7Units);
                            mNewInputLineOPARow.putXXX("__ORACO__Tax7Amount_c"
                                                       , mpriceBookItem.get("__ORACO__Tax7Amount_c"));
                            mNewInputLineOPARow.putXXX("__ORACO__Tax7Percentage_c"
                                                       , mpriceBookItem.get("__ORACO__Tax7Percentage_c"));
                            mNewInputLineOPARow.putXXX("__ORACO__Tax8Units_c"
                                                       , tax8Units);
                            mNewInputLineOPARow.putXXX("__ORACO__Tax8Amount_c"
                                                       , mpriceBookItem.get("__ORACO__Tax8Amount_c"));
                            mNewInputLineOPARow.putXXX("__ORACO__Tax8Percentage_c"
                                                       , mpriceBookItem.get("__ORACO__Tax8Percentage_c"));
                            mNewInputLineOPARow.putXXX("__ORACO__Tax9Units_c"
                                                       , tax9Units);
                            mNewInputLineOPARow.putXXX("__ORACO__Tax9Amount_c"
                                                       , mpriceBookItem.get("__ORACO__Tax9Amount_c"));
                            mNewInputLineOPARow.putXXX("__ORACO__Tax9Percentage_c"
                                                       , mpriceBookItem.get("__ORACO__Tax9Percentage_c"));
                            mNewInputLineOPARow.putXXX("__ORACO__Tax10Units_c"
                                                       , tax10Units);
                            mNewInputLineOPARow.putXXX("__ORACO__Tax10Amount_c"
                                                       , mpriceBookItem.get("__ORACO__Tax10Amount_c"));
                            mNewInputLineOPARow.putXXX("__ORACO__Tax10Percentage_c"
                                                       , mpriceBookItem.get("__ORACO__Tax10Percentage_c"));
                            // Inventory item and list price come from the price book item, while
                            // quantity comes from the invoice line itself.
                            mNewInputLineOPARow.putXXX("__ORACO__InventoryItemId_c"
                                                       , mpriceBookItem.get("InvItemId"));    
                            mNewInputLineOPARow.putXXX("__ORACO__ListPrice_c"
                                                       , mpriceBookItem.get("ListPrice"));    
                            mNewInputLineOPARow.putXXX("__ORACO__Quantity_c"
                                                       , invoiceLinePO.get("__ORACO__Quantity_c"));
                        }
                    }
                }

                // The new buffer is put at the head of the collection and then stored under the
                // Master name. If the collection came from the "__ORACO__InputOPABuffer_c" entry,
                // it is from then on also reachable under "__ORACO__InputOPABuffer_cMaster".
                inputBufferOPA.add(0,inputOPABufferPO);
                super.put("__ORACO__InputOPABuffer_cMaster", inputBufferOPA);
            }
            }                
        catch (Exception e)
        {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS,LOG_METHOD );
    }    
}
