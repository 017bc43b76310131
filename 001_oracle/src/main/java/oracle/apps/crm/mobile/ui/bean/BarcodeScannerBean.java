/*
 * Tracks a barcode scan on the device. Each scanBarcode_* method records which
 * ScanningActivityType the scan belongs to, then asks the ADF Mobile container to run the
 * JavaScript function runBarcodeScannerFromJavaBean in the current feature. The scan's value,
 * format, cancel flag and error are stored through the setters. Each setter fires a
 * property-change event under its field name, so bound views refresh. waitForScanningResult is a
 * fixed one-second pause and does not check whether any result has arrived.
 */
package oracle.apps.crm.mobile.ui.bean;

import java.util.concurrent.TimeUnit;

import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.java.beans.PropertyChangeListener;
import oracle.adfmf.java.beans.PropertyChangeSupport;
import oracle.apps.crm.vertical.cg.ui.utils.ScanningActivityType;

public class BarcodeScannerBean {
    /**
     * Result fields start as empty strings, so the getters return "" rather than null until a
     * setter is called with null.
     */
    private String barcodeResult = "";
    private String barcodeFormat = "";
    private String barcodeCancelled = "";
    private String barcodeError = "";
    
    /**
     * Null until a scanBarcode_* method or setScanningActivityType assigns it.
     */
    private ScanningActivityType scanningActivityType = null;
    
    public BarcodeScannerBean() {
        super();
    }
    
    /**
     * Blocks the calling thread for one second. An interrupt ends the sleep early, prints the
     * stack trace and returns normally.
     */
    public void waitForScanningResult() {
        try {
            TimeUnit.SECONDS.sleep(1L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void scanBarcode_InventoryTransfer() {
        // The type is assigned directly, without a property-change event, and before the container
        // call, so getScanningActivityType already reports this activity once the scanner is
        // launched.
        scanningActivityType = ScanningActivityType.INVENTORY_TRANSFER;
        // Runs the named JavaScript function, with no arguments, in the feature returned by
        // getFeatureId. The other four scanBarcode_* methods differ only in the activity type they
        // set.
        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),"runBarcodeScannerFromJavaBean", new Object[]{});
    }
    
    public void scanBarcode_InventoryAudit() {
        scanningActivityType = ScanningActivityType.INVENTORY_AUDIT;
        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),"runBarcodeScannerFromJavaBean", new Object[]{});
    }
    
    public void scanBarcode_OrderCapture() {
        scanningActivityType = ScanningActivityType.ORDER_CAPTURE;
        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),"runBarcodeScannerFromJavaBean", new Object[]{});
    }
    
    public void scanBarcode_OrderEdit() {
        scanningActivityType = ScanningActivityType.ORDER_EDIT;
        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),"runBarcodeScannerFromJavaBean", new Object[]{});
    }
    
    public void scanBarcode_MyInventory() {
        scanningActivityType = ScanningActivityType.MY_INVENTORY;
        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),"runBarcodeScannerFromJavaBean", new Object[]{});
    }
    
    
    /**
     * Field initializers run before the constructor body, so this is ready for every setter even
     * though it is declared below the scan methods.
     */
    private PropertyChangeSupport _propertyChangeSupport = new PropertyChangeSupport(this);
    
    /**
     * @param barcodeResult = the scanned value of the barcode
     */
    public void setBarcodeResult(String barcodeResult) {
        String oldBarcodeResult = this.barcodeResult;
        this.barcodeResult = barcodeResult;
        _propertyChangeSupport.firePropertyChange("barcodeResult", oldBarcodeResult, barcodeResult);
    }
    public String getBarcodeResult() {
        return barcodeResult;
    }
    
    /**
     * @param barcodeFormat = barcode format
     */
    public void setBarcodeFormat(String barcodeFormat) {
        String oldBarcodeFormat = this.barcodeFormat;
        this.barcodeFormat = barcodeFormat;
        _propertyChangeSupport.firePropertyChange("barcodeFormat", oldBarcodeFormat, barcodeFormat);
    }
    public String getBarcodeFormat() {
        return barcodeFormat;
    }
    
    /**
     * @param barcodeCancelled = "true" when cancelled
     */
    public void setBarcodeCancelled(String barcodeCancelled) {
        String oldBarcodeCancelled = this.barcodeCancelled;
        this.barcodeCancelled = barcodeCancelled;
        _propertyChangeSupport.firePropertyChange("barcodeCancelled", oldBarcodeCancelled, barcodeCancelled);
    }
    public String getBarcodeCancelled() {
        return barcodeCancelled;
    }
    
    /**
     * @param barcodeError = will contain barcode error 
     */
    public void setBarcodeError(String barcodeError) {
        String oldBarcodeError = this.barcodeError;
        this.barcodeError = barcodeError;
        _propertyChangeSupport.firePropertyChange("barcodeError", oldBarcodeError, barcodeError);
    }
    public String getBarcodeError() {
        return barcodeError;
    }

    /**
     * Unlike the scanBarcode_* methods, this setter notifies listeners that the activity type
     * changed.
     */
    public void setScanningActivityType(ScanningActivityType scanningActivityType) {
        ScanningActivityType oldScanningActivityType = this.scanningActivityType;
        this.scanningActivityType = scanningActivityType;
        _propertyChangeSupport.firePropertyChange("scanningActivityType", oldScanningActivityType, scanningActivityType);
    }

    public ScanningActivityType getScanningActivityType() {
        return scanningActivityType;
    }
    public void addPropertyChangeListener(PropertyChangeListener l) {
        _propertyChangeSupport.addPropertyChangeListener(l);
    }

    public void removePropertyChangeListener(PropertyChangeListener l) {
        _propertyChangeSupport.removePropertyChangeListener(l);
    }
}
