package oracle.apps.crm.vertical.cg.datacontrol;

import java.util.ArrayList;

import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.StringUtils;
import oracle.apps.mobile.persistence.BaseMobileDataControl;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.util.Utility;

import org.json.JSONObject;

/**
 * Base data control for consumer-goods screens. It adds building the input OPA buffer for a
 * shopping cart on top of the mobile persistence layer.
 */
public class CGBaseDataControl extends BaseMobileDataControl {
    /**
     * Builds the input OPA buffer for a shopping cart from the price book and its items
     * and puts it at the head of the input OPA buffer collection.
     */
    public void populateInputOPABufferforSC(PersistenceObject priceBookPO, 
                                            PersistenceObject curAccount, 
                                            ArrayList<PersistenceObject> mShoppingCartItemCollection,
                                            String recordName) {
        final String LOG_METHOD = "populateInputOPABufferforSC()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {
            PersistenceObject mpriceBookItem = null;
            //return back if price book PO is empty
            if (null == priceBookPO || priceBookPO.isEmpty()) {
                CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD,
                        "*********** Pricebook PO is empty *********** for Account ");
                return;
            }
            
            // If a collection is already held under this key, it is used as is. Otherwise the
            // master collection is fetched and read back, and the method writes it back under the
            // master key either way.
            CollectionOfPersistenceObjects inputBufferOPA = (CollectionOfPersistenceObjects)super.get("__ORACO__InputOPABuffer_c");
            //Fetch the InputOPABuffer 
            if (null == inputBufferOPA) {
                ArrayList<String> queryNames = new ArrayList<String>();
                // In demo mode no query names are passed, so the fetch runs without the "default"
                // query.
                if (!isDemoMode()) {
                    queryNames.add("default");
                }
                // Fetches at most the range 0 to 499 of existing buffers, from the source chosen
                // by the current fetch policy.
                fetchObjects("__ORACO__InputOPABuffer_cMaster", queryNames, 0,
                             499, "default",
                             TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                inputBufferOPA = (CollectionOfPersistenceObjects)super.get("__ORACO__InputOPABuffer_cMaster");
            }
            
            // If the fetch still produced no collection, nothing is built and the method returns
            // quietly.
            if (inputBufferOPA != null) {

                JSONObject empty = Utility.readJsonFromString("{}"); 
                TypeLibrary tlib = TypeLibrary.getInstance(); 
                
                // The header starts from an empty JSON object and is flagged as new, so the
                // persistence layer treats it as an insert, not an update of an existing record.
                PersistenceObject inputOPABufferPO = new PersistenceObject(tlib.getTypeDefinition("__ORACO__InputOPABuffer_cMaster"), empty, Boolean.valueOf(true));
                inputOPABufferPO.setNewObject(true);
                
                inputOPABufferPO.putXXX("RecordName",recordName);

                // Header tax codes, methods and the tax rule are copied straight from the price
                // book for all ten tax slots. A null value stays null, and a non-String value
                // throws at the cast.
                inputOPABufferPO.putXXX("__ORACO__Tax1Code_c",(String) priceBookPO.get("__ORACO__Tax1Code_c"));
                inputOPABufferPO.putXXX("__ORACO__Tax1Method_c",(String) priceBookPO.get("__ORACO__Tax1Method_c"));
                inputOPABufferPO.putXXX("__ORACO__Tax2Code_c",(String) priceBookPO.get("__ORACO__Tax2Code_c"));
                inputOPABufferPO.putXXX("__ORACO__Tax2Method_c",(String) priceBookPO.get("__ORACO__Tax2Method_c"));
                inputOPABufferPO.putXXX("__ORACO__Tax3Code_c",(String) priceBookPO.get("__ORACO__Tax3Code_c"));
                inputOPABufferPO.putXXX("__ORACO__Tax3Method_c",(String) priceBookPO.get("__ORACO__Tax3Method_c"));
                inputOPABufferPO.putXXX("__ORACO__Tax4Code_c",(String) priceBookPO.get("__ORACO__Tax4Code_c"));
                inputOPABufferPO.putXXX("__ORACO__Tax4Method_c",(String) priceBookPO.get("__ORACO__Tax4Method_c"));
                inputOPABufferPO.putXXX("__ORACO__Tax5Code_c",(String) priceBookPO.get("__ORACO__Tax5Code_c"));
                inputOPABufferPO.putXXX("__ORACO__Tax5Method_c",(String) priceBookPO.get("__ORACO__Tax5Method_c"));
                inputOPABufferPO.putXXX("__ORACO__Tax6Code_c",(String) priceBookPO.get("__ORACO__Tax6Code_c"));
                inputOPABufferPO.putXXX("__ORACO__Tax6Method_c",(String) priceBookPO.get("__ORACO__Tax6Method_c"));
                inputOPABufferPO.putXXX("__ORACO__Tax7Code_c",(String) priceBookPO.get("__ORACO__Tax7Code_c"));
                inputOPABufferPO.putXXX("__ORACO__Tax7Method_c",(String) priceBookPO.get("__ORACO__Tax7Method_c"));
                inputOPABufferPO.putXXX("__ORACO__Tax8Code_c",(String) priceBookPO.get("__ORACO__Tax8Code_c"));
                inputOPABufferPO.putXXX("__ORACO__Tax8Method_c",(String) priceBookPO.get("__ORACO__Tax8Method_c"));
                inputOPABufferPO.putXXX("__ORACO__Tax9Code_c",(String) priceBookPO.get("__ORACO__Tax9Code_c"));
                inputOPABufferPO.putXXX("__ORACO__Tax9Method_c",(String) priceBookPO.get("__ORACO__Tax9Method_c"));
                inputOPABufferPO.putXXX("__ORACO__Tax10Code_c",(String) priceBookPO.get("__ORACO__Tax10Code_c"));
                inputOPABufferPO.putXXX("__ORACO__Tax10Method_c",(String) priceBookPO.get("__ORACO__Tax10Method_c"));
                inputOPABufferPO.putXXX("__ORACO__TaxRule_c",(String) priceBookPO.get("__ORACO__TaxRule_c"));
                // A null or empty cart still yields a header buffer, just with no line rows.
                if (null != mShoppingCartItemCollection && mShoppingCartItemCollection.size()>0) {
                    for (PersistenceObject mShoppingCartItemPO : mShoppingCartItemCollection) {
                            String shoppingCartItemProdId = (String) mShoppingCartItemPO.get("__ORACO__Product_Id_c");
                            String shoppingCartItemPromoId = (String) mShoppingCartItemPO.get("__ORACO__Promotion1_Id_c");
                            // Each cart item is matched to a price book item by product id for the
                            // current account.
                            mpriceBookItem = this.fetchPriceBookItem(curAccount, 
                                                                     shoppingCartItemProdId);
                            // Items with no matching price book item get no line at all, so the
                            // line count can be lower than the cart size.
                            if (null != mpriceBookItem && !(mpriceBookItem.isEmpty())) {
                                // The line values below are written into element 0 right after
                                // adding a child row, so this relies on addNewChildRow putting the
                                // new row at the head of the list. If it appended instead, every
                                // item would overwrite the first line.
                                inputOPABufferPO.addNewChildRow("__ORACO__InputLineOPABufferCollection_c");
                                ArrayList<PersistenceObject> inputLineOPABufferArrayList = (ArrayList<PersistenceObject>) inputOPABufferPO.get("__ORACO__InputLineOPABufferCollection_c");
                                if (null != inputLineOPABufferArrayList) {
                                    PersistenceObject mNewInputLineOPARow = inputLineOPABufferArrayList.get(0);                            
                                    String tax1Units = (String) mpriceBookItem.get("__ORACO__Tax1Units_c");
                                    // A missing or empty units value defaults to "1", for example
                                    // a null Tax3Units becomes "1". Amounts and percentages below
                                    // get no such default and are copied as they are, null
                                    // included.
                                    if (StringUtils.isEmpty(tax1Units)) {
                                        tax1Units = "1";
                                    }
                                    String tax2Units = (String) mpriceBookItem.get("__ORACO__Tax2Units_c");
                                    if (StringUtils.isEmpty(tax2Units)) {
                                        tax2Units = "1";
                                    }
                                    String tax3Units = (String) mpriceBookItem.get("__ORACO__Tax3Units_c");
                                    if (StringUtils.isEmpty(tax3Units)) {
                                        tax3Units = "1";
                                    }
                                    String tax4Units = (String) mpriceBookItem.get("__ORACO__Tax4Units_c");
                                    if (StringUtils.isEmpty(tax4Units)) {
                                        tax4Units = "1";
                                    }
                                    String tax5Units = (String) mpriceBookItem.get("__ORACO__Tax5Units_c");
                                    if (StringUtils.isEmpty(tax5Units)) {
                                        tax5Units = "1";
                                    }
                                    String tax6Units = (String) mpriceBookItem.get("__ORACO__Tax6Units_c");
                                    if (StringUtils.isEmpty(tax6Units)) {
                                        tax6Units = "1";
                                    }
                                    String tax7Units = (String) mpriceBookItem.get("__ORACO__Tax7Units_c");
                                    if (StringUtils.isEmpty(tax7Units)) {
                                        tax7Units = "1";
                                    }
                                    String tax8Units = (String) mpriceBookItem.get("__ORACO__Tax8Units_c");
                                    if (StringUtils.isEmpty(tax8Units)) {
                                        tax8Units = "1";
                                    }
                                    String tax9Units = (String) mpriceBookItem.get("__ORACO__Tax9Units_c");
                                    if (StringUtils.isEmpty(tax9Units)) {
                                        tax9Units = "1";
                                    }
                                    String tax10Units = (String) mpriceBookItem.get("__ORACO__Tax10Units_c");
                                    if (StringUtils.isEmpty(tax10Units)) {
                                        tax10Units = "1";
                                    }
                                    // The line record name is set only when the item carries a
                                    // promotion id. Otherwise it keeps whatever the new child row
                                    // was created with.
                                    if(!StringUtils.isEmpty(shoppingCartItemPromoId))
                                        mNewInputLineOPARow.putXXX("RecordName",shoppingCartItemPromoId);
                                    mNewInputLineOPARow.putXXX("__ORACO__Tax1Units_c",tax1Units);
                                    mNewInputLineOPARow.putXXX("__ORACO__Tax1Amount_c",mpriceBookItem.get("__ORACO__Tax1Amount_c"));
                                    mNewInputLineOPARow.putXXX("__ORACO__Tax1Percentage_c", mpriceBookItem.get("__ORACO__Tax1Percentage_c"));
                                    mNewInputLineOPARow.putXXX("__ORACO__Tax2Units_c",tax2Units);
                                    mNewInputLineOPARow.putXXX("__ORACO__Tax2Amount_c",mpriceBookItem.get("__ORACO__Tax2Amount_c"));
                                    mNewInputLineOPARow.putXXX("__ORACO__Tax2Percentage_c",mpriceBookItem.get("__ORACO__Tax2Percentage_c"));
                                    mNewInputLineOPARow.putXXX("__ORACO__Tax3Units_c",tax3Units);
                                    mNewInputLineOPARow.putXXX("__ORACO__Tax3Amount_c",mpriceBookItem.get("__ORACO__Tax3Amount_c"));
                                    mNewInputLineOPARow.putXXX("__ORACO__Tax3Percentage_c",mpriceBookItem.get("__ORACO__Tax3Percentage_c"));
                                    mNewInputLineOPARow.putXXX("__ORACO__Tax4Units_c",tax4Units);
                                    mNewInputLineOPARow.putXXX("__ORACO__Tax4Amount_c",mpriceBookItem.get("__ORACO__Tax4Amount_c"));
                                    mNewInputLineOPARow.putXXX("__ORACO__Tax4Percentage_c",mpriceBookItem.get("__ORACO__Tax4Percentage_c"));
                                    mNewInputLineOPARow.putXXX("__ORACO__Tax5Units_c",tax5Units);
                                    mNewInputLineOPARow.putXXX("__ORACO__Tax5Amount_c",mpriceBookItem.get("__ORACO__Tax5Amount_c"));
                                    mNewInputLineOPARow.putXXX("__ORACO__Tax5Percentage_c",mpriceBookItem.get("__ORACO__Tax5Percentage_c"));
                                    mNewInputLineOPARow.putXXX("__ORACO__Tax6Units_c",tax6Units);
                                    mNewInputLineOPARow.putXXX("__ORACO__Tax6Amount_c",mpriceBookItem.get("__ORACO__Tax6Amount_c"));
                                    mNewInputLineOPARow.putXXX("__ORACO__Tax6Percentage_c",mpriceBookItem.get("__ORACO__Tax6Percentage_c"));
                                    mNewInputLineOPARow.putXXX("__ORACO__Tax7Units_c",tax7Units);
                                    mNewInputLineOPARow.putXXX("__ORACO__Tax7Amount_c",mpriceBookItem.get("__ORACO__Tax7Amount_c"));
                                    mNewInputLineOPARow.putXXX("__ORACO__Tax7Percentage_c",mpriceBookItem.get("__ORACO__Tax7Percentage_c"));
                                    mNewInputLineOPARow.putXXX("__ORACO__Tax8Units_c",tax8Units);
                                    mNewInputLineOPARow.putXXX("__ORACO__Tax8Amount_c",mpriceBookItem.get("__ORACO__Tax8Amount_c"));
                                    mNewInputLineOPARow.putXXX("__ORACO__Tax8Percentage_c",mpriceBookItem.get("__ORACO__Tax8Percentage_c"));
                                    mNewInputLineOPARow.putXXX("__ORACO__Tax9Units_c",tax9Units);
                                    mNewInputLineOPARow.putXXX("__ORACO__Tax9Amount_c",mpriceBookItem.get("__ORACO__Tax9Amount_c"));
                                    mNewInputLineOPARow.putXXX("__ORACO__Tax9Percentage_c", mpriceBookItem.get("__ORACO__Tax9Percentage_c"));
                                    mNewInputLineOPARow.putXXX("__ORACO__Tax10Units_c",tax10Units);
                                    mNewInputLineOPARow.putXXX("__ORACO__Tax10Amount_c",mpriceBookItem.get("__ORACO__Tax10Amount_c"));
                                    mNewInputLineOPARow.putXXX("__ORACO__Tax10Percentage_c",mpriceBookItem.get("__ORACO__Tax10Percentage_c"));
                                    // Inventory item id and list price come from the price book
                                    // item, while quantity comes from the cart item itself.
                                    mNewInputLineOPARow.putXXX("__ORACO__InventoryItemId_c",mpriceBookItem.get("InvItemId"));
                                    mNewInputLineOPARow.putXXX("__ORACO__ListPrice_c",mpriceBookItem.get("ListPrice"));
                                    mNewInputLineOPARow.putXXX("__ORACO__Quantity_c",mShoppingCartItemPO.get("__ORACO__Quantity_c"));
                                }
                            }
                    }
                }
                // The new buffer goes in at index 0, so the most recently built buffer always
                // comes first. It is added only after all lines are filled, so a failure part-way
                // never leaves a half-built buffer in the collection.
                inputBufferOPA.add(0, inputOPABufferPO);
                super.put("__ORACO__InputOPABuffer_cMaster", inputBufferOPA);
            } 
        } catch(Exception e) {
            CommonLoggingUtils.logException (LOG_CLASS, LOG_METHOD, e);
        }
        
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }


    /**
     * getClass() gives the runtime class, so subclasses log under their own name rather than this
     * one.
     */
    private final Class LOG_CLASS = getClass();

}
