/*
 * Builds a QR code for the inventory transfer held in page-flow scope. It reads the transfer bean,
 * serialises it through InventoryTransferUtils, sizes the code from the device's available screen
 * and passes both to the container's generateQRCode JavaScript function. Nothing is sent when no
 * bean is present.
 */
package oracle.apps.crm.vertical.cg.ui.utils;

import oracle.adf.model.datacontrols.device.DeviceManager;
import oracle.adf.model.datacontrols.device.DeviceManagerFactory;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.mobile.ui.bean.InventoryTransferObjectBean;

public class QRCodeUtils {
    public QRCodeUtils() {
        super();
    }
    private static final Class LOG_CLASS = QRCodeUtils.class;
    
    /** Functional summary : Serialises the current inventory transfer and passes it,
     *  together with a scale, to the generateQRCode javascript function.
     */
     public void generateProductListQrCode() {
        final String LOG_METHOD = "generateProductListQrCode";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        
        //Generating the QR.
        Object transactionAsObject = 
               AdfmfJavaUtilities.getELValue("#{pageFlowScope.InventoryTransferUtils.inventoryTransferObjectBean}");
        // The cast throws ClassCastException if the EL value is some other type.
        InventoryTransferObjectBean transaction = 
                    (InventoryTransferObjectBean)transactionAsObject;
        String serialisedTransaction = null;
        if(transaction != null){
            try {
                      // If serialisation fails, the trace is printed and null is still passed to
                      // the JavaScript as the payload.
                      serialisedTransaction = InventoryTransferUtils.serialiseListOfInventoryTransferObjectBean(transaction);
                        } catch (Exception e) {
                    e.printStackTrace();
                }
                DeviceManager deviceManager = DeviceManagerFactory.getDeviceManager();
                int width=deviceManager.getAvailableScreenWidth();
                int height=deviceManager.getAvailableScreenHeight();
                int scaleInt=0;
                // Takes the smaller dimension. For example, 1080 by 1920 gives 1080, then
                // (int)(1080 * 0.70) = 756, sent as "756"; the cast truncates any fraction.
                if(width>height)
                {
                    scaleInt=height;
                }
                else{
                    scaleInt=width;
                }
                //Scale to 70% of the smaller screen dimension
                scaleInt=(int)(scaleInt * 0.70);
               String scale = String.valueOf(scaleInt);
               AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                            "generateQRCode",new Object[] {serialisedTransaction,scale});
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }
}
