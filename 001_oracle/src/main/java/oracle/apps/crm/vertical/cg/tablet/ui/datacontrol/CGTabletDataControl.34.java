package oracle.apps.crm.vertical.cg.tablet.ui.datacontrol;
import java.util.ArrayList;
import java.util.List;

import javax.el.ELContext;
import javax.el.MethodExpression;
import oracle.adfmf.bindings.dbf.AmxIteratorBinding;
import oracle.adfmf.dc.bean.ConcreteJavaMapObject;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.mobile.ui.bean.CustomMethodBean;
import oracle.apps.crm.vertical.cg.datacontrol.CGBaseDataControl;
import oracle.apps.crm.vertical.cg.ui.bean.TabFragmentBean;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;

public class CGTabletDataControl extends CGBaseDataControl {
    
    private final Class LOG_CLASS = this.getClass();
    protected TabFragmentBean tabFragmentBean = new TabFragmentBean();

    /**
     * Loads the product group chosen in the picker, using the "queryById" query with a single row,
     * and copies its name and id onto the current product detailing record.
     */
    public void populatePDforPG() {
        final String LOG_METHOD = "populatePDforPG";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        
        String pickedId= 
            (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.pickedId}");
        String isCreate = 
            String.valueOf(AdfmfJavaUtilities.getELValue("#{pageFlowScope.isCreate}"));
        
        ArrayList<String> pickerIdQueryNames = new ArrayList<String>();
        pickerIdQueryNames.add("queryById");

        ArrayList<String> pdQuery = new ArrayList<String>();
        pdQuery.add("findprodDetailingById");

        try {
            fetchObjects("__ORACO__DetailingPrdGrp_cSelectOneLov", pickerIdQueryNames, 0, 
                         1,"default",TypeLibrary.DATA_FETCH_SOURCE.valueOf(
                                    getDataFetchPolicy()));
            
            CollectionOfPersistenceObjects prodGrpCollection =
                (CollectionOfPersistenceObjects)super.get("__ORACO__DetailingPrdGrp_cSelectOneLov");            
            CollectionOfPersistenceObjects main =
                (CollectionOfPersistenceObjects)super.get("__ORACO__ProductDetailing_cDetail");
            
            // Without a loaded product detailing record there is nothing to update. In that case
            // the method returns early, skips the refresh, and does not log the method exit.
            if(CommonUtilBean.isEmpty(main))
                return;
            
            PersistenceObject pdPO = (PersistenceObject)main.get(0); 

            // The picked group is applied only when the lookup by pickedId found a row. Otherwise
            // the record keeps its current group and the page-flow values stay unchanged.
            if(!CommonUtilBean.isEmpty(prodGrpCollection)){
                PersistenceObject pGroup = (PersistenceObject)prodGrpCollection.get(0);                         
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.ProductGroupName}",pGroup.get("RecordName"));
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.selectedPGId}",pickedId); 
                // The display name and the id are written as a pair, so the record and the
                // page-flow state point to the same group.
                pdPO.put("__ORACO__DetailPrdGrp_c", pGroup.get("RecordName"));
                pdPO.put("__ORACO__DetailPrdGrp_Id_c", pickedId);                                
            }          
            
            // The collection is stored again and both providers are refreshed, so bound views pick
            // up the group change made above.
            super.put("__ORACO__ProductDetailing_cDetail",main);
            providerChangeSupport.fireProviderRefresh("__ORACO__ProductDetailing_cDetail");
            providerChangeSupport.fireProviderRefresh("properties");
            
            AdfmfJavaUtilities.flushDataChangeEvent();
        }
        catch(Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        
    }
    
    /**
     * Loads the product detailing record for editing. It sets the edit fragment path first, so the
     * layout is chosen even if the fetch fails or finds nothing.
     */
    public void fetchProductDetailEdit() {
        final String LOG_METHOD = "fetchProductDetailEdit()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        
        try {
            ArrayList<String> queryList = new ArrayList<String>();
            queryList.add("findprodDetailingById");
            
            String pathOfLancherLayout = 
                tabFragmentBean.getFragment("__ORACO__ProductDetailing_cTabEditPageDef");
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.editLayout}", pathOfLancherLayout);
            
            fetchObjects("__ORACO__ProductDetailing_cDetail", queryList, 0,
                         1,"default",TypeLibrary.DATA_FETCH_SOURCE.valueOf(
                                    getDataFetchPolicy()));            
            
            CollectionOfPersistenceObjects prodDetail =
                (CollectionOfPersistenceObjects)super.get("__ORACO__ProductDetailing_cDetail");            
            
            // An empty result returns before the page-flow values and lookup lists are set, and
            // the method exit is not logged.
            if(CommonUtilBean.isEmpty(prodDetail))
                return;
            
            PersistenceObject pdPO = (PersistenceObject)prodDetail.get(0);
            String manufacturerName =(String)pdPO.get("__ORACO__Manufacturer_c"); 
            String manufId = (String)pdPO.get("__ORACO__Manufacturer_Id_c");
            String prodGrpName = (String)pdPO.get("__ORACO__DetailPrdGrp_c"); 
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.ProductGroupName}", prodGrpName);
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.ManufacturerName}", manufacturerName);
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.selectedManId}", manufId);               
            
            super.put("__ORACO__ProductDetailing_cDetail", prodDetail);
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.AudinceLookupCodes}",
                                          fetchLookupDataFromLocalDB("ORA_ACO_PRDETAIL_AUDIENCE"));
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.AdoptionLookupCodes}",
                                          fetchLookupDataFromLocalDB("ORA_ACO_ADOPTION_LEVEL"));

        }
        catch(Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        
    }
    
    /**
     * Reads the attribute list for the picked row and writes the joined values to
     * pageFlowScope.pickedOtherAttributesValues. It is static because it only touches EL state.
     */
    public static void storeOtherAttributes() {
        String otherAttributes = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.otherAttributes}");
        Object pickedRow = AdfmfJavaUtilities.getELValue("#{pageFlowScope.pickedRow}");
        String value = "";
        
        // When no attributes are given, no row is picked, or the picker reports
        // "no_selection_made", that same marker is stored as the result. Readers of
        // pickedOtherAttributesValues therefore need to check for it.
        if (otherAttributes != null && pickedRow != null && !"no_selection_made".equals(pickedRow.toString())) {
            List<String> attributes = CustomMethodBean.splitByAndOperator(otherAttributes);
            for (String attribute : attributes) {
                String attributeValue;
                // An attribute is only taken as a full EL expression when it both starts with "#{"
                // and contains "}". Anything else is read as a property of the picked row, so
                // "Name" becomes #{pageFlowScope.pickedRow.Name}.
                if (!attribute.startsWith("#{") || !attribute.contains("}")) {
                    attribute = "#{pageFlowScope.pickedRow." + attribute + "}";
                }
                // A null EL result becomes an empty slot. This keeps the positions of later values
                // in the "|"-joined string aligned with the order of the attributes.
                attributeValue = AdfmfJavaUtilities.getELValue(attribute) != null ? (String)AdfmfJavaUtilities.getELValue(attribute) : "";
                value = value + attributeValue + "|";
            }
            // Every attribute appends a trailing "|", so the last one is cut off here. Example:
            // values "A" and "" build "A||", which becomes "A|". This branch always appends at
            // least once, so the string is never empty at this point.
            value = value.substring(0, value.length() - 1);
        } else {
            value = "no_selection_made";
        }
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.pickedOtherAttributesValues}", value);
    }
    
    public void selectItemsForMerchMaterialPicker() {
        final String LOG_METHOD = "selectItemsForMerchMaterialPicker()";
        
        try {
            //get current row object in Picker
            AmxIteratorBinding ib = 
               (AmxIteratorBinding)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__RouteInventory_cIterator}");
            
            ConcreteJavaMapObject object =
               (ConcreteJavaMapObject)ib.getCurrentRow();
            
            PersistenceObject curMerchMaterialItemPO = 
                (PersistenceObject)object.getInstance();
            // New items start with a quantity of "1" before being added to the multi-select list.
            curMerchMaterialItemPO.putXXX("Quantity", "1");
            //refresh the multi-select list of values
            providerChangeSupport.fireProviderRefresh("__ORACO__RouteInventory_cSelectManyListOfValues");
            AdfmfJavaUtilities.flushDataChangeEvent();
           
            //add current item to the list of multiple values
            MethodExpression method = 
                AdfmfJavaUtilities.getMethodExpression("#{applicationScope.ListOfMultipleValues.addToList}", null, 
                                                                   new Class[] { Object.class });
            ELContext context = AdfmfJavaUtilities.getELContext();
            method.invoke(context, new Object[] {curMerchMaterialItemPO});
        }
        catch(Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }
    
    /**
     * This override and the ones below only wrap the base behaviour with logging. Failures are
     * logged as severe messages and are not rethrown.
     */
    @Override
    public void ppltPrdctIdsFrCtlgPckrFrmMerchShppngCrt() {
        final String LOG_METHOD = "ppltPrdctIdsFrCtlgPckrFrmShppngCrt()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {
            super.ppltPrdctIdsFrCtlgPckrFrmMerchShppngCrt();
        } catch (Exception e) {
            CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, e.getMessage());
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    
    @Override
    public void fetchMerchMaterialLovs() {
        final String LOG_METHOD = "fetchMerchMaterialLovs()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {
            super.fetchMerchMaterialLovs();
        } catch (Exception e) {
            CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, e.getMessage());
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }
    
    @Override
    public void createMerchMaterialShoppingCart() {
        final String LOG_METHOD = "createMerchMaterialShoppingCart()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {
            super.createMerchMaterialShoppingCart();
        } catch (Exception e) {
            CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, e.getMessage());
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }
    
    @Override
    public void fetchShopCartTmplHeadrProductLov() {
        final String LOG_METHOD = "fetchShopCartTmplHeadrProductLov()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {
            super.fetchShopCartTmplHeadrProductLov();
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        
    }
    
    /**
     * Deletes the master row matching rowKey. It always returns "Back", even when no row matches
     * or the delete throws.
     */
    public String deleteProductDetailing(String rowKey) {
        final String LOG_METHOD = "deleteProductDetailing()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        PersistenceObject pdPO = _getPOFromRowKey((CollectionOfPersistenceObjects) super.get("__ORACO__ProductDetailing_cMaster"), rowKey);
        try {
            if (null != pdPO && !pdPO.isEmpty()) {
                // The key stored on the object is used for the delete, not the rowKey that was
                // passed in.
                rowKey = pdPO.getKey();
                if (rowKey != null) {
                    super.deleteItem("__ORACO__ProductDetailing_cMaster", rowKey);
                }
            }
            // The refresh also runs when nothing was deleted.
            providerChangeSupport.fireProviderRefresh("__ORACO__ProductDetailing_cMaster");
            AdfmfJavaUtilities.flushDataChangeEvent();
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return "Back";
    }

}
