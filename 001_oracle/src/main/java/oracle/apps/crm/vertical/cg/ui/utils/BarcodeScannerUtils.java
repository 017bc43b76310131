/*
 * Routes the outcome of a barcode or QR scan to the screen flow that started it. scanSuccessful
 * and scanFailure both read the activity type from the BarcodeScannerBean in view scope and choose
 * one handler per type, so that bean must be filled before either is called. Success handlers pass
 * the scanned text to later pages through page-flow scope, then either set a success or cancel
 * flag or ask the container to follow the processScannedBarcode navigation. validateScannedQrCode
 * runs later in the inventory transfer flow. It checks the object that
 * handleSuccessInventoryTransfer stored against the transaction type the page expects.
 */
package oracle.apps.crm.vertical.cg.ui.utils;

import java.util.ResourceBundle;

import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.util.XliffResourceBundle;
import oracle.apps.crm.mobile.ui.bean.InventoryTransferObjectBean;

/**
 * Class to contain utility methods used by the Barcode Scanner Integration
 */
public class BarcodeScannerUtils {
    /**
     * Class tag passed to every CommonLoggingUtils call, so log records name this class.
     */
    private static final Class LOG_CLASS = BarcodeScannerUtils.class;
    /**
     * Loaded once when the class initialises and public so other code can share it; here it
     * supplies the popup button label.
     */
    public static final ResourceBundle resourceBundle = XliffResourceBundle.getXliffResourceBundle("oracle.apps.crm.vertical.cg.resource.ConsumerGoodsMobileGenBundle");
    
    /**
     * Called after a successful scan. It reads the activity type and the raw decoded text from the
     * scanner bean and forwards the text to the matching handler. An activity type without a case
     * does nothing.
     */
    public void scanSuccessful() {
        ScanningActivityType type = (ScanningActivityType)AdfmfJavaUtilities.getELValue("#{viewScope.BarcodeScannerBean.scanningActivityType}");
        String result = (String)AdfmfJavaUtilities.getELValue("#{viewScope.BarcodeScannerBean.barcodeResult}");
        switch (type) {
            case INVENTORY_TRANSFER:
                handleSuccessInventoryTransfer(result);
                break;
            case INVENTORY_AUDIT:
                handleSuccessInventoryAudit(result);
                break;
            case ORDER_CAPTURE:
                handleSuccessOrderCapture(result);
                break;
            case ORDER_EDIT:
                handleSuccessOrderEdit(result);
                break;
            case MY_INVENTORY:
                handleSuccessMyInventory(result);
                break;
        }
    }
    
    /**
     * Same dispatch as scanSuccessful, but it passes the bean's barcodeError text to the failure
     * handler for the activity.
     */
    public void scanFailure() {
        ScanningActivityType type = (ScanningActivityType)AdfmfJavaUtilities.getELValue("#{viewScope.BarcodeScannerBean.scanningActivityType}");
        String error = (String)AdfmfJavaUtilities.getELValue("#{viewScope.BarcodeScannerBean.barcodeError}");
        switch (type) {
            case INVENTORY_TRANSFER:
                handleFailureInventoryTransfer(error);
                break;
            case INVENTORY_AUDIT:
                handleFailureInventoryAudit(error);
                break;
            case ORDER_CAPTURE:
                handleFailureOrderCapture(error);
                break;
            case ORDER_EDIT:
                handleFailureOrderEdit(error);
                break;
            case MY_INVENTORY:
                handleFailureMyInventory(error);
                break;
        }
    }
    
    /**
     * Turns a QR code into an inventory transfer. It reports the outcome through
     * pageFlowScope.scanningFinishedSuccessfully, which every path that returns normally sets to
     * success or cancel.
     */
    private void handleSuccessInventoryTransfer(String scanningResult) {
        final String LOG_METHOD = "handleSuccessInventoryTransfer";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        
        // A cancelled scan ends here with the cancel flag set and no deserialisation tried. The
        // comparison is case sensitive, so only the exact text Yes counts.
        String isCancelled = (String)AdfmfJavaUtilities.getELValue("#{viewScope.BarcodeScannerBean.barcodeCancelled}");
        if(isCancelled.equals("Yes")) {
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.scanningFinishedSuccessfully}", "cancel");
            return;
        }
        
        InventoryTransferObjectBean transaction = null;
        // try to deserialize the scanned String to an InventoryTransferObjectBean;
        // if this fails, cancel the process and display the Wrong QR Code dialog
        try{
        transaction = InventoryTransferUtils.deserializeInventoryTransferObjectBean(scanningResult);
        }catch(Exception e){
            // Any exception is logged and swallowed, which leaves transaction null so the invalid
            // branch below runs.
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        
        if(transaction != null) { // Scanned QR Code valid           
            AdfmfJavaUtilities.getELValue("#{pageFlowScope.InventoryTransferUtils.inventoryTransferObjectBean}");
            // The deserialised bean, its product list and that list's size are published
            // separately so pages can bind to each. The success flag is written last, after the
            // data it announces.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.InventoryTransferUtils.inventoryTransferObjectBean}", transaction);
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.InventoryTransferUtils.transferProducts}", 
                                          transaction.getProducts());
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.InventoryTransferUtils.transferProductsCount}", 
                                          transaction.getProducts().size());
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.scanningFinishedSuccessfully}", "success");
        } else { // Scanned QR Code invalid
            // The cancel flag and a native alert tell the user the code was not a transfer. No
            // transfer data is written on this path, so anything an earlier scan stored in
            // pageFlowScope stays there.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.scanningFinishedSuccessfully}", "cancel");
            showPopup(CommonUtilBean.getMessageFailSafe("ACO_QRCODE_WRONG_QRCODE_DESC"), 
                      "Wrong QR code",
                      resourceBundle.getString("Action.OK3"));
        }
    }
    
    /**
     * Stores the scanned text in pageFlowScope.scannedBarcode before asking the container to
     * follow the processScannedBarcode navigation, so the value is already in place when the
     * target page reads it.
     */
    private void handleSuccessInventoryAudit(String scanningResult) {
        final String LOG_METHOD = "handleSuccessInventoryAudit";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);    
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.scannedBarcode}", scanningResult);        
        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(), "adf.mf.api.amx.doNavigation", 
                                                                  new Object[]{ "processScannedBarcode" } );
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);    
    }
    
    /**
     * Marks a scan as in progress in view scope and passes the text on as pageFlowScope.barcodeId
     * before the same navigation. handleSuccessMyInventory follows the same steps.
     */
    private void handleSuccessOrderCapture(String scanningResult) {
        final String LOG_METHOD = "handleSuccessOrderCapture";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);     
        AdfmfJavaUtilities.setELValue("#{viewScope.barcodeScanInProgress}", "yes");
        
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.barcodeId}", scanningResult);
        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(), "adf.mf.api.amx.doNavigation", 
                                                                  new Object[]{ "processScannedBarcode" } );        
        
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);    
    }
    
    private void handleSuccessMyInventory(String scanningResult) {
        final String LOG_METHOD = "handleSuccessMyInventory";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);  
        AdfmfJavaUtilities.setELValue("#{viewScope.barcodeScanInProgress}", "yes");
        
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.barcodeId}", scanningResult);
        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(), "adf.mf.api.amx.doNavigation", 
                                                                  new Object[]{ "processScannedBarcode" } );
        
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);    
    }
    
    /**
     * Same as handleSuccessOrderCapture, except that barcodeScanInProgress is not set.
     */
    private void handleSuccessOrderEdit(String scanningResult) {
        final String LOG_METHOD = "handleSuccessOrderEdit";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);  
        
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.barcodeId}", scanningResult);
        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(), "adf.mf.api.amx.doNavigation", 
                                                                  new Object[]{ "processScannedBarcode" } );
        
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);    
    }
    
    private void handleFailureInventoryTransfer(String scanningError) {
        final String LOG_METHOD = "handleFailureInventoryTransfer";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    }
    
    private void handleFailureInventoryAudit(String scanningError) {
        final String LOG_METHOD = "handleFailureInventoryAudit";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    }
    
    private void handleFailureOrderCapture(String scanningError) {
        final String LOG_METHOD = "handleFailureOrderCapture";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);  
    }
    
    private void handleFailureMyInventory(String scanningError) {
        final String LOG_METHOD = "handleFailureMyInventory";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    }
    
    private void handleFailureOrderEdit(String scanningError) {
        final String LOG_METHOD = "handleFailureOrderEdit";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    }
    
    /**
     * Shows a native alert through the container's navigator.notification.alert JavaScript
     * function. A null or empty title or button text is sent as null. The callback argument is
     * always null, so no callback is registered.
     */
    public void showPopup(String message, String title, String buttonName) {
        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
            "navigator.notification.alert",
            new Object[]{ message, null,
                          title != null && !title.equals("") ? title : null,
                          buttonName != null && !buttonName.equals("") ? buttonName : null });
    }
    
    /**
     * Checks the transfer stored by handleSuccessInventoryTransfer against the expected
     * transaction type and writes yes or no to pageFlowScope.isQrCodeValid. For example, with
     * expectedType 2, a stored bean whose getTrsType() is 2 gives yes. A value of 1, or no stored
     * bean, gives no and shows the wrong QR code alert.
     */
    public void validateScannedQrCode(int expectedType) {
        // Resets the scan flag to the text null, not to a null reference, so a page comparing it
        // with success or cancel matches neither.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.scanningFinishedSuccessfully}", "null");        
        InventoryTransferObjectBean transaction = (InventoryTransferObjectBean) AdfmfJavaUtilities.getELValue("#{pageFlowScope.InventoryTransferUtils.inventoryTransferObjectBean}");        
        if(transaction != null && !(transaction != null && transaction.getTrsType() != expectedType)) {
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.isQrCodeValid}", "yes");
        } else {
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.isQrCodeValid}", "no");
            showPopup(CommonUtilBean.getMessageFailSafe("ACO_QRCODE_WRONG_QRCODE_DESC"), "Wrong QR code", resourceBundle.getString("Action.OK3"));
        }
    }
}
