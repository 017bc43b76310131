/*
 * Backs the promotion master page's actions: leaving through the gotoFeature binding and opening
 * the shopping cart preview. It also chooses the list action stored in page flow scope, which
 * getPromoPrevNextAction sets from the promotion's discount type and getPromoListAction reads
 * back.
 */
package oracle.apps.crm.vertical.cg.ui.bean.__ORACO__Promotion_c;

import oracle.adfmf.amx.event.ActionEvent;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;

public class PromotionMasterBean {
    private final Class LOG_CLASS = getClass();
    
    public PromotionMasterBean() {
        super();
    }
    public void backNavigationFromPromotionMaster(ActionEvent actionEvent) {
        // Evaluating the execute expression runs the gotoFeature operation binding; the event
        // itself is not read.
        AdfmfJavaUtilities.getELValue("#{bindings.gotoFeature.execute}");

    }
    public String getGoToCartActionListener() {
     final String LOG_METHOD = "getGoToCartActionListener()";
     CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
      //    1. Load shopping cart via execution of OperationBinding with iterator binding: fetchShoppingCartDSDPreview
      //    2. Once data in data source is set, call JavaScript method with name: showShoppingCartPreviewPopup
      AdfmfJavaUtilities.getELValue("#{bindings.fetchShoppingCartDSDPreview.execute}");
    // The function is called in the current feature, found by its feature id, with no arguments.
    AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(), "showShoppingCartPreviewPopup", new Object[] {});
     CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
     return "";
    }
    
    public String getPromoListAction()
    {
        return (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.listAction}");
    }
    
    public String getPromoPrevNextAction()
    {
        String retVal = (String)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__DiscountType_c.inputValue}");
        
        // Any discount type other than ORA_ACO_DC, including null, yields "simpleLoad", and
        // ORA_ACO_DC yields an empty string.
        if(!"ORA_ACO_DC".equals(retVal)){
            retVal = "simpleLoad";
        }else{
            retVal="";
        }
        
        // Stored so getPromoListAction returns the same value until it is set again.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.listAction}", retVal);
        return retVal;
    }
    
}
