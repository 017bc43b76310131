/*
 * Builds and adjusts shopping cart rows held as persistence objects, and shares state with the
 * pages through application-scope EL values. Both add methods read the selected rows from
 * applicationScope.listOfMultipleRows, take each field's inputValue from the row's bindings
 * through getValue, and insert a new row at the front of the given cart, tagged with the account
 * id from applicationScope.inventoryAccountId. getCurrentCartIDs publishes the product ids already
 * in the cart, and restoreDiscountValues turns stored percentages into fractions. processParams
 * clears the signature state, which processSignDateParams later fills with the day's date once a
 * signature exists. getLabel serves field labels of the master cart type to EL as a map.
 */
package oracle.apps.crm.vertical.cg.ui.bean.__ORACO__ShoppingCart_c;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.DateTimeUtil;
import oracle.apps.mobile.persistence.Attribute;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeDefinition;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.ui.bean.TypeInfoBean;
import oracle.apps.mobile.util.Utility;

import org.json.JSONObject;

public class __ORACO__ShoppingCart_cBean {
    /**
     * The runtime class, passed to every logging call so entries name the concrete bean.
     */
    private final Class LOG_CLASS = this.getClass();

    
    /**
     * Converts the percentage discount of each cart row back into a fraction.
     */
    public CollectionOfPersistenceObjects restoreDiscountValues(CollectionOfPersistenceObjects currentCartCollection) {
        String LOG_METHOD = "restoreDiscountValues()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {
            PersistenceObject currentCart = null;
            // The inner try covers one row, so a bad discount is logged and the remaining rows are
            // still converted; the outer try catches failures of the collection itself.
            for (int i = 0; i < currentCartCollection.size(); i++) {
                currentCart = (PersistenceObject) currentCartCollection.get(i);
                String discount = (String) currentCart.get("__ORACO__Discount_c");
                try{
                    // For example "15" becomes 0.15; a null or non-numeric discount throws here,
                    // and that row keeps its original text value.
                    double origDiscount = Double.valueOf(discount)/100; 
                    ((PersistenceObject) currentCartCollection.get(i)).putXXX("__ORACO__Discount_c", origDiscount);                    
                }catch (Exception e) {
                    CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
                }                                
            }
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return currentCartCollection;
    }

    /**
     * determines what's already been added to the shopping cart
     * @param currentCartCollection
     */
    public void getCurrentCartIDs(CollectionOfPersistenceObjects currentCartCollection) {
        String LOG_METHOD = "getCurrentCartIDs()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {
            // Key and value are both the product id, so the map works as a set that EL can test by
            // id; duplicate ids collapse into one entry.
            HashMap<String, String> existingMap = new HashMap<String, String>();
            PersistenceObject currentCart = null;
            for (int i = 0; i < currentCartCollection.size(); i++) {
                currentCart = (PersistenceObject) currentCartCollection.get(i);
                String cartProductId = (String) currentCart.get("__ORACO__Product_Id_c");
                CommonLoggingUtils.logFinest(LOG_CLASS, LOG_METHOD, " cartProductId is : " + cartProductId);
                existingMap.put(cartProductId, cartProductId);
            }
            // Published even when the cart is empty, replacing whatever map was there before.
            AdfmfJavaUtilities.setELValue("#{applicationScope.existingItemsList}", existingMap);
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);

    }

    /**
     * add the selected products/inventory items to our shopping cart
     * @param shoppingCartCollection
     * @return
     */
    public CollectionOfPersistenceObjects addInventoryToCart(CollectionOfPersistenceObjects shoppingCartCollection) {
        String LOG_METHOD = "addInventoryToCart(CollectionOfPersistenceObjects)";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {
            // Each element must be a map holding a "bindings" map, whose entries are themselves
            // maps carrying "inputValue", as the casts below require.
            List listOfSelectedInventory = (List)AdfmfJavaUtilities.getELValue("#{applicationScope.listOfMultipleRows}");
            if (listOfSelectedInventory != null) {
                Iterator listOfSelectedInventoryIterator = listOfSelectedInventory.iterator();
                while (listOfSelectedInventoryIterator.hasNext()) {
                    try {
                        // A row of any other shape throws a cast error, which is logged; the loop
                        // then moves on to the next selected row.
                        HashMap<Object, Object> inventory = (HashMap<Object, Object>)listOfSelectedInventoryIterator.next();
                        HashMap<Object, Object> bindings = (HashMap<Object, Object>)inventory.get("bindings");

                        // get the json object
                        org.json.JSONObject empty = Utility.readJsonFromString("{}");
                        TypeLibrary tlib = TypeLibrary.getInstance();
                        // The row starts from an empty JSON object under the master cart type, and
                        // every field is filled in by the puts that follow.
                        oracle.apps.mobile.persistence.PersistenceObject newCartRow =
                            new oracle.apps.mobile.persistence.PersistenceObject(tlib.getTypeDefinition("__ORACO__ShoppingCart_cMaster"),
                                                                                 empty, true);

                        newCartRow.setNewObject(true);
                        String accountId = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
                        newCartRow.putXXX("Organization_Id___ORACO__Account_ShoppingCart",
                                         accountId);

                        newCartRow.putXXX("__ORACO__Product_Id1_c", getValue(bindings, "__ORACO__SKU_Id_c"));
                        newCartRow.putXXX("__ORACO__Product_c", getValue(bindings, "__ORACO__ProductName_c"));
                        newCartRow.putXXX("__ORACO__UnitPrice1_c", getValue(bindings, "ListPrice"));
                        newCartRow.putXXX("__ORACO__UOM_c", getValue(bindings, "__ORACO__UOMValue_c"));
                        // Each added row starts with a quantity of 1, whatever was selected.
                        newCartRow.putXXX("__ORACO__Quantity_c", 1);
                        newCartRow.putXXX("CurrencyCode", getValue(bindings, "CurrencyCode"));
                        
                        // Inserting at index 0 puts the newest row on top, so selecting A then B
                        // yields a cart that begins B, A.
                        shoppingCartCollection.add(0, newCartRow);

                    }

                    catch (Exception e) {
                        CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);

                    }
                }

            }
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);

        } finally {
            CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
            // Returning from finally hands back the collection in every case, with any rows added
            // before a failure still in it.
            return shoppingCartCollection;
        }
    }

    /**
     * add one or more products(/inventory items) up to the shopping cart
     * @param shoppingCartCollection
     * @return
     */
    public CollectionOfPersistenceObjects addPickedProductAssortmentToCart(CollectionOfPersistenceObjects shoppingCartCollection) {

        String LOG_METHOD = "addPickedProductAssortmentToCart(CollectionOfPersistenceObjects)";
        System.out.println("addPickedProductAssortmentToCart.....................");
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {
            List listOfSelectedInventory = (List)AdfmfJavaUtilities.getELValue("#{applicationScope.listOfMultipleRows}");
            if (listOfSelectedInventory != null) {
                Iterator listOfSelectedInventoryIterator = listOfSelectedInventory.iterator();
                while (listOfSelectedInventoryIterator.hasNext()) {
                    try {
                        HashMap<Object, Object> inventory = (HashMap<Object, Object>)listOfSelectedInventoryIterator.next();
                        HashMap<Object, Object> bindings = (HashMap<Object, Object>)inventory.get("bindings");

                        // get the json object
                        org.json.JSONObject empty = Utility.readJsonFromString("{}");
                        TypeLibrary tlib = TypeLibrary.getInstance();
                        // Unlike addInventoryToCart, this uses the detail type, plain put and no
                        // currency code, and prices the row as undiscounted: discount "0", with
                        // the discounted and total price both set to the list price, which matches
                        // a quantity of 1.
                        oracle.apps.mobile.persistence.PersistenceObject newCartRow =
                            new oracle.apps.mobile.persistence.PersistenceObject(tlib.getTypeDefinition("__ORACO__ShoppingCartDSD_cDetail"),
                                                                                 empty, true);

                        newCartRow.setNewObject(true);

                        String accountId = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
                        newCartRow.put("Organization_Id___ORACO__Account_ShoppingCart",
                                         accountId);

                        newCartRow.put("__ORACO__Product_Id1_c", getValue(bindings, "__ORACO__SKU_Id_c"));
                        newCartRow.put("__ORACO__Product_c", getValue(bindings, "__ORACO__ProductName_c"));
                        newCartRow.put("__ORACO__UnitPrice1_c", getValue(bindings, "ListPrice"));
                        newCartRow.put("__ORACO__Discount_c", "0");
                        newCartRow.put("__ORACO__DiscountedPrice_c", getValue(bindings, "ListPrice"));
                        newCartRow.put("__ORACO__TotalPrice_c", getValue(bindings, "ListPrice"));                        
                        newCartRow.put("__ORACO__UOM_c", getValue(bindings, "__ORACO__UOMValue_c"));
                        newCartRow.put("__ORACO__Quantity_c", 1);
                        shoppingCartCollection.add(0, newCartRow);
                    }

                    catch (Exception e) {
                        CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);

                    }
                }

            }
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);

        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return shoppingCartCollection;


    }

    /**
     * Accepts only whole numbers from 0 to 100 inclusive: "50" passes, while "101", "-1", "12.5"
     * and null fail, the last two through NumberFormatException.
     */
    public static boolean checkValidDiscount(String discount) {
        try {
            int x = Integer.parseInt(discount);
            if (x < 0 || x > 100) {
                return false;
            } else {
                return true;
            }
        }  catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Any text that parses as an int passes, including zero and negatives; decimals, blanks, null
     * and values beyond the int range fail.
     */
    public static boolean checkValidQuantity(String discount) {
        try {
            int x = Integer.parseInt(discount);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Returns bindings[key]["inputValue"]; a missing key throws, is logged and yields null, so the
     * cart field is set to null and the row is still added.
     */
    private Object getValue(HashMap<Object, Object> bindings, String key) {
        try {
            HashMap<Object, Object> object = (HashMap<Object, Object>)bindings.get(key);
            return object.get("inputValue");
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, "getValue(bindings,key)", e);
            return null;
        }

    }
    
    /**
     * Clears the store manager, signature and signed date, and expands the products section, which
     * readies the page for a new signing.
     */
    public void processParams() {
        AdfmfJavaUtilities.setELValue("#{applicationScope.storeManager}", null);
        AdfmfJavaUtilities.setELValue("#{applicationScope.Signature}", null);        
        AdfmfJavaUtilities.setELValue("#{applicationScope.signedDate}", null);  
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.productsExpanded}", true);
    }
    
    /**
     * The signed date is set only while a signature exists; it is today's date passed through
     * setMinTime, and null is stored if formatting throws.
     */
    public void processSignDateParams(){
        String signature = (String) AdfmfJavaUtilities.getELValue("#{applicationScope.Signature}");    
        if(null != signature){
            java.util.Date todayDate = DateTimeUtil.setMinTime(new Date());
            String todayDateString = null;
            try {
                todayDateString = DateTimeUtil.datetimeToString(todayDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            AdfmfJavaUtilities.setELValue("#{applicationScope.signedDate}", todayDateString);
        }
    }
    
    
    /**
     * The anonymous map holds no entries; its get computes the label on demand, which lets EL
     * write label[fieldName].
     */
    public Map<Object, Object> getLabel() {
      return new HashMap<Object, Object>() {
          @Override
          public Object get(Object input) {
              return getLabel(input);
          }
      };
    }

    /**
     * A new TypeInfoBean is built on each call, and any failure in the type, attribute or label
     * lookup falls back to returning the field name itself.
     */
    public Object getLabel(Object field) {
         String fieldLabel = null;
         try{
             TypeInfoBean typeInfoBean = new TypeInfoBean();
             fieldLabel = ((Attribute)((TypeDefinition)typeInfoBean.getTypes().get("__ORACO__ShoppingCart_cMaster")).getAttributes().get(field)).getLabel(); 
         }catch(Exception e){
             e.printStackTrace();
             fieldLabel = (String) field;
         }
         return fieldLabel;
     }

}
